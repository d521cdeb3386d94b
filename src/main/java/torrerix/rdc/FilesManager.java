/*
 * Base files manager that the browsing and transfer screens work against; the drive, listing,
 * transfer, create, delete and rename operations here are stubs answering null, false or empty,
 * for subclasses to override. Show and ShowChooseDirectory hand a new
 * FilesManagerActivityParameters to FilesManagerActivity through the static ActivityParameters
 * field and start it for a result. Errors and warnings keep only the first message until a Get
 * call reads and clears it. MergePath and GetDirectorySize are shared helpers built on
 * GetSeparator and GetFiles.
 */
package torrerix.rdc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import java.io.InputStream;
import java.util.ArrayList;

public class FilesManager
{
	/**
	 * Static hand-off to FilesManagerActivity, since the intent carries no extras; constructing
	 * any manager clears it and each Show call replaces it, so the latest call wins.
	 */
	public static FilesManagerActivityParameters ActivityParameters=null;
	/**
	 * Request codes given to startActivityForResult so the caller can tell the returning screens
	 * apart.
	 */
	static final int ACTIVITYCODE_FILESMANAGER=123456;
	static final int ACTIVITYCODE_FILESTRANSFERT=123457;

	protected static final int PROGRESSUPDALEDELAY=250;

	private Activity _ParentActivity=null;
	private String _LastError="";				// Only the firt error is keeped
	private String _LastWarning="";				// Only the firt warning is keeped
	protected Resources _ActivityResources=null;

	public FilesManager(Activity parent)
	{
		_ParentActivity=parent;

		ActivityParameters=null;

		_ActivityResources=parent.getResources();
	}

	boolean IsLocal() { return false; }

	public boolean Show(Activity parent, FilesManager toFilesManager)
	{
		if (IsLocal())
			Tools.askFoExternalStorage(parent, false);

		Intent intent = new Intent(parent, FilesManagerActivity.class);

		ActivityParameters=new FilesManagerActivityParameters(parent);
		ActivityParameters.SetForBrowse(this, toFilesManager);

		// Returns false at once; the user's choice comes back later as an activity result under
		// ACTIVITYCODE_FILESMANAGER.
		parent.startActivityForResult(intent, ACTIVITYCODE_FILESMANAGER);

		return false;
	}

	public boolean ShowChooseDirectory(Activity parent)
	{
		if (IsLocal())
			Tools.askFoExternalStorage(parent, false);

		Intent intent = new Intent(parent, FilesManagerActivity.class);

		ActivityParameters=new FilesManagerActivityParameters(parent);
		ActivityParameters.SetForChooseDirectory(this);

		parent.startActivityForResult(intent, ACTIVITYCODE_FILESMANAGER);

		return false;
	}

	public ArrayList<FilesManagerDrive> GetDrives()
	{
		return null;
	}

	public FilesManagerDrive QueryDriveByName(String name)
	{
		return null;
	}


	public String GetName() { return ""; }

	public String GetSeparator() { return "/"; }

	public boolean GetFiles(FilesManagerDrive drive, String subPath, ArrayList<FilesManagerFile> files, ArrayList<FilesManagerFile> directories)
	{
		return false;
	}

	public boolean TransfertFile(FilesTransfertActivity activity, FilesJob job, FilesManagerDrive sourceDrive, String sourcePath, FilesManagerFile file, FilesManager destinationFilesManager, FilesManagerDrive destinationDrive, String destinationPath)
	{
		return false;
	}

	public boolean CreateDirectory(FilesManagerDrive drive, String path, String directoryname)
	{
		return false;
	}

	public boolean DeleteFile(FilesManagerDrive drive, String path, FilesManagerFile file)
	{
		return false;
	}

	public boolean Rename(FilesManagerDrive drive, String path, FilesManagerFile file, String newName)
	{
		return false;
	}

	public boolean AcceptFileRename() { return false; }
	public boolean AcceptDirectoryRename() { return false; }
	public boolean AcceptFileTransfert() { return false; }

	public void SetLastError(String error)
	{
		if (_LastError.length()==0)
			_LastError=error;
	}

	public void SetLastWarning(String warning)
	{
		if (_LastWarning.length()==0)
			_LastWarning=warning;
	}

	/**
	 * Reading clears the stored message so a later SetLastError can record a new one; the Peek
	 * methods read without clearing.
	 */
	public String GetLastError() { String ret=_LastError; _LastError=""; return ret; }
	public String GetLastWarning() { String ret=_LastWarning; _LastWarning=""; return ret; }

	public String PeekLastError() { return _LastError; }
	public String PeekLastWarning() { return _LastWarning; }

	/**
	 * Sums the file sizes in subPath and recurses into each subdirectory; with the base GetFiles
	 * nothing is listed and the result is 0.
	 */
	public long GetDirectorySize(FilesManagerDrive driveParent, String subPath)
	{
		ArrayList<FilesManagerFile> files = new ArrayList<FilesManagerFile>();
		ArrayList<FilesManagerFile> directories = new ArrayList<FilesManagerFile>();

		GetFiles(driveParent, subPath, files, directories);

		long ret=0;

		for (int i=0; i<files.size(); i++)
			ret+=files.get(i).GetSize();

		files.clear();

		for (int i=0; i<directories.size(); i++)
		{
			ret+=GetDirectorySize(driveParent, MergePath(subPath, directories.get(i).GetName()));
		}

		return ret;
	}

	protected Activity GetActivity() { return _ParentActivity; }

	/**
	 * Joins two path parts with one separator between them: ("a","b") and ("a/","/b") give "a/b",
	 * ("","/b") gives "b", and ("a","") gives "a". Only one leading separator of b is dropped.
	 */
	public String MergePath(String a, String b)
	{
		if (b.length()==0) return a;

		if (b.startsWith(GetSeparator()))
			b=b.substring(1);

 		if (a.length()==0) return b;

		if (a.endsWith(GetSeparator()))
			return a+b;
		else
			return a+GetSeparator()+b;
	}

	public String MergePath(String a, String b, String c)
	{
		return MergePath(MergePath(a, b), c);
	}

	public String ComputeSubPath(ArrayList<String> subPathArray)
	{
		return "";
	}

	public boolean StartOutputFile(String filePath, long size) { return false; }
	boolean OnReceivedRFBFT(Object message, InputStream receivedStream) { return false; }

	public boolean WriteOutputFile(byte[] buffer, int count, boolean isEndOfFile) { return false; }
	public boolean CloseOutputFile(boolean isAborted) { return false; }

	void SetLastErrorTimeout()
	{

	}

	/**
	 * Default largest transfer chunk in bytes; subclasses may return a different size.
	 */
	public int GetTransfertPacketMaxBytes() { return 16384; }
}
