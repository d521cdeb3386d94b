// Stand-in for Google Play services (ads), with no ad network here: an ad view that shows nothing.
package com.google.android.gms.ads;

/**
 * A plain class here, unlike the real AdView, which is a View.
 */
public class AdView
{
	public void destroy()
	{
	}

	public void pause()
	{
	}

	public void resume()
	{
	}
}
