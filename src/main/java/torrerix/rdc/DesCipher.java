package torrerix.rdc;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES in CBC mode without padding for UltraVNC MS-Logon II. As in Encryption, each key byte has
 * its bit order reversed before it is used as the DES key.
 */
public class DesCipher
{
	private SecretKeySpec keySpec;

	public DesCipher(byte[] key)
	{
		byte[] baKey = new byte[8];
		for (int i = 0; i < 8; i++)
			baKey[i] = (byte) (Integer.reverse(key[i]) >>> 24);
		keySpec = new SecretKeySpec(baKey, "DES");
	}

	/**
	 * Encrypts in (a whole number of 8-byte blocks) into out, with key as the initial vector; in
	 * and out may be the same array.
	 */
	public void encryptText(byte[] in, byte[] out, byte[] key) throws Exception
	{
		Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(key, 0, 8));
		// With NoPadding, a length that is not a multiple of 8 makes doFinal throw. out must be at
		// least as long as in.
		byte[] result = cipher.doFinal(in);
		System.arraycopy(result, 0, out, 0, result.length);
	}
}
