/*
 * Serves one relationship definition of a content definition to admin clients. init hands both
 * uids from the URL to the injected ContentDefinitionAdmin, which resolves the objects that
 * isValid, the renderings and the handlers share within this event-scoped request. GET shows the
 * definition, adding the relationship type choices and its kinds for the template. PUT updates
 * whichever fields the form carries, and DELETE unlinks the definition from both content
 * definitions it joins and removes it. Each handler first checks the matching right from
 * getRelationshipDefinitionActions.
 */
package com.calberel.content.admin;

import com.calberel.content.ContentDefinition;
import com.calberel.content.DefinitionService;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipType;
import com.calberel.utils.BaseResource;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Name("relationshipDefinitionResource")
@Scope(ScopeType.EVENT)
public class RelationshipDefinitionResource extends BaseResource {

	private final static Logger log = Logger.getLogger(RelationshipDefinitionResource.class);

	@In(create = true)
	private DefinitionService definitionService;
	@In(create = true)
	private ContentDefinitionAdmin contentDefinitionAdmin;

	public RelationshipDefinitionResource() {
		super();
	}

	public RelationshipDefinitionResource(Context context, Request request, Response response) {
		super(context, request, response);
	}

	@Override
	public void init(Context context, Request request, Response response) {
		super.init(context, request, response);
		// Both attributes are required, because toString on a missing one throws before
		// validation.
		contentDefinitionAdmin.setRelationshipDefinitionUid(request.getAttributes().get("relationshipDefinitionUid").toString());
		contentDefinitionAdmin.setContentDefinitionUid(request.getAttributes().get("contentDefinitionUid").toString());
	}

	@Override
	public boolean isValid() {
		// The short-circuit keeps the later dereferences in getTemplateValues and the JSON and XML
		// output from running on a null definition.
		return super.isValid() && contentDefinitionAdmin.getContentDefinition() != null && contentDefinitionAdmin.getRelationshipDefinition() != null;
	}

	public String getTemplatePath() {
		return "relationshipDefinition.ftl";
	}

	@Override
	public Map<String, Object> getTemplateValues() {
		Map<String, Object> values = super.getTemplateValues();
		values.put("relationshipDefinition", contentDefinitionAdmin.getRelationshipDefinition());
		values.put("relationshipTypes", RelationshipType.getRelationshipTypeChoices());
		values.put("contentDefinition", contentDefinitionAdmin.getContentDefinition());
		values.put("contentDefinitionAdmin", contentDefinitionAdmin);
		// The kinds are copied into a list for the template. relationshipTypeName calls getName on
		// the type directly, so it relies on the definition having a type.
		values.put("relationshipKinds", new ArrayList<>(contentDefinitionAdmin.getRelationshipDefinition().getRelationshipKinds()));
		values.put("relationshipTypeName", contentDefinitionAdmin.getRelationshipDefinition().getRelationshipType().getName());
		return values;
	}

	public JSONObject getJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("relationshipDefinition", contentDefinitionAdmin.getRelationshipDefinition().getJSONObject());
		return obj;
	}

	public Element getElement(Document document) {
		Element element = document.createElement("RelationshipDefinitionResource");
		element.appendChild(contentDefinitionAdmin.getRelationshipDefinition().getElement(document));
		return element;
	}

	@Override
	public void handleGet() {
		log.debug("handleGet");
		if (contentDefinitionAdmin.getRelationshipDefinitionActions().isAllowView()) {
			super.handleGet();
		} else {
			notAuthorized();
		}
	}

	public boolean allowPut() {
		return true;
	}

	// The client wishes to replace the representation of a resource
	public void storeRepresentation(Representation entity) {
		log.debug("storeRepresentation");
		if (contentDefinitionAdmin.getRelationshipDefinitionActions().isAllowModify()) {
			RelationshipDefinition rd = contentDefinitionAdmin.getRelationshipDefinition();
			Form form = getForm();
			// Only the fields present in the form change, and they are applied in the order
			// written here.
			if (form.getNames().contains("name")) {
				rd.setName(form.getFirstValue("name"));
			}
			if (form.getNames().contains("plural")) {
				rd.setPlural(form.getFirstValue("plural"));
			}
			if (form.getNames().contains("relationshipType")) {
				// The type comes from the form string through RelationshipType.valueOf; an unknown
				// name is a bad request, as in POST.
				try {
					rd.setRelationshipType(RelationshipType.valueOf(form.getFirstValue("relationshipType")));
				} catch (IllegalArgumentException e) {
					// An unknown type returns here after name and plural may already have been
					// changed on the object. The fields that follow, pathRequired through
					// opinionChoices, are not applied.
					badRequest();
					return;
				}
			}
			if (form.getNames().contains("pathRequired")) {
				// pathRequired and the rating and opinion fields are passed to their setters as
				// the raw form strings.
				rd.setPathRequired(form.getFirstValue("pathRequired"));
			}
			if (form.getNames().contains("ratingType")) {
				rd.setRatingType(form.getFirstValue("ratingType"));
			}
			if (form.getNames().contains("opinionType")) {
				rd.setOpinionType(form.getFirstValue("opinionType"));
			}
			if (form.getNames().contains("opinionLabel")) {
				rd.setOpinionLabel(form.getFirstValue("opinionLabel"));
			}
			if (form.getNames().contains("opinionChoices")) {
				rd.setOpinionChoices(form.getFirstValue("opinionChoices"));
			}
			success();
		} else {
			notAuthorized();
		}
	}

	public boolean allowDelete() {
		return true;
	}

	public void removeRepresentations() {
		log.debug("removeRepresentations");
		if (contentDefinitionAdmin.getRelationshipDefinitionActions().isAllowDelete()) {
			// remove it from the content definition
			ContentDefinition cd = contentDefinitionAdmin.getContentDefinition();
			// The definition sits on the B side of its content definition A and on the A side of
			// its content definition B, and is removed from both.
			contentDefinitionAdmin.getRelationshipDefinition().getContentDefinitionA().getBRelationshipDefinitions().remove(contentDefinitionAdmin.getRelationshipDefinition());
			contentDefinitionAdmin.getRelationshipDefinition().getContentDefinitionB().getARelationshipDefinitions().remove(contentDefinitionAdmin.getRelationshipDefinition());
			// After both collections are edited, the content definition from the URL is saved, and
			// then the relationship definition itself is removed.
			definitionService.save(cd);
			definitionService.remove(contentDefinitionAdmin.getRelationshipDefinition());
			success();
		} else {
			notAuthorized();
		}
	}
}
