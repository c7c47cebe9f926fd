/*
 * Produces one content tree in four output forms: a map, a JSON object, a DOM element, or a sorted
 * set of feed items. Each public method creates the matching builder and sets its root from side B
 * of the configured relationship. It then runs the same recursive walk. The walk visits content
 * B's association and child relationship definitions, opens a section for each one that is
 * included, fetches the related content and hands each relationship to handleRelationship. That
 * method adds the item and, for composite types, recurses into a builder rooted at that item until
 * the configured depth is reached.
 */
package com.calberel.content.tree;

import com.calberel.content.Content;
import com.calberel.content.ContentAuthService;
import com.calberel.content.ContentDefinition;
import com.calberel.content.ContentPermissions;
import com.calberel.content.ContentService;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipDefinitionSide;
import com.calberel.content.RelationshipSide;
import com.calberel.content.feeds.FeedItem;
import com.calberel.content.index.ContentIndexService;
import com.calberel.content.util.ContentTreeConfiguration;
import com.calberel.content.util.PropertiesHolder;
import com.calberel.kiwi.User;
import com.calberel.utils.Pager;

import java.util.Map;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Name("contentTreeService")
@Scope(ScopeType.EVENT)
public class ContentTreeService {

    private static final Logger log = Logger.getLogger(ContentTreeService.class);

    @In(create = true)
    private ContentService contentService;

    @In(create = true)
    private ContentAuthService contentAuthService;

    @In(create = true)
    private ContentIndexService contentIndexService;

    /**
     * The current user; it is passed to the auth service to compute each section's permissions.
     */
    @In
    private User user;

    public Map<String, Object> getContentTreeMap(ContentTreeConfiguration contentTreeConfiguration) {
        MapContentTreeBuilder ctb = new MapContentTreeBuilder(contentTreeConfiguration.getPath());
        ctb.addRoot(getRootSide(contentTreeConfiguration));
        buildContentTree(ctb, contentTreeConfiguration);
        return ctb.getRootMap();
    }

    public JSONObject getContentTreeJSONObject(ContentTreeConfiguration contentTreeConfiguration) {
        JSONContentTreeBuilder ctb = new JSONContentTreeBuilder(contentTreeConfiguration.getPath());
        ctb.addRoot(getRootSide(contentTreeConfiguration));
        buildContentTree(ctb, contentTreeConfiguration);
        return ctb.getRootJSONObject();
    }

    public Element getContentTreeElement(Document document, ContentTreeConfiguration contentTreeConfiguration) {
        ElementContentTreeBuilder ctb = new ElementContentTreeBuilder(document, contentTreeConfiguration.getPath());
        ctb.addRoot(getRootSide(contentTreeConfiguration));
        buildContentTree(ctb, contentTreeConfiguration);
        return ctb.getRootElement();
    }

    public SortedSet<FeedItem> getFeeds(ContentTreeConfiguration contentTreeConfiguration) {
        FeedsContentTreeBuilder ctb = new FeedsContentTreeBuilder(contentTreeConfiguration.getPath());
        ctb.addRoot(getRootSide(contentTreeConfiguration));
        buildContentTree(ctb, contentTreeConfiguration);
        return ctb.getFeeds();
    }

    /**
     * Side B of the configuration's relationship; null for the root content, which has none.
     */
    private RelationshipSide getRootSide(ContentTreeConfiguration contentTreeConfiguration) {
        Relationship relationship = contentTreeConfiguration.getRelationship();
        return (relationship == null) ? null : relationship.getSideB();
    }

    /**
     * Starts the walk at depth 0 with the configuration's own relationship definition, content and
     * properties as the starting filter.
     */
    protected void buildContentTree(ContentTreeBuilder ctb, ContentTreeConfiguration contentTreeConfiguration) {
        buildContentTree(ctb, contentTreeConfiguration, contentTreeConfiguration.getRelationshipDefinition(), contentTreeConfiguration.getContent(), contentTreeConfiguration.getPropertiesHolder(), 0);
    }

    /**
     * Each renderable side whose relationship definition passes the filter produces one section,
     * in the order the definition returns its sides. When relationshipDefinition is null, no
     * filtering by isToBeIncluded is done and every renderable side is included.
     */
    protected void buildContentTree(ContentTreeBuilder ctb, ContentTreeConfiguration contentTreeConfiguration, RelationshipDefinition relationshipDefinition, Content contentB, PropertiesHolder propertiesHolderA, int depth) {
        Pager pager = null;

        ContentDefinition contentDefinitionB = contentB.getDefinition();
        log.debug("buildContentTree() cd: " + contentDefinitionB.getVarName() + "/" + contentDefinitionB.getVarPlural());

        for (RelationshipDefinitionSide side : contentDefinitionB.getAssociationAndChildRelationshipDefinitionSides()) {
            if (side.getRelationshipDefinition().isRenderable(propertiesHolderA)) {
                if ((relationshipDefinition == null) || side.getRelationshipDefinition().isToBeIncluded(relationshipDefinition, propertiesHolderA)) {
                    // Set before addSection so that the map builder can resolve item paths from
                    // this side's index.
                    ctb.setOtherIndex(contentIndexService.getContentIndex(side));
                    log.debug("buildContentTree() rd: " + side.getVarName() + "/" + side.getVarPlural());
                    // Layers this relationship definition and the configured view over the parent
                    // properties. Permissions and the fetched relationships then use the narrower
                    // holder.
                    PropertiesHolder propertiesHolderB = new PropertiesHolder(propertiesHolderA, side.getRelationshipDefinition(), contentTreeConfiguration.getView());
                    ContentPermissions permissions = contentAuthService.getContentPermissions(propertiesHolderB, side.getRelationshipDefinition(), user);
                    // The section must exist before any items are added, because builders append
                    // items to their current section.
                    ctb.addSection(side.getRelationshipDefinition(), propertiesHolderB, permissions);
                    if (side.getRelationshipDefinition().isSingular()) {
                        Relationship relationshipB = contentService.getRelationship(contentB, side.getRelationshipDefinition(), propertiesHolderB);
                        // A singular definition with no stored relationship still leaves an empty
                        // section in the output.
                        if (relationshipB != null) {
                            handleRelationship(contentB, ctb, contentTreeConfiguration, side.getRelationshipDefinition(), relationshipB, propertiesHolderB, depth);
                        }
                    } else {
                        // Feeds always use the "rssfeed" pager. Otherwise only first-level
                        // sections get a configured pager, keyed by the side's plural name, with a
                        // new default Pager for each section as fallback.
                        pager = null;
                        if (ctb instanceof FeedsContentTreeBuilder) {
                            pager = contentTreeConfiguration.getPager("rssfeed");
                        } else if (depth == 0) {
                            pager = contentTreeConfiguration.getPager(side.getVarPlural());
                        }
                        if (pager == null) {
                            pager = new Pager();
                        }
                        for (Relationship r : contentService.getRelationships(contentB, side.getRelationshipDefinition(), pager, propertiesHolderB)) {
                            handleRelationship(contentB, ctb, contentTreeConfiguration, side.getRelationshipDefinition(), r, propertiesHolderB, depth);
                        }
                        // Added after the items, so the pager object has already been used for the
                        // getRelationships query when it is recorded.
                        ctb.addPager(pager);
                    }
                }
            }
        }
    }

    /**
     * Wraps the properties once more with the specific relationship, so the item and any nested
     * sections see it.
     */
    protected void handleRelationship(Content contentB, ContentTreeBuilder ctb, ContentTreeConfiguration contentTreeConfiguration, RelationshipDefinition relationshipDefinitionB, Relationship relationship, PropertiesHolder propertiesHolder, int depth) {
        propertiesHolder = new PropertiesHolder(propertiesHolder, relationship, contentTreeConfiguration.getView());
        // The item is the content on the far side from contentB.
        ctb.addSectionItem(relationship.getOtherSide(contentB), propertiesHolder);
        // Example with a configured depth of 1: items at depth 0 satisfy 0 < 1 and get nested
        // sections at depth 1, while items at depth 1 fail 1 < 1 and stay leaves. This gives at
        // most two levels of sections.
        if (relationshipDefinitionB.isCompositeType() && (depth < contentTreeConfiguration.getDepth())) {
            // The child builder is taken right after addSectionItem, so it is rooted at this item.
            // The relationship's own definition becomes the filter for the nested level.
            buildContentTree(ctb.getContentTreeBuilder(), contentTreeConfiguration, relationship.getDefinition(), relationship.getOtherSide(contentB).getContent(), propertiesHolder, depth + 1);
        }
    }
}
