/*
 * Views one labelled side, A or B, of a Relationship as its own API object. Each getter and setter
 * switches on the side label and forwards to the matching A or B accessor of the shared
 * relationship, so writes through this view change the relationship itself. The resolved path and
 * name come from the opposite side's stored values, falling back to this side's content uid or
 * definition side. Definition and kind details are looked up through the relationship on every
 * call. The JSON and DOM serialisers combine all of these into full or identity-only forms.
 */
package com.calberel.content;

import com.calberel.utils.domain.APIObject;
import com.calberel.utils.domain.APIUtils;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RelationshipSide implements APIObject {

    /**
     * Selects the A or B fields of relationship; any value other than A reads and writes the B
     * fields.
     */
    private SideLabel sideLabel;
    private Relationship relationship;

    public RelationshipSide(SideLabel sideLabel, Relationship relationship) {
        this.sideLabel = sideLabel;
        this.relationship = relationship;
    }

    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * The full form always holds every field whatever detailed is, and adds relationshipKindSide
     * only when a kind side can be resolved.
     */
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        RelationshipKindSide relationshipKindSide = getRelationshipKindSide();
        JSONObject obj = new JSONObject();
        obj.put("path", getPath());
        obj.put("resolvedPath", getResolvedPath());
        obj.put("name", getName());
        obj.put("resolvedName", getResolvedName());
        // The var name and plural come from this side's half of the relationship definition, not
        // from the relationship itself.
        obj.put("varName", getDefinitionSide().getVarName());
        obj.put("varPlural", getDefinitionSide().getVarPlural());
        // Content is nested in its short identity form, which avoids serialising the whole content
        // object inside each side.
        obj.put("content", getContent().getIdentityJSONObject());
        // toPlainString writes the BigDecimal without an exponent; for example a rating of 4.5E+1
        // is written as 45.
        obj.put("rating", getRating().toPlainString());
        obj.put("opinionScore", getOpinionScore().toPlainString());
        // The count is written as a string, matching the string form used for rating and score.
        obj.put("opinionCount", getOpinionCount().toString());
        // The kind side is null when the definition has no relationship kinds or the relationship
        // has none set, and the key is then left out.
        if (relationshipKindSide != null) {
            obj.put("relationshipKindSide", getRelationshipKindSide().getJSONObject());
        }
        return obj;
    }

    /**
     * Identity form is limited to the four path and name fields, with no content, ratings or kind.
     */
    public JSONObject getIdentityJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("path", getPath());
        obj.put("resolvedPath", getResolvedPath());
        obj.put("name", getName());
        obj.put("resolvedName", getResolvedName());
        return obj;
    }

    public Element getElement(Document document) {
        return getElement(document, "RelationshipSide");
    }

    public Element getElement(Document document, String name) {
        return getElement(document, name, true);
    }

    public Element getElement(Document document, boolean detailed) {
        return getElement(document, "RelationshipSide", detailed);
    }

    /**
     * Mirrors the JSON form, but opinion score and count go under the tags Score and ScoreCount
     * rather than names matching the JSON keys.
     */
    public Element getElement(Document document, String name, boolean detailed) {
        RelationshipKindSide relationshipKindSide = getRelationshipKindSide();
        Element element = document.createElement(name);
        element.appendChild(APIUtils.getElement(document, "Path", getPath()));
        element.appendChild(APIUtils.getElement(document, "ResolvedPath", getResolvedPath()));
        element.appendChild(APIUtils.getElement(document, "Name", getName()));
        element.appendChild(APIUtils.getElement(document, "ResolvedName", getResolvedName()));
        element.appendChild(APIUtils.getElement(document, "VarName", getDefinitionSide().getVarName()));
        element.appendChild(APIUtils.getElement(document, "VarPlural", getDefinitionSide().getVarPlural()));
        // Content is appended as its identity element, under the tag that content chooses by
        // default.
        element.appendChild(getContent().getIdentityElement(document));
        element.appendChild(APIUtils.getElement(document, "Rating", getRating().toPlainString()));
        element.appendChild(APIUtils.getElement(document, "Score", getOpinionScore().toPlainString()));
        element.appendChild(APIUtils.getElement(document, "ScoreCount", getOpinionCount().toString()));
        // As in the JSON form, the kind side child is present only when a kind side resolves.
        if (relationshipKindSide != null) {
            element.appendChild(getRelationshipKindSide().getElement(document));
        }
        return element;
    }

    public Element getIdentityElement(Document document) {
        return getIdentityElement(document, "RelationshipSide");
    }

    /**
     * Builds the same four children as the JSON identity form, under the caller's tag name.
     */
    public Element getIdentityElement(Document document, String name) {
        Element element = document.createElement(name);
        element.appendChild(APIUtils.getElement(document, "Path", getPath()));
        element.appendChild(APIUtils.getElement(document, "ResolvedPath", getResolvedPath()));
        element.appendChild(APIUtils.getElement(document, "Name", getName()));
        element.appendChild(APIUtils.getElement(document, "ResolvedName", getResolvedName()));
        return element;
    }

    public RelationshipSide getOtherSide() {
        RelationshipSide otherSide;
        // Side A returns the relationship's side B object, and any other label returns side A.
        switch (sideLabel) {
            case A:
                otherSide = relationship.getSideB();
                break;
            default:
                otherSide = relationship.getSideA();
                break;
        }
        return otherSide;
    }

    public SideLabel getSideType() {
        return sideLabel;
    }

    public String getPath() {
        String path;
        switch (sideLabel) {
            case A:
                path = relationship.getPathA();
                break;
            default:
                path = relationship.getPathB();
                break;
        }
        return path;
    }

    /**
     * Uses the path stored on the opposite side, falling back to this side's content uid when that
     * path is empty. For side A with pathB empty, the result is content A's uid; with pathB set,
     * pathB is returned unchanged.
     */
    public String getResolvedPath() {
        String path = getOtherSide().getPath();
        if (path.isEmpty()) {
            path = getContent().getUid();
        }
        return path;
    }

    /**
     * Writes straight into the shared relationship, so the opposite side's resolved path changes
     * with it.
     */
    public void setPath(String path) {
        switch (sideLabel) {
            case A:
                relationship.setPathA(path);
                break;
            default:
                relationship.setPathB(path);
                break;
        }
    }

    public String getName() {
        String name;
        switch (sideLabel) {
            case A:
                name = relationship.getNameA();
                break;
            default:
                name = relationship.getNameB();
                break;
        }
        return name;
    }

    /**
     * Takes the name stored on the opposite side; when it is empty, the name comes from this
     * side's definition side instead.
     */
    public String getResolvedName() {
        String resolvedName = getOtherSide().getName();
        if (resolvedName.length() == 0) {
            resolvedName = getDefinitionSide().getResolvedName();
        }
        return resolvedName;
    }

    public void setName(String name) {
        switch (sideLabel) {
            case A:
                relationship.setNameA(name);
                break;
            default:
                relationship.setNameB(name);
                break;
        }
    }

    /**
     * Side A yields contentA, and every other label yields contentB.
     */
    public Content getContent() {
        Content content;
        switch (sideLabel) {
            case A:
                content = relationship.getContentA();
                break;
            default:
                content = relationship.getContentB();
                break;
        }
        return content;
    }

    public void setContent(Content content) {
        switch (sideLabel) {
            case A:
                relationship.setContentA(content);
                break;
            default:
                relationship.setContentB(content);
                break;
        }
    }

    public BigDecimal getRating() {
        BigDecimal rating;
        switch (sideLabel) {
            case A:
                rating = relationship.getRatingA();
                break;
            default:
                rating = relationship.getRatingB();
                break;
        }
        return rating;
    }

    /**
     * Like the other setters, this only updates the field on the relationship; nothing here
     * recalculates scores or counts.
     */
    public void setRating(BigDecimal rating) {
        switch (sideLabel) {
            case A:
                relationship.setRatingA(rating);
                break;
            default:
                relationship.setRatingB(rating);
                break;
        }
    }

    /**
     * May return whatever the relationship holds, including null, because it is boxed Integer.
     */
    public Integer getOutOfDateCount() {
        Integer outOfDateCount;
        switch (sideLabel) {
            case A:
                outOfDateCount = relationship.getOutOfDateCountA();
                break;
            default:
                outOfDateCount = relationship.getOutOfDateCountB();
                break;
        }
        return outOfDateCount;
    }

    public void setOutOfDateCount(Integer count) {
        switch (sideLabel) {
            case A:
                relationship.setOutOfDateCountA(count);
                break;
            default:
                relationship.setOutOfDateCountB(count);
                break;
        }
    }

    public Integer getInaccurateCount() {
        Integer inaccurateCount;
        switch (sideLabel) {
            case A:
                inaccurateCount = relationship.getInaccurateCountA();
                break;
            default:
                inaccurateCount = relationship.getInaccurateCountB();
                break;
        }
        return inaccurateCount;
    }

    public void setInaccurateCount(Integer count) {
        switch (sideLabel) {
            case A:
                relationship.setInaccurateCountA(count);
                break;
            default:
                relationship.setInaccurateCountB(count);
                break;
        }
    }

    /**
     * The opinion score is kept apart from the rating; the serialisers write both.
     */
    public BigDecimal getOpinionScore() {
        BigDecimal opinion;
        switch (sideLabel) {
            case A:
                opinion = relationship.getOpinionScoreA();
                break;
            default:
                opinion = relationship.getOpinionScoreB();
                break;
        }
        return opinion;
    }

    public void setOpinionScore(BigDecimal rating) {
        switch (sideLabel) {
            case A:
                relationship.setOpinionScoreA(rating);
                break;
            default:
                relationship.setOpinionScoreB(rating);
                break;
        }
    }

    public Integer getOpinionCount() {
        Integer opinionCount;
        switch (sideLabel) {
            case A:
                opinionCount = relationship.getOpinionCountA();
                break;
            default:
                opinionCount = relationship.getOpinionCountB();
                break;
        }
        return opinionCount;
    }

    public void setOpinionCount(Integer opinionCount) {
        switch (sideLabel) {
            case A:
                relationship.setOpinionCountA(opinionCount);
                break;
            default:
                relationship.setOpinionCountB(opinionCount);
                break;
        }
    }

    /**
     * Returns the raw stored JSON text; getOpinionCounts parses the same text into an object.
     */
    public String getOpinionCountsJSON() {
        String opinionCountsJSON;
        switch (sideLabel) {
            case A:
                opinionCountsJSON = relationship.getOpinionCountsAJSON();
                break;
            default:
                opinionCountsJSON = relationship.getOpinionCountsBJSON();
                break;
        }
        return opinionCountsJSON;
    }

    /**
     * A new OpinionCounts is built on each call from this side's JSON and the relationship uid, so
     * changes to it are not written back here.
     */
    public OpinionCounts getOpinionCounts() {
        OpinionCounts opinionCounts;
        switch (sideLabel) {
            case A:
                opinionCounts = new OpinionCounts(relationship.getOpinionCountsAJSON(), relationship.getUid());
                break;
            default:
                opinionCounts = new OpinionCounts(relationship.getOpinionCountsBJSON(), relationship.getUid());
                break;
        }
        return opinionCounts;
    }

    public Relationship getRelationship() {
        return relationship;
    }

    public RelationshipKind getRelationshipKind() {
        return relationship.getRelationshipKind();
    }

    /**
     * Both checks must pass: the definition must allow relationship kinds and the relationship
     * must have one. Otherwise the result is null, and callers test for that.
     */
    public RelationshipKindSide getRelationshipKindSide() {
        RelationshipKindSide relationshipKindSide;
        if (relationship.getDefinition().hasRelationshipKinds() && relationship.hasRelationshipKind()) {
            relationshipKindSide = relationship.getRelationshipKind().getSide(sideLabel);
        } else {
            relationshipKindSide = null;
        }
        return relationshipKindSide;
    }

    public RelationshipDefinition getDefinition() {
        return relationship.getDefinition();
    }

    /**
     * Picks the definition's side using the same label, so side A of the relationship pairs with
     * side A of the definition.
     */
    public RelationshipDefinitionSide getDefinitionSide() {
        return relationship.getDefinition().getSide(sideLabel);
    }
}
