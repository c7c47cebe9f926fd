/*
 * Builds the content tree as nested HashMaps of live domain objects rather than serialised forms,
 * for use by views. The root holds "path", the optional root content and definitions, and
 * "sections" keyed by plural name. Each section also records its own path and properties holder.
 * Items prefer a path from the other side's content index, set through setOtherIndex before each
 * section, and fall back to the computed relationship path. Nested builders are rooted at an item
 * map and add "sections" into it.
 */
package com.calberel.content.tree;

import com.calberel.content.ContentPermissions;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipSide;
import com.calberel.content.index.ContentIndex;
import com.calberel.content.index.ContentIndexEntry;
import com.calberel.content.util.PropertiesHolder;
import com.calberel.utils.Pager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapContentTreeBuilder extends BaseContentTreeBuilder {

    private String path;
    private Map<String, Object> root;
    private Map<String, Object> sections;
    private Map<String, Object> section;
    private List<Object> items;
    private Map<String, Object> item;
    private String itemPath;
    private ContentIndex otherIndex;

    public MapContentTreeBuilder(String path) {
        super();
        this.path = path;
        this.root = new HashMap<String, Object>();
        this.sections = new HashMap<String, Object>();
        // Both constructors link the sections map into the root first, so later sections appear in
        // the root without further puts.
        this.root.put("sections", sections);
    }

    public MapContentTreeBuilder(Map<String, Object> root, String path) {
        super();
        this.path = path;
        this.root = root;
        this.sections = new HashMap<String, Object>();
        this.root.put("sections", sections);
    }

    public Map<String, Object> getRootMap() {
        return root;
    }

    public void addRoot(RelationshipSide side) {
        root.put("path", this.path);
        if (side != null) {
            root.put("content", side.getContent());
            root.put("contentDefinition", side.getContent().getDefinition());
            root.put("relationship", side.getRelationship());
            root.put("relationshipDefinition", side.getDefinition());
        }
    }

    public void addSection(RelationshipDefinition relationshipDefinition, PropertiesHolder propertiesHolder, ContentPermissions permissions) {
        section = new HashMap<String, Object>();
        // A second section with the same plural name replaces the first under this key.
        sections.put(relationshipDefinition.getVarPlural(), section);
        // Example: with path "/shop" and plural "products", the section path is "/shop/products".
        section.put("path", path + "/" + relationshipDefinition.getVarPlural());
        section.put("contentDefinition", relationshipDefinition.getContentDefinitionB());
        section.put("relationshipDefinition", relationshipDefinition);
        section.put("relationshipType", relationshipDefinition.getRelationshipType());
        section.put("propertiesHolder", propertiesHolder);
        section.put("permissions", permissions);
        if (relationshipDefinition.isSingular()) {
            items = null;
        } else {
            items = new ArrayList<Object>();
            section.put("items", items);
        }
    }

    public void addSectionItem(RelationshipSide relationshipSide, PropertiesHolder propertiesHolder) {
        // The index is consulted only when one was set. Without an entry, the path is built from
        // the parent path as in getItemPath.
        ContentIndexEntry indexEntry = null;
        if (otherIndex != null) {
            indexEntry = otherIndex.getEntry(relationshipSide.getContent());
        }
        if (indexEntry != null) {
            itemPath = indexEntry.getFullPath();
        } else {
            itemPath = getItemPath(relationshipSide, path);
        }
        item = new HashMap<String, Object>();
        item.put("path", itemPath);
        item.put("content", relationshipSide.getContent());
        item.put("relationship", relationshipSide.getRelationship());
        item.put("relationshipSide", relationshipSide);
        item.put("propertiesHolder", propertiesHolder);
        // The "indexEntry" key is present only when the path came from the index, so views can
        // test for it.
        if (indexEntry != null) {
            item.put("indexEntry", indexEntry);
        }
        // Must follow an addSection for the same definition, because a singular section leaves
        // items null.
        if (relationshipSide.getDefinition().isSingular()) {
            section.put("item", item);
        } else {
            items.add(item);
        }
    }

    public void addPager(Pager pager) {
        section.put("pager", pager);
    }

    public ContentTreeBuilder getContentTreeBuilder() {
        // The nested level's "sections" goes into this item map, and its base path is the item's
        // path, whether taken from the index or computed.
        return new MapContentTreeBuilder(item, itemPath);
    }

    public void setOtherIndex(ContentIndex otherIndex) {
        this.otherIndex = otherIndex;
    }
}
