/*
 * Tests drive the viewer against real VNC servers from VncServers, each opened in
 * try-with-resources so it stops when the test ends. Sites are added to the main panel in order
 * and connected by their index. Dialogs are read through Robolectric's shadows. connectAsking
 * stores the logon dialog it answered in the static field logon, which the first test then
 * compares against the latest dialog.
 */
package torrerix.rdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torrerix.rdc.FakeRfb.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The viewer against Debian's VNC servers: connect, see the desktop, disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest
{
	/**
	 * Searches depth first: returns the view itself when it is an EditText, otherwise the first
	 * EditText among its children in order, or null when the tree holds none.
	 */
	private static EditText field(View view)
	{
		if (view instanceof EditText)
			return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (field(((ViewGroup) view).getChildAt(i)) != null)
				return field(((ViewGroup) view).getChildAt(i));
		return null;
	}

	/** The logon dialog that connectAsking answered last. */
	private static AlertDialog logon;

	/** Connects site n, which has no password: types it in the logon dialog, or cancels that when null. */
	private static RemoteDesktopViewer connectAsking(MainPanel panel, int site, String password)
	{
		Sites.menuButton(panel, site, R.id.buttonconnect);
		RemoteDesktopViewer viewer = (RemoteDesktopViewer) Sites.launch(panel);
		// Both conditions must hold, so a dialog that shows without a text field is not taken for
		// the password prompt.
		Sites.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && field(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null, 20000);
		logon = (AlertDialog) ShadowDialog.getLatestDialog();
		if (password != null)
			field(logon.getWindow().getDecorView()).setText(password);
		// OK submits the typed password, and Cancel is used when password is null.
		logon.getButton(password != null ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		// Waits until the viewer's _ProgressDialog field is null, so the caller sees how the
		// attempt ended.
		Sites.waitFor(() -> ReflectionHelpers.getField(viewer, "_ProgressDialog") == null, 20000);
		return viewer;
	}

	/** Waits for the whole 320x240 desktop in the image view, then disconnects from the menu. */
	private static void showsTheDesktop(RemoteDesktopViewer viewer) throws Exception
	{
		// 320x240 is the geometry that VncServers gives every server.
		run(() -> bitmap(viewer) != null && bitmap(viewer).getWidth() == 320 && bitmap(viewer).getHeight() == 240, 10000);
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.viewerdisconnect));
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void connectsWithVncPasswordAndTightSecurityAsksForAMissingPasswordAndTellsAWrongOne() throws Exception
	{
		// Displays 20 to 22 listen on ports 5920 to 5922, apart from the displays 23 and 24 that
		// the other tests use.
		try (VncServers tiger = VncServers.tigervnc(20, "tiger1"); VncServers x11 = VncServers.x11vnc(21, "x11pass");
				VncServers tight = VncServers.tightvnc(22, "tight1"))
		{
			MainPanel panel = Sites.start();
			Sites.add(panel, "tiger", "127.0.0.1", tiger.port, "tiger1");
			Sites.add(panel, "x11", "127.0.0.1", x11.port, "x11pass");
			// An empty password makes the viewer ask, and site 2 is answered with "tight1".
			Sites.add(panel, "tight", "127.0.0.1", tight.port, "");
			// Points at the TigerVNC server with a wrong password, so the server refuses it.
			Sites.add(panel, "wrong", "127.0.0.1", tiger.port, "wrong");
			Sites.add(panel, "asked", "127.0.0.1", tiger.port, "");
			// Indexes follow the order the sites were added: 0 tiger, 1 x11, 2 tight.
			showsTheDesktop(Sites.connect(panel, 0));
			showsTheDesktop(Sites.connect(panel, 1));
			showsTheDesktop(connectAsking(panel, 2, "tight1"));

			RemoteDesktopViewer viewer = Sites.connect(panel, 3);
			AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
			// The expected text is the failure string, a newline, the server-message label and the
			// server's reason in quotes.
			assertEquals(viewer.getString(R.string.authentificationfailed) + "\n" + viewer.getString(R.string.servermessage)
					+ " 'Authentication failure'", shadowOf(failure).getMessage().toString());
			failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Sites.idle();
			assertTrue(viewer.isFinishing());

			viewer = connectAsking(panel, 4, null);
			Sites.idle();
			assertTrue(viewer.isFinishing());
			// Cancelling opens no further dialog, so the latest dialog is still the logon dialog.
			assertSame(logon, ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void theImageViewShowsTheServersScreen() throws Exception
	{
		try (VncServers tiger = VncServers.tigervnc(23, "secret"))
		{
			// A solid root makes every pixel one colour, so the corner, centre and far corner must
			// all match.
			tiger.x("xsetroot", "-solid", "red");
			MainPanel panel = Sites.start();
			Sites.add(panel, "tiger", "127.0.0.1", tiger.port, "secret");
			RemoteDesktopViewer viewer = Sites.connect(panel, 0);
			expect(viewer, 0, 0, RED, 160, 120, RED, 319, 239, RED);
			// The viewer has to pick up the change while it stays connected.
			tiger.x("xsetroot", "-solid", "blue");
			expect(viewer, 0, 0, BLUE, 160, 120, BLUE, 319, 239, BLUE);
			tiger.close(); // the server's log (VncServers) then counts what it sent, by encoding
			// The log path follows VncServers.run, which names it after the command and the
			// display.
			assertTrue(new String(Files.readAllBytes(Paths.get("target/Xtigervnc-23.log"))).contains("EncodeManager:   Tight:"));
		}
	}

	@Test
	public void disconnectingPutsTheScreenshotInThePreviewAndALostServerBringsTheNotice() throws Exception
	{
		try (VncServers tiger = VncServers.tigervnc(24, "secret"))
		{
			tiger.x("xsetroot", "-solid", "green");
			MainPanel panel = Sites.start();
			Sites.add(panel, "first", "127.0.0.1", tiger.port, "secret");
			Sites.add(panel, "second", "127.0.0.1", tiger.port, "secret");
			// Site 1 is used so that the preview at index 1 and the file preview1.png are the ones
			// checked.
			RemoteDesktopViewer viewer = Sites.connect(panel, 1);
			expect(viewer, 160, 120, GREEN);
			// Sends key down and then key up, the same as a full press of Back.
			viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(viewer.isFinishing());
			Sites.returnResult(panel, viewer);
			Bitmap preview = ((BitmapDrawable) Sites.previews(panel).get(1).getDrawable()).getBitmap();
			expect(() -> preview, preview.getWidth() / 2, preview.getHeight() / 2, GREEN);
			// The screenshot is also stored in the panel's files, decoded here and checked at its
			// centre.
			Bitmap saved = BitmapFactory.decodeStream(panel.openFileInput("preview1.png"));
			expect(() -> saved, saved.getWidth() / 2, saved.getHeight() / 2, GREEN);

			viewer = Sites.connect(panel, 1);
			expect(viewer, 160, 120, GREEN);
			// The server goes away while the viewer is still connected.
			tiger.close();
			String notice = viewer.getString(R.string.disconnectedfrom) + " 127.0.0.1";
			// String.valueOf turns a missing message into "null", so the check just fails until
			// the notice appears.
			run(() -> notice.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
		}
	}
}
