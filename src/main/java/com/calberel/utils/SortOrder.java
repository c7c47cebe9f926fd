package com.calberel.utils;

/**
 * Sort direction. The constant names are written straight into HQL and URL parameters.
 */
public enum SortOrder {

    ASC, DESC
}
