/*
 * Embeddable status stored in the owner's STATUS column; it offers three shared constants and
 * compares by its string value.
 */
package com.elvabex.dali.core.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * A user's status, stored as one string column.
 */
@Embeddable
public class Status implements Serializable {

    /**
     * Loaded users get new Status objects, so compare statuses with equals, never with ==.
     */
    public static final Status ACTIVE = new Status("ACTIVE");
    public static final Status HIDDEN = new Status("HIDDEN");
    public static final Status BLOCKED = new Status("BLOCKED");

    @Column(name = "STATUS")
    private String status;

    public Status() {
    }

    public Status(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf turns a null value into a string, so two statuses with null values
        // compare equal instead of throwing.
        return (o instanceof Status) && String.valueOf(status).equals(String.valueOf(((Status) o).status));
    }

    @Override
    public int hashCode() {
        return String.valueOf(status).hashCode();
    }

    @Override
    public String toString() {
        return status;
    }
}
