package com.calberel.plum;

import com.calberel.engine.Engine;
import com.calberel.engine.EngineSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Puts the skin (the FreeMarker templates the resources render with) into the directory of the
 * setting skinDir (default skins/default, below the working directory), where the resources read
 * it: a copy of the default skin shipped on the classpath (/skins/default), or, when the engine was
 * started with -initialiseSkinsFromSvn, a checkout of the SVN URL of the setting svnSkinUrl. Files
 * already there are overwritten.
 */
@Name("plumImporter")
@Scope(ScopeType.EVENT)
public class PlumImporter {

    private static final Logger log = Logger.getLogger(PlumImporter.class);

    public static final String DEFAULT_SKIN = "skins/default";

    public void doImport() {
        File skinDir = new File(EngineSettings.get("skinDir", DEFAULT_SKIN));
        Engine engine = Engine.getEngine();
        try {
            if (engine != null && engine.isInitialiseSkinsFromSvn()) {
                checkout(EngineSettings.get("svnSkinUrl", ""), skinDir);
            } else {
                copyDefaultSkin(skinDir);
            }
        } catch (IOException | URISyntaxException | SVNException e) {
            throw new IllegalStateException("Unable to put the skin into " + skinDir.getAbsolutePath(), e);
        }
    }

    private void checkout(String url, File skinDir) throws SVNException {
        if (StringUtils.isBlank(url)) {
            throw new IllegalStateException("-initialiseSkinsFromSvn needs the setting svnSkinUrl");
        }
        SVNRepositoryFactoryImpl.setup();
        DAVRepositoryFactory.setup();
        FSRepositoryFactory.setup();
        SVNClientManager clientManager = SVNClientManager.newInstance();
        try {
            long revision = clientManager.getUpdateClient().doCheckout(SVNURL.parseURIEncoded(url), skinDir,
                    SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, true);
            log.info("Checked out the skin " + url + " at revision " + revision + " into " + skinDir.getAbsolutePath());
        } finally {
            clientManager.dispose();
        }
    }

    /**
     * Copies every file below the classpath folder of the default skin, from a directory or a jar.
     */
    private void copyDefaultSkin(File skinDir) throws IOException, URISyntaxException {
        URL url = PlumImporter.class.getClassLoader().getResource(DEFAULT_SKIN);
        if (url == null) {
            throw new IllegalStateException("The default skin is not on the classpath: " + DEFAULT_SKIN);
        }
        int count = 0;
        if (url.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            connection.setUseCaches(false);
            String prefix = connection.getEntryName() + "/";
            try (JarFile jar = connection.getJarFile()) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            copy(in, new File(skinDir, entry.getName().substring(prefix.length())));
                        }
                        count++;
                    }
                }
            }
        } else {
            Path source = Paths.get(url.toURI());
            List<Path> files;
            try (Stream<Path> paths = Files.walk(source)) {
                files = paths.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            for (Path file : files) {
                try (InputStream in = Files.newInputStream(file)) {
                    copy(in, new File(skinDir, source.relativize(file).toString()));
                }
                count++;
            }
        }
        log.info("Copied " + count + " files of the default skin into " + skinDir.getAbsolutePath());
    }

    private static void copy(InputStream in, File target) throws IOException {
        target.getParentFile().mkdirs();
        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
