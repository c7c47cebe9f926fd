/*
 * Produces the set of URI-pattern-to-Seam-component targets for routing REST requests, derived
 * from the environment's root content definition. getTargets adds a fixed directory target and the
 * root's single resource, then walks each composite B relationship recursively with addTargets,
 * which nests collection, single-item, association and extra per-item URIs under the parent's
 * pattern. Properties are layered as the walk descends, so each level's fallback resource names
 * can be overridden by its definitions. Component names are chosen by trying var-name-based Seam
 * components first and falling back to configured or default names. The environment must be set
 * before getTargets is called, since it selects the root definition.
 */
package com.calberel.content;

import com.calberel.kiwi.Environment;
import com.calberel.kiwi.Target;
import com.calberel.kiwi.TargetBuilder;
import com.calberel.kiwi.TargetType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.restlet.resource.Resource;

@Name("contentTargetBuilder")
@Scope(ScopeType.EVENT)
public class ContentTargetBuilder implements TargetBuilder {

    private static final Logger log = Logger.getLogger(ContentTargetBuilder.class);

    /**
     * Extra sub-paths added under each single-item URI, mapping path segment to component name;
     * filled lazily by getOtherTargets.
     */
    private Map<String, String> otherTargets = new HashMap<String, String>();

    @In(create = true)
    protected DefinitionService definitionService;

    private Environment environment;

    /**
     * Trace with one composite root relationship whose B side has varPlural "products" and varName
     * "product": targets become "/directory/{varPlural}", "" for the root, "/products",
     * "/products/{product}" and "/products/{product}/reports", "/opinions" and "/properties". With
     * no root definition only the directory target is returned.
     */
    public Set<Target> getTargets() {
        Properties propertiesA = new Properties();

        Set<Target> targets = new HashSet<Target>();

        // static directory target
        addContentTarget(targets, TargetType.SEAM_COMPONENT_RESOURCE, "directoryResource", "/directory/{varPlural}", false);

        // targets derived from the root content definition
        ContentDefinition rootContentDefinition = definitionService.getRootContentDefinition(environment);
        // Without a root definition for the environment, only the directory target is returned.
        if (rootContentDefinition != null) {
            propertiesA = rootContentDefinition.getProperties(propertiesA);
            addContentTarget(targets, TargetType.SEAM_COMPONENT_RESOURCE, "singleResource", "", false);
            for (RelationshipDefinition rd : rootContentDefinition.getBRelationshipDefinitions()) {
                Properties propertiesB = rootContentDefinition.getProperties(propertiesA);
                // Only composite relationships create nested URI levels; others add no targets
                // here.
                if (rd.isCompositeType()) {
                    addTargets(targets, "", rd, propertiesB);
                }
            }
        }

        return targets;
    }

    /**
     * Recursion follows the nesting of composite definitions, each level appending to
     * parentUriPattern; a child "parts" of "/products/{product}" yields
     * "/products/{product}/parts".
     */
    protected void addTargets(Set<Target> targets, String parentUriPattern, RelationshipDefinition relationshipDefinition, Properties propertiesA) {
        RelationshipDefinitionSide side = relationshipDefinition.getSideB();
        // The relationship's properties are layered over the parent's, so names looked up below
        // see this level's overrides.
        propertiesA = relationshipDefinition.getProperties(propertiesA);
        String uriPattern = parentUriPattern + "/" + side.getVarPlural();
        addContentsTarget(targets, TargetType.SEAM_COMPONENT_RESOURCE, getCollectionResourceName(side, propertiesA), uriPattern);

        // single relationships use a fixed "instance" path instead of a variable
        if (relationshipDefinition.isSingle()) {
            uriPattern = parentUriPattern + "/" + side.getVarPlural() + "/instance";
        } else {
            uriPattern = parentUriPattern + "/" + side.getVarPlural() + "/{" + side.getVarName() + "}";
        }
        // Single-item targets also receive the extra sub-path targets; collection targets do not.
        addContentTarget(targets, TargetType.SEAM_COMPONENT_RESOURCE, getSingleResourceName(side, propertiesA), uriPattern, true);

        // Association sides of the B content definition get their own targets under the
        // single-item URI, but only when their relationship definition is marked as an
        // association.
        for (RelationshipDefinitionSide rds : side.getContentDefinition().getAssociationRelationshipDefinitionSides()) {
            if (rds.getRelationshipDefinition().isAssociation()) {
                addAssociationTargets(targets, uriPattern, rds, propertiesA);
            }
        }

        for (RelationshipDefinition rd : side.getContentDefinition().getBRelationshipDefinitions()) {
            if (rd.isCompositeType()) {
                addTargets(targets, uriPattern, rd, propertiesA);
            }
        }
    }

    private void addAssociationTargets(Set<Target> targets, String parentUriPattern, RelationshipDefinitionSide rds, Properties parentProperties) {
        Properties properties = rds.getRelationshipDefinition().getProperties(parentProperties);
        String uriPattern = parentUriPattern + "/" + rds.getVarPlural();
        addContentsTarget(targets, TargetType.SEAM_COMPONENT_RESOURCE, getAssociationsResourceName(rds, properties), uriPattern);
        uriPattern = parentUriPattern + "/" + rds.getVarPlural() + "/{" + rds.getVarName() + "}";
        addContentTarget(targets, TargetType.SEAM_COMPONENT_RESOURCE, getAssociationResourceName(rds, properties), uriPattern, true);
    }

    /**
     * Resolution order: "<sideVarName>Resource", then "<contentDefVarName>Resource", each only if
     * such a Seam Resource component exists, then the "singleResource" property, which defaults to
     * "singleResource". A side var name "product" with a "productResource" component resolves to
     * that name.
     */
    protected String getSingleResourceName(RelationshipDefinitionSide side, Properties properties) {
        String name = side.getVarName() + "Resource";
        if (isComponentNameValid(name)) {
            return name;
        }
        name = side.getContentDefinition().getVarName() + "Resource";
        if (isComponentNameValid(name)) {
            return name;
        }
        return properties.getProperty("singleResource", "singleResource");
    }

    /**
     * Same order as getSingleResourceName on plural names; the last fallback differs for subject
     * content definitions, which use the "subjectsResource" property.
     */
    protected String getCollectionResourceName(RelationshipDefinitionSide side, Properties properties) {
        String name = side.getVarPlural() + "Resource";
        if (isComponentNameValid(name)) {
            return name;
        }
        name = side.getContentDefinition().getVarPlural() + "Resource";
        if (isComponentNameValid(name)) {
            return name;
        }
        if (side.getContentDefinition().isSubject()) {
            return properties.getProperty("subjectsResource", "subjectsResource");
        } else {
            return properties.getProperty("collectionResource", "collectionResource");
        }
    }

    /**
     * Same lookup order as the single-item resource name, with an "AssociationResource" suffix and
     * the "associationResource" fallback.
     */
    protected String getAssociationResourceName(RelationshipDefinitionSide side, Properties properties) {
        String name = side.getVarName() + "AssociationResource";
        if (isComponentNameValid(name)) {
            return name;
        }
        name = side.getContentDefinition().getVarName() + "AssociationResource";
        if (isComponentNameValid(name)) {
            return name;
        }
        return properties.getProperty("associationResource", "associationResource");
    }

    /**
     * Same lookup order on plural names with an "AssociationsResource" suffix and the
     * "associationsResource" fallback.
     */
    protected String getAssociationsResourceName(RelationshipDefinitionSide side, Properties properties) {
        String name = side.getVarPlural() + "AssociationsResource";
        if (isComponentNameValid(name)) {
            return name;
        }
        name = side.getContentDefinition().getVarPlural() + "AssociationsResource";
        if (isComponentNameValid(name)) {
            return name;
        }
        return properties.getProperty("associationsResource", "associationsResource");
    }

    /**
     * A name counts only if Seam knows a component by that name and its bean class is a Restlet
     * Resource, so a component of another type falls through to the next candidate.
     */
    private boolean isComponentNameValid(String name) {
        Component component = Component.forName(name);
        return component != null && Resource.class.isAssignableFrom(component.getBeanClass());
    }
    private void addContentTarget(Set<Target> targets, TargetType type, String tResource, String uri, boolean addOthers) {
        addTarget(targets, type, tResource, uri);
        if (addOthers) {
            addOtherContentTargets(targets, type, uri);
        }
    }

    private void addContentsTarget(Set<Target> targets, TargetType type, String tResource, String uri) {
        addTarget(targets, type, tResource, uri);
    }

    private void addTarget(Set<Target> targets, TargetType type, String resource, String uri) {
        Target target = new Target();
        target.setType(type);
        target.setTarget(resource);
        target.setUriPattern(uri);
        targets.add(target);
        log.debug("added: " + uri + " -> " + resource);
    }

    /**
     * Each extra key becomes a sub-path of the given URI; "/products/{product}" plus key "reports"
     * maps "/products/{product}/reports" to "reportsResource".
     */
    private void addOtherContentTargets(Set<Target> targets, TargetType type, String uri) {
        for (String key : getOtherTargets().keySet()) {
            String resource = getOtherTargets().get(key);
            Target target = new Target();
            target.setType(type);
            target.setTarget(resource);
            target.setUriPattern(uri + "/" + key);
            targets.add(target);
            log.debug("added: " + target.getUriPattern() + " -> " + resource);
        }
    }

    /**
     * The map is filled on first use and reused for later calls on this instance; entry order
     * follows the HashMap and is not fixed.
     */
    private Map<String, String> getOtherTargets() {
        if (otherTargets.isEmpty()) {
            otherTargets.put("reports", "reportsResource");
            otherTargets.put("opinions", "opinionsResource");
            otherTargets.put("properties", "propertiesResource");
        }

        return otherTargets;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * A null argument is ignored, so an environment once set cannot be cleared through this
     * setter.
     */
    public void setEnvironment(Environment environment) {
        if (environment != null) {
            this.environment = environment;
        }
    }
}
