/*
 * Browses the remote machine's drives and folders over a VNC connection, and moves files both
 * ways, by exchanging VNC_RFBFT file-transfer messages with the server. Each public operation
 * builds a request on the desktop's CacheBuffer while holding that buffer's monitor, sends it, and
 * then blocks in WaitForResponse on _WaitForResponseSem. OnReceivedRFBFT receives each incoming
 * header together with the stream. It holds _ProtocolSection, reads the payload through ReadData,
 * and stores the answer in the flag and result fields of the pending request before releasing the
 * semaphore. Because those fields and the single semaphore are shared, requests must not overlap.
 * An upload must run StartOutputFile, then WriteOutputFile any number of times, then
 * CloseOutputFile.
 */
package torrerix.rdc;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Relies on the base FilesManager for MergePath, SetLastError, PeekLastError and
 * _ActivityResources, and is tied to one RemoteDesktopVNC for its whole life.
 */
public class FilesManagerUVNC extends FilesManager
{
  /**
   * OnReceivedRFBFT releases this semaphore when an awaited answer arrives, and WaitForResponse
   * polls it. Every request first replaces it with a fresh zero-permit instance, so a permit left
   * over from an earlier exchange cannot end the next wait early.
   */
  private Semaphore 				_WaitForResponseSem=new Semaphore(0);
  private RemoteDesktopVNC				_Desktop;

  /**
   * Shared scratch buffer of twice GetTransfertPacketMaxBytes, which is 16384 bytes. Incoming
   * compressed packets are inflated into it and outgoing ones deflated into it. It is allocated
   * only when compression is on, and WriteOutputFile only touches it in that case.
   */
  private byte [] _DecompressorBuffer=null;

  //Drives List receiver vars............................................
  private boolean								_bWaitingForDrivesList=false;
  /**
   * Raw payload of the last drive-list answer, four bytes per drive. OnReceivedRFBFT sets it even
   * when no GetDrives call is waiting.
   */
  private byte []								_DrivesListData=null;

  //FTautorisationReceiver vars.........................................
  private boolean								_bWaitingForFTautorisation=false;
  /**
   * Stays -1 until the authorisation answer arrives, then holds that answer's size field;
   * AcceptFileTransfert reads -1 as a refusal.
   */
  private int								_WaitingForFTautorisationResult=-1;

  //DirEntriesReceiver vars......................................................
  private String                _DirEntriesRequestedPath="";
  private boolean								_bWaitingForDirEntries=true;
  private ArrayList<FilesManagerFile>	_WaitingForDirEntriesFiles=new ArrayList<FilesManagerFile>();
  private ArrayList<FilesManagerFile>	_WaitingForDirEntriesDirectories=new ArrayList<FilesManagerFile>();

  //Transfer start receiver..................................................
  private boolean						          _bWaitingForTransferStartACK=false;
  /**
   * Size field of the type-9 acknowledgement to StartOutputFile; -1 there means the upload was
   * refused.
   */
  private int							      _WaitingForTransferStartACKResult=-1;
  /**
   * Turns true only after a start acknowledgement other than -1. WriteOutputFile and
   * CloseOutputFile refuse to send anything while it is false.
   */
  private boolean						          _bTransferingFile=false;

  //CreateDirectory receiver vars.............................................
  private boolean								_bWaitingForCreateDirectory=false;
  private int							  _WaitingForCreateDirectoryResult=-1;

  //Rename file receiver vars................................................
  private boolean								_bWaitingForRenameFile=false;
  private int								_WaitingForRenameFileResult=-1;

  //FileReceiver vars........................................................
  private boolean								_bWaitingForFileReceiveHeader=false;
  /**
   * Size field of the file-header answer. -1 means the server could not open the file; otherwise
   * it carries the low 32 bits of the file size.
   */
  private int								_WaitingForFileReceiveHeaderResult=-1;
  /**
   * Payload of the file-header answer; TransfertFile takes the high half of the file size from its
   * first four bytes.
   */
  private byte []								_WaitingForFileReceiveHeaderData=null;
  /**
   * Opened by TransfertFile and written by the packet handler. TransfertFile closes it and sets it
   * back to null before returning.
   */
  private FileOutputStream				  _IncomingFileOutputStream=null;
  /**
   * Empty while the download is going well. The first write or inflate exception stores its text
   * here, and later packets of that file are then only drained.
   */
  private String								_IncomingFileErrorString="";
  String									      _ReceivedFileFilePath;
  FilesTransfertActivity				_ReceivedFileActivity=null;
  /**
   * Bytes received so far for progress reports; compressed packets are counted after inflating.
   */
  private long 									        _ReceivedFileBytes=0;
  long									        _FileReceiveFileSize;
  long									        _FileReceiveTimeStart;
  /**
   * Tick of the last progress notification. A new one is sent only after more than
   * PROGRESSUPDALEDELAY has passed since it, which keeps a fast stream from flooding the activity.
   */
  long									        _FileReceiveTimeReference;
  /**
   * Starts true, and TransfertFile sets it again for its abort exchange. While true, a type-7
   * message, or a type-14 message when no authorisation is awaited, releases the wait.
   * TransfertFile clears it when it finishes.
   */
  private boolean								_bWaitingForFileReceiveAbort=true;
  /**
   * True from the moment the go-ahead is sent after the file header until the download winds down.
   * Only in that window are packets written to the local file and does an end-of-file message
   * release the waiter.
   */
  private boolean								_bWaitingForFileReceivePacket=false;

  //Filedelete vars..............................................
  private boolean								_bWaitingForFileDelete=false;
  private int								_WaitingForFileDeleteResult=-1;

  //Connection cache vars....................................................
  private String								_Separator="\\";
  /**
   * Held by OnReceivedRFBFT for each message. TransfertFile also holds it while it switches into
   * abort mode and while it closes and deletes the local file, so those steps never interleave
   * with a packet being written.
   */
  private ReentrantLock						  _ProtocolSection=new ReentrantLock();
  /**
   * The list built by the last GetDrives call that got an answer. It is guarded by its own monitor
   * because QueryDriveByName reads it.
   */
  private ArrayList<FilesManagerDrive>	_CachedDrivesList=new ArrayList<FilesManagerDrive>();

  //-----------------------------------------------------------------------------------------
  private boolean								_bUseCompression=false;

  public void Destroy()
  {
  }
  /**
   * The desktop passed in must be a RemoteDesktopVNC, or the cast throws. The single & evaluates
   * both compression checks. The scratch buffer is created here, before any transfer can start,
   * but only when compression is on.
   */
  public FilesManagerUVNC(Activity pActivityResources,RemoteDesktop pDesktopAbstract)
  {
    super(pActivityResources);
    synchronized (pDesktopAbstract)
    {
      _Desktop=(RemoteDesktopVNC) pDesktopAbstract;
    }
    _bUseCompression=Config.AllowFTConpression()&_Desktop.WantFTcompression();
    if (_bUseCompression)
    {
      _DecompressorBuffer=new byte [GetTransfertPacketMaxBytes()*2];
    }
  }
  //from the interface
  public  String GetName()
  {
    return _Desktop.GetDetectedServer().GetName();
  }

  //from the interface
  public  String GetSeparator()
  {
  	// A single backslash. GetFiles appends it to requested paths, and ComputeSubPath joins parts
  	// with the same character.
  	return _Separator;
  }

  //from the interface
  public int GetTransfertPacketMaxBytes()
  {
    // Also sets the read chunk size in ReadData and, doubled, the size of the compression buffer.
    return 8192;
  }

  //..........................................................................................
  private void	Lock()
  {
    // Reentrant, so the owning thread may take it again. Each caller here pairs Lock with an
    // Unlock before it returns.
    _ProtocolSection.lock();
  }
  //..........................................................................................
  private void	Unlock()
  {
    _ProtocolSection.unlock();
  }
  //a holds the low 32 bits, b the high 32 bits
  long MakeLong(int a,int b)
  {
    // Only a is split into masked bytes, so its sign cannot spread into the high half, while b is
    // shifted whole. Example: a=-1 and b=0 give 4294967295; a=1024 and b=1 give 4294968320.
    long a0=a&0xff;
    long a1=(a>>8)&0xff;
    long a2=(a>>16)&0xff;
    long a3=(a>>24)&0xff;

    return (((long)b)<<32)|(a3<<24)| (a2<<16)|(a1<<8)|a0;
  }


  //from the interface
  public  boolean	 AcceptDirectoryRename()
  {
    return true;
  }
  //from the interface
  public  boolean	 AcceptFileRename()
  {
    return true;
  }

  //from the interface
  public long GetDirectorySize(FilesManagerDrive pDrive,String szSubPath)
  {
    return super.GetDirectorySize(pDrive,szSubPath);
  }

  //from the interface
  public boolean AcceptFileTransfert()
  {
    // Asks the server for permission to transfer files and returns true when it answers with
    // anything but -1. It returns false when the server lacks file transfer support, when the
    // desktop is disconnected, when the send fails, or when the wait ends without an answer.
    if (_Desktop.GetDetectedServer().SupportsFileTransfer())
    {
      try
      {
        if (_Desktop.IsConnected())
        {
          CacheBuffer pCacheBuffer=_Desktop.GetCacheBuffer();
          if (pCacheBuffer!=null)
          {
            try
            {
              int dwSize=-1;
              int bError=1;
              // A fresh semaphore is installed before the flag is raised, so only the answer to
              // this request can release the wait.
              _WaitForResponseSem=new Semaphore(0);
              // The header is built and sent under the cache buffer's monitor, so other code
              // synchronizing on the same buffer cannot slip bytes into the middle of this
              // message.
              synchronized (pCacheBuffer)
              {
                _bWaitingForFTautorisation=true;
                _WaitingForFTautorisationResult=-1;
                VNC_RFBFT FTautorisationHeader=new VNC_RFBFT();
                FTautorisationHeader.contentType=7;
                FTautorisationHeader.contentParam=3;
                // Every file-transfer header in this class is preceded by a single byte 7. The
                // answer comes back as contentType 14, and OnReceivedRFBFT copies its size field
                // into _WaitingForFTautorisationResult.
                pCacheBuffer.Push8((byte)7);
                FTautorisationHeader.To(pCacheBuffer);
                if (!pCacheBuffer.Send())
                {
                  bError=1;
                  SetLastError(_ActivityResources.getString(R.string.connectionlost));
                }
                else
                {
                  bError=0;
                }
              }
              if (bError==0)
              {
                // With a null job, the wait ends only on the answer, a lost connection or an
                // interrupt.
                if (WaitForResponse(null))
                {
                  dwSize=_WaitingForFTautorisationResult;
                  if (dwSize==-1)
                  {
                    bError=1;
                  }
                }
                else
                {
                  bError=1;
                }
              }
              // Cleared after every wait, so an answer that comes in late is not treated as
              // awaited and does not release a later request's semaphore.
              _bWaitingForFTautorisation=false;
              return bError==0;
            }
            catch (Exception ex)
            {
              Log.v("AcceptFileTransfert0",ex.toString());
            }
          }
        }
        else
        {
          SetLastError(_ActivityResources.getString(R.string.connectionlost));
        }
      }
      catch (Exception ex)
      {
        Log.v("AcceptFileTransfert1",ex.toString());
      }
    }
    _bWaitingForFTautorisation=false;
    return false;
  }

  //from the interface
  public ArrayList<FilesManagerDrive> GetDrives()
  {
    // Requests the drive list and builds one FilesManagerDrive per four-byte record. Only when an
    // answer arrived does it replace the cache read by QueryDriveByName. When no answer comes it
    // returns an empty list and leaves the cache as it was.
    ArrayList<FilesManagerDrive> Drives=new ArrayList<FilesManagerDrive>();
    try
    {
      if (_Desktop.IsConnected())
      {
        CacheBuffer pCacheBuffer=_Desktop.GetCacheBuffer();
        if (pCacheBuffer!=null)
        {
          try
          {
            int bError=1;
            _WaitForResponseSem=new Semaphore(0);
            synchronized (pCacheBuffer)
            {
              // Cleared before sending so data from an earlier answer cannot be parsed again if
              // this request goes unanswered.
              _DrivesListData=null;
              _bWaitingForDrivesList=true;
              VNC_RFBFT DrivesListHeader=new VNC_RFBFT();
              DrivesListHeader.contentType=1;
              DrivesListHeader.contentParam=2;
              pCacheBuffer.Push8((byte)7);
              DrivesListHeader.To(pCacheBuffer);
              if (!pCacheBuffer.Send())
              {
                bError=1;
                SetLastError(_ActivityResources.getString(R.string.connectionlost));
              }
              else
              {
                bError=0;
              }
            }
            if (bError==0)
            {
              if (WaitForResponse(null))
              {
                int n=0;
                if (_DrivesListData!=null)
                {
                  // Each record is four bytes, and integer division ignores any trailing partial
                  // record. Example: a 10-byte payload gives two drives.
                  n=_DrivesListData.length/4;
                }
                for (int i=0;i<n;i++)
                {
                  int chType;

                  String szLetter="";
                  String szLabel="";

                  // Byte 2 of a record is the drive kind. It is then overwritten with 0x5C, a
                  // backslash, so the first three bytes read as a root. Example: the record 'D',
                  // ':', 'c', x gives the letter D:\ and a CD-ROM drive.
                  chType=_DrivesListData[i*4+2];
                  _DrivesListData[i*4+2]=0x5C;
                  int k;
                  for (k=0;k<3;k++)
                  {
                    szLetter+=((char)_DrivesListData[i*4+k]);
                  }
                  // The label is just a copy of the letter text.
                  szLabel+=szLetter;

                  int nImageResource;
                  int nType;

                  // Any kind byte other than 'c', 'f' or 'n' falls back to a fixed drive.
                  switch (chType)
                  {
                    case 'c':
                      nImageResource=R.drawable.cdrom;
                      nType=FilesManagerDrive.DRIVE_CDROM;
                      break;
                    case 'f':
                      nImageResource=R.drawable.removeable;
                      nType=FilesManagerDrive.DRIVE_REMOVABLE;
                      break;
                    case 'n':
                      nImageResource=R.drawable.network;
                      nType=FilesManagerDrive.DRIVE_REMOTE;
                      break;
                    default:
                      nImageResource=R.drawable.fixed;
                      nType=FilesManagerDrive.DRIVE_FIXED;
                      break;
                  }

                  FilesManagerDrive Drive=new FilesManagerDrive(szLetter,szLabel,nType);
                  if (nImageResource>=0)
                  {
                    Drive.SetImageResource(nImageResource);
                  }
                  Drives.add(Drive);
                }

                // The whole list is swapped under the cache monitor, so QueryDriveByName never
                // sees a half-filled list.
                synchronized (_CachedDrivesList)
                {
                  _CachedDrivesList.clear();
                  _CachedDrivesList.addAll(Drives);
                }
              }
            }
          }
          catch (Exception ex)
          {
            Log.v("GetDrives0",ex.toString());
          }
        }
      }
    }
    catch (Exception ex)
    {
      Log.v("GetDrives1",ex.toString());
    }
    // Reset on every exit so a late drive-list answer does not release the semaphore of whatever
    // request comes next.
    _bWaitingForDrivesList=false;
    return Drives;
  }


  //from the interface
  public boolean GetFiles(FilesManagerDrive pDrive,String szSubPath,ArrayList<FilesManagerFile> Files,ArrayList<FilesManagerFile> Directories)
  {
    // Lists one folder. The request carries the full path; the answer comes as one message per
    // entry followed by an end marker, all parsed in OnReceivedRFBFT. Entries reach the caller's
    // lists only if the end marker arrived, and they are appended without clearing the lists
    // first.
    if (pDrive!=null)
    {
      try
      {
        if (_Desktop.IsConnected())
        {
          CacheBuffer pCacheBuffer=_Desktop.GetCacheBuffer();
          if (pCacheBuffer!=null)
          {
            try
            {
              int bError=1;
              _WaitForResponseSem=new Semaphore(0);
              synchronized (pCacheBuffer)
              {
                // The flag is raised and the collectors are emptied before sending, because entry
                // messages can be handled as soon as the request is out.
                _bWaitingForDirEntries=true;
                _WaitingForDirEntriesFiles.clear();
                _WaitingForDirEntriesDirectories.clear();

                // A trailing separator is added when it is missing. Example: if MergePath gives
                // C:\docs, the request path becomes C:\docs\ .
                _DirEntriesRequestedPath =MergePath(pDrive.GetPath(), szSubPath);
                if (!_DirEntriesRequestedPath.endsWith(GetSeparator()))
                {
                  _DirEntriesRequestedPath +=GetSeparator();
                }
                char wszSubPath [] = _DirEntriesRequestedPath.toCharArray();
                VNC_RFBFT DirEntriesRequestRFBHeader=new VNC_RFBFT();
                DirEntriesRequestRFBHeader.contentType=1;
                DirEntriesRequestRFBHeader.contentParam=1;
                // The length counts the path characters plus the NUL pushed after them: the 8
                // characters of C:\docs\ give 9.
                DirEntriesRequestRFBHeader.length=Tools.htonl(wszSubPath.length+1);
                pCacheBuffer.Push8((byte)7);
                DirEntriesRequestRFBHeader.To(pCacheBuffer);
                pCacheBuffer.Push(wszSubPath);
                pCacheBuffer.Push8((byte)0);
                if (!pCacheBuffer.Send())
                {
                  bError=1;
                  SetLastError(_ActivityResources.getString(R.string.connectionlost));
                }
                else
                {
                  bError=0;
                }
              }
              if (bError==0)
              {
                if (WaitForResponse(null))
                {
                  // Runs only after the end marker released the wait. When the wait ends by
                  // disconnection instead, the entries collected so far are dropped.
                  Files.addAll(_WaitingForDirEntriesFiles);
                  Directories.addAll(_WaitingForDirEntriesDirectories);
                }
              }
            }
            catch (Exception ex)
            {
              Log.v("GetDirList0",ex.toString());
            }
          }
        }
        else
        {
          SetLastError(_ActivityResources.getString(R.string.connectionlost));
        }
      }
      catch (Exception ex)
      {
        Log.v("GetDirList1",ex.toString());
      }
    }
    _bWaitingForDirEntries=false;
    return false;
  }

  /**
   * Handles one incoming file-transfer header. pHeaderRead must be a VNC_RFBFT already read from
   * the stream, and pIS must be positioned at its payload. Most branches read the declared payload
   * so the stream stays aligned with the next message, then store the answer for the matching
   * wait, clear its flag and release the semaphore. Returns true when a message is handled or
   * logged, and false only when an exception escapes.
   */
  boolean OnReceivedRFBFT(Object pHeaderRead,InputStream pIS)
  {
    Lock();
    try
    {
      boolean bError=true;
      VNC_RFBFT pHeader=(VNC_RFBFT)pHeaderRead;
      // The length and size fields arrive in network byte order. In answers, size carries the
      // result code, and the waiting methods treat -1 as failure.
      int dwBytesPending=Tools.ntohl(pHeader.length);
      int dwRemoteError= Tools.ntohl(pHeader.size);
      // Type 9 acknowledges StartOutputFile; its payload is read and dropped.
      if (pHeader.contentType==9)
      {
        if (_bWaitingForTransferStartACK)
        {
          _bWaitingForTransferStartACK=false;
          _WaitingForTransferStartACKResult= dwRemoteError;
          _WaitForResponseSem.release();
        }
        ReadData(pIS,dwBytesPending);
        Unlock();
        return true;
      }
      if (pHeader.contentType==2&&pHeader.contentParam==3)
      {
        // Stored before the flag check, so a drive list that arrives unrequested still overwrites
        // _DrivesListData.
        _DrivesListData=ReadData(pIS,dwBytesPending);
        if (_bWaitingForDrivesList)
        {
          _bWaitingForDrivesList=false;
          _WaitForResponseSem.release();
        }
        Unlock();
        return true;
      }
      // Type-12 payloads are read and thrown away only to keep the stream aligned.
      if (pHeader.contentType==12)
      {
        ReadData(pIS,dwBytesPending);
        Unlock();
        return true;
      }
      if (pHeader.contentType==11&&pHeader.contentParam==4) //createdir response
      {
        if (_bWaitingForCreateDirectory)
        {
          _WaitingForCreateDirectoryResult=Tools.ntohl(pHeader.size);
          _bWaitingForCreateDirectory=false;
          _WaitForResponseSem.release();
        }
        ReadData(pIS,dwBytesPending);
        Unlock();
        return true;
      }
      if (pHeader.contentType==11&&(pHeader.contentParam==9||pHeader.contentParam==8)) //rename file response
      {
        if (_bWaitingForRenameFile)
        {
          _WaitingForRenameFileResult=Tools.ntohl(pHeader.size);
          _bWaitingForRenameFile=false;
          _WaitForResponseSem.release();
        }
        ReadData(pIS,dwBytesPending);
        Unlock();
        return true;
      }
      if (pHeader.contentType==11&&(pHeader.contentParam==5||pHeader.contentParam==7)) //file delete response
      {
        if (_bWaitingForFileDelete)
        {
          _WaitingForFileDeleteResult=Tools.ntohl(pHeader.size);
          Log.v("Delete File","="+_WaitingForFileDeleteResult);
          _bWaitingForFileDelete=false;
          _WaitForResponseSem.release();
        }
        ReadData(pIS,dwBytesPending);
        Unlock();
        return true;
      }

      if (pHeader.contentType==4) //rfbFileHeader
      {
        if (_bWaitingForFileReceiveHeader)
        {
          _bWaitingForFileReceiveHeader=false;
          _WaitingForFileReceiveHeaderResult=dwRemoteError;
          // The payload is kept for TransfertFile, which takes the high half of the file size from
          // its first four bytes.
          _WaitingForFileReceiveHeaderData=ReadData(pIS,dwBytesPending);
          // After a header whose result is not -1, four more bytes follow the payload and are read
          // and dropped; with -1 no extra bytes are read.
          if (dwRemoteError!=-1) ReadData(pIS, 4);
          _WaitForResponseSem.release();
        }
        else
        {
          // An unrequested header is drained the same way, extra four bytes included, so the
          // stream stays aligned.
          ReadData(pIS,dwBytesPending);
          if (dwRemoteError!=-1) ReadData(pIS, 4);
        }
        Unlock();
        return true;
      }

      if (pHeader.contentType==5) //rfbFilePacket
      {
        if (_bWaitingForFileReceivePacket)
        {
          // Once a write has failed, the remaining packets of the file are only drained until the
          // end-of-file or abort message.
          if (_IncomingFileErrorString.length()==0)
          {
            try
            {
              byte [] p=null;
              // The size field marks the packet: 1 means deflated, 0 means raw.
              if (dwRemoteError==1) 			//compressed
              {
                byte compressedData [] = ReadData(pIS, dwBytesPending);
                // A new Inflater for each packet, matching WriteOutputFile, which deflates each
                // chunk with its own Deflater. The whole packet inflates in one call into
                // _DecompressorBuffer, so at most 16384 bytes come out of one packet.
                Inflater decompressor = new Inflater();
                decompressor.setInput(compressedData);
                // Decompress the bytes
                int resultLength = decompressor.inflate(_DecompressorBuffer);
                decompressor.end();
                if (resultLength!=0)
                {
                  _ReceivedFileBytes+=resultLength;
                  _IncomingFileOutputStream.write(_DecompressorBuffer, 0, resultLength);
                  if (_ReceivedFileActivity!=null)
                  {
                    long dwTimeNow=Tools.GetTickCount();
                    // Progress is reported only when more than PROGRESSUPDALEDELAY ticks have
                    // passed since the last report.
                    if (dwTimeNow-_FileReceiveTimeReference>PROGRESSUPDALEDELAY)
                    {
                      _ReceivedFileActivity.FromJobThread_NotifyProgressTransfer(_ReceivedFileFilePath,_ReceivedFileBytes,_FileReceiveFileSize,_FileReceiveTimeStart,false);
                      _FileReceiveTimeReference=dwTimeNow;
                    }
                  }
                }
                else
                {
                  Log.v("OnReceivedRFBFT","inflated 0 bytes ??");
                }
              }
              else if (dwRemoteError==0)//uncompressed
              {
                p=null;
                // Counted before the read. If ReadData then returns null, the connection-lost
                // error set below makes TransfertFile's success check fail anyway.
                _ReceivedFileBytes+=dwBytesPending;
                p=ReadData(pIS,dwBytesPending);
                if (p!=null)
                {
                  _IncomingFileOutputStream.write(p, 0, dwBytesPending);
                  if (_ReceivedFileActivity!=null)
                  {
                    long dwTimeNow=Tools.GetTickCount();
                    if (dwTimeNow-_FileReceiveTimeReference>PROGRESSUPDALEDELAY)
                    {
                      _ReceivedFileActivity.FromJobThread_NotifyProgressTransfer(_ReceivedFileFilePath,_ReceivedFileBytes,_FileReceiveFileSize,_FileReceiveTimeStart,false);
                      _FileReceiveTimeReference=dwTimeNow;
                    }
                  }
                }
                else
                {
                  SetLastError(_ActivityResources.getString(R.string.connectionlost));
                }
              }
            }
            catch (Exception ex)
            {
              // The exception text is stored rather than thrown, so this handler still returns
              // true and TransfertFile reports the error after its wait.
              _IncomingFileErrorString ="rfbFilePacket, "+ex.toString();
              ex.printStackTrace();
            }
          }
          else
          {
            ReadData(pIS,dwBytesPending);
          }
        }
        else
        {
          ReadData(pIS,dwBytesPending);
        }
        Unlock();
        return true;
      }

      // End of file counts only while packets are expected, and it releases the wait in
      // TransfertFile.
      if (_bWaitingForFileReceivePacket&&pHeader.contentType==6) //rfbEndOfFile
      {
        _WaitForResponseSem.release();
        Unlock();
        return true;
      }

      // An abort message releases the wait only while an abort is expected.
      if (_bWaitingForFileReceiveAbort&&pHeader.contentType==7) //rfbAbortFileTransfer
      {
        _WaitForResponseSem.release();
        Unlock();
        return true;
      }

      // Type 14 serves two waits. An awaited authorisation takes it first; otherwise it confirms
      // an abort sent by TransfertFile. If neither is pending, it falls through to the log at the
      // end.
      if (pHeader.contentType==14) //file transfer authorisation response
      {
        if (_bWaitingForFTautorisation)
        {
          _WaitingForFTautorisationResult=dwRemoteError;
          _bWaitingForFTautorisation=false;
          _WaitForResponseSem.release();
          Unlock();
          return true;
        }
        if (_bWaitingForFileReceiveAbort)
        {
          _bWaitingForFileReceiveAbort=false;
          _WaitForResponseSem.release();
          Unlock();
          return true;
        }
      }

      if (pHeader.contentType==2
        &&(pHeader.contentParam==1|| pHeader.contentParam==2
          || pHeader.contentParam==0)
        )
      {
        // The payload is read before any check, whether or not a listing is awaited, so the stream
        // stays aligned.
        byte buffer [] = ReadData(pIS, dwBytesPending);
        if (_bWaitingForDirEntries)
        {
          if ((pHeader.contentParam==2|| pHeader.contentParam==1)&&buffer!=null)
          {
            // Entries shorter than 45 bytes are ignored, because the name starts at offset 44.
            bError = buffer.length<45;
            if (!bError)
            {
              //skip the entry whose first bytes match the requested path
              bError= (pHeader.contentParam==1)&&(buffer[0]==(byte)_DirEntriesRequestedPath.charAt(0))
                &&(buffer[1]==(byte)_DirEntriesRequestedPath.charAt(1))&&(buffer[2]==(byte)_DirEntriesRequestedPath.charAt(2))
                &&(buffer[3]==(byte)_DirEntriesRequestedPath.charAt(3));
            }
            if (!bError)
            {
              // Bytes 0 to 3 hold the attributes in little-endian order, and bit 0x10 marks a
              // folder.
              int dwAttribs=( buffer[0]&0x00FF)|((buffer[1]&0x00FF)<<8)|((buffer[2]&0x00FF)<<16)|((buffer[3]&0x00FF)<<24);
              String szName;
              // The name is taken from offset 44 with the last two bytes dropped, decoded with the
              // platform default charset. Example: a 54-byte entry yields the 8 bytes at offsets
              // 44 to 51.
              szName=(new String(buffer,44,buffer.length-44-2));

              // Entries sent with contentParam 2 are always treated as files, even with the folder
              // bit set. The parent entry .. is left out of the folder list.
              if ((dwAttribs&0x10)==0x10&&pHeader.contentParam!= 2)
              {
                if (!szName.contentEquals(".."))
                {
                  FilesManagerFile File=new FilesManagerFile(szName,true);
                  _WaitingForDirEntriesDirectories.add(File);
                }
              }
              else
              {
                // Bytes 28 to 31 give the high half and bytes 32 to 35 the low half, both
                // little-endian. Example: 28 to 31 all zero and 32 to 35 equal to 00 04 00 00 give
                // 1024.
                int a=( buffer[28]&0x00FF)|((buffer[29]&0x00FF)<<8)|((buffer[30]&0x00FF)<<16)|((buffer[31]&0x00FF)<<24);
                int b=((buffer[32]&0x00FF)|((buffer[33]&0x00FF)<<8)|((buffer[34]&0x00FF)<<16)|((buffer[35]&0x00FF)<<24));
                long	 dwLInBytes=MakeLong(b,a);

                FilesManagerFile File=new FilesManagerFile(szName,false);
                _WaitingForDirEntriesFiles.add(File);
                File.SetSize(dwLInBytes);
              }
            }
          }
          else if (pHeader.contentParam==0||buffer==null)
          {
            _bWaitingForDirEntries=false;
            _WaitForResponseSem.release();
          }
          else
          {
            Log.v("OnReceivedRFBFT-_bWaitingForDirEntries","unknown contentParam"+pHeader.contentParam);
          }
        }
        Unlock();
        return true;
      }
      // Any other combination is only logged, with type and param shown as unsigned bytes.
      Log.v("OnReceivedRFBFT",String.format("type:%1$d param:%2$d size:%3$d length:%4$d",pHeader.contentType&0x000000FF,pHeader.contentParam&0x000000FF,dwRemoteError,dwBytesPending));
      Unlock();
      return true;
    }
    catch (Exception ex)
    {
      Log.v("OnReceivedRFBFT",ex.toString());
      Unlock();
      return false;
    }
  }

  /**
   * Reads exactly dwBytes bytes, looping because InputStream.read may return fewer than asked. It
   * returns null for a count of zero or less, at end of stream, or on an exception, so callers see
   * an empty payload and a failure the same way.
   */
  byte[] ReadData(InputStream pIS,int dwBytes)
  {
    try
    {
      byte ch[]=null;
      if (dwBytes>0)
      {
        // Each read is capped at 8192 bytes, and the output stream grows as data arrives instead
        // of being sized to the declared length.
        int chunkSize=Math.min(dwBytes,GetTransfertPacketMaxBytes());
        ByteArrayOutputStream received=new ByteArrayOutputStream(chunkSize);
        byte chunk[]=new byte[chunkSize];
        while (dwBytes!=0)
        {
          int bytesReaded=pIS.read(chunk,0,Math.min(dwBytes,chunk.length));
          if (bytesReaded<0)
          {
            return null;
          }
          else
          {
            if (bytesReaded!=0)
            {
              received.write(chunk,0,bytesReaded);
              dwBytes-=bytesReaded;
            }
            else
            {
              try
              {
                // A zero-byte read is retried after 10 ms instead of being treated as end of
                // stream.
                Thread.sleep(10);
              }
              catch (Exception ex)
              {
              }
            }
          }
        }
        ch=received.toByteArray();
      }
      return ch;
    }
    catch (Exception ex)
    {
      Log.v("ReadData",ex.toString());
    }
    return null;
  }

  //from the interface
  public boolean CreateDirectory(FilesManagerDrive pDrive, String szSubPath, String szDirectoryName)
  {
    // Returns true whenever the server answered, whatever result code it sent. It returns false
    // when the server lacks file transfer, when the desktop is disconnected, when the send fails,
    // or when no answer arrives.
    if (_Desktop.GetDetectedServer().SupportsFileTransfer())
    {
      boolean bAnswered=false;
      try
      {
        if (_Desktop.IsConnected())
        {
          CacheBuffer pCacheBuffer=_Desktop.GetCacheBuffer();
          if (pCacheBuffer!=null)
          {
            try
            {
              int bError=1;
              _WaitForResponseSem=new Semaphore(0);
              synchronized (pCacheBuffer)
              {
                _bWaitingForCreateDirectory=true;
                _WaitingForCreateDirectoryResult=-1;
                // The full path of the new folder is sent with no trailing NUL, so the length
                // counts only its characters, unlike the listing request in GetFiles.
                char chPathForCreate []=MergePath(pDrive.GetPath(), szSubPath,szDirectoryName).toCharArray();
                VNC_RFBFT DirectoryCreateRequestRFBHeader=new VNC_RFBFT();
                DirectoryCreateRequestRFBHeader.contentType=10;
                DirectoryCreateRequestRFBHeader.contentParam=1;
                DirectoryCreateRequestRFBHeader.length=Tools.htonl(chPathForCreate.length);
                pCacheBuffer.Push8((byte)7);
                DirectoryCreateRequestRFBHeader.To(pCacheBuffer);
                pCacheBuffer.Push(chPathForCreate);
                if (!pCacheBuffer.Send())
                {
                  bError = 1;
                  SetLastError(_ActivityResources.getString(R.string.connectionlost));
                }
                else
                {
                  bError = 0;
                }
              }
              if (bError== 0)
              {
                if (WaitForResponse(null))
                {
                  //a -1 answer is no failure here: x11vnc also sends it for a folder that already
                  //exists, which a transfer into that folder rests on
                  int receivedResult=_WaitingForCreateDirectoryResult;
                  bAnswered=true;
                }

              }
            }
            catch (Exception ex)
            {
              Log.v("CreateDirectory0",ex.toString());
            }
          }
        }
      }
      catch (Exception ex)
      {
        Log.v("CreateDirectory1",ex.toString());
      }
      // Reset on both exits so a late answer cannot release a later request.
      _bWaitingForCreateDirectory=false;
      return bAnswered;
    }
    _bWaitingForCreateDirectory=false;
    return false;
  }

  //from the interface
  public boolean Rename(FilesManagerDrive pDrive,String szSubPath,FilesManagerFile pFile,String szNewName)
  {
    // Renames a file or folder within one folder: the old and new names are both resolved under
    // the same drive and sub path. Success needs an answer whose size field is not -1.
    if (_Desktop.GetDetectedServer().SupportsFileTransfer())
    {
      try
      {
        if (_Desktop.IsConnected())
        {
          CacheBuffer pCacheBuffer=_Desktop.GetCacheBuffer();
          if (pCacheBuffer!=null)
          {
            try
            {
              int bError=1;
              _WaitForResponseSem=new Semaphore(0);
              synchronized (pCacheBuffer)
              {
                _bWaitingForRenameFile=true;
                _WaitingForRenameFileResult=-1;
                // The payload is the old full path, a '*', then the new full path, and the length
                // is the total character count.
                char chPathForCreate []=(MergePath(pDrive.GetPath(), szSubPath,pFile.GetName()) + "*" +MergePath(pDrive.GetPath(), szSubPath,szNewName)).toCharArray();
                VNC_RFBFT RenameFileRequestRFBHeader=new VNC_RFBFT();
                RenameFileRequestRFBHeader.contentType=10;
                RenameFileRequestRFBHeader.contentParam=5;
                RenameFileRequestRFBHeader.length=Tools.htonl(chPathForCreate.length);
                pCacheBuffer.Push8((byte)7);
                RenameFileRequestRFBHeader.To(pCacheBuffer);
                pCacheBuffer.Push(chPathForCreate);
                if (!pCacheBuffer.Send())
                {
                  bError=1;
                  SetLastError(_ActivityResources.getString(R.string.connectionlost));
                }
                else
                {
                  bError=0;
                }
              }
              if (bError==0)
              {
                if (WaitForResponse(null))
                {
                  int receivedResult=_WaitingForRenameFileResult;
                  if (receivedResult ==-1)
                  {
                    bError = 1;
                  }
                }
                else
                {
                  bError = 1;
                }

              }
              // Cleared before returning, so an answer arriving after a lost connection is
              // ignored.
              _bWaitingForRenameFile=false;
              return bError==0;
            }
            catch (Exception ex)
            {
              Log.v("Rename0",ex.toString());
            }
          }
        }
      }
      catch (Exception ex)
      {
        Log.v("Rename1",ex.toString());
      }
    }
    _bWaitingForRenameFile=false;
    return false;
  }

  //from the interface
  public boolean DeleteFile(FilesManagerDrive pDrive,String szSubPath,FilesManagerFile pFile)
  {
    // Deletes one entry by its full path. The result is true only when an answer arrived with a
    // size field other than -1.
    String szPathForDelete=MergePath(pDrive.GetPath(), szSubPath,pFile.GetName());
    if (_Desktop.GetDetectedServer().SupportsFileTransfer())
    {
      try
      {
        if (_Desktop.IsConnected())
        {
          CacheBuffer pCacheBuffer=_Desktop.GetCacheBuffer();
          if (pCacheBuffer!=null)
          {
            try
            {
              boolean bDeleted=false;
              _WaitForResponseSem=new Semaphore(0);
              synchronized (pCacheBuffer)
              {
                _bWaitingForFileDelete=true;
                _WaitingForFileDeleteResult=-1;
                char chPathForDelete []=szPathForDelete.toCharArray();
                VNC_RFBFT DeleteFileRequestRFBHeader=new VNC_RFBFT();
                DeleteFileRequestRFBHeader.contentType=10;
                // contentParam 4 asks for deletion, and the answer comes back as type 11 with
                // param 5 or 7.
                DeleteFileRequestRFBHeader.contentParam=4;
                DeleteFileRequestRFBHeader.length=Tools.htonl(chPathForDelete.length);
                pCacheBuffer.Push8((byte)7);
                DeleteFileRequestRFBHeader.To(pCacheBuffer);
                pCacheBuffer.Push(chPathForDelete);
                pCacheBuffer.Send();
              }
              // Whatever Send returned, the outcome rests on this wait: a lost connection ends it
              // with bDeleted still false.
              if (WaitForResponse(null))
              {
                int receivedResult=_WaitingForFileDeleteResult;
                bDeleted=(receivedResult !=-1);
              }
              _bWaitingForFileDelete=false;
              return bDeleted;
            }
            catch (Exception ex)
            {
              Log.v("DeleteFile0",ex.toString());
            }
          }
        }
        else
        {
          SetLastError(_ActivityResources.getString(R.string.connectionlost));
        }
      }
      catch (Exception ex)
      {
        Log.v("DeleteFile1",ex.toString());
      }
    }
    _bWaitingForFileDelete=false;
    return false;
  }

  //from the interface
  public FilesManagerDrive QueryDriveByName(String szName)
  {
    // Exact, case-sensitive match against the list cached by the last answered GetDrives call.
    // Returns null when nothing matches or before any listing.
    synchronized (_CachedDrivesList)
    {
      java.util.Iterator<FilesManagerDrive> it;
      it=_CachedDrivesList.iterator();
      while (it.hasNext())
      {
        FilesManagerDrive pDrive=it.next();
        if (pDrive.GetName().compareTo(szName)==0)
        {
          return pDrive;
        }
      }
      return null;
    }
  }


  //from the interface
  public boolean TransfertFile(FilesTransfertActivity pActivity,FilesJob pJob,FilesManagerDrive pSourceDrive,String szSourceSubPath,FilesManagerFile pSourceFile,FilesManager pTargetManager,FilesManagerDrive pTargetDrive,String szTargetSubPath)
  {
    // Downloads one remote file. It opens the local file, requests the remote one, checks the
    // header answer, sends the go-ahead, and then waits while OnReceivedRFBFT writes each packet.
    // A directory gives false without any exchange. The boolean result is false in every case;
    // success is signalled by the final progress notification, whose last argument is true.
    if (!pSourceFile.IsDirectory())
    {
      String szTempFileLocalPath=pSourceFile.GetName();
      String szTempFileRemote =MergePath(pSourceDrive.GetPath(), szSourceSubPath,szTempFileLocalPath);
      // The local path is built with the target manager's MergePath, so that manager's separator
      // rules apply, while the remote path uses this class's own.
      String szTempFileLocal  =pTargetManager.MergePath(pTargetManager.MergePath(pTargetDrive.GetPath(), szTargetSubPath),szTempFileLocalPath);

      String szIncomingFileError="";
      File localFile=new File(szTempFileLocal);
      try
      {
        // createNewFile leaves an existing file in place, and the FileOutputStream then truncates
        // it.
        localFile.createNewFile();
        _IncomingFileOutputStream =new FileOutputStream(localFile);
      }
      catch (Exception ex)
      {
        szIncomingFileError =ex.toString();
        _IncomingFileOutputStream=null;
      }

      if (szIncomingFileError.length()==0)
      {
        if (!localFile.canWrite())
        {
          pActivity.FromJobThread_NotifyError(szTempFileLocal,R.string.cannotopenfileforwriting);
          _IncomingFileOutputStream=null;
        }
      }
      else
      {
        pActivity.FromJobThread_NotifyError(szTempFileLocal,szIncomingFileError);
        _IncomingFileOutputStream=null;
      }

      // Stops before any network exchange when the local file is unusable or the server lacks file
      // transfer.
      if ((_IncomingFileOutputStream==null)
        ||(!_Desktop.GetDetectedServer().SupportsFileTransfer()))
      {
        _bWaitingForFileReceiveHeader=false;
        _WaitingForFileReceiveHeaderData=null;
        _bWaitingForFileReceiveAbort=false;
        if (_IncomingFileOutputStream!=null)
        {
          try
          {
            _IncomingFileOutputStream.close();
          }
          catch (Exception ex)
          {
            Log.v("IncomingFileOutputStream.close",ex.toString());
          }
          _IncomingFileOutputStream=null;
        }
        return false;
      }

      try
      {
        if (_Desktop.IsConnected())
        {
          CacheBuffer pCacheBuffer=_Desktop.GetCacheBuffer();
          if (pCacheBuffer!=null)
          {
            _WaitForResponseSem=new Semaphore(0);
            // The start tick serves both the transfer timing and the first progress throttle.
            _FileReceiveTimeReference=_FileReceiveTimeStart=Tools.GetTickCount();
            _FileReceiveFileSize=pSourceFile.GetSize();
            _ReceivedFileFilePath=szTempFileRemote;
            _ReceivedFileActivity=pActivity;
            pActivity.FromJobThread_NotifyProgressTransfer(szTempFileRemote,0,_FileReceiveFileSize,_FileReceiveTimeStart,false);
            try
            {
              synchronized (pCacheBuffer)
              {
                // All download state is reset under the buffer monitor before the request goes
                // out. Packets stay refused until the header answer has been checked.
                _bWaitingForFileReceivePacket=false;
                _bWaitingForFileReceiveHeader=true;
                _WaitingForFileReceiveHeaderResult=-1;
                _WaitingForFileReceiveHeaderData=null;
                _IncomingFileErrorString ="";
            		_ReceivedFileBytes=0;
                char chRemoteFile [] = szTempFileRemote.toCharArray();
                VNC_RFBFT FileRequestRFBFT=new VNC_RFBFT();
                FileRequestRFBFT.contentType=3;
                FileRequestRFBFT.length=Tools.htonl(chRemoteFile.length);
                // A size of 1 asks the server for compressed packets; 0 asks for raw ones.
                if (_bUseCompression)
                {
                  FileRequestRFBFT.size=Tools.htonl(1);
                }
                else
                {
                  FileRequestRFBFT.size=0;
                }

                pCacheBuffer.Push8((byte)7);
                FileRequestRFBFT.To(pCacheBuffer);
                pCacheBuffer.Push(chRemoteFile);
                pCacheBuffer.Send();
              }
              if (WaitForResponse(null))
              {
                // Null header data or a -1 result means the server could not open the file, so the
                // empty local file is deleted.
                if (_WaitingForFileReceiveHeaderData==null||_WaitingForFileReceiveHeaderResult==-1)
                {
                  pActivity.FromJobThread_NotifyError(szTempFileRemote, R.string.cannotopenfileforreading);
                  localFile.delete();
                }
                else
                {
                  boolean bError=true;
                  if (!pJob.IsAbording())
                  {
                    // Builds the 64-bit size: the high half comes from the first four payload
                    // bytes and the low half from the header's size field. Example: payload bytes
                    // 01 00 00 00 with a size of 1024 give 4294968320.
                    int a=_WaitingForFileReceiveHeaderData[0]&0x000000FF|(_WaitingForFileReceiveHeaderData[1]&0x000000FF)<<8|(_WaitingForFileReceiveHeaderData[2]&0x000000FF)<<16|(_WaitingForFileReceiveHeaderData[3]&0x000000FF)<<24;
			        	    int b=_WaitingForFileReceiveHeaderResult;
                    long  dwLInBytes=MakeLong(b,a);
                    if (dwLInBytes!=-1)
                    {
                      // Set before the go-ahead is sent, so the first packet is written rather
                      // than drained as unrequested.
                      _bWaitingForFileReceivePacket=true;
				              VNC_RFBFT FileResponseRFBFT=new VNC_RFBFT();
                      // A type-4 message echoing the header result acts as the go-ahead; packets
                      // are expected after it.
                      FileResponseRFBFT.contentType=4;
				              FileResponseRFBFT.size       =Tools.htonl(_WaitingForFileReceiveHeaderResult);
                      pCacheBuffer.Push8((byte)7);
                      FileResponseRFBFT.To(pCacheBuffer);
                      pCacheBuffer.Send();
                      // This wait takes the job, so a user abort ends it. Success also needs no
                      // stored write error and no connection error.
                      if (WaitForResponse(pJob)&&!pJob.IsAbording()
                        &&_IncomingFileErrorString.length()==0
                        &&PeekLastError().length()==0)
                      {
				                pActivity.FromJobThread_NotifyProgressTransfer(szTempFileRemote,_ReceivedFileBytes,_FileReceiveFileSize,_FileReceiveTimeStart,true);
                        bError=false;
                      }
                    }
                  }
                  // Any failure after the header, an abort by the job included, is wound down with
                  // an abort exchange.
                  if (bError)
                  {
                    // The flags are switched under _ProtocolSection, so a packet being handled
                    // finishes first and later ones are drained. The fresh semaphore drops any
                    // permit left by the failed wait.
                    Lock();
                    _bWaitingForFileReceivePacket=false;
                    _bWaitingForFileReceiveHeader=false;
                    _bWaitingForFileReceiveAbort =true;
                    _WaitForResponseSem=new Semaphore(0);
                    Unlock();

                    synchronized (pCacheBuffer)
                    {
                      VNC_RFBFT FileRequestRFBFT=new VNC_RFBFT();
                      FileRequestRFBFT.contentType=7;
                      FileRequestRFBFT.contentParam=3;
                      FileRequestRFBFT.size=0;
                      FileRequestRFBFT.length=0;
				              pCacheBuffer.Push8((byte)7);
                      FileRequestRFBFT.To(pCacheBuffer);
                      pCacheBuffer.Send();
                    }
				            if (_IncomingFileErrorString.length()!=0)
                    {
					            pActivity.FromJobThread_NotifyError(szTempFileLocal,_IncomingFileErrorString);
                    }
                    // Waits with no job for the abort to be confirmed by a type-7 or type-14
                    // message, or for the connection to drop.
                    WaitForResponse(null);
				            Lock();
                    try
                    {
                      if (_IncomingFileOutputStream!=null)
                      {
                        _IncomingFileOutputStream.close();
                        _IncomingFileOutputStream=null;
                      }
                    }
                    catch (Exception ex)
                    {
                      Log.v("bPerformAbort",ex.toString());
                    }
                    //delete the partially received local file
                    try
                    {
                      localFile.delete();
                    }
                    catch (Exception ex){};
                    Unlock();
                  }
                }
              }
              else
              {
                // With a null job, the header wait fails only on disconnection or an interrupt.
                SetLastError(_ActivityResources.getString(R.string.connectionlost));
                localFile.delete();
              }
            }
            catch (Exception ex)
            {
              Log.v("TransfertFileVNC0",ex.toString());
            }
          }
        }
        else
        {
          SetLastError(_ActivityResources.getString(R.string.connectionlost));
        }
      }
      catch (Exception ex)
      {
        Log.v("TransfertFileVNC1",ex.toString());
      }
 			// Final reset on every path that got past the early return, so the dispatcher stops
 			// treating file headers, aborts or type-14 messages as awaited. The stream, still open
 			// after a successful download, is closed here.
 			_bWaitingForFileReceiveHeader=false;
      _WaitingForFileReceiveHeaderData=null;
      _bWaitingForFileReceiveAbort=false;
      if (_IncomingFileOutputStream!=null)
      {
        try
        {
          _IncomingFileOutputStream.close();
        }
        catch (Exception ex)
        {
          Log.v("IncomingFileOutputStream.close",ex.toString());
        }
        _IncomingFileOutputStream=null;
      }
    }

    return false;
  }

  //from the interface
  public boolean StartOutputFile(String szDestinationPath,long lLengthTotal)
  {
    // Opens an upload by announcing the destination path and the 64-bit length, then waiting for
    // the type-9 acknowledgement. Only an answer other than -1 sets _bTransferingFile, which
    // WriteOutputFile and CloseOutputFile require.
    if (_Desktop.GetDetectedServer().SupportsFileTransfer())
    {
      try
      {
        if (_Desktop.IsConnected())
        {
          CacheBuffer pCacheBuffer=_Desktop.GetCacheBuffer();
          if (pCacheBuffer!=null)
          {
            try
            {
              int bError=1;
              _WaitForResponseSem=new Semaphore(0);
              synchronized (pCacheBuffer)
              {
                _bWaitingForTransferStartACK=true;
                _WaitingForTransferStartACKResult=-1;
                // Cleared first so that a failed start leaves writes refused.
                _bTransferingFile=false;
                // The length is split in two: the low half goes in the size field and the high
                // half is pushed after the path. Example: 5000000000 gives a low half of 705032704
                // and a high half of 1.
                int dwLInBytes=(int)lLengthTotal;
                int dwHInBytes=(int)(lLengthTotal>>32);
                char chRemoteFile [] = szDestinationPath.toCharArray();
                VNC_RFBFT StartFileOutputRequest=new VNC_RFBFT();
                StartFileOutputRequest.contentType=8;
                StartFileOutputRequest.contentParam=0;
                StartFileOutputRequest.size=Tools.htonl(dwLInBytes);
                StartFileOutputRequest.length=Tools.htonl(chRemoteFile.length);
                pCacheBuffer.Push8((byte)7);
                StartFileOutputRequest.To(pCacheBuffer);
                pCacheBuffer.Push(chRemoteFile);
                pCacheBuffer.Push32(Tools.htonl(dwHInBytes));
                if (!pCacheBuffer.Send())
                {
                  bError=1;
                  SetLastError(_ActivityResources.getString(R.string.connectionlost));
                }
                else
                {
                  bError = 0;
                }
              }
              if (bError == 0)
              {
                if (WaitForResponse(null))
                {
                  int receivedResult=_WaitingForTransferStartACKResult;
                  if (receivedResult ==-1)
                  {
                    bError = 1;
                  }
                }
                else
                {
                  bError = 1;
                }

              }
              if (bError == 0)
              {
                _bTransferingFile=true;
              }
              _bWaitingForTransferStartACK=false;
              return bError == 0;
            }
            catch (Exception ex)
            {
              Log.v("StartOutputFile0",ex.toString());
            }
          }
        }
        else
        {
          SetLastError(_ActivityResources.getString(R.string.connectionlost));
        }
      }
      catch (Exception ex)
      {
        Log.v("StartOutputFile1",ex.toString());
      }
    }
    _bWaitingForTransferStartACK=false;
    return false;
  }

  //from the interface
  public boolean CloseOutputFile(boolean bAborted)
  {
    // Ends an upload begun by StartOutputFile. It sends an abort message (type 7, param 3) when
    // bAborted is set, and an end-of-file message (type 6) otherwise. No answer is awaited, and it
    // returns true once Send has been called, whatever Send reports.
    if (_bTransferingFile)
    {
      if (_Desktop.GetDetectedServer().SupportsFileTransfer())
      {
        // Cleared before sending, so no further chunk goes out after the close, even if sending
        // fails.
        _bTransferingFile=false;
        try
        {
          if (_Desktop.IsConnected())
          {
            CacheBuffer pCacheBuffer=_Desktop.GetCacheBuffer();
            if (pCacheBuffer!=null)
            {
              try
              {
			          synchronized (pCacheBuffer)
			          {
					        VNC_RFBFT FileResponseRFBFT=new VNC_RFBFT();
					        if (bAborted)
					        {
                    FileResponseRFBFT.contentType=7;
                    FileResponseRFBFT.contentParam=3;
						        pCacheBuffer.Push8((byte)7);
						        FileResponseRFBFT.To(pCacheBuffer);
					        }
					        else
					        {
                    FileResponseRFBFT.contentType=6;
						        pCacheBuffer.Push8((byte)7);
						        FileResponseRFBFT.To(pCacheBuffer);
					        }
                  pCacheBuffer.Send();
                }
                return true;
              }
              catch (Exception ex)
              {
                Log.v("CloseOutputFile0",ex.toString());
              }
            }
          }
          else
          {
            SetLastError(_ActivityResources.getString(R.string.connectionlost));
          }
        }
        catch (Exception ex)
        {
          Log.v("CloseOutputFile1",ex.toString());
        }
      }
    }
    _bTransferingFile=false;
    return false;
  }

  //from the interface
  public boolean WriteOutputFile(byte []pData,int dwSize,boolean bEndOfFile)
  {
    // Sends one upload chunk as a type-5 packet, only between a successful StartOutputFile and
    // CloseOutputFile. It returns true only when Send succeeds.
    if (_bTransferingFile)
    {
      if (_Desktop.GetDetectedServer().SupportsFileTransfer())
      {
        try
        {
          if (_Desktop.IsConnected())
          {
            CacheBuffer pCacheBuffer=_Desktop.GetCacheBuffer();
            if (pCacheBuffer!=null)
            {
              try
              {
                synchronized (pCacheBuffer)
                {
                  boolean bCompressed=false;
                  byte [] pCompressedData=null;
                  byte [] pPushedBuffer=pData;
                  int compressedSize=dwSize;

				          if (_bUseCompression)
                  {
                    // A new Deflater for each chunk, matching the per-packet Inflater in
                    // OnReceivedRFBFT. Output goes into _DecompressorBuffer, which at twice the
                    // packet size has room for a chunk of at most GetTransfertPacketMaxBytes even
                    // if deflate enlarges it.
                    Deflater compressor = new Deflater();
                    compressor.setInput(pData,0,dwSize);
                    compressor.finish();
                    int outputLength=-1;
                    try
                    {
                      // A deflate failure leaves outputLength at -1, and the raw chunk is sent
                      // instead.
                      outputLength = compressor.deflate(_DecompressorBuffer);
                    }
                    catch (Exception ex)
                    {
                    }
                    //only send compressed data when it is actually smaller
                    if (outputLength >0&&outputLength <dwSize)
                    {
                      bCompressed=true;
                      compressedSize=outputLength;
                      pCompressedData=_DecompressorBuffer;
                      pPushedBuffer=pCompressedData;
                    }
                    try
                    {
                      compressor.end();
                    }
                    catch (Exception ex)
                    {

                    };
                  }

                  VNC_RFBFT pRFBFTData=new VNC_RFBFT();
                  pRFBFTData.contentType= 5;
                  // A size of 1 tells the receiver the payload is deflated, and length is the byte
                  // count actually pushed. Example: 8192 bytes deflated to 3000 go out with size 1
                  // and length 3000, but if deflate gave 8200, the raw 8192 go out with size 0.
                  if (bCompressed)
                  {
                    pRFBFTData.size    = Tools.htonl(1);
                  }
                  else
                  {
                    pRFBFTData.size    = Tools.htonl(0);
                  }
                  pRFBFTData.length    = Tools.htonl(compressedSize);
                  pCacheBuffer.Push8((byte)7);
                  pRFBFTData.To(pCacheBuffer);
                  pCacheBuffer.Push(pPushedBuffer,compressedSize);
                  if (!pCacheBuffer.Send())
                  {
                    SetLastError(_ActivityResources.getString(R.string.connectionlost));
                  }
                  else
                  {
                    return true;
                  }
                }
              }
              catch (Exception ex)
              {
                Log.v("WriteOutputFile0",ex.toString());
              }
            }
          }
          else
          {
            SetLastError(_ActivityResources.getString(R.string.connectionlost));
          }
        }
        catch (Exception ex)
        {
          Log.v("WriteOutputFile1",ex.toString());
        }
      }
    }
    return false;
  }



  /**
   * Polls the semaphore in 100 ms steps instead of blocking, so each step can check the job's
   * abort flag and the connection. It returns true when a permit was taken. An abort, a lost
   * connection (which also sets the last error) or an interrupt ends the wait with false.
   */
  boolean WaitForResponse(FilesJob pJob)
  {
    boolean bLoop=true;
    boolean bAcquired=false;
    while (bLoop)
    {
      try
      {
        // The field is read on every step, so the wait uses whichever semaphore the caller
        // installed last.
        bAcquired = _WaitForResponseSem.tryAcquire(100, TimeUnit.MILLISECONDS);
      }
      catch (Exception ex)
      {
        Log.v("WaitForResponse",ex.toString());
        bLoop=false;
      }
      if (bAcquired)
      {
        bLoop=false;
      }
      if (pJob!=null&&pJob.IsAbording())
      {
        bLoop=false;
      }
      if (!_Desktop.IsConnected())
      {
        Log.v("WaitForResponse","Disconnected");
        SetLastError(_ActivityResources.getString(R.string.connectionlost));
        bLoop=false;
      }
    }
    return bAcquired;
  }

  //..........................................................................................
  public @Override String ComputeSubPath(ArrayList<String> Path)//replace from the base
  {
    // Joins the parts with a backslash and no trailing separator. Example: docs and img give
    // docs\img, and an empty list gives an empty string.
    int n=Path.size();
    String result="";
    for (int i=0;i<Path.size();i++)
    {
      String item=Path.get(i);
      if (i<(n-1))
      {
        result+=item+"\\";
      }
      else
      {
        result+=item;
      }
    }
    return result;
  }
}
