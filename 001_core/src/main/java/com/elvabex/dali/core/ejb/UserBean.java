/*
 * Manages users for a given app key: creating, updating and deleting them, looking them up,
 * checking credentials, and counting and searching them. create, update and delete write through
 * the EntityManager and fire a CDI event qualified with the matching ActionType. delete first
 * removes the user's memberships and permissions and clears its authorship of contents and groups,
 * then removes the user. Lookups and credential checks run named queries; no match gives null and
 * more than one match gives NON_UNIQUE. Search and count calls go to a SearchProvider chosen once
 * after construction, and each overload without an appKey passes the empty string.
 */
package com.elvabex.dali.core.ejb;

import com.elvabex.dali.core.Constants;
import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.ContentPermission;
import com.elvabex.dali.core.entity.Field;
import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.GroupPermission;
import com.elvabex.dali.core.entity.Member;
import com.elvabex.dali.core.entity.Status;
import com.elvabex.dali.core.entity.TypePermission;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.entity.UserPermission;
import com.elvabex.dali.core.entity.search.SearchParamsBuilder;
import com.elvabex.dali.core.entity.search.UserSearchParams;
import com.elvabex.dali.core.search.ActionType;
import com.elvabex.dali.core.search.DefaultUserSearchProvider;
import com.elvabex.dali.core.search.EntityAction;
import com.elvabex.dali.core.search.SearchProvider;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.enterprise.event.Event;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class UserBean {

	/**
	 * Each event is fired with the user after em.persist in create and after em.merge in update;
	 * the delete event is fired before em.remove, while the entity is still managed.
	 */
	@Inject
	@EntityAction(ActionType.CREATE)
	private Event<User> createUserEvent;
	@Inject
	@EntityAction(ActionType.UPDATE)
	private Event<User> updateUserEvent;
	@Inject
	@EntityAction(ActionType.DELETE)
	private Event<User> deleteUserEvent;
	@EJB
	AuthorizationBean authorizationBean;
	@EJB
	ContentBean contentBean;
	@EJB
	GroupBean groupBean;
	/**
	 * The candidate providers; initializeUserBean picks one and stores it in searchProvider, which
	 * all search and countSearch calls then use.
	 */
	@Inject
	@Any
	private Instance<SearchProvider<User, UserSearchParams>> searchProviders;
	private SearchProvider<User, UserSearchParams> searchProvider;
	@PersistenceContext
	EntityManager em;

	/**
	 * A single unambiguous provider is used as is. When several match, a provider that is not a
	 * DefaultUserSearchProvider is chosen. When none match, searchProvider stays null and a SEVERE
	 * message is logged.
	 */
	@PostConstruct
	private void initializeUserBean() {
		if (searchProviders != null) {
			if (!searchProviders.isUnsatisfied() && !searchProviders.isAmbiguous()) {
				searchProvider = searchProviders.get();
			} else if (searchProviders.isAmbiguous()) {
				// The loop does not break, so with two or more non-default providers the last one
				// returned by the iteration is kept.
				for (SearchProvider<User, UserSearchParams> sp : searchProviders) {
					// get the provider that is NOT the default
					if (!(sp instanceof DefaultUserSearchProvider)) {
						searchProvider = sp;
					}
				}
			}
		}
		if (searchProvider == null) {
			// something went wrong with loading a search provider!!!
			Constants.LOGGER.log(Level.SEVERE, "No implementation for SearchProvider<User, UserSearchParams> was found.");
		} else {
			Constants.LOGGER.log(Level.INFO, "Using {0} as SearchProvider<User, UserSearchParams>.",
					searchProvider.getClass().getName());
		}
	}

	/**
	 * Persists a new user and fires the create event. Throws UUID_CONFLICT when a supplied uid already
	 * resolves within the same app key.
	 */
	public User create(User user) throws DaliCoreException {
		// A null app key is set to "" so that the uid check below and the stored row use the same
		// key value the one-argument lookups pass.
		if (user.getAppKey() == null) {
			user.setAppKey("");
		}
		if (user.getFields() != null) {
			// Each field is pointed back at its owning user before the user is persisted.
			for (Field field : user.getFields()) {
				field.setUser(user);
			}
		}

		// A supplied uid must not already resolve for this app key. getByUid can also throw
		// NON_UNIQUE here if duplicates are already stored.
		if (user.getUid() != null) {
			User existing = getByUid(user.getAppKey(), user.getUid());
			if (existing != null) {
				throw new DaliCoreException(DaliCoreException.UUID_CONFLICT, "user creation failed because " + user.getUid()
						+ " already exists");
			}
		} else {
			// With no uid supplied, a random UUID string is assigned, so no conflict check is
			// made.
			user.setUid(UUID.randomUUID().toString());
		}
		if (user.getStatus() == null) {
			user.setStatus(Status.ACTIVE);
		}

		// The create event fires after persist within the same call, so observers get the same
		// instance that was passed in and returned.
		em.persist(user);
		createUserEvent.fire(user);
		return user;
	}

	/**
	 * When no user has this id, getById returns null and the overload below does nothing.
	 */
	public void setPassword(int userId, String password) {
		setPassword(getById(userId), password);
	}

	public void setPassword(User user, String password) {
		if (user != null) {
			// Only the hash from HashUtil is stored. There is no merge here, so the change is
			// saved only if the user is a managed entity.
			user.setPassword(HashUtil.getHash(password));
		}
	}

	public User update(User user) {
		if (user.getAppKey() == null) {
			user.setAppKey("");
		}
		// The stored row must exist. An object with a null id or an unknown id is rejected with
		// IllegalArgumentException instead of being inserted.
		User dbuser = user.getId() == null ? null : getById(user.getId());
		if (dbuser == null) {
			throw new IllegalArgumentException("user " + user.getId() + " is not stored; use create");
		}
		// The stored password hash overwrites whatever the incoming object carries, so update
		// never changes the password. In this bean only setPassword does.
		user.setPassword(dbuser.getPassword());

		if (user.getFields() != null) {
			for (Field f : user.getFields()) {
				f.setUser(user);
			}
		}

		// merge returns the managed instance. That instance, not the argument, is the one the
		// event receives and the caller gets back.
		user = em.merge(user);
		updateUserEvent.fire(user);
		return user;
	}

	public void delete(int userId) {
		delete(getById(userId));
	}

	/**
	 * A null user is ignored. Rows that reference the user are removed, and its authorship is
	 * cleared, before the user itself is removed.
	 */
	public void delete(User user) {
		if (user != null) {
			// remove memberships
			List<Member> memberships = getMemberships(user);
			for (Member membership : memberships) {
				em.remove(membership);
			}
			// The in-memory collection is cleared as well, so the entity no longer holds the
			// Member objects just removed.
			user.getMemberships().clear();

			// remove user's access rights
			List<TypePermission> typePermissions = authorizationBean.getTypePermissionsByUser(user);
			for (TypePermission typePermission : typePermissions) {
				em.remove(typePermission);
			}
			List<ContentPermission> contentPermissions = authorizationBean.getContentPermissionsByUser(user);
			for (ContentPermission contentPermission : contentPermissions) {
				em.remove(contentPermission);
			}
			List<GroupPermission> groupPermissions = authorizationBean.getGroupPermissionsByUser(user);
			for (GroupPermission groupPermission : groupPermissions) {
				em.remove(groupPermission);
			}
			List<UserPermission> userPermissions = authorizationBean.getUserPermissionsByUser(user);
			for (UserPermission userPermission : userPermissions) {
				em.remove(userPermission);
			}
			// Permissions granted to the user were removed above. These are the permissions whose
			// target is this user.
			List<UserPermission> targetUserPermissions = authorizationBean.getUserPermissionsByTarget(user);
			for (UserPermission targetUserPermission : targetUserPermissions) {
				em.remove(targetUserPermission);
			}
			// remove user from content
			List<Content> authorContents = contentBean.getByAuthor(user.getAppKey(), user, null, null, null, 0, 0);
			for (Content content : authorContents) {
				content.setAuthor(null);
				em.merge(content);
			}

			// remove user from groups
			List<Group> authorGroups = groupBean.getByAuthor(user.getAppKey(), user, null);
			for (Group group : authorGroups) {
				group.setAuthor(null);
				em.merge(group);
			}
			deleteUserEvent.fire(user);
			em.remove(user);
		}
	}

	public User getById(int userId) {
		// em.find returns null when no user has this id.
		return em.find(User.class, userId);
	}

	public User getByUid(String uid) throws DaliCoreException {
		return getByUid("", uid);
	}

	/**
	 * Returns null when there is no match. Throws NON_UNIQUE when more than one user matches within
	 * the app key.
	 */
	public User getByUid(String appKey, String uid) throws DaliCoreException {
		// The query gets the uid, the app key and Status.HIDDEN as parameters. No row leads to a
		// logged INFO message and a null result.
		Query q = em.createNamedQuery("User.findByUid");
		q.setParameter("uid", uid);
		q.setParameter("appKey", appKey);
		q.setParameter("hidden", Status.HIDDEN);

		User user = null;
		try {
			user = (User) q.getSingleResult();
		} catch (NoResultException e) {
			Constants.LOGGER.log(Level.INFO, "No user found with uid: {0}", uid);
		} catch (NonUniqueResultException e) {
			// Two or more rows for one uid are logged as SEVERE and reported to the caller as
			// NON_UNIQUE.
			Constants.LOGGER.log(Level.SEVERE, "More than one user found with uid: {0}", uid);
			throw new DaliCoreException(DaliCoreException.NON_UNIQUE, "non unique user result for " + uid);
		}

		return user;
	}

	public User getByEmail(String email) throws DaliCoreException {
		return getByEmail("", email);
	}

	public User getByEmail(String appKey, String email) throws DaliCoreException {
		// Follows the same pattern as getByUid, keyed on email: null for no match, NON_UNIQUE for
		// several.
		Query q = em.createNamedQuery("User.findByEmail");
		q.setParameter("email", email);
		q.setParameter("appKey", appKey);
		q.setParameter("hidden", Status.HIDDEN);

		User user = null;
		try {
			user = (User) q.getSingleResult();
		} catch (NoResultException e) {
			Constants.LOGGER.log(Level.INFO, "No user found with email: {0}", email);
		} catch (NonUniqueResultException e) {
			Constants.LOGGER.log(Level.SEVERE, "More than one user found with email: {0}", email);
			throw new DaliCoreException(DaliCoreException.NON_UNIQUE, "non unique user result for " + email);
		}

		return user;
	}

	public User getByScreenName(String screenName) throws DaliCoreException {
		return getByScreenName("", screenName);
	}

	public User getByScreenName(String appKey, String screenName) throws DaliCoreException {
		// Follows the same pattern as getByUid, keyed on screen name.
		Query q = em.createNamedQuery("User.findByScreenName");
		q.setParameter("screenName", screenName);
		q.setParameter("appKey", appKey);
		q.setParameter("hidden", Status.HIDDEN);

		User user = null;
		try {
			user = (User) q.getSingleResult();
		} catch (NoResultException e) {
			Constants.LOGGER.log(Level.INFO, "No user found with screenName: {0}", screenName);
		} catch (NonUniqueResultException e) {
			Constants.LOGGER.log(Level.SEVERE, "More than one user found with screenName: {0}", screenName);
			throw new DaliCoreException(DaliCoreException.NON_UNIQUE, "non unique user result for " + screenName);
		}

		return user;
	}

	public User validateEmailAndPassword(String email, String password) throws DaliCoreException {
		return validateEmailAndPassword("", email, password);
	}

	/**
	 * Returns null when no user matches or the password hash differs, so a caller cannot tell
	 * which case it was. Throws NON_UNIQUE on duplicate matches.
	 */
	public User validateEmailAndPassword(String appKey, String email, String password) throws DaliCoreException {
		// The candidate is found by email, app key and Status.BLOCKED. The password is then
		// checked in Java by hashing it and comparing the result with the stored hash.
		Query q = em.createNamedQuery("User.validateByEmail");
		q.setParameter("appKey", appKey);
		q.setParameter("email", email);
		q.setParameter("blocked", Status.BLOCKED);

		try {
			User user = (User) q.getSingleResult();
			// For example, a wrong password hashes to a value that differs from the stored hash,
			// so user becomes null and the method returns null, just as it does when no row
			// matches.
			if (user == null || !HashUtil.getHash(password).equals(user.getPassword())) {
				user = null;
			}

			return user;
		} catch (NoResultException e) {
			Constants.LOGGER.log(Level.INFO, "No user found with email: {0}", email);
			return null;
		} catch (NonUniqueResultException e) {
			Constants.LOGGER.log(Level.WARNING, "More than one user found with email: {0}", email);
			throw new DaliCoreException(DaliCoreException.NON_UNIQUE, "non unique user result for " + email);
		}
	}

	public User validateScreenNameAndPassword(String screenName, String password) throws DaliCoreException {
		return validateScreenNameAndPassword("", screenName, password);
	}

	public User validateScreenNameAndPassword(String appKey, String screenName, String password) throws DaliCoreException {
		// Same steps as validateEmailAndPassword, keyed on screen name. Duplicate matches are
		// logged as WARNING and raise NON_UNIQUE.
		Query q = em.createNamedQuery("User.validateByScreenName");
		q.setParameter("appKey", appKey);
		q.setParameter("screenName", screenName);
		q.setParameter("blocked", Status.BLOCKED);

		try {
			User user = (User) q.getSingleResult();
			if (user == null || !HashUtil.getHash(password).equals(user.getPassword())) {
				user = null;
			}

			return user;
		} catch (NoResultException e) {
			Constants.LOGGER.log(Level.INFO, "No user found with screen name: {0}", screenName);
			return null;
		} catch (NonUniqueResultException e) {
			Constants.LOGGER.log(Level.WARNING, "More than one user found with screen name: {0}", screenName);
			throw new DaliCoreException(DaliCoreException.NON_UNIQUE, "non unique user result for " + screenName);
		}
	}

	public User validateUidAndPassword(String uid, String password) throws DaliCoreException {
		return validateUidAndPassword("", uid, password);
	}

	public User validateUidAndPassword(String appKey, String uid, String password) throws DaliCoreException {
		// Same steps as validateEmailAndPassword, keyed on uid.
		Query q = em.createNamedQuery("User.validateByUid");
		q.setParameter("appKey", appKey);
		q.setParameter("uid", uid);
		q.setParameter("blocked", Status.BLOCKED);

		try {
			User user = (User) q.getSingleResult();
			if (user == null || !HashUtil.getHash(password).equals(user.getPassword())) {
				user = null;
			}

			return user;
		} catch (NoResultException e) {
			Constants.LOGGER.log(Level.INFO, "No user found with uid: {0}", uid);
			return null;
		} catch (NonUniqueResultException e) {
			Constants.LOGGER.log(Level.WARNING, "More than one user found with uid: {0}", uid);
			throw new DaliCoreException(DaliCoreException.NON_UNIQUE, "non unique user result for " + uid);
		}
	}

	/**
	 * delete uses this to find every Member row that points at the user before removing it.
	 */
	private List<Member> getMemberships(User user) {
		Query q = em.createNamedQuery("Member.findByUser");
		q.setParameter("user", user);

		return q.getResultList();
	}

	public Long countByType(int type) {
		// Builds search params with only the type set and counts them with the empty app key
		// through countSearch.
		return countSearch(SearchParamsBuilder.user().type(type).create());
	}

	public Long countByType(String appKey, int type) {
		return countSearch(appKey, SearchParamsBuilder.user().type(type).create());
	}

	public List<User> getByType(int type) {
		return search(SearchParamsBuilder.user().type(type).create());
	}

	public List<User> getByType(String appKey, int type) {
		return search(appKey, SearchParamsBuilder.user().type(type).create());
	}

	/**
	 * The offset and max are passed to the builder as given, and the search goes through the
	 * selected SearchProvider with the empty app key.
	 */
	public List<User> getByType(int type, Integer offset, Integer max) {
		return search(SearchParamsBuilder.user().type(type).offset(offset).max(max).create());
	}

	public List<User> getByType(String appKey, int type, Integer offset, Integer max) {
		return search(appKey, SearchParamsBuilder.user().type(type).offset(offset).max(max).create());
	}

	public Long countAll() {
		return countAll("");
	}

	/**
	 * Runs the User.count named query directly rather than the SearchProvider, passing the app key
	 * and Status.HIDDEN.
	 */
	public Long countAll(String appKey) {
		Query q = em.createNamedQuery("User.count");
		q.setParameter("appKey", appKey);
		q.setParameter("hidden", Status.HIDDEN);

		return (Long) q.getSingleResult();
	}

	public Long countSearch(UserSearchParams params) {
		return countSearch("", params);
	}

	public Long countSearch(String appKey, UserSearchParams params) {
		// The count comes entirely from the provider chosen in initializeUserBean.
		return searchProvider.count(appKey, params);
	}

	public List<User> search(UserSearchParams params) {
		return search("", params);
	}

	public List<User> search(String appKey, UserSearchParams params) {
		// The results come entirely from the provider chosen in initializeUserBean, for the given
		// app key and params.
		return searchProvider.search(appKey, params);
	}

}
