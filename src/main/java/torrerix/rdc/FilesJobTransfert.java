/*
 * Copies a selection of files and directories from one files manager to another. Execute resolves
 * the destination drive by name on the target manager, then hands each selected entry to PExecute.
 * PExecute sends plain files through the source manager's TransfertFile and, for directories,
 * creates the directory on the target and recurses into the source listing. The abort flag is
 * checked between entries.
 */
package torrerix.rdc;

import java.util.ArrayList;

public class FilesJobTransfert extends FilesJob
{
	public FilesManager _From;
	public FilesManager _To;

	public FilesManagerDrive _SourceDrive;
	public String _SourcePath;
	public ArrayList<FilesManagerFile> _SourceFiles;

	public String _DestinationPath;
	public String _DestinationDriveName;

	public FilesJobTransfert(FilesManager from, FilesManager to, FilesManagerDrive sourceDrive, String sourcePath, ArrayList<FilesManagerFile> sourceFiles, String destinationDriveName, String destinationPath)
	{
		_From=from;
		_To=to;

		_SourceDrive=sourceDrive;
		_SourcePath=sourcePath;
		_SourceFiles=sourceFiles;

		_DestinationPath=destinationPath;
		_DestinationDriveName=destinationDriveName;
	}

	public void Abord()
	{
		super.Abord();
	}

	public void Execute(FilesTransfertActivity activity)
	{
		// Any exception ends the whole job and is only logged, so the remaining entries are
		// skipped.
		try
		{
			if (_From==null) return;
			if (_To==null) return;

			// Without a destination drive nothing is copied; the job only logs and returns.
			FilesManagerDrive drive=_To.QueryDriveByName(_DestinationDriveName);
			if (drive==null)
			{
				Log.v("FilesJobTransfert:Execute", "drive is null");
				return;
			}

			for (int i=0; i<_SourceFiles.size() && !IsAbording(); i++)
			{
				FilesManagerFile file = _SourceFiles.get(i);

				PExecute(activity, _SourceDrive, _SourcePath, file, drive,_DestinationPath);
			}
		}
		catch (Exception ex)
		{
			Log.v("FilesJobTransfert:Execute",ex.toString());
		}
	}

	public void PExecute(FilesTransfertActivity activity, FilesManagerDrive sourceDrive, String sourcePath, FilesManagerFile file, FilesManagerDrive destinationDrive, String destinationPath)
	{
		if (!file.IsDirectory())
		{
			if (IsAbording()) return;

			_From.TransfertFile(activity, this, sourceDrive, sourcePath, file, _To, destinationDrive, destinationPath);
		}
		else
		{
			String newSourcePath = _From.MergePath(sourcePath, file.GetName());
			String newDestinationPath = _To.MergePath(destinationPath, file.GetName());

			// The directory is created under the current destination path with the source name,
			// while the recursion below uses the merged path: a source "docs" copied to "/backup"
			// creates "docs" in "/backup" and then fills "/backup/docs".
			if (_To.CreateDirectory(destinationDrive, destinationPath, file.GetName())==false)
			{
				// On failure the error names the full path on the drive, and this subtree is
				// skipped while its siblings continue.
				activity.FromJobThread_NotifyError(_To.MergePath(destinationDrive.GetPath(), newDestinationPath), R.string.unabletocreatedirectory);
				return;
			}

			if (IsAbording()) return;

			ArrayList<FilesManagerFile> files = new ArrayList<FilesManagerFile>();
			ArrayList<FilesManagerFile> directories = new ArrayList<FilesManagerFile>();

			// A directory's files are copied before its subdirectories; the listing's return value
			// is ignored, so a failed listing leaves an empty directory.
			_From.GetFiles(sourceDrive, newSourcePath, files, directories);

			for (int i=0; i<files.size() && !IsAbording(); i++)
			{
				PExecute(activity, sourceDrive, newSourcePath, files.get(i), destinationDrive, newDestinationPath);
			}
			files.clear();

			for (int i=0; i<directories.size() && !IsAbording(); i++)
			{
				PExecute(activity, sourceDrive, newSourcePath, directories.get(i), destinationDrive, newDestinationPath);
			}
			directories.clear();
		}
	}
}
