package com.calberel.utils;

import com.calberel.utils.domain.APIUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Splits a list of items into pages. Pages are numbered from 1. The usual sequence is: set the
 * requested page and page size, setItems(total), goRequestedPage(), fetch getItemsPerPage() rows
 * from getStart(), then setItemsFound(rows returned).
 */
public class Pager {

    private long items = 0L;

    private int itemsPerPage = 10;

    private int requestedPage = 1;

    private int currentPage = 1;

    private int itemsFound = 0;

    /**
     * No items, 10 items per page, page 1 requested.
     */
    public Pager() {
    }

    public Pager(long items, int itemsPerPage) {
        setItems(items);
        setItemsPerPage(itemsPerPage);
    }

    /**
     * Starts over with the given total, page size and requested page. The current page goes back
     * to 1 and the items found to 0 until goRequestedPage() and setItemsFound() are called.
     */
    public void reset(long items, int itemsPerPage, int requestedPage) {
        setItems(items);
        setItemsPerPage(itemsPerPage);
        setRequestedPage(requestedPage);
        this.currentPage = 1;
        this.itemsFound = 0;
    }

    /**
     * Moves to the requested page, clamped to the pages that exist for the current total: page 1
     * when there are no items, the last page when the request is beyond it.
     */
    public void goRequestedPage() {
        setCurrentPage(requestedPage);
    }

    public int getRequestedPage() {
        return requestedPage;
    }

    /**
     * Pages below 1 are taken as 1.
     */
    public void setRequestedPage(int requestedPage) {
        this.requestedPage = Math.max(1, requestedPage);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Clamped like goRequestedPage(), so the total should be set first.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = Math.max(1, Math.min(currentPage, Math.max(1, getPages())));
    }

    /**
     * The total number of items over all pages.
     */
    public long getItems() {
        return items;
    }

    /**
     * Negative totals are taken as 0.
     */
    public void setItems(long items) {
        this.items = Math.max(0L, items);
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }

    /**
     * Sizes below 1 are ignored, keeping the current size.
     */
    public void setItemsPerPage(int itemsPerPage) {
        if (itemsPerPage > 0) {
            this.itemsPerPage = itemsPerPage;
        }
    }

    /**
     * The number of rows actually returned for the current page, which on the last page can be
     * below getItemsPerPage().
     */
    public int getItemsFound() {
        return itemsFound;
    }

    public void setItemsFound(int itemsFound) {
        this.itemsFound = itemsFound;
    }

    /**
     * The number of pages for the current total: 0 when there are no items.
     */
    public int getPages() {
        return (int) ((items + itemsPerPage - 1) / itemsPerPage);
    }

    /**
     * Index of the first item of the current page, from 0.
     */
    public long getStart() {
        return (long) (currentPage - 1) * itemsPerPage;
    }

    /**
     * Index just after the last item of the current page (exclusive), never beyond the total.
     */
    public long getTo() {
        return Math.min(getStart() + itemsPerPage, items);
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("items", getItems());
        obj.put("itemsPerPage", getItemsPerPage());
        obj.put("itemsFound", getItemsFound());
        obj.put("pages", getPages());
        obj.put("currentPage", getCurrentPage());
        obj.put("requestedPage", getRequestedPage());
        obj.put("start", getStart());
        obj.put("to", getTo());
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("Pager");
        element.appendChild(APIUtils.getElement(document, "Items", "" + getItems()));
        element.appendChild(APIUtils.getElement(document, "ItemsPerPage", "" + getItemsPerPage()));
        element.appendChild(APIUtils.getElement(document, "ItemsFound", "" + getItemsFound()));
        element.appendChild(APIUtils.getElement(document, "Pages", "" + getPages()));
        element.appendChild(APIUtils.getElement(document, "CurrentPage", "" + getCurrentPage()));
        element.appendChild(APIUtils.getElement(document, "RequestedPage", "" + getRequestedPage()));
        element.appendChild(APIUtils.getElement(document, "Start", "" + getStart()));
        element.appendChild(APIUtils.getElement(document, "To", "" + getTo()));
        return element;
    }
}
