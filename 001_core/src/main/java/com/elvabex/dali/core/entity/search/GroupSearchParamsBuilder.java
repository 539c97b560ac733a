/*
 * Builds a GroupSearchParams through chained calls on a params object made in the constructor.
 * Author and member can each be given as an entity or an id. Setting one form clears the other, so
 * only the last call counts. Name calls append to a list, and the group provider ORs those names
 * as LIKE patterns.
 */
package com.elvabex.dali.core.entity.search;

import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.User;

public class GroupSearchParamsBuilder extends ParentSearchParamsBuilder<
       GroupSearchParamsBuilder, GroupSearchParams, Group> {
   public GroupSearchParamsBuilder() {
      params = new GroupSearchParams();
   }
   public GroupSearchParamsBuilder author(User author) {
      params.setAuthor(author);
      params.setAuthorId(null);
      return this;
   }
   public GroupSearchParamsBuilder authorId(Integer authorId) {
      params.setAuthorId(authorId);
      params.setAuthor(null);
      return this;
   }
   public GroupSearchParamsBuilder member(User member) {
      params.setMember(member);
      params.setMemberId(null);
      return this;
   }
   public GroupSearchParamsBuilder memberId(Integer memberId) {
      params.setMemberId(memberId);
      params.setMember(null);
      return this;
   }
   public GroupSearchParamsBuilder name(String name) {
      params.getNames().add(name);
      return this;
   }
}
