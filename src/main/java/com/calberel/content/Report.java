/*
 * Models a user-submitted report about a Relationship, stored as a JPA entity and tied to that
 * relationship's environment. The constructors check the mandatory reporter fields and attach the
 * relationship, which also copies its environment. setStatus records the previous status and a
 * changed flag in fields that are never stored, so these describe only changes made to this
 * in-memory instance. getJSONObject and getElement render the same data as JSON or DOM XML, each
 * with a short and a detailed form. The persistence callbacks make sure a uid exists and hand the
 * entity to AuditableUtils before inserts and updates.
 */
package com.calberel.content;

import com.calberel.kiwi.AuditableObject;
import com.calberel.kiwi.AuditableUtils;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.EnvironmentObject;
import com.calberel.kiwi.User;
import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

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

/**
 * Identity for equals, hashCode and compareTo is the uid compared without regard to case, not the
 * database id, so an instance hashes the same before and after it is first saved.
 */
@Entity
@Table(name = "REPORT")
@Name("report")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class Report implements EnvironmentObject, AuditableObject, Comparable {

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    /**
     * Twelve-character identifier that must never be null in the table; the constructor generates
     * one and getUid generates another if the field is ever null.
     */
    @Column(name = "UID", unique = true, nullable = false, length = 12)
    private String uid = null;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ENVIRONMENT_ID")
    private Environment environment;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "RELATIONSHIP_ID")
    private Relationship relationship;

    @Column(name = "REPORTER_NAME", nullable = false, length = 50)
    private String reporterName = "";

    @Column(name = "REPORTER_EMAIL", nullable = false, length = 50)
    private String reporterEmail = "";

    @Column(name = "REASONS", nullable = false, length = 255)
    private String reasons = "";

    @Column(name = "DETAILS", nullable = false, length = 255)
    private String details = "";

    @Column(name = "OPT_IN", nullable = false, length = 1)
    private boolean optIn = false;

    /**
     * Starts as NEW; setStatus compares against this value to decide whether a change happened.
     */
    @Column(name = "REPORT_STATUS", nullable = false)
    private ReportStatus status = ReportStatus.NEW;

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

    @Column(name = "REMOTE_ADDRESS", length = 100, nullable = true)
    private String remoteAddress = "";

    @Transient
    private String userAgent = "";
    @Transient
    private String referer = "";
    @Transient
    private String url = "";
    @Transient
    private boolean statusChanged = false;
    @Transient
    private ReportStatus oldStatus = ReportStatus.NEW;

    /**
     * Every instance gets a fresh uid here; when the fields are filled from storage, the stored
     * uid replaces it.
     */
    public Report() {
        setUid(UidGen.getUid());
    }

    public Report(String reporterName, String reporterEmail, String details, boolean optIn, String reasons, Relationship relationship) {
        this();
        // Name, email and reasons must be non-blank (not null, empty or whitespace only) and the
        // relationship non-null; details may be empty, and a null details becomes "" in its
        // setter. If any check fails, the constructor throws before setting a field, so no partly
        // filled report is returned.
        if (!StringUtils.isBlank(reporterName) && !StringUtils.isBlank(reporterEmail) && !StringUtils.isBlank(reasons) && relationship != null) {
            setReporterName(reporterName);
            setReporterEmail(reporterEmail);
            setDetails(details);
            setOptIn(optIn);
            setReasons(reasons);
            // The environment comes from the relationship, and setRelationship copies it again, so
            // both links agree.
            setEnvironment(relationship.getEnvironment());
            setRelationship(relationship);
        } else {
            throw new IllegalArgumentException("Mandatory fields required (name, email, reasons, relationship");
        }
    }

    public Report(String reporterName, String reporterEmail, String details, boolean optIn, String reasons, Relationship relationship, ReportStatus status) {
        this(reporterName, reporterEmail, details, optIn, reasons, relationship);
        // Because status starts as NEW, passing NEW or null changes nothing, while any other value
        // sets oldStatus to NEW and statusChanged to true.
        setStatus(status);
    }

    @Override
    public String toString() {
        return "Report";
    }

    @Override
    public boolean equals(Object o) {
        // Uids are compared ignoring case, so two instances loaded separately for the same row are
        // equal; any non-Report, including null, gives false.
        if (this == o) {
            return true;
        } else if (!(o instanceof Report)) {
            return false;
        } else {
            Report report = (Report) o;
            return getUid().equalsIgnoreCase(report.getUid());
        }
    }

    /**
     * Uses the same case-insensitive uid key as equals, so compareTo returns 0 exactly when equals
     * is true; a non-Report argument throws ClassCastException at the cast.
     */
    public int compareTo(Object o) throws ClassCastException {
        if (this == o) {
            return 0;
        } else if (equals(o)) {
            return 0;
        } else {
            Report report = (Report) o;
            return getUid().compareToIgnoreCase(report.getUid());
        }
    }

    @Override
    public int hashCode() {
        // Upper-casing keeps the hash in line with the case-insensitive equals: uids "ab12" and
        // "AB12" are equal and hash alike.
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
        obj.put("relationship", getRelationship().getIdentityJSONObject());
        obj.put("statusChanged", isStatusChanged());
        obj.put("oldStatus", getOldStatus().getName());
        obj.put("status", getStatus().getName());
        if (detailed) {
            obj.put("environment", getEnvironment().getIdentityJSONObject());
            obj.put("createdBy", getCreatedBy().getIdentityJSONObject());
            obj.put("modifiedBy", getModifiedBy().getIdentityJSONObject());
            obj.put("created", getCreated());
            obj.put("modified", getModified());
            //details
            obj.put("reporterName", getReporterName());
            obj.put("reporterEmail", getReporterEmail());
            obj.put("details", getDetails());
            obj.put("optIn", "" + isOptIn());
            obj.put("reasons", getReasons());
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
        Element element = document.createElement("Report");
        element.setAttribute("uid", getUid());
        element.appendChild(getRelationship().getIdentityElement(document));
        element.appendChild(APIUtils.getElement(document, "StatusChanged", isStatusChanged() ? "true" : "false"));
        element.appendChild(APIUtils.getElement(document, "OldStatus", getOldStatus().getName()));
        if (detailed) {
            element.appendChild(getEnvironment().getElement(document, detailed));
            element.appendChild(getRelationship().getElement(document, detailed));
            element.appendChild(getCreatedBy().getIdentityElement(document, "CreatedBy"));
            element.appendChild(getModifiedBy().getIdentityElement(document, "ModifiedBy"));
            element.setAttribute("created", getCreated().toString());
            element.setAttribute("modified", getModified().toString());
            //report details
            element.appendChild(APIUtils.getElement(document, "ReporterName", "" + getReporterName()));
            element.appendChild(APIUtils.getElement(document, "ReporterEmail", "" + getReporterEmail()));
            element.appendChild(APIUtils.getElement(document, "Details", "" + getDetails()));
            element.appendChild(APIUtils.getElement(document, "OptIn", "" + isOptIn()));
            element.appendChild(APIUtils.getElement(document, "Reasons", getReasons()));
            element.appendChild(APIUtils.getElement(document, "ContentStatus", getStatus().getName()));
        }
        return element;
    }

    @Transient
    public Element getIdentityElement(Document document) {
        return getIdentityElement(document, "Report");
    }

    @Transient
    public Element getIdentityElement(Document document, String name) {
        return APIUtils.getIdentityElement(document, name, this);
    }

    @PrePersist
    public void onCreate() {
        // Called for its side effect: it generates a uid if the field is still null, so the
        // non-null UID column is filled before the insert.
        getUid();
        AuditableUtils.onCreate(this);
    }

    @PreUpdate
    public void onModify() {
        AuditableUtils.onModify(this);
    }

    @Transient
    public List<String> getReasonList() {
        List<String> lst = new ArrayList<String>();
        // A null reasons value gives an empty list; an empty string does too, because the Scanner
        // finds no token.
        if (getReasons() == null) {
            return lst;
        }
        // Only commas split, so spaces are kept: "spam, abuse" gives "spam" and " abuse".
        Scanner sc = new Scanner(getReasons()).useDelimiter(",");
        while (sc.hasNext()) {
            lst.add(sc.next());
        }
        return lst;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        // A null id is ignored, so an assigned id can't be cleared through this setter.
        if (id != null) {
            this.id = id;
        }
    }

    public String getUid() {
        // Generates a uid lazily if the field is null, so callers never see null and equals and
        // hashCode can rely on it.
        if (this.uid == null) {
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

    public Relationship getRelationship() {
        return relationship;
    }

    public void setRelationship(Relationship relationship) {
        // Also moves the report to the relationship's environment, so both links point to the same
        // one; a null relationship is ignored.
        if (relationship != null) {
            this.relationship = relationship;
            this.setEnvironment(relationship.getEnvironment());
        }

    }

    public String getReporterName() {
        return reporterName;
    }

    public void setReporterName(String reporterName) {
        // Null becomes "" here and in the email, reasons and details setters, which fits their
        // non-null columns.
        if (reporterName == null) {
            reporterName = "";
        }
        this.reporterName = reporterName;
    }

    public String getReporterEmail() {
        return reporterEmail;
    }

    public void setReporterEmail(String reporterEmail) {
        if (reporterEmail == null) {
            reporterEmail = "";
        }
        this.reporterEmail = reporterEmail;
    }

    public String getReasons() {
        return reasons;
    }

    public void setReasons(String reasons) {
        if (reasons == null) {
            reasons = "";
        }
        this.reasons = reasons;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        if (details == null) {
            details = "";
        }
        this.details = details;
    }

    public boolean isOptIn() {
        return optIn;
    }

    public void setOptIn(boolean optIn) {
        this.optIn = optIn;
    }

    public ReportStatus getStatus() {
        return status;
    }

    public void setStatus(ReportStatus status) {
        // Only a real change counts: null or the current value is a no-op. On a change, the
        // previous value becomes oldStatus and statusChanged stays true until it is reset through
        // setStatusChanged, so NEW, then REFER, then ACCEPTED leaves oldStatus REFER.
        if (status != null && !this.status.equals(status)) {
            setOldStatus(this.status);
            this.status = status;
            setStatusChanged(true);
        }
    }

    /**
     * Takes the exact enum constant name, which is case-sensitive; an unknown name or null leaves
     * the status and the change tracking as they were.
     */
    public void setStatus(String status) {
        try {
            ReportStatus newStatus = ReportStatus.valueOf(status); // will throw IllegalArgumentException if invalid
            setStatus(newStatus); // not called if exception thrown at previous step
        } catch (java.lang.IllegalArgumentException e) {
            // do nothing for now
        } catch (NullPointerException e) {
            // no name leaves the status as it is too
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

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        // Stores the value as given, null included, which the nullable column allows.
        this.remoteAddress = remoteAddress;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Transient
    public boolean isNew() {
        // These predicates check only the current status, never oldStatus.
        return getStatus().equals(ReportStatus.NEW);
    }

    @Transient
    public boolean isRefer() {
        return getStatus().equals(ReportStatus.REFER);
    }

    @Transient
    public boolean isAccepted() {
        return getStatus().equals(ReportStatus.ACCEPTED);
    }

    @Transient
    public boolean isRejected() {
        return getStatus().equals(ReportStatus.REJECTED);
    }

    public boolean isStatusChanged() {
        return statusChanged;
    }

    public void setStatusChanged(boolean statusChanged) {
        this.statusChanged = statusChanged;
    }

    public ReportStatus getOldStatus() {
        return oldStatus;
    }

    public void setOldStatus(ReportStatus oldStatus) {
        this.oldStatus = oldStatus;
    }
}
