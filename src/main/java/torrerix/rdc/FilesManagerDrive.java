/*
 * Describes one drive offered by a files manager: a display name, a root path, a specific value
 * such as the internal or external storage constant, and an image resource.
 */
package torrerix.rdc;

public class FilesManagerDrive
{
	public static final int DRIVE_FIXED=0;
	public static final int DRIVE_REMOVABLE=1;
	public static final int DRIVE_CDROM=2;
	public static final int DRIVE_REMOTE=3;

	public static final int SPECIFICVALUE_INTERNALSTORAGE=0;
	public static final int SPECIFICVALUE_EXTERNALSTORAGE=1;

	private String _Path="";
	private String _Name="";
	private int _ImageResource;
	private int _SpecificValue=0;

	public FilesManagerDrive(String name, String path, int specificValue)
	{
		_Name=name;
		_Path=path;
		_SpecificValue=specificValue;
		// -1 means no image has been set; SetImageResource supplies one later.
		_ImageResource=-1;
	}

	public String GetName() { return _Name; }
	public String GetPath() { return _Path; }

	public int GetSpecificValue() { return _SpecificValue; }

	public int GetImageResource() { return _ImageResource; }
	public void SetImageResource(int imageResource) { _ImageResource=imageResource; }
}
