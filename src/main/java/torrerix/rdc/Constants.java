/*
 * Shared static settings: millisecond delays, an about-box ad unit ID and a store flag; none are
 * final, so code can reassign them at run time.
 */
package torrerix.rdc;

public class Constants {
    static public long VIEWER_PRIMARYTIMERMS = 100;
    static public long VIEWER_UPDATEREQUESTDELAYMS = 200;
    static public long VIEWER_BITMAPUPDATEDELAYMS = 200;

    static public long REFRESHSECURITYDELAYMS = 1000*5; // 5 secs
    static public long DONTDISPLAYABOUTBOXBEFOREMS = 1000*600; // 10 mins
    static public long FORCEABOUTBOXDISPLAYMS = 1000 * 60 * 60 * 48; // 48 hr


    static public String adIDForAbout = "YOUR_ABOUT_AD_UNIT_ID";

    static public boolean DESTINATION_SAMSUNGAPPS = false;
}
