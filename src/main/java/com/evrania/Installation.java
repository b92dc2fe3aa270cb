/*
 * Declares an enum with one constant, NONE, and no other members.
 */
package com.evrania;

/**
 * Stub!
 */
public enum Installation {
    NONE
}
