/*
 * Stand-in for the result codes of Google Play services, a device program that these machines
 * do not have.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
