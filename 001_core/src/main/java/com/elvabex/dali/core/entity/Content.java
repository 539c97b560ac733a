/*
 * JPA entity for one content item of an application, stored in DALI_CONTENT, with its text,
 * author, optional group, type, tags and fields. Siblings are ordered by weight. The six update
 * queries shift the weights of the other roots, or of the other children of one parent, when an
 * item leaves a position or moves. They are bulk updates that act on the database directly, so
 * Content objects already loaded keep their old weights until reloaded.
 */
package com.elvabex.dali.core.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A content of one application. Path and depth place it in its parent's tree: a root has an
 * empty path and depth 0, a child of root 7 has path "/7/" and depth 1. The weight is its
 * position among its siblings, 0 for none.
 */
@Entity
@Table(name = "DALI_CONTENT")
@NamedQueries({
    // An empty app key makes findByAppKey match every content. Take siblings with weights 1 to 4.
    // clearPosition with old 2 turns 3 and 4 into 2 and 3, closing the gap. higherPosition with
    // old 2 and new 4 turns 3 and 4 into 2 and 3, which frees 4 for the moved item. lowerPosition
    // with old 4 and new 2 turns 2 and 3 into 3 and 4, which frees 2. The item at the old position
    // lies outside each range, so its own weight must be set separately.
    @NamedQuery(name = "Content.findByAppKey", query = "SELECT c FROM Content c WHERE :appKey = '' OR c.appKey = :appKey"),
    @NamedQuery(name = "Content.findByUid", query = "SELECT c FROM Content c WHERE c.uid = :uid AND c.appKey = :appKey"),
    @NamedQuery(name = "Content.count", query = "SELECT COUNT(c) FROM Content c WHERE c.appKey = :appKey"),
    @NamedQuery(name = "Content.clearPosition",
            query = "UPDATE Content c SET c.weight = c.weight - 1 WHERE c.appKey = :appKey AND c.parent IS NULL"
            + " AND c.weight > :oldPosition"),
    @NamedQuery(name = "Content.higherPosition",
            query = "UPDATE Content c SET c.weight = c.weight - 1 WHERE c.appKey = :appKey AND c.parent IS NULL"
            + " AND c.weight > :oldPosition AND c.weight <= :newPosition"),
    @NamedQuery(name = "Content.lowerPosition",
            query = "UPDATE Content c SET c.weight = c.weight + 1 WHERE c.appKey = :appKey AND c.parent IS NULL"
            + " AND c.weight >= :newPosition AND c.weight < :oldPosition"),
    @NamedQuery(name = "Content.clearPositionByParent",
            query = "UPDATE Content c SET c.weight = c.weight - 1 WHERE c.appKey = :appKey AND c.parent = :parent"
            + " AND c.weight > :oldPosition"),
    @NamedQuery(name = "Content.higherPositionByParent",
            query = "UPDATE Content c SET c.weight = c.weight - 1 WHERE c.appKey = :appKey AND c.parent = :parent"
            + " AND c.weight > :oldPosition AND c.weight <= :newPosition"),
    @NamedQuery(name = "Content.lowerPositionByParent",
            query = "UPDATE Content c SET c.weight = c.weight + 1 WHERE c.appKey = :appKey AND c.parent = :parent"
            + " AND c.weight >= :newPosition AND c.weight < :oldPosition")
})
public class Content implements Serializable {

    @Id
    @GeneratedValue
    private Integer id;
    // findByUid matches the uid together with the app key, so the same uid in two applications is
    // found separately for each.
    private String uid;
    private String appKey;
    private String title;
    private String summary;
    @Lob
    private String content;
    // Both dates default to the construction time in milliseconds. Field initializers run in
    // order, so modificationDate starts equal to creationDate.
    private Long creationDate = System.currentTimeMillis();
    private Long modificationDate = creationDate;
    private int weight;
    private Integer type;
    private String path = "";
    private int depth;
    // A null parent marks a root. The plain position queries select roots with IS NULL, and the
    // ByParent ones compare against one parent.
    @ManyToOne
    private Content parent;
    @ManyToOne
    private User author;
    @ManyToOne
    private Group group;
    // Field owns the link through its content property, so a field added here must also have its
    // content set. Cascade saves and removes fields with the content, and orphanRemoval deletes
    // any field taken out of the list.
    @OneToMany(mappedBy = "content", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<Field> fields = new LinkedList<>();
    // Tags are kept in a separate collection table and loaded with every content.
    @ElementCollection(fetch = FetchType.EAGER)
    private Set<String> tags = new HashSet<>();

    public Integer getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
    }

    public Long getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Long modificationDate) {
        this.modificationDate = modificationDate;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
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

    public Content getParent() {
        return parent;
    }

    public void setParent(Content parent) {
        this.parent = parent;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }
}
