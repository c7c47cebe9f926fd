/*
 * Starts a server engine from the command line and loads content data into two named environments.
 * main parses options into static fields before it creates the engine and passes it to start, and
 * the instance methods read those fields. initialise runs a fixed chain of Seam component
 * importers for each environment. onStart rebuilds content indexes for each environment, then runs
 * the content and image imports only if they were requested. When requested, an export runs inside
 * an event after start returns.
 */
package com.calberel.content;

import com.calberel.content.imports.PPCSVContentImporter;
import com.calberel.content.index.ContentIndexService;
import com.calberel.engine.Engine;
import com.calberel.kiwi.KiwiImporter;
import com.calberel.plum.PlumImporter;
import com.calberel.pp.ContentSourceImporter;
import com.calberel.pp.DefinitionImporter;
import com.calberel.pp.ImageTypeImporter;
import com.calberel.pp.PPExporter;
import com.calberel.pp.SocialDataImporter;
import com.calberel.pp.WordImporter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.jboss.seam.Component;

public class ContentEngine extends Engine {

    private final static Logger log = Logger.getLogger(ContentEngine.class);

    /**
     * Set by -initialise and passed to the superclass constructor; other methods here do not read
     * it.
     */
    private static boolean initialise = false;
    /**
     * Filename pattern from -importContent. The empty default means onStart skips the content
     * import, but initialise still passes this value as it stands to the CSV importer.
     */
    private static String importContent = "";
    private static boolean importImageContent = false;
    /**
     * Every per-environment step below loops over these two names in this order, so each step
     * finishes the first environment before it starts on the second.
     */
    private static String[] environments = new String[]{"Content Virgin Environment", "Content Demo Environment"};

    public ContentEngine() {
        super();
    }

    public ContentEngine(boolean initialise) {
        super(initialise);
    }

     public ContentEngine(boolean initialise, int ajpPort) {
        super(initialise, ajpPort);
    }

    public ContentEngine(boolean initialise, int ajpPort, String serverName) {
        super(initialise, ajpPort, serverName);
    }

    public static void main(String...args) {
        log.debug("Starting ContentEngine...");
        // These defaults apply when an option is absent. Because serverName is a required option,
        // parsing fails without it, so "localhost" is always replaced once parsing succeeds.
        int ajpPort = 8010;
        String serverName = "localhost";
        /**
         * Define command-line options and parse the command line
         */
        Options options = new Options();
        // initialise
        Option initialiseOpt = new Option("initialise", false, "Initialise");
        initialiseOpt.setRequired(false);
        options.addOption(initialiseOpt);
        // initialiseSkinsFromSvnOpt
        Option initialiseSkinsFromSvnOpt = new Option("initialiseSkinsFromSvn", false, "Initialise Skins from SVN");
        initialiseSkinsFromSvnOpt.setRequired(false);
        options.addOption(initialiseSkinsFromSvnOpt);
        // export content definitions once started
        Option exportOpt = new Option("export", false, "Export content definitions");
        exportOpt.setRequired(false);
        options.addOption(exportOpt);
        // import content
        OptionBuilder.withArgName("importContent");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Import new Content filename pattern");
        Option importContentOpt = OptionBuilder.create("importContent");
        importContentOpt.setRequired(false);
        options.addOption(importContentOpt);
        // import image content
        Option importImageContentOpt = new Option("importImageContent", false, "Import new Image Content");
        importImageContentOpt.setRequired(false);
        options.addOption(importImageContentOpt);
        // ajp port
        OptionBuilder.withArgName("port");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The port number the jk listener will listen on");
        Option ajpPortOpt = OptionBuilder.create("ajpPort");
        ajpPortOpt.setRequired(false);
        options.addOption(ajpPortOpt);
        // server name
        OptionBuilder.withArgName("serverName");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The server name");
        Option serverNameOpt = OptionBuilder.create("serverName");
        // A missing -serverName makes parse throw, which leads to the help text and exit code -1.
        serverNameOpt.setRequired(true);
        options.addOption(serverNameOpt);
        // parse the command-line
        CommandLine line = null;
        CommandLineParser parser = new GnuParser();
        try {
            // On any ParseException the process exits, so line is non-null for every check below.
            line = parser.parse(options, args);
        } catch (ParseException exp) {
            new HelpFormatter().printHelp("java com.calberel.content.ContentEngine", options);
            System.exit(-1);
        }
        if (line.hasOption(initialiseOpt.getOpt())) {
            initialise = true;
        }
        if (line.hasOption(importContentOpt.getOpt())) {
            importContent = line.getOptionValue(importContentOpt.getOpt());
        }
        if (line.hasOption(importImageContentOpt.getOpt())) {
             importImageContent = true;
        }
        if (line.hasOption(ajpPortOpt.getOpt())) {
            try {
                // For example, "-ajpPort 8009" gives 8009. A value that is not an integer prints
                // help and exits rather than falling back to 8010.
                ajpPort = Integer.parseInt(line.getOptionValue(ajpPortOpt.getOpt()));
            } catch (NumberFormatException e) {
                new HelpFormatter().printHelp("java com.calberel.content.ContentEngine", options);
                System.exit(-1);
            }
        }
        if (line.hasOption(serverNameOpt.getOpt())) {
            serverName = line.getOptionValue(serverNameOpt.getOpt());
        }
        // go for it
        start(new ContentEngine(initialise, ajpPort, serverName), args);
        // The export is checked only after start returns, and it runs through runInEvent.
        if (line.hasOption(exportOpt.getOpt())) {
            runInEvent(new Runnable() {
                public void run() {
                    ((PPExporter) Component.getInstance("ppExporter", true)).doExport();
                }
            });
        }
        log.debug("...ContentEngine started.");
    }

    /**
     * The order matters for each environment: the superclass runs first, then the two
     * environment-independent importers, then definitions, image types, content sources, words,
     * CSV content, image content and social data.
     */
    public void initialise() {
        super.initialise();
        // initialise data
        KiwiImporter kiwiImporter = (KiwiImporter) Component.getInstance("kiwiImporter", true);
        kiwiImporter.doImport();
        PlumImporter plumImporter = (PlumImporter) Component.getInstance("plumImporter", true);
        plumImporter.doImport();
        DefinitionImporter definitionImporter = (DefinitionImporter) Component.getInstance("definitionImporter", true);
        for (String env : environments) {
            definitionImporter.doImport(env);
        }
        ImageTypeImporter imageTypeImporter = (ImageTypeImporter) Component.getInstance("imageTypeImporter", true);
        for (String env : environments) {
            imageTypeImporter.doImport(env);
        }
        ContentSourceImporter contentSourceImporter = (ContentSourceImporter) Component.getInstance("contentSourceImporter", true);
        for (String env : environments) {
            contentSourceImporter.doImport(env);
        }
        WordImporter wordImporter = (WordImporter) Component.getInstance("wordImporter", true);
        for (String env : environments) {
            wordImporter.doImport(env);
        }
        // This uses the static importContent pattern, which is the empty string unless
        // -importContent was given.
        for (String env : environments) {
            importContent(env);
        }
        for (String env : environments) {
            importImageContent(env);
        }
        SocialDataImporter socialDataImporter = (SocialDataImporter) Component.getInstance("socialDataImporter", true);
        for (String env : environments) {
            socialDataImporter.doImport(env);
        }
    }

    public void onStart() {
        super.onStart();
        // build Content indexes
        buildContentIndexes();
        // import new Content
        if (importContent != null && !importContent.equals("")) {
            for (String env : environments) {
                importContent(env);
            }
        }
        // import new image Content
        if (importImageContent) {
            for (String env : environments) {
                importImageContent(env);
            }
        }
    }

    public void onShutdown() {
        super.onShutdown();
    }

    /**
     * Each environment's index is built through the same contentIndexService component, and this
     * runs before any imports in onStart.
     */
    private void buildContentIndexes() {
        ContentIndexService contentIndexService = (ContentIndexService) Component.getInstance("contentIndexService", true);
        for (String env : environments) {
            contentIndexService.build(env);
        }
    }

    /**
     * The component is looked up on every call with create set to true. Every environment receives
     * the same static filename pattern.
     */
    private void importContent(String env) {
        PPCSVContentImporter contentImporter = (PPCSVContentImporter) Component.getInstance("ppCSVContentImporter", true);
        contentImporter.doImport(env, importContent);
    }

    /**
     * Unlike importContent, this passes no filename pattern, only the environment name.
     */
    private void importImageContent(String env) {
        PPCSVImageContentImporter contentImporter = (PPCSVImageContentImporter) Component.getInstance("ppCSVImageContentImporter", true);
        contentImporter.doImport(env);
    }

}
