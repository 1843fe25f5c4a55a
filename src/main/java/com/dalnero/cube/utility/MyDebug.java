/*
 * Holds a single final logging switch, LOG, which is set to false.
 */
package com.dalnero.cube.utility;

public class MyDebug {
	public final static boolean LOG = false;
}
