/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet;

/**
 * What restlets and resources of one application share; nothing here.
 */
public class Context {
}
