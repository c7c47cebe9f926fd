/*
 * Gathers what is needed to submit a content item B linked to an existing content A through a
 * relationship: the user, the relationship and content definitions, request metadata, a parameter
 * map and a list of related entities. An initFor* method fills the shared fields first, and
 * contentStatus and contentSource must be set separately before createRelationship. createContent
 * builds B from the content definition, createRelationship then links A and B, and
 * createContentExtension attaches an extension object to B, so B must exist before either of the
 * last two. The created and saved flags are only stored here and reset by init.
 */
package com.calberel.content.util;

import com.calberel.content.Content;
import com.calberel.content.ContentDefinition;
import com.calberel.content.ContentExtension;
import com.calberel.content.ContentSource;
import com.calberel.content.ContentStatus;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipKind;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.utils.Norm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SubmissionWrapper implements Serializable {

    private final static Logger log = Logger.getLogger(SubmissionWrapper.class);

    private User user;
    private List<String> groupNames;
    private Content contentA;
    private Content contentB;
    private Relationship relationship;
    private RelationshipKind relationshipKind;
    private RelationshipDefinition relationshipDefinition;
    private ContentDefinition contentDefinition;
    private List<Object> entities = new ArrayList<Object>();
    private Map<String, Object> parameters = new HashMap<String, Object>();
    /**
     * No init method touches status or source, so a reused wrapper keeps the previous values;
     * createRelationship refuses to run while either is null.
     */
    private ContentStatus contentStatus;
    private ContentSource contentSource;
    private String remoteAddress;
    private String userAgent;
    private String referer;
    private String url;
    /**
     * Both flags are cleared by init; initForUpdate then sets saved again, and otherwise only
     * setCreated and setSaved change them.
     */
    private boolean created;
    private boolean saved;

    public SubmissionWrapper() {
        super();
    }

    /**
     * Resets the wrapper for a new B on the given A: B and the relationship are dropped and the
     * parameters are emptied. The content definition is taken from the relationship definition, so
     * a null relationshipDefinition fails with NullPointerException.
     */
    public void initForCreate(User user, RelationshipDefinition relationshipDefinition,
                              Content contentA, String remoteAddress, String userAgent, String referer, String url) {
        this.user = user;
        this.contentA = contentA;
        this.contentB = null;
        this.relationship = null;
        this.relationshipKind = null;
        this.relationshipDefinition = relationshipDefinition;
        this.contentDefinition = relationshipDefinition.getContentDefinitionB();
        this.parameters.clear();
        init(remoteAddress, userAgent, referer, url);
    }

    /**
     * Prepares a child submission whose side A is the content B of the given submission.
     */
    public void initForCreate(RelationshipDefinition relationshipDefinition, SubmissionWrapper submissionWrapper) {
        this.user = submissionWrapper.getUser();
        this.contentA = submissionWrapper.getContentB();
        this.contentB = null;
        this.relationship = null;
        this.relationshipKind = null;
        this.relationshipDefinition = relationshipDefinition;
        this.contentDefinition = relationshipDefinition.getContentDefinitionB();
        // Unlike the other overload, existing parameters are not cleared; the parent's entries are
        // merged in, and for a key both hold, the parent's value replaces this wrapper's.
        addParameters(submissionWrapper.getParameters());
        init(submissionWrapper.getRemoteAddress(), submissionWrapper.getUserAgent(), submissionWrapper.getReferer(),
                submissionWrapper.getUrl());
    }

    public void initForUpdate(User user, Relationship relationship, String remoteAddress, String userAgent, String referer, String url) {
        this.user = user;
        this.contentA = relationship.getSideA().getContent();
        this.contentB = relationship.getSideB().getContent();
        this.relationship = relationship;
        this.relationshipKind = relationship.getRelationshipKind();
        this.relationshipDefinition = relationship.getDefinition();
        // Reads the field assigned just above, so the two assignments must stay in this order.
        this.contentDefinition = relationshipDefinition.getSideB().getContentDefinition();
        this.parameters.clear();
        // init resets created and saved to false, which is why saved is set only after this call.
        init(remoteAddress, userAgent, referer, url);
        // already stored, so the update rules and the index notice apply to it
        this.saved = true;
    }

    /**
     * Clears group names and entities and resets both flags, but leaves parameters, status and
     * source untouched; the initFor* methods clear or merge parameters themselves.
     */
    public void init(String remoteAddress, String userAgent, String referer, String url) {
        this.groupNames = null;
        this.entities.clear();
        this.remoteAddress = remoteAddress;
        this.userAgent = userAgent;
        this.referer = referer;
        this.url = url;
        this.created = false;
        this.saved = false;
    }

    public void addParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public void addStringParameter(String key, String value) {
        parameters.put(key, value);
    }

    /**
     * putAll replaces the values of keys already present, so later calls win over earlier ones.
     */
    public void addParameters(Map<String, Object> values) {
        parameters.putAll(values);
    }

    public void addStringParameters(Map<String, String> values) {
        parameters.putAll(values);
    }

    public void addEntity(Object entity) {
        entities.add(entity);
    }

    /**
     * A null collection makes addAll throw NullPointerException.
     */
    public void addEntities(Collection<Object> entities) {
        this.entities.addAll(entities);
    }

    /**
     * The order is required because createRelationship needs the contentB that createContent sets.
     */
    public void createContentAndRelationship() {
        createContent();
        createRelationship();
    }

    /**
     * Always replaces contentB with a new Content, also after initForUpdate. The initial value is
     * the "name" parameter only for a subject definition; otherwise null is passed. For example, a
     * subject definition with parameter name = "Oak" builds content B with value "Oak".
     */
    public void createContent() {
        Object value = null;
        if (contentDefinition != null) {
            // additional check for ever popular "name" parameter
            if (contentDefinition.isSubject() && parameters.containsKey("name")) {
                value = parameters.get("name");
            }
            contentB = new Content(contentDefinition, value, remoteAddress, userAgent, referer, url);
        } else {
            throw new RuntimeException("ContentDefinition is null.");
        }
    }

    /**
     * relationshipKind is not checked and is passed through even when null, as it is after either
     * initForCreate.
     */
    public void createRelationship() {
        if ((relationshipDefinition != null) &&
                (contentA != null) &&
                (contentB != null) &&
                (contentStatus != null) &&
                (contentSource != null)) {
            relationship = new Relationship(relationshipDefinition, relationshipKind,
                    contentA, contentB, contentStatus, contentSource);
            // The path comes from Norm.alnum applied to the "name" parameter's string form; a
            // "name" key mapped to null fails in toString with NullPointerException.
            if (relationshipDefinition.isPathRequired() && parameters.containsKey("name")) {
                // additional check for ever popular "name" parameter
                relationship.setPath(Norm.alnum(parameters.get("name").toString(), true, false, false));
            }
        } else {
            throw new RuntimeException("Content, ContentStatus, ContentSource or RelationshipDefinition is null.");
        }
    }

    /**
     * Must run after createContent, since contentB is required. For an extension definition, the
     * named class is instantiated through its no-argument constructor and tied to B in both
     * directions; for other definitions nothing happens.
     */
    public void createContentExtension() {
        String clazz;
        if ((contentB != null) && (contentDefinition != null)) {
            if (contentDefinition.isExtension()) {
                clazz = contentDefinition.getExtensionClassName();
                try {
                    ContentExtension contentExtension = (ContentExtension) Class.forName(clazz).newInstance();
                    contentExtension.setContent(contentB);
                    contentB.setExtension(contentExtension);
                } catch (InstantiationException e) {
                    log.warn("Cannot get instance of extension class " + clazz, e);
                } catch (IllegalAccessException e) {
                    log.warn("Cannot access extension class " + clazz, e);
                } catch (ClassNotFoundException e) {
                    log.warn("Cannot find extension class " + clazz, e);
                }
            }
        } else {
            throw new RuntimeException("Content or ContentDefinition is null.");
        }
    }

    /**
     * Finds the B-side relationship definition registered under the variable name, then returns
     * the first Relationship among the entities whose definition equals it. Returns null when the
     * name is unknown or no entity matches.
     */
    public Relationship getChildRelationship(String name) {
        RelationshipDefinition rd;
        if (contentDefinition != null) {
            rd = contentDefinition.getBRelationshipDefinitionByVarName(name);
            if (rd != null) {
                for (Relationship r : getRelationships()) {
                    if (r.getDefinition().equals(rd)) {
                        return r;
                    }
                }
            }
            return null;
        } else {
            throw new RuntimeException("Content or ContentDefinition is null.");
        }
    }

    public Object getParameter(String key) {
        return parameters.get(key);
    }

    /**
     * An entry mapped to null also yields def, so here a stored null cannot be told apart from a
     * missing key.
     */
    public Object getParameter(String key, Object def) {
        Object o = parameters.get(key);
        if (o == null) {
            o = def;
        }
        return o;
    }

    /**
     * Throws NullPointerException while no user is set.
     */
    public Environment getEnvironment() {
        return user.getEnvironment();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    public boolean hasGroupNames() {
        // Returns false for both a null and an empty list.
        return (groupNames != null) && !groupNames.isEmpty();
    }

    public void setGroupNames(List<String> groupNames) {
        this.groupNames = groupNames;
    }

    public Content getContentA() {
        return contentA;
    }

    public void setContentA(Content contentA) {
        this.contentA = contentA;
    }

    public Content getContentB() {
        return contentB;
    }

    public void setContentB(Content contentB) {
        this.contentB = contentB;
    }

    public Relationship getRelationship() {
        return relationship;
    }

    public void setRelationship(Relationship relationship) {
        this.relationship = relationship;
    }

    public RelationshipKind getRelationshipKind() {
        return relationshipKind;
    }

    public void setRelationshipKind(RelationshipKind relationshipKind) {
        this.relationshipKind = relationshipKind;
    }

    public RelationshipDefinition getRelationshipDefinition() {
        return relationshipDefinition;
    }

    public void setRelationshipDefinition(RelationshipDefinition relationshipDefinition) {
        this.relationshipDefinition = relationshipDefinition;
    }

    public ContentDefinition getContentDefinition() {
        return contentDefinition;
    }

    public void setContentDefinition(ContentDefinition contentDefinition) {
        this.contentDefinition = contentDefinition;
    }

    /**
     * Returns the live list, so caller changes alter the wrapper's entities.
     */
    public List<Object> getEntities() {
        return entities;
    }

    public boolean hasEntities() {
        return (entities != null) && !entities.isEmpty();
    }

    /**
     * Builds a new list on each call, keeping only Relationship instances in entity order; changes
     * to it do not affect the entities.
     */
    public List<Relationship> getRelationships() {
        List<Relationship> relationships = new ArrayList<Relationship>();
        for (Object o : getEntities()) {
            if (o instanceof Relationship) {
                relationships.add((Relationship) o);
            }
        }
        return relationships;
    }

    /**
     * A null argument is ignored and the current list kept; otherwise the given list itself is
     * stored, not copied.
     */
    public void setEntities(List<Object> entities) {
        if (entities != null) {
            this.entities = entities;
        }
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Same null handling as setEntities: null keeps the current map, and any other map is stored
     * as is and shared with the caller.
     */
    public void setParameters(Map<String, Object> parameters) {
        if (parameters != null) {
            this.parameters = parameters;
        }
    }

    public ContentStatus getContentStatus() {
        return contentStatus;
    }

    public void setContentStatus(ContentStatus contentStatus) {
        this.contentStatus = contentStatus;
    }

    public ContentSource getContentSource() {
        return contentSource;
    }

    public void setContentSource(ContentSource contentSource) {
        this.contentSource = contentSource;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
