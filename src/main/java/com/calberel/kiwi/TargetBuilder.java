package com.calberel.kiwi;

import java.util.Set;

/**
 * Builds the routes of one environment: the engine sets the environment, then attaches every
 * target to that environment's router.
 */
public interface TargetBuilder {

    Set<Target> getTargets();

    Environment getEnvironment();

    void setEnvironment(Environment environment);
}
