package com.elvabex.dali.core.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * Permission for an action on a target group, held by a user or by a group.
 */
@Entity
@NamedQueries({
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
public class GroupPermission implements Serializable {

    @Id
    @GeneratedValue
    private Integer id;
    @ManyToOne
    private User user;
    @ManyToOne
    private Group group;
    @ManyToOne
    private Group target;
    private int action;

    public Integer getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public Group getTarget() {
        return target;
    }

    public void setTarget(Group target) {
        this.target = target;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
