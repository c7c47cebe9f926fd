/*
 * Stores one typed value for a content definition as a persisted entity. The definition's content
 * type picks which of four columns (short text, long text, date, number) holds the value, and
 * getValue, setValue, getValueElement and resolveValueToField all branch on that type. Lookup
 * values go into the column named by the definition's lookup key type, and are checked against the
 * definition's choices. The entity serializes to JSON or a DOM element, and the detailed flag adds
 * environment, property sheet group, audit users and timestamps. Equality, ordering and hashing
 * all use the uid without regard to case. The definition must be set before any value method runs,
 * since each one reads its type.
 */
package com.calberel.content;

import com.calberel.content.util.ContentConverter;
import com.calberel.content.util.DefaultContentConverter;
import com.calberel.kiwi.AuditableObject;
import com.calberel.kiwi.AuditableUtils;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.sheet.Choice;
import com.calberel.sheet.Choices;
import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Index;
import org.jboss.seam.annotations.Name;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Entity
@Table(name = "CONTENT")
@Name("content")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class Content implements ContentValueHolder, AuditableObject, Comparable {

	@Id
	@GeneratedValue
	@Column(name="ID")
	private Long id;

	/**
	 * Holds up to 12 characters and stays null until setUid or the first getUid call fills it.
	 */
	@Column(name = "UID", unique = true, nullable = false, length = 12)
	private String uid = null;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "ENVIRONMENT_ID")
	private Environment environment;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "DEFINITION_ID")
	private ContentDefinition definition;

	/**
	 * Column for TEXT_SHORT, EXTENSION and short-text lookup keys; its setter trims and maps null
	 * to "", which keeps the non-null column satisfied.
	 */
	@Column(name = "VALUE_TEXT_SHORT_1", nullable = false, length = 255)
	@Index(name = "VALUE_TEXT_SHORT_1_IND")
	private String valueTextShort = "";

	@Column(name = "VALUE_TEXT_LONG_1", nullable = false, length = 10000)
	private String valueTextLong = "";

	/**
	 * Column shared by DATE and TIME; it starts at the object's creation time, and the setter maps
	 * null to the current time.
	 */
	@Temporal(value = TemporalType.TIMESTAMP)
	@Column(name = "VALUE_DATE_1", nullable = false)
	private Date valueDate = new Date();

	/**
	 * Column for NUMBER and numeric lookup keys; it starts at zero, and the setter maps null to
	 * zero.
	 */
	@Column(name = "VALUE_NUMBER_1", nullable = false)
	private BigDecimal valueNumber = new BigDecimal(0);

	/**
	 * Cascade ALL means persist, merge and remove on this content also apply to the linked group.
	 */
	@ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, optional = true)
	@JoinColumn(name = "PROPERTY_SHEET_GROUP_ID")
	private PropertySheetGroup propertySheetGroup = null;

	@Column(name = "MODIFIED_BY_SYSTEM", nullable = false)
	private boolean modifiedBySystem = false;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "CREATED_USER_ID")
	private User createdBy = null;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "MODIFIED_USER_ID")
	private User modifiedBy = null;

	@Temporal(value = TemporalType.TIMESTAMP)
	@Column(name = "CREATED", nullable = false)
	private Date created = null;

	@Temporal(value = TemporalType.TIMESTAMP)
	@Column(name = "MODIFIED", nullable = false)
	private Date modified = null;

	@Column(name = "REMOTE_ADDRESS", length = 100, nullable = false)
	private String remoteAddress = "";

	/**
	 * User agent, referer and url are transient: they are carried with the object but not stored
	 * in the table.
	 */
	@Transient
	private String userAgent = "";

	@Transient
	private String referer = "";

	@Transient
	private String url = "";

	/**
	 * Built on the first getConverter call and then reused for the life of this instance.
	 */
	@Transient
	private ContentConverter converter = null;

	@Transient
	private ContentExtension extension;

	@Transient
	private ContentScript script;

	@Transient
	private final static Logger log = Logger.getLogger(Content.class);

	public Content() {
		super();
	}

	/**
	 * Copies the environment from the definition, so a null definition fails here; with the
	 * definition set, the value methods can read its type.
	 */
	public Content(ContentDefinition definition) {
		this();
		setEnvironment(definition.getEnvironment());
		setDefinition(definition);
	}

	/**
	 * Delegates to the definition constructor first, because setValue needs the definition's
	 * content type to pick a column.
	 */
	public Content(ContentDefinition definition, Object value) {
		this(definition);
		setValue(value);
	}

	public Content(ContentDefinition definition, Object value, String remoteAddress, String userAgent, String referer, String url) {
		this(definition, value);
		setRemoteAddress(remoteAddress);
		setUserAgent(userAgent);
		setReferer(referer);
		setUrl(url);
	}

	@Override
	public String toString() {
		return "Content";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Content)) {
			return false;
		}
		Content objCon = (Content) obj;
		// Both sides go through getUid, so an object without a uid gets a fresh one here, and two
		// new objects are never equal.
		return getUid().equalsIgnoreCase(objCon.getUid());
	}

	/**
	 * A non-Content argument fails equals and then throws ClassCastException at the cast;
	 * otherwise the uids are ordered alphabetically without regard to case.
	 */
	public int compareTo(Object obj) throws ClassCastException {

		// easy tests
		if (this == obj) {
			return 0;
		}
		if (equals(obj)) {
			return 0;
		}

		// compare uids
		Content c = (Content) obj;
		return getUid().compareToIgnoreCase(c.getUid());
	}

	@Override
	// NOTE: we assume [this] hashCode is immutable
	// and will not change during the life of the objects
	public int hashCode() {
		// Upper-casing keeps the hash in line with the case-blind equals: uids "ab12" and "AB12"
		// hash the same.
		return getUid().toUpperCase().hashCode();
	}

	public JSONObject getJSONObject() throws JSONException {
		return getJSONObject(true);
	}

	/**
	 * Calls getConverter, which may build and cache the converter as a side effect; the detailed
	 * branch calls createdBy and modifiedBy directly, so both must be set.
	 */
	public JSONObject getJSONObject(boolean detailed) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("uid", getUid());
		obj.put("definition", getDefinition().getIdentityJSONObject());
		obj.put("value", getValue());
		obj.put("varName", getDefinition().getVarName());
		obj.put("varPlural", getDefinition().getVarPlural());
		obj.put("converter", getConverter().getJSONObject());
		if (getExtension() != null) {
			obj.put("extension", getExtension().getJSONObject());
		}
		if (detailed) {
			obj.put("environment", getEnvironment().getIdentityJSONObject());
			if (getPropertySheetGroup() != null) {
				obj.put("propertySheetGroup", getPropertySheetGroup().getIdentityJSONObject());
			}
			obj.put("createdBy", getCreatedBy().getJSONObject(false));
			obj.put("modifiedBy", getModifiedBy().getJSONObject(false));
			obj.put("created", getCreated());
			obj.put("modified", getModified());
		}
		return obj;
	}

	public JSONObject getIdentityJSONObject() throws JSONException {
		return APIUtils.getIdentityJSONObject(this);
	}

	public Element getElement(Document document) {
		return getElement(document, "Content");
	}

	public Element getElement(Document document, String name) {
		return getElement(document, name, true);
	}

	public Element getElement(Document document, boolean detailed) {
		return getElement(document, "Content", detailed);
	}

	/**
	 * Uses the same layout as the JSON form; in detailed mode the created and modified attributes
	 * are rendered with Date.toString.
	 */
	public Element getElement(Document document, String name, boolean detailed) {
		Element element = document.createElement(name);
		element.setAttribute("uid", getUid());
		element.appendChild(getDefinition().getIdentityElement(document));
		element.appendChild(getValueElement(document));
		element.appendChild(APIUtils.getElement(document, "VarName", getDefinition().getVarName()));
		element.appendChild(APIUtils.getElement(document, "VarPlural", getDefinition().getVarPlural()));
		element.appendChild(getConverter().getElement(document));
		if (getExtension() != null) {
			element.appendChild(getExtension().getElement(document));
		}
		if (detailed) {
			element.appendChild(getEnvironment().getIdentityElement(document));
			if (getPropertySheetGroup() != null) {
				element.appendChild(getPropertySheetGroup().getElement(document));
			}
			element.appendChild(getCreatedBy().getElement(document, "CreatedBy", false));
			element.appendChild(getModifiedBy().getElement(document, "ModifiedBy", false));
			element.setAttribute("created", getCreated().toString());
			element.setAttribute("modified", getModified().toString());
		}
		return element;
	}

	public Element getIdentityElement(Document document) {
		return getIdentityElement(document, "Content");
	}

	public Element getIdentityElement(Document document, String name) {
		return APIUtils.getIdentityElement(document, name, this);
	}

	public Element getValueElement(Document document) {
		Element element = document.createElement("Value");
		// Only TEXT_SHORT, TEXT_LONG, DATE and NUMBER write text here, and any other type gives an
		// empty Value element.
		switch (getDefinition().getContentType()) {
		case TEXT_SHORT:
			element.setTextContent(getValueTextShort());
			break;
		case TEXT_LONG:
			element.setTextContent(getValueTextLong());
			break;
		case DATE:
			if (getValueDate() != null) {
				element.setTextContent(getValueDate().toString());
			}
			break;
		case NUMBER:
			if (getValueNumber() != null) {
				// toPlainString prevents exponent notation: a value of 1E+3 is written as 1000.
				element.setTextContent(getValueNumber().toPlainString());
			}
			break;
            default:
                break;
		}
		return element;
	}

	/**
	 * Copies only the uid attribute; if the attribute is absent, the current uid is kept.
	 */
	public void populate(org.dom4j.Element element) {
		if (element.attributeValue("uid") != null) {
			setUid(element.attributeValue("uid"));
		}
	}

	/**
	 * TIME reads the same field as DATE and EXTENSION the same as TEXT_SHORT; LOOKUP returns the
	 * matched choice's value, not the stored key.
	 */
	public Object getValue() {

		// return value based on content type
		Object value = null;
		switch (getDefinition().getContentType()) {
		case TEXT_SHORT:
			value = getValueTextShort();
			break;
		case TEXT_LONG:
			value = getValueTextLong();
			break;
		case DATE:
			value = getValueDate();
			break;
		case NUMBER:
			value = getValueNumber();
			break;
		case TIME:
			value = getValueDate(); // store time as date
			break;
		case EXTENSION:
			value = getValueTextShort(); // store extension primary key in text short
			break;
		case LOOKUP:
			value = getValueLookup(); // store lookup value
			break;
            default:
                break;
		}
		return value;
	}

	/**
	 * Input of a type the case does not accept is ignored. An unparsable string also leaves the
	 * previous value: for NUMBER, "12.50" stores 12.50 and "abc" changes nothing.
	 */
	public void setValue(Object value) {
        SimpleDateFormat formatter;
		switch (getDefinition().getContentType()) {
		case TEXT_SHORT:
			if (value instanceof String) {
				setValueTextShort((String) value);
			}
			break;
		case TEXT_LONG:
			if (value instanceof String) {
				setValueTextLong((String) value);
			}
			break;
		case DATE:
			if (value instanceof Date) {
				setValueDate((Date) value);
			} else if (value instanceof String) {
				try {
					 // A new SimpleDateFormat is built on each call and is lenient by default, so
					 // out-of-range fields roll over; for example, a month of 13 moves into the
					 // next year.
					 formatter = new SimpleDateFormat("dd/MM/yyyy");
					setValueDate(formatter.parse((String) value));
				} catch (ParseException pe) {
				}
			}
			break;
		case NUMBER:
			if (value instanceof BigDecimal) {
				setValueNumber((BigDecimal) value);
			} else if (value instanceof String) {
				try {
					setValueNumber(new BigDecimal((String) value));
				} catch (NumberFormatException nfe) {
				}
			}
			break;
		case TIME:
			if (value instanceof Date) {
				setValueDate((Date) value);
			} else if (value instanceof String) {
				try {
					 formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					setValueDate(formatter.parse((String) value));
				} catch (ParseException pe) {
				}
			}
			break;
		case EXTENSION:
			if (value instanceof String) {
				setValueTextShort((String) value);
			}
			break;
		case LOOKUP:
			setValueLookup(value);
			break;
            default:
                break;
		}
	}

	/**
	 * LOOKUP and any type not listed fall to the default and name valueTextShort.
	 */
	public String resolveValueToField() {

		// return name of field containing value
		switch (getDefinition().getContentType()) {
		case TEXT_SHORT:
			return "valueTextShort";
		case TEXT_LONG:
			return "valueTextLong";
		case DATE:
			return "valueDate";
		case NUMBER:
			return "valueNumber";
		case TIME:
			return "valueDate";
		case EXTENSION:
			return "valueTextShort";
        default:
            return "valueTextShort";
		}
	}

	public Properties getProperties() {
		return getProperties(null);
	}

	/**
	 * Returns an empty Properties when no property sheet group is attached.
	 */
	public Properties getLocalProperties(String view) {
		if (getPropertySheetGroup() != null) {
			return getPropertySheetGroup().getLocalProperties(view);
		} else {
			return new Properties();
		}
	}

	public Properties getProperties(Properties parentProperties) {
		return getProperties(parentProperties, null);
	}

	public Properties getProperties(Properties parentProperties, String view) {
		if (getPropertySheetGroup() != null) {
			return getPropertySheetGroup().getProperties(parentProperties, view);
		} else {
			// A new Properties with the parent as its defaults has no entries of its own and falls
			// back to the parent for lookups; a null parent gives an empty set.
			return new Properties(parentProperties);
		}
	}

	/**
	 * Reads the definition's class name on every call but builds only once. If loading or
	 * instantiating fails, a warning is logged and DefaultContentConverter is used; a blank name
	 * goes straight to the default.
	 */
	public ContentConverter getConverter() {
		String converterClassName = getDefinition().getConverterClassName();
		if (converter == null) {
			if (!StringUtils.isBlank(converterClassName)) {
				try {
					// Reflective newInstance needs an accessible no-argument constructor on the
					// named class.
					converter = (ContentConverter) Class.forName(converterClassName).newInstance();
				} catch (InstantiationException e) {
					log.warn("Unable to instantiate content converter " + converterClassName, e);
				} catch (IllegalAccessException e) {
					log.warn("Unable to access content converter " + converterClassName, e);
				} catch (ClassNotFoundException e) {
					log.warn("Unable to find content converter " + converterClassName, e);
				}
				// The no-argument constructor gives the converter no content, so the back-link is
				// set here.
				if (converter != null) {
					converter.setContent(this);
				}
			}
			if (converter == null) {
				converter = new DefaultContentConverter(this);
			}
		}
		return converter;
	}

	public ContentExtension getExtension() {
		return extension;
	}

	public void setExtension(ContentExtension extension) {
		// Links the extension back to this content before storing it; null clears the field
		// without a call.
		if (extension != null) {
			extension.setContent(this);
		}
		this.extension = extension;
	}

	public ContentScript getScript() {
		return script;
	}

	public void setScript(ContentScript script) {
		this.script = script;
	}

	// lifecycle

	@PrePersist
	public void onCreate() {
		AuditableUtils.onCreate(this);
	}

	@PreUpdate
	public void onModify() {
		AuditableUtils.onModify(this);
	}

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The first call assigns a uid from UidGen, so this getter can change state, and equals,
     * compareTo and hashCode all depend on it.
     */
    public String getUid() {
		if (uid == null) {
			setUid(UidGen.getUid());
		}
		return uid;
	}

	/**
	 * Null is ignored, so a uid once set can be replaced but not cleared.
	 */
	public void setUid(String uid) {
		if (uid != null) {
			this.uid = uid;
		}
	}

	public Environment getEnvironment() {
		return environment;
	}

	/**
	 * Null is ignored here and in setDefinition, so a content keeps its environment and definition
	 * once set.
	 */
	public void setEnvironment(Environment environment) {
		if (environment != null) {
			this.environment = environment;
		}
	}

	public ContentDefinition getDefinition() {
		return definition;
	}

	public void setDefinition(ContentDefinition definition) {
		if (definition != null) {
			this.definition = definition;
		}
	}


	/**
	 * Returns "" when the stored key matches no choice.
	 */
	public String getValueLookup() {
		Choice choice = getValueLookupChoice();
		if (choice != null) {
			return choice.getValue();
		} else {
			return "";
		}
	}

	/**
	 * Rebuilds a Choices from the definition's lookup on every call. A NUMBER key is truncated by
	 * intValue, so a stored 3.7 looks up "3". Key types not listed give null.
	 */
	public Choice getValueLookupChoice() {
		Choice choice = null;
		Choices choices = new Choices("lookups", definition.getLookup());
		switch (getDefinition().getLookupKeyType()) {
		case TEXT_SHORT:
			choice = choices.get(getValueTextShort());
			break;
		case TEXT_LONG:
			choice = choices.get(getValueTextLong());
			break;
		case NUMBER:
			choice = choices.get(getValueNumber().intValue() + "");
			break;
            default:
                break;
		}
		return choice;
	}

	/**
	 * Stores the value only if its key exists among the choices. A NUMBER key accepts a BigDecimal
	 * or a numeric String and is checked by its truncated integer: "2.9" checks key "2" but stores
	 * 2.9. An unparsable string is ignored.
	 */
	public void setValueLookup(Object value) {
		Choices choices = new Choices("lookups", definition.getLookup());
		switch (getDefinition().getLookupKeyType()) {
		case TEXT_SHORT:
			if ((value instanceof String) && (null != choices.get((String) value))) {
				setValueTextShort((String) value);
			}
			break;
		case TEXT_LONG:
			if ((value instanceof String) && (null != choices.get((String) value))) {
				setValueTextLong((String) value);
			}
			break;
		case NUMBER:
			if ((value instanceof BigDecimal) && (null != choices.get(((BigDecimal) value).intValue() + ""))) {
				setValueNumber((BigDecimal) value);
			}
			try {
				if ((value instanceof String) && (null != choices.get(new BigDecimal((String) value).intValue() + ""))) {
					setValueNumber(new BigDecimal((String) value));
				}
			} catch (NumberFormatException nfe) {
			}
			break;
            default:
                break;
		}
	}

	public String getValueTextShort() {
		return valueTextShort;
	}

	public void setValueTextShort(String valueTextShort) {
		if (valueTextShort == null) {
			valueTextShort = "";
		}
		// Trimming means "  abc " is stored as "abc".
		this.valueTextShort = valueTextShort.trim();
	}

	public String getValueTextLong() {
		return valueTextLong;
	}

	public void setValueTextLong(String valueTextLong) {
		if (valueTextLong == null) {
			valueTextLong = "";
		}
		this.valueTextLong = valueTextLong.trim();
	}

	public Date getValueDate() {
		return valueDate;
	}

	public void setValueDate(Date valueDate) {
		if (valueDate == null) {
			valueDate = new Date();
		}
		this.valueDate = valueDate;
	}

	public BigDecimal getValueNumber() {
		return valueNumber;
	}

	public void setValueNumber(BigDecimal valueNumber) {
		if (valueNumber == null) {
			valueNumber = new BigDecimal(0);
		}
		this.valueNumber = valueNumber;
	}

	public PropertySheetGroup getPropertySheetGroup() {
		return propertySheetGroup;
	}

	public void setPropertySheetGroup(PropertySheetGroup propertySheetGroup) {
		this.propertySheetGroup = propertySheetGroup;
	}

	public boolean isModifiedBySystem() {
		return modifiedBySystem;
	}

	public void setModifiedBySystem(boolean modifiedBySystem) {
		this.modifiedBySystem = modifiedBySystem;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	/**
	 * Null is ignored in this and the other audit setters, so a set user or date cannot be
	 * cleared.
	 */
	public void setCreatedBy(User createdBy) {
		if (createdBy != null) {
			this.createdBy = createdBy;
		}
	}

	public User getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(User modifiedBy) {
		if (modifiedBy != null) {
			this.modifiedBy = modifiedBy;
		}
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		if (created != null) {
			this.created = created;
		}
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		if (modified != null) {
			this.modified = modified;
		}
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * Null becomes "" to satisfy the non-null REMOTE_ADDRESS column.
	 */
	public void setRemoteAddress(String remoteAddress) {
		if (remoteAddress == null) {
			remoteAddress = "";
		}
		this.remoteAddress = remoteAddress;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		// The transient setters store null as given, unlike the persisted string setters.
		this.userAgent = userAgent;
	}

	public String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
