/*
 * Builds a UserSearchParams through chained calls. Email, name, screen name and status calls
 * append to lists, so values accumulate. Groups can be given as entities or ids but not both:
 * adding one kind empties the whole list of the other kind, so mixing them keeps only the kind
 * added last.
 */
package com.elvabex.dali.core.entity.search;

import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.Status;

public class UserSearchParamsBuilder extends SearchParamsBuilder<
       UserSearchParamsBuilder, UserSearchParams> {
    public UserSearchParamsBuilder() {
        params = new UserSearchParams();
    }

    public UserSearchParamsBuilder email(String email) {
        params.getEmails().add(email);
        return this;
    }

    public UserSearchParamsBuilder firstName(String firstName) {
        params.getFirstNames().add(firstName);
        return this;
    }

    /**
     * Example: groupId(3) then group(g) leaves groups as [g] and groupIds empty.
     */
    public UserSearchParamsBuilder group(Group group) {
        params.getGroups().add(group);
        params.getGroupIds().clear();
        return this;
    }
    public UserSearchParamsBuilder groupId(Integer groupId) {
        params.getGroupIds().add(groupId);
        params.getGroups().clear();
        return this;
    }
    public UserSearchParamsBuilder lastName(String lastName) {
        params.getLastNames().add(lastName);
        return this;
    }
   public UserSearchParamsBuilder screenName(String screenName) {
        params.getScreenNames().add(screenName);
        return this;
    }
   public UserSearchParamsBuilder status(Status status) {
        params.getStatuses().add(status);
        return this;
    }
}
