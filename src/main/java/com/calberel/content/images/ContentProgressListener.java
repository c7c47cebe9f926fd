/*
 * Records upload progress per form item as commons-fileupload reports it, and exposes bytes read,
 * content length and percentage for one chosen default item as JSON or XML. update stores the
 * latest counts for each item in concurrent maps, so the upload thread can write while a status
 * request reads. Every no-argument getter and both output formats resolve through the default
 * item. An item that has not reported yet yields -1 for every value. The detailed and identity
 * variants return the same view as the plain one.
 */
package com.calberel.content.images;

import com.calberel.utils.domain.APIObject;
import com.calberel.utils.domain.APIUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.fileupload.ProgressListener;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContentProgressListener implements ProgressListener, APIObject {

    private static final Logger log = Logger.getLogger(ContentProgressListener.class);

    /**
     * Item index used by the no-argument getters; it is 0 unless set through the constructor or
     * setter.
     */
    private int defaultItem = 0;
    private Map<Integer, Long> bytesReadByItem = new ConcurrentHashMap<Integer, Long>();
    private Map<Integer, Long> contentLengthByItem = new ConcurrentHashMap<Integer, Long>();

    public ContentProgressListener() {
    }

    public ContentProgressListener(int defaultItem) {
        this();
        setDefaultItem(defaultItem);
    }

    public void update(long bytesRead, long contentLength, int item) {
        log.debug("update() bytesRead=" + bytesRead + ", contentLength=" + contentLength + ", item=" + item);
        // Each call overwrites the previous values for that item, so only the latest counts are
        // kept.
        bytesReadByItem.put(item, bytesRead);
        contentLengthByItem.put(item, contentLength);
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("bytesRead", getBytesRead());
        obj.put("contentLength", getContentLength());
        obj.put("percentage", getPercentage());
        return obj;
    }

    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        return getJSONObject();
    }

    public JSONObject getIdentityJSONObject() throws JSONException {
        return getJSONObject();
    }

    public Element getElement(Document document) {
        Element element = document.createElement("Progress");
        element.appendChild(APIUtils.getElement(document, "BytesRead", "" + getBytesRead()));
        element.appendChild(APIUtils.getElement(document, "ContentLength", "" + getContentLength()));
        element.appendChild(APIUtils.getElement(document, "Percentage", "" + getPercentage()));
        return element;
    }

    public Element getElement(Document document, boolean detailed) {
        return getElement(document);
    }

    public Element getIdentityElement(Document document) {
        return getElement(document);
    }

    public long getBytesRead(int item) {
        // A value of -1 marks an item that has not reported yet, which keeps it distinct from a
        // real count of 0.
        if (bytesReadByItem.containsKey(item)){
            return bytesReadByItem.get(item);
        } else {
            return -1;
        }
    }

    public long getBytesRead() {
        return getBytesRead(getDefaultItem());
    }

    public long getContentLength(int item) {
        if (contentLengthByItem.containsKey(item)){
            return contentLengthByItem.get(item);
        } else {
            return -1;
        }
    }

    public long getContentLength() {
        return getContentLength(getDefaultItem());
    }

    /**
     * Counts the distinct items that have reported at least once, not bytes.
     */
    public long getItems() {
        return bytesReadByItem.size();
    }

    public long getPercentage(int item) {
        long bytesRead = getBytesRead(item);
        long contentLength = getContentLength(item);
        // A percentage needs a known, positive length; an unknown (-1) or zero length gives -1
        // instead of dividing by zero. Multiplying before dividing keeps precision: 2500 of 10000
        // bytes gives 250000 / 10000 = 25. Integer division truncates, so 999 of 1000 gives 99.
        if ((bytesRead >= 0) && (contentLength > 0)) {
            return (100 * bytesRead) / contentLength;
        } else {
            return -1;
        }
    }

    public long getPercentage() {
        return getPercentage(getDefaultItem());
    }

    public int getDefaultItem() {
        return defaultItem;
    }

    public void setDefaultItem(int defaultItem) {
        this.defaultItem = defaultItem;
    }
}
