package com.calberel.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.drools.RuleBase;
import org.drools.RuleBaseFactory;
import org.drools.compiler.DroolsParserException;
import org.drools.compiler.PackageBuilder;

/**
 * Compiles a DRL file from the classpath into a RuleBase, e.g. rules/content.drl for the
 * "contentRuleBase" component that ContentRuleService uses.
 */
public class RuleBaseLoader {

    private static final Logger log = Logger.getLogger(RuleBaseLoader.class);

    private RuleBaseLoader() {
    }

    /**
     * Reads the resource with this class's class loader and compiles it. A missing resource, a
     * read error or any compile error gives IllegalStateException; compile errors are listed in
     * its message.
     */
    public static RuleBase load(String classpathResource) {
        InputStream stream = RuleBaseLoader.class.getClassLoader().getResourceAsStream(classpathResource);
        if (stream == null) {
            throw new IllegalStateException("Rule file not found on the classpath: " + classpathResource);
        }
        PackageBuilder builder = new PackageBuilder();
        try {
            try {
                builder.addPackageFromDrl(new InputStreamReader(stream, "UTF-8"));
            } finally {
                stream.close();
            }
        } catch (DroolsParserException e) {
            throw new IllegalStateException("Unable to parse rule file " + classpathResource, e);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read rule file " + classpathResource, e);
        }
        if (builder.hasErrors()) {
            throw new IllegalStateException("Errors in rule file " + classpathResource + ":\n" + builder.getErrors());
        }
        RuleBase ruleBase = RuleBaseFactory.newRuleBase();
        ruleBase.addPackage(builder.getPackage());
        log.info("Loaded rule file " + classpathResource + " with "
                + builder.getPackage().getRules().length + " rules");
        return ruleBase;
    }
}
