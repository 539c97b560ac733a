/*
 * JAXB bean of one stream item: ids, network, title, content, link and creation time, with the
 * author as a nested Actor. Default access maps each getter/setter pair, so the author's own
 * properties appear inside an author element.
 */
package com.elvabex.dali.core.social.entity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One item of a network's news stream.
 */
@XmlRootElement
public class Stream implements Serializable {

    private String uid;
    private String network;
    private String remoteId;
    private String title;
    private String content;
    private String uri;
    /**
     * A primitive long, so an item without a time reads as 0.
     */
    private long creationDate;
    /**
     * Held by reference, not copied, so changing the Actor later also changes what this item
     * marshals.
     */
    private Actor author;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public Actor getAuthor() {
        return author;
    }

    public void setAuthor(Actor author) {
        this.author = author;
    }
}
