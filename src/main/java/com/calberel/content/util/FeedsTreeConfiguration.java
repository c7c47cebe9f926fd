/*
 * Extends the content tree setup to pick one relationship from a list of candidates and derive the
 * definition, content and path from it. Selection is lazy: when no relationship is set, the
 * relationship, definition and content getters each pick the list's first entry, so callers may
 * read any of them first. Depth and validity read feed-specific properties. The first properties
 * lookup also installs an "rssfeed" pager sized from the environment.
 */
package com.calberel.content.util;

import com.calberel.content.Content;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.kiwi.Environment;
import com.calberel.utils.Pager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedsTreeConfiguration extends ContentTreeConfiguration {

    private List<Relationship> relationships;
    private PropertiesHolder propertiesHolder;
    private String basePath = null;
    private Environment environment;


    /**
     * Copies the other configuration through its getters. Its pagers are not carried over.
     */
    public FeedsTreeConfiguration(ContentTreeConfiguration treeConfig, Environment environment) {
       this(treeConfig.getRelationshipDefinition(), treeConfig.getRelationship(), treeConfig.getContent(), treeConfig.getHighlight(), treeConfig.getPropertiesHolder(), treeConfig.getPath(), treeConfig.getView(), environment);

    }

    public FeedsTreeConfiguration(RelationshipDefinition relationshipDefinition,
                                  Relationship relationship,
                                  Content content,
                                  Relationship highlight,
                                  PropertiesHolder propertiesHolder,
                                  String path,
                                  String view,
                                  Environment environment) {
        super(relationshipDefinition, relationship, content, highlight, propertiesHolder, path, view);
        setEnvironment(environment);
    }

    public FeedsTreeConfiguration(RelationshipDefinition relationshipDefinition,
                                  List<Relationship> relationships,
                                  Content content,
                                  Relationship highlight,
                                  PropertiesHolder propertiesHolder,
                                  String path,
                                  String view,
                                  Environment env) {
        // The relationship is passed as null so that the first read picks it from the list.
        super(relationshipDefinition, null, content, highlight, propertiesHolder, path, view);
        setRelationships(relationships);
        setEnvironment(env);
    }

    public Relationship getRelationship() {
        if ((super.getRelationship() == null) && (relationships != null) && (!relationships.isEmpty())) {
			selectRelationship(relationships.get(0));
		}
        return super.getRelationship();
    }

    public RelationshipDefinition getRelationshipDefinition() {
        // The definition comes from the selected relationship, so selection is forced before it is
        // read. getContent does the same for content.
        if (super.getRelationship() == null) {
		    getRelationship();
		}
        return super.getRelationshipDefinition();
    }

    public Content getContent() {
        if (super.getContent() == null) {
            getRelationship();
        }
        return super.getContent();
    }

    public List<Relationship> getRelationships() {
        return relationships;
    }

    public void setRelationships(List<Relationship> relationships) {
        this.relationships = relationships;
    }

    public int getDepth() {
        int defaultDepth = 1;
        if (getRelationshipDefinition() != null) {
            // Reads feedDepth rather than the parent's contentTreeDepth, with a default of 1.
            // getRelationshipDefinition may select the first listed relationship along the way.
            return getPropertiesHolder().getIntProperty(getRelationshipDefinition().getVarName(), "feedDepth", defaultDepth);
        }
        return defaultDepth;
    }

    /**
     * Not valid without a relationship (the root content), which gives no feeds.
     */
    public boolean isValid() {
        // getRelationship runs first, so a selection has filled in the definition before
        // isRenderable reads it.
        return (getRelationship() != null) && isRenderable() && isIncludeContentFeedTree();
    }

    public boolean isIncludeContentFeedTree() {
        return getPropertiesHolder().getBooleanProperty(getRelationshipDefinition().getVarName(), "includeContentFeedTree", false);
    }

    /**
     * The first call stores a new holder in this class's own field, which afterwards only marks
     * that setup has run. The holder returned is the parent's, as given to the constructor. Until
     * this method has run, getPager("rssfeed") returns null.
     */
    public PropertiesHolder getPropertiesHolder() {
        if (propertiesHolder == null) {
            propertiesHolder = new PropertiesHolder();

            // With an environment, any pager map is replaced by one holding only an "rssfeed"
            // pager built from the items per feed. Without an environment no pager is installed,
            // yet setup still counts as done.
            if(null != getEnvironment()) {
                //initialize the default RSS feed paging from the environment's items per feed.
                Map<String, Pager> pagers = new HashMap<String, Pager>();
                pagers.put("rssfeed", new Pager(getEnvironment().getItemsPerFeed().intValue(), getEnvironment().getItemsPerFeed()));
                setPagers(pagers);
            }
        }

        return super.getPropertiesHolder();
    }

    /**
     * A relationship not in the list is ignored. With an empty list, or none, any relationship is
     * accepted.
     */
    public void selectRelationship(Relationship relationship) {
        boolean select = false;
        if ((relationship != null) && (relationships != null) && (!relationships.isEmpty())) {
            if (relationships.contains(relationship)) {
                select = true;
            }
        } else {
            select = true;
        }

        if (select) {
            // The path before the first selection is kept as the base, so each selection replaces
            // the suffix. Example: base "/feeds" with resolved paths "a" then "b" gives "/feeds/a"
            // and then "/feeds/b", not "/feeds/a/b".
            if (basePath == null) {
                basePath = super.getPath();
            }
            super.setRelationship(relationship);
            // getRelationship now returns the relationship just stored, so the definition and
            // content come from it.
            super.setRelationshipDefinition(getRelationship().getDefinition());
            super.setContent(getRelationship().getContentB());
            super.setPath(basePath + "/" + relationship.getResolvedPath());
        }
    }

    /**
     * Clears the parent's fields so the next getter re-selects the first listed relationship. The
     * base path is kept, so later paths still build on the original one.
     */
    public void resetRelationship() {
       setRelationship(null);
       setContent(null);
       setRelationshipDefinition(null);
   }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment env) {
        this.environment = env;
    }
}
