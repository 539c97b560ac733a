/*
 * Mapped superclass that gives each permission entity its generated id, its holder links and its
 * integer action. It has no table of its own; each subclass entity gets its own.
 */
package com.elvabex.dali.core.entity;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/**
 * What every permission holds: the action, and the user or the group that holds it.
 */
@MappedSuperclass
public abstract class Permission implements Serializable {

    @Id
    @GeneratedValue
    private Integer id;
    /**
     * Either user or group names the holder, and each subclass has separate queries for the two.
     */
    @ManyToOne
    private User user;
    @ManyToOne
    private Group group;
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

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
