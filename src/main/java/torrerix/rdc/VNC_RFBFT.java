/*
 * Defines the numeric codes of a file-transfer message set, plus a header record of content type,
 * parameter, size and text length. From reads the header through the RemoteDesktop stream helpers
 * as one byte, one 16-bit value and two 32-bit values. To pushes the same fields in the same order
 * into a CacheBuffer. Both log a failure and return false instead of throwing.
 */
package torrerix.rdc;

import java.io.InputStream;

public class VNC_RFBFT
{
    /**
     * Message codes run from 1 to 17; 13 is not defined here.
     */
    static final int rfbDirContentRequest = 1;
    static final int rfbDirPacket = 2;
    static final int rfbFileTransferRequest = 3;
    static final int rfbFileHeader = 4;
    static final int rfbFilePacket = 5;
    static final int rfbEndOfFile = 6;
    static final int rfbAbortFileTransfer = 7;
    static final int rfbFileTransferOffer = 8;
    static final int rfbFileAcceptHeader = 9;
    static final int rfbCommand = 10;
    static final int rfbCommandReturn = 11;
    static final int rfbFileChecksums = 12;
    static final int rfbFileTransferAccess = 14;
    static final int rfbFileTransferSessionStart = 15;
    static final int rfbFileTransferSessionEnd = 16;
    static final int rfbFileTransferProtocolVersion = 17;

    // Symbols for contentType (client -> server)
    static final int rfbCDirCreate = 1;
    static final int rfbCDirDelete = 2;
    static final int rfbCFileCreate = 3;
    static final int rfbCFileDelete = 4;
    static final int rfbCFileRename = 5;
    static final int rfbCDirRename = 6;
    static final int rfbFileTransferVersion = 3;
    // Symbols for contentType (server -> client)
    static final int rfbRDirContent = 1;
    static final int rfbRDrivesList = 2;
    static final int rfbRDirRecursiveList = 3;
    static final int rfbRDirRecursiveSize = 4;
    static final int rfbADirectory = 1;
    static final int rfbAFile = 2;
    static final int rfbADrivesList = 3;
    static final int rfbADirCreate = 4;
    static final int rfbADirDelete = 5;
    static final int rfbAFileCreate = 6;
    static final int rfbAFileDelete = 7;
    static final int rfbAFileRename = 8;
    static final int rfbADirRename = 9;
    static final int rfbADirRecursiveListItem = 10;
    static final int rfbADirRecursiveSize = 11;

    int size;           /* if (contentParam == 0) { total file size } else { error code } */
    int length;         /* length of text that follows */
    byte contentType;   /* see rfbDir/File definitions */
    int contentParam;   /* other data associated with content */

    VNC_RFBFT()
    {
        size = 0;
        length = 0;
        contentType = 0;
        contentParam = 0;
    }

    boolean From(RemoteDesktop desk,InputStream in) throws Exception
    {
        try
        {
            // The order is type, parameter, size, then length, 11 bytes in all (1 + 2 + 4 + 4).
            contentType = desk.ReadUINT8( in);
            contentParam = desk.ReadINT16(in);
            size = desk.ReadINT32( in);
            length = desk.ReadINT32( in);
        }
        catch (Exception ex)
        {
            Log.v("VNC_RFBFT::from", ex.getMessage());
            return false;
        }

        return true;
    }

    boolean To(CacheBuffer buf)
    {
        try
        {
            // Uses the same order and widths as From.
            buf.Push8(contentType);
            buf.Push16(contentParam);
            buf.Push32(size);
            buf.Push32(length);
        }
        catch (Exception ex)
        {
            Log.v("VNC_RFBFT::to", ex.getMessage());
            return false;
        }

        return true;
    }
}
