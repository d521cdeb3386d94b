/*
 * Holds the application's general settings. Each construction starts from built-in defaults and
 * overrides them with any values present in the default shared preferences; most of those values
 * are stored as strings and parsed by GetInt. The two Serialize overloads write and read the same
 * settings as a tagged block through ImportExport, bracketed by start and end marker strings.
 * Other helpers write single values straight back to the preferences and apply PreferedLang as the
 * locale of a context's resources.
 */
package torrerix.rdc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;

public class DefaultConfigValues
{
    /**
     * UpdateMethod codes. UPDATEMETHOD_MAX is the highest value accepted, and values loaded from
     * preferences or an import are capped at it.
     */
    public static final int		UPDATEMETHOD_VISIBLEREGION = 0;
    public static final int		UPDATEMETHOD_ENTIRESCREEN = 1;
    public static final int		UPDATEMETHOD_EXTENDEDREGION = 2;
    public static final int		UPDATEMETHOD_MAX = 2;
    //
    // == Locales ==
    //
    public final int			LANG_DEFAULT = 0;
    /**
     * Language codes kept in PreferedLang; each is the index of its language tag in ApplyLocale,
     * so LANG_FR = 2 selects "fr". LANG_DEFAULT keeps the system locale.
     */
    public final int			LANG_EN = 1;
    public final int			LANG_FR = 2;
    public final int			LANG_IT = 3;
    public final int			LANG_DE = 4;
    public final int			LANG_RU = 5;
    public final int			LANG_ES = 6;
    public final int			LANG_JA = 7;
    public final int			LANG_KO = 8;
    
	/**
	 * BackKeyBehaviour codes, read as a string from the backkeyforsession preference.
	 */
	public static final int		BACK_CLOSE = 0;
	public static final int		BACK_ESCAPE = 1;

    /**
     * Activity given to the constructor; the import uses it for error-message strings, and
     * ApplyLocale() uses it for its base context.
     */
    Activity	_Activity = null;
    
	public int 		PreviewDisplaySize; 			//preview display size
	public int 		PreviewBitmapSize; 				//preview bitmap size
	public boolean 	bDisplay43; 					//for mobiles, display 100% or best fit
	public int 		DisplayColumns; 				//tablets options, display in lines x columns
	public int 		ConnectionTimeout; 				//Timeout
	public int 		UpdateMethod; 					//How to update display
	public boolean 	bDisplayOnRight; 				//Always on the right side on the screen
	public long     ApplicationFirstStartDate;		//Time of the first application start
	public long     LastAboutForcedDate;			//Time the About dialog was last forced
    //
    // == Locales ==
    //
    public int		PreferedLang;
    public boolean 	bVibrator;				        //Vibrate
	public boolean 	bAudioVibrator;			        //Audio vibrate
    public int		logLevel;                       //Log level
    public int 	    BackKeyBehaviour; 				//value in DefaultConfigValues.BACK_nnnn
	
	/**
	 * Sets every field to its default first, so a key that is absent or holds an unparsable value
	 * leaves the default in place. Each known key is read only when the preferences contain it.
	 */
	public DefaultConfigValues(Activity activity)
	{
		_Activity = activity;
	
		PreviewDisplaySize = 256;
		PreviewBitmapSize = 512;
		bDisplay43 = false;
		DisplayColumns = 1;
		ConnectionTimeout = 20;
		bDisplayOnRight = true;
		UpdateMethod = UPDATEMETHOD_ENTIRESCREEN;
		ApplicationFirstStartDate = 0;
		LastAboutForcedDate = 0;
        //
        // == Locales ==
        //
        PreferedLang  = LANG_DEFAULT;
        bVibrator = true;
		bAudioVibrator = false;
        logLevel = 0;
		BackKeyBehaviour = BACK_CLOSE;

        //
        // get preferences
        //
        SharedPreferences	sp = PreferenceManager.getDefaultSharedPreferences (activity);

        // Integer settings are stored as strings and converted by GetInt, so an empty or
        // non-numeric string keeps the default; the vibrate, display-on-right and date keys are
        // read as typed booleans and longs.
        if (sp != null)
        {
            if (sp.contains ("debugmode"))
                logLevel = GetInt (sp.getString ("debugmode", ""), logLevel);

            if (sp.contains ("previewsize"))
                PreviewDisplaySize = GetInt (sp.getString ("previewsize", ""), PreviewDisplaySize);

            if (sp.contains ("previewquality"))
                PreviewBitmapSize = GetInt (sp.getString ("previewquality", ""), PreviewBitmapSize);

            if (sp.contains ("remotecontrolvibrate"))
                bVibrator = sp.getBoolean ("remotecontrolvibrate", bVibrator);

            if (sp.contains ("remotecontrolaudiovibrate"))
                bAudioVibrator = sp.getBoolean ("remotecontrolaudiovibrate", bAudioVibrator);

            if (sp.contains ("previewcolumns"))
                DisplayColumns = GetInt (sp.getString ("previewcolumns", ""), DisplayColumns);

            if (sp.contains ("connctiontimeout"))
                ConnectionTimeout = GetInt (sp.getString ("connctiontimeout", ""), ConnectionTimeout);

            if (sp.contains ("displayonright"))
                bDisplayOnRight = sp.getBoolean ("displayonright", bDisplayOnRight);

            if (sp.contains ("updatemethod"))
                UpdateMethod = GetInt (sp.getString ("updatemethod", ""), UpdateMethod);
            // This cap applies whether or not the key was present; for example a stored 7 becomes
            // UPDATEMETHOD_EXTENDEDREGION (2). Values below zero are not raised.
            if (UpdateMethod > UPDATEMETHOD_MAX)
                UpdateMethod = UPDATEMETHOD_MAX;

            if (sp.contains ("firststartdate"))
                ApplicationFirstStartDate = sp.getLong ("firststartdate", ApplicationFirstStartDate);

            if (sp.contains ("lastaboutforced"))
                LastAboutForcedDate = sp.getLong ("lastaboutforced", LastAboutForcedDate);

            if (sp.contains ("preferedlang"))
                PreferedLang = GetInt (sp.getString ("preferedlang", ""), PreferedLang);

            if (sp.contains ("backkeyforsession"))
                BackKeyBehaviour = GetInt (sp.getString ("backkeyforsession", ""), BackKeyBehaviour);

            //
            // settings ok ?
            //
            ConnectionTimeout = Math.max (ConnectionTimeout, 2);
            // Together with the line above, this clamps from below only: a timeout of 0 becomes 2,
            // and 0 or negative columns become 1. Neither value has an upper bound.
            DisplayColumns = Math.max (DisplayColumns, 1);
        }

        //
        // record the first start date if not yet set
        //
        if ((ApplicationFirstStartDate == 0) && (sp != null))
        {
            // A zero date means the key was absent or stored as 0. The current time in
            // milliseconds is committed synchronously, so later instances read it back instead of
            // setting it again. On failure the exception is swallowed and the field stays 0, so
            // the next construction tries again.
            try
            {
                java.util.Date		now = Calendar.getInstance().getTime();
                long				nowvalue = now.getTime();
                SharedPreferences.Editor 	sped = sp.edit ();

                sped.putLong ("firststartdate", nowvalue);
                sped.commit ();

                ApplicationFirstStartDate = nowvalue;
            }
            catch (Exception ex1)
            {
            }
        }
    }

//
// Serialize import
//
public void Serialize (FileInputStream in) throws Exception
{
	// Expects the start marker, then tag and value pairs up to the end marker. Tags match ignoring
	// case and may come in any order, and each value is read with the type the export wrote for
	// it. A wrong start marker or an unknown tag throws with the localized invalidtag text
	// followed by the tag; fields read before that point stay changed.
	Resources 	res = _Activity.getResources ();
	String		tag;

	tag = ImportExport.readString(in);
	if (tag.compareToIgnoreCase(":general-configstart:") != 0)
		throw new Exception (res.getString(R.string.invalidtag) + " " + tag);

	tag = ImportExport.readString(in);

	// Each branch reads its value and then the next tag before continuing, so the loop test always
	// sees the tag that follows the last value.
	while (tag.compareToIgnoreCase(":general-configend:") != 0)
	{
		if (tag.compareToIgnoreCase ("PreviewDisplaySize") == 0)
		{
			PreviewDisplaySize = ImportExport.readINT32(in);
			tag = ImportExport.readString(in);
			continue;
		}

		if (tag.compareToIgnoreCase ("PreviewBitmapSize") == 0)
		{
			PreviewBitmapSize = ImportExport.readINT32(in);
			tag = ImportExport.readString(in);
			continue;
		}

		if (tag.compareToIgnoreCase ("bDisplay43") == 0)
		{
			bDisplay43 = ImportExport.readBOOL(in);
			tag = ImportExport.readString(in);
			continue;
		}

		if (tag.compareToIgnoreCase ("DisplayColumns") == 0)
		{
			DisplayColumns = ImportExport.readINT32(in);
			tag = ImportExport.readString(in);
			continue;
		}

		if (tag.compareToIgnoreCase ("ConnectionTimeout") == 0)
		{
			ConnectionTimeout = ImportExport.readINT32(in);
			tag = ImportExport.readString(in);
			continue;
		}

		if (tag.compareToIgnoreCase ("bDisplayOnRight") == 0)
		{
			bDisplayOnRight = ImportExport.readBOOL(in);
			tag = ImportExport.readString(in);
			continue;
		}

		if (tag.compareToIgnoreCase ("UpdateMethod") == 0)
		{
		  	UpdateMethod = ImportExport.readINT32(in);
		  	// This is the same cap that the constructor applies.
		  	if (UpdateMethod > UPDATEMETHOD_MAX)
		  		UpdateMethod = UPDATEMETHOD_MAX;
			tag = ImportExport.readString(in);
			continue;
		}

		if (tag.compareToIgnoreCase ("PreferedLang") == 0)
		{
			PreferedLang = ImportExport.readINT32(in);
			tag = ImportExport.readString(in);
			continue;
		}

		if (tag.compareToIgnoreCase ("bVibrator") == 0)
		{
			bVibrator = ImportExport.readBOOL(in);
			tag = ImportExport.readString(in);
			continue;
		}

		if (tag.compareToIgnoreCase ("bAudioVibrator") == 0)
		{
			bAudioVibrator = ImportExport.readBOOL(in);
			tag = ImportExport.readString(in);
			continue;
		}
		
		if (tag.compareToIgnoreCase ("BackKeyBehaviour") == 0)
		{
			BackKeyBehaviour = ImportExport.readINT32(in);
			tag = ImportExport.readString(in);
			continue;
		}
		
		throw new Exception (res.getString(R.string.invalidtag) + " " + tag);
	}
}

//
// Serialize export
//
public void Serialize (FileOutputStream out) throws Exception
{
	// Writes the fields in a fixed order as tag and value pairs between the two markers. The dates
	// and logLevel are not written, so an import leaves them as loaded from preferences.
	ImportExport.write(out, ":general-configstart:");
	ImportExport.write(out, "PreviewDisplaySize");
	ImportExport.writeINT32(out, PreviewDisplaySize);
	ImportExport.write(out, "PreviewBitmapSize");
	ImportExport.writeINT32(out, PreviewBitmapSize);
	ImportExport.write(out, "bDisplay43");
	ImportExport.writeBOOL(out, bDisplay43);
	ImportExport.write(out, "DisplayColumns");
	ImportExport.writeINT32(out, DisplayColumns);
	ImportExport.write(out, "ConnectionTimeout");
	ImportExport.writeINT32(out, ConnectionTimeout);
	ImportExport.write(out, "bDisplayOnRight");
	ImportExport.writeBOOL(out, bDisplayOnRight);
	ImportExport.write(out, "UpdateMethod");
	ImportExport.writeINT32(out, UpdateMethod);
    ImportExport.write(out, "PreferedLang");
    ImportExport.writeINT32(out, PreferedLang);
    ImportExport.write(out, "bVibrator");
    ImportExport.writeBOOL(out, bVibrator);
    ImportExport.write(out, "bAudioVibrator");
    ImportExport.writeBOOL(out, bAudioVibrator);
    ImportExport.write(out, "BackKeyBehaviour");
    ImportExport.writeINT32(out, BackKeyBehaviour);
	ImportExport.write(out, ":general-configend:");
}

/**
 * Stores the current time under lastaboutforced, which later constructions load into
 * LastAboutForcedDate. This instance's field is not updated, and errors are ignored.
 */
public void	SetLastAboutForcedTimeNow (Activity activity)
{
	try
	{
		SharedPreferences	sp = PreferenceManager.getDefaultSharedPreferences (activity);
		
		if (sp != null)
		{
			java.util.Date		now = Calendar.getInstance().getTime();
			long				nowvalue = now.getTime();
			SharedPreferences.Editor 	sped = sp.edit ();
			
			sped.putLong ("lastaboutforced", nowvalue);
			sped.commit ();
		}
	}
	catch (Exception ex1)
	{
	}
}

/**
 * Stores the flag under bApplicationStating, the key IsApplicationStarting reads; exceptions are
 * only logged.
 */
public void	SetapplicationStarting (Activity activity, Boolean	bStarting)
{
	try
	{
		SharedPreferences	sp = PreferenceManager.getDefaultSharedPreferences (activity);
		
		if (sp != null)
		{
			SharedPreferences.Editor 	sped = sp.edit ();
			
			sped.putBoolean ("bApplicationStating", bStarting);
			sped.commit ();
		}
	}
	catch (Exception ex1)
	{
		Log.v ("SetapplicationStarting", ex1.toString());
	}
}

/**
 * Returns false when the key was never written or reading it fails.
 */
public boolean	IsApplicationStarting(Activity activity)
{
	boolean		bStarting = false;
	
	try
	{
		SharedPreferences	sp = PreferenceManager.getDefaultSharedPreferences (activity);
		
		if ((sp != null) && sp.contains ("bApplicationStating"))
			bStarting = sp.getBoolean ("bApplicationStating", false);
	}
	catch (Exception ex1)
	{
		Log.v ("IsApplicationStarting", ex1.toString());
	}
	
	return bStarting;
}

/**
 * Builds a fresh instance so the locale follows the currently stored PreferedLang, and logs
 * failures instead of throwing. The overload below applies the locale to a given context instead
 * of the activity's base context.
 */
public static void	StaticApplyLocale (Activity	activity)
{
	try
	{
		DefaultConfigValues		dcv = new DefaultConfigValues(activity);
		
		dcv.ApplyLocale ();
	}
	catch (Exception ex1)
	{
		Log.v ("StaticApplyLocale", ex1.toString());
	}
}

public static void	StaticApplyLocale (Activity activity, Context context)
{
	try
	{
		DefaultConfigValues		dcv = new DefaultConfigValues(activity);
		
		dcv.ApplyLocale (context);
	}
	catch (Exception ex1)
	{
		Log.v ("StaticApplyLocale", ex1.toString());
	}
}

public void	ApplyLocale ()
{
	ApplyLocale (_Activity.getBaseContext ());
}

/**
 * Makes PreferedLang the locale of the context's configuration; LANG_DEFAULT keeps the system's.
 */
public void	ApplyLocale (Context context)
{
	final String[]	tags = {"", "en", "fr", "it", "de", "ru", "es", "ja", "ko"};
	// Starts from the system's first locale. Only a PreferedLang from 1 to 8 replaces it, so 0,
	// negative values or codes past the table keep the system language.
	Locale		locale = Resources.getSystem ().getConfiguration ().getLocales ().get (0);

	if (PreferedLang > LANG_DEFAULT && PreferedLang < tags.length)
		locale = Locale.forLanguageTag (tags[PreferedLang]);
	Resources		res = context.getResources ();
	Configuration	config = res.getConfiguration ();
	config.setLocale (locale);
	// Updates the resources in place, so strings loaded from them afterwards use the chosen
	// locale.
	res.updateConfiguration (config, res.getDisplayMetrics ());
}

public void	Display()
{
	android.util.Log.v ("DefaultConfigValues", String.format("DispSize:%1$d bmp size:%2$d 43:%3$d Coll:%4$d Timeout:%5$d",
		    PreviewDisplaySize,
		    PreviewBitmapSize,
		    bDisplay43 ? 1 : 0,
		    DisplayColumns,
		    ConnectionTimeout));
	
	return;
}

/**
 * Returns defvalue for null, empty or unparsable input: "abc" yields defvalue plus a log entry,
 * while "30" yields 30.
 */
private int GetInt (String valuetoconvert, int defvalue)
{
    int     value;

    value = defvalue;

    try
    {
        if ((valuetoconvert != null) && (valuetoconvert.length() != 0))
            value = Integer.parseInt (valuetoconvert);
    }
    catch (Exception ex)
    {
        Log.v ("GetInt", ex.toString());
    }

    return (value);
}
}
