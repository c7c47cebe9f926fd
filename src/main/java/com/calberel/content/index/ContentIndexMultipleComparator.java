/*
 * Sorts index entries by a list of keys, each ascending or descending, and the first key whose
 * comparison is non-zero decides. A key is either a special name read from the entry itself, or a
 * child name whose child values are compared.
 */
package com.calberel.content.index;

import com.calberel.utils.SortOrder;

import java.util.Comparator;
import java.util.List;

public class ContentIndexMultipleComparator implements Comparator<ContentIndexEntry> {
	
	/**
	 * Parallel lists: the order at position i applies to the key at position i.
	 */
	private final List<String> sortBys;
	private final List<SortOrder> sortOrders;
	
	public ContentIndexMultipleComparator(List<String> sortBys, List<SortOrder> sortOrders) {
		this.sortBys = sortBys;
		this.sortOrders = sortOrders;
	}
	
	public int compare(ContentIndexEntry entry1, ContentIndexEntry entry2) {
		// Declared outside the loop, so when there are fewer orders than keys, the last given
		// order carries over to the remaining keys. With no orders at all, every key is ascending.
		SortOrder sortOrder = SortOrder.ASC;
		// A key that cannot be compared because a value is null keeps the prior result, 0, so the
		// next key decides. An empty key list returns 0.
		int result = 0;
		for (int i = 0; i < sortBys.size(); i++) {
			String sortBy = sortBys.get(i);
			if (sortOrders.size() > i) {
				sortOrder = sortOrders.get(i);
			}
			if(ContentIndex.SPECIAL_NAMES.contains(sortBy)) {
				if(sortBy.equals("value")) {
					// For ContentIndexEntryBase this puts missing values last and compares strings
					// ignoring case.
					result = entry1.compareTo(entry2);
				} else if (sortBy.equals("path")) {
					if((entry1.getPath() != null) && (entry2.getPath() != null)) {
						result = entry1.getPath().compareToIgnoreCase(entry2.getPath());
					}
				} else if (sortBy.equals("rating")) {
					if((entry1.getRating() != null) && (entry2.getRating() != null)) {
						result = entry1.getRating().compareTo(entry2.getRating());
					}
				} else if (sortBy.equals("opinionScore")) {
					if((entry1.getOpinionScore() != null) && (entry2.getOpinionScore() != null)) {
						result = entry1.getOpinionScore().compareTo(entry2.getOpinionScore());
					}
				} else if (sortBy.equals("opinionCount")) {
					if((entry1.getOpinionCount() != null) && (entry2.getOpinionCount() != null)) {
						result = entry1.getOpinionCount().compareTo(entry2.getOpinionCount());
					}
				} else if (sortBy.equals("distance")) {
					if((entry1.getDistance() != null) && (entry2.getDistance() != null)) {
						result = entry1.getDistance().compareTo(entry2.getDistance());
					}
				}
			} else {
				ContentIndexEntry v1 = entry1.getChild(sortBy);
				ContentIndexEntry v2 = entry2.getChild(sortBy);
				if((v1 != null) && (v2 != null)) {
					result = v1.compareTo(v2);
				}
			}
			// Negation reverses the key. Ratings 4 and 5 compare negative when ascending and
			// positive when descending, so 5 then comes first.
			if (sortOrder.equals(SortOrder.DESC)) {
				result *= -1;
			}
			if (result != 0) {
				break;
			}
		}
		return result;
	}
}
