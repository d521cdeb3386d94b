// Stand-in for what only Windows VNC servers offer: the TightVNC 2 file transfer (0xFC0001xx
// messages) of StandInServer, on a real folder shown to the viewer as drive "C:".
// For the tests and manual tries on this machine.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Answers the requests the viewer's FilesManagerTIGH sends. Paths are "C:\dir\name" (UTF-8); "/"
 * asks for the drives. Replies are never compressed. A request that fails gets the
 * last-request-failed reply with a message.
 */
final class TightFileTransfer
{
	static final int LIST_REQUEST = 0xFC000102, LIST_REPLY = 0xFC000103;
	static final int UPLOAD_START_REQUEST = 0xFC000106, UPLOAD_START_REPLY = 0xFC000107;
	static final int UPLOAD_DATA_REQUEST = 0xFC000108, UPLOAD_DATA_REPLY = 0xFC000109;
	static final int UPLOAD_END_REQUEST = 0xFC00010A, UPLOAD_END_REPLY = 0xFC00010B;
	static final int DOWNLOAD_START_REQUEST = 0xFC00010C, DOWNLOAD_START_REPLY = 0xFC00010D;
	static final int DOWNLOAD_DATA_REQUEST = 0xFC00010E, DOWNLOAD_DATA_REPLY = 0xFC00010F;
	static final int DOWNLOAD_END_REPLY = 0xFC000110;
	static final int MKDIR_REQUEST = 0xFC000111, MKDIR_REPLY = 0xFC000112;
	static final int REMOVE_REQUEST = 0xFC000113, REMOVE_REPLY = 0xFC000114;
	static final int RENAME_REQUEST = 0xFC000115, RENAME_REPLY = 0xFC000116;
	static final int DIRSIZE_REQUEST = 0xFC000117, DIRSIZE_REPLY = 0xFC000118;
	static final int LAST_REQUEST_FAILED_REPLY = 0xFC000119;

	/** Listed in the Tight interaction capabilities: server messages, then client messages. */
	static final int[] REPLIES = { LIST_REPLY, UPLOAD_START_REPLY, UPLOAD_DATA_REPLY, UPLOAD_END_REPLY,
		DOWNLOAD_START_REPLY, DOWNLOAD_DATA_REPLY, DOWNLOAD_END_REPLY, MKDIR_REPLY, REMOVE_REPLY,
		RENAME_REPLY, DIRSIZE_REPLY, LAST_REQUEST_FAILED_REPLY };
	static final int[] REQUESTS = { LIST_REQUEST, UPLOAD_START_REQUEST, UPLOAD_DATA_REQUEST,
		UPLOAD_END_REQUEST, DOWNLOAD_START_REQUEST, DOWNLOAD_DATA_REQUEST, MKDIR_REQUEST,
		REMOVE_REQUEST, RENAME_REQUEST, DIRSIZE_REQUEST };

	private static final String DRIVE = "C:";

	private final File root;
	private final DataInputStream in;
	private final DataOutputStream out;
	private OutputStream upload;
	private InputStream download;
	private long downloadTime;

	TightFileTransfer(File root, DataInputStream in, DataOutputStream out)
	{
		this.root = root;
		this.in = in;
		this.out = out;
	}

	/** The work of a request once its whole body is read; returns the reply to send. */
	private interface Action
	{
		byte[] run() throws IOException;
	}

	/** A reply: its 4-byte code, then what is written to it. */
	private static final class Reply extends DataOutputStream
	{
		Reply(int code) throws IOException
		{
			super(new ByteArrayOutputStream());
			writeInt(code);
		}

		byte[] bytes()
		{
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	void handle(int code) throws IOException
	{
		switch (code)
		{
		case LIST_REQUEST:
		{
			in.readUnsignedByte(); // compression wanted; replies are never compressed
			String path = readString();
			answer(() -> {
				byte[] data = list(path);
				return block(new Reply(LIST_REPLY), data, data.length);
			});
			break;
		}
		case UPLOAD_START_REQUEST:
		{
			String path = readString();
			in.readUnsignedByte(); // flags
			in.readLong(); // offset: the viewer always sends 0
			answer(() -> {
				close();
				upload = new FileOutputStream(file(path));
				return new Reply(UPLOAD_START_REPLY).bytes();
			});
			break;
		}
		case UPLOAD_DATA_REQUEST:
		{
			boolean compressed = in.readUnsignedByte() != 0;
			byte[] data = new byte[in.readInt()];
			in.readInt(); // original size
			in.readFully(data);
			answer(() -> {
				if (upload == null || compressed)
					throw new IOException(upload == null ? "no upload started" : "compressed data is not supported");
				upload.write(data);
				return new Reply(UPLOAD_DATA_REPLY).bytes();
			});
			break;
		}
		case UPLOAD_END_REQUEST:
			in.readUnsignedShort(); // flags
			in.readLong(); // modification time, not applied
			answer(() -> {
				if (upload == null)
					throw new IOException("no upload started");
				close();
				return new Reply(UPLOAD_END_REPLY).bytes();
			});
			break;
		case DOWNLOAD_START_REQUEST:
		{
			String path = readString();
			long offset = in.readLong();
			answer(() -> {
				close();
				File f = file(path);
				download = new FileInputStream(f);
				download.skipNBytes(offset);
				downloadTime = f.lastModified();
				return new Reply(DOWNLOAD_START_REPLY).bytes();
			});
			break;
		}
		case DOWNLOAD_DATA_REQUEST:
		{
			in.readUnsignedByte(); // compression wanted
			int size = Math.max(1, Math.min(in.readInt(), 1 << 20));
			answer(() -> {
				if (download == null)
					throw new IOException("no download started");
				byte[] data = new byte[size];
				int n = download.read(data);
				if (n > 0)
					return block(new Reply(DOWNLOAD_DATA_REPLY), data, n);
				close();
				Reply end = new Reply(DOWNLOAD_END_REPLY);
				end.writeByte(0); // flags
				end.writeLong(downloadTime);
				return end.bytes();
			});
			break;
		}
		case MKDIR_REQUEST:
		{
			String path = readString();
			answer(() -> done(file(path).mkdir(), "cannot create " + path, MKDIR_REPLY));
			break;
		}
		case REMOVE_REQUEST:
		{
			String path = readString();
			answer(() -> done(file(path).delete(), "cannot delete " + path, REMOVE_REPLY));
			break;
		}
		case RENAME_REQUEST:
		{
			String from = readString();
			String to = readString();
			answer(() -> done(!file(to).exists() && file(from).renameTo(file(to)), "cannot rename " + from, RENAME_REPLY));
			break;
		}
		case DIRSIZE_REQUEST:
		{
			String path = readString();
			answer(() -> {
				File f = file(path);
				if (!f.exists())
					throw new FileNotFoundException(path);
				Reply reply = new Reply(DIRSIZE_REPLY);
				reply.writeLong(size(f));
				return reply.bytes();
			});
			break;
		}
		default:
			throw new IOException(String.format("unknown file transfer message 0x%X", code));
		}
	}

	/** Closes an open upload or download. */
	void close()
	{
		StandInServer.closeQuietly(upload);
		StandInServer.closeQuietly(download);
		upload = null;
		download = null;
	}

	private void answer(Action action) throws IOException
	{
		byte[] reply;
		try
		{
			reply = action.run();
		}
		catch (IOException | RuntimeException e)
		{
			StandInServer.log("file transfer: " + e);
			Reply failed = new Reply(LAST_REQUEST_FAILED_REPLY);
			byte[] message = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
			failed.writeInt(message.length);
			failed.write(message);
			reply = failed.bytes();
		}
		out.write(reply);
	}

	private static byte[] done(boolean ok, String failure, int code) throws IOException
	{
		if (!ok)
			throw new IOException(failure);
		return new Reply(code).bytes();
	}

	/** A data block: not compressed, compressed size, original size, the bytes. */
	private static byte[] block(Reply reply, byte[] data, int length) throws IOException
	{
		reply.writeByte(0);
		reply.writeInt(length);
		reply.writeInt(length);
		reply.write(data, 0, length);
		return reply.bytes();
	}

	/** Entry count, then per entry: size, modification time, attributes (1: folder), name length, name. */
	private byte[] list(String path) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		if (path.equals("/"))
		{
			data.writeInt(1);
			entry(data, 0, 0, true, DRIVE);
		}
		else
		{
			File[] entries = file(path).listFiles();
			if (entries == null)
				throw new FileNotFoundException("not a folder: " + path);
			Arrays.sort(entries);
			data.writeInt(entries.length);
			for (File f : entries)
				entry(data, f.isDirectory() ? 0 : f.length(), f.lastModified(), f.isDirectory(), f.getName());
		}
		return bytes.toByteArray();
	}

	private static void entry(DataOutputStream data, long size, long time, boolean folder, String name) throws IOException
	{
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		data.writeLong(size);
		data.writeLong(time);
		data.writeShort(folder ? 1 : 0);
		data.writeInt(n.length);
		data.write(n);
	}

	private static long size(File f)
	{
		long total = f.isDirectory() ? 0 : f.length();
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				total += size(c);
		return total;
	}

	private String readString() throws IOException
	{
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/** Maps "C:\a\b" (or "C:/a/b") into the root folder; no "." or ".." steps. */
	private File file(String path) throws IOException
	{
		if (root == null)
			throw new FileNotFoundException("no folder is served");
		if (!path.regionMatches(true, 0, DRIVE, 0, DRIVE.length()))
			throw new FileNotFoundException("no such drive: " + path);
		File f = root;
		for (String part : path.substring(DRIVE.length()).split("[\\\\/]+"))
		{
			if (part.equals(".") || part.equals(".."))
				throw new FileNotFoundException("bad path: " + path);
			if (!part.isEmpty())
				f = new File(f, part);
		}
		return f;
	}
}
