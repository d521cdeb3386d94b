/*
 * Writes a set-pixel-format message: the message type byte 0, three padding bytes, then the
 * 16-byte pixel format, 20 bytes in all. A write failure is logged and returns false.
 */
package torrerix.rdc;

import java.io.OutputStream;

public class VNC_SET_PIXEL_FORMAT // Sent by the client
{
    public byte MessageType = 0;
    public byte[] Padding = { 0, 0, 0};
    public VNC_PIXEL_FORMAT PixelFormat = new VNC_PIXEL_FORMAT();

    boolean To(RemoteDesktop desk,OutputStream   out)
    {
        try
        {
            desk.WriteByte( out, MessageType);
            desk.WriteBuffer( out, Padding);
            PixelFormat.To(desk,out);
            return true;
        }
        catch (Exception ex)
        {
            Log.v("VNC_SET_PIXEL_FORMAT::to", ex.getMessage());
            return false;
        }
    }
}
