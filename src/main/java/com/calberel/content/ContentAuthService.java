package com.calberel.content;

import com.calberel.content.util.PropertiesHolder;
import com.calberel.kiwi.User;
import com.calberel.kiwi.auth.AuthService;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("contentAuthService")
@Scope(ScopeType.EVENT)
public class ContentAuthService {

    @In(create = true)
    private AuthService authService;

    /**
     * Each permission is read from its own property under the relationship definition's var name.
     * Each property holds a comma-separated list of names.
     */
    public ContentPermissions getContentPermissions(PropertiesHolder propertiesHolder, RelationshipDefinition relationshipDefinition, User user) {

        ContentPermissions permissions = new ContentPermissions();

        permissions.setAllowView(isUserInGroups(propertiesHolder, relationshipDefinition, user, "viewers"));

        permissions.setAllowCreate(isUserInGroups(propertiesHolder, relationshipDefinition, user, "creators"));

        permissions.setAllowModify(isUserInGroups(propertiesHolder, relationshipDefinition, user, "modifiers"));

        permissions.setAllowRemove(isUserInGroups(propertiesHolder, relationshipDefinition, user, "removers"));

        permissions.setAllowOpinion(isUserInGroups(propertiesHolder, relationshipDefinition, user, "opinionators"));

        return permissions;
    }

    /**
     * Without a relationship definition (the root content) the plain keys apply.
     * Returns false when another argument is null. Scans names in order and stops at the first
     * match. "All", "Anonymous" and "Standard" are compared ignoring case. A keyword that does not
     * match the user still falls through to the group check below.
     */
    public boolean isUserInGroups(PropertiesHolder propertiesHolder, RelationshipDefinition relationshipDefinition, User user, String property) {
        if (propertiesHolder != null && user != null && property != null) {
            String names = propertiesHolder.getProperty(relationshipDefinition == null ? null : relationshipDefinition.getVarName(), property, "");
            for (String name : names.split(",")) {
                // Trimmed, so lists written as "a, b" still match.
                name = name.trim();
                if (name.equalsIgnoreCase("All")) {
                    return true;
                }
                if (name.equalsIgnoreCase("Anonymous")) {
                    // Guest users are treated as anonymous here.
                    if (user.isAnonymousUser() || user.isGuestUser()) {
                        return true;
                    }
                }
                if (name.equalsIgnoreCase("Standard")) {
                    if (user.isStandardUser()) {
                        return true;
                    }
                }
                if (authService.hasGroup(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
