/*
 * JPA entity for a permission on one content; it adds the content to the action and holder it
 * inherits from Permission. Its named queries fetch permissions by holder, by content, or by
 * holder and content with or without the action.
 */
package com.elvabex.dali.core.entity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * Permission for an action on a content, held by a user or by a group.
 */
@Entity
@NamedQueries({
    // Each lookup pairs either the user column or the group column with the content, so
    // permissions held by users and those held by groups are found by separate queries.
    @NamedQuery(name = "ContentPermission.findByUserAndContentAndAction",
            query = "SELECT p FROM ContentPermission p WHERE p.user = :user AND p.content = :content AND p.action = :action"),
    @NamedQuery(name = "ContentPermission.findByGroupAndContentAndAction",
            query = "SELECT p FROM ContentPermission p WHERE p.group = :group AND p.content = :content AND p.action = :action"),
    @NamedQuery(name = "ContentPermission.findByContent", query = "SELECT p FROM ContentPermission p WHERE p.content = :content"),
    @NamedQuery(name = "ContentPermission.findByUser", query = "SELECT p FROM ContentPermission p WHERE p.user = :user"),
    @NamedQuery(name = "ContentPermission.findByGroup", query = "SELECT p FROM ContentPermission p WHERE p.group = :group"),
    @NamedQuery(name = "ContentPermission.findByUserAndContent", query = "SELECT p FROM ContentPermission p WHERE p.user = :user AND p.content = :content"),
    @NamedQuery(name = "ContentPermission.findByGroupAndContent", query = "SELECT p FROM ContentPermission p WHERE p.group = :group AND p.content = :content")
})
public class ContentPermission extends Permission {

    // The content the permission applies to; GroupBean.delete removes a group's content
    // permissions before it removes the group.
    @ManyToOne
    private Content content;

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }
}
