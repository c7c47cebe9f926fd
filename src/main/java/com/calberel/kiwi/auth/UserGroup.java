/*
 * Maps a named group of users in one environment to USER_GROUP, with members held in the
 * USER_GROUP_USER join table and loaded only on access. The group renders itself as JSON or as an
 * XML element, each in a plain form and a detailed form that adds the environment's identity. Both
 * forms name the group by uid, which is set when the object is built and is unique across all
 * groups.
 */
package com.calberel.kiwi.auth;

import com.calberel.kiwi.Environment;
import com.calberel.kiwi.EnvironmentObject;
import com.calberel.kiwi.User;
import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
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
 * A named group of users of one environment. Group names are what the permission lists of the
 * content definitions and the groups of the content sources refer to. Equality and hashing use the
 * uid ignoring case.
 */
@Entity
@Table(name = "USER_GROUP")
@Name("userGroup")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class UserGroup implements EnvironmentObject, Serializable {
    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    /**
     * The uid is the identity used by equals, hashCode and both identity forms, so it must not
     * change once the group is in a hash set or map.
     */
    @Column(name = "UID", unique = true, nullable = false, length = 12)
    private String uid = null;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ENVIRONMENT_ID")
    private Environment environment;

    @Column(name = "NAME", nullable = false, length = 100)
    private String name = "";

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "USER_GROUP_USER",
            joinColumns = @JoinColumn(name = "USER_GROUP_ID"),
            inverseJoinColumns = @JoinColumn(name = "USER_ID"))
    private Set<User> users = new HashSet<User>();

    public UserGroup() {
        setUid(UidGen.getUid());
    }

    public UserGroup(Environment environment, String name) {
        this();
        setEnvironment(environment);
        setName(name);
    }

    @Override
    public String toString() {
        return "UserGroup: " + getName();
    }

    @Transient
    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * The members are never listed; the detailed form adds the environment.
     */
    @Transient
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("name", getName());
        if (detailed) {
            // The detailed form needs an environment to be set; the plain form,
            // getJSONObject(false), reads only the uid and name.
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
        Element element = document.createElement("UserGroup");
        element.setAttribute("uid", getUid());
        element.appendChild(APIUtils.getElement(document, "Name", getName()));
        if (detailed) {
            // As in the JSON form, detailed output calls into the environment, while
            // getElement(document, false) gives just the uid attribute and the Name child.
            element.appendChild(getEnvironment().getIdentityElement(document));
        }
        return element;
    }

    @Transient
    public Element getIdentityElement(Document document) {
        return APIUtils.getIdentityElement(document, "UserGroup", this);
    }

    public boolean equals(Object o) {
        // Because getUid fills a missing uid, comparing a group that has none gives it a new uid
        // first, which never matches another group's.
        return (this == o) || (o instanceof UserGroup && getUid().equalsIgnoreCase(((UserGroup) o).getUid()));
    }

    @Override
    public int hashCode() {
        // Upper-casing keeps the hash in line with equalsIgnoreCase: "ab12" and "AB12" are equal
        // and hash to the same value.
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
        // Null is ignored, so setUid(null) keeps the current uid. setEnvironment, setName and
        // setUsers treat null the same way.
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name != null) {
            this.name = name;
        }
    }

    /**
     * The members; adding to or removing from this set changes the membership when the group is
     * managed.
     */
    public Set<User> getUsers() {
        return users;
    }

    public void setUsers(Set<User> users) {
        // The given set becomes the membership itself; later changes to it change the group's
        // members.
        if (users != null) {
            this.users = users;
        }
    }
}
