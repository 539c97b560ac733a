package com.elvabex.dali.core.entity.search;

import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.User;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds the criteria for searching contents, on top of ParentSearchParams: an author and a group,
 * each given either as an entity or as an id, plus lists of content texts, summaries, tags and
 * titles. The four lists start empty and have getters only, so callers fill them through the
 * returned list objects. Nothing here checks that an entity and its id agree.
 */
public class ContentSearchParams extends ParentSearchParams<Content> {

    private User author;
    private Integer authorId;
    private Group group;
    private Integer groupId;
    private List<String> contents = new LinkedList<>();
    private List<String> summaries = new LinkedList<>();
    private List<String> tags = new LinkedList<>();
    private List<String> titles = new LinkedList<>();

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

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public List<String> getContents() {
        return contents;
    }

    public List<String> getSummaries() {
        return summaries;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<String> getTitles() {
        return titles;
    }
}
