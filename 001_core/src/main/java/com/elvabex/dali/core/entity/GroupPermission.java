/*
 * JPA entity for a permission whose target is a group; the holding user or group comes from
 * Permission. Its named queries look permissions up by holder, by target, or by both with or
 * without the action.
 */
package com.elvabex.dali.core.entity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * Permission for an action on a target group, held by a user or by a group.
 */
@Entity
@NamedQueries({
    // The group column names the holder and target names the group acted on, so deleting a group
    // needs both the findByGroup and the findByTarget results removed, as GroupBean.delete does.
    @NamedQuery(name = "GroupPermission.findByUserAndTargetAndAction",
            query = "SELECT p FROM GroupPermission p WHERE p.user = :user AND p.target = :target AND p.action = :action"),
    @NamedQuery(name = "GroupPermission.findByGroupAndTargetAndAction",
            query = "SELECT p FROM GroupPermission p WHERE p.group = :group AND p.target = :target AND p.action = :action"),
    @NamedQuery(name = "GroupPermission.findByTarget", query = "SELECT p FROM GroupPermission p WHERE p.target = :target"),
    @NamedQuery(name = "GroupPermission.findByUser", query = "SELECT p FROM GroupPermission p WHERE p.user = :user"),
    @NamedQuery(name = "GroupPermission.findByGroup", query = "SELECT p FROM GroupPermission p WHERE p.group = :group"),
    @NamedQuery(name = "GroupPermission.findByUserAndTarget", query = "SELECT p FROM GroupPermission p WHERE p.user = :user AND p.target = :target"),
    @NamedQuery(name = "GroupPermission.findByGroupAndTarget", query = "SELECT p FROM GroupPermission p WHERE p.group = :group AND p.target = :target")
})
public class GroupPermission extends Permission {

    // The group acted on, set separately from the holder.
    @ManyToOne
    private Group target;

    public Group getTarget() {
        return target;
    }

    public void setTarget(Group target) {
        this.target = target;
    }
}
