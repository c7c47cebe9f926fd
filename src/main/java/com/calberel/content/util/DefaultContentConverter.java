/*
 * Renders a content value holder as a title taken from its short-text value and a description
 * taken from its long-text value, either as JSON or as a DOM element. A holder must be supplied
 * through the constructor or setContent before any getter is used, because the field starts null.
 * The detailed flag is accepted but gives the same output either way.
 */
package com.calberel.content.util;

import com.calberel.content.ContentValueHolder;
import com.calberel.utils.domain.APIUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefaultContentConverter implements ContentConverter {

    protected ContentValueHolder contentValueHolder = null;

    public DefaultContentConverter() {
        super();
    }

    public DefaultContentConverter(ContentValueHolder contentValueHolder) {
        this();
        this.contentValueHolder = contentValueHolder;
    }

    public void setContent(ContentValueHolder contentValueHolder) {
        this.contentValueHolder = contentValueHolder;
    }

    public Object getValue() {
        return contentValueHolder.getValue();
    }

    public String getTitle() {
        return contentValueHolder.getValueTextShort();
    }

    public String getDescription() {
        return contentValueHolder.getValueTextLong();
    }

    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("title", getTitle());
        obj.put("description", getDescription());
        return obj;
    }

    public Element getElement(Document document) {
        return getElement(document, true);
    }

    public Element getElement(Document document, boolean detailed) {
        // The tag name is the runtime simple class name, so a subclass gets its own element name
        // while keeping the Title and Description children.
        Element element = document.createElement(this.getClass().getSimpleName());
        element.appendChild(APIUtils.getElement(document, "Title", getTitle()));
        element.appendChild(APIUtils.getElement(document, "Description", getDescription()));
        return element;
    }
}
