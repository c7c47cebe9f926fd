/*
 * Holds a postal address and a geographic point for one Content item, persisted to the LOCATION
 * table with a spatial POINT column. Constructors require a content that has an environment, copy
 * that environment across, and turn null text fields into empty strings. The full constructor also
 * checks the country against ISO country codes. Identity rests on the uid, which is generated on
 * first read and forced before insert by onCreate; equals, hashCode and compareTo all compare it
 * case-insensitively. getValue joins the non-empty address parts into one display string, which
 * toString, the JSON output and the XML output reuse.
 */
package com.calberel.content;

import com.calberel.kiwi.Environment;
import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jboss.seam.annotations.Name;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Entity
@Table(name = "LOCATION")
@Name("locationContent")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class LocationContent implements ContentExtension {

	/**
	 * Key assigned by the database; it stays null until the entity is persisted, which
	 * isPersistable(false) checks.
	 */
	@Id
	@GeneratedValue
	@Column(name = "ID")
	private Long id;

	/**
	 * Null until getUid is first called, which then generates and stores one; setUid ignores null,
	 * so once set it is never cleared.
	 */
	@Column(name = "UID", unique = true, nullable = false, length = 12)
	private String uid = null;

	/**
	 * Normally copied from the content by setContent rather than set on its own.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "ENVIRONMENT_ID")
	private Environment environment;

	/**
	 * Every address text field starts as "" and its setter maps null to "", so getValue can call
	 * isEmpty without null checks and the non-null columns are always satisfied.
	 */
	@Column(name = "ADDRESS_LINE_1", nullable = false, length = 255)
	private String addressLine1 = "";

	@Column(name = "ADDRESS_LINE_2", nullable = false, length = 255)
	private String addressLine2 = "";

	@Column(name = "ADDRESS_LINE_3", nullable = false, length = 255)
	private String addressLine3 = "";

	@Column(name = "ADDRESS_LINE_4", nullable = false, length = 255)
	private String addressLine4 = "";

	@Column(name = "TOWN", nullable = false, length = 50)
	private String town = "";

	@Column(name = "COUNTY", nullable = false, length = 50)
	private String county = "";

	@Column(name = "CITY", nullable = false, length = 50)
	private String city = "";

	@Column(name = "POSTCODE", nullable = false, length = 30)
	private String postcode = "";

	@Column(name = "REGION", nullable = false, length = 30)
	private String region = "";

	// Two letter ISO 3166 country code
	@Column(name = "COUNTRY", nullable = false, length = 2)
	private String country = "";

	/**
	 * Declared before point because point's initializer uses it, and field initializers run in
	 * declaration order; it is transient, so it is not stored and exists only to build points.
	 */
	@Transient
	private GeometryFactory geometryFactory = new GeometryFactory();
	/**
	 * X is longitude and Y is latitude; the default (0,0) reads as not geocoded and gets no SRID
	 * here, while setPoint(double, double) stamps SRID 4326.
	 */
	@Basic(optional = false)
	@Type(type = "org.hibernatespatial.GeometryUserType", parameters = { @Parameter(name = "dialect", value = "org.hibernatespatial.mysql.MySQLSpatialDialect") })
	@Column(name = "POINT", columnDefinition = "GEOMETRY")
	private Point point = geometryFactory.createPoint(new Coordinate(0, 0));	

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "CONTENT_ID")
	private Content content;

	/**
	 * Filled in by onCreate when the row is first inserted.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "TIMESTAMP", nullable = false)
	private Date timestamp = null;

	public LocationContent() {
		super();
	}

	/**
	 * Throws IllegalArgumentException when content or its environment is null; otherwise
	 * setContent stores the content and its environment.
	 */
	public LocationContent(Content content) {
		this();
		if (content == null || content.getEnvironment() == null) {
			throw new IllegalArgumentException("Null content or environment found!");
		} else {
			setContent(content);
		}
	}

	/**
	 * County is not a parameter, so it stays "". Null strings become "" through the setters, and
	 * the point is built with SRID 4326.
	 */
	public LocationContent(Content content, String addressLine1, String addressLine2, String addressLine3, String addressLine4, String town, String city, String region, String country, String postcode, double longitude, double latitude) {
		this();
		if (content == null || content.getEnvironment() == null) {
			throw new IllegalArgumentException("Null content or environment found!");
		} else {
			setContent(content);
			setAddressLine1(addressLine1);
			setAddressLine2(addressLine2);
			setAddressLine3(addressLine3);
			setAddressLine4(addressLine4);
			setTown(town);
			setCity(city);
			setRegion(region);
			setPostcode(postcode);
			setPoint(longitude, latitude);
			// Matches case-insensitively but stores the code exactly as Locale returns it, so "gb"
			// is saved as "GB".
			for (String countryCode : Locale.getISOCountries()) {
				if (countryCode.equalsIgnoreCase(country)) {
					setCountry(countryCode);
					break;
				}
			}
			// Country is still the default "" if nothing matched, including when the argument is
			// null, because equalsIgnoreCase(null) is false.
			if (getCountry().isEmpty()) {
				throw new IllegalArgumentException("The country is not a valid two letter ISO 3166 country code");
			}
		}
	}

	/**
	 * Address lines, town and postcode become "" and the point is (0,0), so the result is valid
	 * only if city is non-blank and the country code is valid; it is also not geocoded.
	 */
	public LocationContent(Content content, String city, String region, String country) {
		this(content, null, null, null, null, null, city, region, country, null, 0, 0);
	}

	/**
	 * Skips the id check, so an entity that has not been saved yet can still pass.
	 */
	public boolean isPersistable() {
		return isPersistable(true);
	}

	/**
	 * Requires a uid, environment, content and non-blank country, plus at least one of town, city
	 * or postcode. Calling getUid here generates and stores a uid if none exists yet.
	 */
	public boolean isPersistable(boolean ignoreIdCheck) {
		if (!ignoreIdCheck && getId() == null) {
			return false;
		}
		if (getUid() == null || getEnvironment() == null || getContent() == null
				|| (StringUtils.isBlank(getTown()) && StringUtils.isBlank(getCity()) && StringUtils.isBlank(getPostcode()))
				|| StringUtils.isBlank(getCountry())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Both coordinates must be non-zero, so for example (0, 51.5) returns false.
	 */
	public boolean isGeoCoded() {
		return getLatitude()!=0 && getLongitude()!=0;
	}

	public String getValue() {
		String value = "";
		if (!addressLine1.isEmpty()) {
			value += addressLine1 + ", ";
		}
		if (!addressLine2.isEmpty()) {
			value += addressLine2 + ", ";
		}
		if (!addressLine3.isEmpty()) {
			value += addressLine3 + ", ";
		}
		if (!addressLine4.isEmpty()) {
			value += addressLine4 + ", ";
		}
		if (!town.isEmpty()) {
			value += town + ", ";
		}
		if (!county.isEmpty()) {
			value += county + ", ";
		}
		if (!city.isEmpty()) {
			value += city + ", ";
		}
		if (!postcode.isEmpty()) {
			value += postcode + ", ";
		}
		if (!region.isEmpty()) {
			value += region + ", ";
		}
		if (!country.isEmpty()) {
			value += getCountryName() + ", ";
		}
		// Removes the last ", " separator; the guard leaves an all-empty address as "".
		if (!value.isEmpty()) {
			value = value.substring(0, value.length() - 2);
		}
		return value;
	}

	/**
	 * Forces uid generation before insert, since the UID column is non-null, and stamps the
	 * current time.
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
	 * Null is ignored, so an assigned id cannot be cleared through this setter.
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
	 * Clears only the content; the environment keeps its old value.
	 */
	public void removeContent() {
		this.content = null;
	}

	/**
	 * Null is ignored. If the content's environment is null, setEnvironment ignores it too and the
	 * previous environment is kept.
	 */
	public void setContent(Content content) {
		if (content != null) {
			this.content = content;
			// also set environment
			this.setEnvironment(content.getEnvironment());
		}
	}

	public String getUid() {
		if (uid == null) {
			this.setUid(UidGen.getUid());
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

	// Address Line 1

	public String getAddressLine1() {
		return addressLine1;
	}

	public void setAddressLine1(String addressLine1) {
		if (addressLine1 == null) {
			addressLine1 = "";
		}
		this.addressLine1 = addressLine1;
	}

	// Address Line 2

	public String getAddressLine2() {
		return addressLine2;
	}

	public void setAddressLine2(String addressLine2) {
		if (addressLine2 == null) {
			addressLine2 = "";
		}
		this.addressLine2 = addressLine2;
	}

	// Address Line 3

	public String getAddressLine3() {
		return addressLine3;
	}

	public void setAddressLine3(String addressLine3) {
		if (addressLine3 == null) {
			addressLine3 = "";
		}
		this.addressLine3 = addressLine3;
	}

	// Address Line 4

	public String getAddressLine4() {
		return addressLine4;
	}

	public void setAddressLine4(String addressLine4) {
		if (addressLine4 == null) {
			addressLine4 = "";
		}
		this.addressLine4 = addressLine4;
	}

	// Town

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		if (town == null) {
			town = "";
		}
		this.town = town;
	}

	// County

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		if (county == null) {
			county = "";
		}
		this.county = county;
	}

	// City

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		if (city == null) {
			city = "";
		}
		this.city = city;
	}

	// Postcode

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		if (postcode == null) {
			postcode = "";
		}
		this.postcode = postcode;
	}

	/**
	 * The point's Y value.
	 */
	public double getLatitude() {
		return getPoint().getY();
	}

	/**
	 * The point's X value.
	 */
	public double getLongitude() {
		return getPoint().getX();
	}
	
	/**
	 * Rebuilds the point with the current longitude and SRID 4326, replacing any point object
	 * given to setPoint(Point).
	 */
	public void setLatitude(double latitude) {
		setPoint(this.getLongitude(), latitude);
	}

	public void setLongitude(double longitude) {
		setPoint(longitude, this.getLatitude());
	}
	
	public Point getPoint() {
		return point;
	}
	
	/**
	 * Stores the given object as it is, with no SRID change; null is ignored.
	 */
	public void setPoint(Point point) {
		if (point !=null) {
			this.point=point;
		}
	}

	private void setPoint(double longitude, double latitude) {			
		this.point = this.geometryFactory.createPoint(new Coordinate(longitude, latitude));
		this.point.setSRID(4326);
	}
		

	public String getCountry() {
		return country;
	}

	/**
	 * Returns the display name from the first available locale whose country code equals this one
	 * exactly (case-sensitive), in the default locale's language. Returns "" when none matches.
	 */
	public String getCountryName() {
		for (Locale l : Locale.getAvailableLocales()) {
			if (l.getCountry().equals(country)) {
				return l.getDisplayCountry();
			}
		}
		return "";
	}

	/**
	 * Unlike the full constructor, this does no ISO validation.
	 */
	public void setCountry(String country) {
		if (country != null) {
			this.country = country;
		}
	}

	// Region

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		if (region == null) {
			region = "";
		}
		this.region = region;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		if (timestamp != null) {
			this.timestamp = timestamp;
		}
	}

	public String toString() {
		return "LocationContent: " + getValue();
	}

	/**
	 * Compares only uids, ignoring case; getUid may generate a uid on either object as a side
	 * effect.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LocationContent)) {
			return false;
		}
		LocationContent locationContent = (LocationContent) o;
		return getUid().equalsIgnoreCase(locationContent.getUid());
	}

	/**
	 * When ignoreUid is false, the uids must match first. All address fields, environment and
	 * content are then compared null-safely, and the coordinates with ==. id and timestamp are not
	 * compared.
	 */
	public boolean equals(ContentExtension cExtension, boolean ignoreUid) {
		if (!ignoreUid && !equals(cExtension)) {
			return false;
		}
		if (this == cExtension) {
			return true;
		}
		if (!(cExtension instanceof LocationContent)) {
			return false;
		}
		LocationContent eContent = (LocationContent) cExtension;
		return (ObjectUtils.equals(this.getEnvironment(), eContent.getEnvironment())
				&& ObjectUtils.equals(this.getContent(), eContent.getContent())
				&& ObjectUtils.equals(this.getAddressLine1(), eContent.getAddressLine1())
				&& ObjectUtils.equals(this.getAddressLine2(), eContent.getAddressLine2())
				&& ObjectUtils.equals(this.getAddressLine3(), eContent.getAddressLine3())
				&& ObjectUtils.equals(this.getAddressLine4(), eContent.getAddressLine4())
				&& ObjectUtils.equals(this.getTown(), eContent.getTown())
				&& ObjectUtils.equals(this.getCounty(), eContent.getCounty())
				&& ObjectUtils.equals(this.getCity(), eContent.getCity())
				&& ObjectUtils.equals(this.getRegion(), eContent.getRegion())
				&& ObjectUtils.equals(this.getPostcode(), eContent.getPostcode())
				&& ObjectUtils.equals(this.getCountry(), eContent.getCountry()) && this.getLongitude() == eContent
				.getLongitude()
				&& this.getLatitude() == eContent.getLatitude());
	}

	/**
	 * Returns 0 for an equal uid; otherwise the cast throws ClassCastException for other types,
	 * and ordering is by uid ignoring case.
	 */
	public int compareTo(Object o) throws ClassCastException {
		if (this == o) {
			return 0;
		}
		if (this.equals(o)) {
			return 0;
		}
		LocationContent locationContent = (LocationContent) o;
		return getUid().compareToIgnoreCase(locationContent.getUid());
	}

	/**
	 * Upper-casing keeps hashCode consistent with the case-insensitive equals.
	 */
	public int hashCode() {
		return getUid().toUpperCase().hashCode();
	}

	@Override
	public JSONObject getJSONObject() throws JSONException {
		return this.getJSONObject(true);
	}

	/**
	 * Always writes id and uid. The detail form also needs a non-null environment and content, and
	 * adds all fields, the coordinates and getValue.
	 */
	public JSONObject getJSONObject(boolean detail) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("id", this.getId());
		obj.put("uid", this.getUid());
		if (detail) {
			obj.put("environment", this.getEnvironment().getJSONObject());
			obj.put("content", this.getContent().getIdentityJSONObject());
			obj.put("addressLine1", this.getAddressLine1());
			obj.put("addressLine2", this.getAddressLine2());
			obj.put("addressLine3", this.getAddressLine3());
			obj.put("addressLine4", this.getAddressLine4());
			obj.put("town", this.getTown());
			obj.put("county", this.getCounty());
			obj.put("city", this.getCity());
			obj.put("region", this.getRegion());
			obj.put("postcode", this.getPostcode());
			obj.put("country", this.getCountry());
			obj.put("longitude", this.getLongitude());
			obj.put("latitude", this.getLatitude());
			obj.put("value", this.getValue());
		}
		return obj;
	}

	/**
	 * Includes only id, uid, city, region and country.
	 */
	public JSONObject getIdentityJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("id", this.getId());
		obj.put("uid", this.getUid());
		obj.put("city", this.getCity());
		obj.put("region", this.getRegion());
		obj.put("country", this.getCountry());
		return obj;
	}

	@Override
	public Element getElement(Document document) {
		return this.getElement(document, true);
	}

	/**
	 * getId().toString() needs a persisted entity, because a null id throws here.
	 */
	public Element getElement(Document document, boolean detail) {
		Element element = document.createElement("LocationContent");
		element.setAttribute("id", this.getId().toString());
		element.setAttribute("uid", this.getUid());
		if (detail) {
			element.appendChild(this.getEnvironment().getElement(document));
			element.appendChild(this.getContent().getIdentityElement(document));
			element.appendChild(APIUtils.getElement(document, "addressLine1", this.getAddressLine1()));
			element.appendChild(APIUtils.getElement(document, "addressLine2", this.getAddressLine2()));
			element.appendChild(APIUtils.getElement(document, "addressLine3", this.getAddressLine3()));
			element.appendChild(APIUtils.getElement(document, "addressLine4", this.getAddressLine4()));
			element.appendChild(APIUtils.getElement(document, "town", this.getTown()));
			element.appendChild(APIUtils.getElement(document, "county", this.getCounty()));
			element.appendChild(APIUtils.getElement(document, "city", this.getCity()));
			element.appendChild(APIUtils.getElement(document, "region", this.getRegion()));
			element.appendChild(APIUtils.getElement(document, "postcode", this.getPostcode()));
			element.appendChild(APIUtils.getElement(document, "country", this.getCountry()));
			element.appendChild(APIUtils.getElement(document, "longitude", Double.toString(this.getLongitude())));
			element.appendChild(APIUtils.getElement(document, "latitude", Double.toString(this.getLatitude())));
			element.appendChild(APIUtils.getElement(document, "value", this.getValue()));
		}
		return element;
	}

	public Element getIdentityElement(Document document) {
		return this.getIdentityElement(document, "LocationContent");
	}

	/**
	 * Delegates to APIUtils using the given tag name.
	 */
	public Element getIdentityElement(Document document, String elementName) {
		return APIUtils.getIdentityElement(document, elementName, this);
	}

}
