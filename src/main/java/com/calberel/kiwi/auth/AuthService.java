package com.calberel.kiwi.auth;

import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.kiwi.environment.SiteService;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.contexts.Contexts;

/**
 * Who the current user is and which groups users belong to. The current user is the Seam event
 * context variable "user", which the request pipeline sets (from an auth token, HTTP Basic, or the
 * environment's guest) and switchToUser replaces.
 */
@Name("authService")
@Scope(ScopeType.EVENT)
public class AuthService {

    private static final Logger log = Logger.getLogger(AuthService.class);

    @In(create = true)
    private EntityManager entityManager;
    @In(create = true)
    private SiteService siteService;
    @In(required = false)
    private User user;

    /**
     * Whether the current user is a member of the group of that name in the user's environment.
     * False when there is no current user, or the user is not saved yet. The name is compared by
     * the database (case-insensitive on MariaDB's default collation).
     */
    public boolean hasGroup(String groupName) {
        if (user == null || user.getId() == null || groupName == null) {
            return false;
        }
        Long count = (Long) entityManager.createQuery("SELECT count(g) FROM UserGroup g JOIN g.users u " +
                "WHERE u.id = :userId AND g.environment = u.environment AND g.name = :name")
                .setParameter("userId", user.getId())
                .setParameter("name", groupName.trim())
                .getSingleResult();
        return count > 0;
    }

    /**
     * The names of the user's groups, ordered by name, then the keyword of the user's type that
     * permission lists use ("Anonymous" for anonymous and guest users, "Standard"), so that a content
     * source can name it; an empty list (never null) for an unsaved user or null.
     */
    public List<String> getGroupNames(User user) {
        if (user == null || user.getId() == null) {
            return new ArrayList<String>();
        }
        List<String> names = new ArrayList<String>(entityManager.createQuery("SELECT g.name FROM UserGroup g JOIN g.users u " +
                "WHERE u.id = :userId AND g.environment = u.environment ORDER BY g.name")
                .setParameter("userId", user.getId())
                .getResultList());
        if (user.isAnonymousUser() || user.isGuestUser()) {
            names.add("Anonymous");
        } else if (user.isStandardUser()) {
            names.add("Standard");
        }
        return names;
    }

    /**
     * Issues a new auth token for the user (who must be saved, or be saved in this event) and the
     * client address, stores it, and makes the user the current one for the rest of the event.
     * Returns the token, to be sent to the client. The token is committed with the event's
     * transaction, or with one of its own when none is active.
     */
    @Transactional
    public String switchToUser(User user, String address) {
        AuthToken authToken = new AuthToken(user, address);
        entityManager.persist(authToken);
        this.user = user;
        Contexts.getEventContext().set("user", user);
        log.debug("Switched to " + user + " from " + address);
        return authToken.getToken();
    }

    /**
     * The user an auth token was issued to, or null when the token is null or unknown.
     */
    public User getUserByToken(String token) {
        if (token == null) {
            return null;
        }
        List<User> users = entityManager.createQuery("SELECT t.user FROM AuthToken t WHERE t.token = :token")
                .setParameter("token", token.trim())
                .getResultList();
        if (!users.isEmpty()) {
            return users.get(0);
        }
        return null;
    }

    /**
     * The standard user of the environment with that username, when the password matches; null
     * otherwise (unknown username, wrong password, or not a standard user).
     */
    public User authenticate(Environment environment, String username, String password) {
        User candidate = siteService.getUserByUsername(environment, username);
        if (candidate != null && candidate.isStandardUser() && candidate.checkPassword(password)) {
            return candidate;
        }
        return null;
    }

    /**
     * The group of that name in the environment, or null when there is none.
     */
    public UserGroup getGroupByName(Environment environment, String name) {
        if (name == null) {
            return null;
        }
        List<UserGroup> groups = entityManager.createQuery("FROM UserGroup g WHERE g.name = :name AND g.environment.id = :environmentId")
                .setParameter("name", name.trim())
                .setParameter("environmentId", environment.getId())
                .getResultList();
        if (!groups.isEmpty()) {
            return groups.get(0);
        }
        return null;
    }

    /**
     * The group of that name in the environment; it is created and persisted when missing, so
     * importing the same groups twice creates each only once.
     */
    public UserGroup createGroup(Environment environment, String name) {
        UserGroup group = getGroupByName(environment, name);
        if (group == null) {
            group = new UserGroup(environment, name.trim());
            entityManager.persist(group);
        }
        return group;
    }

    /**
     * Makes the user a member of the group of that name in the user's environment, creating the
     * group when missing. The user must be managed by this event's entity manager (or be saved).
     */
    public void addToGroup(User user, String groupName) {
        UserGroup group = createGroup(user.getEnvironment(), groupName);
        group.getUsers().add(user);
    }
}
