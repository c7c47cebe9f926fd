/*
 * Exposes one word, looked up by wordUid within the injected Environment, for viewing, partial
 * editing and deletion. init loads the word through WordService into a field that isValid checks
 * and every other method reads. PUT updates each field the form supplies and leaves the rest
 * alone, then records the user as modifier when anything changed. DELETE removes the word through
 * WordService. Access is decided by the relationship kind permissions of ContentDefinitionAdmin,
 * with both PUT and DELETE checking isAllowDelete.
 */
package com.calberel.content.admin;

import com.calberel.content.Word;
import com.calberel.content.WordService;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.utils.BaseResource;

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

@Scope(ScopeType.EVENT)
@Name("wordResource")
public class WordResource extends BaseResource {

    private final static Logger log = Logger.getLogger(WordResource.class);

    @In(create = true)
    private WordService wordService;

    @In
    private Environment environment;

    @In
    User user;

    @In(create = true)
    private ContentDefinitionAdmin contentDefinitionAdmin;

    /**
     * Loaded once per request in init; it is null when no word matches the uid, and isValid then
     * fails.
     */
    private Word word;

    public WordResource() {
    }

    public WordResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // A missing wordUid attribute makes toString throw NullPointerException.
        this.word = this.wordService.getWordByUid(this.environment, request.getAttributes().get("wordUid").toString());
    }

    @Override
    public boolean isValid() {
        return super.isValid() &&
                (null != this.word);
    }

    public String getTemplatePath() {
        return "word.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        values.put("word", this.word);
        values.put("contentDefinitionAdmin", this.contentDefinitionAdmin);
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("word", this.word.getJSONObject());
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("WordResource");
        element.appendChild(this.word.getElement(document));
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        if (this.contentDefinitionAdmin.getRelationshipKindActions().isAllowView()) {
            super.handleGet();
        } else {
            notAuthorized();
        }
    }

    public boolean allowPut() {
        return true;
    }

    public void put(Representation entity) {
        log.debug("put");
        boolean wordModified = false;
        Form form = getForm();
        if (this.contentDefinitionAdmin.getRelationshipKindActions().isAllowDelete()) {
            // Each field is optional and updated on its own: a form with only stem changes only
            // the stem. An empty string counts as supplied, because only null is skipped.
            if (form.getFirstValue("word") != null) {
                this.word.setWord(form.getFirstValue("word"));
                wordModified = true;
            }
            if (form.getFirstValue("wordType") != null) {
                this.word.setWordType(form.getFirstValue("wordType"));
                wordModified = true;
            }
            if (form.getFirstValue("exceptions") != null) {
                this.word.setExceptions(form.getFirstValue("exceptions"));
                wordModified = true;
            }
            if (form.getFirstValue("replaceString") != null) {
                this.word.setReplaceString(form.getFirstValue("replaceString"));
                wordModified = true;
            }
            if (form.getFirstValue("stem") != null) {
                this.word.setStem(form.getFirstValue("stem"));
                wordModified = true;
            }
            if (form.getFirstValue("enabled") != null) {
                // enabled is passed to setEnabled as the raw form string, without being parsed
                // here.
                this.word.setEnabled(form.getFirstValue("enabled"));
                wordModified = true;
            }
            // The modifier is recorded only when at least one field was supplied.
            if (wordModified) {
                this.word.setModifiedBy(this.user);
            }
            // Browsers get the plain success response, and other clients get the updated word
            // rendered through the GET path.
            if (isStandardWebBrowser()) {
                success();
            } else {
                super.handleGet();
            }
        } else {
            notAuthorized();
        }
    }

    public boolean allowDelete() {
        return true;
    }

    public void delete() {
        log.debug("delete");
        if (this.contentDefinitionAdmin.getRelationshipKindActions().isAllowDelete()) {
            // A hard delete through WordService, unlike the status-based trashing of relationships
            // and reports.
            this.wordService.remove(this.word);
            success();
        } else {
            notAuthorized();
        }
    }
}
