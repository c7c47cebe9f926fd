/*
 * Persists one kind of content defined inside an environment: its content type, names, lookup
 * data, extension, converter and script settings, an optional property sheet group, and audit
 * users and times. Relationship definitions are held in two cascaded collections, one for each
 * end. The lookup methods scan these collections in a linear search and return the first match by
 * type, path, target definition, uid or name. Identity rests on the uid, which is assigned lazily
 * on first read and compared without regard to case by equals, compareTo and hashCode. The object
 * writes itself to JSON or DOM XML in identity, summary or detailed form, and populate reads back
 * a dom4j element that uses the same element names.
 */
package com.calberel.content;

import com.calberel.kiwi.AuditableObject;
import com.calberel.kiwi.AuditableUtils;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.sheet.Choices;
import com.calberel.utils.Norm;
import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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

/**
 * Mapped to CONTENT_DEFINITION and registered with Seam under "contentDefinition"; because
 * Comparable is used raw, compareTo takes Object and casts it itself.
 */
@Entity
@Table(name = "CONTENT_DEFINITION")
@Name("contentDefinition")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class ContentDefinition implements AuditableObject, Comparable {

    /**
     * Set by the persistence provider and null until first insert, so equality and hashing use the
     * uid instead of this value.
     */
    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    /**
     * Unique, at most 12 characters, and starts null; the first getUid call fills it, so a new
     * object has a uid before it is saved.
     */
    @Column(name = "UID", unique = true, nullable = false, length = 12)
    private String uid = null;

    /**
     * Required at the database level; setEnvironment ignores null, so once set it cannot be
     * cleared through the setter.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ENVIRONMENT_ID")
    private Environment environment;

    /**
     * Defaults to UNSPECIFIED, and both setters keep it non-null, so the switch in
     * resolveValueToObj and the equals checks in isLookup and isExtension never see null.
     */
    @Column(name = "CONTENT_TYPE", nullable = false)
    private ContentType contentType = ContentType.UNSPECIFIED;

    /**
     * The name and plural columns default to the empty string, and their setters turn null into
     * "", so getResolvedPlural can call isEmpty without a null check.
     */
    @Column(name = "NAME", nullable = false, length = 100)
    private String name = "";

    @Column(name = "PLURAL", nullable = false, length = 100)
    private String plural = "";

    @Column(name = "SUBJECT", nullable = false)
    private boolean subject = false;

    /**
     * Holds the relationship definitions whose contentDefinitionB field points at this object;
     * that field owns the link, so adding to this set alone does not write the foreign key. With
     * cascade ALL, saving or removing this entity also saves or removes the members.
     */
    @OneToMany(mappedBy = "contentDefinitionB", cascade = {CascadeType.ALL}, fetch = FetchType.LAZY)
    @Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
    private Set<RelationshipDefinition> aRelationshipDefinitions = new HashSet<RelationshipDefinition>();

    /**
     * Holds the relationship definitions whose contentDefinitionA field points at this object;
     * every getBRelationshipDefinition lookup below scans this set.
     */
    @OneToMany(mappedBy = "contentDefinitionA", cascade = {CascadeType.ALL}, fetch = FetchType.LAZY)
    @Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
    private Set<RelationshipDefinition> bRelationshipDefinitions = new HashSet<RelationshipDefinition>();

    @Column(name = "EXTENSION_CLASS_NAME", nullable = false, length = 255)
    private String extensionClassName = "";

    @Column(name = "CONVERTER_CLASS_NAME", nullable = false, length = 255)
    private String converterClassName = "";

    @Column(name = "SCRIPT_LANG", nullable = false, length = 255)
    private String scriptLanguage = "";

    @Column(name = "SCRIPT", nullable = false, length = 255)
    private String script = "";

    /**
     * Raw lookup text of up to 10000 characters; getLookupChoices parses it afresh on each call.
     */
    @Column(name = "LOOKUP", nullable = false, length = 10000)
    private String lookup = "";

    /**
     * The type that lookup keys resolve to; it is serialized only when contentType is LOOKUP.
     */
    @Column(name = "LOOKUP_KEY_TYPE", nullable = false)
    private ContentType lookupKeyType = ContentType.UNSPECIFIED;

    /**
     * Optional and cascaded; when it is null, getProperties returns only the parent defaults.
     */
    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "PROPERTY_SHEET_GROUP_ID")
    private PropertySheetGroup propertySheetGroup = null;

    @Column(name = "ACCEPT_REPORTS", nullable = false)
    private boolean acceptReports = false;

    /**
     * The audit user and time fields are non-nullable columns whose setters ignore null, so once a
     * value is set it can be replaced but never cleared.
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
     * No-argument constructor needed by JPA; it leaves environment, audit users and times null.
     */
    public ContentDefinition() {
        super();
    }

    /**
     * Passing null leaves the environment unset, because setEnvironment ignores null.
     */
    public ContentDefinition(Environment environment) {
        this();
        setEnvironment(environment);
    }

    public ContentDefinition(Environment environment, ContentType contentType) {
        this(environment);
        setContentType(contentType);
    }

    /**
     * Adds to the in-memory set only and does not set the relationship's own contentDefinitionB,
     * which is the field JPA persists for this association.
     */
    public void addARelationshipDefinition(RelationshipDefinition aRelationshipDefinition) {
        getARelationshipDefinitions().add(aRelationshipDefinition);
    }

    public void addBRelationshipDefinition(RelationshipDefinition bRelationshipDefinition) {
        getBRelationshipDefinitions().add(bRelationshipDefinition);
    }

    public String toString() {
        return "ContentDefinition: " + getName();
    }

    @Override
    public boolean equals(Object o) {
        // Compares uids ignoring case, so "AbC" equals "abc"; because getUid fills a missing uid,
        // calling equals assigns one to either object that lacked it.
        if (this == o) return true;
        if (!(o instanceof ContentDefinition)) return false;
        ContentDefinition contentDefinition = (ContentDefinition) o;
        return getUid().equalsIgnoreCase(contentDefinition.getUid());
    }

    /**
     * Throws ClassCastException for a non-ContentDefinition; otherwise it orders by uid ignoring
     * case and returns 0 exactly when equals is true.
     */
    public int compareTo(Object o) throws ClassCastException {
        if (this == o) return 0;
        if (equals(o)) return 0;
        ContentDefinition contentDefinition = (ContentDefinition) o;
        return getUid().compareToIgnoreCase(contentDefinition.getUid());
    }

    @Override
    public int hashCode() {
        // Upper-cases the uid before hashing so that uids differing only in case hash alike,
        // matching equals; the hash stays stable only while setUid is not called on an object
        // already held in a hash set.
        return getUid().toUpperCase().hashCode();
    }

    /**
     * Returns the first definition in the set whose type matches and whose getVarPlural equals
     * path ignoring case, or null. Iteration order of the HashSet decides which one wins when
     * several match.
     */
    public RelationshipDefinition getBRelationshipDefinition(RelationshipType relationshipType, String path) {
        RelationshipDefinition bRd = null;
        for (RelationshipDefinition rd : getBRelationshipDefinitions()) {
            if (rd.getRelationshipType().equals(relationshipType) && rd.getVarPlural().equalsIgnoreCase(path)) {
                bRd = rd;
                break;
            }
        }
        return bRd;
    }

    /**
     * Same search as the single-type version but accepts any type in the given set; an empty set
     * of types always yields null.
     */
    public RelationshipDefinition getBRelationshipDefinition(Set<RelationshipType> relationshipTypes, String path) {
        RelationshipDefinition bRd = null;
        for (RelationshipDefinition rd : getBRelationshipDefinitions()) {
            if (relationshipTypes.contains(rd.getRelationshipType()) && rd.getVarPlural().equalsIgnoreCase(path)) {
                bRd = rd;
                break;
            }
        }
        return bRd;
    }

    /**
     * Finds the relationship from this definition to cd by comparing its B end through uid-based
     * equals, and returns null if none exists.
     */
    public RelationshipDefinition getBRelationshipDefinition(ContentDefinition cd) {
        RelationshipDefinition bRd = null;
        for (RelationshipDefinition rd : getBRelationshipDefinitions()) {
            if (rd.getContentDefinitionB().equals(cd)) {
                bRd = rd;
                break;
            }
        }
        return bRd;
    }

    /**
     * Also requires a non-null name and a resolved name equal to the given one ignoring case; a
     * null argument never matches, because equalsIgnoreCase(null) is false.
     */
    public RelationshipDefinition getBRelationshipDefinition(ContentDefinition cd, String name) {
        RelationshipDefinition bRd = null;
        for (RelationshipDefinition rd : getBRelationshipDefinitions()) {
            if (rd.getContentDefinitionB().equals(cd) && (rd.getName() != null) && rd.getResolvedName().equalsIgnoreCase(name)) {
                bRd = rd;
                break;
            }
        }
        return bRd;
    }

    /**
     * Matches the relationship's uid ignoring case; null when none matches.
     */
    public RelationshipDefinition getBRelationshipDefinitionByUid(String uid) {
        RelationshipDefinition bRd = null;
        for (RelationshipDefinition rd : getBRelationshipDefinitions()) {
            if (rd.getUid().equalsIgnoreCase(uid)) {
                bRd = rd;
                break;
            }
        }
        return bRd;
    }

    /**
     * Unlike the other lookups, this uses a case-sensitive equals on the raw name, so "Owner" does
     * not match "owner".
     */
    public RelationshipDefinition getBRelationshipDefinitionByName(String name) {
        RelationshipDefinition bRd = null;
        for (RelationshipDefinition rd : getBRelationshipDefinitions()) {
            if (rd.getName().equals(name)) {
                bRd = rd;
                break;
            }
        }
        return bRd;
    }

    /**
     * Tests the var plural of the relationship's side B rather than the relationship's own
     * getVarPlural used by the type-based lookups.
     */
    public RelationshipDefinition getBRelationshipDefinitionByPath(String path) {
        RelationshipDefinition bRd = null;
        for (RelationshipDefinition rd : getBRelationshipDefinitions()) {
            if (rd.getSideB().getVarPlural().equalsIgnoreCase(path)) {
                bRd = rd;
                break;
            }
        }
        return bRd;
    }

    public RelationshipDefinition getBRelationshipDefinitionByVarName(String varName) {
        RelationshipDefinition bRd = null;
        for (RelationshipDefinition rd : getBRelationshipDefinitions()) {
            if (rd.getVarName().equalsIgnoreCase(varName)) {
                bRd = rd;
                break;
            }
        }
        return bRd;
    }

    /**
     * Applies the same side-B var plural test, ignoring case, and returns the first hit or null.
     */
    public RelationshipDefinition getBRelationshipDefinitionByVarPlural(String varPlural) {
        RelationshipDefinition bRd = null;
        for (RelationshipDefinition rd : getBRelationshipDefinitions()) {
            if (rd.getSideB().getVarPlural().equalsIgnoreCase(varPlural)) {
                bRd = rd;
                break;
            }
        }
        return bRd;
    }

    /**
     * Collects every match instead of the first one, using the relationship's own getVarPlural; it
     * returns an empty set, never null, when none match.
     */
    public Set<RelationshipDefinition> getBRelationshipDefinitionsByVarPlural(String varPlural) {
        Set<RelationshipDefinition> tmpRDefs = new HashSet<RelationshipDefinition>();
        for (RelationshipDefinition rd : getBRelationshipDefinitions()) {
            if (rd.getVarPlural().equalsIgnoreCase(varPlural)) {
                tmpRDefs.add(rd);
            }
        }
        return tmpRDefs;
    }

    // The sides of association relationships on either end of this definition
    public Set<RelationshipDefinitionSide> getAssociationRelationshipDefinitionSides() {
        // Side A is taken from relationships in the a set and side B from those in the b set; only
        // definitions whose isAssociation is true are included from either set.
        Set<RelationshipDefinitionSide> relationshipDefinitionSides = new HashSet<RelationshipDefinitionSide>();
        for (RelationshipDefinition relationshipDefinition : aRelationshipDefinitions) {
            if (relationshipDefinition.isAssociation()) {
                relationshipDefinitionSides.add(relationshipDefinition.getSideA());
            }
        }
        for (RelationshipDefinition relationshipDefinition : bRelationshipDefinitions) {
            if (relationshipDefinition.isAssociation()) {
                relationshipDefinitionSides.add(relationshipDefinition.getSideB());
            }
        }
        return relationshipDefinitionSides;
    }

    /**
     * Like getAssociationRelationshipDefinitionSides, but every member of the b set contributes
     * its side B whether or not it is an association; the a set is still filtered to associations.
     */
    public Set<RelationshipDefinitionSide> getAssociationAndChildRelationshipDefinitionSides() {
        Set<RelationshipDefinitionSide> relationshipDefinitionSides = new HashSet<RelationshipDefinitionSide>();
        for (RelationshipDefinition relationshipDefinition : aRelationshipDefinitions) {
            if (relationshipDefinition.isAssociation()) {
                relationshipDefinitionSides.add(relationshipDefinition.getSideA());
            }
        }
        for (RelationshipDefinition relationshipDefinition : bRelationshipDefinitions) {
            relationshipDefinitionSides.add(relationshipDefinition.getSideB());
        }
        return relationshipDefinitionSides;
    }

    /**
     * Defaults to the detailed form.
     */
    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * The uid, type, names and flags are always written; lookupKeyType and lookup are added only
     * for LOOKUP definitions, so other types omit those keys entirely.
     */
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("contentType", getContentType().getName());
        if (getContentType().equals(ContentType.LOOKUP)) {
            obj.put("lookupKeyType", getLookupKeyType().getName());
            obj.put("lookup", getLookup());
        }
        obj.put("name", getName());
        obj.put("plural", getPlural());
        obj.put("subject", isSubject());
        obj.put("acceptReports", isAcceptReports());
        // Embeds the full JSON of every relationship in both sets and identity objects for linked
        // entities. Environment, createdBy and modifiedBy are dereferenced here, so detailed
        // output needs them set, as they are for a persisted row.
        if (detailed) {
            JSONArray relAJSONArray = new JSONArray();
            for (RelationshipDefinition rd : getARelationshipDefinitions()) {
                relAJSONArray.put(rd.getJSONObject());
            }
            obj.put("aRelationshipDefinitions", relAJSONArray);
            JSONArray relBJSONArray = new JSONArray();
            for (RelationshipDefinition rd : getBRelationshipDefinitions()) {
                relBJSONArray.put(rd.getJSONObject());
            }
            obj.put("bRelationshipDefinitions", relBJSONArray);
            obj.put("extensionClassName", getExtensionClassName());
            obj.put("script", getScript());
            obj.put("scriptLanguage", getScriptLanguage());
            obj.put("converterClassName", getConverterClassName());
            obj.put("environment", getEnvironment().getIdentityJSONObject());
            // The property sheet group is optional, so it is written only when present.
            if (getPropertySheetGroup() != null) {
                obj.put("propertySheetGroup", getPropertySheetGroup().getIdentityJSONObject());
            }
            obj.put("createdBy", getCreatedBy().getIdentityJSONObject());
            obj.put("modifiedBy", getModifiedBy().getIdentityJSONObject());
            obj.put("created", getCreated());
            obj.put("modified", getModified());
        }
        return obj;
    }

    /**
     * Minimal form used when another object refers to this one: the uid, the content type name and
     * the name only.
     */
    public JSONObject getIdentityJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("contentType", getContentType().getName());
        obj.put("name", getName());
        return obj;
    }

    public Element getElement(Document document) {
        return getElement(document, true);
    }

    /**
     * Builds the XML form with the same field set and LOOKUP condition as getJSONObject(boolean),
     * using element names that populate reads back.
     */
    public Element getElement(Document document, boolean detailed) {
        Element element = document.createElement("ContentDefinition");
        element.setAttribute("uid", getUid());
        element.appendChild(APIUtils.getElement(document, "ContentType", getContentType().getName()));
        if (getContentType().equals(ContentType.LOOKUP)) {
            element.appendChild(APIUtils.getElement(document, "LookupKeyType", getLookupKeyType().getName()));
            element.appendChild(APIUtils.getElement(document, "Lookup", getLookup()));
        }
        element.appendChild(APIUtils.getElement(document, "Name", getName()));
        element.appendChild(APIUtils.getElement(document, "Plural", getPlural()));
        element.appendChild(APIUtils.getElement(document, "Subject", isSubject() ? "true" : "false"));
        element.appendChild(APIUtils.getElement(document, "AcceptReports", isAcceptReports() ? "true" : "false"));
        // Nests each relationship's element under ARelationshipDefinitions and
        // BRelationshipDefinitions wrappers, which are written even when the sets are empty.
        if (detailed) {
            Element aElement = document.createElement("ARelationshipDefinitions");
            for (RelationshipDefinition rd : getARelationshipDefinitions()) {
                aElement.appendChild(rd.getElement(document));
            }
            element.appendChild(aElement);
            Element bElement = document.createElement("BRelationshipDefinitions");
            for (RelationshipDefinition rd : getBRelationshipDefinitions()) {
                bElement.appendChild(rd.getElement(document));
            }
            element.appendChild(bElement);
            element.appendChild(APIUtils.getElement(document, "ExtensionClassName", getExtensionClassName()));
            element.appendChild(APIUtils.getElement(document, "ScriptLanguage", getScriptLanguage()));
            element.appendChild(APIUtils.getElement(document, "Script", getScript()));
            element.appendChild(APIUtils.getElement(document, "ConverterClassName", getConverterClassName()));
            element.appendChild(getEnvironment().getIdentityElement(document));
            if (getPropertySheetGroup() != null) {
                // Writes the full property sheet group element, not an identity element like those
                // used for the environment and the users.
                element.appendChild(getPropertySheetGroup().getElement(document));
            }
            element.appendChild(getCreatedBy().getIdentityElement(document, "CreatedBy"));
            element.appendChild(getModifiedBy().getIdentityElement(document, "ModifiedBy"));
            // The audit times are written as Date.toString attributes, which populate does not
            // read; created and modified must be non-null here.
            element.setAttribute("created", getCreated().toString());
            element.setAttribute("modified", getModified().toString());
        }
        return element;
    }

    public Element getIdentityElement(Document document) {
        Element element = document.createElement("ContentDefinition");
        element.setAttribute("uid", getUid());
        element.appendChild(APIUtils.getElement(document, "ContentType", getContentType().getName()));
        element.appendChild(APIUtils.getElement(document, "Name", getName()));
        return element;
    }

    /**
     * Overwrites a field only when its attribute or element is present, so missing elements keep
     * current values. Subject and AcceptReports become true only for the text "true" in any letter
     * case. ContentType and LookupKeyType must exactly match an enum constant name, or they are
     * ignored. Relationships, environment, property sheet group and audit data are not read.
     */
    public void populate(org.dom4j.Element element) {
        if (element.attributeValue("uid") != null) {
            setUid(element.attributeValue("uid"));
        }
        if (element.elementText("Name") != null) {
            setName(element.elementText("Name"));
        }
        if (element.elementText("Plural") != null) {
            setPlural(element.elementText("Plural"));
        }
        if (element.elementText("Subject") != null) {
            setSubject(element.elementText("Subject"));
        }
        if (element.elementText("AcceptReports") != null) {
            setAcceptReports(element.elementText("AcceptReports"));
        }
        if (element.elementText("ExtensionClassName") != null) {
            setExtensionClassName(element.elementText("ExtensionClassName"));
        }
        if (element.elementText("ConverterClassName") != null) {
            setConverterClassName(element.elementText("ConverterClassName"));
        }
        if (element.elementText("ScriptLanguage") != null) {
            setScriptLanguage(element.elementText("ScriptLanguage"));
        }
        if (element.elementText("Script") != null) {
            setScript(element.elementText("Script"));
        }
        if (element.elementText("ContentType") != null) {
            setContentType(element.elementText("ContentType"));
        }
        if (element.elementText("LookupKeyType") != null) {
            setUseLookup(element.elementText("LookupKeyType"));
        }
        if (element.elementText("Lookup") != null) {
            setLookup(element.elementText("Lookup"));
        }
    }

    public Properties getProperties(){
        return getProperties(null);
    }

    public Properties getProperties(Properties parentProperties){
        return getProperties(parentProperties, null);
    }
    
    public Properties getProperties(Properties parentProperties, String name){
        // Delegates to the property sheet group when one is set; otherwise it returns an empty
        // Properties that uses parentProperties as its defaults, and name is not used.
        if(getPropertySheetGroup() != null){
            return getPropertySheetGroup().getProperties(parentProperties, name);
        } else {
            return new Properties(parentProperties);
        }
    }

    /**
     * Resolves the String value to a Type as defined by the
     * property contentType type.
     * For example, a ContentDefinition with ContentType TEXT_SHORT
     * would return a Java String.
     *
     * @param val
     * @return Object of class Java Type as defined by contentType
     */
    public Object resolveValueToObj(String val) {
        return resolveValueToObj(val, getContentType());
    }

    /**
     * Returns null when parsing fails and for every content type not listed, so callers cannot
     * tell a bad value from an unsupported type.
     */
    public static Object resolveValueToObj(String val, ContentType contentType) {
        switch (contentType) {
            // Both text types return the input unchanged, including null.
            case TEXT_SHORT:
                return val;
            case TEXT_LONG:
                return val;
            // Parses a day/month/year value with a new SimpleDateFormat each call; that class is
            // lenient by default, so out-of-range fields roll over, and parse(String) ignores text
            // after the last field it reads.
            case DATE:
                try {
                    return new SimpleDateFormat("dd/MM/yyyy").parse(val);
                } catch (ParseException e) {
                }
                // A failed parse falls through to the final return null.
                break;
            // Same as DATE but with a 24-hour hour and minute after the date.
            case TIME:
                try {
                    return new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(val);
                } catch (ParseException e) {
                }
                break;
            case NUMBER:
                try {
                    // Uses the default-locale number format, so grouping and decimal marks follow
                    // the server locale. It parses straight to a BigDecimal, so "0.1" stays 0.1.
                    DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
                    decimalFormat.setParseBigDecimal(true);
                    return decimalFormat.parse(val);
                } catch (ParseException e) {
                }
                break;
            default:

        }
        return null;
    }

    // choices
    public Object getLookupChoiceKeyFor(String value) {
        // Looks up the key for a displayed value in the parsed choices, converting it to the class
        // that lookupKeyType resolves to.
        return getLookupChoices().getKeyFor(value, getLookupKeyType().resolveValueToClass());
    }

    /**
     * A new Choices is built from the lookup text on each call, so changes made to the returned
     * object are not stored back into lookup.
     */
    public Choices getLookupChoices() {
        return new Choices("choices", getLookup());
    }

    /**
     * JPA callback run before the first insert; it hands this entity to AuditableUtils.onCreate.
     */
    @PrePersist
    public void onCreate() {
        AuditableUtils.onCreate(this);
    }

    /**
     * JPA callback run before each update; it hands this entity to AuditableUtils.onModify.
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
     * Assigns a uid from UidGen the first time it is read and keeps it afterwards, so equals,
     * hashCode and both serializers all trigger assignment on a new object.
     */
    public String getUid() {
        if (uid == null) {
            setUid(UidGen.getUid());
        }
        return uid;
    }

    /**
     * A null argument is ignored, so a uid, once set, can be replaced but never cleared.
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

    public ContentType getContentType() {
        return contentType;
    }

    /**
     * Null is stored as UNSPECIFIED, which keeps the field non-null.
     */
    public void setContentType(ContentType contentType) {
        if (contentType == null) {
            contentType = ContentType.UNSPECIFIED;
        }
        this.contentType = contentType;
    }

    /**
     * Names that are not enum constants are ignored and the previous type is kept; valueOf is
     * case-sensitive.
     */
    public void setContentType(String name) {
        if (name != null) {
            try {
                setContentType(ContentType.valueOf(name));
            } catch (IllegalArgumentException e) {
                // do nothing
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getVarName() {
        return getVarName(true);
    }

    public String getUpVarName() {
        return getVarName(false);
    }

    /**
     * Normalises the name through Norm.alnum, passing dropFirst through; getVarName passes true
     * and getUpVarName passes false.
     */
    public String getVarName(boolean dropFirst) {
        return Norm.alnum(getName(), false, false, dropFirst);
    }

    public void setName(String name) {
        if (name == null) {
            name = "";
        }
        this.name = name;
    }

    public String getPlural() {
        return plural;
    }

    /**
     * Falls back to the name when no plural is set: with name "Person" and plural "", the result
     * is "Person".
     */
    public String getResolvedPlural() {
        if (getPlural().isEmpty()) {
            return getName();
        } else {
            return getPlural();
        }
    }

    public String getVarPlural() {
        return getVarPlural(true);
    }

    public String getUpVarPlural() {
        return getVarPlural(false);    
    }

    /**
     * Built from the resolved plural, so it falls back to the name's normalised form when the
     * plural is empty.
     */
    public String getVarPlural(boolean dropFirst) {
        return Norm.alnum(getResolvedPlural(), false, false, dropFirst);
    }

    public void setPlural(String plural) {
        if (plural == null) {
            plural = "";
        }
        this.plural = plural;
    }

    public boolean isSubject() {
        return subject;
    }

    public void setSubject(boolean subject) {
        this.subject = subject;
    }

    /**
     * Boolean.valueOf yields true only for "true" ignoring case; null or any other text yields
     * false.
     */
    public void setSubject(String subject) {
        this.subject = Boolean.valueOf(subject);
    }

    public Set<RelationshipDefinition> getARelationshipDefinitions() {
        return aRelationshipDefinitions;
    }

    /**
     * Returns a new set holding only the composite-type members of the a set; changes to it do not
     * affect the mapped collection.
     */
    public Set<RelationshipDefinition> getCompositeARelationshipDefinitions() {
        Set<RelationshipDefinition> relationshipDefinitions = new HashSet<RelationshipDefinition>();
        for (RelationshipDefinition relationshipDefinition : aRelationshipDefinitions) {
            if (relationshipDefinition.isCompositeType()) {
                relationshipDefinitions.add(relationshipDefinition);
            }
        }
        return relationshipDefinitions;
    }

    /**
     * Returns a new set holding only the b-set members whose isSingular is true.
     */
    public Set<RelationshipDefinition> getSinglularBRelationshipDefinitions() {
        Set<RelationshipDefinition> relationshipDefinitions = new HashSet<RelationshipDefinition>();
        for (RelationshipDefinition relationshipDefinition : bRelationshipDefinitions) {
            if (relationshipDefinition.isSingular()) {
                relationshipDefinitions.add(relationshipDefinition);
            }
        }
        return relationshipDefinitions;
    }

    /**
     * Null is ignored, so both relationship sets are never null and the loops above are safe to
     * run.
     */
    public void setARelationshipDefinitions(Set<RelationshipDefinition> aRelationshipDefinitions) {
        if (aRelationshipDefinitions != null) {
            this.aRelationshipDefinitions = aRelationshipDefinitions;
        }
    }

    public Set<RelationshipDefinition> getBRelationshipDefinitions() {
        return bRelationshipDefinitions;
    }

    public Set<RelationshipDefinition> getCompositeBRelationshipDefinitions() {
        Set<RelationshipDefinition> relationshipDefinitions = new HashSet<RelationshipDefinition>();
        for (RelationshipDefinition relationshipDefinition : bRelationshipDefinitions) {
            if (relationshipDefinition.isCompositeType()) {
                relationshipDefinitions.add(relationshipDefinition);
            }
        }
        return relationshipDefinitions;
    }

    public void setBRelationshipDefinitions(Set<RelationshipDefinition> bRelationshipDefinitions) {
        if (bRelationshipDefinitions != null) {
            this.bRelationshipDefinitions = bRelationshipDefinitions;
        }
    }

    public String getExtensionClassName() {
        return extensionClassName;
    }

    public void setExtensionClassName(String extensionClassName) {
        if (extensionClassName == null) {
            extensionClassName = "";
        }
        this.extensionClassName = extensionClassName;
    }

    public String getConverterClassName(){
        return converterClassName;
    }

    public void setConverterClassName(String converterClassName){
        if(converterClassName == null){
            converterClassName = "";
        }
        this.converterClassName = converterClassName;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        if (script == null) {
            script = "";
        }
        this.script = script;
    }

    public String getScriptLanguage() {
        return scriptLanguage;
    }

    public void setScriptLanguage(String scriptLanguage) {
        if (scriptLanguage == null) {
            scriptLanguage = "";
        }
        this.scriptLanguage = scriptLanguage;
    }

    public PropertySheetGroup getPropertySheetGroup() {
        return propertySheetGroup;
    }

    /**
     * Unlike the other reference setters, this one accepts null, which detaches the group so
     * getProperties falls back to the parent defaults.
     */
    public void setPropertySheetGroup(PropertySheetGroup propertySheetGroup) {
        this.propertySheetGroup = propertySheetGroup;
    }

    public boolean isAcceptReports() {
        return acceptReports;
    }

    public void setAcceptReports(boolean acceptReports) {
        this.acceptReports = acceptReports;
    }

    public void setAcceptReports(String acceptReports) {
        this.acceptReports = Boolean.valueOf(acceptReports);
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

    public boolean isExtension() {
        return getContentType().equals(ContentType.EXTENSION);
    }

    public boolean isLookup() {
        return getContentType().equals(ContentType.LOOKUP);
    }
    
    public String getLookup() {
        return lookup;
    }

    public void setLookup(String lookup) {
        // Null is ignored, so lookup stays non-null and getLookupChoices always has text to parse.
        if(lookup != null) this.lookup = lookup;
    }

    public ContentType getLookupKeyType() {
        return lookupKeyType;
    }

    /**
     * Stores the value as given, with no default applied.
     */
    public void setLookupKeyType(ContentType lookupKeyType) {
        this.lookupKeyType = lookupKeyType;
    }

    /**
     * Parses an enum constant name into lookupKeyType; unknown names are ignored and the current
     * value is kept.
     */
    public void setUseLookup(String name) {
        if (name != null) {
            try {
                setLookupKeyType(ContentType.valueOf(name));
            } catch (IllegalArgumentException e) {
                // do nothing
            }
        }
    }
}
