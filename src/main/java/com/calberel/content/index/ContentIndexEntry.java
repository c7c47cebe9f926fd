/*
 * Declares one node of a content index tree. A node exposes its place in the tree: its index, its
 * parent, its definition, and children found by relationship side, variable name or definition. It
 * also exposes the identifiers, status and ratings of the relationship it came from, its resolved
 * value, and a search distance.
 */
package com.calberel.content.index;

import com.calberel.content.ContentStatus;
import com.calberel.content.ContentValueHolder;
import com.calberel.content.RelationshipSide;
import com.calberel.content.util.ContentConverter;
import com.calberel.sheet.Choice;
import com.calberel.utils.domain.APIObject;

import java.math.BigDecimal;

public interface ContentIndexEntry extends ContentValueHolder, Comparable, APIObject {
	public void init(ContentIndexEntry parent, RelationshipSide relationshipSide);
	public void init(RelationshipSide relationshipSide);
	public void add(ContentIndexEntry entry);

	/**
	 * ContentIndexEntryBase answers every getChild form with an empty entry rather than null when
	 * no child matches.
	 */
	public ContentIndexEntry getChild(RelationshipSide relationshipSide);
	public ContentIndexEntry getChild(String varName);
	public ContentIndexEntry getChild(ContentIndexDefinition definition);
	public boolean hasChild(String varName);
	public void initChild(RelationshipSide relationshipSide);

	public boolean matchesLetter(String sortBy, String letter);
	
	public ContentIndex getIndex();
	public ContentIndexEntry getParent();
	public ContentIndexDefinition getDefinition();
	
	public Long getRelationshipId();
	public String getRelationshipUid();
	public Long getContentId();
	public String getContentUid();
	public ContentStatus getStatus();
	public String getPath();
	public String getFullPath();
	
	public BigDecimal getRating();
	public BigDecimal getOpinionScore();
	public Integer getOpinionCount();
	
	public ContentConverter getConverter();
	
	public boolean hasValue();
	public String getValueLookup();
	public Choice getValueLookupChoice();

	public boolean isInitialised();

	/**
	 * ContentIndexEntryBase always reports 0 here, while ContentIndexEntryResult returns the value
	 * given to setDistance.
	 */
	Integer getDistance();

	void setDistance(Integer distance);
}
