/*
 * Persists a group of images attached to one content item and its environment, together with
 * source, licence and acceptance details. Its identity is a 12-character uid that is generated on
 * first access; equality, hashing and ordering all compare that uid case-insensitively. The owned
 * Image rows are cascaded and loaded eagerly. The object can be rendered as JSON or as a DOM
 * element, either in detailed form or as identity (id and uid) only.
 */
package com.calberel.content;

import com.calberel.kiwi.Environment;
import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.jboss.seam.annotations.Name;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Entity
@Table(name = "IMAGE_CONTENT")
@Name("imageContent")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class ImageContent implements ContentExtension {

    @Id
    @GeneratedValue
    @Column(name = "ID")
	private Long id;

    /**
     * Assigned lazily by getUid, and at the latest by onCreate, so the non-null column is filled
     * before the insert.
     */
    @Column(name = "UID", unique = true, nullable = false, length = 12)
    private String uid = null;

    /**
     * Copied from the content whenever content is set, so the two stay consistent unless
     * setEnvironment is called afterwards.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ENVIRONMENT_ID")
	private Environment environment;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "CONTENT_ID")
    private Content content;

    @Column(name = "CATEGORY", nullable = false, length = 50)
    private String category = "";
	
    @Column(name = "SOURCE", nullable = false, length = 20)
    private String source = "";

    @Column(name = "SOURCE_REFERENCE", nullable = false, length = 50)
    private String sourceReference = "";

    @Column(name = "SOURCE_URL", nullable = false, length = 2048)
    private String sourceURL = "";
	
    @Column(name = "LICENSEE", nullable = false, length = 50)
    private String licensee = "";

    @Column(name = "ACCEPTED_TS_AND_CS", nullable = false)
    private boolean acceptedTsandCs = false;

    /**
     * Each Image points back here through its imageContent field. CascadeType.ALL persists and
     * removes images along with this object.
     */
    @OneToMany(mappedBy = "imageContent", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
	private Set<Image> images = new HashSet<Image>();
    
    /**
     * Set by onCreate when the row is first persisted.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TIMESTAMP", nullable = false)
    private Date timestamp = null;

    public ImageContent() {
    }

    /**
     * Null content is rejected here. setContent already copies the environment, so the next line
     * reassigns the same value.
     */
    public ImageContent(Content content) {
        this();
        if (content == null) {
            throw new IllegalArgumentException("Cannot have NULL content!");
        }
        setContent(content);
		setEnvironment(content.getEnvironment());
    }

	/**
	 * Changes the live set directly. Image's own equality decides whether a second add counts as a
	 * duplicate.
	 */
	public void add(Image image) {
		getImages().add(image);
	}
	
	public boolean remove(Image image) {
        return getImages().remove(image);
	}
	
	public String toString() {
		return "ImageContent";
	}
	
	/**
	 * Compares uids ignoring case. Because getUid generates a uid when missing, comparing two new
	 * objects assigns each a distinct uid, and the result is false.
	 */
	@Override
    public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ImageContent)) {
			return false;
		}
        ImageContent imageContent = (ImageContent) o;
		return getUid().equalsIgnoreCase(imageContent.getUid());
	}

	/**
	 * Environments are compared null-safely with ObjectUtils.equals, and images with Set.equals,
	 * so each Image must match by its own equality. Category, source fields and timestamp take no
	 * part.
	 */
	public boolean equals(ContentExtension cExtension, boolean skipUID) {
		// With skipUID false, the uids must also match. With true, only environment and the image
		// sets are compared.
		if (!skipUID && !this.equals(cExtension)) {
			return false;
		}
		if (this == cExtension) {
			return true;
		}
        if (!(cExtension instanceof ImageContent)) {
			return false;
		}
        ImageContent eContent = (ImageContent) cExtension;
		return (ObjectUtils.equals(getEnvironment(), eContent.getEnvironment()) && getImages().equals(eContent.getImages()));
	}

	/**
	 * A non-ImageContent argument throws ClassCastException at the cast. Ordering is by uid
	 * ignoring case, consistent with equals. For example, "abc" against "ABD" gives a negative
	 * result.
	 */
	public int compareTo(Object o) throws ClassCastException {
		if (this == o) {
			return 0;
		}
		if (this.equals(o)) {
			return 0;
		}
		ImageContent imageContent = (ImageContent) o;
		return getUid().compareToIgnoreCase(imageContent.getUid());
	}

	/**
	 * Upper-casing makes uids that differ only in case hash alike, matching the case-insensitive
	 * equals.
	 */
	@Override
    public int hashCode() {
		return getUid().toUpperCase().hashCode();
	}

    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * The detailed form needs a non-null environment and content, since it calls methods on both.
     * Category and timestamp are never included.
     */
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", getId());
        obj.put("uid", getUid());
		if (detailed) {
            obj.put("environment", getEnvironment().getJSONObject());
            obj.put("content", getContent().getIdentityJSONObject());
			obj.put("source", getSource());
			obj.put("sourceURL", getSourceURL());
			obj.put("sourceReference", getSourceReference());
			obj.put("licensee", getLicensee());
			obj.put("acceptedTsandCs", isAcceptedTsandCs());
			JSONArray imagesArr = new JSONArray();
			for (Image image : getImages()) {
				imagesArr.put(image.getJSONObject());
			}
            obj.put("images", imagesArr);
		}
        return obj;
    }
    
    public JSONObject getIdentityJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", getId());
        obj.put("uid", getUid());
        return obj;
    }

    public Element getElement(Document document) {
    	return getElement(document, true);
    }

    /**
     * getId().toString() requires an assigned id, so this works only on a persisted object. Nested
     * images receive the same detailed flag, which is always true inside this branch.
     */
    public Element getElement(Document document, boolean detailed)  {
        Element element = document.createElement("ImageContent");
        element.setAttribute("id", getId().toString());
        element.setAttribute("uid", getUid());
		if (detailed) {
            element.appendChild(getEnvironment().getElement(document));
            element.appendChild(getContent().getIdentityElement(document));
            element.appendChild(APIUtils.getElement(document, "Source", "" + getSource()));
			element.appendChild(APIUtils.getElement(document, "SourceURL", "" + getSourceURL()));
			element.appendChild(APIUtils.getElement(document, "SourceReference", "" + getSourceReference()));
			element.appendChild(APIUtils.getElement(document, "Licensee", "" + getLicensee()));
			element.appendChild(APIUtils.getElement(document, "AcceptedTsandCs", "" + isAcceptedTsandCs()));
			Element imageElement = document.createElement("Images");
			element.appendChild(imageElement);
			for (Image image : getImages()) {
				imageElement.appendChild(image.getElement(document, detailed));
			}
		}
        return element;
    }
    
    public Element getIdentityElement(Document document) {
        return getIdentityElement(document, "ImageContent");
    }

    /**
     * APIUtils builds the element under the given tag name from this object's identity.
     */
    public Element getIdentityElement(Document document, String name) {
        return APIUtils.getIdentityElement(document, name, this);
    }
    
    /**
     * Returns the first match in HashSet iteration order, which is not fixed if several images
     * match. Returns null when none match. The same applies to the lookups below.
     */
    public Image getDefaultImage() {
        for (Image img : getImages()) {
            if (img.getImageType().isDefault()) {
                return img;
            }
        }
        return null;
    }

    public Image getOriginalImage() {
        for (Image img : getImages()) {
            if (img.getImageType().isOriginal()) {
                return img;
            }
        }
        return null;
    }

    public Image getImageByType(ImageType imageType) {
    	for (Image image : getImages()) {
    		if (image.getImageType().equals(imageType)) {
    			return image;
    		}
    	}
    	return null;
    }

    /**
     * Matches on the image type's key string, while the overload above uses ImageType equality.
     */
    public Image getImageByType(String imageTypeStr) {
        for (Image img : getImages()) {
            if (img.getImageType().getKey().equals(imageTypeStr)) {
                return img;
            }
        }
        return null;
    }
    
    /**
     * The uid match here is case-sensitive, unlike ImageContent's own uid comparison.
     */
    public Image getImageByUID(String iUID) {
        for (Image img : getImages()) {
            if (img.getUid().equals(iUID)) {
                return img;
            }
        }
        return null;
    }

    public boolean isPersistable() {
        return isPersistable(true);
    }

    /**
     * Content, environment and at least one image are always required. An id is also required when
     * skipPK is false. For example, a new object with content and one image passes isPersistable()
     * but fails isPersistable(false) until an id is assigned.
     */
    public boolean isPersistable(boolean skipPK) {
        if (!skipPK && (getId() == null)) {
			return false;
		}
        return !(((getContent() == null) || (getEnvironment() == null) || images.isEmpty()));
    }

    /**
     * getUid() is called for its side effect of generating the uid before the insert. The
     * timestamp is set only on creation, not on update.
     */
    @PrePersist
    public void onCreate() {
        getUid();
        setTimestamp(Calendar.getInstance().getTime());
    }

    public Long getId() {
        return id;
    }

    /**
     * Null is ignored, so the id cannot be cleared through this setter. The other setters guarding
     * against null behave the same way.
     */
    public void setId(Long id) {
        if (id != null) {
            this.id = id;
        }
    }

    public Content getContent() {
        return content;
    }

    /**
     * Always empty; the images carry the value.
     */
    public String getValue() {
        return "";
    }

    /**
     * The only way to clear content, because setContent ignores null.
     */
    public void removeContent() {
        this.content = null;
    }

    public void setContent(Content content) {
        if (content != null) {
            this.content = content;
            setEnvironment(content.getEnvironment());
        }
    }

    /**
     * Generates and stores a UidGen value on first call, so every read after that returns the same
     * uid.
     */
    public String getUid() {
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

	public Set<Image> getImages() {
		return images;
	}
	
	public boolean hasImages() {
		return !images.isEmpty();
	}

	public void setImages(Set<Image> images) {
		if (images != null) {
			this.images = images;
		}
	}
	
	public String getCategory() {
		return category;
	}

	/**
	 * Null becomes "" to keep the non-null column filled. The string setters below do the same.
	 */
	public void setCategory(String category) {
		if (category == null) {
			category = "";
		}
		this.category = category;
	}

    public String getSource() {
		return source;
	}

	public void setSource(String source) {
		if (source == null) {
			source = "";
		}
		this.source = source;
	}

	public String getSourceReference() {
		return sourceReference;
	}

	public void setSourceReference(String sourceReference) {
		if (sourceReference == null) {
			sourceReference = "";
		}
		this.sourceReference = sourceReference;
	}

    public String getSourceURL() {
		return sourceURL;
	}

	public void setSourceURL(String sourceURL) {
		if (sourceURL == null) {
			sourceURL = "";
		}
		this.sourceURL = sourceURL;
	}
	
	public String getLicensee() {
		return licensee;
	}

	public void setLicensee(String licensee) {
		if (licensee == null) {
			licensee = "";
		}
		this.licensee = licensee;
	}
	
	public boolean isAcceptedTsandCs() {
		return acceptedTsandCs;
	}

	public void setAcceptedTsandCs(boolean acceptedTsandCs) {
		this.acceptedTsandCs = acceptedTsandCs;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Null is ignored, so the creation timestamp cannot be cleared.
	 */
	public void setTimestamp(Date timestamp) {
		if (timestamp != null) {
			this.timestamp = timestamp;
		}
	}

}
