/*
 * Resolves a request path against the content tree and holds what it finds, for use while
 * rendering one request. Starting at the root content, init walks the path segments: it looks up a
 * relationship definition, then the relationship named by the next segment, and then either goes
 * one level deeper or accepts one of the special segments. While walking it fills the shared
 * state: the relationship trail, the first subject relationship and its path, layered properties
 * and any popular relationship lists. init must run before the getters or the trail builders. A
 * failed walk resets everything to the root defaults, so callers can tell failure by a null
 * content.
 */
package com.calberel.content.render;

import com.calberel.content.Content;
import com.calberel.content.ContentDefinition;
import com.calberel.content.ContentService;
import com.calberel.content.DefinitionService;
import com.calberel.content.OpinionType;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipType;
import com.calberel.content.util.PropertiesHolder;
import com.calberel.kiwi.Environment;
import com.calberel.pop.HitService;
import com.calberel.pop.HitSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Name("contentBrowser")
@Scope(ScopeType.EVENT)
public class ContentBrowser {

    private static final Logger log = Logger.getLogger(ContentBrowser.class);
    /**
     * Stored in lower case; membership is tested against the lower-cased segment.
     */
    public final static String[] SPECIAL_SEGMENTS_ARR = {"opinions", "reports", "properties"};
    public final static Set<String> SPECIAL_SEGMENTS = new HashSet<String>(Arrays.asList(SPECIAL_SEGMENTS_ARR));

    @In(create = true)
    private DefinitionService definitionService;
    @In(create = true)
    private ContentService contentService;
    @In(create = true)
    private HitService hitService;
    @In(create = true)
    private Environment environment;

    // resource relating
    private Form form;
    /**
     * Resolved lazily by getView and not cleared by reset, so it keeps its value across a failed
     * init.
     */
    private String view;
    /**
     * Grows one segment plus a trailing slash for each segment consumed; init drops the final
     * slash only on success.
     */
    private String path;

    // relationship and content being browsed
    private Relationship subject;
    /**
     * Snapshot of path, with its trailing slash, taken when the subject is first set.
     */
    private String subjectPath;
    /**
     * Relationships in path order; the last one is the item currently being browsed.
     */
    private List<Relationship> relationships;
    private RelationshipDefinition relationshipDefinition;
    private Content content;

    // property holder
    private PropertiesHolder propertiesHolder;

    // popular content
    private Map<String, List<Relationship>> popularRelationships;

    // hit related
    private boolean allowHits;

    public ContentBrowser() {
        super();
        reset();
    }

    /**
     * Returns every field except form and view to its root state; used by the constructor and
     * after any failed init.
     */
    public void reset() {
        // resource relating
        this.path = "/";

        // relationship and content being browsed
        this.subject = null;
        this.subjectPath = null;
        this.relationships = new ArrayList<Relationship>();
        this.relationshipDefinition = null;
        this.content = null;

        // property holder
        this.propertiesHolder = new PropertiesHolder();

        // popular content
        this.popularRelationships = new HashMap<String, List<Relationship>>();

        // hit related
        this.allowHits = true;
    }

    /**
     * Example for /articles/first-post/opinions with "articles" a renderable B definition of the
     * root: path becomes "/articles/", then the 4-argument initContent adds "first-post/" and
     * "opinions/", turns off hits and succeeds if that definition has opinions. All segments are
     * used, so content is the B content of the "first-post" relationship. No hit is recorded, and
     * path ends up as "/articles/first-post/opinions".
     */
    public void init(Request request, Form form) {
        boolean success = false;
        Content root = null;

        this.form = form;
        // Sets view from the form now, because every later properties call passes view.
        this.getView();

        // get root content
        ContentDefinition rootContentDefinition = definitionService.getRootContentDefinition(environment);
        if (rootContentDefinition != null) {
            root = contentService.getRootContent(rootContentDefinition);
            if (root != null) {
                List<String> segments = request.getResourceRef().getSegments();
                // A trailing slash yields an empty last segment, which would otherwise be treated
                // as a segment that matches nothing.
                stripTrailingBlankSegments(segments);
                // get properties
                updateProperties(null, root);
                if (segments.isEmpty()) {
                    // we are at the root
                    success = true;
                } else {
                    String segment = segments.remove(0);
                    this.path = this.path + segment + "/";
                    // try and get RelationshipDefinition B side
                    RelationshipDefinition relationshipDefinition = rootContentDefinition.getBRelationshipDefinitionByPath(segment);
                    // The renderability check reads properties loaded so far, so it must come
                    // after the root update.
                    if (relationshipDefinition != null && relationshipDefinition.isRenderable(propertiesHolder)) {
                        success = initContent(root, relationshipDefinition, segments);
                        // Leftover segments, such as anything after a special segment, make the
                        // whole request fail.
                        success = success && segments.isEmpty();
                    }
                }
            }
        }

        if (success) {
            // set live content
            if (relationships.isEmpty()) {
                this.content = root;
            } else {
                // The deepest relationship's B side is the live content, even when the walk ended
                // on a special segment.
                Relationship relationship = relationships.get(relationships.size() - 1);
                this.content = relationship.getContentB();
            }
            // hit?
            if (subject != null && allowHits && request.getMethod().equals(Method.GET)) {
                // a hit will be recorded for the most recent subject
                hitService.hit(environment, subject, HitSource.STANDARD);
            }
            // lose trailing slashes, if any
            if (path != null) {
                // On success path always ends with a slash, so this is safe; at the root "/"
                // becomes the empty string.
                path = path.substring(0, path.length() - 1);
            }
            if (subjectPath != null) {
                subjectPath = subjectPath.substring(0, subjectPath.length() - 1);
            }
        } else {
            // start over with a failed request
            this.reset();
        }
    }

    /**
     * Handles a segment naming a relationship definition. With no further segment it is a listing,
     * so that definition's and its B definition's properties plus popular relationships are
     * loaded. Otherwise it resolves an item, allowing deeper traversal only for non-ASSOCIATION
     * types.
     */
    private boolean initContent(Content contentA, RelationshipDefinition relationshipDefinition, List<String> segments) {
        this.relationshipDefinition = relationshipDefinition;
        boolean result;
        if (segments.isEmpty()) {
            // we are at the end of the line
            result = true;
            // get properties - stop at B since we are at the end of the line
            propertiesHolder.setDefinitionProperties(relationshipDefinition, view);
            propertiesHolder.setDefinitionProperties(relationshipDefinition.getContentDefinitionB(), view);
            // get popular relationships
            updatePopularRelationships(contentA, relationshipDefinition);
        } else {
            // keep digging
            result = initContent(
                    contentA,
                    relationshipDefinition,
                    segments,
                    !relationshipDefinition.getRelationshipType().equals(RelationshipType.ASSOCIATION));
        }
        return result;
    }

    /**
     * Consumes the item segment and at most one more, returning false if the item is missing, the
     * next segment is an unmatched special name, or no renderable deeper definition exists. When
     * recurse is false, only special segments may follow an item.
     */
    private boolean initContent(Content contentA, RelationshipDefinition relationshipDefinition, List<String> segments, boolean recurse) {
        boolean result = false;
        Relationship relationship = null;
        ContentDefinition contentDefinitionB = relationshipDefinition.getContentDefinitionB();
        if (!segments.isEmpty()) {
            // get the segment to look for
            String segment = segments.remove(0);
            this.path = this.path + segment + "/";
            relationship = contentService.getRelationship(contentA, relationshipDefinition, segment, propertiesHolder);
            if (relationship != null) {
                log.debug("initContent() found: " + segment);
                relationships.add(relationship);
                // Only the first subject on the path is kept, so a deeper subject does not replace
                // it for hits or subjectPath.
                if (contentDefinitionB.isSubject() && subject == null) {
                    subject = relationship;
                    subjectPath = path;
                }
                // Content-level properties of the B side are applied only when traversal may
                // continue; associations contribute just the relationship's.
                updateProperties(relationship, recurse ? relationship.getContentB() : null);
                updatePopularRelationships(contentA, relationshipDefinition);
                if (!segments.isEmpty()) {
                    // try and traverse another level, if we have a special segment, good!
                    segment = segments.remove(0);
                    this.path = this.path + segment + "/";
                    // Any case-variant of a special name disables hits, but result becomes true
                    // only for the exact lower-case spelling, and for "opinions" only when the
                    // definition's opinion type is not NONE.
                    if (SPECIAL_SEGMENTS.contains(segment.toLowerCase())) {
                        this.allowHits = false;
                        if (segment.equals("opinions") && !relationshipDefinition.getOpinionType().equals(OpinionType.NONE)) {
                            log.debug("initContent() found: " + segment);
                            result = true;
                        }
                        if (segment.equals("reports")) {
                            log.debug("initContent() found: " + segment);
                            result = true;
                        }
                        if (segment.equals("properties")) {
                            log.debug("initContent() found: " + segment);
                            result = true;
                        }
                    } else {
                        if (recurse) {
                            // The deeper definition is looked up on this level's B content
                            // definition, and the walk then continues from this relationship's B
                            // content.
                            relationshipDefinition = contentDefinitionB.getBRelationshipDefinitionByPath(segment);
                            if (relationshipDefinition != null && relationshipDefinition.isRenderable(propertiesHolder)) {
                                log.debug("initContent() found: " + segment);
                                result = initContent(relationship.getContentB(), relationshipDefinition, segments);
                            }
                        }
                    }
                } else {
                    // we are at the end of the line
                    result = true;
                }
            }
        }
        return result;
    }

    // properties just get added or over-ridden
    // a more distal property simply overrides a proximal one - no attempt is made to blend them
    private void updateProperties(Relationship relationship, Content content) {
        if (relationship != null) {
            propertiesHolder.setDefinitionProperties(relationship.getDefinition(), view);
            propertiesHolder.setContentProperties(relationship, view);
        }
        if (content != null) {
            // get properties
            propertiesHolder.setDefinitionProperties(content.getDefinition(), view);
            propertiesHolder.setContentProperties(content, view);
        }
    }

    /**
     * Edits the list in place, removing every blank segment at the end but leaving blank ones in
     * the middle.
     */
    private void stripTrailingBlankSegments(List<String> segments) {
        while (!segments.isEmpty() && StringUtils.isBlank(segments.get(segments.size() - 1))) {
            segments.remove(segments.size() - 1);
        }
    }

    public List<Object> getTrailList() {
        return getTrailList(true);
    }

    /**
     * chop leaves out the last relationship, the item being viewed, so a trail of three gives two
     * entries; with no relationships the bound is -1 and the list is empty.
     */
    public List<Object> getTrailList(boolean chop) {
        List<Object> trail = new ArrayList<Object>();
        for (int i = 0; i < (relationships.size() - (chop ? 1 : 0)); i++) {
            Relationship relationship = relationships.get(i);
            Map<String, Object> item = new HashMap<String, Object>();
            trail.add(item);

            item.put("content", relationship.getContentB());
            item.put("contentDefinition", relationship.getContentB().getDefinition());
            item.put("relationship", relationship);
            item.put("relationshipDefinition", relationship.getDefinition());
        }
        return trail;
    }

    public JSONArray getTrailJSON() {
        return getTrailJSON(true);
    }

    public JSONArray getTrailJSON(boolean chop) {
        JSONArray trail = new JSONArray();
        // Each item is added before its fields, so a JSONException returns the array built so far,
        // possibly with a partly filled last item.
        try {
            for (int i = 0; i < (relationships.size() - (chop ? 1 : 0)); i++) {
                Relationship relationship = relationships.get(i);
                JSONObject item = new JSONObject();
                trail.put(item);
                item.put("contentDefinition", relationship.getDefinition().getContentDefinitionB().getIdentityJSONObject());
                item.put("relationshipDefinition", relationship.getDefinition().getIdentityJSONObject());
                item.put("relationship", relationship.getIdentityJSONObject());
                item.put("content", relationship.getContentB().getIdentityJSONObject());
            }
        } catch (JSONException e) {
            // ignore
        }
        return trail;
    }

    public Element getTrailElement(Document document) {
        return getTrailElement(document, true);
    }

    /**
     * Each Item gets identity children in a fixed order: B content definition, relationship
     * definition, relationship, then content.
     */
    public Element getTrailElement(Document document, boolean chop) {
        Element trailElem = document.createElement("Trail");
        for (int i = 0; i < (relationships.size() - (chop ? 1 : 0)); i++) {
            Relationship relationship = relationships.get(i);
            Element itemElem = document.createElement("Item");
            trailElem.appendChild(itemElem);

            itemElem.appendChild(relationship.getDefinition().getContentDefinitionB().getIdentityElement(document));
            itemElem.appendChild(relationship.getDefinition().getIdentityElement(document));
            itemElem.appendChild(relationship.getIdentityElement(document));
            itemElem.appendChild(relationship.getContentB().getIdentityElement(document));
        }
        return trailElem;
    }

    /**
     * Needs form set, as init does first; a missing "view" parameter falls back to "default".
     */
    public String getView() {
        if (view == null) {
            view = form.getFirstValue("view");
            if (view == null) {
                view = "default";
            }
        }
        return view;
    }

    public List<Relationship> getRelationships() {
        return relationships;
    }

    /**
     * Same as the last relationship in the trail, or null at the root or after a failed init.
     */
    public Relationship getRelationship() {
        if ((relationships != null) && !relationships.isEmpty()) {
            return relationships.get(relationships.size() - 1);
        } else {
            return null;
        }
    }

    public RelationshipDefinition getRelationshipDefinition() {
        return relationshipDefinition;
    }

    public Content getContent() {
        return content;
    }

    public PropertiesHolder getPropertiesHolder() {
        return propertiesHolder;
    }

    public Relationship getSubject() {
        return subject;
    }

    public String getSubjectPath() {
        return subjectPath;
    }

    public Form getForm() {
        return form;
    }

    public Map<String, List<Relationship>> getPopularRelationships() {
        return popularRelationships;
    }

    /**
     * Runs only when the B definition's "popularContent" property is true. It then fetches the
     * relationships with no segment filter and stores them under the B definition's var name, so a
     * later call for the same var name replaces the earlier list.
     */
    private void updatePopularRelationships(Content contentA, RelationshipDefinition relationshipDefinition) {
        List<Relationship> pRelationships;
        // get popular content
        if (propertiesHolder.getBooleanProperty(relationshipDefinition.getContentDefinitionB().getVarName(), "popularContent", false)) {
            pRelationships = contentService.getRelationships(contentA, relationshipDefinition, null, propertiesHolder);
            if (popularRelationships != null) {
                popularRelationships.put(relationshipDefinition.getContentDefinitionB().getVarName(), pRelationships);
            }
        }
    }
}
