/*
 * Builds a DES key from the first eight bytes of a string, with each byte's bits mirrored and
 * missing bytes set to zero, then runs DES in ECB mode without padding for encrypt or decrypt.
 * encrypt logs any failure and returns null, while decrypt lets exceptions reach the caller.
 */
package torrerix.rdc;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryption
{

	private static String ENCRYPTION_ALGORITHM		= "DES/ECB/NoPadding";

	private static String ENCRYPTION_KEY_TYPE			= "DES";

	private SecretKeySpec keySpec = null;

	public Encryption(String key, int i)
	{
		byte baKey[];
		baKey=new byte[8];
		// getBytes uses the platform default charset, so a non-ASCII character may take several
		// bytes; only the first eight bytes count.
		final byte[] bytes = key.getBytes();
		for (i = 0; i < 8; i++)
		{
			if (i < bytes.length)
			{
				baKey[i] = reverseBits(bytes[i]);
			}
			else
			{
				baKey[i] = 0;
			}
		}
		try
		{
			keySpec = new SecretKeySpec(baKey, ENCRYPTION_KEY_TYPE);
		}
		catch (Exception ex)
		{
			keySpec = null;
			Log.v("Encryption1", ex.toString());
		}
	}

	public byte[] encrypt(byte[] data) throws GeneralSecurityException
	{
		try
		{
			return doCipher(data, Cipher.ENCRYPT_MODE);
		}
		catch (Exception ex)
		{
			Log.v("Encryption2",  ex.toString());
			return null;
		}
	}

	public byte[] decrypt(byte[] data) throws GeneralSecurityException
	{
		return doCipher(data, Cipher.DECRYPT_MODE);
	}

	private byte[] doCipher(byte[] data, int mode) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
		cipher.init(mode, keySpec);
		// With NoPadding the input length must be a multiple of eight bytes, or doFinal throws.
		return cipher.doFinal(data);
	}


	/**
	 * Mirrors the bit order inside one byte, moving bit i to bit 7-i: 0x01 becomes 0x80, and 0x61
	 * (01100001) becomes 0x86 (10000110). Shifting a negative byte sign-extends it, but only bits
	 * 0 to 7 are tested, so the result is unaffected.
	 */
	private static byte reverseBits(byte fVal)
	{
		byte ret=0;
		for (int i=0; i<8; i++)
		{
			if ((((fVal>>i)&1)==1))
				ret|=1<<(8-1 - i);
		}

		return ret;
	}

}
