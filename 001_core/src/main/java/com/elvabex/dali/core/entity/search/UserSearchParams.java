/*
 * Carries the criteria of a user search: emails, first, last and screen names, statuses, and
 * groups given as entities or ids, on top of the shared SearchParams filters. Each list starts
 * empty and has only a getter, so callers add values to the returned list itself.
 */
package com.elvabex.dali.core.entity.search;

import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.Status;

import java.util.LinkedList;
import java.util.List;

public class UserSearchParams extends SearchParams {

    private List<String> emails = new LinkedList<>();
    private List<String> firstNames = new LinkedList<>();
    private List<String> lastNames = new LinkedList<>();
    private List<String> screenNames = new LinkedList<>();
    private List<Status> statuses = new LinkedList<>();
    private List<Group> groups = new LinkedList<>();
    private List<Integer> groupIds = new LinkedList<>();

    public List<String> getEmails() {
        return emails;
    }

    public List<String> getFirstNames() {
        return firstNames;
    }

    public List<String> getLastNames() {
        return lastNames;
    }

    public List<String> getScreenNames() {
        return screenNames;
    }

    public List<Status> getStatuses() {
        return statuses;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public List<Integer> getGroupIds() {
        return groupIds;
    }
}
