/*
 * Collects little-endian integers and bytes in a 128-byte array and writes them to the output
 * stream in batches through Send; the constructor does not keep the input stream. Each Push method
 * sends the pending bytes before adding new ones when its room check trips. Push(byte[], int)
 * sends the pending bytes first, so bytes reach the stream in the order of the calls. Write
 * failures are absorbed and show only as a false return from Send and Push(byte[], int).
 */
package torrerix.rdc;

import java.io.InputStream;
import java.io.OutputStream;

public class CacheBuffer {

    public CacheBuffer( InputStream instream, OutputStream outstream )
    {
        _outputstream = outstream;
        _temporaryout = new byte[_temporaryoutsize];
    }

    public void Push8( byte val )
    {
        if ( (_temporaryout.length + 1) > _temporaryoutsize) Send();
        _temporaryout[_temporaryoutindex] = val;
        _temporaryoutindex++;
    }

    public void Push16( int val )
    {
        if ( (_temporaryout.length + 2) > _temporaryoutsize) Send();
        _temporaryout[_temporaryoutindex  ] = (byte)((val) & 0xff);
        // Low byte first: 0x1234 becomes 0x34 and then 0x12; the unsigned shift with the mask
        // takes each byte whatever the sign of the value.
        _temporaryout[_temporaryoutindex+1] = (byte)((val>>>8) & 0xff);
        _temporaryoutindex += 2;
    }

    public void Push32( int val )
    {
        if ( (_temporaryout.length + 4) > _temporaryoutsize) Send();
        _temporaryout[_temporaryoutindex  ] = (byte)((val) & 0xff);
        _temporaryout[_temporaryoutindex+1] = (byte)((val>>>8) & 0xff);
        _temporaryout[_temporaryoutindex+2] = (byte)((val>>>16) & 0xff);
        _temporaryout[_temporaryoutindex+3] = (byte)((val>>>24) & 0xff);
        _temporaryoutindex += 4;
    }

    public void Push64( long val )
    {
        if ( (_temporaryout.length + 8) > _temporaryoutsize) Send();
        _temporaryout[_temporaryoutindex   ] = (byte)((val)        & 0xff);
        _temporaryout[_temporaryoutindex+1 ] = (byte)((val>>>8)  & 0xff);
        _temporaryout[_temporaryoutindex+2 ] = (byte)((val>>>16) & 0xff);
        _temporaryout[_temporaryoutindex+3 ] = (byte)((val>>>24) & 0xff);
        _temporaryout[_temporaryoutindex+4 ] = (byte)((val>>>32) & 0xff);
        _temporaryout[_temporaryoutindex+5 ] = (byte)((val>>>40) & 0xff);
        _temporaryout[_temporaryoutindex+6 ] = (byte)((val>>>48) & 0xff);
        _temporaryout[_temporaryoutindex+7 ] = (byte)((val>>>56) & 0xff);
        _temporaryoutindex += 8;
    }

    /**
     * Each char is narrowed to its low 8 bits, so only characters up to 0xFF pass through
     * unchanged.
     */
    public void Push( char[] output )
    {
        for (int i=0; i<output.length; i++)
        {
            Push8( (byte)output[i] );
        }
    }

    public void Push( byte[] output )
    {
        for (int i=0; i<output.length; i++)
        {
            Push8( output[i] );
        }
    }

    public boolean Push( byte[] buffer, int buffsize )
    {
        try
        {
            Send();
            _outputstream.write( buffer, 0, buffsize );
            return true;
        }catch( Exception e ){}
        return false;
    }

    public boolean Send( )
    {
        try
        {
            if (_temporaryoutindex!=0)
            {
                _outputstream.write(_temporaryout, 0, _temporaryoutindex);
                _temporaryoutindex = 0;
            }
            return true;
        }catch(Exception e){ Log.v( "CacheBuffer::Send", e.toString() );}
        // After a failed write the pending bytes are dropped, so a later Send does not retry them.
        _temporaryoutindex = 0;
        return false;
    }

    /**
     * With bNotPreserveCache false, the pending bytes are written but kept, so the next Send
     * writes them again along with anything added since; a failed write still clears them.
     */
    public boolean Send( boolean bNotPreserveCache )
    {
        try
        {
            if (_temporaryoutindex!=0)
            {
                _outputstream.write(_temporaryout, 0, _temporaryoutindex);
                if ( bNotPreserveCache ) _temporaryoutindex = 0;
            }
            return true;
        }catch(Exception e){}
        _temporaryoutindex = 0;
        return false;
    }

    final int _temporaryoutsize = 128;
    byte[] _temporaryout;
    int _temporaryoutindex=0;

    private OutputStream _outputstream;
}
