/*
 * Writes every content definition returned by the DefinitionService to its own indented UTF-8 XML
 * file under export/contentDefinitions. doExport creates the folders, and each definition gets a
 * file name derived from its name. It is then serialized by asking the object to build its own DOM
 * element. One shared OutputFormat configures every file.
 */
package com.calberel.pp;

import com.calberel.content.ContentDefinition;
import com.calberel.content.DefinitionService;
import com.calberel.utils.domain.PersistentObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.w3c.dom.Document;

@Name("ppExporter")
@Scope(ScopeType.EVENT)
public class PPExporter {

    private static final Logger log = Logger.getLogger(PPExporter.class);

    @In(create = true)
    private DefinitionService definitionService;

    /**
     * Shared by all files written by this instance; the third argument turns indenting on, and the
     * constructor sets the indent width to four.
     */
    private OutputFormat format = new OutputFormat("XML", "UTF-8", true);

    public PPExporter() {
        super();
        format.setIndent(4);
    }

    public void doExport() {
        try {
            File exportDir = new File("export");
            // Existing folders are reused. The result of mkdir is not checked, so a folder that
            // cannot be made shows up later as an IOException when the file stream opens.
            exportDir.mkdir();
            File cdDir = new File(exportDir, "contentDefinitions");
            cdDir.mkdir();
            exportContentDefinitions(cdDir);
        } catch (IOException e) {
            log.error("Caught IOException: " + e.getMessage());
        }
    }

    private void exportContentDefinitions(File cdDir) throws IOException {
        int i = 1;
        for (ContentDefinition cd : definitionService.getContentDefinitions()) {
            StringBuilder filename = new StringBuilder();
            // Unnamed definitions are numbered by a counter of their own. Names "A", "", "B", ""
            // give A.xml, Unknown_1.xml, B.xml and Unknown_2.xml.
            if (cd.getName().length() == 0) {
                filename.append("Unknown_");
                filename.append(i++);
            } else {
                filename.append(cd.getName());
            }
            filename.append(".xml");
            exportContentDefinition(cd, cdDir, filename.toString());
        }
    }

    private void exportContentDefinition(ContentDefinition cd, File cdDir, String filename) throws IOException {
        exportObject(cd, cdDir, filename);
    }

    private void exportObject(PersistentObject object, File dir, String filename) throws IOException {
        // The finally block closes this stream even when building or serializing the document
        // fails.
        FileOutputStream stream = new FileOutputStream(new File(dir, filename));
        try {
            XMLSerializer serializer = new XMLSerializer(stream, format);
            serializer.asDOMSerializer();
            Document document = new DocumentImpl();
            // The object builds its element against this new document, and that element becomes
            // the document's single root.
            document.appendChild(object.getElement(document));
            serializer.serialize(document);
        } finally {
            stream.close();
        }
    }
}
