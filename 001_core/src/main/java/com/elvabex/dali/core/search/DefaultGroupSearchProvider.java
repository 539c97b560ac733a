/*
 * Counts and lists Group rows for an app key using JPA Criteria queries built from a
 * GroupSearchParams. count and search first resolve the author, member and parent ids into
 * entities, returning zero or an empty list when one is missing. They then build a single
 * predicate in createWhereExpression, which combines criteria one at a time through addExpression.
 * search returns the Group entities directly from a distinct, sorted and paged query.
 */
package com.elvabex.dali.core.search;

import com.elvabex.dali.core.entity.Field;
import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.entity.search.GroupSearchParams;
import com.elvabex.dali.core.entity.search.SearchParams;
import com.elvabex.dali.core.entity.search.SearchParams.Quantification;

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

public class DefaultGroupSearchProvider
   implements SearchProvider<Group, GroupSearchParams> {
   @PersistenceContext EntityManager em;
   @Override
   public Long count(String appKey, GroupSearchParams params) {
      // A missing author, member or parent row means nothing can match, so the query is skipped.
      // Found entities are stored in the caller's params.
      if (params.getAuthorId() != null) {
         User author = em.find(User.class, params.getAuthorId());
         if (author == null) {
            return 0L;
         }
         params.setAuthor(author);
      }
      if (params.getMemberId() != null) {
         User member = em.find(User.class, params.getMemberId());
         if (member == null) {
            return 0L;
         }
         params.setMember(member);
      }
      if (params.getParentId() != null) {
         Group parent = em.find(Group.class, params.getParentId());
         if (parent == null) {
            return 0L;
         }
         params.setParent(parent);
      }
      CriteriaBuilder builder = em.getCriteriaBuilder();
      CriteriaQuery<Long> query = builder.createQuery(Long.class);
      Root<Group> _group = query.from(Group.class);
      Expression where = createWhereExpression(appKey, builder, _group, params);
      // countDistinct on the group entity stops rows repeated by the memberships and fields joins
      // from raising the count.
      query.select(builder.countDistinct(_group)).where(where);
      TypedQuery<Long> q = em.createQuery(query);
      return q.getSingleResult();
   }
   @Override
   public List<Group> search (String appKey, GroupSearchParams params) {
      if (params.getAuthorId() != null) {
         User author = em.find(User.class, params.getAuthorId());
         if (author == null) {
            return new LinkedList<>();
         }
         params.setAuthor(author);
      }
      if (params.getMemberId() != null) {
         User member = em.find(User.class, params.getMemberId());
         if (member == null) {
            return new LinkedList<>();
         }
         params.setMember(member);
      }
      if (params.getParentId() != null) {
         Group parent = em.find(Group.class, params.getParentId());
         if (parent == null) {
            return new LinkedList<>();
         }
         params.setParent(parent);
      }
      CriteriaBuilder builder = em.getCriteriaBuilder();
      CriteriaQuery<Group> query = builder.createQuery(Group.class);
      Root<Group> _group = query.from(Group.class);
      Expression where = createWhereExpression(appKey, builder, _group, params);
      // distinct(true) removes the duplicates the left joins can produce, so paging counts groups
      // rather than joined rows.
      query.distinct(true)
         .select(_group)
         .where(where);
      // Sorting falls back to creationDate unless sort is name, path, type or creationDate. Any
      // other name is ignored.
      Expression sort = _group.<Long>get("creationDate");
      if ((params.getSort() != null) &&
          (params.getSort().equals("name") ||
           params.getSort().equals("path") ||
           params.getSort().equals("type") ||
           params.getSort().equals("creationDate"))) {
         sort = _group.<Long>get(params.getSort());
      }
      // A null order sorts ascending. id is added as a second sort key for rows with equal sort
      // values.
      if ((params.getOrder() == null) || (params.getOrder() == SearchParams.Order.ASCENDING)) {
         query.orderBy(builder.asc(sort),
                       builder.asc(_group.get("id")));
      } else {
         query.orderBy(builder.desc(sort),
                       builder.asc(_group.get("id")));
      }
      TypedQuery<Group> q = em.createQuery(query);
      // Offset and max are applied only when they are set.
      if (params.getOffset() != null) {
         q.setFirstResult(params.getOffset());
      }
      if (params.getMax() != null) {
         q.setMaxResults(params.getMax());
      }
      return q.getResultList();
   }
   private Expression createWhereExpression(String appKey,
      CriteriaBuilder builder, Root<Group> _group, GroupSearchParams params) {
      // A null quantification behaves as ALL, because addExpression ORs only for ANY.
      Quantification quantor = params.getQuantification();
      Expression where = null;
      // The bounds are strict, so a group created exactly at dateFrom or dateTo is left out.
      if (params.getDateFrom() != null) {
         where = addExpression(builder, where,
            builder.gt(_group.<Long>get("creationDate"), params.getDateFrom()),
            quantor);
      }
      if (params.getDateTo() != null) {
         where = addExpression(builder, where,
            builder.lt(_group.<Long>get("creationDate"), params.getDateTo()),
            quantor);
      }
      if (params.getNames() != null) {
         Expression whereNames = null;
         // Names are ORed together with * turned into %, so "dev*" becomes "dev%". The resulting
         // group is then joined using the quantification.
         for (String name: params.getNames()) {
            whereNames = addExpression(builder, whereNames,
               builder.like(_group.<String>get("name"),
                            name.replaceAll("\\*", "%")),
               Quantification.ANY);
         }
         if (whereNames != null) {
             where = addExpression(builder, where, whereNames, quantor);
         }
      }
      if (params.getAuthor() != null) {
         where = addExpression(builder, where,
            builder.equal(_group.get("author"), params.getAuthor()), quantor);
      }
      // Matches groups that have a membership row whose user is the member. The left join can give
      // one row per membership, and the distinct in count and search collapses those rows.
      if (params.getMember() != null) {
         where = addExpression(builder, where,
            builder.equal(_group.joinList("memberships", JoinType.LEFT).get("user"),
                          params.getMember()), quantor);
      }
      if (params.getParent() != null) {
         // A depth of null or 1 means direct children. Any other depth finds descendants by the
         // prefix made of the parent's path, its id and "/", or "/" plus the id when the path is
         // empty, so parent 4 with an empty path gives "/4/%".
         if ((params.getDepth() == null) || (params.getDepth() == 1)) {
            where = addExpression(builder, where,
               builder.equal(_group.get("parent"), params.getParent()),
               quantor);
         } else {
            Predicate pathPredicate = builder.like(_group.<String>get("path"),
               ((params.getParent().getPath().isEmpty()) ?
                "/" + params.getParent().getId() :
                params.getParent().getPath() + params.getParent().getId()) + "/%");
            // A negative depth keeps every descendant. Otherwise the row depth is capped at the
            // parent's depth plus the given depth.
            if (params.getDepth() < 0) {
               where = addExpression(builder, where, pathPredicate, quantor);
            } else {
               where = addExpression(builder, where,
                  builder.and(pathPredicate,
                     builder.le(_group.<Integer>get("depth"),
                        params.getParent().getDepth() + params.getDepth())), quantor);
            }
         }
      }
      if ((params.getFields() != null) && !params.getFields().isEmpty()) {
         for (Field field: params.getFields()) {
            // Each field gets its own join, so its name and value are tested on the same field
            // row.
            Join<Group, Field> _fields = _group.joinList("fields",
               JoinType.LEFT);
            Predicate fieldsPredicate = builder.and(
               builder.equal(_fields.get("name"), field.getName()),
               builder.like(_fields.<String>get("value"),
                  field.getValue().replaceAll("\\*", "%")));
            where = addExpression(builder, where, fieldsPredicate, quantor);
         }
      }
      // Types are always ANDed, whatever the quantification.
      if ((params.getTypes() != null) && !params.getTypes().isEmpty()) {
         where = addExpression(builder, where,
            _group.<Integer>get("type").in(params.getTypes()), Quantification.ALL);
      }
      // The app key is ANDed last, and a null appKey is compared as the empty string.
      return addExpression(builder, where,
         builder.equal(_group.<String>get("appKey"), (appKey != null) ? appKey : ""),
         Quantification.ALL);
   }
   /**
    * Returns the expression alone when there is no predicate yet. Otherwise it ORs the expression
    * in for ANY and ANDs it for any other value.
    */
   private Expression addExpression(CriteriaBuilder builder, Expression where,
      Expression expression, Quantification quantification) {
      if (where == null) {
         return expression;
      }
      if (quantification == Quantification.ANY) {
         return builder.or(where, expression);
      } else {
         return builder.and(where, expression);
      }
   }
}
