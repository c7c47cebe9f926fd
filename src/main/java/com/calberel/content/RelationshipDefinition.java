/*
 * JPA entity for a typed relationship between two content definitions, labelled side A and side B,
 * with names, plurals, rating and opinion settings and accuracy flags for each side. Two transient
 * RelationshipDefinitionSide objects are built with this entity and their label, and much of the
 * per-side logic goes through them, including the deprecated single-side accessors. The definition
 * owns a set of RelationshipKind rows and an optional PropertySheetGroup, and it can be written
 * out as JSON or a DOM element and read back from a dom4j element. Equality, hashing and ordering
 * all rest on the uid, which is generated the first time it is read.
 */
package com.calberel.content;

import com.calberel.content.util.PropertiesHolder;
import com.calberel.kiwi.AuditableObject;
import com.calberel.kiwi.AuditableUtils;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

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
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Index;
import org.jboss.seam.annotations.Name;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Second-level cached entity whose natural order is its uid, compared without regard to case, so
 * sorted sets of definitions line up with equals.
 */
@Entity
@Table(name = "RELATIONSHIP_DEFINITION")
@Name("relationshipDefinition")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class RelationshipDefinition implements AuditableObject, Comparable {

    /**
     * Database key, assigned by the provider on insert; identity for equals and hashCode uses the
     * uid, not this id.
     */
    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    // identity
    @Column(name = "UID", unique = true, nullable = false, length = 12)
    private String uid = null;

    /**
     * Required owning environment; the two-definition constructors copy it from content definition
     * A.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ENVIRONMENT_ID")
    private Environment environment;

    // relationship
    @Column(name = "RELATIONSHIP_TYPE", nullable = false)
    @Index(name = "RELATIONSHIP_TYPE_IND")
    private RelationshipType relationshipType = RelationshipType.MULTIPLE;

    /**
     * Kinds are owned through RelationshipKind's definition field and cascade with this entity;
     * the setter drops null, so this set is never null and hasRelationshipKinds can read it
     * directly.
     */
    @OneToMany(mappedBy="definition", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
    private Set<RelationshipKind> relationshipKinds = new HashSet<RelationshipKind>();

    /**
     * Optional; when it is null, getProperties falls back to an empty Properties that only carries
     * the parent defaults.
     */
    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "PROPERTY_SHEET_GROUP_ID")
    private PropertySheetGroup propertySheetGroup = null;

    /**
     * Defaults to false; populate and the String setter both parse this with Boolean.valueOf, so
     * any text other than "true" in any case gives false.
     */
    @Column(name = "PATH_REQUIRED", nullable = false)
    private boolean pathRequired = false;

    // side A
    @Transient
    private RelationshipDefinitionSide sideA = new RelationshipDefinitionSide(SideLabel.A, this);

    /**
     * Content definition on side A; the setter ignores null, so a stored value can be replaced but
     * never cleared.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "CONTENT_DEFINITION_A_ID")
    private ContentDefinition contentDefinitionA;

    @Column(name = "NAME_A", length = 100)
    @Index(name = "NAME_A_IND")
    private String nameA = "";

    @Column(name = "PLURAL_A", length = 100)
    private String pluralA = "";

    /**
     * Side A rating and opinion types start at NONE, and their setters ignore null, so these
     * fields are never null.
     */
    @Column(name = "RATING_TYPE_A", nullable = false)
    private RatingType ratingTypeA = RatingType.NONE;

    @Column(name = "OPINION_TYPE_A", nullable = false)
    private OpinionType opinionTypeA = OpinionType.NONE;

    /**
     * Label and choices columns are not nullable; the setters turn null into "", so these getters
     * never return null.
     */
    @Column(name = "OPINION_LABEL_A", length = 255, nullable = false)
    private String opinionLabelA = "";

    @Column(name = "OPINION_CHOICES_A", length = 255, nullable = false)
    private String opinionChoicesA = "";

    /**
     * Side A accepts out-of-date and inaccurate marks unless one of these flags is set to false.
     */
    @Column(name = "ALLOW_OUT_OF_DATE_A", nullable = false)
    private boolean allowOutOfDateA = true;

    @Column(name = "ALLOW_INACCURATE_A", nullable = false)
    private boolean allowInaccurateA = true;

    // side B
    @Transient
    private RelationshipDefinitionSide sideB = new RelationshipDefinitionSide(SideLabel.B, this);

    /**
     * Content definition on side B; like side A, a null argument to the setter leaves the current
     * value in place.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "CONTENT_DEFINITION_B_ID")
    private ContentDefinition contentDefinitionB;

    @Column(name = "NAME_B", length = 100)
    @Index(name = "NAME_B_IND")
    private String nameB = "";

    @Column(name = "PLURAL_B", length = 100)
    private String pluralB = "";

    @Column(name = "RATING_TYPE_B", nullable = false)
    private RatingType ratingTypeB = RatingType.NONE;

    @Column(name = "OPINION_TYPE_B", nullable = false)
    private OpinionType opinionTypeB = OpinionType.NONE;

    @Column(name = "OPINION_LABEL_B", length = 255, nullable = false)
    private String opinionLabelB = "";

    @Column(name = "OPINION_CHOICES_B", length = 255, nullable = false)
    private String opinionChoicesB = "";

    @Column(name = "ALLOW_OUT_OF_DATE_B", nullable = false)
    private boolean allowOutOfDateB = true;

    @Column(name = "ALLOW_INACCURATE_B", nullable = false)
    private boolean allowInaccurateB = true;

    // auditing
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "CREATED_USER_ID")
    private User createdBy = null;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "MODIFIED_USER_ID")
    private User modifiedBy = null;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATED")
    private Date created = null;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "MODIFIED")
    private Date modified = null;

    /**
     * No-argument constructor for the persistence provider; it leaves both content definitions and
     * the environment unset.
     */
    public RelationshipDefinition() {
    }

    /**
     * Wires a new definition into both content definitions: the environment comes from A, and then
     * each content definition is told about this definition. contentDefinitionA must not be null,
     * since its environment is read before anything else.
     */
    public RelationshipDefinition(ContentDefinition contentDefinitionA, ContentDefinition contentDefinitionB) {
        this();
        setEnvironment(contentDefinitionA.getEnvironment());
        setContentDefinitionA(contentDefinitionA);
        setContentDefinitionB(contentDefinitionB);
        // A registers this definition through addBRelationshipDefinition and B through
        // addARelationshipDefinition, so each end lists it under the opposite side's label.
        contentDefinitionA.addBRelationshipDefinition(this);
        contentDefinitionB.addARelationshipDefinition(this);
    }

    /**
     * A null type passed here ends up as MULTIPLE through setRelationshipType.
     */
    public RelationshipDefinition(ContentDefinition contentDefinitionA, ContentDefinition contentDefinitionB, RelationshipType relationshipType) {
        this(contentDefinitionA, contentDefinitionB);
        setRelationshipType(relationshipType);
    }

    /**
     * The name goes through the deprecated setName, so it lands on side A only.
     */
    public RelationshipDefinition(ContentDefinition contentDefinitionA, ContentDefinition contentDefinitionB, RelationshipType relationshipType, String name) {
        this(contentDefinitionA, contentDefinitionB, relationshipType);
        setName(name);
    }

    /**
     * Adds to the owned set without setting the kind's back reference; the caller must set that
     * reference for the mappedBy side to persist the link.
     */
    public void add(RelationshipKind relationshipKind) {
        getRelationshipKinds().add(relationshipKind);
    }

    /**
     * Shows both sides by resolved name, for example "RelationshipDefinition: Author <->Book".
     */
    public String toString() {
        return "RelationshipDefinition: " + getSideA().getResolvedName() + " <->" + getSideB().getResolvedName();
    }

    /**
     * Linear scan that returns the first kind whose uid matches ignoring case, or null if none
     * does; a null uid matches nothing because equalsIgnoreCase(null) is false.
     */
    public RelationshipKind getRelationshipKindByUid(String uid) {
        RelationshipKind relationshipKind = null;
        for (RelationshipKind rk : getRelationshipKinds()) {
            if (rk.getUid().equalsIgnoreCase(uid)) {
                relationshipKind = rk;
                break;
            }
        }
        return relationshipKind;
    }

    /**
     * Both names must match, each ignoring case; when several kinds match, the first one the
     * HashSet yields is returned, so the choice is not stable.
     */
    public RelationshipKind getRelationshipKindByName(String nameA, String nameB) {
        RelationshipKind relationshipKind = null;
        for (RelationshipKind rk : getRelationshipKinds()) {
            if (rk.getNameA().equalsIgnoreCase(nameA) && rk.getNameB().equalsIgnoreCase(nameB)) {
                relationshipKind = rk;
                break;
            }
        }
        return relationshipKind;
    }

    /**
     * Equality is by uid ignoring case, so "ab12" and "AB12" are equal; calling getUid may
     * generate and assign a uid to either object as a side effect.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RelationshipDefinition)) {
            return false;
        }
        RelationshipDefinition relationshipDefinition = (RelationshipDefinition) o;
        return getUid().equalsIgnoreCase(relationshipDefinition.getUid());
    }

    /**
     * Any object that is not a RelationshipDefinition and not equal to this throws
     * ClassCastException at the cast; otherwise the uids are compared ignoring case.
     */
    public int compareTo(Object o) throws ClassCastException {
        if (this == o) {
            return 0;
        }
        if (this.equals(o)) {
            return 0;
        }
        RelationshipDefinition relationshipDefinition = (RelationshipDefinition) o;
        return getUid().compareToIgnoreCase(relationshipDefinition.getUid());
    }

    /**
     * Upper-casing before hashing keeps hashCode in step with the case-insensitive equals: "ab12"
     * and "AB12" give the same hash.
     */
    public int hashCode() {
        return getUid().toUpperCase().hashCode();
    }

    /**
     * Detailed form by default; see the two-argument overload for what the detailed flag adds.
     */
    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * The summary form has uid, type name and both sides; the detailed form also has the kinds in
     * summary form, the environment and audit identities, and the timestamps. A detailed call
     * needs environment, createdBy and modifiedBy set, which is normally the case only after the
     * entity has been persisted, or a NullPointerException is thrown.
     */
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("relationshipType", getRelationshipType().getName());
        obj.put("sideA", getSideA().getJSONObject());
        obj.put("sideB", getSideB().getJSONObject());
        if (detailed) {
            JSONArray relationshipKinds = new JSONArray();
            for (RelationshipKind relationshipKind : getRelationshipKinds()) {
                relationshipKinds.put(relationshipKind.getJSONObject(false));
            }
            obj.put("relationshipKinds", relationshipKinds);
            obj.put("environment", getEnvironment().getIdentityJSONObject());
            // The property sheet group is optional, so its key is left out rather than written as
            // null.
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
     * Minimal form other objects can embed to point at this definition: the uid plus each side's
     * identity.
     */
    public JSONObject getIdentityJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("sideA", getSideA().getIdentityJSONObject());
        obj.put("sideB", getSideB().getIdentityJSONObject());
        return obj;
    }

    public Element getElement(Document document) {
        return getElement(document, true);
    }

    /**
     * XML twin of getJSONObject with the same detailed split; here created and modified go through
     * Date.toString, so both must be non-null when detailed is true.
     */
    public Element getElement(Document document, boolean detailed) {
        Element element = document.createElement("RelationshipDefinition");
        element.setAttribute("uid", getUid());
        element.appendChild(APIUtils.getElement(document, "RelationshipType", getRelationshipType().getName()));
        element.appendChild(getSideA().getElement(document, "SideA"));
        element.appendChild(getSideB().getElement(document, "SideB"));
        if (detailed) {
            Element relationshipKinds = document.createElement("RelationshipKinds");
            for (RelationshipKind relationshipKind : getRelationshipKinds()) {
                relationshipKinds.appendChild(relationshipKind.getElement(document, false));
            }
            element.appendChild(relationshipKinds);
            element.appendChild(getEnvironment().getIdentityElement(document));
            if (getPropertySheetGroup() != null) {
                // Unlike the JSON form, which embeds only the group's identity, this embeds the
                // group's full element.
                element.appendChild(getPropertySheetGroup().getElement(document));
            }
            element.appendChild(getCreatedBy().getIdentityElement(document, "CreatedBy"));
            element.appendChild(getModifiedBy().getIdentityElement(document, "ModifiedBy"));
            element.setAttribute("created", getCreated().toString());
            element.setAttribute("modified", getModified().toString());
        }
        return element;
    }

    public Element getIdentityElement(Document document) {
        Element element = document.createElement("RelationshipDefinition");
        element.setAttribute("uid", getUid());
        return element;
    }

    /**
     * Each top-level value is applied only when present, so missing elements keep current values.
     * An unknown RelationshipType name is silently ignored. The SideA and SideB child elements are
     * passed to the sides even when absent, in which case dom4j element() returns null.
     */
    public void populate(org.dom4j.Element element) {
        if (element.attributeValue("uid") != null) {
            setUid(element.attributeValue("uid"));
        }
        if (element.elementText("RelationshipType") != null) {
            setRelationshipType(element.elementText("RelationshipType"));
        }
        if (element.elementText("PathRequired") != null) {
            setPathRequired(Boolean.valueOf(element.elementText("PathRequired")));
        }
        getSideA().populate(element.element("SideA"));
        getSideB().populate(element.element("SideB"));
    }

    /**
     * Reads the "render" flag keyed by side B's var name, and treats the definition as renderable
     * when the flag is not set.
     */
    public boolean isRenderable(PropertiesHolder propertiesHolder) {
        return propertiesHolder.getBooleanProperty(this.getVarName(), "render", true);
    }

    // Find out whether this definition's section is to be included for the given definition
    public boolean isToBeIncluded(RelationshipDefinition relationshipDefinitionA, PropertiesHolder propertiesHolder) {
        // Check whether section inclusion is restricted
        String sectionsToInclude = propertiesHolder.getProperty(relationshipDefinitionA.getVarName(), "sectionsToInclude", "").replaceAll("\\s", "");
        // Only include specified sections
        if (!sectionsToInclude.isEmpty()
                    && !Arrays.asList(sectionsToInclude.toLowerCase().split(",")).contains(getVarPlural().toLowerCase())) {
                return false;
        }

        // Check for excluded sections
        String sectionsToExclude = propertiesHolder.getProperty(relationshipDefinitionA.getVarName(), "sectionsToExclude", "").replaceAll("\\s", "");
        // Exclude specified sections
        if (!sectionsToExclude.isEmpty()
        && Arrays.asList(sectionsToExclude.toLowerCase().split(",")).contains(getVarPlural().toLowerCase())) {
            return false;
        }
        return true;
    }

    /**
     * Collects both side names of every default kind into a TreeSet, so duplicates collapse and
     * the result is in case-sensitive natural order; with no default kinds it is empty.
     */
    public Set<String> getDefaultRelationshipKinds() {
        SortedSet<String> kinds = new TreeSet<String>();
        for (RelationshipKind rKind : getRelationshipKinds()) {
            if (rKind.isDefaultKind()) {
                kinds.add(rKind.getNameA());
                kinds.add(rKind.getNameB());
            }
        }
        return kinds;
    }
    /**
     * Kinds where category applies are kept only if the side's category equals the argument,
     * ignoring case. Kinds where it does not apply are always kept, so a null or unknown category
     * still returns those.
     */
    public List<RelationshipKindSide> getRelationshipKindSides(SideLabel sideLabel, String category) {
        List<RelationshipKindSide> sides = new ArrayList<RelationshipKindSide>();
        RelationshipKindSide side;
        for (RelationshipKind relationshipKind : getRelationshipKinds()) {
            side = relationshipKind.getSide(sideLabel);
            if (relationshipKind.isCategoryApplicable()) {
                if (side.getCategory().equalsIgnoreCase(category)) {
                    sides.add(side);
                }
            } else {
                // category doesn't apply - all sides are valid
                sides.add(side);
            }
        }
        return sides;
    }

    public Properties getProperties() {
        return getProperties(null);
    }

    public Properties getProperties(Properties parentProperties) {
        return getProperties(parentProperties, null);
    }

    /**
     * Delegates to the property sheet group when there is one. Otherwise it returns a new empty
     * Properties whose defaults are the parent, and name is unused in that branch.
     */
    public Properties getProperties(Properties parentProperties, String name) {
        if (getPropertySheetGroup() != null) {
            return getPropertySheetGroup().getProperties(parentProperties, name);
        } else {
            return new Properties(parentProperties);
        }
    }

    /**
     * Parses an opinion value and range-checks it against side A's opinion type through the
     * deprecated getter. Non-numeric or null input gives null through NumberFormatException. All
     * bounds are inclusive: OUT_OF_TEN accepts 0 to 10, and SELECTION with 3 choices accepts 0 to
     * 3. Types not listed in the switch, such as NONE, return the parsed number unchecked.
     */
    public Integer parseOpinion(String value) {
        Integer opinion = null;
        try {
            opinion = new Integer(value);
            // -101 and -100 are accepted without range checks
            if (opinion.equals(-101) || opinion.equals(-100)) {
                return opinion;
            }

            switch (getOpinionType()) {
                case OUT_OF_FIVE:
                    if (opinion < 0 || opinion > 5) {
                        opinion = null;
                    }
                    break;
                case OUT_OF_TEN:
                    if (opinion < 0 || opinion > 10) {
                        opinion = null;
                    }
                    break;
                case OUT_OF_FIVE_STARS:
                    if (opinion < 0 || opinion > 5) {
                        opinion = null;
                    }
                    break;
                case OUT_OF_TEN_STARS:
                    if (opinion < 0 || opinion > 10) {
                        opinion = null;
                    }
                    break;
                case SELECTION:
                    if (opinion < 0 || opinion > getOpinionChoiceList().size()) {
                        opinion = null;
                    }
                    break;
                case YES_NO:
                    if (opinion < 0 || opinion > 1) {
                        opinion = null;
                    }
            }
        } catch (NumberFormatException e) {
            // we don't care
        }
        return opinion;
    }

    /**
     * JPA lifecycle hook run before the first insert; the audit handling itself is in
     * AuditableUtils.
     */
    @PrePersist
    public void onCreate() {
        AuditableUtils.onCreate(this);
    }

    /**
     * JPA lifecycle hook run before each update; it hands the entity to AuditableUtils.onModify.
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
     * Lazily assigns a fresh uid on first read, so the uid exists before the first flush and
     * equals and hashCode are usable on new objects. It also means a getter call can change the
     * entity's state.
     */
    public String getUid() {
        if (uid == null) {
            setUid(UidGen.getUid());
        }
        return uid;
    }

    /**
     * Null is ignored, so once a uid is set it can be replaced but not cleared.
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

    public RelationshipType getRelationshipType() {
        return relationshipType;
    }

    /**
     * These predicates compare against the stored type, which is never null because the setter
     * maps null to MULTIPLE.
     */
    public boolean isMultiple() {
        return getRelationshipType().equals(RelationshipType.MULTIPLE);
    }

    /**
     * True for both single variants: SINGLE and SINGLE_WITH_HISTORY.
     */
    public boolean isSingular() {
        return isSingle() || isSingleWithHistory();
    }

    public boolean isSingle() {
        return getRelationshipType().equals(RelationshipType.SINGLE);
    }

    public boolean isSingleWithHistory() {
        return getRelationshipType().equals(RelationshipType.SINGLE_WITH_HISTORY);
    }

    public boolean isAssociation() {
        return getRelationshipType().equals(RelationshipType.ASSOCIATION);
    }

    /**
     * Membership is decided by RelationshipType.getComposites rather than listed here.
     */
    public boolean isCompositeType() {
        return RelationshipType.getComposites().contains(getRelationshipType());
    }

    public void setRelationshipType(RelationshipType relationshipType) {
        if (relationshipType == null) {
            relationshipType = RelationshipType.MULTIPLE;
        }
        this.relationshipType = relationshipType;
    }

    /**
     * Uses Enum.valueOf, so the text must match a constant name exactly, including case. Null or
     * unknown names leave the current type unchanged instead of resetting it to MULTIPLE.
     */
    public void setRelationshipType(String name) {
        if (name != null) {
            try {
                setRelationshipType(RelationshipType.valueOf(name));
            } catch (IllegalArgumentException e) {
                // we don't care!
            }
        }
    }

    public Set<RelationshipKind> getRelationshipKinds() {
        return relationshipKinds;
    }

    public boolean hasRelationshipKinds() {
        return !relationshipKinds.isEmpty();
    }

    /**
     * A null argument is ignored, so the field always holds a set.
     */
    public void setRelationshipKinds(Set<RelationshipKind> relationshipKinds) {
        if (relationshipKinds != null) {
            this.relationshipKinds = relationshipKinds;
        }
    }

    public PropertySheetGroup getPropertySheetGroup() {
        return propertySheetGroup;
    }

    public void setPropertySheetGroup(PropertySheetGroup propertySheetGroup) {
        this.propertySheetGroup = propertySheetGroup;
    }

    public boolean isPathRequired() {
        return pathRequired;
    }

    public void setPathRequired(boolean pathRequired) {
        this.pathRequired = pathRequired;
    }

    public void setPathRequired(String pathRequired) {
        this.pathRequired = Boolean.valueOf(pathRequired);
    }

    /**
     * The deprecated single-side accessors do not all read the same side. Name, plural, rating and
     * opinion values use side A, while the resolved and var forms of the name and plural use side
     * B.
     */
    @Deprecated
    public String getName() {
        return getSideA().getName();
    }

    @Deprecated
    public void setName(String name) {
        getSideA().setName(name);
    }

    @Deprecated
    public String getResolvedName() {
        return getSideB().getResolvedName();
    }

    /**
     * Passes true for dropFirst; getUpVarName below passes false.
     */
    @Deprecated
    public String getVarName() {
        return getSideB().getVarName(true);
    }

    @Deprecated
    public String getUpVarName() {
        return getSideB().getVarName(false);
    }

    @Deprecated
    public String getVarName(boolean dropFirst) {
        return getSideB().getVarName(dropFirst);
    }

    @Deprecated
    public String getPlural() {
        return getSideA().getPlural();
    }

    @Deprecated
    public void setPlural(String plural) {
        getSideA().setPlural(plural);
    }

    @Deprecated
    public String getResolvedPlural() {
        return getSideB().getResolvedPlural();
    }

    @Deprecated
    public String getVarPlural() {
        return getSideB().getVarPlural();
    }

    @Deprecated
    public String getUpVarPlural() {
        return getSideB().getUpVarPlural();
    }

    @Deprecated
    public String getVarPlural(boolean dropFirst) {
        return getSideB().getVarPlural(dropFirst);
    }

    @Deprecated
    public RatingType getRatingType() {
        return getSideA().getRatingType();
    }

    @Deprecated
    public void setRatingType(RatingType ratingType) {
        getSideA().setRatingType(ratingType);
    }

    @Deprecated
    public void setRatingType(String name) {
        getSideA().setRatingType(name);
    }

    @Deprecated
    public OpinionType getOpinionType() {
        return getSideA().getOpinionType();
    }

    @Deprecated
    public boolean isAllowOpinions() {
        return getSideA().isAllowOpinions();
    }

    @Deprecated
    public void setOpinionType(OpinionType opinionType) {
        getSideA().setOpinionType(opinionType);
    }

    @Deprecated
    public void setOpinionType(String name) {
        getSideA().setOpinionType(name);
    }

    @Deprecated
    public String getOpinionLabel() {
        return getSideA().getOpinionLabel();
    }

    @Deprecated
    public void setOpinionLabel(String opinionLabel) {
        getSideA().setOpinionLabel(opinionLabel);
    }

    @Deprecated
    public boolean isOpinionLabelAvailable() {
        return getSideA().isOpinionLabelAvailable();
    }

    @Deprecated
    public String getOpinionChoices() {
        return getSideA().getOpinionChoices();
    }

    @Deprecated
    public void setOpinionChoices(String opinionChoices) {
        getSideA().setOpinionChoices(opinionChoices);
    }

    @Deprecated
    public List<String> getOpinionChoiceList() {
        return getSideA().getOpinionChoiceList();
    }

    @Deprecated
    public Map<String, Integer> getOpinionChoiceMap() {
        return getSideA().getOpinionChoiceMap();
    }

    @Deprecated
    public Map<Integer, String> getOpinionChoiceIndex() {
        return getSideA().getOpinionChoiceIndex();
    }

    /**
     * A and B map to their sides, and any other label falls to side B through the default branch;
     * a null label throws NullPointerException in the switch.
     */
    public RelationshipDefinitionSide getSide(SideLabel sideLabel) {
        switch (sideLabel) {
            case A:
                return sideA;
            case B:
            default:
                return sideB;
        }
    }

    /**
     * Side A is tested first, so when both ends are the same content definition this always
     * returns side A. It returns null when neither end matches and throws on a null argument.
     */
    public RelationshipDefinitionSide getSide(ContentDefinition contentDefinition) {
        if (contentDefinition.equals(sideA.getContentDefinition())) {
            return sideA;
        } else if (contentDefinition.equals(sideB.getContentDefinition())) {
            return sideB;
        } else {
            return null;
        }
    }

    public RelationshipDefinitionSide getSideA() {
        return sideA;
    }

    public ContentDefinition getContentDefinitionA() {
        return contentDefinitionA;
    }

    public void setContentDefinitionA(ContentDefinition contentDefinitionA) {
        if (contentDefinitionA != null) {
            this.contentDefinitionA = contentDefinitionA;
        }
    }

    public String getNameA() {
        return nameA;
    }

    /**
     * Null becomes "", so the name and plural getters on both sides never return null.
     */
    public void setNameA(String nameA) {
        if (nameA == null) {
            nameA = "";
        }
        this.nameA = nameA;
    }

    public String getPluralA() {
        return pluralA;
    }

    public void setPluralA(String pluralA) {
        if (pluralA == null) {
            pluralA = "";
        }
        this.pluralA = pluralA;
    }

    public RatingType getRatingTypeA() {
        return ratingTypeA;
    }

    public void setRatingTypeA(RatingType ratingTypeA) {
        if (ratingTypeA != null) {
            this.ratingTypeA = ratingTypeA;
        }
    }

    public OpinionType getOpinionTypeA() {
        return opinionTypeA;
    }

    /**
     * Opinions are allowed for any type other than NONE; the field cannot be null because its
     * setter ignores null.
     */
    public boolean isAllowOpinionsA() {
        return !opinionTypeA.equals(OpinionType.NONE);
    }

    public void setOpinionTypeA(OpinionType opinionTypeA) {
        if (opinionTypeA != null) {
            this.opinionTypeA = opinionTypeA;
        }
    }

    public String getOpinionLabelA() {
        return opinionLabelA;
    }

    public void setOpinionLabelA(String opinionLabelA) {
        if (opinionLabelA == null) {
            opinionLabelA = "";
        }
        this.opinionLabelA = opinionLabelA;
    }

    /**
     * An empty label counts as unavailable, the same as a missing one.
     */
    public boolean isOpinionLabelAvailableA() {
        return opinionLabelA != null && opinionLabelA.length() > 0;
    }

    public String getOpinionChoicesA() {
        return opinionChoicesA;
    }

    public void setOpinionChoicesA(String opinionChoicesA) {
        if (opinionChoicesA == null) {
            opinionChoicesA = "";
        }
        this.opinionChoicesA = opinionChoicesA;
    }

    public RelationshipDefinitionSide getSideB() {
        return sideB;
    }

    public ContentDefinition getContentDefinitionB() {
        return contentDefinitionB;
    }

    public void setContentDefinitionB(ContentDefinition contentDefinitionB) {
        if (contentDefinitionB != null) {
            this.contentDefinitionB = contentDefinitionB;
        }
    }

    public String getNameB() {
        return nameB;
    }

    public void setNameB(String nameB) {
        if (nameB == null) {
            nameB = "";
        }
        this.nameB = nameB;
    }

    public String getPluralB() {
        return pluralB;
    }

    public void setPluralB(String pluralB) {
        if (pluralB == null) {
            pluralB = "";
        }
        this.pluralB = pluralB;
    }

    public RatingType getRatingTypeB() {
        return ratingTypeB;
    }

    public void setRatingTypeB(RatingType ratingTypeB) {
        if (ratingTypeB != null) {
            this.ratingTypeB = ratingTypeB;
        }
    }

    public OpinionType getOpinionTypeB() {
        return opinionTypeB;
    }

    public boolean isAllowOpinionsB() {
        return !opinionTypeB.equals(OpinionType.NONE);
    }

    public void setOpinionTypeB(OpinionType opinionTypeB) {
        if (opinionTypeB != null) {
            this.opinionTypeB = opinionTypeB;
        }
    }

    public String getOpinionLabelB() {
        return opinionLabelB;
    }

    public void setOpinionLabelB(String opinionLabelB) {
        if (opinionLabelB == null) {
            opinionLabelB = "";
        }
        this.opinionLabelB = opinionLabelB;
    }

    public boolean isOpinionLabelAvailableB() {
        return opinionLabelB != null && opinionLabelB.length() > 0;
    }

    public String getOpinionChoicesB() {
        return opinionChoicesB;
    }

    public void setOpinionChoicesB(String opinionChoicesB) {
        if (opinionChoicesB == null) {
            opinionChoicesB = "";
        }
        this.opinionChoicesB = opinionChoicesB;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    /**
     * Audit setters ignore null, so a recorded user or time can be overwritten but never cleared.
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

    public boolean isAllowOutOfDateA() {
        return allowOutOfDateA;
    }

    public void setAllowOutOfDateA(boolean allowOutOfDateA) {
        this.allowOutOfDateA = allowOutOfDateA;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any case; null, "yes" or "1" all give false.
     */
    public void setAllowOutOfDateA(String allowOutOfDate) {
        this.allowOutOfDateA = Boolean.valueOf(allowOutOfDate);
    }

    public boolean isAllowInaccurateA() {
        return allowInaccurateA;
    }

    public void setAllowInaccurateA(boolean allowInaccurateA) {
        this.allowInaccurateA = allowInaccurateA;
    }

    public void setAllowInaccurateA(String allowInaccurateA) {
        this.allowInaccurateA = Boolean.valueOf(allowInaccurateA);
    }

    public boolean isAllowOutOfDateB() {
        return allowOutOfDateB;
    }

    public void setAllowOutOfDateB(boolean allowOutOfDateB) {
        this.allowOutOfDateB = allowOutOfDateB;
    }

    /**
     * Same parsing as the side A String setters: only "true", ignoring case, sets the flag.
     */
    public void setAllowOutOfDateB(String allowOutOfDateB) {
        this.allowOutOfDateB = Boolean.valueOf(allowOutOfDateB);
    }

    public boolean isAllowInaccurateB() {
        return allowInaccurateB;
    }

    public void setAllowInaccurateB(boolean allowInaccurateB) {
        this.allowInaccurateB = allowInaccurateB;
    }

    public void setAllowInaccurateB(String allowInaccurateB) {
        this.allowInaccurateB = Boolean.valueOf(allowInaccurateB);
    }
}
