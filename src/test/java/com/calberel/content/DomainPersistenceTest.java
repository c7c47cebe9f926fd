package com.calberel.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.calberel.ContentTestSupport;
import com.calberel.kiwi.Environment;

import javax.persistence.EntityManager;

import org.jboss.seam.Component;
import org.jboss.seam.contexts.Lifecycle;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The domain layer on MariaDB through the Seam stand-in: what one event stores, the next reads back
 * through the services' own queries.
 */
public class DomainPersistenceTest {

    @BeforeClass
    public static void boot() {
        ContentTestSupport.boot();
    }

    @Test
    public void storesAndReadsBackTheDomain() throws Exception {
        String[] uids = store();
        Lifecycle.beginCall();
        try {
            EntityManager entityManager = (EntityManager) Component.getInstance("entityManager", true);
            Environment environment = (Environment) entityManager
                    .createQuery("FROM Environment e WHERE e.name = :name")
                    .setParameter("name", "Test Environment").getSingleResult();
            DefinitionService definitionService = (DefinitionService) Component.getInstance("definitionService", true);
            ContentService contentService = (ContentService) Component.getInstance("contentService", true);

            ContentDefinition root = definitionService.getRootContentDefinition(environment);
            assertEquals("Root", root.getName());
            RelationshipDefinition people = definitionService.getRelationshipDefinitionByName(root, "people");
            assertEquals("Person", people.getContentDefinitionB().getName());
            PropertySheetGroup group = definitionService.getPropertySheetGroupByUid(environment, uids[0]);
            PropertySheet sheet = definitionService.getPropertySheetByUid(group, uids[1]);
            assertEquals("All", root.getProperties().getProperty("viewers"));
            assertNotNull(sheet);

            Relationship relationship = contentService.getRelationshipByUid(environment, uids[2]);
            assertEquals("Jo Bloggs", relationship.getContentB().getValue());
            assertEquals("jo", relationship.getPath());
            assertEquals("Virgin Media", relationship.getSource().getName());
            assertEquals("guest", relationship.getCreatedBy().getUsername());

            Content location = contentService.getContentByUID(uids[3]);
            LocationContent extension = (LocationContent) location.getExtension();
            assertEquals(-0.12, extension.getPoint().getX(), 1e-9);
            assertEquals(51.5, extension.getPoint().getY(), 1e-9);
            assertNull(definitionService.getContentDefinitionByName(environment, "Nothing"));
        } finally {
            Lifecycle.endCall();
        }
    }

    /**
     * Stores an environment with its guest user, a root definition whose people relationship has a
     * property sheet group, two contents joined by it and a location; returns the uids of the group,
     * its sheet, the relationship and the location content.
     */
    private String[] store() throws Exception {
        return ContentTestSupport.inEvent(() -> {
            Environment environment = ContentTestSupport.createEnvironment("Test Environment");

            ContentDefinition root = new ContentDefinition(environment, ContentType.TEXT_SHORT);
            root.setName("Root");
            PropertySheetGroup group = new PropertySheetGroup(environment, "default", "viewers=All\n");
            root.setPropertySheetGroup(group);
            ContentDefinition person = new ContentDefinition(environment, ContentType.TEXT_SHORT);
            person.setName("Person");
            person.setPlural("People");
            ContentDefinition place = new ContentDefinition(environment, ContentType.EXTENSION);
            place.setName("Location");
            place.setExtensionClassName(LocationContent.class.getName());
            DefinitionService definitionService = (DefinitionService) Component.getInstance("definitionService", true);
            definitionService.save(root);
            definitionService.save(person);
            definitionService.save(place);
            RelationshipDefinition people = new RelationshipDefinition(root, person, RelationshipType.MULTIPLE, "people");
            definitionService.save(people);

            ContentSource source = new ContentSource(environment, "Virgin Media", "", "false");
            ContentService contentService = (ContentService) Component.getInstance("contentService", true);
            contentService.save(source);
            Content rootContent = new Content(root, "root");
            Content jo = new Content(person, "Jo Bloggs");
            contentService.save(rootContent);
            contentService.save(jo);
            Relationship relationship = new Relationship(people, null, rootContent, jo, ContentStatus.PUBLISH, source, "jo", "Jo Bloggs");
            contentService.save(relationship);
            Content here = new Content(place);
            here.setExtension(new LocationContent(here, "1 The Street", "", "", "", "Town", "London", "", "GB", "N1", -0.12, 51.5));
            contentService.save(here);
            PropertySheet sheet = group.getPropertySheets().iterator().next();
            return new String[] {group.getUid(), sheet.getUid(), relationship.getUid(), here.getUid()};
        });
    }
}
