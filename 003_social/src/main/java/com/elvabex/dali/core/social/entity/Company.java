/*
 * JAXB bean of a company record, read with field access. Each private field maps to an element of
 * the same name, except websiteUrl and logoUrl, which map to the hyphenated website-url and
 * logo-url elements.
 */
package com.elvabex.dali.core.social.entity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A company as LinkedIn describes it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Company implements Serializable {

    private String id;
    private String name;
    /**
     * Without this name JAXB would expect a websiteUrl element, and on reading website-url the
     * field would stay null.
     */
    @XmlElement(name = "website-url")
    private String websiteUrl;
    @XmlElement(name = "logo-url")
    private String logoUrl;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
