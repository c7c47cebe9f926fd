/*
 * Gathers feed items for the relationships of a feeds configuration, reading them from the shared
 * "Feeds" cache region keyed by environment uid and relationship uid and falling back to
 * ContentTreeService. A relationship's feed is built by walking its cached item and, recursively,
 * the cached items of its child feeds; when the root item is absent, the whole feed is fetched and
 * cached. Results are sorted sets trimmed to the environment's items-per-feed limit. getFeeds
 * drives getRelationshipFeeds by selecting each relationship on the configuration in turn, so the
 * configuration's current relationship is shared state between calls.
 */
package com.calberel.content;

import com.calberel.content.feeds.FeedItem;
import com.calberel.content.tree.ContentTreeService;
import com.calberel.content.util.FeedsTreeConfiguration;
import com.calberel.utils.cache.CacheHelper;

import java.util.SortedSet;
import java.util.TreeSet;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("feedsHelper")
@Scope(ScopeType.EVENT)
public class FeedsHelper {

    @In(create = true)
    protected ContentTreeService contentTreeService;
    /**
     * Feed items loaded on demand when a child feed is missing from the cache
     */
    private SortedSet<FeedItem> lookupFeedItems;

    /**
     * Retrieve feeds for all relationships of the configuration
     */
    public SortedSet<FeedItem> getFeeds(FeedsTreeConfiguration config) {
        // Items from all relationships are merged into one sorted set, so items equal under
        // FeedItem ordering collapse to one.
        SortedSet<FeedItem> feedItems = new TreeSet<FeedItem>();
        for (Relationship relationship : config.getRelationships()) {
            config.selectRelationship(relationship);
            feedItems.addAll(getRelationshipFeeds(config));
        }
        config.resetRelationship();
        // trim to the environment's feed size
        if (feedItems.size() > 0) {
            return limitedFeed(feedItems, config.getRelationship().getEnvironment().getItemsPerFeed());
        } else {
            return feedItems;
        }
    }

    /**
     * An invalid configuration yields an empty set without touching cache or service.
     */
    public SortedSet<FeedItem> getRelationshipFeeds(FeedsTreeConfiguration config) {
        SortedSet<FeedItem> feedItems = new TreeSet<FeedItem>();
        if (!config.isValid()) {
            return feedItems;
        }
        // A root miss never triggers the lookup list (child is false), so an empty result here
        // means the root item itself was not cached.
        updateFeedsFromCache(feedItems, config.getRelationship().getUid(), false, config);
        if (feedItems.isEmpty()) {
            // The fetched items are cached individually under their own relationship uids so later
            // cache walks can find them.
            feedItems = contentTreeService.getFeeds(config);
            // add feedItems to cache
            for (FeedItem feedItem : feedItems) {
                CacheHelper.getInstance().add(
                        "Feeds",
                        config.getRelationship().getEnvironment().getUid(),
                        feedItem.getRelationshipUID(),
                        feedItem);
            }
        }
        // trim feeds for prescribed limit
        return limitedFeed(feedItems, config.getRelationship().getEnvironment().getItemsPerFeed());
    }

    /**
     * Adds the cached feed item for the relationship and, recursively, those of its child feeds
     */
    private void updateFeedsFromCache(SortedSet<FeedItem> feedItems, String relationshipUID, boolean child, FeedsTreeConfiguration config) {

        // For a child miss, the lookup list is loaded once per helper instance, every item in it
        // is cached, and the item with the wanted uid is taken; with several matches the last one
        // wins.
        FeedItem feedItem = (FeedItem) CacheHelper.getInstance().get("Feeds", config.getEnvironment().getUid(), relationshipUID);
        if (feedItem == null && child) {
            // load the lookup list once, then refill the cache from it
            if (lookupFeedItems == null) {
                lookupFeedItems = contentTreeService.getFeeds(config);
            }
            for (FeedItem item : lookupFeedItems) {
                if (item.getRelationshipUID().equals(relationshipUID)) {
                    feedItem = item;
                }
                CacheHelper.getInstance().add(
                        "Feeds",
                        config.getRelationship().getEnvironment().getUid(),
                        item.getRelationshipUID(),
                        item);
            }
        }
        // A miss that the lookup list cannot fill ends this branch of the walk silently.
        if (feedItem == null) {
            return;
        }
        feedItems.add(feedItem);
        for (String feedRelationshipUID : feedItem.getChildFeeds()) {
            updateFeedsFromCache(feedItems, feedRelationshipUID, true, config);
        }
    }

    /**
     * Keeps the first limit items in sort order: with five items and a limit of 3, count reaches 4
     * on the fourth item and the loop stops, leaving the first three. A set no larger than the
     * limit is returned as is.
     */
    private SortedSet<FeedItem> limitedFeed(SortedSet<FeedItem> feedItems, int limit) {
        if (feedItems.size() <= limit) {
            return feedItems;
        } else {
            SortedSet<FeedItem> results = new TreeSet<FeedItem>();
            // extract the desired number from limit
            int count = 0;
            for (FeedItem feedItem : feedItems) {
                if (++count > limit) {
                    break;
                }
                results.add(feedItem);
            }
            return results;
        }
    }
}
