/*
 * Builds a one-line feed entry from one side of a content relationship, capturing title, author
 * nickname, dates and a generated sentence such as "<nickname> added a profile" at construction.
 * Items link into a tree through relationship UIDs rather than their own uids. The three-argument
 * constructor registers the new item with a parent, which records the child's relationship UID and
 * stamps its own relationship UID on the child. Equality and hashing rest on a freshly generated
 * uid compared without case, while ordering puts newer modification dates first.
 */
package com.calberel.content.feeds;

import com.calberel.content.Content;
import com.calberel.content.ContentDefinition;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipSide;
import com.calberel.utils.domain.UidGen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FeedItem implements Serializable, Comparable {

    private String uid;

    private String relationshipUID;

    private String description = "";

    private List<String> childFeeds = new ArrayList<String>();

    private String parentFeed = null;

    private String path = "";

    private String title = "";

    private String author = "";

    private Date created;

    private Date modified;

    /**
     * Fields are filled in this order because generateDescription reads author, created and
     * modified. Moving that call earlier would hand it unset values.
     */
    public FeedItem(RelationshipSide side, String path) {
        Content content = side.getContent();
        this.uid = UidGen.getUid();
        this.relationshipUID = side.getRelationship().getUid();
        this.path = path;
        this.title = resolveTitle(content);
        this.author = content.getCreatedBy().getResolvedNickName();
        this.created = content.getCreated();
        this.modified = content.getModified();
        this.description = generateDescription(side);
    }

    /**
     * The verb is chosen by date equality: identical created and modified dates give "added",
     * anything else gives "changed". The relationship side's definition name wins over the content
     * definition's and gets an article, so a Person side reads as "<nickname> added a profile".
     */
    private String generateDescription(RelationshipSide side) {
        Content sideBContent = side.getContent();
        StringBuffer descriptionBuf = new StringBuffer(this.author);
        if (this.created.equals(this.modified)) {
            descriptionBuf.append(" added ");
        } else {
            descriptionBuf.append(" changed ");
        }
        descriptionBuf.append(resolveDefinition(sideBContent.getDefinition(), side.getDefinition(), true));
        return descriptionBuf.toString();
    }

    /**
     * Subject content is titled by its own short text, capitalized. Other content falls back to
     * the capitalized definition name without an article, e.g. "Profile".
     */
    private String resolveTitle(Content content) {
        if (content.getDefinition().isSubject()) {
            return StringUtils.capitalize(content.getValueTextShort());
        } else {
            return resolveTitle(content.getDefinition(), null);
        }
    }

    /**
     * The other constructor runs first, so the parent link is made only after this item is fully
     * built.
     */
    public FeedItem(RelationshipSide side, FeedItem parentFeedItem, String path) {
        this(side, path);
        parentFeedItem.addChildFeed(this);
    }

    public String getUid() {
        return uid;
    }

    public String getRelationshipUID() {
        return relationshipUID;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }

    public List<String> getChildFeeds() {
        return childFeeds;
    }

    /**
     * A null argument is replaced by an empty list, so getChildFeeds never returns null through
     * this setter. The given list itself is kept.
     */
    public void setChildFeeds(List<String> childFeeds) {
        if (childFeeds == null) {
            childFeeds = new ArrayList<String>();
        }
        this.childFeeds = childFeeds;
    }

    /**
     * Children are recorded by relationship UID, not item uid, and the list does no duplicate
     * check, so adding the same child twice stores its UID twice. Returns the list's add result.
     */
    public boolean addChildFeed(FeedItem childFeedItem) {
        childFeedItem.setParentFeed(this.getRelationshipUID());
        return this.childFeeds.add(childFeedItem.getRelationshipUID());
    }

    public String getParentFeed() {
        return parentFeed;
    }

    public void setParentFeed(String parentFeed) {
        this.parentFeed = parentFeed;
    }

    public String getAuthor() {
        return author;
    }

    public Date getCreated() {
        return created;
    }

    public Date getModified() {
        return modified;
    }

    /**
     * Feed ordering uses the modification date only; the creation date plays no part.
     */
    public Date getResolvedDate() {
        return this.getModified();
    }

    public String getTitle() {
        return title;
    }

    public String toString() {
        return this.getDescription();
    }

    /**
     * Compared by uid ignoring case, so two items built from the same relationship side are still
     * unequal, because each constructor call draws its own uid.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeedItem)) return false;

        final FeedItem feedItem = (FeedItem) o;

        return this.getUid().equalsIgnoreCase(feedItem.getUid());
    }

    public int compareTo(java.lang.Object o)
            throws java.lang.ClassCastException {
        if (this == o) {
            return 0;
        } else {
            if (this.equals(o)) {
                return 0;
            } else {
                FeedItem feedItem = (FeedItem) o;
                // The argument is compared against this, so later dates sort first. Distinct items
                // with the same date are ordered by uid and never compare as equal.
                int res = feedItem.getResolvedDate().compareTo(this.getResolvedDate());
                if (res == 0) {
                    return this.getUid().compareToIgnoreCase(feedItem.getUid());
                } else {
                    return res;
                }
            }
        }
    }

    /**
     * Upper-casing keeps the hash consistent with the case-blind equals.
     */
    public int hashCode() {
        return this.getUid().toUpperCase().hashCode();
    }

    private String resolveTitle(ContentDefinition cDefinition, RelationshipDefinition rDefinition) {
        return StringUtils.capitalize(resolveDefinition(cDefinition, rDefinition, false));
    }

    /**
     * The lowercased name comes from the relationship definition when that is non-blank, otherwise
     * from the content definition. "person" becomes "profile"; "in a nutshell" takes "an" when
     * prefixed; "trivium" returns the content definition's lowercased plural with no article.
     * Example: prefix true, blank relationship name, content name "Recipe" yields "a recipe".
     */
    private String resolveDefinition(ContentDefinition cDefinition, RelationshipDefinition rDefinition, boolean prefix) {

        String definitionName = "";
        String prefixStr = (prefix) ? "a " : "";

        if (rDefinition != null) {
            definitionName = rDefinition.getName().toLowerCase();
        }

        if (StringUtils.isBlank(definitionName)) {
            definitionName = cDefinition.getName().toLowerCase();
        }

        if (definitionName.equalsIgnoreCase("Person")) {
            definitionName = "profile";
        }

        if (definitionName.equalsIgnoreCase("in a nutshell")) {
            if (prefix) prefixStr = "an ";
            return prefixStr + definitionName;
        }

        if (definitionName.equalsIgnoreCase("trivium")) {
            return cDefinition.getPlural().toLowerCase();
        }

        return prefixStr + definitionName;
    }
}
