// Stand-in for Google Play services (ads), with no ad network here: told when initialization is
// complete.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener
{
	void onInitializationComplete(InitializationStatus initializationStatus);
}
