/*
 * JPA entity for a permission whose target is a user; the holding user or group comes from
 * Permission. Its named queries look permissions up by holder, by target, or by both with or
 * without the action.
 */
package com.elvabex.dali.core.entity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * Permission for an action on a target user, held by a user or by a group.
 */
@Entity
@NamedQueries({
    // The holding user and the target user are separate columns, so findByUser finds what a user
    // holds and findByTarget finds what is granted over that user. GroupBean.delete removes a
    // deleted group's rows through findByGroup.
    @NamedQuery(name = "UserPermission.findByUserAndTargetAndAction",
            query = "SELECT p FROM UserPermission p WHERE p.user = :user AND p.target = :target AND p.action = :action"),
    @NamedQuery(name = "UserPermission.findByGroupAndTargetAndAction",
            query = "SELECT p FROM UserPermission p WHERE p.group = :group AND p.target = :target AND p.action = :action"),
    @NamedQuery(name = "UserPermission.findByTarget", query = "SELECT p FROM UserPermission p WHERE p.target = :target"),
    @NamedQuery(name = "UserPermission.findByUser", query = "SELECT p FROM UserPermission p WHERE p.user = :user"),
    @NamedQuery(name = "UserPermission.findByGroup", query = "SELECT p FROM UserPermission p WHERE p.group = :group"),
    @NamedQuery(name = "UserPermission.findByUserAndTarget", query = "SELECT p FROM UserPermission p WHERE p.user = :user AND p.target = :target"),
    @NamedQuery(name = "UserPermission.findByGroupAndTarget", query = "SELECT p FROM UserPermission p WHERE p.group = :group AND p.target = :target")
})
public class UserPermission extends Permission {

    @ManyToOne
    private User target;

    public User getTarget() {
        return target;
    }

    public void setTarget(User target) {
        this.target = target;
    }
}
