// Stand-in for Google Play services (availability), with no ad network here: the result codes
// that are checked.
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_INVALID = 9;
	public static final int SERVICE_UPDATING = 18;
}
