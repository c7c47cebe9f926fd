/*
 * Counts how many times each activity key has been recorded for one remote address, and can list
 * the ids carried in those keys as JSON. Keys take the form "<class name>_<uid>", which is how
 * containsOpinion builds them for Opinion.
 */
package com.calberel.content.util;

import com.calberel.content.Opinion;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressTracker implements Serializable {

    private Map<String, Integer> activity = new HashMap<String, Integer>();
    private String remoteAddress;

    public AddressTracker(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public AddressTracker(String remoteAddress, String key) {
        this.remoteAddress = remoteAddress;
        addActivity(key);
    }

    /**
     * A key that has never been recorded counts as 0.
     */
    public Integer getCount(String key) {
        return activity.containsKey(key) ? activity.get(key) : 0;
    }

    public Set<String> getKeySet() {
        return activity.keySet();
    }

    public boolean containsOpinion(String uid) {
        return activity.containsKey(Opinion.class.getName() + "_" + uid);
    }

    public boolean containsActivity(String key) {
        return activity.containsKey(key);
    }

    /**
     * Produces {"uids": [...]}, whose array starts with an empty string and then holds the second
     * "_"-separated part of each key, in map order. For example, a key ending "Opinion_42" adds
     * "42". A key with no "_" makes parts[1] throw ArrayIndexOutOfBoundsException, which is not
     * caught here. A JSONException leaves whatever was built so far.
     */
    public String getJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            JSONArray uidArr = new JSONArray();
            uidArr.put("");
            for (String key : getKeySet()) {
                String[] parts = key.split("_");
                uidArr.put(parts[1]);
            }
            obj.put("uids", uidArr);
        } catch (JSONException jse) {
        }
        return obj.toString();
    }

    public void addActivity(String key) {
        // The first occurrence stores 1, and each repeat adds one.
        activity.put(key, 1 + (activity.containsKey(key) ? activity.get(key) : 0));
    }

    public Map<String, Integer> getActivity() {
        return activity;
    }

    public void setActivity(Map<String, Integer> activity) {
        this.activity = activity;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }
}
