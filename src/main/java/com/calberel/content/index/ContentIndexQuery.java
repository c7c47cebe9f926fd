/*
 * Holds the search text, filters, sort keys and paging for a content index lookup, and turns them
 * into a URL query string or a Lucene query string. Sort keys and sort orders are kept in two
 * parallel lists. The single-value getters and setters work on the first entry of each list. A
 * comparator over ContentIndexEntry is built from the lists on demand unless one is supplied. The
 * single-value getters add defaults to empty lists, so calling them changes what getParameters
 * later writes out.
 */
package com.calberel.content.index;

import com.calberel.utils.Pager;
import com.calberel.utils.SortOrder;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.lang.StringUtils;

public class ContentIndexQuery implements Serializable {
    public static final String DEFAULT_SORT_BY = "value";
    public static final SortOrder DEFAULT_SORT_ORDER = SortOrder.ASC;
    /**
     * The text fields start empty and their setters turn null into empty, so the isEmpty checks in
     * getParameters never see null.
     */
    private String search = "";
    private String letter = "";
    private String excludeUIDs = "";
    private List<String> sortBys = new ArrayList<String>();
    private List<SortOrder> sortOrders = new ArrayList<SortOrder>();
    private Comparator<ContentIndexEntry> comparator;
    private Pager pager;


    public ContentIndexQuery() {
        super();
    }

    public ContentIndexQuery(List<String> sorts) {
        setSortBys(sorts);
        setSortOrders(new ArrayList<SortOrder>());
        setComparator(new ContentIndexMultipleComparator(getSortBys(), getSortOrders()));
    }

    public ContentIndexQuery(List<String> sorts, List<SortOrder> orders) {
        setSortBys(sorts);
        setSortOrders(orders);
        setComparator(new ContentIndexMultipleComparator(getSortBys(), getSortOrders()));
    }

    public ContentIndexQuery(List<String> sorts, Comparator<ContentIndexEntry> comparator) {
        setSortBys(sorts);
        setSortOrders(new ArrayList<SortOrder>());
        setComparator(comparator);
    }

    /**
     * Each value that is set is appended with a leading "&", and the first "&" is dropped at the
     * end. List values are joined with commas, and chop removes the trailing comma. Example:
     * search "a b", sort keys [value, title] and orders [ASC] give
     * "search=a+b&sortBys=value,title&sortOrders=ASC". With nothing set the result is empty.
     */
    public String getParameters() {
        String parameters = "";
        if (!search.isEmpty()) parameters += "&search=" + URLEncoder.encode(search, StandardCharsets.UTF_8);
        if (!letter.isEmpty()) parameters += "&letter=" + URLEncoder.encode(letter, StandardCharsets.UTF_8);
        if (!excludeUIDs.isEmpty()) parameters += "&excludeUIDs=" + URLEncoder.encode(excludeUIDs, StandardCharsets.UTF_8);
        if (!sortBys.isEmpty()) {
            parameters += "&sortBys=";
            for (String s : sortBys) {
                parameters += s + ",";
            }
            parameters = StringUtils.chop(parameters);
        }
        if (!sortOrders.isEmpty()) {
            parameters += "&sortOrders=";
            for (SortOrder so : sortOrders) {
                parameters += so + ",";
            }
            parameters = StringUtils.chop(parameters);
        }
        if (!parameters.isEmpty()) parameters = parameters.substring(1);
        return parameters;
    }

    public String getSearch() {
        return search;
    }

    /**
     * ORs together the whole phrase in quotes, the first word as a prefix wildcard, each later
     * word in quotes, and the raw phrase with a fuzzy "~". Example: "red car" gives "red car" in
     * quotes, then red*, then "car" in quotes, then red car~, all joined by " OR ".
     */
    public String getLuceneSearchString() {
        StringBuffer buf = new StringBuffer()
                .append("\"").append(this.search).append("\"");
        Scanner sc = new Scanner(this.search);
        // Stays false until the first token is written, so only that token gets the wildcard.
        boolean first = false;
        while (sc.hasNext()) {
            buf.append(" OR ");
            if (!first) {
                buf.append(sc.next()).append("*");
                first = true;
            } else {
                buf.append("\"").append(sc.next()).append("\"");
            }
        }
        buf.append(" OR ").append(this.search).append("~");
        return buf.toString();
    }

    public void setSearch(String search) {
        if (search == null) search = "";
        this.search = search;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        if (letter == null) letter = "";
        this.letter = letter;
    }

    public String getExcludeUIDs() {
        return excludeUIDs;
    }

    public void setExcludeUIDs(String excludeUIDs) {
        if (excludeUIDs == null) excludeUIDs = "";
        // All whitespace is removed, so " a, b " is stored as "a,b".
        this.excludeUIDs = excludeUIDs.replaceAll("\\s", "");
    }

    public List<String> getSortBys() {
        return sortBys;
    }

    /**
     * An empty list gets the default key added, so this getter changes the list and does not only
     * read it.
     */
    public String getSortBy() {
        if (sortBys.isEmpty()) sortBys.add(DEFAULT_SORT_BY);
        return sortBys.get(0);
    }

    /**
     * A null argument is ignored and the current list is kept. setSortOrders behaves the same way.
     */
    public void setSortBys(List<String> sortBys) {
        if (sortBys != null) {
            this.sortBys = sortBys;
        }
    }

    /**
     * Replaces the contents of the current list in place, so anything else holding that list
     * object sees the change.
     */
    public void setSortBy(String sortBy) {
        if (sortBy == null) sortBy = DEFAULT_SORT_BY;
        sortBys.clear();
        sortBys.add(sortBy);
    }

    public List<SortOrder> getSortOrders() {
        return sortOrders;
    }

    public SortOrder getSortOrder() {
        if (sortOrders.isEmpty()) sortOrders.add(DEFAULT_SORT_ORDER);
        return sortOrders.get(0);
    }

    public void setSortOrders(List<SortOrder> sortOrders) {
        if (sortOrders != null) {
            this.sortOrders = sortOrders;
        }
    }

    /**
     * Null selects the default ascending order. A string that matches no SortOrder constant name
     * exactly makes valueOf throw, and the current orders are then left unchanged.
     */
    public void setSortOrder(String sortOrder) {
        if (sortOrder == null) {
            setSortOrder(DEFAULT_SORT_ORDER);
        } else {
            try {
                setSortOrder(SortOrder.valueOf(sortOrder));
            } catch (IllegalArgumentException e) {
                // do nothing
            }
        }
    }

    public void setSortOrder(SortOrder sortOrder) {
        sortOrders.clear();
        sortOrders.add(sortOrder);
    }

    /**
     * Built lazily from the current sort lists when no comparator was given or set. Later sort
     * setters do not replace a comparator already held.
     */
    public Comparator<ContentIndexEntry> getComparator() {
        if (comparator == null) {
            comparator = new ContentIndexMultipleComparator(getSortBys(), getSortOrders());
        }
        return comparator;
    }

    public void setComparator(Comparator<ContentIndexEntry> comparator) {
        this.comparator = comparator;
    }

    public Pager getPager() {
        return pager;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }
}
