/*
 * Shared constant ranges, each an array holding one {start, end} pair of ints, for classes that
 * implement this interface.
 */
package com.fentedex.netmaster.utils;

public interface SmartLockRanges {

    public static final int[][] primaryRange = {{7, 23}};
    public static final int[][] secondaryRange = {{7, 21}};
    public static final int[][] tertiaryRange = {{7, 22}};
    public static final int[][] A_DAY = {{0, 23}};
}
