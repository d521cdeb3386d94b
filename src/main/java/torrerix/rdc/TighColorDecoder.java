package torrerix.rdc;

/**
 * Splits pixels of the client's pixel format (little-endian, true colour) into their red, green
 * and blue components, left unscaled (0..redMax, 0..greenMax, 0..blueMax), for the Tight
 * gradient filter.
 */
public class TighColorDecoder
{
	public int redMax;
	public int greenMax;
	public int blueMax;
	private int redShift;
	private int greenShift;
	private int blueShift;
	private int bytesPerPixel;

	public TighColorDecoder(VNC_PIXEL_FORMAT format)
	{
		redMax = format.wRedMax;
		greenMax = format.wGreenMax;
		blueMax = format.wBlueMax;
		redShift = format.RedShift;
		greenShift = format.GreenShift;
		blueShift = format.BlueShift;
		// For example, 16 bits per pixel gives 2 bytes read per pixel.
		bytesPerPixel = format.BitsPerPixel / 8;
	}

	/**
	 * Reads the pixel at pixels[offset] (low byte first) and stores its red, green and blue
	 * components in rgb[0], rgb[1] and rgb[2].
	 */
	public void fillRawComponents(byte[] rgb, byte[] pixels, int offset)
	{
		int pixel = 0;
		for (int i = 0; i < bytesPerPixel; i++)
			pixel |= (pixels[offset + i] & 0xFF) << (8 * i);

		// Each max acts as a bit mask. With RGB565, 0xF800 >>> 11 & 31 gives red 31. The byte
		// keeps components up to 255, unscaled.
		rgb[0] = (byte) ((pixel >>> redShift) & redMax);
		rgb[1] = (byte) ((pixel >>> greenShift) & greenMax);
		rgb[2] = (byte) ((pixel >>> blueShift) & blueMax);
	}
}
