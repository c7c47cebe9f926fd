package com.calberel.content;

import com.calberel.utils.domain.APIUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What a request tells the page rendered after it, e.g. the uids of newly created content or an
 * error code: string values by name, in the order they were put. Kept by FeedbackHelper.
 */
public class Feedback {

    private final Map<String, String> map = new LinkedHashMap<String, String>();

    /**
     * Sets the value, replacing an earlier one of the same name.
     */
    public void put(String name, String value) {
        map.put(name, value);
    }

    public Map<String, String> getMap() {
        return map;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            obj.put(entry.getKey(), entry.getValue());
        }
        return obj;
    }

    /**
     * &lt;Feedback&gt; with one child element per value, named after it.
     */
    public Element getElement(Document document) {
        Element element = document.createElement("Feedback");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            element.appendChild(APIUtils.getElement(document, entry.getKey(), entry.getValue()));
        }
        return element;
    }
}
