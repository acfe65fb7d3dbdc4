/*
 * Exposes the app's C2D_MESSAGE permission name as a constant string, nested under permission.
 */
package com.telmenix.adultapp;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.telmenix.adultapp.permission.C2D_MESSAGE";
	}
}
