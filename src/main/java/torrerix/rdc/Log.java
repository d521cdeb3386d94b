package torrerix.rdc;

/**
 * Verbose log of the application: messages reach android.util.Log only once debug mode is on
 * (the debugmode setting, applied by MainPanel). A null message is logged as "null".
 */
public class Log
{
	private static boolean _bDebugMode = false;

	static void v(String tag, String message)
	{
		// The flag is read on each call, so a later setDebugMode applies to the very next message.
		if (_bDebugMode)
			android.util.Log.v(tag, String.valueOf(message));
	}

	/**
	 * Stores the debug flag; every level logs alike. Returns true when it is set.
	 */
	static boolean setDebugMode(boolean bDebugMode, int level)
	{
		// level is ignored.
		_bDebugMode = bDebugMode;
		return true;
	}
}
