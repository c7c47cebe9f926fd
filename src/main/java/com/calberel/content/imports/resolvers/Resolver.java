/*
 * Converts one imported value, tagged as a value, property or path resolver.
 */
package com.calberel.content.imports.resolvers;

public interface Resolver {

    public static enum ResolverType {
        VALUE, PROPERTY, PATH
    }

    public ResolverType getType();

    public String getName();

    public String resolve(String inValue);
}
