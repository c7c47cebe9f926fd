/*
 * Holds an in-memory set of related entries and their field definitions for one piece of content
 * and one relationship definition, and answers filtered, searched, sorted and paged queries over
 * them. Entries are registered in two maps, by relationship UID and by content id, and definitions
 * are keyed by variable name and can be created on demand. A query first passes through
 * getWrappedEntries, which filters by status, sort-by children, letter and excluded UIDs and wraps
 * each survivor. When search text is present, a Lucene search over the RAM directory keeps only
 * hits and ranks them; then comes a sort and an optional page slice. The Lucene writer is created
 * lazily and kept until releaseLuceneIndexWriter optimizes and closes it.
 */
package com.calberel.content.index;

import com.calberel.content.Content;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipDefinitionSide;
import com.calberel.content.RelationshipSide;
import com.calberel.search.LevenshteinDistance;
import com.calberel.utils.Pager;
import com.calberel.utils.SortOrder;
import com.calberel.utils.domain.APIObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class ContentIndex implements APIObject {

    private static final Logger log = Logger.getLogger(ContentIndex.class);

    // TODO: formalize this further - put in one place
    public static final String[] SPECIAL_NAMES_ARR = {"path", "value", "rating", "opinionScore", "opinionCount", "distance"};

    /**
     * The set form lets these sort keys through getWrappedEntries even when an entry has no child
     * of that name.
     */
    public static final Set<String> SPECIAL_NAMES = new HashSet<String>(Arrays.asList(SPECIAL_NAMES_ARR));

    private Long environmentId;
    private String environmentUid;
    private Long contentId;
    private String contentUid;
    private Long relationshipDefinitionId;
    private String relationshipDefinitionUid;
    private Long contentDefinitionId;
    private String contentDefinitionUid;

    // collections
    private Map<String, ContentIndexDefinition> definitions = new HashMap<String, ContentIndexDefinition>();
    private Map<String, ContentIndexEntry> entriesByRelationshipUid = new HashMap<String, ContentIndexEntry>();
    private Map<Long, ContentIndexEntry> entriesByContentId = new HashMap<Long, ContentIndexEntry>();

    // Lucene
    private Analyzer luceneAnalyzer = new StandardAnalyzer();
    /**
     * An in-memory directory, so the Lucene index lives only as long as this object.
     */
    private Directory luceneDirectory = new RAMDirectory();
    private IndexWriter luceneIndexWriter;

    private ContentIndex() {
        super();
    }

    public ContentIndex(Content content, RelationshipDefinition relationshipDefinition) {
        this();

        this.environmentId = content.getEnvironment().getId();
        this.environmentUid = content.getEnvironment().getUid();
        this.contentId = content.getId();
        this.contentUid = content.getUid();
        this.relationshipDefinitionId = relationshipDefinition.getId();
        this.relationshipDefinitionUid = relationshipDefinition.getUid();
        this.contentDefinitionId = relationshipDefinition.getSideB().getContentDefinition().getId();
        this.contentDefinitionUid = relationshipDefinition.getSideB().getContentDefinition().getUid();
    }

    /**
     * An entry whose relationship UID or content id is already present replaces the earlier one in
     * that map. If only one key collides, the two maps can end up holding different entries.
     */
    public void add(ContentIndexEntry entry) {
        entriesByRelationshipUid.put(entry.getRelationshipUid(), entry);
        entriesByContentId.put(entry.getContentId(), entry);
    }

    public void add(ContentIndexDefinition definition) {
        definitions.put(definition.getVarName(), definition);
    }

    public ContentIndexEntry getEntry(Relationship relationship) {
        return entriesByRelationshipUid.get(relationship.getUid());
    }

    public ContentIndexEntry getEntry(Content content) {
        return entriesByContentId.get(content.getId());
    }

    public boolean hasDefinition(String varName) {
        return getDefinition(varName) != null;
    }

    public ContentIndexDefinition getDefinition(String varName) {
        return definitions.get(varName);
    }

    public boolean hasDefinition(RelationshipSide relationshipSide) {
        return definitions.get(relationshipSide.getDefinitionSide().getVarName()) != null;
    }

    /**
     * Unlike getDefinition(String), this builds and registers a definition from the side when none
     * exists under its variable name, so it never returns null.
     */
    public ContentIndexDefinition getDefinition(RelationshipDefinitionSide relationshipDefinitionSide) {
        ContentIndexDefinition definition = definitions.get(relationshipDefinitionSide.getVarName());
        if (definition == null) {
            definition = new ContentIndexDefinition(this, relationshipDefinitionSide);
            add(definition);
        }
        return definition;
    }

    /**
     * Entries are first sorted by the distance comparator. The limit then keeps the leading
     * entries, and -1 keeps all of them. Only after that does naturalSort reorder the kept slice
     * by value string, so the limit picks by distance even when natural order is shown. Example: a
     * limit of 5 over 12 matches keeps the five closest, then sorts those five alphabetically.
     * subList gives a view of the sorted list, not a new list.
     */
    public List<ContentIndexEntry> getEntriesByKey(String key, String query, boolean naturalSort, int limit) {
        // natural sort means we want the actual letter key to take precedence over the distance score

        ContentIndexQuery indexQuery = new ContentIndexQuery();
        // Entries lacking a child named by the key are dropped unless it is a special name.
        indexQuery.getSortBys().add(key);

        // use distance to search
        indexQuery.setComparator(new ContentIndexDistanceComparator(key, query));

        List<ContentIndexEntry> entries = getEntries(indexQuery);

        if (limit != -1) {
            entries = entries.subList(0, Math.min(limit, entries.size()));
        }

        if (naturalSort) {
            Collections.sort(entries, new ContentIndexValueStringComparator(key, null));
        }

        return entries;
    }

    public List<ContentIndexEntry> getEntries() {
        return getEntries(new ContentIndexQuery());
    }

    /**
     * Defaults are written into the query's own lists, so after the call the caller's query keeps
     * a sort by "value" ascending. Because "value" is a special name, this default never drops
     * entries for lacking a child.
     */
    public List<ContentIndexEntry> getEntries(ContentIndexQuery query) {

        List<String> sortBys = query.getSortBys();
        List<SortOrder> sortOrders = query.getSortOrders();
        Pager pager = query.getPager();

        if (sortBys.isEmpty()) {
            sortBys.add("value");
        }

        if (sortOrders.isEmpty()) {
            // default sort orders
            sortOrders.add(SortOrder.ASC);
        }

        // The search, sort and slicing below work on this new list, so removals never touch the
        // index maps.
        List<ContentIndexEntry> entriesA = getWrappedEntries(query);

        // do a Lucene search
        if (!query.getSearch().isEmpty()) {
            doLuceneSearch(entriesA, query);
        }

        // The comparator comes from the query, so whatever getEntriesByKey or the caller set is
        // applied here.
        Collections.sort(entriesA, query.getComparator());

        List<ContentIndexEntry> entriesB;
        // The pager is reset with 0 and 20 whatever its earlier settings were, keeping only its
        // requested page, and is then given the total count. The slice runs from getStart to
        // getTo, and the loop also stops at the list's end, so a page past the last item yields an
        // empty list.
        if (pager != null) {
            pager.reset(0L, 20, pager.getRequestedPage());
            pager.setItems(entriesA.size());
            pager.goRequestedPage();
            entriesB = new ArrayList<ContentIndexEntry>();
            for (long i = pager.getStart(); (i < pager.getTo()) && (i < entriesA.size()); i++) {
                entriesB.add(entriesA.get((int) i));
            }
        } else {
            entriesB = entriesA;
        }

        return entriesB;
    }

    /**
     * When the search text equals an entry's value ignoring case, only the first such entry in
     * sorted order is returned; otherwise the full result comes back. Entry values are cast to
     * String here, so they must be strings.
     */
    public List<ContentIndexEntry> getEntriesExact(ContentIndexQuery query) {
        List<ContentIndexEntry> entries = getEntries(query);
        if (!StringUtils.isBlank(query.getSearch())) {
            for (ContentIndexEntry entry : entries) {
                if (((String) entry.getValue()).equalsIgnoreCase(query.getSearch())) {
                    ArrayList<ContentIndexEntry> singleEntry = new ArrayList<ContentIndexEntry>();
                    singleEntry.add(entry);
                    return singleEntry;
                }
            }
        }
        return entries;
    }

    /**
     * Each target is cut to the search length and lowercased before comparing. For example, search
     * "cat" against "Catalog" compares with "cat" and scores 0. The search text itself is not
     * lowercased.
     */
    @Deprecated
    protected void doLevenshteinDistanceSearch(List<ContentIndexEntry> entries, ContentIndexQuery query) {

        String search = query.getSearch();
        int searchLength = search.length();

        // populate distances for all entries
        for (ContentIndexEntry entry : entries) {
            String target = entry.getValue().toString();
            target = (target.length() > searchLength) ? target.substring(0, searchLength).toLowerCase() : target.toLowerCase();
            entry.setDistance(LevenshteinDistance.distance(search, target));
        }
    }

    /**
     * A hit's rank becomes the entry's distance, so the top hit gets 0 and later hits get larger
     * numbers, and entries with no hit are removed. Parsing uses "value" as the default field, and
     * the indexed documents must store a "relationshipUid" field.
     */
    protected void doLuceneSearch(List<ContentIndexEntry> entries, ContentIndexQuery query) {

        log.debug("doLuceneSearch()");

        Map<String, Integer> uidToPosMap = new HashMap<String, Integer>();

        try {

            // query the Lucene index
            IndexSearcher searcher = new IndexSearcher(luceneDirectory);
            try {
                QueryParser parser = new QueryParser("value", luceneAnalyzer);
                Query q = parser.parse(query.getLuceneSearchString());
                Hits hits = searcher.search(q);

                // store the results in a Map for quick access
                for (int i = 0; i < hits.length(); i++) {
                    Document doc = hits.doc(i);
                    uidToPosMap.put(doc.getField("relationshipUid").stringValue(), i);
                }
            } finally {
                searcher.close();
            }

        } catch (IOException e) {
            log.error("ContentIndex() caught IOException: " + e.getMessage());
        } catch (ParseException e) {
            log.error("ContentIndex() caught ParseException: " + e.getMessage());
        }

        // enter Lucene results into ContentIndexEntries and remove others
        Iterator<ContentIndexEntry> i = entries.iterator();
        // If parsing or searching threw, the map is still empty and this loop removes every entry,
        // so a failed query returns no results.
        while (i.hasNext()) {
            ContentIndexEntry entry = i.next();
            Integer pos = uidToPosMap.get(entry.getRelationshipUid());
            if (pos != null) {
                entry.setDistance(pos);
            } else {
                i.remove();
            }
        }
    }

    protected List<ContentIndexEntry> getWrappedEntries(ContentIndexQuery query) {

        // Excluded UIDs arrive as one comma-separated string split without trimming, so "a, b"
        // excludes "a" and " b".
        Set<String> excludeUids = new HashSet<String>(Arrays.asList(query.getExcludeUIDs().split(",")));
        List<ContentIndexEntry> list = new ArrayList<ContentIndexEntry>();

        for (ContentIndexEntry entry : entriesByRelationshipUid.values()) {

            // can't see/do much with entries of other statuses
            if ((entry.getStatus().isPublishable()) || (entry.getStatus().isStub())) {

                // by default, assume we are going to keep this entry
                boolean exclude = false;

                // loop over all sort bys
                for (String sortBy : query.getSortBys()) {

                    // need to exclude entries that lack the sort by child, unless it is a special name
                    if (!entry.hasChild(sortBy) && !SPECIAL_NAMES.contains(sortBy)) {
                        exclude = true;
                        break;
                    }

                    // need to exclude entries that don't match the letter
                    if (!query.getLetter().isEmpty() && !entry.matchesLetter(sortBy, query.getLetter())) {
                        exclude = true;
                        break;
                    }

                    // need to exclude entries in our exclude list
                    if (excludeUids.contains(entry.getRelationshipUid())) {
                        exclude = true;
                        break;
                    }
                }

                // add remaining entries
                if (!exclude) {
                    list.add(new ContentIndexEntryResult(entry));
                }
            }
        }
        return list;
    }

    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        JSONArray definitionsArr = new JSONArray();
        for (ContentIndexDefinition definition : definitions.values()) {
            definitionsArr.put(definition.getJSONObject());
        }
        obj.put("definitions", definitionsArr);
        JSONArray entriesArr = new JSONArray();
        // Entries go through getEntries with a fresh query, so the output is filtered by status
        // and sorted by value ascending, with no search or paging.
        for (ContentIndexEntry entry : getEntries()) {
            entriesArr.put(entry.getJSONObject());
        }
        obj.put("entries", entriesArr);
        return obj;
    }

    public JSONObject getIdentityJSONObject() throws JSONException {
        return null;
    }

    public Element getElement(org.w3c.dom.Document document) {
        return getElement(document, true);
    }

    public Element getElement(org.w3c.dom.Document document, boolean detailed) {
        Element element = document.createElement("ContentIndex");
        return element;
    }

    public Element getIdentityElement(org.w3c.dom.Document document) {
        return null;
    }

    public Long getEnvironmentId() {
        return environmentId;
    }

    public String getEnvironmentUid() {
        return environmentUid;
    }

    public Long getContentId() {
        return contentId;
    }

    public String getContentUid() {
        return contentUid;
    }

    public Long getRelationshipDefinitionId() {
        return relationshipDefinitionId;
    }

    public String getRelationshipDefinitionUid() {
        return relationshipDefinitionUid;
    }

    public Long getContentDefinitionId() {
        return contentDefinitionId;
    }

    public String getContentDefinitionUid() {
        return contentDefinitionUid;
    }

    public Analyzer getLuceneAnalyzer() {
        return luceneAnalyzer;
    }

    public Directory getLuceneDirectory() {
        return luceneDirectory;
    }

    public IndexWriter getLuceneIndexWriter() {
        return getLuceneIndexWriter(true);
    }

    /**
     * The writer is built once, and the create flag matters only on that first call; later calls
     * return the cached writer whatever flag is passed. On IOException the field stays null and
     * null is returned. Each field is capped at 25000 terms.
     */
    public IndexWriter getLuceneIndexWriter(boolean create) {
        if (luceneIndexWriter == null) {
            try {
                luceneIndexWriter = new IndexWriter(luceneDirectory, luceneAnalyzer, create);
                luceneIndexWriter.setMaxFieldLength(25000);
            } catch (IOException e) {
                log.error("ContentIndex() caught IOException: " + e.getMessage());
            }
        }
        return luceneIndexWriter;
    }

    /**
     * The writer is optimized and closed, then the field is cleared so the next
     * getLuceneIndexWriter call opens a new one. If optimize or close throws, the field keeps the
     * old writer.
     */
    public void releaseLuceneIndexWriter() {
        if (luceneIndexWriter != null) {
            try {
                luceneIndexWriter.optimize();
                luceneIndexWriter.close();
                luceneIndexWriter = null;
            } catch (IOException e) {
                log.error("ContentIndex() caught IOException: " + e.getMessage());
            }
        }
    }
}
