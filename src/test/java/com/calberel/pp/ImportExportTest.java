/*
 * Writes a small export/ tree of definition XML, image types, content sources, words, a content
 * CSV, an image CSV and a 40x30 JPEG, then runs the pp importers against one named environment and
 * checks what they stored. The imports form a chain: importContent calls importDefinitions first
 * and importImages calls importContent first, and a static flag on each lets it run once per class
 * load, whichever test needs it first. Service calls run inside inEvent, with components fetched
 * from the Seam context through component(). All tests share the environment, the export/ and
 * images/ directories and the two status maps, so data one test changes is seen by the others.
 */
package com.calberel.pp;

import static com.calberel.ContentTestSupport.inEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calberel.ContentTestSupport;
import com.calberel.content.Content;
import com.calberel.content.ContentDefinition;
import com.calberel.content.ContentService;
import com.calberel.content.ContentSourceService;
import com.calberel.content.ContentStatus;
import com.calberel.content.ContentType;
import com.calberel.content.DefinitionService;
import com.calberel.content.Image;
import com.calberel.content.ImageContent;
import com.calberel.content.ImageService;
import com.calberel.content.ImageTypeService;
import com.calberel.content.PPCSVImageContentImporter;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipType;
import com.calberel.content.WordService;
import com.calberel.content.WordType;
import com.calberel.content.file.ImageFileSystemStrategy;
import com.calberel.content.imports.PPCSVContentImporter;
import com.calberel.content.util.PropertiesHolder;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.KiwiBeans;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.dom4j.io.SAXReader;
import org.jboss.seam.Component;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pp import and export jobs on a small export/ tree written below the working directory. The
 * imports build on each other, so each runs once, in an event of its own, when a test first needs it.
 */
public class ImportExportTest {

    /**
     * Name of the environment every import targets; the importers take it as a string, and
     * environment() resolves it again for each lookup.
     */
    private static final String ENV = "Import Environment";
    /**
     * Relative to the working directory; write() puts every input below it, and the Image
     * definition's imageImportFSDir names its imageContent subdirectory.
     */
    private static final File EXPORT = new File("export");
    /**
     * The same relative path as the Image definition's imageFSDir, so stored image files land
     * here, where the image test counts them.
     */
    private static final File IMAGES = new File("images");

    /**
     * Root definition: its default sheet holds the permission keys, and its two MULTIPLE
     * relationships give the var names person and trivium that the CSV paths importRoot.person and
     * importRoot.trivium walk.
     */
    private static final String ROOT = "<ContentDefinition><Name>Import Root</Name>"
            + "<ContentType>TEXT_SHORT</ContentType>"
            + sheets("viewers=All\ncreators=Standard\nmodifiers=Standard\nremovers=Standard\nopinionators=All")
            + "<RelationshipDefinitions>" + rd("MULTIPLE", "Person", "") + rd("MULTIPLE", "Trivium", "")
            + "</RelationshipDefinitions></ContentDefinition>";
    /**
     * Person is a subject with an ASSOCIATION to itself: side A is named Connection, and its only
     * kind, Friend, is the default, so the CSV's Friend row and the connections lookups both
     * resolve to it.
     */
    private static final String PERSON = "<ContentDefinition><Name>Person</Name><Plural>People</Plural>"
            + "<Subject>true</Subject><ContentType>TEXT_SHORT</ContentType><RelationshipDefinitions>"
            + rd("MULTIPLE", "Album", "") + rd("MULTIPLE", "Comment", "")
            + rd("ASSOCIATION", "Person", "<SideA><Name>Connection</Name><Plural>Connections</Plural></SideA>"
                    + "<RelationshipKinds><RelationshipKind defaultKind='true'><NameA>Friend</NameA>"
                    + "</RelationshipKind></RelationshipKinds>")
            + "</RelationshipDefinitions></ContentDefinition>";
    /**
     * Album holds images, giving the path root, person, album, image that the image test walks.
     */
    private static final String ALBUM = "<ContentDefinition><Name>Album</Name><Plural>Albums</Plural>"
            + "<ContentType>TEXT_SHORT</ContentType><RelationshipDefinitions>" + rd("MULTIPLE", "Image", "")
            + "</RelationshipDefinitions></ContentDefinition>";
    /**
     * An EXTENSION definition backed by ImageContent; one property names the directory stored
     * images go to, the other the directory the image CSV and its files are read from.
     */
    private static final String IMAGE = "<ContentDefinition><Name>Image</Name><Plural>Images</Plural>"
            + "<ContentType>EXTENSION</ContentType><ExtensionClassName>com.calberel.content.ImageContent"
            + "</ExtensionClassName>" + sheets("imageFSDir=images\nimageImportFSDir=export/imageContent")
            + "</ContentDefinition>";
    /**
     * Trivia hang from the root and carry comments, which the social data import adds.
     */
    private static final String TRIVIUM = "<ContentDefinition><Name>Trivium</Name><Plural>Trivia</Plural>"
            + "<ContentType>TEXT_SHORT</ContentType><RelationshipDefinitions>" + rd("MULTIPLE", "Comment", "")
            + "</RelationshipDefinitions></ContentDefinition>";
    /**
     * The social data import needs a definition named Comment; the empty environment at the end of
     * the social test lacks one.
     */
    private static final String COMMENT = "<ContentDefinition><Name>Comment</Name><ContentType>TEXT_LONG</ContentType>"
            + "</ContentDefinition>";

    /**
     * Seven data rows: the person, an opinion score on it, an album, a Friend connection through
     * the {relationship} step, and a trivium are expected to import, while the pets and album2
     * rows carry paths the definitions do not allow; the import still reports true for the file.
     */
    private static final String CSV = "LABEL,PATH,VALUE,RELATIONSHIP,CONTENT SOURCE,CITATION,DESCRIPTION\n"
            + "Name,importRoot.person,Alice Example,,Virgin Media,BBC,\n"
            + "Score,importRoot.person.$$opinionScore,A,,Virgin Media,,\n"
            + "Album,importRoot.person.albums.album,Alice's photos,,Virgin Media,,\n"
            + "Friend,importRoot.person.{relationship}.person,Bob Example,Friend,Virgin Media,,\n"
            + "Pet,importRoot.person.pets.pet,Rex,,Virgin Media,,bad path: Person has no pets\n"
            + "Note,importRoot.person.albums.album2.$valueTextLong,A note,,Virgin Media,,skipped: there is no album2\n"
            + "Fact,importRoot.trivium,Alice keeps bees,,Virgin Media,,\n";
    /**
     * The first row names the imported person, to be matched with the JPEG written in
     * writeExportTree; the second names no imported person, so no file is stored for it.
     */
    private static final String IMAGE_CSV = "Profile Name,Genre,Type,Source ref,Source URL,Source name,Licensee\n"
            + "Alice Example,Pop,portrait,A1,http://example.com/alice,Example,Example Ltd\n"
            + "Nobody Known,Pop,portrait,N1,,,\n";

    /**
     * Set only after the import's event returns, so a failed import is tried again by the next
     * test that needs it.
     */
    private static boolean definitionsImported, contentImported, imagesImported;
    /**
     * Results of the content and image importers, keyed as the importers return them; null until
     * importContent or importImages has run.
     */
    private static Map<String, Boolean> contentStatus, imageStatus;

    /**
     * Boots the container and deletes both directories, so files from an earlier run cannot
     * satisfy the assertions, then writes every input and creates the environment in an event of
     * its own.
     */
    @BeforeClass
    public static void writeExportTree() throws Exception {
        ContentTestSupport.boot();
        FileUtils.deleteDirectory(EXPORT);
        FileUtils.deleteDirectory(IMAGES);
        write("contentDefinitions/Root.xml", ROOT);
        write("contentDefinitions/Person.xml", PERSON);
        write("contentDefinitions/Album.xml", ALBUM);
        write("contentDefinitions/Image.xml", IMAGE);
        write("contentDefinitions/Trivium.xml", TRIVIUM);
        write("contentDefinitions/Comment.xml", COMMENT);
        write("imageTypes/original.xml", "<ImageType><Key>original</Key><Name>Original</Name>"
                + "<Original>true</Original><DefaultMimeType>image/jpeg</DefaultMimeType></ImageType>");
        write("imageTypes/thumb.xml", "<ImageType><Key>thumb</Key><Name>Thumbnail</Name>"
                + "<Width>100</Width><Height>100</Height><Default>true</Default></ImageType>");
        write("contentSources/VirginMedia.xml", "<ContentSource><Name>Virgin Media</Name>"
                + "<Groups>editors</Groups><Official>true</Official></ContentSource>");
        // Has no closing Name tag, so it cannot be parsed; the first test expects only the other
        // source to be stored.
        write("contentSources/broken.xml", "<ContentSource><Name>Broken</ContentSource>");
        write("words/words.xml", "<Words><Word><Word>darn</Word><WordType>PROFANITY_BLOCK"
                + "</WordType><Enabled>true</Enabled></Word><Word><Word>heck</Word><WordType>"
                + "PROFANITY_REPLACE</WordType><ReplaceString>h***</ReplaceString><Enabled>true</Enabled>"
                + "</Word></Words>");
        write("content/D1.csv", CSV);
        write("imageContent/t5_images.csv", IMAGE_CSV);
        // A 40x30 RGB JPEG with all pixels zero; the image test expects the stored original to
        // keep this size.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpeg",
                new File(EXPORT, "imageContent/alice_example.jpg"));
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                return ContentTestSupport.createEnvironment(ENV);
            }
        });
    }

    /**
     * Checks the four first imports: definitions linked through relationship var names, property
     * sheets read back as properties, both image types, the one parsable source and both word
     * kinds.
     */
    @Test
    public void importsDefinitionsImageTypesSourcesAndWords() throws Exception {
        importDefinitions();
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                Environment env = environment();
                DefinitionService definitionService = component("definitionService");
                ContentDefinition root = definitionService.getRootContentDefinition(env);
                assertEquals("Import Root", root.getName());
                assertEquals("All", root.getProperties().getProperty("viewers"));
                // Walking the root's person relationship must reach the very definition a lookup
                // by name returns, so relationship targets are resolved by name rather than
                // duplicated.
                ContentDefinition person = root.getBRelationshipDefinitionByVarName("person").getContentDefinitionB();
                assertEquals(definitionService.getContentDefinitionByName(env, "Person"), person);
                assertTrue(person.isSubject());
                // The var plural is the Plural element lower-cased: People gives people.
                assertEquals("people", person.getVarPlural());
                RelationshipDefinition connections = person.getBRelationshipDefinitionByVarPlural("connections");
                assertEquals(RelationshipType.ASSOCIATION, connections.getRelationshipType());
                assertTrue(connections.getRelationshipKindByName("Friend", "Friend").isDefaultKind());
                ContentDefinition album = person.getBRelationshipDefinitionByVarName("album").getContentDefinitionB();
                ContentDefinition image = album.getBRelationshipDefinitionByVarName("image").getContentDefinitionB();
                assertEquals(ContentType.EXTENSION, image.getContentType());
                assertEquals("images", image.getProperties().getProperty("imageFSDir"));

                ImageService imageService = component("imageService");
                assertEquals("original", imageService.getOriginalImageType(env).getKey());
                // The thumb type is the one marked Default, with a width of 100.
                assertEquals(100, imageService.getDefaultImageType(env).getWidth());
                assertEquals(2, ((ImageTypeService) component("imageTypeService")).getImageTypes(env).size());
                ContentSourceService sources = component("contentSourceService");
                assertTrue(sources.getContentSourceByName(env, "Virgin Media").isOfficial());
                // broken.xml cannot be parsed and is skipped
                assertEquals(1, sources.getContentSources(env).size());
                WordService wordService = component("wordService");
                assertEquals("darn", wordService.getEnabledBlockedSwearWords(env).get(0).getWord());
                assertEquals("h***", wordService.getWords(env, WordType.PROFANITY_REPLACE, true).get(0).getReplaceString());
                return null;
            }
        });
    }

    /**
     * Checks the content CSV rows that should import and, through alice() still finding one
     * person, that the bad rows created nothing.
     */
    @Test
    public void importsCsvContentUnderTheRoot() throws Exception {
        importContent();
        // One status per CSV file, here only D1.csv; it stays true even though two rows are
        // skipped.
        assertEquals(Collections.singletonList(true), new ArrayList<Boolean>(contentStatus.values()));
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                ContentService contentService = component("contentService");
                Relationship alice = alice();
                assertEquals("Alice Example", alice.getContentB().getValue());
                assertEquals("BBC", alice.getCitation());
                assertEquals("Virgin Media", alice.getSource().getName());
                // The score cell A is stored as an opinion score of 4 on the relationship from the
                // root.
                assertEquals(4, alice.getOpinionScoreA().intValue());
                ContentDefinition person = alice.getContentB().getDefinition();
                assertEquals("Alice's photos", album(alice).getContentB().getValue());
                Relationship friend = contentService.getPublishableAndStubRelationships(alice.getContentB(),
                        person.getBRelationshipDefinitionByVarPlural("connections")).get(0);
                assertEquals("Bob Example", friend.getContentB().getValue());
                assertTrue(friend.getRelationshipKind().isDefaultKind());
                // The friend is a STUB, which is why alice() still finds a single publishable
                // person and why this lookup must include stubs to see it.
                assertEquals(ContentStatus.STUB, friend.getStatus());
                // the bad "pets" and "album2" rows are skipped, the other rows are not
                ContentDefinition root = alice.getContentA().getDefinition();
                List<Relationship> trivia = contentService.getPublishableRelationships(alice.getContentA(),
                        Collections.singleton(root.getBRelationshipDefinitionByVarName("trivium")));
                assertEquals("Alice keeps bees", trivia.get(0).getContentB().getValue());
                // a number value is read as the decimal written
                assertEquals(new BigDecimal("0.1"), ContentDefinition.resolveValueToObj("0.1", ContentType.NUMBER));
                return null;
            }
        });
    }

    /**
     * Checks that the matching image row hangs one image under the person's album, with its
     * metadata, and that only the original was written to disk.
     */
    @Test
    public void importsProfileImagesUnderImageFSDir() throws Exception {
        importImages();
        // imageStatus is printed as the failure message, so a failing run shows every entry.
        assertTrue(imageStatus.toString(), imageStatus.containsValue(true));
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                ContentService contentService = component("contentService");
                Content album = album(alice()).getContentB();
                List<Relationship> images = contentService.updateWithContentExtension(contentService
                        .getPublishableRelationships(album, Collections.singleton(album.getDefinition()
                                .getBRelationshipDefinitionByVarName("image"))));
                assertEquals(1, images.size());
                ImageContent imageContent = (ImageContent) images.get(0).getContentB().getExtension();
                // Category and licensee come from the Type and Licensee columns of the first image
                // row.
                assertEquals("portrait", imageContent.getCategory());
                assertEquals("Example Ltd", imageContent.getLicensee());
                Image image = imageContent.getImages().iterator().next();
                assertEquals("original", image.getImageType().getKey());
                // The directory and file name are derived from the stored Image alone, so the
                // expected path can be compared directly.
                ImageFileSystemStrategy strategy = new ImageFileSystemStrategy();
                File file = new File(strategy.getImagesDirectory(image), strategy.getFileName(image));
                String uid = imageContent.getContent().getUid();
                // Expected layout: images/original, then the uid's first character as a
                // subdirectory, then the uid with .jpeg; a uid starting with 7 gives
                // images/original/7/<uid>.jpeg.
                assertEquals(new File(IMAGES, "original/" + uid.charAt(0) + "/" + uid + ".jpeg"), file);
                // only the original is stored at import time, at its own size
                BufferedImage stored = ImageIO.read(file);
                assertEquals(40, stored.getWidth());
                assertEquals(30, stored.getHeight());
                // "Nobody Known" has no profile: skipped, so Alice's is the only file
                assertEquals(1, FileUtils.listFiles(IMAGES, null, true).size());
                return null;
            }
        });
    }

    /**
     * Exports definitions into an emptied directory, keeps only this environment's files, changes
     * the stored root, adds an unparsable file and imports again; the stored root must come back
     * to its exported name and viewers.
     */
    @Test
    public void exportedDefinitionsImportAgain() throws Exception {
        importDefinitions();
        File dir = new File(EXPORT, "contentDefinitions");
        // Cleaning first means every file the loop below reads came from this export.
        FileUtils.cleanDirectory(dir);
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                ((PPExporter) component("ppExporter")).doExport();
                return null;
            }
        });
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                Environment env = environment();
                DefinitionService definitionService = component("definitionService");
                // the exporter writes every environment's definitions; their uids would collide here
                for (File file : dir.listFiles()) {
                    // The uid is read from the root element; a file whose uid is unknown in this
                    // environment is deleted, and a failed delete fails the test.
                    String uid = new SAXReader().read(file).getRootElement().attributeValue("uid");
                    if (definitionService.getContentDefinitionByUid(env, uid) == null) {
                        assertTrue(file.delete());
                    }
                }
                ContentDefinition root = definitionService.getRootContentDefinition(env);
                // Both changes are made in an event before the re-import, so the later assertions
                // show that the import overwrote stored values.
                root.setName("Renamed Root");
                root.getPropertySheetGroup().getDefaultPropertySheet().setValue("viewers=Nobody");
                return null;
            }
        });
        // The exporter names each file after the definition's name.
        assertTrue(new File(dir, "Import Root.xml").isFile());
        // Written after the cleanup loop, whose SAXReader would throw on it; the re-import is
        // expected to skip it.
        FileUtils.writeStringToFile(new File(dir, "broken.xml"), "<ContentDefinition><Name>Broken", "UTF-8");
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                ((DefinitionImporter) component("definitionImporter")).doImport(ENV);
                return null;
            }
        });
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                DefinitionService definitionService = component("definitionService");
                ContentDefinition root = definitionService.getRootContentDefinition(environment());
                assertEquals("Import Root", root.getName());
                assertEquals("All", root.getProperties().getProperty("viewers"));
                assertEquals("People", definitionService.getContentDefinitionByName(environment(), "Person").getPlural());
                return null;
            }
        });
    }

    /**
     * Imports social data over the CSV content, checks the comments on the trivium, then runs the
     * importer on an environment without a Comment definition.
     */
    @Test
    public void socialDataCommentsTheImportedContent() throws Exception {
        importContent();
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                ((SocialDataImporter) component("socialDataImporter")).doImport(ENV);
                return null;
            }
        });
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                ContentService contentService = component("contentService");
                // The root content is side A of the person relationship alice() returns.
                Content root = alice().getContentA();
                Content trivium = contentService.getPublishableRelationships(root, Collections.singleton(root
                        .getDefinition().getBRelationshipDefinitionByVarName("trivium"))).get(0).getContentB();
                // trivia hang from the root, never from a person left out of the sample, so they always get 1 to 9
                List<Relationship> comments = contentService.getPublishableRelationships(trivium,
                        trivium.getDefinition().getBRelationshipDefinitions());
                assertTrue(comments.size() >= 1 && comments.size() <= 9);
                for (Relationship comment : comments) {
                    assertEquals("Comment", comment.getContentB().getDefinition().getName());
                    assertFalse(comment.getContentB().getValue().toString().isEmpty());
                    assertEquals("Virgin Media", comment.getSource().getName());
                }
                // without a Comment definition the importer stops before any definition is processed
                ContentTestSupport.createEnvironment("Empty Environment");
                SocialDataImporter empty = component("socialDataImporter");
                empty.doImport("Empty Environment");
                assertTrue(empty.getDefinitionList().isEmpty());
                return null;
            }
        });
    }

    /**
     * Synchronized on the class like the other two import methods, so concurrent tests cannot
     * start the same import twice; all four importers share one event, definitions first.
     */
    private static synchronized void importDefinitions() throws Exception {
        if (!definitionsImported) {
            inEvent(new Callable<Object>() {
                public Object call() throws Exception {
                    ((DefinitionImporter) component("definitionImporter")).doImport(ENV);
                    ((ImageTypeImporter) component("imageTypeImporter")).doImport(ENV);
                    ((ContentSourceImporter) component("contentSourceImporter")).doImport(ENV);
                    ((WordImporter) component("wordImporter")).doImport(ENV);
                    return null;
                }
            });
            definitionsImported = true;
        }
    }

    /**
     * The content rows walk definition var names and name a content source, so definitions and
     * sources are imported first; contentStatus keeps the importer's result for the content test.
     */
    private static synchronized void importContent() throws Exception {
        importDefinitions();
        if (!contentImported) {
            contentStatus = inEvent(new Callable<Map<String, Boolean>>() {
                public Map<String, Boolean> call() throws Exception {
                    return ((PPCSVContentImporter) component("ppCSVContentImporter")).doImport(ENV);
                }
            });
            contentImported = true;
        }
    }

    /**
     * The image rows are matched against the imported person and the image lands under that
     * person's album, so content is imported first.
     */
    private static synchronized void importImages() throws Exception {
        importContent();
        if (!imagesImported) {
            imageStatus = inEvent(new Callable<Map<String, Boolean>>() {
                public Map<String, Boolean> call() throws Exception {
                    return ((PPCSVImageContentImporter) component("ppCSVImageContentImporter")).doImport(ENV);
                }
            });
            imagesImported = true;
        }
    }

    /** Alice's relationship from the root content (the only published person). */
    private static Relationship alice() {
        DefinitionService definitionService = component("definitionService");
        ContentService contentService = component("contentService");
        ContentDefinition root = definitionService.getRootContentDefinition(environment());
        List<Relationship> people = contentService.getPublishableRelationships(contentService.getRootContent(root),
                Collections.singleton(root.getBRelationshipDefinitionByVarName("person")));
        // Fails the calling test if the stub friend or any other person is publishable, so every
        // helper built on alice() relies on exactly one.
        assertEquals(1, people.size());
        return people.get(0);
    }

    /**
     * Looks the album up through the album relationship definition of the person's own definition,
     * passing an empty PropertiesHolder; the sample has one album per person.
     */
    private static Relationship album(Relationship person) {
        ContentService contentService = component("contentService");
        Content content = person.getContentB();
        return contentService.getRelationship(content,
                content.getDefinition().getBRelationshipDefinitionByVarName("album"), new PropertiesHolder());
    }

    /**
     * Looks the environment up by ENV on each call; no Environment object is kept between events.
     */
    private static Environment environment() {
        return KiwiBeans.getEnvironmentService().getEnvironmentByName(ENV);
    }

    /**
     * A Seam lookup with create set to true; the unchecked cast lets callers assign to whatever
     * service type they need, and a wrong type fails at that assignment with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T component(String name) {
        return (T) Component.getInstance(name, true);
    }

    /**
     * Wraps properties text, one key=value per line, in a group whose single sheet is named
     * default, which is also the group's default name; tests read the keys back through
     * getProperties.
     */
    private static String sheets(String value) {
        return "<PropertySheetGroup><DefaultName>default</DefaultName><PropertySheets><PropertySheet>"
                + "<Name>default</Name><Value>" + value + "</Value></PropertySheet></PropertySheets>"
                + "</PropertySheetGroup>";
    }

    /**
     * One relationship definition to the definition named otherName; more is spliced in as written
     * after the target, e.g. the side name and kinds for Person's association, or empty.
     */
    private static String rd(String type, String otherName, String more) {
        return "<RelationshipDefinition><RelationshipType>" + type + "</RelationshipType><OtherContentDefinition>"
                + "<Name>" + otherName + "</Name></OtherContentDefinition>" + more + "</RelationshipDefinition>";
    }

    /**
     * Paths are relative to EXPORT, and writeStringToFile creates missing parent directories, so
     * no directory needs creating first.
     */
    private static void write(String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(EXPORT, path), text, "UTF-8");
    }
}
