/*
 * Records and evaluates permissions of four kinds: on a content item, on a numeric type, on a
 * target group or on a target user, each held by one user or by a group. In every kind, int-id
 * overloads resolve entities with em.find and delegate to entity overloads. Grant persists a row
 * only when a lookup by holder, target and action finds none, and revoke removes the row that
 * lookup returns. Check methods accept a row held by the user or by any group
 * GroupBean.getByMember returns for them. Grants and revokes, except for types, first require
 * matching appkeys.
 */
package com.elvabex.dali.core.ejb;

import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.ContentPermission;
import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.GroupPermission;
import com.elvabex.dali.core.entity.TypePermission;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.entity.UserPermission;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * A container-managed stateless bean that keeps no per-caller state, so any pooled instance can
 * serve any call. Rows passed to persist and remove are written to the database when the
 * surrounding transaction flushes or commits, not at the call itself.
 */
@Stateless
public class AuthorizationBean {

	/**
	 * Injected persistence context behind every find, named query, persist and remove in the bean.
	 * Queries are looked up by the name strings used below, so an undefined name fails only when
	 * that method runs, with IllegalArgumentException from createNamedQuery.
	 */
	@PersistenceContext
	EntityManager em;

	/**
	 * Used only by the four check methods, to list the groups whose permission rows count for a
	 * user.
	 */
	@EJB
	GroupBean groupBean;


	// USER TO CONTENT

	public void grantContentPermissionToUser(int userId, int contentId, int action) throws DaliCoreException {
		// em.find returns null for an unknown id, so an unknown user or content id ends in a
		// NullPointerException at the appkey comparison in the overload below, not in APPKEY_CONFLICT.
		User user = em.find(User.class, userId);
		Content content = em.find(Content.class, contentId);
		grantContentPermissionToUser(user, content, action);
	}
	/**
	 * Resolves both ids and delegates. As with the user overload above, an unknown id reaches the
	 * appkey comparison as null.
	 */
	public void grantContentPermissionToGroup(int groupId, int contentId, int action) throws DaliCoreException {
		Group group = em.find(Group.class, groupId);
		Content content = em.find(Content.class, contentId);
		grantContentPermissionToGroup(group, content, action);
	}
	/**
	 * Idempotent: granting the same user, content and action twice leaves one row, because the
	 * second call's lookup finds the first row and skips persist. Actions are plain ints, so each
	 * action value needs its own grant.
	 */
	public void grantContentPermissionToUser(User user, Content content, int action) throws DaliCoreException {
		// Grantee and content must share an appkey, or APPKEY_CONFLICT is thrown before anything is read
		// or written. The message carries the grantee's appkey, not the content's. A null content,
		// or a content with a null appkey, fails here with a NullPointerException rather than
		// APPKEY_CONFLICT.
		if( ! content.getAppKey().equals(user.getAppKey()) ) {
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict " + user.getAppKey());
		}
		ContentPermission p = getContentPermissionByUser(user, content, action);
		if(p==null) {
			p = new ContentPermission();
			p.setUser(user);
			p.setContent(content);
			p.setAction(action);
			// persist only queues the new row in the persistence context; the database insert
			// happens at flush or commit.
			em.persist(p);
		}
	}
	/**
	 * Mirror of the user grant, except that the row's group field is set instead of user, and the
	 * conflict message carries the group's appkey.
	 */
	public void grantContentPermissionToGroup(Group group, Content content, int action) throws DaliCoreException {
		if( ! content.getAppKey().equals(group.getAppKey()) ) {
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict " + group.getAppKey());
		}
		ContentPermission p = getContentPermissionByGroup(group, content, action);
		if(p==null) {
			p = new ContentPermission();
			p.setGroup(group);
			p.setContent(content);
			p.setAction(action);
			em.persist(p);
		}		
	}

	/**
	 * Resolves both ids and delegates; an unknown id reaches the appkey comparison as null, as
	 * with grants.
	 */
	public void revokeContentPermissionFromUser(int userId, int contentId, int action) throws DaliCoreException {
		User user = em.find(User.class, userId);
		Content content = em.find(Content.class, contentId);
		revokeContentPermissionFromUser(user, content, action);
	}
	public void revokeContentPermissionFromGroup(int groupId, int contentId, int action) throws DaliCoreException {
		Group group = em.find(Group.class, groupId);
		Content content = em.find(Content.class, contentId);
		revokeContentPermissionFromGroup(group, content, action);		
	}
	/**
	 * Appkeys are compared before the lookup, just as for a grant. With matching appkeys, revoking
	 * a permission that was never granted does nothing and does not throw.
	 */
	public void revokeContentPermissionFromUser(User user, Content content, int action) throws DaliCoreException {
		if( ! content.getAppKey().equals(user.getAppKey()) ) {
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict " + user.getAppKey());
		}
		ContentPermission p = getContentPermissionByUser(user, content, action);
		if(p!=null) {
			// Removes only the row the lookup returned. Grants made through this bean store at
			// most one row per user, content and action, since grant skips persist when a row
			// exists.
			em.remove(p);
		}		
	}
	public void revokeContentPermissionFromGroup(Group group, Content content, int action) throws DaliCoreException {
		if( ! content.getAppKey().equals(group.getAppKey()) ) {
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict " + group.getAppKey());
		}
		ContentPermission p = getContentPermissionByGroup(group, content, action);
		if(p!=null) {
			em.remove(p);
		}		
	}


	/**
	 * An unknown user id yields false through the null guard below. An unknown content id is
	 * passed to the queries as a null parameter.
	 */
	public boolean checkContentPermission(int userId, int contentId, int action) {
		User user = em.find(User.class, userId);
		Content content = em.find(Content.class, contentId);
		return checkContentPermission(user, content, action);
	}
	/**
	 * Runs one user query, one membership lookup and then at most one query per group. Example:
	 * user U in groups G1 and G2, no direct row, G2 holding content C with action 3. The user
	 * query is empty and getByMember returns G1 and G2. G1's query is empty and G2's returns a
	 * row, so the result is true. No appkey comparison is made here.
	 */
	public boolean checkContentPermission(User user, Content content, int action) {
		// Covers the int overload, where em.find gives null for an unknown id. Without this guard,
		// user.getAppKey() below would throw.
		if(user==null) {
			return false;
		}
		ContentPermission p = getContentPermissionByUser(user, content, action);
		if(p != null) {
			return true;
		}
		// Membership is looked up within the user's own appkey, with null passed as the third
		// argument. The loop returns at the first group holding the permission, so the group order
		// only changes how many queries run.
		List<Group> grps = groupBean.getByMember(user.getAppKey(), user, null);
		for(Group grp : grps) {
			p = getContentPermissionByGroup(grp, content, action);
			if(p != null) {
				return true;
			}
		}
		return false;
		
	}

	/**
	 * Shared by grant, revoke and check. It returns the first matching row, or null when
	 * getResultList gives an empty list; any further matches are ignored.
	 */
	private ContentPermission getContentPermissionByUser(User user, Content content, int action) {
		Query query = em.createNamedQuery("ContentPermission.findByUserAndContentAndAction");
		query.setParameter("user", user);
		query.setParameter("content", content);
		query.setParameter("action", action);
		List<ContentPermission> l = query.getResultList();
		return l.isEmpty() ? null : l.get(0);
	}
	private ContentPermission getContentPermissionByGroup(Group group, Content content, int action) {
		Query query = em.createNamedQuery("ContentPermission.findByGroupAndContentAndAction");
		query.setParameter("group", group);
		query.setParameter("content", content);
		query.setParameter("action", action);
		List<ContentPermission> l = query.getResultList();
		return l.isEmpty() ? null : l.get(0);
	}

	// list


	public List<ContentPermission> getContentPermissionsByContent(int contentId) {
		// No null check here: an unknown id gives a null content, which is bound to the query as
		// is.
		Content content = em.find(Content.class, contentId);
		return getContentPermissionsByContent(content);
	}
	/**
	 * Runs a single-parameter query on the content, with no filter on holder or action.
	 */
	public List<ContentPermission> getContentPermissionsByContent(Content content) {
		Query q = em.createNamedQuery("ContentPermission.findByContent");
		q.setParameter("content", content);
		return q.getResultList();
	}

	public List<ContentPermission> getContentPermissionsByUser(int userId) {
		User user = em.find(User.class, userId);
		return getContentPermissionsByUser(user);
	}
	public List<ContentPermission> getContentPermissionsByUser(User user) {
		Query q = em.createNamedQuery("ContentPermission.findByUser");
		q.setParameter("user", user);
		return q.getResultList();
	}

	public List<ContentPermission> getContentPermissionsByGroup(int groupId) {
		Group group = em.find(Group.class, groupId);
		return getContentPermissionsByGroup(group);
	}
	public List<ContentPermission> getContentPermissionsByGroup(Group group) {
		Query q = em.createNamedQuery("ContentPermission.findByGroup");
		q.setParameter("group", group);
		return q.getResultList();
	}
	
	/**
	 * Only the query by user and content runs. groupBean is not consulted here, unlike in
	 * checkContentPermission.
	 */
	public List<ContentPermission> getContentPermissionsByUser(int userId, int contentId) {
		User user = em.find(User.class, userId);
		Content content = em.find(Content.class, contentId);
		return getContentPermissionsByUser(user, content);		
	}
	public List<ContentPermission> getContentPermissionsByUser(User user, Content content) {
		Query q = em.createNamedQuery("ContentPermission.findByUserAndContent");
		q.setParameter("user", user);
		q.setParameter("content", content);
		return q.getResultList();
	}

	public List<ContentPermission> getContentPermissionsByGroup(int groupId, int contentId) {
		Group group = em.find(Group.class, groupId);
		Content content = em.find(Content.class, contentId);
		return getContentPermissionsByGroup(group, content);
	}
	public List<ContentPermission> getContentPermissionsByGroup(Group group, Content content) {
		Query q = em.createNamedQuery("ContentPermission.findByGroupAndContent");
		q.setParameter("group", group);
		q.setParameter("content", content);
		return q.getResultList();
	}
	



	// USER TO TYPE
	
	public void grantTypePermissionToUser(int userId, int type, int action) {
		// Resolves the user and delegates. Type grants make no appkey comparison, so an unknown id
		// is not stopped here and reaches the lookup as a null parameter.
		User user = em.find(User.class, userId);
		grantTypePermissionToUser(user, type, action);
	}
	public void grantTypePermissionToGroup(int groupId, int type, int action) {
		Group group = em.find(Group.class, groupId);
		grantTypePermissionToGroup(group, type, action);		
	}
	/**
	 * Here the target is a plain int type code rather than an entity, so there is no appkey to
	 * compare and no DaliCoreException is declared. It uses the same lookup-then-persist as
	 * content grants, so repeating a grant adds no row.
	 */
	public void grantTypePermissionToUser(User user, int type, int action) {
		TypePermission p = getTypePermissionByUser(user, type, action);
		if(p==null) {
			p = new TypePermission();
			p.setUser(user);
			p.setType(type);
			p.setAction(action);
			em.persist(p);
		}
	}
	/**
	 * Group counterpart of the user type grant: it sets the group field and leaves user unset.
	 */
	public void grantTypePermissionToGroup(Group group, int type, int action) {
		TypePermission p = getTypePermissionByGroup(group, type, action);
		if(p==null) {
			p = new TypePermission();
			p.setGroup(group);
			p.setType(type);
			p.setAction(action);
			em.persist(p);
		}
	}

	public void revokeTypePermissionFromUser(int userId, int type, int action) {
		User user = em.find(User.class, userId);
		revokeTypePermissionFromUser(user, type, action);		
	}
	public void revokeTypePermissionFromGroup(int groupId, int type, int action) {
		Group group = em.find(Group.class, groupId);
		revokeTypePermissionFromGroup(group, type, action);		
	}
	/**
	 * Silent no-op when no matching row exists; otherwise only the first match is removed.
	 */
	public void revokeTypePermissionFromUser(User user, int type, int action) {
		TypePermission p = getTypePermissionByUser(user, type, action);
		if(p!=null) {
			em.remove(p);
		}		
	}
	public void revokeTypePermissionFromGroup(Group group, int type, int action) {
		TypePermission p = getTypePermissionByGroup(group, type, action);
		if(p!=null) {
			em.remove(p);
		}		
	}

	public boolean checkTypePermission(int userId, int type, int action) {
		User user = em.find(User.class, userId);
		return checkTypePermission(user, type, action);
	}
	/**
	 * Same two-step resolution as checkContentPermission: the user's own row first, then each
	 * group from getByMember, stopping at the first hit.
	 */
	public boolean checkTypePermission(User user, int type, int action) {
		if(user==null) {
			return false;
		}
		TypePermission p = getTypePermissionByUser(user, type, action);
		if(p != null) {
			return true;
		}
		List<Group> grps = groupBean.getByMember(user.getAppKey(), user, null);
		for(Group grp : grps) {
			p = getTypePermissionByGroup(grp, type, action);
			if(p != null) {
				return true;
			}
		}
		return false;
		
	}

	/**
	 * Shared by grant, revoke and check for user-held type rows. It returns the first match or
	 * null.
	 */
	private TypePermission getTypePermissionByUser(User user, int type, int action) {
		Query query = em.createNamedQuery("TypePermission.findByUserAndTypeAndAction");
		query.setParameter("user", user);
		query.setParameter("type", type);
		query.setParameter("action", action);
		List<TypePermission> l = query.getResultList();
		return l.isEmpty() ? null : l.get(0);
	}
	private TypePermission getTypePermissionByGroup(Group group, int type, int action) {
		Query query = em.createNamedQuery("TypePermission.findByGroupAndTypeAndAction");
		query.setParameter("group", group);
		query.setParameter("type", type);
		query.setParameter("action", action);
		List<TypePermission> l = query.getResultList();
		return l.isEmpty() ? null : l.get(0);
	}
	
	// list

	


	public List<TypePermission> getTypePermissionsByType(int type) {
		// Takes the type code directly, so there is no em.find step and no null-entity case.
		Query q = em.createNamedQuery("TypePermission.findByType");
		q.setParameter("type", type);
		return q.getResultList();
	}




	public List<TypePermission> getTypePermissionsByUser(int userId) {
		User user = em.find(User.class, userId);
		return getTypePermissionsByUser(user);
	}
	public List<TypePermission> getTypePermissionsByUser(User user) {
		Query q = em.createNamedQuery("TypePermission.findByUser");
		q.setParameter("user", user);
		return q.getResultList();
	}

	public List<TypePermission> getTypePermissionsByGroup(int groupId) {
		Group group = em.find(Group.class, groupId);
		return getTypePermissionsByGroup(group);
	}
	public List<TypePermission> getTypePermissionsByGroup(Group group) {
		Query q = em.createNamedQuery("TypePermission.findByGroup");
		q.setParameter("group", group);
		return q.getResultList();
	}
	
	public List<TypePermission> getTypePermissionsByUser(int userId, int type) {
		User user = em.find(User.class, userId);
		return getTypePermissionsByUser(user, type);		
	}
	public List<TypePermission> getTypePermissionsByUser(User user, int type) {
		Query q = em.createNamedQuery("TypePermission.findByUserAndType");
		q.setParameter("user", user);
		q.setParameter("type", type);
		return q.getResultList();
	}

	public List<TypePermission> getTypePermissionsByGroup(int groupId, int type) {
		Group group = em.find(Group.class, groupId);
		return getTypePermissionsByGroup(group, type);
	}
	public List<TypePermission> getTypePermissionsByGroup(Group group, int type) {
		Query q = em.createNamedQuery("TypePermission.findByGroupAndType");
		q.setParameter("group", group);
		q.setParameter("type", type);
		return q.getResultList();
	}
	



	// GROUP TO GROUP

	public void grantGroupPermissionToUser(int userId, int groupId, int action) throws DaliCoreException {
		// Resolves both ids and delegates. Either unknown id ends in a NullPointerException in the
		// entity overload: a null target fails on targetGroup.getAppKey(), and a null user fails
		// while the conflict message is built.
		User user = em.find(User.class, userId);
		Group group = em.find(Group.class, groupId);
		grantGroupPermissionToUser(user, group, action);
	}
	public void grantGroupPermissionToGroup(int authGroupId, int targetGroupId, int action) throws DaliCoreException {
		Group authGroup = em.find(Group.class, authGroupId);
		Group targetGroup = em.find(Group.class, targetGroupId);
		grantGroupPermissionToGroup(authGroup, targetGroup, action);
	}
	/**
	 * Grants a user an action on a target group. The target's appkey is read first, so a null
	 * target throws before the user is touched.
	 */
	public void grantGroupPermissionToUser(User user, Group targetGroup, int action) throws DaliCoreException {
		if( ! targetGroup.getAppKey().equals(user.getAppKey()) ) {
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict " + user.getAppKey());
		}
		GroupPermission gp = getGroupPermissionByUser(user, targetGroup, action);
		if(gp==null) {
			gp = new GroupPermission();
			gp.setUser(user);
			gp.setTarget(targetGroup);
			gp.setAction(action);
			em.persist(gp);
		}
	}
	/**
	 * authGroup is the holder and targetGroup the object, and the conflict message carries the
	 * holder's appkey. Nothing compares the two groups, so a group can be granted an action on
	 * itself.
	 */
	public void grantGroupPermissionToGroup(Group authGroup, Group targetGroup, int action) throws DaliCoreException {
		if( ! targetGroup.getAppKey().equals(authGroup.getAppKey()) ) {
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict " + authGroup.getAppKey());
		}
		GroupPermission gp = getGroupPermissionByGroup(authGroup, targetGroup, action);
		if(gp==null) {
			gp = new GroupPermission();
			gp.setGroup(authGroup);
			gp.setTarget(targetGroup);
			gp.setAction(action);
			em.persist(gp);
		}
	}

	public void revokeGroupPermissionFromUser(int userId, int groupId, int action) throws DaliCoreException {
		User user = em.find(User.class, userId);
		Group group = em.find(Group.class, groupId);
		revokeGroupPermissionFromUser(user, group, action);
	}
	public void revokeGroupPermissionFromGroup(int sourceGroupId, int targetGroupId, int action) throws DaliCoreException {
		Group sourceGroup = em.find(Group.class, sourceGroupId);
		Group targetGroup = em.find(Group.class, targetGroupId);
		// Both ids are resolved, then the entity overload compares appkeys before any lookup.
		revokeGroupPermissionFromGroup(sourceGroup, targetGroup, action);
	}

	/**
	 * Appkeys are compared before the lookup, so a conflict is reported even when no matching row
	 * exists.
	 */
	public void revokeGroupPermissionFromUser(User user, Group targetGroup, int action) throws DaliCoreException {
		if( ! targetGroup.getAppKey().equals(user.getAppKey()) ) {
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict " + user.getAppKey());
		}
		GroupPermission gp = getGroupPermissionByUser(user, targetGroup, action);
		if(gp!=null) {
			em.remove(gp);
		}
	}
	public void revokeGroupPermissionFromGroup(Group sourceGroup, Group targetGroup, int action) throws DaliCoreException {
		if( ! targetGroup.getAppKey().equals(sourceGroup.getAppKey()) ) {
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict " + sourceGroup.getAppKey());
		}
		GroupPermission gp = getGroupPermissionByGroup(sourceGroup, targetGroup, action);
		if(gp!=null) {
			em.remove(gp);
		}
	}

	public boolean checkGroupPermission(int userId, int targetGroupId, int action) {
		User user = em.find(User.class, userId);
		Group targetGroup = em.find(Group.class, targetGroupId);
		return checkGroupPermission(user, targetGroup, action);

	}
	/**
	 * Being a member of targetGroup grants nothing by itself. Only permission rows naming
	 * targetGroup as target, held by the user or one of the user's groups, count.
	 */
	public boolean checkGroupPermission(User user, Group targetGroup, int action) {
		if(user==null) {
			return false;
		}
		// A null targetGroup from an unknown id is bound to the query as null rather than
		// rejected.
		GroupPermission gp = getGroupPermissionByUser(user, targetGroup, action);
		if(gp!=null) {
			return true;
		}
		List<Group> groups = groupBean.getByMember(user.getAppKey(), user, null);
		for(Group group : groups) {
			gp = getGroupPermissionByGroup(group, targetGroup, action);
			if(gp!=null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both group and user kinds name the object parameter target. It returns the first match or
	 * null.
	 */
	private GroupPermission getGroupPermissionByUser(User user, Group targetGroup, int action) {
		Query query = em.createNamedQuery("GroupPermission.findByUserAndTargetAndAction");
		query.setParameter("user", user);
		query.setParameter("target", targetGroup);
		query.setParameter("action", action);
		List<GroupPermission> l = query.getResultList();
		return l.isEmpty() ? null : l.get(0);
	}
	private GroupPermission getGroupPermissionByGroup(Group group, Group targetGroup, int action) {
		Query query = em.createNamedQuery("GroupPermission.findByGroupAndTargetAndAction");
		query.setParameter("group", group);
		query.setParameter("target", targetGroup);
		query.setParameter("action", action);
		List<GroupPermission> l = query.getResultList();
		return l.isEmpty() ? null : l.get(0);
	}
	
	// list

	public List<GroupPermission> getGroupPermissionsByTarget(int targetGroupId) {
		Group targetGroup = em.find(Group.class, targetGroupId);
		return getGroupPermissionsByTarget(targetGroup);
	}
	/**
	 * Filters on the group as target, whereas getGroupPermissionsByGroup filters on the holding
	 * group.
	 */
	public List<GroupPermission> getGroupPermissionsByTarget(Group targetGroup) {
		Query q = em.createNamedQuery("GroupPermission.findByTarget");
		q.setParameter("target", targetGroup);
		return q.getResultList();
	}

	public List<GroupPermission> getGroupPermissionsByUser(int userId) {
		User user = em.find(User.class, userId);
		return getGroupPermissionsByUser(user);
	}
	public List<GroupPermission> getGroupPermissionsByUser(User user) {
		Query q = em.createNamedQuery("GroupPermission.findByUser");
		q.setParameter("user", user);
		return q.getResultList();
	}

	public List<GroupPermission> getGroupPermissionsByGroup(int groupId) {
		Group group = em.find(Group.class, groupId);
		return getGroupPermissionsByGroup(group);
	}
	public List<GroupPermission> getGroupPermissionsByGroup(Group group) {
		Query q = em.createNamedQuery("GroupPermission.findByGroup");
		q.setParameter("group", group);
		return q.getResultList();
	}
	
	/**
	 * Returns the user's own rows on the target group for every action. Group-held rows are not
	 * queried.
	 */
	public List<GroupPermission> getGroupPermissionsByUser(int userId, int targetGroupId) {
		User user = em.find(User.class, userId);
		Group targetGroup = em.find(Group.class, targetGroupId);
		return getGroupPermissionsByUser(user, targetGroup);		
	}
	public List<GroupPermission> getGroupPermissionsByUser(User user, Group targetGroup) {
		Query q = em.createNamedQuery("GroupPermission.findByUserAndTarget");
		q.setParameter("user", user);
		q.setParameter("target", targetGroup);
		return q.getResultList();
	}

	public List<GroupPermission> getGroupPermissionsByGroup(int groupId, int targetGroupId) {
		Group group = em.find(Group.class, groupId);
		Group targetGroup = em.find(Group.class, targetGroupId);
		return getGroupPermissionsByGroup(group, targetGroup);
	}
	public List<GroupPermission> getGroupPermissionsByGroup(Group group, Group targetGroup) {
		Query q = em.createNamedQuery("GroupPermission.findByGroupAndTarget");
		q.setParameter("group", group);
		q.setParameter("target", targetGroup);
		return q.getResultList();
	}
	


	// USER TO USER

	public void grantUserPermissionToUser(int userId, int targetUserId, int action) throws DaliCoreException {
		// Resolves both users. Either unknown id ends in a NullPointerException in the entity
		// overload, through the appkey comparison or the conflict message.
		User user = em.find(User.class, userId);
		User targetUser = em.find(User.class, targetUserId);
		grantUserPermissionToUser(user, targetUser, action);
	}
	public void grantUserPermissionToGroup(int groupId, int targetUserId, int action) throws DaliCoreException {
		Group group = em.find(Group.class, groupId);
		User targetUser = em.find(User.class, targetUserId);
		grantUserPermissionToGroup(group, targetUser, action);
	}
	/**
	 * Nothing stops user and targetUser being the same entity. In that case the appkeys match and
	 * the row is stored like any other.
	 */
	public void grantUserPermissionToUser(User user, User targetUser, int action) throws DaliCoreException {
		if( ! targetUser.getAppKey().equals(user.getAppKey()) ) {
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict " + user.getAppKey());
		}
		UserPermission up = getUserPermissionByUser(user, targetUser, action);
		if(up==null) {
			up = new UserPermission();
			up.setUser(user);
			up.setTarget(targetUser);
			up.setAction(action);
			em.persist(up);
		}
	}
	/**
	 * Group-held counterpart, with the group's appkey in the conflict message.
	 */
	public void grantUserPermissionToGroup(Group group, User targetUser, int action) throws DaliCoreException {
		if( ! targetUser.getAppKey().equals(group.getAppKey()) ) {
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict " + group.getAppKey());
		}
		UserPermission up = getUserPermissionByGroup(group, targetUser, action);
		if(up==null) {
			up = new UserPermission();
			up.setGroup(group);
			up.setTarget(targetUser);
			up.setAction(action);
			em.persist(up);
		}
	}

	public void revokeUserPermissionFromUser(int userId, int targetUserId, int action) throws DaliCoreException {
		User user = em.find(User.class, userId);
		User targetUser = em.find(User.class, targetUserId);
		revokeUserPermissionFromUser(user, targetUser, action);
	}
	public void revokeUserPermissionFromGroup(int groupId, int targetUserId, int action) throws DaliCoreException {
		Group group = em.find(Group.class, groupId);
		User targetUser = em.find(User.class, targetUserId);
		revokeUserPermissionFromGroup(group, targetUser, action);
	}
	/**
	 * Requires matching appkeys, then removes the first matching row if there is one.
	 */
	public void revokeUserPermissionFromUser(User user, User targetUser, int action) throws DaliCoreException {
		if( ! targetUser.getAppKey().equals(user.getAppKey()) ) {
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict " + user.getAppKey());
		}
		UserPermission up = getUserPermissionByUser(user, targetUser, action);
		if(up!=null) {
			em.remove(up);
		}
	}
	public void revokeUserPermissionFromGroup(Group group, User targetUser, int action) throws DaliCoreException {
		if( ! targetUser.getAppKey().equals(group.getAppKey()) ) {
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict " + group.getAppKey());
		}
		UserPermission up = getUserPermissionByGroup(group, targetUser, action);
		if(up!=null) {
			em.remove(up);
		}
	}

	public boolean checkUserPermission(int userId, int targetUserId, int action) {
		User user = em.find(User.class, userId);
		User targetUser = em.find(User.class, targetUserId);
		return checkUserPermission(user, targetUser, action);
	}
	/**
	 * Same resolution as the other checks: the user's own row, then each group of the user, where
	 * the first hit wins. A null user gives false.
	 */
	public boolean checkUserPermission(User user, User targetUser, int action) {
		if(user==null) {
			return false;
		}
		UserPermission up = getUserPermissionByUser(user, targetUser, action);
		if(up!=null) {
			return true;
		}
		List<Group> groups = groupBean.getByMember(user.getAppKey(), user, null);
		for(Group group : groups) {
			up = getUserPermissionByGroup(group, targetUser, action);
			if(up!=null) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Shared by grant, revoke and check for user-held rows on a target user. It returns the first
	 * match or null.
	 */
	private UserPermission getUserPermissionByUser(User user, User targetUser, int action) {
		Query query = em.createNamedQuery("UserPermission.findByUserAndTargetAndAction");
		query.setParameter("user", user);
		query.setParameter("target", targetUser);
		query.setParameter("action", action);
		List<UserPermission> l = query.getResultList();
		return l.isEmpty() ? null : l.get(0);
	}
	private UserPermission getUserPermissionByGroup(Group group, User targetUser, int action) {
		Query query = em.createNamedQuery("UserPermission.findByGroupAndTargetAndAction");
		query.setParameter("group", group);
		query.setParameter("target", targetUser);
		query.setParameter("action", action);
		List<UserPermission> l = query.getResultList();
		return l.isEmpty() ? null : l.get(0);
	}
	
	// list

	public List<UserPermission> getUserPermissionsByTarget(int targetUserId) {
		User targetUser = em.find(User.class, targetUserId);
		return getUserPermissionsByTarget(targetUser);
	}
	/**
	 * Filters on the user as target, whatever holds the row.
	 */
	public List<UserPermission> getUserPermissionsByTarget(User targetUser) {
		Query q = em.createNamedQuery("UserPermission.findByTarget");
		q.setParameter("target", targetUser);
		return q.getResultList();
	}

	public List<UserPermission> getUserPermissionsByUser(int userId) {
		User user = em.find(User.class, userId);
		return getUserPermissionsByUser(user);
	}
	public List<UserPermission> getUserPermissionsByUser(User user) {
		Query q = em.createNamedQuery("UserPermission.findByUser");
		q.setParameter("user", user);
		return q.getResultList();
	}

	public List<UserPermission> getUserPermissionsByGroup(int groupId) {
		Group group = em.find(Group.class, groupId);
		return getUserPermissionsByGroup(group);
	}
	public List<UserPermission> getUserPermissionsByGroup(Group group) {
		Query q = em.createNamedQuery("UserPermission.findByGroup");
		q.setParameter("group", group);
		return q.getResultList();
	}
	
	/**
	 * Returns the direct rows from user to target user for every action. Group-held rows are not
	 * queried.
	 */
	public List<UserPermission> getUserPermissionsByUser(int userId, int targetUserId) {
		User user = em.find(User.class, userId);
		User targetUser = em.find(User.class, targetUserId);
		return getUserPermissionsByUser(user, targetUser);		
	}
	public List<UserPermission> getUserPermissionsByUser(User user, User targetUser) {
		Query q = em.createNamedQuery("UserPermission.findByUserAndTarget");
		q.setParameter("user", user);
		q.setParameter("target", targetUser);
		return q.getResultList();
	}


	public List<UserPermission> getUserPermissionsByGroup(int groupId, int targetUserId) {
		Group group = em.find(Group.class, groupId);
		User targetUser = em.find(User.class, targetUserId);
		return getUserPermissionsByGroup(group, targetUser);
	}
	/**
	 * Returns the rows held by the group on the target user, for any action.
	 */
	public List<UserPermission> getUserPermissionsByGroup(Group group, User targetUser) {
		Query q = em.createNamedQuery("UserPermission.findByGroupAndTarget");
		q.setParameter("group", group);
		q.setParameter("target", targetUser);
		return q.getResultList();
	}
	
	
}
