package com.calberel.content.imports;

import com.calberel.content.Content;
import com.calberel.content.ContentDefinition;
import com.calberel.content.ContentExtension;
import com.calberel.content.ContentService;
import com.calberel.content.ContentSource;
import com.calberel.content.ContentSourceService;
import com.calberel.content.ContentStatus;
import com.calberel.content.DefinitionService;
import com.calberel.content.OpinionCounts;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipKind;
import com.calberel.content.imports.reader.ContentReader;
import com.calberel.content.imports.resolvers.CountryResolver;
import com.calberel.content.imports.resolvers.RelationshipResolver;
import com.calberel.content.imports.resolvers.Resolver;
import com.calberel.content.imports.resolvers.ScoreResolver;
import com.calberel.content.imports.utils.ImportUtils;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.KiwiBeans;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.seam.annotations.In;
import org.jboss.seam.contexts.Contexts;

/**
 * Base implementation of Content importation service.
 */
public abstract class BaseContentImporter implements ContentImporter {

    private static final Logger log = Logger.getLogger(BaseContentImporter.class);
    public static final String CONTENT_PROPERTY_DELIM = "$";
    public static final String RELATIONSHIP_PROPERTY_DELIM = "$$";

    @In(create = true)
    protected EntityManager entityManager;
    @In(create = true)
    protected DefinitionService definitionService;
    @In(create = true)
    protected ContentSourceService contentSourceService;
    @In(create = true)
    protected ContentService contentService;
    // Map that contains the Content Resolvers that can be applied to resolve certain data elements
    // during the import. WARNING: not thread safe.
    protected Map<Resolver.ResolverType, Map<String, Resolver>> contentResolvers = new HashMap<>();
    // Content sources cached per environment and source key.
    protected Map<Environment, Map<String, ContentSource>> contentSources = new HashMap<>();
    /**
     * Cache the root CD as it is used extensively during import
     */
    protected ContentDefinition rootContentDefinition;
    /**
     * Cache the root Content as it is used extensively during import
     */
    protected Content rootContent;
    /**
     * Cache the root outgoing CD Relationship Definitions.
     */
    protected Set<RelationshipDefinition> rootBRelationshipDefinitions;

    /**
     * Constructor.
     */
    BaseContentImporter() {
        // These calls reach the overridable getDefault*Resolvers methods, which run before any
        // subclass field initialisers.
        initResolvers();
    }

    /**
     * @see com.calberel.content.imports.ContentImporter#doImport(com.calberel.kiwi.Environment, java.io.File)
     */
    @Override
    public boolean doImport(
            final Environment env,
            final File file) throws ContentImporterException {

        try {
            // The file stream opened here is closed along with the reader in the stream overload.
            return doImport(env, new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new ContentImporterException("Caught FileNotFoundException: " + e.getMessage(), e);
        }
    }

    /**
     * @see ContentImporter#doImport(com.calberel.kiwi.Environment, InputStream)
     */
    @Override
    public boolean doImport(final Environment env,
                            final InputStream stream) throws ContentImporterException {

        BufferedReader bufReader;
        ContentReader contentReader = null;
        // The environment and the guest user are put in the Seam event context before any service
        // is called.
        Contexts.getEventContext().set("environment", env);
        Contexts.getEventContext().set("user", KiwiBeans.getSiteService().getUserByUsername(env, "guest"));
        boolean envChanged = false;

        // Caches are tied to one environment, compared by uid. When it changes, the source cache
        // and root content are dropped here, and the root definition and its relationship
        // definitions are reloaded below.
        if (rootContentDefinition != null &&
                !rootContentDefinition.getEnvironment().getUid().equals(env.getUid())) {
            envChanged = true;
            contentSources = new HashMap<>();
            rootContent = null;
        }

        try {
            bufReader = new BufferedReader(new InputStreamReader(stream));
            if (!validate(env, stream)) {
                bufReader.close();
                return false;
            }

        } catch (IOException e) {
            log.error("content import failed - cannot read content representation", e);
            throw new ContentImporterException("content import failed - cannot read content representation", e);
        }

        // get CD for env as it is used repeatedly
        rootContentDefinition = (rootContentDefinition == null || envChanged) ?
                definitionService.getRootContentDefinition(env) : rootContentDefinition;

        if (rootContentDefinition == null) {
            throw new ContentImporterException("content import failed - unable to get root content def for env " + env.getName());
        }

        if (rootBRelationshipDefinitions == null || envChanged) {
            rootBRelationshipDefinitions = rootContentDefinition.getCompositeBRelationshipDefinitions();
        }

        // Use a composite root relationship definition view for import.
        if (rootBRelationshipDefinitions == null || rootBRelationshipDefinitions.isEmpty()) {
            StringBuffer buf = new StringBuffer("content import failed - cannot get root B relationship definition(s) ");
            buf.append("for environment: ").append(env.getName());
            throw new ContentImporterException(buf.toString());
        }

        try {
            contentReader = getContentReader(bufReader);
        } catch (IOException e) {
            log.error("content import failed - cannot read content representation", e);
            throw new ContentImporterException("content import failed - cannot read content representation", e);
        } finally {
            try {
                bufReader.close();
                if (contentReader != null) {
                    contentReader.close();
                }
            } catch (IOException e) {
                log.warn("Error closing import stream", e);
            }
        }

        // Root content is created once per environment when none is stored. It is flushed at once
        // so it is in the database before any relationship refers to it.
        if (rootContent == null || envChanged) {
            rootContent = contentService.getRootContent(rootContentDefinition);
            if (rootContent == null) {
                log.debug("Created root content!");
                rootContent = new Content(rootContentDefinition, "Root");
                contentService.save(rootContent);
                entityManager.flush();
            }
        }

        // Process and persist the content
        return importContent(env, contentReader);
    }

    /**
     * Process the content records and store them if they are valid.
     * Extension content objects and relationships/properties are supported.
     * This method assumes the parent path records are listed before the properties.
     *
     * @param env           view environment
     * @param contentReader content reader
     * @return boolean flag indicating if the content was persisted
     */
    protected boolean importContent(Environment env, ContentReader contentReader) {

        // The TreeMap keeps paths sorted, and a path always sorts before any longer path it is a
        // prefix of, e.g. "person" before "person.award1". So save persists parent entries ahead
        // of their children.
        SortedMap<String, List<Relationship>> relationships = new TreeMap<>();
        // Gender, subject and existing associations carry over from one record to the next, so the
        // order of records in the input decides what later records see.
        String gender = "";
        Content subject = null;
        List<Relationship> existingAssociations = null;

        for (Object obj : contentReader) {

            ContentRecord record = (ContentRecord) obj;

            if (record.isValid() && applyResolvers(record)) {
                if (record.isHeaderRow()) {
                    log.debug("Skipped header row");
                    continue;
                }

                RelationshipDefinition rootBRelDef = null;
                Deque<String> segments = record.getSegments();
                // check if the 1st level of the path indicates that the relationship exists
                if (segments.size() > 1) {
                    // The root segment is dropped and the next one picks the root B relationship
                    // definition; a single-segment path leaves it null.
                    segments.pop();
                    rootBRelDef = ImportUtils.resolveRelationshipDef(rootBRelationshipDefinitions, segments.pop());
                }

                ImportStatusRecord importRecord = new ImportStatusRecord(record, rootContent, rootBRelDef);

                importRecord.setGender(gender);
                importRecord.setExistingAssociations(existingAssociations);
                importRecord.setSubject(subject);

                // The first stack segment must equal the root definition's var name; a single
                // mismatch ends the whole import with nothing saved.
                if (!rootContentDefinition.getVarName().equals(importRecord.getStack().pop())) {
                    StringBuffer buf = new StringBuffer("Skipping content line [");
                    buf.append(record.getPath()).append("] - parent path doesn't match root ctx def: ");
                    buf.append(rootContentDefinition.getVarName());
                    log.warn(buf.toString());
                    return false;
                }

                // processRecord returns true for records it merely skips. False here means
                // something like a missing parent, and it aborts the whole import with nothing
                // saved.
                boolean validRecord = processRecord(importRecord, env, relationships);
                if (!validRecord) {
                    log.error("Invalid record detected; import path [" + record.getPath() + "] value [" + record.getValue() + "]");
                    return false;
                }

                // save off previous values.
                gender = importRecord.getGender();
                existingAssociations = importRecord.getExistingAssociations();
                subject = importRecord.getSubject();

                if (log.isInfoEnabled()) {
                    if (importRecord.getMatchedContentDefinition() != null) {
                        log.info("Processed import path [" + record.getPath() + "] value [" + record.getValue() + "]");
                    } else {
                        log.info("Skipping import path [" + record.getPath() + "] value [" + record.getValue() + "]");
                    }
                }
            } else if (log.isInfoEnabled()) {
                StringBuffer buf = new StringBuffer("Skipped invalid content record - path [");
                buf.append(record.getPath()).append("] value [").append(record.getValue()).append("]");
                log.info(buf.toString());
            }
        }

        // With nothing collected, false is returned; neither rule is applied and nothing is saved.
        if (relationships.isEmpty()) {
            log.warn("Nothing found to persist!");
            return false;
        }
        // apply any rules that modify the relatioships that need to be persisted.
        applyStatusRules(relationships);

        applyOpinionRules(relationships);

        return save(relationships);

    }

    /**
     * Runs in two passes so that an extension failing isPersistable stops the save before anything
     * from this batch has been persisted.
     */
    protected boolean save(SortedMap<String, List<Relationship>> relationships) {

        log.info("Verifying content");

        for (Map.Entry<String, List<Relationship>> entry : relationships.entrySet()) {
            log.debug("Verifing path: " + entry.getKey());
            for (final Relationship relationship : entry.getValue()) {
                Content content = relationship.getContentB();
                if (content.getDefinition().isExtension() && !content.getExtension().isPersistable(true)) {
                    log.error("Invalid content extension found  " + entry.getKey());
                    return false;
                }
            }
        }

        log.info("Persisting content");
        for (Map.Entry<String, List<Relationship>> entry : relationships.entrySet()) {

            log.debug("Saving path: " + entry.getKey());
            for (Relationship relationship : entry.getValue()) {

                if (relationship.getContentA().getValue() != null) {
                    log.debug("Parent Content: " + relationship.getContentA().getValue());
                } else {
                    log.debug("Parent Content: " + relationship.getContentA().getDefinition().getName());
                }

                // make sure the parent content has been persisted.
                if (relationship.getContentA().getId() == null) {
                    log.debug("Saving Content A: " + relationship.getContentB().getValue());
                    entityManager.persist(relationship.getContentA());
                }
                log.debug("Saving Content B: " + relationship.getContentB().getValue());
                Content contentB = relationship.getContentB();
                entityManager.persist(contentB);

                if (contentB.getDefinition().isExtension()) {
                    log.debug("Saving Content B Extension: " + relationship.getContentB().getDefinition());
                    // The extension's back reference is set before merging, so it is stored
                    // against this content.
                    contentB.getExtension().setContent(contentB);
                    if (contentB.getId() == null) {
                        contentService.save(contentB);
                    }
                    entityManager.merge(contentB.getExtension());
                }

                // persist each relationship as we go
                entityManager.persist(relationship);

            }
            // remove the map content
            entry.getValue().clear();
        }
        relationships.clear();
        entityManager.flush();
        return true;
    }

    /**
     * Set the opinion counts of each relationship from its A side opinion count and score.
     *
     * @param relationships the relationships for themes etc
     */
    private void applyOpinionRules(SortedMap<String, List<Relationship>> relationships) {
        for (Map.Entry<String, List<Relationship>> entry : relationships.entrySet()) {
            log.debug("Setting opinion countS for path: " + entry.getKey());
            List<Relationship> relatonshipList = entry.getValue();
            for (final Relationship relationship : relatonshipList) {
                Map<String, Integer> map = new HashMap<>();
                // the opinion count is weighted by a static factor of ten
                Integer count = relationship.getSideA().getOpinionCount() * 10;
                map.put("oc_" + relationship.getSideA().getOpinionScore(), count);
                OpinionCounts oc = new OpinionCounts(map, relationship.getUid());
                relationship.setOpinionCountsA(oc);
                relationship.setOpinionCountA(count);
            }
        }

    }

    /**
     * If a dateOfDeath MP is detected in the relationship paths then all relationships
     * are set to stub status.
     *
     * @param relationships the relationship pulled out of the MP
     */
    private void applyStatusRules(SortedMap<String, List<Relationship>> relationships) {

        // Only this exact key triggers the rule. It then marks every relationship in the batch as
        // STUB, overriding any PUBLISH set earlier.
        String stubPath = "person.dateOfDeath";

        if (relationships.keySet().contains(stubPath)) {
            log.debug("Content path '" + stubPath + "' detected. " +
                    "Setting all relationships to Stub status");
            for (Map.Entry<String, List<Relationship>> entry : relationships.entrySet()) {
                log.debug("Setting content status to STUB for path: " + entry.getKey());
                List<Relationship> relatonshipList = entry.getValue();
                for (final Relationship relationship : relatonshipList) {
                    relationship.setStatus(ContentStatus.STUB);
                }
            }
        }
    }

    /**
     * Get the default implementations of the content path resolvers.
     *
     * @return list of default relationship path resolvers
     */
    protected Map<String, Resolver> getDefaultPathResolvers() {
        Map<String, Resolver> defaultMap = new HashMap<>();
        Resolver resolver = new RelationshipResolver();
        defaultMap.put(resolver.getName(), resolver);

        return defaultMap;
    }

    /**
     * Initialise the Resolvers map with the types and default implementations for the types.
     */
    private void initResolvers() {
        // init the property resolvers
        contentResolvers.put(Resolver.ResolverType.PROPERTY, getDefaultPropertyResolvers());
        // init vale resolvers
        contentResolvers.put(Resolver.ResolverType.VALUE, getDefaultValueResolvers());
        // init the path resolvers
        contentResolvers.put(Resolver.ResolverType.PATH, getDefaultPathResolvers());

    }

    /**
     * Apply the various resolvers for the content
     *
     * @param record the content record
     * @return false if the record can't be resolved else return true
     */
    private boolean applyResolvers(ContentRecord record) {

        // check if there is value resolution
        String valueKey = record.getSegments().getLast();

        // "$$" itself begins with "$", so the relationship prefix must be stripped before the
        // content prefix. In the other order "$$country" would leave "$country" as the key instead
        // of "country".
        if (valueKey.startsWith(RELATIONSHIP_PROPERTY_DELIM)) {
            valueKey = valueKey.substring(RELATIONSHIP_PROPERTY_DELIM.length());
        }

        if (valueKey.startsWith(CONTENT_PROPERTY_DELIM)) {
            valueKey = valueKey.substring(CONTENT_PROPERTY_DELIM.length());
        }

        Resolver valueResolver = getValueResolvers().get(valueKey);
        if (valueResolver != null) {
            String value = valueResolver.resolve(record.getValue());

            // A blank resolved value makes applyResolvers return false, so the record is logged
            // and skipped while the import goes on.
            if (StringUtils.isBlank(value)) {
                StringBuffer buf = new StringBuffer("Unable to resolve value for - path [");
                buf.append(record.getPath()).append("] value [").append(record.getValue()).append("].");
                log.info(buf.toString());
                return false;
            }
            record.setValue(value);
        }

        boolean rApplied = false;
        Deque<String> newSegments = new ArrayDeque<>();
        for (String segment : record.getSegments()) {
            newSegments.add(segment);
            // Index digits are stripped only to find the resolver; the replacement keeps them. For
            // example, with a resolver named "relation" returning "spouse", segment "relation2"
            // becomes "spouse2".
            String strippedSegment = segment.replaceAll("[0-9]+", "");
            Resolver pathResolver = getPathResolvers().get(strippedSegment);
            if (pathResolver != null) {

                newSegments.removeLast();
                rApplied = true;

                String value = pathResolver.resolve(record.getRelationshipType());

                if (StringUtils.isBlank(value)) {
                    StringBuffer buf = new StringBuffer("Unable to resolve path - path [");
                    buf.append(record.getPath()).append("] value [").append(record.getValue()).append("].");
                    log.info(buf.toString());
                    return false;
                }

                newSegments.add(segment.replaceAll(Pattern.quote(strippedSegment), value));
            }
        }

        // The path is rebuilt only when at least one path resolver matched; otherwise it is left
        // exactly as read.
        if (rApplied) {
            record.setPath(ImportUtils.getPath(newSegments));
        }

        // if we're this far then all resolvers have been applied successfully
        return true;
    }

    /**
     * Process the content record and add them to the list of relationships that are to be persisted.
     *
     * @param record           the record under processing
     * @param environment      the hosting environment
     * @param relationshipMap relationship list for the existing path
     * @return false if the record can't be processed
     */
    private boolean processRecord(final ImportStatusRecord record, final Environment environment, final Map<String, List<Relationship>> relationshipMap) {

        log.info("Processing import path [" + record.getPath() + "] value [" + record.getValue() + "]");

        // A record whose source cannot be resolved is skipped, but true is returned so the import
        // carries on.
        record.setContentSource(getContentSourceByKey(environment, record.getContentSource()));

        if (record.getContentSourceObj() == null) {
            StringBuffer warn = new StringBuffer("Cannot resolve content source  - skipping import path [");
            warn.append(record.getPath()).append("] source [").append(record.getContentSource()).append("]");
            log.warn(warn);
            return true;
        }

        // Until a relationship segment is crossed, content hangs directly off the root content via
        // the root B relationship definition.
        record.setRelationshipDef(record.getRootBRelDef());
        record.setDirectChildOfRoot(true);

        while (!record.getStack().isEmpty()) {

            String segment = record.getStack().pop();

            // strip out the index position
            String matchingSegment = segment.replaceAll("[0-9]+", "").trim();

            if (record.matchedSegment(matchingSegment)) {

                log.debug("Found content def for segment: " + segment);

                record.setProperties(record.getMatchedContentDefinition().getProperties(record.getContentProperties()));

                record.addToContentPath(segment);
                log.debug("Import Tree content path: " + record.getContentPath());

                if (record.isExtentionContentType()) {
                    log.debug("Detected content definition with extension class");
                    if (!processContentExtension(record, relationshipMap)) {
                        // A failed extension or property step skips the rest of this record but
                        // still returns true, so the import continues.
                        return true;
                    }
                } else if (!processContentProperty(record, relationshipMap)) {
                    return true;
                }

                // Content and relationships are created only when the leaf segment is reached;
                // earlier matched segments only move down the definition tree.
                if (record.getStack().isEmpty()) {
                    if (record.getContent() != null) {
                        // existing content already in the tree only gets its properties updated
                        if (record.isExistingContent()) {
                            if (log.isDebugEnabled()) {
                                StringBuffer buf = new StringBuffer("updated content in tree for path [").append(record.getPath());
                                buf.append("] value [").append(record.getValue()).append("]");
                                log.debug(buf.toString());
                            }
                            // The property has already been written onto existing content, so no
                            // new relationship is added for it.
                            continue;
                        }
                    } else {
                        record.setContent(new Content(record.getMatchedContentDefinition(), getContentValue(record)));

                        // The first main-subject content created becomes the subject for every
                        // later record in this import.
                        if (record.isMainSubject() && record.getSubject() == null) {
                            record.setSubject(record.getContent());
                        }

                        // Only the first gender value is kept; resolveRelationshipKind compares it
                        // against a kind's category A or B.
                        if (record.getMatchedContentDefinition().getName().equalsIgnoreCase("gender") && !record.hasGender()) {
                            record.setGender(record.getValue());
                        }
                    }

                    // If the content value is null, then the value doesn't represent content. (I.e. a placeholder)
                    if (record.isExtentionContentType() || record.getContent().getValue() != null) {

                        Relationship parentRelationship = null;
                        if (!record.isDirectChildOfRoot()) {
                            // strip last value off the content path to get the parent
                            Deque<String> contentPathSegments = ImportUtils.getPathSegments(record.getContentPath().toString());

                            String parentSegment = null;

                            // The parent key is the content path minus its last segment, e.g.
                            // "person.award2.body" looks up "person.award2". That entry must
                            // already exist from an earlier record, otherwise the whole import
                            // aborts.
                            if (contentPathSegments.size() > 1) {
                                contentPathSegments.removeLast();
                                parentSegment = ImportUtils.getPath(contentPathSegments);
                            }

                            log.debug("Checking Parent segment: " + parentSegment);

                            List<Relationship> parentRelationships = relationshipMap.get(parentSegment);

                            if (parentRelationships == null || parentRelationships.isEmpty()) {
                                log.error("Unable to resolve parent relationship for path [" + record.getPath() + "] value [" + record.getValue() + "]");
                                return false;
                            }
                            // Only the first relationship stored under the parent path is used as
                            // the parent.
                            parentRelationship = parentRelationships.get(0);

                            log.debug("Dected Parent content: " + parentRelationship.getContentB().getValue());
                        }

                        // Associations start as STUB and other content as PUBLISH. The status may
                        // later be raised to PUBLISH when stored relationships are reused, or
                        // forced to STUB by applyStatusRules.
                        Relationship newRelationship = ImportUtils.getNewRelationship(
                                record.getRelationshipDef(),
                                // the relationship kind is only resolved for associations
                                (record.isAssociation() ? resolveRelationshipKind(record, true) : null),
                                record.isDirectChildOfRoot() ? rootContent : parentRelationship.getContentB(),
                                record.getContent(),
                                record.isAssociation() ? ContentStatus.STUB : ContentStatus.PUBLISH,
                                record.getContentSourceObj(),
                                record.getCitation(),
                                record.getContent().getValue(),
                                null);

                        // If there is an existing relationship on the record, the new one is merged into it.
                        if (record.getRelationship() != null) {

                            if (record.isExistingRelationship()) {
                                if (log.isDebugEnabled()) {
                                    StringBuffer buf = new StringBuffer("updated content in tree for path [").append(record.getPath());
                                    buf.append("] value [").append(record.getValue()).append("]");
                                    log.debug(buf.toString());
                                }
                                // The existing relationship was already updated through its
                                // properties, so it is not stored again under this path.
                                continue;
                            }
                            ImportUtils.mergeRelationship(newRelationship, record.getRelationship());

                        } else {
                            // reuse an existing subject relationship if there is one
                            setExistingSubjectRelationship(record);
                            if (record.getRelationship() == null) {
                                record.setRelationship(newRelationship);
                            }
                        }

                        // The key is the content path with its indexes, so "award1" and "award2"
                        // end up as separate entries.
                        List<Relationship> relationships = relationshipMap.get(record.getContentPath().toString());
                        if (relationships == null) {
                            relationships = new ArrayList<>();
                        }

                        // If the relationship is an association, resolve the rels to ensure they are correct...
                        if (record.isAssociation() && !resolvedExistingRelationships(record)) {
                            addRootRelationship(record, relationships);
                        }

                        relationships.add(record.getRelationship());

                        // Other existing associations collected for the subject are stored under
                        // this same path and saved with it.
                        if (record.isNewExistingAssociations()) {
                            relationships.addAll(record.getNewExistingAssociations());
                        }

                        relationshipMap.put(record.getContentPath().toString(), relationships);
                        log.debug("added new content for path [" + record.getPath() + "] value [" + record.getValue() + "]");
                    } else {
                        StringBuffer warn = new StringBuffer("Invalid value for content - skipping import path [");
                        warn.append(record.getPath()).append("] value [").append(record.getValue()).append("]");
                        log.warn(warn.toString());

                        // Clearing the matched definition makes importContent log the record as
                        // skipped rather than processed.
                        record.setMatchedContentDefinition(null);
                    }
                }
            } else {
                // reset the Content definition
                record.setDirectChildOfRoot(false);
                record.setRelationshipDef(null);

                Set<RelationshipDefinition> rDefs;
                if (record.getMatchedContentDefinition() == null) {
                    // With no definition matched yet, the segment is looked up on the root
                    // definition.
                    rDefs = rootContentDefinition.getBRelationshipDefinitionsByVarPlural(matchingSegment);
                } else {
                    rDefs = record.getMatchedContentDefinition().getBRelationshipDefinitionsByVarPlural(matchingSegment);
                }

                // A single candidate is taken directly. Several candidates need a further segment,
                // and the full indexed segment is then used to pick one. If no further segment
                // remains, the definition stays null and the record is skipped below.
                if (rDefs.size() == 1) {
                    record.setRelationshipDef(rDefs.iterator().next());
                } else {
                    log.debug("Trying to resolve correct relationship for segment: " + segment);
                    // a next level is required to resolve the relationship
                    if (!record.getStack().isEmpty()) {
                        // resolve the exact relationship definition
                        record.setRelationshipDef(ImportUtils.resolveRelationshipDef(rDefs, segment));
                    }
                }
                // check if the definition was not null
                if (record.getRelationshipDef() != null) {
                    record.setProperties(record.getRelationshipDef().getProperties(record.getContentProperties()));
                    // The next segment is then matched against the relationship's B-side content
                    // definition.
                    record.setMatchedContentDefinition(record.getRelationshipDef().getContentDefinitionB());
                    log.debug("Found direct relationship for segment: " + segment);
                } else {
                    log.error("Cannot find direct relationship for segment: " + segment);
                    record.setMatchedContentDefinition(null);
                    // The record is skipped but the import continues.
                    return true;
                }
            }

        }

        return true;
    }

    /**
     * Determine the relationship kind from the MP
     *
     * @param record content import status record
     * @param invert is the inverted relationship being valid
     * @return the relationship kind that matches the MP
     */
    private RelationshipKind resolveRelationshipKind(final ImportStatusRecord record, final boolean invert) {

        // A blank type gives null, so the relationship carries no kind.
        if (StringUtils.isBlank(record.getRelationshipType())) {
            return null;
        }

        RelationshipKind relKind = null;


        // Every matching kind is tested and the last one that fits wins. When invert is true the
        // record's gender must match category A, otherwise category B. Kinds without applicable
        // categories match on name alone.
        Set<RelationshipKind> relationshipKinds = record.getRelationshipDef().getRelationshipKinds();
        String recordRKind = record.getRelationshipType();
        for (RelationshipKind rKind : relationshipKinds) {
            if (rKind.matchesAnyName(recordRKind)) {
                if (!rKind.isCategoryApplicable() || (invert ? rKind.getCategoryA().equalsIgnoreCase(record.getGender()) :
                        rKind.getCategoryB().equalsIgnoreCase(record.getGender()))) {
                    relKind = rKind;
                }
            }
        }

        // The fallback kind is built from the definition and the raw type string.
        if (relKind == null) {
            // no matching kind; create a new one and associate it with the rel.
            relKind = new RelationshipKind(record.getRelationshipDef(), record.getRelationshipType());
        }

        return relKind;
    }

    /**
     * Set the content value to the resolved object...
     *
     * @param record the status record
     * @return resolved value or resolved key
     */
    private Object getContentValue(ImportStatusRecord record) {

        ContentDefinition contentDefinition = record.getMatchedContentDefinition();

        // For resolving attribute/choice values
        if (contentDefinition.isLookup()) {
            // for lookups contents, the value need to be the key to the choice, not the choice itself..
            return contentDefinition.getLookupChoiceKeyFor(record.getValue());
        } else {
            return contentDefinition.resolveValueToObj(record.getValue());
        }

    }

    /**
     * Check if the relationship exists and attempt to resolve.
     * @param record status import record
     * @return true if resolved or false if not
     */
    private boolean resolvedExistingRelationships(ImportStatusRecord record) {

        Content existingContent = null;
        boolean invert = false;

        // Only the first relationship whose A or B value equals the record's content value is
        // used. invert is true when the match was on the B side, and resolveRelationshipKind then
        // checks category A.
        List<Relationship> relationships = contentService.getRelationshipsByDefinitionAndValue(
                record.getContent(),
                record.getRelationshipDef(),
                true);

        for (final Relationship relationship : relationships) {
            if (relationship.getContentA().getValue().equals(record.getContent().getValue())) {
                existingContent = relationship.getContentA();
                invert = false;
                break;
            } else if (relationship.getContentB().getValue().equals(record.getContent().getValue())) {
                existingContent = relationship.getContentB();
                invert = true;
                break;
            }
        }

        if (existingContent != null) {
            // reinstate an existing association between the subject and the existing content
            for (final Relationship association : record.getExistingAssociations()) {
                // An association matches in either direction between the subject and the found
                // content. It is republished, its kind re-resolved, and it replaces the record's
                // relationship.
                if (association.getContentB().equals(existingContent) && association.getContentA().equals(record.getSubject()) ||
                        association.getContentA().equals(existingContent) && association.getContentB().equals(record.getSubject())) {
                    association.setRelationshipKind(resolveRelationshipKind(record, invert));
                    association.setStatus(ContentStatus.PUBLISH);
                    record.setRelationship(association);

                    return true;
                }
            }

            // otherwise point the record's relationship at the existing content
            record.setContent(existingContent);
            // The relationship built for this record is kept, but its B side is pointed at the
            // stored content and published.
            record.getRelationship().setContentB(existingContent);
            record.getRelationship().setStatus(ContentStatus.PUBLISH);

            return true;
        }

        return false;

    }

    /**
     * For subject content without a relationship, reuse the existing relationship of the same definition
     * and collect the other existing associations.
     *
     * @param record content import status record
     */
    private void setExistingSubjectRelationship(ImportStatusRecord record) {

        // Applies only to subject content that has no relationship yet and is not an association.
        if (record.getMatchedContentDefinition().isSubject() && record.getRelationship() == null && !record.isAssociation()) {

            List<Relationship> relationships = contentService.getRelationshipsByDefinitionAndValue(record.getContent());
            // The first relationship with the record's definition is reused and ends the scan.
            // Association relationships met before it are published and collected; those after it
            // are never seen.
            for (final Relationship eRelationship : relationships) {
                if (eRelationship.getDefinition().equals(record.getRelationshipDef())) {
                    log.debug("Using existing relationship for " + record.getValue());
                    record.setRelationship(eRelationship);

                    // bind the subject to the existing content
                    if (record.isMainSubject() && record.getSubject().getValue().equals(eRelationship.getContentB().getValue())) {
                        record.setSubject(eRelationship.getContentB());
                    }
                    eRelationship.setStatus(ContentStatus.PUBLISH);
                    break;
                } else if (eRelationship.getDefinition().isAssociation()) {
                    eRelationship.setStatus(ContentStatus.PUBLISH);
                    log.debug("Found other existing association for " + record.getValue());
                    record.addExistingAssociation(eRelationship);
                }
            }
        }

    }

    /**
     * If the record is an association, add a relationship from the root content to the
     * relationship's content B.
     *
     * @param record        content import status record
     * @param relationships the list the root relationship is added to
     */
    private void addRootRelationship(ImportStatusRecord record, List<Relationship> relationships) {
        Relationship relationship = record.getRelationship();
        // this only applies to association content
        if (!record.isAssociation()) {
            return;
        }

        // Only the first A-side definition of content B's definition that is also a root B
        // definition is used, so at most one root relationship is added.
        for (RelationshipDefinition rDefinition : relationship.getContentB().getDefinition().getCompositeARelationshipDefinitions()) {
            if (!rootBRelationshipDefinitions.contains(rDefinition)) {
                continue;
            }
            // persisted content and organisations are published, the rest are stubs
            ContentStatus contentStatus = ContentStatus.STUB;
            Content contentB = relationship.getContentB();
            // Content that already has an id, or whose definition var name is "organisation", gets
            // a published root relationship; anything else is a stub.
            if (contentB.getId() != null || contentB.getDefinition().getVarName().equals("organisation")) {
                contentStatus = ContentStatus.PUBLISH;
            }

            log.debug("Adding root relationship for " + record.getValue());
            relationships.add(ImportUtils.getNewRelationship(
                    rDefinition,
                    null,
                    rootContent,
                    relationship.getContentB(),
                    contentStatus,
                    relationship.getSource(),
                    relationship.getCitation(),
                    relationship.getContentB().getValue(),
                    null));

            break;
        }
    }

    /**
     * Get the content source for the value key.
     *
     * @return content source object or null if it can't be mapped
     */
    protected ContentSource getContentSourceByKey(
            final Environment environment,
            final String contentSource) {

        // Sources are cached per environment and key, and the cache is dropped when the
        // environment changes.
        Map<String, ContentSource> envSources = contentSources.get(environment);

        ContentSource cntSource = null;
        if (envSources != null) {
            cntSource = envSources.get(contentSource);
        }

        // On a miss the key itself is not looked up. One source fetched by a fixed name is cached
        // under the key, including a null result, so a missing source is not retried for that key
        // until the environment changes.
        if (cntSource == null) {
            cntSource = contentSourceService.getContentSourceByName(environment, "Virgin Media");

            if (envSources == null) {
                envSources = new HashMap<>();
            }

            envSources.put(contentSource, cntSource);
            contentSources.put(environment, envSources);
        }

        return cntSource;

    }

    /**
     * Process any property values for the stubbed content on the last or parent content segment
     *
     * @param record            the incomong conent status record
     * @param relationshipMap the list of the relationships for the record
     * @return false if the property can't be resolved or attached to the relationships
     */
    private boolean processContentProperty(final ImportStatusRecord record, Map<String, List<Relationship>> relationshipMap) {

        if (!isContentProperty(record)) {
            return true;
        }

        String propertyName = record.getStack().pop();

        // A "$" property with only one segment left after it is rejected as having the wrong
        // number of segments.
        if (propertyName.startsWith(CONTENT_PROPERTY_DELIM) && record.getStack().size() == 1) {
            StringBuffer warn = new StringBuffer("Cannot get property name for content/relationship, ");
            warn.append("path has wrong number of segments!").append(" Skipping import ");
            warn.append("path [").append(record.getPath()).append("] value [").append(record.getValue()).append("]");
            log.warn(warn.toString());
            return false;
        }

        if (propertyName.startsWith(RELATIONSHIP_PROPERTY_DELIM)) {
            propertyName = propertyName.substring(RELATIONSHIP_PROPERTY_DELIM.length());
            Relationship extRelationship = null;

            // get the relationship with the same path
            List<Relationship> relationships = relationshipMap.get(record.getContentPath().toString());

            if (relationships != null) {
                extRelationship = relationships.get(0);
            }

            if (extRelationship == null) {
                // A property record needs its content created by an earlier record or earlier in
                // this one; properties listed ahead of their content are rejected.
                if (record.getContent() == null) {
                    StringBuffer warn = new StringBuffer("Cannot get find content for property name ");
                    warn.append(propertyName);
                    warn.append("'; ensure properties are defined after the actual content. Skipping import ");
                    warn.append("path [").append(record.getPath()).append("] value [").append(record.getValue()).append("]");
                    log.warn(warn.toString());
                    return false;
                }
                extRelationship = ImportUtils.getNewRelationship(
                        record.getRelationshipDef(),
                        null,
                        record.isDirectChildOfRoot() ? rootContent : null,
                        record.getContent(),
                        record.isAssociation() ? ContentStatus.STUB : ContentStatus.PUBLISH,
                        record.getContentSourceObj(),
                        record.getCitation(),
                        record.getContent().getValue(),
                        null);
            } else {
                // we have an existing relationship for the content, we need to map the properties.
                record.setExistingRelationship(true);
            }

            // A property resolver keyed by the property name may rewrite the value, and a blank
            // result rejects the record.
            resolvePropertyValue(propertyName, record);

            if (StringUtils.isBlank(record.getValue())) {
                StringBuffer warn = new StringBuffer("Cannot resolve property value for content/relationship! ");
                warn.append(" Skipping import ");
                warn.append("path [").append(record.getPath()).append("] value [").append(record.getValue()).append("]");
                log.warn(warn.toString());
                return false;
            }

            log.debug("Populating relationship property " + propertyName);
            if (setBeanProperty(extRelationship, propertyName, record)) {
                record.setRelationship(extRelationship);
                return true;
            }
            return false;
        }

        propertyName = propertyName.substring(CONTENT_PROPERTY_DELIM.length());
        Content extContent = null;

        List<Relationship> relationships = relationshipMap.get(record.getContentPath().toString());

        if (relationships != null) {
            extContent = relationships.get(0).getContentB();
        }

        if (extContent != null) {
            // we have existing content for the path, we need to map the properties.
            record.setExistingContent(true);
        } else {
            StringBuffer warn = new StringBuffer("Cannot find content for property name ");
            warn.append(propertyName);
            warn.append("; ensure properties are defined after the actual content. Skipping import ");
            warn.append("path [").append(record.getPath()).append("] value [").append(record.getValue()).append("]");
            log.warn(warn.toString());
            return false;
        }

        resolvePropertyValue(propertyName, record);

        if (StringUtils.isBlank(record.getValue())) {
            StringBuffer warn = new StringBuffer("Cannot resolve property value for content/relationship! ");
            warn.append(" Skipping import ");
            warn.append("path [").append(record.getPath()).append("] value [").append(record.getValue()).append("]");
            log.warn(warn.toString());
            return false;
        }

        log.debug("Populating content property " + propertyName);
        if (setBeanProperty(extContent, propertyName, record)) {
            record.setContent(extContent);
            return true;
        }

        return false;
    }

    /**
     * With no resolver for the name, the value is left as it is.
     */
    private void resolvePropertyValue(String propertyName, ImportStatusRecord record) {
        Resolver resolver = getPropertyResolvers().get(propertyName);
        if (resolver == null) {
            return;
        }

        record.getRecord().setValue(resolver.resolve(record.getValue()));

    }

    /**
     * True for both "$" content properties and "$$" relationship properties, since both begin with
     * "$".
     */
    private boolean isContentProperty(final ImportStatusRecord record) {
        return (!record.getStack().isEmpty() && record.getStack().peekFirst().startsWith(CONTENT_PROPERTY_DELIM));
    }

    /**
     * Process the Extension for the content.
     *
     * @param record            content record
     * @param relationshipMap the list of the relationships for the record
     * @return false if the extension can't be added to the content
     */
    private boolean processContentExtension(final ImportStatusRecord record, Map<String, List<Relationship>> relationshipMap) {

        if (!isValidExtention(record)) {
            return false;
        }

        String extensionClass = record.getMatchedContentDefinition().getExtensionClassName();

        // The segment after the extension content names the extension property and carries the "$"
        // prefix, which is stripped below.
        String extProperty = record.getStack().pop();

        Content extContent = null;

        List<Relationship> relationships = relationshipMap.get(record.getContentPath().toString());

        // Content already stored under this path is reused, so several property records fill one
        // extension.
        if (relationships != null) {
            extContent = relationships.get(0).getContentB();
        }

        if (extContent == null) {
            try {
                // Create the content and its extension if there is no existing one for the path.
                extContent = new Content(record.getMatchedContentDefinition(), getContentValue(record));
                // The extension class is created by name through its no-argument constructor.
                ContentExtension cExtension = (ContentExtension) Class.forName(extensionClass).newInstance();
                extContent.setExtension(cExtension);
            } catch (InstantiationException e) {
                StringBuffer warn = new StringBuffer("Cannot get instance of extension class [");
                warn.append(extensionClass).append("] - skipping import ");
                warn.append("path [").append(record.getPath()).append("] value [").append(record.getValue()).append("]");
                log.warn(warn.toString(), e);
                return false;
            } catch (IllegalAccessException e) {
                StringBuffer warn = new StringBuffer("Cannot access extension class [");
                warn.append(extensionClass).append("] - skipping import ");
                warn.append("path [").append(record.getPath()).append("] value [").append(record.getValue()).append("]");
                log.warn(warn.toString(), e);
                return false;
            } catch (ClassNotFoundException e) {
                StringBuffer warn = new StringBuffer("Cannot find extension class [");
                warn.append(extensionClass).append("] - skipping import ");
                warn.append("path [").append(record.getPath()).append("] value [").append(record.getValue()).append("]");
                log.warn(warn.toString(), e);
                return false;
            }
        } else {
            // we have an existing extension, we need to map the properties.
            record.setExistingContent(true);
        }

        extProperty = extProperty.substring(CONTENT_PROPERTY_DELIM.length());

        log.debug("Populating extension class property " + extProperty);
        if (setBeanProperty(extContent.getExtension(), extProperty, record)) {
            record.setContent(extContent);
            return true;
        }
        return false;
    }

    /**
     * Check that the record describes a valid extension property.
     *
     * @param record the status record containing the extension object
     * @return true if the content has an extension value
     */
    private boolean isValidExtention(final ImportStatusRecord record) {
        String extensionClass = record.getMatchedContentDefinition().getExtensionClassName();

        if (StringUtils.isBlank(extensionClass)) {
            StringBuffer warn = new StringBuffer("No extension class value found - skipping import ");
            warn.append("path [").append(record.getPath()).append("] value [").append(record.getValue()).append("]");
            log.warn(warn.toString());
            return false;
        }

        // An extension needs at least one more segment to name the property.
        if (record.getStack().isEmpty()) {
            StringBuffer warn = new StringBuffer("Cannot get property name for extension class [ ");
            warn.append(extensionClass).append("] path must have one more segment!");
            warn.append(" Skipping import path [").append(record.getPath()).append("] value [");
            warn.append(record.getValue()).append("]");
            log.warn(warn.toString());
            return false;
        }

        // Once a "$" property segment appears, it must be the last one on the stack.
        if (record.getStack().peekFirst().startsWith(CONTENT_PROPERTY_DELIM) && record.getStack().size() > 1) {
            StringBuffer warn = new StringBuffer("Invalid extension class [").append(extensionClass);
            warn.append("] path cannot have additional segments after property defined!");
            warn.append(" Skipping import path [").append(record.getPath()).append("] value [");
            warn.append(record.getValue()).append("]");
            log.warn(warn.toString());
            return false;
        }

        return true;
    }

    /**
     * Set the record value on the named bean property.
     *
     * @param obj the bean to populate
     * @param propertyName name of property that must be accessed
     * @param record the content record for an error logging
     * @return false if an error prevents
     */
    private boolean setBeanProperty(final Object obj, final String propertyName, final ImportStatusRecord record) {
        // BeanUtils converts the string value to the property's type. Only the two checked
        // reflection failures become false; other exceptions propagate.
        try {
            BeanUtils.setProperty(
                    obj,
                    propertyName,
                    record.getValue());
            return true;
        } catch (IllegalAccessException e) {
            StringBuffer error = new StringBuffer("Cannot set property [").append(propertyName);
            error.append("] skipping import path [").append(record.getPath()).append("] value [").append(record.getValue()).append("]");
            log.error(error.toString(), e);
            return false;
        } catch (InvocationTargetException e) {
            StringBuffer error = new StringBuffer("Cannot set property [").append(propertyName);
            error.append("] skipping import path [").append(record.getPath()).append("] value [").append(record.getValue()).append("]");
            log.error(error.toString(), e);
            return false;
        }
    }

    /**
     * Obtain the ContentReader used for the import.
     * <p/>
     * Each BaseContentImport sub-type must implement this
     * method to return the appropriate ContentReader for
     * the MP stream.
     *
     * @param bufReader BufferedReader of the MP input
     * @return valorized ContentReader
     * @throws IOException on error
     */
    protected abstract ContentReader getContentReader(BufferedReader bufReader) throws IOException;

    /**
     * Validates generickly the MP input before attempting the initation
     * of importation processing.
     *
     * @param env    view environment
     * @param stream input stream
     * @return boolean flag
     * @throws ContentImporterException on error
     * @throws IOException              on error
     */
    protected boolean validate(Environment env, InputStream stream)
            throws ContentImporterException, IOException {

        // Subclasses may widen this check; the base version only rejects nulls and otherwise
        // returns true.
        if (env == null) {
            throw new ContentImporterException("content import failed - environment is null");
        }

        if (stream == null) {
            throw new ContentImporterException("content import failed - stream is null");
        }

        return true;
    }

    /**
     * Get the property resolvers map that can be applied during import.
     *
     * @return a map of the resolvers and their keys they resolve to
     */
    protected Map<String, Resolver> getPropertyResolvers() {
        return contentResolvers.get(Resolver.ResolverType.PROPERTY);
    }

    /**
     * Get the value resolvers map that can be applied during import.
     *
     * @return a map of the resolvers and their keys they resolve to
     */
    protected Map<String, Resolver> getValueResolvers() {
        return contentResolvers.get(Resolver.ResolverType.VALUE);
    }

    /**
     * Get the path resolvers that can be applied during import.
     *
     * @return a map of the resolvers and their keys they resolve to
     */
    protected Map<String, Resolver> getPathResolvers() {
        return contentResolvers.get(Resolver.ResolverType.PATH);
    }

    /**
     * Get the default implementations of the property resolvers.
     *
     * @return list of default property resolvers
     */
    protected Map<String, Resolver> getDefaultPropertyResolvers() {
        Map<String, Resolver> defaultMap = new HashMap<>();
        Resolver resolver = new ScoreResolver();
        defaultMap.put(resolver.getName(), resolver);

        return defaultMap;
    }

    /**
     * Get the default implementations of the value resolvers.
     *
     * @return list of default value resolvers
     */
    protected Map<String, Resolver> getDefaultValueResolvers() {

        Map<String, Resolver> defaultMap = new HashMap<>();
        Resolver resolver = new CountryResolver();
        defaultMap.put(resolver.getName(), resolver);

        return defaultMap;
    }
}
