package torrerix.rdc;

import java.io.Closeable;
import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts real VNC servers from Debian on 127.0.0.1 (see the README's setup), each with the
 * password given, and stops them on close. Display n listens on port 5900 + n.
 */
class VncServers implements Closeable
{
	final int display;
	final int port;
	private final List<Process> processes = new ArrayList<Process>();

	private VncServers(int display)
	{
		this.display = display;
		// 5900 + display is the usual VNC port: display 23 listens on 5923.
		this.port = 5900 + display;
	}

	/** Xtigervnc: RFB 3.8 with VNC password, 24 bits. */
	static VncServers tigervnc(int display, String password) throws Exception
	{
		VncServers s = new VncServers(display);
		s.run("Xtigervnc", ":" + display, "-geometry", "320x240", "-depth", "24", "-rfbport", "" + s.port,
				"-localhost=1", "-SecurityTypes", "VncAuth", "-PasswordFile", passwordFile(password));
		return s.ready();
	}

	/** Xtightvnc: RFB 3.8 offering the Tight security type, 16 bits. */
	static VncServers tightvnc(int display, String password) throws Exception
	{
		VncServers s = new VncServers(display);
		s.run("Xtightvnc", ":" + display, "-geometry", "320x240", "-depth", "16", "-rfbauth", passwordFile(password),
				"-rfbport", "" + s.port, "-localhost");
		return s.ready();
	}

	/** x11vnc on Xvfb as RFB 3.6 with UltraVNC file transfer: the client takes it for UltraVNC. */
	static VncServers x11vnc(int display, String password) throws Exception
	{
		VncServers s = new VncServers(display);
		s.run("Xvfb", ":" + display, "-screen", "0", "320x240x24");
		// x11vnc needs Xvfb's display to be up before it starts.
		s.waitForDisplay();
		s.run("x11vnc", "-display", ":" + display, "-rfbport", "" + s.port, "-localhost", "-rfbauth",
				passwordFile(password), "-forever", "-shared", "-ultrafilexfer", "-rfbversion", "3.6");
		return s.ready();
	}

	/** Runs an X client (xdotool, xsetroot, ...) on this display and returns its output. */
	String x(String... command) throws Exception
	{
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("DISPLAY", ":" + display);
		Process p = builder.start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	private static String passwordFile(String password) throws Exception
	{
		// Only the unique name is kept; x11vnc -storepasswd writes the file, which each server is
		// then given.
		File file = File.createTempFile("vncpass", "");
		file.delete();
		Process p = new ProcessBuilder("x11vnc", "-storepasswd", password, file.getPath()).redirectErrorStream(true).start();
		// The output is read to the end so that x11vnc cannot stall on a full pipe before waitFor.
		p.getInputStream().readAllBytes();
		p.waitFor();
		file.deleteOnExit();
		return file.getPath();
	}

	private void run(String... command) throws Exception
	{
		// Stale socket and lock files from an earlier run that was killed would make the X server
		// refuse this display.
		new File("/tmp/.X11-unix/X" + display).delete();
		new File("/tmp/.X" + display + "-lock").delete();
		// Each process logs to target/<command>-<display>.log; ViewerTest reads Xtigervnc-23.log.
		processes.add(new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("target/" + command[0] + "-" + display + ".log")).start());
	}

	private void waitForDisplay() throws Exception
	{
		// Waits up to 100 x 50 ms = 5 s, then gives up silently, and ready() reports the failure.
		for (int i = 0; i < 100 && !new File("/tmp/.X11-unix/X" + display).exists(); i++)
			Thread.sleep(50);
	}

	private VncServers ready() throws Exception
	{
		// Waits up to 200 x 50 ms = 10 s; an accepted connection means the server is listening,
		// and the probe is closed at once.
		for (int i = 0; i < 200; i++)
		{
			try (Socket probe = new Socket("127.0.0.1", port))
			{
				return this;
			}
			catch (Exception e)
			{
				Thread.sleep(50);
			}
		}
		close();
		throw new AssertionError("VNC server on display " + display + " did not start: " + Arrays.toString(processes.toArray()));
	}

	@Override
	public void close()
	{
		// Stops in reverse order of start, so x11vnc stops before the Xvfb it runs on.
		for (int i = processes.size() - 1; i >= 0; i--)
		{
			processes.get(i).destroy();
			try
			{
				// x11vnc now and then hangs in its exit on SIGTERM: kill it then
				if (!processes.get(i).waitFor(5, TimeUnit.SECONDS))
					processes.get(i).destroyForcibly().waitFor();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}
}
