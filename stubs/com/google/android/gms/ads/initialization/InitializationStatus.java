// Stand-in for Google Play services (ads), with no ad network here: the status given once
// initialization is complete.
package com.google.android.gms.ads.initialization;

/**
 * A class with no adapter statuses; the real one is an interface.
 */
public class InitializationStatus
{
	@Override
	public String toString()
	{
		return "no ad network";
	}
}
