// Stand-in for what only Windows VNC servers offer: UltraVNC MS-Logon II (security type 113),
// TightVNC 2 file transfer (the 0xFC0001xx messages) and the UltraVNC repeater ("RFB 000.000").
// For the tests and manual tries on this machine; it listens on 127.0.0.1 only.
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Either an RFB 3.8 server showing a plain 320x240 desktop (four vertical bars: red, green, blue,
 * white), or a repeater that relays to the "host:port" the viewer asks for. One daemon thread per
 * connection.
 */
public class StandInServer
{
	static final String USAGE = "usage:\n"
		+ "  java -cp target/classes standin.StandInServer [--port 5999] [--user U] [--password P] [--root DIR]\n"
		+ "      with --user: MS-Logon II (security type 113) checking U and P;\n"
		+ "      without:     the Tight security type (16) without authentication, TightVNC 2 file\n"
		+ "                   transfer on DIR (seen by the viewer as drive C:)\n"
		+ "  java -cp target/classes standin.StandInServer --repeater [--port 5998]\n"
		+ "      repeater: answers \"RFB 000.000\", reads the 250-byte \"host:port\" block, relays to it\n"
		+ "  port 0 picks a free port; the bound port is printed.";

	final String user;
	final String password;
	final File root;
	private final boolean repeater;
	private final int port;
	private ServerSocket listener;
	private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());

	/**
	 * An RFB 3.8 server. With a non-empty user it offers MS-Logon II only and checks user and
	 * password; otherwise it offers the Tight security type without authentication, and serves root
	 * (may be null) by file transfer.
	 */
	public StandInServer(int port, String user, String password, File root)
	{
		this.port = port;
		this.user = user == null ? "" : user;
		this.password = password == null ? "" : password;
		this.root = root;
		this.repeater = false;
	}

	/** A repeater. */
	public StandInServer(int port)
	{
		this.port = port;
		this.user = "";
		this.password = "";
		this.root = null;
		this.repeater = true;
	}

	/** Starts listening on 127.0.0.1 and returns the bound port. */
	public synchronized int start() throws IOException
	{
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final ServerSocket l = listener;
		daemon(() -> {
			while (!l.isClosed())
			{
				try
				{
					Socket s = l.accept();
					sockets.add(s);
					daemon(() -> serve(s));
				}
				catch (IOException e)
				{
					// closed by stop()
				}
			}
		});
		return listener.getLocalPort();
	}

	/** Closes the listener and every open connection. */
	public synchronized void stop()
	{
		closeQuietly(listener);
		synchronized (sockets)
		{
			for (Socket s : sockets)
				closeQuietly(s);
			sockets.clear();
		}
	}

	private void serve(Socket s)
	{
		try
		{
			s.setTcpNoDelay(true);
			if (repeater)
				relay(s);
			else
				new RfbSession(this, s).run();
		}
		catch (Exception e)
		{
			log("connection ended: " + e);
		}
		finally
		{
			closeQuietly(s);
			sockets.remove(s);
		}
	}

	/** The repeater: sends version 0.0, reads the target from a 250-byte block, then relays both ways. */
	private void relay(Socket client) throws IOException
	{
		client.getOutputStream().write("RFB 000.000\n".getBytes(StandardCharsets.US_ASCII));
		byte[] block = new byte[250];
		new DataInputStream(client.getInputStream()).readFully(block);
		String target = new String(block, StandardCharsets.ISO_8859_1);
		if (target.indexOf(0) >= 0)
			target = target.substring(0, target.indexOf(0));
		// Only "host:port" is understood; an "ID:" block, which the UltraVNC repeater uses to pair
		// a viewer with a server, is not.
		int colon = target.lastIndexOf(':');
		InetAddress address = InetAddress.getByName(target.substring(0, colon).trim());
		if (!address.isLoopbackAddress())
			throw new IOException("only 127.0.0.1 is relayed to, not " + target);
		log("repeater relays to " + target);
		Socket server = new Socket(address, Integer.parseInt(target.substring(colon + 1).trim()));
		sockets.add(server);
		server.setTcpNoDelay(true);
		daemon(() -> copy(server, client));
		copy(client, server);
	}

	private void copy(Socket from, Socket to)
	{
		byte[] buffer = new byte[16384];
		try
		{
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		}
		catch (IOException e)
		{
			// one side closed
		}
		finally
		{
			closeQuietly(from);
			closeQuietly(to);
			sockets.remove(from);
			sockets.remove(to);
		}
	}

	private static void daemon(Runnable r)
	{
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		t.start();
	}

	static void closeQuietly(AutoCloseable c)
	{
		try
		{
			if (c != null)
				c.close();
		}
		catch (Exception e)
		{
			// already closed
		}
	}

	static void log(String message)
	{
		System.err.println("standin: " + message);
	}

	public static void main(String[] args) throws Exception
	{
		int port = -1;
		String user = "", password = "";
		File root = null;
		boolean repeater = false;
		try
		{
			for (int i = 0; i < args.length; i++)
			{
				switch (args[i])
				{
				case "--port": port = Integer.parseInt(args[++i]); break;
				case "--user": user = args[++i]; break;
				case "--password": password = args[++i]; break;
				case "--root": root = new File(args[++i]); break;
				case "--repeater": repeater = true; break;
				default: throw new IllegalArgumentException(args[i]);
				}
			}
		}
		catch (RuntimeException e)
		{
			System.err.println(USAGE);
			System.exit(2);
		}
		if (port < 0)
			port = repeater ? 5998 : 5999;
		StandInServer server = repeater ? new StandInServer(port) : new StandInServer(port, user, password, root);
		System.out.println((repeater ? "repeater" : user.isEmpty() ? "Tight security server" : "MS-Logon II server")
			+ " listening on 127.0.0.1:" + server.start());
		Thread.currentThread().join();
	}
}
