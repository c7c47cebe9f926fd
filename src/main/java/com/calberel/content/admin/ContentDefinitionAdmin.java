/*
 * Resolves the objects that content-definition admin pages work on from uids set on it during a
 * request, and carries the permission action sets those pages check. Content definitions, property
 * sheet groups, content sources and image types are fetched from their services, passing the
 * injected environment. The other three are found inside an already resolved parent: a
 * relationship definition among the content definition's B-side definitions, a relationship kind
 * in that relationship definition, and a property sheet in the group. Callers therefore set every
 * uid along a chain before calling the getter at its end, and a getter called first pulls in its
 * parents.
 */
package com.calberel.content.admin;

import com.calberel.content.ContentDefinition;
import com.calberel.content.ContentSource;
import com.calberel.content.ContentSourceService;
import com.calberel.content.DefinitionService;
import com.calberel.content.ImageType;
import com.calberel.content.ImageTypeService;
import com.calberel.content.PropertySheet;
import com.calberel.content.PropertySheetGroup;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipKind;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.ResourceActions;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Per-request holder for content-definition admin pages. Each getter loads its object on first
 * call when its uid is set, then keeps it for the rest of the request.
 */
@Name("contentDefinitionAdmin")
@Scope(ScopeType.EVENT)
public class ContentDefinitionAdmin {

    private static final Logger log = Logger.getLogger(ContentDefinitionAdmin.class);

    /**
     * Source of content definitions and property sheet groups; the other two services each serve
     * one kind of object.
     */
    @In(create=true)
    private DefinitionService definitionService;

    @In(create=true)
    private ContentSourceService contentSourceService;

    @In(create=true)
    private ImageTypeService imageTypeService;

    /**
     * Passed to every service lookup in this class, so each uid is resolved within this
     * environment.
     */
    @In
    private Environment environment;

    /**
     * Each object field pairs with the uid field after it. A null object with a non-null uid means
     * not yet loaded, and a lookup that returns null leaves the object null, so the next getter
     * call asks the service again.
     */
    private ContentDefinition contentDefinition;
    private String contentDefinitionUid;
    private RelationshipDefinition relationshipDefinition;
    private String relationshipDefinitionUid;

    /**
     * Kinds and property sheets have no service of their own here; they are found through the
     * relationship definition and the group.
     */
    private RelationshipKind relationshipKind;
    private String relationshipKindUid;
    private PropertySheetGroup propertySheetGroup;
    private String propertySheetGroupUid;

    private PropertySheet propertySheet;
    private String propertySheetUid;
    private ContentSource contentSource;
    private String contentSourceUid;
    private ImageType imageType;
    private String imageTypeUid;

    /**
     * These resource names select the permissions each action set checks. psActions covers
     * property sheets.
     */
    private ResourceActions cdActions = new ResourceActions("contentDefinition");
    private ResourceActions rdActions = new ResourceActions("relationshipDefinition");
    private ResourceActions rkActions = new ResourceActions("relationshipKind");
    private ResourceActions psActions = new ResourceActions("propertySheet");

    public ContentDefinitionAdmin() {
        super();
    }

    /**
     * The relationship definition and relationship kind getters both start from this method, so
     * its cached result also fixes which definition they search.
     */
    public ContentDefinition getContentDefinition() {
        // Once loaded, the field is not reloaded. Setting a different uid later in the same
        // request has no effect unless the object is also set to null.
        if ((contentDefinition == null) && (contentDefinitionUid != null)) {
            contentDefinition = definitionService.getContentDefinitionByUid(environment, contentDefinitionUid);
        }
        return contentDefinition;
    }

    /**
     * Setting the object directly skips the uid lookup and leaves the uid unchanged.
     */
    public void setContentDefinition(ContentDefinition contentDefinition) {
        this.contentDefinition = contentDefinition;
    }

    public String getContentDefinitionUid() {
        return contentDefinitionUid;
    }

    /**
     * Setting this to null does not clear a loaded definition either; only
     * setContentDefinition(null) does.
     */
    public void setContentDefinitionUid(String contentDefinitionUid) {
        this.contentDefinitionUid = contentDefinitionUid;
    }

    /**
     * The same instance is returned on each call, so every permission check on content definitions
     * within one request uses one action set.
     */
    public ResourceActions getContentDefinitionActions() {
        return cdActions;
    }

    public ResourceActions getRelationshipDefinitionActions() {
        return rdActions;
    }


    public ResourceActions getRelationshipKindActions() {
        return rkActions;
    }

    public ResourceActions getPropertySheetActions() {
        return psActions;
    }

    /**
     * If contentDefinitionUid changes after this loads, the cached value still belongs to the
     * earlier definition.
     */
    public RelationshipDefinition getRelationshipDefinition() {
        if ((relationshipDefinition == null) && (relationshipDefinitionUid != null)) {
            // Only the content definition's B-side relationship definitions are searched, so
            // contentDefinitionUid must resolve first.
            relationshipDefinition = getContentDefinition().getBRelationshipDefinitionByUid(relationshipDefinitionUid);
        }
        return relationshipDefinition;
    }

    public void setRelationshipDefinition(RelationshipDefinition relationshipDefinition) {
        this.relationshipDefinition = relationshipDefinition;
    }

    public String getRelationshipDefinitionUid() {
        return relationshipDefinitionUid;
    }

    public void setRelationshipDefinitionUid(String relationshipDefinitionUid) {
        this.relationshipDefinitionUid = relationshipDefinitionUid;
    }

    /**
     * With all three uids set, a first call here runs getContentDefinition, then
     * getRelationshipDefinition, then this lookup, and all three fields stay filled for later
     * calls.
     */
    public RelationshipKind getRelationshipKind() {
        if ((relationshipKind == null) && (relationshipKindUid != null)) {
            // Resolved through the relationship definition, which itself needs both
            // contentDefinitionUid and relationshipDefinitionUid.
            relationshipKind = getRelationshipDefinition().getRelationshipKindByUid(relationshipKindUid);
        }
        return relationshipKind;
    }

    public void setRelationshipKind(RelationshipKind relationshipKind) {
        this.relationshipKind = relationshipKind;
    }

    public String getRelationshipKindUid() {
        return relationshipKindUid;
    }

    public void setRelationshipKindUid(String relationshipKindUid) {
        this.relationshipKindUid = relationshipKindUid;
    }

    public PropertySheetGroup getPropertySheetGroup() {
        if ((propertySheetGroup == null) && (propertySheetGroupUid != null)) {
            // Looked up within the current environment, as are content sources and image types.
            propertySheetGroup = definitionService.getPropertySheetGroupByUid(environment, propertySheetGroupUid);
        }
        return propertySheetGroup;
    }

    public void setPropertySheetGroup(PropertySheetGroup propertySheetGroup) {
        this.propertySheetGroup = propertySheetGroup;
    }

    public String getPropertySheetGroupUid() {
        return propertySheetGroupUid;
    }

    public void setPropertySheetGroupUid(String propertySheetGroupUid) {
        this.propertySheetGroupUid = propertySheetGroupUid;
    }

    /**
     * A group set directly through setPropertySheetGroup is searched here just as a looked-up one
     * is.
     */
    public PropertySheet getPropertySheet() {
        if (propertySheet == null && (propertySheetUid != null)) {
            // Resolved through the property sheet group, so propertySheetGroupUid must be set and
            // resolve.
            propertySheet = getPropertySheetGroup().getPropertySheetByUid(propertySheetUid);
        }
        return propertySheet;
    }

    public void setPropertySheet(PropertySheet propertySheet) {
        this.propertySheet = propertySheet;
    }

    public String getPropertySheetUid() {
        return propertySheetUid;
    }

    public void setPropertySheetUid(String propertySheetUid) {
        this.propertySheetUid = propertySheetUid;
    }

    /**
     * Needs no other uid; only contentSourceUid and the environment take part.
     */
    public ContentSource getContentSource() {
        if ((contentSource == null) && (contentSourceUid != null)) {
            contentSource = contentSourceService.getContentSourceByUid(environment, contentSourceUid);
        }
        return contentSource;
    }

    public void setContentSource(ContentSource contentSource) {
        this.contentSource = contentSource;
    }

    public String getContentSourceUid() {
        return contentSourceUid;
    }

    public void setContentSourceUid(String contentSourceUid) {
        this.contentSourceUid = contentSourceUid;
    }

    /**
     * Same pattern as getContentSource, using the image type service.
     */
    public ImageType getImageType() {
        if ((imageType == null) && (imageTypeUid != null)) {
            imageType = imageTypeService.getImageTypeByUid(environment, imageTypeUid);
        }
        return imageType;
    }

    /**
     * Setting any object replaces the loaded value; setting null makes the next getter call look
     * up by its uid again.
     */
    public void setImageType(ImageType imageType) {
        this.imageType = imageType;
    }

    public String getImageTypeUid() {
        return imageTypeUid;
    }

    public void setImageTypeUid(String imageTypeUid) {
        this.imageTypeUid = imageTypeUid;
    }

}
