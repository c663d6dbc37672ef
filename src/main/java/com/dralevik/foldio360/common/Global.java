/*
 * Holds one public static mutable flag, false by default, shared process-wide.
 */
package com.dralevik.foldio360.common;

public class Global {

	public static boolean DEBUG_CAMERA = false;

}
