/*
 * A persisted, second-level-cached record of a content source: its environment, a name, a
 * comma-separated group list, an official flag, and who created or last changed it and when.
 * Sources are built from form text through the four-argument constructor or updated from dom4j XML
 * through populate(). They are written out as JSON or DOM XML, in a brief form or a detailed form
 * that adds environment and audit data. The uid is generated lazily by getUid(), so equality,
 * hashing, ordering and output all give an unsaved source a uid on first use, and onCreate() makes
 * sure one exists before the insert.
 */
package com.calberel.content;

import com.calberel.kiwi.AuditableObject;
import com.calberel.kiwi.AuditableUtils;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.jboss.seam.annotations.Name;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Where a relationship's content comes from. Users of the listed groups submit through this
 * source, and content from an official source cannot be reported away. Identity, equality,
 * hashing and ordering use the uid, compared ignoring case.
 */
@Entity
@Table(name = "CONTENT_SOURCE")
@Name("contentSource")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class ContentSource implements AuditableObject, Comparable {

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    /**
     * Null until getUid() first runs; setUid(null) cannot clear it again.
     */
    @Column(name = "UID", unique = true, nullable = false, length = 12)
    private String uid = null;

    /**
     * Required by the mapping, but setEnvironment ignores null, so a source built without an
     * environment keeps null until one is set.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ENVIRONMENT_ID")
    private Environment environment;

    /**
     * Starts as "" so the non-null column holds even when no name is ever given.
     */
    @Column(name = "NAME", nullable = false, length = 100)
    private String name = "";

    /**
     * Group names separated by commas, e.g. "editors, partners".
     */
    @Column(name = "GROUP_NAMES", nullable = false, length = 255)
    private String groups = "";

    @Column(name = "OFFICIAL", nullable = false)
    private boolean official = false;

    /**
     * setCreatedBy and setModifiedBy ignore null, and the JSON and XML output skip either user
     * while it is null.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "CREATED_USER_ID")
    private User createdBy = null;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "MODIFIED_USER_ID")
    private User modifiedBy = null;

    /**
     * The XML output writes these with Date.toString(), a form that populate() does not read back.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATED", nullable = false)
    private Date created = null;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "MODIFIED", nullable = false)
    private Date modified = null;

    public ContentSource() {
        super();
    }

    public ContentSource(Environment environment) {
        this();
        setEnvironment(environment);
    }

    /**
     * All three texts come from a form and may be null: a null name or groups is stored as "", and
     * a null official keeps false.
     */
    public ContentSource(Environment environment, String name, String groups, String official) {
        // Each setter handles its own null, so the order of these calls does not matter.
        this(environment);
        setName(name);
        setGroups(groups);
        setOfficial(official);
    }

    @Override
    public String toString() {
        // Uses the name rather than the uid, so two sources with equal names print alike even when
        // they are not equal.
        return "ContentSource: " + getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ContentSource)) {
            return false;
        } else {
            // Both getUid() calls may generate a uid, so comparing a never-used source fixes its
            // identity from then on.
            return getUid().equalsIgnoreCase(((ContentSource) o).getUid());
        }
    }

    /**
     * Orders by uid ignoring case, consistent with equals. A non-ContentSource argument throws
     * ClassCastException.
     */
    public int compareTo(Object o) throws ClassCastException {
        if (this == o) {
            return 0;
        } else if (equals(o)) {
            return 0;
        } else {
            // A null argument passes both checks above and fails here with NullPointerException,
            // since the cast of null succeeds and getUid() is then called on it.
            return getUid().compareToIgnoreCase(((ContentSource) o).getUid());
        }
    }

    @Override
    public int hashCode() {
        // Upper-casing gives "ab12" and "AB12" the same hash, which keeps hashCode consistent with
        // the case-insensitive equals.
        return getUid().toUpperCase().hashCode();
    }

    @Transient
    public JSONObject getJSONObject() throws JSONException {
        // The no-argument forms default to the detailed output.
        return getJSONObject(true);
    }

    @Transient
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("name", getName());
        obj.put("groups", getGroups());
        obj.put("official", isOfficial());
        if (detailed) {
            // The detailed form needs an environment, because getEnvironment() is dereferenced
            // without a null check.
            obj.put("environment", getEnvironment().getIdentityJSONObject());
            if (getCreatedBy() != null) {
                obj.put("createdBy", getCreatedBy().getIdentityJSONObject());
            }
            if (getModifiedBy() != null) {
                obj.put("modifiedBy", getModifiedBy().getIdentityJSONObject());
            }
            obj.put("created", getCreated());
            obj.put("modified", getModified());
        }
        return obj;
    }

    @Transient
    public JSONObject getIdentityJSONObject() throws JSONException {
        // The identity form is built by APIUtils from this source.
        return APIUtils.getIdentityJSONObject(this);
    }

    @Transient
    public Element getElement(Document document) {
        return getElement(document, true);
    }

    /**
     * The children Name, Groups and Official are the ones populate() reads back.
     */
    @Transient
    public Element getElement(Document document, boolean detailed) {
        Element element = document.createElement("ContentSource");
        element.setAttribute("uid", getUid());
        element.appendChild(APIUtils.getElement(document, "Name", getName()));
        element.appendChild(APIUtils.getElement(document, "Groups", getGroups()));
        // Written as lowercase "true" or "false", which setOfficial(String) parses back.
        element.appendChild(APIUtils.getElement(document, "Official", isOfficial() ? "true" : "false"));
        if (detailed) {
            element.appendChild(getEnvironment().getIdentityElement(document));
            if (getCreatedBy() != null) {
                element.appendChild(getCreatedBy().getIdentityElement(document, "CreatedBy"));
            }
            if (getModifiedBy() != null) {
                element.appendChild(getModifiedBy().getIdentityElement(document, "ModifiedBy"));
            }
            if (getCreated() != null) {
                // Attributes are set only for dates that exist, while the JSON form puts both
                // dates unconditionally.
                element.setAttribute("created", getCreated().toString());
            }
            if (getModified() != null) {
                element.setAttribute("modified", getModified().toString());
            }
        }
        return element;
    }

    @Transient
    public Element getIdentityElement(Document document) {
        return getIdentityElement(document, "ContentSource");
    }

    @Transient
    public Element getIdentityElement(Document document, String name) {
        // The caller chooses the element name, so the same identity can appear under another tag.
        return APIUtils.getIdentityElement(document, name, this);
    }

    /**
     * Copies the uid attribute and the Name, Groups and Official children that are present; absent
     * ones keep their values. Official is true only for "true" ignoring case. Replacing the uid
     * changes equality and hash code.
     */
    public void populate(org.dom4j.Element element) {
        if (element.attributeValue("uid") != null) {
            // Runs first, so a uid read from XML replaces any generated one before the fields are
            // copied.
            setUid(element.attributeValue("uid"));
        }
        if (element.elementText("Name") != null) {
            setName(element.elementText("Name"));
        }
        if (element.elementText("Groups") != null) {
            setGroups(element.elementText("Groups"));
        }
        if (element.elementText("Official") != null) {
            // Goes through the String setter, so text such as "yes" sets the flag to false rather
            // than leaving it alone.
            setOfficial(element.elementText("Official"));
        }
    }

    @PrePersist
    public void onCreate() {
        // Fills the non-null UID column before the insert, then the audit columns.
        getUid();
        // The uid must exist before AuditableUtils runs, because the insert needs both.
        AuditableUtils.onCreate(this);
    }

    @PreUpdate
    public void onModify() {
        // Called only on updates; the created fields stay as they were at insert.
        AuditableUtils.onModify(this);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        // Null is ignored, so an assigned id cannot be cleared through this setter.
        if (id != null) {
            this.id = id;
        }
    }

    public String getUid() {
        if (uid == null) {
            // Generates the uid on first read; later reads return the same value unless setUid is
            // given a non-null one.
            setUid(UidGen.getUid());
        }
        return uid;
    }

    public void setUid(String uid) {
        if (uid != null) {
            this.uid = uid;
        }
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        // Null is ignored, so an environment, once set, cannot be cleared by this setter.
        if (environment != null) {
            this.environment = environment;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name == null) {
            // Null becomes "" to keep the non-null column satisfied.
            name = "";
        }
        this.name = name;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        if (groups == null) {
            groups = "";
        }
        this.groups = groups;
    }

    /**
     * The group names split on commas and trimmed, empty entries dropped, in their stored order.
     * For example " editors,,partners " gives {editors, partners}. Case is kept, so matching
     * against a user's group names is case-sensitive.
     */
    @Transient
    public Set<String> getGroupsAsSet() {
        Set<String> set = new LinkedHashSet<String>();
        // An empty groups string splits into one empty piece, which the length check drops, so ""
        // gives an empty set.
        for (String group : getGroups().split(",")) {
            group = group.trim();
            if (group.length() > 0) {
                // The set keeps the first copy of a repeated name, so "a, b, a" gives {a, b}.
                set.add(group);
            }
        }
        return set;
    }

    public boolean isOfficial() {
        return official;
    }

    public void setOfficial(boolean official) {
        // The boolean setter has no null case, unlike setOfficial(String), which keeps the flag on
        // null.
        this.official = official;
    }

    /**
     * Parsed with Boolean.valueOf, so "true" in any case gives true and other text false. Null
     * leaves the flag unchanged.
     */
    public void setOfficial(String official) {
        if (official != null) {
            this.official = Boolean.valueOf(official);
        }
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        // Ignoring null means a user, once recorded, cannot be removed through these setters.
        if (createdBy != null) {
            this.createdBy = createdBy;
        }
    }

    public User getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(User modifiedBy) {
        if (modifiedBy != null) {
            this.modifiedBy = modifiedBy;
        }
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        // Null dates are ignored, so a recorded timestamp is only ever replaced and never cleared.
        if (created != null) {
            this.created = created;
        }
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        if (modified != null) {
            this.modified = modified;
        }
    }
}
