/*
 * Decodes rectangles of a compressed framebuffer update read from the desktop's input stream, and
 * hands the resulting pixels to the desktop object. Decode reads one control byte, resets the
 * inflater streams it flags, and then branches to a solid fill, a JPEG pass-through, or a basic
 * payload with a copy, palette or gradient filter. The four Inflater objects persist across calls,
 * so compressed data for one stream id continues its dictionary from rectangle to rectangle, and
 * rectangles must be decoded in stream order. DecodeCursor separately turns a 16-bit cursor image
 * and its bitmask into RGBA bytes.
 */
package torrerix.rdc;

import android.graphics.Color;

import java.io.InputStream;
import java.util.zip.Inflater;

public class TIGHDecoder {

	
    /**
     * One inflater per stream id 0..3; an entry is replaced only when resetDecoders sees its bit
     * set.
     */
    private Inflater m_inflater[] = null;
    private InputStream _InputStream = null;
    final int DECODERS_NUM = 4;
    final int MAX_SUBENCODING = 9;
    final int FILL_TYPE = 8;
    final int JPEG_TYPE = 9;
    /**
     * Bits 4-5 of the control byte pick the stream; for example, control 0x25 resets streams 0 and
     * 2, has type nibble 2 (basic), uses stream (0x20>>>4)=2, and has no filter byte, so the copy
     * filter applies.
     */
    final int STREAM_ID_MASK = 0x30;
    final int FILTER_ID_MASK = 0x40;
    final int COPY_FILTER = 0x00;
    final int PALETTE_FILTER = 0x01;
    final int GRADIENT_FILTER = 0x02;
    /**
     * readTightData reads payloads smaller than this many bytes raw from the stream, without going
     * through an inflater.
     */
    final int MIN_SIZE_TO_COMPRESS = 12;
    /**
     * Set at the start of every Decode call and read by the helpers, so they depend on Decode
     * having run first; true means 4-byte pixels that travel as 3 bytes each.
     */
    boolean m_isCPixel;
    private VNC_SET_PIXEL_FORMAT _setformat;
    private RemoteDesktopVNC _Desktop;
    /**
     * For example, 16 bits per pixel gives 2.
     */
    int dwFormatBytes;
    /**
     * Scratch buffer for single pixels, reused by readTightPixel and readPalette.
     */
    byte[] _FormatColor;     
    TighColorDecoder _ColorsDecoder;
    

    /**
     * Takes the input stream from the desktop once; all later reads use that same stream.
     */
    public TIGHDecoder(RemoteDesktopVNC desktop, VNC_SET_PIXEL_FORMAT format){
    
    	_setformat = format;
    	_Desktop = desktop;
    	_InputStream = desktop.GetInputStream();
    	m_inflater = new Inflater[DECODERS_NUM];
    	
    	for (int i = 0; i < DECODERS_NUM; i++)
    	{
    		m_inflater[i] = new Inflater();
    	}	  
    	
    	dwFormatBytes = _setformat.PixelFormat.BitsPerPixel/8;
    	this._FormatColor = new byte[dwFormatBytes];
    	
    	_ColorsDecoder = new TighColorDecoder(format.PixelFormat);
    }
    
    /**
     * Reads Width*Height*dwFormatBytes image bytes, then a mask, and builds 4 bytes per pixel: R,
     * G, B, and alpha 255 where the mask bit is set or 0 where it is not. A zero-sized cursor
     * returns before anything is read. The conversion always takes the first two bytes of each
     * pixel as little-endian 5-6-5.
     */
    public void DecodeCursor(int Left, int Top, int Width, int Height)  {
    	int imageSize = Width * Height * dwFormatBytes;
    	if (imageSize == 0) return;
    	byte[] imagebuf = new byte[imageSize];
    	
    	RemoteDesktop.ReadBuffer(_InputStream, imagebuf, imageSize);
    	
    	StringBuilder b = new StringBuilder(" ");
    	for(int i=0; i<imagebuf.length; i++)
    	{
    		int a = 0xFF & imagebuf[i];
    		b.append(Integer.toHexString( a )).append(" ");
    	}
    	
    	// читаем маску 
    	int lineMaskSize = (int) Math.floor(((Width + 7) / 8));
    	byte[] mask = new byte[lineMaskSize * Height];
    	RemoteDesktop.ReadBuffer(_InputStream, mask, mask.length);
    	StringBuilder maskBuilder = new StringBuilder(" ");
    	for(int i=0; i<mask.length; i++)
    	{
    		int a = 0xFF & mask[i];
    		maskBuilder.append(Integer.toHexString( a )).append(" ");
    	}
    	
    	// теперь нужно превратить imagebuf с 16 бит на пиксель в 32 бита на пиксель (rgb) с учетом mask.
    	byte[] imbuf32 = new byte[Width * Height * 4];
    	
    	for (int j = 0; j < Height; j++) {	        	
	        for (int i = 0; i < Width; i++) {
	        	
	        	int p = j * Width + i;
	        	int p2 = p * dwFormatBytes;	        	
	        	// For example, the bytes 0x1F,0xF8 give v=0xF81F, which yields red 0x1F<<3=248,
	        	// green 0 and blue 248.
	        	int red = (0xFF & imagebuf[p2 + 0]) | (((0xFF & imagebuf[p2 + 1]) << 8) & 0xFF00);
	        	int green = ((red >>> 5) & 0x3F) << 2;
	        	int blue = (red & 0x1F) << 3;
	        	red = ((red >>> 11) & 0x1F) << 3;
	        	
	        	// Pixel i of a row is bit i%8 of byte i/8, counted from the most significant bit.
	        	int maskindex = isBitSet(mask[(j * lineMaskSize + (int) Math.floor(i / 8))],  i % 8) ? 255 : 0;	        	
	        	int p32 = p * 4;
	        	imbuf32[p32 + 0] = (byte) red;
	        	imbuf32[p32 + 1] = (byte) green;
	        	imbuf32[p32 + 2] = (byte) blue;	       
	        	imbuf32[p32 + 3] = (byte) maskindex;
	        	
	        }
    	}
    	
    	_Desktop.SetCursorShape(Left, Top, Width, Height, imbuf32);
    }

     
    /**
     * Packs three consecutive bytes, taken as R, G, B, into 0xRRGGBB.
     */
    int getPixelColor(byte[] pixel, int start)
    {
      int red = (pixel[start++] & 0xff) << 16;
      int green = (pixel[start++]& 0xff) << 8;
      int blue = (pixel[start]& 0xff) << 0;
      return red | green | blue;
    }
   
    /**
     * Bitmap change notifications stay suspended while decoding and are resumed on the early
     * return, on normal completion and after a caught exception; any exception is turned into a
     * false result.
     */
    public boolean Decode(int x, int y, int width, int height ) throws Exception {

    	boolean bSuccess = true;
    	_Desktop.SuspendBitmapChanged(true);
    	try{
	    	if (dwFormatBytes == 4)
	    	{
	    		m_isCPixel = true;
	    	} else {
	    		m_isCPixel = false;
	    	}
	    	
			byte compressionControl = RemoteDesktop.ReadUINT8(_InputStream);
			
			// Done before the type check, so the low four control bits reset streams even for fill
			// and JPEG rectangles.
			resetDecoders(compressionControl);
			
			// The high nibble selects the path: 8 is fill, 9 is JPEG, anything above 9 is
			// rejected, and lower values are basic.
			byte compressionType = (byte)((compressionControl >>> 4) & 0x0F);
			
			int bytesOfType = dwFormatBytes;	
			
			if (compressionType > MAX_SUBENCODING) {
				Log.v("TIGHT",String.format("compressionType %1$d> MAX_SUBENCODING",(compressionType & 0xff)));
				_Desktop.SuspendBitmapChanged(false);
				return false;
			}
			if (compressionType == FILL_TYPE) {
				// A fill carries one pixel that colours the whole rectangle.
				int color32bits = readTightPixel(bytesOfType);
				_Desktop.FillImage(x, y, width, height, color32bits);
			} else { 	
				if (compressionType == JPEG_TYPE) {
					processJpeg(x, y, width, height);
				} else {	
					processBasicTypes(x, y, width, height, compressionControl);
				}
			}
	    	

		} catch (Exception e){
			Log.v("TIGHDecode", "error:");
			e.printStackTrace();
			bSuccess = false;
		}

		
		_Desktop.SuspendBitmapChanged(false);

    	return bSuccess;
    }
    
    /**
     * With 4-byte pixels only 3 bytes per pixel are sent: a 10x10 rectangle expects 300 bytes,
     * which transformArray widens to 400.
     */
    void processBasicTypes(int x, int y, int width, int height, byte compressionControl)
    	throws Exception {
    	
    	int streamId = (compressionControl & STREAM_ID_MASK ) >>> 4;
    	byte filterId = 0;
    	byte[] image;
    	if ((compressionControl & FILTER_ID_MASK) != 0) { 	    		
    		filterId = RemoteDesktop.ReadUINT8(_InputStream);    
    	}

		int bytesOfType = dwFormatBytes;
    	int uncompressedSize = width * height * bytesOfType;
    	if (m_isCPixel)
    		uncompressedSize = width * height * 3;

		
    	switch(filterId){

    		case COPY_FILTER:
    			image = readTightData(uncompressedSize, streamId);
    			if (m_isCPixel) image = transformArray(image);
    			drawTightBytes(image, x, y, width, height);
    			break;
    		case PALETTE_FILTER:
    		{
			    // The count byte holds colours minus one, so 0 means 1 colour and 255 means 256.
			    int nrOfColors = (int) RemoteDesktop.ReadUINT8(_InputStream) & 0xFF;
			    nrOfColors++;

			    int[] palette = readPalette(nrOfColors, bytesOfType);
			  	// Two colours use 1 bit per pixel with byte-padded rows (width 10, height 4 gives
			  	// 2*4=8 bytes); otherwise there is one index byte per pixel.
			  	int paletteRowsize; 
			  	if (nrOfColors == 2)
			  	{
			  		paletteRowsize = ( width + 7 ) / 8 * height;
			  	} else {
			  		paletteRowsize = width*height;
			  	}
			  	
		    	byte[] pattern = readTightData(paletteRowsize, streamId);
		    	drawPalette(palette, pattern, x, y, width, height);
		    	break;
    		}
    		
    		case GRADIENT_FILTER:
    			// The size here uses dwFormatBytes per pixel, with no 3-byte adjustment.
    			image = readTightData(width*bytesOfType*height, streamId);
    			drawGradient(image, x, y, width, height, streamId);
    			break;
    		
    		default:
    			Log.v("processBasicTypes", "default");
    			break;
    	}
    }
    
    /**
     * For other sizes, the pixel is read at full width and converted by GetColor. For 4-byte
     * formats, 3 bytes are read as R, G, B and the result is forced to full alpha.
     */
    int readTightPixel(int bytesOfType) throws Exception {
		if (!m_isCPixel) {
		  RemoteDesktop.ReadBuffer(_InputStream, _FormatColor, _FormatColor.length);
	    
		  return GetColor(_FormatColor);
		} else {
	    	 _FormatColor[3] = (byte) 0x80 ;
	    	 _FormatColor[2] = (byte) 0;
	    	 _FormatColor[1] = (byte) 0;
	    	 _FormatColor[0] = (byte) 0x80;
	    	 // a compact pixel: red, green and blue bytes
	    	 RemoteDesktop.ReadBuffer(_InputStream, _FormatColor, 3);
	    	return 0xFF000000 | getPixelColor(_FormatColor, 0);
		}    	
    }
    
    
    /**
     * Bit i of the control byte resets stream i: end() frees the old inflater and the new one
     * starts with an empty dictionary.
     */
    private void resetDecoders(byte compressionControl) {
		for(int i = 0; i < DECODERS_NUM; i++) {
			if (((1 << i) & compressionControl) != 0) {
				m_inflater[i].end();
				m_inflater[i] = new Inflater();
			}
		}
    	
    }
    
	/**
	 * For 2-byte formats, each 8-bit channel is clipped to a maximum from the pixel format and
	 * shifted into place; other sizes return the input unchanged. With maxima 31, 63, 31 and
	 * shifts 11, 5, 0, the input 0x0A1405 gives 10<<11 | 20<<5 | 5 = 0x5285.
	 */
	private int GetColorFrom24NotScale(int in)
	{
		int color = in;
        // in : |0|0|0|0|r|r|r|r|R|R|R|R|g|g|g|g|G|G|G|G|b|b|b|b|B|B|B|B|

		if (dwFormatBytes == 2) {
			int red = Math.min((in >> 16 ) & 0xFF, _setformat.PixelFormat.wBlueMax);
			int green = Math.min((in >> 8 )   & 0xFF, _setformat.PixelFormat.wGreenMax);
			int blue = Math.min( (in)  & 0xFF,  _setformat.PixelFormat.wRedMax);
            //red>blue - ok
            //green > green - ok
            //blue > red - ok
			int tmp = red << _setformat.PixelFormat.RedShift; 
					tmp = tmp | green << _setformat.PixelFormat.GreenShift;
			color = tmp | blue << _setformat.PixelFormat.BlueShift;
		}	
		
		return color;
	}
	
    /**
     * Expands little-endian 5-6-5 by left shifts, so the channels reach at most 248, 252 and 248.
     * Any length other than 2 returns 0.
     */
    public static int GetColor(byte[] _color)  {
	    int red = 0;
	    if (_color.length == 2)
	    {
	        //  {|g|g|b|b|b|B|B|B}{|r|r|r|r|R|R|R|g}
	        int v =  ((((int)_color[0]) & 0xFF) | ((((int)_color[1]) & 0xFF) << 8))& 0xFFFF;
	        
	        red  = (((v >>> 11) & 0x1F) << 3);
	        int green = (((v >>> 5) & 0x3F) << 2);
	        int blue = (((v) & 0x1F) << 3);
	        
	        return Color.argb(255, red,green,blue);
	    } else {
	    	Log.v("GetColor","unsuported color size");
	    	return 0;
	    }
    }
	
    
    /**
     * Each entry keeps only the first two bytes read, as a little-endian 16-bit value that
     * drawPalette writes back unchanged.
     */
    int[] readPalette(int numOfColors, int bytesOfType) throws Exception{
    	int[] palette = new int[numOfColors];
    	for (int i = 0; i < numOfColors; i++){
            RemoteDesktop.ReadBuffer(_InputStream, _FormatColor, m_isCPixel ? 3 : dwFormatBytes);
           	palette[i] = (_FormatColor [0]  & 0xFF) | ((_FormatColor[1] & 0xFF) << 8);

    	}
    	return palette;
    	
    }
    
    /**
     * Reads 1 to 3 bytes: the first two add 7 bits each, lowest group first, and the third adds 8
     * bits, giving at most 2^22-1. For example, 0x90 0x01 gives 0x10 | 1<<7 = 144.
     */
    int readCompactSize() throws Exception  {
          
        int len = 0;
        
        int b = RemoteDesktop.ReadUINT8(_InputStream) & 0xff;
        len = b & 0x7f;
        
        if ((b & 0x80) != 0) {
            b = RemoteDesktop.ReadUINT8(_InputStream) & 0xff;
            len |= (b & 0x7f) << 7;
            
            if ((b & 0x80) != 0) {
                b = RemoteDesktop.ReadUINT8(_InputStream) & 0xff;
                len |= (b & 0xff) << 14;
            }
        }
        return len;
    }
    
    /**
     * A size of zero returns an empty array without reading anything.
     */
    byte[] readTightData(int uncompressedSize, int streamId) throws Exception  {
		byte[] data;
		
		if (uncompressedSize < MIN_SIZE_TO_COMPRESS) {
		    if (uncompressedSize != 0) {
		        data = new byte[uncompressedSize];
		        RemoteDesktop.ReadBuffer(_InputStream, data, uncompressedSize);
		        return data;
		    } else {
		    	data = new byte[0];
		    	return data;
		    }
		} else {
		    return readCompressedData(uncompressedSize, streamId);
		}
    }      
    /**
     * Reads a compact length and that many bytes, feeds them to the stream's inflater, and fills a
     * buffer of the expected size with one inflate call. A length of 0 returns a zero-filled
     * buffer.
     */
    byte[] readCompressedData(int uncompressedSize, int streamId) throws Exception  {

        	int dataSize = readCompactSize();
    	
            if (dataSize != 0) {
            	byte[] compressedData = new byte[dataSize];
            	RemoteDesktop.ReadBuffer(_InputStream, compressedData, dataSize);
            	
        		Inflater decompressor = m_inflater[streamId];
        	    decompressor.setInput(compressedData);
            	byte[] result = new byte[uncompressedSize];
            	
            	decompressor.inflate(result);
            	return result;
            	
            } else {
            	Log.v("readCompressedData", "readCompactSize = " + dataSize);
            	byte[]	result = new byte[uncompressedSize];
            	return result;
            }
       
    } 
    /**
     * Reverses each 3-byte group and appends a zero byte, so [r,g,b] becomes [b,g,r,0]; the input
     * length is taken as a multiple of 3.
     */
    byte[] transformArray(byte[] data) {
    	int newLen = data.length * 4 / 3;
    	int i = 0;
    	byte[] newArray = new byte[newLen];
    	for(int t = 0; i < data.length; t+= 4, i+=3) {
    		newArray[ t ]  	= data[ i + 2 ];
    		newArray[ t + 1 ] = data[ i + 1 ];
    		newArray[ t + 2] 	= data[ i ];
    		newArray[ t + 3] = 0;
    	}
		return newArray;
    	
    }
    /**
     * The compressed bytes are passed on undecoded. They are consumed from the stream even for an
     * empty rectangle, and a zero length returns false, which Decode does not check.
     */
    boolean processJpeg(int x, int y, int width, int height) throws Exception{
    	    	
		int currentJpegCompressedSize = readCompactSize();
		
        if (currentJpegCompressedSize == 0) return false;

        byte[] imageBytes = new byte[currentJpegCompressedSize];    	
		RemoteDesktop.ReadBuffer(_InputStream, imageBytes, currentJpegCompressedSize);
		
		if (width*height != 0)
		{
			_Desktop.SetZoneEncodedImage(x,y,width,height,currentJpegCompressedSize, imageBytes);
		}
		
		return true;
    }
    
    /**
     * Bytes go to the desktop exactly as read or transformed.
     */
    void drawTightBytes(byte[] image, int x, int y, int width, int h ) {
    	_Desktop.SetZoneImageBitmap(x,y,width,h, image);
    }
    
    /**
     * Width and height are masked to 16 bits. The output has dwFormatBytes per pixel, but only the
     * first two bytes of each pixel are written from the 16-bit palette value.
     */
    boolean drawPalette(int[] palette, byte[] pattern, int x, int y, int w, int h ) {
    	
    	w = w & 0xFFFF;
    	h = h & 0xFFFF;
    	int bytesCount = dwFormatBytes * w * h;
    	int color;
    	int offset;
    	int index;
    	byte[] targetPixels = new byte[bytesCount];
    	   	
    	// The pattern moves to the next byte after 8 bits or at the start of each row, and bits
    	// are taken from the most significant end. With width 10, pixels 0-7 use byte 0, pixels
    	// 8-9 use byte 1, and pixel 10 starts byte 2.
    	if (palette.length == 2) {
    		int pos = -1;
    		int bits = 8;

	        for (int  i = 0; i < w * h ; i++ ) {
	        	
	        	// Together with the next line this works out to i*dwFormatBytes.
	        	int tmp = (i/w)*w;
	        	offset = tmp * dwFormatBytes
	        			   + dwFormatBytes * (i % w);
	        	if ((bits == 0) || (i%w == 0)) {
	        		bits = 8;
	        		pos++;		        		
	        	}	        	
	        	index = (((pattern[pos] >>> --bits)) & 1 ) & 0xFF;	
	        	color = palette[index];
	        	targetPixels[offset + 0] = (byte) (color & 0xFF);
	    		targetPixels[offset + 1] = (byte) ((color >>> 8) & 0xFF);
	        }           	
        	
       	
    	}
    	else
    	{ 
    		for (int  i = 0; i < w * h ; i++ ) {
    			
    			index = (pattern[i] & 0xFF);
    			color = palette[index];

	        	int tmp = (i/w)*w;
	        	offset = tmp * dwFormatBytes
	        			   + dwFormatBytes * (i % w) + 0;
	    			
    			targetPixels[offset + 0] = (byte) (color & 0xFF);
    			targetPixels[offset + 1] = (byte) ((color >>> 8) & 0xFF);
    			
			}	        

    	}
    	_Desktop.SetZoneImageBitmap(x,y,w,h, targetPixels);
    	
        return true;
    }  
    /**
     * Skips the leading 3-byte slot of grad_buf, converts each RGB triple with
     * GetColorFrom24NotScale, and writes two bytes per pixel starting at
     * dwFormatBytes*(y*width+line_offset).
     */
    public void drawUncaliberedRGBLine(byte[] grad_buf, int line_offset, int y,
            int width, byte[] pixelsImage) {        
        int offset = dwFormatBytes * (y * width + line_offset);
        int off0;
               
        for (int t = 0, i = 0; i < width; i++, t+=2) {
            int red = (grad_buf[i * 3 + 0 + 3] & 0xff) << 16;
            int green = (grad_buf[i * 3 + 1 + 3] & 0xff) << 8;
            int blue = (grad_buf[i * 3 + 2 + 3] & 0xff) << 0;

           
            int color = red | green | blue;           
            
            int newColor = GetColorFrom24NotScale(color);
                                
            off0 = offset+ t ; 
	    	pixelsImage[off0 + 0] = (byte) (newColor & 0xFF);
	    	pixelsImage[off0 + 1] = (byte) ((newColor >>> 8) & 0xFF);
            
        }
    }

    /**
     * Two row buffers alternate between current and previous row. Each has a leading 3-byte slot
     * that is never written and stays zero, so the first pixel's left neighbours are 0, and row 0
     * predicts from an all-zero row. Each channel is predicted as up+left-upleft, clamped to
     * [0,max], then the residual is added and the result masked by max. For example,
     * 100+120-90=130, plus a residual of 5, gives 135 with max 255.
     */
    void drawGradient(byte[] buf, int x, int y, int width, int height, int streamId)
            throws Exception {
        byte[][] gradbuf = new  byte[2][3+3*width];        
        byte[] pixels = new byte[width*height * dwFormatBytes];        

        int sourceOffset = 0;
        
    	for(int rows = 0; rows < height; rows++)
    	{    		
            byte[] bufScanLine = gradbuf[(rows+0) % 2];
            byte[] previousScanLine = gradbuf[(rows+1)%2];                        
            
            byte[] colorOMG = new byte[3];
            int rowSize = 3 * width + 3;
            int j;           

             // each component is predicted from the upper, left and upper-left neighbours
             for (j = 3; j < rowSize; j += 3) {
                    
            	 _ColorsDecoder.fillRawComponents(colorOMG, buf, sourceOffset);
                 
                 // Each pixel consumes dwFormatBytes of the inflated source.
                 sourceOffset += dwFormatBytes;
                    
                 int redChanged = (previousScanLine[(j) + 0] & 0xFF)
                            + (bufScanLine[(j - 3) + 0] & 0xFF)
                            - (previousScanLine[(j-3) + 0] & 0xFF);
                    
                    if (redChanged < 0) redChanged = 0; else {if (redChanged > _ColorsDecoder.redMax ) redChanged = _ColorsDecoder.redMax ;}
                    
                    redChanged += (colorOMG[0]);                    
                    
                    redChanged &= _ColorsDecoder.redMax ; 
                    bufScanLine[j+0] = (byte) redChanged;

                    int greenChanged = (previousScanLine[(j) + 1] & 0xFF)
                            + (bufScanLine[(j - 3) + 1] & 0xFF)
                            - (previousScanLine[(j-3) + 1] & 0xFF);

                    if (greenChanged < 0) greenChanged = 0; else {if (greenChanged > _ColorsDecoder.greenMax ) greenChanged = _ColorsDecoder.greenMax ;}
                    
                    greenChanged += (colorOMG[1]);
                    
                    greenChanged &= _ColorsDecoder.greenMax ;                  
                    
                    bufScanLine[j+1] = (byte) greenChanged;
                    
                    int blueChanged = (previousScanLine[(j) + 2] & 0xFF)
                            + (bufScanLine[(j - 3) + 2] & 0xFF)
                            - (previousScanLine[(j-3) + 2] & 0xFF);
                    
                    if (blueChanged < 0) blueChanged = 0; else {if (blueChanged > _ColorsDecoder.blueMax ) blueChanged = _ColorsDecoder.blueMax ;}
                    
                    blueChanged += (colorOMG[2]);
                    
                    blueChanged &= _ColorsDecoder.blueMax ; 
                    bufScanLine[j+2] = (byte) blueChanged;
                    
            }
    		
    		// The finished row is converted into the output immediately, before its buffer is
    		// reused as the previous row.
    		drawUncaliberedRGBLine(bufScanLine, 0 , rows+0, width, pixels);
    		
    	}
        
    	_Desktop.SetZoneImageBitmap(x, y, width, height, pixels);
    }
    
	/**
	 * Position 0 is the most significant bit.
	 */
	private boolean isBitSet(byte b, int pos) 
	{
		return ((b & (1 << (7 - pos))) > 0);
	}
}
