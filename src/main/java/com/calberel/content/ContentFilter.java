/*
 * Holds the settings of a content filter: one boolean flag for each content status and each report
 * status, a content definition uid, a sort field and order, and a nickname and IP address.
 * getContentStatii and getReportStatii turn the flags that are on into enum sets, and
 * isFilteredByReport tells whether any report flag is on. Each instance gets its own uid at
 * construction. The string and sort-order setters ignore null and keep the previous value, except
 * the definition uid, which resets to "any".
 */
package com.calberel.content;

import com.calberel.utils.SortOrder;
import com.calberel.utils.domain.UidGen;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ContentFilter implements Serializable {

    /**
     * Assigned from UidGen in the constructor, so a new filter starts with its own identifier.
     */
    private String uid;
    /**
     * Each flag from here through trash maps to one ContentStatus in getContentStatii, and all
     * start off.
     */
    private boolean inherit = false;
    private boolean stub = false;
    private boolean draft = false;
    private boolean newContent = false;
    private boolean preview = false;
    private boolean publish = false;
    private boolean publishAllow = false;
    private boolean publishWatch = false;
    private boolean suspended = false;
    private boolean block = false;
    private boolean spam = false;
    private boolean trash = false;
    /**
     * The four report flags map to ReportStatus values in getReportStatii and drive
     * isFilteredByReport.
     */
    private boolean reportNew = false;
    private boolean reportAccepted = false;
    private boolean reportRejected = false;
    private boolean reportReferred = false;
    /**
     * "any" is the default, and it is restored when the setter receives null.
     */
    private String contentDefinitionUid = "any";
    /**
     * Defaults to sorting on r.created in descending order.
     */
    private String sortBy = "r.created";
    private SortOrder sortOrder = SortOrder.DESC;
    private String nickName = "";
    private String ipAddress = "";

    public ContentFilter() {
        super();
        setUid(UidGen.getUid());
    }

    /**
     * True when at least one report flag is on; with only reportRejected set, it returns true.
     */
    public boolean isFilteredByReport() {
        return isReportNew() || isReportAccepted() || isReportRejected() || isReportReferred();
    }

    /**
     * Builds a new set on each call, so changing the result does not touch the filter.
     * reportReferred maps to REFER, and with no flags on the set is empty.
     */
    public Set<ReportStatus> getReportStatii() {
        Set<ReportStatus> ret = new HashSet<ReportStatus>();
        if (reportNew) {
            ret.add(ReportStatus.NEW);
        }
        if (reportAccepted) {
            ret.add(ReportStatus.ACCEPTED);
        }
        if (reportRejected) {
            ret.add(ReportStatus.REJECTED);
        }
        if (reportReferred) {
            ret.add(ReportStatus.REFER);
        }
        return ret;
    }

    /**
     * Each of the twelve flags adds its own status, and newContent maps to NEW. With only draft
     * and trash on, the set is {DRAFT, TRASH}.
     */
    public Set<ContentStatus> getContentStatii() {
        Set<ContentStatus> ret = new HashSet<ContentStatus>();
        if (inherit) {
            ret.add(ContentStatus.INHERIT);
        }
        if (stub) {
            ret.add(ContentStatus.STUB);
        }
        if (draft) {
            ret.add(ContentStatus.DRAFT);
        }
        if (newContent) {
            ret.add(ContentStatus.NEW);
        }
        if (preview) {
            ret.add(ContentStatus.PREVIEW);
        }
        if (publish) {
            ret.add(ContentStatus.PUBLISH);
        }
        if (publishAllow) {
            ret.add(ContentStatus.PUBLISH_ALLOW);
        }
        if (publishWatch) {
            ret.add(ContentStatus.PUBLISH_WATCH);
        }
        if (suspended) {
            ret.add(ContentStatus.SUSPENDED);
        }
        if (block) {
            ret.add(ContentStatus.BLOCK);
        }
        if (spam) {
            ret.add(ContentStatus.SPAM);
        }
        if (trash) {
            ret.add(ContentStatus.TRASH);
        }
        return ret;
    }

    public boolean isInherit() {
        return inherit;
    }

    public void setInherit(boolean inherit) {
        this.inherit = inherit;
    }

    public boolean isStub() {
        return stub;
    }

    public void setStub(boolean stub) {
        this.stub = stub;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public boolean isNewContent() {
        return newContent;
    }

    public void setNewContent(boolean newContent) {
        this.newContent = newContent;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public boolean isPublish() {
        return publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public boolean isPublishAllow() {
        return publishAllow;
    }

    public void setPublishAllow(boolean publishAllow) {
        this.publishAllow = publishAllow;
    }

    public boolean isPublishWatch() {
        return publishWatch;
    }

    public void setPublishWatch(boolean publishWatch) {
        this.publishWatch = publishWatch;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }

    public boolean isSpam() {
        return spam;
    }

    public void setSpam(boolean spam) {
        this.spam = spam;
    }

    public boolean isTrash() {
        return trash;
    }

    public void setTrash(boolean trash) {
        this.trash = trash;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isReportNew() {
        return reportNew;
    }

    public void setReportNew(boolean reportNew) {
        this.reportNew = reportNew;
    }

    public boolean isReportAccepted() {
        return reportAccepted;
    }

    public void setReportAccepted(boolean reportAccepted) {
        this.reportAccepted = reportAccepted;
    }

    public boolean isReportRejected() {
        return reportRejected;
    }

    public void setReportRejected(boolean reportRejected) {
        this.reportRejected = reportRejected;
    }

    public boolean isReportReferred() {
        return reportReferred;
    }

    /**
     * Sets the flag that adds REFER to getReportStatii.
     */
    public void setReportReferred(boolean referred) {
        this.reportReferred = referred;
    }

    public String getContentDefinitionUid() {
        return contentDefinitionUid;
    }

    /**
     * A null argument resets the uid to "any" instead of keeping the previous value.
     */
    public void setContentDefinitionUid(String contentDef) {
        if (contentDef == null) {
            this.contentDefinitionUid = "any";
        } else {
            this.contentDefinitionUid = contentDef;
        }
    }


    public String getSortBy() {
        return sortBy;
    }

    /**
     * Null is ignored, so the sort field keeps its last value or the default r.created.
     */
    public void setSortBy(String sortBy) {
        if (sortBy != null) {
            this.sortBy = sortBy;
        }
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    /**
     * Null is ignored, so the order stays DESC unless it is set to a value.
     */
    public void setSortOrder(SortOrder sortOrder) {
        if (sortOrder != null) {
            this.sortOrder = sortOrder;
        }
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * Null is ignored, keeping "" or the last value set.
     */
    public void setNickName(String nickName) {
        if (nickName != null) {
            this.nickName = nickName;
        }
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Null is ignored, keeping "" or the last value set.
     */
    public void setIpAddress(String ipAddress) {
        if (ipAddress != null) {
            this.ipAddress = ipAddress;
        }
    }

}
