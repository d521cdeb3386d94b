/*
 * Shows the preference screen built from the defaultconfig XML and watches for a change of
 * preferred language while it is open. onCreate applies the stored locale, snapshots the settings
 * and starts a repeating timer that rereads them. When the language differs from the snapshot, the
 * screen closes with RESULT_OK. Otherwise it returns RESULT_CANCELED.
 */
package torrerix.rdc;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceActivity;
import android.util.Log;

public class DefaultConfigActivity extends PreferenceActivity
{
	private DefaultConfigValues _StartupConfig = null;

	private CountDownTimer	_timer = null;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate (icicle);

		DefaultConfigValues.StaticApplyLocale(this);

		_StartupConfig = new DefaultConfigValues (this);

		// This is the default result; only the language-change path in onTick replaces it with
		// RESULT_OK.
		setResult (Activity.RESULT_CANCELED);
		addPreferencesFromResource(R.xml.defaultconfig);

		//
		// lang has changed or not?
		//
		final DefaultConfigActivity	CurrentActivity = this;
		// Polls every 100 ms over 10 s windows; onFinish restarts it, so polling runs until
		// finish() or onDestroy() cancels it.
		_timer = new CountDownTimer(10 * 1000, 100)
				 {
					 public void onTick (long millisUntilFinished)
					 {
						 DefaultConfigValues	curvalue = new DefaultConfigValues (CurrentActivity);

						 if (curvalue.PreferedLang != _StartupConfig.PreferedLang)
						 {
							 cancel ();
							 setResult (Activity.RESULT_OK);
							 finish ();
						 }
					 }

					 public void onFinish ()
					 {
						 start ();
					 }
				 };
		_timer.start();
	}

	@Override
	public void finish ()
	{
		_timer.cancel();

		super.finish();
	}

	@Override
	public void onDestroy ()
	{
		_timer.cancel();

		super.onDestroy();
	}

	@Override
	public boolean isValidFragment (String fragmentName)
	{
		Log.v ("DefaultConfigActivity::isValidFragment", fragmentName);

		// Any fragment name other than PreferenceActivity's class name is rejected.
		if (PreferenceActivity.class.getName().equals(fragmentName))
			return true;

		return false;
	}
}
