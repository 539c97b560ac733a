package com.elvabex.dali.core.ejb;

import com.elvabex.dali.core.Constants;
import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.ContentPermission;
import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.GroupPermission;
import com.elvabex.dali.core.entity.Member;
import com.elvabex.dali.core.entity.TypePermission;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.entity.UserPermission;
import com.elvabex.dali.core.entity.search.GroupSearchParams;
import com.elvabex.dali.core.entity.search.GroupSearchParamsBuilder;
import com.elvabex.dali.core.entity.search.SearchParamsBuilder;
import com.elvabex.dali.core.search.DefaultGroupSearchProvider;
import com.elvabex.dali.core.search.SearchProvider;

import java.util.List;
import java.util.logging.Level;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * Bean for reading and removing {@link Group}s.
 */
@Stateless
public class GroupBean {

	@PersistenceContext
	EntityManager em;

	@Inject
	@Any
	private Instance<SearchProvider<Group, GroupSearchParams>> searchProviders;
	private SearchProvider<Group, GroupSearchParams> searchProvider;

	@EJB
	AuthorizationBean authorizationBean;

	@EJB
	ContentBean contentBean;

	/**
	 * Chooses the group search provider as ContentBean and UserBean choose theirs: the only one,
	 * or else one that is not the default.
	 */
	@PostConstruct
	private void initializeGroupBean() {
		if (!searchProviders.isUnsatisfied() && !searchProviders.isAmbiguous()) {
			searchProvider = searchProviders.get();
		} else if (searchProviders.isAmbiguous()) {
			for (SearchProvider<Group, GroupSearchParams> sp : searchProviders) {
				if (!(sp instanceof DefaultGroupSearchProvider)) {
					searchProvider = sp;
				}
			}
		}
		if (searchProvider == null) {
			Constants.LOGGER.log(Level.SEVERE, "No implementation for SearchProvider<Group, GroupSearchParams> was found.");
		}
	}

	public List<Group> getByAuthor(String appKey, User author, Integer type) {
		GroupSearchParamsBuilder builder = SearchParamsBuilder.group().author(author);
		if (type != null)
			builder.type(type);
		return searchProvider.search(appKey, builder.create());
	}

	public List<Group> getByMember(String appKey, User member, Integer type) {
		GroupSearchParamsBuilder builder = SearchParamsBuilder.group().member(member);
		if (type != null)
			builder.type(type);
		return searchProvider.search(appKey, builder.create());
	}

	/**
	 * Removes the memberships, the permissions the group holds or is the target of, and the links
	 * of its contents and child groups before the group itself. A null group is ignored.
	 */
	public void delete(Group group) {
		if (group == null) {
			return;
		}
		Query q = em.createNamedQuery("Member.findByGroup");
		q.setParameter("group", group);
		for (Member membership : (List<Member>) q.getResultList()) {
			em.remove(membership);
		}
		group.getMemberships().clear();
		for (ContentPermission p : authorizationBean.getContentPermissionsByGroup(group)) {
			em.remove(p);
		}
		for (TypePermission p : authorizationBean.getTypePermissionsByGroup(group)) {
			em.remove(p);
		}
		for (GroupPermission p : authorizationBean.getGroupPermissionsByGroup(group)) {
			em.remove(p);
		}
		for (GroupPermission p : authorizationBean.getGroupPermissionsByTarget(group)) {
			em.remove(p);
		}
		for (UserPermission p : authorizationBean.getUserPermissionsByGroup(group)) {
			em.remove(p);
		}
		for (Content content : contentBean.getByGroup(group.getAppKey(), group, null)) {
			content.setGroup(null);
		}
		for (Group child : searchProvider.search(group.getAppKey(), SearchParamsBuilder.group().parent(group).create())) {
			// Each child becomes a root (empty path, depth 0), and its subtree is renumbered.
			child.setParent(null);
			child.setPath("");
			child.setDepth(0);
			updateChildrenPaths(child);
		}
		em.remove(em.contains(group) ? group : em.merge(group));
	}

	/**
	 * Recomputes path and depth of every descendant with the rule of ContentBean.
	 */
	private void updateChildrenPaths(Group parent) {
		for (Group child : searchProvider.search(parent.getAppKey(), SearchParamsBuilder.group().parent(parent).create())) {
			child.setPath(parent.getPath().isEmpty() ? "/" + parent.getId() + "/" : parent.getPath() + parent.getId() + "/");
			child.setDepth(parent.getDepth() + 1);
			updateChildrenPaths(child);
		}
	}
}
