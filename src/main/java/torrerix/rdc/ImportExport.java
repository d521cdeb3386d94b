package torrerix.rdc;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Export and import of the general settings and every site, in one file in external storage: a
 * header tag, the format version, the settings, the site count, then each site.
 * Encoding: integers are 4 bytes big-endian, booleans one byte, strings their UTF-8 byte count
 * (an integer) then the bytes. A read past the end of the file throws EOFException.
 */
public class ImportExport
{
	/**
	 * Import rejects any file whose tag or version differs from these values.
	 */
	static final String		HEADER = ":rdcsettingsexport:";
	static final int		VERSION = 1;
	static final String		FILENAME = "rdcsettings.bin";

	private MainPanel			_MainPanel;
	private ProgressDialog		_ProgressDialog = null;

	public ImportExport(MainPanel mainPanel)
	{
		_MainPanel = mainPanel;
	}

	private File getFile()
	{
		return new File(Environment.getExternalStorageDirectory(), FILENAME);
	}

	private void showError(Exception e)
	{
		Log.v("ImportExport", e.toString());
		String message = e.getMessage();
		if(message == null)
			message = e.toString();
		Tools.AlertMessageBox(_MainPanel, R.string.error, message, false);
	}

	public void export(ArrayList<Bookmark> bookmarks)
	{
		Tools.askFoExternalStorage(_MainPanel, false);
		File file = getFile();
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			write(out, HEADER);
			writeINT32(out, VERSION);
			// Import reads the settings with DefaultConfigValues.Serialize(in), so the write order
			// here must match that read order.
			new DefaultConfigValues(_MainPanel).Serialize(out);
			writeINT32(out, bookmarks.size());
			for(int i=0;i<bookmarks.size();i++)
				bookmarks.get(i).Serialize(out);
			// The stream is closed before the message is shown. On failure it is closed in the
			// catch, and a partly written file may stay.
			out.close();
			Tools.ToastLongMessage(_MainPanel, String.format(_MainPanel.getResources().getString(R.string.exportdone), file.getAbsolutePath()));
		}catch(Exception e)
		{
			try
			{
				if(out != null)
					out.close();
			}catch(IOException e2){}
			showError(e);
		}
	}

	public void Import()
	{
		Tools.askFoExternalStorage(_MainPanel, true);
		Resources res = _MainPanel.getResources();
		FileInputStream in = null;
		int version = 0;
		try
		{
			in = new FileInputStream(getFile());
			String tag = "";
			// A file too short for the tag or version is reported as an invalid tag, not as an end
			// of file. An empty file leaves tag "" and version 0.
			try
			{
				tag = readString(in);
				version = readINT32(in);
			}catch(EOFException e){}
			if(tag.compareTo(HEADER) != 0 || version != VERSION)
				throw new Exception(res.getString(R.string.invalidtag)+" "+tag);

			DefaultConfigValues config = new DefaultConfigValues(_MainPanel);
			config.Serialize(in);
			// Stored under the keys and types DefaultConfigValues reads (list preferences are
			// strings); bDisplay43 has no preference key, so it is not stored.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_MainPanel).edit();
			editor.putString("previewsize", Integer.toString(config.PreviewDisplaySize));
			editor.putString("previewquality", Integer.toString(config.PreviewBitmapSize));
			editor.putString("previewcolumns", Integer.toString(config.DisplayColumns));
			editor.putString("connctiontimeout", Integer.toString(config.ConnectionTimeout));
			editor.putString("updatemethod", Integer.toString(config.UpdateMethod));
			editor.putString("preferedlang", Integer.toString(config.PreferedLang));
			editor.putString("backkeyforsession", Integer.toString(config.BackKeyBehaviour));
			editor.putBoolean("displayonright", config.bDisplayOnRight);
			editor.putBoolean("remotecontrolvibrate", config.bVibrator);
			editor.putBoolean("remotecontrolaudiovibrate", config.bAudioVibrator);
			// commit writes synchronously, before the sites are read.
			editor.commit();
		}catch(Exception e)
		{
			try
			{
				if(in != null)
					in.close();
			}catch(IOException e2){}
			showError(e);
			// On failure the stream is closed here and never reaches the loading thread.
			return;
		}

		_ProgressDialog = ProgressDialog.show(_MainPanel, "", res.getString(R.string.loadingpleasewait), true);
		// The stream stays open here and is closed by the thread once continueDeserialize returns
		// or throws.
		final FileInputStream	fin = in;
		final int				fversion = version;
		// continueDeserialize blocks on steps it posts to the UI thread, so it runs on its own thread.
		new Thread(new Runnable() {
			public void run()
			{
				Exception error = null;
				try
				{
					_MainPanel.continueDeserialize(ImportExport.this, fin, fversion);
				}catch(Exception e)
				{
					error = e;
				}
				try
				{
					fin.close();
				}catch(IOException e){}
				final Exception ferror = error;
				_MainPanel.runOnUiThread(new Runnable() {
					public void run()
					{
						// Runs on the UI thread, which is where the dialog was shown.
						_ProgressDialog.dismiss();
						if(ferror != null)
						{
							// A failure before the first site (e.g. a missing site count) leaves
							// the list cleared: reload the sites saved before the import.
							_MainPanel.continueDeserializePrivateRestoreLatest();
							showError(ferror);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Callable from any thread; the dialog is updated on the UI thread.
	 */
	public void setProgressMessage(final String message)
	{
		_MainPanel.runOnUiThread(new Runnable() {
			public void run()
			{
				if(_ProgressDialog != null)
					_ProgressDialog.setMessage(message);
			}
		});
	}

	/**
	 * read may return fewer bytes than asked, so the loop repeats until the buffer is full. A
	 * zero-length buffer returns at once.
	 */
	private static void readFully(FileInputStream in, byte[] buffer) throws IOException
	{
		int offset = 0;
		while(offset < buffer.length)
		{
			int n = in.read(buffer, offset, buffer.length - offset);
			if(n < 0)
				throw new EOFException();
			offset += n;
		}
	}

	public static String readString(FileInputStream in) throws IOException
	{
		int length = readINT32(in);
		// A length beyond the bytes left fails here rather than allocating a huge buffer.
		if(length < 0 || length > in.available())
			throw new EOFException();
		byte[] buffer = new byte[length];
		readFully(in, buffer);
		return new String(buffer, StandardCharsets.UTF_8);
	}

	public static int readINT32(FileInputStream in) throws IOException
	{
		byte[] buffer = new byte[4];
		readFully(in, buffer);
		// ByteBuffer is big-endian by default: 00 00 01 02 reads as 258.
		return ByteBuffer.wrap(buffer).getInt();
	}

	public static boolean readBOOL(FileInputStream in) throws IOException
	{
		byte[] buffer = new byte[1];
		readFully(in, buffer);
		return buffer[0] != 0;
	}

	public static void read(FileInputStream in, int[] values) throws IOException
	{
		// Integers are read in order, 4 bytes each, big-endian.
		byte[] buffer = new byte[values.length * 4];
		readFully(in, buffer);
		ByteBuffer.wrap(buffer).asIntBuffer().get(values);
	}

	public static void write(FileOutputStream out, String value) throws IOException
	{
		byte[] buffer = value.getBytes(StandardCharsets.UTF_8);
		writeINT32(out, buffer.length);
		out.write(buffer);
	}

	public static void writeINT32(FileOutputStream out, int value) throws IOException
	{
		out.write(ByteBuffer.allocate(4).putInt(value).array());
	}

	public static void writeBOOL(FileOutputStream out, boolean value) throws IOException
	{
		// write(int) keeps only the low byte, so the file holds exactly 1 or 0.
		out.write(value ? 1 : 0);
	}

	public static void write(FileOutputStream out, int[] values) throws IOException
	{
		ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
		buffer.asIntBuffer().put(values);
		out.write(buffer.array());
	}
}
