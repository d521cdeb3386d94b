/*
 * Reads little-endian unsigned integers and raw bytes from a zlib inflater stream, which SetStream
 * must supply before any Pop call.
 */
package torrerix.rdc;

import java.util.zip.InflaterInputStream;

public class CBuffer {



    public void SetStream( InflaterInputStream inflaterInputStream )
    {
        _stream = inflaterInputStream;
    }

    private InflaterInputStream _stream = null;

    public int Pop8() throws Exception {
        return _stream.read() & 0xff;
    }

    public int Pop24() throws Exception {
        // The low byte arrives first, so bytes 0x01, 0x02, 0x03 give 0x030201; the -1 that read()
        // returns at end of stream is masked to 0xff.
        int r = _stream.read() & 0xff;
        r |= (_stream.read() & 0xff ) << 8;
        r |= (_stream.read() & 0xff ) << 16;
        return r;
    }

    public int Pop16() throws Exception {
        int r = _stream.read() & 0xff;
        r |= (_stream.read() & 0xff ) << 8;
        return r;
    }

    /**
     * Fills the first size entries with 16-bit little-endian values; the cast makes values above
     * 0x7fff negative shorts, so bytes 0xff, 0xff become -1.
     */
    public void Pop16( short[] dstbuffer, int size ) throws Exception {
        int tmpint=0;
        for( int i=0; i<size; ++i )
        {
            tmpint = _stream.read() & 0xff;
            tmpint |= (_stream.read() & 0xff ) << 8;
            dstbuffer[i] = (short)tmpint;
        }
    }

    /**
     * Reads until size bytes are in dstbuffer or the stream ends.
     */
    public void Pop( byte[] dstbuffer, int size ) throws Exception
    {
        int read = 0;
        while (read < size)
        {
            int n = _stream.read(dstbuffer, read, size - read );
            // A short stream leaves the tail of dstbuffer unchanged, and the caller gets no count.
            if (n < 0)
                break;
            read += n;
        }
    }

}
