/*
 * JPA entity for a user of one application, stored in DALI_USER, with login data, names, an
 * embedded status, fields and memberships. The findBy queries and count skip hidden users, while
 * the validateBy queries skip blocked ones. So a hidden user still passes validateBy, and a
 * blocked user is still found by findBy. Fields belong to the user through cascade and orphan
 * removal, whereas memberships are only read here, because Member owns that link.
 */
package com.elvabex.dali.core.entity;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A user of one application (app key).
 */
@Entity
@Table(name = "DALI_USER")
@NamedQueries({
    // Every query except findByAppKey requires an exact app key, so the same uid, email or screen
    // name in two applications never matches across them. The :hidden and :blocked parameters take
    // the Status to exclude.
    @NamedQuery(name = "User.findByAppKey", query = "SELECT u FROM User u WHERE :appKey = '' OR u.appKey = :appKey"),
    @NamedQuery(name = "User.findByUid",
            query = "SELECT u FROM User u WHERE u.uid = :uid AND u.appKey = :appKey AND u.status <> :hidden"),
    @NamedQuery(name = "User.findByEmail",
            query = "SELECT u FROM User u WHERE u.email = :email AND u.appKey = :appKey AND u.status <> :hidden"),
    @NamedQuery(name = "User.findByScreenName",
            query = "SELECT u FROM User u WHERE u.screenName = :screenName AND u.appKey = :appKey AND u.status <> :hidden"),
    @NamedQuery(name = "User.validateByEmail",
            query = "SELECT u FROM User u WHERE u.email = :email AND u.appKey = :appKey AND u.status <> :blocked"),
    @NamedQuery(name = "User.validateByScreenName",
            query = "SELECT u FROM User u WHERE u.screenName = :screenName AND u.appKey = :appKey AND u.status <> :blocked"),
    @NamedQuery(name = "User.validateByUid",
            query = "SELECT u FROM User u WHERE u.uid = :uid AND u.appKey = :appKey AND u.status <> :blocked"),
    @NamedQuery(name = "User.count",
            query = "SELECT COUNT(u) FROM User u WHERE u.appKey = :appKey AND u.status <> :hidden")
})
public class User implements Serializable {

    @Id
    @GeneratedValue
    private Integer id;
    private String uid;
    private String appKey;
    private String email;
    private String password;
    private String screenName;
    private String firstName;
    private String lastName;
    private String depiction;
    private Integer type;
    // Embedded, so the status lives in this table's STATUS column rather than in a table of its
    // own.
    @Embedded
    private Status status;
    private Long creationDate = System.currentTimeMillis();
    // Stays null until it is set, unlike creationDate, which defaults to the construction time.
    private Long lastLoginDate;
    // Field.user owns the link, so a field added here needs its user set. Cascade and
    // orphanRemoval save and delete fields along with this list.
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<Field> fields = new LinkedList<>();
    // Inverse side of Member.user; changing this list writes nothing to DALI_MEMBER.
    @OneToMany(mappedBy = "user")
    private List<Member> memberships = new LinkedList<>();

    /**
     * The first and last name joined by a space, whichever of them are set.
     */
    public String getDisplayName() {
        StringBuilder name = new StringBuilder();
        if (firstName != null) {
            name.append(firstName);
        }
        if (lastName != null) {
            // A space is added only when a first name came before. So first "Ann" with last "Lee"
            // gives "Ann Lee", a last name alone gives "Lee", and neither name gives an empty
            // string.
            name.append(name.length() > 0 ? " " : "").append(lastName);
        }
        return name.toString();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDepiction() {
        return depiction;
    }

    public void setDepiction(String depiction) {
        this.depiction = depiction;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
    }

    public Long getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(Long lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    @XmlTransient
    public List<Member> getMemberships() {
        return memberships;
    }

    public void setMemberships(List<Member> memberships) {
        this.memberships = memberships;
    }
}
