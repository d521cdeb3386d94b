/*
 * Holds build-wide flags and ad helpers. InitializeAds starts the mobile ads SDK and only logs its
 * status. CreateInterstitialView loads a full-screen ad, shows it once it has loaded, and closes
 * the caller's progress dialog whether loading succeeds or fails. The banner helpers take an
 * Object so callers need no ad types; they do nothing for null, and CreateAdView returns null.
 */
package torrerix.rdc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class Config {

    static public boolean bFreeVersion = true;

    /**
     * File-transfer compression is reported as unavailable in every case.
     */
    static public boolean AllowFTConpression() { return false; }

    static public void InitializeAds( Activity activity ) {
        MobileAds.initialize(
                activity,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        Log.v("InitializeAds", "Ad onInitializationComplete = " + initializationStatus.toString());
                    }
                });
    }

    /**
     * The dialog may be null; loading runs asynchronously, so this method returns before either
     * callback fires.
     */
    static public void CreateInterstitialView(final Activity activity, final ProgressDialog raiseDialog ) {

        Log.v("CreateInterstitialView2", "enter");

        InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        Log.v("CreateInterstitialView2", "onAdLoaded");
                        // The dialog is dismissed only after show is requested, so it stays on
                        // screen until the ad takes over; a failed dismiss is logged and ignored.
                        ad.show(activity);
                        try {
                            if ( raiseDialog != null ) raiseDialog.dismiss();
                        } catch ( Exception e ) { Log.v("CreateInterstitialView2", e.toString() );};
                    }
                    @Override public void onAdFailedToLoad( LoadAdError e ) {
                        Log.v("CreateInterstitialView2", "onAdError" + e.toString());
                        try {
                            if ( raiseDialog != null ) raiseDialog.dismiss();
                        } catch ( Exception ee ) {};
                    }
        } );

    }

    static public void DestroyAdView( Object adviewobject )
    {
        // Any cast or destroy exception is swallowed, so passing an object that is not an AdView
        // raises no error.
        if (adviewobject != null) try { ((AdView) adviewobject).destroy(); }catch ( Exception e ){}
    }

    static public void onPause( Object adviewobject )
    {
        if (adviewobject != null)
        {
            try { ((AdView) adviewobject).pause(); } catch (Exception e) {}
        }
    }

    static public void onResume( Object adviewobject )
    {
        if (adviewobject != null)
        {
            try { ((AdView) adviewobject).resume(); } catch (Exception e) {}
        }
    }

    static public Object CreateAdView( Activity activity, LinearLayout mainlayout, String idpublisher )
    {
        return null;
    }

}
