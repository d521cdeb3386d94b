package torrerix.rdc;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Diffie-Hellman key exchange of UltraVNC MS-Logon II, on the generator and modulus the server
 * sends.
 */
public class DH
{
	private BigInteger _gen;
	private BigInteger _mod;
	private BigInteger _private;

	/**
	 * mod must be above 2, since a modulus of mod - 2 that is zero or negative makes
	 * BigInteger.mod throw ArithmeticException. The 8 extra random bits keep the bias of the
	 * reduction small.
	 */
	public DH(long gen, long mod)
	{
		_gen = BigInteger.valueOf(gen);
		_mod = BigInteger.valueOf(mod);
		// Random private key in 1..mod-2.
		_private = new BigInteger(_mod.bitLength() + 8, new SecureRandom()).mod(_mod.subtract(BigInteger.valueOf(2))).add(BigInteger.ONE);
	}

	/**
	 * Returns gen^private mod mod, the public value sent to the server.
	 */
	public long createInterKey()
	{
		// The result is below mod, which came from a long, so longValue keeps it whole.
		return _gen.modPow(_private, _mod).longValue();
	}

	/**
	 * Returns resp^private mod mod, the key shared with the server that answered resp.
	 */
	public long createEncryptionKey(long resp)
	{
		return BigInteger.valueOf(resp).modPow(_private, _mod).longValue();
	}

	/**
	 * Returns the 8 bytes of l, most significant first.
	 */
	public static byte[] longToBytes(long l)
	{
		byte[] b = new byte[8];
		// Fills from the last byte, so 0x0102 gives 00 00 00 00 00 00 01 02.
		for (int i = 7; i >= 0; i--)
		{
			b[i] = (byte) l;
			l >>>= 8;
		}
		return b;
	}
}
