/*
 * Writes the content tree as DOM elements in a caller-supplied Document. The tree is a ContentTree
 * root with a Path child, optional root content and definition elements, and a Sections element.
 * Each section is an element named after the relationship's plural name. It holds definition, type
 * and permission elements, then either one Item (singular) or an Items list plus a Pager. Nested
 * builders share the same Document and use an Item element as their root, so each item can carry
 * its own Sections.
 */
package com.calberel.content.tree;

import com.calberel.content.ContentPermissions;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipSide;
import com.calberel.content.index.ContentIndex;
import com.calberel.content.util.PropertiesHolder;
import com.calberel.utils.Pager;
import com.calberel.utils.domain.APIUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ElementContentTreeBuilder extends BaseContentTreeBuilder {

    private Document document;
    private String path;
    private Element root;
    private Element sections;
    private Element section;
    private Element items;
    private Element item;
    private String itemPath;
    private ContentIndex otherIndex;

    /**
     * Shared by both public constructors to set only the path; the document and root are always
     * set by the caller constructor.
     */
    private ElementContentTreeBuilder(String path) {
        this.path = path;
    }

    public ElementContentTreeBuilder(Document document, String path) {
        this(path);
        this.document = document;
        this.root = document.createElement("ContentTree");
        this.sections = document.createElement("Sections");
        this.root.appendChild(sections);
    }

    /**
     * Used for nested levels: it appends a fresh Sections element to an existing element,
     * typically an Item, instead of creating a ContentTree.
     */
    public ElementContentTreeBuilder(Document document, Element root, String path) {
        this(path);
        this.document = document;
        this.root = root;
        this.sections = document.createElement("Sections");
        this.root.appendChild(sections);
    }

    public Element getRootElement() {
        return root;
    }

    public void addRoot(RelationshipSide side) {
        root.appendChild(APIUtils.getElement(document, "Path", path));
        if (side != null) {
            root.appendChild(side.getContent().getElement(document));
            root.appendChild(side.getContent().getDefinition().getElement(document));
            root.appendChild(side.getRelationship().getElement(document));
            root.appendChild(side.getDefinition().getElement(document));
        }
    }

    public void addSection(RelationshipDefinition relationshipDefinition, PropertiesHolder propertiesHolder, ContentPermissions permissions) {
        // The plural name becomes the element tag, so it must be a valid XML name. The false
        // argument is passed through to the definition's getVarPlural.
        section = document.createElement(relationshipDefinition.getVarPlural(false));
        sections.appendChild(section);
        section.appendChild(relationshipDefinition.getContentDefinitionB().getElement(document));
        section.appendChild(relationshipDefinition.getElement(document));
        section.appendChild(APIUtils.getElement(document, "RelationshipType", relationshipDefinition.getRelationshipType().getName()));
        section.appendChild(permissions.getElement(document));
        // Singular sections hold their item directly, so items is cleared to show that there is no
        // list.
        if (relationshipDefinition.isSingular()) {
            items = null;
        } else {
            items = document.createElement("Items");
            section.appendChild(items);
        }
    }

    public void addSectionItem(RelationshipSide relationshipSide, PropertiesHolder propertiesHolder) {
        item = document.createElement("Item");
        // Saved so that getContentTreeBuilder can give the nested builder this item's path.
        itemPath = getItemPath(relationshipSide, path);
        item.appendChild(APIUtils.getElement(document, "Path", itemPath));
        item.appendChild(relationshipSide.getContent().getElement(document));
        item.appendChild(relationshipSide.getRelationship().getElement(document));
        // Chooses the target by the item's own definition, so it must match the section opened by
        // the latest addSection.
        if (relationshipSide.getDefinition().isSingular()) {
            section.appendChild(item);
        } else {
            items.appendChild(item);
        }
    }

    public void addPager(Pager pager) {
        section.appendChild(pager.getElement(document));
    }

    public ContentTreeBuilder getContentTreeBuilder() {
        // The nested builder's Sections element goes inside the most recent Item.
        return new ElementContentTreeBuilder(document, item, itemPath);
    }

    public void setOtherIndex(ContentIndex otherIndex) {
        this.otherIndex = otherIndex;
    }
}
