// Stand-in for what only Windows VNC servers offer: one RFB 3.8 connection of StandInServer, with
// UltraVNC MS-Logon II or the Tight security type (announcing TightVNC 2 file transfer).
// For the tests and manual tries on this machine.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handshake, security, init, then the client's messages: framebuffer update requests get Raw
 * rectangles in the client's pixel format, 0xFC messages go to TightFileTransfer, the rest is read
 * and ignored. Numbers on the wire are big-endian.
 */
final class RfbSession
{
	static final int WIDTH = 320, HEIGHT = 240;
	private static final int[] BARS = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF };
	private static final int SECURITY_TIGHT = 16, SECURITY_MSLOGON2 = 113;

	private final StandInServer server;
	private final DataInputStream in;
	private final DataOutputStream out;
	private final SecureRandom random = new SecureRandom();
	// the client's pixel format; the server's own (32 bits, depth 24, little-endian) until SetPixelFormat
	private int bitsPerPixel = 32, bigEndian = 0;
	private int redMax = 255, greenMax = 255, blueMax = 255, redShift = 16, greenShift = 8, blueShift = 0;

	RfbSession(StandInServer server, Socket socket) throws IOException
	{
		this.server = server;
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	void run() throws Exception
	{
		out.writeBytes("RFB 003.008\n");
		out.flush();
		// The version read back is not acted on: a client answering 3.3 or 3.7 still gets the 3.8
		// exchange, whereas an RFB server follows the client's lower version.
		in.readFully(new byte[12]); // the client's version, e.g. "RFB 003.008\n"

		boolean tight = server.user.isEmpty();
		int offered = tight ? SECURITY_TIGHT : SECURITY_MSLOGON2;
		out.writeByte(1);
		out.writeByte(offered);
		out.flush();
		int chosen = in.readUnsignedByte();
		String refusal = chosen != offered ? "security type " + chosen + " was not offered"
			: tight ? tightSecurity() : msLogon();
		out.writeInt(refusal == null ? 0 : 1); // SecurityResult
		if (refusal != null)
		{
			byte[] reason = refusal.getBytes(StandardCharsets.UTF_8);
			out.writeInt(reason.length);
			out.write(reason);
		}
		out.flush();
		if (refusal != null)
		{
			StandInServer.log("refused: " + refusal);
			return;
		}

		in.readUnsignedByte(); // ClientInit: shared flag
		out.writeShort(WIDTH);
		out.writeShort(HEIGHT);
		out.write(new byte[] { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
		byte[] name = "stand-in".getBytes(StandardCharsets.US_ASCII);
		out.writeInt(name.length);
		out.write(name);
		TightFileTransfer files = null;
		if (tight)
		{
			files = new TightFileTransfer(server.root, in, out);
			interactionCapabilities();
		}
		out.flush();

		try
		{
			messages(files);
		}
		finally
		{
			if (files != null)
				files.close();
		}
	}

	/** Tight security type: no tunnels and no authentication. */
	private String tightSecurity() throws Exception
	{
		out.writeInt(0); // tunnel count
		out.writeInt(0); // authentication count: none
		return null;
	}

	/**
	 * MS-Logon II: generator, modulus and the server's public key (8 bytes each), the client's
	 * public key back, then the user (256 bytes) and the password (64 bytes) in DES CBC under the
	 * shared key, the key's bytes bit-reversed and the key itself as initial vector.
	 */
	private String msLogon() throws Exception
	{
		BigInteger mod = BigInteger.probablePrime(31, random);
		BigInteger gen = new BigInteger(30, random).add(BigInteger.TWO);
		BigInteger secret = new BigInteger(30, random).add(BigInteger.TWO);
		out.writeLong(gen.longValue());
		out.writeLong(mod.longValue());
		out.writeLong(gen.modPow(secret, mod).longValue());
		out.flush();

		BigInteger clientKey = BigInteger.valueOf(in.readLong());
		byte[] user = new byte[256];
		byte[] password = new byte[64];
		in.readFully(user);
		in.readFully(password);
		byte[] key = ByteBuffer.allocate(8).putLong(clientKey.modPow(secret, mod).longValue()).array();
		String u = cString(decrypt(key, user));
		String p = cString(decrypt(key, password));
		StandInServer.log("MS-Logon II user '" + u + "'");
		return u.equals(server.user) && p.equals(server.password) ? null : "wrong user or password";
	}

	/** DES CBC with the key bit-reversed and the key itself as the initial vector, as the viewer encrypts. */
	private static byte[] decrypt(byte[] key, byte[] data) throws Exception
	{
		byte[] reversed = new byte[8];
		for (int i = 0; i < 8; i++)
			reversed[i] = (byte) (Integer.reverse(key[i] & 0xFF) >>> 24);
		Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(reversed, "DES"), new IvParameterSpec(key, 0, 8));
		return cipher.doFinal(data);
	}

	private static String cString(byte[] b)
	{
		int n = 0;
		while (n < b.length && b[n] != 0)
			n++;
		return new String(b, 0, n, StandardCharsets.UTF_8);
	}

	/** After ServerInit with the Tight security type: the file-transfer messages and Raw, vendor TGHT. */
	private void interactionCapabilities() throws IOException
	{
		out.writeShort(TightFileTransfer.REPLIES.length);
		out.writeShort(TightFileTransfer.REQUESTS.length);
		out.writeShort(1); // encodings
		out.writeShort(0); // padding
		for (int code : TightFileTransfer.REPLIES)
			capability(code, "TGHT", String.format("FTMSG%03X", code & 0xFFF));
		for (int code : TightFileTransfer.REQUESTS)
			capability(code, "TGHT", String.format("FTMSG%03X", code & 0xFFF));
		capability(0, "STDV", "RAW_____");
	}

	private void capability(int code, String vendor, String name) throws IOException
	{
		out.writeInt(code);
		out.writeBytes(vendor);
		out.writeBytes(name);
	}

	private void messages(TightFileTransfer files) throws Exception
	{
		while (true)
		{
			int type = in.readUnsignedByte();
			switch (type)
			{
			case 0: // SetPixelFormat
				in.skipNBytes(3);
				bitsPerPixel = in.readUnsignedByte();
				in.readUnsignedByte(); // depth
				bigEndian = in.readUnsignedByte();
				// A client asking for colour-map pixels still gets true-colour values here; an RFB
				// server would send SetColourMapEntries instead.
				in.readUnsignedByte(); // true colour (assumed)
				redMax = in.readUnsignedShort();
				greenMax = in.readUnsignedShort();
				blueMax = in.readUnsignedShort();
				redShift = in.readUnsignedByte();
				greenShift = in.readUnsignedByte();
				blueShift = in.readUnsignedByte();
				in.skipNBytes(3);
				break;
			case 2: // SetEncodings
				in.skipNBytes(1);
				in.skipNBytes(4L * in.readUnsignedShort());
				break;
			case 3: // FramebufferUpdateRequest: the desktop never changes, incremental ones wait forever
				boolean incremental = in.readUnsignedByte() != 0;
				int x = in.readUnsignedShort(), y = in.readUnsignedShort();
				int w = in.readUnsignedShort(), h = in.readUnsignedShort();
				if (!incremental)
					sendRaw(x, y, Math.min(w, WIDTH - x), Math.min(h, HEIGHT - y));
				break;
			case 4: // KeyEvent
				in.skipNBytes(7);
				break;
			case 5: // PointerEvent
				in.skipNBytes(5);
				break;
			case 6: // ClientCutText
				in.skipNBytes(3);
				in.skipNBytes(in.readInt() & 0xFFFFFFFFL);
				break;
			case 0xFC: // TightVNC 2 file transfer: 0xFC followed by the rest of a 4-byte code
				int code = 0xFC000000 | in.readUnsignedByte() << 16 | in.readUnsignedShort();
				if (files == null)
					throw new IOException(String.format("message 0x%X without the Tight security type", code));
				files.handle(code);
				break;
			default:
				throw new IOException("unknown message type " + type);
			}
			out.flush();
		}
	}

	/** One FramebufferUpdate with one Raw rectangle; nothing when the area is empty. */
	private void sendRaw(int x, int y, int w, int h) throws IOException
	{
		if (w <= 0 || h <= 0)
			return;
		int bytes = bitsPerPixel / 8;
		byte[] row = new byte[w * bytes];
		for (int i = 0; i < w; i++)
		{
			int rgb = BARS[(x + i) * BARS.length / WIDTH];
			int pixel = ((rgb >> 16 & 0xFF) * redMax / 255) << redShift
				| ((rgb >> 8 & 0xFF) * greenMax / 255) << greenShift
				| ((rgb & 0xFF) * blueMax / 255) << blueShift;
			for (int b = 0; b < bytes; b++)
				row[i * bytes + b] = (byte) (pixel >>> 8 * (bigEndian != 0 ? bytes - 1 - b : b));
		}
		out.writeByte(0); // FramebufferUpdate
		out.writeByte(0);
		out.writeShort(1);
		out.writeShort(x);
		out.writeShort(y);
		out.writeShort(w);
		out.writeShort(h);
		out.writeInt(0); // Raw
		for (int j = 0; j < h; j++)
			out.write(row);
	}
}
