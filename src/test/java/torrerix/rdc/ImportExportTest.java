/*
 * Checks that exporting from MainPanel's menu writes a file to external storage and that importing
 * it brings back the sites, their preview images and the previewcolumns setting. It also checks
 * that a file with a wrong header, or one cut short, is refused with an error dialog and leaves
 * the existing sites as they were. Both tests go through the menu items. importFile waits out any
 * progress dialog the import shows before the result is checked.
 */
package torrerix.rdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Export and import of settings and sites, from MainPanel's "Export / import" menu. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest
{
	/**
	 * Built from external storage and ImportExport.FILENAME, the same path the export toast is
	 * checked against, so the second test's overwrites replace the export's own file.
	 */
	private final File file = new File(Environment.getExternalStorageDirectory(), ImportExport.FILENAME);

	/** Imports from the menu and waits for the progress dialog, if any, to close; returns the last dialog. */
	private static Dialog importFile(MainPanel panel)
	{
		panel.onOptionsItemSelected(new RoboMenuItem(R.id.importsettings));
		Dialog progress = ShadowDialog.getLatestDialog();
		// Only an import that shows a ProgressDialog needs waiting for; the dialog returned
		// afterwards is whatever came last, such as an error.
		if (progress instanceof ProgressDialog)
			Sites.waitFor(() -> !progress.isShowing(), 10000);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void exportDeleteAllImportBringsSitesPreviewsAndSettingsBack()
	{
		MainPanel panel = HomeScreenTest.withSites("Office", "Home");
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565);
		red.eraseColor(Color.RED);
		// a session with site 0 hands its screenshot back as the site's preview
		Sites.menuButton(panel, 0, R.id.buttonconnect);
		// Hands the panel the viewer's result without running the viewer: index 0 and a 40x30 red
		// bitmap as screenshot, which becomes site 0's preview.
		shadowOf(panel).receiveResult(shadowOf(panel).peekNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("index", 0).putExtra("screenshot", red));
		// 2 is set before the export and 1 after the deletes, so reading 2 after the import proves
		// the value came from the file.
		PreferenceManager.getDefaultSharedPreferences(panel).edit().putString("previewcolumns", "2").commit();
		panel.onOptionsItemSelected(new RoboMenuItem(R.id.exportsettings));
		assertEquals(panel.getString(R.string.exportdone, file.getAbsolutePath()), ShadowToast.getTextOfLatestToast());

		HomeScreenTest.delete(panel, 0, DialogInterface.BUTTON_POSITIVE);
		// Deleting place 0 twice removes both sites, because the second site moves into place 0
		// after the first delete.
		HomeScreenTest.delete(panel, 0, DialogInterface.BUTTON_POSITIVE);
		PreferenceManager.getDefaultSharedPreferences(panel).edit().putString("previewcolumns", "1").commit();
		assertTrue(HomeScreenTest.names(panel).isEmpty());

		assertTrue(importFile(panel) instanceof ProgressDialog); // and no error after it
		assertEquals(Arrays.asList("Office", "Home"), HomeScreenTest.names(panel));
		Bitmap preview = ((Bookmark) Sites.previews(panel).get(0).getTag()).GetBitmap();
		assertEquals(40, preview.getWidth());
		assertEquals(Color.RED, preview.getPixel(20, 15));
		assertEquals(2, new DefaultConfigValues(panel).DisplayColumns);
		// Two columns and two sites fill exactly one row, so the table has one child.
		assertEquals(2, ((ViewGroup) panel.findViewById(R.id.tableLayout1)).getChildCount()); // one row of two
		// A newly started panel lists the same sites, so the import was stored and not only shown.
		assertEquals(Arrays.asList("Office", "Home"), HomeScreenTest.names(Sites.start()));
	}

	@Test
	public void wrongHeaderOrCutFileShowsAnErrorAndKeepsTheSites() throws Exception
	{
		MainPanel panel = HomeScreenTest.withSites("Office");
		panel.onOptionsItemSelected(new RoboMenuItem(R.id.exportsettings));
		byte[] exported = Files.readAllBytes(file.toPath());
		Sites.add(panel, "Home", "127.0.0.1", 5902, "");

		Files.write(file.toPath(), "not an export".getBytes());
		assertError(importFile(panel), panel);
		// A valid export with its last 1000 bytes dropped, so the file starts right but ends
		// early.
		Files.write(file.toPath(), Arrays.copyOf(exported, exported.length - 1000));
		assertError(importFile(panel), panel);
	}

	private static void assertError(Dialog dialog, MainPanel panel)
	{
		// A showing dialog that is not the progress one means the import ended in an error.
		assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
		assertEquals(panel.getString(R.string.error), shadowOf((android.app.AlertDialog) dialog).getTitle().toString());
		dialog.dismiss();
		assertEquals(Arrays.asList("Office", "Home"), HomeScreenTest.names(panel));
		// Checks a fresh panel too, so a failed import has changed neither the screen nor the
		// stored sites.
		assertEquals(Arrays.asList("Office", "Home"), HomeScreenTest.names(Sites.start()));
	}
}
