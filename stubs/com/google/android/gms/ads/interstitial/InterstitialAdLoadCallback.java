// Stand-in for Google Play services (ads), with no ad network here: told whether an interstitial
// loaded.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback
{
	public void onAdLoaded(InterstitialAd ad)
	{
	}

	public void onAdFailedToLoad(LoadAdError error)
	{
	}
}
