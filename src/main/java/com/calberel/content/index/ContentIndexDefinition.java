/*
 * Copies the metadata of one relationship definition side into a standalone record owned by a
 * ContentIndex: ids, content type, converter class name, lookup settings, resolved names and
 * variable names. ContentIndex keys these records by variable name and builds them on demand
 * through the two-argument constructor. Equality, hashing and ordering all use the relationship
 * definition UID ignoring case. getConverter turns the stored class name into a converter object
 * each time it is called.
 */
package com.calberel.content.index;

import com.calberel.content.ContentType;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipDefinitionSide;
import com.calberel.content.util.ContentConverter;
import com.calberel.content.util.DefaultContentConverter;
import com.calberel.utils.domain.APIObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContentIndexDefinition implements APIObject {

    private static final Logger log = Logger.getLogger(ContentIndexDefinition.class);

    private ContentIndex index;

    private Long relationshipDefinitionId;
    private String relationshipDefinitionUid;
    private Long contentDefinitionId;
    private String contentDefinitionUid;
    private ContentType contentType;
    private String converterClassName;
    private String lookup;
    private ContentType lookupKeyType;
    private String name;
    private Object plural;
    private String varName;
    private Object varPlural;

    public ContentIndexDefinition() {
        super();
    }

    /**
     * Values are read here once, and the record holds the results rather than the side itself; the
     * index reference is what ties it to its owner.
     */
    public ContentIndexDefinition(ContentIndex index, RelationshipDefinitionSide relationshipDefinitionSide) {
        this();

        RelationshipDefinition relationshipDefinition = relationshipDefinitionSide.getRelationshipDefinition();

        this.index = index;

        this.relationshipDefinitionId = relationshipDefinition.getId();
        this.relationshipDefinitionUid = relationshipDefinition.getUid();
        this.contentDefinitionId = relationshipDefinitionSide.getContentDefinition().getId();
        this.contentDefinitionUid = relationshipDefinitionSide.getContentDefinition().getUid();
        this.contentType = relationshipDefinitionSide.getContentDefinition().getContentType();
        this.converterClassName = relationshipDefinitionSide.getContentDefinition().getConverterClassName();
        this.lookup = relationshipDefinitionSide.getContentDefinition().getLookup();
        this.lookupKeyType = relationshipDefinitionSide.getContentDefinition().getLookupKeyType();
        this.name = relationshipDefinitionSide.getResolvedName();
        this.plural = relationshipDefinitionSide.getResolvedPlural();
        this.varName = relationshipDefinitionSide.getVarName();
        this.varPlural = relationshipDefinitionSide.getVarPlural();
    }

    /**
     * Definitions for different sides of the same relationship definition compare equal, since
     * only the relationship definition UID is checked.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContentIndexDefinition)) return false;

        final ContentIndexDefinition definition = (ContentIndexDefinition) o;

        return relationshipDefinitionUid.equalsIgnoreCase(definition.getRelationshipDefinitionUid());
    }

    /**
     * Orders by relationship definition UID ignoring case, returning 0 exactly when equals holds.
     * A non-definition argument raises ClassCastException from the cast.
     */
    public int compareTo(Object o) throws ClassCastException {
        if (this == o) {
            return 0;
        } else {
            if (this.equals(o)) {
                return 0;
            } else {
                ContentIndexDefinition definition = (ContentIndexDefinition) o;
                return relationshipDefinitionUid.compareToIgnoreCase(definition.getRelationshipDefinitionUid());
            }
        }
    }

    /**
     * Upper-casing matches the case-blind equals, so equal definitions share a hash.
     */
    public int hashCode() {
        return relationshipDefinitionUid.toUpperCase().hashCode();
    }

    /**
     * A new converter is made on every call by loading the named class by reflection and invoking
     * its no-argument constructor. A blank name, a missing class, or a class that can't be
     * accessed or instantiated falls back to DefaultContentConverter, with the failure logged as a
     * warning. Only these three reflection failures are caught; a loaded class that isn't a
     * ContentConverter fails at the cast.
     */
    public ContentConverter getConverter() {
        ContentConverter converter = null;
        if (!StringUtils.isBlank(converterClassName)) {
            try {
                converter = (ContentConverter) Class.forName(converterClassName).newInstance();
            } catch (InstantiationException e) {
                log.warn("Unable to instantiate content converter " + converterClassName, e);
            } catch (IllegalAccessException e) {
                log.warn("Unable to access content converter " + converterClassName, e);
            } catch (ClassNotFoundException e) {
                log.warn("Unable to find content converter " + converterClassName, e);
            }
        }
        if (converter == null) {
            converter = new DefaultContentConverter();
        }
        return converter;
    }

    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * The detailed flag does not change the output. Ids, converter class and lookup settings are
     * left out of the JSON.
     */
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("relationshipDefinitionUid", getRelationshipDefinitionUid());
        obj.put("contentDefinitionUid", getContentDefinitionUid());
        obj.put("contentType", getContentType());
        obj.put("name", getName());
        obj.put("plural", getPlural());
        obj.put("varName", getVarName());
        obj.put("varPlural", getVarPlural());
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

    public ContentIndex getIndex() {
        return index;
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

    public ContentType getContentType() {
        return contentType;
    }

    public String getLookup() {
        return lookup;
    }

    public ContentType getLookupKeyType() {
        return lookupKeyType;
    }

    public String getName() {
        return name;
    }

    public Object getPlural() {
        return plural;
    }

    public String getVarName() {
        return varName;
    }

    public Object getVarPlural() {
        return varPlural;
    }
}
