/*
 * Builds the URL-like paths that tree builders give to items and feed entries, by joining a parent
 * path with the relationship side's plural name and either its resolved path or the content's uid.
 * For example, parent "/shop", plural "products" and resolved path "widget" give
 * "/shop/products/widget".
 */
package com.calberel.content.tree;

import com.calberel.content.ImageContent;
import com.calberel.content.RelationshipSide;

public abstract class BaseContentTreeBuilder implements ContentTreeBuilder {

    public String getItemPath(RelationshipSide side, String parentPath) {
        StringBuffer pathBuf = new StringBuffer(parentPath).
                append("/").
                append(side.getDefinitionSide().getVarPlural()).
                append("/").
                append(side.getResolvedPath());
        return pathBuf.toString();
    }

    /**
     * For ordinary content the result is parentPath/plural?uid=<uid>. For image extensions it is
     * parentPath/plural/default/images?highlight=<uid>. Other extensions get the uid appended
     * straight after the plural.
     */
    public String getFeedItemPath(RelationshipSide side, String parentPath) {
        StringBuffer pathBuf = new StringBuffer(parentPath).
                append("/").
                append(side.getDefinitionSide().getVarPlural());
        if (side.getContent().getDefinition().isExtension()) {
            if (side.getContent().getExtension() instanceof ImageContent) {
                // remove '/images'
                pathBuf = new StringBuffer(pathBuf.toString().replace("?uid=" + side.getOtherSide().getResolvedPath() + "/images", ""));
                pathBuf.append("/default/images?highlight=");
            }
        } else {
            pathBuf.append("?uid=");
        }
        pathBuf.append(side.getContent().getUid());
        return pathBuf.toString();
    }
}
