package com.calberel.utils.domain;

/**
 * A stored API object, known by its database id and by its uid.
 */
public interface PersistentObject extends APIObject {

    Long getId();

    void setId(Long id);

    String getUid();

    void setUid(String uid);
}
