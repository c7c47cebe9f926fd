/*
 * Defines a persisted JPA entity that links two Content items, A and B, under a
 * RelationshipDefinition, and stores per-side path, name, rating, opinion and report counters in
 * flat columns next to status, source, citation and audit data. Two transient RelationshipSide
 * objects, built with each instance from a label and this relationship, give the per-side view,
 * and the deprecated single-side accessors forward to them, mostly to side A. Setters for required
 * references ignore null so that defaults or earlier values survive, while string and number
 * setters turn null into empty or zero. Identity rests on the uid, which is generated on first
 * read, and the JSON and DOM serializers share the same summary/detailed split.
 */
package com.calberel.content;

import com.calberel.kiwi.AuditableObject;
import com.calberel.kiwi.AuditableUtils;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.utils.Norm;
import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Properties;

import javax.persistence.CascadeType;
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
import org.hibernate.annotations.Index;
import org.jboss.seam.annotations.Name;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Mapped to the RELATIONSHIP table, registered as the Seam component "relationship", and kept in
 * Hibernate's second-level cache with the nonstrict read-write strategy, which does not lock
 * cached entries during updates.
 */
@Entity
@Table(name = "RELATIONSHIP")
@Name("relationship")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class Relationship implements AuditableObject, Comparable {

    public static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_UP;
    public static final BigDecimal ZERO = BigDecimal.valueOf(0);
    public static final BigDecimal ONE = BigDecimal.valueOf(1);
    public static final BigDecimal TWO = BigDecimal.valueOf(2);
    public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /**
     * Equals the largest value a PRECISION 5, SCALE 2 column can hold: five digits with two after
     * the point leave three before it, giving 999.99.
     */
    public static final BigDecimal POPULARITY_MAX = BigDecimal.valueOf(999.99);
    /**
     * Default text for both opinion-counts columns, and what setOpinionCountsA/B store when they
     * are given a null OpinionCounts.
     */
    public static final String EMPTY_OPINION_COUNTS = "{\"counts\":[\"\"]};";

    public static final BigDecimal RATING_NONE = BigDecimal.valueOf(0.0);
    /**
     * Initial value of ratingA and ratingB, and the rating the main constructor applies through
     * side A unless the definition's rating type is NONE.
     */
    public static final BigDecimal RATING_FRESH = BigDecimal.valueOf(900.0);
    public static final BigDecimal RATING_INSTANCE = BigDecimal.valueOf(890.0);

    /**
     * Shared by every rating and opinion-score column below, so each stores values from -999.99 to
     * 999.99.
     */
    public static final int PRECISION = 5;
    public static final int SCALE = 2;

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    /**
     * Null until getUid generates a value or setUid assigns one, and at most 12 characters;
     * equals, hashCode and compareTo all depend on it.
     */
    @Column(name = "UID", unique = true, nullable = false, length = 12)
    private String uid = null;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ENVIRONMENT_ID")
    private Environment environment;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "DEFINITION_ID")
    private RelationshipDefinition definition;

    /**
     * Optional. The main constructor asserts that it is null exactly when the definition lists no
     * kinds, and that otherwise it is one of those kinds.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "RELATIONSHIP_KIND_ID")
    private RelationshipKind relationshipKind = null;

    /**
     * Starts at PUBLISH, and setStatus compares against this value, so a status that differs from
     * PUBLISH counts as a change even on a new instance.
     */
    @Column(name = "STATUS", nullable = false)
    @Index(name = "STATUS_IND")
    private ContentStatus status = ContentStatus.PUBLISH;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "SOURCE_ID")
    private ContentSource source = null;

    @Column(name = "CITATION", nullable = false, length = 255)
    private String citation = "";

    @Column(name = "REPORT_COUNT", nullable = false)
    private Integer reportCount = 0;

    /**
     * Cascade ALL means that persisting, merging or removing this relationship does the same to
     * its property sheet group.
     */
    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "PROPERTY_SHEET_GROUP_ID")
    private PropertySheetGroup propertySheetGroup = null;

    /**
     * Not persisted. A new side object is built at field initialization each time an instance is
     * created, including when JPA loads a row through the protected no-arg constructor.
     */
    @Transient
    private RelationshipSide sideA = new RelationshipSide(SideLabel.A, this);

    /**
     * Non-null with length 100 and indexed for lookups by path, so setPathA stores "" in place of
     * null.
     */
    @Column(name = "PATH_A", nullable = false, length = 100)
    @Index(name = "PATH_A_IND")
    private String pathA = "";

    @Column(name = "NAME_A", nullable = false, length = 100)
    private String nameA = "";

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "CONTENT_A_ID")
    private Content contentA;

    @Column(name = "RATING_A", nullable = false, precision = PRECISION, scale = SCALE)
    @Index(name = "RATING_A_INDEX")
    private BigDecimal ratingA = RATING_FRESH;

    @Column(name = "OPINION_SCORE_A", nullable = false, precision = PRECISION, scale = SCALE)
    @Index(name = "OPINION_SCORE_A_IND")
    private BigDecimal opinionScoreA = BigDecimal.ZERO;

    @Column(name = "OPINION_SCORE_COUNT_A", nullable = false)
    private Integer opinionCountA = 0;

    /**
     * JSON text of up to 255 characters, which getOpinionCountsA parses into a new OpinionCounts
     * on each call.
     */
    @Column(name = "OPINION_COUNTS_A", nullable = false, length = 255)
    private String opinionCountsA = EMPTY_OPINION_COUNTS;

    /**
     * Counter columns start at 0, and their setters also map null to 0 so the non-null constraint
     * holds.
     */
    @Column(name = "OUT_OF_DATE_COUNT_A", nullable = false)
    private Integer outOfDateCountA = 0;

    @Column(name = "INACCURATE_COUNT_A", nullable = false)
    private Integer inaccurateCountA = 0;

    /**
     * Counterpart of sideA for content B, and equally transient and rebuilt on every
     * instantiation.
     */
    @Transient
    private RelationshipSide sideB = new RelationshipSide(SideLabel.B, this);

    @Column(name = "PATH_B", nullable = false, length = 100)
    @Index(name = "PATH_B_IND")
    private String pathB = "";

    @Column(name = "NAME_B", nullable = false, length = 100)
    private String nameB = "";

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "CONTENT_B_ID")
    private Content contentB;

    @Column(name = "RATING_B", nullable = false, precision = PRECISION, scale = SCALE)
    @Index(name = "RATING_B_INDEX")
    private BigDecimal ratingB = RATING_FRESH;

    @Column(name = "OPINION_SCORE_B", nullable = false, precision = PRECISION, scale = SCALE)
    @Index(name = "OPINION_SCORE_B_IND")
    private BigDecimal opinionScoreB = BigDecimal.ZERO;

    @Column(name = "OPINION_SCORE_COUNT_B", nullable = false)
    private Integer opinionCountB = 0;

    @Column(name = "OPINION_COUNTS_B", nullable = false, length = 255)
    private String opinionCountsB = EMPTY_OPINION_COUNTS;

    @Column(name = "OUT_OF_DATE_COUNT_B", nullable = false)
    private Integer outOfDateCountB = 0;

    @Column(name = "INACCURATE_COUNT_B", nullable = false)
    private Integer inaccurateCountB = 0;

    /**
     * The audit references and dates below are null after construction. Their setters ignore null,
     * and onCreate/onModify hand the entity to AuditableUtils before insert and update.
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
     * Transient and tracked only for the life of this instance. Because the mapping uses field
     * access, a loaded entity gets its status without passing through setStatus, so it starts with
     * statusChanged false and oldStatus PUBLISH.
     */
    @Transient
    private boolean statusChanged = false;

    @Transient
    private ContentStatus oldStatus = ContentStatus.PUBLISH;

    /**
     * No-arg constructor needed by JPA to instantiate loaded rows. It leaves all fields at their
     * initializer values.
     */
    protected Relationship() {

    }

    public Relationship(RelationshipDefinition definition,
                        RelationshipKind relationshipKind,
                        Content contentA,
                        Content contentB,
                        ContentStatus contentStatus,
                        ContentSource contentSource,
                        String citation,
                        String path,
                        String name,
                        BigDecimal opinionScore,
                        Integer opinionCount) {
        this();
        // The assertions only run when the JVM has assertions enabled. Otherwise a mismatched kind
        // or content definition is stored without complaint.
        assert (((definition.getRelationshipKinds().isEmpty() && (relationshipKind == null)) ||
            (!definition.getRelationshipKinds().isEmpty() && (relationshipKind != null) && definition.getRelationshipKinds().contains(relationshipKind))));

        assert contentA.getDefinition().equals(definition.getContentDefinitionA());
        assert contentB.getDefinition().equals(definition.getContentDefinitionB());
        // The environment is always taken from the definition, so a relationship shares its
        // definition's environment.
        setEnvironment(definition.getEnvironment());
        setDefinition(definition);
        // setDefinition must come first because this check reads getDefinition. When the rating
        // type is NONE the rating is left at its field default.
        if (!RatingType.NONE.equals(getDefinition().getRatingType())) {
            setRating(RATING_FRESH);
        }
        setRelationshipKind(relationshipKind);
        setContentA(contentA);
        setContentB(contentB);
        // For example, a new relationship created with a status other than PUBLISH ends up with
        // oldStatus PUBLISH and statusChanged true. A null status leaves PUBLISH with no change
        // recorded.
        setStatus(contentStatus);
        setSource(contentSource);
        setCitation(citation);
        // Path, name, opinion score and opinion count all go through the deprecated setters, which
        // forward to side A.
        setPath(path);
        setName(name);
        setOpinionScore(opinionScore);
        setOpinionCount(opinionCount);
    }

    public Relationship(RelationshipDefinition definition,
                        RelationshipKind relationshipKind,
                        Content contentA,
                        Content contentB,
                        ContentStatus contentStatus,
                        ContentSource contentSource,
                        String path,
                        String name) {
        // Passes null for citation and both opinion values. setCitation turns the citation into
        // "", and the opinion values are handed to side A as null.
        this(definition, relationshipKind, contentA, contentB,
            contentStatus, contentSource, null, path, name, null, null);
    }

    public Relationship(RelationshipDefinition definition,
                        RelationshipKind relationshipKind,
                        Content contentA,
                        Content contentB,
                        ContentStatus contentStatus,
                        ContentSource contentSource) {
        // Also passes null for path and name, so side A receives nulls for all four of its values.
        this(definition, relationshipKind, contentA, contentB,
            contentStatus, contentSource, null, null, null, null, null);
    }

    public String toString() {
        return "Relationship";
    }

    /**
     * Compares uids case-insensitively. Because getUid generates a uid on demand, two fresh
     * unsaved instances each get their own uid and are therefore unequal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Relationship)) {
            return false;
        }
        final Relationship relationship = (Relationship) o;
        return getUid().equalsIgnoreCase(relationship.getUid());
    }

    /**
     * A non-Relationship argument fails the cast with ClassCastException. Ordering is
     * case-insensitive by uid, matching equals.
     */
    public int compareTo(Object o) throws ClassCastException {
        if (this == o) {
            return 0;
        }
        if (this.equals(o)) {
            return 0;
        }
        return getUid().compareToIgnoreCase("" + ((Relationship) o).getUid());
    }

    /**
     * Upper-casing keeps the hash consistent with the case-insensitive equals, so "ab12" and
     * "AB12" hash alike.
     */
    public int hashCode() {
        return getUid().toUpperCase().hashCode();
    }

    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * The summary form carries identity, status, source, both sides and the transient change
     * flags. The detailed form adds environment, property sheet group and audit data, and because
     * created and modified are put as Date objects, a null date drops its key in org.json.
     */
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("definition", getDefinition().getIdentityJSONObject());
        if (getRelationshipKind() != null) {
            obj.put("relationshipKind", getRelationshipKind().getIdentityJSONObject());
        }
        obj.put("status", getStatus().getName());
        obj.put("source", getSource().getJSONObject(false));
        obj.put("sideA", getSideA().getJSONObject());
        obj.put("sideB", getSideB().getJSONObject());
        obj.put("statusChanged", isStatusChanged());
        obj.put("oldStatus", getOldStatus().getName());
        // "detailed" stuff
        if (detailed) {
            obj.put("environment", getEnvironment().getIdentityJSONObject());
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

    public JSONObject getIdentityJSONObject() throws JSONException {
        return APIUtils.getIdentityJSONObject(this);
    }

    public Element getElement(Document document) {
        return getElement(document, "Relationship");
    }

    public Element getElement(Document document, String name) {
        return getElement(document, name, true);
    }

    public Element getElement(Document document, boolean detailed) {
        return getElement(document, "Relationship", detailed);
    }

    /**
     * Mirrors getJSONObject but also emits VarPlural from the definition. The detailed form calls
     * toString on created and modified, so both must already be set.
     */
    public Element getElement(Document document, String name, boolean detailed) {
        Element element = document.createElement(name);
        element.setAttribute("uid", getUid());
        element.appendChild(getDefinition().getIdentityElement(document));
        if (getRelationshipKind() != null) {
            element.appendChild(getRelationshipKind().getIdentityElement(document));
        }
        element.appendChild(APIUtils.getElement(document, "Status", getStatus().getName()));
        element.appendChild(getSource().getElement(document, false));
        element.appendChild(getSideA().getElement(document, "SideA"));
        element.appendChild(getSideB().getElement(document, "SideB"));
        element.appendChild(APIUtils.getElement(document, "StatusChanged", (isStatusChanged() ? "true" : "false")));
        element.appendChild(APIUtils.getElement(document, "OldStatus", getOldStatus().getName()));
        element.appendChild(APIUtils.getElement(document, "VarPlural", getDefinition().getVarPlural()));
        // "detailed" stuff
        if (detailed) {
            element.appendChild(getEnvironment().getIdentityElement(document));
            if (getPropertySheetGroup() != null) {
                element.appendChild(getPropertySheetGroup().getIdentityElement(document));
            }
            element.appendChild(getCreatedBy().getIdentityElement(document, "CreatedBy"));
            element.appendChild(getModifiedBy().getIdentityElement(document, "ModifiedBy"));
            element.setAttribute("created", getCreated().toString());
            element.setAttribute("modified", getModified().toString());
        }
        return element;
    }

    public Element getIdentityElement(Document document) {
        return getIdentityElement(document, "Relationship");
    }

    /**
     * Identity output is built entirely by APIUtils from this object, with the element name
     * supplied by the caller.
     */
    public Element getIdentityElement(Document document, String name) {
        return APIUtils.getIdentityElement(document, name, this);
    }

    /**
     * Reads only the uid attribute and the Path and Name child texts from a dom4j element. Any
     * that are missing leave the current values, and Path and Name go to side A through the
     * deprecated setters.
     */
    public void populate(org.dom4j.Element element) {
        if (element.attributeValue("uid") != null) setUid(element.attributeValue("uid"));
        if (element.elementText("Path") != null) setPath(element.elementText("Path"));
        if (element.elementText("Name") != null) setName(element.elementText("Name"));
    }

    public Properties getProperties() {
        return getProperties(null);
    }

    public Properties getProperties(Properties parentProperties) {
        return getProperties(parentProperties, null);
    }

    /**
     * Without a property sheet group this returns an empty Properties that falls back to
     * parentProperties for defaults, and the name argument is not used.
     */
    public Properties getProperties(Properties parentProperties, String name) {
        if (getPropertySheetGroup() != null) {
            return getPropertySheetGroup().getProperties(parentProperties, name);
        } else {
            return new Properties(parentProperties);
        }
    }

    /**
     * JPA callback that runs before the first insert.
     */
    @PrePersist
    public void onCreate() {
        AuditableUtils.onCreate(this);
    }

    /**
     * JPA callback that runs before each update is flushed.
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
     * Reading the uid can assign one as a side effect, so equals, hashCode, compareTo and the
     * serializers fix the uid the first time they run.
     */
    public String getUid() {
        if (uid == null) {
            setUid(UidGen.getUid());
        }
        return uid;
    }

    /**
     * Ignores null, so a uid, once set, can only be replaced and never cleared.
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
     * The required references (environment, definition, source, contents) use setters that ignore
     * null and keep the current value.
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

    public RelationshipKind getRelationshipKind() {
        return relationshipKind;
    }

    public boolean hasRelationshipKind() {
        return (relationshipKind != null);
    }

    /**
     * Unlike the other reference setters it accepts null, which clears the kind.
     */
    public void setRelationshipKind(RelationshipKind relationshipKind) {
        this.relationshipKind = relationshipKind;
    }

    public ContentStatus getStatus() {
        return status;
    }

    /**
     * Records a change only when the new status is non-null and differs. Setting PUBLISH twice
     * does nothing, while a later second change overwrites oldStatus and keeps statusChanged true.
     */
    public void setStatus(ContentStatus status) {
        if ((status != null) && !this.status.equals(status)) {
            oldStatus = this.status;
            this.status = status;
            statusChanged = true;
        }
    }

    /**
     * The name must match a ContentStatus constant exactly. An unknown name is silently ignored,
     * but a null name makes Enum.valueOf throw NullPointerException, which is not caught here.
     */
    public void setStatus(String status) {
        try {
            setStatus(ContentStatus.valueOf(status));
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    public ContentSource getSource() {
        return source;
    }

    public void setSource(ContentSource source) {
        if (source != null) {
            this.source = source;
        }
    }

    public String getCitation() {
        return citation;
    }

    /**
     * Maps null to "" because the citation column is non-null.
     */
    public void setCitation(String citation) {
        if (citation == null) {
            citation = "";
        }
        this.citation = citation;
    }

    public PropertySheetGroup getPropertySheetGroup() {
        return propertySheetGroup;
    }

    public void setPropertySheetGroup(PropertySheetGroup propertySheetGroup) {
        this.propertySheetGroup = propertySheetGroup;
    }

    public Integer getReportCount() {
        return reportCount;
    }

    public boolean hasReports() {
        return reportCount > 0;
    }

    /**
     * Unlike the other counter setters it stores null as given, and hasReports unboxes the count,
     * so it needs a non-null value.
     */
    public void setReportCount(Integer reportCount) {
        this.reportCount = reportCount;
    }

    /**
     * Deprecated single-side view. The path is read from side A.
     */
    @Deprecated
    public String getPath() {
        return getSideA().getPath();
    }

    /**
     * Reads from side B, while getPath reads from side A.
     */
    @Deprecated
    public String getResolvedPath() {
        return getSideB().getResolvedPath();
    }

    /**
     * An empty path returns content A's uid when invert is set, otherwise content B's uid. With a
     * path and invert set, a non-null content A value gives its short text normalized by
     * Norm.alnum; every other case returns the path itself.
     */
    @Deprecated
    public String getResolvedPath(boolean invert) {
        if (getPath().isEmpty()) {
            if (invert) {
                return getContentA().getUid();
            } else {
                return getContentB().getUid();
            }
        } else {
            if (invert && (getContentA().getValue() != null)) {
                return Norm.alnum(getContentA().getValueTextShort(), true, false, false);
            } else {
                return getPath();
            }
        }
    }

    @Deprecated
    public void setPath(String path) {
        getSideA().setPath(path);
    }

    @Deprecated
    public String getName() {
        return getSideA().getName();
    }

    @Deprecated
    public String getResolvedName() {
        return getSideB().getResolvedName();
    }

    @Deprecated
    public void setName(String name) {
        getSideA().setName(name);
    }

    @Deprecated
    public BigDecimal getRating() {
        return getSideA().getRating();
    }

    @Deprecated
    public void setRating(BigDecimal rating) {
        getSideA().setRating(rating);
    }

    @Deprecated
    public BigDecimal getOpinionScore() {
        return getSideA().getOpinionScore();
    }

    @Deprecated
    public void setOpinionScore(BigDecimal opinionScore) {
        getSideA().setOpinionScore(opinionScore);
    }

    @Deprecated
    public Integer getOpinionCount() {
        return getSideA().getOpinionCount();
    }

    @Deprecated
    public void setOpinionCount(Integer opinionCount) {
        getSideA().setOpinionCount(opinionCount);
    }

    /**
     * Any label other than A, including future ones, yields side B. A null label throws
     * NullPointerException from the switch.
     */
    public RelationshipSide getSide(SideLabel sideLabel) {
        switch (sideLabel) {
            case A:
                return sideA;
            default:
                return sideB;
        }
    }

    /**
     * Matches by Content.equals and checks A first, so when both sides hold the same content, side
     * A wins. Content on neither side gives null, and a null argument throws.
     */
    public RelationshipSide getSide(Content content) {
        if (content.equals(sideA.getContent())) {
            return sideA;
        } else if (content.equals(sideB.getContent())) {
            return sideB;
        }
        return null;
    }

    /**
     * Returns the side opposite the matching one, again checking A first. When both sides hold the
     * same content this returns side B, and unmatched content gives null.
     */
    public RelationshipSide getOtherSide(Content content) {
        if (content.equals(sideA.getContent())) {
            return sideB;
        } else if (content.equals(sideB.getContent())) {
            return sideA;
        }
        return null;
    }

    public RelationshipSide getSideA() {
        return sideA;
    }

    public String getPathA() {
        return pathA;
    }

    /**
     * The side A and side B string setters map null to "" to satisfy the non-null columns.
     */
    public void setPathA(String pathA) {
        if (pathA == null) {
            pathA = "";
        }
        this.pathA = pathA;
    }

    public String getNameA() {
        return nameA;
    }

    public void setNameA(String nameA) {
        if (nameA == null) {
            nameA = "";
        }
        this.nameA = nameA;
    }

    public Content getContentA() {
        return contentA;
    }

    public void setContentA(Content contentA) {
        if (contentA != null) {
            this.contentA = contentA;
        }
    }

    public BigDecimal getRatingA() {
        return ratingA;
    }

    /**
     * Null becomes zero here, not RATING_FRESH, so clearing a rating is not the same as resetting
     * it to its initial value.
     */
    public void setRatingA(BigDecimal ratingA) {
        if (ratingA == null) {
            ratingA = BigDecimal.ZERO;
        }
        this.ratingA = ratingA;
    }

    public BigDecimal getOpinionScoreA() {
        return opinionScoreA;
    }

    public void setOpinionScoreA(BigDecimal opinionScoreA) {
        if (opinionScoreA == null) {
            opinionScoreA = BigDecimal.ZERO;
        }
        this.opinionScoreA = opinionScoreA;
    }

    public Integer getOpinionCountA() {
        return opinionCountA;
    }

    public void setOpinionCountA(Integer opinionCountA) {
        if (opinionCountA == null) {
            opinionCountA = 0;
        }
        this.opinionCountA = opinionCountA;
    }

    public String getOpinionCountsAJSON() {
        return opinionCountsA;
    }

    /**
     * Builds a new object from the stored text on each call, passing the raw uid field, which is
     * still null if no uid has been generated or set yet.
     */
    public OpinionCounts getOpinionCountsA() {
        return new OpinionCounts(opinionCountsA, uid);
    }

    /**
     * Serializes through OpinionCounts' JSON form, and null stores EMPTY_OPINION_COUNTS. The
     * column holds at most 255 characters.
     */
    public void setOpinionCountsA(OpinionCounts opinionCounts) {
        String val;
        if (opinionCounts == null) {
            val = EMPTY_OPINION_COUNTS;
        } else {
            val = opinionCounts.getJSONObject().toString();
        }
        setOpinionCountsA(val);
    }

    /**
     * Only reached from the public setter with non-null text, and stores the string as given.
     */
    private void setOpinionCountsA(String opinionCounts) {
        if (opinionCounts == null) {
            opinionCounts = "";
        }
        opinionCountsA = opinionCounts;
    }

    public RelationshipSide getSideB() {
        return sideB;
    }

    public String getPathB() {
        return pathB;
    }

    /**
     * The side B setters mirror side A: null strings become "", null numbers become zero.
     */
    public void setPathB(String pathB) {
        if (pathB == null) {
            pathB = "";
        }
        this.pathB = pathB;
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

    public Content getContentB() {
        return contentB;
    }

    public void setContentB(Content contentB) {
        if (contentB != null) {
            this.contentB = contentB;
        }
    }

    public BigDecimal getRatingB() {
        return ratingB;
    }

    public void setRatingB(BigDecimal ratingB) {
        if (ratingB == null) {
            ratingB = BigDecimal.ZERO;
        }
        this.ratingB = ratingB;
    }

    public BigDecimal getOpinionScoreB() {
        return opinionScoreB;
    }

    public void setOpinionScoreB(BigDecimal opinionScoreB) {
        if (opinionScoreB == null) {
            opinionScoreB = BigDecimal.ZERO;
        }
        this.opinionScoreB = opinionScoreB;
    }

    public Integer getOpinionCountB() {
        return opinionCountB;
    }

    public void setOpinionCountB(Integer opinionCountB) {
        if (opinionCountB == null) {
            opinionCountB = 0;
        }
        this.opinionCountB = opinionCountB;
    }

    /**
     * Same parsing as getOpinionCountsA, including the possibly null raw uid.
     */
    public OpinionCounts getOpinionCountsB() {
        return new OpinionCounts(opinionCountsB, uid);
    }

    public String getOpinionCountsBJSON() {
        return opinionCountsB;
    }

    /**
     * Same rules as setOpinionCountsA, applied to the side B column.
     */
    public void setOpinionCountsB(OpinionCounts opinionCounts) {
        String val;
        if (opinionCounts == null) {
            val = EMPTY_OPINION_COUNTS;
        } else {
            val = opinionCounts.getJSONObject().toString();
        }
        setOpinionCountsB(val);
    }

    private void setOpinionCountsB(String opinionCounts) {
        if (opinionCounts == null) {
            opinionCounts = "";
        }
        opinionCountsB = opinionCounts;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    /**
     * Audit setters ignore null, so once set, an audit value can only be replaced.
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

    /**
     * True after at least one real status change on this instance since it was created or loaded.
     */
    public boolean isStatusChanged() {
        return statusChanged;
    }

    public ContentStatus getOldStatus() {
        return oldStatus;
    }

    public Integer getOutOfDateCountA() {
        return outOfDateCountA;
    }

    /**
     * The out-of-date and inaccurate counters map null to 0 for their non-null columns.
     */
    public void setOutOfDateCountA(Integer outOfDateCountA) {
        if(outOfDateCountA==null)
            outOfDateCountA=0;
        this.outOfDateCountA = outOfDateCountA;
    }

    public Integer getInaccurateCountA() {
        return inaccurateCountA;
    }

    public void setInaccurateCountA(Integer inaccurateCountA) {
        if(inaccurateCountA==null)
            inaccurateCountA=0;
        this.inaccurateCountA = inaccurateCountA;
    }

    public Integer getOutOfDateCountB() {
        return outOfDateCountB;
    }

    public void setOutOfDateCountB(Integer outOfDateCountB) {
        if(outOfDateCountB==null)
            outOfDateCountB=0;
        this.outOfDateCountB = outOfDateCountB;
    }

    public Integer getInaccurateCountB() {
        return inaccurateCountB;
    }

    public void setInaccurateCountB(Integer inaccurateCountB) {
        if(inaccurateCountB==null)
            inaccurateCountB=0;
        this.inaccurateCountB = inaccurateCountB;
    }
}
