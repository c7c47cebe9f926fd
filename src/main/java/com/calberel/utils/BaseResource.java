package com.calberel.utils;

import com.calberel.engine.EngineSettings;
import com.calberel.kiwi.User;
import com.sun.syndication.feed.synd.SyndFeedImpl;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.FileTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.core.HTMLOutputFormat;
import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.jboss.seam.contexts.Contexts;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.DomRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the project's resources. It offers HTML (a FreeMarker template from the skin), JSON and
 * XML representations chosen by content negotiation, a validity gate that the finder applies
 * after init, the responses for success and the usual errors, and paging from the "page" query
 * parameter.
 * <p/>
 * Subclasses supply getTemplatePath()/getTemplateValues(), getJSONObject() and getElement(Document),
 * and narrow isValid().
 */
public abstract class BaseResource extends Resource {

    private static final Logger log = Logger.getLogger(BaseResource.class);

    /**
     * The feed types ROME can write, the allowed values of the "rss" query parameter.
     */
    @SuppressWarnings("unchecked")
    protected static final Collection<String> FEED_TYPES = Collections.unmodifiableList(new SyndFeedImpl().getSupportedFeedTypes());

    /** The response attribute holding extra HTTP headers, as in Restlet 1.1. */
    private static final String HEADERS_ATTRIBUTE = "org.restlet.http.headers";

    private static Configuration configuration;

    private int page = 1;

    public BaseResource() {
        super();
    }

    public BaseResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    /**
     * Offers HTML first, so a client without a specific Accept header gets the template, then JSON
     * and XML.
     */
    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        if (getVariants().isEmpty()) {
            getVariants().add(new Variant(MediaType.TEXT_HTML));
            getVariants().add(new Variant(MediaType.APPLICATION_JSON));
            getVariants().add(new Variant(MediaType.APPLICATION_XML));
        }
    }

    /**
     * The finder asks this after init: an invalid resource is answered with 404 before any handler
     * runs.
     */
    @Override
    public boolean isAvailable() {
        return isValid();
    }

    /**
     * Subclasses AND their own lookups with this.
     */
    public boolean isValid() {
        return true;
    }

    // Representations

    /**
     * JSON for application/json, XML for application/xml, otherwise the template. A failure while
     * building a representation sets 500 and gives no entity.
     */
    @Override
    public Representation represent(Variant variant) throws ResourceException {
        MediaType mediaType = variant.getMediaType();
        if (MediaType.APPLICATION_JSON.equals(mediaType)) {
            return getJSONRepresentation();
        } else if (MediaType.APPLICATION_XML.equals(mediaType)) {
            return getXMLRepresentation();
        } else {
            return getTemplateRepresentation();
        }
    }

    /**
     * Renders getTemplatePath() with getTemplateValues(). A resource without a template (an empty
     * path) gives an empty page.
     */
    protected Representation getTemplateRepresentation() {
        String templatePath = getTemplatePath();
        if ((templatePath == null) || templatePath.isEmpty()) {
            return new StringRepresentation("", MediaType.TEXT_HTML);
        }
        try {
            Template template = getConfiguration().getTemplate(templatePath);
            StringWriter out = new StringWriter();
            template.process(getTemplateValues(), out);
            return new StringRepresentation(out.toString(), MediaType.TEXT_HTML);
        } catch (IOException | TemplateException e) {
            log.error("Template " + templatePath + " failed: " + e.getMessage());
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            return null;
        }
    }

    protected Representation getJSONRepresentation() {
        try {
            JSONObject obj = getJSONObject();
            if (obj == null) {
                return null;
            }
            return new StringRepresentation(obj.toString(), MediaType.APPLICATION_JSON);
        } catch (JSONException e) {
            log.error("JSON representation failed: " + e.getMessage());
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            return null;
        }
    }

    /**
     * A document whose root is getElement(document), or an empty element named after the resource
     * class when that is null.
     */
    protected Representation getXMLRepresentation() {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element element = getElement(document);
            if (element == null) {
                element = document.createElement(getResourceClassName());
            }
            document.appendChild(element);
            return new DomRepresentation(MediaType.APPLICATION_XML, document);
        } catch (ParserConfigurationException e) {
            log.error("XML representation failed: " + e.getMessage());
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            return null;
        }
    }

    /**
     * The simple name of the resource class, skipping the generated subclasses that components
     * are made of (their names hold "$$").
     */
    private String getResourceClassName() {
        Class<?> type = getClass();
        while (type.getName().contains("$$")) {
            type = type.getSuperclass();
        }
        return type.getSimpleName();
    }

    /**
     * The template name relative to the skin, e.g. "contents/contents.ftl". Empty for resources
     * that have no page.
     */
    public String getTemplatePath() {
        return "";
    }

    /**
     * What every template gets: the current user ("user", from the Seam event context) and the
     * request path without trailing slashes ("path"). A new mutable map on each call.
     */
    public Map<String, Object> getBaseTemplateValues() {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("user", getUser());
        values.put("path", getPath());
        return values;
    }

    /**
     * The model of the template; subclasses add to the map they get from here.
     */
    public Map<String, Object> getTemplateValues() {
        return getBaseTemplateValues();
    }

    /**
     * The JSON body; an empty object unless a subclass says more.
     */
    public JSONObject getJSONObject() throws JSONException {
        return new JSONObject();
    }

    /**
     * The root element of the XML body; null gives an empty element named after the resource.
     */
    public Element getElement(Document document) {
        return null;
    }

    /**
     * Lets a template reach the constants of an enum, e.g. ${ContentStatus.PUBLISH}.
     */
    @SuppressWarnings("rawtypes")
    public Object getEnumForTemplate(Class<? extends Enum> enumClass) {
        try {
            return ((BeansWrapper) getConfiguration().getObjectWrapper()).getEnumModels().get(enumClass.getName());
        } catch (TemplateModelException e) {
            log.error("No template model for " + enumClass.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * One configuration for the process. Templates come from the skin directory (setting "skinDir",
     * default "skins/default" under the working directory) when it exists, and otherwise from the
     * classpath folder /skins/default. Output is HTML-escaped; booleans print as true/false and
     * numbers without grouping.
     */
    protected static synchronized Configuration getConfiguration() {
        if (configuration == null) {
            Configuration cfg = new Configuration(Configuration.VERSION_2_3_32);
            cfg.setDefaultEncoding("UTF-8");
            // HTML escaping of every ${...}, since pages show what users typed
            cfg.setOutputFormat(HTMLOutputFormat.INSTANCE);
            cfg.setBooleanFormat("c");
            cfg.setNumberFormat("computer");
            cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
            cfg.setLogTemplateExceptions(false);
            TemplateLoader classLoader = new ClassTemplateLoader(BaseResource.class, "/skins/default");
            File skinDir = new File(EngineSettings.get("skinDir", "skins/default"));
            TemplateLoader loader = classLoader;
            if (skinDir.isDirectory()) {
                try {
                    loader = new MultiTemplateLoader(new TemplateLoader[] {new FileTemplateLoader(skinDir), classLoader});
                } catch (IOException e) {
                    log.error("Skin directory " + skinDir.getAbsolutePath() + " not usable: " + e.getMessage());
                }
            }
            cfg.setTemplateLoader(loader);
            configuration = cfg;
        }
        return configuration;
    }

    // Responses

    /**
     * A standard web browser is sent back (303) to the page it came from (the Referer), or to this
     * resource when there is none. After a DELETE that came from the deleted resource's own page
     * (or from no page), it goes to the page above instead. Other clients get this resource's
     * representation.
     */
    public void success() {
        if (isStandardWebBrowser()) {
            Reference referrer = getRequest().getReferrerRef();
            Reference resource = getRequest().getResourceRef();
            if (Method.DELETE.equals(getRequest().getMethod())
                    && ((referrer == null) || resource.getPath().equals(referrer.getPath()))) {
                redirect(getParentPath(true));
            } else if (referrer != null) {
                redirect(referrer.toString());
            } else {
                redirect(resource.getHostIdentifier() + resource.getPath());
            }
        } else {
            render();
        }
    }

    /**
     * A standard web browser is sent (303) to the given path or URI, "/" for an empty one. Other
     * clients get this resource's representation, as with success().
     */
    public void success(String path) {
        if (isStandardWebBrowser()) {
            redirect(path);
        } else {
            render();
        }
    }

    private void redirect(String location) {
        getResponse().redirectSeeOther((location == null) || location.isEmpty() ? "/" : location);
    }

    /**
     * The GET rendering of Resource (content negotiation and represent), without the permission
     * checks that subclasses add to handleGet: the action being reported was already allowed.
     */
    private void render() {
        super.handleGet();
    }

    public void badRequest() {
        getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    }

    /**
     * 401 with a Basic challenge when the current user is the guest (nobody has signed in), so a
     * client can retry with credentials; 403 for a known user.
     */
    public void notAuthorized() {
        User user = getUser();
        if ((user == null) || user.isGuestUser()) {
            getResponse().setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
            Form headers = (Form) getResponse().getAttributes().get(HEADERS_ATTRIBUTE);
            if (headers == null) {
                headers = new Form();
                getResponse().getAttributes().put(HEADERS_ATTRIBUTE, headers);
            }
            headers.add("WWW-Authenticate", "Basic realm=\"content\"");
        } else {
            getResponse().setStatus(Status.CLIENT_ERROR_FORBIDDEN);
        }
    }

    public void notFound() {
        getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
    }

    public void error() {
        getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
    }

    // Request

    /**
     * The query parameters on GET; otherwise the submitted urlencoded form (empty for a multipart
     * request, whose stream is left to the file upload parser).
     */
    public Form getForm() {
        if (isGet()) {
            return getRequest().getResourceRef().getQueryAsForm();
        } else if (isMultiPartForm()) {
            return new Form();
        } else {
            return getRequest().getEntityAsForm();
        }
    }

    public boolean isGet() {
        return Method.GET.equals(getRequest().getMethod());
    }

    public boolean isPost() {
        return Method.POST.equals(getRequest().getMethod());
    }

    /**
     * Whether the request entity is multipart/form-data. Only its media type is looked at.
     */
    public boolean isMultiPartForm() {
        Representation entity = getRequest().getEntity();
        return (entity != null) && MediaType.MULTIPART_FORM_DATA.equals(entity.getMediaType());
    }

    /**
     * Whether the client prefers HTML: the first of its accepted media types with the highest
     * quality is text/html. API clients ask for JSON or XML; a client without an Accept header is
     * not a browser.
     */
    public boolean isStandardWebBrowser() {
        List<Preference<MediaType>> accepted = getRequest().getClientInfo().getAcceptedMediaTypes();
        Preference<MediaType> preferred = null;
        for (Preference<MediaType> preference : accepted) {
            if ((preferred == null) || (preference.getQuality() > preferred.getQuality())) {
                preferred = preference;
            }
        }
        return (preferred != null) && MediaType.TEXT_HTML.equals(preferred.getMetadata());
    }

    /**
     * The request path without trailing slashes, "" at the root.
     */
    private String getPath() {
        String path = getRequest().getResourceRef().getPath();
        if (path == null) {
            return "";
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * The request path minus its last segment (trailing slashes ignored): "/a/b/c" gives "/a/b",
     * "/a" gives "".
     */
    public String getParentPath() {
        String path = getPath();
        return path.substring(0, Math.max(0, path.lastIndexOf('/')));
    }

    /**
     * The parent path, as an absolute URI (scheme, host and port of the request first) when
     * absolute is true.
     */
    public String getParentPath(boolean absolute) {
        if (absolute) {
            return getRequest().getResourceRef().getHostIdentifier() + getParentPath();
        } else {
            return getParentPath();
        }
    }

    // Paging

    /**
     * Reads the requested page from the query parameter "page"; 1 when it is missing, not a number
     * or below 1.
     */
    public void setPage(Request request) {
        String value = request.getResourceRef().getQueryAsForm().getFirstValue("page");
        page = 1;
        if (value != null) {
            try {
                page = Math.max(1, Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                log.debug("Ignoring page " + value);
            }
        }
    }

    public int getPage() {
        return page;
    }

    /**
     * A new pager for the requested page, with the default page size.
     */
    public Pager getPager() {
        Pager pager = new Pager();
        pager.setRequestedPage(page);
        return pager;
    }

    /**
     * A new pager for the requested page, with the given page size.
     */
    public Pager getPager(int itemsPerPage) {
        Pager pager = getPager();
        pager.setItemsPerPage(itemsPerPage);
        return pager;
    }

    // Helpers

    /**
     * The current user, the Seam event context variable "user"; null outside an event.
     */
    private User getUser() {
        return Contexts.isEventContextActive() ? (User) Contexts.getEventContext().get("user") : null;
    }
}
