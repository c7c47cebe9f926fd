package com.calberel.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The engine's settings: engine.properties on the classpath, with each key of an optional
 * engine.properties in the working directory taking its place. Both files are read once, on first
 * use.
 */
public class EngineSettings {

    private static final Logger log = Logger.getLogger(EngineSettings.class);

    public static final String FILE_NAME = "engine.properties";

    private static Properties settings;

    private EngineSettings() {
    }

    /**
     * The value of the key, trimmed, or the default when the key is absent.
     */
    public static String get(String key, String defaultValue) {
        String value = getSettings().getProperty(key);
        return value == null ? defaultValue : value.trim();
    }

    /**
     * A copy of all settings, e.g. to list the keys that share a prefix.
     */
    public static Properties getAll() {
        Properties copy = new Properties();
        copy.putAll(getSettings());
        return copy;
    }

    private static synchronized Properties getSettings() {
        if (settings == null) {
            Properties loaded = new Properties();
            try {
                InputStream stream = EngineSettings.class.getClassLoader().getResourceAsStream(FILE_NAME);
                if (stream != null) {
                    try {
                        loaded.load(stream);
                    } finally {
                        stream.close();
                    }
                }
                File local = new File(FILE_NAME);
                if (local.isFile()) {
                    InputStream localStream = new FileInputStream(local);
                    try {
                        loaded.load(localStream);
                    } finally {
                        localStream.close();
                    }
                    log.info("Settings of " + local.getAbsolutePath() + " override the defaults");
                }
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read " + FILE_NAME, e);
            }
            settings = loaded;
        }
        return settings;
    }
}
