/*
 * Lists sightings and answers near-sighting searches through the handleSearchForm override. A
 * search switches the resource into search mode and fills searchResults, either from typed
 * coordinates paired with a new, unsaved Sighting content, or from a stored sighting and its
 * location looked up by UID. In search mode, template values and JSON gain a "searchResults"
 * section whose items pair each sighting with its location. Template values fall back to the
 * normal section items when there are no results. JSON without results and with a blank search
 * string lists the browser content's relationships instead. XML output is an empty element.
 */
package com.calberel.content.render;

import com.calberel.content.Content;
import com.calberel.content.ContentHelper;
import com.calberel.content.DefinitionService;
import com.calberel.content.LocationContent;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipSide;
import com.calberel.content.SightingService;
import com.calberel.content.util.ContentTreeConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Name("sightingsResource")
@Scope(ScopeType.EVENT)
public class SightingsResource extends CollectionResource {

    private static final Logger log = Logger.getLogger(SightingsResource.class);

	private static final String FRM_SEARCH_STR = "searchStr";
	private static final String FRM_SEARCH_LAT = "latitude";
	private static final String FRM_SEARCH_LNG = "longitude";
	private static final String FRM_NEAR_SEARCH_SIGHTING_UID = "sightingUID";
	private static final String FRM_NEAR_SEARCH_LOCATION_UID = "locationUID";
	
	@In(create=true)
	protected DefinitionService definitionService;
	
    @In(create=true)
    protected SightingService sightingService;
    
    @In(create=true)
    protected ContentHelper contentHelper;
    
    /**
     * searchString is echoed in results and, in a location search, is replaced by the location's
     * value; searchMode turns true on any search post, even one that finds nothing.
     */
    protected String searchString = "";
    protected boolean searchMode = false;
    
    public SightingsResource() {
        super();
    }

    public SightingsResource(Context context, Request request, Response response) {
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

    @SuppressWarnings("unchecked")
	@Override
    public Map<String, Object> getTemplateValues() {
	   	Map<String, Object> values = super.getTemplateValues();
	   	// Outside search mode the parent's values are returned unchanged.
	   	if (searchMode) {
	   		Map<String, Object> sightingSection = new HashMap<>();
	   		sightingSection.put("searchString", (searchString == null?"":searchString));
	   	   	List<Object> items = new ArrayList<>();
	   	   	sightingSection.put("items", items);
	    	if (searchResults != null && !searchResults.isEmpty()) {
	    		for (Relationship relationship : searchResults) {
    				Map<String, Object> item = new HashMap<>();
    		    	item.put("content", relationship.getContentA());
    		    	// The item path is the stripped request path plus the sighting UID, so
    		    	// "/sightings" with UID "abc" gives "/sightings/abc".
    		    	item.put("path", path + "/" + relationship.getContentA().getUid());
    				item.put("contentDefinition", relationship.getContentA().getDefinition());
    				Relationship parentRelationship = getParentRelationship(relationship.getContentA());
    		    	item.put("relationship", parentRelationship);
    		    	item.put("relationshipDefinition", parentRelationship.getDefinition());
    		    	items.add(item);
    		    	
    				Map<String, Object> subSections = new HashMap<>();
    				Map<String, Object> locationSection = new HashMap<>();
					Map<String, Object> locationItem = new HashMap<>();
					item.put("sections", subSections);
					// The location sub-section is keyed by the plural var name of content B's
					// definition and holds a single "item" with the content and its definition.
					subSections.put(relationship.getContentB().getDefinition().getVarPlural(), locationSection);
					locationSection.put("item", locationItem);
		    		locationItem.put("content", relationship.getContentB());
		    		locationItem.put("contentDefinition", relationship.getContentB().getDefinition());
		    		// These final relationship entries are the search relationship's, replacing
		    		// those of the parent relationship put earlier.
		    		item.put("relationship", relationship);
		    		item.put("relationshipDefinition", relationship.getDefinition());
	    		}
	    	} else {
	    		// With no results, the items of the parent's "section" value are reused, and that
	    		// value must be a HashMap.
	    		sightingSection.put("items", ((HashMap)values.get("section")).get("items"));
	    	}
	    	values.put("searchResults", sightingSection);
	   	}
	   	return values;	
	}

    @Override
    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
	   	// Outside search mode the JSON object is returned empty.
	   	if (searchMode) {
	   		JSONObject sightingSection = new JSONObject();
	   		sightingSection.put("searchString", (searchString == null?"":searchString));
	   		JSONArray items = new JSONArray();
	   	   	sightingSection.put("items", items);
	   	   	if (searchResults != null && !searchResults.isEmpty()) {
	    		for (Relationship relationship : searchResults) {
	    			// Each item is built from side B of the sighting's parent relationship, with
	    			// the location item nested under content B's singular var name.
	    			JSONObject newItem = getJSONSectionItem(getParentRelationship(relationship.getContentA()).getSideB());
	    			items.put(newItem);
	    			JSONObject locationItem = getJSONSectionItem(relationship.getOtherSide(relationship.getContentA()));
	    			newItem.put(relationship.getContentB().getDefinition().getVarName(), locationItem);
	    		}
	   	   	} else if (StringUtils.isBlank(searchString)) {
				// This fills the inherited relationships field. When the search string is not
				// blank and nothing was found, items stay empty.
				getRelationships(contentBrowser.getContent(), contentBrowser.getRelationshipDefinition());
				for (Relationship relationship : relationships) {
                    RelationshipSide side = relationship.getOtherSide(contentBrowser.getContent());
					JSONObject newItem = getJSONSectionItem(side);
					items.put(newItem);
					ContentTreeConfiguration contentTreeConfiguration =
                            new ContentTreeConfiguration(
                                    relationship.getDefinition(),
                                    relationship, relationship.getContentB(),
                                    highlight,
                                    propertiesHolder,
                                    getItemPath(side),
                                    view);
                    // A relationship whose tree configuration is invalid still gets its item, but
                    // without a location entry.
                    if (contentTreeConfiguration.isValid()) {
                        JSONObject contentTreeMap = contentTreeService.getContentTreeJSONObject(contentTreeConfiguration);
                        JSONObject locationItem = contentTreeMap.getJSONObject("sections").getJSONObject("locations").getJSONObject("item");
                        // The location item is keyed by its own content's varName, read from the
                        // tree JSON.
                        newItem.put((String)locationItem.getJSONObject("content").get("varName"), locationItem);
                    }
				}
	   	   	}
	   	   	obj.put("searchResults", sightingSection);
	   	}
    	return obj;
    }

    @Override
    public Element getElement(Document document) {
        return document.createElement("SightingsResource");
    }
    
    @Override
    public boolean allowPost() {
    	return true;
    }
    
    @Override
    protected boolean handleMultiPartForm() {
    	return false;
    }
    
    @Override
    protected boolean handleSearchForm() {
    	// Set before any check, so even a failed or empty search renders the search section.
    	searchMode = true;
    	Form form = getForm();
    	String sightingUIDStr = form.getFirstValue(FRM_NEAR_SEARCH_SIGHTING_UID);
    	searchString = form.getFirstValue(FRM_SEARCH_STR);
    	
    	if (StringUtils.isBlank(sightingUIDStr)) {
	    	// A blank UID and a blank search string mean nothing is searched; the method returns
	    	// true with no results.
	    	if (StringUtils.isBlank(searchString)) {
	    		return true;
	    	}
	    	String geoLatStr = form.getFirstValue(FRM_SEARCH_LAT);
	    	String geoLongStr = form.getFirstValue(FRM_SEARCH_LNG);
	    	// Both coordinates are needed, and Double.valueOf throws NumberFormatException on
	    	// non-numeric text.
	    	if (!StringUtils.isBlank(geoLatStr) && !StringUtils.isBlank(geoLongStr)) {
	    		searchResults = sightingService.getNearestSightings(environment, 
	    				getMockLocationContent(Double.valueOf(geoLatStr), Double.valueOf(geoLongStr)),
	    				getMockSightingContent(),
	    				contentBrowser.getSubject().getContentB(),
	    				propertiesHolder);
	    	} else {
	    		log.error("Co-ordinates were not provided for Sightings Search");
	    		return false;
	    	}
    	} else {
    		// location search
    		String locationUIDStr = form.getFirstValue(FRM_NEAR_SEARCH_LOCATION_UID);
    		if (!StringUtils.isBlank(sightingUIDStr)) {
    			Content sightingContent = contentService.getContentByUID(sightingUIDStr);
    			Content locationContent = contentService.getContentByUID(locationUIDStr);
    			// If either UID resolves to no content, the error is logged and the method returns
    			// false.
    			if (sightingContent == null || locationContent == null) {
    				StringBuffer buf = new StringBuffer("Cannot find sighting with UID : ").append(sightingUIDStr)
		    			.append(" and location with UID ")
		    			.append(locationUIDStr);
    				log.error(buf.toString());
    			} else {
    				// The search string becomes the location's value, so the results show the
    				// place searched.
    				searchString = locationContent.getExtension().getValue();
    				// The definition is found among the sighting definition's B-side relationship
    				// definitions by the location definition's var name. The holder is loaded with
    				// definition properties, then relationship properties for the view, before the
    				// service reads it.
    				RelationshipDefinition locationRelationshipDefinition = sightingContent.getDefinition().getBRelationshipDefinitionByVarName(locationContent.getDefinition().getVarName());
    				if (locationRelationshipDefinition != null) {
    					Relationship locationRelationship = contentService.getRelationship(sightingContent, locationRelationshipDefinition, propertiesHolder);
    					propertiesHolder.setDefinitionProperties(locationRelationshipDefinition, view);
						propertiesHolder.setContentProperties(locationRelationship, view);
						searchResults = sightingService.getNearestSightings(environment
	    						,(LocationContent)locationContent.getExtension()
	    						,sightingContent
	    						,contentBrowser.getSubject().getContentB()
	    						,propertiesHolder
	    						);
						return true;
    				}
    				// Reached only when no relationship definition matches; after logging, control
    				// falls to the false return.
    				StringBuffer buf = new StringBuffer("Cannot get relationship definition for sighting UID : ").append(sightingUIDStr)
    	    			.append(" and location UID ")
    	    			.append(locationUIDStr);
    				log.error(buf.toString());
    			}
    		}
    		return false;
    	}
    	// Reached only after a successful coordinate search.
    	return true;
    }
    
    public Relationship getParentRelationship(Content sightingContent) {
    	// Looks up the parent relationship between the browser relationship's B content and the
    	// given sighting.
    	return contentHelper.getParentRelationship(contentBrowser.getRelationship().getContentB(),
    			sightingContent,
    			propertiesHolder);
    }
    
    @Override
    protected void updateUser(Form form) {
    	// A null or empty form is replaced by the request entity read as a form before the parent
    	// handles it.
    	if (form == null || form.isEmpty()) {
    		form = getRequest().getEntityAsForm();
    	}
    	super.updateUser(form);
    }
	
	private LocationContent getMockLocationContent(Double latitude, Double longitude) {
		// Builds an unsaved location carrying only the coordinates, used as the search origin.
		LocationContent lContent = new LocationContent();
		lContent.setLongitude(longitude);
		lContent.setLatitude(latitude);
		return lContent;
	}
	
	private Content getMockSightingContent() {
		// Uses the "Sighting" definition of the current environment with an empty value, so the
		// service gets a sighting of the right definition when no stored sighting is the origin.
		return new Content(definitionService.getContentDefinitionByName(environment,"Sighting"), "");
	}
}
