package com.calberel.kiwi;

import com.calberel.utils.domain.PersistentObject;

/**
 * A stored object that belongs to one environment.
 */
public interface EnvironmentObject extends PersistentObject {

    Environment getEnvironment();

    void setEnvironment(Environment environment);
}
