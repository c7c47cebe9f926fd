/*
 * Stand-in for JBoss Seam 2 (not served by any registry), written from this project's callers.
 */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jboss.seam.ScopeType;

/**
 * The context a component instance is kept in; EVENT when absent.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Scope {
    ScopeType value();
}
