/*
 * Builds new content and relationship objects and answers lookups on existing relationships, all
 * driven by the content definitions' B-side relationship definitions looked up by var name. The
 * creation methods chain: by-var-name creation finds the definition, creates the B content with
 * the given value, then builds the relationship from content to that new content. Kind resolution
 * depends on getCategory, which reads a content's "gender" relationship through ContentService to
 * give the category used on each side.
 */
package com.calberel.content;

import com.calberel.content.util.PropertiesHolder;
import com.calberel.utils.Norm;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.json.JSONArray;
import org.json.JSONException;

@Name("contentHelper")
@Scope(ScopeType.EVENT)
public class ContentHelper {

    /**
     * Seam injects this per event and creates the component if it does not exist yet.
     */
    @In(create = true)
    protected ContentService contentService;

    @In(create = true)
    protected ContentSourceService contentSourceService;

    @In(create = true)
    protected DefinitionService definitionService;

    /**
     * Builds the content through the one-argument overload, so its value starts as the empty
     * string and is then replaced by the given value.
     */
    public Content getNewContent(ContentDefinition contentDefinition, Object value) {
        Content content = getNewContent(contentDefinition);
        content.setValue(value);
        return content;
    }

    public Content getNewContent(ContentDefinition contentDefinition) {
        return new Content(contentDefinition, "");
    }

    /**
     * Delegates with a null relationship kind.
     */
    public Relationship getNewRelationship(
            RelationshipDefinition relationshipDef,
            Content contentA,
            Content contentB,
            ContentSource contentSource) {
        return getNewRelationship(relationshipDef, null, contentA, contentB, contentSource);
    }

    public Relationship getNewRelationship(
            RelationshipDefinition relationshipDef,
            RelationshipKind relationshipKind,
            Content contentA,
            Content contentB,
            ContentSource contentSource) {
        // When the definition requires a path, the path is derived from contentB's value string
        // through Norm.alnum, so contentB must then have a non-null value; otherwise the path is
        // null.
        return new Relationship(
                relationshipDef,
                relationshipKind,
                contentA,
                contentB,
                null,
                contentSource,
                relationshipDef.isPathRequired() ? Norm.alnum(contentB.getValue().toString(), true, false, false) : null,
                null);
    }

    public Relationship getNewRelationshipByVarName(Content content, String varName, Object value) {
        // The content source is looked up by a fixed name within the content's own environment.
        ContentSource contentSource = contentSourceService.getContentSourceByName(content.getEnvironment(), "Virgin Media");
        RelationshipDefinition relationshipDef = content.getDefinition().getBRelationshipDefinitionByVarName(varName);
        // A null result tells the caller that the content's definition has no B relationship with
        // this var name, and then nothing is created.
        if (relationshipDef != null) {
            ContentDefinition contentDef = relationshipDef.getContentDefinitionB();
            Content newContent = getNewContent(contentDef, value);
            return getNewRelationship(relationshipDef, content, newContent, contentSource);
        }
        return null;
    }

    /**
     * Gives one identity JSON object per kind of the definition, in the order the definition
     * returns them, and an empty array when it has none.
     */
    public JSONArray getRelationshipKindsJSON(RelationshipDefinition relationshipDefinition) throws JSONException {
        JSONArray jRelationshipKinds = new JSONArray();
        for (RelationshipKind rKind : relationshipDefinition.getRelationshipKinds()) {
            jRelationshipKinds.put(rKind.getIdentityJSONObject());
        }
        return jRelationshipKinds;
    }

    public Relationship getParentRelationship(Content contentA, Content contentB, PropertiesHolder propertiesHolder) {
        // The relationship definition is the one on contentA whose var name equals the var name of
        // contentB's definition, and the lookup then narrows by contentB's uid.
        RelationshipDefinition pRelationshipDef = contentA.getDefinition().getBRelationshipDefinitionByVarName(contentB.getDefinition().getVarName());
        return contentService.getRelationship(contentA, pRelationshipDef, contentB.getUid(), propertiesHolder);
    }

    /**
     * The category is the string value of the content at the far end of its "gender" relationship;
     * null when the definition has no such relationship or the content has none.
     */
    public String getCategory(Content content, PropertiesHolder propertiesHolder) {
        RelationshipDefinition relationshipDefinition = content.getDefinition().getBRelationshipDefinitionByVarName("gender");
        if (relationshipDefinition != null) {
            Relationship relationship = contentService.getRelationship(content, relationshipDefinition, propertiesHolder);
            if (relationship != null) {
                return relationship.getContentB().getValue().toString();
            }
        }
        return null;
    }

    public RelationshipKind resolveRelationshipKind(RelationshipDefinition relationshipDefinition, PropertiesHolder propertiesHolder, Content contentA, Content contentB, String nameB) {
        // Resolves contentB's category first, then defers to the string-category overload.
        return resolveRelationshipKind(relationshipDefinition, propertiesHolder, contentA, getCategory(contentB, propertiesHolder), nameB);
    }

    public RelationshipKind resolveRelationshipKind(RelationshipDefinition relationshipDefinition, PropertiesHolder propertiesHolder, Content contentA, String categoryB, String nameB) {
        // A blank other-side name can never match a side, so it returns null before any lookup.
        if (StringUtils.isBlank(nameB)) {
            return null;
        }
        RelationshipKind relationshipKind = null;
        String subjectCategory = getCategory(contentA, propertiesHolder);
        // Only A-side kind sides for the subject's category are candidates.
        List<RelationshipKindSide> relationshipKindSides =
                relationshipDefinition.getRelationshipKindSides(SideLabel.A, subjectCategory);
        for (RelationshipKindSide side : relationshipKindSides) {
            RelationshipKindSide otherSide = side.getOtherSide();
            // An empty category on the other side acts as a wildcard: a side named "Parent" with
            // category "" matches nameB "parent" for any categoryB, even a null one, because both
            // comparisons ignore case. A null categoryB only matches such wildcard sides, since
            // equalsIgnoreCase(null) is false. The first matching side wins.
            if ((otherSide.getCategory().isEmpty() || otherSide.getCategory().equalsIgnoreCase(categoryB)) &&
                    otherSide.getName().equalsIgnoreCase(nameB)) {
                relationshipKind = side.getRelationshipKind();
                break;
            }
        }
        return relationshipKind;
    }

}
