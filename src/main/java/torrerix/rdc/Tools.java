/*
 * Static helpers shared by the app's screens. They cover byte-order swapping of 16-, 32- and
 * 64-bit values, haptic feedback with a click-sound fallback, enabling or fading views,
 * dp-to-pixel conversion, alert dialogs and toasts, storage permission requests and a Play
 * Services check. The two static flags, set through EnableVibrator and EnableAudioVibrator, are
 * read by every Vibrate call and decide between vibration, sound or both. Most helpers catch
 * exceptions and either log them or drop them, so a failure shows nothing rather than propagating.
 */
package torrerix.rdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class Tools 
{
	/**
	 * When false, no vibration is attempted, and a click sound plays only if bAudioVibratorEnabled
	 * is true.
	 */
	static boolean bVibratorEnabled = true;
	/**
	 * When true, the click sound plays alongside a successful vibration as well as in place of a
	 * missing one.
	 */
	static boolean bAudioVibratorEnabled = false;
    
    /**
     * Durations in milliseconds, passed to Vibrator.vibrate and used as entries of the
     * VibrateDouble pattern.
     */
    static int LONG_CLICK = 50;
    static int SHORT_CLICK = 15;
    
    public Tools()
    {
    }
    
    static void doGC()
    {
    	try{
    	System.gc();
    	}catch(Exception err){}
    }

	/**
	 * Reverses the four bytes whatever the platform byte order is, e.g. 0x11223344 becomes
	 * 0x44332211. The unsigned shift on the top byte keeps its sign bit from smearing into the
	 * result.
	 */
	public static int htonl(int i) {
        return ((i & 0xFF) << 24) |
               ((i & 0xFF00) << 8) |
               ((i & 0xFF0000) >>> 8) |
               ((i & 0xFF000000) >>> 24);
	}

	/**
	 * Same byte reversal as htonl, because reversing the bytes twice restores the value.
	 */
	public static int ntohl(int i) {
        return ((i & 0xFF) << 24) |
                ((i & 0xFF00) << 8) |
                ((i & 0xFF0000) >>> 8) |
                ((i & 0xFF000000) >>> 24);
	}

	/**
	 * Reverses all eight bytes, e.g. 0x0102030405060708L becomes 0x0807060504030201L. Left shifts
	 * drop the bits that leave the top, and the unsigned right shifts fill with zeros.
	 */
	public static long ntohll (final long x) {
	   return 
			    	((x & 0x00000000000000FFL) << 56) |
				    ((x & 0x000000000000FF00L) << 40) |
				    ((x & 0x0000000000FF0000L) << 24) |
				    ((x & 0x00000000FF000000L) << 8) |
				    ((x & 0x000000FF00000000L) >>> 8) |
				    ((x & 0x0000FF0000000000L) >>> 24) |
				    ((x & 0x00FF000000000000L) >>> 40) |
				    ((x & 0xFF00000000000000L) >>> 56);
	}
	
	public static long htonll (final long x) {
		   return 
				    	((x & 0x00000000000000FFL) << 56) |
					    ((x & 0x000000000000FF00L) << 40) |
					    ((x & 0x0000000000FF0000L) << 24) |
					    ((x & 0x00000000FF000000L) << 8) |
					    ((x & 0x000000FF00000000L) >>> 8) |
					    ((x & 0x0000FF0000000000L) >>> 24) |
					    ((x & 0x00FF000000000000L) >>> 40) |
					    ((x & 0xFF00000000000000L) >>> 56);
		}

	/**
	 * Swaps the low two bytes and drops everything above them, so the result is always 0..0xFFFF.
	 * For example 0x1234 gives 0x3412, and 0x12345678 gives 0x7856.
	 */
	public static int htons(int s) {
		return ((s & 0xFF) << 8) | ((s & 0xFF00) >>> 8);		
	}

	public static int ntohs(int s) {
		return ((s & 0xFF) << 8) | ((s & 0xFF00) >>> 8);
	}
	
	static void EnableVibrator(boolean bEnabled)
	{
		bVibratorEnabled = bEnabled;
	}
	static void EnableAudioVibrator(boolean bEnabled)
	{
		bAudioVibratorEnabled = bEnabled;
	}
	// Falls back to a click sound when no vibrator is available or audio feedback is enabled
	private static void Vibrate(Activity Context,int duration)
	{
		// Starts true so that a null vibrator service or a thrown exception leads to the click
		// fallback. The else branch clears it, so switching vibration off does not turn it into a
		// sound.
		boolean bNoVibratorDevice = true;
		if(bVibratorEnabled){
			try {
				Vibrator vibrator = (Vibrator) Context.getSystemService(Context.VIBRATOR_SERVICE);
				if(vibrator != null)
				{
					vibrator.vibrate(duration);
					bNoVibratorDevice = false;
				}
			} catch (Exception e) {
				android.util.Log.v("Vibrate",e.toString());
			}
		}else{
			bNoVibratorDevice = false;
		}
		if ((bNoVibratorDevice || bAudioVibratorEnabled)) {
			AudioManager mAudioManager = (AudioManager) Context.getSystemService(Context.AUDIO_SERVICE);
		    if (mAudioManager != null) {
		    	mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
		    }
		}

	}
	private static void Vibrate(Activity Context,long pattern[])
	{
		boolean bNoVibratorDevice = true;
		if(bVibratorEnabled){
			try {
				Vibrator vibrator = (Vibrator) Context.getSystemService(Context.VIBRATOR_SERVICE);
				if(vibrator != null)
				{
					// Repeat index -1 plays the pattern once. Entries alternate between wait and
					// vibrate times, starting with a wait.
					vibrator.vibrate(pattern, -1);
					bNoVibratorDevice = false;
				}
			} catch (Exception e) {
				android.util.Log.v("Vibrate multiple",e.toString());
			}
		}else{
			bNoVibratorDevice = false;
		}
		if((bNoVibratorDevice || bAudioVibratorEnabled))
		{
			AudioManager mAudioManager = (AudioManager) Context.getSystemService(Context.AUDIO_SERVICE);
		    if (mAudioManager != null) {
			       mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
			       // Blocks the calling thread for 150 ms so that the two clicks are heard as
			       // separate sounds.
			       try{
		    		Thread.sleep(150);
		    		}
		    		catch(Exception e){}
			       mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
		    }
	    }
	}
	static void Vibrate(Activity Context)
	{
		Vibrate(Context,SHORT_CLICK);
	}
	static void VibrateLong(Activity Context)
	{
		Vibrate(Context,LONG_CLICK);
	}
	static void VibrateDouble(Activity Context)
	{
		// No wait, 15 ms on, 50 ms off, 15 ms on: two short pulses with a gap between them.
		long pattern[]= {0,SHORT_CLICK,LONG_CLICK,SHORT_CLICK};
		Vibrate(Context,pattern);
	}

	/**
	 * Wall-clock milliseconds since the epoch, not a monotonic counter, so differences can jump if
	 * the system clock is changed.
	 */
	static long GetTickCount()
	{
		return System.currentTimeMillis();
	}
    static long DateTimeNow()
    {
    	Calendar currentDate = Calendar.getInstance();
    	long ticks = currentDate.getTime().getTime();
        return ticks;
    }

	// Recursively enables or disables all child views
	static void enable(ViewGroup viewGroup, boolean bEnabled) {
		try{
		    int childCount = viewGroup.getChildCount();
		    for(int i = 0; i < childCount; i++){
		        View view = viewGroup.getChildAt(i);
		        view.setEnabled(bEnabled);
		        if(view instanceof ViewGroup){
		            enable((ViewGroup) view, bEnabled);
		        }
		    }   
		}catch(Exception err){}
	}	

	// Enables or disables the group and its direct children only
    static void SetEnabled(ViewGroup v, boolean bEnabled)
    {
    	try
    	{
	    	// Unlike enable, this also sets the group itself but does not reach grandchildren.
	    	v.setEnabled(bEnabled);
	        for (int i = 0; i < v.getChildCount(); i++)
	        {
	            View child = v.getChildAt(i);
	            child.setEnabled(bEnabled);
	        }
    	}catch(Exception err)
    	{
    	}
    }
    
    static int DPToPixels(Activity Context, int DP)
    {
    	// Adding 0.5 before truncation rounds positive values to the nearest pixel. For example,
    	// density 1.5 and 7 dp gives 10.5 + 0.5 = 11.
    	final float scale = Context.getResources().getDisplayMetrics().density;
    	return (int) (DP * scale + 0.5f);
    }
    static float DPToPixelsF(Context context, int DP)
    {
    	final float scale = context.getResources().getDisplayMetrics().density;
    	// Keeps the fractional pixel value, without rounding.
    	return DP * scale;
    }
    static void AlertMessageBox(final Activity theActivity, int restitle, String Text, final boolean bFinishActivity)
    {
    	if(theActivity != null)
    	{
			try{
    		// If the resource lookup fails, the exception is logged and no dialog is shown.
    		String Title = theActivity.getResources().getString(restitle);
    		AlertMessageBox(theActivity,Title,Text,bFinishActivity);
    		}catch(Exception e){android.util.Log.v("AlertMessageBox1", e.toString());}
    		}
    	}
	static void AlertMessageBox(final Activity theActivity, String Title, String Text, final boolean bFinishActivity)
    {
    	if(theActivity != null)
    	{
    		try
    		{
	            AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);
	            if(builder != null)
	            {
	            	// Because setCancelable(false) stops back or outside touches from closing the
	            	// dialog, only the OK button dismisses it, and that is where finish runs when
	            	// bFinishActivity is set.
	            	builder.setMessage(Text)
	            		.setTitle(Title)
	            	    .setIcon(android.R.drawable.ic_dialog_alert)
	            	    .setCancelable(false)
	            	    .setPositiveButton(theActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	            	    	public void onClick(DialogInterface dialog, int id) {
	            	    	dialog.dismiss();
	            	    	if(bFinishActivity)
	            	    		theActivity.finish();
	            	    }
	            	    });
	            	AlertDialog alert = builder.create();
	            	alert.show();
                }
    		}
    		catch(Exception e)
    		{
    			android.util.Log.v("AlertMessageBox2", e.toString());
    		}
    	}
    }
	
	// Fades text and compound drawables of a disabled button
	static void EnableButton(Button button, Boolean bEnabled)
	{
		if(button != null)
		{
			try
			{
				button.setEnabled(bEnabled);
				if(bEnabled)
				{
					button.setTextColor(Color.WHITE);
					// The four entries are the left, top, right and bottom drawables, with null
					// where none is set.
					Drawable[] aDrawables = button.getCompoundDrawables();
					if(aDrawables != null && aDrawables.length > 0)
					{
						for(int i = 0; i< aDrawables.length; i++)
						{
							if(aDrawables[i] != null)
							{
								aDrawables[i].setAlpha(255);
							}
						}
					}
				}
				else
				{
					// Disabled text is white at alpha 80 of 255, and the drawables are set to half
					// opacity (128).
					button.setTextColor(Color.argb(80,255,255,255));
					Drawable[] aDrawables = button.getCompoundDrawables();
					if(aDrawables != null && aDrawables.length > 0)
					{
						for(int i = 0; i< aDrawables.length; i++)
						{
							if(aDrawables[i] != null)
							{
								aDrawables[i].setAlpha(128);
							}
						}
					}
				}
			}catch(Exception e)
			{
				android.util.Log.v("EnableButton", e.toString());
			}
		}
	}
	/**
	 * Requires a non-null view with a drawable set. Unlike the Button overload, nothing is checked
	 * or caught here.
	 */
	static void EnableButton(ImageView button, Boolean bEnabled)
	{
		if(bEnabled)
		{
			button.setEnabled(true);
			button.getDrawable().setAlpha(255);   // 0..255
		}
		else
		{
			button.setEnabled(false);
			button.getDrawable().setAlpha(128);   // 0..255
		}
	}

	static void SetControlsWeightInLinearLayout(ArrayList<View> views)
	{
		for(int i=0;i<views.size();i++)
		{
			View v = views.get(i);
			// Each view must sit in a LinearLayout, since the cast throws otherwise. Equal weights
			// of 1 split the spare space evenly, and setLayoutParams makes the change take effect.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
			params.weight = 1;
			v.setLayoutParams(params);
		}
	}

	static void ToastExceptionMessage(Context context,String exceptionMessage)
	{
		try
		{
			Resources res = context.getResources();
			
			// The localized error label and ": " come before the message.
			Toast.makeText(context, res.getString(R.string.error) + ": " + exceptionMessage, Toast.LENGTH_LONG).show();
		}
		catch(Exception e){}
	}
	
	static void ToastLongMessage(Context context,String message)
	{
		try
		{
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
		catch(Exception e){}
	}

	static boolean hasMenuButton(Context context)
	{
		return ViewConfiguration.get(context).hasPermanentMenuKey();
	}

	/**
	 * Asks for the external storage permissions when one of them is not granted; with bReadOnly
	 * only the read permission is asked for. The answer is not waited for.
	 */
	static void askFoExternalStorage(Activity activity, boolean bReadOnly)
	{
		String[] permissions = bReadOnly
			? new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}
			: new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
		for (String permission : permissions)
		{
			if (activity.checkSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED)
			{
				// Requests the whole array in one call, with request code 1; the answer goes to
				// the activity's permission-result callback. Returning after the first missing
				// permission keeps this to a single request.
				activity.requestPermissions(permissions, 1);
				return;
			}
		}
	}
	
    static boolean isGooglePlayServicesAvailable(Context context) {
        try {
        	int iResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            // SUCCESS is the only result that yields true; the listed failure codes, any other
            // code and any exception all end up returning false.
            switch(iResult){
                case ConnectionResult.SERVICE_MISSING:
                case ConnectionResult.SERVICE_UPDATING:
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                case ConnectionResult.SERVICE_INVALID:
                    return false;

                case ConnectionResult.SUCCESS : return true;
           }    
        }
        catch (Exception e){android.util.Log.v("isGooglePlayServicesAvailable",e.toString());}
        return false;
    }
}
