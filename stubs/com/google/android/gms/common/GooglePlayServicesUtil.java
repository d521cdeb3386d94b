// Stand-in for Google Play services (availability), with no ad network here: the services are
// always missing.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		// This is fixed whatever the device; the real call inspects the installed services.
		return ConnectionResult.SERVICE_MISSING;
	}
}
