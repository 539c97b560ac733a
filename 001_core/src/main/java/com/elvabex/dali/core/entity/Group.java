/*
 * JPA entity for a group of one application, stored in DALI_GROUP under the entity name DaliGroup,
 * so JPQL must say DaliGroup, as the named query does. Groups form a tree through parent, and path
 * and depth are kept to match it. Memberships are only read from this side, because Member owns
 * that link, while fields belong to the group through a join table.
 */
package com.elvabex.dali.core.entity;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A group of users of one application; path and depth follow the rule of Content.
 */
@Entity(name = "DaliGroup")
@Table(name = "DALI_GROUP")
@NamedQuery(name = "Group.findByAppKey", query = "SELECT g FROM DaliGroup g WHERE :appKey = '' OR g.appKey = :appKey")
public class Group implements Serializable {

    @Id
    @GeneratedValue
    private Integer id;
    /**
     * findByAppKey matches every group when it is given an empty app key.
     */
    private String appKey;
    private String name;
    private String path = "";
    private int depth;
    private Integer type;
    private Long creationDate = System.currentTimeMillis();
    @ManyToOne
    private User author;
    @ManyToOne
    private Group parent;
    /**
     * Inverse side of Member.group, so adding or removing here writes nothing. GroupBean.delete
     * therefore removes the Member rows itself and then clears this list to keep it in step.
     */
    @OneToMany(mappedBy = "group")
    private List<Member> memberships = new LinkedList<>();
    /**
     * Fields are linked through DALI_GROUP_FIELD rather than a column on Field. Cascade and
     * orphanRemoval create and delete them with the group, or when they are taken out of the list.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinTable(name = "DALI_GROUP_FIELD")
    private List<Field> fields = new LinkedList<>();

    public Integer getId() {
        return id;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public Group getParent() {
        return parent;
    }

    public void setParent(Group parent) {
        this.parent = parent;
    }

    @XmlTransient
    public List<Member> getMemberships() {
        return memberships;
    }

    public void setMemberships(List<Member> memberships) {
        this.memberships = memberships;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }
}
