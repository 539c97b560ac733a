/*
 * JAXB bean for a person on a network, passed around by value: Stream holds one as its author, and
 * Friend extends it. No accessor type is set, so JAXB maps each public getter/setter pair to an
 * element named after its property.
 */
package com.elvabex.dali.core.social.entity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A person as a network shows them: an author of a stream item or a search result.
 */
@XmlRootElement
public class Actor implements Serializable {

    /**
     * uid and remoteId are independent strings; nothing in this class derives one from the other.
     */
    private String uid;
    private String remoteId;
    private String screenName;
    private String firstName;
    private String lastName;
    private String depiction;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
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
}
