/*
 * JPA entity for one name and value pair, stored in DALI_FIELD. A user or a content reaches its
 * fields through the back link on this entity, while groups reach theirs through the
 * DALI_GROUP_FIELD join table instead.
 */
package com.elvabex.dali.core.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A named value attached to a user, a content or a group.
 */
@Entity
@Table(name = "DALI_FIELD")
public class Field implements Serializable {

    @Id
    @GeneratedValue
    private Integer id;
    private String name;
    /**
     * The value is stored in a column named FIELD_VALUE rather than the default column name.
     */
    @Column(name = "FIELD_VALUE")
    private String value;
    @ManyToOne
    private User user;
    @ManyToOne
    private Content content;

    public Field() {
    }

    public Field(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Kept out of XML output, so serializing a user or content does not loop from each field back
     * to its owner.
     */
    @XmlTransient
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @XmlTransient
    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }
}
