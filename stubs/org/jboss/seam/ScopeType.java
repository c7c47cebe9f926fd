/*
 * Stand-in for JBoss Seam 2 (not served by any registry), written from this project's callers.
 */
package org.jboss.seam;

/**
 * The contexts a component can live in: one instance per event, or one for the application.
 */
public enum ScopeType {
    EVENT, APPLICATION
}
