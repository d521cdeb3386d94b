package torrerix.rdc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test helper: drives the screens as a user does, from MainPanel's menu and grid to the screens
 * they open, handing each result back to the screen that asked for it.
 */
class Sites
{
	static MainPanel start()
	{
		BookmarkMenu.BookmarkMenualreadOpen = false; // a static that a former test's open menu may have left set
		return Robolectric.buildActivity(MainPanel.class).setup().get();
	}

	/** Opens ConfigureBookmark from the menu's "newsite", fills it, presses OK; returns the form. */
	static ConfigureBookmark add(MainPanel panel, String name, String host, int port, String password)
	{
		return add(panel, form -> fill(form, name, host, port, password));
	}

	static ConfigureBookmark add(MainPanel panel, Consumer<ConfigureBookmark> fill)
	{
		panel.onOptionsItemSelected(new RoboMenuItem(R.id.newsite));
		return submit(panel, fill);
	}

	/** Runs the form that the panel started, fills it, presses OK and returns its result to the panel. */
	static ConfigureBookmark submit(MainPanel panel, Consumer<ConfigureBookmark> fill)
	{
		ConfigureBookmark form = (ConfigureBookmark) launch(panel);
		fill.accept(form);
		form.findViewById(R.id.buttonok).performClick();
		idle();
		// The form finishes only when it accepts its input; a rejected form stays open, returns
		// nothing and is handed back so the caller can inspect it.
		if (form.isFinishing())
			returnResult(panel, form);
		return form;
	}

	static void fill(Activity form, String name, String host, int port, String password)
	{
		((EditText) form.findViewById(R.id.Description)).setText(name);
		((EditText) form.findViewById(R.id.HostName)).setText(host);
		((EditText) form.findViewById(R.id.HostPort)).setText(port < 0 ? "" : Integer.toString(port));
		((EditText) form.findViewById(R.id.Password)).setText(password);
	}

	/** Starts the activity that the given one started last, with its intent. */
	static Activity launch(Activity from)
	{
		// Takes the started intent off the queue, so each call gets the next one in order; with
		// none started this throws.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			idle();
			return controller.get();
		}
		catch (ClassNotFoundException e)
		{
			// A class the app names but that cannot be loaded fails the test.
			throw new AssertionError(e);
		}
	}

	/** Hands a finished activity's result back to the activity that started it. */
	static void returnResult(Activity to, Activity finished)
	{
		// The finished activity's intent, with its class set, stands for the one started, so
		// receiveResult can match it to the request.
		shadowOf(to).receiveResult(finished.getIntent().setClassName(finished, finished.getClass().getName()),
				shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** The sites' preview buttons in the grid, in their order. */
	static ArrayList<ImageButton> previews(MainPanel panel)
	{
		ArrayList<ImageButton> found = new ArrayList<ImageButton>();
		collect(panel.findViewById(R.id.tableLayout1), found);
		return found;
	}

	private static void collect(View view, ArrayList<ImageButton> found)
	{
		// Only buttons tagged with a Bookmark count; other image buttons in the grid are skipped.
		if (view instanceof ImageButton && view.getTag() instanceof Bookmark)
			found.add((ImageButton) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), found);
	}

	/** The views of a type under root (e.g. a dialog's decor view), in layout order. */
	static <T extends View> ArrayList<T> views(View root, Class<T> type)
	{
		ArrayList<T> found = new ArrayList<T>();
		// The root itself is included when it is of the type.
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** Taps site n and presses a button of the BookmarkMenu that opens. */
	static void menuButton(MainPanel panel, int site, int buttonId)
	{
		previews(panel).get(site).performClick();
		idle();
		// The tap has just opened the BookmarkMenu, so it is the latest dialog.
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(buttonId).performClick();
		idle();
	}

	/** Connects site n from its BookmarkMenu; returns the viewer once its connection attempt has ended. */
	static RemoteDesktopViewer connect(MainPanel panel, int site)
	{
		menuButton(panel, site, R.id.buttonconnect);
		RemoteDesktopViewer viewer = (RemoteDesktopViewer) launch(panel);
		// _ProgressDialog goes back to null when the attempt ends, whether it opened or failed, so
		// callers check the outcome themselves.
		waitFor(() -> ReflectionHelpers.getField(viewer, "_ProgressDialog") == null, 20000);
		return viewer;
	}

	/** The viewer's session reached the server's 320x240 desktop and is still connected. */
	static boolean opened(RemoteDesktopViewer viewer)
	{
		RemoteDesktop remote = ReflectionHelpers.getField(viewer, "_RemoteDesktop");
		return remote.IsConnected() && remote.GetDesktopWidth() == 320;
	}

	/** Runs the main looper until the condition holds; fails after timeoutMs. */
	static void waitFor(BooleanSupplier condition, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean())
		{
			// Checked only after the condition failed, so a condition already true never times
			// out.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle();
			try
			{
				// The pause lets background threads (connection, file jobs) move on between looper
				// runs.
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		// One more run so work posted as the condition turned true is done before the caller goes
		// on.
		idle();
	}

	static void idle()
	{
		// Runs what is due now on the main looper; delayed messages stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
