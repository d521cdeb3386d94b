/*
 * Describes a shortcut key sequence: a label, the key resource IDs to press, an additional key
 * value and a delay before the keys go up, all fixed at construction and read back through
 * getters.
 */
package torrerix.rdc;

public class FastKey
{
	private String _Text;
	private int[] _KeyResourceID;
	private int _AdditionalKey;
	private int _DelayBeforeUpKey;

	public FastKey(String text, int[] keyResourceID,int additionalKey, int delayBeforeUpKey)
	{
		_Text=text;
		_KeyResourceID=keyResourceID;
		_AdditionalKey=additionalKey;
		_DelayBeforeUpKey=delayBeforeUpKey;
	}

	public int[] GetResourcesID() { return _KeyResourceID; }
	public String GetText() { return _Text; }

	int GetAdditionalKey() { return _AdditionalKey; }
	int GetUpDelay() { return _DelayBeforeUpKey; }
}
