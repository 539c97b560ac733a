/*
 * Actor subclass that adds the friend's network and a creation time. As a JAXB root it marshals
 * the inherited Actor properties as well.
 */
package com.elvabex.dali.core.social.entity;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A friend of a user on a network.
 */
@XmlRootElement
public class Friend extends Actor {

    private String network;
    private long creationDate;

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }
}
