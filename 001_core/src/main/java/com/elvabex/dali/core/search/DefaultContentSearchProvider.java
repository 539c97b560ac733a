/*
 * Counts and lists Content rows for an app key using JPA Criteria queries built from a
 * ContentSearchParams. count and search first resolve the author, group and parent ids into
 * entities. If an id matches no row they return zero or an empty list, and otherwise they store
 * the entity back into params. Both then call createWhereExpression, which folds every criterion
 * into one predicate through addExpression. search selects distinct ids, sorts and pages them, and
 * then loads each Content by id.
 */
package com.elvabex.dali.core.search;

import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.Field;
import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.entity.search.ContentSearchParams;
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

public class DefaultContentSearchProvider
   implements SearchProvider<Content, ContentSearchParams> {
   /**
    * Injected by the container. All lookups and queries in both methods go through it.
    */
   @PersistenceContext EntityManager em;
   @Override
   public Long count(String appKey, ContentSearchParams params) {
      // A missing row means no content can match, so the query is skipped. A found entity is
      // written into the caller's params, so createWhereExpression only compares against entities.
      if (params.getAuthorId() != null) {
         User author = em.find(User.class, params.getAuthorId());
         if (author == null) {
            return 0L;
         }
         params.setAuthor(author);
      }
      if (params.getGroupId() != null) {
         Group group = em.find(Group.class, params.getGroupId());
         if (group == null) {
            return 0L;
         }
         params.setGroup(group);
      }
      if (params.getParentId() != null) {
         Content parent = em.find(Content.class, params.getParentId());
         if (parent == null) {
            return 0L;
         }
         params.setParent(parent);
      }
      CriteriaBuilder builder = em.getCriteriaBuilder();
      CriteriaQuery<Long> query = builder.createQuery(Long.class);
      Root<Content> _content = query.from(Content.class);
      Expression where = createWhereExpression(appKey, builder, _content, params);
      // countDistinct on id stops rows repeated by the tag and field left joins from being counted
      // more than once.
      query.select(builder.countDistinct(_content.<Integer>get("id")))
         .where(where);
      TypedQuery<Long> q = em.createQuery(query);
      return q.getSingleResult();
   }
   @Override
   public List<Content> search (String appKey, ContentSearchParams params) {
      if (params.getAuthorId() != null) {
         User author = em.find(User.class, params.getAuthorId());
         if (author == null) {
            return new LinkedList<>();
         }
         params.setAuthor(author);
      }
      if (params.getGroupId() != null) {
         Group group = em.find(Group.class, params.getGroupId());
         if (group == null) {
            return new LinkedList<>();
         }
         params.setGroup(group);
      }
      if (params.getParentId() != null) {
         Content parent = em.find(Content.class, params.getParentId());
         if (parent == null) {
            return new LinkedList<>();
         }
         params.setParent(parent);
      }
      CriteriaBuilder builder = em.getCriteriaBuilder();
      // Selecting ids with distinct(true) removes join duplicates before paging, so offset and max
      // count contents rather than joined rows.
      CriteriaQuery<Integer> query = builder.createQuery(Integer.class);
      Root<Content> _content = query.from(Content.class);
      Expression where = createWhereExpression(appKey, builder, _content, params);
      query.distinct(true)
         .select(_content.<Integer>get("id"))
         .where(where);
      // The sort defaults to creationDate. Only the four listed attribute names are accepted, and
      // any other value falls back to the default instead of reaching get().
      Expression sort = _content.<Long>get("creationDate");
      if ((params.getSort() != null) &&
          (params.getSort().equals("weight") ||
           params.getSort().equals("title") ||
           params.getSort().equals("creationDate") ||
           params.getSort().equals("modificationDate"))) {
         sort = _content.<Long>get(params.getSort());
      }
      // A null order sorts ascending. id is the second key, so rows with equal sort values keep a
      // fixed order from page to page.
      if ((params.getOrder() == null) || (params.getOrder() == SearchParams.Order.ASCENDING)) {
         query.orderBy(builder.asc(sort),
                       builder.asc(_content.get("id")));
      } else {
         query.orderBy(builder.desc(sort),
                       builder.desc(_content.get("id")));
      }
      TypedQuery<Integer> q = em.createQuery(query);
      // Offset and max apply to the id list, and a null value leaves that limit off.
      if (params.getOffset() != null) {
         q.setFirstResult(params.getOffset());
      }
      if (params.getMax() != null) {
         q.setMaxResults(params.getMax());
      }
      List<Content> contents = new LinkedList<>();
      List<Integer> contentIds = q.getResultList();
      // Each id is loaded with em.find in the order the query returned, so the list keeps the sort
      // order. This makes one lookup per id.
      for (Integer contentId: contentIds) {
         contents.add(em.find(Content.class, contentId));
      }
      return contents;
   }
   /**
    * Within each list (contents, summaries, titles) the values are ORed. Each resulting group, and
    * each single criterion, is then joined to the running predicate using the params
    * quantification. Types and the app key are always ANDed. Example: titles [a*, b*] with
    * dateFrom 100 under ANY gives (creationDate > 100) OR (title LIKE a% OR title LIKE b%), and
    * then AND appKey.
    */
   private Expression createWhereExpression(String appKey,
      CriteriaBuilder builder, Root<Content> _content, ContentSearchParams params) {
      Quantification quantor = params.getQuantification();
      Expression where = null;
      if (params.getContents() != null) {
         Expression whereContents = null;
         for (String content: params.getContents()) {
            // replaceAll turns each * into %, so "foo*" matches values starting with foo. % and _
            // already in the value pass through as LIKE syntax.
            whereContents = addExpression(builder, whereContents,
               builder.like(_content.<String>get("content"),
                            content.replaceAll("\\*", "%")),
               Quantification.ANY);
         }
         if (whereContents != null) {
             where = addExpression(builder, where, whereContents, quantor);
         }
      }
      // The date bounds are strict, so a row created exactly at dateFrom or dateTo is left out.
      if (params.getDateFrom() != null) {
         where = addExpression(builder, where,
            builder.gt(_content.<Long>get("creationDate"), params.getDateFrom()),
            quantor);
      }
      if (params.getDateTo() != null) {
         where = addExpression(builder, where,
            builder.lt(_content.<Long>get("creationDate"), params.getDateTo()),
            quantor);
      }
      if (params.getSummaries() != null) {
         Expression whereSummaries = null;
         for (String summary: params.getSummaries()) {
            whereSummaries = addExpression(builder, whereSummaries,
               builder.like(_content.<String>get("summary"),
                            summary.replaceAll("\\*", "%")),
               Quantification.ANY);
         }
         if (whereSummaries != null) {
             where = addExpression(builder, where, whereSummaries, quantor);
         }
      }
      if (params.getTitles() != null) {
         Expression whereTitles = null;
         for (String title: params.getTitles()) {
            whereTitles = addExpression(builder, whereTitles,
               builder.like(_content.<String>get("title"),
                            title.replaceAll("\\*", "%")),
               Quantification.ANY);
         }
         if (whereTitles != null) {
             where = addExpression(builder, where, whereTitles, quantor);
         }
      }
      if (params.getAuthor() != null) {
         where = addExpression(builder, where,
            builder.equal(_content.get("author"), params.getAuthor()), quantor);
      }
      if (params.getGroup() != null) {
         where = addExpression(builder, where,
            builder.equal(_content.get("group"), params.getGroup()), quantor);
      }
      if (params.getParent() != null) {
         // A depth of null or 1 means direct children only, matched on the parent reference. Any
         // other depth matches descendants by their stored path prefix.
         if ((params.getDepth() == null) || (params.getDepth() == 1)) {
            where = addExpression(builder, where,
               builder.equal(_content.get("parent"), params.getParent()),
               quantor);
         } else {
            // The prefix is the parent's path followed by its id and "/", or "/" plus the id when
            // the path is empty. Example: parent 7 with path "/2/" gives "/2/7/%".
            Predicate pathPredicate = builder.like(_content.<String>get("path"),
               ((params.getParent().getPath().isEmpty()) ?
                "/" + params.getParent().getId() :
                params.getParent().getPath() + params.getParent().getId()) + "/%");
            // A negative depth keeps every descendant. Otherwise the row depth is capped at the
            // parent's depth plus the given depth, so parent depth 2 and depth 3 allow up to 5.
            if (params.getDepth() < 0) {
               where = addExpression(builder, where, pathPredicate, quantor);
            } else {
               where = addExpression(builder, where,
                  builder.and(pathPredicate,
                     builder.le(_content.<Integer>get("depth"),
                        params.getParent().getDepth() + params.getDepth())), quantor);
            }
         }
      }
      if ((params.getTags() != null) && !params.getTags().isEmpty()) {
         // Each tag gets its own left join on tags, so every tag pattern is tested against its own
         // joined row.
         for (String tag: params.getTags()) {
            where = addExpression(builder, where,
               builder.like(_content.joinSet("tags", JoinType.LEFT),
                  tag.replaceAll("\\*", "%")), quantor);
         }
      }
      if ((params.getFields() != null) && !params.getFields().isEmpty()) {
         for (Field field: params.getFields()) {
            // A fresh join per field tests each field's name and value together on one field row.
            Join<Content, Field> _fields = _content.joinList("fields",
               JoinType.LEFT);
            Predicate fieldsPredicate = builder.and(
               builder.equal(_fields.get("name"), field.getName()),
               builder.like(_fields.<String>get("value"),
                  field.getValue().replaceAll("\\*", "%")));
            where = addExpression(builder, where, fieldsPredicate, quantor);
         }
      }
      if ((params.getTypes() != null) && !params.getTypes().isEmpty()) {
         where = addExpression(builder, where,
            _content.<Integer>get("type").in(params.getTypes()), Quantification.ALL);
      }
      // The app key is always ANDed last, so even empty params limit results to one app. A null
      // appKey is compared as the empty string.
      return addExpression(builder, where,
         builder.equal(_content.<String>get("appKey"), (appKey != null) ? appKey : ""),
         Quantification.ALL);
   }
   /**
    * A null where means this is the first criterion, and it is returned unchanged. Otherwise the
    * expression is ORed in for ANY and ANDed for any other value, including null.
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
