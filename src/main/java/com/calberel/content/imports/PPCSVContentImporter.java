package com.calberel.content.imports;

import com.calberel.kiwi.Environment;
import com.calberel.kiwi.KiwiBeans;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.annotation.ejb.TransactionTimeout;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.TransactionPropagationType;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.contexts.Contexts;

/**
 * A PP implementation of the CSVContentImporter.
 * This class kicks off an import of files in a sub-directory of 'export'
 * ('export/content' by default).
 * <p/>
 * All entries in this directory will be checked to see if they are files
 * and then they will be checked to see if they are a CSV file type.
 * Readable files with extension .csv whose name starts with the given
 * file pattern (or "D" when none is given) will be imported.
 */
@Name("ppCSVContentImporter")
@Scope(ScopeType.EVENT)
public class PPCSVContentImporter extends CSVContentImporter {

    protected static final Logger log = Logger.getLogger(PPCSVContentImporter.class);

    /**
     * Set by each directory import and read by getDefaultEnvironment. A direct doImport(File) call
     * uses whatever name was set last.
     */
    protected String env;

    public PPCSVContentImporter() {
        super();
    }

    public Map<String, Boolean> doImport(String env) throws ContentImporterException {
        return doImport(env, null);
    }

    public Map<String, Boolean> doImport(String env, String filePattern) throws ContentImporterException {
        return doImport(env, "content", filePattern);
    }

    /**
     * Scans export/<dirctory> relative to the working directory; a missing directory imports
     * nothing.
     */
    protected Map<String, Boolean> doImport(String env, String dirctory, String filePattern) throws ContentImporterException {
        this.env = env;
        // LinkedHashMap keeps the report in directory listing order.
        Map<String, Boolean> rtnMap = new LinkedHashMap<String, Boolean>();
        File exportDir = new File("export");
        File importDir = new File(exportDir, dirctory);
        for (File file : importDir.isDirectory() ? importDir.listFiles() : new File[0]) {
            if (file.isFile()) {
                if (file.canRead()) {
                    if (isCSVFile(file) && isValidName(file, filePattern)) {
                        log.info("Attempting to import file '" + file.getName() + "'");
                        Long time = System.currentTimeMillis();
                        boolean status = false;
                        // A failing file is logged and recorded as false, so the remaining files
                        // are still attempted.
                        try {
                            status = doImport(file);
                        } catch (ContentImporterException ex) {
                            log.error(ex);
                        }
                        time = System.currentTimeMillis() - time;
                        log.info("Import status of file '" + time + ": " + file.getName() + "' is '" + status + "'");
                        // Imported files are keyed with elapsed milliseconds, e.g. "1532: D1.csv".
                        // Skipped files are keyed by bare name, and unreadable files get no entry.
                        rtnMap.put(time + ": " + file.getName(), status);
                    } else {
                        log.info("Skipping import, not CSV file  '" + file.getName() + "'");
                        rtnMap.put(file.getName(), false);
                    }
                } else {
                    log.warn("Unable to read file '" + file.getName() + "'");
                }
            }
        }
        // The report goes to standard output, but only when info logging is enabled.
        if (log.isInfoEnabled()) {
            System.out.println("|-------------------------------------------------------------|");
            System.out.println("   PP CSV Content Importer Status Report " + this.env);
            System.out.println("|-------------------------------------------------------------|");
            for (String filename : rtnMap.keySet()) {
                System.out.println(filename + ", " + rtnMap.get(filename));
            }
            System.out.println("|-------------------------------------------------------------|");
        }
        return rtnMap;
    }

    // Protect against other files, hidden files
    protected boolean isValidName(File file, String filePattern) {
        // The prefix match is case-sensitive. A blank pattern falls back to "D", which also skips
        // hidden dot-files.
        if (!StringUtils.isBlank(filePattern)) {
            return file.getName().startsWith(filePattern);
        }
        return file.getName().startsWith("D");
    }

    protected boolean isCSVFile(File file) {
        // Compares the text after the last dot, ignoring case. A name with no dot is compared
        // whole, so a file named "csv" passes.
        String fName = file.getName();
        return fName.substring(fName.lastIndexOf(".") + 1).equalsIgnoreCase("csv");
    }


    /**
     * Asks for a new transaction on each call, with the given timeout, instead of joining the
     * caller's.
     */
    @Transactional(TransactionPropagationType.REQUIRED)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @TransactionTimeout(3600000)
    public boolean doImport(File file) throws ContentImporterException {
        return super.doImport(getDefaultEnvironment(), file);
    }

    /**
     * Create a transaction so that can import into the environment.
     *
     * @param stream
     * @return boolean true is import was successful
     * @throws ContentImporterException
     */
    @Transactional(TransactionPropagationType.REQUIRED)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @TransactionTimeout(3600000)
    public boolean doImport(InputStream stream) throws ContentImporterException {
        return super.doImport(getDefaultEnvironment(), stream);
    }

    /**
     * Look up the environment by name and put it into the event context.
     * @return environment in context
     */
    protected Environment getDefaultEnvironment() {
        // The result is put into the event context under "environment" as returned, before it is
        // handed to the base import.
        Environment environment = KiwiBeans.getEnvironmentService().getEnvironmentByName(env);
        Contexts.getEventContext().set("environment", environment);
        return environment;
    }

}
