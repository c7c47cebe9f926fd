/*
 * Renders a numeric content value as a height in centimetres, metres and feet. Each is formatted
 * by UnitConversionHelper from the value read as a BigDecimal. JSON output always has "cm" and
 * adds "meters" and "feet" only in detailed form, while the DOM element always carries all three.
 * A holder must be set first. A value that is not a BigDecimal makes every height getter fail with
 * ClassCastException.
 */
package com.calberel.content.util;

import com.calberel.content.ContentValueHolder;
import com.calberel.utils.domain.APIUtils;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HeightContentConverter implements ContentConverter {

    protected ContentValueHolder contentValueHolder = null;

    public HeightContentConverter() {
        super();
    }

    public HeightContentConverter(ContentValueHolder contentValueHolder) {
        this.contentValueHolder = contentValueHolder;
    }

    public void setContent(ContentValueHolder contentValueHolder) {
        this.contentValueHolder = contentValueHolder;
    }

    public Object getValue() {
        return contentValueHolder.getValue();
    }

    public BigDecimal getValueAsBigDecimal() {
        return (BigDecimal) contentValueHolder.getValue();
    }

    public String getHeightInCM() {
        return UnitConversionHelper.formatInCM(getValueAsBigDecimal());
    }

    public String getHeightInMeters() {
        return UnitConversionHelper.convertAndFormatCMToMeters(getValueAsBigDecimal());
    }

    public String getHeightInFeet() {
        return UnitConversionHelper.convertAndFormatCMToFeet(getValueAsBigDecimal());
    }

    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * The short form is just {"cm": ...}. Detailed output, which the no-argument overload asks
     * for, adds the metre and feet strings.
     */
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("cm", getHeightInCM());
        if (detailed) {
            obj.put("meters", getHeightInMeters());
            obj.put("feet", getHeightInFeet());
        }
        return obj;
    }

    public Element getElement(Document document) {
        return getElement(document, true);
    }

    /**
     * The detailed flag is not consulted here, unlike in getJSONObject(boolean). The element is
     * named after the runtime class.
     */
    public Element getElement(Document document, boolean detailed) {
        Element element = document.createElement(this.getClass().getSimpleName());
        element.appendChild(APIUtils.getElement(document, "CM", getHeightInCM()));
        element.appendChild(APIUtils.getElement(document, "Meters", getHeightInMeters()));
        element.appendChild(APIUtils.getElement(document, "Feet", getHeightInFeet()));
        return element;
    }
}
