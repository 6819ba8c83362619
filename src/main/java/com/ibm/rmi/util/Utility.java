/*
 * Holds the platform line separator as a shared constant; never instantiated.
 */
package com.ibm.rmi.util;

public final class Utility {
    public static final String LINE_SEP = System.lineSeparator();

    private Utility() {}
}
