/*
 * Builds the content tree as org.json objects. The root holds "path", optional root content,
 * definition and relationship objects, and a "sections" object keyed by each relationship's plural
 * name. A section carries its content definition, relationship definition, type name and
 * permissions, followed by either an "item" (singular) or an "items" array and a "pager". Nested
 * builders are rooted at an item object and add their own "sections" key to it.
 */
package com.calberel.content.tree;

import com.calberel.content.ContentPermissions;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipSide;
import com.calberel.content.index.ContentIndex;
import com.calberel.content.util.PropertiesHolder;
import com.calberel.utils.Pager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONContentTreeBuilder extends BaseContentTreeBuilder {

    private String path;
    private JSONObject root;
    private JSONObject sections;
    private JSONObject section;
    private JSONArray items;
    private JSONObject item;
    private String itemPath;
    private ContentIndex otherIndex;

    public JSONContentTreeBuilder(String path) {
        super();
        this.path = path;
        this.root = new JSONObject();
        this.sections = new JSONObject();
        // JSONException from put is caught with an empty handler, as in every method here, so a
        // failed put leaves that key unset and building continues.
        try {
            this.root.put("sections", sections);
        } catch (JSONException e) {
        }
    }

    /**
     * Nested-level constructor: writes a new "sections" object into the given item, replacing any
     * existing "sections" key there.
     */
    public JSONContentTreeBuilder(JSONObject root, String path) {
        super();
        this.path = path;
        this.root = root;
        this.sections = new JSONObject();
        try {
            this.root.put("sections", sections);
        } catch (JSONException e) {
        }
    }

    public JSONObject getRootJSONObject() {
        return root;
    }

    public void addRoot(RelationshipSide side) {
        try {
            root.put("path", this.path);
            if (side != null) {
                root.put("content", side.getContent().getJSONObject());
                root.put("contentDefinition", side.getContent().getDefinition().getJSONObject());
                root.put("relationship", side.getRelationship().getJSONObject());
                root.put("relationshipDefinition", side.getDefinition().getJSONObject());
            }
        } catch (JSONException e) {
        }
    }

    public void addSection(RelationshipDefinition relationshipDefinition, PropertiesHolder propertiesHolder, ContentPermissions permissions) {
        try {
            section = new JSONObject();
            // Keyed by plural name, so a later section with the same plural replaces the earlier
            // one in the output. Values added afterwards go into the new object, which is already
            // linked.
            sections.put(relationshipDefinition.getVarPlural(), section);
            section.put("contentDefinition", relationshipDefinition.getContentDefinitionB().getJSONObject());
            section.put("relationshipDefinition", relationshipDefinition.getJSONObject());
            section.put("relationshipType", relationshipDefinition.getRelationshipType().getName());
            section.put("permissions", permissions.getJSONObject());
            // The singular case keeps its one item under "item", so there is no array.
            if (relationshipDefinition.isSingular()) {
                items = null;
            } else {
                items = new JSONArray();
                section.put("items", items);
            }
        } catch (JSONException e) {
        }
    }

    public void addSectionItem(RelationshipSide relationshipSide, PropertiesHolder propertiesHolder) {
        try {
            item = new JSONObject();
            // Remembered for getContentTreeBuilder, which roots the next level at this item and
            // path.
            itemPath = getItemPath(relationshipSide, path);
            item.put("path", itemPath);
            item.put("content", relationshipSide.getContent().getJSONObject());
            item.put("relationship", relationshipSide.getRelationship().getJSONObject());
            // Depends on the latest addSection having been for this item's definition, because
            // items is null after a singular section.
            if (relationshipSide.getDefinition().isSingular()) {
                section.put("item", item);
            } else {
                items.put(item);
            }
        } catch (JSONException e) {
        }
    }

    public void addPager(Pager pager) {
        try {
            section.put("pager", pager.getJSONObject());
        } catch (JSONException e) {
        }
    }

    public ContentTreeBuilder getContentTreeBuilder() {
        // Nests into the most recently added item object.
        return new JSONContentTreeBuilder(item, itemPath);
    }

    public void setOtherIndex(ContentIndex otherIndex) {
        this.otherIndex = otherIndex;
    }
}
