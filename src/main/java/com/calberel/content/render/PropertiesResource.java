/*
 * Serves the property sheet of the content the inherited content browser selects, for one view.
 * Reads go through a template, or to JSON that separates the content's own local properties from
 * the holder's properties not set locally, while XML carries only the view and the path. A POST is
 * accepted only when create, modify and remove are all permitted. It turns numbered form fields
 * into properties-file text and stores that text for the posted view, creating and saving a
 * property sheet group on first use.
 */
package com.calberel.content.render;

import com.calberel.content.DefinitionService;
import com.calberel.content.PropertySheetGroup;
import com.calberel.utils.domain.APIUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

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

/**
 * Event scope gives each request its own instance, so view, path and the other inherited fields
 * hold per-request state.
 */
@Name("propertiesResource")
@Scope(ScopeType.EVENT)
public class PropertiesResource extends BrowserResource {

    private static final Logger log = Logger.getLogger(PropertiesResource.class);

	@In(create=true)
	protected DefinitionService definitionService;

    public PropertiesResource() {
        super();
    }

    public PropertiesResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
    }

    @Override
    public boolean isValid() {
        // Also requires the browser to have resolved a content item, because getJSONObject and
        // acceptRepresentation dereference getContent() without checking it.
        return super.isValid() && (contentBrowser.getContent() != null);
    }

    public String getTemplatePath() {
        return "content/properties.ftl";
    }

	@Override
    public Map<String, Object> getTemplateValues() {
        // The parent's template values are kept, and view, path and the properties holder are
        // added for the template to read.
        Map<String, Object> values = super.getTemplateValues();
        values.put("view", view);
        values.put("path", path);
        values.put("propertiesHolder", propertiesHolder);
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        JSONArray defaultProps = new JSONArray();
        Set<String> localKeys = new HashSet<>();
        JSONArray localProps = new JSONArray();
        obj.put("view", view);
        obj.put("path", path);
        Properties localProperties = contentBrowser.getContent().getLocalProperties(view);
        // Only String keys are emitted, and getProperty falls back to "" when a key's value is not
        // a String; for example, colour=red becomes {"name":"colour","value":"red"}.
        for (Object o : localProperties.keySet()) {
            if (o instanceof String) {
                String key = (String) o;
                JSONObject property = new JSONObject();
                property.put("name", key);
                property.put("value", localProperties.getProperty(key, ""));
                localProps.put(property);
                // Records each locally emitted name so the default list below can leave it out.
                localKeys.add(key);
            }
        }
        obj.put("localProperties", localProps);

        // Defaults are the holder's properties not overridden locally
        Set<String> defaultKeys = propertiesHolder.stringPropertyNames();
        defaultKeys.removeAll(localKeys);
        // With holder a=1, b=2 and local b=5, the result holds localProperties [b=5] and
        // defaultProperties [a=1].
        for (String k : defaultKeys) {
            JSONObject property = new JSONObject();
            property.put("name", k);
            property.put("value", propertiesHolder.getProperty(k, ""));
            defaultProps.put(property);
        }
        obj.put("defaultProperties", defaultProps);

        propertiesHolder.stringPropertyNames();
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("PropertiesResource");
        // The XML form carries only view and path, with no property values.
        element.appendChild(APIUtils.getElement(document, "View", view));
        element.appendChild(APIUtils.getElement(document, "Path", path));
        return element;
    }

    @Override
    public boolean allowPost() {
        return true;
    }

    @Override
    public void acceptRepresentation(Representation entity) {
        log.debug("acceptRepresentation");
        String name, value;
        String propertiesText = "";
        // All three permissions are needed together; without them notAuthorized is sent and
        // nothing is stored.
        if (isAllowCreate() && isAllowModify() && isAllowRemove()) {
            Form form = getForm();
            // This local variable shadows the field, and a post without a "view" value is stored
            // under "default".
            String view =  form.getFirstValue("view", "default");
            // Collect numbered name/value pairs into properties file text
            for (int i = 0; i < 100; i++) {
                // Only indices 0 to 99 are read, and gaps are allowed. A pair is dropped when its
                // name is empty or its value is absent, but an empty value is kept:
                // propertyName0=a, propertyValue0=1, propertyName2=b, propertyValue2= gives
                // "a=1\nb=\n".
                name = form.getFirstValue("propertyName" + i);
                if (name != null) {
                    value = form.getFirstValue("propertyValue" + i);
                    if (!name.isEmpty() && value != null) {
                        propertiesText = propertiesText + name + "=" + value + "\n";
                    }
                }
            }
            // On the first post the group is built with the content's environment, saved through
            // definitionService and then attached to the content; later posts add this view's text
            // to the existing group.
            if (contentBrowser.getContent().getPropertySheetGroup() == null) {
                PropertySheetGroup propertySheetGroup = new PropertySheetGroup(
                        contentBrowser.getContent().getEnvironment(),view,propertiesText);
                definitionService.save(propertySheetGroup);
                contentBrowser.getContent().setPropertySheetGroup(propertySheetGroup);
            } else {
                contentBrowser.getContent().getPropertySheetGroup().add(view,propertiesText);
            }
            // Standard web browsers get a success response; other clients get the normal GET
            // representation.
            if (isStandardWebBrowser()) {
                success();
            } else {
                super.handleGet();
            }
        } else {
            notAuthorized();
        }
    }

    @Override
    public boolean allowPut() {
        return false;
    }

    @Override
    public boolean allowDelete() {
        return false;
    }
      
}
