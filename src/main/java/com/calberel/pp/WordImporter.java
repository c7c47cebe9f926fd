/*
 * Imports words from XML files in export/words, where each file's root element holds one child per
 * word. doImport resolves the named environment, puts it and the guest user into the Seam event
 * context, then walks the folder. Each word element is matched by its uid attribute, then by its
 * Word child, else a new word is made. The word is filled from the element, saved if the entity
 * manager does not hold it, and flushed. The environment field, set by doImport, scopes every
 * lookup.
 */
package com.calberel.pp;

import com.calberel.content.Word;
import com.calberel.content.WordService;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.KiwiBeans;
import com.calberel.kiwi.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.util.XML;

@SuppressWarnings("unchecked")
@Name("wordImporter")
@Scope(ScopeType.EVENT)
public class WordImporter {

    private static final Logger log = Logger.getLogger(WordImporter.class);

    @In(create = true)
    private EntityManager entityManager;

    @In(create = true)
    private WordService wordService;

    /**
     * Set by doImport; null until then, and every word lookup depends on it.
     */
    private Environment environment;

    public void doImport(String env) {
        environment = KiwiBeans.getEnvironmentService().getEnvironmentByName(env);
        User user = KiwiBeans.getSiteService().getUserByUsername(environment,  "guest");
        Contexts.getEventContext().set("environment", environment);
        Contexts.getEventContext().set("user", user);
        importWords();
    }

    private void importWords() {
        File exportDir = new File("export");
        File wordsDir = new File(exportDir, "words");
        // a missing folder imports nothing
        for (File file : wordsDir.isDirectory() ? wordsDir.listFiles() : new File[0]) {
            if (file.isFile()) {
                importWords(file);
            }
        }
    }

    /**
     * The whole file is parsed before the loop starts, so a malformed file imports none of its
     * words. The failure is logged at debug level and the next file is tried.
     */
    private void importWords(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            for (Element wordElem : (List<Element>) XML.getRootElement(fis).elements()) {
                importWord(wordElem);
            }
        } catch (FileNotFoundException e) {
            log.debug("importWord() caught FileNotFoundException: " + e.getMessage());
        } catch (DocumentException e) {
            log.debug("importWord() caught DocumentException: " + e.getMessage());
        } finally {
            // Always runs; closeQuietly accepts the null stream left when the open fails.
            IOUtils.closeQuietly(fis);
        }
    }

    private Word importWord(Element element) {
        Word word = getWord(element);
        entityManager.flush();
        return word;
    }

    private Word getWord(Element element) {
        // Two elements in the same or different files with the same Word text and no matching uid
        // end up updating one word.
        Word word = wordService.getWordByUid(environment, element.attributeValue("uid"));
        if (word == null) {
            word = wordService.getWord(environment, element.elementText("Word"));
            if (word == null) {
                word = new Word(environment);
            }
        }
        word.populate(element);
        // Only new words are saved; a word the entity manager already holds is written by the
        // flush below.
        if (!entityManager.contains(word)) {
            wordService.save(word);
        }
        entityManager.flush();
        return word;
    }
}
