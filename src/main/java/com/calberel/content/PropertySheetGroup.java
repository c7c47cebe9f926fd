/*
 * Persists a named group of PropertySheet children that belongs to an environment and carries
 * created and modified audit fields. Sheets are found by case-insensitive name, and add(name,
 * text) updates a matching sheet or creates a new one. getProperties stacks the caller's
 * Properties, the default sheet and one named sheet into a chain of java.util.Properties defaults.
 * Identity is the uid, which is generated on first read and compared case-insensitively by equals,
 * compareTo and hashCode. The group can be written to JSON or DOM, read back from a dom4j element,
 * and has its audit hooks run before insert and update.
 */
package com.calberel.content;

import com.calberel.kiwi.AuditableObject;
import com.calberel.kiwi.AuditableUtils;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;

import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.jboss.seam.annotations.Name;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Entity
@Table(name = "PROPERTY_SHEET_GROUP")
@Name("propertySheetGroup")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class PropertySheetGroup implements AuditableObject, Comparable {

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    /**
     * Stays null until getUid or setUid fills it, so a group built in memory has no identity until
     * first asked.
     */
    @Column(name = "UID", unique = true, nullable = false, length = 12)
    private String uid = null;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ENVIRONMENT_ID")
    private Environment environment;

    /**
     * Never null because setDefaultName maps null to the empty string; empty is read as "default"
     * by getResolvedDefaultName.
     */
    @Column(name = "DEFAULT_NAME", nullable = false, length = 100)
    private String defaultName = "";

    /**
     * Cascade ALL saves and removes sheets along with the group; set membership follows
     * PropertySheet's own equals and hashCode, not sheet names.
     */
    @OneToMany(mappedBy = "propertySheetGroup", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
    private Set<PropertySheet> propertySheets = new HashSet<PropertySheet>();

    /**
     * Marked non-optional, so createdBy and modifiedBy must be set by the time the row is written.
     */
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
     * No-argument constructor for JPA; it leaves environment and the audit fields null.
     */
    protected PropertySheetGroup() {
        super();
    }

    /**
     * setEnvironment ignores null, so passing null leaves the environment unset.
     */
    public PropertySheetGroup(Environment environment) {
        this();
        setEnvironment(environment);
    }

    public PropertySheetGroup(Environment environment, String defaultName) {
        this(environment);
        setDefaultName(defaultName);
    }

    /**
     * The default name is set before add(text), so the text lands in that sheet; for example, a
     * defaultName of "" stores the text in a sheet named "default".
     */
    public PropertySheetGroup(Environment environment, String defaultName, String text) {
        this(environment, defaultName);
        add(text);
    }

    /**
     * Adds the sheet without checking its name, unlike add(name, text), so two sheets may share a
     * name.
     */
    public void add(PropertySheet propertySheet) {
        getPropertySheets().add(propertySheet);
    }

    public void add(String text) {
        add(getResolvedDefaultName(), text);
    }

    /**
     * Matching ignores case, so add("Prod", x) while a sheet "prod" exists replaces that sheet's
     * value. A null name matches nothing and so creates a new sheet.
     */
    public void add(String name, String text) {
        PropertySheet propertySheet = getPropertySheetByName(name);
        if (propertySheet != null) {
            propertySheet.setValue(text);
        } else {
            add(new PropertySheet(this, name, text));
        }
    }

    @Override
    public String toString() {
        return "PropertySheetGroup";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PropertySheetGroup)) return false;
        final PropertySheetGroup propertySheetGroup = (PropertySheetGroup) o;
        // getUid generates a uid on demand, so comparing two new groups gives each a uid and
        // returns false.
        return getUid().equalsIgnoreCase(propertySheetGroup.getUid());
    }

    /**
     * Anything that is not a PropertySheetGroup fails equals and then the cast, which throws
     * ClassCastException. Ordering is by uid, ignoring case.
     */
    public int compareTo(Object o) throws ClassCastException {
        if (this == o) return 0;
        if (equals(o)) {
            return 0;
        } else {
            PropertySheetGroup propertySheetGroup = (PropertySheetGroup) o;
            return getUid().compareToIgnoreCase(propertySheetGroup.getUid());
        }
    }

    @Override
    public int hashCode() {
        // Upper-casing the uid keeps hashCode in step with equals, which ignores case.
        return getUid().toUpperCase().hashCode();
    }

    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * In detailed mode this dereferences the environment, both users and both dates, so they must
     * be set, as they are on a saved group.
     */
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("defaultName", getDefaultName());
        if (detailed) {
            JSONArray propertySheetsJSONArray = new JSONArray();
            for (PropertySheet propertySheet : getPropertySheets()) {
                propertySheetsJSONArray.put(propertySheet.getJSONObject());
            }
            obj.put("propertySheets", propertySheetsJSONArray);
            obj.put("environment", getEnvironment().getIdentityJSONObject());
            obj.put("createdBy", getCreatedBy().getIdentityJSONObject());
            obj.put("modifiedBy", getModifiedBy().getIdentityJSONObject());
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
     * Mirrors getJSONObject(detailed): the uid is an attribute, and in detailed mode the dates are
     * written with Date.toString.
     */
    public Element getElement(Document document, boolean detailed) {
        Element element = document.createElement("PropertySheetGroup");
        element.setAttribute("uid", getUid());
        element.appendChild(APIUtils.getElement(document, "DefaultName", getDefaultName()));
        if (detailed) {
            Element propertySheetsElement = document.createElement("PropertySheets");
            for (PropertySheet propertySheet : getPropertySheets()) {
                propertySheetsElement.appendChild(propertySheet.getElement(document));
            }
            element.appendChild(propertySheetsElement);
            element.appendChild(getEnvironment().getIdentityElement(document));
            element.appendChild(getCreatedBy().getIdentityElement(document, "CreatedBy"));
            element.appendChild(getModifiedBy().getIdentityElement(document, "ModifiedBy"));
            element.setAttribute("created", getCreated().toString());
            element.setAttribute("modified", getModified().toString());
        }
        return element;
    }

    public Element getIdentityElement(Document document) {
        return APIUtils.getIdentityElement(document, this);
    }

    /**
     * Only values present in the element overwrite fields; the environment and sheets are not read
     * here.
     */
    public void populate(org.dom4j.Element element) {
        if (element.attributeValue("uid") != null) {
            setUid(element.attributeValue("uid"));
        }
        if (element.elementText("DefaultName") != null) {
            setDefaultName(element.elementText("DefaultName"));
        }
    }

    public Properties getProperties() {
        return getProperties(null);
    }

    public Properties getProperties(Properties parentProperties) {
        return getProperties(parentProperties, null);
    }

    /**
     * Each layer wraps the one before as its defaults. For example, with parent a=1, default sheet
     * a=2 and b=2, and sheet "prod" b=3, getProperty("a") gives 2 and getProperty("b") gives 3. If
     * neither sheet is found, the argument is returned as it came in, even null. Only getProperty
     * and similar reads follow the defaults chain; get does not.
     */
    public Properties getProperties(Properties properties, String name) {
        // load default properties
        String defaultName = getResolvedDefaultName();
        PropertySheet defaultPropertySheet = getPropertySheetByName(defaultName);
        if (defaultPropertySheet != null) {
            properties = new Properties(properties);
            defaultPropertySheet.load(properties);
        }

        // load properties
        if (!defaultName.equals(name)) {
            PropertySheet propertySheet = getPropertySheetByName(name);
            if (propertySheet != null) {
                properties = new Properties(properties);
                propertySheet.load(properties);
            }
        }

        return properties;
    }

    /**
     * Has no inheritance: only the one sheet is loaded, and an unknown or null name gives an empty
     * Properties.
     */
    public Properties getLocalProperties(String name) {
        Properties properties = new Properties();
        PropertySheet propertySheet = getPropertySheetByName(name);
        if (propertySheet != null) {
            propertySheet.load(properties);
        }
        return properties;
    }

    public PropertySheet getDefaultPropertySheet() {
        return getPropertySheetByName(getResolvedDefaultName());
    }

    /**
     * A null uid matches nothing, so the result is null.
     */
    public PropertySheet getPropertySheetByUid(String uid) {
        for (PropertySheet propertySheet : getPropertySheets()) {
            if (propertySheet.getUid().equalsIgnoreCase(uid)) {
                return propertySheet;
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first sheet whose name matches, ignoring case.
     */
    public PropertySheet getPropertySheetByName(String name) {
        if (name != null) {
            for (PropertySheet propertySheet : getPropertySheets()) {
                if (propertySheet.getName().equalsIgnoreCase(name)) {
                    return propertySheet;
                }
            }
        }
        return null;
    }

    /**
     * JPA calls this before insert; it hands this group to AuditableUtils as an AuditableObject.
     */
    @PrePersist
    public void onCreate() {
        AuditableUtils.onCreate(this);
    }

    /**
     * JPA calls this before each update of a managed group.
     */
    @PreUpdate
    public void onModify() {
        AuditableUtils.onModify(this);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The first call fixes the group's identity, so call it before the group goes into a hashed
     * collection.
     */
    public String getUid() {
        if (uid == null) {
            setUid(UidGen.getUid());
        }
        return uid;
    }

    /**
     * Null is ignored, so a uid cannot be cleared once set.
     */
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

    public String getDefaultName() {
        return defaultName;
    }

    /**
     * Only an empty name is replaced; for example, "" becomes "default", while " " stays as it is.
     */
    public String getResolvedDefaultName() {
        String defaultName = getDefaultName();
        if (defaultName.length() == 0) defaultName = "default";
        return defaultName;
    }

    public void setDefaultName(String defaultName) {
        if (defaultName == null) defaultName = "";
        this.defaultName = defaultName;
    }

    public Set<PropertySheet> getPropertySheets() {
        return propertySheets;
    }

    public void setPropertySheets(Set<PropertySheet> propertySheets) {
        // Null becomes an empty set, so loops over getPropertySheets never see null.
        if (propertySheets == null) propertySheets = new HashSet<PropertySheet>();
        this.propertySheets = propertySheets;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    /**
     * Like the other setters here, null is ignored, so an existing user cannot be cleared.
     */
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

    /**
     * Null is ignored, keeping whatever timestamp was already set.
     */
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
