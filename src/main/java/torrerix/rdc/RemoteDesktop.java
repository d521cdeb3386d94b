/*
 * Holds the state a remote desktop connection shares with the viewer that shows it: an RGB_565
 * image of the remote screen, a cursor bitmap with its position and hotspot, pause and suspend
 * flags, and the first error message. Protocol code fills the image through the protected sizing,
 * drawing and cursor methods, and these set a modified flag. The viewer polls GetNewDesktopImage,
 * which hands out the image and clears that flag, and bitmapSizeHasChanged, which reports a size
 * change once. Bitmap reads and replacements lock on _BitmapSection, and cursor fields lock on
 * _CursorPos. The drawing methods paint into the bitmap that SetDesktopSize allocates, so it has
 * to run first. Static little-endian read helpers and instance write helpers handle the byte
 * streams, and Connect and the input callbacks return fixed defaults here.
 */
package torrerix.rdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

//base "interface" to implement specific protocol connection RDP or VNC.
public class RemoteDesktop 
{
	//specific this is protected
	protected Activity _ParentActivity;
	
	
	/**
	 * Set when SetDesktopSize replaces the bitmap or fails to allocate it, and cleared by the
	 * first bitmapSizeHasChanged call, so each size change is reported once.
	 */
	private boolean _DesktopBitmapSizeHasChanged = false;
	
	//zone of the desktop the viewer wants updated
	protected  Rect _DesiredUpdateZone = new Rect(0,0,0,0); 
	/**
	 * Flips on each GetNewDesktopImage call that finds a modification; while changes are
	 * suspended, only the calls that flip it to true hand out the bitmap.
	 */
	private boolean _bPair = false;
	/**
	 * The constructor replaces this default; it is only read back through getJPGMaxCompression.
	 */
	private int _JPGMaxCompression = 9 ;
	/**
	 * left/top hold the position set by SetCursorPos, while right/bottom hold the cursor width and
	 * height set by SetCursorShape, so this is not a true rectangle; it is also the lock for all
	 * cursor fields.
	 */
	protected Rect _CursorPos = new Rect(0,0,32,32);
	/**
	 * Hotspot offset of the cursor image, copied from SetCursorShape's xhot/yhot.
	 */
	protected Point _CursorDecal = new Point(0,0);
	/**
	 * Null until SetCursorShape runs; while it is null, moving the cursor does not force a redraw.
	 */
	protected Bitmap _CursorBitmap;
	/**
	 * Starts empty and nothing in this class assigns it, so getVNCHostName returns an empty string
	 * unless a subclass sets it.
	 */
	protected String m_VNCHostName = "" ;
	/**
	 * Only the object's identity matters: SetDesktopSize, CopyRect, the zone draws,
	 * CreateScreenshot, GetNewDesktopImage and bitmapSizeHasChanged all synchronize on it, so a
	 * reader never sees the bitmap while it is being swapped.
	 */
	protected String _BitmapSection = new String() ; //used to lock bitmap access (not clean... ?)

	/**
	 * Read only in GetNewDesktopImage, where it halves the delivery rate rather than stopping
	 * delivery.
	 */
	private boolean _bBitmapChangesSuspended ; //used when application goes in background to prevent unnecessary redraws
	
	public String getVNCHostName() {
		return m_VNCHostName; 
		
	}

		
	public boolean WantFTcompression() {
		return _bUseFTCompression ;
	}
	
	public int getJPGMaxCompression() {
		return _JPGMaxCompression ;
	}
	
	
	

	/**
	 * Toggled by OnPause/OnResume and read back only through IsPaused; nothing in this class skips
	 * work because of it.
	 */
	private boolean _bPaused = false;

	
	/**
	 * Changes how often GetNewDesktopImage hands out the bitmap, not whether the drawing methods
	 * keep writing into it.
	 */
	public void SuspendBitmapChanged(boolean bSuspend) {
		_bBitmapChangesSuspended= bSuspend;
		
	}
	
	//Access to image pixel data should be locked as some events will read bitmap to create a screenshot with _BitmapSection
	
	public boolean bitmapSizeHasChanged() {
		// The read and the reset happen under the lock SetDesktopSize uses, so a change made
		// between them cannot be lost.
		synchronized (_BitmapSection) {
			boolean res = _DesktopBitmapSizeHasChanged ;
			_DesktopBitmapSizeHasChanged = false;
			return res;
		}
		
	}

	/**
	 * The size starts as 0 by 1, so the first SetDesktopSize with any positive size counts as a
	 * change and allocates a bitmap.
	 */
	private int _DesktopWidth = 0;
	private int _DesktopHeight = 1;
	/**
	 * Null until SetDesktopSize succeeds, after Destroy, and after a failed allocation.
	 */
	private Bitmap _DesktopBitmap = null;
	public int _TestCounter = 1234567;
	/**
	 * Set by the drawing and cursor methods and cleared when GetNewDesktopImage hands out the
	 * bitmap, so the viewer only gets an image after new content arrives.
	 */
	private boolean _bDesktopModified = false;

	
	/**
	 * Release resources.
	 */

	
	public void Destroy()
	{
		// Width and height are kept, so a later SetDesktopSize with the same size sees no change
		// and does not allocate a new bitmap; CopyRect then returns false and CreateScreenshot
		// returns null.
		_bDesktopModified = false;
		_DesktopBitmap = null;		
	}
	
	/**
	 * Only stores settings; no connection is made until Connect.
	 */
	RemoteDesktop(Activity ParentActivity, Handler uiHandler,String ServerAddr, boolean bUseFTCompression, int JPGCompressionFactor)
	{
		_ParentActivity = ParentActivity;
		_bBitmapChangesSuspended = false;
		// Has to start non-null and empty: SetLastError calls length() on it and stores a message
		// only while it is empty.
		_LastErrorString = "";
		_UIHandler = uiHandler; 
		_ServerAddr = ServerAddr;
		_bUseFTCompression = bUseFTCompression;
		_CursorBitmap = null;
		_JPGMaxCompression =  JPGCompressionFactor;
	}
	


	private String _LastErrorString;
	private Handler _UIHandler;
	private String _ServerAddr;
	private boolean _bUseFTCompression;


	
	protected Handler GetUIHandler()
	{
		return _UIHandler;
		
	}
	
	
	
	/**
	 * Can be called from any thread, because both the viewer callback and the dialog run as
	 * Runnables posted to the UI handler; the cast requires the parent activity to be a
	 * RemoteDesktopViewer.
	 */
	void  NotifyDisconnected()
	{
		try {
		
			// A finishing or missing activity cannot host the dialog, so nothing is posted.
			if (_ParentActivity == null || _ParentActivity.isFinishing() == true)
				return;
			
			//all UI invocation must be done from UI thread
			GetUIHandler().post(new Runnable() {
				public void run() {	
			
					((RemoteDesktopViewer) _ParentActivity).NotifyDisconnected();
					
					//show the disconnection dialog in a separate UI call
                    GetUIHandler().post(new Runnable() {
                        public void run() {
                            // Checked again because the activity may have started finishing
                            // between the two posts.
                            if (_ParentActivity == null || _ParentActivity.isFinishing() == true)
                                return;
                            try {
                                Resources res = _ParentActivity.getResources();
                                AlertDialog  winb = new AlertDialog.Builder(_ParentActivity).create();
                                winb.setTitle(R.string.app_name);
                                String Reason = GetLastError();
                                Log.v("RemoteDesktop::NotifyDisconnected lasterror=",Reason);
                                // With no reason, the message ends at the server address;
                                // otherwise a colon, a newline and the first recorded error follow
                                // it.
                                if (Reason == null || Reason.length() == 0) {
                                    winb.setMessage(res.getString(R.string.disconnectedfrom) + " " + _ServerAddr);
                                }
                                else {
                                    winb.setMessage(res.getString(R.string.disconnectedfrom) + " " + _ServerAddr + ":\n" + Reason);
                                }

                                winb.setButton(DialogInterface.BUTTON_POSITIVE,res.getString(R.string.ok) , new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                winb.show();
                            }
                            catch (Exception e) {
                                Log.v("RemoteDesktop::NotifyDisconnected exception1",e.toString());
                            }
                        }
                    });
				}
			});
		}
		catch (Exception e) {
			Log.v("RemoteDesktop::NotifyDisconnected exception2",e.toString());
		}
	}		
	/**
	 * creates a screenshot of current desktop.
	 * @return the bitmap or null
	 */


	
	
	
	public Bitmap CreateScreenshot()
	{
		// Scales the desktop so its longer side equals PreviewBitmapSize and keeps the aspect
		// ratio; returns null when there is no bitmap.
		try {
			if (_DesktopBitmap != null) {
				synchronized (_BitmapSection) 
				{
					//how large is our bitmap ?
					Bitmap res = null;
					DefaultConfigValues values = new DefaultConfigValues(_ParentActivity);
					float PreviewBitmapsize = values.PreviewBitmapSize;
					// Landscape example: 1280x800 with a preview size of 200 gives ratio 1.6 and a
					// 200x125 screenshot.
					if (_DesktopBitmap.getWidth()>=_DesktopBitmap.getHeight()) {
						float ratio = (float)_DesktopBitmap.getWidth()/(float)_DesktopBitmap.getHeight();
						res = Bitmap.createScaledBitmap(_DesktopBitmap, (int) (PreviewBitmapsize), (int)(PreviewBitmapsize/ratio), true);
					}
					else {
						// Portrait example: 600x800 gives ratio 1.333 and a 150x200 screenshot for
						// a preview size of 200.
						float ratio = (float)_DesktopBitmap.getHeight()/(float)_DesktopBitmap.getWidth();
						res = Bitmap.createScaledBitmap(_DesktopBitmap, (int) (PreviewBitmapsize/ratio), (int)(PreviewBitmapsize), true);					
					}
					return res;
				}
			}
			return null;
		}
		catch (Exception e) {
			// Exceptions from the config read or from scaling give the same null as a missing
			// bitmap.
			return null;
		}
	}
	
    //creats the remote desktop object
    //must be overriden
    public boolean Connect()
    {
    	// Clears the modified flag so that no image is handed out before the first update after
    	// connecting.
    	_bDesktopModified = false;
        return true;
    }
    
    //return the DetectedServer
    public  DetectedServer GetDetectedServer()
    {
    	// Returns an empty DetectedServer here.
    	return new DetectedServer();
    }

    public FilesManager CreateFilesTransferManager(Activity parent)
    {
    	// Returns null here; only an overriding class can return a manager.
    	return null;
    }

    
    public  boolean IsConnected() 
    {
    	return false;
    }


		/**
		 * Last size that SetDesktopSize accepted, or 0 by 1 before the first call.
		 */
		public int GetDesktopWidth() 
		{
	        return _DesktopWidth;
		}


		public int GetDesktopHeight() 
		{
	        return _DesktopHeight;
		}
    	
	    
	    public  boolean IsPaused() {
			return _bPaused;
	    }
	    
	    //called by viewer to notify our app has been paused and we don't want to get any more VNC update
	    // viewer window is not currently visible
	    public void OnPause() {
			_bPaused = true;
		}
	    //called by viewer to notify our app has been restarted
	    public void OnResume() {
			_bPaused = false;
		}
	    
	    /**
	     * Stores the caller's Rect itself, not a copy, so later changes the caller makes to it
	     * show through.
	     */
	    public  void SetDesiredUpdateZone(Rect Zone) {
	    	_DesiredUpdateZone = Zone;
	    	
		}


		public void SetLastError(String message) {
			//keep only the first message, later ones would override it
			try {
				Log.v("SetLastError",message);
				// Nothing in this class resets the error, so it stays for the lifetime of the
				// object.
				if (_LastErrorString.length() == 0)
					_LastErrorString = message;
			}
			catch (Exception e) {
				Log.v("SetLastError",e.toString());
			}
		}
		
		public String GetLastError() {
			return _LastErrorString;
		}	
		
		
		//Stream-specific helpers

	       
	       protected boolean WriteINT32(OutputStream out,int val)
	       {
	    	   // Failures come back as false rather than being thrown, unlike the Read helpers,
	    	   // which throw.
	    	   boolean res = true;
			   try {
			        // Little-endian: 0x12345678 goes out as the bytes 78 56 34 12.
			        byte[] b = new byte[] {
	        		(byte) val, (byte) (val >>> 8), (byte) (val >>> 16), (byte) (val >>> 24)
	        	};
			    out.write(b);
			   }
			   catch (Exception e) {
				   res = false;
			   }
			   return res;
		   }
	       
	       /**
	        * Writes only the low 16 bits, low byte first: 0x1234 goes out as 34 12 and any higher
	        * bits are dropped.
	        */
	       protected boolean WriteINT16(OutputStream out,int val)
	       {
	    	   boolean res = true;
			   try {
			        byte[] b = new byte[] {
		        		(byte) val, (byte) (val >>> 8)
		        	};
			    out.write(b);
			   }
			   catch (Exception e) {
			    res = false;
			   }
			   return res;
	       }
	       
	       protected boolean WriteByte(OutputStream out,byte b)
	       {
	    	   boolean bSuccess = false;
			   try {
			    out.write(b);
			    bSuccess = true;
			   }
			   catch (Exception e) {
			    bSuccess = false;
			   }
			   
			   return bSuccess;
	       }	
	       
	       protected boolean WriteString(OutputStream out,String s)
	       {
	    	   boolean bSuccess = false;
			   try {
				   // Uses the platform default charset and adds no terminator or length, so a peer
				   // reading with ReadString needs the caller to include the '\n'.
				   byte[] b = s.getBytes();
				   out.write(b);
				    bSuccess = true;
			   }
			   catch (Exception e) {
			    bSuccess = false;
			   }
			   return bSuccess;
	       }       

	       protected boolean WriteBuffer(OutputStream out,byte[] buffer)
	       {
	    	   boolean bSuccess = false;
			   try {
				   // Exceptions are swallowed and only the false result reports them.
				   out.write(buffer);
			   	   bSuccess = true;
			   }
			   catch (Exception e) {
			   }
			   return bSuccess;
	       }	         
		   /**
		    * Reads one byte at a time until '\n', which is consumed but not returned; each byte
		    * becomes one char, so the bytes 'O','K','\r','\n' give "OK\r", and end of stream
		    * before the newline throws.
		    */
		   public static String ReadString(InputStream in) throws Exception
		   {
				   int b = -1;
				   String res = new String("");
				   
				   do
				   {
				    b = in.read(); 
				    if (b <0)
				     throw new Exception("ReadString: Disconnected");
			    	char c  = (char) b;
			    	if (c == '\n')
			    	{
				     // Setting b to -1 ends the loop; a real end of stream has already thrown
				     // above.
				     b = -1;
			    	}
				    else {
				     res += c;
				    }
			    
				   }
				   while (b >= 0);
				   return res;
		   }
		
		   /**
		    * Little-endian, the reverse of WriteINT32: the bytes 78 56 34 12 give 0x12345678, and
		    * & 0xFF stops each signed byte from spreading sign bits.
		    */
		   public static int ReadINT32(InputStream in) throws Exception
		   {
		        int val = 0;
		        byte[] b = new byte[4];
		        
		        if (ReadBuffer(in,b,4) == false) 
		        	throw new Exception("ReadINT32: Disconnected");
		               
		        val |= (b[0] & 0xFF );
		        val |= (b[1] & 0xFF ) << 8;
		        val |= (b[2] & 0xFF ) << 16;
		        val |= (b[3] & 0xFF ) << 24;
		        return val;
		   }
		   
		   /**
		    * Each byte is widened to long before shifting, because an int shift by 32 or more
		    * wraps around and would corrupt the upper half.
		    */
		   public static long ReadINT64(InputStream in) throws Exception
		   {
		        long val = 0;
		        byte[] b = new byte[8];
		        
		        if (ReadBuffer(in,b,8) == false) 
		        	throw new Exception("ReadINT64: Disconnected");
		               
		        val |= ((long) b[0] & 0xFF );
		        val |= ((long) b[1] & 0xFF ) << 8;
		        val |= ((long) b[2] & 0xFF ) << 16;
		        val |= ((long) b[3] & 0xFF ) << 24;
		        val |= ((long) b[4] & 0xFF ) << 32;
		        val |= ((long) b[5] & 0xFF ) << 40;
		        val |= ((long) b[6] & 0xFF ) << 48;
		        val |= ((long) b[7] & 0xFF ) << 56;
		        return val;
		   }		   
		   
		   /**
		    * Unsigned result: the bytes FF FF give 65535, not -1.
		    */
		   public static int ReadINT16(InputStream in) throws Exception
		   {

		        byte[] b = new byte[2];
		        if (ReadBuffer(in,b,2) == false)
		        	throw new Exception("ReadINT32: Disconnected");
		        int p = (b[0] & 0xFF ); 
		        p |= (b[1] & 0xFF ) << 8;
		        return p & 0x0000FFFF;
		   }   
		   /**
		    * Returns a signed Java byte, so values 128 to 255 come back negative; callers need &
		    * 0xFF to get the unsigned value.
		    */
		   public static byte ReadUINT8(InputStream in) throws Exception
		   {
			   int b = -1;
				
			    b = in.read(); 
			    if (b <0)
			     throw new Exception("ReadUINT8: Disconnected");
		        return (byte) b;
		   } 
		   
			//read an array of int.
			public static boolean ReadBufferINT32(InputStream in, int[] nbuffer,int size) 
			{
				// Reads size*4 bytes in full, then decodes them through ByteBuffer's default
				// big-endian order, unlike the little-endian ReadINT32.
				int 	_BytesCount = 0;
				int     NbBytesLeft = size * 4;
				boolean bSuccess = true;
				
				try {
					byte[] buffer = new byte[NbBytesLeft];
					while (NbBytesLeft != 0)
					{
				
							int NbBytesRead = in.read(buffer,_BytesCount,NbBytesLeft);
							
							// A read that returns 0 just loops again; only -1 or an exception ends
							// the loop early.
							if (NbBytesRead > 0 )
							{
								_BytesCount+= NbBytesRead;
								NbBytesLeft -= NbBytesRead;
							}
							else {
								//timedout
								
								if (NbBytesRead < 0)
								{
									//disconnected
									Log.v("ReadBufferINT32","");
									break;
								}
							}
						}

						if (NbBytesLeft == 0) {
							//request fulfilled
							ByteBuffer bb = ByteBuffer.wrap(buffer);
							// get fills nbuffer.length ints, so an array longer than size throws
							// BufferUnderflowException, which the catch below turns into false.
							bb.asIntBuffer().get(nbuffer);
						}
						else
							bSuccess = false;
					}
					catch (Exception e) {
						bSuccess = false;
						Log.v("ReadBufferINT32",e.toString());
					}
					return bSuccess;
					
		}
		   
		   
		   
		   /**
		    * Loops until Size bytes have arrived, because one read may return fewer; end of stream
		    * or an exception gives false, with the bytes already read left in the buffer.
		    */
		   public static boolean ReadBuffer(InputStream in,byte[] buffer,int Size) 
		   {
			   int _BytesCount = 0;
			   int NbBytesLeft = Size;
			   boolean bSuccess = true;
			   while (NbBytesLeft !=0)
			   {
					try {
								int NbBytesRead = in.read(buffer,_BytesCount,NbBytesLeft);
								
								if (NbBytesRead > 0 )
								{
									_BytesCount+= NbBytesRead;
									NbBytesLeft -= NbBytesRead;
								}
								else {
									//timedout
									
									if (NbBytesRead < 0)
									{
										//disconnected
										Log.v("ReadBuffer","");
										break;
									}
								}
					}
					catch (Exception e) {
						Log.v("ReadBuffer",e.toString());
						bSuccess = false;
						break;
					}
			   }

				if (NbBytesLeft != 0)
					bSuccess = false;
				return bSuccess;
		   }	    

		        
		    protected boolean SetDesktopSize(int Width, int Height) {
		        // Non-positive sizes are rejected before the lock and leave the current bitmap
		        // untouched.
		        if (Width <= 0 || Height <= 0)
		        	return false;
		        synchronized (_BitmapSection) 
		        {
		        	//only recreate a new bitmap if size really changes.
		            if ( _DesktopHeight != Height  || _DesktopWidth != Width){
		            	Log.v("SetDesktopSize",String.format("",Width,Height));
		            	// The old bitmap is dropped before allocating, so its memory can be
		            	// reclaimed if the first attempt runs out.
		            	_DesktopBitmap = null;
		            	try {
		            		_DesktopBitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.RGB_565);
			                _DesktopHeight = Height;
			                _DesktopWidth = Width;	
			                _DesktopBitmapSizeHasChanged = true;
		            	}
		            	catch (OutOfMemoryError e) {
		            		// On OutOfMemoryError, Tools.doGC runs and the allocation is retried
		            		// once.
		            		Log.v("SetDesktopSize retrying after exception",e.toString());

		            		Tools.doGC();
		            		try {
		            			_DesktopBitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.RGB_565);
				                _DesktopHeight = Height;
				                _DesktopWidth = Width;		
				                _DesktopBitmapSizeHasChanged = true;
		            		}
		            		catch (OutOfMemoryError e2) {
		            			Log.v("SetDesktopSize retrying after exception2",e2.toString());
		            			// Width and height keep their old values here, so a later call
		            			// with the same size retries the allocation, and the size-changed
		            			// flag still tells the viewer the bitmap is gone.
		            			_DesktopBitmap = null;	
		            			_DesktopBitmapSizeHasChanged = true;
		            		}
		            	}
		            }
		            boolean bSuccess = (_DesktopBitmap != null);
		            return bSuccess;
		        }
		    }

		    /**
		     * Copies through a temporary bitmap, so the source pixels are captured before the
		     * destination is overwritten; this matters when the two regions overlap, as in a
		     * scroll.
		     */
		    protected boolean CopyRect(int scleft,int sctop,int width,int height, int dstleft, int dsttop) {
					Bitmap zoneBitmap = null;
					// Only the size is checked against the desktop; the source and destination
					// positions are not.
					if (_DesktopBitmap == null || width <= 0 || height <= 0 || width > _DesktopWidth || height > _DesktopHeight)
						return false;
					
					//IMPORTANT: we must be sure that zone we want to copy is not +/- 1 pixel out
					zoneBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					Rect dest_rect = new Rect(0,0,width,height);
					
					Rect src_rect = new Rect(scleft,sctop,scleft+width,sctop+height);
					Rect dstpos = new Rect(dstleft,dsttop,dstleft+width,dsttop+height);
					Rect neg_dest_rect = new Rect(0,0,width,height);
					
					synchronized (_BitmapSection) 
					{ 
						//first create a sub bitmap from source position region
						Canvas zoneCanvas = new Canvas(zoneBitmap);
						zoneCanvas.drawBitmap(_DesktopBitmap, src_rect, dest_rect, null);
						
						//then draw sub bitmap to its destination.
						Canvas desktopcanvas = new Canvas(_DesktopBitmap);
						// neg_dest_rect equals dest_rect, so the whole temporary bitmap lands on
						// dstpos at 1:1 scale.
						desktopcanvas.drawBitmap(zoneBitmap, neg_dest_rect, dstpos, null);
					}
					_bDesktopModified = true;

					return true;
		    }

		    
		    /**
		     * Decodes a compressed image from the first nbytes of buffer with BitmapFactory and
		     * draws it at x,y; OutOfMemoryError or an exception leads to a single retry after
		     * Tools.doGC.
		     */
		    protected boolean SetZoneEncodedImage(int x,int y,int width,int height,int nbytes, byte[] buffer) {
				Bitmap zoneBitmap = null;	
				boolean bSuccess = false;
				try {
					//create a temporary bitmap from decoded buffer
					try {
						zoneBitmap = BitmapFactory.decodeByteArray(buffer, 0, nbytes);
					}
					catch (OutOfMemoryError e) {
						Tools.doGC();
						try {
							zoneBitmap = BitmapFactory.decodeByteArray(buffer, 0, nbytes);
						}
						catch (Exception e2) {
							zoneBitmap =  null;
							Log.v("SetZoneEncodedImage1", e2.toString());
						}
					}
					catch (Exception e1) {
						Tools.doGC();
						try {
							zoneBitmap = BitmapFactory.decodeByteArray(buffer, 0, nbytes);
						}
						catch (Exception e2) {
							zoneBitmap =  null;
							Log.v("SetZoneEncodedImage1", e2.toString());
						}
					}
					// Undecodable data makes decodeByteArray return null, which leaves the desktop
					// unchanged and returns false.
					if (zoneBitmap != null)
					{
	    				Rect dst_rect = new Rect(x,y,x+width,y+height);
	    				// The source and destination rectangles are the same size, so the zone is
	    				// copied 1:1 when the decoded image is width by height.
	    				Rect src_rect = new Rect(0,0,width,height);
	    				
		                synchronized (_BitmapSection) { 
		                	Canvas canvas = new Canvas(_DesktopBitmap);
		                	canvas.drawBitmap(zoneBitmap, src_rect, dst_rect, null);
		                }
		                _bDesktopModified = true;	    			
		                bSuccess = true;
					}
	                
				}
				catch (Exception e) {
					//! decoding from JPG may fail !
					Log.v("SetZoneEncodedImage", e.toString());
					bSuccess = false;
				}
				
				return bSuccess;
				
		    }
		    
		    //fills a rectangle of the desktop bitmap with a solid color.
		    protected boolean FillImage(int x,int y,int width,int height,int color) 
		    {
				// width and height are sizes, added to x and y to get the exclusive right and
				// bottom edges: x=10 with width 5 fills columns 10 to 14.
				Paint p = new Paint();
				p.setColor(color);
				Canvas canvas = new Canvas(_DesktopBitmap);

				Rect dst_rect = new Rect(x,y,width+x,height+y);
				canvas.drawRect(dst_rect, p);
                _bDesktopModified = true;	
		    	
				return true;
		    }
		    
		    protected boolean  SetZoneImageBitmap(int x,int y,int width,int height, byte[] buffer) {
				Bitmap zoneBitmap = null;	
				//note: buffer may be null when we requested an update for an invalid area
				if (buffer == null || buffer.length == 0)
					return false;
				// The buffer must hold 2 bytes per pixel with no row padding: a 10x4 zone needs 80
				// bytes, and the long product keeps very large sizes from overflowing int.
				if (width <= 0 || height <= 0 || (long) width * height * 2 > buffer.length)
					return false;
				boolean bSuccess = false; 
				try {
					try {
						zoneBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					}
					catch (OutOfMemoryError e) {
						Tools.doGC();
						try {
							zoneBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
						}
						catch (Exception e1) {
							zoneBitmap = null;
							Log.v("SetZoneImageBitmap",e1.getMessage());
						}
					}
					if (zoneBitmap != null)
					{
						ByteBuffer bbuffer = ByteBuffer.wrap(buffer);
						// The bytes are copied without conversion, so the buffer must already be
						// in the bitmap's RGB_565 layout.
						zoneBitmap.copyPixelsFromBuffer(bbuffer);
						
	    				Rect dst_rect = new Rect(x,y,x+width,y+height);
	    				Rect src_rect = new Rect(0,0,width,height);
	    				// TODO change this, use 1 region, thus do lock/unlock only one

	    				// what if UIthread repaints now and rendering is not complete ?
		                synchronized (_BitmapSection)
		                {
			                Canvas canvas = new Canvas(_DesktopBitmap);
			                canvas.drawBitmap(zoneBitmap, src_rect, dst_rect, null);
		                }
		                _bDesktopModified = true;	    			
		                
					}
					bSuccess = true;
	                
				}
				catch (Exception e) {
					Log.v("SetZoneImageBitmap", e.getMessage());
					bSuccess = false;
				}
				
				return bSuccess;
		    }
		    
    /**
     * Changes only left/top; right/bottom keep the size from SetCursorShape.
     */
    protected void SetCursorPos(int x,int y){
        synchronized (_CursorPos) {
            //invalidate previous cursor bits.
            if (_CursorPos.left != x || _CursorPos.top != y) 
            {
            	_CursorPos.left = x;
            	_CursorPos.top = y;
            	//force redraw, to move cursor
            	if (_CursorBitmap != null)
            	{
            		_bDesktopModified = true;
            	}
            }
        }
    }
    
	public Bitmap getCursorShape() 
	{
		return _CursorBitmap;
	}
	
	
	public Rect  getCursorPos() 
	{
		return _CursorPos;
	}	
	
	public Point getCursorDecal()
	{
		return _CursorDecal;
	}
	
	
	/**
	 * pixels must hold width*height*4 bytes, copied without conversion into an ARGB_8888 bitmap: a
	 * 16x16 cursor needs 1024 bytes.
	 */
	protected boolean SetCursorShape(int xhot, int yhot, int width,int height, byte[] pixels) 
	{
		if (pixels == null || width <= 0 || height <= 0 || (long) width * height * 4 > pixels.length)
			return false;
		Bitmap bm = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		ByteBuffer bb = ByteBuffer.wrap(pixels);
		bm.copyPixelsFromBuffer(bb);
		// The bitmap is built before taking the lock, so the lock only covers swapping in the new
		// size, hotspot and image together.
		synchronized (_CursorPos) 
		{ 
			 _CursorPos.right  = width;
			 _CursorPos.bottom = height;
			 _CursorDecal.x = xhot;
			 _CursorDecal.y = yhot;
			 _CursorBitmap = bm;
		}
		
        _bDesktopModified = true;		
		return true;
	}

	
	    public Bitmap GetNewDesktopImage() {
	        //implementation tip: do not draw cursor here
	        //will reduce refresh rate
	        synchronized (_BitmapSection) { 
	    	    // Returns the live bitmap, not a copy, or null when nothing changed; the caller
	    	    // reads the same object the drawing methods write into.
	    	    if (_bDesktopModified)
	            {
	            	boolean bPair;
	            	// Trace with changes suspended: a modified poll flips _bPair to true and
	            	// returns the bitmap; the next modified poll flips it to false and returns
	            	// null, keeping the flag set so the poll after that delivers.
	            	if (!_bPair)
	            		bPair = true;
	            	else
	            		bPair = false;
	            	_bPair = bPair;
	            	//we need this, else, when fast updates are received from remote desktop
	            	//we may not be able to share enought CPU time split with original app
	            	if ( !_bBitmapChangesSuspended || (_bPair && _bBitmapChangesSuspended))
	            	{
		                 _bDesktopModified = false;
		                 return _DesktopBitmap;
	            	}
	            }
	        }
	        return null;
	    }

	    /**
	     * The input callbacks do nothing here and report 0, or false for OnClickFX.
	     */
	    public int OnButtonDown(int button, PointF pos)
	    {
	    	return 0;
	    }

	    public int OnButtonUp(int button, PointF pos)
	    {
	    	return 0;
	    }

	    public int OnCharsEvent(String chars)
	    {
	    	return 0;
	    }

	    public int OnClick(int button, PointF pos)
	    {
	    	return 0;
	    }

	    /**
	     * One OnClickFX overload takes a raw key code and the other an FXKey; both return false
	     * here.
	     */
	    public boolean OnClickFX(int key, boolean bDown, boolean bUp)
	    {
	    	return false;
	    }

	    public boolean OnClickFX(FXKey key, boolean bDown, boolean bUp)
	    {
	    	return false;
	    }

	    public int OnDoubleClick(int button, PointF pos)
	    {
	    	return 0;
	    }

	    public int OnKeyEvent(KeyEvent event, boolean bDown)
	    {
	    	return 0;
	    }

	    public int OnMouseMove(int button, PointF pos)
	    {
	    	return 0;
	    }

	    public int OnPasteEvent(String text)
	    {
	    	return 0;
	    }

	    /**
	     * Both OnUpdate overloads are empty, so a zone request made to this class has no effect.
	     */
	    public void OnUpdate(Rect zone)
	    {
	    }

	    public void OnUpdate(Rect zone, boolean bFull)
	    {
	    }

}
