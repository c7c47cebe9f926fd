/*
 * A persisted entity that ties one unique host name to the environment it belongs to, and renders
 * it as JSON or as a DOM element in a brief or a detailed form. Both constructors give each new
 * instance a fresh uid from UidGen. Every setter ignores null, so fields keep their defaults. The
 * detailed renderings go through the lazily loaded environment to its identity form, so they need
 * an environment to be set.
 */
package com.calberel.kiwi;

import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.jboss.seam.annotations.Name;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A host name under which an environment is served; a request's host picks its site and so its
 * environment. Equality and hashing use the uid ignoring case.
 */
@Entity
@Table(name = "SITE")
@Name("site")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class Site implements EnvironmentObject, Serializable {
    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    /**
     * The uid is the key used by equality and by the identity renderings, separate from the
     * database id, so a Site that is not saved yet still compares and hashes by it.
     */
    @Column(name = "UID", unique = true, nullable = false, length = 12)
    private String uid = null;

    /**
     * A Site made with the no-arg constructor has no environment until setEnvironment is given a
     * non-null value.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ENVIRONMENT_ID")
    private Environment environment;

    /**
     * Starts as "" rather than null and the setter skips null, so getHostName never returns null.
     */
    @Column(name = "HOST_NAME", unique = true, nullable = false, length = 255)
    private String hostName = "";

    public Site() {
        setUid(UidGen.getUid());
    }

    /**
     * A null environment or host name is skipped by its setter, leaving the environment null and
     * the host name "".
     */
    public Site(Environment environment, String hostName) {
        this();
        setEnvironment(environment);
        setHostName(hostName);
    }

    @Override
    public String toString() {
        return "Site: " + getHostName();
    }

    @Transient
    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    @Transient
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("hostName", getHostName());
        // Only the detailed form reads the environment, so with no environment set it throws
        // NullPointerException while the brief form still works.
        if (detailed) {
            obj.put("environment", getEnvironment().getIdentityJSONObject());
        }
        return obj;
    }

    @Transient
    public JSONObject getIdentityJSONObject() throws JSONException {
        return APIUtils.getIdentityJSONObject(this);
    }

    @Transient
    public Element getElement(Document document) {
        return getElement(document, true);
    }

    @Transient
    public Element getElement(Document document, boolean detailed) {
        Element element = document.createElement("Site");
        element.setAttribute("uid", getUid());
        element.appendChild(APIUtils.getElement(document, "HostName", getHostName()));
        if (detailed) {
            element.appendChild(getEnvironment().getIdentityElement(document));
        }
        return element;
    }

    @Transient
    public Element getIdentityElement(Document document) {
        return APIUtils.getIdentityElement(document, "Site", this);
    }

    public boolean equals(Object o) {
        // Case is ignored, so instances with uids "ab12" and "AB12" are equal even when their ids
        // or host names differ.
        return (this == o) || (o instanceof Site && getUid().equalsIgnoreCase(((Site) o).getUid()));
    }

    @Override
    public int hashCode() {
        // Upper-casing before hashing gives "ab12" and "AB12" the same hash, which keeps hashCode
        // consistent with the case-insensitive equals.
        return getUid().toUpperCase().hashCode();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUid() {
        // A missing uid is filled on first read.
        if (this.uid == null) {
            setUid(UidGen.getUid());
        }
        return uid;
    }

    public void setUid(String uid) {
        // A null uid is ignored, so once a uid is set it can be replaced but never cleared.
        if (uid != null) {
            this.uid = uid;
        }
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        if (environment != null) {
            this.environment = environment;
        }
    }

    /**
     * The host name as the request gives it, e.g. "demo.example.org".
     */
    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        if (hostName != null) {
            this.hostName = hostName;
        }
    }
}
