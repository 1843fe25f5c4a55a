/*
 * Checks that versionCompare compares dot-separated fields as numbers, one field at a time, that
 * an extra field makes a version newer, and that equal strings give 0.
 */
package com.dalnero.nbiot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionComparisonTest {

    @Test
    public void versionsDifferingInEachFieldCompareNumerically() {
        assertTrue(VersionComparison.versionCompare("2.0.0", "1.9.9") > 0);
        // 1.2.0 is older than 1.10.0 because 2 is less than 10 as a number, even though "2" sorts
        // after "1" as text.
        assertTrue(VersionComparison.versionCompare("1.2.0", "1.10.0") < 0);
        assertTrue(VersionComparison.versionCompare("1.2.10", "1.2.9") > 0);
        assertTrue("a further field makes it newer", VersionComparison.versionCompare("1.2.1", "1.2") > 0);
        assertEquals(0, VersionComparison.versionCompare("3.4.5", "3.4.5"));
    }
}
