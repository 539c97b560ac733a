/*
 * JPA entity for a permission over a content type, which is a plain number rather than a link; the
 * holder and action come from Permission. Its named queries look permissions up by holder, by
 * type, or by both with or without the action.
 */
package com.elvabex.dali.core.entity;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * Permission for an action on the contents of a type, held by a user or by a group.
 */
@Entity
@NamedQueries({
    // User holders and group holders are queried separately; GroupBean.delete uses findByGroup to
    // clear a group's type permissions.
    @NamedQuery(name = "TypePermission.findByUserAndTypeAndAction",
            query = "SELECT p FROM TypePermission p WHERE p.user = :user AND p.type = :type AND p.action = :action"),
    @NamedQuery(name = "TypePermission.findByGroupAndTypeAndAction",
            query = "SELECT p FROM TypePermission p WHERE p.group = :group AND p.type = :type AND p.action = :action"),
    @NamedQuery(name = "TypePermission.findByType", query = "SELECT p FROM TypePermission p WHERE p.type = :type"),
    @NamedQuery(name = "TypePermission.findByUser", query = "SELECT p FROM TypePermission p WHERE p.user = :user"),
    @NamedQuery(name = "TypePermission.findByGroup", query = "SELECT p FROM TypePermission p WHERE p.group = :group"),
    @NamedQuery(name = "TypePermission.findByUserAndType", query = "SELECT p FROM TypePermission p WHERE p.user = :user AND p.type = :type"),
    @NamedQuery(name = "TypePermission.findByGroupAndType", query = "SELECT p FROM TypePermission p WHERE p.group = :group AND p.type = :type")
})
public class TypePermission extends Permission {

    // A primitive int, so it defaults to 0 and cannot be null.
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
