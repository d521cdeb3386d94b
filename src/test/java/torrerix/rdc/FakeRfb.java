package torrerix.rdc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Test helper: a scripted RFB 3.8 server without authentication on an ephemeral 127.0.0.1 port.
 * It serves the handshake, then sends what the test gives it, and keeps the client's messages
 * (update requests left out) as text: "key down ffe3", "pointer 1 10,20", "cut text". Its static
 * methods build server messages and wait for what the viewer's image view shows.
 */
class FakeRfb implements Closeable
{
	// colours: RGB565 and ARGB
	static final int PR = 0xF800, PG = 0x07E0, PB = 0x001F, PW = 0xFFFF, PY = 0xFFE0, PM = 0xF81F, PC = 0x07FF;
	/**
	 * ARGB values for expect, matching the RGB565 values above.
	 */
	static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF,
			YELLOW = 0xFFFFFF00, MAGENTA = 0xFFFF00FF, CYAN = 0xFF00FFFF, BLACK = 0xFF000000;

	final int port;
	private final ServerSocket server;
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final CountDownLatch ready = new CountDownLatch(1);
	private volatile Socket socket;
	private DataOutputStream out;
	/** Set once the client asked for a non-incremental update. */
	volatile boolean fullUpdateRequested;

	FakeRfb(int width, int height) throws IOException
	{
		this(width, height, false);
	}

	/**
	 * With tight, the server offers the Tight security type with one tunnel type (none) and no
	 * authentication, and shows itself as TightVNC.
	 */
	FakeRfb(int width, int height, boolean tight) throws IOException
	{
		// Port 0 takes a free port. The backlog of 1 accepts the single client.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		port = server.getLocalPort();
		// A daemon thread, so a server nobody connects to does not keep the JVM alive.
		Thread thread = new Thread(() -> serve(width, height, tight));
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(int width, int height, boolean tight)
	{
		try
		{
			socket = server.accept();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			out.writeBytes("RFB 003.008\n");
			// The client's 12-byte version reply is read and not checked.
			in.readFully(new byte[12]);
			// First the count of security types, then the types.
			out.write(tight ? new byte[] { 2, 1, 16 } : new byte[] { 1, 1 }); // None, or None and Tight
			// The client's chosen type is read and not checked.
			in.readByte();
			if (tight)
			{
				// One tunnel capability: code 0, then a 4-byte vendor and an 8-byte name.
				out.writeInt(1);
				out.writeInt(0);
				out.writeBytes("TGHTNOTUNNEL");
				if (in.readInt() != 0) // the client's choice: no tunnel
					throw new IOException("tunnel");
				out.writeInt(0); // no authentication capabilities
			}
			out.writeInt(0); // security result OK
			// ClientInit's shared flag.
			in.readByte(); // ClientInit
			out.writeShort(width);
			out.writeShort(height);
			// Pixel format: 16 bits per pixel, depth 16, little-endian, true colour, maxima
			// 31/63/31, shifts 11/5/0, then 3 bytes of padding.
			out.write(new byte[] { 16, 16, 0, 1, 0, 31, 0, 63, 0, 31, 11, 5, 0, 0, 0, 0 });
			out.writeInt(4);
			out.writeBytes("fake");
			if (tight) // one server message capability, of TightVNC's
			{
				// Counts of server messages (1), client messages (0) and encodings (0), then 2
				// bytes of padding.
				out.write(new byte[] { 0, 1, 0, 0, 0, 0, 0, 0 });
				out.writeInt(0xFC000101);
				out.writeBytes("TGHTFTC_UPQS");
			}
			// Released only after the whole handshake, so send never writes into it.
			ready.countDown();
			while (true)
			{
				int type = in.readUnsignedByte();
				String message = null;
				switch (type)
				{
					// SetPixelFormat: 3 bytes of padding and a 16-byte format, not recorded.
					case 0: in.readFully(new byte[19]); break;
					// SetEncodings: one padding byte, a count, then 4 bytes per encoding.
					case 2: in.readByte(); in.readFully(new byte[4 * in.readUnsignedShort()]); break;
					// An update request with incremental 0 marks a full update. Its rectangle
					// takes 8 bytes and is not recorded.
					case 3: fullUpdateRequested |= in.readByte() == 0; in.readFully(new byte[8]); break;
					case 4:
						boolean down = in.readByte() != 0;
						// Two bytes of padding come before the keysym.
						in.readShort();
						message = "key " + (down ? "down " : "up ") + Integer.toHexString(in.readInt());
						break;
					case 5:
						message = "pointer " + in.readUnsignedByte() + " " + in.readUnsignedShort() + "," + in.readUnsignedShort();
						break;
					case 6:
						// Three bytes of padding, a length, then Latin-1 text.
						in.readFully(new byte[3]);
						byte[] text = new byte[in.readInt()];
						in.readFully(text);
						message = "cut " + new String(text, "ISO-8859-1");
						break;
					// An unknown type has no known length, so serving ends.
					default: throw new IOException("client message " + type);
				}
				if (message != null)
					received.add(message);
			}
		}
		catch (IOException e)
		{
			// the client or the test closed the connection
		}
	}

	/** Sends a server message once the handshake is done. */
	void send(byte[] message) throws Exception
	{
		if (!ready.await(10, TimeUnit.SECONDS))
			throw new AssertionError("no client");
		// The await also makes out, set by the serving thread, visible here.
		out.write(message);
		out.flush();
	}

	/** A FramebufferUpdate of the given rectangles. */
	void update(byte[]... rects) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// The message type 0 and the padding byte, written as one short.
		data.writeShort(0);
		data.writeShort(rects.length);
		for (byte[] rect : rects)
			data.write(rect);
		send(bytes.toByteArray());
	}

	/** A rectangle header (big-endian) followed by its data. */
	static byte[] rect(int x, int y, int w, int h, int encoding, byte[]... data) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(x);
		out.writeShort(y);
		out.writeShort(w);
		out.writeShort(h);
		out.writeInt(encoding);
		for (byte[] part : data)
			out.write(part);
		return bytes.toByteArray();
	}

	static byte[] bytes(int... values)
	{
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte) values[i];
		return bytes;
	}

	/** RGB565 pixels, as the client asks for them (little-endian). */
	static byte[] px(int... pixels)
	{
		byte[] bytes = new byte[2 * pixels.length];
		for (int i = 0; i < pixels.length; i++)
		{
			// Low byte first: PR 0xF800 becomes 00 F8.
			bytes[2 * i] = (byte) pixels[i];
			bytes[2 * i + 1] = (byte) (pixels[i] >> 8);
		}
		return bytes;
	}

	/**
	 * Waits (without running the viewer) for count messages of the client, other than update
	 * requests, and takes all it has.
	 */
	List<String> take(int count) throws Exception
	{
		// Waits up to 250 x 20 ms, about 5 s. It returns what it has, even fewer than count, and
		// may return more.
		for (int i = 0; i < 250 && received.size() < count; i++)
			Thread.sleep(20);
		List<String> taken = new ArrayList<String>();
		received.drainTo(taken);
		return taken;
	}

	@Override
	public void close() throws IOException
	{
		// Closing both makes the serving thread's read fail, which ends it.
		server.close();
		if (socket != null)
			socket.close();
	}

	/** The bitmap in the viewer's image view, or null. */
	static Bitmap bitmap(RemoteDesktopViewer viewer)
	{
		BitmapDrawable image = (BitmapDrawable) ((ImageView) viewer.findViewById(R.id.viewerimage)).getDrawable();
		return image == null ? null : image.getBitmap();
	}

	/** Waits until each (x, y, ARGB) triple shows in the image view's bitmap, to within 8 a channel. */
	static void expect(RemoteDesktopViewer viewer, int... xyc) throws Exception
	{
		expect(() -> bitmap(viewer), xyc);
	}

	static void expect(Supplier<Bitmap> image, int... xyc) throws Exception
	{
		List<String> wrong = new ArrayList<String>();
		try
		{
			run(() -> {
				// Cleared on each try, so only the last try's mismatches are reported.
				wrong.clear();
				Bitmap bitmap = image.get();
				for (int i = 0; i < xyc.length; i += 3)
				{
					// A missing bitmap, or a point outside it, reads as 0, which matches no opaque
					// colour.
					int p = bitmap == null || xyc[i] >= bitmap.getWidth() || xyc[i + 1] >= bitmap.getHeight()
							? 0 : bitmap.getPixel(xyc[i], xyc[i + 1]);
					// All four channels, alpha included, must be within 8. That covers RGB565
					// rounding, since 31 expands to 0xF8 or 0xFF.
					for (int shift = 0; shift < 32; shift += 8)
						if (Math.abs((p >>> shift & 0xFF) - (xyc[i + 2] >>> shift & 0xFF)) > 8)
						{
							wrong.add(xyc[i] + "," + xyc[i + 1] + ": " + Integer.toHexString(p));
							break;
						}
				}
				return wrong.isEmpty();
			}, 10000);
		}
		catch (AssertionError e)
		{
			// Reports the mismatched pixels instead of the bare timeout.
			throw new AssertionError("pixels " + wrong);
		}
	}

	/** Runs the main looper, its clock and the viewer's timers, until the condition holds. */
	static void run(BooleanSupplier condition, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// idleFor advances the looper's clock by 50 ms and runs what is due, including the
			// viewer's delayed timers. The sleep gives the socket threads real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}
}
