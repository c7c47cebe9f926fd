/*
 * Splits a String content value written as "Last, First Middle..." into last, first and middle
 * names, and renders them as JSON or as DOM elements. setContent keeps the holder only when its
 * value is a non-null String, so every later call sees either a usable value or no holder at all.
 * Each getter runs parseNames afresh with a Scanner and a regex, so getJSONObject and getElement
 * parse the same value three times. A missing or unparsable value gives a single empty string
 * rather than an exception.
 */
package com.calberel.content.util;

import com.calberel.content.ContentValueHolder;
import com.calberel.utils.domain.APIUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/* class that is intended to help work with converting content for views
 * wraps the content value holder of type NAME and provides convenience methods
 * for subcomponents of the name.  
 * 
 */
public class NameContentConverter implements ContentConverter {
	
	private static final Logger log = Logger.getLogger(NameContentConverter.class);
	
	/**
	 * Chooses what parseNames returns: LASTNAME and FIRSTNAME each read one regex group, while
	 * MIDDLENAME reads the tokens left over after the match.
	 */
	private enum NameSegment {FIRSTNAME, LASTNAME, MIDDLENAME};
	
	//the content value holder 
	protected ContentValueHolder contentValueHolder = null;

	@Override
	public void setContent(ContentValueHolder contentValueHolder) {
		// Cleared first so that an invalid holder replaces an earlier valid one instead of keeping
		// it; getValue then returns null.
		this.contentValueHolder = null;
		if(valid(contentValueHolder)) {
			this.contentValueHolder = contentValueHolder;
		}
	}

	@Override
	public Object getValue() {
		return contentValueHolder != null ? contentValueHolder.getValue() : null;
	}
	
	/* The node value is parsed as:
	 * LastName, FirstName MiddleName ...
	 * A value without a comma is returned whole. */
	
	public String getLastName() {
		// Without a comma, the whole value is also the first name and the only middle name,
		// because parseNames returns it for every segment.
		return parseNames(NameSegment.LASTNAME).get(0);
	}
	
	public String getFirstName() {
		return parseNames(NameSegment.FIRSTNAME).get(0);
	}
	
	public List<String> getMiddleNames() {
		return parseNames(NameSegment.MIDDLENAME);
				
	}
	
	private boolean valid(ContentValueHolder contentValueHolder) {
		return contentValueHolder != null && contentValueHolder.getValue() != null &&
			contentValueHolder.getValue() instanceof String;
	}
	
	private boolean valid() {
		return valid(contentValueHolder);
	}
	
	private List<String> parseNames(NameSegment segment) {
		List<String> res = new LinkedList<String>();
		if(!valid()) {
			res.add("");
			return res;
		}
		String value = (String) contentValueHolder.getValue();
		
		if(value.indexOf(",") == -1) {
			res.add(value);
			return res;
		}
		Scanner s = null;
		try {
			s = new Scanner(value);
			// Group 1 is the run of non-whitespace characters from the start up to ", " and group
			// 2 is the run after it, so "Doe, John Paul" gives "Doe" and "John". "Doe,John" does
			// not match, so match() throws.
			Pattern pattern = Pattern.compile("(^[\\w||\\S]*), ([\\w||\\S]*)");
			
			//Use a scanner and regex to parse the names.
			s.findInLine(pattern);
			MatchResult result = s.match();
			
			// groupCount is the number of groups in the pattern, always 2 here, not a count of the
			// groups that matched.
			if (result.groupCount() > 0 && segment.equals(NameSegment.LASTNAME)) {
				res.add(result.group(1));
				return res;
			} else if (result.groupCount() > 1 && segment.equals(NameSegment.FIRSTNAME)) {
				res.add(result.group(2));
				return res;
			} else if (segment.equals(NameSegment.MIDDLENAME)) {
				//The remaining tokens after the first name are the middle names
				s.skip("[ \\d ]*");
				// The scanner resumes after the first name, and skip drops spaces and digits
				// before each token, so "Doe, John Paul 2 Lee" gives [Paul, Lee].
				while(s.hasNext()){
					res.add(s.next());
					s.skip("[ \\d ]*");
				}
				return res;
			}
			
		} catch (IllegalStateException e) {
			log.warn("Cannot parse name value " + value);
		}finally {
			if(s != null) {
				s.close();
			}
		}
		// Reached only when match() threw; the one-element list keeps get(0) in the getters from
		// failing.
		res.add("");
		return res;
	}

	@Override
	public JSONObject getJSONObject()
			throws JSONException {
		return getJSONObject(true);
	}

	@Override
	public JSONObject getJSONObject(boolean detailed) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("FirstName", getFirstName());
		JSONArray middleNameArr = new JSONArray();
		for(String middleName : getMiddleNames()) {
			middleNameArr.put(middleName);
		}
		obj.put("MiddleNames", middleNameArr);
		obj.put("LastName", getLastName());
		
		return obj;
	}
	
	@Override
	public Element getElement(Document document) {
		return getElement(document, true);
	}

	@Override
	public Element getElement(Document document, boolean detailed) {
		// The element holds FirstName, then MiddleNames with one middleName child per middle name,
		// then LastName.
		Element element = document.createElement("NameContentConverter");
		element.appendChild(APIUtils.getElement(document, "FirstName", getFirstName()));
		Element middleNames = document.createElement("MiddleNames");
		
		for(String middleName : getMiddleNames()) {
			middleNames.appendChild(APIUtils.getElement(document, "middleName", middleName));
		}
		element.appendChild(middleNames);
		element.appendChild(APIUtils.getElement(document, "LastName", getLastName()));
		
		return element;
		
	}
}
