/*
 * Shows a single sighting and adds the sightings nearest to it to its template data. The location
 * is taken from the content tree built for this resource: the single item of its "locations"
 * section, whose extension is cast to location content. That location is passed to the sighting
 * service along with the environment, the current content, the subject's B-side content and the
 * properties holder. Every other override here simply defers to the parent.
 */
package com.calberel.content.render;

import com.calberel.content.Content;
import com.calberel.content.LocationContent;
import com.calberel.content.SightingService;

import java.util.Map;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Name("sightingResource")
@Scope(ScopeType.EVENT)
public class SightingResource extends SingleResource {

    @In(create=true)
    protected SightingService sightingService;
	
    public SightingResource() {
        super();
    }

    public SightingResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

	@Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    @Override
    public String getTemplatePath() {
        return super.getTemplatePath();
    }

    @Override
    public Map<String, Object> getTemplateValues() {
    	Map<String, Object> values = super.getTemplateValues();
        // Only template rendering adds nearest sightings; the JSON and XML forms are the parent's
        // unchanged.
        values.put("nearestSightings", sightingService.getNearestSightings(environment, 
        		getLocationContent(), 
        		contentBrowser.getContent(), 
        		contentBrowser.getSubject().getContentB(),
        		propertiesHolder));
        return values;
    }

    @Override
    public JSONObject getJSONObject() throws JSONException {
        return super.getJSONObject();
    }

    @Override
    public Element getElement(Document document) {
        return super.getElement(document);
    }
	
	@SuppressWarnings({"unchecked"})
	private LocationContent getLocationContent() {
		// Expects the path "sections" → "locations" → "item" → "content" in the tree map. A
		// missing level throws NullPointerException, and an extension that is not location content
		// throws ClassCastException.
		Map treeMap = contentTreeService.getContentTreeMap(getContentTreeConfiguration());
		Map sections = (Map<String, Map<String, Object>>)treeMap.get("sections");
		// Location content should only be one singular item section
		Content location = (Content)((Map)((Map)sections.get("locations")).get("item")).get("content");
		return (LocationContent)location.getExtension();
	}
}
