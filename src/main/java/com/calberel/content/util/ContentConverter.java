/*
 * Contract for converters that receive a content value holder through setContent. They then expose
 * its value and render it as JSON or as a DOM element, each in a detailed or short form.
 */
package com.calberel.content.util;

import com.calberel.content.ContentValueHolder;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ContentConverter {
    public void setContent(ContentValueHolder content);

    public Object getValue();

    public JSONObject getJSONObject() throws JSONException;

    public JSONObject getJSONObject(boolean detailed) throws JSONException;

    public Element getElement(Document document);

    public Element getElement(Document document, boolean detailed);
}
