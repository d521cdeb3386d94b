/*
 * Runs remote file operations for an RFB connection through extra message codes: listing drives
 * and folders, deleting, creating folders, renaming, sizing folders, uploading and downloading
 * files. Each request is pushed into the desktop's CacheBuffer inside a block synchronized on that
 * buffer and sent, and the calling thread then blocks in WaitForResponse on a semaphore. The
 * receive thread hands each reply code to OnReceivedRFBFT, which reads the payload under a
 * ReentrantLock, stores the outcome in the matching waiting flags and result fields, and releases
 * the semaphore. A download is pulled block by block: each DOWNLOAD_DATA_REPLY writes its block to
 * the local stream and requests the next one, until DOWNLOAD_END_REPLY wakes the waiting transfer.
 * The waiting flags, the result fields and the one semaphore are instance state that every request
 * resets or replaces before it sends.
 */
package torrerix.rdc;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Inflater;

/**
 * Remote half of a file manager pair, bound to one RemoteDesktopVNC; paths on this side are joined
 * with a backslash.
 */
public class FilesManagerTIGH extends FilesManager
{

 /**
  * Expected size of the file being downloaded, taken from its listing entry and used only for
  * progress reports.
  */
 long _FileReceiveFileSize;
 /**
  * Tick when the download started and tick of the last progress report; a new report is sent only
  * once more than PROGRESSUPDALEDELAY has passed since the reference.
  */
 long _FileReceiveTimeStart, _FileReceiveTimeReference;
 /**
  * Remote source path shown in download progress notifications.
  */
 String _ReceivedFileFilePath;

 /**
  * One inflater is shared by every compressed block read in readCompressedDataBlock and is never
  * reset in this class, so successive blocks are fed into the same decompression state.
  */
 private Inflater m_inflater=new Inflater();

 /**
  * Builds a 32-bit int from four bytes, least significant first: bytes 01 02 03 04 give
  * 0x04030201; callers then pass the result through Tools.ntohl.
  */
 int MakeInt(byte[] buffer,int Offset)
 {
  return ((buffer[Offset] & 0xff) | ((buffer[Offset+1] & 0xff)<<8) | ((buffer[Offset+2] & 0xff)<<16) | ((buffer[Offset+3] & 0xff)<<24));
 }

 /**
  * Builds a 16-bit value from two bytes, least significant first, and masks it to 0..65535: bytes
  * FF 01 give 0x01FF, which is 511.
  */
 int MakeShort(byte[] buffer,int Offset)
 {
  return (0xffff & (((buffer[Offset] & 0xff) | (buffer[Offset+1] & 0xff)<<8)));
 }

 /**
  * Reads eight bytes as two four-byte ints, the low half at Offset and the high half at Offset+4.
  */
 long MakeLong(byte[] buffer,int Offset)
 {
  return MakeLong(MakeInt(buffer, Offset),MakeInt(buffer, Offset+4));
 }

 /**
  * Joins two ints into a long. Each byte of the low half is masked on its own, so a negative low
  * int does not spread sign bits into the upper half: inLow=-1 and inHigh=0 give
  * 0x00000000FFFFFFFF, not -1.
  */
 long MakeLong(int inLow,int inHigh)
 {
  long L=0;

  L|=(((long)(inLow>>0))&0xFF)<<0;
  L|=(((long)(inLow>>8))&0xFF)<<8;
  L|=(((long)(inLow>>16))&0xFF)<<16;
  L|=(((long)(inLow>>24))&0xFF)<<24;

  // The mask keeps the sign of the high int from widening past 32 bits before it is shifted into
  // bits 32 to 63.
  L|=((((long)inHigh)&0x00000000FFFFFFFF)<<32);

  return L;
 }

 /**
  * Released by OnReceivedRFBFT when a reply arrives. Every request replaces it with a new
  * zero-permit semaphore before sending, so a permit left by an earlier reply cannot end the new
  * wait.
  */
 private Semaphore _WaitForResponseSem=new Semaphore(0);

 /**
  * Polls the semaphore in 100 ms slices and returns true only when a reply released it. The loop
  * also stops on interruption, on a job abort, or on disconnection, which records a
  * connection-lost error. There is no overall timeout: while connected and not aborted it keeps
  * waiting. If a permit arrives in the same slice as a disconnect, the result is still true but
  * the error is set as well.
  */
 boolean WaitForResponse(FilesJob _Job)
 {
  boolean bContinue=true,bResponseSucceeded=false;

  do
  {
   // An interruption ends the wait with no reply.
   try { bResponseSucceeded=_WaitForResponseSem.tryAcquire(100, TimeUnit.MILLISECONDS); } catch (Exception E) { Log.v("WaitForResponse",E.toString()); bContinue=false; }
   if (bResponseSucceeded) bContinue=false;
   if (_Job!=null && _Job.IsAbording()) bContinue=false;
   if (!_Desktop.IsConnected()) { Log.v("WaitForResponse","Disconnected"); SetLastError(_ActivityResources.getString(R.string.connectionlost)); bContinue=false; }
  }
  while (bContinue);

  return bResponseSucceeded;
 }

 /**
  * Held by OnReceivedRFBFT for the whole of each reply, and by TransfertFile while it changes the
  * download flags and closes the output stream, so those steps never interleave with the receive
  * thread.
  */
 private ReentrantLock _ProtocolSection=new ReentrantLock();

 private void Lock(){ _ProtocolSection.lock(); }
 private void Unlock(){ _ProtocolSection.unlock(); }

 /**
  * The constructor casts the desktop it receives to this type, so any other RemoteDesktop subclass
  * throws ClassCastException there.
  */
 private RemoteDesktopVNC _Desktop; // reference to remote server presentation (proxy)
 
 public void Destroy()
 {
 }

 /**
  * Compression is chosen once, here, and applies to every listing and download request this
  * instance makes.
  */
 public FilesManagerTIGH(Activity inActivityResources,RemoteDesktop inDesktop)
 {
  super(inActivityResources);

  // The desktop is locked while its compression preference is read.
  synchronized(inDesktop)
  {
   _Desktop=(RemoteDesktopVNC)inDesktop;

   // The single & is a non-short-circuit AND, so both preferences are always queried and both must
   // be true.
   _bUseCompression=(Config.AllowFTConpression() & _Desktop.WantFTcompression());
  }
 }

// Codes
 final int
FILE_LIST_REQUEST=(0xFC000102), // byte compression flag, int pathLen, byte[] path
FILE_LIST_REPLY=(0xFC000103), // byte compressed, int compressedSize, int originalSize, block of data
REMOVE_REQUEST=(0xFC000113),
REMOVE_REPLY=(0xFC000114),
MKDIR_REQUEST=(0xFC000111),
MKDIR_REPLY=(0xFC000112),
RENAME_REQUEST=(0xFC000115),
RENAME_REPLY=(0xFC000116);
/**
 * Each request code's reply is the next code up, except DOWNLOAD_END_REPLY, which no request here
 * sends directly; the server sends it when the download's data is finished. The same rule holds
 * for the list, remove, mkdir, rename and size codes.
 */
final int
UPLOAD_START_REQUEST=(0xFC000106), // int pathLen, byte[] path, byte 1, long 0
UPLOAD_START_REPLY=(0xFC000107), // upload start acknowledge
UPLOAD_DATA_REQUEST=(0xFC000108), // byte compressed, int compressedSize, int originalSize, block of data
UPLOAD_DATA_REPLY=(0xFC000109), // upload data acknowledge
UPLOAD_END_REQUEST=(0xFC00010A), // short flags, long time value
UPLOAD_END_REPLY=(0xFC00010B), // upload end acknowledge
DOWNLOAD_START_REQUEST=(0xFC00010C), // int pathLen, byte[] path, long 0
DOWNLOAD_START_REPLY=(0xFC00010D), // download start acknowledge; the data is then requested with DOWNLOAD_DATA_REQUEST
DOWNLOAD_DATA_REQUEST=(0xFC00010E), // byte compression flag, int requestedBlockSize
DOWNLOAD_DATA_REPLY=(0xFC00010F), // byte compressed, int compressedSize, int originalSize, block of data
DOWNLOAD_END_REPLY=(0xFC000110); // byte flags, long value
 /**
  * Payload is a path length and the UTF-8 path; the reply carries one 64-bit size.
  */
 final int DIRSIZE_REQUEST=(0xFC000117);
 final int DIRSIZE_REPLY=(0xFC000118);

 /**
  * Generic failure reply: a 32-bit text length and that many bytes of message. It wakes whichever
  * request is waiting, and that request's result field is left unchanged.
  */
 final int LAST_REQUEST_FAILED_REPLY=0xFC000119;
// Controls
 private boolean _bWaitingForDrivesList=false;
 /**
  * Decompressed FILE_LIST_REPLY payload shared by GetDrives and GetFiles, set to null by a failure
  * reply. Layout: a 32-bit entry count, then per entry an 8-byte size, an 8-byte date, 2 attribute
  * bytes, a 4-byte name length and the name bytes.
  */
 private byte[] _DrivesListData=null;
 /**
  * Folder last requested by GetFiles, always ending with the separator.
  */
 private String _DirEntriesRequestedPath="";
 /**
  * Starts true, so a listing reply that arrives before any request is still stored in
  * _DrivesListData.
  */
 private boolean _bWaitingForDirEntries=true;
 private ArrayList<FilesManagerFile> _WaitingForDirEntriesFiles=new ArrayList<FilesManagerFile>();
 private ArrayList<FilesManagerFile> _WaitingForDirEntriesDirectories=new ArrayList<FilesManagerFile>();
 /**
  * While set, a failure reply does not record a last error; CreateDirectory sets it before sending
  * and clears it at its end.
  */
 private boolean _bWaitingForCreateDirectory=false;
 /**
  * -1 while a delete is pending, 0 after REMOVE_REPLY.
  */
 private int _WaitingForFileDeleteResult=-1;

 /**
  * Only while this is set does UPLOAD_START_REPLY change the result to 0.
  */
 private boolean _bWaitingForTransferStartACK=false;
 private int _WaitingForTransferStartACKResult=-1;

 /**
  * Set by TransfertFile before DOWNLOAD_START_REQUEST; the start reply is accepted only while it
  * is set, and it then sets the result to 0. The result stays -1 when the server answers with a
  * failure reply.
  */
 private boolean _bWaitingForFileReceiveHeader=false;
 private int _WaitingForFileReceiveHeaderResult=-1;
 /**
  * Local target of the download, written by the receive thread in OnReceivedRFBFT.
  */
 private FileOutputStream _IncomingFileOutputStream=null;
 /**
  * Non-empty when the receive thread hit an error on a block; TransfertFile then aborts and
  * reports this text.
  */
 private String _IncomingFileErrorString="";

 /**
  * Activity that receives download progress from the receive thread.
  */
 FilesTransfertActivity _ReceivedFileActivity=null;
 /**
  * Gate for incoming blocks: only when true are they written and the next block requested;
  * otherwise they are read and dropped.
  */
 private boolean _bWaitingForFileReceivePacket=false;
 /**
  * Counts decompressed bytes, the sum of each block's original length.
  */
 private long _ReceivedFileBytes=0;

 /**
  * Starts true, so a size reply that arrives unasked is stored.
  */
 private boolean _bWaitingForDirectorySize=true;
 /**
  * -1 until DIRSIZE_REPLY stores the size.
  */
 private long _WaitingForDirectorySizeResult=-1;

 /**
  * -1 while a rename is pending, 0 after RENAME_REPLY.
  */
 private long _WaitingForRenameFileResult=-1;

 /**
  * Separator for remote paths; GetFiles also appends it to every listing path.
  */
 private String _Separator="\\";

 @Override
 public String GetSeparator()
 {
  return _Separator;
 }

 /**
  * Drives found by the last successful GetDrives; every access synchronizes on the list itself.
  */
 private ArrayList<FilesManagerDrive> _CachedDrivesList=new ArrayList<FilesManagerDrive>();

 /**
  * Loops until exactly _BytesToRead bytes are filled. A read that returns 0 sleeps 10 ms and tries
  * again; end of stream or an exception returns null. For example, asking for 10 bytes when reads
  * give 6 and then 4 ends after two reads. A count of zero or below returns null without reading.
  */
 byte[] ReadData(InputStream i_Source,int _BytesToRead) // read a specified amount of data from a stream
 {
  byte[] ReadBuffer=null;
  int Offset=0,ReadBytes;

  if (_BytesToRead>0)
  {
   try
   {
    ReadBuffer=new byte[_BytesToRead];

    while (_BytesToRead!=0)
    {
     ReadBytes=i_Source.read(ReadBuffer,Offset,_BytesToRead);

     if (ReadBytes>=0)
     {
      if (ReadBytes==0) // nothing available yet
      {
       try { Thread.sleep(10); } catch (Exception E){}
      }
      else
      {
       Offset+=ReadBytes;
       _BytesToRead-=ReadBytes;
      }
     }
     else
     {
      ReadBuffer=null;
      break;
     }
    }
   }
   catch (Exception E)
   {
    Log.v("ReadData",E.toString());
    ReadBuffer=null;
   }
  }

  return ReadBuffer;
 }

 /**
  * Sent as the compression flag in listing and download-block requests.
  */
 final boolean _bUseCompression;

 /**
  * Reads _compressedBlockSize bytes. With the flag 0 those raw bytes are returned and
  * _originalLength is ignored. Otherwise they are inflated into a buffer of exactly
  * _originalLength bytes, and the count inflate returns is not checked. An uncompressed block cut
  * short by end of stream gives null.
  */
 byte[] readCompressedDataBlock(InputStream _in,int _compressedBlockSize,int _originalLength,byte _bCompressed) throws Exception
 {
  byte[] returnValue=ReadData(_in,_compressedBlockSize);

  if (_bCompressed==0)
  {
  }
  else
  {
   byte[] buffer=new byte[_originalLength];

   m_inflater.setInput(returnValue);
   m_inflater.inflate(buffer);

   returnValue=buffer;
  }

  return returnValue;
 }

 /**
  * Called with a reply code that has already been read, and the stream placed at its payload. Each
  * known branch reads exactly its payload so the next message starts in the right place, unlocks,
  * and returns true. Unknown codes are logged and also answered true without reading anything. An
  * exception outside a branch's own catch skips that branch's unlock and reaches the final unlock,
  * so the lock is released once on every path and false is returned.
  */
 @Override
 boolean OnReceivedRFBFT(Object _inCode,InputStream _in) // specific server-to-client message for remote files download
 {
  Lock();
  boolean returnValue=false;
  int code=0;

  try
  {
   // A code that is not an Integer throws here, and the method returns false.
   code=(Integer)_inCode;

   if (code==DOWNLOAD_DATA_REPLY) // writes one download block and requests the next one from server
   {
    if (_bWaitingForFileReceivePacket)
    {
     try
     {
      // Block header: a one-byte compression flag, then compressed and original lengths in network
      // order.
      byte bCompressed=RemoteDesktop.ReadUINT8(_in);
      int compressedBlockSize=Tools.ntohl(RemoteDesktop.ReadINT32(_in));
      int originalLength=Tools.ntohl(RemoteDesktop.ReadINT32(_in));
      byte[] buffer=readCompressedDataBlock(_in,compressedBlockSize,originalLength,bCompressed);

      // Progress counts the original length even before the block is checked for null.
      _ReceivedFileBytes+=originalLength;

      if (buffer!=null)
      {
       try
       {
        // The next block is requested before this one is written to the file, so the request is
        // already sent while the write runs.
        CacheBuffer _TransmitBuffer=_Desktop.GetCacheBuffer();

        if (_TransmitBuffer!=null)
        {
         synchronized(_TransmitBuffer)
         {
          _TransmitBuffer.Push32(Tools.htonl(DOWNLOAD_DATA_REQUEST));
          _TransmitBuffer.Push8(_bUseCompression ? (byte)1 : (byte)0);
          _TransmitBuffer.Push32(Tools.htonl(GetTransfertPacketMaxBytes()));
          _TransmitBuffer.Send(); // send errors are ignored here
         }
        }
       }
       catch (Exception E)
       {
        Log.v("DOWNLOAD_DATA_REPLY",E.toString());
       }

       // Writes originalLength bytes, the decompressed size given in the header.
       _IncomingFileOutputStream.write(buffer,0,originalLength);

       if (_ReceivedFileActivity!=null)
       {
        long TickCount=Tools.GetTickCount();

        // Throttles progress updates; the reference tick moves only when an update is sent.
        if (TickCount-_FileReceiveTimeReference>PROGRESSUPDALEDELAY)
        {
         _ReceivedFileActivity.FromJobThread_NotifyProgressTransfer(_ReceivedFileFilePath,_ReceivedFileBytes,_FileReceiveFileSize,_FileReceiveTimeStart,false);
         _FileReceiveTimeReference=TickCount;
        }
       }
      }
      else // connection lost
      {
       // A null block is treated as a lost connection, and the non-empty error string makes
       // TransfertFile abort after it wakes.
       SetLastError(_IncomingFileErrorString=_ActivityResources.getString(R.string.connectionlost));
      }
     }
     catch (Exception E)
     {
      // Any failure while reading or writing a block is kept in the error string, which
      // TransfertFile checks after the end reply.
      _IncomingFileErrorString="rfbFilePacket, "+E.toString();
     }
    }
    else
    {
     try // not waiting for data: read and drop the block
     {
      byte bCompressed=RemoteDesktop.ReadUINT8(_in);
      int compressedBlockSize=Tools.ntohl(RemoteDesktop.ReadINT32(_in));
      int originalLength=Tools.ntohl(RemoteDesktop.ReadINT32(_in));
      readCompressedDataBlock(_in,compressedBlockSize,originalLength,bCompressed);
     }
     catch (Exception E){}
    }

    // Data replies never release the semaphore; only DOWNLOAD_END_REPLY ends the transfer's wait.
    returnValue=true; Unlock(); return true;
   }
   else if (code==DOWNLOAD_END_REPLY)
   {
    // One flag byte and one 64-bit value are read and dropped to keep the stream aligned.
    RemoteDesktop.ReadUINT8(_in);
    RemoteDesktop.ReadINT64(_in);
    returnValue=true;
    // Wakes TransfertFile, which then checks the error string and last error to decide whether the
    // file is kept.
    _WaitForResponseSem.release();
    Unlock(); return true;
   }
   else if (code==DOWNLOAD_START_REPLY)
   {
    // A start reply only counts while TransfertFile waits for it; result 0 tells it the remote
    // file opened.
    if (_bWaitingForFileReceiveHeader)
    {
     _bWaitingForFileReceiveHeader=false;
     _WaitingForFileReceiveHeaderResult=0;
     _WaitForResponseSem.release();
    }

    returnValue=true;
    Unlock(); return true;
   }
   else if (code==UPLOAD_DATA_REPLY) // empty acknowledge message from server when block-upload
   {
    // No payload and no wake-up: WriteOutputFile does not wait for this acknowledge.
    returnValue=true; Unlock(); return true;
   }
   else if (code==UPLOAD_END_REPLY) // empty acknowledge message from server when ending upload
   {
    // Wakes CloseOutputFile.
    returnValue=true;
    _WaitForResponseSem.release();
    Unlock(); return true;
   }
   else if (code==UPLOAD_START_REPLY)
   {
    // Wakes StartOutputFile; the result field is set only while its flag is on.
    if (_bWaitingForTransferStartACK)
    {
     _WaitingForTransferStartACKResult=0;
     _WaitForResponseSem.release();
    }

    returnValue=true;
    Unlock(); return true;
   }
   else if (code==FILE_LIST_REPLY)
   {
    // The block is always read, even when nothing waits for it, so the stream stays aligned.
    byte bCompressed=RemoteDesktop.ReadUINT8(_in);
    int compressedBlockSize=Tools.ntohl(RemoteDesktop.ReadINT32(_in));
    int originalLength=Tools.ntohl(RemoteDesktop.ReadINT32(_in));
    byte[] buffer=readCompressedDataBlock(_in,compressedBlockSize,originalLength,bCompressed);

    // One stored buffer serves both GetDrives and GetFiles, and both waiting flags are cleared
    // together.
    if (_bWaitingForDrivesList||_bWaitingForDirEntries)
    {
     _DrivesListData=buffer;
     _bWaitingForDrivesList=false;
     _bWaitingForDirEntries=false;
     _WaitForResponseSem.release();
    }

    returnValue=true;
    Unlock(); return true;
   }
   else if (code==REMOVE_REPLY)
   {
    // Wakes PDeleteFile; the result it stores is not read there.
    _WaitingForFileDeleteResult=0;
    _WaitForResponseSem.release();
    returnValue=true;
    Unlock(); return true;
   }
   else if (code==MKDIR_REPLY)
   {
    // Clears the flag at once, so a failure reply that comes later records a last error.
    _bWaitingForCreateDirectory=false;
    _WaitForResponseSem.release();
    returnValue=true;
    Unlock(); return true;
   }
   else if (code==RENAME_REPLY)
   {
    _WaitingForRenameFileResult=0;
    _WaitForResponseSem.release();
    returnValue=true;
    Unlock(); return true;
   }
   else if (code==DIRSIZE_REPLY)
   {
    // The size arrives as a 64-bit value and is converted with ntohll; the three log lines show it
    // before and after conversion.
    long Size=RemoteDesktop.ReadINT64(_in);
    Log.v("DIRECTORY",String.format("Size=%1$X",Size));
    Size=Tools.ntohll(Size);
    Log.v("DIRECTORY",String.format("Size=%1$X",Size));
    Log.v("DIRECTORY",String.format("Size=%1$d",Size));

    // The size is stored only when a request is waiting for it, but the semaphore is released in
    // either case.
    if (_bWaitingForDirectorySize)
    {
     _bWaitingForDirectorySize=false;
     _WaitingForDirectorySizeResult=Size;
    }

    _WaitForResponseSem.release();
    returnValue=true;
    Unlock(); return true;
   }
   else if (code==LAST_REQUEST_FAILED_REPLY)
   {
    // abort any pending list request
    if (_bWaitingForDrivesList||_bWaitingForDirEntries)
    {
     // A null buffer makes GetFiles return false and leaves GetDrives with an empty list.
     _DrivesListData=null;
     _bWaitingForDrivesList=false;
     _bWaitingForDirEntries=false;
    }

    // read and log the error message

    try
    {
     // Reads the message length and text only to log them; read errors are ignored.
     int _Length=Tools.ntohl(RemoteDesktop.ReadINT32(_in));

     if (_Length!=0)
     {
      byte[] _Buffer=ReadData(_in,_Length);

      if (_Buffer!=null)
      {
       Log.v("Tigh received error",new String(_Buffer));
      }
     }
    }
    catch (Exception E)
    {
    }

    // A failed mkdir is not reported as a last error; every other failure is.
    if (!_bWaitingForCreateDirectory)
    {
     SetLastError(GetActivity().getString(R.string.servernotificationfailed));
    }

    // Wakes the waiting request; its result field still holds -1, so Rename returns false,
    // GetDirectorySize returns 0 and TransfertFile reports that the source cannot be read.
    _WaitForResponseSem.release();
    returnValue=true;
    Unlock(); return true;
   } // end if

   // An unknown code is logged as a hex number and its payload is not read.
   Log.v("OnReceivedRFBFT",String.format("received unmanaged code %1$X",code));
   returnValue=true;
  }
  catch (Exception E)
  {
   Log.v("OnReceivedRFBFT","error:");
   E.printStackTrace();
  }

  Unlock(); return returnValue;
 }

// Interface
 @Override
 public FilesManagerDrive QueryDriveByName(String _Name)
 {
  // Linear search for an exact, case-sensitive name match among the cached drives; null if no
  // drive matches or GetDrives has not filled the cache.
  FilesManagerDrive D=null;

  synchronized(_CachedDrivesList)
  {
   FilesManagerDrive d;

   for (int r=0;r<_CachedDrivesList.size();r++)
   {
    d=_CachedDrivesList.get(r);

    if (d.GetName().compareTo(_Name)==0)
    {
     D=d; break;
    }
   }
  }

  return D;
 }

 @Override
 public String ComputeSubPath(ArrayList<String> _Path)
 {
  // Joins the parts with backslashes and adds no trailing separator: ["a","b","c"] gives "a\b\c",
  // and an empty list gives "".
  String SubPath="";
  int PathSize=_Path.size();

  for (int r=0;r<_Path.size();r++)
  {
   String n=_Path.get(r); 

   if (r<PathSize-1) SubPath=SubPath+n+"\\";
   else SubPath=SubPath+n;
  }

  return SubPath;
 }

 /**
  * Downloads one remote file to a path built by the target manager. Directories are skipped. The
  * local file is created and opened, the start request is sent and answered, a first block request
  * starts the block loop run by OnReceivedRFBFT, and the end reply wakes this thread. The method
  * always returns false; results go to _Activity as progress or errors, and through SetLastError.
  * A failed or aborted download deletes the local file.
  */
 @Override
 public boolean TransfertFile(FilesTransfertActivity _Activity,FilesJob _Job,FilesManagerDrive _SourceDrive,String _SourceSubPath,FilesManagerFile _File,FilesManager _TargetManager,FilesManagerDrive _TargetDrive,String _TargetSubPath)
 {
  if (!_File.IsDirectory()) // directories are not transferred here
  {
   // build full paths
   String SourceFullPath=MergePath(_SourceDrive.GetPath(),_SourceSubPath,_File.GetName());
   // The target manager joins its own path parts, so the local separator is used.
   String TargetFullPath=_TargetManager.MergePath(_TargetManager.MergePath(_TargetDrive.GetPath(),_TargetSubPath),_File.GetName());
   String ErrorString="";

   // create local output stream file
   File OutputFile=new File(TargetFullPath);
   // Creation or opening errors are kept as text and reported just below.
   try { OutputFile.createNewFile(); _IncomingFileOutputStream=new FileOutputStream(OutputFile); } catch (Exception E) { ErrorString=E.toString(); _IncomingFileOutputStream=null; }

   if (ErrorString.length()==0) // no error ?
   {
    // A file that exists but is not writable is reported, and the stream reference is dropped.
    if (!OutputFile.canWrite()) // check for access
    {
     _Activity.FromJobThread_NotifyError(TargetFullPath,R.string.cannotopenfileforwriting); _IncomingFileOutputStream=null;
    }
   }
   else
   {
    _Activity.FromJobThread_NotifyError(TargetFullPath,ErrorString); _IncomingFileOutputStream=null;
   }

   // The download proceeds only with an open local stream and a server that supports file
   // transfer.
   if (_IncomingFileOutputStream!=null && _Desktop.GetDetectedServer().SupportsFileTransfer())
   {
    try
    {
     if (_Desktop.IsConnected())
     {
      CacheBuffer _TransmitBuffer=_Desktop.GetCacheBuffer();

      if (_TransmitBuffer!=null)
      {
       // A fresh semaphore, so an old permit cannot fake the start reply.
       _WaitForResponseSem=new Semaphore(0);

       _FileReceiveTimeReference=_FileReceiveTimeStart=Tools.GetTickCount();
       long _Size=_FileReceiveFileSize=_File.GetSize();
       _ReceivedFileFilePath=SourceFullPath;
       _ReceivedFileActivity=_Activity;

       // notify initial progress
       _Activity.FromJobThread_NotifyProgressTransfer(SourceFullPath,0,_Size,_FileReceiveTimeStart,false);

       try // protected with try-catch block for fail of transmit buffer
       {
        // Blocks are dropped until the start succeeds, and the header flag lets
        // DOWNLOAD_START_REPLY through; result -1 means no start reply yet.
        _bWaitingForFileReceivePacket=false;
        _bWaitingForFileReceiveHeader=true;
        _WaitingForFileReceiveHeaderResult=-1;
        _IncomingFileErrorString="";
        _ReceivedFileBytes=0;

        byte[] DestinationFile_Bytes=SourceFullPath.getBytes("UTF8");
        boolean bPerformAbort=false;

        synchronized(_TransmitBuffer) // begin atomic section
        {
         // Start request layout: code, path length, UTF-8 path, then a 64-bit zero.
         _TransmitBuffer.Push32(Tools.htonl(DOWNLOAD_START_REQUEST));
         _TransmitBuffer.Push32(Tools.htonl(DestinationFile_Bytes.length));
         _TransmitBuffer.Push(DestinationFile_Bytes);
         _TransmitBuffer.Push64(Tools.htonll(0));
         // begin sending, ensure conection is alive
         bPerformAbort=!_TransmitBuffer.Send();
         if (bPerformAbort) SetLastError(_ActivityResources.getString(R.string.connectionlost));
        } // end atomic section

        // A send failure or a failed wait aborts before the start result is checked.
        if (!bPerformAbort) bPerformAbort=!WaitForResponse(null); // wait for the download start reply

        if (!bPerformAbort)
        {
         // Still -1 means the wait ended on a failure reply, so the source is reported unreadable
         // and the empty local file is deleted.
         if (_WaitingForFileReceiveHeaderResult==-1) { _Activity.FromJobThread_NotifyError(SourceFullPath,R.string.cannotopenfileforreading); OutputFile.delete(); }
         else
         {
          // Abort is assumed; only a download that ends fully clean clears it.
          bPerformAbort=true;

          if (!_Job.IsAbording())
          {
           // The gate opens and the semaphore is replaced under the lock, before the first block
           // request, so the end reply's release cannot be lost.
           Lock();
           _bWaitingForFileReceivePacket=true;
           _WaitForResponseSem=new Semaphore(0);
           Unlock();

           synchronized(_TransmitBuffer) // begin atomic section
           {
            // request a download block
            _TransmitBuffer.Push32(Tools.htonl(DOWNLOAD_DATA_REQUEST));
            _TransmitBuffer.Push8((byte)(_bUseCompression ? 1 : 0));
            _TransmitBuffer.Push32(Tools.htonl(GetTransfertPacketMaxBytes()));
            _TransmitBuffer.Send();
           } // end atomic section

           // wait for server notification
           bPerformAbort=!(WaitForResponse(_Job) && !_Job.IsAbording() && _IncomingFileErrorString.length()==0 && PeekLastError().length()==0);

           // A final progress report with true marks the download complete.
           if (!bPerformAbort) _Activity.FromJobThread_NotifyProgressTransfer(SourceFullPath,_ReceivedFileBytes,_FileReceiveFileSize,_FileReceiveTimeStart,true);
          } // end if

          // issue client-side abort if needed
          if (bPerformAbort)
          {
           // With both flags off, blocks still in flight are read and dropped by the receive
           // thread.
           Lock();
           _bWaitingForFileReceivePacket=false;
           _bWaitingForFileReceiveHeader=false;
           Unlock();

           if (_IncomingFileErrorString.length()!=0) _Activity.FromJobThread_NotifyError(TargetFullPath,_IncomingFileErrorString);

           // close and delete output file
           Lock();
           try
           {
            if (_IncomingFileOutputStream!=null)
            {
             _IncomingFileOutputStream.close(); _IncomingFileOutputStream=null;
            }
           }
           catch (Exception E)
           {
            Log.v("bPerformAbort",E.toString());
           }

           // The partial local file is deleted after every aborted download.
           try { OutputFile.delete(); } catch (Exception _Ex){ }
           Unlock();
          }
         }
        }
        else OutputFile.delete(); // the download never started
       }
       catch (Exception E)
       {
        Log.v("TransfertFileVNC0",E.toString());
       }
      }
     }
     else
     {
      SetLastError(_ActivityResources.getString(R.string.connectionlost));
     }
    }
    catch (Exception E)
    {
     Log.v("TransfertFileVNC1",E.toString());
    }
   }

   // Reset on every path so a late start reply is ignored.
   _bWaitingForFileReceiveHeader=false;

   // On success, and when the start failed, the stream is still open and is closed here.
   if (_IncomingFileOutputStream!=null)
   {
    try { _IncomingFileOutputStream.close(); } catch (Exception E){ Log.v("IncomingFileOutputStream.close",E.toString()); }
    _IncomingFileOutputStream=null;
   }
  }
  return false;
 }

 @Override
 public int GetTransfertPacketMaxBytes()
 {
  // Sent as the requested block size, 8192 bytes, in every DOWNLOAD_DATA_REQUEST.
  return 8*1024;
 }

 @Override
 public boolean StartOutputFile(String _InputFullName,long Size)
 {
  // The return value reflects only server support; a failed send or a failure reply does not
  // change it.
  boolean returnValue=_Desktop.GetDetectedServer().SupportsFileTransfer();

  if (returnValue)
  {
   try
   {
    if (_Desktop.IsConnected())
    {
     CacheBuffer _TransmitBuffer=_Desktop.GetCacheBuffer();

     if (_TransmitBuffer!=null)
     {
      try
      {
       _WaitForResponseSem=new Semaphore(0);

       boolean bError=false;

       synchronized(_TransmitBuffer) // begin atomic section
       {
        // The flag is set before sending, so the acknowledge cannot arrive before it is being
        // waited for.
        _bWaitingForTransferStartACK=true; _WaitingForTransferStartACKResult=-1;

        byte[] DestinationFile_Bytes=_InputFullName.getBytes("UTF8");
        _TransmitBuffer.Push32(Tools.htonl(UPLOAD_START_REQUEST));
        _TransmitBuffer.Push32(Tools.htonl(DestinationFile_Bytes.length));
        _TransmitBuffer.Push(DestinationFile_Bytes);
        _TransmitBuffer.Push8((byte)1);
        _TransmitBuffer.Push64(Tools.htonll(0));
        // begin sending
        bError=!_TransmitBuffer.Send();
        if (bError) SetLastError(_ActivityResources.getString(R.string.connectionlost));
       } // end atomic section

       // the acknowledge does not change the return value
       if (!bError) WaitForResponse(null);
      }
      catch (Exception E)
      {
       Log.v("StartOutputFile0",E.toString());
      }
     }
    }
   }
   catch (Exception E)
   {
    Log.v("StartOutputFile1",E.toString());
   }
  }

  // Cleared on every path so a late acknowledge is not counted.
  _bWaitingForTransferStartACK=false;

  return returnValue;
 }

 @Override
 public boolean WriteOutputFile(byte[] b,int _Length,boolean _bEndOfFile)
 {
  boolean returnValue=false;

  if (_Desktop.GetDetectedServer().SupportsFileTransfer())
  {
   try
   {
    if (_Desktop.IsConnected())
    {
     CacheBuffer _TransmitBuffer=_Desktop.GetCacheBuffer();

     if (_TransmitBuffer!=null)
     {
      try
      {
       synchronized(_TransmitBuffer) // begin atomic section
       {
        _TransmitBuffer.Push32(Tools.htonl(UPLOAD_DATA_REQUEST));
        _TransmitBuffer.Push8((byte)0); // no need to deflate datas
        _TransmitBuffer.Push32(Tools.htonl(_Length));
        _TransmitBuffer.Push32(Tools.htonl(_Length));
        // begin sending, ensure conection is alive
        returnValue=_TransmitBuffer.Push(b,_Length) && _TransmitBuffer.Send();
        if (!returnValue) SetLastError(_ActivityResources.getString(R.string.connectionlost));
       } // end atomic section
      }
      catch (Exception E)
      {
       Log.v("WriteOutputFile0",E.toString());
      }
     }
    }
    else
    {
     SetLastError(_ActivityResources.getString(R.string.connectionlost));
    }
   }
   catch (Exception E)
   {
    Log.v("WriteOutputFile1",E.toString());
   }
  }

  return returnValue;
 }

 @Override
 public boolean CloseOutputFile(boolean _bAborted)
 {
  // Sends the end of an upload and waits for its acknowledge. Returns true whenever the request
  // was built without an exception, even when Send reported failure; that case is recorded only
  // through SetLastError.
  boolean returnValue=false;

  if (_Desktop.GetDetectedServer().SupportsFileTransfer())
  {
   try
   {
    if (_Desktop.IsConnected())
    {
     CacheBuffer _TransmitBuffer=_Desktop.GetCacheBuffer();

     if (_TransmitBuffer!=null)
     {
      try
      {
       _WaitForResponseSem=new Semaphore(0);

       boolean bError=false;

       synchronized(_TransmitBuffer) // begin atomic section
       {
        _TransmitBuffer.Push32(Tools.htonl(UPLOAD_END_REQUEST));
        _TransmitBuffer.Push16(Tools.htons(0)); // flags
        // nanoTime divided by 100 gives a count of 100-nanosecond units.
        _TransmitBuffer.Push64(Tools.htonll(System.nanoTime()/100)); // time value
        // begin sending
        bError=!_TransmitBuffer.Send();
        if (bError) SetLastError(_ActivityResources.getString(R.string.connectionlost));
       } // end atomic section

       if (!bError)
       {
        WaitForResponse(null);
       }

       returnValue=true;
      }
      catch (Exception E)
      {
       Log.v("CloseOutputFile0",E.toString());
      }
     }
    }
    else
    {
     SetLastError(_ActivityResources.getString(R.string.connectionlost));
    }
   }
   catch (Exception E)
   {
    Log.v("CloseOutputFile1",E.toString());
   }
  }

  return returnValue;
 }

 @Override
 public boolean DeleteFile(FilesManagerDrive _Drive,String _SubPath,FilesManagerFile _File)
 {
  MergePath(_Drive.GetPath(),_SubPath,_File.GetName());
  boolean returnValue=false;

  if (!_File.IsDirectory())
  {
   returnValue=PDeleteFile(_Drive,_SubPath,_File);
  }
  else
  {
   ArrayList<FilesManagerFile> Files=new ArrayList<FilesManagerFile>(),Directories=new ArrayList<FilesManagerFile>();

   returnValue=true;

   // The child path joins with the separator: sub path "docs" and name "old" give "docs\old".
   String SubPath=_SubPath+GetSeparator()+_File.GetName();

   // delete the content first
   if (GetFiles(_Drive,SubPath,Files,Directories))
   {
    // Each result is assigned in the condition, so the loop stops on the first failed delete.
    for (int r=0;r<Files.size();r++) if (!(returnValue=DeleteFile(_Drive,SubPath,Files.get(r)))) break;
    Files.clear();

    if (returnValue)
    {
     for (int r=0;r<Directories.size();r++)
     {
      returnValue=DeleteFile(_Drive,SubPath,Directories.get(r));
      if (!returnValue) break;
     }
    }

    Directories.clear();
   }
   else returnValue=false; // content unknown: the folder is kept

   // The folder itself is removed only after all of its content was removed.
   if (returnValue) returnValue=PDeleteFile(_Drive,_SubPath,_File);
  }

  return returnValue;
 }

 private boolean PDeleteFile(FilesManagerDrive _Drive,String _SubPath,FilesManagerFile _File)
 {
  String FullName=MergePath(_Drive.GetPath(),_SubPath,_File.GetName());
  // The return value is server support only; the reply is waited for but not checked.
  boolean returnValue=_Desktop.GetDetectedServer().SupportsFileTransfer();

  if (returnValue)
  {
   try
   {
    if (_Desktop.IsConnected())
    {
     CacheBuffer _TransmitBuffer=_Desktop.GetCacheBuffer();

     if (_TransmitBuffer!=null)
     {
      try
      {
       _WaitForResponseSem=new Semaphore(0);

       boolean bError=false;

       synchronized(_TransmitBuffer) // begin atomic section
       {
        _WaitingForFileDeleteResult=-1;
        // - convert the path to UTF8 format
        byte[] DeleteFile_Bytes=FullName.getBytes("UTF8");

        _TransmitBuffer.Push32(Tools.htonl(REMOVE_REQUEST));
        _TransmitBuffer.Push32(Tools.htonl(DeleteFile_Bytes.length));
        _TransmitBuffer.Push(DeleteFile_Bytes);
        // begin sending
        bError=!_TransmitBuffer.Send();
        if (bError) SetLastError(_ActivityResources.getString(R.string.connectionlost));
       } // end atomic section

       // the reply does not change the return value
       if (!bError) WaitForResponse(null);
      }
      catch (Exception E)
      {
       Log.v("DeleteFiley0",E.toString());
      }
     }
    }
   }
   catch (Exception E)
   {
    Log.v("DeleteFile1",E.toString());
   }
  }

  return returnValue;
 }

 @Override
 public boolean CreateDirectory(FilesManagerDrive _Drive,String _SubPath,String _DirectoryName)
 {
  // Returns server support only; whether the folder was created is not checked.
  boolean returnValue=_Desktop.GetDetectedServer().SupportsFileTransfer();

  if (returnValue)
  {
   try
   {
    if (_Desktop.IsConnected())
    {
     CacheBuffer _TransmitBuffer=_Desktop.GetCacheBuffer();

     if (_TransmitBuffer!=null)
     {
      try
      {
       _WaitForResponseSem=new Semaphore(0);

       boolean bError=false;

       synchronized(_TransmitBuffer) // begin atomic section
       {
        // Set before sending so a failure reply is not recorded as a last error.
        _bWaitingForCreateDirectory=true;
        String FullName=MergePath(_Drive.GetPath(),_SubPath,_DirectoryName);
        // - convert the path to UTF8 format
        byte[] DeleteFile_Bytes=FullName.getBytes("UTF8");

        _TransmitBuffer.Push32(Tools.htonl(MKDIR_REQUEST));
        _TransmitBuffer.Push32(Tools.htonl(DeleteFile_Bytes.length));
        _TransmitBuffer.Push(DeleteFile_Bytes);
        // begin sending
        bError=!_TransmitBuffer.Send();
        if (bError) SetLastError(_ActivityResources.getString(R.string.connectionlost));
       } // end atomic section

       // the reply does not change the return value
       if (!bError)
       {
        WaitForResponse(null);
       }
      }
      catch (Exception E)
      {
       Log.v("CreateDirectory0",E.toString());
      }
     }
    }
   }
   catch (Exception E)
   {
    Log.v("CreateDirectory1",E.toString());
   }
  }

  _bWaitingForCreateDirectory=false;

  return returnValue;
 }

 @Override
 public boolean Rename(FilesManagerDrive _SourceDrive,String _SubPath,FilesManagerFile _File,String _NewName)
 {
  // Renames in place inside the same folder. Returns true only if the send worked, a reply came,
  // and that reply was RENAME_REPLY; a failure reply leaves the result at -1 and gives false.
  boolean returnValue=false;

  if (_Desktop.GetDetectedServer().SupportsFileTransfer())
  {
   try
   {
    if (_Desktop.IsConnected())
    {
     CacheBuffer _TransmitBuffer=_Desktop.GetCacheBuffer();

     if (_TransmitBuffer!=null)
     {
      try
      {
       _WaitForResponseSem=new Semaphore(0);

       synchronized(_TransmitBuffer) // begin atomic section
       {
        _WaitingForRenameFileResult=-1;
        // - convert the path to UTF8 format
        String SourceName=MergePath(_SourceDrive.GetPath(),_SubPath,_File.GetName());
        byte[] SourceName_Bytes=SourceName.getBytes("UTF8");
        String DestName=MergePath(_SourceDrive.GetPath(),_SubPath,_NewName);
        byte[] DestName_Bytes=DestName.getBytes("UTF8");
        _TransmitBuffer.Push32(Tools.htonl(RENAME_REQUEST));
        // Payload: source length and source path, then target length and target path, each path in
        // UTF-8.
        _TransmitBuffer.Push32(Tools.htonl(SourceName_Bytes.length)); _TransmitBuffer.Push(SourceName_Bytes);
        _TransmitBuffer.Push32(Tools.htonl(DestName_Bytes.length)); _TransmitBuffer.Push(DestName_Bytes);
        // begin sending
        returnValue=_TransmitBuffer.Send();
        if (!returnValue) SetLastError(_ActivityResources.getString(R.string.connectionlost));
       } // end atomic section

       if (returnValue)
       {
        returnValue=WaitForResponse(null);
        if (returnValue) returnValue=(_WaitingForRenameFileResult!=-1);
       }
      }
      catch (Exception E)
      {
       Log.v("RenameFile0",E.toString());
      }
     }
    }
   }
   catch (Exception E)
   {
    Log.v("RenameFile1",E.toString());
   }
  }

  return returnValue;
 }

 /**
  * Lists one remote folder into the caller's lists. Returns false on a null drive, disconnection,
  * a send failure, a failure reply or a parse error; entries parsed before an exception stay in
  * the lists.
  */
 @Override
 public boolean GetFiles(FilesManagerDrive _SourceDrive,String _SubPath,
                         ArrayList<FilesManagerFile> _Files,ArrayList<FilesManagerFile> _Directories)
 {
  // read entry list from remote server
  boolean returnValue=false;

  if (_SourceDrive!=null)
  {
   try
   {
    if (_Desktop.IsConnected())
    {
     CacheBuffer _TransmitBuffer=_Desktop.GetCacheBuffer();

     if (_TransmitBuffer!=null)
     {
      try // protected with try-catch block for fail of transmit buffer
      {
       // A fresh semaphore and the waiting flag are set before sending, so the reply is both
       // accepted and counted.
       _WaitForResponseSem=new Semaphore(0);

       synchronized(_TransmitBuffer) // begin atomic section
       {
        returnValue=true;
        _bWaitingForDirEntries=true;
        _WaitingForDirEntriesFiles.clear();
        _WaitingForDirEntriesDirectories.clear();
        _DirEntriesRequestedPath=MergePath(_SourceDrive.GetPath(),_SubPath);
        // The path always ends with the separator, so a path such as C:\x is sent as C:\x\.
        if (!_DirEntriesRequestedPath.endsWith(GetSeparator())) _DirEntriesRequestedPath+=GetSeparator();

        byte[] DestinationFile_Bytes=_DirEntriesRequestedPath.getBytes("UTF8");
        _TransmitBuffer.Push32(Tools.htonl(FILE_LIST_REQUEST));
        _TransmitBuffer.Push8((byte)(_bUseCompression ? 1 : 0));
        _TransmitBuffer.Push32(Tools.htonl(DestinationFile_Bytes.length));
        _TransmitBuffer.Push(DestinationFile_Bytes);
        // begin sending
        returnValue=_TransmitBuffer.Send();
        if (!returnValue) SetLastError(_ActivityResources.getString(R.string.connectionlost));
       } // end atomic section

       if (returnValue)
       {
        // A wait that ended on a failure reply leaves the buffer null, and the call fails.
        returnValue=WaitForResponse(null) && _DrivesListData!=null; // null: the failure reply

        if (returnValue)
        {
         // Each entry has a 22-byte header (8 size, 8 date, 2 attributes, 4 name length) followed
         // by the name, and Index moves past each part in turn.
         int EntryCount=_DrivesListData!=null ? Tools.ntohl(MakeInt(_DrivesListData,0)):0;
         int Index=4;

         for (int r=0;r<EntryCount;r++)
         {
          long _Size=Tools.ntohll(MakeLong(_DrivesListData,Index)); Index+=8;
          Tools.ntohll(MakeLong(_DrivesListData,Index)); Index+=8; // date, unused
          int _Attributes=Tools.ntohs(MakeShort(_DrivesListData,Index)); Index+=2;
          int _NameSize=Tools.ntohl(MakeInt(_DrivesListData,Index)); Index+=4;

          String _Name;
          // A trailing NUL byte is dropped: a name length of 5 ending in 0 gives a 4-character
          // name.
          if (_DrivesListData[Index+_NameSize-1]==0) _Name=new String(_DrivesListData,Index,_NameSize-1,"UTF8"); else _Name=new String(_DrivesListData,Index,_NameSize,"UTF8");
          Index+=_NameSize;

          // Attribute bit 0 marks a directory; only files carry a size.
          if ((_Attributes&1)!=0)
          {
           _Directories.add(new FilesManagerFile(_Name,true));
          }
          else
          {
           FilesManagerFile F=new FilesManagerFile(_Name,false); // true is directory
           F.SetSize(_Size); _Files.add(F);
          }
         } // end for r..
        } // end if
       } 
      } 
      catch (Exception E)
      {
       Log.v("GetFiles0",E.toString());
       returnValue=false;
      } 
     }
    }
    else
    {
     SetLastError(_ActivityResources.getString(R.string.connectionlost)); returnValue=false;
    }
   }
   catch (Exception E)
   {
    Log.v("GetFiles1",E.toString());
    returnValue=false;
   }
  }

  _bWaitingForDirEntries=false;

  return returnValue;
 }

 @Override
 public ArrayList<FilesManagerDrive> GetDrives()
 {
  // Lists "/" on the server and turns each entry into a fixed drive whose name and path are both
  // the entry name. The result replaces the cached list. On a failure an empty list is returned,
  // and the cache is kept unless a reply arrived.
  ArrayList<FilesManagerDrive> _Result=new ArrayList<FilesManagerDrive>();

  try
  {
   if (_Desktop.IsConnected())
   {
    CacheBuffer _TransmitBuffer=_Desktop.GetCacheBuffer();

    if (_TransmitBuffer!=null)
    {
     try // protected with try-catch block for fail of transmit buffer
     {
      _WaitForResponseSem=new Semaphore(0);

      boolean bError=false;

      synchronized(_TransmitBuffer) // begin atomic section
      {
       _DrivesListData=null;
       _bWaitingForDrivesList=true;
       // The root path goes out as a one-character array.
       char[] DestinationFile_Bytes=new String("/").toCharArray();
       _TransmitBuffer.Push32(Tools.htonl(FILE_LIST_REQUEST));
       _TransmitBuffer.Push8((byte)(_bUseCompression ? 1 : 0));
       _TransmitBuffer.Push32(Tools.htonl(DestinationFile_Bytes.length));
       _TransmitBuffer.Push(DestinationFile_Bytes);
       // begin sending
       bError=!_TransmitBuffer.Send();
       if (bError) SetLastError(_ActivityResources.getString(R.string.connectionlost));
      } // end atomic section

      if (!bError)
      {
       // After a failure reply the wait still succeeds but the buffer is null, so zero entries are
       // parsed and the cache is cleared.
       bError=!WaitForResponse(null);
       if (!bError)
       {
        int EntryCount=_DrivesListData!=null ? Tools.ntohl(MakeInt(_DrivesListData,0)):0;
        int Index=4;

        for (int r=0;r<EntryCount;r++)
        {
         Tools.ntohll(MakeLong(_DrivesListData,Index)); Index+=8; // size, unused
         Tools.ntohll(MakeLong(_DrivesListData,Index)); Index+=8; // date, unused
         Tools.ntohs(MakeShort(_DrivesListData,Index)); Index+=2; // attributes, unused
         int _NameSize=Tools.ntohl(MakeInt(_DrivesListData,Index)); Index+=4;

         String _Name;
         if (_DrivesListData[Index+_NameSize-1]==0) _Name=new String(_DrivesListData,Index,_NameSize-1,"UTF8"); else _Name=new String(_DrivesListData,Index,_NameSize,"UTF8");
         Index+=_NameSize;

         // The entry name is used as both the drive's name and its path.
         FilesManagerDrive D=new FilesManagerDrive(_Name,_Name,FilesManagerDrive.DRIVE_FIXED);
         D.SetImageResource(R.drawable.fixed); _Result.add(D);
        } // end for r..

        // reset & set local cache
        synchronized(_CachedDrivesList)
        {
         _CachedDrivesList.clear(); _CachedDrivesList.addAll(_Result);
        }
       } // end if !bError
      } // end if !bError
     } // end try _TransmitBuffer
     catch (Exception E)
     {
      Log.v("GetDrives0",E.toString());
     }
    }
   }
  }
  catch (Exception E)
  {
   Log.v("GetDrives1",E.toString());
  }

  // Cleared on every path so a late listing reply is ignored.
  _bWaitingForDrivesList=false;

  return _Result;
 }

 @Override
 public long GetDirectorySize(FilesManagerDrive _SourceDrive,String _SubPath)
 {
  // Returns the remote size, or 0 on any failure, including a failure reply, so a failure gives
  // the same value as an empty folder.
  boolean returnValue=_Desktop.GetDetectedServer().SupportsFileTransfer();
  long DirectorySize=0;

  if (returnValue)
  {
   try
   {
    if (_Desktop.IsConnected())
    {
     CacheBuffer _TransmitBuffer=_Desktop.GetCacheBuffer();

     if (_TransmitBuffer!=null)
     {
      try
      {
       _WaitForResponseSem=new Semaphore(0);

       synchronized(_TransmitBuffer) // begin atomic section
       {
        // The flag and the -1 marker are set before sending so only a fresh reply fills the
        // result.
        returnValue=true; _bWaitingForDirectorySize=true; _WaitingForDirectorySizeResult=-1;
        String FullName=MergePath(_SourceDrive.GetPath(),_SubPath);
        // - convert the path to UTF8 format
        byte[] DeleteFile_Bytes=FullName.getBytes("UTF8");
        _TransmitBuffer.Push32(Tools.htonl(DIRSIZE_REQUEST));
        _TransmitBuffer.Push32(Tools.htonl(DeleteFile_Bytes.length));
        _TransmitBuffer.Push(DeleteFile_Bytes);
        // begin sending
        returnValue=_TransmitBuffer.Send();
        if (!returnValue) SetLastError(_ActivityResources.getString(R.string.connectionlost));
       } // end atomic section

       if (returnValue)
       {
        returnValue=WaitForResponse(null);
        // Still -1 means the wait ended on a failure reply.
        if (returnValue) returnValue=_WaitingForDirectorySizeResult!=-1;
        if (returnValue) DirectorySize=_WaitingForDirectorySizeResult;
       } // end if returnValue
      } // end try _TransmitBuffer
      catch (Exception E)
      {
       Log.v("GetDirectorySize0",E.toString());
      }
     }
    }
   }
   catch (Exception E)
   {
    Log.v("GetDirectorySize1",E.toString());
   }
  }

  // Cleared on every path so a late reply is ignored.
  _bWaitingForDirectorySize=false;

  return DirectorySize;
 }

 /**
  * This manager reports support for renaming directories and files and for file transfer; Rename
  * handles both kinds with one RENAME_REQUEST.
  */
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
}
