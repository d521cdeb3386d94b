/*
 * Drives the home screen's jobs and checks the grid, the forms, the dialogs and the settings
 * screens as a user would see them. Sites are added through the Sites helpers, and each change is
 * then checked twice: on the panel shown and on a new panel from Sites.start(), which reads the
 * saved sites again. Settings changes reach MainPanel through Sites.returnResult, and locale
 * changes also go through the looper's delayed work.
 */
package torrerix.rdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The home screen's jobs, driven from MainPanel's menu, grid and BookmarkMenu. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest
{
	/**
	 * The grid's site names in display order, taken from the Bookmark each preview button carries
	 * as its tag.
	 */
	static List<String> names(MainPanel panel)
	{
		List<String> names = new ArrayList<String>();
		for (ImageButton button : Sites.previews(panel))
			names.add(((Bookmark) button.getTag()).GetName());
		return names;
	}

	/**
	 * Each site gets its own port, 5900 plus its index, and an empty password.
	 */
	static MainPanel withSites(String... names)
	{
		MainPanel panel = Sites.start();
		for (int i = 0; i < names.length; i++)
			Sites.add(panel, names[i], "127.0.0.1", 5900 + i, "");
		return panel;
	}

	/**
	 * `answer` is the dialog button to press, positive to delete or negative to keep.
	 */
	static void delete(MainPanel panel, int site, int answer)
	{
		Sites.menuButton(panel, site, R.id.buttondelete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
		Sites.idle();
	}

	@Test
	public void addedSiteIsShownSavedAndBackOnNextStart()
	{
		MainPanel panel = Sites.start();
		// add() returns the form, which finishes only if it was accepted.
		assertTrue(Sites.add(panel, "Office", "127.0.0.1", 5901, "pw").isFinishing());
		String screen = Start.describe(panel);
		assertTrue(screen, screen.contains("Office\n") && screen.contains("127.0.0.1:5901"));
		assertNotNull(Sites.previews(panel).get(0).getDrawable());
		// The preview is also saved as a file named after the site's index 0.
		assertTrue(new File(panel.getFilesDir(), "preview0.png").length() > 0);
		MainPanel next = Sites.start();
		assertEquals(Arrays.asList("Office"), names(next));
		assertTrue(Start.describe(next).contains("127.0.0.1:5901"));
		assertEquals("pw", ((Bookmark) Sites.previews(next).get(0).getTag()).GetVNCPassword());
	}

	@Test
	public void formChecksShowTheirMessageAndKeepTheFormOpen()
	{
		MainPanel panel = Sites.start();
		panel.onOptionsItemSelected(new RoboMenuItem(R.id.newsite));
		ConfigureBookmark form = (ConfigureBookmark) Sites.launch(panel);
		// Each check changes one field at a time. An empty host, port -1, a blank repeater host
		// and an empty repeater port each show their own message.
		Sites.fill(form, "Office", "", 5900, "");
		check(form, R.string.emptyhost);
		Sites.fill(form, "Office", "127.0.0.1", -1, "");
		check(form, R.string.emptytcpport);
		Sites.fill(form, "Office", "127.0.0.1", 5900, "");
		((CheckBox) form.findViewById(R.id.checkBoxUseRepeater)).setChecked(true);
		((EditText) form.findViewById(R.id.EditTextRepearterIP)).setText(" ");
		check(form, R.string.emptyproxyhost);
		((EditText) form.findViewById(R.id.EditTextRepearterIP)).setText("127.0.0.1");
		((EditText) form.findViewById(R.id.EditTextRepearterPort)).setText("");
		check(form, R.string.emptyproxyport);
	}

	private static void check(ConfigureBookmark form, int message)
	{
		// The click is followed by idle so that the toast is posted before it is read; the form
		// must still be open.
		form.findViewById(R.id.buttonok).performClick();
		Sites.idle();
		assertEquals(form.getString(message), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}

	@Test
	public void editChangesTheSameSiteInGridAndStorage()
	{
		MainPanel panel = withSites("Office", "Home");
		Sites.menuButton(panel, 1, R.id.buttonsettings);
		// Editing the second site keeps it in place: Home becomes Lab at index 1, and Office is
		// left unchanged.
		Sites.submit(panel, form -> Sites.fill(form, "Lab", "127.0.0.2", 5909, ""));
		assertEquals(Arrays.asList("Office", "Lab"), names(panel));
		assertTrue(Start.describe(panel).contains("127.0.0.2:5909"));
		MainPanel next = Sites.start();
		assertEquals(Arrays.asList("Office", "Lab"), names(next));
		assertTrue(Start.describe(next).contains("127.0.0.2:5909"));
	}

	@Test
	public void editShowsAnUnknownJpegMaximumAsTheThirdEntryAndKeepsNewPasswordsOverOlderKeys()
	{
		MainPanel panel = withSites("Office");
		// Writes an older password key for site 0 straight into the "sites" store, then starts
		// again so that the site is loaded with it.
		panel.getSharedPreferences("sites", 0).edit().putString("site0_password", "old").commit();
		panel = Sites.start();
		((Bookmark) Sites.previews(panel).get(0).getTag()).setJPGCompressionMax(42);
		Sites.menuButton(panel, 0, R.id.buttonsettings);
		Sites.submit(panel, form ->
		{
			assertEquals(2, ((Spinner) form.findViewById(R.id.JPEGsupport)).getSelectedItemPosition());
			Sites.fill(form, "Office", "127.0.0.1", 5900, "new");
		});
		// After a restart the password typed in the form wins over the older key.
		assertEquals("new", ((Bookmark) Sites.previews(Sites.start()).get(0).getTag()).GetVNCPassword());
	}

	@Test
	public void duplicateAddsACopyRightAfter()
	{
		MainPanel panel = withSites("Office", "Home");
		Sites.menuButton(panel, 0, R.id.buttonduplicate);
		// The copy gets "_2" after the name and comes right after the site it copies.
		assertEquals(Arrays.asList("Office", "Office_2", "Home"), names(panel));
		assertEquals(names(panel), names(Sites.start()));
	}

	@Test
	public void deleteAsksFirstAndNoKeepsTheSite()
	{
		MainPanel panel = withSites("Office", "Home");
		delete(panel, 0, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("Office", "Home"), names(panel));
		delete(panel, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Home"), names(panel));
		assertEquals(Arrays.asList("Home"), names(Sites.start()));
	}

	@Test
	public void sortGoesAToZThenZToA()
	{
		MainPanel panel = withSites("Bravo", "Charlie", "Alpha");
		// The first sort runs A to Z and the second Z to A; the new order is saved too.
		panel.onOptionsItemSelected(new RoboMenuItem(R.id.sort));
		assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), names(panel));
		panel.onOptionsItemSelected(new RoboMenuItem(R.id.sort));
		assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), names(panel));
		assertEquals(names(panel), names(Sites.start()));
	}

	@Test
	public void quitFinishes()
	{
		MainPanel panel = Sites.start();
		panel.onOptionsItemSelected(new RoboMenuItem(R.id.quit));
		assertTrue(panel.isFinishing());
	}

	@Test
	public void settingsScreenChangesTheGridColumns()
	{
		MainPanel panel = withSites("Office", "Home");
		ViewGroup table = panel.findViewById(R.id.tableLayout1);
		assertEquals(4, table.getChildCount()); // one column: two rows, each with its separator
		panel.onOptionsItemSelected(new RoboMenuItem(R.id.configuration));
		DefaultConfigActivity settings = (DefaultConfigActivity) Sites.launch(panel);
		((ListPreference) settings.findPreference("previewcolumns")).setValue("2");
		settings.onBackPressed();
		Sites.returnResult(panel, settings);
		// With two columns, the two sites fill a single row plus its separator.
		assertEquals(2, table.getChildCount());
	}

	@Test
	public void languageBecomesTheLocaleAndMainPanelRestarts()
	{
		MainPanel panel = Sites.start();
		// The system locale is taken first, so that the reset to it can be compared at 613.
		Locale system = Resources.getSystem().getConfiguration().getLocales().get(0);
		panel.onOptionsItemSelected(new RoboMenuItem(R.id.configuration));
		DefaultConfigActivity settings = (DefaultConfigActivity) Sites.launch(panel);
		((ListPreference) settings.findPreference("preferedlang")).setValue("2");
		// Advancing the looper 300 ms runs the delayed work that finishes the settings screen
		// after a language change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(settings.isFinishing());
		Sites.returnResult(panel, settings);
		// When the settings are left again, MainPanel finishes and starts itself anew, which gives
		// the new locale.
		settings = (DefaultConfigActivity) Sites.launch(panel);
		settings.onBackPressed();
		Sites.returnResult(panel, settings);
		assertTrue(panel.isFinishing());
		assertEquals(MainPanel.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
		MainPanel restarted = Sites.start();
		assertEquals("fr", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
		// "0" sets the language back to the system's, which ApplyLocale then applies to the
		// restarted panel.
		PreferenceManager.getDefaultSharedPreferences(panel).edit().putString("preferedlang", "0").commit();
		new DefaultConfigValues(restarted).ApplyLocale(restarted);
		assertEquals(system, restarted.getResources().getConfiguration().getLocales().get(0));
	}

	@Test
	public void settingsDestroyedWithoutFinishStopsWatchingTheLanguage()
	{
		// The screen is destroyed without finishing; the language change that follows must not
		// finish it.
		DefaultConfigActivity settings = Robolectric.buildActivity(DefaultConfigActivity.class).setup().destroy().get();
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("preferedlang", "2").commit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(settings.isFinishing());
	}

	@Test
	public void aboutShowsVersionDateAndTextsAndOkCloses()
	{
		MainPanel panel = Sites.start();
		panel.onOptionsItemSelected(new RoboMenuItem(R.id.help));
		AboutDialogBox about = (AboutDialogBox) Sites.launch(panel);
		String screen = Start.describe(about);
		// The version text is expected to read " 1.0", and the date label is followed by a space.
		assertTrue(screen, screen.contains(about.getString(R.string.titleversion) + " 1.0")
				&& screen.contains(about.getString(R.string.titledate) + " ")
				&& screen.contains(about.getString(R.string.rdcaboutwhat)));
		about.findViewById(R.id.ButtonOK).performClick();
		assertTrue(about.isFinishing());
	}
}
