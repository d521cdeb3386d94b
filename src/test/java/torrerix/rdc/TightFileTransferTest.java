/*
 * Tests file transfer between the viewer and a local server that is handed a temporary folder to
 * serve as its files. One test browses, creates, renames and deletes entries on the server, then
 * checks the folder on disk. The other sends and receives random bytes and compares them exactly,
 * then aborts a send that is stuck opening a named pipe. The helpers find list rows by the first
 * line of their text, tick the box at the start of a row, and step through the source, destination
 * and progress screens in the order the viewer's menu opens them.
 */
package torrerix.rdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Job: file transfer with a TightVNC 2 server, from the viewer's menu through the file screens. */
@RunWith(RobolectricTestRunner.class)
public class TightFileTransferTest
{
	/**
	 * JUnit gives each test a new folder and deletes it afterwards, so each test's server starts
	 * from a known tree.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void browsesCreatesRenamesAndDeletesOnTheServer() throws Exception
	{
		File root = folder.getRoot();
		new File(root, "docs").mkdir();
		Files.write(new File(root, "docs/inner.txt").toPath(), "inner".getBytes());
		Files.write(new File(root, "hello.txt").toPath(), "hello".getBytes());
		StandInServer server = new StandInServer(0, null, null, root);
		int port = server.start();
		try (AutoCloseable stop = server::stop)
		{
			RemoteDesktopViewer viewer = connect(port);
			viewer.onOptionsItemSelected(new RoboMenuItem(R.id.viewerreceivefiles));
			Activity files = Sites.launch(viewer);
			// Folders are listed before files, so docs comes before hello.txt.
			shows(files, "docs", "hello.txt");
			name(files, "docs").performClick();
			shows(files, "inner.txt");
			// The first image in the navigation bar leads back to the root, where the original two
			// entries show again.
			Sites.views(files.findViewById(R.id.navigation), ImageView.class).get(0).performClick();
			shows(files, "docs", "hello.txt");

			files.onOptionsItemSelected(new RoboMenuItem(R.id.znewdirectory));
			answer(R.id.directorynameedit, "new");
			// new sorts among the folders, so it lands between docs and hello.txt.
			shows(files, "docs", "new", "hello.txt");

			select(files, "new");
			files.findViewById(R.id.buttonrename).performClick();
			answer(R.id.filenameedit, "old");
			shows(files, "docs", "old", "hello.txt");

			select(files, "docs");
			// A folder with content and a file are ticked together and deleted in one
			// confirmation.
			select(files, "hello.txt");
			files.findViewById(R.id.buttondelete).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shows(files, "old");
			// root.list() checks the folder on disk, not only what the screen shows.
			assertEquals(Arrays.asList("old"), Arrays.asList(root.list()));
		}
	}

	@Test
	public void sendsAndReceivesFilesByteForByte() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The fixed seed gives the same bytes each run; the two sizes differ, so swapped files
		// would not compare equal.
		Random random = new Random(6);
		byte[] up = new byte[20000], down = new byte[30000];
		random.nextBytes(up);
		random.nextBytes(down);
		File root = folder.getRoot();
		Files.write(new File(root, "down.bin").toPath(), down);
		StandInServer server = new StandInServer(0, null, null, root);
		int port = server.start();
		try (AutoCloseable stop = server::stop)
		{
			RemoteDesktopViewer viewer = connect(port);
			// The viewer's files directory is the local side: up.bin is sent from it and down.bin
			// is expected to arrive in it.
			File local = viewer.getFilesDir();
			Files.write(new File(local, "up.bin").toPath(), up);

			// seen is a file already present on the other side; waiting until the destination list
			// shows it means the list has loaded before Transfer is pressed.
			ended(transfer(viewer, R.id.viewersendfiles, "up.bin", "down.bin"));
			assertArrayEquals(up, Files.readAllBytes(new File(root, "up.bin").toPath()));

			ended(transfer(viewer, R.id.viewerreceivefiles, "down.bin", "up.bin"));
			assertArrayEquals(down, Files.readAllBytes(new File(local, "down.bin").toPath()));

			// a send held up reading its file (a pipe no one writes to yet): confirming the abort
			// returns at once, the job ends once the file gives way
			File pipe = new File(local, "pipe");
			// Opening a FIFO for reading blocks until some process opens it for writing, which
			// holds the send job inside FileInputStream.open; mkfifo needs a Unix host.
			new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
			Activity progress = transfer(viewer, R.id.viewersendfiles, "pipe", "up.bin");
			Thread job = ReflectionHelpers.getField(progress, "_JobThread");
			// Polls the job thread's stack so that the cancel comes only once the open is actually
			// blocked.
			Sites.waitFor(() -> Arrays.toString(job.getStackTrace()).contains("FileInputStream.open"), 10000);
			progress.findViewById(R.id.buttoncancel).performClick();
			// After 3 seconds, opening the pipe read-write lets the blocked open return; 3 seconds
			// is longer than the 2-second limit below, so a UI thread that waited for the job
			// would fail the check.
			Thread release = new Thread(() -> {
				try
				{
					Thread.sleep(3000);
					new RandomAccessFile(pipe, "rw").close();
				}
				catch (Exception e)
				{
					throw new AssertionError(e);
				}
			});
			release.start();
			long start = System.currentTimeMillis();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The positive button's work is posted, so the looper must run before the time is
			// measured.
			Sites.idle(); // the button's listener runs from the main looper
			assertTrue("the abort waited for the job on the UI thread", System.currentTimeMillis() - start < 2000);
			// Joined before ended, so the pipe has been opened and the job is able to finish.
			release.join();
			ended(progress);
		}
	}

	/**
	 * A site with an empty password, added and connected the same way for both tests.
	 */
	private static RemoteDesktopViewer connect(int port)
	{
		MainPanel panel = Sites.start();
		Sites.add(panel, "tight", "127.0.0.1", port, "");
		return Sites.connect(panel, 0);
	}

	/** From the viewer's menu: selects the file, Next, lets the destination list (showing seen), Transfer; returns the progress screen. */
	private static Activity transfer(RemoteDesktopViewer viewer, int menuItem, String file, String seen)
	{
		viewer.onOptionsItemSelected(new RoboMenuItem(menuItem));
		Activity source = Sites.launch(viewer);
		// name returns null until the row exists, so this waits for the source list to load.
		Sites.waitFor(() -> name(source, file) != null, 10000);
		select(source, file);
		source.findViewById(R.id.buttonnext).performClick();
		Activity destination = Sites.launch(source);
		Sites.waitFor(() -> name(destination, seen) != null, 10000);
		destination.findViewById(R.id.buttontransfer).performClick();
		// The destination only finishes after Transfer; its result is handed to the source by
		// hand, and the source then starts the progress screen that is returned.
		Sites.waitFor(destination::isFinishing, 10000);
		Sites.returnResult(source, destination);
		return Sites.launch(source);
	}

	/** Waits until the progress screen's job has ended. */
	private static void ended(Activity progress)
	{
		// The progress screen's _Job field becomes null when the job has ended; 20 seconds covers
		// the larger transfer.
		Sites.waitFor(() -> ReflectionHelpers.getField(progress, "_Job") == null, 20000);
	}

	/** Waits until the list shows these names, folders first, each by name. */
	private static void shows(Activity files, String... names)
	{
		// The whole list is compared in order, so any extra, missing or misplaced entry keeps the
		// wait going until it times out.
		Sites.waitFor(() -> names(files).equals(Arrays.asList(names)), 10000);
	}

	private static List<String> names(Activity files)
	{
		List<String> names = new ArrayList<String>();
		// Empty TextViews are skipped, and only a text's first line counts as its name, since a
		// row's text may hold more lines.
		for (TextView text : Sites.views(files.findViewById(R.id.fileslist), TextView.class))
			if (text.getText().length() > 0)
				names.add(text.getText().toString().split("\n")[0]);
		return names;
	}

	private static TextView name(Activity files, String name)
	{
		for (TextView text : Sites.views(files.findViewById(R.id.fileslist), TextView.class))
			if (text.getText().toString().split("\n")[0].equals(name) && text.getText().length() > 0)
				return text;
		// null means no row matches yet, which the waits in transfer rely on.
		return null;
	}

	/** Checks the box in the row of the named file or folder. */
	private static void select(Activity files, String name)
	{
		((android.view.ViewGroup) name(files, name).getParent()).getChildAt(0).performClick();
	}

	/** Fills the open name dialog's field and presses OK. */
	private static void answer(int field, String text)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(field)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper so that the work behind OK happens before the caller checks the
		// list.
		Sites.idle();
	}
}
