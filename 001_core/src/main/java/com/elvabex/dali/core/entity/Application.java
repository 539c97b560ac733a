/*
 * JPA entity that pairs an application's key with its secret key; the named query returns all
 * applications ordered by key.
 */
package com.elvabex.dali.core.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

/**
 * An application; its key scopes users, contents and groups.
 */
@Entity
@NamedQuery(name = "Application.findAll", query = "SELECT a FROM Application a ORDER BY a.appKey")
public class Application implements Serializable {

    /**
     * The app key is the primary key and is assigned by the caller, never generated, so it must be
     * set before persisting and no two applications can share it.
     */
    @Id
    private String appKey;
    private String secretKey;

    public Application() {
    }

    public Application(String appKey, String secretKey) {
        this.appKey = appKey;
        this.secretKey = secretKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
