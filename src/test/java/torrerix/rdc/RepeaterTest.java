/*
 * Checks connecting through a repeater, with the site naming the VNC server as host and the
 * repeater by address and port. A local server acts as the repeater in front of a VNC server on
 * display 40. One site takes a working path. A second targets a display with no server, so the
 * repeater hangs up. The third gives the VNC server itself as the repeater, which the viewer
 * reports as not a repeater but still connects to.
 */
package torrerix.rdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Job: a site with the repeater box checked connects through the repeater; the repeater's failures are told. */
@RunWith(RobolectricTestRunner.class)
public class RepeaterTest
{
	@Test
	public void repeaterSiteConnectsThroughTheRepeaterAndTellsWhenItDoesNotAnswerOrIsAServer() throws Exception
	{
		StandInServer repeater = new StandInServer(0);
		int port = repeater.start();
		// Try-with-resources closes in reverse order, so the repeater stops before the VNC server.
		try (VncServers tiger = VncServers.tigervnc(40, "secret"); AutoCloseable stop = repeater::stop)
		{
			MainPanel panel = Sites.start();
			addThroughRepeater(panel, "a", tiger.port, port);
			addThroughRepeater(panel, "b", 5941, port); // no server on display :41: the repeater hangs up
			addThroughRepeater(panel, "c", tiger.port, tiger.port);

			assertTrue(Sites.opened(Sites.connect(panel, 0)));

			Sites.connect(panel, 1);
			AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
			// The whole message is compared, with host, port 5941 and 20 filled into
			// noresponsefromproxy.
			assertEquals(panel.getString(R.string.noresponsefromproxy, "127.0.0.1", 5941, 20), shadowOf(failed).getMessage().toString());

			// the progress texts are watched before the connecting thread's first message is shown
			Sites.menuButton(panel, 2, R.id.buttonconnect);
			// Only create is run here, so that watchers can go on the dialog's texts before start,
			// postCreate and resume bring the viewer up.
			ActivityController<RemoteDesktopViewer> controller = Robolectric.buildActivity(RemoteDesktopViewer.class,
					shadowOf(panel).getNextStartedActivityForResult().intent).create();
			ProgressDialog progress = ReflectionHelpers.getField(controller.get(), "_ProgressDialog");
			List<String> shown = new ArrayList<String>();
			// Every TextView in the dialog is watched, since which one carries the message is not
			// assumed.
			for (TextView text : Sites.views(progress.getWindow().getDecorView(), TextView.class))
				text.addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					// Each text is recorded as it is set, so a message shown only briefly is still
					// caught.
					public void afterTextChanged(Editable s) { shown.add(s.toString()); }
				});
			RemoteDesktopViewer viewer = controller.start().postCreate(null).resume().visible().get();
			Sites.waitFor(() -> ReflectionHelpers.getField(viewer, "_ProgressDialog") == null, 10000);
			// Passing shown.toString() as the failure message lists every text seen if the
			// expected one is missing.
			assertTrue(shown.toString(), shown.contains(panel.getString(R.string.isnotaproxy, "127.0.0.1", tiger.port)));
			assertTrue(Sites.opened(viewer));
		}
	}

	/**
	 * All three sites use the password secret, the one the VNC server was started with; the
	 * repeater's own address goes in its separate fields.
	 */
	private static void addThroughRepeater(MainPanel panel, String name, int port, int repeaterPort)
	{
		Sites.add(panel, form -> {
			Sites.fill(form, name, "127.0.0.1", port, "secret");
			((CheckBox) form.findViewById(R.id.checkBoxUseRepeater)).setChecked(true);
			((EditText) form.findViewById(R.id.EditTextRepearterIP)).setText("127.0.0.1");
			((EditText) form.findViewById(R.id.EditTextRepearterPort)).setText(Integer.toString(repeaterPort));
		});
	}
}
