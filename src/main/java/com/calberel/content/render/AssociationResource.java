/*
 * Applies a standard form post to the one relationship held by the submission wrapper. It changes
 * the status and the relationship kind when the form carries those fields, and reports whether the
 * update counts as valid.
 */
package com.calberel.content.render;

import com.calberel.content.Relationship;
import com.calberel.content.RelationshipKind;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.Request;
import org.restlet.data.Response;

@Name("associationResource")
@Scope(ScopeType.EVENT)
public class AssociationResource extends SingleResource {

    private static final Logger log = Logger.getLogger(AssociationResource.class);

    // Construction

    public AssociationResource() {
        super();
    }

    public AssociationResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    // Standard form

    protected boolean handleStandardForm() {

        Form form = getForm();
        // Stays false when neither field is present, so an empty form reports no valid update.
        boolean valid = false;

        // update relationship
        Relationship relationship = submissionWrapper.getRelationship();

        // status
        if (form.getFirstValue("status") != null) {
            relationship.setStatus(form.getFirstValue("status"));
            valid = true;
        }

        // relationship kind
        if (form.getFirstValue("relationshipKind") != null) {
            // The kind name is resolved against the browser's relationship definition and
            // properties, together with both contents of the relationship; null means the name did
            // not resolve.
            RelationshipKind relationshipKind = contentHelper.resolveRelationshipKind(contentBrowser.getRelationshipDefinition(), contentBrowser.getPropertiesHolder(), relationship.getContentA(), relationship.getContentB(), form.getFirstValue("relationshipKind"));
            if (relationshipKind != null) {
                relationship.setRelationshipKind(relationshipKind);
                valid = true;
            } else {
                log.warn("Unable to resolve relationship kind '" + form.getFirstValue("relationshipKind") + "'");
                // A failed lookup makes the whole result false, even though the status above may
                // already have been set on the relationship.
                valid = false;
            }
        }

        return valid;
    }
}
