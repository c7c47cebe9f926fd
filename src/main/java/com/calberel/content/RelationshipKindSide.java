/*
 * Presents one labelled side, A or B, of a RelationshipKind as its own API object. It reads that
 * side's name and category from the shared kind and serialises them to JSON or DOM elements. Each
 * accessor switches on the side label, so any label other than A reads the B fields. getOtherSide
 * goes back through the kind to fetch the object for the opposite side.
 */
package com.calberel.content;

import com.calberel.utils.domain.APIObject;
import com.calberel.utils.domain.APIUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RelationshipKindSide implements APIObject {

    /**
     * Chooses which half of relationshipKind the getters read.
     */
    private SideLabel sideLabel;
    private RelationshipKind relationshipKind;

    public RelationshipKindSide(SideLabel sideLabel, RelationshipKind relationshipKind) {
        this.sideLabel = sideLabel;
        this.relationshipKind = relationshipKind;
    }

    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * Only name and category are emitted, so the result is the same whichever value detailed has.
     */
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", getName());
        obj.put("category", getCategory());
        return obj;
    }

    public JSONObject getIdentityJSONObject() throws JSONException {
        // There is no JSON identity form; the DOM identity methods instead reuse the full element.
        throw new UnsupportedOperationException();
    }


    public Element getElement(Document document) {
        return getElement(document, "RelationshipKindSide");
    }

    public Element getElement(Document document, String name) {
        return getElement(document, name, true);
    }

    public Element getElement(Document document, boolean detailed) {
        return getElement(document, "RelationshipKindSide", detailed);
    }

    /**
     * The detailed flag does not change the output; both calls end here with the same Name and
     * Category children.
     */
    public Element getElement(Document document, String name, boolean detailed) {
        Element element = document.createElement(name);
        element.appendChild(APIUtils.getElement(document, "Name", getName()));
        element.appendChild(APIUtils.getElement(document, "Category", getCategory()));
        return element;
    }

    public Element getIdentityElement(Document document) {
        return getIdentityElement(document, "RelationshipKindSide");
    }

    public Element getIdentityElement(Document document, String name) {
        // The identity element is the full element under the given tag, since name and category
        // are all this side carries.
        return getElement(document, name);
    }

    public RelationshipKindSide getOtherSide() {
        RelationshipKindSide otherSide;
        // Side A maps to the kind's side B; every other label, B included, maps to side A.
        switch (sideLabel) {
            case A:
                otherSide = relationshipKind.getSideB();
                break;
            default:
                otherSide = relationshipKind.getSideA();
                break;
        }
        return otherSide;
    }

    public SideLabel getSideType() {
        return sideLabel;
    }

    public String getName() {
        String name;
        switch (sideLabel) {
            case A:
                name = relationshipKind.getNameA();
                break;
            default:
                name = relationshipKind.getNameB();
                break;
        }
        return name;
    }

    public String getCategory() {
        String category;
        switch (sideLabel) {
            case A:
                category = relationshipKind.getCategoryA();
                break;
            default:
                category = relationshipKind.getCategoryB();
                break;
        }
        return category;
    }

    /**
     * Returns the shared kind itself, so the opposite side can be reached through it as well as
     * through getOtherSide.
     */
    public RelationshipKind getRelationshipKind() {
        return relationshipKind;
    }

}
