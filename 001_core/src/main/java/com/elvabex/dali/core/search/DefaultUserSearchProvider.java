/*
 * Builds JPA Criteria queries that count or list User entities of one app key, filtered by a
 * UserSearchParams. Both count and search first resolve group ids to Group entities, appending
 * them to the params' own group list. They then share createWhereExpression, so both build the
 * same filter and their results agree. createWhereExpression folds each condition into one
 * expression through addExpression, which ORs or ANDs it by quantification. search adds
 * whitelisted sorting, a tie-break on id and optional paging.
 */
package com.elvabex.dali.core.search;

import com.elvabex.dali.core.entity.Field;
import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.Member;
import com.elvabex.dali.core.entity.Status;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.entity.search.SearchParams;
import com.elvabex.dali.core.entity.search.SearchParams.Quantification;
import com.elvabex.dali.core.entity.search.UserSearchParams;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

public class DefaultUserSearchProvider implements SearchProvider<User, UserSearchParams> {
	
	/**
	 * Injected by the container; every lookup and query here goes through it.
	 */
	@PersistenceContext
	EntityManager em;

	@Override
	public Long count(String appKey, UserSearchParams params) {
		// mapping from incoming param.getGroupIds() to param.getGroups()
		if(params.getGroupIds() != null && !params.getGroupIds().isEmpty()) {
			Group group;
			// Ids with no matching Group are skipped silently; found groups are appended to
			// params.getGroups(), so the caller's params object is changed.
			for(Integer groupId : params.getGroupIds()) {
				group = em.find(Group.class, groupId);
				if(group != null) {
					params.getGroups().add(group);
				}
			}
		}
		
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<Long> query = builder.createQuery(Long.class);
		Root<User> _user = query.from(User.class);
		
		Expression where = createWhereExpression(appKey, builder, _user, params);
		
		// countDistinct is needed because the left joins for fields and memberships can yield one
		// row per joined record, which would count a user several times.
		query.select(builder.countDistinct(_user)).where(where);
		
		TypedQuery<Long> q = em.createQuery(query);
		
		return q.getSingleResult();
	}

	@Override
	public List<User> search(String appKey, UserSearchParams params) {
		// mapping from incoming param.getGroupIds() to param.getGroups()
		if(params.getGroupIds() != null && !params.getGroupIds().isEmpty()) {
			Group group;
			for(Integer groupId : params.getGroupIds()) {
				group = em.find(Group.class, groupId);
				if(group != null) {
					params.getGroups().add(group);
				}
			}
		}

		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<User> query = builder.createQuery(User.class);
		Root<User> _user = query.from(User.class);
		
		Expression where = createWhereExpression(appKey, builder, _user, params);
		
		// distinct(true) collapses the repeated user rows that the left joins can produce.
		query.distinct(true).select(_user).where(where);
		
		// only known user attributes may be used for sorting
		Expression sort = _user.get("creationDate");
		// Any sort key outside this list is ignored and creationDate is kept, so arbitrary
		// attribute names never reach _user.get.
		if(params.getSort() != null &&
		   (params.getSort().equals("screenName") ||
			params.getSort().equals("firstName") ||
			params.getSort().equals("lastName") ||
			params.getSort().equals("type") ||
			params.getSort().equals("creationDate") ||
			params.getSort().equals("lastLoginDate") )) {
			sort = _user.get(params.getSort());
		}
		
		// A null order or ASCENDING sorts ascending; any other value sorts descending. Id is
		// always the second, ascending key, so users with equal sort values come back in a fixed
		// order and offset paging stays consistent.
		if(params.getOrder() != null && params.getOrder() != SearchParams.Order.ASCENDING) {
			query.orderBy(builder.desc(sort), builder.asc(_user.<Integer>get("id")));
		} else {
			query.orderBy(builder.asc(sort), builder.asc(_user.<Integer>get("id")));
		}		
		
		TypedQuery<User> q = em.createQuery(query);
		
		// Offset and max apply only when set; without them the whole result list is returned.
		if(params.getOffset() != null) {
			q.setFirstResult(params.getOffset());
		}
		
		if(params.getMax() != null) {
			q.setMaxResults(params.getMax());
		}
		
		return q.getResultList();
	}
	
	
	
	@SuppressWarnings("unchecked")
	private Expression createWhereExpression(String appKey, CriteriaBuilder builder, Root<User> _user, UserSearchParams params) {
		// The quantification decides how each top-level criterion joins the ones before it, but
		// groups, types, the hidden-status rule and the app key are always ANDed.
		Quantification quantor = params.getQuantification();
		
		// dates (if any!)
		Expression where = null;
		// Both bounds are exclusive: a user created exactly at dateFrom or dateTo is not matched.
		if(params.getDateFrom() != null) {
			where = addExpression(builder, where, builder.gt(_user.get("creationDate"), params.getDateFrom()), quantor);
		}
		if(params.getDateTo() != null) {
			where = addExpression(builder, where, builder.lt(_user.get("creationDate"), params.getDateTo()), quantor);
		}
		
		// emails
		if(params.getEmails() != null) {
			Expression whereEmails = null;
			for(String email : params.getEmails()) {
				// Values within one list are always ORed, and * becomes the SQL wildcard, so
				// ["a*", "bob"] matches emails starting with a or equal to bob. An empty list
				// leaves whereEmails null and adds nothing.
				whereEmails = addExpression(builder, whereEmails, builder.like(_user.<String>get("email"), email.replaceAll("\\*", "%")), Quantification.ANY);
			}
			if(whereEmails != null) {
				where = addExpression(builder, where, whereEmails, quantor);
			}
		}

		// firstNames
		if(params.getFirstNames() != null) {
			Expression whereFirstNames = null;
			for(String firstName : params.getFirstNames()) {
				whereFirstNames = addExpression(builder, whereFirstNames, builder.like(_user.<String>get("firstName"), firstName.replaceAll("\\*", "%")), Quantification.ANY);
			}
			if(whereFirstNames != null) {
				where = addExpression(builder, where, whereFirstNames, quantor);
			}
		}

		// lastNames
		if(params.getLastNames() != null) {
			Expression whereLastNames = null;
			for(String lastName : params.getLastNames()) {
				whereLastNames = addExpression(builder, whereLastNames, builder.like(_user.<String>get("lastName"), lastName.replaceAll("\\*", "%")), Quantification.ANY);
			}
			if(whereLastNames != null) {
				where = addExpression(builder, where, whereLastNames, quantor);
			}
		}

		// screenNames
		if(params.getScreenNames() != null) {
			Expression whereScreenNames = null;
			for(String screenName : params.getScreenNames()) {
				whereScreenNames = addExpression(builder, whereScreenNames, builder.like(_user.<String>get("screenName"), screenName.replaceAll("\\*", "%")), Quantification.ANY);
			}
			if(whereScreenNames != null) {
				where = addExpression(builder, where, whereScreenNames, quantor);
			}
		}
		
		// statuses
		if(params.getStatuses() != null && !params.getStatuses().isEmpty()) {
			// Statuses are compared by their status string through the status association.
			List<String> statuses = new LinkedList<>();
			for(Status status : params.getStatuses()) {
				statuses.add(status.getStatus());
			}
			where = addExpression(builder, where, _user.<String>get("status").<String>get("status").in(statuses), quantor);
		}
		
		// fields
		if(params.getFields() != null && !params.getFields().isEmpty()) {
			for(Field field : params.getFields()) {
				// equal name and like value
				Join<User, Field> _fields = _user.<User, Field>joinList("fields", JoinType.LEFT);
				Predicate fieldsPredicate = builder.and(builder.equal(_fields.<String>get("name"), field.getName()),
												  builder.like(_fields.<String>get("value"), field.getValue().replaceAll("\\*", "%")));
				where = addExpression(builder, where, fieldsPredicate, quantor);
			}
		}
		
		// groups
		if(params.getGroups() != null && !params.getGroups().isEmpty()) {
			for(Group group : params.getGroups()) {
				// Likewise one join per group, always ANDed, so a user must be a member of every
				// listed group.
				Join<User, Member> _memberships = _user.<User, Member>joinList("memberships", JoinType.LEFT);
				where = addExpression(builder, where, builder.equal(_memberships.<Group>get("group"), group), Quantification.ALL);
			}
		}		
		
		// types
		if(params.getTypes() != null && !params.getTypes().isEmpty()) {
			where = addExpression(builder, where, _user.<String>get("type").in(params.getTypes()), Quantification.ALL);
		}		

		// status NOT HIDDEN if no status set
		if(params.getStatuses() == null || params.getStatuses().isEmpty()) {
			where = addExpression(builder, where, builder.notEqual(_user.<Status>get("status"), Status.HIDDEN), Quantification.ALL);			
		}
		
		// The app key is ANDed last around everything, so with ANY a filter of dateFrom and emails
		// becomes (dateFrom OR emails) AND notHidden AND appKey; a null appKey is compared as an
		// empty string.
		return addExpression(builder, where, builder.equal(_user.<String>get("appKey"), (appKey != null ? appKey : "")), Quantification.ALL);
	}
	
	/**
	 * Left fold: a null where makes the new expression the whole result; later ones are ORed for
	 * ANY and ANDed for any other quantification, including null.
	 */
	private Expression addExpression(CriteriaBuilder builder, Expression where, Expression expression, Quantification quantification) {
		if(where == null) {
			return expression;
		} 
		
		if(quantification == Quantification.ANY) {
			return builder.or(where, expression);
		} else {
			return builder.and(where, expression);
		}
		
	}

}
