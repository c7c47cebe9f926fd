/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.data;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.log4j.Logger;
import org.restlet.resource.Representation;
import org.restlet.util.Series;

/**
 * Form fields, query parameters or headers. Parsed from "a=1&b=2" text: names and values are
 * URL-decoded as UTF-8 ("+" is a space), and a field without "=" has a null value.
 */
public class Form extends Series<Parameter> {

    private static final Logger log = Logger.getLogger(Form.class);

    public Form() {
    }

    /**
     * Parses a query string or an application/x-www-form-urlencoded body.
     */
    public Form(String queryString) {
        parse(queryString);
    }

    /**
     * Parses the text of an application/x-www-form-urlencoded representation; this reads it. An
     * unreadable one gives an empty form.
     */
    public Form(Representation webForm) {
        if (webForm != null) {
            try {
                parse(webForm.getText());
            } catch (IOException e) {
                log.warn("Could not read the form", e);
            }
        }
    }

    private void parse(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String field : text.split("&")) {
            if (field.isEmpty()) {
                continue;
            }
            int equals = field.indexOf('=');
            if (equals < 0) {
                add(decode(field), null);
            } else {
                add(decode(field.substring(0, equals)), decode(field.substring(equals + 1)));
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }
}
