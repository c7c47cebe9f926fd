/*
 * Callback contract through which the tree walk emits a root, sections, pagers and items. Each
 * implementation keeps a current section and item, so addSection must precede its addSectionItem
 * and addPager calls.
 */
package com.calberel.content.tree;

import com.calberel.content.ContentPermissions;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipSide;
import com.calberel.content.index.ContentIndex;
import com.calberel.content.util.PropertiesHolder;
import com.calberel.utils.Pager;

public interface ContentTreeBuilder {

    public void addRoot(RelationshipSide side);

    public void addSection(RelationshipDefinition relationshipDefinition, PropertiesHolder propertiesHolder, ContentPermissions permissions);

    public void addPager(Pager pager);

    public void addSectionItem(RelationshipSide relationshipSide, PropertiesHolder propertiesHolder);

    /**
     * Returns a builder for the children of the item most recently passed to addSectionItem.
     */
    public ContentTreeBuilder getContentTreeBuilder();

    public void setOtherIndex(ContentIndex otherIndex);
}
