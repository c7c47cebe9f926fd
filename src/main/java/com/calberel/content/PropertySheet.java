package com.calberel.content;

import com.calberel.kiwi.AuditableObject;
import com.calberel.kiwi.AuditableUtils;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;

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

import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.jboss.seam.annotations.Name;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named sheet of properties in a PropertySheetGroup. The value is properties-file text, such as
 * "a=1\nb=2". Identity, equality, hashing and ordering use the uid, compared ignoring case.
 */
@Entity
@Table(name = "PROPERTY_SHEET")
@Name("propertySheet")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class PropertySheet implements AuditableObject, Comparable {

    private static final Logger log = Logger.getLogger(PropertySheet.class);

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    @Column(name = "UID", unique = true, nullable = false, length = 12)
    private String uid = null;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ENVIRONMENT_ID")
    private Environment environment;

    /**
     * The owning side of PropertySheetGroup.propertySheets, so the foreign key lives here.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "PROPERTY_SHEET_GROUP_ID")
    private PropertySheetGroup propertySheetGroup;

    @Column(name = "NAME", nullable = false, length = 100)
    private String name = "";

    @Column(name = "PROPERTIES_TEXT", nullable = false, length = 10000)
    private String value = "";

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "CREATED_USER_ID")
    private User createdBy = null;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "MODIFIED_USER_ID")
    private User modifiedBy = null;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATED", nullable = false)
    private Date created = null;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "MODIFIED", nullable = false)
    private Date modified = null;

    /**
     * No-arg constructor for JPA.
     */
    protected PropertySheet() {
        super();
    }

    /**
     * Takes the environment from the group and adds this sheet to the group's set, so the
     * group's cascade saves it.
     */
    public PropertySheet(PropertySheetGroup propertySheetGroup) {
        this();
        setPropertySheetGroup(propertySheetGroup);
        if (propertySheetGroup != null) {
            propertySheetGroup.getPropertySheets().add(this);
        }
    }

    /**
     * A null name or value is stored as "".
     */
    public PropertySheet(PropertySheetGroup propertySheetGroup, String name, String value) {
        this(propertySheetGroup);
        setName(name);
        setValue(value);
    }

    /**
     * Loads the value's entries into the given properties, replacing entries with the same key
     * there. The text is read as a properties file, so backslash escapes apply.
     */
    public void load(Properties properties) {
        try {
            properties.load(new StringReader(getValue()));
        } catch (IOException e) {
            // a StringReader does not fail; logged in case it ever does
            log.error("Unable to load property sheet " + getUid(), e);
        }
    }

    @Override
    public String toString() {
        return "PropertySheet: " + getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof PropertySheet)) {
            return false;
        } else {
            return getUid().equalsIgnoreCase(((PropertySheet) o).getUid());
        }
    }

    /**
     * Orders by uid ignoring case, consistent with equals. A non-PropertySheet argument throws
     * ClassCastException.
     */
    public int compareTo(Object o) throws ClassCastException {
        if (this == o) {
            return 0;
        } else if (equals(o)) {
            return 0;
        } else {
            return getUid().compareToIgnoreCase(((PropertySheet) o).getUid());
        }
    }

    /**
     * Changing the uid while the sheet is in a hashed set would strand it there; populate() takes
     * care of that for the group's own set.
     */
    @Override
    public int hashCode() {
        return getUid().toUpperCase().hashCode();
    }

    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * The group appears by identity only, since the group's own output lists its sheets.
     */
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("name", getName());
        obj.put("value", getValue());
        if (detailed) {
            obj.put("propertySheetGroup", getPropertySheetGroup().getIdentityJSONObject());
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

    public JSONObject getIdentityJSONObject() throws JSONException {
        return APIUtils.getIdentityJSONObject(this);
    }

    public Element getElement(Document document) {
        return getElement(document, true);
    }

    /**
     * The uid attribute and the Name and Value children are what populate() reads back when
     * definitions are exported and imported again.
     */
    public Element getElement(Document document, boolean detailed) {
        Element element = document.createElement("PropertySheet");
        element.setAttribute("uid", getUid());
        element.appendChild(APIUtils.getElement(document, "Name", getName()));
        element.appendChild(APIUtils.getElement(document, "Value", getValue()));
        if (detailed) {
            element.appendChild(getEnvironment().getIdentityElement(document));
            if (getCreatedBy() != null) {
                element.appendChild(getCreatedBy().getIdentityElement(document, "CreatedBy"));
            }
            if (getModifiedBy() != null) {
                element.appendChild(getModifiedBy().getIdentityElement(document, "ModifiedBy"));
            }
            if (getCreated() != null) {
                element.setAttribute("created", getCreated().toString());
            }
            if (getModified() != null) {
                element.setAttribute("modified", getModified().toString());
            }
        }
        return element;
    }

    public Element getIdentityElement(Document document) {
        return getIdentityElement(document, "PropertySheet");
    }

    public Element getIdentityElement(Document document, String name) {
        return APIUtils.getIdentityElement(document, name, this);
    }

    /**
     * Copies the uid attribute and the Name and Value children that are present; absent ones keep
     * their values. When the uid changes while the sheet is in its group's set, the sheet is taken
     * out and put back so the set finds it under the new hash.
     */
    public void populate(org.dom4j.Element element) {
        String newUid = element.attributeValue("uid");
        if (newUid != null && !newUid.equals(getUid())) {
            boolean inGroup = getPropertySheetGroup() != null && getPropertySheetGroup().getPropertySheets().remove(this);
            setUid(newUid);
            if (inGroup) {
                getPropertySheetGroup().getPropertySheets().add(this);
            }
        }
        if (element.elementText("Name") != null) {
            setName(element.elementText("Name"));
        }
        if (element.elementText("Value") != null) {
            setValue(element.elementText("Value"));
        }
    }

    @PrePersist
    public void onCreate() {
        // Fills the non-null UID column before the insert, then the audit columns.
        getUid();
        AuditableUtils.onCreate(this);
    }

    @PreUpdate
    public void onModify() {
        AuditableUtils.onModify(this);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        if (id != null) {
            this.id = id;
        }
    }

    public String getUid() {
        // A missing uid is filled on first read.
        if (uid == null) {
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
        if (environment != null) {
            this.environment = environment;
        }
    }

    public PropertySheetGroup getPropertySheetGroup() {
        return propertySheetGroup;
    }

    /**
     * Also takes the environment from the group. Null changes nothing.
     */
    public void setPropertySheetGroup(PropertySheetGroup propertySheetGroup) {
        if (propertySheetGroup != null) {
            this.propertySheetGroup = propertySheetGroup;
            setEnvironment(propertySheetGroup.getEnvironment());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null is stored as "" to satisfy the non-null column.
        if (name == null) {
            name = "";
        }
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        if (value == null) {
            value = "";
        }
        this.value = value;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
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
