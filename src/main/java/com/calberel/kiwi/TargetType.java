package com.calberel.kiwi;

/**
 * What the target of a route is. SEAM_COMPONENT_RESOURCE: the name of a Seam component that is a
 * Restlet Resource, created for each request.
 */
public enum TargetType {

    SEAM_COMPONENT_RESOURCE
}
