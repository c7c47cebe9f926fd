package com.calberel.kiwi.environment;

import com.calberel.kiwi.Environment;
import com.calberel.kiwi.Site;
import com.calberel.kiwi.User;

import java.util.List;

import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Sites and users. Users are always looked up within one environment; sites by the host name of
 * a request.
 */
@Name("siteService")
@Scope(ScopeType.EVENT)
public class SiteService {

    @In(create = true)
    private EntityManager entityManager;

    /**
     * The site served under the host name (without port), compared ignoring case and surrounding
     * blanks. Returns null when no site has it (or the host name is null).
     */
    public Site getSiteByHostName(String hostName) {
        if (hostName != null) {
            List<Site> sites = entityManager.createQuery("FROM Site s WHERE lower(s.hostName) = :hostName")
                    .setParameter("hostName", hostName.trim().toLowerCase())
                    .setHint("org.hibernate.cacheable", true)
                    .setHint("org.hibernate.cacheRegion", "query.siteService")
                    .getResultList();
            if (!sites.isEmpty()) {
                return sites.get(0);
            }
        }
        return null;
    }

    public void save(Site site) {
        entityManager.persist(site);
    }

    /**
     * Exact username match within the environment, e.g. "guest". Returns the first match, or null
     * when there is none (or the username is null); callers create the user then.
     */
    public User getUserByUsername(Environment environment, String username) {
        if (username != null) {
            List<User> users = entityManager.createQuery("FROM User u WHERE u.username = :username AND u.environment.id = :environmentId")
                    .setParameter("username", username)
                    .setParameter("environmentId", environment.getId())
                    .getResultList();
            if (!users.isEmpty()) {
                return users.get(0);
            }
        }
        return null;
    }

    /**
     * The uid is matched only within the given environment. Returns null when there is no match
     * (or the uid is null).
     */
    public User getUserByUid(Environment environment, String uid) {
        if (uid != null) {
            List<User> users = entityManager.createQuery("FROM User u WHERE u.uid = :uid AND u.environment.id = :environmentId")
                    .setParameter("uid", uid)
                    .setParameter("environmentId", environment.getId())
                    .getResultList();
            if (!users.isEmpty()) {
                return users.get(0);
            }
        }
        return null;
    }

    /**
     * Persists a new user, so it can be used as an author or auth target in the same event.
     */
    public void save(User user) {
        entityManager.persist(user);
    }
}
