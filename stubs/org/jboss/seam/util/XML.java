/*
 * Stand-in for JBoss Seam 2 (not served by any registry), written from this project's callers.
 */
package org.jboss.seam.util;

import java.io.InputStream;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * XML parsing helper.
 */
public class XML {

    /**
     * Parses the stream with dom4j and returns the document's root element. The caller closes the
     * stream.
     */
    public static Element getRootElement(InputStream stream) throws DocumentException {
        return new SAXReader().read(stream).getRootElement();
    }
}
