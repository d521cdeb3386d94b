// Stand-in for Google Play services (ads), with no ad network here: initialization only reports
// its completion.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds
{
	public static void initialize(Context context, OnInitializationCompleteListener listener)
	{
		// Calls back at once on the caller's thread; the real SDK reports later, asynchronously.
		listener.onInitializationComplete(new InitializationStatus());
	}
}
