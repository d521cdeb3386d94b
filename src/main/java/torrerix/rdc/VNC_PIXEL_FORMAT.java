/*
 * Holds an RFB pixel format and moves it to and from a stream in its 16-byte wire layout: four
 * single bytes, three 16-bit channel maxima, three shift bytes and three padding bytes. From and
 * To use the RemoteDesktop read and write helpers in the same field order and convert the maxima
 * with Tools.ntohs and Tools.htons. ToDefault fills in a 16-bit true-color layout, and Display
 * logs every field.
 */
package torrerix.rdc;

import java.io.InputStream;
import java.io.OutputStream;

public class VNC_PIXEL_FORMAT
{
    public byte BitsPerPixel;
    public byte Depth;
    public byte BigEndianFlag;
    public byte TrueColorFlag;
    public int wRedMax;     // USHORT
    public int wGreenMax;   // USHORT
    public int wBlueMax;    // USHORT
    public byte RedShift;
    public byte GreenShift;
    public byte BlueShift;
    public byte[] Padding = new byte[3];

    boolean From(RemoteDesktop desk,InputStream in) throws Exception
    {
        try
        {
            // A failure while reading is logged and reported as false rather than thrown; fields
            // read before the failure keep their new values.
            BitsPerPixel = desk.ReadUINT8( in);
   	        Depth = desk.ReadUINT8( in);
	        BigEndianFlag = desk.ReadUINT8( in);
	        TrueColorFlag = desk.ReadUINT8( in);
	        wRedMax = Tools.ntohs(desk.ReadINT16( in));
	        wGreenMax = Tools.ntohs(desk.ReadINT16( in));
	        wBlueMax = Tools.ntohs(desk.ReadINT16( in));
            RedShift = desk.ReadUINT8( in);
            GreenShift = desk.ReadUINT8( in);
            BlueShift = desk.ReadUINT8( in);
            desk.ReadBuffer(in,Padding,3);
            return true;
        }
        catch (Exception ex)
        {
            Log.v("VNC_PIXEL_FORMAT::from", ex.getMessage());
            return false;
        }
    }

    boolean To(RemoteDesktop desk,OutputStream out)
    {
        try
        {
            desk.WriteByte(out, BitsPerPixel);
            desk.WriteByte( out, Depth);
            desk.WriteByte( out, BigEndianFlag);
            desk.WriteByte( out, TrueColorFlag);
            // The maxima are held in int fields but written as 16-bit values after byte-order
            // conversion.
            desk.WriteINT16( out, Tools.htons(wRedMax));
            desk.WriteINT16(out, Tools.htons(wGreenMax));
            desk.WriteINT16( out, Tools.htons(wBlueMax));
            desk.WriteByte( out, RedShift);
            desk.WriteByte(out, GreenShift);
            desk.WriteByte( out, BlueShift);
            desk.WriteBuffer( out, Padding);
            return true;
        }
        catch (Exception ex)
        {
            Log.v("VNC_PIXEL_FORMAT::to", ex.getMessage());
            return false;
        }
    }

    /**
     * Sets up RGB 5-6-5, with red in bits 11-15, green in bits 5-10 and blue in bits 0-4 of each
     * 16-bit pixel.
     */
    boolean ToDefault()
    {
        BitsPerPixel = 16;
        BigEndianFlag = 0;
        TrueColorFlag = 1;

        wRedMax = 0x00ff;
        wGreenMax = 0x00ff;
        wBlueMax = 0x00ff;

        Depth = 16;

        RedShift = 11;
        GreenShift = 5;
        BlueShift = 0;
        // The maxima in effect are 31 for red and blue and 63 for green, matching 5, 6 and 5 bits;
        // full white packs as (31<<11)|(63<<5)|31 = 0xFFFF.
        wRedMax = 0x001f;
        wGreenMax = 0x003f;
        wBlueMax = 0x001f;
        Padding = new byte[3];
        return true;
    }

    void Display()
    {
        Log.v("BitsPerPixel","v=" + BitsPerPixel);
        Log.v("Depth","v=" + Depth);
        Log.v("BigEndianFlag","v=" + BigEndianFlag);
        Log.v("TrueColorFlag","v=" + TrueColorFlag);
        Log.v("wRedMax","v=" + wRedMax);
        Log.v("wGreenMax","v=" + wGreenMax);
        Log.v("wBlueMax","v=" + wBlueMax);
        Log.v("RedShift","v=" + RedShift);
        Log.v("GreenShift","v=" + GreenShift);
        Log.v("BlueShift","v=" + BlueShift);
        Log.v("Padding","v=" + Padding);
    }
}
