/*
 * Lists, creates, renames, deletes and sends files on the device's own storage through
 * java.io.File, for a file manager whose other side may be another FilesManager. GetDrives builds
 * the drive list from mounted external storage and the app's private files directory, and stores a
 * copy that QueryDriveByName searches by display name, so lookups find nothing until GetDrives has
 * run. The other operations join a drive path, a relative path and a name with MergePath before
 * touching the disk. TransfertFile streams a local file into any destination manager in packets
 * that manager sizes, reporting progress to a FilesTransfertActivity. This manager's own
 * StartOutputFile, WriteOutputFile and CloseOutputFile return false.
 */
package torrerix.rdc;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class FilesManagerLocal extends FilesManager
{
    /**
     * Snapshot of the last GetDrives result, guarded by locking on the list itself. It is empty
     * until GetDrives runs, and QueryDriveByName reads it.
     */
    private ArrayList<FilesManagerDrive> _CachedDrivesList = new ArrayList<FilesManagerDrive>();

    /**
     * Display name for the external storage drive, loaded once from string resources in the
     * constructor.
     */
    private String ExternalStorageText;
    public FilesManagerLocal(Activity InParentActivity)
    {
        super(InParentActivity);
        ExternalStorageText = InParentActivity.getResources().getString(R.string.requiresStoragePermission);
    }

    @Override
    boolean IsLocal(){
        return true;
    }

    // return the list of available drives
    public ArrayList<FilesManagerDrive> GetDrives()
    {
        // A new list is built on each call. External storage is added only when its state is
        // mounted or mounted read-only, and under its canonical path; if resolving it throws, the
        // error is logged and that drive is left out. The app's files directory is always appended
        // last, so a call that returns gives one or two drives.
        ArrayList<FilesManagerDrive> drives = new ArrayList<FilesManagerDrive>();

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            try {
                File directory = Environment.getExternalStorageDirectory();
                if (directory != null)
                    drives.add(new FilesManagerDrive(ExternalStorageText, directory.getCanonicalPath(), FilesManagerDrive.SPECIFICVALUE_EXTERNALSTORAGE));
            } catch (Exception e) {
                Log.v("GetDrives", e.toString());
            }

        }

        File inf = GetActivity().getFilesDir();
        FilesManagerDrive AppStorageDrive = new FilesManagerDrive("App Storage", inf.getAbsolutePath(), FilesManagerDrive.SPECIFICVALUE_INTERNALSTORAGE);
        AppStorageDrive.SetImageResource(android.R.drawable.stat_notify_sdcard);
        drives.add(AppStorageDrive);

        // The cache is replaced under the lock so a concurrent QueryDriveByName never sees a
        // half-filled list. The caller gets the separate local list, so changing it leaves the
        // cache as it is.
        synchronized (_CachedDrivesList)
        {
            _CachedDrivesList.clear();
            _CachedDrivesList.addAll(drives);
        }

        return drives;
    }

    // query files in specified path
    public boolean GetFiles(final FilesManagerDrive InDrive, final String InPath,
              final ArrayList<FilesManagerFile> OutFiles,final ArrayList<FilesManagerFile> OutDirectories)
    {

        // A null drive leaves both lists untouched. Entries are appended, not cleared, so callers
        // pass empty lists. listFiles gives null when the path is not a readable directory, which
        // is only logged. Only plain files get a size, and the result is false whatever happens.
        if (InDrive != null)
        {
            try {
                final String FullPath = MergePath(InDrive.GetPath(), InPath);
                File f = new File(FullPath);
                File[] files = f.listFiles();
                if (files != null) {
                    for(File file : files)
                    {
                        if (file.isDirectory())
                        {
                            FilesManagerFile fmf = new FilesManagerFile(file.getName(), true);
                            fmf.SetHidden(file.isHidden());
                            OutDirectories.add(fmf);
                        }else {
                            FilesManagerFile fmf = new FilesManagerFile(file.getName(), false);
                            fmf.SetHidden(file.isHidden());
                            fmf.SetSize(file.length());
                            OutFiles.add(fmf);
                        }
                    }
                }else{
                    Log.v("GetFiles", "files("+FullPath+")==null");
                }
            }catch (Exception e)
            {
                Log.v("GetFiles", e.toString());
            }
        }
        return false;
    }

    @Override
    public boolean AcceptDirectoryRename()
    {
        return true;
    }

    @Override
    public boolean AcceptFileRename()
    {
        return true;
    }

    @Override
    public boolean AcceptFileTransfert()
    {
        return true;
    }


    @Override
    public String GetName()
    {
        return "Local device";
    }

    /**
     * All three output methods return false. When this manager is the destination of
     * TransfertFile, the StartOutputFile check there fails, so the transfer is logged as rejected
     * and returns false.
     */
    @Override
    public boolean StartOutputFile(final String FileName, long FileSize)
    {
        return false;
    }

    @Override
    public boolean WriteOutputFile(byte[] Buffer, int BytesToWrite, boolean bEndOfFile)
    {
        return false;
    }

    @Override
    public boolean CloseOutputFile(boolean bAbordTransfert)
    {
        return false;
    }

    @Override
    public boolean TransfertFile(final FilesTransfertActivity InActivity,
                                 final FilesJob  InJob,
                                 final FilesManagerDrive InSourceDrive, final String InSourcePath,
                                 final FilesManagerFile InSourceFile,
                                 final FilesManager InDestManager,
                                 final FilesManagerDrive InDestDrive, final String InDestPath) {

        // Directories are skipped with false. The result is true once the destination accepted
        // StartOutputFile and CloseOutputFile was called, even if the job was aborted or a write
        // was refused. It is false when the source cannot be read, when the destination refuses
        // the file, or when an exception is caught.
        boolean bResult = false;

        if (!InSourceFile.IsDirectory()) {
            final String SourceFile = MergePath(InSourceDrive.GetPath(), InSourcePath, InSourceFile.GetName());
            // The destination path is joined with the destination manager's own MergePath, so its
            // separator rules apply, while the source uses this manager's.
            final String DestFile = InDestManager.MergePath(InDestManager.MergePath(InDestDrive.GetPath(), InDestPath), InSourceFile.GetName());
            Log.v("TransfertFileFromLocal", SourceFile + " dest=" + DestFile);
            File f = new File(SourceFile);
            if (f.canRead()) {

                InputStream InputStream = null;
                try {
                    InputStream = new FileInputStream(f);
                    int bytesCount;
                    boolean bRejectedByDestination = false;

                    // The size comes from the listing in InSourceFile, not from the file now on
                    // disk.
                    long FileSize = InSourceFile.GetSize();
                    long RemainingBytes = FileSize;
                    bResult = false;
                    // The buffer size is set by the destination. Each read asks for min(remaining,
                    // packet); for example 10000 bytes with a 4096-byte packet are read as 4096,
                    // 4096 and 1808, and only the last write passes bEndOfFile true.
                    final int PacketMaxBytes = InDestManager.GetTransfertPacketMaxBytes();
                    final byte[] buffer = new byte[PacketMaxBytes];
                    if (InDestManager.StartOutputFile(DestFile, FileSize)) {
                        long TickCount;
                        // If the job is already aborting, no data moves and RemainingBytes stays
                        // at FileSize. A zero-size file skips the loop, never calls
                        // WriteOutputFile, and still gets the final 100% notification.
                        if (!InJob.IsAbording()) {
                            TickCount = Tools.GetTickCount();
                            final long StartTickCount = TickCount;
                            InActivity.FromJobThread_NotifyProgressTransfer(SourceFile, 0, FileSize, StartTickCount, false);
                            RemainingBytes = FileSize;
                            long LastUpdateTickCount = TickCount;
                            // The loop is bounded by the size recorded in InSourceFile, not by end
                            // of stream. If the file shrank, read returns -1 and the loop stops
                            // early, leaving RemainingBytes above zero. Any bytes beyond the
                            // recorded size are never sent.
                            while (RemainingBytes != 0 && !bRejectedByDestination) {
                                int BytesRequiredToRead = (int)Math.min(RemainingBytes, PacketMaxBytes);
                                int BytesReaded = InputStream.read(buffer,0,BytesRequiredToRead);
                                if (BytesReaded<0)
                                    break;
                                if (InJob.IsAbording())
                                    break;
                                // A zero-byte read leaves RemainingBytes unchanged, and the loop
                                // simply reads again.
                                if (BytesReaded != 0) {
                                    RemainingBytes -= BytesReaded;
                                    boolean bEndOfFile = RemainingBytes == 0;
                                    bRejectedByDestination = !InDestManager.WriteOutputFile(buffer, BytesReaded, bEndOfFile);
                                }
                                TickCount = Tools.GetTickCount();
                                // Progress notifications are throttled to one per
                                // PROGRESSUPDALEDELAY ticks to avoid flooding the UI thread's
                                // queue.
                                if (TickCount - LastUpdateTickCount > PROGRESSUPDALEDELAY) {
                                    InActivity.FromJobThread_NotifyProgressTransfer(SourceFile, FileSize - RemainingBytes, FileSize, StartTickCount, false);
                                    LastUpdateTickCount = TickCount;
                                }
                            }
                            // The final 100% notification, with bEndOfFile true, is sent only on a
                            // clean finish, with every recorded byte sent. The activity counts the
                            // file as completed only from that notification.
                            if (!InJob.IsAbording()) {
                                if (!bRejectedByDestination && RemainingBytes == 0) {
                                    InActivity.FromJobThread_NotifyProgressTransfer(SourceFile, FileSize, FileSize, StartTickCount, true);
                                }
                            }
                        }

                        // The abort flag tells the destination to treat the output as incomplete:
                        // the job is aborting, a write was refused, or not every recorded byte was
                        // sent.
                        InDestManager.CloseOutputFile(InJob.IsAbording() || bRejectedByDestination || RemainingBytes != 0);
                        bResult = true;
                    } else {
                        Log.v("TransfertFile:", "TO rejected the file transfert");
                    }
                } catch (Exception e) {
                    Log.v("TransfertFile:", e.toString());
                    bResult = false;
                }

                // The close runs outside the main try, so it is reached both after a normal finish
                // and after a caught exception.
                try
                {
                    InputStream.close();
                } catch (Exception e) {
                    Log.v("TransfertFile:", e.toString());
                }

            }else{
                Log.v("TransfertFile:", " Read operation on " + f.getAbsolutePath() +" is not permitted" );
            }
        }
        return bResult;
    }

    @Override
    public boolean CreateDirectory(final FilesManagerDrive InDrive, final String InPath,final String InDirName)
    {
        boolean bOK = false;

        // A trailing separator is forced before the existence check. An existing directory counts
        // as success. An existing plain file gives false, because mkdir is not attempted. mkdir
        // creates only the last level, so a missing parent also gives false.
        String DestPath = MergePath(InDrive.GetPath(), InPath, InDirName);
        if (!DestPath.endsWith(GetSeparator()))
            DestPath = DestPath + GetSeparator();
        File f = new File(DestPath);
        if (f.exists())
            if (f.isDirectory())
                return true;

        boolean bSuccess = false;
        if (!f.exists()) {
            bSuccess = f.mkdir();
        }

        if (bSuccess)
            bOK = true;
        return bOK;
    }

    @Override
    public boolean Rename(final FilesManagerDrive InDrive, final String InPath, final FilesManagerFile InFile, final String InNewName)
    {
        boolean bOK = false;
        // Both names sit in the same directory. The rename is attempted only when the source
        // exists and the new name is free, and renameTo's result is returned.
        final String SourcePath = MergePath(InDrive.GetPath(), InPath, InFile.GetName());
        final String DestPath = MergePath(InDrive.GetPath(), InPath, InNewName);

        File SourceFile = new File(SourcePath);
        File DestFile   = new File(DestPath);

        if (SourceFile.exists())
            if (!DestFile.exists())
            {
                bOK = SourceFile.renameTo(DestFile);
            }
        return bOK;
    }

    @Override
    public String ComputeSubPath(ArrayList<String> InPath)
    {
        // Joins the elements with "/" and adds no leading or trailing slash: ["a","b","c"] gives
        // "a/b/c", ["a"] gives "a", and an empty list gives "".
        String SubPath = "";
        int Count = InPath.size();
        for(int i=0;i<InPath.size();i++)
        {
            String str = InPath.get(i);
            if (i<Count-1)
                SubPath = SubPath + str + "/";
            else
                SubPath = SubPath + str;
        }
        return SubPath;
    }


    @Override
    public FilesManagerDrive QueryDriveByName(final String InDriveName)
    {
        // Finds the first cached drive whose name matches exactly (case-sensitive). It returns
        // null when nothing matches or when GetDrives has not yet filled the cache.
        FilesManagerDrive DriveObject = null;
        synchronized (_CachedDrivesList)
        {
            for(int i=0;i<_CachedDrivesList.size();i++)
            {
                FilesManagerDrive MatchDrive = _CachedDrivesList.get(i);
                if (MatchDrive.GetName().compareTo(InDriveName) == 0)
                {
                    DriveObject = MatchDrive;
                    break;
                }
            }
        }
        return DriveObject;
    }


    /**
     * Depth-first: children are removed before their directory, since delete fails on a non-empty
     * directory. The result of each delete is ignored, and a plain file passed in directly is not
     * deleted.
     */
    private void DeleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                File NextFile = new File(fileOrDirectory, children[i]);
                if (NextFile.isDirectory())
                    DeleteRecursive(NextFile);
                else
                    NextFile.delete();
            }
            fileOrDirectory.delete();
        }
    }

    @Override
    public boolean DeleteFile(final FilesManagerDrive InDrive, final String InPath, final FilesManagerFile InFile)
    {
        // Whether to recurse depends on the IsDirectory flag in InFile, not on what is on disk. A
        // missing path gives false. The directory branch reports true even if some deletes failed,
        // and exceptions are kept through SetLastError.
        boolean bOK = false;
        try {

            final String FullPath = MergePath(InDrive.GetPath(), InPath, InFile.GetName());
            File f = new File(FullPath);
            if (f.exists()) {
                if (InFile.IsDirectory()) {
                    try
                    {
                        DeleteRecursive(f);
                        bOK = true;
                    }catch(Exception ed)
                    {
                        SetLastError(ed.toString());
                    }
                }else{
                    bOK = f.delete();
                }
            }
        }catch(Exception e)
        {
            SetLastError(e.toString());
        }
        return bOK;
    }


    @Override
    public long GetDirectorySize(FilesManagerDrive InDrive, final String InPath)
    {
        return super.GetDirectorySize(InDrive, InPath);
    }

};
