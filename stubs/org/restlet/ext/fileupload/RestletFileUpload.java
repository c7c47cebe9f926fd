/*
 * Stand-in for Restlet 1.1's extension org.restlet.ext.fileupload (not served by any registry),
 * written from this project's callers.
 */
package org.restlet.ext.fileupload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.restlet.data.Request;
import org.restlet.resource.Representation;

/**
 * Commons FileUpload over a request's multipart/form-data entity, whose media type must keep its
 * boundary parameter. Size limits and the progress listener are those of FileUpload; parsing reads
 * the entity.
 */
public class RestletFileUpload extends FileUpload {

    public RestletFileUpload(FileItemFactory fileItemFactory) {
        super(fileItemFactory);
    }

    /**
     * The items of the request's entity; a request without a multipart entity gives an
     * InvalidContentTypeException.
     */
    @SuppressWarnings("unchecked")
    public List<FileItem> parseRequest(Request request) throws FileUploadException {
        return parseRequest(new EntityContext(request.getEntity()));
    }

    /**
     * The entity as commons-fileupload sees a request.
     */
    private static class EntityContext implements RequestContext {

        private final Representation entity;

        EntityContext(Representation entity) {
            this.entity = entity;
        }

        public String getCharacterEncoding() {
            return entity == null || entity.getMediaType() == null ? null
                    : entity.getMediaType().getParameter("charset");
        }

        public String getContentType() {
            return entity == null || entity.getMediaType() == null ? null : entity.getMediaType().toString();
        }

        public int getContentLength() {
            return entity == null || entity.getSize() > Integer.MAX_VALUE ? -1 : (int) entity.getSize();
        }

        public InputStream getInputStream() throws IOException {
            return entity == null ? new ByteArrayInputStream(new byte[0]) : entity.getStream();
        }
    }
}
