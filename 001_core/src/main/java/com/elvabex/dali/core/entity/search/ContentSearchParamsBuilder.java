/*
 * Builds a ContentSearchParams through chained calls, each changing the params object made in the
 * constructor and returning the builder. Author and authorId clear each other, and so do group and
 * groupId, so the last call of each pair wins. The content, summary, tag and title calls append to
 * lists, so repeated calls add values instead of replacing them.
 */
package com.elvabex.dali.core.entity.search;

import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.User;

public class ContentSearchParamsBuilder extends ParentSearchParamsBuilder<
       ContentSearchParamsBuilder, ContentSearchParams, Content> {
   public ContentSearchParamsBuilder() {
      params = new ContentSearchParams();
   }
   /**
    * Clearing authorId stops the provider from later looking up an id and replacing this author.
    */
   public ContentSearchParamsBuilder author(User author) {
      params.setAuthor(author);
      params.setAuthorId(null);
      return this;
   }
   public ContentSearchParamsBuilder authorId(Integer authorId) {
      params.setAuthorId(authorId);
      params.setAuthor(null);
      return this;
   }
   /**
    * The content provider turns each value into a LIKE pattern with * as wildcard and ORs the
    * values together.
    */
   public ContentSearchParamsBuilder content(String content) {
      params.getContents().add(content);
      return this;
   }
   public ContentSearchParamsBuilder group(Group group) {
      params.setGroup(group);
      params.setGroupId(null);
      return this;
   }
   public ContentSearchParamsBuilder groupId(Integer groupId) {
      params.setGroupId(groupId);
      params.setGroup(null);
      return this;
   }
   public ContentSearchParamsBuilder summary(String summary) {
      params.getSummaries().add(summary);
      return this;
   }
   public ContentSearchParamsBuilder tag(String tag) {
      params.getTags().add(tag);
      return this;
   }
   public ContentSearchParamsBuilder title(String title) {
      params.getTitles().add(title);
      return this;
   }
}
