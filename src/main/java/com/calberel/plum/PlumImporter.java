package com.calberel.plum;

import com.calberel.engine.Engine;
import com.calberel.engine.EngineSettings;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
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
     * Copies every file below the classpath folder of the default skin.
     */
    private void copyDefaultSkin(File skinDir) throws IOException, URISyntaxException {
        URL url = PlumImporter.class.getClassLoader().getResource(DEFAULT_SKIN);
        if (url == null) {
            throw new IllegalStateException("The default skin is not on the classpath: " + DEFAULT_SKIN);
        }
        FileUtils.copyDirectory(new File(url.toURI()), skinDir);
        log.info("Copied the default skin into " + skinDir.getAbsolutePath());
    }
}
