package com.calberel.pop;

import com.calberel.kiwi.Environment;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Index;
import org.jboss.seam.annotations.Name;

/**
 * Hits on a stored object, counted in HITS, at the time CREATED. The object is named by its id and
 * its class name (OBJECT_ID, OBJECT_CLASS), so any entity can be hit; RatingService sums HITS with
 * native SQL. Hits are only written and summed, never loaded as entities, so they are not cached.
 */
@Entity
@Table(name = "HIT")
@Name("hit")
public class Hit {
    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ENVIRONMENT_ID")
    private Environment environment;

    @Column(name = "OBJECT_ID", nullable = false)
    @Index(name = "OBJECT_IND")
    private Long objectId;

    /**
     * The fully qualified name of the object's entity class, e.g. com.calberel.content.Relationship.
     */
    @Column(name = "OBJECT_CLASS", nullable = false, length = 255)
    private String objectClass = "";

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATED", nullable = false)
    private Date created = null;

    @Column(name = "HITS", nullable = false)
    private int hits = 1;

    @Column(name = "SOURCE", nullable = false)
    private HitSource source = HitSource.STANDARD;

    public Hit() {
    }

    /**
     * One hit on the object, now.
     */
    public Hit(Environment environment, Long objectId, String objectClass, HitSource source) {
        setEnvironment(environment);
        setObjectId(objectId);
        setObjectClass(objectClass);
        setSource(source);
        setCreated(new Date());
    }

    @Override
    public String toString() {
        return "Hit: " + getObjectClass() + " " + getObjectId();
    }

    public Long getId() {
        return id;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        if (environment != null) {
            this.environment = environment;
        }
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        if (objectId != null) {
            this.objectId = objectId;
        }
    }

    public String getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(String objectClass) {
        if (objectClass != null) {
            this.objectClass = objectClass;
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

    public int getHits() {
        return hits;
    }

    public void setHits(int hits) {
        this.hits = hits;
    }

    public HitSource getSource() {
        return source;
    }

    public void setSource(HitSource source) {
        if (source != null) {
            this.source = source;
        }
    }
}
