/*
 * Holds the framebuffer size, name length and pixel format; it parses nothing itself.
 */
package torrerix.rdc;

public class VNC_SERVER_INIT
{
    public int wFrameBufferWidth;
    public int wFrameBufferHeight;
    public int dwNameLength;
    VNC_PIXEL_FORMAT PixelFormat = new VNC_PIXEL_FORMAT();
}
