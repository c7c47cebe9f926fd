/*
 * Gathers what a content tree render needs: relationship definition, relationship, content,
 * highlighted relationship, properties, path, view and named pagers. From per-definition
 * properties it answers whether the tree should be rendered and how deep. Validity and inclusion
 * read the properties holder under the definition's variable name. Both the definition and the
 * holder must therefore be set before isValid, isRenderable or isIncludeContentTree is called.
 */
package com.calberel.content.util;

import com.calberel.content.Content;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.utils.Pager;

import java.util.Map;

/**
 * Utility class for setting up the state of the Content Tree.
 */
public class ContentTreeConfiguration {

    private RelationshipDefinition relationshipDefinition;
    private Content content;
    private Relationship relationship;
    private Relationship highlight;
    private PropertiesHolder propertiesHolder;
    private String path;
    private Map<String, Pager> pagers;
    private String view;


    /**
     * Leaves every field null. The public constructors run it first and then fill the fields
     * through the setters.
     */
    protected ContentTreeConfiguration() {
        super();
    }

    public ContentTreeConfiguration(RelationshipDefinition relationshipDefinition, Relationship relationship, Content content, Relationship highlight, PropertiesHolder propertiesHolder, String path, String view) {
        this();
        setRelationshipDefinition(relationshipDefinition);
        setRelationship(relationship);
        setContent(content);
        setHighlight(highlight);
        setPropertiesHolder(propertiesHolder);
        setPath(path);
        setView(view);
    }

    /**
     * Same as the seven-argument form, which leaves pagers null, plus a map of pagers keyed by
     * name.
     */
    public ContentTreeConfiguration(RelationshipDefinition relationshipDefinition, Relationship relationship, Content content, Relationship highlight, PropertiesHolder propertiesHolder, String path, Map<String, Pager> pagers, String view) {
        this(relationshipDefinition, relationship, content, highlight, propertiesHolder, path, view);
        setPagers(pagers);
    }

    public boolean isValid() {
        // Valid when renderable and either the includeContentTree property is true or the
        // highlighted relationship equals the current one. A null highlight therefore depends on
        // the property alone.
        return isRenderable() && (isIncludeContentTree() || (highlight != null && highlight.equals(relationship)));
    }

    public boolean isRenderable() {
        return relationshipDefinition.isRenderable(propertiesHolder);
    }

    public boolean isIncludeContentTree() {
        return propertiesHolder.getBooleanProperty(relationshipDefinition.getVarName(), "includeContentTree", false);
    }

    /**
     * Reads contentTreeDepth under the definition's variable name, falling back to 1. With no
     * definition it returns 1 without touching the properties holder.
     */
    public int getDepth() {
        int defaultDepth = 1;
        if (relationshipDefinition != null) {
            return propertiesHolder.getIntProperty(relationshipDefinition.getVarName(), "contentTreeDepth", defaultDepth);
        }
        return defaultDepth;
    }

    /**
     * Returns null when no map was given or the name has no entry.
     */
    public Pager getPager(String name) {
        if (pagers != null) {
            return pagers.get(name);
        }
        return null;
    }

    public RelationshipDefinition getRelationshipDefinition() {
        return relationshipDefinition;
    }

    public void setRelationshipDefinition(RelationshipDefinition relationshipDefinition) {
        this.relationshipDefinition = relationshipDefinition;
    }

    public Relationship getRelationship() {
        return relationship;
    }

    public void setRelationship(Relationship relationship) {
        this.relationship = relationship;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public Relationship getHighlight() {
        return highlight;
    }

    public void setHighlight(Relationship highlight) {
        this.highlight = highlight;
    }

    public PropertiesHolder getPropertiesHolder() {
        return propertiesHolder;
    }

    public void setPropertiesHolder(PropertiesHolder propertiesHolder) {
        this.propertiesHolder = propertiesHolder;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Map<String, Pager> getPagers() {
        return pagers;
    }

    public void setPagers(Map<String, Pager> pagers) {
        this.pagers = pagers;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }
}
