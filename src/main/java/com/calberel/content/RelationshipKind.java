/*
 * A persisted, second-level-cached entity for one named kind of a relationship definition, giving
 * a name and an optional category for each of sides A and B. Identity rests only on the uid, which
 * is generated the first time it is read if none is set; equals, compareTo and hashCode all
 * compare it without regard to case. The public constructors copy the environment from the
 * definition and then register the new kind with the definition. Two transient side views are
 * built with every instance. Persist and update hooks hand the audit fields to AuditableUtils.
 */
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

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.jboss.seam.annotations.Name;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Entity
@Table(name = "RELATIONSHIP_KIND")
@Name("relationshipKind")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class RelationshipKind implements AuditableObject, Comparable {

    /**
     * Database key assigned by the persistence provider; identity checks ignore it.
     */
    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    // Be careful with hashCode() and equals()
    // Use the uid as basis only!
    @Column(name = "UID", unique = true, nullable = false, length = 12)
    private String uid = null;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ENVIRONMENT_ID")
    private Environment environment;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "DEFINITION_ID")
    private RelationshipDefinition definition;
    
    @Column(name = "DEFAULT_KIND", nullable = false)
    private boolean defaultKind = false;

    /**
     * Not stored. The initializer runs on every construction, including the no-arg one used by
     * persistence, so each instance always has both side views.
     */
    @Transient
    private RelationshipKindSide sideB = new RelationshipKindSide(SideLabel.B, this);

    /**
     * Setters turn null into "", so names and categories are never null once set through them,
     * matching the non-null columns.
     */
    @Column(name = "NAME_A", nullable = false, length = 100)
    private String nameA = "";

    @Column(name = "CATEGORY_A", nullable = false, length = 100)
    private String categoryA = "";

    @Transient
    private RelationshipKindSide sideA = new RelationshipKindSide(SideLabel.A, this);

    @Column(name = "NAME_B", nullable = false, length = 100)
    private String nameB = "";

    @Column(name = "CATEGORY_B", nullable = false, length = 100)
    private String categoryB = "";
    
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

    @SuppressWarnings("unused")
	protected RelationshipKind() {
    }

    /**
     * Uses the same name for both sides; the null categories become "" through the setters, and
     * the kind is not the default.
     */
    public RelationshipKind(RelationshipDefinition definition, String nameA) {
        this(definition, nameA, null, nameA, null, false);
    }
    
    /**
     * definition.add(this) comes last so the kind is fully populated when the definition receives
     * it.
     */
    public RelationshipKind(RelationshipDefinition definition, String nameA, String categoryA, String nameB, String categoryB, boolean defaultKind) {
        this();
        setEnvironment(definition.getEnvironment());
        setDefinition(definition);
        setNameA(nameA);
        setCategoryA(categoryA);
        setNameB(nameB);
        setCategoryB(categoryB);
        setDefaultKind(defaultKind);
        definition.add(this);
    }

    /**
     * For example, names Owner and Owned with categories Legal and Asset give "RelationshipKind:
     * Owner (Legal) / Owned (Asset)"; with empty categories the result is "RelationshipKind: Owner
     * / Owned".
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("RelationshipKind: ");
        buf.append(getNameA()).append(" ");
        if (!getCategoryA().isEmpty()) {
            buf.append("(").append(getCategoryA()).append(") ");
        }
        buf.append("/ ");
        buf.append(getNameB());
        if (!getCategoryB().isEmpty()) {
            buf.append(" (").append(getCategoryB()).append(")");
        }
        return buf.toString();
    }

    /**
     * Because getUid generates a uid when none is set, comparing an instance that has no uid gives
     * it one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RelationshipKind)) return false;
        final RelationshipKind relationshipKind = (RelationshipKind) o;
        return getUid().equalsIgnoreCase(relationshipKind.getUid());
    }

    
    /**
     * Sorts by uid, ignoring case, and agrees with equals. An argument that is not a
     * RelationshipKind fails the cast with ClassCastException.
     */
    public int compareTo(Object o) throws ClassCastException {
        if (this == o) return 0;
        if (equals(o)) return 0;
        RelationshipKind relationshipKind = (RelationshipKind) o;
        return getUid().compareToIgnoreCase(relationshipKind.getUid());
    }

  
    /**
     * Upper-casing makes uids that differ only in case hash alike, as case-insensitive equals
     * requires.
     */
    public int hashCode() {
        return getUid().toUpperCase().hashCode();
    }

    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * Both sides are always written in full. The detailed form adds the environment, both users as
     * identity objects, and the two timestamps.
     */
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("defaultKind", isDefaultKind());
        obj.put("definition", getDefinition().getIdentityJSONObject());
        obj.put("nameA", getNameA());
        obj.put("categoryA", getCategoryA());
        obj.put("nameB", getNameB());
        obj.put("categoryB", getCategoryB());
        obj.put("categoryApplicable", isCategoryApplicable());
        obj.put("sideA", getSideA().getJSONObject());
        obj.put("sideB", getSideB().getJSONObject());
        if (detailed) {
            obj.put("environment", getEnvironment().getIdentityJSONObject());
            obj.put("createdBy", getCreatedBy().getIdentityJSONObject());
            obj.put("modifiedBy", getModifiedBy().getIdentityJSONObject());
            obj.put("created", getCreated());
            obj.put("modified", getModified());
        }
        return obj;
    }

    public JSONObject getIdentityJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("nameA", getNameA());
        obj.put("categoryA", getCategoryA());
        obj.put("nameB", getNameB());
        obj.put("categoryB", getCategoryB());
        return obj;
    }

    public Element getElement(Document document) {
        return getElement(document, true);
    }

    /**
     * The uid, the default flag and categoryApplicable go in as attributes. The sides become SideA
     * and SideB children, and the detailed form adds environment, users and timestamps.
     */
    public Element getElement(Document document, boolean detailed) {
        Element element = document.createElement("RelationshipKind");
        element.setAttribute("uid", getUid());
        element.setAttribute("defaultKind", "" + isDefaultKind());
        element.appendChild(getDefinition().getIdentityElement(document));
        element.appendChild(APIUtils.getElement(document, "NameA", getNameA()));
        element.appendChild(APIUtils.getElement(document, "CategoryA", getCategoryA()));
        element.appendChild(APIUtils.getElement(document, "NameB", getNameB()));
        element.appendChild(APIUtils.getElement(document, "CategoryB", getCategoryB()));
        element.setAttribute("categoryApplicable", "" + isCategoryApplicable());
        element.appendChild(getSideA().getElement(document, "SideA"));
        element.appendChild(getSideB().getElement(document, "SideB"));
        if (detailed) {
            element.appendChild(getEnvironment().getIdentityElement(document));
            element.appendChild(getCreatedBy().getIdentityElement(document, "CreatedBy"));
            element.appendChild(getModifiedBy().getIdentityElement(document, "ModifiedBy"));
            element.setAttribute("created", getCreated().toString());
            element.setAttribute("modified", getModified().toString());
        }
        return element;
    }

    public Element getIdentityElement(Document document) {
        Element element = document.createElement("RelationshipKind");
        element.setAttribute("uid", getUid());
        element.appendChild(APIUtils.getElement(document, "NameA", getNameA()));
        element.appendChild(APIUtils.getElement(document, "CategoryA", getCategoryA()));
        element.appendChild(APIUtils.getElement(document, "NameB", getNameB()));
        element.appendChild(APIUtils.getElement(document, "CategoryB", getCategoryB()));
        return element;
    }

    /**
     * NameA is also copied into NameB, and CategoryA into CategoryB, as defaults that a later
     * NameB or CategoryB overrides. The B tags must be read after the A tags for this to work. For
     * example, a single <NameA>Peer</NameA> sets both names to "Peer". Absent tags keep current
     * values.
     */
    public void populate(org.dom4j.Element element) {
        if (element.attributeValue("uid") != null) {
            setUid(element.attributeValue("uid"));
        }
        if (element.attributeValue("defaultKind") != null) {
            setDefaultKind(Boolean.valueOf(element.attributeValue("defaultKind")));
        }
        if (element.elementText("NameA") != null) {
            setNameA(element.elementText("NameA"));
            setNameB(getNameA()); // default value
        }
        if (element.elementText("CategoryA") != null) {
            setCategoryA(element.elementText("CategoryA"));
            setCategoryB(getCategoryA()); // default value
        }
        if (element.elementText("NameB") != null) {
            setNameB(element.elementText("NameB"));
        }
        if (element.elementText("CategoryB") != null) {
            setCategoryB(element.elementText("CategoryB"));
        }
    }
    
    /**
     * Comparison ignores case, and a null name matches neither side because equalsIgnoreCase(null)
     * is false.
     */
    public boolean matchesAnyName(String name) {
        return getNameA().equalsIgnoreCase(name) || getNameB().equalsIgnoreCase(name);
    }
    
    /**
     * Runs before the first insert; AuditableUtils sets the creation audit fields.
     */
    @PrePersist
    public void onCreate() {
        AuditableUtils.onCreate(this);
    }

    /**
     * Runs before each update so the modification audit fields are refreshed.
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
     * Lazily assigns a uid from UidGen on first read, so equals and hashCode always have a key.
     */
    public String getUid() {
        if (uid == null) {
            setUid(UidGen.getUid());
        }
        return uid;
    }

    /**
     * Null is ignored, so a uid can be replaced but never cleared.
     */
    public void setUid(String uid) {
        if (uid != null) {
            this.uid = uid;
        }
    }

    public Environment getEnvironment() {
    	return environment;
    }

    /**
     * Like the other reference and date setters here, this ignores null and keeps the previous
     * value.
     */
    public void setEnvironment(Environment environment) {
        if (environment != null) {
        	this.environment = environment;
        }
    }

    public RelationshipDefinition getDefinition() {
    	return definition;
    }

    public void setDefinition(RelationshipDefinition definition) {
        if (definition != null) {
        	this.definition = definition;
        }
    }
    
    public boolean isDefaultKind() {
        return this.defaultKind;
    }

    public void setDefaultKind(boolean defaultKind) {
    	this.defaultKind = defaultKind;
    }
    
    /**
     * Label A gives sideA; any other label gives sideB.
     */
    public RelationshipKindSide getSide(SideLabel sideLabel) {
        switch (sideLabel) {
            case A:
                return sideA;
            default:
                return sideB;
        }
    }
    
    /**
     * Compares case-sensitively against each side's name, checking sideA first, so sideA wins when
     * both sides share a name. Returns null when neither side matches.
     */
    public RelationshipKindSide getSide(String name) {
        if (name.equals(sideA.getName())) {
            return sideA;
        } else if (name.equals(sideB.getName())) {
            return sideB;
        }
        return null;
    }
    
    /**
     * True when either category holds any non-whitespace text, since StringUtils.isBlank treats
     * null, empty and whitespace-only strings as blank.
     */
    public boolean isCategoryApplicable() {
        return (!StringUtils.isBlank(getCategoryA()) || !StringUtils.isBlank(getCategoryB()));
    }

    public RelationshipKindSide getSideA() {
        return sideA;
    }
    
    public String getNameA() {
        return nameA;
    }

    public void setNameA(String nameA) {
        if (nameA == null) { nameA = ""; }
        this.nameA = nameA;
    }
    
    public String getCategoryA() {
        return categoryA;
    }
    
    public void setCategoryA(String categoryA) {
        if (categoryA == null) categoryA = "";
        this.categoryA = categoryA;
    }

    public RelationshipKindSide getSideB() {
        return sideB;
    }
    
    public String getCategoryB() {
        return categoryB;
    }
    
    public void setCategoryB(String categoryB) {
        if (categoryB == null) { categoryB = ""; }
        this.categoryB = categoryB;
    }

    public String getNameB() {
        return nameB;
    }

    public void setNameB(String nameB) {
        if (nameB == null) { nameB = ""; }
        this.nameB = nameB;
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
