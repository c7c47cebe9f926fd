/*
 * Orders index entries by the distance between one chosen field and a search string, with smaller
 * distances first. The constructor fixes the field key and a lower-cased search string. compare
 * scores both entries through getDistance, which cuts each value to the search string's length
 * before measuring it. For a "name" child it uses getNameDistance instead, which keeps the best
 * score over the name parts. Entries whose field cannot be scored sort last.
 */
package com.calberel.content.index;

import com.calberel.content.util.NameContentConverter;
import com.calberel.search.LevenshteinDistance;

import java.util.Comparator;
import java.util.List;

public class ContentIndexDistanceComparator implements Comparator<ContentIndexEntry> {

	/**
	 * Names the field to score. With a special name, only "value" and "path" are scored, and they
	 * are read from the entry itself; any other name reads the child of that name. A null
	 * constructor argument leaves the field at the empty string.
	 */
	String key = "";
	String searchString = "";
	
	public ContentIndexDistanceComparator(String key, String searchString) {
		super();
		if(key != null) {
			this.key = key;
		}	if(searchString != null) {
			// Lower-cased once here, and getDistance lower-cases each value too, so matching
			// ignores case.
			this.searchString = searchString.toLowerCase();
		}
	}
	
	public int compare(ContentIndexEntry entry1, ContentIndexEntry entry2) {
		int v1Distance = -1;
		int v2Distance = -1;
		
		int sLength = searchString.length();

		if(ContentIndex.SPECIAL_NAMES.contains(key)) {
			// Any special name other than "value" or "path" leaves both scores at -1, so such
			// entries all compare equal.
			if(key.equals("value")) {
				if((entry1.getValue() instanceof String) && (entry2.getValue() instanceof String)) {
					// Identical values return 0 at once, without measuring either distance.
					if(entry1.getValue().equals(entry2.getValue())) {
						return 0;
					}
					v1Distance = getDistance((String)entry1.getValue(), sLength);
					v2Distance = getDistance((String)entry2.getValue(), sLength);
				}
			} else if(key.equals("path")) {
				if((entry1.getPath() != null) && (entry2.getPath() != null)) {
					if(entry1.getPath().equals(entry2.getPath())) {
						return 0;
					}
					v1Distance = getDistance(entry1.getPath(), sLength);
					v2Distance = getDistance(entry2.getPath(), sLength);
				}
			}
		} else {
			ContentIndexEntry v1 = entry1.getChild(key);
			ContentIndexEntry v2 = entry2.getChild(key);
			
			// A missing child, or one whose value is not a String, leaves both scores at -1.
			if((v1 != null) && (v2 != null) && (v1.getValue() instanceof String) && (v2.getValue() instanceof String)) {
				if(key.equalsIgnoreCase("name")) {
					v1Distance = getNameDistance(v1, sLength);
					v2Distance = getNameDistance(v2, sLength);
				} else {
					v1Distance = getDistance((String)v1.getValue(), sLength);
					v2Distance = getDistance((String)v2.getValue(), sLength);
				}
			}
		}
		// entries that could not be scored (-1) sort after the scored ones and equal to each other
		return Integer.compare(v1Distance == -1 ? Integer.MAX_VALUE : v1Distance, v2Distance == -1 ? Integer.MAX_VALUE : v2Distance);
		
		
	}
	
	private int getDistance(String value, int sLength) {
		// Values are cut to the search length before measuring. With search "smi", "Smithers" is
		// measured as "smi", so a prefix match scores the same as an exact one.
		return LevenshteinDistance.distance(this.searchString, value.length() > sLength ? value.substring(0, sLength).toLowerCase() : value.toLowerCase());
	}
	
	private int getNameDistance(ContentIndexEntry indexValue, int sLength) {
		NameContentConverter nameConverter = new NameContentConverter();
		
		nameConverter.setContent(indexValue);
		
		String name = nameConverter.getLastName();
		
		int distance = getDistance(name, sLength);
		int calcDistance = distance;
				
		List<String> mNames = nameConverter.getMiddleNames();
		
		for(String mName : mNames) {
			distance = getDistance(mName, sLength);
			// Keeps the smallest score over the last, middle and first names, so a search close to
			// any single part ranks the entry well.
			if(calcDistance == -1 || distance < calcDistance) {
				calcDistance = distance;
			}
		}
		
		name = nameConverter.getFirstName();
		distance = getDistance(name, sLength);
		if(calcDistance == -1 || distance < calcDistance) {
			calcDistance = distance;
		}
		
		return calcDistance;
		
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ContentIndexDistanceComparator that = (ContentIndexDistanceComparator) o;

		// Uses the stored search string, which is already lower-cased, so comparators built with
		// "Smi" and "smi" are equal and hash alike.
		if (key != null ? !key.equals(that.key) : that.key != null) return false;
		if (searchString != null ? !searchString.equals(that.searchString) : that.searchString != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = key != null ? key.hashCode() : 0;
		result = 31 * result + (searchString != null ? searchString.hashCode() : 0);
		return result;
	}
}
