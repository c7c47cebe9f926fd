package com.calberel.content;

import com.calberel.kiwi.Environment;
import com.calberel.kiwi.EnvironmentObject;
import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;

import javax.media.jai.PlanarImage;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.jboss.seam.annotations.Name;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One stored image of an image content, in one image type. Only the record is persisted; the
 * pixels live in a file (see FileService) and are held here in memory once loaded. It is saved and
 * removed through its ImageContent's images set. Identity, equality and hashing use the uid,
 * compared ignoring case.
 */
@Entity
@Table(name = "IMAGE")
@Name("image")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class Image implements EnvironmentObject {

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    @Column(name = "UID", unique = true, nullable = false, length = 12)
    private String uid = null;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ENVIRONMENT_ID")
    private Environment environment;

    /**
     * The owning side of ImageContent.images, so the foreign key lives here.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "IMAGE_CONTENT_ID")
    private ImageContent imageContent;

    /**
     * Loaded eagerly because nearly every use of an image asks its type.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "IMAGE_TYPE_ID")
    private ImageType imageType;

    @Column(name = "MIME_TYPE", nullable = false, length = 100)
    private String mimeType = "";

    /**
     * Pixel data, never persisted here.
     */
    @Transient
    private PlanarImage image = null;

    /**
     * No-arg constructor for JPA.
     */
    public Image() {
        super();
    }

    /**
     * The environment is taken from the image content.
     */
    public Image(ImageContent imageContent, ImageType imageType) {
        this();
        setImageContent(imageContent);
        setImageType(imageType);
    }

    @Override
    public String toString() {
        return "Image";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Image)) {
            return false;
        } else {
            return getUid().equalsIgnoreCase(((Image) o).getUid());
        }
    }

    @Override
    public int hashCode() {
        return getUid().toUpperCase().hashCode();
    }

    @Transient
    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * The image type is written in brief. The detailed form adds the environment and the image
     * content by identity only, since the content's own output lists its images.
     */
    @Transient
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("mimeType", getMimeType());
        obj.put("format", getFormat());
        obj.put("imageType", getImageType().getJSONObject(false));
        if (detailed) {
            obj.put("environment", getEnvironment().getIdentityJSONObject());
            obj.put("imageContent", getImageContent().getIdentityJSONObject());
        }
        return obj;
    }

    @Transient
    public JSONObject getIdentityJSONObject() throws JSONException {
        return APIUtils.getIdentityJSONObject(this);
    }

    @Transient
    public Element getElement(Document document) {
        return getElement(document, true);
    }

    /**
     * Same content as the JSON form.
     */
    @Transient
    public Element getElement(Document document, boolean detailed) {
        Element element = document.createElement("Image");
        element.setAttribute("uid", getUid());
        element.appendChild(APIUtils.getElement(document, "MimeType", getMimeType()));
        element.appendChild(APIUtils.getElement(document, "Format", getFormat()));
        element.appendChild(getImageType().getElement(document, false));
        if (detailed) {
            element.appendChild(getEnvironment().getIdentityElement(document));
            element.appendChild(getImageContent().getIdentityElement(document));
        }
        return element;
    }

    @Transient
    public Element getIdentityElement(Document document) {
        return APIUtils.getIdentityElement(document, "Image", this);
    }

    /**
     * The image format name derived from the mime type: the subtype without parameters, so
     * "image/png" gives "png". The IE types "image/pjpeg" and "image/x-png" give "jpeg" and "png".
     * An empty mime type gives "". Used as the ImageIO format and as the file extension.
     */
    @Transient
    public String getFormat() {
        String format = getMimeType();
        int semicolon = format.indexOf(';');
        if (semicolon != -1) {
            format = format.substring(0, semicolon);
        }
        format = format.substring(format.lastIndexOf('/') + 1).trim();
        if (format.equalsIgnoreCase("pjpeg")) {
            format = "jpeg";
        } else if (format.equalsIgnoreCase("x-png")) {
            format = "png";
        }
        return format;
    }

    @PrePersist
    public void onCreate() {
        // Called for its side effect: it fills the non-null, unique UID column before the insert.
        getUid();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        if (id != null) {
            this.id = id;
        }
    }

    public String getUid() {
        // A missing uid is filled on first read.
        if (uid == null) {
            setUid(UidGen.getUid());
        }
        return uid;
    }

    public void setUid(String uid) {
        if (uid != null) {
            this.uid = uid;
        }
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        if (environment != null) {
            this.environment = environment;
        }
    }

    public ImageContent getImageContent() {
        return imageContent;
    }

    /**
     * Also takes the environment from the image content. Null changes nothing. This does not add
     * the image to the content's images set.
     */
    public void setImageContent(ImageContent imageContent) {
        if (imageContent != null) {
            this.imageContent = imageContent;
            setEnvironment(imageContent.getEnvironment());
        }
    }

    public ImageType getImageType() {
        return imageType;
    }

    public void setImageType(ImageType imageType) {
        if (imageType != null) {
            this.imageType = imageType;
        }
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        // Null is stored as "" to satisfy the non-null column.
        if (mimeType == null) {
            mimeType = "";
        }
        this.mimeType = mimeType;
    }

    public PlanarImage getImage() {
        return image;
    }

    public void setImage(PlanarImage image) {
        if (image != null) {
            this.image = image;
        }
    }
}
