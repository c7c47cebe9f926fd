/*
 * Holds one content value from a relationship side as a node in a content index tree. init copies
 * identifiers, status, path, the other side's rating and opinion figures, and the content's raw
 * values. It then registers the node with its index or its parent, and children are kept per
 * definition. getValue picks the raw field named by the definition's content type, and compareTo,
 * matchesLetter and getJSONObject build on that value. Equality and hashing use only the
 * relationship uid, ignoring case.
 */
package com.calberel.content.index;

import com.calberel.content.ContentStatus;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipSide;
import com.calberel.content.util.ContentConverter;
import com.calberel.sheet.Choice;
import com.calberel.sheet.Choices;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContentIndexEntryBase implements ContentIndexEntry {
	private ContentIndex index;
	private ContentIndexEntry parent;

	private ContentIndexDefinition definition;
	/**
	 * One child per definition: adding a second child with the same definition replaces the first.
	 */
	private Map<ContentIndexDefinition, ContentIndexEntry> children = new HashMap<ContentIndexDefinition, ContentIndexEntry>();

	private Long relationshipId;
	private String relationshipUid;
	private Long contentId;
	private String contentUid;
	private ContentStatus status;
	private String path;
	private BigDecimal rating;
	private BigDecimal opinionScore;
	private Integer opinionCount;
	private String valueTextShort;
	private String valueTextLong;
	private Date valueDate;
	private BigDecimal valueNumber;

	private ContentConverter converter;

	private boolean initialised;

	/**
	 * Leaves every field null and initialised false. getChild hands out such empty entries, and
	 * their getValue is null.
	 */
	public ContentIndexEntryBase() {
		super();
	}

	public ContentIndexEntryBase(ContentIndex index, RelationshipSide relationshipSide) {
		init(index, relationshipSide);
	}

	public ContentIndexEntryBase(ContentIndexEntry parent, RelationshipSide relationshipSide) {
		init(parent, relationshipSide);
	}

	public void init(ContentIndex index, RelationshipSide relationshipSide) {
		this.index = index;
		// A top-level entry has no parent. index must be set before init(RelationshipSide), which
		// looks up the definition through it, and the entry joins the index only after all fields
		// are filled.
		this.parent = null;
		init(relationshipSide);
		index.add(this);
	}

	public void init(ContentIndexEntry parent, RelationshipSide relationshipSide) {
		// Children share their parent's index. The parent's add files this entry under its
		// definition, so init must set the definition before that call.
		this.index = parent.getIndex();
		this.parent = parent;
		init(relationshipSide);
		parent.add(this);
	}

	public void init(RelationshipSide relationshipSide) {
		Relationship relationship = relationshipSide.getRelationship();
		this.definition = index.getDefinition(relationshipSide.getDefinitionSide());
		this.relationshipId = relationship.getId();
		this.relationshipUid = relationship.getUid();
		this.contentId = relationshipSide.getContent().getId();
		this.contentUid = relationshipSide.getContent().getUid();
		this.status = relationship.getStatus();
		this.path =relationshipSide.getResolvedPath();
		// Rating and opinion figures come from the other side of the relationship, while the raw
		// values below come from this side's content.
		this.rating = relationshipSide.getOtherSide().getRating();
		this.opinionScore = relationshipSide.getOtherSide().getOpinionScore();
		this.opinionCount = relationshipSide.getOtherSide().getOpinionCount();
		this.valueTextShort = relationshipSide.getContent().getValueTextShort();
		this.valueTextLong = relationshipSide.getContent().getValueTextLong();
		this.valueDate = relationshipSide.getContent().getValueDate();
		this.valueNumber = relationshipSide.getContent().getValueNumber();

		this.initialised = true;
	}

	public void add(ContentIndexEntry entry) {
		this.children.put(entry.getDefinition(), entry);
	}

	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (this == o) {
			return true;
		}

		if (!(o instanceof ContentIndexEntry)) {
			return false;
		}

		ContentIndexEntry entry = (ContentIndexEntry) o;

		// Uids that differ only in case are equal. If either uid is null, the entries are unequal
		// unless they are the same object.
		if (relationshipUid != null && entry.getRelationshipUid() != null) {
			return relationshipUid.equalsIgnoreCase(entry.getRelationshipUid());
		} else {
			return false;
		}
	}

	@SuppressWarnings({"unchecked"})
	public int compareTo(Object o) throws ClassCastException {
		if (o == null) {
			return -1;
		}

		if (this == o) {
			return 0;
		}

		// Entries with the same relationship uid compare as 0 before their values are read.
		if (this.equals(o)) {
			return 0;
		}

		// Any argument that is not a ContentIndexEntry throws ClassCastException here.
		ContentIndexEntry entry = (ContentIndexEntry) o;

		int result = 0;

		Object o1 = getValue();
		Object o2 = entry.getValue();

		if (o1 == null || o2 == null) {
			// entries without a value sort after those with one
			result = (o1 == null ? 1 : 0) - (o2 == null ? 1 : 0);
		} else {
			// Strings compare ignoring case, so "apple" sorts before "Banana". Other Comparable
			// pairs use their natural order, and a pair where either value is not Comparable
			// compares as 0.
			if (o1 instanceof String && o2 instanceof String) {
				String s1 = (String) o1;
				String s2 = (String) o2;
				result = s1.compareToIgnoreCase(s2);
			} else if (o1 instanceof Comparable && o2 instanceof Comparable) {
				Comparable c1 = (Comparable) o1;
				Comparable c2 = (Comparable) o2;
				result = c1.compareTo(c2);
			}
		}
		return result;
	}

	public int hashCode() {
		// Upper-casing makes uids that differ only in case, which equals treats as equal, hash
		// alike.
		return relationshipUid.toUpperCase().hashCode();
	}

	public ContentIndexEntry getChild(RelationshipSide relationshipSide) {
		return getChild(index.getDefinition(relationshipSide.getDefinitionSide()));
	}

	public ContentIndexEntry getChild(String varName) {
		ContentIndexDefinition definition = index.getDefinition(varName);
		return getChild(definition);
	}

	public ContentIndexEntry getChild(ContentIndexDefinition definition) {
		// A null definition or a missing child yields a new empty entry instead of null, and that
		// entry is not stored. Its hasValue is false, which hasChild relies on.
		ContentIndexEntry entry = null;
		if (definition != null) {
			entry = this.children.get(definition);
		}
		if (entry == null) {
			entry = new ContentIndexEntryBase();
		}
		return entry;
	}

	public boolean hasChild(String varName) {
		return getChild(varName).hasValue();
	}

	public void initChild(RelationshipSide relationshipSide) {
		// An existing child is re-initialised in place. Otherwise the fresh entry from getChild
		// links itself under this entry, because init ends by calling add.
		getChild(relationshipSide).init(this, relationshipSide);
	}

	public JSONObject getJSONObject() throws JSONException {
		return getJSONObject(true);
	}
	
	public JSONObject getJSONObject(boolean detailed) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("relationshipUid", this.getRelationshipUid());
		obj.put("contentUid", this.getContentUid());
		obj.put("status", this.getStatus().getName());
		obj.put("path", this.getPath());
		obj.put("value", this.getValue());
		obj.put("rating", this.getRating().toPlainString());
		obj.put("opinionScore", this.getOpinionScore().toPlainString());
		obj.put("opinionCount", this.getOpinionCount().toString());
		obj.put("varName", this.getDefinition().getVarName());
		obj.put("varPlural", this.getDefinition().getVarPlural());
		obj.put("converter", this.getConverter().getJSONObject());
		JSONObject c = new JSONObject();
		// Each child is nested under its definition's var name with its own full getJSONObject
		// output, so the whole subtree is written.
		for(ContentIndexDefinition definition : this.children.keySet()) {
			c.put(definition.getVarName(), this.children.get(definition).getJSONObject());
		}
		obj.put("children", c);
		return obj;
	}
	
	public JSONObject getIdentityJSONObject() throws JSONException {
		return null;
	}

	public Element getElement(Document document) {
		return getElement(document, true);
	}

	public Element getElement(Document document, boolean detailed) {
		Element element = document.createElement("ContentIndexEntry");
		return element;
	}

	public Element getIdentityElement(Document document) {
		return null;
	}

	public boolean matchesLetter(String sortBy, String letter) {
		boolean result = false;

		if(ContentIndex.SPECIAL_NAMES.contains(sortBy)) {
			if(sortBy.equals("value")) {
				// Case-insensitive prefix test on the value's string form: value "apple" matches
				// letter "A".
				result = hasValue() && getValue().toString().toUpperCase().startsWith(letter.toUpperCase());
			} else if (sortBy.equals("path")) {
				result = getPath().toUpperCase().startsWith(letter.toUpperCase());
			} else if (sortBy.equals("rating")) {
				// Rating, opinion and distance keys never match a letter, and neither does any
				// other special name.
				result = false;
			} else if (sortBy.equals("opinionScore")) {
				result = false;
			} else if (sortBy.equals("opinionCount")) {
				result = false;
			} else if (sortBy.equals("distance")) {
				result = false;
			}
		} else {
			// For a missing child, getChild's empty entry has no value, so the result stays false.
			ContentIndexEntry child = this.getChild(sortBy);
			if(child.hasValue()) {
				result = child.getValue().toString().toUpperCase().startsWith(letter.toUpperCase());
			}
		}
		return result;
	}

	public ContentIndex getIndex() {
		return index;
	}

	public ContentIndexEntry getParent() {
		return parent;
	}

	public ContentIndexDefinition getDefinition() {
		return definition;
	}

	public Long getRelationshipId() {
		return relationshipId;
	}

	public String getRelationshipUid() {
		return relationshipUid;
	}

	public Long getContentId() {
		return contentId;
	}

	public String getContentUid() {
		return contentUid;
	}

	public ContentStatus getStatus() {
		return status;
	}

	public String getPath() {
		return path;
	}

	public String getFullPath() {
		// Prefixes the path with the definition's plural name: plural "people" and path "jo" give
		// "/people/jo".
		return "/" + getDefinition().getVarPlural() + "/" + path;
	}

	public BigDecimal getRating() {
		return rating;
	}

	public BigDecimal getOpinionScore() {
		return opinionScore;
	}

	public Integer getOpinionCount() {
		return opinionCount;
	}

	public ContentConverter getConverter() {
		// Fetched from the definition on first use and bound to this entry once; later calls reuse
		// it.
		if (converter == null) {
			converter = definition.getConverter();
			converter.setContent(this);
		}
		return converter;
	}

	public boolean hasValue() {
		return getValue() != null;
	}

	public Object getValue() {
		Object value = null;
		if (getDefinition() != null) {
			// DATE and TIME both read valueDate, EXTENSION reads the short text, and LOOKUP
			// resolves a choice. Any other type, or no definition, gives null.
			switch (getDefinition().getContentType()) {
				case TEXT_SHORT:
					value = getValueTextShort();
					break;
				case TEXT_LONG:
					value = getValueTextLong();
					break;
				case DATE:
					value = getValueDate();
					break;
				case TIME:
					value = getValueDate();
					break;
				case NUMBER:
					value = getValueNumber();
					break;
				case EXTENSION:
					value = getValueTextShort();
					break;
				case LOOKUP:
					value = getValueLookup();		
					break;
			}
		}
		return value;
	}
	
	public String getValueTextShort() {
		return valueTextShort;
	}
	
	public String getValueTextLong() {
		return valueTextLong;
	}
	
	public Date getValueDate() {
		return valueDate;
	}
	
	public BigDecimal getValueNumber() {
		return valueNumber;
	}
	
	public String getValueLookup() {
		
		Choice choice = getValueLookupChoice();
		
		if(choice != null) {
			return choice.getValue();
		}
		
		// With no matching choice, a lookup value is the empty string rather than null, so
		// hasValue stays true for LOOKUP entries.
		return "";
	}
	
	public Choice getValueLookupChoice() {
		
		Choice choice = null;
		// Choices are rebuilt from the definition's lookup on every call. Key types other than
		// TEXT_SHORT, TEXT_LONG and NUMBER leave the choice null.
		Choices choices = new Choices("lookups", definition.getLookup());
		
		switch(getDefinition().getLookupKeyType()) {
			case TEXT_SHORT: {
				choice = choices.get(getValueTextShort());
				break;
			} case TEXT_LONG: {
				choice = choices.get(getValueTextLong());
				break;
			} case NUMBER: {
				// Number keys use the integer part as text: 3.7 becomes "3".
				choice = choices.get(getValueNumber().intValue() + "");
				break;
			}
		}
		
		return choice; 
	}
	
	public boolean isInitialised() {
		return initialised;
	}

	@Override
	public Integer getDistance() {
		// Base entries hold no search distance, so they report 0 and tie under a distance sort.
		return 0;
	}

	@Override
	public void setDistance(Integer distance) {

	}
}
