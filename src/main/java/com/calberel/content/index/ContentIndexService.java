package com.calberel.content.index;

import com.calberel.content.Content;
import com.calberel.content.ContentDefinition;
import com.calberel.content.ContentService;
import com.calberel.content.DefinitionService;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipDefinitionSide;
import com.calberel.content.RelationshipSide;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.environment.EnvironmentService;
import com.calberel.utils.cache.CacheHelper;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.contexts.Contexts;

/**
 * Event-scoped component that builds one ContentIndex per subject content definition under the
 * root. It caches each index by environment uid and content definition uid, and writes the index
 * entries to Lucene.
 */
@Name("contentIndexService")
@Scope(ScopeType.EVENT)
public class ContentIndexService {

    private static final Logger log = Logger.getLogger(ContentIndexService.class);

    public final static int DEFAULT_MAX_RESULTS = 20;

    @In(create = true)
    private EnvironmentService environmentService;
    @In(create = true)
    private DefinitionService definitionService;
    @In(create = true)
    private ContentService contentService;

    /**
     * The name must resolve to an environment, because createIndexes reads its name and root
     * definition straight away.
     */
    public void build(String environment) {
        log.debug("build()");
        createIndexes(getEnvironment(environment));
    }

    protected void createIndexes(Environment environment) {
        log.debug("build() " + environment.getName());
        // With no root content definition, nothing is indexed and nothing is cached.
        ContentDefinition rootContentDefinition = definitionService.getRootContentDefinition(environment);
        if (rootContentDefinition != null) {
            Content rootContent = contentService.getRootContent(rootContentDefinition);
            for (RelationshipDefinition relationshipDefinition : rootContentDefinition.getBRelationshipDefinitions()) {
                // Only B-side definitions marked as subjects get an index. Other relationship
                // definitions from the root are skipped.
                if (relationshipDefinition.getContentDefinitionB().isSubject()) {
                    createIndex(rootContent, relationshipDefinition);
                }
            }
        }
    }

    protected void createIndex(Content content, RelationshipDefinition relationshipDefinition) {
        log.debug("build() content: " + content.getUid() + " relationshipDefinition: " + relationshipDefinition.getSideB().getResolvedName());
        ContentIndex index = new ContentIndex(content, relationshipDefinition);
        // add index to cache
        CacheHelper.getInstance().add("ContentIndex", relationshipDefinition.getEnvironment().getUid(), index.getContentDefinitionUid(), index);
        for (Relationship relationship : contentService.getWorkableRelationships(content, relationshipDefinition)) {
            // The new entry is not kept here, so its constructor must attach it to the index.
            new ContentIndexEntryBase(index, relationship.getSideB()); // done recursively
        }
        // Order matters: entries must exist before updateIndex attaches singular data to them, and
        // Lucene documents are built last so they carry the resulting values.
        updateIndex(index, relationshipDefinition);
        updateLuceneIndex(index);
    }

    protected void updateIndex(ContentIndex index, RelationshipDefinition relationshipDefinition) {
        ContentDefinition contentDefinition = relationshipDefinition.getContentDefinitionB();
        log.debug("updateIndex() updating...");
        // get all the subj info for the index
        Set<RelationshipDefinition> relationshipDefinitions = contentDefinition.getSinglularBRelationshipDefinitions();
        if (!relationshipDefinitions.isEmpty()) {
            // One query covers the whole environment for all singular B relationship definitions,
            // rather than one query per entry.
            List<Relationship> relationships = contentService.getPublishableRelationships(contentDefinition.getEnvironment(), relationshipDefinitions);
            // entries initialise themselves with publishable relationship data
            for (Relationship relationship : relationships) {
                ContentIndexEntry entry = index.getEntry(relationship.getContentA());
                // only attach to entries that are present in the index
                if (entry != null) {
                    new ContentIndexEntryBase(entry, relationship.getSideB()); // done recursively
                }
            }
        }
        log.debug("updateIndex() updating... DONE");
    }

    /**
     * An IOException on one document is logged and the remaining entries are still added. The
     * writer is released once, after the loop.
     */
    protected void updateLuceneIndex(ContentIndex index) {
        log.debug("updateLuceneIndex() updating...");
        IndexWriter indexWriter = index.getLuceneIndexWriter();
        for (ContentIndexEntry entry : index.getEntries()) {
            Document doc = getLuceneDocument(entry);
            try {
                indexWriter.addDocument(doc);
            } catch (IOException e) {
                log.error("ContentIndex() caught IOException: " + e.getMessage());
            }
        }
        index.releaseLuceneIndexWriter();
        log.debug("updateLuceneIndex() updating... DONE");
    }

    /**
     * Update the index by the following rules:
     * <p/>
     * If this side's content definition is a subject, update its entry in its index.
     * Otherwise, if the relationship is singular and the other side is a subject,
     * update the other side's entry in its index.
     *
     * @param relationshipSide
     */
    public void updateIndexEntry(RelationshipSide relationshipSide) {
        // A null side is ignored.
        if (relationshipSide != null) {
            if (relationshipSide.getDefinitionSide().getContentDefinition().isSubject()) {
                // we are a subject, update ourself on the index
                ContentIndex index = getContentIndex(relationshipSide.getDefinitionSide().getContentDefinition());
                // If no index is cached for this definition yet, nothing is updated.
                if (index != null) {
                    updateIndexEntry(index, relationshipSide);
                }
            } else {
                // we are not a subject, update the other side as this can be the parent
                if (relationshipSide.getDefinition().isSingular() &&
                        relationshipSide.getOtherSide().getDefinitionSide().getContentDefinition().isSubject()) {
                    ContentIndex index = getContentIndex(relationshipSide.getOtherSide().getDefinitionSide().getContentDefinition());
                    if (index != null) {
                        updateIndexEntry(index, relationshipSide.getOtherSide());
                    }
                }
            }
        }
    }

    /**
     * Retrieve the index entry, creating it if necessary.
     * After retrieving the entry, update its children.
     *
     * @param index
     * @param relationshipSide
     */
    private void updateIndexEntry(ContentIndex index, RelationshipSide relationshipSide) {
        Content content = relationshipSide.getContent();
        // An existing entry is reused; when it is this relationship's own entry (not the parent
        // of a singular child) it takes the relationship's current status and values. Whether new
        // or existing, its singular children are then refreshed from the content.
        ContentIndexEntry entry = index.getEntry(content);
        if (entry == null) {
            log.debug("updateIndexEntry() creating new entry");
            entry = new ContentIndexEntryBase(index, relationshipSide); // will recursively update children
        } else if (entry == index.getEntry(relationshipSide.getRelationship())) {
            entry.init(relationshipSide);
        }
        updateIndexEntry(entry, content);
        // and in Lucene, so that a search finds the new or changed value
        updateLuceneIndexEntry(entry);
    }

    protected void updateIndexEntry(ContentIndexEntry entry, Content contentA) {
        // get the singular relationships from the LHS
        ContentDefinition contentDefinitionA = contentA.getDefinition();
        // get all the subj info for the index
        Set<RelationshipDefinition> relationshipDefinitions = contentDefinitionA.getSinglularBRelationshipDefinitions();
        if (!relationshipDefinitions.isEmpty()) {
            List<Relationship> relationships = contentService.getPublishableRelationships(contentA, relationshipDefinitions);
            // entries initialise themselves with publishable relationship data
            for (Relationship r : relationships) {
                // Each publishable singular relationship of contentA is handed to the entry as a
                // child.
                entry.initChild(r.getSideB()); // will recursively update children
            }
        }
    }

    /**
     * Given a ContentIndexEntry, update the corresponding item in lucene.
     *
     * @param entry
     */
    protected void updateLuceneIndexEntry(ContentIndexEntry entry) {
        ContentIndex index = entry.getIndex();
        // false: a new writer would otherwise start an empty index
        IndexWriter indexWriter = index.getLuceneIndexWriter(false);
        Document document = getLuceneDocument(entry);
        try {
            // updateDocument deletes every document whose relationshipUid term matches, then adds
            // the new one. Each entry therefore needs a distinct relationshipUid.
            indexWriter.updateDocument(new Term("relationshipUid", entry.getRelationshipUid()), document, index.getLuceneAnalyzer());
        } catch (IOException e) {
            log.error("ContentIndex() caught IOException: " + e.getMessage());
        }
        //Release
        index.releaseLuceneIndexWriter();
    }

    protected Document getLuceneDocument(ContentIndexEntry entry) {
        Document doc = new Document();
        // Untokenized, so the whole uid is one term and the exact-match delete in updateDocument
        // finds it.
        doc.add(new Field("relationshipUid", entry.getRelationshipUid(), Field.Store.YES, Field.Index.UN_TOKENIZED));
        // Tokenized for search but not stored, so the value cannot be read back from a Lucene hit.
        doc.add(new Field("value", entry.getValue().toString(), Field.Store.NO, Field.Index.TOKENIZED));
        return doc;
    }

    public ContentIndex getContentIndex(RelationshipDefinitionSide side) {
        if (side != null)
            return getContentIndex(side.getContentDefinition());
        return null;
    }

    /**
     * Returns null for a null definition, for a non-subject definition, and when no index has been
     * cached.
     */
    public ContentIndex getContentIndex(ContentDefinition contentDefinition) {
        ContentIndex index = null;
        if (contentDefinition != null) {
            if (contentDefinition.isSubject()) {
                index = (ContentIndex) CacheHelper.getInstance().get("ContentIndex", contentDefinition.getEnvironment().getUid(), contentDefinition.getUid());
            }
        }
        return index;
    }

    public void notifyModified(RelationshipSide relationshipSide) {
        log.debug("notifyModified()");
        updateIndexEntry(relationshipSide);
    }

    public List<ContentIndexEntry> getEntriesByName(RelationshipDefinition relationshipDefinition, String query, boolean naturalSort, int limit) {
        return getEntriesByKey(relationshipDefinition, "name", query, naturalSort, limit);
    }

    public List<ContentIndexEntry> getEntriesBySubject(RelationshipDefinition relationshipDefinition, String query, boolean naturalSort, int limit) {
        return getEntriesByKey(relationshipDefinition, "value", query, naturalSort, limit);
    }

    public List<ContentIndexEntry> getEntriesByKey(RelationshipDefinition relationshipDefinition, String key, String query, boolean naturalSort, int limit) {
        // The index is found through side B. This returns null when there is none, so callers must
        // handle null.
        ContentIndex index = getContentIndex(relationshipDefinition.getSideB());
        if (index != null) {
            return index.getEntriesByKey(key, query, naturalSort, limit);
        }
        return null;
    }

    protected Environment getEnvironment(String env) {
        Environment environment = environmentService.getEnvironmentByName(env);
        // Puts the environment in the Seam event context under "environment" for other components
        // handling the same event.
        Contexts.getEventContext().set("environment", environment);
        return environment;
    }
}
