// Stand-in for Google Play services (ads), with no ad network here: the reason an ad did not load.
package com.google.android.gms.ads;

public class LoadAdError
{
	private final String message;

	public LoadAdError(String message)
	{
		this.message = message;
	}

	@Override
	public String toString()
	{
		// Gives the bare message; the real LoadAdError gives a JSON description.
		return message;
	}
}
