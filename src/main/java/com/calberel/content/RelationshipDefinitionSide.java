/*
 * Presents one side (A or B) of a RelationshipDefinition without holding any data of its own.
 * Every getter and setter switches on the side label and forwards to the matching A- or B-suffixed
 * accessor of the shared definition, so writes through this view land in the definition and are
 * seen by any other view on it. The side can be written to JSON or a W3C DOM element and filled
 * from a dom4j element. Resolved and variable names are taken from the opposite side, with the
 * content definition as fallback. The comma-separated opinion choices are also offered as a list
 * and as two index maps.
 */
package com.calberel.content;

import com.calberel.utils.Norm;
import com.calberel.utils.domain.APIObject;
import com.calberel.utils.domain.APIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RelationshipDefinitionSide implements APIObject {

    /**
     * Every switch in this class treats A as side A and any other label as side B.
     */
    private SideLabel sideLabel; // A or B
    /**
     * Shared with the opposite side's view; all reads and writes go through it.
     */
    private RelationshipDefinition relationshipDefinition;

    public RelationshipDefinitionSide(SideLabel sideLabel, RelationshipDefinition relationshipDefinition) {
        this.sideLabel = sideLabel;
        this.relationshipDefinition = relationshipDefinition;
    }

    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * The content definition is written only as its identity object, and rating and opinion types
     * only by their names.
     */
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", getName());
        obj.put("plural", getPlural());
        obj.put("contentDefinition", getContentDefinition().getIdentityJSONObject());
        obj.put("ratingType", getRatingType().getName());
        obj.put("opinionType", getOpinionType().getName());
        obj.put("opinionLabel", getOpinionLabel());
        obj.put("opinionChoices", getOpinionChoices());
        obj.put("allowOutOfDate", isAllowOutOfDate());
        obj.put("allowInaccurate", isAllowInaccurate());
        return obj;
    }

    public JSONObject getIdentityJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", getName());
        obj.put("plural", getPlural());
        return obj;
    }

    public Element getElement(Document document) {
        return getElement(document, "RelationshipDefinitionSide");
    }

    /**
     * Fills in the detailed form under a caller-chosen tag, so one definition can hold two sides
     * under different tags.
     */
    public Element getElement(Document document, String name) {
        return getElement(document, name, true);
    }

    public Element getElement(Document document, boolean detailed) {
        return getElement(document, "RelationshipDefinitionSide", detailed);
    }

    /**
     * Children are appended in a fixed order, the content definition goes in as an identity
     * element, and the two flags are written as the text "true" or "false".
     */
    public Element getElement(Document document, String name, boolean detailed) {
        Element element = document.createElement(name);
        element.appendChild(APIUtils.getElement(document, "Name", getName()));
        element.appendChild(APIUtils.getElement(document, "Plural", getPlural()));
        element.appendChild(APIUtils.getIdentityElement(document, "ContentDefinition", getContentDefinition()));
        element.appendChild(APIUtils.getElement(document, "RatingType", getRatingType().getName()));
        element.appendChild(APIUtils.getElement(document, "OpinionType", getOpinionType().getName()));
        element.appendChild(APIUtils.getElement(document, "OpinionLabel", getOpinionLabel()));
        element.appendChild(APIUtils.getElement(document, "OpinionChoices", getOpinionChoices()));
        element.appendChild(APIUtils.getElement(document, "AllowOutOfDate", isAllowOutOfDate().toString()));
        element.appendChild(APIUtils.getElement(document, "AllowInaccurate", isAllowInaccurate().toString()));
        return element;
    }

    public Element getIdentityElement(Document document) {
        return getIdentityElement(document, "RelationshipDefinitionSide");
    }

    public Element getIdentityElement(Document document, String name) {
        Element element = document.createElement(name);
        element.appendChild(APIUtils.getElement(document, "Name", getName()));
        element.appendChild(APIUtils.getElement(document, "Plural", getPlural()));
        return element;
    }

    /**
     * A null element is ignored and only children that are present overwrite values, so absent
     * tags keep the current settings. The content definition is not read here. Type names go
     * through the string setters, which skip unknown names. The flags use Boolean.parseBoolean, so
     * any text other than "true" in any case becomes false.
     */
    public void populate(org.dom4j.Element element) {
        if (element != null) {
            if (element.elementText("Name") != null) {
                setName(element.elementText("Name"));
            }
            if (element.elementText("Plural") != null) {
                setPlural(element.elementText("Plural"));
            }
            if (element.elementText("RatingType") != null) {
                setRatingType(element.elementText("RatingType"));
            }
            if (element.elementText("OpinionType") != null) {
                setOpinionType(element.elementText("OpinionType"));
            }
            if (element.elementText("OpinionLabel") != null) {
                setOpinionLabel(element.elementText("OpinionLabel"));
            }
            if (element.elementText("OpinionChoices") != null) {
                setOpinionChoices(element.elementText("OpinionChoices"));
            }
            if (element.elementText("AllowOutOfDate") != null) {
                setAllowOutOfDate(Boolean.parseBoolean(element.elementText("AllowOutOfDate")));
            }
            if (element.elementText("AllowInaccurate") != null) {
                setAllowInacurrate(Boolean.parseBoolean(element.elementText("AllowInaccurate")));
            }
        }
    }

    /**
     * With label A this returns side B; any other label returns side A.
     */
    public RelationshipDefinitionSide getOtherSide() {
        switch (sideLabel) {
            case A:
                return relationshipDefinition.getSideB();
            default:
                return relationshipDefinition.getSideA();
        }
    }

    public SideLabel getSideType() {
        return sideLabel;
    }

    public ContentDefinition getContentDefinition() {
        switch (sideLabel) {
            case A:
                return relationshipDefinition.getContentDefinitionA();
            default:
                return relationshipDefinition.getContentDefinitionB();
        }
    }

    public void setContentDefinition(ContentDefinition contentDefinition) {
        switch (sideLabel) {
            case A:
                relationshipDefinition.setContentDefinitionA(contentDefinition);
                break;
            default:
                relationshipDefinition.setContentDefinitionB(contentDefinition);
                break;
        }
    }

    public String getName() {
        switch (sideLabel) {
            case A:
                return relationshipDefinition.getNameA();
            default:
                return relationshipDefinition.getNameB();
        }
    }

    /**
     * Takes the opposite side's name, not this side's, and falls back to this side's content
     * definition name when that name is empty. For example, on side A with side B named "Parent"
     * it yields "Parent"; with side B's name "" it yields the name of content definition A.
     */
    public String getResolvedName() {
        String name = getOtherSide().getName();
        if (name.isEmpty()) {
            return getContentDefinition().getName();
        } else {
            return name;
        }
    }

    /**
     * getVarName and getUpVarName both call getVarName(boolean), differing only in the dropFirst
     * flag passed to Norm.alnum.
     */
    public String getVarName() {
        return getVarName(true);
    }

    public String getUpVarName() {
        return getVarName(false);
    }

    public String getVarName(boolean dropFirst) {
        return Norm.alnum(getResolvedName(), false, false, dropFirst);
    }

    public void setName(String name) {
        switch (sideLabel) {
            case A:
                relationshipDefinition.setNameA(name);
                break;
            default:
                relationshipDefinition.setNameB(name);
                break;
        }
    }

    public String getPlural() {
        switch (sideLabel) {
            case A:
                return relationshipDefinition.getPluralA();
            default:
                return relationshipDefinition.getPluralB();
        }
    }

    /**
     * Tries three sources in turn, each used only if the one before is empty: the opposite side's
     * plural, the opposite side's name, then this side's content definition resolved plural. For
     * example, an empty plural and the name "Child" on the other side give "Child".
     */
    public String getResolvedPlural() {
        String plural = getOtherSide().getPlural();
        if (plural.isEmpty()) {
            plural = getOtherSide().getName();
        }
        if (plural.isEmpty()) {
            plural = getContentDefinition().getResolvedPlural();
        }
        return plural;
    }

    public String getVarPlural() {
        return getVarPlural(true);
    }

    public String getUpVarPlural() {
        return getVarPlural(false);
    }

    public String getVarPlural(boolean dropFirst) {
        return Norm.alnum(getResolvedPlural(), false, false, dropFirst);
    }

    public void setPlural(String plural) {
        switch (sideLabel) {
            case A:
                relationshipDefinition.setPluralA(plural);
                break;
            default:
                relationshipDefinition.setPluralB(plural);
                break;
        }
    }

    public RatingType getRatingType() {
        switch (sideLabel) {
            case A:
                return relationshipDefinition.getRatingTypeA();
            default:
                return relationshipDefinition.getRatingTypeB();
        }
    }

    public void setRatingType(RatingType ratingType) {
        switch (sideLabel) {
            case A:
                relationshipDefinition.setRatingTypeA(ratingType);
                break;
            default:
                relationshipDefinition.setRatingTypeB(ratingType);
                break;
        }
    }

    /**
     * Enum.valueOf matches constant names exactly and case-sensitively; null or an unmatched name
     * is dropped silently, leaving the current rating type.
     */
    public void setRatingType(String name) {
        if (name != null) {
            try {
                setRatingType(RatingType.valueOf(name));
            } catch (java.lang.IllegalArgumentException e) {
            }
        }
    }

    public OpinionType getOpinionType() {
        switch (sideLabel) {
            case A:
                return relationshipDefinition.getOpinionTypeA();
            default:
                return relationshipDefinition.getOpinionTypeB();
        }
    }

    public boolean isAllowOpinions() {
        switch (sideLabel) {
            case A:
                return relationshipDefinition.isAllowOpinionsA();
            default:
                return relationshipDefinition.isAllowOpinionsB();
        }
    }

    public void setOpinionType(OpinionType opinionType) {
        switch (sideLabel) {
            case A:
                relationshipDefinition.setOpinionTypeA(opinionType);
                break;
            default:
                relationshipDefinition.setOpinionTypeB(opinionType);
                break;
        }
    }

    /**
     * Same lookup as the rating type setter: null or an unknown name leaves the opinion type
     * unchanged.
     */
    public void setOpinionType(String name) {
        if (name != null) {
            try {
                setOpinionType(OpinionType.valueOf(name));
            } catch (java.lang.IllegalArgumentException e) {
            }
        }
    }

    public String getOpinionLabel() {
        switch (sideLabel) {
            case A:
                return relationshipDefinition.getOpinionLabelA();
            default:
                return relationshipDefinition.getOpinionLabelB();
        }
    }

    public void setOpinionLabel(String opinionLabel) {
        switch (sideLabel) {
            case A:
                relationshipDefinition.setOpinionLabelA(opinionLabel);
                break;
            default:
                relationshipDefinition.setOpinionLabelB(opinionLabel);
                break;
        }
    }

    public boolean isOpinionLabelAvailable() {
        switch (sideLabel) {
            case A:
                return relationshipDefinition.isOpinionLabelAvailableA();
            default:
                return relationshipDefinition.isOpinionLabelAvailableB();
        }
    }

    public String getOpinionChoices() {
        switch (sideLabel) {
            case A:
                return relationshipDefinition.getOpinionChoicesA();
            default:
                return relationshipDefinition.getOpinionChoicesB();
        }
    }

    public void setOpinionChoices(String opinionChoices) {
        switch (sideLabel) {
            case A:
                relationshipDefinition.setOpinionChoicesA(opinionChoices);
                break;
            default:
                relationshipDefinition.setOpinionChoicesB(opinionChoices);
                break;
        }
    }

    public void setAllowOutOfDate(Boolean allowOutOfDate) {
        switch (sideLabel) {
            case A:
                relationshipDefinition.setAllowOutOfDateA(allowOutOfDate);
                break;
            default:
                relationshipDefinition.setAllowOutOfDateB(allowOutOfDate);
                break;
        }
    }

    public Boolean isAllowOutOfDate() {
        switch (sideLabel) {
            case A:
                return relationshipDefinition.isAllowOutOfDateA();
            default:
                return relationshipDefinition.isAllowOutOfDateB();
        }
    }

    public void setAllowInacurrate(Boolean allowInaccurate) {
        switch (sideLabel) {
            case A:
                relationshipDefinition.setAllowInaccurateA(allowInaccurate);
                break;
            default:
                relationshipDefinition.setAllowInaccurateB(allowInaccurate);
                break;
        }
    }

    public Boolean isAllowInaccurate() {
        switch (sideLabel) {
            case A:
                return relationshipDefinition.isAllowInaccurateA();
            default:
                return relationshipDefinition.isAllowInaccurateB();
        }
    }

    /**
     * Splits on commas and trims each entry, so "Good, Bad ,Ugly" gives [Good, Bad, Ugly].
     * String.split drops trailing empty pieces, but an empty string still yields one empty entry.
     */
    public List<String> getOpinionChoiceList() {
        List<String> opinionChoiceList = new ArrayList<String>();
        for (String opinionChoice : Arrays.asList(getOpinionChoices().split(","))) {
            opinionChoiceList.add(opinionChoice.trim());
        }
        return opinionChoiceList;
    }

    /**
     * Maps each trimmed choice to its position in the string, so "Yes, No" gives {Yes=0, No=1}.
     * For a repeated choice the later position overwrites the value, but the key keeps its first
     * place in the LinkedHashMap order.
     */
    public Map<String, Integer> getOpinionChoiceMap() {
        Map<String, Integer> opinionChoiceMap = new LinkedHashMap<String, Integer>();
        int i = 0;
        for (String opinionChoice : Arrays.asList(getOpinionChoices().split(","))) {
            opinionChoiceMap.put(opinionChoice.trim(), i);
            i++;
        }
        return opinionChoiceMap;
    }

    /**
     * Reverse of the choice map, from position to trimmed choice, so "Yes, No" gives {0=Yes,
     * 1=No}. Unlike the other map, every position gets an entry even when choices repeat.
     */
    public Map<Integer, String> getOpinionChoiceIndex() {
        Map<Integer, String> opinionChoiceIdx = new LinkedHashMap<Integer, String>();
        int i = 0;
        for (String opinionChoice : Arrays.asList(getOpinionChoices().split(","))) {
            opinionChoiceIdx.put(i, opinionChoice.trim());
            i++;
        }
        return opinionChoiceIdx;
    }

    public RelationshipDefinition getRelationshipDefinition() {
        return relationshipDefinition;
    }
}
