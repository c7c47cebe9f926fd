/*
 * A mutable route description made of a type, a target and a URI pattern, any of which may be
 * null. TargetBuilder returns these in a Set, so equals and hashCode compare all three fields
 * through null-tolerant helpers. Changing a field after the Target is in a hash set changes its
 * hash code.
 */
package com.calberel.kiwi;

/**
 * One route: a URI template (Restlet syntax, "{name}" variables become request attributes) and
 * what handles it. Equality and hashing use type, target and URI pattern.
 */
public class Target {

    private TargetType type;

    private String target;

    private String uriPattern;

    public Target() {
    }

    public Target(TargetType type, String target, String uriPattern) {
        this.type = type;
        this.target = target;
        this.uriPattern = uriPattern;
    }

    @Override
    public String toString() {
        return "Target: " + uriPattern + " -> " + target;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Target)) {
            return false;
        }
        Target other = (Target) o;
        // Two null fields count as equal, so two Targets made with the no-arg constructor are
        // equal.
        return equal(type, other.type) && equal(target, other.target) && equal(uriPattern, other.uriPattern);
    }

    @Override
    public int hashCode() {
        // The usual 31-multiplier combination, with null counted as 0: a Target whose three fields
        // are all null hashes to 31 * (31 * 0 + 0) + 0 = 0.
        return 31 * (31 * hash(type) + hash(target)) + hash(uriPattern);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static int hash(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    public TargetType getType() {
        return type;
    }

    public void setType(TargetType type) {
        this.type = type;
    }

    /**
     * For SEAM_COMPONENT_RESOURCE, the component name.
     */
    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getUriPattern() {
        return uriPattern;
    }

    public void setUriPattern(String uriPattern) {
        this.uriPattern = uriPattern;
    }
}
