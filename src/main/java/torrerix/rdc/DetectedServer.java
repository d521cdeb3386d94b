/*
 * Base description of a detected server with fixed answers: no file transfer, no directory
 * creation, an unknown type and an empty name. Its static helpers pack a version as major*10000 +
 * middle*100 + low and unpack it by integer division.
 */
package torrerix.rdc;

public class DetectedServer
{
    public static final int    KNOWN_SERVERTYPE_UNKNOWN = -1;
    
    boolean SupportsFileTransfer ()
    {
        return (false);
    }

    boolean SupportsCreateDirectory ()
    {
        return (false);
    }

    int GetServerKnowsServerType ()
    {
        return (KNOWN_SERVERTYPE_UNKNOWN);
    }

	static public int	LVERSION (int maj, int med)
	{
		return (LVERSION (maj,med,0));
	}

    static public int	LGETMAJVERSION (int version)
    {
    	return (version / 10000);
    }

    static public int	LGETMIDVERSION (int version)
    {
		int		WorkVersion = 0;

		WorkVersion = version; 		
		// Removes the major part, then divides by 100: 20503 leaves 503, which gives 5.
		WorkVersion = WorkVersion - ((WorkVersion / 10000) * 10000);
		return ((WorkVersion /100));
    }

    static public int	LGETLOWVERSION (int version)
    {
		int		WorkVersion = 0;

		WorkVersion = version; 		
		WorkVersion = WorkVersion - ((WorkVersion / 10000) * 10000);
        // Removes the major and middle parts, so 20503 gives 3. Middle and low values must stay
        // below 100 to round-trip.
        WorkVersion = WorkVersion - ((WorkVersion / 100) * 100);
		return (WorkVersion);
    }

    static public int	LVERSION (int maj, int med, int low)
    {
    	return (maj * 10000 + med * 100 + low);
    }

	public String  GetName ()
	{
		return ("");
	}
}
