package com.calberel.content;

import com.calberel.kiwi.AuditableObject;
import com.calberel.kiwi.AuditableUtils;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;

import java.util.Date;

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
 * A size an image is kept in, such as "thumb" or "original". The key names the directory its
 * files are stored under. Images are scaled to fit inside width x height when both are set. One
 * type per environment should be flagged default and one original. Identity, equality, hashing and
 * ordering use the uid, compared ignoring case.
 */
@Entity
@Table(name = "IMAGE_TYPE")
@Name("imageType")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class ImageType implements AuditableObject, Comparable {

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
     * KEY is reserved in SQL, hence the column name.
     */
    @Column(name = "IMAGE_KEY", nullable = false, length = 50)
    private String key = "";

    @Column(name = "NAME", nullable = false, length = 100)
    private String name = "";

    @Column(name = "WIDTH", nullable = false)
    private int width = 0;

    @Column(name = "HEIGHT", nullable = false)
    private int height = 0;

    /**
     * Named bDefault because HQL queries use that property name ("default" is a keyword). The
     * column avoids the reserved word DEFAULT.
     */
    @Column(name = "IS_DEFAULT", nullable = false)
    private boolean bDefault = false;

    @Column(name = "ORIGINAL", nullable = false)
    private boolean original = false;

    /**
     * Mime type such as "image/jpeg" that uploads are stored as when forcedMimeType is set.
     */
    @Column(name = "DEFAULT_MIME_TYPE", nullable = false, length = 100)
    private String defaultMimeType = "";

    @Column(name = "FORCED_MIME_TYPE", nullable = false)
    private boolean forcedMimeType = false;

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
    public ImageType() {
        super();
    }

    public ImageType(Environment environment) {
        this();
        setEnvironment(environment);
    }

    /**
     * All texts come from a form and may be null, which keeps the field's default. Width and
     * height are whole numbers; default and original are "true" or not.
     */
    public ImageType(Environment environment, String key, String name, String width, String height, String bDefault, String original) {
        this(environment);
        setKey(key);
        setName(name);
        setWidth(width);
        setHeight(height);
        setDefault(bDefault);
        setOriginal(original);
    }

    @Override
    public String toString() {
        return "ImageType: " + getKey();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ImageType)) {
            return false;
        } else {
            return getUid().equalsIgnoreCase(((ImageType) o).getUid());
        }
    }

    /**
     * Orders by uid ignoring case, consistent with equals. A non-ImageType argument throws
     * ClassCastException.
     */
    public int compareTo(Object o) throws ClassCastException {
        if (this == o) {
            return 0;
        } else if (equals(o)) {
            return 0;
        } else {
            return getUid().compareToIgnoreCase(((ImageType) o).getUid());
        }
    }

    @Override
    public int hashCode() {
        return getUid().toUpperCase().hashCode();
    }

    @Transient
    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    @Transient
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("key", getKey());
        obj.put("name", getName());
        obj.put("width", getWidth());
        obj.put("height", getHeight());
        obj.put("default", isDefault());
        obj.put("original", isOriginal());
        obj.put("defaultMimeType", getDefaultMimeType());
        obj.put("forcedMimeType", isForcedMimeType());
        if (detailed) {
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
        return APIUtils.getIdentityJSONObject(this);
    }

    @Transient
    public Element getElement(Document document) {
        return getElement(document, true);
    }

    /**
     * The children written here are the ones populate() reads back.
     */
    @Transient
    public Element getElement(Document document, boolean detailed) {
        Element element = document.createElement("ImageType");
        element.setAttribute("uid", getUid());
        element.appendChild(APIUtils.getElement(document, "Key", getKey()));
        element.appendChild(APIUtils.getElement(document, "Name", getName()));
        element.appendChild(APIUtils.getElement(document, "Width", "" + getWidth()));
        element.appendChild(APIUtils.getElement(document, "Height", "" + getHeight()));
        element.appendChild(APIUtils.getElement(document, "Default", isDefault() ? "true" : "false"));
        element.appendChild(APIUtils.getElement(document, "Original", isOriginal() ? "true" : "false"));
        element.appendChild(APIUtils.getElement(document, "DefaultMimeType", getDefaultMimeType()));
        element.appendChild(APIUtils.getElement(document, "ForcedMimeType", isForcedMimeType() ? "true" : "false"));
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

    @Transient
    public Element getIdentityElement(Document document) {
        return getIdentityElement(document, "ImageType");
    }

    @Transient
    public Element getIdentityElement(Document document, String name) {
        return APIUtils.getIdentityElement(document, name, this);
    }

    /**
     * Copies the uid attribute and the children Key, Name, Width, Height, Default, Original,
     * DefaultMimeType and ForcedMimeType that are present; absent ones keep their values. Flags
     * are true only for "true" ignoring case, and a width or height that is not a whole number is
     * ignored. Replacing the uid changes equality and hash code.
     */
    public void populate(org.dom4j.Element element) {
        if (element.attributeValue("uid") != null) {
            setUid(element.attributeValue("uid"));
        }
        if (element.elementText("Key") != null) {
            setKey(element.elementText("Key"));
        }
        if (element.elementText("Name") != null) {
            setName(element.elementText("Name"));
        }
        if (element.elementText("Width") != null) {
            setWidth(element.elementText("Width"));
        }
        if (element.elementText("Height") != null) {
            setHeight(element.elementText("Height"));
        }
        if (element.elementText("Default") != null) {
            setDefault(element.elementText("Default"));
        }
        if (element.elementText("Original") != null) {
            setOriginal(element.elementText("Original"));
        }
        if (element.elementText("DefaultMimeType") != null) {
            setDefaultMimeType(element.elementText("DefaultMimeType"));
        }
        if (element.elementText("ForcedMimeType") != null) {
            setForcedMimeType(element.elementText("ForcedMimeType"));
        }
    }

    /**
     * True when both width and height are above 0, so images of this type are scaled to fit the
     * box. Otherwise images keep their size.
     */
    @Transient
    public boolean isSized() {
        return getWidth() > 0 && getHeight() > 0;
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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        // Null is stored as "" to satisfy the non-null column, as in the other text setters.
        if (key == null) {
            key = "";
        }
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name == null) {
            name = "";
        }
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * The trimmed text must be a whole number; null or any other text leaves the width unchanged.
     */
    public void setWidth(String width) {
        Integer value = parseInt(width);
        if (value != null) {
            setWidth(value);
        }
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Same parsing as setWidth(String).
     */
    public void setHeight(String height) {
        Integer value = parseInt(height);
        if (value != null) {
            setHeight(value);
        }
    }

    private static Integer parseInt(String text) {
        if (text != null) {
            try {
                return Integer.valueOf(text.trim());
            } catch (NumberFormatException e) {
                // not a number: ignored
            }
        }
        return null;
    }

    public boolean isDefault() {
        return bDefault;
    }

    public void setDefault(boolean bDefault) {
        this.bDefault = bDefault;
    }

    /**
     * Parsed with Boolean.valueOf, so "true" in any case gives true and other text false. Null
     * leaves the flag unchanged. The same applies to the other String flag setters.
     */
    public void setDefault(String bDefault) {
        if (bDefault != null) {
            this.bDefault = Boolean.valueOf(bDefault);
        }
    }

    public boolean isOriginal() {
        return original;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }

    public void setOriginal(String original) {
        if (original != null) {
            this.original = Boolean.valueOf(original);
        }
    }

    public String getDefaultMimeType() {
        return defaultMimeType;
    }

    public void setDefaultMimeType(String defaultMimeType) {
        if (defaultMimeType == null) {
            defaultMimeType = "";
        }
        this.defaultMimeType = defaultMimeType;
    }

    public boolean isForcedMimeType() {
        return forcedMimeType;
    }

    public void setForcedMimeType(boolean forcedMimeType) {
        this.forcedMimeType = forcedMimeType;
    }

    public void setForcedMimeType(String forcedMimeType) {
        if (forcedMimeType != null) {
            this.forcedMimeType = Boolean.valueOf(forcedMimeType);
        }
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
