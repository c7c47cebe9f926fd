/*
 * Wraps a ContentIndexEntry together with a search distance. Tree, value and identity calls are
 * passed through to the wrapped entry, so the result sorts, compares and reads like that entry.
 * Only getDistance, setDistance and the JSON and XML output use the distance, which is added to
 * what the wrapped entry produces.
 */
package com.calberel.content.index;

import com.calberel.content.ContentStatus;
import com.calberel.content.RelationshipSide;
import com.calberel.content.util.ContentConverter;
import com.calberel.sheet.Choice;
import com.calberel.utils.domain.APIUtils;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContentIndexEntryResult implements ContentIndexEntry {

	/**
	 * The wrapped entry; every delegating method needs it to be non-null.
	 */
	private ContentIndexEntry entry;
	
	/**
	 * Stays 0 when the one-argument constructor is used.
	 */
	private int distance = 0;
	
	/**
	 * Private, so outside code must supply an entry to build a result.
	 */
	private ContentIndexEntryResult() {
		super();
	}
	
	public ContentIndexEntryResult(ContentIndexEntry entry) {
		this();
		this.entry = entry;
	}
	
	public ContentIndexEntryResult(ContentIndexEntry entry, int distance) {
		this(entry);
		this.distance = distance;
	}

	@Override
	public boolean equals(Object o) {
		// The argument is passed through unwrapped. ContentIndexEntryBase compares uids through
		// getRelationshipUid, which this class delegates, so a result and the base entry it wraps
		// are equal.
		return entry.equals(o);
	}

	@SuppressWarnings({"unchecked"})
	public int compareTo(Object o) throws ClassCastException {
		// Ordering ignores the distance; sorting by distance needs a comparator that reads
		// getDistance.
		return entry.compareTo(o);
	}

	public int hashCode() {
		return entry.hashCode();
	}

	@Override
	public void init(ContentIndexEntry parent, RelationshipSide relationshipSide) {
		entry.init(parent, relationshipSide);
	}

	@Override
	public void init(RelationshipSide relationshipSide) {
		entry.init(relationshipSide);
	}

	@Override
	public void add(ContentIndexEntry entry) {
		// Children are registered on the wrapped entry, so they are visible through it as well as
		// through this result.
		this.entry.add(entry);
	}

	@Override
	public ContentIndexEntry getChild(RelationshipSide relationshipSide) {
		// Children come back as the wrapped entry stores them, not wrapped, so they do not carry
		// this result's distance.
		return entry.getChild(relationshipSide);
	}

	@Override
	public ContentIndexEntry getChild(String varName) {
		return entry.getChild(varName);
	}

	@Override
	public ContentIndexEntry getChild(ContentIndexDefinition definition) {
		return entry.getChild(definition);
	}

	@Override
	public void initChild(RelationshipSide relationshipSide) {
		entry.initChild(relationshipSide);
	}

	@Override
	public boolean hasChild(String varName) {
		return entry.hasChild(varName);
	}

	@Override
	public JSONObject getJSONObject() throws JSONException {
		return getJSONObject(true);
	}

	@Override
	public JSONObject getJSONObject(boolean detailed) throws JSONException {
		JSONObject obj = entry.getJSONObject(detailed);
		// Adds the distance beside the wrapped entry's fields; JSONObject.put replaces any
		// "distance" key already present.
		obj.put("distance", this.distance);
		return obj;
	}

	@Override
	public JSONObject getIdentityJSONObject() throws JSONException {
		return entry.getIdentityJSONObject();
	}

	public Element getElement(Document document) {
		return getElement(document, true);
	}

	@Override
	public Element getElement(Document document, boolean detailed) {
		Element element = entry.getElement(document, detailed);
		// Appends a "Distance" element holding the number as text, such as "3".
		element.appendChild(APIUtils.getElement(document, "Distance", this.distance + ""));
		return element;
	}

	@Override
	public Element getIdentityElement(Document document) {
		return entry.getIdentityElement(document);
	}

	@Override
	public boolean matchesLetter(String sortBy, String letter) {
		return entry.matchesLetter(sortBy, letter);
	}

	@Override
	public ContentIndex getIndex() {
		return entry.getIndex();
	}

	@Override
	public ContentIndexEntry getParent() {
		return entry.getParent();
	}

	@Override
	public ContentIndexDefinition getDefinition() {
		return entry.getDefinition();
	}

	@Override
	public Long getRelationshipId() {
		return entry.getRelationshipId();
	}

	@Override
	public String getRelationshipUid() {
		return entry.getRelationshipUid();
	}

	@Override
	public Long getContentId() {
		return entry.getContentId();
	}

	@Override
	public String getContentUid() {
		return entry.getContentUid();
	}

	@Override
	public ContentStatus getStatus() {
		return entry.getStatus();
	}

	@Override
	public String getPath() {
		return entry.getPath();
	}

	@Override
	public String getFullPath() {
		return entry.getFullPath();
	}

	@Override
	public BigDecimal getRating() {
		return entry.getRating();
	}

	@Override
	public BigDecimal getOpinionScore() {
		return entry.getOpinionScore();
	}

	@Override
	public Integer getOpinionCount() {
		return entry.getOpinionCount();
	}

	@Override
	public ContentConverter getConverter() {
		return entry.getConverter();
	}

	@Override
	public boolean hasValue() {
		return entry.hasValue();
	}

	@Override
	public Object getValue() {
		return entry.getValue();
	}

	@Override
	public String getValueTextShort() {
		return entry.getValueTextShort();
	}

	@Override
	public String getValueTextLong() {
		return entry.getValueTextLong();
	}

	@Override
	public Date getValueDate() {
		return entry.getValueDate();
	}

	@Override
	public BigDecimal getValueNumber() {
		return entry.getValueNumber();
	}

	@Override
	public String getValueLookup() {
		return entry.getValueLookup();
	}

	@Override
	public Choice getValueLookupChoice() {
		return entry.getValueLookupChoice();
	}
	
	@Override
	public boolean isInitialised() {
		return entry.isInitialised();
	}

	@Override
	public Integer getDistance() {
		return this.distance;
	}
	
	@Override
	public void setDistance(Integer distance) {
		// Only this wrapper's distance changes; the wrapped entry is untouched.
		this.distance = distance;
	}
		
	/**
	 * Returns the wrapped entry itself, without the distance.
	 */
	public ContentIndexEntry getEntry() {
		return entry;
	}
}
