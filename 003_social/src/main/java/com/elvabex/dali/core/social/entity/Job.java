/*
 * JAXB bean of a job offer, read with field access. id and description map to elements of those
 * names, and descriptionSnippet maps to description-snippet. The title sits one level down, inside
 * a position element that maps to the nested Position class.
 */
package com.elvabex.dali.core.social.entity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A job offer as LinkedIn describes it; the position element holds its title.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Job implements Serializable {

    /**
     * Declares field access of its own, so its private title field becomes the title element
     * inside position.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Position implements Serializable {

        private String title;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    private String id;
    private Position position;
    private String description;
    /**
     * Without this name JAXB would expect descriptionSnippet, and the hyphenated element would be
     * left unread.
     */
    @XmlElement(name = "description-snippet")
    private String descriptionSnippet;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionSnippet() {
        return descriptionSnippet;
    }

    public void setDescriptionSnippet(String descriptionSnippet) {
        this.descriptionSnippet = descriptionSnippet;
    }
}
