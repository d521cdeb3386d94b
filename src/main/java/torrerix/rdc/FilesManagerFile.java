/*
 * Describes one listed entry, with name, directory flag, hidden flag and size, ordered by name.
 * SizeToString formats byte counts for display, using unit labels read from the activity's
 * resources.
 */
package torrerix.rdc;

import android.app.Activity;
import android.content.res.Resources;

public class FilesManagerFile implements Comparable<FilesManagerFile>
{
	private String _Name;
	private boolean _bDirectory;
	private boolean _bHidden;
	private long _Size;

	public FilesManagerFile(String name, boolean bDirectory)
	{
		_Name=name;
		_bDirectory=bDirectory;
		_bHidden=false;
		_Size=0;
	}

	public void SetHidden(boolean bHidden) { _bHidden=bHidden; }
	public void SetSize(long size) { _Size=size; }
	public long GetSize() { return _Size; }
	public boolean IsDirectory() { return _bDirectory; }
	public boolean IsHidden() { return _bHidden; }
	public String GetName() { return _Name; }

	/**
	 * Unit labels are loaded once from the first parent passed to SizeToString and reused on every
	 * later call.
	 */
	private static boolean _bCachedResourcesUnits;
	private static String _UnitB;
	private static String _UnitKB;
	private static String _UnitMB;
	private static String _UnitGB;

	public static String SizeToString(Activity parent, long iSize)
	{
		if (!_bCachedResourcesUnits)
		{
			Resources resources = parent.getResources();
			_UnitB = resources.getString(R.string.unitb);
			_UnitKB = resources.getString(R.string.unitkb);
			_UnitMB = resources.getString(R.string.unitmb);
			_UnitGB = resources.getString(R.string.unitgb);
			_bCachedResourcesUnits=true;
		}

		// Thresholds are powers of 1024: 500 gives "500 " plus the byte unit and 1536 gives "1.50
		// " plus the kilobyte unit; String.format uses the default locale, so the decimal mark may
		// be a comma.
		if (iSize<1024)
			return String.format("%1$d ", iSize)+_UnitB;
		else if (iSize<1048576)
			return String.format("%1$.2f ", iSize/1024.0)+_UnitKB;
		else if (iSize<1073741824)
			return String.format("%1$.2f ", iSize/1048576.0)+_UnitMB;

		return String.format("%1$.2f ", iSize/1073741824.0)+_UnitGB;
	}


	@Override
	public int compareTo(FilesManagerFile other)
	{
		// Plain String comparison, so the order is case-sensitive and upper-case letters sort
		// before lower-case ones.
		return _Name.compareTo(other.GetName());
	}
}
