/*
 * Reads one 16-byte capability record: a 32-bit code converted with Tools.ntohl, then a 4-byte
 * vendor signature and an 8-byte name signature. Display logs the code in hex together with both
 * signatures.
 */
package torrerix.rdc;

import java.io.InputStream;

public class VNC_RfbCapabilityInfo
{
    int Code;
    byte vendorSignature[] = new byte[4];
    byte nameSignature[] = new byte[8];

    VNC_RfbCapabilityInfo()
    {
        Code = 0;
    }

    boolean From(RemoteDesktop desk,InputStream in) throws Exception
    {
        try
        {
            Code = Tools.ntohl(desk.ReadINT32( in));

            desk.ReadBuffer( in, vendorSignature, 4);
            desk.ReadBuffer( in, nameSignature, 8);
        }
        catch (Exception ex)
        {
            Log.v("VNC_RfbCapabilityInfo::from", ex.getMessage());
            return false;
        }

        return true;
    }

    public void Display()
    {
        // Signatures become text through the platform default charset.
        String caption = "Cap: code:" + String.format("0x%1$X", Code) + " " + new String(vendorSignature) + " " + new String(nameSignature);
        Log.v("VNC_RfbCapabilityInfo", caption);

    }
 }
