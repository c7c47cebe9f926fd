/*
 * Imports profile images listed in CSV files into the content system. It plugs into
 * PPCSVContentImporter by overriding the entry point, the reader factory, the file-name check and
 * the per-reader import step. For each valid, non-header record, it finds the published person
 * content by profile name, then that person's album, then an image file named after the profile in
 * the configured import directory. It stores the image file through FileService before saving the
 * new image content and its relationship to the album. A record that fails any of these steps is
 * logged and skipped, and the loop continues.
 */
package com.calberel.content;

import com.calberel.content.file.FileService;
import com.calberel.content.file.FileServiceException;
import com.calberel.content.file.ImageFileSystemStrategy;
import com.calberel.content.imports.ContentImporterException;
import com.calberel.content.imports.ImageContentRecord;
import com.calberel.content.imports.PPCSVContentImporter;
import com.calberel.content.imports.reader.CSVImageContentReader;
import com.calberel.content.imports.reader.ContentReader;
import com.calberel.content.imports.utils.ImportUtils;
import com.calberel.content.util.PropertiesHolder;
import com.calberel.kiwi.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.media.jai.PlanarImage;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Import profile images
 */
@Name("ppCSVImageContentImporter")
@Scope(ScopeType.EVENT)
public class PPCSVImageContentImporter extends PPCSVContentImporter {

    // inject required services
    @In(create = true)
    private ImageService imageService;
    @In(create = true)
    private FileService fileService;

    /**
     * Handles the import of image content for the given environment.
     *
     * @param env
     * @throws ContentImporterException
     */
    @Override
    public Map<String, Boolean> doImport(String env) throws ContentImporterException {
        return doImport(env, "imageContent", "");
    }

    @Override
    protected ContentReader getContentReader(BufferedReader reader) throws IOException {
        return new CSVImageContentReader(reader);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidName(File f, String fileMask) {
        // The file mask is not consulted. Any name containing t5 or t6 anywhere qualifies,
        // including a longer token such as t50.
        return f.getName().contains("t5") || f.getName().contains("t6");
    }


    /**
     * Import the content from the ContentReader into the system
     */
    @Override
    protected boolean importContent(Environment environment, ContentReader contentReader) {
        // Root relationship definition with var name person. The empty rootBContentType declared
        // below is the type passed to every property call in this method.
        RelationshipDefinition rootBRelDef = ImportUtils.resolveRelationshipDef(this.rootBRelationshipDefinitions, "person");
        String rootBContentType = "";

        // Convenience object to store the content properties for each definitionvarname used in this importer
        PropertiesHolder propertiesHolder;

        // for each content record in the file
        ImageContentRecord contentRecord;

        //get the original image type
        ImageType originalImageType = imageService.getOriginalImageType(environment);
        // Without the original image type no Image can be built, so the whole reader is abandoned
        // with false. This is the only false result; skipped records still end in true.
        if (originalImageType == null) {
            log.error("Unable to get original image type. Aborting import");
            return false;
        }

        for (Object record : contentReader) {
            // A fresh holder per record keeps one profile's properties from leaking into the next.
            propertiesHolder = new PropertiesHolder();

            contentRecord = (ImageContentRecord) record;

            // Validity is tested before the header check, so a header row judged invalid is logged
            // as a skipped record.
            if (!contentRecord.isValid()) {
                if (log.isInfoEnabled()) {
                    StringBuffer builder = new StringBuffer("Skipped invalid content record");
                    builder.append(" - profile [").append(contentRecord.getProfileName()).append("]");
                    builder.append(" type [").append(contentRecord.getType()).append("]");
                    log.warn(builder.toString());
                }
                continue;
            }

            // Ignore the header row
            if (contentRecord.isHeaderRow()) {
                log.debug("Skipped header row");
                continue;
            }

            // Display content record in log
            log.info("Processing image content for profile '" + contentRecord.getProfileName() + "'");

            //set the content source
            ContentSource contentSource = getContentSourceByKey(environment, contentRecord.getContentSource());

            //get the person content
            Content profileContent = getPersonContent(rootBRelDef, contentRecord, propertiesHolder, rootBContentType);
            if (profileContent == null) {
                StringBuffer builder = new StringBuffer("Cannot find profile, skipping content record");
                builder.append(" - profile [").append(contentRecord.getProfileName()).append("]");
                builder.append(" type [").append(contentRecord.getType()).append("]");
                log.warn(builder.toString());
                continue;
            }

            //get the image album
            Relationship albumRelationship = getAlbum(profileContent, propertiesHolder, rootBContentType);
            if (albumRelationship == null) {
                StringBuffer builder = new StringBuffer("Cannot find image album, skipping content record");
                builder.append(" - profile [").append(contentRecord.getProfileName()).append("]");
                builder.append(" type [").append(contentRecord.getType()).append("]");
                log.warn(builder.toString());
                continue;
            }

            //get the image relationship definition
            RelationshipDefinition imageRelationshipDefinition = albumRelationship.getContentB().getDefinition().getBRelationshipDefinitionByVarName("image");
            // Properties for both the image relationship and its B content definition are loaded
            // first, because getImportImagePath reads imageImportFSDir from them.
            propertiesHolder.setDefinitionProperties(imageRelationshipDefinition, rootBContentType);
            propertiesHolder.setDefinitionProperties(imageRelationshipDefinition.getContentDefinitionB(), rootBContentType);

            //get the original image from the file system
            String imageImportFsPath = getImportImagePath(imageRelationshipDefinition, propertiesHolder, contentRecord.getProfileName());
            PlanarImage importImage = null;
            try {
                // A FileServiceException is swallowed and treated like a missing file, so both
                // cases skip the record with the same warning.
                importImage = (PlanarImage) ImageFileSystemStrategy.retrieve(null, imageImportFsPath);
            } catch (FileServiceException fse) {
                //fall through
            }
            if (importImage == null) {
                StringBuffer builder = new StringBuffer("Cannot find physical image, skipping content record");
                builder.append(" - profile [").append(contentRecord.getProfileName()).append("]");
                builder.append(" type [").append(contentRecord.getType()).append("]");
                builder.append(" path [").append(imageImportFsPath).append("]");
                log.warn(builder.toString());
                continue;
            }

            //create image content
            Content imageContent = new Content(imageRelationshipDefinition.getContentDefinitionB(), null);
            ImageContent ei = new ImageContent(imageContent);
            imageContent.setExtension(ei);
            // The new relationship links the album's B content, as parent, to the new image
            // content, with PUBLISH status and this record's content source.
            Relationship imageRelationship = ImportUtils.getNewRelationship(imageRelationshipDefinition, null,
                albumRelationship.getContentB(), //link to parent
                imageContent,
                ContentStatus.PUBLISH,
                contentSource, null, null, null);
            ei.setLicensee(contentRecord.getLicensee());
            ei.setSource(contentRecord.getSourceName());
            ei.setSourceReference(contentRecord.getSourceRef());
            ei.setSourceURL(contentRecord.getSourceURL());
            ei.setCategory(contentRecord.getType());
            // Each image is recorded as the original image type and tagged image/jpeg, matching
            // the .jpg name its source path is built with.
            Image image = new Image(ei, originalImageType);
            image.setImage(importImage);
            image.setMimeType("image/jpeg");
            ei.add(image);
            // The file is stored first. If that fails, the record is skipped before either
            // database save, so no content row is written for an image that was not stored.
            if (!fileService.persist(image)) {
                StringBuffer builder = new StringBuffer("Cannot persist physical image, skipping content record");
                builder.append(" - profile [").append(contentRecord.getProfileName()).append("]");
                builder.append(" type [").append(contentRecord.getType()).append("]");
                log.error(builder.toString());
                continue;
            }

            contentService.save(imageContent);
            contentService.save(imageRelationship);
        }

        return true;
    }

    private Relationship getAlbum(Content profileContent, PropertiesHolder propertiesHolder, String type) {
        // Looks up the person's relationship under its album definition. Properties are loaded
        // into the holder only when a relationship is found.
        Relationship relationship = contentService.getRelationship(profileContent, profileContent.getDefinition().getBRelationshipDefinitionByVarName("album"), propertiesHolder);
        if (relationship != null) {
            propertiesHolder.setContentProperties(relationship, type);
        }
        return relationship;
    }

    /**
     * Returns null when no relationship matches the profile name or none of them is publishable.
     * Otherwise it takes the first relationship whose status is publishable.
     */
    private Content getPersonContent(RelationshipDefinition rootBRelDef, ImageContentRecord contentRecord, PropertiesHolder propertiesHolder, String rootBContentType) {
        // Get the person Content Object
        Content profileContent = new Content(rootBRelDef.getContentDefinitionB(), contentRecord.getProfileName());
        // The probe Content carries the profile name as its value, so relationships are matched by
        // definition and that name.
        List<Relationship> relationships = contentService.getRelationshipsByDefinitionAndValue(profileContent, rootBRelDef, false);
        if (relationships.isEmpty()) {
            return null;
        }
        profileContent = null;
        for (Relationship item : relationships) {
            if (ContentStatus.getPublishable().contains(item.getStatus())) {
                profileContent = item.getContentB();
                break;
            }
        }

        // Set property values on the new people object from the propertiesHolder object
        if (profileContent != null) {
            propertiesHolder.setContentProperties(profileContent, rootBContentType);
        }
        return profileContent;
    }

    private String getImportImagePath(RelationshipDefinition imageRelationshipDefinition, PropertiesHolder propertiesHolder, String profileName) {
        StringBuffer builder = new StringBuffer();
        // An unset imageImportFSDir yields an empty prefix, so the path begins with the separator
        // itself, e.g. /anne_o_neil.jpg on Unix.
        builder.append(propertiesHolder.getProperty(imageRelationshipDefinition.getContentDefinitionB().getVarName(), "imageImportFSDir", ""));
        builder.append(File.separator).append(getResolveFilename(profileName));
        return builder.toString();
    }

    private String getResolveFilename(String profileName) {
        // Lower-cases the name, turns spaces and every other non-word character into underscores,
        // then appends .jpg. For example, Anne O'Neil becomes anne_o_neil.jpg. Only ASCII letters,
        // digits and underscore survive \W, so accented letters also become underscores.
        String filename = profileName.toLowerCase();
        filename = filename.replaceAll(" ", "_");
        filename = filename.replaceAll("\\W", "_");
        filename = filename.concat(".jpg");
        return filename;
    }
}
