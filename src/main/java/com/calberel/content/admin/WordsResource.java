/*
 * Serves the admin list of words and creates new words. GET renders one page of words from
 * wordService as template values, JSON or XML. POST builds a Word from form fields, saves it and
 * returns it. Each entry point checks permission first: handleGet checks the list permission from
 * contentDefinitionAdmin and acceptRepresentation checks the create permission. The page number is
 * read from the request in init, and each renderer fetches its own page of words with a fresh
 * Pager.
 */
package com.calberel.content.admin;

import com.calberel.content.Word;
import com.calberel.content.WordService;
import com.calberel.content.WordType;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.utils.BaseResource;
import com.calberel.utils.Pager;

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

@Name("wordsResource")
@Scope(ScopeType.EVENT)
public class WordsResource extends BaseResource {

    private static final Logger log = Logger.getLogger(WordsResource.class);

    @In(create = true)
    private WordService wordService;

    @In
    private Environment environment;

    @In
    User user;

    @In(create = true)
    private ContentDefinitionAdmin contentDefinitionAdmin;

    /**
     * Set only by acceptRepresentation when the form carries a "word" value. The POST branches of
     * getJSONObject and getElement read it, so on this request-scoped instance they rely on that
     * call having run first.
     */
    private Word newWord;

    public WordsResource() {
        super();
    }

    public WordsResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // The requested page is captured here so that later getPage() calls in every renderer
        // return the same page.
        setPage(request);
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    public String getTemplatePath() {
        return "words.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Pager pager = getPager(environment.getItemsPerPage());
        // The same pager is passed to the service and then put into the output, so any paging
        // state the service sets on it goes out with the word list.
        List<Word> words = wordService.getWords(environment, getPage(), pager);
        Map<String, Object> values = super.getTemplateValues();
        values.put("pager", pager);
        values.put("words", words);
        values.put("wordTypes", WordType.getChoices());
        values.put("contentDefinitionAdmin", contentDefinitionAdmin);
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // Only GET and POST produce content; any other method yields an empty object.
        if (isGet()) {
            Pager pager = getPager(environment.getItemsPerPage());
            List<Word> words = wordService.getWords(environment, getPage(), pager);
            JSONArray wordsArr = new JSONArray();
            for (Word w : words) {
                // Passing false gives the non-detailed form of each list entry, whereas the POST
                // branch returns the created word through its no-argument form.
                wordsArr.put(w.getJSONObject(false));
            }
            obj.put("words", wordsArr);
            obj.put("pager", pager.getJSONObject());
        } else if (isPost()) {
            obj.put("word", newWord.getJSONObject());
        }
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("WordsResource");
        if (isGet()) {
            Pager pager = getPager(environment.getItemsPerPage());
            List<Word> words = wordService.getWords(environment, getPage(), pager);
            Element wordEle = document.createElement("Words");
            for (Word w : words) {
                wordEle.appendChild(w.getElement(document, false));
            }
            element.appendChild(wordEle);
            element.appendChild(pager.getElement(document));
        } else if (isPost()) {
            element.appendChild(newWord.getElement(document));
        }
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        // The listing is gated by the relationship-kind list permission. When that is denied, the
        // base handleGet is never reached and the response is notAuthorized.
        if (contentDefinitionAdmin.getRelationshipKindActions().isAllowList()) {
            super.handleGet();
        } else {
            notAuthorized();
        }
    }

    /**
     * Always accepting POST lets the request reach acceptRepresentation, where the create
     * permission is actually enforced.
     */
    public boolean allowPost() {
        return true;
    }

    public void acceptRepresentation(Representation entity) {
        log.debug("acceptRepresentation");
        if (contentDefinitionAdmin.getRelationshipKindActions().isAllowCreate()) {
            Form form = getForm();
            // "word" is the only required field; without it nothing is saved and the response is
            // badRequest. Each optional field is applied only when present, so an absent field
            // keeps whatever the Word constructor set. An empty string is not null, so it is still
            // passed to its setter.
            if (form.getFirstValue("word") != null) {
                newWord = new Word(environment, form.getFirstValue("word"));
                if (form.getFirstValue("wordType") != null) {
                    newWord.setWordType(form.getFirstValue("wordType"));
                }
                if (form.getFirstValue("exceptions") != null) {
                    newWord.setExceptions(form.getFirstValue("exceptions"));
                }
                if (form.getFirstValue("replaceString") != null) {
                    newWord.setReplaceString(form.getFirstValue("replaceString"));
                }
                if (form.getFirstValue("stem") != null) {
                    newWord.setStem(form.getFirstValue("stem"));
                }
                if (form.getFirstValue("enabled") != null) {
                    newWord.setEnabled(form.getFirstValue("enabled"));
                }
                // The word is saved before success() is signalled, so a failing save never reports
                // success.
                wordService.save(newWord);
                success();
            } else {
                badRequest();
            }
        } else {
            notAuthorized();
        }
    }
}
