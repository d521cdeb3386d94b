/*
 * Checks MS-Logon sign-in against a local server that accepts one user name and password. A site
 * with the right pair opens the desktop, and one with a wrong password gets a failure dialog. A
 * site saved with empty fields prompts for them and connects once they are typed in. All three
 * sites share one server and are addressed by their place in the grid, in the order they were
 * added.
 */
package torrerix.rdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Job: a site set to MS-Logon II connects; a wrong password is refused; an empty user and password are asked for. */
@RunWith(RobolectricTestRunner.class)
public class MsLogonTest
{
	@Test
	public void msLogonSiteConnectsIsRefusedWithAWrongPasswordAndAsksForAnEmptyOne() throws Exception
	{
		StandInServer server = new StandInServer(0, "alice", "s3cret", null);
		// start returns the port that all three sites are given.
		int port = server.start();
		// Wrapping stop as an AutoCloseable stops the server even when an assertion fails.
		try (AutoCloseable stop = server::stop)
		{
			MainPanel panel = Sites.start();
			addMsLogon(panel, "a", port, "alice", "s3cret");
			addMsLogon(panel, "b", port, "alice", "wrong");
			addMsLogon(panel, "c", port, "", "");

			assertTrue(Sites.opened(Sites.connect(panel, 0)));

			Sites.connect(panel, 1);
			AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
			// Matched with startsWith, since the dialog message may carry more after the failure
			// text.
			assertTrue(shadowOf(refused).getMessage().toString().startsWith(panel.getString(R.string.mslogonauthentificationfailed)));

			Sites.menuButton(panel, 2, R.id.buttonconnect);
			RemoteDesktopViewer viewer = (RemoteDesktopViewer) Sites.launch(panel);
			// The viewer shows a ProgressDialog first; the logon prompt is the dialog that
			// replaces it.
			Sites.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000);
			AlertDialog logon = (AlertDialog) ShadowDialog.getLatestDialog();
			List<EditText> fields = Sites.views(logon.getWindow().getDecorView(), EditText.class);
			// In layout order, the user name field comes first and the password second.
			assertEquals(2, fields.size());
			fields.get(0).setText("alice");
			fields.get(1).setText("s3cret");
			logon.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Waits the way Sites.connect does: the viewer's _ProgressDialog field becomes null
			// once its attempt has ended.
			Sites.waitFor(() -> ReflectionHelpers.getField(viewer, "_ProgressDialog") == null, 5000);
			assertTrue(Sites.opened(viewer));
		}
	}

	/**
	 * Position 1 of spinnerChooseAuth is the choice these sites use, together with the WinLogon
	 * user and password fields.
	 */
	private static void addMsLogon(MainPanel panel, String name, int port, String user, String password)
	{
		Sites.add(panel, form -> {
			Sites.fill(form, name, "127.0.0.1", port, "");
			((Spinner) form.findViewById(R.id.spinnerChooseAuth)).setSelection(1);
			((EditText) form.findViewById(R.id.WinLogonLogin)).setText(user);
			((EditText) form.findViewById(R.id.WinLogonPassword)).setText(password);
		});
	}
}
