/*
 * Embeddable key/value pair stored in the ATTR_KEY and ATTR_VALUE columns of the owning entity's
 * table. Its values can be set only through the constructor.
 */
package com.elvabex.dali.core.oauth.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * One key/value pair of a token's attributes.
 */
@Embeddable
public class Attribute implements Serializable {

    @Column(name = "ATTR_KEY")
    private String key;
    @Column(name = "ATTR_VALUE")
    private String value;

    /**
     * JPA needs this no-argument constructor to build the embeddable when it loads a row.
     */
    public Attribute() {
    }

    public Attribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
