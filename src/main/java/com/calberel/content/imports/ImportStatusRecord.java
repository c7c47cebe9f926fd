/*
 * Holds the working state for importing one ContentRecord: the record, its path split into a deque
 * of segments, a dot-joined content path built one segment at a time, the matched content and
 * relationship definitions, the properties, and the content, relationship, source and subject
 * produced. Callers fill it step by step through the setters and read it back through the getters,
 * some of which are package-private. When a root relationship definition is given, matching starts
 * from that definition's B-side content definition and properties.
 */
package com.calberel.content.imports;

import com.calberel.content.Content;
import com.calberel.content.ContentDefinition;
import com.calberel.content.ContentSource;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipType;
import com.calberel.content.imports.resolvers.RelationshipResolver;
import com.calberel.content.imports.utils.ImportUtils;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Bean to keep track of the status of importing a record.
 */
class ImportStatusRecord {

    ContentRecord record;
    /**
     * Built by its own call to ImportUtils.getPathSegments rather than taken from
     * record.getSegments().
     */
    Deque<String> stack;
    /**
     * Dot-joined segments passed to addToContentPath, e.g. 'a' then 'b' gives 'a.b'.
     */
    StringBuffer contentPath = new StringBuffer();
    Content newContent;
    Relationship newRelationship;

    // properties
    ContentDefinition matchedContentDefinition;
    RelationshipDefinition rootBRelDef;
    RelationshipDefinition relDef;
    ContentSource contentSource = null;
    /**
     * Empty by default, and replaced either in the constructor by the root relationship's
     * properties or by setProperties.
     */
    Properties contentProperties = new Properties();
    /**
     * Holds no duplicates, because addExistingAssociation only adds an association that is not
     * already present.
     */
    List<Relationship> existingAssociations = new ArrayList<Relationship>();
    /**
     * Takes every association passed to addExistingAssociation, duplicates included, so
     * isNewExistingAssociations shows whether any were added through this record.
     */
    List<Relationship> newExistingAssociations = new ArrayList<Relationship>();
    boolean existingContent = false;
    boolean existingRelationship = false;
    boolean rootChild = false;
    /**
     * An empty string means no gender, which hasGender treats as absent.
     */
    String gender = "";
    private Content subject;

    ImportStatusRecord(ContentRecord record, Content rootContent, RelationshipDefinition rootBRelDef) {
        this.record = record;
        this.stack = ImportUtils.getPathSegments(record.getPath());
        // Without a root definition, matchedContentDefinition stays null and the properties stay
        // empty, so matchedSegment returns false until a definition is set.
        if (rootBRelDef != null) {
            this.rootBRelDef = rootBRelDef;
            this.matchedContentDefinition = rootBRelDef.getContentDefinitionB();
            // When rootBRelDef is given, rootContent must not be null, because its definition's
            // properties are read here.
            contentProperties = rootBRelDef.getProperties(rootContent.getDefinition().getProperties());
        }
    }

    public boolean isAssociation() {
        // Returns false rather than throwing when no relationship definition is set.
        return this.relDef != null && relDef.getRelationshipType().equals(RelationshipType.ASSOCIATION);
    }

    public void addToContentPath(String segment) {
        // The dot goes in only once the path is non-blank, so the first segment gets no leading
        // separator.
        if (!StringUtils.isBlank(contentPath.toString())) {
            contentPath.append(".");
        }
        contentPath.append(segment);
    }

    public String getContentSource() {
       return record.getContentSource();
    }

    public String getValue() {
        return record.getValue();
    }

    public String getPath() {
        return record.getPath();
    }

    public String getCitation() {
        return record.getCitation();
    }

    public String getRelationshipType() {
        return record.getRelationshipType();
    }

    public boolean matchedSegment(String segment) {
        // Compares the segment with the matched definition's var name, case-sensitively; with no
        // definition set, no segment matches.
        return (matchedContentDefinition != null && matchedContentDefinition.getVarName().equals(segment));
    }

    public boolean isExtentionContentType() {
        // Unlike matchedSegment, this assumes a definition is set and throws NullPointerException
        // when there is none.
        return matchedContentDefinition.isExtension();
    }

    public void setProperties(Properties properties) {
        this.contentProperties = properties;
    }

    public void setExistingContent(boolean existingContent) {
        this.existingContent = existingContent;
    }

    public void setExistingRelationship(boolean existingRelationship) {
        this.existingRelationship = existingRelationship;
    }

    public ContentRecord getRecord() {
        return record;
    }

    Deque<String> getStack() {
        return stack;
    }

    StringBuffer getContentPath() {
        return contentPath;
    }

    ContentDefinition getMatchedContentDefinition() {
        return matchedContentDefinition;
    }

    public void setMatchedContentDefinition(ContentDefinition contentDef) {
        this.matchedContentDefinition = contentDef;
    }

    RelationshipDefinition getRootBRelDef() {
        return rootBRelDef;
    }

    Properties getContentProperties() {
        return contentProperties;
    }

    boolean isExistingContent() {
        return existingContent;
    }

    boolean isExistingRelationship() {
        return existingRelationship;
    }

    public void setContent(Content content) {
        this.newContent = content;
    }
    
    public Content getContent() {
        return newContent;
    }

    public void setRelationship(Relationship newRelationship) {
        this.newRelationship = newRelationship;
    }
    
    public Relationship getRelationship() {
        return newRelationship;
    }

    public void setDirectChildOfRoot(boolean rootChild) {
        this.rootChild = rootChild;
    }

    public boolean isDirectChildOfRoot() {
        return rootChild;
    }

    public void setRelationshipDef(RelationshipDefinition relDef) {
        this.relDef = relDef;
    }

    public RelationshipDefinition getRelationshipDef() {
        return relDef;
    }

    public void setContentSource(ContentSource contentSource) {
        this.contentSource = contentSource;
    }

    public ContentSource getContentSourceObj() {
        return contentSource;
    }

    public void addExistingAssociation(Relationship association) {
        // contains relies on Relationship.equals; a repeat is skipped here but is still appended
        // to newExistingAssociations below.
        if (!this.existingAssociations.contains(association)) {
            this.existingAssociations.add(association);
        }
        newExistingAssociations.add(association);
    }

    public List<Relationship> getExistingAssociations() {
        return existingAssociations;
    }

    public List<Relationship> getNewExistingAssociations() {
        return newExistingAssociations;
    }

    public void setExistingAssociations(List<Relationship> existingAssociations) {
        // A null list is ignored and the current list is kept, so isExistingAssociations never
        // meets a null list.
        if (existingAssociations != null) {
            this.existingAssociations = existingAssociations;
        }
    }

    public boolean isExistingAssociations() {
        return !existingAssociations.isEmpty();
    }

    public boolean isNewExistingAssociations() {
        return !newExistingAssociations.isEmpty();
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setSubject(Content subject) {
        this.subject = subject;
    }

    public Content getSubject() {
        return subject;
    }

    public boolean isMainSubject(){
        // True when the matched definition has at least one B-side relationship definition under
        // RelationshipResolver.DEFAULT, and false when nothing is matched.
        return this.matchedContentDefinition != null && this.matchedContentDefinition.getBRelationshipDefinitionsByVarPlural(RelationshipResolver.DEFAULT).size() > 0;
    }

    public boolean hasGender(){
        return !StringUtils.isBlank(this.getGender());
    }

}
