/*
 * Lists the lifecycle states a content item can have, each with an upper-case name and a display
 * label. Fixed groupings answer whether a state counts as publishable or workable. A
 * comma-separated string can also be parsed into a set of states.
 */
package com.calberel.content;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public enum ContentStatus {

    INHERIT, STUB, DRAFT, NEW, PREVIEW, PUBLISH, PUBLISH_ALLOW, PUBLISH_WATCH, SUSPENDED, BLOCK, SPAM, TRASH;


    /**
     * Both arrays are indexed by ordinal(), so their order and length must match the constant list
     * above. A constant added without matching entries makes getName and getLabel throw
     * ArrayIndexOutOfBoundsException. Each constant holds its own copy of these arrays.
     */
    private String[] names = {"INHERIT", "STUB", "DRAFT", "NEW", "PREVIEW", "PUBLISH", "PUBLISH_ALLOW", "PUBLISH_WATCH", "SUSPENDED", "BLOCK", "SPAM", "TRASH"};

    private String[] labels = {"Inherit", "Stub", "Draft", "New", "Preview", "Publish", "Publish (allow)", "Publish (watch)", "Suspended", "Block", "Spam", "Trash"};

    /**
     * Returns the names entry, which equals name() only while the array stays aligned with the
     * constants.
     */
    public String toString() {
        return getName();
    }

    public String getName() {
        return names[this.ordinal()];
    }

    public String getLabel() {
        return labels[this.ordinal()];
    }

    /**
     * The LinkedHashMap keeps the insertion order, so choices list from STUB through TRASH.
     * INHERIT is never offered. The map is keyed by label, e.g. "Publish (allow)" maps to
     * PUBLISH_ALLOW.
     */
    public static Map getContentStatusChoices() {
        Map<String, ContentStatus> choices = new LinkedHashMap<String, ContentStatus>();
        choices.put(STUB.getLabel(), STUB);
        choices.put(DRAFT.getLabel(), DRAFT);
        choices.put(NEW.getLabel(), NEW);
        choices.put(PREVIEW.getLabel(), PREVIEW);
        choices.put(PUBLISH.getLabel(), PUBLISH);
        choices.put(PUBLISH_ALLOW.getLabel(), PUBLISH_ALLOW);
        choices.put(PUBLISH_WATCH.getLabel(), PUBLISH_WATCH);
        choices.put(SUSPENDED.getLabel(), SUSPENDED);
        choices.put(BLOCK.getLabel(), BLOCK);
        choices.put(SPAM.getLabel(), SPAM);
        choices.put(TRASH.getLabel(), TRASH);
        return choices;
    }

    /**
     * A new mutable set is built on every call, so getPublishableAndStub can add STUB without
     * changing what later callers get.
     */
    public static Set<ContentStatus> getPublishable() {
        Set<ContentStatus> contentStatuses = new HashSet<ContentStatus>();
        contentStatuses.add(PUBLISH);
        contentStatuses.add(PUBLISH_ALLOW);
        contentStatuses.add(PUBLISH_WATCH);
        return contentStatuses;
    }

    public static Set<ContentStatus> getPublishableAndStub() {
        Set<ContentStatus> contentStatuses = getPublishable();
        contentStatuses.add(STUB);
        return contentStatuses;
    }

    /**
     * Membership is tested against a freshly built set on each call.
     */
    public boolean isPublishable() {
        return getPublishable().contains(this);
    }

    /**
     * Contains every state except INHERIT and TRASH.
     */
    public static Set<ContentStatus> getWorkable() {
        Set<ContentStatus> contentStatuses = new HashSet<ContentStatus>();
        contentStatuses.add(STUB);
        contentStatuses.add(DRAFT);
        contentStatuses.add(NEW);
        contentStatuses.add(PREVIEW);
        contentStatuses.add(PUBLISH);
        contentStatuses.add(PUBLISH_ALLOW);
        contentStatuses.add(PUBLISH_WATCH);
        contentStatuses.add(SUSPENDED);
        contentStatuses.add(BLOCK);
        contentStatuses.add(SPAM);
        return contentStatuses;
    }

    public boolean isWorkable() {
        return getWorkable().contains(this);
    }

    public boolean isStub() {
        return STUB.equals(this);
    }

    /**
     * Each piece is trimmed and upper-cased before valueOf. Names that don't match are silently
     * dropped, and duplicates collapse in the set. For example, "publish, Draft,foo,publish"
     * yields {PUBLISH, DRAFT}. An empty string yields an empty set, because valueOf("") throws and
     * is ignored. Labels such as "Publish (allow)" do not parse; only names like "publish_allow"
     * do.
     */
    public static Set<ContentStatus> getContentStates(String statuses) {
        Set<ContentStatus> contentStates = new HashSet<ContentStatus>();
        for (String status : statuses.split(",")) {
            try {
                contentStates.add(valueOf(status.trim().toUpperCase()));
            } catch (IllegalArgumentException e) {
                // bad status => just ignore it
            }
        }
        return contentStates;
    }
}
