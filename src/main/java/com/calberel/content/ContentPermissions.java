/*
 * Holds five optional permission flags (view, create, modify, remove, opinion) and writes them out
 * as a JSON object or as a DOM element. Each flag may be null, meaning unset. Both serializers
 * treat a null flag as false, so their output always has all five entries.
 */
package com.calberel.content;

import com.calberel.utils.domain.APIUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContentPermissions implements Serializable {

    /**
     * Null means unset. Serialization turns it into false, but the getter still returns null.
     */
    private Boolean allowView = null;

    private Boolean allowCreate = null;

    private Boolean allowModify = null;

    private Boolean allowRemove = null;

    private Boolean allowOpinion = null;

	public ContentPermissions() {
    	// no op
    }

    /**
     * Each argument goes through its setter. The setters accept null, so any flag passed as null
     * stays unset.
     */
    public ContentPermissions(Boolean allowView, Boolean allowCreate, Boolean allowModify, Boolean allowRemove, Boolean allowOpinion) {
	    setAllowView(allowView);
	    setAllowCreate(allowCreate);
	    setAllowModify(allowModify);
	    setAllowRemove(allowRemove);
	    setAllowOpinion(allowOpinion);
	}

    /**
     * Every key is always present. For example, with allowView null and allowCreate TRUE, the
     * result has "allowView": false and "allowCreate": true.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("allowView", (allowView != null && allowView));
        obj.put("allowCreate", (allowCreate != null && allowCreate));
        obj.put("allowModify", (allowModify != null && allowModify));
        obj.put("allowRemove", (allowRemove != null && allowRemove));
        obj.put("allowOpinion", (allowOpinion != null && allowOpinion));
        return obj;
    }

    /**
     * Builds a "Permissions" element with one child per flag. String concatenation turns each
     * boolean into the text "true" or "false", with null written as "false".
     */
    public Element getElement(Document document) {
        Element element = document.createElement("Permissions");
        element.appendChild(APIUtils.getElement(document, "AllowView", "" + (allowView != null && allowView)));
        element.appendChild(APIUtils.getElement(document, "AllowCreate", "" + (allowCreate != null && allowCreate)));
        element.appendChild(APIUtils.getElement(document, "AllowModify", "" + (allowModify != null && allowModify)));
        element.appendChild(APIUtils.getElement(document, "AllowRemove", "" + (allowRemove != null && allowRemove)));
        element.appendChild(APIUtils.getElement(document, "AllowOpinion", "" + (allowOpinion != null && allowOpinion)));
        return element;
    }

    public Boolean getAllowView() {
        return allowView;
    }

    public void setAllowView(Boolean allowView) {
        this.allowView = allowView;
    }

    public Boolean getAllowCreate() {
        return allowCreate;
    }

    public void setAllowCreate(Boolean allowCreate) {
        this.allowCreate = allowCreate;
    }

    public Boolean getAllowModify() {
        return allowModify;
    }

    public void setAllowModify(Boolean allowModify) {
        this.allowModify = allowModify;
    }

    public Boolean getAllowRemove() {
        return allowRemove;
    }

    public void setAllowRemove(Boolean allowRemove) {
        this.allowRemove = allowRemove;
    }

    public Boolean getAllowOpinion() {
        return allowOpinion;
    }

    public void setAllowOpinion(Boolean allowOpinion) {
        this.allowOpinion = allowOpinion;
    }

}
