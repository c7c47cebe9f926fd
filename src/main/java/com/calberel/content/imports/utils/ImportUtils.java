/*
 * Helpers for building and reading relationships during import. Dotted paths are split into a
 * deque of segments and joined back again. Relationships are created or copied with a normalised
 * path, and selected fields are copied from one relationship to another. A path segment is matched
 * to a relationship definition through the names of that definition's second content definition.
 */
package com.calberel.content.imports.utils;

import com.calberel.content.Content;
import com.calberel.content.ContentDefinition;
import com.calberel.content.ContentSource;
import com.calberel.content.ContentStatus;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipKind;
import com.calberel.utils.Norm;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ImportUtils {

    /**
     * Used literally in getPath but escaped in getPathSegments, because Scanner treats its
     * delimiter as a regular expression in which a bare dot matches any character.
     */
    private static String PATH_SEP = ".";

    public static Deque<String> getPathSegments(String path) {
        if(StringUtils.isBlank(path)) {
            return new ArrayDeque<String>();
        }
        Scanner sc = new Scanner(path).useDelimiter("\\" + PATH_SEP);
        Deque<String> stack = new ArrayDeque<String>();
        // Segments are added at the tail, so "a.b.c" gives a deque whose head is a; a blank path
        // gives an empty deque, not null.
        while (sc.hasNext()) {
            stack.add(sc.next());
        }
        return stack;
    }

    public static String getPath(Deque<String> stack) {
        if(stack == null || stack.isEmpty()) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        // pop takes from the head, which keeps the order from getPathSegments and empties the
        // caller's deque: [a, b, c] becomes a.b.c.
        while (!stack.isEmpty()) {
            buf.append(stack.pop());
            if (!stack.isEmpty()) {
                buf.append(PATH_SEP);
            }
        }
        return buf.toString();
    }

    public static Relationship getNewRelationship(Relationship rel) {
        if (rel == null) {
            return null;
        }
        return new Relationship(rel.getDefinition(), rel.getRelationshipKind(), rel.getContentA(), rel.getContentB(), rel.getStatus(), rel.getSource(), rel.getCitation(), rel.getPath(), rel.getName(), rel.getOpinionScore(), rel.getOpinionCount());
    }    

    public static Relationship getNewRelationship(RelationshipDefinition relationshipDefinition, RelationshipKind kind, Content contentA, Content contentB, ContentStatus contentStatus, ContentSource contentSource, String citation, Object path, String name, BigDecimal score, Integer scoreCount) {
        String pathStr = "";
        // When the definition needs a path and none is given, contentB's value supplies it, so
        // contentB must then be non-null. Without that requirement the path argument is ignored
        // and an empty string is stored.
        if (relationshipDefinition.isPathRequired()) {
            if (path == null) {
                path = contentB.getValue().toString();
            }
            pathStr = Norm.alnum(path.toString(), true, false, false);
        }
        return new Relationship(relationshipDefinition, kind, contentA, contentB, contentStatus, contentSource, citation, pathStr, name, score, scoreCount);
    }

    public static Relationship getNewRelationship(RelationshipDefinition rDef, RelationshipKind kind, Content contentA, Content contentB, ContentStatus contentStatus, ContentSource contentSource, String citation, Object path, String name) {
        // Relationships made this way start with a zero score and a zero count.
        return getNewRelationship(rDef, kind, contentA, contentB, contentStatus, contentSource, citation, path, name, BigDecimal.ZERO, 0);
    }

    public static void mergeRelationship(Relationship source, Relationship target) {
        if (source == null) {
            return;
        }
        if (target == null) {
            target = source;
        }
        // Only definition, kind, both contents, path and name are copied; target keeps its own
        // status, source, citation and scores.
        target.setDefinition(source.getDefinition());
        target.setRelationshipKind(source.getRelationshipKind());
        target.setContentA(source.getContentA());
        target.setContentB(source.getContentB());
        target.setPath(source.getPath());
        target.setName(source.getName());
    }

    public static RelationshipDefinition resolveRelationshipDef(Set<RelationshipDefinition> rDefs, String segment) {
        if (rDefs == null || StringUtils.isBlank(segment)) {
            return null;
        }
        // The first definition whose B-side variable name or plural equals the segment exactly
        // wins, so when several match, the set's iteration order decides.
        for (RelationshipDefinition rDef : rDefs) {
            ContentDefinition cDef = rDef.getContentDefinitionB();
            if (cDef != null) {
                if (cDef.getVarName().equals(segment) || (cDef.getVarPlural().equals(segment))) {
                    return rDef;
                }
            }
        }
        return null;
    }
}
