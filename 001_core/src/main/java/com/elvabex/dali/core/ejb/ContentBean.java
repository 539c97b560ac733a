package com.elvabex.dali.core.ejb;

import com.elvabex.dali.core.Constants;
import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.ContentPermission;
import com.elvabex.dali.core.entity.Field;
import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.entity.search.ContentSearchParams;
import com.elvabex.dali.core.entity.search.ContentSearchParamsBuilder;
import com.elvabex.dali.core.entity.search.SearchParamsBuilder;
import com.elvabex.dali.core.search.ActionType;
import com.elvabex.dali.core.search.DefaultContentSearchProvider;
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

/**
 * Bean for controlling {@link Content}.
 */
@Stateless
public class ContentBean {

	/**
	 * Observers qualified with ActionType.CREATE receive each content right after create persists
	 * it.
	 */
	@Inject
	@EntityAction(ActionType.CREATE)
	private Event<Content> createContentEvent;

	@Inject
	@EntityAction(ActionType.UPDATE)
	private Event<Content> updateContentEvent;

	@Inject
	@EntityAction(ActionType.DELETE)
	private Event<Content> deleteContentEvent;

	@PersistenceContext
	EntityManager em;

	/**
	 * All SearchProvider beans for Content are injected, whatever their qualifier, so that
	 * initializeContentBean can choose among them.
	 */
	@Inject
	@Any
	private Instance<SearchProvider<Content, ContentSearchParams>> searchProviders;
	/**
	 * Chosen once after construction. Every count and search method in this bean delegates to it.
	 */
	private SearchProvider<Content, ContentSearchParams> searchProvider;
	
	@EJB
	AuthorizationBean authorizationBean;

	/**
	 * Initialize the content bean by choosing the search provider. A single available provider is used;
	 * when several are available, one that is not the default provider is chosen.
	 */
	@PostConstruct
	private void initializeContentBean() {
		if (searchProviders != null) {
			// Unsatisfied means no provider and ambiguous means several. Both cases skip get(),
			// which cannot resolve either of them.
			if (searchProviders.isUnsatisfied() || searchProviders.isAmbiguous()) {
				if (searchProviders.isAmbiguous()) {
					// With several candidates, the last non-default provider in iteration order
					// wins. If every candidate is a DefaultContentSearchProvider, none is chosen
					// and the field stays null.
					for (SearchProvider<Content, ContentSearchParams> sp : searchProviders) {
						if (!(sp instanceof DefaultContentSearchProvider)) {
							searchProvider = sp;
						}
					}
				}
			} else {
				// Exactly one provider resolved, and it may be the default one.
				searchProvider = searchProviders.get();
			}
		}
		if (searchProvider == null) {
			Constants.LOGGER.log(Level.SEVERE, "No implementation for SearchProvider<Content, ContentSearchParams> was found.");
		} else {
			Constants.LOGGER.log(Level.INFO, "Using {0} as SearchProvider<Content, ContentSearchParams>.", searchProvider.getClass().getName());
		}
	}

	/**
	 * Create a content.
	 *
	 * @param content The content.
	 * @return Content The persisted content.
	 * @throws DaliCoreException
	 */
	public Content create(Content content) throws DaliCoreException {
		// A null app key becomes the empty string, the key the overloads without appKey use. The
		// uid lookup and the equals checks below then never see null.
		if (content.getAppKey() == null)
			content.setAppKey("");
		// A caller-supplied uid must be unused within this app key. Without one, a random UUID is
		// assigned and no lookup is needed.
		if (content.getUid() != null) {
			Content existing = getByUid(content.getAppKey(), content.getUid());
			// getByUid returns null when nothing matches and throws DaliCoreException when several
			// rows match. Existing duplicates therefore also abort creation.
			if (existing != null)
				throw new DaliCoreException(DaliCoreException.UUID_CONFLICT, "content creation failed because " + content.getUid() + " already exists");
		} else {
			content.setUid(UUID.randomUUID().toString());
		}
		// Author, group and parent must share the content's app key. A mismatch throws APPKEY_CONFLICT
		// before anything is persisted.
		if (content.getAuthor() != null && !content.getAppKey().equals(content.getAuthor().getAppKey()))
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict in author " + content.getAuthor().getAppKey());
		if (content.getGroup() != null && !content.getAppKey().equals(content.getGroup().getAppKey()))
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict in group " + content.getGroup().getAppKey());
		if (content.getParent() != null && !content.getAppKey().equals(content.getParent().getAppKey()))
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict in parent " + content.getParent().getAppKey());

		// Each field is pointed back at its content before persist so both sides of the relation
		// agree.
		if (content.getFields() != null) {
			for (Field field : content.getFields()) {
				field.setContent(content);
			}
		}

		setPathAndDepth(content);
		em.persist(content);
		// Observers receive the instance passed to persist, which is now managed.
		createContentEvent.fire(content);
		return content;
	}

	/**
	 * Update a content.
	 *
	 * @param content The updated content.
	 * @return Content The persisted content.
	 * @throws DaliCoreException
	 */
	public Content update(Content content) throws DaliCoreException {
		// Same defaulting as in create, so the uid check and the app-key comparisons use the empty
		// key.
		if (content.getAppKey() == null)
			content.setAppKey("");
		if (content.getUid() != null) {
			// Check that no other content exists with the same uid.
			Content existing = getByUid(content.getAppKey(), content.getUid());
			// The uid is rejected when a different row owns it: the stored row has another id, or
			// this content has no id and so cannot be that row. A match with the same id passes.
			if (existing != null
					&& ((existing.getId() != null && !existing.getId().equals(content.getId())) || content.getId() == null)) {
				// A content with this uid already exists.
				throw new DaliCoreException(DaliCoreException.UUID_CONFLICT, "content creation failed because " + content.getUid() + " already exists");
			}
		} else {
			// Content without a uid gets a new random one, as in create.
			content.setUid(UUID.randomUUID().toString());
		}

		if (content.getAuthor() != null && !content.getAppKey().equals(content.getAuthor().getAppKey()))
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict in author " + content.getAuthor().getAppKey());
		if (content.getGroup() != null && !content.getAppKey().equals(content.getGroup().getAppKey()))
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict in group " + content.getGroup().getAppKey());
		if (content.getParent() != null && !content.getAppKey().equals(content.getParent().getAppKey()))
			throw new DaliCoreException(DaliCoreException.APPKEY_CONFLICT, "appkey conflict in parent " + content.getParent().getAppKey());

		if (content.getFields() != null) {
			for (Field f : content.getFields()) {
				f.setContent(content);
			}
		}

		// The stored row gives the path before this update, so a move can be detected. getById
		// takes an int, so content.getId() must be non-null here.
		Content dbcontent = this.getById(content.getId());

		String pathBefore = dbcontent.getPath();

		setPathAndDepth(content);

		// Only a changed ancestry triggers the walk over the descendants. Re-saving with the same
		// parent leaves them untouched.
		if (!pathBefore.equals(content.getPath())) {
			// The path changed, so all children need to be updated as well.
			updateChildrenPaths(content);
		}

		// The merged, managed copy is what observers receive and what is returned. The argument
		// itself is not made managed.
		content = em.merge(content);
		updateContentEvent.fire(content);
		return content;
	}

	/**
	 * The path lists the ancestor ids between slashes and ends with the parent's id. A root
	 * has an empty path and depth 0. For example, under root 7 the path is "/7/" with depth 1,
	 * and under 12 (path "/7/") it is "/7/12/" with depth 2.
	 */
	private void setPathAndDepth(Content content) {
		if (content.getParent() == null) {
			content.setPath("");
			content.setDepth(0);
		} else {
			// An empty parent path marks the parent as a root, so the leading slash has to be
			// added here.
			content.setPath(content.getParent().getPath().isEmpty() ? "/" + content.getParent().getId() + "/" :
					content.getParent().getPath() + content.getParent().getId() + "/");
			content.setDepth(content.getParent().getDepth() + 1);
		}
	}

	/**
	 * Recomputes path and depth of every descendant, depth-first, with the same rule as update.
	 * Each level is fetched as direct children (depth 1) in the parent's app key, so the parent's
	 * path, depth and id must already be final.
	 */
	private void updateChildrenPaths(Content parent) {
		List<Content> children = this.getByParent(parent.getAppKey(), parent.getId(), null, 1);
		for (Content child : children) {
			child.setPath(parent.getPath().isEmpty() ? "/" + parent.getId() + "/" :
					parent.getPath() + parent.getId() + "/");
			child.setDepth(parent.getDepth() + 1);
			updateChildrenPaths(child);
		}
	}

	/**
	 * An unknown id makes getById return null, and the delete then does nothing.
	 */
	public void delete(int contentId) {
		delete(this.getById(contentId));
	}

	public void delete(int contentId, boolean cascade) {
		delete(this.getById(contentId), cascade);
	}

	/**
	 * Without cascade, the children survive as new roots.
	 */
	public void delete(Content content) {
		delete(content, false);
	}

	public void delete(Content content, boolean cascade) {
		if (content != null) {
			// Permissions on the content are removed before the content itself, so none is left
			// referring to it.
			List<ContentPermission> contentPermissions = authorizationBean.getContentPermissionsByContent(content);
			for (ContentPermission contentPermission : contentPermissions) {
				em.remove(contentPermission);
			}
			// Only direct children are fetched. With cascade, the recursion reaches deeper levels,
			// and each child removes its own permissions and children first.
			List<Content> children = this.getByParent(content.getAppKey(), content, null, 1);
			for (Content child : children) {
				if (cascade) {
					delete(child, cascade);
				} else {
					// Without cascade, each child becomes a root (empty path, depth 0), and its
					// subtree is renumbered from there.
					child.setParent(null);
					child.setPath("");
					child.setDepth(0);
					// The managed copy is kept so the subtree walk starts from the merged values.
					child = em.merge(child);
					updateChildrenPaths(child);
				}
			}
			// Observers are notified while the content still exists in the persistence context,
			// before removal.
			deleteContentEvent.fire(content);
			em.remove(content);
		}
	}

	public Content updatePosition(int contentId, int position) {
		return updatePosition(this.getById(contentId), position);
	}

	/**
	 * Update the position of a {@link Content}. The positions of the other contents affected by the move
	 * are adjusted with a single query; position 0 clears the position.
	 *
	 * @param content
	 * @param position
	 * @return Content
	 */
	public Content updatePosition(Content content, int position) {
		// The weight holds the position, and 0 means the content has no position.
		int currentPosition = content.getWeight();
		// An unchanged position runs no query.
		if (currentPosition == position) {
			return content;
		} else {
			// Root contents are positioned within their app key, and children within their parent
			// in that app key. The named query for that scope adjusts the other contents before
			// this one takes the new position.
			if (content.getParent() == null) {
				// Clearing passes only the old position, because there is no new one.
				if (position == 0) {
					Query q = em.createNamedQuery("Content.clearPosition");
					q.setParameter("appKey", content.getAppKey());
					q.setParameter("oldPosition", currentPosition);
					q.executeUpdate();
				} else if (currentPosition != 0 && currentPosition < position) {
					Query q = em.createNamedQuery("Content.higherPosition");
					q.setParameter("appKey", content.getAppKey());
					q.setParameter("oldPosition", currentPosition);
					q.setParameter("newPosition", position);
					q.executeUpdate();
				} else if (currentPosition == 0 || currentPosition > position) {
					Query q = em.createNamedQuery("Content.lowerPosition");
					q.setParameter("appKey", content.getAppKey());
					// Without a position (0) the content is inserted: every sibling from the new
					// position on moves one down.
					q.setParameter("oldPosition", currentPosition == 0 ? Integer.MAX_VALUE : currentPosition);
					q.setParameter("newPosition", position);
					q.executeUpdate();
				}
			} else {
				if (position == 0) {
					Query q = em.createNamedQuery("Content.clearPositionByParent");
					q.setParameter("appKey", content.getAppKey());
					q.setParameter("parent", content.getParent());
					q.setParameter("oldPosition", currentPosition);
					q.executeUpdate();
				} else if (currentPosition != 0 && currentPosition < position) {
					Query q = em.createNamedQuery("Content.higherPositionByParent");
					q.setParameter("appKey", content.getAppKey());
					q.setParameter("parent", content.getParent());
					q.setParameter("oldPosition", currentPosition);
					q.setParameter("newPosition", position);
					q.executeUpdate();
				} else if (currentPosition == 0 || currentPosition > position) {
					Query q = em.createNamedQuery("Content.lowerPositionByParent");
					q.setParameter("appKey", content.getAppKey());
					q.setParameter("parent", content.getParent());
					// Without a position (0) the content is inserted: every sibling from the new
					// position on moves one down.
					q.setParameter("oldPosition", currentPosition == 0 ? Integer.MAX_VALUE : currentPosition);
					q.setParameter("newPosition", position);
					q.executeUpdate();
				}
			}
			// Bulk updates bypass the persistence context. The new weight is therefore set on this
			// instance directly, and other contents already loaded keep their in-memory weights.
			content.setWeight(position);
			return content;
		}
	}

	/**
	 * Retrieve the content stored with the given id.
	 */
	public Content getById(int contentId) {
		// Returns null when no content has this id.
		return em.find(Content.class, contentId);
	}

	/**
	 * Retrieve a content via its uid in the default appKey.
	 *
	 * @param uid The content's uid.
	 * @return Content The content.
	 */
	public Content getByUid(String uid) throws DaliCoreException {
		return getByUid("", uid);
	}

	/**
	 * Retrieve a content via its uid.
	 *
	 * @param appKey The app key.
	 * @param uid The content's uid.
	 * @return Content The content.
	 * @throws DaliCoreException
	 */
	public Content getByUid(String appKey, String uid) throws DaliCoreException {
		// A uid is looked up within one app key, so the same uid may exist under other keys.
		Query q = em.createNamedQuery("Content.findByUid");
		q.setParameter("uid", uid);
		q.setParameter("appKey", appKey);
		try {
			return (Content) q.getSingleResult();
		} catch (NoResultException e) {
			// No match is not an error here. Callers receive null.
			Constants.LOGGER.log(Level.INFO, "No content found with uid: {0}", uid);
			return null;
		} catch (NonUniqueResultException e) {
			Constants.LOGGER.log(Level.SEVERE, "More than one content found with uid: {0}", uid);
			// This exception carries no type, so getType returns 0.
			throw new DaliCoreException("non unique content result for " + uid);
		}
	}

	/**
	 * Overloads without appKey search only the empty default app key, not across all keys.
	 */
	public Long countByType(int type) {
		return countSearch(SearchParamsBuilder.content().type(type).create());
	}

	/**
	 * Count contents by type.
	 *
	 * @param appKey The app key.
	 * @param type The content type.
	 * @return Long
	 */
	public Long countByType(String appKey, int type) {
		return countSearch(appKey, SearchParamsBuilder.content().type(type).create());
	}

	public List<Content> getByType(int type) {
		return search(SearchParamsBuilder.content().type(type).create());
	}

	/**
	 * Retrieve the contents by their type.
	 *
	 * @param appKey The app key.
	 * @param type The content type.
	 * @return List<Content> An unordered list of contents.
	 */
	public List<Content> getByType(String appKey, int type) {
		return search(appKey, SearchParamsBuilder.content().type(type).create());
	}

	/**
	 * Only "desc", in any case, reverses the order. Any other value, including null, leaves the
	 * builder's default order.
	 */
	public List<Content> getByType(int type, String sort, String order, Integer offset, Integer max) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().type(type).sort(sort).offset(offset).max(max);
		if ("desc".equalsIgnoreCase(order))
			builder.desc();
		return search(builder.create());
	}

	/**
	 * Retrieve the contents by their type.
	 *
	 * @param appKey The app key.
	 * @param type The content type.
	 * @param sort The sort criteria.
	 * @param order The sort order.
	 * @param offset The offset.
	 * @param max The max number of entries.
	 * @return List<Content> An ordered list of contents.
	 */
	public List<Content> getByType(String appKey, int type, String sort, String order, Integer offset, Integer max) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().type(type).sort(sort).offset(offset).max(max);
		if ("desc".equalsIgnoreCase(order))
			builder.desc();
		return search(appKey, builder.create());
	}

	/**
	 * depth 1 limits the result to direct children. A null type adds no type filter.
	 */
	public Long countByParent(int parentId, Integer type, Integer depth) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().parentId(parentId).depth(depth);
		if (type != null)
			builder.type(type);
		return countSearch(builder.create());
	}

	/**
	 * Count children by parent id.
	 *
	 * @param appKey The app key.
	 * @param parentId The parent id.
	 * @param type The content type, can be null to omit.
	 * @param depth The depth of recursion, 1 for first level children only.
	 * @return Long
	 */
	public Long countByParent(String appKey, int parentId, Integer type, Integer depth) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().parentId(parentId).depth(depth);
		if (type != null)
			builder.type(type);
		return countSearch(appKey, builder.create());
	}

	public Long countByParent(Content parent, Integer type, Integer depth) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().parent(parent).depth(depth);
		if (type != null)
			builder.type(type);
		return countSearch(builder.create());
	}

	/**
	 * Count children by parent.
	 *
	 * @param appKey The app key.
	 * @param parent The parent.
	 * @param type The content type, can be null to omit.
	 * @param depth The depth of recursion, 1 for first level children only.
	 * @return Long
	 */
	public Long countByParent(String appKey, Content parent, Integer type, Integer depth) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().parent(parent).depth(depth);
		if (type != null)
			builder.type(type);
		return countSearch(appKey, builder.create());
	}

	public List<Content> getByParent(int parentId, Integer type, Integer depth) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().parentId(parentId).depth(depth);
		if (type != null)
			builder.type(type);
		return search(builder.create());
	}

	/**
	 * Retrieve the children by parent.
	 *
	 * @param appKey The app key.
	 * @param parentId The parent id.
	 * @param type The content type, can be null to omit.
	 * @param depth The depth of recursion, 1 for first level children only.
	 * @return List<Content> An unordered list of contents.
	 */
	public List<Content> getByParent(String appKey, int parentId, Integer type, Integer depth) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().parentId(parentId).depth(depth);
		if (type != null)
			builder.type(type);
		return search(appKey, builder.create());
	}

	public List<Content> getByParent(Content parent, Integer type, Integer depth) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().parent(parent).depth(depth);
		if (type != null)
			builder.type(type);
		return search(builder.create());
	}

	/**
	 * Retrieve the children by parent.
	 *
	 * @param appKey The app key.
	 * @param parent The parent.
	 * @param type The content type, can be null to omit.
	 * @param depth The depth of recursion, 1 for first level children only.
	 * @return List<Content> An unordered list of contents.
	 */
	public List<Content> getByParent(String appKey, Content parent, Integer type, Integer depth) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().parent(parent).depth(depth);
		if (type != null)
			builder.type(type);
		return search(appKey, builder.create());
	}

	public List<Content> getByParent(int parentId, Integer type, Integer depth, String sort, String order,
			Integer offset, Integer max) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content()
				.parentId(parentId).depth(depth).sort(sort).offset(offset).max(max);
		if (type != null)
			builder.type(type);
		if ("desc".equalsIgnoreCase(order))
			builder.desc();
		return search(builder.create());
	}

	/**
	 * Retrieve the children by parent.
	 *
	 * @param appKey The app key.
	 * @param parentId The parent id.
	 * @param type The content type, can be null to omit.
	 * @param depth The depth of recursion, 1 for first level children only.
	 * @param sort The sort criteria.
	 * @param order The sort order.
	 * @param offset The offset.
	 * @param max The max number of entries.
	 * @return List<Content> An ordered list of contents.
	 */
	public List<Content> getByParent(String appKey, int parentId, Integer type, Integer depth, String sort, String order, Integer offset, Integer max) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content()
				.parentId(parentId).depth(depth).sort(sort).offset(offset).max(max);
		if (type != null)
			builder.type(type);
		if ("desc".equalsIgnoreCase(order))
			builder.desc();
		return search(appKey, builder.create());
	}

	public List<Content> getByParent(Content parent, Integer type, Integer depth, String sort, String order, Integer offset, Integer max) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content()
				.parent(parent).depth(depth).sort(sort).offset(offset).max(max);
		if (type != null)
			builder.type(type);
		if ("desc".equalsIgnoreCase(order))
			builder.desc();
		return search(builder.create());
	}

	public List<Content> getByParent(String appKey, Content parent, Integer type, Integer depth, String sort, String order, Integer offset, Integer max) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content()
				.parent(parent).depth(depth).sort(sort).offset(offset).max(max);
		if (type != null)
			builder.type(type);
		if ("desc".equalsIgnoreCase(order))
			builder.desc();
		return search(appKey, builder.create());
	}

	public Long countByAuthor(int authorId, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().authorId(authorId);
		if (type != null)
			builder.type(type);
		return countSearch(builder.create());
	}

	/**
	 * Count contents by their author.
	 *
	 * @param appKey The app key.
	 * @param authorId The author id.
	 * @param type The type, can be null to omit.
	 * @return Long
	 */
	public Long countByAuthor(String appKey, int authorId, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().authorId(authorId);
		if (type != null)
			builder.type(type);
		return countSearch(appKey, builder.create());
	}

	public Long countByAuthor(User author, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().author(author);
		if (type != null)
			builder.type(type);
		return countSearch(builder.create());
	}

	/**
	 * Count contents by their author.
	 *
	 * @param appKey The app key.
	 * @param author The author.
	 * @param type The type, can be null to omit.
	 * @return Long
	 */
	public Long countByAuthor(String appKey, User author, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().author(author);
		if (type != null)
			builder.type(type);
		return countSearch(appKey, builder.create());
	}

	public List<Content> getByAuthor(int authorId, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().authorId(authorId);
		if (type != null)
			builder.type(type);
		return search(builder.create());
	}

	/**
	 * Retrieve the contents by their author.
	 *
	 * @param appKey The app key.
	 * @param authorId The author id.
	 * @param type The type, can be null to omit.
	 * @return List<Content> An unordered list of contents.
	 */
	public List<Content> getByAuthor(String appKey, int authorId, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().authorId(authorId);
		if (type != null)
			builder.type(type);
		return search(appKey, builder.create());
	}

	public List<Content> getByAuthor(User author, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().author(author);
		if (type != null)
			builder.type(type);
		return search(builder.create());
	}

	/**
	 * Retrieve the contents by their author.
	 *
	 * @param appKey The app key.
	 * @param author The author.
	 * @param type The type, can be null to omit.
	 * @return List<Content> An unordered list of contents.
	 */
	public List<Content> getByAuthor(String appKey, User author, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().author(author);
		if (type != null)
			builder.type(type);
		return search(appKey, builder.create());
	}

	public List<Content> getByAuthor(int authorId, Integer type, String sort, String order, Integer offset,
			Integer max) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().authorId(authorId).sort(sort)
				.offset(offset).max(max);
		if (type != null)
			builder.type(type);
		if ("desc".equalsIgnoreCase(order))
			builder.desc();
		return search(builder.create());
	}

	/**
	 * Retrieve the contents by their author.
	 *
	 * @param appKey The app key.
	 * @param authorId The author id.
	 * @param type The type, can be null to omit.
	 * @param sort The sort criteria.
	 * @param order The sort order.
	 * @param offset The offset.
	 * @param max The max number of entries.
	 * @return List<Content> An ordered list of contents.
	 */
	public List<Content> getByAuthor(String appKey, int authorId, Integer type, String sort, String order, Integer offset, Integer max) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().authorId(authorId).sort(sort)
				.offset(offset).max(max);
		if (type != null)
			builder.type(type);
		if ("desc".equalsIgnoreCase(order))
			builder.desc();
		return search(appKey, builder.create());
	}

	public List<Content> getByAuthor(User author, Integer type, String sort, String order, Integer offset,
			Integer max) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().author(author).sort(sort).offset(offset).max(max);
		if (type != null)
			builder.type(type);
		if ("desc".equalsIgnoreCase(order))
			builder.desc();
		return search(builder.create());
	}

	/**
	 * Retrieve the contents by their author.
	 *
	 * @param appKey The app key.
	 * @param author The author.
	 * @param type The type, can be null to omit.
	 * @param sort The sort criteria.
	 * @param order The sort order.
	 * @param offset The offset.
	 * @param max The max number of entries.
	 * @return List<Content> An ordered list of contents.
	 */
	public List<Content> getByAuthor(String appKey, User author, Integer type, String sort, String order, Integer offset, Integer max) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().author(author).sort(sort).offset(offset).max(max);
		if (type != null)
			builder.type(type);
		if ("desc".equalsIgnoreCase(order))
			builder.desc();
		return search(appKey, builder.create());
	}

	public Long countByGroup(int groupId, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().groupId(groupId);
		if (type != null)
			builder.type(type);
		return countSearch(builder.create());
	}

	/**
	 * Count contents by their group id.
	 *
	 * @param appKey The app key.
	 * @param groupId The group id.
	 * @param type The type, can be null to omit.
	 * @return Long
	 */
	public Long countByGroup(String appKey, int groupId, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().groupId(groupId);
		if (type != null)
			builder.type(type);
		return countSearch(appKey, builder.create());
	}

	public Long countByGroup(Group group, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().group(group);
		if (type != null)
			builder.type(type);
		return countSearch(builder.create());
	}

	/**
	 * Count contents by their group.
	 *
	 * @param appKey The app key.
	 * @param group The group.
	 * @param type The type, can be null to omit.
	 * @return Long
	 */
	public Long countByGroup(String appKey, Group group, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().group(group);
		if (type != null)
			builder.type(type);
		return countSearch(appKey, builder.create());
	}

	public List<Content> getByGroup(int groupId, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().groupId(groupId);
		if (type != null)
			builder.type(type);
		return search(builder.create());
	}


	/**
	 * Retrieve the contents by their group id.
	 *
	 * @param appKey The app key.
	 * @param groupId The group id.
	 * @param type The type, can be null to omit.
	 * @return List<Content> An unordered list of contents.
	 */
	public List<Content> getByGroup(String appKey, int groupId, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().groupId(groupId);
		if (type != null)
			builder.type(type);
		return search(appKey, builder.create());
	}

	public List<Content> getByGroup(Group group, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().group(group);
		if (type != null)
			builder.type(type);
		return search(builder.create());
	}

	/**
	 * Retrieve the contents by their group.
	 *
	 * @param appKey The app key.
	 * @param group The group.
	 * @param type The type, can be null to omit.
	 * @return List<Content> An unordered list of contents.
	 */
	public List<Content> getByGroup(String appKey, Group group, Integer type) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().group(group);
		if (type != null)
			builder.type(type);
		return search(appKey, builder.create());
	}

	public List<Content> getByGroup(int groupId, Integer type, String sort, String order, Integer offset,
			Integer max) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().groupId(groupId).sort(sort).offset(offset).max(max);
		if (type != null)
			builder.type(type);
		if ("desc".equalsIgnoreCase(order))
			builder.desc();
		return search(builder.create());
	}

	/**
	 * Retrieve the contents by their group id.
	 *
	 * @param appKey The app key.
	 * @param groupId The group id.
	 * @param type The type, can be null to omit.
	 * @param sort The sort criteria.
	 * @param order The sort order.
	 * @param offset The offset.
	 * @param max The max number of entries.
	 * @return List<Content> An ordered list of contents.
	 */
	public List<Content> getByGroup(String appKey, int groupId, Integer type, String sort, String order, Integer offset, Integer max) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().groupId(groupId).sort(sort).offset(offset).max(max);
		if (type != null)
			builder.type(type);
		if ("desc".equalsIgnoreCase(order))
			builder.desc();
		return search(appKey, builder.create());
	}

	public List<Content> getByGroup(Group group, Integer type, String sort, String order, Integer offset,
			Integer max) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().group(group).sort(sort).offset(offset).max(max);
		if (type != null)
			builder.type(type);
		if ("desc".equalsIgnoreCase(order))
			builder.desc();
		return search(builder.create());
	}

	/**
	 * Retrieve the contents by their group.
	 *
	 * @param appKey The app key
	 * @param group The group.
	 * @param type The type, can be null to omit.
	 * @param sort The sort criteria.
	 * @param order The sort order
	 * @param offset The offset.
	 * @param max The max number of entries.
	 * @return List<Content> An ordered list of contents.
	 */
	public List<Content> getByGroup(String appKey, Group group, Integer type, String sort, String order, Integer offset, Integer max) {
		ContentSearchParamsBuilder builder = SearchParamsBuilder.content().group(group).sort(sort).offset(offset).max(max);
		if (type != null)
			builder.type(type);
		if ("desc".equalsIgnoreCase(order))
			builder.desc();
		return search(appKey, builder.create());
	}

	/**
	 * Counts only the empty default app key, not every app key.
	 */
	public Long countAll() {
		return countAll("");
	}

	/**
	 * Count all {@link Content}.
	 *
	 * @param appKey The app key.
	 * @return Long The count.
	 */
	public Long countAll(String appKey) {
		Query q = em.createNamedQuery("Content.count");
		q.setParameter("appKey", appKey);
		// The named count query returns a single Long for the app key.
		return (Long) q.getSingleResult();
	}

	/**
	 * Count the contents based on {@link ContentSearchParams}, default app key is used.
	 *
	 * @param params The {@link ContentSearchParams}.
	 * @return Long The count.
	 */
	public Long countSearch(ContentSearchParams params) {
		return countSearch("", params);
	}

	/**
	 * Count the contents based on {@link ContentSearchParams}.
	 *
	 * @param appKey The app key.
	 * @param params The {@link ContentSearchParams}.
	 * @return Long The count.
	 */
	public Long countSearch(String appKey, ContentSearchParams params) {
		// The result depends on the provider chosen in initializeContentBean.
		return searchProvider.count(appKey, params);
	}

	/**
	 * Retrieve contents based on {@link ContentSearchParams}, default app key is used.
	 *
	 * @param params The {@link ContentSearchParams}.
	 * @return List<Content>
	 */
	public List<Content> search(ContentSearchParams params) {
		return search("", params);
	}

	/**
	 * Retrieve contents based on {@link ContentSearchParams}.
	 *
	 * @param appKey The app key.
	 * @param params The {@link ContentSearchParams}.
	 * @return List<Content>
	 */
	public List<Content> search(String appKey, ContentSearchParams params) {
		// Ordering, paging and matching are whatever that provider applies to the params.
		return searchProvider.search(appKey, params);
	}
}
