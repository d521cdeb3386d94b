// Stand-in for Google Play services (ads), with no ad network here: loading an interstitial
// always fails, reported to the callback on the main looper.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd
{
	public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback)
	{
		// Every load fails, posted to the main looper; the real one requests an ad.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onAdFailedToLoad(new LoadAdError("no ad network"));
			}
		});
	}

	public abstract void show(Activity activity);
}
