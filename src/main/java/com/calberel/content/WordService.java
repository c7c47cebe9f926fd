/*
 * Reads and writes Word entities belonging to one Environment through a Seam-injected JPA
 * EntityManager, with a new instance per Seam event. Each typed "enabled" getter calls getWords
 * with a fixed WordType and enabledOnly set to true. Lookups by uid or by word text return the
 * first row or null. The paged getWords runs a count query and a select that share one where
 * clause and parameter map, and passes the count to a Pager before reading its window of rows.
 */
package com.calberel.content;

import com.calberel.kiwi.Environment;
import com.calberel.utils.Pager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("wordService")
@Scope(ScopeType.EVENT)
public class WordService {

    private final static Logger log = Logger.getLogger(WordService.class);
    /**
     * Seam injects this from the context and creates it there if it is missing.
     */
    @In(create = true)
    private EntityManager entityManager;

    public List<Word> getEnabledBlockedSwearWords(Environment env) {
        return getWords(env, WordType.PROFANITY_BLOCK, true);
    }

    public List<Word> getEnabledReplaceSwearWords(Environment env) {
        return getWords(env, WordType.PROFANITY_REPLACE, true);
    }

    public List<Word> getEnabledWatchWords(Environment env) {
        return getWords(env, WordType.WATCHWORD, true);

    }

    public List<Word> getEnabledBlockedIPAddresses(Environment env) {
        return getWords(env, WordType.IP_ADDRESS_BLOCK, true);
    }

    public List<Word> getEnabledWatchedIPAddresses(Environment env) {
        return getWords(env, WordType.IP_ADDRESS_WATCH, true);
    }

    public List<Word> getEnabledSpamWords(Environment env) {
        return getWords(env, WordType.SPAM, true);
    }

    public List<Word> getEnabledBlockedUserWords(Environment env) {
        return getWords(env, WordType.USER_BLOCK, true);
    }

    public List<Word> getEnabledWatchedUserWords(Environment env) {
        return getWords(env, WordType.USER_WATCH, true);

    }

    /**
     * Returns the first Word whose uid matches in this environment, or null when there is none;
     * env must not be null because its id is read.
     */
    public Word getWordByUid(Environment env, String uid) {
        List<Word> results = entityManager.createQuery("from Word w where w.environment.id = :envId  and w.uid = :uid").
                setParameter("envId", env.getId()).
                setParameter("uid", uid).
                getResultList();
        if (!results.isEmpty()) {
            return results.get(0);
        }
        return null;

    }

    /**
     * Matches the word text exactly within the environment; the query has no ORDER BY, so with
     * duplicates the row returned is not fixed.
     */
    public Word getWord(Environment env, String word) {
        List<Word> results = entityManager.createQuery("from Word w where w.environment.id = :envId  and w.word = :word").
                setParameter("envId", env.getId()).
                setParameter("word", word).
                getResultList();
        if (!results.isEmpty()) {
            return results.get(0);
        }
        return null;

    }

    @SuppressWarnings(value = "unchecked")
    public List<Word> getWords(Environment env, WordType type, boolean enabledOnly) {
        // Both values are bound as parameters; the enabled filter is added only when enabledOnly
        // is true.
        String query = "from Word w where w.environment.id = :envId and w.wordType = :type";
        if (enabledOnly) {
            query += " and w.enabled = true ";
        }
        return entityManager.createQuery(query).
                setParameter("envId", env.getId()).
                setParameter("type", type).
                getResultList();

    }

    public List<Word> getWords(Environment env, int page, Pager pager) {
        List<Word> words = null;
        String fullSelect = "SELECT word ";
        String countSelect = "SELECT count(word) ";
        String query = "FROM Word word WHERE word.environment.id = :environmentId ";
        // One parameter map feeds both queries, so the count and the page are always read with the
        // same filter.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("environmentId", env.getId());
        // Only the select is ordered (by word text, ascending); a count does not need an order.
        Query fullQuery = entityManager.createQuery(fullSelect + query + " ORDER BY word.word ASC");
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            fullQuery.setParameter(param.getKey(), param.getValue());
        }
        Query countQuery = entityManager.createQuery(countSelect + query);
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            countQuery.setParameter(param.getKey(), param.getValue());
        }
        Long count = (Long) countQuery.getSingleResult();
        // The total is set before the current page so the pager has both when it computes the
        // start offset used below.
        pager.setItems(count.intValue());
        pager.setCurrentPage(page);
        words = fullQuery.setMaxResults(pager.getItemsPerPage()).setFirstResult((int) pager.getStart()).getResultList();
        // This is the number of rows actually returned, which can be smaller than itemsPerPage on
        // the last page.
        pager.setItemsFound(words.size());
        return words;

    }

    public void save(Word word) {
        entityManager.persist(word);
    }

    public void remove(Word word) {
        // remove needs a managed entity, so merge first returns a managed copy of a possibly
        // detached word.
        entityManager.remove(entityManager.merge(word));
    }
}
