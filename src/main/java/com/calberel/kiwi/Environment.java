/*
 * Maps one environment row to a JPA entity and writes it out as JSON or as an XML DOM element,
 * with identity-only forms built by APIUtils. Each constructor gives the object a freshly
 * generated uid, and getUid generates one lazily if the field is still null. Every setter ignores
 * null, so a null argument leaves the current value: "" for the name and owner, 10 for the two
 * page sizes.
 */
package com.calberel.kiwi;

import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.PersistentObject;
import com.calberel.utils.domain.UidGen;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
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
 * A separate body of content with its own definitions, users and sites. Environments are looked up
 * by name; the uid names their entries in the caches. Equality and hashing use the uid ignoring
 * case, so a Hibernate proxy equals the environment it stands for.
 */
@Entity
@Table(name = "ENVIRONMENT")
@Name("environment")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class Environment implements PersistentObject, Serializable {
    /**
     * The mapping annotations sit on fields, so JPA uses field access. Loading writes stored
     * values straight into the fields and bypasses the null-ignoring setters.
     */
    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    @Column(name = "UID", unique = true, nullable = false, length = 12)
    private String uid = null;

    @Column(name = "NAME", nullable = false, length = 255)
    private String name = "";

    /**
     * Shown as author and copyright of the environment's feeds.
     */
    @Column(name = "OWNER", nullable = false, length = 255)
    private String owner = "";

    @Column(name = "ITEMS_PER_PAGE", nullable = false)
    private Integer itemsPerPage = 10;

    @Column(name = "ITEMS_PER_FEED", nullable = false)
    private Integer itemsPerFeed = 10;

    public Environment() {
        // Each new instance gets a fresh uid, including one JPA creates before loading a row.
        // Loading then replaces that uid with the stored one.
        setUid(UidGen.getUid());
    }

    public Environment(String name, String owner, Integer itemsPerPage, Integer itemsPerFeed) {
        // this() assigns the uid first. Null arguments keep the defaults, e.g. new
        // Environment("a", null, null, 20) has owner "", itemsPerPage 10 and itemsPerFeed 20.
        this();
        setName(name);
        setOwner(owner);
        setItemsPerPage(itemsPerPage);
        setItemsPerFeed(itemsPerFeed);
    }

    @Override
    public String toString() {
        return "Environment: " + getName();
    }

    @Transient
    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * The environment has no nested objects, so detailed makes no difference.
     */
    @Transient
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("name", getName());
        obj.put("owner", getOwner());
        obj.put("itemsPerPage", getItemsPerPage());
        obj.put("itemsPerFeed", getItemsPerFeed());
        return obj;
    }

    @Transient
    public JSONObject getIdentityJSONObject() throws JSONException {
        // Only the identifying data goes into this object, which suits references from other
        // objects' output.
        return APIUtils.getIdentityJSONObject(this);
    }

    @Transient
    public Element getElement(Document document) {
        return getElement(document, true);
    }

    /**
     * The environment has no nested objects, so detailed makes no difference.
     */
    @Transient
    public Element getElement(Document document, boolean detailed) {
        Element element = document.createElement("Environment");
        element.setAttribute("uid", getUid());
        element.appendChild(APIUtils.getElement(document, "Name", getName()));
        element.appendChild(APIUtils.getElement(document, "Owner", getOwner()));
        // Concatenating with "" turns the Integer into text, e.g. 10 becomes "10".
        element.appendChild(APIUtils.getElement(document, "ItemsPerPage", "" + getItemsPerPage()));
        element.appendChild(APIUtils.getElement(document, "ItemsPerFeed", "" + getItemsPerFeed()));
        return element;
    }

    @Transient
    public Element getIdentityElement(Document document) {
        return APIUtils.getIdentityElement(document, "Environment", this);
    }

    public boolean equals(Object o) {
        // The other side's uid is read through getUid() rather than its field, so a subclass
        // instance that overrides the getter is compared by what it returns.
        return (this == o) || (o instanceof Environment && getUid().equalsIgnoreCase(((Environment) o).getUid()));
    }

    @Override
    public int hashCode() {
        // Upper-casing here matches equalsIgnoreCase above, so "ab12" and "AB12" are equal and
        // also hash alike, keeping hash-based collections consistent.
        return getUid().toUpperCase().hashCode();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUid() {
        // The uid is filled on first read if it is null, so callers that read it before insert see
        // the value that gets stored.
        if (this.uid == null) {
            setUid(UidGen.getUid());
        }
        return uid;
    }

    public void setUid(String uid) {
        // A null uid is ignored, so an existing uid can be replaced but never cleared.
        if (uid != null) {
            this.uid = uid;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name != null) {
            this.name = name;
        }
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        if (owner != null) {
            this.owner = owner;
        }
    }

    /**
     * Default page size of the environment's lists; never null.
     */
    public Integer getItemsPerPage() {
        return itemsPerPage;
    }

    public void setItemsPerPage(Integer itemsPerPage) {
        // The default of 10 stays until a non-null value arrives; null input never clears it.
        if (itemsPerPage != null) {
            this.itemsPerPage = itemsPerPage;
        }
    }

    /**
     * Number of items in the environment's feeds; never null.
     */
    public Integer getItemsPerFeed() {
        return itemsPerFeed;
    }

    public void setItemsPerFeed(Integer itemsPerFeed) {
        if (itemsPerFeed != null) {
            this.itemsPerFeed = itemsPerFeed;
        }
    }
}
