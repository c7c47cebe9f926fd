/*
 * Lists the relationship definitions of one content definition and creates new ones. init takes
 * the content definition uid from the URL into the injected ContentDefinitionAdmin, and isValid
 * requires it to resolve. GET output, whether template, JSON or XML, is built from that content
 * definition's B-side relationship definitions. POST reads a relationship type and a target
 * content definition from the form and saves a new definition joining the current content
 * definition to the target. It keeps the new definition in newRelationshipDefinition for the POST
 * response body.
 */
package com.calberel.content.admin;

import com.calberel.content.ContentDefinition;
import com.calberel.content.ContentType;
import com.calberel.content.DefinitionService;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipType;
import com.calberel.kiwi.Environment;
import com.calberel.utils.BaseResource;
import com.calberel.utils.Pager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Name("relationshipDefinitionsResource")
@Scope(ScopeType.EVENT)
public class RelationshipDefinitionsResource extends BaseResource {

	private final static Logger log = Logger.getLogger(RelationshipDefinitionsResource.class);

	// New Resource
	private RelationshipDefinition newRelationshipDefinition;
	@In
	private Environment environment;
	@In(create = true)
	private DefinitionService definitionService;
	@In(create = true)
	private ContentDefinitionAdmin contentDefinitionAdmin;

	public RelationshipDefinitionsResource() {
		super();
	}

	public RelationshipDefinitionsResource(Context context, Request request, Response response) {
		super(context, request, response);
	}

	@Override
	public void init(Context context, Request request, Response response) {
		super.init(context, request, response);
		// Only contentDefinitionUid is needed here, and a missing attribute throws on toString.
		contentDefinitionAdmin.setContentDefinitionUid(request.getAttributes().get("contentDefinitionUid").toString());
	}

	@Override
	public boolean isValid() {
		return super.isValid() && contentDefinitionAdmin.getContentDefinition() != null;
	}

	public String getTemplatePath() {
		return "relationshipDefinitions.ftl";
	}

	@Override
	public Map<String, Object> getTemplateValues() {
		Map<String, Object> values = super.getTemplateValues();
		Pager pager = getPager(environment.getItemsPerPage().intValue());
		// The list copies getBRelationshipDefinitions, which is the same source the JSON and XML
		// output use. The template also receives the ContentType choices.
		List<RelationshipDefinition> relDefinitions = new ArrayList<>(contentDefinitionAdmin.getContentDefinition().getBRelationshipDefinitions());
		values.put("relationshipDefinitions", relDefinitions);
		values.put("contentDefinition", contentDefinitionAdmin.getContentDefinition());
		values.put("contentDefinitionAdmin", contentDefinitionAdmin);
		values.put("pager", pager);
		values.put("contentTypes", ContentType.getChoices());
		return values;
	}

	public JSONObject getJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		// GET returns the list with the pager, POST returns the newly created definition, and
		// other methods yield an empty object.
		if (isGet()) {
			Pager pager = getPager(environment.getItemsPerPage().intValue());
			List<RelationshipDefinition> relDefinitions = new ArrayList<>(contentDefinitionAdmin.getContentDefinition().getBRelationshipDefinitions());
			JSONArray rdArr = new JSONArray();
			for (RelationshipDefinition rd : relDefinitions) {
				rdArr.put(rd.getJSONObject());
			}
			obj.put("relationshipDefinitions", rdArr);
			obj.put("pager", pager.getJSONObject());
		} else if (isPost()) {
			obj.put("relationshipDefinition", newRelationshipDefinition.getJSONObject());
		}
		return obj;
	}

	public Element getElement(Document document) {
		Element element = document.createElement("RelationshipDefinitionsResource");
		if (isGet()) {
			Pager pager = getPager(environment.getItemsPerPage().intValue());
			List<RelationshipDefinition> relDefinitions = new ArrayList<>(contentDefinitionAdmin.getContentDefinition().getBRelationshipDefinitions());
			Element relationshipDefinitionsElement = document.createElement("RelationshipDefinitions");
			for (RelationshipDefinition rd : relDefinitions) {
				relationshipDefinitionsElement.appendChild(rd.getElement(document, false));
			}
			element.appendChild(relationshipDefinitionsElement);
			element.appendChild(pager.getElement(document));
		} else if (isPost()) {
			element.appendChild(newRelationshipDefinition.getElement(document));
		}
		return element;
	}

	@Override
	public void handleGet() {
		log.debug("handleGet");
		// Listing needs the list right on relationship definitions, while creation below needs the
		// create right.
		if (contentDefinitionAdmin.getRelationshipDefinitionActions().isAllowList()) {
			super.handleGet();
		} else {
			notAuthorized();
		}
	}

	public boolean allowPost() {
		return true;
	}

	// Accept data posted as new object
	public void post(Representation entity) {
		log.debug("post");
		if (contentDefinitionAdmin.getRelationshipDefinitionActions().isAllowCreate()) {
			Form form = getForm();
			// The type is read from the "relationshipType" field. A missing or unknown name gives
			// null, which rejects the request as bad and creates nothing.
			RelationshipType rt = null;
			try {
				// Any RuntimeException from valueOf leaves rt null, so a missing or unrecognised
				// type ends in badRequest without touching the service.
				rt = RelationshipType.valueOf(form.getFirstValue("relationshipType"));
			} catch (RuntimeException e) {
				// a missing or unknown relationship type is a bad request
			}
			if (rt != null) {
				// The target content definition is looked up by the "cdto" uid within the current
				// environment; a missing or unknown uid is a bad request too.
				ContentDefinition cto = definitionService.getContentDefinitionByUid(environment, form.getFirstValue("cdto"));
				if (cto != null) {
					// The new definition takes the current content definition first, cto second
					// and the chosen type. It is saved before success is reported, so the POST
					// response shows a stored object.
					newRelationshipDefinition = new RelationshipDefinition(contentDefinitionAdmin.getContentDefinition(), cto, rt);
					definitionService.save(newRelationshipDefinition);
					success();
				} else {
					badRequest();
				}
			} else {
				badRequest();
			}
		} else {
			notAuthorized();
		}
	}

}
