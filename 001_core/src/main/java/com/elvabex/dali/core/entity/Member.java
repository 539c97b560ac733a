/*
 * JPA entity in DALI_MEMBER that links one user to one group. It owns both links, since the
 * memberships lists in User and Group are mapped by its fields. The named queries fetch all
 * memberships of a user or of a group.
 */
package com.elvabex.dali.core.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A user's membership in a group.
 */
@Entity
@Table(name = "DALI_MEMBER")
@NamedQueries({
    // GroupBean.delete uses findByGroup to remove a group's memberships before it removes the
    // group.
    @NamedQuery(name = "Member.findByUser", query = "SELECT m FROM Member m WHERE m.user = :user"),
    @NamedQuery(name = "Member.findByGroup", query = "SELECT m FROM Member m WHERE m.group = :group")
})
public class Member implements Serializable {

    @Id
    @GeneratedValue
    private Integer id;
    @ManyToOne
    private User user;
    @ManyToOne
    private Group group;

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
}
