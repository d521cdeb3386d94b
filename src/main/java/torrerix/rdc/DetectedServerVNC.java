/*
 * Holds what was learned about a detected VNC server: a known server type and display name, the
 * RFB protocol version, the server's own version and a file transfer protocol version, each set by
 * a package-level setter. SupportsFileTransfer decides from the type and the server version, and
 * GetName builds the label shown for the server. Version ints are built and split with the
 * LVERSION helpers inherited from DetectedServer.
 */
package torrerix.rdc;

public class DetectedServerVNC extends DetectedServer
{
	public static final int KNOWN_VNCSERVERTYPE_ULTRAVNC=0;
	public static final int KNOWN_VNCSERVERTYPE_TIGHVNC=1;
	public static final int KNOWN_VNCSERVERTYPE_OLDULTRAVNCORX11VNC=2;
	public static final int KNOWN_VNCSERVERTYPE_TIGERVNC=3;
	public static final int KNOWN_VNCSERVERTYPE_REALVNC=4;
	public static final int KNOWN_VNCSERVERTYPE_UNKNOWN=-1;

	/**
	 * Until the setters run, the name is "(?)", the RFB version is 3.3, the server version is 0
	 * and the type is unknown.
	 */
	private String _ServerName="(?)";
	private int _RFBVersion=LVERSION(3,3);
	private int _ServerVersion=0;
	private int _KnowsServerType=KNOWN_VNCSERVERTYPE_UNKNOWN;
	private int _FTProtocolVersion=0;

	void SetServer(int knownServerType, String name) { _KnowsServerType=knownServerType; _ServerName=name; }
	void SetServerRFB(int rfbVersion) { _RFBVersion=rfbVersion; }
	void SetServerVersion(int serverVersion) { _ServerVersion=serverVersion; }
	void SetFTProtocolVersion(int ftProtocolVersion) { _FTProtocolVersion=ftProtocolVersion; }


	String GetServerName() { return _ServerName; }
	@Override
	int GetServerKnowsServerType() { return _KnowsServerType; }
	int GetServerRFB() { return _RFBVersion; }
	int GetServerVersion() { return _ServerVersion; }
	int GetFTProtocolVersion() { return _FTProtocolVersion; }

	@Override
	boolean SupportsFileTransfer()
	{
		// Only three types can answer true, each against its own minimum server version; every
		// other type, unknown included, falls through to false.
		switch (_KnowsServerType)
		{
			case KNOWN_VNCSERVERTYPE_ULTRAVNC: return _ServerVersion >= LVERSION(1,0,5);
			case KNOWN_VNCSERVERTYPE_TIGHVNC: return _ServerVersion >= LVERSION(2,5,1);
			case KNOWN_VNCSERVERTYPE_OLDULTRAVNCORX11VNC: return _ServerVersion >= LVERSION(1,0,0);
		}

		return false;
	}

	@Override
	public String GetName()
	{
		// Arguments are positional: %1 is the name, %5 and %6 are the RFB major and middle parts,
		// and %2 to %4 are the server's three parts, so the output reads name, RFB in parentheses,
		// then the version with a trailing plus.
		return String.format("%1$s (RFB %5$d.%6$d) %2$d.%3$d.%4$d+", _ServerName, LGETMAJVERSION(_ServerVersion), LGETMIDVERSION(_ServerVersion), LGETLOWVERSION(_ServerVersion), LGETMAJVERSION(_RFBVersion), LGETMIDVERSION(_RFBVersion));
	}

}
