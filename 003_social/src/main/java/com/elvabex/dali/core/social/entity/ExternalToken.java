/*
 * JPA entity holding a token that a network issued, with its secret, its kind and a creation time.
 * The named query matches network, type and token string together, so a lookup needs all three.
 * OnlineAccount points to one as its access token.
 */
package com.elvabex.dali.core.social.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

/**
 * A request or access token that a network issued, with its secret.
 */
@Entity
@NamedQuery(name = "ExternalToken.findByNetworkAndTypeAndToken",
        query = "SELECT t FROM ExternalToken t WHERE t.network = :network AND t.type = :type AND t.token = :token")
public class ExternalToken implements Serializable {

    public static enum Type {
        REQUEST_TOKEN, ACCESS_TOKEN
    }

    @Id
    @GeneratedValue
    private Long id;
    private String network;
    private Type type;
    private String token;
    private String secret;
    /**
     * A primitive long, so an unset creation date is 0 rather than null.
     */
    private long creationDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }
}
