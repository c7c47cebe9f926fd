/*
 * Holds integer counts keyed by string for one relationship uid, built either from a map or by
 * parsing a JSON string's "counts" object, and written back in that shape by getJSONObject.
 */
package com.calberel.content;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpinionCounts {
	
	/**
	 * A null input gives "unkown" as spelled; negatives are made positive, so -3 and 3 both give
	 * "oc_3".
	 */
	public String getKey(Integer in) {
		if (in==null) {
			return "unkown";	
		} else {
			if (in < 0) {
				in = (in * -1);
			}
			return "oc_" + in.toString();
		}
	}
	
	private Map<String, Integer> counts;
	
	private String relationshipUid = "";
	
	
	
	public OpinionCounts(Map<String, Integer> counts,String relationshipUid) {
		this.relationshipUid=relationshipUid;
		this.counts = counts;
	}

	/**
	 * A null string gives an empty map, and so does any JSONException, such as a missing "counts"
	 * key or a non-integer value. Counts read before the error are discarded.
	 */
	public OpinionCounts(String jsonRepresentation,String relationshipUid) {
		this.relationshipUid = relationshipUid;
		Map<String, Integer> c;
		if (jsonRepresentation != null) {
			try {
				JSONObject obj = new JSONObject(jsonRepresentation);
				c = new HashMap<String, Integer>();
				if (obj.get("counts") != null && !obj.getString("counts").isEmpty()) {
					JSONObject counts = obj.getJSONObject("counts");
					Iterator keys = counts.keys();
					while (keys.hasNext()) {
						String key = keys.next().toString();
						c.put(key, counts.getInt(key));
					}					
				}
			} catch (JSONException e) {
				c = new HashMap<String, Integer>();
			}
		} else {
			c = new HashMap<String, Integer>();
		}
		this.counts = c;
	}	

	/**
	 * A JSONException is swallowed, so whatever was already put is returned.
	 */
	public JSONObject getJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("relationshipUid", this.getRelationshipUid());
			obj.put("counts", this.getCounts());
		} catch (JSONException e) {
		}
		return obj;
	}

	public String getRelationshipUid() {
		return relationshipUid;
	}

	public void setRelationshipUid(String relationshipUid) {
		this.relationshipUid = relationshipUid;
	}

	public Map<String, Integer> getCounts() {
		return counts;
	}

	public void setCounts(Map<String, Integer> counts) {
		this.counts = counts;
	}


}
