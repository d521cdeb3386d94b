/*
 * Drives the file manager screens against a local x11vnc server and checks both what they show and
 * what ends up on disk, on the local and the server side. Each test writes files with random bytes
 * into `remote`, a new folder under /tmp. open() connects a site and opens the viewer's send or
 * receive menu item. After every action that lists a folder, settled() must run, because rows(),
 * names() and crumbs() read the views and these only hold the new listing once the waiting dialog
 * is gone. transfer() then runs the chain from the destination chooser, through its result, to the
 * transfer screen.
 */
package torrerix.rdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * File transfer as a user drives it: a site on x11vnc (UltraVNC file transfer on the real file
 * system, C:\ being /), the viewer's "send files" / "receive files", then the file managers, the
 * destination chooser and the transfer screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTransferTest
{
	/**
	 * The same password starts the server and is stored in the site, so the viewer's connection is
	 * accepted.
	 */
	private static final String PASSWORD = "secret12";
	/** The test's folder on the server's disk, /tmp/ftNNN, which the server sees as C:\tmp\ftNNN. */
	private final File remote = temp();
	/**
	 * Set by open(); createRenameAndDeleteOnBothSides uses it again to open "send files" after the
	 * first manager is cancelled.
	 */
	private RemoteDesktopViewer viewer;

	@After
	public void clean() throws Exception
	{
		// JUnit builds a new instance for each test, so each test gets and removes its own /tmp
		// folder.
		delete(remote);
	}

	@Test
	public void browseTheServersFolders() throws Exception
	{
		try (VncServers server = VncServers.x11vnc(30, PASSWORD))
		{
			// The sizes are chosen for the shown totals: 3000 B is 2.93 KB and 1536 B is 1.50 KB.
			// The three direct files add up to 4546 B, which is 4.44 KB. sub/deep/x lies in a
			// subfolder and is not counted.
			write(new File(remote, "a.bin"), 3000);
			write(new File(remote, "b.txt"), 10);
			write(new File(remote, "C.dat"), 1536);
			write(new File(remote, "sub/deep/x"), 1);
			FilesManagerActivity fm = open(server, R.id.viewerreceivefiles);
			Spinner drives = fm.findViewById(R.id.spinnerdrives);
			assertEquals(1, drives.getCount());
			assertEquals("C:\\", ((FilesManagerDrive) drives.getSelectedItem()).GetName());
			assertTrue(names(fm).containsAll(Arrays.asList("tmp", "usr")) && crumbs(fm).isEmpty());
			go(fm, "tmp", remote.getName());
			// Folders come before files, and files are ordered without regard to case, since
			// "C.dat" follows "b.txt".
			assertEquals(Arrays.asList("sub", "a.bin\n2.93 KB", "b.txt\n10 B", "C.dat\n1.50 KB"), rows(fm));
			assertEquals(" 3 files (4.44 KB), 1 folders", info(fm));
			fm.onOptionsItemSelected(new RoboMenuItem(R.id.sortbysize));
			// By size the order is b.txt (10), C.dat (1536), a.bin (3000), and the folder stays
			// first.
			assertEquals(Arrays.asList("sub", "b.txt", "C.dat", "a.bin"), names(settled(fm)));
			fm.onOptionsItemSelected(new RoboMenuItem(R.id.selectall));
			assertEquals("Selected:  3 files (4.44 KB), 1 folders", info(fm));
			// hidden and shown again (as under the destination chooser): the listing is still known
			Instrumentation instrumentation = ReflectionHelpers.getField(fm, "mInstrumentation");
			instrumentation.callActivityOnStop(fm);
			instrumentation.callActivityOnRestart(fm);
			instrumentation.callActivityOnStart(fm);
			fm.onOptionsItemSelected(new RoboMenuItem(R.id.selectall));
			assertEquals(" 3 files (4.44 KB), 1 folders", info(fm));
			fm.onOptionsItemSelected(new RoboMenuItem(R.id.sortbyname));
			assertEquals(Arrays.asList("sub", "a.bin", "b.txt", "C.dat"), names(settled(fm)));
			go(fm, "sub", "deep");
			assertEquals(Arrays.asList("x\n1 B"), rows(fm));
			up(fm, "sub");
			assertEquals(Arrays.asList("tmp", remote.getName(), "sub"), crumbs(fm));
			assertEquals(Arrays.asList("deep"), rows(fm));
			up(fm, "tmp");
			assertTrue(names(fm).contains(remote.getName()));
			// null taps the home button and returns to the drive's root.
			up(fm, null);
			assertTrue(names(fm).contains("tmp") && crumbs(fm).isEmpty());
		}
	}

	@Test
	public void sendLocalFilesAndAFolderToTheServer() throws Exception
	{
		try (VncServers server = VncServers.x11vnc(31, PASSWORD))
		{
			// Mounts external storage so that getExternalStorageDirectory() points at the test's
			// local files.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			File local = Environment.getExternalStorageDirectory();
			// Each entry is "path:size". left.txt is never selected, and the check at 129 proves
			// it is not sent.
			for (String name : new String[] {"one.txt:100", "two.bin:40000", "dir/inner.txt:7", "dir/deeper/x.bin:9000", "left.txt:5"})
				write(new File(local, name.split(":")[0]), Integer.parseInt(name.split(":")[1]));
			FilesManagerActivity fm = open(server, R.id.viewersendfiles);
			Spinner drives = fm.findViewById(R.id.spinnerdrives);
			assertEquals("App Storage", ((FilesManagerDrive) drives.getSelectedItem()).GetName());
			// the drop-down reuses App Storage's row for the external storage, which has no icon
			View row = drives.getAdapter().getDropDownView(0, drives.getAdapter().getDropDownView(1, null, drives), drives);
			assertEquals(null, ((ImageView) ((ViewGroup) row).getChildAt(0)).getDrawable());
			// Position 0 is the external storage, where the files above were written; idle lets
			// the new listing start before settled() waits for it.
			drives.setSelection(0);
			Sites.idle();
			assertEquals(Arrays.asList("dir", "left.txt\n5 B", "one.txt\n100 B", "two.bin\n39.06 KB"), rows(settled(fm)));
			check(fm, "one.txt");
			check(fm, "two.bin");
			check(fm, "dir");
			// With a folder selected, the total includes its contents: 100 + 40000 + 7 + 9000 =
			// 49107 B, which is 47.96 KB.
			assertEquals("Selected:  2 files, 1 folders (47.96 KB)", info(fm));
			press(fm, R.id.buttonnext);
			// Next starts the destination chooser, which Sites.launch picks up from fm.
			FilesManagerActivity chooser = settled((FilesManagerActivity) Sites.launch(fm));
			go(chooser, "tmp", remote.getName());
			assertEquals("Transferred 4 files (47.96 KB)", transferred(transfer(fm, chooser)));
			for (String name : new String[] {"one.txt", "two.bin", "dir/inner.txt", "dir/deeper/x.bin"})
				assertArrayEquals(name, Files.readAllBytes(new File(local, name).toPath()), Files.readAllBytes(new File(remote, name).toPath()));
			assertEquals(Arrays.asList("dir", "one.txt", "two.bin"), sorted(remote));
		}
	}

	@Test
	public void receiveTheServersFilesIntoALocalFolder() throws Exception
	{
		try (VncServers server = VncServers.x11vnc(32, PASSWORD))
		{
			// big.bin, small.txt and folder/in.txt give 100000 + 3 + 20 = 100023 B, which is 97.68
			// KB, as asserted at 150. left.txt is not selected.
			for (String name : new String[] {"big.bin:100000", "small.txt:3", "folder/in.txt:20", "left.txt:1"})
				write(new File(remote, name.split(":")[0]), Integer.parseInt(name.split(":")[1]));
			// Created before the chooser opens, so that its first listing contains "inbox".
			File inbox = new File(RuntimeEnvironment.getApplication().getFilesDir(), "inbox");
			inbox.mkdirs();
			FilesManagerActivity fm = open(server, R.id.viewerreceivefiles);
			go(fm, "tmp", remote.getName());
			check(fm, "big.bin");
			check(fm, "small.txt");
			check(fm, "folder");
			press(fm, R.id.buttonnext);
			FilesManagerActivity chooser = settled((FilesManagerActivity) Sites.launch(fm));
			go(chooser, "inbox");
			assertEquals("Transferred 3 files (97.68 KB)", transferred(transfer(fm, chooser)));
			for (String name : new String[] {"big.bin", "small.txt", "folder/in.txt"})
				assertArrayEquals(name, Files.readAllBytes(new File(remote, name).toPath()), Files.readAllBytes(new File(inbox, name).toPath()));
			assertEquals(Arrays.asList("big.bin", "folder", "small.txt"), sorted(inbox));
		}
	}

	@Test
	public void createRenameAndDeleteOnBothSides() throws Exception
	{
		try (VncServers server = VncServers.x11vnc(33, PASSWORD))
		{
			// Each side holds a single f.txt, so that createRenameDelete's expected lists fit both
			// the server and the local folder.
			write(new File(remote, "f.txt"), 1);
			File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "work");
			write(new File(local, "f.txt"), 1);
			FilesManagerActivity fm = open(server, R.id.viewerreceivefiles);
			go(fm, "tmp", remote.getName());
			createRenameDelete(fm, remote);
			// Cancel leaves the receive manager; the viewer's menu then opens a manager on the
			// local side.
			press(fm, R.id.buttoncancel);
			viewer.onOptionsItemSelected(new RoboMenuItem(R.id.viewersendfiles));
			fm = settled((FilesManagerActivity) Sites.launch(viewer));
			go(fm, "work");
			check(fm, "f.txt");
			press(fm, R.id.buttonrename);
			answer(R.id.filenameedit, "n".repeat(300)); // longer than a file name may be
			assertEquals(fm.getString(R.string.unabletorenamefile), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
			check(fm, "f.txt");
			createRenameDelete(fm, local);
		}
	}

	/** Creates the folder "made", renames it "named", then deletes it with f.txt, checking the list and the disk. */
	private static void createRenameDelete(FilesManagerActivity fm, File folder)
	{
		// A new folder is listed first because folders come before files.
		fm.onOptionsItemSelected(new RoboMenuItem(R.id.znewdirectory));
		answer(R.id.directorynameedit, "made");
		assertEquals(Arrays.asList("made", "f.txt"), names(settled(fm)));
		assertTrue(new File(folder, "made").isDirectory());
		check(fm, "made");
		press(fm, R.id.buttonrename);
		answer(R.id.filenameedit, "named");
		assertEquals(Arrays.asList("named", "f.txt"), names(settled(fm)));
		// The disk is read through sorted(), so the names come out in String order rather than in
		// the screen's order.
		assertEquals(Arrays.asList("f.txt", "named"), sorted(folder));
		check(fm, "named");
		check(fm, "f.txt");
		press(fm, R.id.buttondelete);
		// The delete confirmation has no text field, so 0 only presses its positive button.
		answer(0, null);
		assertEquals(Arrays.asList(), names(settled(fm)));
		assertEquals(Arrays.asList(), sorted(folder));
	}

	/** Fills the latest dialog's field, if any, and presses its positive button. */
	private static void answer(int field, String text)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// 0 stands for a dialog without a field to fill.
		if (field != 0)
			((EditText) dialog.findViewById(field)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click, such as the rename or the new listing, before the
		// caller checks anything.
		Sites.idle();
	}

	@Test
	public void badNamesAndFailedTransfers() throws Exception
	{
		try (VncServers server = VncServers.x11vnc(34, PASSWORD))
		{
			// gone.txt is deleted after it is selected, so reading it fails. The local file
			// "clash" has the name of the server folder, so that folder can't be created. This
			// leaves ok.txt (6 B) as the only file transferred, and clash/in.txt is not.
			write(new File(remote, "gone.txt"), 5);
			write(new File(remote, "ok.txt"), 6);
			write(new File(remote, "clash/in.txt"), 6);
			File inbox = new File(RuntimeEnvironment.getApplication().getFilesDir(), "inbox");
			write(new File(inbox, "clash"), 1);
			FilesManagerActivity fm = open(server, R.id.viewerreceivefiles);
			go(fm, "tmp", remote.getName());
			fm.onOptionsItemSelected(new RoboMenuItem(R.id.znewdirectory));
			// A name of blanks alone is refused with a toast and creates nothing.
			answer(R.id.directorynameedit, "   ");
			assertEquals(fm.getString(R.string.invaliddirectoryname), ShadowToast.getTextOfLatestToast());
			fm.onOptionsItemSelected(new RoboMenuItem(R.id.znewdirectory));
			// The name is trimmed and /, : and \ become "_", as the disk check at 228 shows.
			answer(R.id.directorynameedit, " a/b:c\\d ");
			assertEquals(Arrays.asList("a_b_c_d", "clash", "gone.txt", "ok.txt"), sorted(remote));
			// settled() waits for the listing that follows the new folder before rows are tapped.
			check(settled(fm), "gone.txt");
			check(fm, "ok.txt");
			check(fm, "clash");
			new File(remote, "gone.txt").delete();
			press(fm, R.id.buttonnext);
			FilesManagerActivity chooser = settled((FilesManagerActivity) Sites.launch(fm));
			go(chooser, "inbox");
			FilesTransfertActivity transfer = transfer(fm, chooser);
			// Each error gives its message and then its path: server paths in the server's C:\
			// form, local paths in the device's form.
			assertEquals(Arrays.asList(fm.getString(R.string.cannotopenfileforreading), "C:\\tmp\\" + remote.getName() + "\\gone.txt",
					fm.getString(R.string.unabletocreatedirectory), new File(inbox, "clash").getPath()), errors(transfer));
			assertEquals("Transferred 1 files (6 B)", transferred(transfer));
			assertArrayEquals(Files.readAllBytes(new File(remote, "ok.txt").toPath()), Files.readAllBytes(new File(inbox, "ok.txt").toPath()));
		}
	}

	/** The transfer screen's errors list: each error's message, then its file. */
	private static List<String> errors(Activity transfer)
	{
		List<String> errors = new ArrayList<String>();
		ViewGroup list = transfer.findViewById(R.id.errorslistlayout);
		// Only TextView children are collected; any other child of the list is skipped.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof TextView)
				errors.add(((TextView) list.getChildAt(i)).getText().toString());
		return errors;
	}

	/** Taps a row's check box. */
	private static void check(Activity fm, String name)
	{
		// A row's first child is its check box, while its last child opens it (see go()).
		press(row(fm, name).getChildAt(0));
	}

	private static void press(Activity activity, int button)
	{
		press(activity.findViewById(button));
	}

	private static void press(View view)
	{
		// A disabled view makes the test fail here instead of ignoring the click without a sign.
		assertTrue(view.isEnabled());
		view.performClick();
	}

	/** Connects a new site to the server and opens the viewer's menu item "send files" or "receive files". */
	private FilesManagerActivity open(VncServers server, int menuItem)
	{
		// Storage permissions are granted first, so the managers can list local storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainPanel panel = Sites.start();
		Sites.add(panel, "x11vnc", "127.0.0.1", server.port, PASSWORD);
		viewer = Sites.connect(panel, 0);
		viewer.onOptionsItemSelected(new RoboMenuItem(menuItem));
		return settled((FilesManagerActivity) Sites.launch(viewer));
	}

	/** Waits until the screen has its drive and shows no waiting dialog: the listing has ended. */
	private static FilesManagerActivity settled(FilesManagerActivity fm)
	{
		// Polls the screen's private fields until the drive is set and no waiting dialog remains,
		// with a limit of 20000.
		Sites.waitFor(() -> ReflectionHelpers.getField(fm, "_CurrentDrive") != null
				&& ReflectionHelpers.getField(fm, "_CurrentProgressDialog") == null, 20000);
		return fm;
	}

	/** Presses Transfer in the destination chooser and runs the transfer screen that follows until it has ended. */
	private static FilesTransfertActivity transfer(FilesManagerActivity fm, FilesManagerActivity chooser)
	{
		// Transfer finishes the chooser. Its result is handed back to fm, which starts the
		// transfer screen. The screen has ended once its cancel button reads "quit".
		press(chooser, R.id.buttontransfer);
		Sites.waitFor(chooser::isFinishing, 10000);
		Sites.returnResult(fm, chooser);
		FilesTransfertActivity transfer = (FilesTransfertActivity) Sites.launch(fm);
		Sites.waitFor(() -> ((TextView) transfer.findViewById(R.id.buttoncancel)).getText().toString()
				.equals(transfer.getString(R.string.quit)), 30000);
		return transfer;
	}

	/** The list's rows as shown: a folder's name, a file's name and size on two lines. */
	private static List<String> rows(Activity fm)
	{
		List<String> rows = new ArrayList<String>();
		ViewGroup list = fm.findViewById(R.id.fileslist);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			// The text sits in a row's last child, and for a file it holds the name and the size
			// on two lines.
			rows.add(((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString());
		}
		return rows;
	}

	private static List<String> names(Activity fm)
	{
		List<String> names = new ArrayList<String>();
		for (String row : rows(fm))
			names.add(row.split("\n")[0]);
		return names;
	}

	private static ViewGroup row(Activity fm, String name)
	{
		ViewGroup list = fm.findViewById(R.id.fileslist);
		// The row's index is the name's position in the list, as both read the same children in
		// order.
		return (ViewGroup) list.getChildAt(names(fm).indexOf(name));
	}

	/** The navigation bar's folders, after its home button. */
	private static List<String> crumbs(Activity fm)
	{
		List<String> crumbs = new ArrayList<String>();
		ViewGroup bar = fm.findViewById(R.id.navigation);
		// The bar's first child holds the home button at index 0 and the folders after it.
		if (bar.getChildCount() > 0)
			for (int i = 1; i < ((ViewGroup) bar.getChildAt(0)).getChildCount(); i++)
				crumbs.add(((TextView) ((ViewGroup) bar.getChildAt(0)).getChildAt(i)).getText().toString());
		return crumbs;
	}

	/** Opens each folder in turn by tapping its name. */
	private static void go(FilesManagerActivity fm, String... folders)
	{
		for (String folder : folders)
		{
			// Taps the last child, the name, which opens the folder; tapping child 0 would only
			// tick the check box.
			row(fm, folder).getChildAt(row(fm, folder).getChildCount() - 1).performClick();
			settled(fm);
		}
	}

	/** Taps a folder of the navigation bar, or its home button for null. */
	private static void up(FilesManagerActivity fm, String folder)
	{
		ViewGroup bar = (ViewGroup) ((ViewGroup) fm.findViewById(R.id.navigation)).getChildAt(0);
		// A folder's view sits one place after its crumb's index, because the home button comes
		// first.
		bar.getChildAt(folder == null ? 0 : crumbs(fm).indexOf(folder) + 1).performClick();
		settled(fm);
	}

	private static String info(Activity fm)
	{
		return ((TextView) fm.findViewById(R.id.infoslabel)).getText().toString();
	}

	private static String transferred(Activity transfer)
	{
		return ((TextView) transfer.findViewById(R.id.labelinfos)).getText().toString();
	}

	private static List<String> sorted(File folder)
	{
		// File.list() gives no order, so the names are sorted by String order, where upper case
		// comes before lower case.
		List<String> names = Arrays.asList(folder.list());
		names.sort(null);
		return names;
	}

	private static void write(File file, int size) throws Exception
	{
		// Parent folders are created first, so nested paths such as "sub/deep/x" can be written.
		file.getParentFile().mkdirs();
		byte[] bytes = new byte[size];
		// The seed is the size, so two files of the same size hold the same bytes and every run
		// writes the same contents.
		new Random(size).nextBytes(bytes);
		Files.write(file.toPath(), bytes);
	}

	private static File temp()
	{
		try
		{
			// Under /tmp, because the server maps C:\ to /, so the folder is reached as
			// C:\tmp\ftNNN.
			return Files.createTempDirectory(Path.of("/tmp"), "ft").toFile();
		}
		catch (Exception e)
		{
			// Wrapped so that temp() can set the field without a checked exception.
			throw new AssertionError(e);
		}
	}

	private static void delete(File file)
	{
		// listFiles() gives null for a plain file, which ends the recursion. Children are removed
		// before their folder.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
