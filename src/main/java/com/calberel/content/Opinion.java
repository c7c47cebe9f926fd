package com.calberel.content;

import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.utils.domain.UidGen;

import java.util.Calendar;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.jboss.seam.annotations.Name;

/**
 * One user's score for a relationship. Opinions are first kept in the "Opinions" cache and later
 * saved with processed=false; the opinion calculation then folds them into the relationship's
 * score and marks them processed. Scores -101 and -100 mark the content as inaccurate or out of
 * date. Identity, equality and hashing use the uid, compared ignoring case.
 */
@Entity
@Table(name = "OPINION")
@Name("opinion")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class Opinion {

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    @Column(name = "UID", unique = true, nullable = false, length = 12)
    private String uid = null;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ENVIRONMENT_ID")
    private Environment environment;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "RELATIONSHIP_ID")
    private Relationship relationship;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "USER_ID")
    private User user;

    @Column(name = "SCORE", nullable = false)
    private Integer score = 0;

    @Column(name = "PROCESSED", nullable = false)
    private boolean processed = false;

    @Column(name = "REMOTE_ADDRESS", length = 100, nullable = true)
    private String remoteAddress = "";

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATED", nullable = false)
    private Date created = null;

    /**
     * The uids of environment, user and relationship travel with a cached opinion, so the saving
     * job can look the entities up again in its own transaction. They are not stored.
     */
    @Transient
    private String environmentUid = null;
    @Transient
    private String userUid = null;
    @Transient
    private String relationshipUid = null;

    /**
     * Starts true. The opinion policy rules set it to false to reject the opinion.
     */
    @Transient
    private boolean valid = true;

    /**
     * Assigns a fresh uid at once, so an opinion that is only cached still has one.
     */
    public Opinion() {
        setUid(UidGen.getUid());
    }

    /**
     * The environment is taken from the relationship.
     */
    public Opinion(Relationship relationship) {
        this();
        setRelationship(relationship);
    }

    @Override
    public String toString() {
        return "Opinion";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Opinion)) {
            return false;
        } else {
            return getUid().equalsIgnoreCase(((Opinion) o).getUid());
        }
    }

    @Override
    public int hashCode() {
        return getUid().toUpperCase().hashCode();
    }

    /**
     * Fills the uid if missing, and the creation time unless one is set.
     */
    @PrePersist
    public void onCreate() {
        getUid();
        if (getCreated() == null) {
            setCreated(Calendar.getInstance().getTime());
        }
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

    public Relationship getRelationship() {
        return relationship;
    }

    /**
     * Also takes the environment from the relationship. Null changes nothing.
     */
    public void setRelationship(Relationship relationship) {
        if (relationship != null) {
            this.relationship = relationship;
            setEnvironment(relationship.getEnvironment());
        }
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        if (user != null) {
            this.user = user;
        }
    }

    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        if (score != null) {
            this.score = score;
        }
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        if (created != null) {
            this.created = created;
        }
    }

    public String getEnvironmentUid() {
        return environmentUid;
    }

    public void setEnvironmentUid(String environmentUid) {
        this.environmentUid = environmentUid;
    }

    public String getUserUid() {
        return userUid;
    }

    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    public String getRelationshipUid() {
        return relationshipUid;
    }

    public void setRelationshipUid(String relationshipUid) {
        this.relationshipUid = relationshipUid;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
