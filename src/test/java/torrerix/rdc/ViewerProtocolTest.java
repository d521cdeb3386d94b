/*
 * Drives the viewer against FakeRfb, a scripted server that records what the client sends as short
 * text lines and sends back messages and screen updates built here. The input tests turn taps,
 * keys, volume keys and paste into the pointer, key and cut-text lines FakeRfb reports. The
 * drawing tests send rectangles in raw, CopyRect, RRE, Hextile, ZRLE and Tight and check pixels in
 * the viewer's image. Other tests cover the first full update request, unknown or undecodable
 * messages ending the session, and cursor and desktop-size updates. deflate builds the compressed
 * payloads, sharing one stream across ZRLE rectangles and starting a new one for each Tight call.
 */
package torrerix.rdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torrerix.rdc.FakeRfb.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.Deflater;

/**
 * The viewer against a scripted server (FakeRfb): what taps, keys and paste send, and how each
 * encoding draws.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerProtocolTest
{
	private static RemoteDesktopViewer open(FakeRfb server)
	{
		// Each session gets its own panel and a single site pointed at the fake server's port.
		MainPanel panel = Sites.start();
		Sites.add(panel, "fake", "127.0.0.1", server.port, "");
		return Sites.connect(panel, 0);
	}

	private static void touch(RemoteDesktopViewer viewer, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both set to now; the gaps between touches come from the
		// real sleeps in tick.
		viewer.findViewById(R.id.viewerhorizontalscroll).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Lets ms pass, then runs one tick of the viewer's timers. */
	private static void tick(long ms) throws InterruptedException
	{
		Thread.sleep(ms);
		// The sleep lets real time pass, while idleFor advances the looper's clock by one primary
		// timer period so the timer posted there runs once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.VIEWER_PRIMARYTIMERMS));
	}

	private static void key(RemoteDesktopViewer viewer, int code)
	{
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void tapsClickDoubleTapsDoubleClickAndALongPressDrags() throws Exception
	{
		try (FakeRfb server = new FakeRfb(64, 48))
		{
			RemoteDesktopViewer viewer = open(server);
			touch(viewer, MotionEvent.ACTION_DOWN, 10, 20);
			touch(viewer, MotionEvent.ACTION_UP, 10, 20);
			// Lets the timers run 450 ms past the tap before its down and up lines, button mask 1
			// then 0, are taken.
			tick(450);
			assertEquals(Arrays.asList("pointer 1 10,20", "pointer 0 10,20"), server.take(2));
			// Two quick taps with no tick between them give two full clicks at the same point.
			for (int i = 0; i < 2; i++)
			{
				touch(viewer, MotionEvent.ACTION_DOWN, 30, 5);
				touch(viewer, MotionEvent.ACTION_UP, 30, 5);
			}
			assertEquals(Arrays.asList("pointer 1 30,5", "pointer 0 30,5", "pointer 1 30,5", "pointer 0 30,5"), server.take(4));
			touch(viewer, MotionEvent.ACTION_DOWN, 5, 6);
			// Holding for over a second before moving makes a drag: button 1 goes down at 5,6,
			// follows the move to 40,30 and is released there.
			tick(1050);
			touch(viewer, MotionEvent.ACTION_MOVE, 40, 30);
			tick(0);
			touch(viewer, MotionEvent.ACTION_UP, 40, 30);
			assertEquals(Arrays.asList("pointer 1 5,6", "pointer 1 40,30", "pointer 0 40,30"), server.take(3));
		}
	}

	@Test
	public void keysFunctionKeysWithALatchedModifierAndVolumeKeysReachTheServer() throws Exception
	{
		try (FakeRfb server = new FakeRfb(64, 48))
		{
			RemoteDesktopViewer viewer = open(server);
			key(viewer, KeyEvent.KEYCODE_A);
			key(viewer, KeyEvent.KEYCODE_ENTER);
			key(viewer, KeyEvent.KEYCODE_VOLUME_UP);
			key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
			// Key a is keysym 61 and Enter is ff0d; volume up and down send pointer masks 8 and
			// 16, the RFB wheel buttons, each followed by a release at 0,0.
			assertEquals(Arrays.asList("key down 61", "key up 61", "key down ff0d", "key up ff0d",
					"pointer 8 0,0", "pointer 0 0,0", "pointer 16 0,0", "pointer 0 0,0"), server.take(8));
			// A multi-character event: é goes out as its Latin-1 keysym e9, and €, being outside
			// Latin-1, goes out as 0x1000000 plus its code point 20ac.
			viewer.dispatchKeyEvent(new KeyEvent(0, "\u00e9\u20ac", 0, 0));
			assertEquals(Arrays.asList("key down e9", "key up e9", "key down 10020ac", "key up 10020ac"), server.take(4));

			viewer.onOptionsItemSelected(new RoboMenuItem(R.id.viewerfunctionkeys));
			assertEquals(View.VISIBLE, viewer.findViewById(R.id.viewerfxpanel).getVisibility());
			// A long click latches Ctrl (ffe3), which stays down around F5 (ffc2) until the next
			// click on Ctrl releases it.
			viewer.findViewById(R.id.ButtonFXCtrll).performLongClick();
			viewer.findViewById(R.id.ButtonFXF5).performClick();
			viewer.findViewById(R.id.ButtonFXCtrll).performClick();
			assertEquals(Arrays.asList("key down ffe3", "key down ffc2", "key up ffc2", "key up ffe3"), server.take(4));
		}
	}

	@Test
	public void theSessionStartsWithAFullUpdateRequest() throws Exception
	{
		try (FakeRfb first = new FakeRfb(64, 48); FakeRfb server = new FakeRfb(64, 48, true))
		{
			// a second session of the viewer, whose resume does not ask for the whole screen; for
			// TightVNC the connection loads a cursor after the reader thread started
			RemoteDesktopVNC remote = new RemoteDesktopVNC(open(first), new Handler(), "127.0.0.1", server.port, "", 0, "", "", "", false, 9);
			// The session is made directly against the second server, with the first viewer as its
			// activity; Connect must succeed before the wait for the request starts.
			assertTrue(remote.Connect());
			run(() -> server.fullUpdateRequested, 5000);
			// Destroy ends this session before the try closes both servers.
			remote.Destroy();
		}
	}

	@Test
	public void serverTextLandsInTheClipboardAndPasteSendsIt() throws Exception
	{
		try (FakeRfb server = new FakeRfb(64, 48))
		{
			RemoteDesktopViewer viewer = open(server);
			ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
			// A server cut-text message: type 3, three padding bytes, a four-byte length of 11,
			// then the eleven characters.
			server.send(bytes(3, 0, 0, 0, 0, 0, 0, 11, 'f', 'r', 'o', 'm', ' ', 's', 'e', 'r', 'v', 'e', 'r'));
			run(() -> clipboard.getText() != null && clipboard.getText().toString().equals("from server"), 5000);

			clipboard.setText("to the server");
			viewer.onOptionsItemSelected(new RoboMenuItem(R.id.viewerpaste));
			// Paste sends the clipboard's text to the server as a client cut-text message.
			assertEquals(Arrays.asList("cut to the server"), server.take(1));
		}
	}

	@Test
	public void tightSecurityWithATunnelListConnects() throws Exception
	{
		try (FakeRfb server = new FakeRfb(64, 48, true))
		{
			RemoteDesktopViewer viewer = open(server);
			// Once the session is up, a 1x1 raw red pixel at the origin shows that it can draw.
			server.update(rect(0, 0, 1, 1, 0, px(PR)));
			expect(viewer, 0, 0, RED);
		}
	}

	@Test
	public void anUnknownServerMessageEndsTheSessionWithItsReason() throws Exception
	{
		try (FakeRfb server = new FakeRfb(64, 48))
		{
			RemoteDesktopViewer viewer = open(server);
			// 99 is not a server message type; the notice gives the host and, after a line break,
			// the type number.
			server.send(bytes(99));
			String notice = viewer.getString(R.string.disconnectedfrom) + " 127.0.0.1:\n"
					+ String.format(viewer.getString(R.string.unknownservermessage), 99);
			run(() -> notice.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000);
		}
	}

	@Test
	public void aTightRectangleThatFailsToInflateEndsTheSession() throws Exception
	{
		try (FakeRfb server = new FakeRfb(64, 48))
		{
			RemoteDesktopViewer viewer = open(server);
			// A Tight rectangle of 8x8 two-byte pixels whose four data bytes do not inflate, so
			// decoding fails and the session ends with a bare notice.
			server.update(rect(0, 0, 8, 8, 7, bytes(0x00, 4, 1, 2, 3, 4)));
			String notice = viewer.getString(R.string.disconnectedfrom) + " 127.0.0.1";
			run(() -> notice.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000);
		}
	}

	@Test
	public void rawCopyRectRreAndHextileDraw() throws Exception
	{
		try (FakeRfb server = new FakeRfb(64, 48))
		{
			RemoteDesktopViewer viewer = open(server);
			// The last Hextile tile is the 4-pixel-wide remainder of the 36-wide rectangle, sent
			// raw: 4x16 pixels of two bytes each, all yellow.
			byte[] yellowTile = new byte[4 * 16 * 2];
			for (int i = 0; i < yellowTile.length; i += 2)
				System.arraycopy(px(PY), 0, yellowTile, i, 2);
			// Raw 2x2 red, green, blue, white; CopyRect from 0,0 to 10,0; RRE with a blue
			// background and one red 4x3 subrect at 2,2; Hextile flags 14 mean background,
			// foreground and subrects, and 24 mean coloured subrects with the background kept.
			server.update(
					rect(0, 0, 2, 2, 0, px(PR, PG, PB, PW)),
					rect(10, 0, 2, 2, 1, bytes(0, 0, 0, 0)),
					rect(0, 10, 16, 8, 2, bytes(0, 0, 0, 1), px(PB, PR), bytes(0, 2, 0, 2, 0, 4, 0, 3)),
					// Hextile: background + foreground + a subrect; a coloured subrect on the same background; raw
					rect(20, 10, 36, 16, 5, bytes(14), px(PG, PR), bytes(1, 0x11, 0x11), bytes(24, 1), px(PB), bytes(0, 0),
							bytes(1), yellowTile));
			// The RRE subrect covers x 2 to 5 and y 12 to 14, so 5,14 is red while 6,12 and 2,15
			// are blue; the second Hextile tile keeps green around its blue 1x1 at 36,10.
			expect(viewer, 0, 0, RED, 1, 0, GREEN, 0, 1, BLUE, 1, 1, WHITE,
					10, 0, RED, 11, 0, GREEN, 10, 1, BLUE, 11, 1, WHITE,
					0, 10, BLUE, 2, 12, RED, 5, 14, RED, 6, 12, BLUE, 2, 15, BLUE,
					20, 10, GREEN, 21, 11, RED, 22, 12, RED, 23, 13, GREEN, 36, 10, BLUE, 37, 10, GREEN,
					52, 10, YELLOW, 55, 25, YELLOW);
		}
	}

	private static byte[] deflate(Deflater deflater, byte[]... parts)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] part : parts)
			data.write(part, 0, part.length);
		deflater.setInput(data.toByteArray());
		byte[] out = new byte[4096];
		// SYNC_FLUSH ends each call on a byte boundary without closing the stream, so the client
		// can inflate everything sent so far and a shared Deflater can carry later rectangles; one
		// call's output must fit in 4096 bytes.
		return Arrays.copyOf(out, deflater.deflate(out, 0, out.length, Deflater.SYNC_FLUSH));
	}

	/** ZRLE: the length (big-endian) and the zlib data of the tiles, on the connection's one stream. */
	private static byte[] zrle(Deflater deflater, byte[]... tiles)
	{
		byte[] data = deflate(deflater, tiles);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The top two length bytes are written as zero, which holds while the compressed data is
		// under 65536 bytes.
		out.write(bytes(0, 0, data.length >> 8, data.length), 0, 4);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	@Test
	public void zrleTilesDraw() throws Exception
	{
		try (FakeRfb server = new FakeRfb(64, 48))
		{
			RemoteDesktopViewer viewer = open(server);
			// One Deflater for every ZRLE rectangle, since ZRLE keeps one zlib stream per
			// connection.
			Deflater deflater = new Deflater();
			// Subencodings used: 1 solid, 0 raw (four pixels plus zero bytes make sixteen, the
			// zeros drawing black), 3 packed palette, 128 plain RLE, 130 palette RLE; a run byte n
			// means n+1 pixels.
			server.update(
					rect(0, 0, 4, 4, 16, zrle(deflater, bytes(1), px(PR))),
					rect(4, 0, 4, 4, 16, zrle(deflater, bytes(0), px(PR, PG, PB, PW), new byte[24])),
					// packed palette of 3 colours, 2 bits a pixel, rows padded to a byte
					rect(8, 0, 4, 4, 16, zrle(deflater, bytes(3), px(PR, PG, PB), bytes(0x18, 0x55, 0xAA, 0))),
					rect(12, 0, 4, 4, 16, zrle(deflater, bytes(128), px(PR), bytes(4), px(PY), bytes(10))),
					rect(16, 0, 4, 4, 16, zrle(deflater, bytes(130), px(PM, PC), bytes(128, 5, 1, 128, 8))));
			// 0x18 is 00 01 10 00, so the first row reads red, green, blue, red; 0x55 and 0xAA
			// make rows of green and blue. The RLE tile gives 5 red then 11 yellow, so 12,1 is red
			// and 13,1 yellow.
			expect(viewer, 0, 0, RED, 3, 3, RED,
					4, 0, RED, 5, 0, GREEN, 6, 0, BLUE, 7, 0, WHITE, 4, 1, BLACK,
					8, 0, RED, 9, 0, GREEN, 10, 0, BLUE, 11, 0, RED, 8, 1, GREEN, 8, 2, BLUE, 8, 3, RED,
					12, 0, RED, 12, 1, RED, 13, 1, YELLOW, 15, 3, YELLOW,
					16, 0, MAGENTA, 17, 1, MAGENTA, 18, 1, CYAN, 19, 1, MAGENTA, 19, 3, MAGENTA);
		}
	}

	/** Tight: the compact length (7 bits a byte) and the zlib data, on a stream reset for it. */
	private static byte[] tight(byte[]... parts)
	{
		byte[] data = deflate(new Deflater(), parts);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int n = data.length; ; n >>= 7)
		{
			// Low 7 bits first, high bit set while more follow; for example 300 is written as 0xAC
			// then 0x02.
			out.write(n > 127 ? n & 0x7F | 0x80 : n);
			if (n <= 127)
				break;
		}
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	@Test
	public void tightFillCopyPaletteGradientAndJpegDraw() throws Exception
	{
		try (FakeRfb server = new FakeRfb(64, 48))
		{
			RemoteDesktopViewer viewer = open(server);
			Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			green.eraseColor(GREEN);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			green.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
			// Control bytes: 0x80 fill; 0x01 resets stream 0 with no filter; 0x52, 0x64 and 0x78
			// pick streams 1, 2 and 3 with an explicit filter of palette, palette or gradient;
			// 0x90 is JPEG. Each low bit resets its stream, matching the new Deflater in tight.
			server.update(
					rect(0, 0, 8, 8, 7, bytes(0x80), px(PR)),
					rect(8, 0, 4, 2, 7, bytes(0x01), tight(px(PR, PG, PB, PW, PY, PM, PC, 0))),
					rect(16, 0, 8, 2, 7, bytes(0x52, 1, 1), px(PG, PB), bytes(0xF0, 0x0F)),
					rect(24, 0, 4, 4, 7, bytes(0x64, 1, 2), px(PR, PG, PB), tight(bytes(0, 1, 2, 0, 1, 1, 1, 1, 2, 2, 2, 2, 0, 0, 0, 0))),
					rect(32, 0, 4, 4, 7, bytes(0x78, 2), tight(px(PY), new byte[30])),
					rect(40, 0, 8, 8, 7, bytes(0x90, jpeg.size() & 0x7F | 0x80, jpeg.size() >> 7), jpeg.toByteArray()));
			// In the 2-colour palette of green and blue, 0xF0 makes four blue then four green, and
			// 0x0F the reverse on the second row.
			expect(viewer, 0, 0, RED, 7, 7, RED,
					8, 0, RED, 11, 0, WHITE, 8, 1, YELLOW, 11, 1, BLACK,
					16, 0, BLUE, 20, 0, GREEN, 16, 1, GREEN, 23, 1, BLUE,
					24, 0, RED, 25, 0, GREEN, 26, 0, BLUE, 24, 2, BLUE, 27, 3, RED,
					32, 0, YELLOW, 35, 0, YELLOW, 32, 3, YELLOW, 35, 3, YELLOW,
					40, 0, GREEN, 47, 7, GREEN);
		}
	}

	/** The image view as drawn, with the cursor on the desktop. */
	private static Bitmap drawn(RemoteDesktopViewer viewer)
	{
		// null while the viewer has no desktop bitmap yet; otherwise the image view is drawn onto
		// a bitmap of the desktop's size, so the cursor appears on top.
		Bitmap desktop = bitmap(viewer);
		if (desktop == null)
			return null;
		Bitmap drawn = Bitmap.createBitmap(desktop.getWidth(), desktop.getHeight(), Bitmap.Config.ARGB_8888);
		viewer.findViewById(R.id.viewerimage).draw(new Canvas(drawn));
		return drawn;
	}

	@Test
	public void theCursorShapeAndPositionAndTheDesktopSizeDraw() throws Exception
	{
		try (FakeRfb server = new FakeRfb(64, 48))
		{
			RemoteDesktopViewer viewer = open(server);
			// a 4x4 green cursor whose right column is masked out, hot spot 1,1, at 20,10 (green: the
			// host keeps ARGB_8888 bitmaps as BGRA where Android keeps RGBA)
			server.update(
					rect(1, 1, 4, 4, -239, px(PG, PG, PG, 0, PG, PG, PG, 0, PG, PG, PG, 0, PG, PG, PG, 0), bytes(0xE0, 0xE0, 0xE0, 0xE0)),
					rect(20, 10, 0, 0, -232));
			// Hot spot 1,1 at 20,10 puts the cursor's corner at 19,9, so it covers 19 to 22 by 9
			// to 12; mask 0xE0 keeps only the first three columns, leaving 22,9 black.
			expect(() -> drawn(viewer), 19, 9, GREEN, 21, 12, GREEN, 22, 9, BLACK, 18, 9, BLACK, 19, 13, BLACK);

			// The desktop first grows to 80x60, so the raw rectangle at 70,50 falls inside the new
			// size and draws.
			server.update(rect(0, 0, 80, 60, -223), rect(70, 50, 2, 2, 0, px(PG, PG, PG, PG)));
			expect(viewer, 71, 51, GREEN);
			assertEquals(80, bitmap(viewer).getWidth());
			assertEquals(60, bitmap(viewer).getHeight());
		}
	}
}
