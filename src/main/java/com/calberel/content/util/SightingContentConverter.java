package com.calberel.content.util;

import com.calberel.utils.domain.APIUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * This class is intended to serve as a
 * convenience wrapper for rendering views
 * for content values of type SIGHTING. 
 * 
 * The sighting object simply encapsulates
 * a date. For the views, it's useful to be
 * able to render parts of the object on their
 * own. This class can do that.
 */

public class SightingContentConverter extends DefaultContentConverter {
	
	
	
	/**
	 * Formatted with the JVM's default locale and time zone, so the same date can render
	 * differently between servers; an empty string when no date is set.
	 */
	public String getSightingDate() {
		if(contentValueHolder.getValueDate() != null)
			return DateFormat.getDateInstance().format(contentValueHolder.getValueDate());
		return "";
	}
	
	public String getSightingTime() {
		if(contentValueHolder.getValueDate() != null)
			return DateFormat.getTimeInstance(DateFormat.SHORT).format(contentValueHolder.getValueDate());
		return "";
	}
	
	/**
	 * With no date this returns the current time, which differs on every call, so the JSON and XML
	 * views of one sighting need not agree.
	 */
	public Date getSightingTimestamp() {
		if(contentValueHolder.getValueDate() != null)
			return contentValueHolder.getValueDate();
		return Calendar.getInstance().getTime();
	}
	
	
	@Override
	public JSONObject getJSONObject(boolean detailed)
			throws JSONException {
		JSONObject obj = super.getJSONObject(detailed);
		obj.put("sightingDate", getSightingDate());
		obj.put("sightingTime", getSightingTime());
		obj.put("sightingTimestamp", getSightingTimestamp());
		return obj;
	}
	
	@Override
	public Element getElement(Document document, boolean detailed) {
		// Base converter fields come first and the sighting parts are appended after them.
		Element element = super.getElement(document, detailed);
		element.appendChild(APIUtils.getElement(document, "SightingDate", getSightingDate()));
		element.appendChild(APIUtils.getElement(document, "SightingTime", getSightingTime()));
		element.appendChild(APIUtils.getElement(document, "SightingTimestamp", getSightingTimestamp().toString()));
		return element;
	}
	
}
