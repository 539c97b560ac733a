package com.elvabex.dali.core.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * Permission for an action on a target user, held by a user or by a group.
 */
@Entity
@NamedQueries({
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
public class UserPermission implements Serializable {

    @Id
    @GeneratedValue
    private Integer id;
    @ManyToOne
    private User user;
    @ManyToOne
    private Group group;
    @ManyToOne
    private User target;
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

    public User getTarget() {
        return target;
    }

    public void setTarget(User target) {
        this.target = target;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
