/*
 * Exposes a stored weight, held as a kilogram BigDecimal in a ContentValueHolder, as text in
 * kilograms, stones, pounds and grams through UnitConversionHelper. It serializes these strings to
 * JSON or a DOM element. The holder must be supplied by the constructor or setContent before any
 * getter runs, and its value must be a BigDecimal; the no-argument overloads return the detailed
 * form.
 */
package com.calberel.content.util;

import com.calberel.content.ContentValueHolder;
import com.calberel.utils.domain.APIUtils;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WeightContentConverter implements ContentConverter {

    protected ContentValueHolder contentValueHolder = null;

    public WeightContentConverter() {
        super();
    }

    public WeightContentConverter(ContentValueHolder contentValueHolder) {
        this.contentValueHolder = contentValueHolder;
    }

    @Override
    public void setContent(ContentValueHolder contentValueHolder) {
        this.contentValueHolder = contentValueHolder;
    }

    @Override
    public Object getValue() {
        return contentValueHolder.getValue();
    }

    /**
     * Casts without checking, so a value of another type throws ClassCastException, and a null
     * holder throws NullPointerException.
     */
    public BigDecimal getValueAsBigDecimal() {
        return (BigDecimal) contentValueHolder.getValue();
    }

    public String getWeightInKG() {
        return UnitConversionHelper.formatInKG(getValueAsBigDecimal());
    }

    public String getWeightInStones() {
        return UnitConversionHelper.convertAndFormatKGToStones(getValueAsBigDecimal());
    }

    public String getWeightInPounds() {
        return UnitConversionHelper.convertAndFormatKGToPounds(getValueAsBigDecimal());
    }

    public String getWeightInGrams() {
        return UnitConversionHelper.convertAndFormatKGToGrams(getValueAsBigDecimal());
    }

    @Override
    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    @Override
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        // The summary form writes only "kg"; for example, a value of 70 gives "70 kg" in an
        // English default locale, and the detailed form adds stones, pounds and grams.
        JSONObject obj = new JSONObject();
        obj.put("kg", getWeightInKG());
        if (detailed) {
            obj.put("stones", getWeightInStones());
            obj.put("pounds", getWeightInPounds());
            obj.put("grams", getWeightInGrams());
        }
        return obj;
    }

    @Override
    public Element getElement(Document document) {
        return getElement(document, true);
    }

    @Override
    public Element getElement(Document document, boolean detailed) {
        // The element is named after the runtime class, so a subclass produces its own element
        // name with the same children.
        Element element = document.createElement(this.getClass().getSimpleName());
        element.appendChild(APIUtils.getElement(document, "KG", getWeightInKG()));
        if (detailed) {
            element.appendChild(APIUtils.getElement(document, "Stones", getWeightInStones()));
            element.appendChild(APIUtils.getElement(document, "Pounds", getWeightInPounds()));
            element.appendChild(APIUtils.getElement(document, "Grams", getWeightInGrams()));
        }
        return element;
    }
}
