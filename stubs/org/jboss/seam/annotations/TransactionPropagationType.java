/*
 * Stand-in for JBoss Seam 2 (not served by any registry), written from this project's callers.
 */
package org.jboss.seam.annotations;

public enum TransactionPropagationType {
    REQUIRED, MANDATORY, SUPPORTS, NEVER
}
