/*
 * Flattens the content tree into one sorted set of feed items instead of a nested structure.
 * Sections and pagers produce no output. Each added item becomes a FeedItem linked to the current
 * parent feed item and stored in the shared set. Nested builders receive that same set, with the
 * latest item as the parent, so all levels end up in one collection ordered by FeedItem's
 * ordering.
 */
package com.calberel.content.tree;

import com.calberel.content.ContentPermissions;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipSide;
import com.calberel.content.feeds.FeedItem;
import com.calberel.content.index.ContentIndex;
import com.calberel.content.util.PropertiesHolder;
import com.calberel.utils.Pager;

import java.util.SortedSet;
import java.util.TreeSet;

public class FeedsContentTreeBuilder extends BaseContentTreeBuilder {

    private String path;
    private String feedItemPath;
    private FeedItem feedItem;
    private FeedItem rootFeedItem;
    /**
     * Shared by reference with every nested builder; getFeeds returns it.
     */
    private SortedSet<FeedItem> rootFeedItems = new TreeSet<FeedItem>();
    private ContentIndex otherIndex;

    public FeedsContentTreeBuilder(String path) {
        this.path = path;
    }

    /**
     * Used for nested levels: the parent item and the set come from the builder that created this
     * one.
     */
    public FeedsContentTreeBuilder(FeedItem rootFeedItem, SortedSet<FeedItem> rootFeedItems, String path) {
        this.rootFeedItem = rootFeedItem;
        this.path = path;
        this.rootFeedItems = rootFeedItems;
    }

    public SortedSet<FeedItem> getFeeds() {
        return rootFeedItems;
    }

    public void addRoot(RelationshipSide side) {
        // With no root side, rootFeedItem stays null and top-level items are created with a null
        // parent.
        if (side != null) {
            rootFeedItem = new FeedItem(side, path);
            rootFeedItems.add(rootFeedItem);
        }
    }

    public void addSection(RelationshipDefinition relationshipDefinition, PropertiesHolder propertiesHolder, ContentPermissions permissions) {
    }

    public void addSectionItem(RelationshipSide relationshipSide, PropertiesHolder propertiesHolder) {
        feedItemPath = getFeedItemPath(relationshipSide, path);
        feedItem = new FeedItem(relationshipSide, rootFeedItem, feedItemPath);
        // Being a TreeSet, an item that compares equal to one already present is not added again.
        rootFeedItems.add(feedItem);
    }

    public void addPager(Pager pager) {
    }

    public ContentTreeBuilder getContentTreeBuilder() {
        // The last added item and its feed path become the parent and base path of the next level.
        return new FeedsContentTreeBuilder(feedItem, rootFeedItems, feedItemPath);
    }

    public void setOtherIndex(ContentIndex otherIndex) {
        this.otherIndex = otherIndex;
    }
}
