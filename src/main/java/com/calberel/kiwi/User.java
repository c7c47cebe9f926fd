package com.calberel.kiwi;

import com.calberel.utils.domain.APIUtils;
import com.calberel.utils.domain.UidGen;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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
 * A user of one environment. Each environment has a "guest" user (type GUEST) that stands for
 * visitors who are not signed in; a guest who submits something is replaced by a new ANONYMOUS
 * user, which has no username or password. STANDARD users sign in with username and password.
 * Only a salted SHA-256 hash of the password is stored. Equality and hashing use the uid ignoring
 * case.
 */
@Entity
@Table(name = "USERS")
@Name("user")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class User implements EnvironmentObject, Serializable {

    private static final SecureRandom random = new SecureRandom();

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
     * Null for anonymous users.
     */
    @Column(name = "USERNAME", length = 100)
    private String username = null;

    /**
     * "salt$hash", both Base64: a random 16-byte salt and SHA-256 of salt and password.
     */
    @Column(name = "PASSWORD", length = 100)
    private String password = null;

    @Column(name = "NAME", length = 255)
    private String name = null;

    @Column(name = "NICK_NAME", length = 100)
    private String nickName = null;

    @Column(name = "LOCATION", length = 255)
    private String location = null;

    @Column(name = "USER_TYPE", nullable = false)
    private UserType type = UserType.ANONYMOUS;

    public User() {
        setUid(UidGen.getUid());
    }

    /**
     * An anonymous user of the environment.
     */
    public User(Environment environment) {
        this();
        setEnvironment(environment);
    }

    /**
     * A standard user of the environment.
     */
    public User(Environment environment, String username, String password, String name, String nickName, String location) {
        this(environment);
        setType(UserType.STANDARD);
        setUsername(username);
        setPassword(password);
        setName(name);
        setNickName(nickName);
        setLocation(location);
    }

    @Override
    public String toString() {
        return "User: " + getResolvedNickName();
    }

    @Transient
    public boolean isGuestUser() {
        return UserType.GUEST.equals(getType());
    }

    @Transient
    public boolean isAnonymousUser() {
        return UserType.ANONYMOUS.equals(getType());
    }

    @Transient
    public boolean isStandardUser() {
        return UserType.STANDARD.equals(getType());
    }

    /**
     * The name to show for the user, never null: the nick name, else the username, else
     * "Anonymous".
     */
    @Transient
    public String getResolvedNickName() {
        if ((getNickName() != null) && (getNickName().trim().length() > 0)) {
            return getNickName();
        }
        if ((getUsername() != null) && (getUsername().trim().length() > 0)) {
            return getUsername();
        }
        return "Anonymous";
    }

    @Transient
    public JSONObject getJSONObject() throws JSONException {
        return getJSONObject(true);
    }

    /**
     * The brief form shows what is public about the user (as an author, for example); the detailed
     * form adds the username, full name and environment. The password is never shown.
     */
    @Transient
    public JSONObject getJSONObject(boolean detailed) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", getUid());
        obj.put("nickName", getResolvedNickName());
        obj.put("location", getLocation());
        obj.put("type", getType());
        if (detailed) {
            obj.put("username", getUsername());
            obj.put("name", getName());
            obj.put("environment", getEnvironment().getIdentityJSONObject());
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

    @Transient
    public Element getElement(Document document, boolean detailed) {
        return getElement(document, "User", detailed);
    }

    /**
     * As getElement(Document, boolean), under the given element name (e.g. "CreatedBy").
     */
    @Transient
    public Element getElement(Document document, String name, boolean detailed) {
        Element element = document.createElement(name);
        element.setAttribute("uid", getUid());
        element.appendChild(APIUtils.getElement(document, "NickName", getResolvedNickName()));
        element.appendChild(APIUtils.getElement(document, "Location", getLocation()));
        element.appendChild(APIUtils.getElement(document, "Type", getType().getName()));
        if (detailed) {
            element.appendChild(APIUtils.getElement(document, "Username", getUsername()));
            element.appendChild(APIUtils.getElement(document, "Name", getName()));
            element.appendChild(getEnvironment().getIdentityElement(document));
        }
        return element;
    }

    @Transient
    public Element getIdentityElement(Document document) {
        return getIdentityElement(document, "User");
    }

    @Transient
    public Element getIdentityElement(Document document, String name) {
        return APIUtils.getIdentityElement(document, name, this);
    }

    public boolean equals(Object o) {
        return (this == o) || (o instanceof User && getUid().equalsIgnoreCase(((User) o).getUid()));
    }

    @Override
    public int hashCode() {
        return getUid().toUpperCase().hashCode();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUid() {
        // A missing uid is filled on first read.
        if (this.uid == null) {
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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        if (username != null) {
            this.username = username;
        }
    }

    /**
     * The stored hash, never the password itself; see checkPassword.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Stores a salted hash of the password, with a new random salt.
     */
    public void setPassword(String password) {
        if (password != null) {
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            Base64.Encoder base64 = Base64.getEncoder();
            this.password = base64.encodeToString(salt) + "$" + base64.encodeToString(hash(salt, password));
        }
    }

    /**
     * Whether the password is the one set with setPassword. False when either is null.
     */
    public boolean checkPassword(String password) {
        if (password == null || this.password == null || this.password.indexOf('$') < 0) {
            return false;
        }
        String[] parts = this.password.split("\\$", 2);
        Base64.Decoder base64 = Base64.getDecoder();
        return MessageDigest.isEqual(base64.decode(parts[1]), hash(base64.decode(parts[0]), password));
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name != null) {
            this.name = name;
        }
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        if (nickName != null) {
            this.nickName = nickName;
        }
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        if (location != null) {
            this.location = location;
        }
    }

    public UserType getType() {
        return type;
    }

    public void setType(UserType type) {
        if (type != null) {
            this.type = type;
        }
    }
}
