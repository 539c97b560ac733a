/*
 * JPA entity, also marshalled by JAXB, that ties a user of one application key to an account on a
 * network. It points to the ExternalToken that serves as its access token. The three named queries
 * find accounts by app key, network and remote account id; by app key and user; or by user and
 * network.
 */
package com.elvabex.dali.core.social.entity;

import com.elvabex.dali.core.entity.User;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user's account on a network, with the access token that reads it.
 */
@Entity
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "OnlineAccount.findByAppKeyAndNetworkAndAccountId",
            query = "SELECT a FROM OnlineAccount a WHERE a.appKey = :appKey AND a.network = :network AND a.accountId = :accountId"),
    @NamedQuery(name = "OnlineAccount.findByAppKeyAndUser",
            query = "SELECT a FROM OnlineAccount a WHERE a.appKey = :appKey AND a.user = :user"),
    @NamedQuery(name = "OnlineAccount.findByUserAndNetwork",
            query = "SELECT a FROM OnlineAccount a WHERE a.user = :user AND a.network = :network")
})
public class OnlineAccount implements Serializable {

    @Id
    @GeneratedValue
    private Long id;
    // Scopes the account to one application; two of the named queries filter on it.
    private String appKey;
    private String network;
    private String accountId;
    // A primitive long, so an unset creation date is 0 rather than null.
    private long creationDate;
    // Many-to-one, so several accounts, for example on different networks, may share one user.
    @ManyToOne
    private User user;
    // Also many-to-one with no cascade declared, so the token must already be persisted or managed
    // when the account is saved.
    @ManyToOne
    private ExternalToken accessToken;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ExternalToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(ExternalToken accessToken) {
        this.accessToken = accessToken;
    }
}
