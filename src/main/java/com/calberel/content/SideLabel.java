/*
 * Defines the two side labels, A and B, with no other data.
 */
package com.calberel.content;

public enum SideLabel {
    A, B
}
