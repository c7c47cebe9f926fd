package com.calberel.kiwi;

import java.util.Date;

/**
 * An environment object that records who created and last modified it, and when. The setters
 * ignore null, so AuditableUtils can fill the fields without clearing them.
 */
public interface AuditableObject extends EnvironmentObject {

    User getCreatedBy();

    void setCreatedBy(User createdBy);

    User getModifiedBy();

    void setModifiedBy(User modifiedBy);

    Date getCreated();

    void setCreated(Date created);

    Date getModified();

    void setModified(Date modified);
}
