package com.calberel.utils.domain;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object the API shows as JSON and as XML, in full, in brief or by its identity alone.
 */
public interface APIObject {

    JSONObject getJSONObject() throws JSONException;

    JSONObject getJSONObject(boolean detailed) throws JSONException;

    JSONObject getIdentityJSONObject() throws JSONException;

    Element getElement(Document document);

    Element getElement(Document document, boolean detailed);

    Element getIdentityElement(Document document);
}
