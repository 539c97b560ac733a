/*
 * Carries the criteria of a group search. It adds an author and a member, each given as entity or
 * as id, to the parent, depth and shared filters it inherits. It also holds a list of names that
 * callers fill through getNames.
 */
package com.elvabex.dali.core.entity.search;

import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.User;

import java.util.LinkedList;
import java.util.List;

public class GroupSearchParams extends ParentSearchParams<Group> {

    private User author;
    private Integer authorId;
    private User member;
    private Integer memberId;
    /**
     * Starts empty rather than null and has no setter, so callers add names to the list that
     * getNames returns.
     */
    private List<String> names = new LinkedList<>();

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public Integer getAuthorId() {
        return authorId;
    }

    public void setAuthorId(Integer authorId) {
        this.authorId = authorId;
    }

    public User getMember() {
        return member;
    }

    public void setMember(User member) {
        this.member = member;
    }

    public Integer getMemberId() {
        return memberId;
    }

    public void setMemberId(Integer memberId) {
        this.memberId = memberId;
    }

    public List<String> getNames() {
        return names;
    }
}
