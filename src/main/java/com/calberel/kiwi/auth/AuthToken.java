package com.calberel.kiwi.auth;

import com.calberel.kiwi.User;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.jboss.seam.annotations.Name;

/**
 * A token that stands for a user who has no password, such as an anonymous user: the client sends
 * it back (as cookie or header) and so is that user again. The token is 32 random bytes from
 * SecureRandom, URL-safe Base64 without padding (43 characters), so it cannot be guessed. Equality
 * and hashing use the token.
 */
@Entity
@Table(name = "AUTH_TOKEN")
@Name("authToken")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class AuthToken implements Serializable {

    private static final SecureRandom random = new SecureRandom();

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    @Column(name = "TOKEN", unique = true, nullable = false, length = 64)
    private String token = null;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "USER_ID")
    private User user;

    /**
     * The client address the token was issued to; kept for the record, not checked.
     */
    @Column(name = "ADDRESS", nullable = false, length = 255)
    private String address = "";

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATED", nullable = false)
    private Date created = null;

    public AuthToken() {
    }

    /**
     * A new token for the user, issued now to the address.
     */
    public AuthToken(User user, String address) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        this.token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        this.created = new Date();
        setUser(user);
        setAddress(address);
    }

    @Override
    public String toString() {
        return "AuthToken: " + getUser();
    }

    public boolean equals(Object o) {
        return (this == o) || (o instanceof AuthToken && getToken() != null && getToken().equals(((AuthToken) o).getToken()));
    }

    @Override
    public int hashCode() {
        return getToken() == null ? 0 : getToken().hashCode();
    }

    public Long getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        if (user != null) {
            this.user = user;
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        if (address != null) {
            this.address = address;
        }
    }

    public Date getCreated() {
        return created;
    }
}
