package torrerix.rdc;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Scanner;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/*
 *
VNC protocol
Notation of Data Types

UNSIGNED   an unsigned integer, most significant byte first
S16        a signed, two's complement integer, most significant byte first
S32        a signed, two's complement integer, most significant byte first
PIXEL      a single pixel value according to the pixel format of the display
RECTANGLE  a rectangular area of pixels, consisting of an (X, Y) position and a (Width, Height) dimensions
COLOURMAP  a list of colours in a colour map

 */

public class RemoteDesktopVNC extends RemoteDesktop implements Runnable 
{
	// static 
	public static String	CUTTEXT_ENCODING = "ISO-8859-1";
	
	/**
	 * Created by Connect right after the socket streams are opened, and null until then. Outgoing
	 * messages are built with Push calls and flushed with one Send. The input methods and the
	 * reader thread do this while holding this object's monitor, so the bytes of two messages are
	 * not mixed on the wire.
	 */
	private CacheBuffer _CacheBuffer = null;

	// bitwise or of modifiers, as in Android's meta state
	static final int META_MASK = KeyEvent.META_META_ON;
	static final int ALT_MASK = KeyEvent.META_ALT_ON;
	static final int CTRL_MASK = KeyEvent.META_CTRL_ON;
	static final int SHIFT_MASK = KeyEvent.META_SHIFT_ON;
	
	/**
	 * Palette of the ZRLE tile being decoded. The palette size is the low seven bits of the tile
	 * subencoding, so at most 127 entries are read. Entries are 16-bit pixel values read with
	 * Pop16 and written out as two bytes per pixel.
	 */
	private short palette[] = new short[128];
	/**
	 * Reused output area for one decoded ZRLE tile before it is handed to SetZoneImageBitmap. A
	 * full 64 x 64 tile at two bytes per pixel needs 64*64*2 = 8192 bytes.
	 */
	private byte TempBuffer[] = new byte[32768];
	/**
	 * Reader over the decompressed ZRLE data. ZRLEDecode points it at a new InflaterInputStream
	 * for each rectangle, and Pop8, Pop16 and Pop then take their bytes from that stream.
	 */
	private CBuffer _buffer = new CBuffer();

	
	
	/**
	 * Set first thing in Destroy and never cleared. Once it is set, IsConnected reports false, so
	 * the input methods stop sending, and run's exit path skips NotifyDisconnected and the socket
	 * close, which Destroy handles itself.
	 */
	private boolean _bApplicationIsClosing = false;
	/**
	 * OnUpdate writes this as the negation of each send result. A failed update request sets it,
	 * and any later call that sends successfully, or sends nothing, clears it. run resets it when
	 * it starts and tests it after each FramebufferUpdate to end its loop. While it is set,
	 * SendUpdateRequest sends nothing.
	 */
	private boolean _GlobalNetworkError = false;

	/**
	 * Created lazily by CreateFilesTransferManager under this object's monitor. The reader thread
	 * copies it into a local before use, and while it is null, file transfer messages are handed
	 * to no one.
	 */
	private FilesManager _FilesTransferHandler = null;
	

	/**
	 * True from the start of Connect until SetEncodings has been sent. While it is true,
	 * SendUpdateRequest sends nothing, OnClick and onWheel do nothing, and OnResume only records
	 * that its request was skipped.
	 */
	private boolean _bIsConnecting = true;
	/**
	 * Set by OnResume when it runs during the connection phase. Connect reads and clears it under
	 * _boolLock at its end and, if it was set, sends the full-screen request that OnResume did not
	 * send.
	 */
	private boolean _bOnResumeUpdateScreenUpdateHasBeenIgnored = false;
	/**
	 * Guards reads and writes of _bIsConnecting and _bOnResumeUpdateScreenUpdateHasBeenIgnored in
	 * Connect and OnResume, so OnResume's test and its setting of the skipped flag happen as one
	 * step.
	 */
	private ReentrantLock _boolLock = new ReentrantLock();

	/*
	MESSAGES

	The first byte of every message gives the message type.

	The set of predefined encodings:
	Number      Name
	0            Raw encoding
	1    	     CopyRect encoding
	2            RRE encoding
	5            Hextile encoding
	7            Tight encoding
	16           ZRLE encoding
	-32 to -23  Quality levels
	-223        DesktopSize pseudo-encoding 
	-239        Cursor pseudo-encoding
	-232        CursorPos pseudo-encoding

	Client -> Server

	Number      Name
	0    	     SetPixelFormat
	2            SetEncodings
	3            FramebufferUpdateRequest
	4            KeyEvent
	5            PointerEvent
	6            ClientCutText

	Server -> Client

	Number      Name
	0    	     FramebufferUpdate
	1            SetColourMapEntries
	2            Bell 
	3            ServerCutText 
	 */

	private Rect _LastUpateRect = new Rect(0, 0, 0, 0);
	/**
	 * Tick counts from Tools.GetTickCount. The first is the time of the last
	 * FramebufferUpdateRequest, whose zone is kept in _LastUpateRect; the second is when the
	 * reader thread last received a message type byte. SendUpdateRequest compares the two to tell
	 * whether the last request is still unanswered.
	 */
	private long _LastUpdateSentTime = 0;
	private long _LastReceiveTime = 0;
	
	

	/**
	 * Android meta state last reported to the server through modifier key events.
	 * writeModifierKeyEvents compares the new flags with it bit by bit.
	 */
	int oldModifiers = 0;

	public String _ServerAddr;
	public int _ServerPort;
	
	/**
	 * When a proxy is configured, the socket connects to _ProxyAddr and _ProxyPort. The server
	 * address and port are sent to the proxy as text once it answers with protocol version 0.0.
	 */
	public String _ProxyAddr;
	public int _ProxyPort;
	public boolean _bUseProxy;

	/**
	 * Socket streams taken in Connect and cleared by Destroy. After the handshake, the protocol
	 * reads of run and of the file transfer managers it calls go through _InputStream.
	 */
	private InputStream _InputStream = null;
	private OutputStream _OutputStream = null;
	private Socket _theSocket = null;
	/**
	 * Reader thread running run. Connect starts it after a successful SetEncodings, and Destroy
	 * waits for it to end.
	 */
	private Thread _hClientThread = null;

	/**
	 * Credentials given to the constructor. An empty value makes Connect ask through the logon
	 * window, and the answer replaces the stored value for the rest of the session.
	 */
	private String _VNCPassword = null;
	private String _MSLogonUser = null;
	private String _MSLogonPassword = null;

	/**
	 * Pixel format sent to the server in Connect. Its BitsPerPixel / 8 gives the bytes per pixel
	 * that the decoders read, and TIGHDecoder receives it when created. Null until Connect reaches
	 * SetPixelFormat.
	 */
	private VNC_SET_PIXEL_FORMAT _setformat = null;
	/**
	 * Server initialisation values. Their framebuffer width and height are used for every
	 * full-screen update request.
	 */
	private VNC_SERVER_INIT _VNCServerInit = null;


	// Constant values for the protocol
	final int VNC_SECURITY_TYPE_INVALID = 0;
	/**
	 * Security type numbers as exchanged in the handshake. The server's list is compared against
	 * them as unsigned bytes. The choice is written back as one byte from RFB 3.7 on, or as 32
	 * bits inside the Tight negotiation.
	 */
	final int VNC_SECURITY_TYPE_NONE = 1;
	final int VNC_SECURITY_TYPE_VNC_AUTHENTICATION = 2;
	final int VNC_SECURITY_TYPE_TIGHT = 16;
	final int VNC_SECURITY_TYPE_ULTRAVNC =  17;
	final int VNC_SECURITY_TYPE_ULTRAVNCMSLOGON = 113;
	final int VNC_SECURITY_TYPE_ULTRAVNCMSLOGON2 = 250;
	final int VNC_SECURITY_TYPE_VNC4_AUTHENTICATIONMAX 		= 129;
	final int VNC_SECURITY_TYPE_TIGER19 = 19;


	/**
	 * Security result read as a 32-bit value after authentication: zero is success, and any other
	 * value is treated as failure.
	 */
	final int VNC_SECURITY_RESULT_OK = 0;
	final int VNC_SECURITY_RESULT_FAILED = 1;

	/**
	 * Encoding numbers sent in SetEncodings and matched against each rectangle's encoding field.
	 * The negative numbers are pseudo-encodings, handled apart from the pixel encodings.
	 */
	final int VNCENCODING_RAW = 0;
	final int VNCENCODING_COPYRECT = 1;
	final int VNCENCODING_RRE = 2;
	final int VNCENCODING_HEXTILE = 5;
	final int VNCENCODING_TIGH = 7;
	final int VNCENCODING_ZRLE = 16;
	/**
	 * Quality level n is sent as VNCENCODING_TIGHQUALITYLEVEL0 + n, so level 6 is -32 + 6 = -26.
	 */
	final int VNCENCODING_TIGHQUALITYLEVEL0 = -32;
	final int VNCENCODING_TIGHQUALITYLEVEL1 = -31;
	final int VNCENCODING_TIGHQUALITYLEVEL2 = -30;
	final int VNCENCODING_TIGHQUALITYLEVEL3 = -29;
	final int VNCENCODING_TIGHQUALITYLEVEL4 = -28;
	final int VNCENCODING_TIGHQUALITYLEVEL5 = -27;
	final int VNCENCODING_TIGHQUALITYLEVEL6 = -26;
	final int VNCENCODING_TIGHQUALITYLEVEL7 = -25;
	final int VNCENCODING_TIGHQUALITYLEVEL8 = -24;
	final int VNCENCODING_TIGHQUALITYLEVEL9 = -23;
	final int VNCENCODING_WANTFTPROTOCOLVERSION = -32766;
	//	Rich cursor (rectangle, pixels, mask)
	final int VNCENCODING_TIGH_RICHCUR = -239;
	//	pointer position
	final int VNCENCODING_TIGH_POINTPOS = -232;
	final int VNCENCODING_TIGH_DESKTOPSIZE = -223;

	/**
	 * Size in bytes of the VNC authentication challenge read from the server. The encrypted form
	 * of the same buffer is written back.
	 */
	final int CHALLENGESIZE = 16;


	final int EN0 = 0;
	final int DE1 = 1;

	String lpszSecurityTypes[] = new String[] {
			"Invalid",
			"None",
			"VNC Authentication",
			"", //3
			"", //4
			"RA2", //5
			"RA2ne", //6
			"", //7
			"", //8
			"", //9
			"", //10
			"", //11
			"", //12
			"", //13
			"", //14
			"", //15
			"Tight", //16
			"Ultra", //17
			"TLS", //18
			"VeNCrypt", //19
			"GTK-VNC SASL", // 20
			"MD5 hash authentication", // 21	
			"Colin Dean xvp" // 22
	};




	/**
	 * Filled during Connect from the protocol version, the offered security types and the Tight
	 * capability lists, and by the reader thread from message 7. Its server type decides which
	 * extension messages (7, 11, 13 and 0xFC) run accepts, and which files manager
	 * CreateFilesTransferManager builds.
	 */
	DetectedServerVNC _DetectedServer = new DetectedServerVNC();

	/**
	 * Created on the first ZRLE rectangle and kept for the whole connection, so the decompression
	 * state left by one rectangle is still there for the next one.
	 */
	Inflater _ZRLEinflater = null;

	/**
	 * Created on the first Tight or rich cursor rectangle, with this object and _setformat, then
	 * reused.
	 */
	TIGHDecoder _TighDecoder = null;



	// ctor
	RemoteDesktopVNC (Activity owner, Handler uiHandler, String serverAddr, int serverPort, String proxyAddr, int proxyPort, String MSLogonUser, String MSLogonPassword, String VNCPassword, boolean bUseFTCompression, int JPGCompressionFactor) 
	{
		// Only stores the connection parameters; no network activity happens before Connect.
		super (owner, uiHandler, serverAddr, bUseFTCompression, JPGCompressionFactor); 

		_ServerAddr = serverAddr;
		_ServerPort = serverPort;
		
		_ProxyAddr = proxyAddr;
		_ProxyPort = proxyPort;
		// A proxy is used only when its address is non-empty and its port is positive. An empty
		// address with port 5500, or any address with port 0, gives a direct connection.
		_bUseProxy = (proxyAddr.length() == 0 || _ProxyPort <= 0) ? false : true; 

		_InputStream = null;
		_OutputStream = null;
		_theSocket = null;
		_hClientThread = null;

		_VNCPassword = VNCPassword;
		_MSLogonPassword = MSLogonPassword;
		_MSLogonUser = MSLogonUser;

		_bApplicationIsClosing = false;

	}
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override //IRemoteDesktop
	public boolean IsConnected()
	{
		// True only while Destroy has not started and the socket exists, is connected and is not
		// closed. Any exception also gives false.
		boolean bRet = false;

		try
		{
			if (!_bApplicationIsClosing)
			{
				if (_theSocket != null)
				{
					// Locking the socket makes this check wait while Destroy holds the monitor,
					// except while Destroy's wait has released it.
					synchronized (_theSocket)
					{
						if (_theSocket.isConnected() && !_theSocket.isClosed())
							bRet = true;
					}
				}
			}
			else
				Log.v ("IsConnected", "the application is closing");
		}
		catch (Exception e)
		{
			Log.v ("IsConnected", e.toString ()); 			
		}

		return bRet;
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override //IRemoteDesktop
	public void Destroy ()
	{

		// Set before the socket is closed, so the reader thread, which wakes up with an exception,
		// takes its quiet exit path, and IsConnected already reports false.
		_bApplicationIsClosing = true;
		try
		{

			if (_theSocket != null)
			{
				synchronized (_theSocket)
				{
					// Closing the socket makes the reader thread's blocking read throw, which ends
					// its loop; the loop below then waits until the thread has finished.
					_theSocket.close();

					if (_hClientThread != null)
					{
						while (_hClientThread.isAlive())
						{
							_theSocket.wait (100); // lets a reader in IsConnected take the lock
						}
						_hClientThread = null;
					}

					_OutputStream = null;
					_InputStream = null; 
				}
			}

			// Reached with a live thread only when _theSocket was null. join waits in steps of 100
			// ms until the thread ends.
			if (_hClientThread != null)
			{
				while ( _hClientThread.isAlive())
				{
					_hClientThread.join (100);
				}
			}
		}
		catch (Exception e)
		{

		}
		// Cleared again here because an exception above jumps straight to the catch.
		_hClientThread = null;
		_InputStream = null;
		_OutputStream = null;
		// The base class is destroyed after the wait for the reader thread, unless an exception
		// cut that wait short.
		super.Destroy();
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	private byte[] AllocateBuffer (byte buffer[], int dWantedSize)
	{
		// Returns the same array only when its length is exactly dWantedSize. Any other length,
		// larger or smaller, gives a new zeroed array, so callers must use the returned reference
		// and cannot rely on the old contents.
		if (buffer.length != dWantedSize)
		{
			buffer = new byte[dWantedSize];
		}
		return buffer;

	}
	///////////////////////////////////////////////////////////////////////////////////////////
	// RGB565 little endian pixel to ARGB
	private int GetColor (byte color[])
	{
		int dRet = 0;
		int r, g, b;
		int a = 0xFF;

		// Only two-byte pixels are converted; any other length is logged and gives 0. Example:
		// bytes {0x1F, 0xF8} form 0xF81F, giving r = 31 << 3 = 248, g = 0 and b = 31 << 3 = 248,
		// so opaque magenta.
		if (color.length == 2)
		{
			int argb1 = color[0] & 0xFF;
			int argb2 = color[1] & 0xFF;
			int rgb = ((argb2 << 8) | argb1) & 0xFFFF;

			r = rgb >>> 11 & 0x1F; //5 bits
			r <<= 3; // r is 8 bits

			g = rgb >>> 5 & 0x3F; //6 bits
			g <<= 2; //g = 8 bits

			b = rgb & 0x1F; //5 bits
			b <<= 3; //b= 8 bits

			dRet = Color.argb(a, r, g, b);

		}
		else
			Log.v ("GetColor", "unsuported color size");

		return dRet;
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override   //IRemoteDesktop
	public void OnUpdate(Rect rcZoneToRedraw)
	{

		// Converts the Rect edges to the x, y, width and height of the request: left 10 and right
		// 110 give a width of 100. Incremental is always true here.
		if (IsConnected())
			_GlobalNetworkError = !SendUpdateRequest(rcZoneToRedraw.left, rcZoneToRedraw.top, rcZoneToRedraw.right - rcZoneToRedraw.left, rcZoneToRedraw.bottom - rcZoneToRedraw.top, true);

	}

	/**
	 * Same as above, but the caller chooses incremental. run uses it for its first non-incremental
	 * and incremental full-screen requests.
	 */
	@Override //IRemoteDesktop
	public void OnUpdate(Rect rcZoneToRedraw, boolean bIncremental)
	{

		if (IsConnected ())
			_GlobalNetworkError = !SendUpdateRequest(rcZoneToRedraw.left, rcZoneToRedraw.top, rcZoneToRedraw.right - rcZoneToRedraw.left, rcZoneToRedraw.bottom - rcZoneToRedraw.top, bIncremental);

	}

	/**
	 * Builds a 10-byte FramebufferUpdateRequest: type 3, the incremental flag, then x, y, width
	 * and height as 16-bit values in network order. Returns false only when Send fails or an
	 * exception is thrown; a skipped request counts as success.
	 */
	private boolean SendUpdateRequest (int wX, int wY, int wWidth, int wHeight, boolean bIncremental)
	{
		//FramebufferUpdateRequest

		boolean bRet = true;

		try
		{
			// Nothing is sent during the connection phase, while paused, or after a network error.
			if (!_bIsConnecting && !IsPaused() && !_GlobalNetworkError)
			{
				int iRight = wX + wWidth;
				int iBottom = wY + wHeight;
				boolean bRequestUpdateForNothing = false;

				// an incremental request inside the last requested zone, still unanswered, is not sent again
				if (bIncremental && 
						wX >= _LastUpateRect.left && wY >= _LastUpateRect.top && 
						iRight <= _LastUpateRect.right && iBottom <= _LastUpateRect.bottom && 
						_LastUpdateSentTime > _LastReceiveTime + 10 &&
						(Tools.GetTickCount() - _LastUpdateSentTime) < Constants.REFRESHSECURITYDELAYMS)
					bRequestUpdateForNothing = true;



				// Worked case: the last request (0,0)-(800,600) went out at tick 1000, and the
				// last message arrived at 950. An incremental request for (100,100,50,50) at tick
				// 1200 is dropped if 200 ms is below REFRESHSECURITYDELAYMS. Had a message arrived
				// at 995, 1000 > 1005 fails and the request is sent.
				if (!bRequestUpdateForNothing)
				{

					// Before Connect creates the buffer, nothing is sent and the method still
					// returns true.
					if (_CacheBuffer != null)
					{
						synchronized(_CacheBuffer)
						{

							// The send time is taken under the buffer lock, just before the bytes
							// go out.
							_LastUpdateSentTime = Tools.GetTickCount ();

							_CacheBuffer.Push8((byte)3); //message type
							_CacheBuffer.Push8(bIncremental ? (byte)1 : (byte)0);

							_CacheBuffer.Push16(Tools.htons(wX));
							_CacheBuffer.Push16(Tools.htons(wY));
							_CacheBuffer.Push16(Tools.htons(wWidth));
							_CacheBuffer.Push16(Tools.htons(wHeight));

							bRet = _CacheBuffer.Send ();

							// The zone is remembered even when Send failed; the suppression test
							// above compares later requests with it.
							_LastUpateRect = new Rect (wX, wY, iRight, iBottom);

						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.v ("SendUpdateRequest", e.toString ());
			bRet = false;
		}

		return bRet;
	}
	///////////////////////////////////////////////////////////////////////////////////////////                            
	@Override //Runnable
	public void run()
	{
		// Reader thread body: asks once for the whole screen, then loops, reading one message type
		// byte and handling that message, until an error or a closed socket ends the loop. The
		// unusual starting values only show, in the exception logs, which fields had not been read
		// yet.
		byte dMessageType = 123;
		int dwEncodingType = -5;

		int dX = -1;
		int dY = -2;
		int dWidth = -3, dHeight = -4;
		boolean bError = false;
		// the first update answer requests a full non incremental update, the second a full incremental one
		int iFullScreenUpdateCount = 2;


		// Starts at one byte; AllocateBuffer resizes it to each raw data size as needed.
		byte Returnedbyte[] = new byte[1];
		_GlobalNetworkError = false;

		// The zone requested after the first two updates starts as the whole framebuffer.
		SetDesiredUpdateZone(new Rect (0, 0, _VNCServerInit.wFrameBufferWidth, _VNCServerInit.wFrameBufferHeight));


		//send full screen update request
		bError= !SendUpdateRequest (0, 0, _VNCServerInit.wFrameBufferWidth, _VNCServerInit.wFrameBufferHeight, false); //false: not bincremental

		// Each iteration handles exactly one server message; bError is tested only between
		// messages.
		while (!bError)
		{

			dMessageType = 123;
			try
			{
				// Blocks until the server sends something. When Destroy closes the socket, this
				// read throws and the loop ends.
				dMessageType = ReadUINT8 (_InputStream);
			}
			catch (Exception e)
			{
				Log.v ("vncthread exception1", e.toString());
				Log.v ("vncthread exception", String.format ("MessageType: %1$d, exception:%2$s", dMessageType & 0xFF, e.getMessage()));
				Log.v ("vncthread values", String.format ("wXPosition: %1$d, wYPosition:%2$d, wWidth:%3$d, wHeight:%4$d, dwEncodingType:%5$d", dX, dY, dWidth, dHeight, dwEncodingType));
				bError = true;
				break;
			}
			catch (OutOfMemoryError ee)
			{
				Log.v ("vncthread exception2", ee.toString());
				Log.v ("vncthread exception", String.format ("MessageType: %1$d, exception:%2$s", dMessageType & 0xFF, ee.getMessage()));
				Log.v ("vncthread values", String.format ("wXPosition: %1$d, wYPosition:%2$d, wWidth:%3$d, wHeight:%4$d, dwEncodingType:%5$d", dX, dY, dWidth, dHeight, dwEncodingType));
				bError = true;
				break;
			}


			try 
			{

				// Stamped for every message, so SendUpdateRequest can tell that an answer arrived
				// after its last request.
				_LastReceiveTime = Tools.GetTickCount();


				switch (dMessageType)
				{

				case 0:	//FramebufferUpdate
				{

					// The first update sends a non-incremental full-screen request (count 2 to 1),
					// and the second an incremental full-screen request (1 to 0). Later updates
					// request _DesiredUpdateZone. The next request goes out before this update's
					// rectangles are read, so the server can prepare it in the meantime.
					if (iFullScreenUpdateCount != 0)
					{
						OnUpdate(new Rect(0, 0, _VNCServerInit.wFrameBufferWidth, _VNCServerInit.wFrameBufferHeight), iFullScreenUpdateCount != 2);
						iFullScreenUpdateCount--;
					}
					else
						OnUpdate(_DesiredUpdateZone);		//a simple send, without aggregation algorythm -> _GlobalNetworkError will be updated

					ReadUINT8 (_InputStream); //one byte of padding

					// FramebufferUpdate header: one padding byte, then a 16-bit rectangle count.
					int dRectCount = Tools.ntohs(ReadINT16(_InputStream)); //numberOfRectangles


					for (int iRect=0; iRect<dRectCount; iRect++)
					{
						// Each rectangle header has four 16-bit fields, then a 32-bit encoding,
						// all in network order.
						dX = Tools.ntohs(ReadINT16(_InputStream));
						dY = Tools.ntohs(ReadINT16(_InputStream));
						dWidth = Tools.ntohs(ReadINT16(_InputStream));
						dHeight = Tools.ntohs(ReadINT16(_InputStream));
						dwEncodingType = Tools.ntohl(ReadINT32 (_InputStream));


						switch (dwEncodingType)
						{
						// The cursor position and desktop size pseudo-rectangles carry their
						// values in the header fields and have no body; only the low 16 bits are
						// used.
						case VNCENCODING_TIGH_POINTPOS: //remote pointer position
							SetCursorPos(dX & 0xFFFF, dY & 0xFFFF);
							break;
						case VNCENCODING_TIGH_DESKTOPSIZE: //remote desktop size change
							SetDesktopSize (dWidth & 0xFFFF, dHeight & 0xFFFF);
							break;
						// TIGHDecoder reads the rest of the cursor rectangle from the stream
						// itself.
						case VNCENCODING_TIGH_RICHCUR:
							if (_TighDecoder == null)
								_TighDecoder = new TIGHDecoder (this,  _setformat);
							_TighDecoder.DecodeCursor (dX, dY, dWidth, dHeight);
							break;
						case VNCENCODING_HEXTILE:
						{
							// A zero-area rectangle has no tiles, so nothing more is read.
							if (dWidth*dHeight != 0)
							{
								int bytePerPixel = _setformat.PixelFormat.BitsPerPixel / 8;
								byte[] pixels = new byte[bytePerPixel];		
								int background_pixels[] = new int[2]; // [0] foreground, [1] background
								// -1 until the server sends a colour. A tile without the
								// background bit reuses the previous tile's background, and
								// subrectangles without their own colour reuse the last
								// foreground, as the hextile rules require.
								background_pixels[0] = -1;
								background_pixels[1] = -1;
								int x_start = dX & 0xffff;
								int y_start = dY & 0xffff;
								int x_end = (x_start + dWidth) & 0xffff;
								int y_end = (y_start + dHeight) & 0xffff;
								byte subencoding, flags, sizes;

								// Tiles are 16 x 16, row by row, with smaller tiles on the right
								// and bottom edges: a width of 40 gives tiles 16, 16 and 8 pixels
								// wide.
								for (int ty = y_start; ty < y_end;  ty += 16)
								{
									int th = Math.min(y_end - ty, 16);
									for (int tx = x_start; tx < x_end;  tx += 16)
									{
										int tw = Math.min (x_end - tx, 16);
										
										// Subencoding bits: 1 raw, 2 background follows, 4
										// foreground follows, 8 subrectangles follow, 16 each
										// subrectangle has its own colour.
										subencoding = ReadUINT8 (_InputStream); 

										// raw
										if ((subencoding & 1) != 0)
										{
											// A raw tile holds tw * th pixels: a 16 x 16 tile at
											// two bytes per pixel is 512 bytes.
											int nbbytes = tw * th * bytePerPixel;
											Returnedbyte = AllocateBuffer (Returnedbyte, nbbytes);
											if (ReadBuffer (_InputStream, Returnedbyte, nbbytes))
												SetZoneImageBitmap(tx, ty, tw, th, Returnedbyte);
											else
												bError = true;
											// A raw tile carries no other fields, so the remaining
											// bits are not examined.
											continue;
										}


										// Read and draw the background if specified
										if ((subencoding & 2) != 0)
										{											
											ReadBuffer(_InputStream, pixels, bytePerPixel);
											background_pixels[1] = TIGHDecoder.GetColor (pixels);
										}
										// The tile is filled with the current background even when
										// no new background was sent.
										FillImage(tx, ty, tw, th, background_pixels[1]);
										// read the foreground if specified
										if ((subencoding & 4) != 0)
										{
											ReadBuffer(_InputStream, pixels, bytePerPixel);
											background_pixels[0] = TIGHDecoder.GetColor (pixels);
										}
										// Draw the subrects as specified 
										if ((subencoding & 8) != 0)
										{
											// One unsigned byte gives the subrectangle count, from
											// 0 to 255.
											int number_of_subrects = ReadUINT8 (_InputStream) & 0xFF;
											boolean color_specified = (subencoding & 0x10) != 0;

											for (int j=0; j < number_of_subrects; ++j)
											{
												if (color_specified)
												{
													ReadBuffer(_InputStream, pixels,  bytePerPixel);
													background_pixels[0] = TIGHDecoder.GetColor (pixels); 
												}

												flags = ReadUINT8 (_InputStream); 
												sizes = ReadUINT8 (_InputStream);

												// Position and size are packed in nibbles, with
												// sizes stored minus one. Flags 0x35 put the
												// subrectangle at (3, 5) inside the tile, and sizes
												// 0x21 make it 3 wide and 2 high.
												int flags_h = (flags>>4) & 0x0F;
												int flags_v = flags & 0x0F;
												int sw = (sizes>>4) & 0x0F;
												int sh = sizes & 0x0F;
												FillImage(tx + flags_h, ty + flags_v, 1 + sw, 1 + sh, background_pixels[0]);
											}
										}
									}
								}
							}
						}
						break;
						case VNCENCODING_COPYRECT:
						{
							// The body holds the source position; the rectangle header gives the
							// destination and the size.
							int iZoneX = Tools.ntohs(ReadINT16(_InputStream));
							int iZoneY = Tools.ntohs(ReadINT16(_InputStream));
							// A zero-sized copy is answered with a full non-incremental refresh
							// request.
							if (dWidth != 0 && dHeight != 0)
								CopyRect (iZoneX, iZoneY, dWidth, dHeight, dX, dY);
							else
								OnUpdate(new Rect(0, 0, _VNCServerInit.wFrameBufferWidth, _VNCServerInit.wFrameBufferHeight), false);
						}
						break;
						case VNCENCODING_RAW:
						{

							// Example: 100 x 50 pixels at 16 bits per pixel is 100 * 50 * 2 =
							// 10000 bytes.
							int dDataSize = dWidth * dHeight * (_setformat.PixelFormat.BitsPerPixel / 8);
							if (dDataSize == 0)
							{
								// A zero-sized raw rectangle has no data, so a full refresh is
								// requested. The break leaves only the encoding switch, and the
								// next rectangle is then read.
								OnUpdate(new Rect(0, 0, _VNCServerInit.wFrameBufferWidth, _VNCServerInit.wFrameBufferHeight), false);
								break;
							}
							Returnedbyte = AllocateBuffer (Returnedbyte, dDataSize);
							if (ReadBuffer (_InputStream, Returnedbyte, dDataSize))
								SetZoneImageBitmap(dX, dY, dWidth, dHeight, Returnedbyte);
							else
								bError = true;
						}
						break;
						case VNCENCODING_RRE:
						{
							int bytePerPixel = _setformat.PixelFormat.BitsPerPixel / 8;
							byte pixels[] = new byte[bytePerPixel];

							// RRE body: a 32-bit subrectangle count, the background pixel, then
							// for each subrectangle a pixel and x, y, width and height as 16-bit
							// values relative to the rectangle.
							int number_of_subrects = ReadINT32(_InputStream);
							// background pixel
							if (!ReadBuffer (_InputStream, pixels, bytePerPixel))
							{
								bError = true;
								// The break leaves only the encoding switch; bError ends the outer
								// while loop once this message has been handled.
								break;
							}

							number_of_subrects = Tools.ntohl(number_of_subrects);

							if (dWidth == 0 || dHeight == 0)
								OnUpdate(new Rect(0, 0, _VNCServerInit.wFrameBufferWidth, _VNCServerInit.wFrameBufferHeight), false);
							else
							{
								//fill the background
								FillImage(dX, dY, dWidth, dHeight, GetColor (pixels));

								for (int j=0; j < number_of_subrects; ++j)
								{
									ReadBuffer (_InputStream, pixels, bytePerPixel);
									// Java evaluates arguments left to right, so the four 16-bit
									// reads take x, y, width and height in wire order. x and y are
									// offsets added to the rectangle origin.
									FillImage(dX + Tools.ntohs(ReadINT16(_InputStream)), dY + Tools.ntohs(ReadINT16(_InputStream)), Tools.ntohs(ReadINT16(_InputStream)), Tools.ntohs(ReadINT16(_InputStream)), GetColor (pixels));
								}
							}
						}
						break;
						case VNCENCODING_ZRLE:
						{
							// ZRLEDecode reads its own length-prefixed data; false marks the
							// session as broken.
							if (!ZRLEDecode(dX, dY, dWidth, dHeight))
								bError = true;
						}
						break;
						case VNCENCODING_TIGH:
						{
							if (_TighDecoder == null)
								_TighDecoder = new TIGHDecoder (this,  _setformat);
							if (!_TighDecoder.Decode (dX, dY, dWidth, dHeight))
								bError = true;
						}
						break;
						default:
							// Unknown encodings are only logged; nothing else of the rectangle is
							// read here.
							Log.v("vncthread", String.format ("Frame buffer, dwEncodingType %1$X not supported", dwEncodingType));
							break;
						}
					}

					if (_GlobalNetworkError) //the thread loop is blocking when reading data buffer, so when it is time to leave it, network error will have happened
						bError = true;

					break;
				}
				// dMessageType is a signed byte, and 0xFC does not fit in one, so the constant is
				// cast; as a byte it equals -4.
				case (byte)0xFC: // Tight file transfer message
				{
					if (_DetectedServer.GetServerKnowsServerType() == DetectedServerVNC.KNOWN_VNCSERVERTYPE_TIGHVNC) // TighVNC
					{
						// Three more bytes complete a 32-bit message type under the 0xFC top byte:
						// bytes 01 02 03 give 0xFC010203. The files manager reads the rest of the
						// message from the stream.
						int dTightMessageType = 0xFC000000 | ((ReadUINT8 (_InputStream) & 0xFF) << 16) | ((ReadUINT8 (_InputStream) & 0xFF) << 8) | (ReadUINT8 (_InputStream) & 0xFF);
						FilesManager manager = _FilesTransferHandler;
						if (manager != null && !manager.OnReceivedRFBFT (dTightMessageType, _InputStream))
						{
							Log.v ("_FilesTransferHandler.OnReceivedRFBFT", "returned false");
							bError = true;
						}
					}
					else
					{
						SetLastError (String.format (_ParentActivity.getResources().getString(R.string.unknownservermessage), 7));
						bError = true;
					}
					break;
				}
				case 2: //Bell, ignored
					break;
				case 3: //ServerCutText
				{
					// ServerCutText body: three padding bytes, a 32-bit length, then that many
					// text bytes.
					byte padding[] = new byte[3];
					if (!ReadBuffer(_InputStream, padding, 3)) //3 bytes of padding
					{
						bError = true;
						break;
					}
					int dTextLength = Tools.ntohl(ReadINT32(_InputStream));

					byte[] byte_text = new byte[dTextLength];
					if (ReadBuffer (_InputStream, byte_text, dTextLength))
					{
						String text;
						boolean bError2 = false;

						try
						{
							// Decoded as ISO-8859-1 by default. UTF-8 is tried only when that
							// decoding throws, and an empty result is never put on the clipboard.
							text = new String(byte_text, CUTTEXT_ENCODING);
						}
						catch (Exception e)
						{
							Log.v ("ServerCutText ISO-8859-1", e.toString());
							text = "";
							bError2 = true;
						}

						if (bError2)
						{
							try
							{
								text = new String(byte_text, "UTF8");
							}
							catch (Exception err)
							{
								Log.v ("ServerCutText2 UTF8", err.toString());
								text = "";
							}
						}

						if (text.length() != 0)
						{
							try
							{
								Log.v("ServerCutText", text);
								final String finalString = text;
								// The clipboard is set on the UI handler's thread rather than on
								// the reader thread. The text is copied into a final local for the
								// anonymous Runnable.
								GetUIHandler().post(new Runnable () 
								{
									@Override //Runnable
									public void run()
									{
										try
										{
											ClipboardManager clipboard = (ClipboardManager) _ParentActivity.getSystemService(Activity.CLIPBOARD_SERVICE);
											if (clipboard != null)
												clipboard.setText(finalString);
										}
										catch (Exception e)
										{
											Log.v("ServerCutText:toclipboard", finalString);
										}
									}
								});
							}
							catch (Exception e)
							{
								SetLastError (e.getMessage ());
								bError = true;
							}
						}
					}
					else
						bError = true;
				}
				break;
				case 7: //ultravnc file transfer message
				{
					// VNC_RFBFT.From reads the message; false ends the session.
					VNC_RFBFT ft = new VNC_RFBFT();

					if (ft.From (this, _InputStream))
					{
						// With no server type known yet, a protocol version message identifies the
						// server. A contentParam at or above rfbFileTransferVersion records server
						// version 1.0.5 and that file transfer version; a lower one records 1.0
						// and version 1. Any other content type changes nothing.
						if (_DetectedServer.GetServerKnowsServerType() == DetectedServerVNC.KNOWN_VNCSERVERTYPE_UNKNOWN) //server not detected yet
						{
							if (ft.contentType == VNC_RFBFT.rfbFileTransferProtocolVersion)
							{
								Log.v("vncthread message 7", String.format ("ft.contentType=VNC_RFBFT.rfbFileTransferProtocolVersion, contentParam %1$d", ft.contentParam));
								if (ft.contentParam >= VNC_RFBFT.rfbFileTransferVersion)
								{
									Log.v("vncthread", "message is rfbFileTransferVersion >= 1.0.5");
									_DetectedServer.SetServerVersion (DetectedServerVNC.LVERSION (1, 0, 5));
									_DetectedServer.SetFTProtocolVersion (VNC_RFBFT.rfbFileTransferVersion);
								}
								else
								{
									Log.v("vncthread", "message is NOT rfbFileTransferVersion >= 1.0.5 assuming 1.0.0");
									_DetectedServer.SetServerVersion (DetectedServerVNC.LVERSION (1, 0));
									_DetectedServer.SetFTProtocolVersion (1);
								}

								_DetectedServer.SetServer (DetectedServerVNC.KNOWN_VNCSERVERTYPE_ULTRAVNC, "UltraVNC");
							}

						}
						else if (_DetectedServer.GetServerKnowsServerType() == DetectedServerVNC.KNOWN_VNCSERVERTYPE_ULTRAVNC || _DetectedServer.GetServerKnowsServerType() == DetectedServerVNC.KNOWN_VNCSERVERTYPE_OLDULTRAVNCORX11VNC) // UltraVNC
						{
							// Same monitor as CreateFilesTransferManager, so the handler read here
							// is either absent or fully created.
							synchronized (this)
							{
								FilesManager manager = _FilesTransferHandler;
								if (manager != null && !manager.OnReceivedRFBFT (ft,  _InputStream))
								{
									Log.v ("_FilesTransferHandler.OnReceivedRFBFT", "returned false");
									bError = true;
								}
							}
						}
						else
						{
							// With any other known server type, message 7 is not understood and
							// the session ends.
							SetLastError (String.format (_ParentActivity.getResources().getString(R.string.unknownservermessage), 7));
							bError = true;
						}
					}
					else
						bError = true;

					break;
				}
				case 13: //rfbSetTextChat
				{
					if (_DetectedServer.GetServerKnowsServerType() == DetectedServerVNC.KNOWN_VNCSERVERTYPE_ULTRAVNC || _DetectedServer.GetServerKnowsServerType() == DetectedServerVNC.KNOWN_VNCSERVERTYPE_OLDULTRAVNCORX11VNC) // UltraVNC
					{
						// For the two accepted server types, the reply is a single byte 13, sent
						// under the buffer lock like the other outgoing messages.
						synchronized (_CacheBuffer)
						{
							_CacheBuffer.Push8 ((byte)13);
							_CacheBuffer.Send ();
						}
					}
					else
					{
						Log.v ("vncthread", String.format ("MessageType %1$d not supported", dMessageType & 0xFF));
						SetLastError (String.format (_ParentActivity.getResources().getString(R.string.unknownservermessage), dMessageType & 0xFF));
						bError = true;
					}
					break;
				}
				case 11: //UVNC server DPI
				{

					if (_DetectedServer.GetServerKnowsServerType() == DetectedServerVNC.KNOWN_VNCSERVERTYPE_ULTRAVNC || _DetectedServer.GetServerKnowsServerType() == DetectedServerVNC.KNOWN_VNCSERVERTYPE_OLDULTRAVNCORX11VNC) // UltraVNC
					{
						// Body: one byte, a 16-bit value and a 32-bit length, followed by that
						// many bytes, which are read and discarded. A length of zero or less reads
						// nothing more.
						ReadUINT8 (_InputStream); //unused
						ReadINT16 (_InputStream); //unused
						int ibufflen = Tools.ntohl(ReadINT32(_InputStream));
						if (ibufflen > 0)
						{
							byte[] buffer = new byte[ibufflen];
							ReadBuffer(_InputStream, buffer, ibufflen); //ignored
						}
					}
					else
					{
						Log.v ("vncthread", String.format ("UVNC MessageType %1$d not supported", dMessageType & 0xFF));
						SetLastError (String.format (_ParentActivity.getResources().getString( R.string.unknownservermessage), dMessageType & 0xFF));
						bError = true;
					}
					break;
				}
				default:
					// Message types have no common length field, so an unknown one cannot be
					// skipped. The session ends with an error naming its number.
					Log.v ("vncthread", String.format ("MessageType %1$d not supported", dMessageType & 0xFF));
					SetLastError(String.format (_ParentActivity.getResources().getString( R.string.unknownservermessage), dMessageType & 0xFF));
					bError = true;
					
					break;
				}

			}

			catch (Exception e)
			{
				// Any read failure or decoding exception ends the loop. The logs show the last
				// message type and the last rectangle header.
				Log.v ("vncthread exception1", e.toString());
				Log.v ("vncthread exception", String.format ("MessageType: %1$d, exception:%2$s", dMessageType & 0xFF, e.getMessage()));
				Log.v ("vncthread values", String.format ("wXPosition: %1$d, wYPosition:%2$d, wWidth:%3$d, wHeight:%4$d, dwEncodingType:%5$d", dX, dY, dWidth, dHeight, dwEncodingType));
				bError = true;
				break;
			}

			catch (OutOfMemoryError ee)
			{
				Log.v ("vncthread exception2", ee.toString());
				Log.v ("vncthread exception", String.format ("MessageType: %1$d, exception:%2$s", dMessageType & 0xFF, ee.getMessage()));
				Log.v ("vncthread values", String.format ("wXPosition: %1$d, wYPosition:%2$d, wWidth:%3$d, wHeight:%4$d, dwEncodingType:%5$d", dX, dY, dWidth, dHeight, dwEncodingType));
				bError = true;
				break;
			}


		}

		// When Destroy started the shutdown, it has already closed the socket and is waiting for
		// this thread, so nothing more is done. Otherwise the UI is told and the socket is closed
		// here.
		if (!_bApplicationIsClosing)
		{
			NotifyDisconnected ();

			try
			{
				if (_theSocket != null)
					_theSocket.close();
			}
			catch (Exception e)
			{

			}
		}

	}
	///////////////////////////////////////////////////////////////////////////////////////////
	private boolean ZRLEDecode (int wX, int wY, int wWidth, int wHeight)
	{
		// Decodes one ZRLE rectangle. A 32-bit length and that many compressed bytes are read and
		// inflated through the shared inflater. The result is split into 64 x 64 tiles, each
		// decoded into TempBuffer and drawn. The tile code writes two bytes per pixel. Returns
		// false when the data cannot be read or an exception occurs.
		int bpp_size = (_setformat.PixelFormat.BitsPerPixel / 8);
		
		// Bitmap change notifications are suspended while the tiles are drawn, and resumed after
		// the last tile on success.
		SuspendBitmapChanged (true);

		try
		{
			if (_ZRLEinflater == null)
				_ZRLEinflater = new Inflater ();


			int subencoding;
			// Read the encoded length
			int datalength = Tools.ntohl (ReadINT32(_InputStream));

			// The whole compressed block is read before decoding begins.
			byte ZRLEBuffer[] = new byte[datalength];

			if (!ReadBuffer (_InputStream, ZRLEBuffer, datalength))
				return false;

			_ZRLEinflater.setInput (ZRLEBuffer);

			ByteArrayInputStream bis = new ByteArrayInputStream(ZRLEBuffer); 
			InflaterInputStream inflaterInput = new InflaterInputStream (bis, _ZRLEinflater); 

			int tw, th;
			int runLength, palSize;
			int end_x = wX + wWidth;
			int end_y = wY + wHeight;

			_buffer.SetStream (inflaterInput);

			// 64x64 tiles
			for (int ty = wY; ty < end_y; ty += 64)
			{
				// Edge tiles are smaller: y = 10 with a height of 100 ends at 110, giving tiles at
				// 10 (64 high) and at 74 (36 high).
				th = Math.min(end_y, ty + 64) - ty;
				for (int tx = wX; tx < end_x; tx += 64)  
				{
					tw = Math.min(end_x, tx + 64) - tx;
					// Read the subencoding byte of the tile
					subencoding = _buffer.Pop8();
					// The top bit selects run-length coding, and the low seven bits give the
					// palette size. 0x82 is palette RLE with 2 colours, 0x80 plain RLE, 0x00 raw
					// pixels and 0x01 a solid tile.
					runLength = (subencoding & 128) != 0 ? 1 : 0;
					palSize = subencoding & 127;
					// Read the palette (if any)
					_buffer.Pop16(palette, palSize);

					int out = 0;

					// A one-colour tile is filled directly with its palette entry converted to
					// ARGB, whatever the RLE bit says.
					if (palSize == 1)
					{
						
						FillImage(tx, ty, tw, th, GetColor (palette[0]));
						continue;
					}

					if (runLength == 0)
					{
						// Palette size 0 without RLE means raw pixels: tw * th * bpp_size bytes
						// copied straight into TempBuffer.
						if (palSize == 0)
						{
							// Raw pixel data
							_buffer.Pop (TempBuffer, tw*th*bpp_size);
						}
						else
						{
							int out_ptr = 0;
							int euh_out_ptr;
							// Packed indices
							// Calculate how many bits are necessary to encode number of colours in palette
							int bppp = 2;
							byte remaining_nibbles;
							byte nibbles;

							// Index width: 2 colours use 1 bit, 3 or 4 use 2 bits, 5 to 16 use 4
							// bits, and more use 8 bits.
							if (palSize > 16)
								bppp = 8;
							else if (palSize > 4)
								bppp = 4;
							else if (palSize <= 2)
								bppp = 1;

							for (int y = 0; y < th; y++)
							{
								// Each row starts on a fresh byte, so unused bits at the end of a
								// row are dropped. A 5-pixel row at 1 bit per index takes one
								// byte, and its 3 lowest bits are ignored.
								euh_out_ptr = out_ptr + tw * bpp_size;
								remaining_nibbles = 0;
								nibbles = 0;
								for (; out_ptr < euh_out_ptr; out_ptr += bpp_size)
								{
									if (remaining_nibbles == 0)
									{
										nibbles = (byte)_buffer.Pop8 ();
										remaining_nibbles = 8;
									}
									remaining_nibbles -= bppp;
									// Indices are taken from the high bits first: with 2 bits per
									// index, byte 0xE4 (11 10 01 00) gives 3, 2, 1, 0.
									byte index_in_palette = (byte) ((nibbles >>> remaining_nibbles) & ((1 << bppp) - 1) & 0x7F); //part of the byte pointed by the mask
									// Each pixel is written low byte first, two bytes per pixel.
									TempBuffer[out_ptr] = (byte)(palette[index_in_palette] & 0xff);
									TempBuffer[out_ptr + 1] = (byte)((palette[index_in_palette]>>>8) & 0xff);
								}
							}
						}
					}
					else
					{

						if (palSize == 0)
						{
							// Plain RLE
							int end_of_pixel = out + tw*th*bpp_size;
							while (out < end_of_pixel)
							{
								// Plain RLE: a pixel value, then the run length minus one as a sum
								// of bytes that continues while a byte is 255. Bytes 255 and 10
								// give 1 + 255 + 10 = 266 pixels.
								int color = _buffer.Pop16();
								int run_length = 1;
								int b;
								do {

									b = _buffer.Pop8();
									run_length += b;
								} while (b == 255);

								while (run_length-- > 0)
								{
									TempBuffer[out] = (byte)(color & 0xff);
									TempBuffer[out+1] = (byte) ((color>>>8) & 0xff);
									out += bpp_size;
								}

							}

						}
						else
						{
							// Palette RLE
							int end_of_pixel = out + tw*th*bpp_size;
							while (out < end_of_pixel)
							{
								// Palette RLE: an index byte with its top bit clear is a single
								// pixel. With the top bit set, a run length follows, coded as in
								// plain RLE, and the low seven bits select the colour.
								int index = _buffer.Pop8();
								int run_length = 1;
								if ((index & 128) != 0)
								{
									int b;
									do
									{

										b = _buffer.Pop8();
										run_length += b;
									} while (b == 255);
								}
								index &= 0x7F;
								int color = palette [index];

								while (run_length-- > 0)
								{
									TempBuffer[out] = (byte)(color & 0xff);
									TempBuffer[out+1] = (byte) ((color>>>8) & 0xff);
									out += bpp_size;
								}

							}

						}

					}
					// Every tile coding except the solid fill ends here, with the tile drawn from
					// TempBuffer.
					SetZoneImageBitmap(tx, ty, tw, th, TempBuffer);
				}

			}
		}
		catch (Exception e)
		{
			Log.v ("ZRLEDecode", e.toString ());
			return false;
		}

		SuspendBitmapChanged (false);
		return true;
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	//encrypts the authentication challenge with the password, null on failure
	private byte[] vncEncryptBytes (byte[] bytes, String passwd)
	{

		// Returns null and logs when encryption throws; the callers then only log it and send no
		// response.
		Encryption encryption = new Encryption(passwd, 8);

		byte[] encrypted = null;
		try
		{
			encrypted = encryption.encrypt(bytes);
		}
		catch (Exception e)
		{
			Log.v ("vncEncryptBytes", e.getMessage () + "--" +  e.toString ());
		}
		return encrypted;

	}
	///////////////////////////////////////////////////////////////////////////////////////////
	private boolean ExistsSecurity (byte Buffer[], int dCount, int dSecurity)
	{
		// Compares each of the first dCount bytes as unsigned, so a byte 0x81 matches 129.
		boolean bRet = false;
		for (int i=0; i<dCount; i++)
		{
			if (((int)Buffer[i] & 0xFF) == dSecurity)
			{
				bRet = true;
				break;
			}
		}
		return bRet;

	}
	///////////////////////////////////////////////////////////////////////////////////////////
	// UltraVNC MS-Logon: Diffie-Hellman key exchange, then the user name (256 bytes)
	// and the password (64 bytes) are sent DES encrypted with the shared key
	boolean AuthMsLogon (String username, String password) throws Exception
	{

		// Fixed-size fields, 256 bytes for the user name and 64 for the password, sent encrypted
		// after the public value.
		byte user[] = new byte[256];
		byte passwd[] = new byte[64];

		// Three 64-bit values are read in network order before anything is sent.
		long gen = Tools.ntohll (ReadINT64(_InputStream));
		long mod = Tools.ntohll (ReadINT64(_InputStream));
		long resp = Tools.ntohll (ReadINT64(_InputStream));

		DH dh = new DH(gen, mod);
		long pub = dh.createInterKey();
		// Pushed without a Send, so the public value goes out in the same Send as the encrypted
		// fields below.
		_CacheBuffer.Push(DH.longToBytes(pub));
		long key = dh.createEncryptionKey(resp);
		System.out.println("gen=" + gen + ", mod=" + mod + ", pub=" + pub);


		DesCipher des = new DesCipher(DH.longToBytes(key));


		System.arraycopy(username.getBytes(), 0, user, 0, username.length());
		if (username.length() < 256)
		{
			for (int i=username.length(); i < 256; i++)
				user[i] = 0;
		}

		System.arraycopy(password.getBytes(), 0, passwd, 0, password.length());
		if (password.length() < 32)
		{
			for (int i=password.length(); i < 32; i++)
				passwd[i] = 0;
		}

		des.encryptText(user, user, DH.longToBytes(key));
		des.encryptText(passwd, passwd, DH.longToBytes(key));

		// Order on the wire: public value, user field, password field.
		_CacheBuffer.Push(user);
		_CacheBuffer.Push(passwd);
		_CacheBuffer.Send();
		return true;
	}
	///////////////////////////////////////////////////////////////////////////////////////////	
	private String readReasonString ()
	{
		// Reads a 32-bit length and at most 256 of the bytes, widening each byte directly to a
		// char; a length of 300 reads 256. Returns an empty string for a length of zero or less.
		// Otherwise it returns a line break, the localized server message label and the quoted
		// text. If reading fails, it returns the exception message.
		String strRet			= "";
		int  dDataSize = 0;

		try
		{
			dDataSize = Tools.ntohl (ReadINT32(_InputStream));
			if (dDataSize > 0)
			{
				Log.v ("readReason", String.format("%1$d bytes",dDataSize));
				if (dDataSize >=256)
					dDataSize = 256;
				byte cReason[] = new byte[dDataSize];
				ReadBuffer (_InputStream, cReason, dDataSize);
				char cReasonTranslated[] = new char[cReason.length];
				for (int i=0; i<cReason.length; i++)
				{
					cReasonTranslated[i] = (char)cReason[i];
				}
				strRet = String.valueOf (cReasonTranslated);
				if (strRet.length () != 0)
					strRet = "\n" + _ParentActivity.getResources().getString(R.string.servermessage) + " '" + strRet +"'";
			}
		}
		catch (Exception e) 
		{
			strRet = e.getMessage ();
		}

		return strRet;
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override //IRemoteDesktop
	public boolean Connect ()
	{


		// Runs the whole handshake synchronously on the calling thread. Returns true only after
		// SetEncodings was sent and the reader thread started; on false, it calls Destroy before
		// returning.
		boolean bRet = false;
		String strError = null;
		boolean bFrameBufferInvalidSize = false;
		boolean bUserCanceled = false;

		String strSockerHeader			= null;
		int dMajor = 0;
		int dMinor = 0;
		int dSecurityType	= VNC_SECURITY_TYPE_INVALID;
		int ulSecurityResult = VNC_SECURITY_RESULT_FAILED;
		int dRfbCapCount	= 0;
		byte cSecurityTypes[] = new byte[256];
		int dAuthentificationTypeCount = 0;

		// Set before any I/O, so an OnResume during the handshake is deferred.
		_bIsConnecting = true;

		try
		{
			Resources r = _ParentActivity.getResources(); 

			Log.v("RemoteDesktopVNC", "Connecting");

			_theSocket =  new Socket();

			InetSocketAddress isa;
			String strTargetAddr;
			int dTargetPort;
			
			// With a proxy, the socket goes to the proxy; the target values are used in error
			// messages.
			if (_bUseProxy)
			{
				isa = new InetSocketAddress(_ProxyAddr, _ProxyPort);
				strTargetAddr = _ProxyAddr;
				dTargetPort = _ProxyPort;
			}
			else
			{
				isa = new InetSocketAddress(_ServerAddr, _ServerPort);
				strTargetAddr = _ServerAddr;
				dTargetPort = _ServerPort;
			}

			try
			{
				DefaultConfigValues vd = new DefaultConfigValues (_ParentActivity);
				// The configured timeout is in seconds: 10 gives 10000 ms. A failure only records
				// an error, and the isConnected check below then skips the handshake.
				_theSocket.connect (isa, vd.ConnectionTimeout * 1000);
			} 
			catch (Exception e) 
			{
				if (_bUseProxy)
					SetLastError(String.format(r.getString(R.string.cannotconnectonproxy), _ProxyAddr, _ProxyPort));
				else
					SetLastError(String.format(r.getString(R.string.cannotconnect), _ServerAddr, _ServerPort));
			}

			if (_theSocket.isConnected())
			{
				Log.v ("RemoteDesktopVNC", "Connected");

				_theSocket.setTcpNoDelay (true); //disable nagle's algorithm

				_InputStream = _theSocket.getInputStream ();
				_OutputStream =  _theSocket.getOutputStream ();


				// Created before any protocol message, so the later steps and the reader thread
				// can use it.
				_CacheBuffer = new CacheBuffer (_InputStream, _OutputStream);

				// The server opens with a version string such as "RFB 003.008".
				strSockerHeader = ReadString (_InputStream);
				Log.v ("Connect", "Magic=" + strSockerHeader);

				if (strSockerHeader != null && strSockerHeader.length() != 0 && strSockerHeader.toLowerCase().startsWith("rfb"))
				{
					// VNC_MSG_PROTOCOLVERSION
					Scanner scanner = new Scanner (strSockerHeader).useDelimiter("[ .]");
					// Tokens are split on spaces and dots: "RFB 003.008" gives RFB, 3 and 8, so
					// dMajor is 3 and dMinor is 8.
					scanner.next();
					dMajor = scanner.nextInt();
					dMinor = scanner.nextInt();
					scanner.close();

					if (dMajor == 0 && dMinor == 0)
					{
						// version 0.0: a repeater waiting for the target address
						if (!_bUseProxy)
						{
							// A 0.0 answer without a configured proxy means the address points at
							// a repeater, so the connection is ended with an explanation.
							strError = String.format(r.getString(R.string.usingaproxy), strTargetAddr, dTargetPort);
							SetLastError(strError);
							throw new Exception (strError);
						}

						String strTemp = String.format("%1$s:%2$d", _ServerAddr, _ServerPort);
						RemoteDesktopViewer._CurrentInstance.thDisplayMessageOnConnectingProgress(r.getString(R.string.connectedtoproxyawaitingresponse) + " " + strTemp);

						// The target is sent as "address:port", followed by 250 minus its length
						// zero bytes: a 14-character target gets 236.
						WriteString (_OutputStream, strTemp);

						// the target address is sent in a 250 bytes block
						byte cBytes[] = new byte[250 - strTemp.length ()];
						cBytes[0] = 0;
						WriteBuffer (_OutputStream, cBytes);


						// After a short pause, the real server's version string is awaited for at
						// most 20 seconds; a timeout ends the connection with an error.
						Thread.sleep (500);
						_theSocket.setSoTimeout (20000);
						boolean bTimeOut = true;
						try 
						{
							strSockerHeader = ReadString (_InputStream);
							bTimeOut = false;
						} catch (Exception e) {
						}

						if (bTimeOut)
						{
							strError = String.format(r.getString (R.string.noresponsefromproxy), _ServerAddr, _ServerPort, 20);
							SetLastError(strError);
							throw new Exception (strError);
						}

						_theSocket.setSoTimeout (0); // wait indefinitely after this step

						// The version is parsed again from the real server's header, and the rest
						// of the handshake uses it.
						scanner = new Scanner (strSockerHeader).useDelimiter("[ .]");
						scanner.next();
						dMajor = scanner.nextInt();
						dMinor = scanner.nextInt();
					}
					else if (_bUseProxy)
					{
						// A proxy that answers with a normal version is not a repeater. The user
						// is told, and the handshake continues with whatever answered.
						String strTemp2 = String.format(r.getString(R.string.isnotaproxy), _ServerAddr, _ServerPort);
						RemoteDesktopViewer._CurrentInstance.thDisplayMessageOnConnectingProgress(strTemp2);	
					}

					Log.v ("RemoteDesktopVNC RFB version", String.format ("%1$d.%2$d", dMajor, dMinor));
					int iServerRFBVersion = DetectedServerVNC.LVERSION (dMajor, dMinor);
					_DetectedServer.SetServerRFB (iServerRFBVersion);


					RemoteDesktopViewer._CurrentInstance.thDisplayMessageOnConnectingProgress(r.getString(R.string.authenticationisrunning));
					
					// Servers above 3.6 use the type-list handshake: the client sends its version,
					// then picks one of the offered security types.
					if (iServerRFBVersion > DetectedServerVNC.LVERSION (3, 6))
					{
						if (iServerRFBVersion >= DetectedServerVNC.LVERSION (3, 7)) 
						{
							// A server above 3.8, such as 4.1 in the ordering these comparisons
							// use, is answered with "RFB 003.008" and treated as 3.8 from here on.
							if (iServerRFBVersion > DetectedServerVNC.LVERSION (3, 8))
							{
								//use <= 3.8 protocol handshake
								String strVersion = "RFB 003.008" + "\n";
								WriteString (_OutputStream, strVersion);

								iServerRFBVersion = DetectedServerVNC.LVERSION (3, 8);
							}
							else
							{
								// Otherwise the server's own version line is echoed back.
								String strVersion = strSockerHeader + "\n";
								WriteString(_OutputStream, strVersion);
							}

							byte cTypeCount = ReadUINT8 (_InputStream);
							// A count of zero means the server refused: a reason string follows,
							// dSecurityType stays invalid, and the switch below reports failure.
							if (cTypeCount == 0)  //server didn't send any authentification scheme
							{
								Log.v ("Connect", "reading reason string"); 
								String reason = readReasonString ();
								SetLastError(r.getString(R.string.authentificationfailed) + reason);
							}
							else
							{
								//read the authentification types
								dAuthentificationTypeCount = cTypeCount & 0xFF;
								ReadBuffer (_InputStream, cSecurityTypes, cTypeCount);

								// Starts from the smallest offered number: an offer of 2 and 1
								// selects 1.
								for (int i=0; i<cTypeCount; i++)
								{
									Log.v ("RemoteDesktopVNC recev sec type ", String.format ("%1$d = %1$x", ((int) cSecurityTypes[i]) & 0xFF ));

									if (dSecurityType == VNC_SECURITY_TYPE_INVALID)
										dSecurityType = (int) cSecurityTypes[i] & 0xFF;
									else
										dSecurityType = Math.min ((int)cSecurityTypes[i] & 0xFF, dSecurityType);
								}

								// Tight is preferred whenever it is offered. Otherwise types 17
								// and 113 offered together select 113, so an offer of 2, 17 and
								// 113 gives 113.
								if ( ExistsSecurity (cSecurityTypes, dAuthentificationTypeCount, VNC_SECURITY_TYPE_TIGHT))
								{
									Log.v ("RemoteDesktopVNC", "Choosen security type TIGHT");
									dSecurityType = VNC_SECURITY_TYPE_TIGHT;
								}
								else if ( ExistsSecurity (cSecurityTypes, dAuthentificationTypeCount, VNC_SECURITY_TYPE_ULTRAVNC) && 
										ExistsSecurity (cSecurityTypes, dAuthentificationTypeCount, VNC_SECURITY_TYPE_ULTRAVNCMSLOGON))
								{
									Log.v ("RemoteDesktopVNC", "Choosen security type ULTRAVNC + MSLOGON");
									dSecurityType = VNC_SECURITY_TYPE_ULTRAVNCMSLOGON;
								}

								Log.v ("RemoteDesktopVNC", String.format ("Choosen security type %1$d", dSecurityType));
								// The choice is written as a single byte straight to the socket
								// stream.
								_OutputStream.write ( (byte) (dSecurityType & 0xFF));
							}
						}
					}
					else
					{
						//use exact same connection data here
						String strVersion = strSockerHeader + "\n";
						WriteString(_OutputStream, strVersion);

						// the server chooses the security type
						dSecurityType = Tools.ntohl (ReadINT32(_InputStream));
						// Before 3.7, the server chooses the type and sends it as 32 bits; zero
						// means this host was refused.
						ulSecurityResult = dSecurityType != VNC_SECURITY_TYPE_INVALID ? VNC_SECURITY_RESULT_OK : VNC_SECURITY_RESULT_FAILED;
						Log.v ("VNC_VERSION <= (3,6)", String.format ("ulSecurityType=%1$d, ulSecurityResult=%2$d", 
								dSecurityType & 0xFF, ulSecurityResult));

						if (dSecurityType == VNC_SECURITY_TYPE_INVALID)
						{

							strError = String.format (_ParentActivity.getResources().getString(R.string.theserverbannedyourhost));
							SetLastError(strError);
							throw new Exception (strError);
						}
					}

					// The switch uses only the low byte of the chosen type.
					switch (dSecurityType & 0xFF)
					{
					case VNC_SECURITY_TYPE_NONE:
						// Only 3.8 and later send a security result after None is chosen.
						if (iServerRFBVersion >= DetectedServerVNC.LVERSION (3, 8))
							ulSecurityResult = Tools.ntohl (ReadINT32(_InputStream));
						else
							ulSecurityResult = VNC_SECURITY_RESULT_OK;
						break;

					case VNC_SECURITY_TYPE_VNC_AUTHENTICATION:
					{
						// An empty password opens the logon window; a null answer means the user
						// cancelled.
						if (_VNCPassword.length() == 0)
						{
							DialogLogonInfo logonInfo = RemoteDesktopViewer._CurrentInstance.invoqueLogonWindow(false, "", _VNCPassword);
							if (logonInfo == null)
								bUserCanceled = true;
							else
								_VNCPassword = logonInfo._CurrentPassword;
						}

						if (bUserCanceled)
						{
							Log.v ("RemoteDesktopVNC", "auth canceled");
							ulSecurityResult = VNC_SECURITY_RESULT_FAILED;
						}
						else
						{
							byte cChallenge[] = new byte[CHALLENGESIZE];
							// 16 challenge bytes are read, encrypted with the password and written
							// back, and a 32-bit result follows. On failure, a reason string is
							// read.
							ReadBuffer (_InputStream, cChallenge, CHALLENGESIZE);
							byte cEncryptedChallenge[] = vncEncryptBytes (cChallenge, _VNCPassword);
							if (cEncryptedChallenge == null)
								Log.v ("RemoteDesktopVNC", "EncriptedChallenge null");
							else
							{
								WriteBuffer (_OutputStream, cEncryptedChallenge);
								ulSecurityResult = Tools.ntohl (ReadINT32(_InputStream));
								if (ulSecurityResult != VNC_SECURITY_RESULT_OK)
								{
									String reason = readReasonString ();
									SetLastError(r.getString(R.string.authentificationfailed) + reason);
								}

								// A 3.6 server that reaches this point is recorded as the old
								// server type, with server version 1.0.0 and file transfer version
								// rfbFileTransferVersion.
								if (iServerRFBVersion == DetectedServerVNC.LVERSION (3, 6))
								{
									_DetectedServer.SetServerVersion (DetectedServerVNC.LVERSION (1, 0, 0));
									_DetectedServer.SetFTProtocolVersion (VNC_RFBFT.rfbFileTransferVersion);
									_DetectedServer.SetServer (DetectedServerVNC.KNOWN_VNCSERVERTYPE_OLDULTRAVNCORX11VNC, "UltraVNC(old) or X11VNC");
									Log.v ("VNC_VERSION == (3,6)", "assuming supports Ultra files transfer.");
								}
							}
						}
						break;
					}

					case VNC_SECURITY_TYPE_TIGHT:
					{
						// Tight security: a list of tunnel capabilities comes first. If any are
						// offered, 0 is sent back to use none.
						int dTunnelsCount = Tools.ntohl (ReadINT32(_InputStream));
						Log.v ("VNC_SECURITY_TYPE_TIGHT", "TunnelsCount=" + dTunnelsCount);
						if (dTunnelsCount != 0)
						{
							VNC_RfbCapabilityInfo tunnelInfo = new VNC_RfbCapabilityInfo();
							for (int i=0; i<dTunnelsCount; i++)
							{
								tunnelInfo.From (this, _InputStream);
								tunnelInfo.Display ();
							}
							WriteINT32 (_OutputStream, Tools.htonl (0)); // no tunneling
						}

						// Next comes a list of authentication capabilities. An empty list means no
						// authentication: the 32-bit value that follows is read and treated as
						// success.
						dRfbCapCount = Tools.ntohl (ReadINT32(_InputStream));
						Log.v ("VNC_SECURITY_TYPE_TIGHT", "CapsCount=" + dRfbCapCount);
						if (dRfbCapCount == 0)
						{
							ReadINT32(_InputStream);
							ulSecurityResult = VNC_SECURITY_RESULT_OK;
							break;
						}

						VNC_RfbCapabilityInfo info = new VNC_RfbCapabilityInfo();
						Log.v ("TIGH ", "Security types");
						boolean bVNCAuthenticationSupported = false;
						boolean bNoAuthenticationSupported = false;
						for (int i=0; i<dRfbCapCount; i++)
						{
							info.From (this, _InputStream);
							info.Display ();
							if (info.Code == VNC_SECURITY_TYPE_NONE)
								bNoAuthenticationSupported = true;
							if (info.Code == VNC_SECURITY_TYPE_VNC_AUTHENTICATION)
								bVNCAuthenticationSupported = true;
						}

						// VNC authentication is chosen over None when both are offered. The chosen
						// code is sent as 32 bits before the challenge.
						if (bVNCAuthenticationSupported)
						{
							if (_VNCPassword.length() == 0)
							{
								DialogLogonInfo logonInfo = RemoteDesktopViewer._CurrentInstance.invoqueLogonWindow(false, "", _VNCPassword);
								if (logonInfo == null)
									bUserCanceled = true;
								else
									_VNCPassword = logonInfo._CurrentPassword;
							}

							if (bUserCanceled)
							{
								Log.v ("RemoteDesktopVNC", "auth canceled");
								ulSecurityResult = VNC_SECURITY_RESULT_FAILED;
							}
							else
							{
								WriteINT32 (_OutputStream, Tools.htonl (VNC_SECURITY_TYPE_VNC_AUTHENTICATION));
								byte cChallenge[] = new byte[CHALLENGESIZE];
								ReadBuffer (_InputStream, cChallenge, CHALLENGESIZE);
								byte cEncryptedChallenge[] = vncEncryptBytes (cChallenge, _VNCPassword);
								if (cEncryptedChallenge == null)
									Log.v ("RemoteDesktopVNC", "EncriptedChallenge null");
								else
								{
									WriteBuffer (_OutputStream, cEncryptedChallenge);
									ulSecurityResult = Tools.ntohl (ReadINT32(_InputStream));
									if (ulSecurityResult != VNC_SECURITY_RESULT_OK)
									{
										String reason = readReasonString ();
										SetLastError(r.getString(R.string.authentificationfailed) + reason);
									}
								}
							}
						}
						else if (bNoAuthenticationSupported)
						{
							// With only None offered, its code is sent and the following 32-bit
							// value is read.
							WriteINT32 (_OutputStream, Tools.htonl (VNC_SECURITY_TYPE_NONE));
							ReadINT32(_InputStream);
							ulSecurityResult = VNC_SECURITY_RESULT_OK;
						}
						else
							SetLastError(r.getString(R.string.nocompatiblesecurityattributes));
						break;
					}

					case VNC_SECURITY_TYPE_ULTRAVNCMSLOGON:
					case VNC_SECURITY_TYPE_ULTRAVNCMSLOGON2:
					{
						Log.v ("RemoteDesktopVNC", "manage security VNC_SECURITY_TYPE_ULTRAVNC");
						// Both login fields must be set; otherwise the logon window opens in login
						// mode, prefilled with the stored values.
						if (_MSLogonUser.length() == 0 || _MSLogonPassword.length() == 0)
						{
							DialogLogonInfo logonInfo = RemoteDesktopViewer._CurrentInstance.invoqueLogonWindow(true, _MSLogonUser, _MSLogonPassword);
							if (logonInfo == null)
								bUserCanceled = true;
							else
							{
								_MSLogonUser = logonInfo._CurrentLogon;
								_MSLogonPassword = logonInfo._CurrentPassword;
							}
						}

						if (bUserCanceled)
						{
							Log.v ("RemoteDesktopVNC", "auth canceled");
							ulSecurityResult = VNC_SECURITY_RESULT_FAILED;
						}
						else
						{
							AuthMsLogon (_MSLogonUser, _MSLogonPassword);
							// The 32-bit result of the login exchange; any non-zero value fails,
							// with a reason string.
							int dAuthResult = Tools.htonl (ReadINT32(_InputStream));
							Log.v ("RemoteDesktopVNC", "received mslogn result " + dAuthResult);
							if (dAuthResult != VNC_SECURITY_RESULT_OK)
							{
								String reason = readReasonString ();
								Log.v ("authResult reason", reason);
								SetLastError(r.getString(R.string.mslogonauthentificationfailed) + " " + reason);
								ulSecurityResult = VNC_SECURITY_RESULT_FAILED;
							}
							else
								ulSecurityResult = VNC_SECURITY_RESULT_OK;
						}
						break;
					}

					default:
						// Any other type is reported by its number and fails.
						strError = String.format(r.getString(R.string.securitytypenotsupported), dSecurityType & 0xFF);
						Log.v ("RemoteDesktopVNC", strError);
						SetLastError(r.getString(R.string.authentificationfailed) + ": " + strError);
						ulSecurityResult = VNC_SECURITY_RESULT_FAILED;
						break;
					}

					Log.v ("Security result:", String.format ("ulSecurityResult=%1$d", ulSecurityResult));

					String strSecurityResult = "";
					if (ulSecurityResult == VNC_SECURITY_RESULT_OK)
						strSecurityResult = "OK";
					else
						strSecurityResult = "FAILED";

					Log.v ("Security result:", strSecurityResult);

					// A failed result sets a generic authentication error unless the user
					// cancelled. On success, the shared-session flag 1 is sent as the ClientInit
					// message.
					if (ulSecurityResult != VNC_SECURITY_RESULT_OK)
					{
						if (!bUserCanceled) //don't write this error message if user cancels
							SetLastError (r.getString(R.string.authentificationfailed));
					}
					//Client Initialisation Message, shared flag
					else if (WriteByte (_OutputStream, (byte)1))
					{
						// ServerInit: width and height, pixel format, a 32-bit name length, then
						// the name bytes.
						_VNCServerInit = new VNC_SERVER_INIT ();
						_VNCServerInit.wFrameBufferWidth = Tools.ntohs(ReadINT16(_InputStream));
						_VNCServerInit.wFrameBufferHeight = Tools.ntohs(ReadINT16(_InputStream));

						Log.v ("RemoteDesktopVNC", String.format ("%1$d * %2$d", 
								_VNCServerInit.wFrameBufferWidth, 
								_VNCServerInit.wFrameBufferHeight));

						// A zero dimension is only flagged here. If an exception follows, the
						// catch reports the zero-size message instead of the exception text.
						if (_VNCServerInit.wFrameBufferWidth == 0 || _VNCServerInit.wFrameBufferHeight == 0)
							bFrameBufferInvalidSize = true;
						SetDesktopSize(_VNCServerInit.wFrameBufferWidth & 0xFFFF, _VNCServerInit.wFrameBufferHeight & 0xFFFF);

						_VNCServerInit.PixelFormat.From (this, _InputStream);

						_VNCServerInit.dwNameLength = Tools.ntohl (ReadINT32(_InputStream));
						byte dData[] = new byte[_VNCServerInit.dwNameLength];
						ReadBuffer(_InputStream, dData, _VNCServerInit.dwNameLength);
						// The name is decoded with the platform's default charset.
						m_VNCHostName = new String (dData);

						Log.v ("RemoteDesktopVNC", "Desktop name=" + m_VNCHostName);

						boolean bTightServerDetected = false;
						boolean bFC000107Detected = false;
						boolean bFC000106Detected = false;
						boolean bFFFFFF21Detected = false; // desktop size pseudo encoding
						boolean bCursorPosDetected = false;
						boolean bRichCursorDetected = false;

						// Only after Tight security does ServerInit carry interaction
						// capabilities: three 16-bit counts and padding, then that many capability
						// records for server messages, client messages and encodings.
						if (dSecurityType == VNC_SECURITY_TYPE_TIGHT)
						{
							// Tight interaction capabilities
							int nServerMessageTypes = Tools.ntohs(ReadINT16(_InputStream));
							int nClientMessageTypes = Tools.ntohs(ReadINT16(_InputStream));
							int nEncodingTypes = Tools.ntohs(ReadINT16(_InputStream));
							ReadINT16(_InputStream); // padding
							Log.v ("TIGH Caps", String.format ("srv messages:%1$d client messages:%2$d encodings:%3$d", nServerMessageTypes, nClientMessageTypes, nEncodingTypes));

							VNC_RfbCapabilityInfo info = new VNC_RfbCapabilityInfo();

							Log.v ("TIGH ", "nServerMessageTypes");
							for (int i=0; i<nServerMessageTypes; i++)
							{
								info.From (this, _InputStream);
								info.Display ();
								// A vendor signature starting with TGHT in any of the three lists
								// marks the server as Tight. The codes checked alongside refine
								// the version and enable the optional pseudo-encodings.
								if (!bTightServerDetected && new String(info.vendorSignature).toUpperCase().startsWith("TGHT"))
									bTightServerDetected = true;
								if (!bFC000107Detected && info.Code == 0xFC000107)
									bFC000107Detected = true;
							}

							Log.v ("TIGH ", "nClientMessageTypes");
							for (int i=0; i<nClientMessageTypes; i++)
							{
								info.From (this, _InputStream);
								info.Display ();
								if (!bTightServerDetected && new String(info.vendorSignature).toUpperCase().startsWith("TGHT"))
									bTightServerDetected = true;
								if (!bFC000106Detected && info.Code == 0xFC000106)
									bFC000106Detected = true;
							}

							Log.v ("TIGH ", "nEncodingTypes");
							for (int i=0; i<nEncodingTypes; i++)
							{
								info.From (this, _InputStream);
								info.Display ();
								if (!bTightServerDetected && new String(info.vendorSignature).toUpperCase().startsWith("TGHT"))
									bTightServerDetected = true;
								if (!bCursorPosDetected && info.Code == VNCENCODING_TIGH_POINTPOS)
									bCursorPosDetected = true;
								if (!bRichCursorDetected && info.Code == VNCENCODING_TIGH_RICHCUR)
									bRichCursorDetected = true;
								if (!bFFFFFF21Detected && info.Code == VNCENCODING_TIGH_DESKTOPSIZE)
									bFFFFFF21Detected = true;
							}

							Log.v ("TIGH detection bTightServerDetected: ", bTightServerDetected ? "YES" : "NO");
							Log.v ("TIGH detection bFC000107Detected: ", bFC000107Detected ? "YES" : "NO");
							Log.v ("TIGH detection bFC000106Detected: ", bFC000106Detected ? "YES" : "NO");
							Log.v ("TIGH detection bFFFFFF21Detected: ", bFFFFFF21Detected ? "YES" : "NO");

							if (bTightServerDetected)
							{
								_DetectedServer.SetServer (DetectedServerVNC.KNOWN_VNCSERVERTYPE_TIGHVNC, "TighVNC");
								// Both 0xFC000107 among the server messages and 0xFC000106 among
								// the client messages give version 2.5.1; otherwise 1.3.9 is
								// recorded.
								if (bFC000107Detected && bFC000106Detected)
									_DetectedServer.SetServerVersion (DetectedServerVNC.LVERSION (2, 5, 1));
								else
									_DetectedServer.SetServerVersion (DetectedServerVNC.LVERSION (1, 3, 9));
							}
						}

						//SetPixelFormat
						_setformat = new VNC_SET_PIXEL_FORMAT ();
						// The default format is written to the server and also kept in _setformat,
						// whose BitsPerPixel the decoders use, so the server and the decoders
						// agree on the pixel size.
						_setformat.PixelFormat.ToDefault();
						_setformat.To (this, _OutputStream);

						// SetEncodings
						synchronized (_CacheBuffer)
						{
							// SetEncodings: type 2, one padding byte, a 16-bit count, then the
							// 32-bit encodings in order of preference.
							_CacheBuffer.Push8 ((byte)2);
							_CacheBuffer.Push8 ((byte)0);

							// The count must match the entries pushed below. Seven are always
							// sent: CopyRect, Tight, ZRLE, RRE, Hextile, Raw and the file transfer
							// request. One more is added per detected Tight pseudo-encoding, plus
							// the quality levels. A maximum of 6 adds levels 0 to 6, so 7 + 7 = 14
							// before any pseudo-encodings.
							int number = 7; // fixed encodings
							if (bTightServerDetected && bCursorPosDetected)
								number++;
							if (bTightServerDetected && bRichCursorDetected)
								number++;
							if (bTightServerDetected && bFFFFFF21Detected)
								number++;

							int min_idx = 0;
							// Quality is capped at 9; a negative value sends no quality levels at
							// all.
							int max_jpeg_quality = Math.min(9, getJPGMaxCompression());
							if (max_jpeg_quality < 0)
							{
								max_jpeg_quality = -1;
								min_idx = -1;
							}

							if (min_idx != -1)
								number += max_jpeg_quality - min_idx + 1;

							_CacheBuffer.Push16(Tools.htons (number));

							//the coding preferences
							_CacheBuffer.Push32 (Tools.htonl (VNCENCODING_COPYRECT));
							_CacheBuffer.Push32 (Tools.htonl (VNCENCODING_TIGH));

							if (min_idx != -1)
							{
								// Request quality levels
								for (int i = min_idx; i <= max_jpeg_quality; i++)
									_CacheBuffer.Push32 (Tools.htonl (VNCENCODING_TIGHQUALITYLEVEL0 + i));
							}

							if (bTightServerDetected && bCursorPosDetected)
								_CacheBuffer.Push32 (Tools.htonl (VNCENCODING_TIGH_POINTPOS));
							if (bTightServerDetected && bRichCursorDetected)
								_CacheBuffer.Push32 (Tools.htonl (VNCENCODING_TIGH_RICHCUR));
							if (bTightServerDetected && bFFFFFF21Detected)
								_CacheBuffer.Push32 (Tools.htonl (VNCENCODING_TIGH_DESKTOPSIZE));

							_CacheBuffer.Push32 (Tools.htonl (VNCENCODING_ZRLE));
							_CacheBuffer.Push32 (Tools.htonl (VNCENCODING_RRE));
							_CacheBuffer.Push32 (Tools.htonl (VNCENCODING_HEXTILE));
							_CacheBuffer.Push32 (Tools.htonl (VNCENCODING_RAW));
							_CacheBuffer.Push32 (Tools.htonl (VNCENCODING_WANTFTPROTOCOLVERSION));
							boolean bres = _CacheBuffer.Send();

							// _bIsConnecting is cleared before the thread starts, so
							// SendUpdateRequest does not drop the thread's first full-screen
							// request. The thread starts while this method still holds the buffer
							// monitor, so that first request waits until this block is left.
							if (bres)
							{
								// connected: the reader thread's first request asks for the whole screen
								_boolLock.lock();
								_bIsConnecting = false;
								_bOnResumeUpdateScreenUpdateHasBeenIgnored = false;
								_boolLock.unlock();
								_hClientThread  = new Thread(this);
								_hClientThread.start ();
								bRet = true;
							}						
						}

						// When no server type is known yet, the offered security types give a
						// guess. At 3.8, type 19 with 2 or 1 selects one type and version, and a
						// single offered type of 2 or 1 selects another. At 4.1, type 129 with 6
						// or 5 selects that second type with a later version. The list is empty
						// when the server was below 3.7.
						if (_DetectedServer.GetServerKnowsServerType() == DetectedServerVNC.KNOWN_VNCSERVERTYPE_UNKNOWN) // server not detected yet
						{
							if (_DetectedServer.GetServerRFB () == DetectedServer.LVERSION (3, 8))
							{
								if (ExistsSecurity (cSecurityTypes, dAuthentificationTypeCount, VNC_SECURITY_TYPE_TIGER19) &&
										(ExistsSecurity (cSecurityTypes, dAuthentificationTypeCount, VNC_SECURITY_TYPE_VNC_AUTHENTICATION) ||
												ExistsSecurity (cSecurityTypes, dAuthentificationTypeCount, VNC_SECURITY_TYPE_NONE)))
								{
									_DetectedServer.SetServer (DetectedServerVNC.KNOWN_VNCSERVERTYPE_TIGERVNC, "TigerVNC");
									_DetectedServer.SetServerVersion (DetectedServerVNC.LVERSION (1, 2, 0));
								}
								else if (dAuthentificationTypeCount == 1 &&
										(ExistsSecurity (cSecurityTypes, dAuthentificationTypeCount, VNC_SECURITY_TYPE_VNC_AUTHENTICATION) ||
												ExistsSecurity (cSecurityTypes, dAuthentificationTypeCount, VNC_SECURITY_TYPE_NONE)))
								{
									_DetectedServer.SetServer (DetectedServerVNC.KNOWN_VNCSERVERTYPE_REALVNC, "RealVNC");
									_DetectedServer.SetServerVersion (DetectedServerVNC.LVERSION (4, 0, 0));
								}
							}
							else if (_DetectedServer.GetServerRFB () == DetectedServer.LVERSION (4, 1))
							{
								// RA2ne (6) or RA2 (5)
								if (ExistsSecurity (cSecurityTypes, dAuthentificationTypeCount, VNC_SECURITY_TYPE_VNC4_AUTHENTICATIONMAX) &&
										(ExistsSecurity (cSecurityTypes, dAuthentificationTypeCount, 6) ||
												ExistsSecurity (cSecurityTypes, dAuthentificationTypeCount, 5)))
								{
									_DetectedServer.SetServer (DetectedServerVNC.KNOWN_VNCSERVERTYPE_REALVNC, "RealVNC");
									_DetectedServer.SetServerVersion (DetectedServerVNC.LVERSION (4, 6, 3));
								}
							}

						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			// The zero-size message replaces the exception text when the framebuffer was empty.
			if (bFrameBufferInvalidSize)
				SetLastError(_ParentActivity.getResources().getString( R.string.vnczerosize));
			else		
				SetLastError (e.getMessage ());
			Log.v ("RemoteDesktopVNC SetLastError", e.toString()); 
		}

		// A cancel replaces any earlier error text with the fixed value CANCELED.
		if (bUserCanceled)
		{
			SetLastError("CANCELED");
			Log.v ("RemoteDesktopVNC", "final last error to CANCELED, bRet="+bRet);
		}


		// Any failure tears the connection down. For a Tight server, a default cursor image with a
		// 10,10 offset is loaded.
		if (!bRet)
			Destroy ();
		else if (GetDetectedServer() != null && GetDetectedServer().GetServerKnowsServerType() == DetectedServerVNC.KNOWN_VNCSERVERTYPE_TIGHVNC) // TighVNC
		{
			_CursorDecal = new Point (10, 10);
			try
			{
				_CursorBitmap = BitmapFactory.decodeResource(_ParentActivity.getResources(), R.drawable.defaultcursor);				
			}
			catch (Exception eee)
			{
				Log.v("loading the default cursor", eee.toString());
			}
		}


		try
		{
			if (bRet)
			{
				// The skipped-resume flag is read and cleared under the lock. If it was set, a
				// full non-incremental update is requested now.
				_boolLock.lock();
				_bIsConnecting= false;
				boolean bTempOnResumeUpdateScreenUpdateHasBeenIgnored = _bOnResumeUpdateScreenUpdateHasBeenIgnored;
				_bOnResumeUpdateScreenUpdateHasBeenIgnored = false;
				_boolLock.unlock();

				if (bTempOnResumeUpdateScreenUpdateHasBeenIgnored && _VNCServerInit != null && _VNCServerInit.wFrameBufferHeight != 0 && _VNCServerInit.wFrameBufferWidth != 0)
				{
					//refresh entire screen in case the OnResume update request has been ignored
					Log.v ("RemoteDesktopVNC", "Updating entire screen because OnResume was ignored (during a connection phase)");
					synchronized(_CacheBuffer) 
					{
						_CacheBuffer.Push8((byte)3); // send message type
						_CacheBuffer.Push8((byte)0); //full screen update

						_CacheBuffer.Push16(Tools.htons ( 0 ));
						_CacheBuffer.Push16(Tools.htons ( 0 ));
						_CacheBuffer.Push16(Tools.htons (_VNCServerInit.wFrameBufferWidth));
						_CacheBuffer.Push16(Tools.htons (_VNCServerInit.wFrameBufferHeight));
						_CacheBuffer.Send ();
					}

				}
			}
		}
		catch (Exception e)
		{
			Log.v ("connection end: refresh entire", e.toString ());  
		}

		return bRet;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	@Override //IRemoteDesktop
	public int OnClick(int dButton, PointF PointerLocation) 
	{
		// A click is a press and a release at the same point, sent in one Send. Each is a 6-byte
		// PointerEvent: type 5, button mask, x and y. Coordinates are truncated to int, and
		// nothing is sent while connecting.
		if (IsConnected() && !_bIsConnecting)
		{

			SetCursorPos((int)PointerLocation.x , (int)PointerLocation.y );
			
			synchronized(_CacheBuffer) 
			{
				_CacheBuffer.Push8((byte)5); // PointerEvent(button down)
				_CacheBuffer.Push8((byte)dButton); 
				_CacheBuffer.Push16(Tools.htons((int)PointerLocation.x ));
				_CacheBuffer.Push16(Tools.htons((int)PointerLocation.y ));

				_CacheBuffer.Push8((byte)5); // PointerEvent(button up)
				_CacheBuffer.Push8((byte)0x0); // no button
				_CacheBuffer.Push16(Tools.htons((int)PointerLocation.x ));
				_CacheBuffer.Push16(Tools.htons((int)PointerLocation.y ));

				_CacheBuffer.Send ();
				Tools.Vibrate(_ParentActivity);

			}
		}
		return 0;
	}
	
	boolean onWheel (boolean bUp)
	{
		boolean bRet = false;
		if (IsConnected() && !_bIsConnecting)
		{

			// The wheel acts at the last known cursor position.
			int dWantedX = _CursorPos.left;
			int dWantedY = _CursorPos.top;
			//Scroll wheel event works like a mouse button event: button 4 up, button 5 down
			int dButton = bUp ? 3 : 4;

			// bUp gives bit 3, mask 8 (button 4); otherwise bit 4, mask 16 (button 5). A press
			// followed by a release with mask 0 makes one wheel step. Returns true only when sent.
			int buttonMask = 1 << dButton;

			synchronized(_CacheBuffer) 
			{
				_CacheBuffer.Push8((byte)5); // PointerEvent(button down)
				_CacheBuffer.Push8(  (byte) buttonMask); 
				_CacheBuffer.Push16(Tools.htons( dWantedX  ));
				_CacheBuffer.Push16(Tools.htons( dWantedY  ));

				_CacheBuffer.Push8((byte)5); // PointerEvent(button up)
				_CacheBuffer.Push8((byte)0x0); // no button
				_CacheBuffer.Push16(Tools.htons( dWantedX  ));
				_CacheBuffer.Push16(Tools.htons( dWantedY  ));

				_CacheBuffer.Send ();

				bRet = true;
			}
		}
		
		return bRet;
		
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override //IRemoteDesktop
	public int OnDoubleClick(int dButton, PointF PointerLocation) 
	{
		// Two press and release pairs are sent in one Send. Unlike OnClick, this does not test
		// _bIsConnecting.
		if (!IsConnected()) return 0;
		SetCursorPos((int)PointerLocation.x , (int)PointerLocation.y );
		
		synchronized(_CacheBuffer)
		{
			
			
			_CacheBuffer.Push8((byte)5); // PointerEvent(button down))
			_CacheBuffer.Push8((byte)dButton); 
			
			_CacheBuffer.Push16(Tools.htons((int)PointerLocation.x )); 
			_CacheBuffer.Push16(Tools.htons((int)PointerLocation.y ));

			_CacheBuffer.Push8((byte)5); // PointerEvent(button up)
			_CacheBuffer.Push8((byte)0x0); // no button
			_CacheBuffer.Push16(Tools.htons((int)PointerLocation.x ));
			_CacheBuffer.Push16(Tools.htons((int)PointerLocation.y ));

			_CacheBuffer.Push8((byte)5); // PointerEvent(button down))
			_CacheBuffer.Push8((byte)dButton); 
			
			_CacheBuffer.Push16(Tools.htons((int)PointerLocation.x )); 
			_CacheBuffer.Push16(Tools.htons((int)PointerLocation.y ));

			_CacheBuffer.Push8((byte)5); // PointerEvent(button up)
			_CacheBuffer.Push8((byte)0x0); // no button
			_CacheBuffer.Push16(Tools.htons((int)PointerLocation.x ));
			_CacheBuffer.Push16(Tools.htons((int)PointerLocation.y ));

			_CacheBuffer.Send ();
			Tools.VibrateDouble(_ParentActivity);
		}
		
		return 0;
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override //IRemoteDesktop
	public int OnButtonUp(int iButton, PointF PointerLocation)
	{
		if (!IsConnected()) return 0;
		
		SetCursorPos((int)PointerLocation.x , (int)PointerLocation.y );
		
		synchronized(_CacheBuffer)
		{
			_CacheBuffer.Push8((byte)5); // PointerEvent(button up)
			// A release always sends mask 0, reporting every button up, whatever iButton is.
			_CacheBuffer.Push8((byte) 0); 
			_CacheBuffer.Push16(Tools.htons((int)PointerLocation.x )); 
			_CacheBuffer.Push16(Tools.htons((int)PointerLocation.y));
			_CacheBuffer.Send ();
			Tools.Vibrate(_ParentActivity);
		}
		
		return 0;
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override //IRemoteDesktop
	public int OnButtonDown(int iButton, PointF PointerLocation) 
	{
		if (!IsConnected()) return 0;
		SetCursorPos((int)PointerLocation.x , (int)PointerLocation.y );
		
		synchronized(_CacheBuffer) 
		{
			_CacheBuffer.Push8((byte)5); // PointerEvent(button down)
			// Only the press is sent; a later event with mask 0, such as OnButtonUp, releases it.
			_CacheBuffer.Push8((byte)iButton); 
			_CacheBuffer.Push16(Tools.htons((int)PointerLocation.x)); 
			_CacheBuffer.Push16(Tools.htons((int)PointerLocation.y));
			_CacheBuffer.Send ();
			Tools.VibrateLong(_ParentActivity);
		}
		
		return 0;
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override //IRemoteDesktop
	public int OnMouseMove(int dButtonsDown, PointF PointerLocation)
	{
		if (!IsConnected()) return 0;

		SetCursorPos((int)PointerLocation.x , (int)PointerLocation.y );

		synchronized(_CacheBuffer) 
		{
			_CacheBuffer.Push8((byte)5); // PointerEvent
			// The mask of held buttons goes with each move, so a press, moves with that mask, then
			// a release form a drag.
			_CacheBuffer.Push8((byte)dButtonsDown); 
			_CacheBuffer.Push16(Tools.htons((int)PointerLocation.x )); 
			_CacheBuffer.Push16(Tools.htons((int)PointerLocation.y));
			_CacheBuffer.Send ();
		}
		return 0;
	}

	/*
	 * KeyEvent message:
	 * U8  message type (4)
	 * U8  down flag
	 * U16 padding
	 * U32 key sym
	 */
	private void PushKey(int dCharCode, Boolean bKeyPress)
	{
		// Appends one 8-byte KeyEvent without sending it; the callers call Send afterwards.
		_CacheBuffer.Push8((byte)4);
		_CacheBuffer.Push8(bKeyPress.booleanValue() ? (byte)1 : (byte)0);
		_CacheBuffer.Push16(0);
		_CacheBuffer.Push32(Tools.htonl(dCharCode));
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override //IRemoteDesktop
	public int OnCharsEvent (String text)
	{
		if (!IsConnected ()) return 0;

		synchronized(_CacheBuffer)
		{

			// keysyms: a Latin-1 character is its code, any other 0x01000000 + its code point
			int bb[] = text.codePoints().toArray();
			// Iterates over code points, so a character outside the basic plane becomes one key.
			for(int i=0;i < bb.length;i++ )
			{
				// Example: 'é' (U+00E9) is sent as 0xE9, and '€' (U+20AC) as 0x010020AC. Each
				// character is a press then a release, all flushed in one Send.
				int dint = bb[i] < 0x100 ? bb[i] : 0x01000000 + bb[i];
				PushKey(dint, true);
				PushKey(dint, false);
			}

			_CacheBuffer.Send();

		}


		return 0;

	}
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override //IRemoteDesktop
	public int OnPasteEvent (String text)
	{
		try
		{
			// Empty text, a lost connection or a missing buffer sends nothing.
			if (text.length() != 0 && IsConnected() && _CacheBuffer != null)
			{
				synchronized(_CacheBuffer)
				{

					// Characters that ISO-8859-1 cannot encode are replaced by the charset's
					// replacement byte.
					byte[] buffer = text.getBytes (CUTTEXT_ENCODING);
					_CacheBuffer.Push8((byte)6); // ClientCutText
					// ClientCutText header: type 6, three padding bytes (a 16-bit then an 8-bit
					// zero), a 32-bit length, then the bytes.
					_CacheBuffer.Push16((short)0);
					_CacheBuffer.Push8((byte)0);
					_CacheBuffer.Push32(Tools.htonl (buffer.length));
					_CacheBuffer.Push (buffer);
					_CacheBuffer.Send ();
				}
			}
		}
		catch (Exception e)
		{
			Log.v ("OnPasteEvent", e.toString ());
		}

		return 0;

	}
	///////////////////////////////////////////////////////////////////////////////////////////
	final static int XK_Return = 0xff0d;
	final static int XK_BackSpace = 0xff08;
	final static int XK_Escape = 0xff1b;
	final static int XK_Delete = 0xffff;

	final static int XK_Left =  0xff51;
	final static int XK_Up = 0xff52;
	final static int XK_Right = 0xff53;
	final static int XK_Down = 0xff54;

	// keys of the FX panel
	final static int XK_Print = 65377;

	final static int XK_KP_Tab = 0xff89;
	final static int XK_KP_Enter = 0xff8d;
	final static int XK_KP_Home = 0xff95;
	final static int XK_KP_Left = 0xff96;
	final static int XK_KP_Up = 0xff97;
	final static int XK_KP_Right = 0xff98;
	final static int XK_KP_Down = 0xff99;
	final static int XK_KP_Page_Up = 0xff9a;
	final static int XK_KP_Page_Down = 0xff9b;
	final static int XK_KP_End = 0xff9c;
	final static int XK_KP_Insert = 0xff9e;
	final static int XK_KP_Decimal = 0xffae;

	final static int XK_F1 = 0xffbe;
	final static int XK_F2 = 0xffbf;
	final static int XK_F3 = 0xffc0;
	final static int XK_F4 =0xffc1;
	final static int XK_F5 = 0xffc2;
	final static int XK_F6 = 0xffc3;
	final static int XK_F7 = 0xffc4;
	final static int XK_F8 = 0xffc5;
	final static int XK_F9 = 0xffc6;
	final static int XK_F10 = 0xffc7;
	final static int XK_F11 = 0xffc8;
	final static int XK_F12  = 0xffc9;
	
	final static int XK_Shift_L = 0xffe1;
	final static int XK_Shift_R = 0xffe2;
	final static int XK_Control_L = 0xffe3;
	final static int XK_Control_R = 0xffe4;
	final static int XK_Meta_L = 0xffe7;
	final static int XK_Alt_L = 0xffe9;
	final static int XK_Alt_R = 0xffea;


	// sends the modifier keys whose state changed
	void writeModifierKeyEvents(int keyFlags) {
		
		// Each changed modifier is sent as its left-hand keysym: a press if the bit is now set, a
		// release if it is now clear. From 0 to CTRL|SHIFT sends Control_L and Shift_L down, and
		// back to 0 sends both up. Nothing is flushed here; the caller sends.
		if ((keyFlags & CTRL_MASK) != (oldModifiers & CTRL_MASK))
			writeKeyEvent (XK_Control_L, ((keyFlags & CTRL_MASK) != 0));
		
		if ((keyFlags & SHIFT_MASK) != (oldModifiers & SHIFT_MASK))		
			writeKeyEvent (XK_Shift_L, ((keyFlags & SHIFT_MASK) != 0));
		
		if ((keyFlags & META_MASK) != (oldModifiers & META_MASK))
			writeKeyEvent (XK_Meta_L, ((keyFlags & META_MASK) != 0));
		
		if ((keyFlags & ALT_MASK) != (oldModifiers & ALT_MASK))				
			writeKeyEvent (XK_Alt_L, ((keyFlags & ALT_MASK) != 0));
		
		// Stored so the next call reports only changes.
		oldModifiers = keyFlags;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// Write a key event
	synchronized void writeKeyEvent(int keysym, boolean down) {
		// Only appends. It is synchronized on this object; the buffer monitor is held by
		// OnKeyEvent, which reaches this method through the three-argument overload.
		PushKey(keysym, down);
	}

	/**
	 * Modifiers are pressed before the key goes down, and the key is released before the modifiers
	 * are. A keysym of 0 sends only the modifier changes. One Send flushes the whole sequence.
	 */
	synchronized void writeKeyEvent(int keysym, int keyFlags, boolean down) {

		if (down)
			writeModifierKeyEvents (keyFlags);

		if (keysym != 0)
		{
			writeKeyEvent (keysym, down);
		}
		if (!down)
			writeModifierKeyEvents (0);

		_CacheBuffer.Send();
	}
		
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override //IRemoteDesktop
	public int OnKeyEvent (KeyEvent keyevent, boolean down) 
	{
		// Maps an Android key event to a keysym and sends it. Returns 1 when handled. Returns 0
		// with no buffer, no connection, the Menu key, or an exception while reading the event.
		int TempChar = keyevent.getKeyCode();
		int keyFlags = 0;

		if (_CacheBuffer == null)
			return 0;

		synchronized(_CacheBuffer)
		{
			boolean bDown;
			int metaState;
			try
			{
				if (!IsConnected ()) 
					return 0;

				if (TempChar == KeyEvent.KEYCODE_MENU)
					return 0;

				bDown = keyevent.getAction() == KeyEvent.ACTION_DOWN;
				metaState = keyevent.getMetaState();
			}
			catch (Exception e) 
			{
				Log.v ("OnKeyEvent",  e.toString() ); 
				return 0;
			}

			// Enter and the D-pad centre keep this default of Return.
			int dvnckey = XK_Return;
			try
			{
				switch (TempChar)
				{
				case KeyEvent.KEYCODE_BACK:
					dvnckey = XK_Escape;
					// Special keys carry the event's meta state. Character keys in the default
					// case are sent with no modifier changes.
					keyFlags = metaState;
					break;
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					keyFlags = metaState;
					break;
				case KeyEvent.KEYCODE_DEL:
					dvnckey = XK_BackSpace;
					keyFlags = metaState;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					dvnckey = XK_Up;
					keyFlags = metaState;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					dvnckey = XK_Down;
					keyFlags = metaState;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					dvnckey = XK_Left;
					keyFlags = metaState;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					dvnckey = XK_Right;
					keyFlags = metaState;
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					// volume keys act as the mouse wheel
					if (bDown)
						onWheel (true);
					// Volume keys send one wheel step on the press only, and are reported as
					// handled.
					return 1;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (bDown)
						onWheel (false);
					return 1;
				default:
					// getUnicodeChar returns 0 for keys without a character, and writeKeyEvent
					// then sends no key event.
					dvnckey = keyevent.getUnicodeChar ();
					break;
				}

				writeKeyEvent (dvnckey, keyFlags, bDown);
			}
			catch (Exception e) 
			{
				Log.v ("OnKeyEvent",  e.toString() ); 
			}
			return 1;
		}
	}

	@Override //IRemoteDesktop
	public void OnPause ()
	{
		// Only logs and calls the base class.
		Log.v ("RemoteDesktopVNC", "OnPause");
		super.OnPause();
	}
	
	@Override //IRemoteDesktop
	public void OnResume ()
	{
		Log.v ("RemoteDesktopVNC", "OnResume");
		super.OnResume();
		try
		{
			// A disconnected session requests nothing.
			if (!IsConnected ()) return;
			
			_boolLock.lock();
			// During the handshake, the request is only recorded in
			// _bOnResumeUpdateScreenUpdateHasBeenIgnored for Connect to check at its end.
			// Otherwise a full non-incremental update is requested at once.
			if (_bIsConnecting == true)
			{
				// the full screen update is sent at the end of the connection
				_bOnResumeUpdateScreenUpdateHasBeenIgnored = true;
				_boolLock.unlock();
				Log.v ("RemoteDesktopVNC", "OnResume ignored (during a connection phase)"); 
				return;
			}
			_boolLock.unlock();
			
			if (_CacheBuffer != null)
			{
				synchronized(_CacheBuffer) 
				{
					
					_CacheBuffer.Push8((byte)3); // send message type
					_CacheBuffer.Push8((byte)0); //full screen update

					_CacheBuffer.Push16(Tools.htons ( 0 ));
					_CacheBuffer.Push16(Tools.htons ( 0 ));
					_CacheBuffer.Push16(Tools.htons (_VNCServerInit.wFrameBufferWidth));
					_CacheBuffer.Push16(Tools.htons (_VNCServerInit.wFrameBufferHeight));
					_CacheBuffer.Send();		
				}
			}
		}
		catch (Exception e)
		{
		}
		
		
	}

	//////////////////////////////////////////////////////////////////
	/**
	 * FX panel keys clicked
	 */
	private void  PushKeyFX  (int dCharCode, boolean bUseDownStateDefinedInParameter, boolean bDownStateIfUseDownStateDefinedInParameterIsTrue)
	{
		// Sends either one event with the given down state, or a press and release pair.
		if (bUseDownStateDefinedInParameter == true)
		{
			PushKey (dCharCode, bDownStateIfUseDownStateDefinedInParameterIsTrue);
		}
		else
		{
				PushKey (dCharCode, true);
				PushKey (dCharCode, false);
		}
	}
	//////////////////////////////////////////////////////////////////
	@Override //IRemoteDesktopFX
	public  boolean OnClickFX (FXKey fxKey, boolean bUseDownStateDefinedInParameter, boolean bDownStateIfUseDownStateDefinedInParameterIsTrue)
	{
		// Delegates with the key's resource id. It always returns false, because the delegate
		// does.
		boolean bRet = false;
		try
		{
			bRet = OnClickFX (fxKey.GetResourceID(), bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
		}
		catch (Exception e)
		{
			
		}
		return bRet;
	}
	//////////////////////////////////////////////////////////////////
		@Override //IRemoteDesktopFX
		public  boolean OnClickFX (int FXbuttonID, boolean bUseDownStateDefinedInParameter, boolean bDownStateIfUseDownStateDefinedInParameterIsTrue)
		{
			try
			{
				
				// The panel's key events are pushed and flushed under the buffer monitor. An
				// unknown id pushes nothing, but Send still runs.
				synchronized(_CacheBuffer)
				{
					if (IsConnected ())
					{
						// An id of -1 stands for the keypad decimal key.
						if (FXbuttonID == -1)
						{
							PushKeyFX (XK_KP_Decimal, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
						}
						else
						{
							switch (FXbuttonID)
							{
							case R.id.ButtonFXPrintScre: 
								PushKeyFX (XK_Print, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue); 
								break;
							case R.id.ButtonFXIns: 
								PushKeyFX (XK_KP_Insert, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue); 
								break;

							case R.id.ButtonFXSuppr: 
								PushKeyFX (XK_Delete, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXESC: 
								PushKeyFX (XK_Escape, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXF1: 
								PushKeyFX (XK_F1, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXF2: 
								PushKeyFX (XK_F2, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXF3: 
								PushKeyFX (XK_F3, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXF4: 
								PushKeyFX (XK_F4, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXF5: 
								PushKeyFX (XK_F5, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXF6: 
								PushKeyFX (XK_F6, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXF7: 
								PushKeyFX (XK_F7, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXF8: 
								PushKeyFX (XK_F8, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXF9: 
								PushKeyFX (XK_F9, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXF10: 
								PushKeyFX (XK_F10, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXF11: 
								PushKeyFX (XK_F11, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXF12: 
								PushKeyFX (XK_F12, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;

							case R.id.ButtonFXShiftl: 
								PushKeyFX (XK_Shift_L, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;

							case R.id.ButtonFXCtrll:
								PushKeyFX (XK_Control_L, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;

							case R.id.ButtonFXalt:
								PushKeyFX (XK_Alt_L, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;

							case R.id.ButtonFXDown:
								PushKeyFX (XK_KP_Down, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXUp:
								PushKeyFX (XK_KP_Up, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXLeft:
								PushKeyFX (XK_KP_Left, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXHome:
								PushKeyFX (XK_KP_Home, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXRight:
								PushKeyFX (XK_KP_Right, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;

							case R.id.ButtonFXEnd:
								PushKeyFX (XK_KP_End, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXShiftr: 
								PushKeyFX (XK_Shift_R, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;

							case R.id.ButtonFXCtrlr: 
								PushKeyFX (XK_Control_R, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;

							case R.id.ButtonFXAltgr:
								PushKeyFX (XK_Alt_R, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXPgUp:
								PushKeyFX (XK_KP_Page_Up, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXTab: 
								PushKeyFX (XK_KP_Tab, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;
							case R.id.ButtonFXPgDown:
								PushKeyFX (XK_KP_Page_Down, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;

							case R.id.ButtonFXEnter:
								PushKeyFX (XK_KP_Enter, bUseDownStateDefinedInParameter, bDownStateIfUseDownStateDefinedInParameterIsTrue);
								break;

							default:
								break;
							}
						}

						_CacheBuffer.Send ();
					}
				}
			 }
			catch (Exception e) 
			{
			}

			// Always false, whether or not a key was sent.
			return false;

		}
		 //////////////////////////////////////////////////////////////////
	@Override
	public DetectedServer GetDetectedServer ()
	{
		return _DetectedServer;
	}
	/**
	 * Null before Connect creates the buffer.
	 */
	public CacheBuffer GetCacheBuffer ()
	{
		return _CacheBuffer;
	}
	
	@Override
	public FilesManager CreateFilesTransferManager (Activity a)
	{
		synchronized (this)
		{
			// Created once, so later calls return the same manager. Null when the detected server
			// supports no file transfer or matches neither type.
			if (_FilesTransferHandler == null)
			{
				if (_DetectedServer.SupportsFileTransfer())
				{
					// UltraVNC
					if (_DetectedServer.GetServerKnowsServerType() == DetectedServerVNC.KNOWN_VNCSERVERTYPE_ULTRAVNC || _DetectedServer.GetServerKnowsServerType() == DetectedServerVNC.KNOWN_VNCSERVERTYPE_OLDULTRAVNCORX11VNC)
					{
						_FilesTransferHandler = new FilesManagerUVNC(a, this);
					}
					// TighVNC
					if (_DetectedServer.GetServerKnowsServerType() == DetectedServerVNC.KNOWN_VNCSERVERTYPE_TIGHVNC)
					{
						_FilesTransferHandler = new FilesManagerTIGH(a, this);
					}
				}
			}
		}
		
		return _FilesTransferHandler;
		
		
		
	}
	
	/**
	 * Null before Connect and after Destroy.
	 */
	public InputStream GetInputStream ()
	{
		return _InputStream;
	}
	
	// RGB565 pixel to ARGB
	private int GetColor (int rgb) 
	{
		// Example: 0x07E0 gives r = 0, g = 63 << 2 = 252 and b = 0, so opaque green, 0xFF00FC00.
		// Sign-extended short palette values still work, because each shift is followed by a mask.
		int MAX_ALPHA = 255;
		int b, g, r;
	
	    r = rgb >>> 11; //5 bits
	    r &= 0x1F;
	    r <<= 3; // r is 8 bits
	
	    g = rgb >>> 5; //6 bits
	    g &= 0x3F;
	    g <<= 2; //g = 8 bits
	
	    b = rgb; //5 bits
	    b &= 0x1F;
	    b <<= 3; //b= 8 bits
	
	    return (MAX_ALPHA << 24) | (r << 16) | (g << 8) | b;
	}

}
