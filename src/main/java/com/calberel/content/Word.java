/*
 * Holds one entry of a per-environment word list, stored as a JPA entity, and turns it into a
 * case-insensitive regular expression for finding the word in text. The stem flag widens the match
 * to trailing characters. The replacement text defaults to a run of asterisks as long as the word,
 * and the exceptions string is only stored and passed through. Entries are rendered as JSON or DOM
 * XML and can be updated from a dom4j element through string setters that parse booleans and enum
 * names. Equality uses the uid, while ordering uses the word text.
 */
package com.calberel.content;

import com.calberel.kiwi.AuditableObject;
import com.calberel.kiwi.AuditableUtils;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;

import java.util.Date;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.jboss.seam.annotations.Name;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Entity
@Table(name = "WORD")
@Name("word")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class Word implements AuditableObject, Comparable {
    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    @Column(name = "UID", unique = true, nullable = false, length = 12)
    private String uid = null;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ENVIRONMENT_ID")
    private Environment environment;

    @Column(name = "WORD", nullable = false, length = 50)
    private String word = "";

    @Column(name = "WORD_TYPE", nullable = false)
    private WordType wordType = WordType.PROFANITY_BLOCK;

    /**
     * When true, getPattern also accepts any non-whitespace characters after the word.
     */
    @Column(name = "STEM", nullable = false)
    private boolean stem = false;

    /**
     * Left empty, this makes getReplaceString fall back to asterisks.
     */
    @Column(name = "REPLACE_STRING", nullable = false, length = 50)
    private String replaceString = "";

    @Column(name = "ENABLED", nullable = false)
    private boolean enabled = true;

    @Column(name = "EXCEPTIONS", nullable = false, length = 255)
    private String exceptions = "";

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "CREATED_USER_ID")
    private User createdBy = null;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "MODIFIED_USER_ID")
    private User modifiedBy = null;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATED", nullable = false)
    private Date created = null;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "MODIFIED", nullable = false)
    private Date modified = null;

    /**
     * setUid ignores null, so the uid set here stays non-null; onCreate does not generate one.
     */
    public Word() {
        setUid(UidGen.getUid());
    }

    public Word(Environment environment) {
        this();
        setEnvironment(environment);
    }

    public Word(Environment environment, String word) {
        this();
        setEnvironment(environment);
        setWord(word);
    }

    public Pattern getPattern() {
        // Builds the regex from parts: a word boundary, any non-whitespace prefix, the word's
        // characters with one optional character outside a-z allowed between each pair, an
        // optional stem suffix, and a closing boundary. For "cat" without stem this gives
        // (\b)(([^\s]*)c[^a-z]?a[^a-z]?t)(\b), which matches "cat", "c.a.t" and "bobcat"; group 2
        // holds the whole matched word.
        StringBuilder ret = new StringBuilder("(\\b)(([^\\s]*)");
        // Splits the word into single characters, so that a separator can be placed between each
        // pair.
        String[] wd = getWord().split("");
        for (int i = 0; i < wd.length; i++) {
            ret.append(wd[i]);
            if (i + 1 != wd.length) {
                ret.append("[^a-z]?");
            }
        }
        // With stem on, "cats" and "catty" match as well; without it the word must end at a
        // boundary, so "cats" does not match.
        if (isStem()) {
            ret.append("([^\\s]*)");
        }
        ret.append(")(\\b)");
        return Pattern.compile(ret.toString(), Pattern.CASE_INSENSITIVE);
    }

    @Override
    public String toString() {
        return "Word: " + getWord();
    }

    @Transient
    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    @Transient
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("word", getWord());
        obj.put("wordType", getWordType());
        obj.put("stem", isStem());
        obj.put("enabled", isEnabled());
        obj.put("replaceString", getReplaceString());
        obj.put("exceptions", getExceptions());
        if (detailed) {
            obj.put("environment", getEnvironment().getJSONObject());
            if (getCreatedBy() != null) {
                obj.put("createdBy", getCreatedBy().getIdentityJSONObject());
            }
            if (getModifiedBy() != null) {
                obj.put("modifiedBy", getModifiedBy().getIdentityJSONObject());
            }
            obj.put("created", getCreated());
            obj.put("modified", getModified());
        }
        return obj;
    }

    @Transient
    public JSONObject getIdentityJSONObject() throws JSONException {
        return APIUtils.getIdentityJSONObject(this);
    }

    @Transient
    public Element getElement(Document document) {
        return getElement(document, true);
    }

    @Transient
    public Element getElement(Document document, boolean detailed) {
        Element element = document.createElement("Word");
        element.setAttribute("uid", getUid());
        element.appendChild(APIUtils.getElement(document, "Word", getWord()));
        element.appendChild(APIUtils.getElement(document, "WordType", getWordType().getName()));
        element.appendChild(APIUtils.getElement(document, "Stem", isStem() ? "true" : "false"));
        element.appendChild(APIUtils.getElement(document, "Enabled", isEnabled() ? "true" : "false"));
        element.appendChild(APIUtils.getElement(document, "ReplaceString", getReplaceString()));
        element.appendChild(APIUtils.getElement(document, "Exceptions", getExceptions()));
        if (detailed) {
            element.appendChild(getEnvironment().getIdentityElement(document));
            if (getCreatedBy() != null) {
                element.appendChild(getCreatedBy().getIdentityElement(document));
            }
            if (getModifiedBy() != null) {
                element.appendChild(getModifiedBy().getIdentityElement(document));
            }
            element.setAttribute("created", getCreated().toString());
            element.setAttribute("modified", getModified().toString());
        }
        return element;
    }

    public void populate(org.dom4j.Element element) {
        // Copies only the children that are present; missing ones leave the current value. The id,
        // environment and audit fields are never read from the element.
        if (element.attributeValue("uid") != null) {
            setUid(element.attributeValue("uid"));
        }
        if (element.elementText("Word") != null) {
            setWord(element.elementText("Word"));
        }
        if (element.elementText("Stem") != null) {
            setStem(element.elementText("Stem"));
        }
        if (element.elementText("Enabled") != null) {
            setEnabled(element.elementText("Enabled"));
        }
        if (element.elementText("ReplaceString") != null) {
            setReplaceString(element.elementText("ReplaceString"));
        }
        if (element.elementText("Exceptions") != null) {
            setExceptions(element.elementText("Exceptions"));
        }
        if (element.elementText("WordType") != null) {
            setWordType(element.elementText("WordType"));
        }
    }

    @Transient
    public Element getIdentityElement(Document document) {
        return APIUtils.getIdentityElement(document, this);
    }

    public boolean equals(Object o) {
        // Same uid, ignoring case, matching hashCode.
        return (this == o) || (o instanceof Word && getUid().equalsIgnoreCase(((Word) o).getUid()));
    }

    /**
     * Orders by the word text ignoring case, not by uid, so two distinct entries for "Cat" and
     * "cat" compare as 0 while equals is false.
     */
    public int compareTo(Object o) throws ClassCastException {
        if (this == o) {
            return 0;
        } else if (equals(o)) {
            return 0;
        } else {
            Word word = (Word) o;
            return getWord().compareToIgnoreCase(word.getWord());
        }
    }

    @Override
    public int hashCode() {
        return getUid().toUpperCase().hashCode();
    }

    @PrePersist
    public void onCreate() {
        AuditableUtils.onCreate(this);
    }

    @PreUpdate
    public void onModify() {
        AuditableUtils.onModify(this);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        // Unlike the other setters, this one stores null too.
        this.id = id;
    }

    public String getUid() {
        if (this.uid == null) {
            setUid(UidGen.getUid());
        }
        return uid;
    }

    public void setUid(String uid) {
        if (uid != null) {
            this.uid = uid;
        }
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        if (environment != null) {
            this.environment = environment;
        }
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        if (word == null) {
            word = "";
        }
        this.word = word;
    }

    public boolean isStem() {
        return stem;
    }

    public void setStem(boolean stem) {
        this.stem = stem;
    }

    public void setStem(String stem) {
        if (stem != null) {
            // Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" set false;
            // null leaves the flag unchanged.
            this.stem = Boolean.valueOf(stem);
        }
    }

    public String getReplaceString() {
        // An empty replacement is swapped at read time for one asterisk per character of the word:
        // "cat" gives "***". The stored field stays empty.
        if (replaceString.isEmpty()) {
            return getStars(getWord());
        }
        return replaceString;
    }

    private static String getStars(String replace) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < replace.length(); i++) {
            ret.append("*");
        }
        return ret.toString();
    }

    public void setReplaceString(String replaceString) {
        if (replaceString == null) {
            replaceString = "";
        }
        this.replaceString = replaceString;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabled(String enabled) {
        // Parses the same way as setStem(String).
        if (enabled != null) {
            this.enabled = Boolean.valueOf(enabled);
        }
    }

    public String getExceptions() {
        return exceptions;
    }

    public void setExceptions(String exceptions) {
        if (exceptions == null) {
            exceptions = "";
        }
        this.exceptions = exceptions;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        if (createdBy != null) {
            this.createdBy = createdBy;
        }
    }

    public User getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(User modifiedBy) {
        if (modifiedBy != null) {
            this.modifiedBy = modifiedBy;
        }
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        if (created != null) {
            this.created = created;
        }
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        if (modified != null) {
            this.modified = modified;
        }
    }

    public WordType getWordType() {
        return wordType;
    }

    public void setWordType(WordType wordType) {
        if (wordType != null) {
            this.wordType = wordType;
        }
    }

    public void setWordType(String name) {
        // Needs the exact constant name; an unknown name is ignored and keeps the current type.
        if (name != null) {
            try {
                setWordType(WordType.valueOf(name));
            } catch (IllegalArgumentException e) {
                // do nothing for now
            }
        }
    }
}
