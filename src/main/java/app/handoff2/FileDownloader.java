/*
 * Receives files sent by a peer in one of two ways, chosen by FileTransportManager.isSyratec. On
 * the socket path, handleDownloadRequest checks the inputs and calls startDownload, which runs a
 * DownloadRunnable on a new thread. That thread connects, optionally exchanges a challenge, trades
 * protocol versions and reads the file count and total length. It then reads a name record and a
 * content record for each file into a directory chosen by getDestFileName, reporting each result
 * to the shared FileTransportManager. On the session path, startDownload sets up a
 * SyratecOneHopDownFile with a handler thread and a receive timeout, and cancelDownload tears down
 * whichever path is active.
 */
package app.handoff2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.callback.Payload;
import app.device.HandoffUtils;
import app.handoff15.FileUtils;
import channel.Channel;
import com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import util.HandoffSecurity;
import util.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Singleton that receives files either over a plain TCP socket on its own thread or over a
 * SyratecOneHopDownFile session, depending on FileTransportManager.isSyratec.
 */
public final class FileDownloader
{
  /**
   * The active session-based download, set by startDownload and cleared by cancelDownload; stays
   * null on the socket path.
   */
  public SyratecOneHopDownFile sessionChannel;

  /**
   * Socket shared between the download thread and cancelDownload; closing it from another thread
   * makes the blocked reads in the download thread fail.
   */
  public Socket mDownloadSocket = null;

  /**
   * True while a connect failure has scheduled a retry, so the failing attempt's cleanup leaves
   * the retry counter and the shared socket alone.
   */
  public boolean mReconnecting = false;

  public final FileTransportManager ftManager = FileTransportManager.getInstance();

  /**
   * Bytes written across all files of one request; reset in handleDownloadRequest and used as the
   * "done" value in progress reports.
   */
  public long mDownloadedBytes;

  public static volatile FileDownloader instance;

  /**
   * Lazily creates the single shared instance; the method itself is synchronized, so only one
   * caller can create it.
   */
  public static synchronized FileDownloader getInstance()
  {
    if (instance == null)
    {
      synchronized(FileDownloader.class)
      {
        if (instance == null)
        {
          instance = new FileDownloader();
        }
      }
    }
    return instance;
  }

  /**
   * Dispatches on the transport flag: the socket path reads payload.value as the server IP and
   * payload.code as the port, while the session path casts payload.channel to a Channel.
   */
  public final void startDownload(Payload payload, FileInput[] inputs, FileInput inputToNotify, FileTransferInfo transportingData)
  {
    // The socket transfer blocks on network reads, so it runs on its own named thread with a
    // logging handler for exceptions that escape run.
    if (!FileTransportManager.getInstance().isSyratec)
    {
      DownloadRunnable runnable = new DownloadRunnable(payload, inputs, inputToNotify, transportingData);
      Thread t = new Thread(runnable, "downloadThread");
      t.setUncaughtExceptionHandler(new ExceptionLoggingHandler());
      t.start();
    }
    else
    {
      // sessionChannel is assigned before the checks below, so cancelDownload can still release a
      // session whose setup stopped at a null field.
      FileTransportManager manager = this.ftManager;
      SyratecOneHopDownFile downFile = new SyratecOneHopDownFile((Channel)payload.channel, manager, inputs, inputToNotify, transportingData);
      this.sessionChannel = downFile;
      // Each null check only logs and returns, so no start is reported and no timeout is scheduled
      // when a piece is missing.
      if (downFile.session == null)
      {
        LogUtils.logInfo("Handoff-SyratecOneHopDownFile", "mSessionChannel is null");
      }
      else if (manager == null)
      {
        LogUtils.logInfo("Handoff-SyratecOneHopDownFile", "mFTManager is null");
      }
      else if (downFile.files == null)
      {
        LogUtils.logInfo("Handoff-SyratecOneHopDownFile", "mInputs is null");
      }
      else if (inputToNotify == null)
      {
        LogUtils.logInfo("Handoff-SyratecOneHopDownFile", "mInputToNotify is null");
      }
      else if (transportingData == null)
      {
        LogUtils.logInfo("Handoff-SyratecOneHopDownFile", "mTransportingData is null");
      }
      else
      {
        // The timeout handler runs on this dedicated looper thread, which release is expected to
        // stop, as cancelDownload calls it.
        downFile.handlerThread = new HandlerThread("FileDataThread");
        downFile.handlerThread.start();
        downFile.messageHandler = downFile.new ReceiveTimeoutHandler(downFile.handlerThread.getLooper());
        // Registering the listener as a sink starts delivery of incoming data, so the handler must
        // already exist when the first timeout is armed.
        downFile.session.addSink(downFile.receiveListener);
        Handler handler = downFile.messageHandler;
        if (handler != null)
        {
          // Restart the 10 s receive timeout
          handler.removeMessages(1);
          downFile.messageHandler.sendEmptyMessageDelayed(1, 10000L);
        }
        // The session path notifies start with the session's task, while the socket path notifies
        // with inputToNotify inside run.
        manager.notifyStart(downFile.task);
      }
    }
  }

  /**
   * Validates a download request and builds the FileTransferInfo that is shared with every later
   * report for it.
   */
  public final void handleDownloadRequest(FileInput[] inputs, Payload payload)
  {
    LogUtils.logInfo("Handoff-FileDownload", "handleDownloadRequest enter. ");
    FileTransferInfo transportingData = new FileTransferInfo();
    // The FileTransferInfo is still empty here, so the failure report carries an empty path array
    // and zero length and offset.
    if (inputs.length < 1)
    {
      Log.e("Handoff-FileDownload", "handleUploadRequest. inputs is error");
      String[] reportedPaths = transportingData.filePaths;
      this.ftManager.reportFileTransportResult(5, -2, null, null, 0, (reportedPaths == null) ? new String[0] : Arrays.copyOf(reportedPaths, reportedPaths.length), transportingData.totalLength, transportingData.offset);
      return;
    }
    // The byte counter is reset per request, so progress from one request never carries into the
    // next.
    this.mDownloadedBytes = 0L;
    if (inputs[0] == null)
    {
      Log.e("Handoff-FileDownload", "handleUploadRequest. inputs[0] is error");
      String[] reportedPaths = transportingData.filePaths;
      this.ftManager.reportFileTransportResult(5, -2, null, null, 0, (reportedPaths == null) ? new String[0] : Arrays.copyOf(reportedPaths, reportedPaths.length), transportingData.totalLength, transportingData.offset);
      return;
    }
    FileInput inputToNotify = inputs[0];
    // Null entries beyond the first leave null slots in the path list; receiveFiles rejects them
    // later when their turn comes.
    String[] filePaths = getFilesFromInputs(inputs);
    int type = payload.code;
    // With no channel the payload must carry a socket address: a null IP or a port of 0 is
    // reported as a failure before any thread starts.
    if (payload.channel == null)
    {
      LogUtils.logInfo("Handoff-FileDownload", "handleUploadRequest in socket");
      String serverIp = (String)payload.value;
      if ((serverIp == null) || (type == 0))
      {
        Log.e("Handoff-FileDownload", "handleUploadRequest. serverIp or serverPort is null");
        this.ftManager.reportTransportResult(5, -3, inputToNotify, transportingData);
        return;
      }
    }
    // A copy is stored so later changes to the local array do not alter the reported paths.
    transportingData.filePaths = Arrays.copyOf(filePaths, filePaths.length);
    startDownload(payload, inputs, inputToNotify, transportingData);
  }

  /**
   * Stops whichever transfer is active: the session is finished with code -4 and released, then
   * the socket is closed.
   */
  public final void cancelDownload()
  {
    if (this.sessionChannel != null)
    {
      LogUtils.logInfo("Handoff-FileDownload", "closeSessionChannel.");
      SyratecOneHopDownFile downFile = this.sessionChannel;
      downFile.finishWithCode(-4, downFile.task, downFile.request);
      downFile.release();
      this.sessionChannel = null;
    }
    // When the socket path is idle or already cleaned up, there is nothing more to close and the
    // method only warns.
    Socket socket = this.mDownloadSocket;
    if (socket == null)
    {
      Log.w("Handoff-FileDownload", "mDownloadSocket is null, not need to cancel");
      return;
    }
    try
    {
      // Closing the socket makes the download thread's blocking read throw; that IOException is
      // typically not a connect failure, so handleException reports -1 without retrying.
      socket.close();
    }
    catch (IOException e)
    {
      String logException = TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("cancelRunningDownloadRequest. mDownloadSocket close error."));
      Log.e("Handoff-FileDownload", logException);
    }
  }

  /**
   * Converts bytes to MiB and milliseconds to seconds for the log line, e.g. 5242880 bytes over
   * 2500 ms logs 5.0 and 2.5.
   */
  public static void logDownloadEnd(FileDownloader fileDownloader, long totalFileSize, long duration)
  {
    double fileSizeInMB = (double)totalFileSize / 1048576L;
    double trasnferTimeInSecond = duration / 1000.0D;
    LogUtils.logInfo("Handoff-FileDownload", "Download end. totalFileSize: " + fileSizeInMB + " second: " + trasnferTimeInSecond + " duration: " + duration);
  }

  /**
   * Retry counter shared by every DownloadRunnable; reset to 0 by closeStreams whenever an attempt
   * ends without a pending retry.
   */
  public static int reconnectCount = 0;

  /**
   * One socket download attempt; a retry builds a fresh instance from the same inputs and transfer
   * info through startDownload.
   */
  public final class DownloadRunnable
    implements Runnable
  {
    public String serverIp;

    public int serverPort;

    public FileInput[] inputs;

    public FileInput inputToNotify;

    public FileTransferInfo transportingData;

    /**
     * Set by writeImageFile only when the full announced length was copied; cleared before each
     * image read so a stale true cannot pass.
     */
    private boolean imageReceived;

    /**
     * For the socket path the payload's value is the server IP string and its code the port, as in
     * handleDownloadRequest.
     */
    public DownloadRunnable(Payload payload, FileInput[] inputs, FileInput inputToNotify, FileTransferInfo transportingData)
    {
      this.inputs = inputs;
      this.inputToNotify = inputToNotify;
      this.transportingData = transportingData;
      String serverIp = (String)payload.value;
      int serverPort = payload.code;
      LogUtils.logInfo("Handoff-FileDownload", "DownloadRunnable on socket.");
      this.serverIp = serverIp;
      this.serverPort = serverPort;
    }

    /**
     * Runs the whole exchange in a fixed order: connect, check streams, optional challenge, write
     * version, read version, read file count, read total length, then receive the files. Each step
     * reports its own failure and the run stops there.
     */
    @Override
    public final void run()
    {
      LogUtils.logInfo("Handoff-FileDownload", "download enter. ");
      // Start is reported before connecting, so a failed connect is still followed by a failure
      // report from handleException unless a retry is pending.
      FileDownloader.this.ftManager.notifyStart(this.inputToNotify);

      InputStream inputStream = null;
      OutputStream outputStream = null;
      DataInputStream dataIn = null;
      DataOutputStream dataOut = null;
      // Stays false when connectSocket throws, which is how the finally block tells a failed
      // connect from a later failure.
      boolean connected = false;
      try
      {
        long downloadStartTime = System.currentTimeMillis();
        LogUtils.logInfo("Handoff-FileDownload", "receiveDataBySocket on downloadStartTimeStmp: " + downloadStartTime);
        // The socket is stored in the shared field before connecting, so cancelDownload can close
        // it even while connect is still blocking.
        connectSocket();
        connected = true;
        inputStream = FileDownloader.this.mDownloadSocket.getInputStream();
        outputStream = FileDownloader.this.mDownloadSocket.getOutputStream();
        if (checkStreams(inputStream, outputStream)) {
          return;
        }
        dataIn = new DataInputStream(inputStream);
        dataOut = new DataOutputStream(outputStream);
        // Unlike the other helpers, validateKeyExchange returns true on success, hence the
        // negation; the challenge is only sent when HandoffUtils reports support for response
        // version 2.
        if (((HandoffUtils.supportsResponseVersion(2)) && (!validateKeyExchange(dataIn, dataOut))) || (writeProtocolVersion(dataOut)) || (readProtocolVersion(dataIn)))
        {
          return;
        }
        // The file count is stored in transportType, which is what receiveFiles loops over and
        // what progress reports pass as the transport type.
        this.transportingData.transportType = readFileNum(dataIn);
        if (checkFileNum(this.transportingData.transportType)) {
          return;
        }
        // A wrong tag or a read error yields 0 here, which checkTotalLength only rejects for type
        // 8 inputs.
        this.transportingData.totalLength = readTotalLength(dataIn);
        if (checkTotalLength(this.transportingData.totalLength)) {
          return;
        }
        // Timing restarts here so the end-of-download log measures only file transfer, while
        // per-file offsets still count from downloadStartTime.
        long startTime = System.currentTimeMillis();
        if (receiveFiles(dataIn, downloadStartTime)) {
          return;
        }
        long duration = System.currentTimeMillis() - startTime;
        FileDownloader.logDownloadEnd(FileDownloader.this, this.transportingData.totalLength, duration);

        FileDownloader.this.mReconnecting = false;
      }
      catch (IOException e)
      {
        handleException(e);
      }
      finally
      {
        // A connected attempt owns the socket, so it always closes it.
        if (connected) {
          FileDownloader.this.mReconnecting = false;
        }
        closeStreams(inputStream, dataIn, outputStream, dataOut);
      }
    }

    /**
     * Returns true on failure after reporting -8, matching the convention of the other step
     * helpers.
     */
    public final boolean checkStreams(InputStream inputStream, OutputStream outputStream)
    {
      if ((inputStream == null) || (outputStream == null))
      {
        Log.e("Handoff-FileDownload", "inputStream or outputStream is null");
        FileDownloader.this.ftManager.reportTransportResult(5, -8, this.inputToNotify, this.transportingData);
        return true;
      }
      return false;
    }

    /**
     * A fresh socket per attempt; reads time out after 10 s, connect gives up after 2 s, and
     * SO_LINGER is disabled so close returns at once.
     */
    public final void connectSocket()
      throws IOException
    {
      FileDownloader.this.mDownloadSocket = new Socket();
      InetSocketAddress sockaddr = new InetSocketAddress(this.serverIp, this.serverPort);
      FileDownloader.this.mDownloadSocket.setTcpNoDelay(true);
      FileDownloader.this.mDownloadSocket.setSoTimeout(10000);
      FileDownloader.this.mDownloadSocket.setSoLinger(false, 0);
      FileDownloader.this.mDownloadSocket.connect(sockaddr, 2000);
      LogUtils.logInfo("Handoff-FileDownload", "downloadFile.  socket connected");
    }

    /**
     * Only closes when no retry is pending; during a retry the socket field may belong to the next
     * attempt, so this attempt must not touch it.
     */
    public final void closeStreams(InputStream inputStream, DataInputStream dataIn, OutputStream outputStream, DataOutputStream dataOut)
    {
      LogUtils.logInfo("Handoff-FileDownload", "finally");
      // Resetting the counter here means every finished attempt, good or failed, allows two fresh
      // retries for the next request.
      if (!FileDownloader.this.mReconnecting)
      {
        FileDownloader.reconnectCount = 0;
        try
        {
          if (dataIn != null) {
            dataIn.close();
          }
          if (inputStream != null) {
            inputStream.close();
          }
          if (dataOut != null) {
            dataOut.close();
          }
          if (outputStream != null) {
            outputStream.close();
          }
          closeSocket();
        }
        catch (IOException e)
        {
          TextHelper.logIoExceptionTag(e, TextHelper.startBuilder("download. exception occurred: "), "Handoff-FileDownload");
        }
      }
    }

    /**
     * Nulls the field after closing so cancelDownload sees an idle downloader and logs instead of
     * closing twice.
     */
    public final void closeSocket()
    {
      try
      {
        if (FileDownloader.this.mDownloadSocket != null)
        {
          FileDownloader.this.mDownloadSocket.close();
          FileDownloader.this.mDownloadSocket = null;
        }
      }
      catch (IOException e)
      {
        String logException = TextHelper.startBuilder("download. socket close failed ! e :").append(e.toString()).toString();
        Log.e("Handoff-FileDownload", logException);
      }
    }

    /**
     * Sends version 1 as a big-endian short and flushes so the peer sees it before this side
     * blocks reading the peer's version.
     */
    public final boolean writeProtocolVersion(DataOutputStream dataOut)
    {
      boolean writeResult = false;
      try
      {
        dataOut.writeShort(1);
        dataOut.flush();
        writeResult = true;
      }
      catch (IOException e)
      {
        String logException = TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("uploadProtocolVersion exception occurred:"));
        Log.e("Handoff-FileDownload", logException);
      }
      if (!writeResult)
      {
        Log.e("Handoff-FileDownload", "uploadProtocolVersion fail ");
        FileDownloader.this.ftManager.reportTransportResult(5, -8, this.inputToNotify, this.transportingData);
        return true;
      }
      return false;
    }

    /**
     * Sends the encrypted challenge from HandoffSecurity, reads the peer's reply as a UTF string
     * and verifies it; a failed check or read error reports -8 and returns false.
     */
    public final boolean validateKeyExchange(DataInputStream dataIn, DataOutputStream dataOut)
    {
      try
      {
        dataOut.writeUTF(HandoffSecurity.encryptChallenge());
        dataOut.flush();
        boolean encryptResult = HandoffSecurity.verifyChallenge(dataIn.readUTF());
        LogUtils.logInfo("Handoff-FileDownload", "encrypt result is " + encryptResult);
        if (!encryptResult)
        {
          FileDownloader.this.ftManager.reportTransportResult(5, -8, this.inputToNotify, this.transportingData);
          return false;
        }
        return true;
      }
      catch (IOException e)
      {
        String logException = TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("validChangeResponse exception occurred: "));
        Log.e("Handoff-FileDownload", logException);
        FileDownloader.this.ftManager.reportTransportResult(5, -8, this.inputToNotify, this.transportingData);
      }
      return false;
    }

    /**
     * The version read is skipped when the session flag is set; in that case the method reports
     * success without reading.
     */
    public final boolean readProtocolVersion(DataInputStream dataIn)
    {
      if (!FileTransportManager.getInstance().isSyratec)
      {
        // -1 doubles as "not read", so both a read error and a peer that sends -1 count as
        // failure; any other value is accepted.
        short protocolVersion = -1;
        try
        {
          protocolVersion = dataIn.readShort();
        }
        catch (IOException e)
        {
          String logException = TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("readProtocolVersion. exception occurred:"));
          Log.e("Handoff-FileDownload", logException);
        }
        if (protocolVersion == -1)
        {
          Log.e("Handoff-FileDownload", "readProtocolVersion failure");
          FileDownloader.this.ftManager.reportTransportResult(5, -8, this.inputToNotify, this.transportingData);
          return true;
        }
      }
      return false;
    }

    /**
     * Expects tag byte 1 followed by an int count; a wrong tag closes the stream and returns 0,
     * and a read error also leaves 0, so checkFileNum rejects both.
     */
    public final int readFileNum(DataInputStream dataIn)
    {
      int fileNum = 0;
      try
      {
        byte type = dataIn.readByte();
        if (type == 1) {
          fileNum = dataIn.readInt();
          LogUtils.checkModuleLoggable("Handoff-FileDownload");
        } else {
          Log.e("Handoff-FileDownload", "readFileNumFromInputStream error. type: " + type);
          dataIn.close();
          return 0;
        }
      }
      catch (IOException e)
      {
        String logException = TextHelper.startBuilder("readFileNumFromInputStream IOException e:").append(e.toString()).toString();
        Log.e("Handoff-FileDownload", logException);
      }
      return fileNum;
    }

    /**
     * A count of zero or below ends the run with -8, since there would be no file records to read.
     */
    public final boolean checkFileNum(int fileNum)
    {
      if (fileNum <= 0)
      {
        String logException = TextHelper.concatStringInt("read fileNum error fileNum:", fileNum);
        Log.e("Handoff-FileDownload", logException);
        FileDownloader.this.ftManager.reportTransportResult(5, -8, this.inputToNotify, this.transportingData);
        return true;
      }
      return false;
    }

    /**
     * Expects tag byte 2 followed by a long; as with the file count, a wrong tag or read error
     * gives 0.
     */
    public final long readTotalLength(DataInputStream dataIn)
    {
      long totalLength = 0L;
      try
      {
        byte type = dataIn.readByte();
        if (type == 2) {
          totalLength = dataIn.readLong();
          LogUtils.checkModuleLoggable("Handoff-FileDownload");
        } else {
          Log.e("Handoff-FileDownload", "readFileNumFromInputStream error. type: " + type);
          dataIn.close();
          return 0L;
        }
      }
      catch (IOException e)
      {
        String logException = TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("readTotalLengthFromInputStream IOException: "));
        Log.e("Handoff-FileDownload", logException);
      }
      return totalLength;
    }

    /**
     * Negative lengths are always rejected; a zero length is rejected only for type 8 inputs,
     * while other types continue with it.
     */
    public final boolean checkTotalLength(long totalLength)
    {
      if (totalLength < 0L)
      {
        String logException = "read total length error totalLength:" + totalLength;
        Log.e("Handoff-FileDownload", logException);
        FileDownloader.this.ftManager.reportTransportResult(5, -8, this.inputToNotify, this.transportingData);
        return true;
      }
      // For other types a zero total is allowed, and writeToFile then reports 100% per file
      // without copying content.
      if ((totalLength == 0L) && (this.inputToNotify.type == 8))
      {
        String logException = "read picture total length error totalLength:" + totalLength;
        Log.e("Handoff-FileDownload", logException);
        FileDownloader.this.ftManager.reportTransportResult(5, -8, this.inputToNotify, this.transportingData);
        return true;
      }
      return false;
    }

    /**
     * Reads one name record and one content record per file, in order. Returns true when the run
     * must stop, either after a reported failure or after the single type 12 image; false after
     * all files succeed.
     */
    public final boolean receiveFiles(DataInputStream dataIn, long downloadStartTime)
      throws IOException
    {
      LogUtils.checkModuleLoggable("Handoff-FileDownload");

      // The loop index is stored in transportingData.businessType, so each report says which file
      // it concerns, and the same index selects the matching input.
      for (int businessType = 0; businessType < this.transportingData.transportType; businessType++)
      {
        this.transportingData.businessType = businessType;
        // The name is read before the inputs check, so the stream position stays aligned with the
        // peer's record order.
        String fileName = readFileNameFromInputStream(dataIn);

        // More announced files than inputs, e.g. 3 files for 2 inputs, fails at index 2 with -8.
        if ((businessType >= this.inputs.length) || (this.inputs[businessType] == null))
        {
          Log.e("Handoff-FileDownload", "inputs is error !");
          FileDownloader.this.ftManager.reportTransportResult(5, -8, this.inputToNotify, this.transportingData);
          return true;
        }

        // The expected name is the last segment of the input's path, compared below with the name
        // sent by the peer.
        String fileNameFromPath = FileDownloader.this.getFileNameFromPath(this.inputs[this.transportingData.businessType].path);
        String filePath = this.inputs[this.transportingData.businessType].path;

        // A mismatch is accepted when the peer's name equals blockBigFileName applied to the
        // expected name, the same transform applied to the peer's name on read.
        boolean fileNameFailed = false;
        if (filePath == null)
        {
          Log.e("Handoff-FileDownload", "filePath is null !");
          fileNameFailed = true;
        }
        else if ((fileName == null) || (fileNameFromPath == null))
        {
          Log.e("Handoff-FileDownload", "fileName is null !");
          fileNameFailed = true;
        }
        else if (fileNameFromPath.contains(filePath.trim()))
        {
          String logException = SinkLogHelper.concatStrings("fileName get failed ! fileName:", fileName);
          Log.e("Handoff-FileDownload", logException);
          fileNameFailed = true;
        }
        else if (("Invalid_String".equals(fileName)) || ("Invalid_String".equals(fileNameFromPath)))
        {
          Log.e("Handoff-FileDownload", "fileName is INVALID_STRING !");
          fileNameFailed = true;
        }
        else if (!fileName.equals(fileNameFromPath))
        {
          String blockFileName = FileNameUtils.blockBigFileName(fileNameFromPath);
          if (!fileName.equals(blockFileName))
          {
            String logException = SinkLogHelper.concatStrings("fileName is not match,fileName:", fileName);
            Log.e("Handoff-FileDownload", logException);
            fileNameFailed = true;
          }
        }
        if (fileNameFailed)
        {
          FileDownloader.this.ftManager.reportTransportResult(5, -8, this.inputToNotify, this.transportingData);
          return true;
        }
        String destFilePath = "";
        // The input's type picks the target directory; an empty result means an unknown type, an
        // over-long name or a path outside the base directory.
        destFilePath = FileDownloader.this.getDestFileName(fileName, this.inputs[this.transportingData.businessType].type);
        if (destFilePath.isEmpty())
        {
          Log.e("Handoff-FileDownload", "destFileName is null !");
          FileDownloader.this.ftManager.reportTransportResult(5, -8, this.inputToNotify, this.transportingData);
          return true;
        }
        // A destination ending in the separator would name a directory, so it is rejected before
        // any file is created.
        if (destFilePath.endsWith(File.separator))
        {
          String logException = TextHelper.concatThreeStrings("downloadFile. create file", destFilePath, "failed, file can't be a dir!");
          Log.e("Handoff-FileDownload", logException);
          FileDownloader.this.ftManager.reportTransportResult(5, -4, this.inputToNotify, this.transportingData);
          return true;
        }
        File file = new File(destFilePath);
        // Type 12 images replace any existing file instead of getting a numbered name, and the
        // result is reported with the full file path and the input's callback.
        if (this.inputToNotify.type == 12)
        {
          LogUtils.logInfo("Handoff-FileDownload", "download intelligent life image");

          boolean mkdirResult = true;
          File parentFile = file.getParentFile();
          // If the directory cannot be created or the old file cannot be deleted, mkdirResult is
          // false and the method returns without reading content.
          if (!parentFile.exists()) {
            mkdirResult = parentFile.mkdirs();
          } else if (file.exists()) {
            mkdirResult = file.delete();
          } else {
            LogUtils.logInfo("Handoff-FileDownload", "save image");
          }
          String log = "mkdirResult : " + mkdirResult;
          Log.e("Handoff-FileDownload", log);
          if (mkdirResult)
          {
            // Content errors are only logged inside; an incomplete image is reported as a failure.
            this.imageReceived = false;
            readFileContentByteFromInputStream(dataIn, file);
            if (!this.imageReceived)
            {
              FileDownloader.this.ftManager.reportTransportResult(5, -4, this.inputToNotify, this.transportingData);
              return true;
            }
            long offset = System.currentTimeMillis() - downloadStartTime;
            String[] filePaths = this.transportingData.filePaths;
            FileDownloader.this.ftManager.reportFileTransportResult(5, 0, file.getCanonicalPath(), this.inputToNotify.callback, this.inputToNotify.type, (filePaths == null) ? new String[0] : Arrays.copyOf(filePaths, filePaths.length), this.transportingData.totalLength, offset);
          }
          // The intelligent life image is a single file; stop after it
          return true;
        }
        // For all other types an existing file is kept and the new one gets a free numbered name.
        boolean downloadFailed = false;
        File parentFile = file.getParentFile();
        if (!parentFile.exists())
        {
          Log.e("Handoff-FileDownload", "ready to create!");
          if (!parentFile.mkdirs())
          {
            downloadFailed = true;
            Log.e("Handoff-FileDownload", "create failed!");
          }
        }
        if (!downloadFailed)
        {
          File newFile = file;
          // newFile starts as null here, so any failure while working out the name leaves it null
          // and the download fails as "file is null".
          if (file.exists())
          {
            LogUtils.checkModuleLoggable("Handoff-FileDownload");
            newFile = null;
            String canonicalPath = null;
            String preName = null;
            String endName = null;
            try
            {
              canonicalPath = file.getCanonicalPath();
            }
            catch (IOException e)
            {
              String logException = TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("renameFile. exception occured: "));
              Log.e("Handoff-FileDownload", logException);
            }
            if (canonicalPath != null)
            {
              try
              {
                // The split is at the last dot of the whole path; a path with no dot makes
                // substring(0, -1) throw, which is caught and leaves both parts null.
                preName = canonicalPath.substring(0, canonicalPath.lastIndexOf("."));
                endName = canonicalPath.substring(canonicalPath.lastIndexOf("."));
              }
              catch (StringIndexOutOfBoundsException e)
              {
                String logException = TextHelper.startBuilder("renameFile. exception occured: ").append(e.getMessage()).toString();
                Log.e("Handoff-FileDownload", logException);
              }
              // Limits keep the built name within the builder's capacity: a prefix over 1024
              // characters or an extension over 10 is refused.
              if ((preName == null) || (endName == null))
              {
                Log.e("Handoff-FileDownload", "renameFile.prefix or suffix is null !");
              }
              else if (preName.length() > 1024)
              {
                Log.e("Handoff-FileDownload", "renameFile.prefix is invalid !");
              }
              else if (endName.length() > 10)
              {
                Log.e("Handoff-FileDownload", "renameFile.suffix is invalid !");
              }
              else
              {
                // Insert "(n)" before the extension until the name is free
                int index = 1;
                // Example: if /x/a.txt exists, the loop tries /x/a(1).txt, then /x/a(2).txt, and
                // keeps the first that does not exist.
                StringBuilder filePathBuilder = new StringBuilder(2058);
                while (file.exists())
                {
                  filePathBuilder.setLength(0);
                  filePathBuilder.append(preName);
                  filePathBuilder.append("(");
                  filePathBuilder.append(index);
                  filePathBuilder.append(")");
                  filePathBuilder.append(endName);
                  file = new File(filePathBuilder.toString());
                  index++;
                }
                newFile = file;
              }
            }
          }
          // file now holds the original path if it was free, or the numbered path, or null on
          // failure.
          file = newFile;
          if (file == null)
          {
            Log.e("Handoff-FileDownload", "create file. file is null");
            downloadFailed = true;
          }
          else
          {
            try
            {
              // createNewFile returns false when the file already exists; on success the security
              // label is set on the new file.
              if (file.createNewFile()) {
                FileUtils.setFileSecurityLabel(file.getCanonicalPath());
              } else {
                Log.e("Handoff-FileDownload", "create file fail!");
                downloadFailed = true;
              }
            }
            catch (IOException e)
            {
              Log.e("Handoff-FileDownload", "create file fail!");
              downloadFailed = true;
            }
          }
        }
        if (downloadFailed)
        {
          FileDownloader.this.ftManager.reportTransportResult(5, -4, this.inputToNotify, this.transportingData);
          return true;
        }
        LogUtils.logInfo("Handoff-FileDownload", TextHelper.startBuilder("createFile getCanonicalPath :").append(file.getCanonicalPath()).toString());
        // The first file's local path replaces the path in inputToNotify, so reports made during
        // this request point at the local copy.
        if (businessType == 0)
        {
          String destPathToNotify = file.getCanonicalPath();
          this.inputToNotify.path = destPathToNotify;
        }
        boolean writeSuccess;
        try
        {
          // A content record is tag 17, then a long length, then that many raw bytes read by
          // writeToFile.
          byte type = dataIn.readByte();
          if (type == 17)
          {
            writeSuccess = writeToFile(dataIn, file, dataIn.readLong(), this.inputToNotify, this.transportingData);
          }
          else
          {
            Log.e("Handoff-FileDownload", "readFileContentFromInputStream error. type: " + type);
            dataIn.close();
            writeSuccess = false;
          }
        }
        catch (IOException e)
        {
          String logException = TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("readFileContentFromInputStream IOException "));
          Log.e("Handoff-FileDownload", logException);
          writeSuccess = false;
        }
        // Each successful file is reported with code 0 and the time elapsed since the download
        // began; any failure stops the loop with -4.
        if (writeSuccess)
        {
          LogUtils.logInfo("Handoff-FileDownload", "download fileName: " + fileName + " success");

          long offset = System.currentTimeMillis() - downloadStartTime;
          this.transportingData.offset = offset;
          FileDownloader.this.ftManager.reportTransportResult(5, 0, this.inputToNotify, this.transportingData);
        }
        else
        {
          FileDownloader.this.ftManager.reportTransportResult(5, -4, this.inputToNotify, this.transportingData);
          Log.e("Handoff-FileDownload", "download fileName: " + fileName + " fail");
          return true;
        }
      }
      return false;
    }

    /**
     * Reads a tag 17 content record into the image file; errors are only logged, and the caller
     * learns the outcome from imageReceived.
     */
    private void readFileContentByteFromInputStream(DataInputStream dataIn, File oldDestFile)
    {
      try
      {
        byte type = dataIn.readByte();
        if (type == 17)
        {
          long receivedFileLength = dataIn.readLong();
          writeImageFile(dataIn, oldDestFile, receivedFileLength);
        }
        else
        {
          Log.e("Handoff-FileDownload", "readFileContentFromInputStream error. type: " + type);
          dataIn.close();
        }
      }
      catch (IOException e)
      {
        Log.e("Handoff-FileDownload", "IOException ");
      }
    }

    /**
     * Copies in 8 KiB chunks until the announced length is reached or the stream ends, counting
     * the bytes in mDownloadedBytes.
     */
    public final void writeImageFile(InputStream inputStream, File oldDestFile, long fileLength)
    {
      try (BufferedInputStream bufInputStream = new BufferedInputStream(inputStream);
          FileOutputStream output = new FileOutputStream(oldDestFile.getCanonicalPath());
          BufferedOutputStream bufOutputStream = new BufferedOutputStream(output))
      {
        byte[] buffer = new byte[8192];
        int length = bufInputStream.read(buffer);
        long currFileTransCount = 0L;
        while ((length != -1) && (currFileTransCount < fileLength))
        {
          bufOutputStream.write(buffer, 0, length);
          FileDownloader.this.mDownloadedBytes += length;
          currFileTransCount += length;
          length = bufInputStream.read(buffer);
        }
        // True only when at least fileLength bytes were copied; a stream that ends early leaves it
        // false and the caller reports -4.
        this.imageReceived = currFileTransCount >= fileLength;
        LogUtils.logInfo("Handoff-FileDownload", "set bitmap");
        // Decoding runs after the copy whatever its outcome; BitmapFactory returns null for data
        // it cannot decode, and that result is stored as well.
        Bitmap bitmap = BitmapFactory.decodeFile(oldDestFile.getCanonicalPath());
        PcDeviceManager.getInstance().bitmap = bitmap;
        if (currFileTransCount < fileLength)
        {
          String errMsg = "currFileTransCount :" + currFileTransCount + "; fileLength :" + fileLength;
          Log.e("Handoff-FileDownload", errMsg);
        }
      }
      catch (IOException e)
      {
        Log.e("Handoff-FileDownload", "writeToFile. Exception occurred: ");
      }
    }

    /**
     * Copies exactly fileLength bytes of one file from the shared stream and reports progress
     * against the request's total. Returns false if the stream ends early or any IO fails.
     */
    public final boolean writeToFile(InputStream inputStream, File file, long fileLength, FileInput inputToNotify, FileTransferInfo transportingData)
    {
      long totalLength = transportingData.totalLength;
      // With a total of zero the content copy is skipped and progress is reported as 100 of 100;
      // the empty file was already created by the caller.
      if (totalLength == 0L)
      {
        LogUtils.logInfo("Handoff-FileDownload", "writeToFile. totalLength is 0");
        FileDownloader.this.ftManager.notifyProgress(inputToNotify, 100L, 100L, transportingData.transportType, transportingData.businessType);
        return true;
      }
      try (FileOutputStream output = new FileOutputStream(file.getCanonicalPath());
          BufferedOutputStream bufOutputStream = new BufferedOutputStream(output))
      {
        // The buffer is at most 1 MiB, and smaller files get a buffer of their exact size, e.g.
        // 4000 bytes for a 4000-byte file.
        int bufferSize = (fileLength < 1048576L) ? (int)fileLength : 1048576;
        byte[] buffer = new byte[bufferSize];
        int length = inputStream.read(buffer);
        long lastNotifyTime = System.currentTimeMillis();
        long currFileTransCount = 0L;
        long unreportedCount = 0L;
        // A zero-length file gets a zero-size buffer; the loop condition is false at once and the
        // method returns true with an empty file.
        while ((length != -1) && (currFileTransCount < fileLength))
        {
          LogUtils.logInfo("Handoff-FileDownload", "writeToFile. length\uff1a" + length + " currFileTransCount:" + currFileTransCount);
          bufOutputStream.write(buffer, 0, length);
          long elapsed = System.currentTimeMillis() - lastNotifyTime;
          unreportedCount += length;
          FileDownloader.this.mDownloadedBytes += length;
          currFileTransCount += length;
          // Report progress at the end of the file, or after at least 1% and 500 ms
          if ((currFileTransCount == fileLength) || (((double)unreportedCount / totalLength >= 0.01f) && (elapsed >= 500L)))
          {
            LogUtils.checkModuleLoggable("Handoff-FileDownload");
            FileDownloader.this.ftManager.notifyProgress(inputToNotify, totalLength, FileDownloader.this.mDownloadedBytes, transportingData.transportType, transportingData.businessType);
            lastNotifyTime = System.currentTimeMillis();
            unreportedCount = 0L;
          }
          // The buffer shrinks to the remaining count so a read never takes bytes of the next
          // file's records. Example: 2621440 bytes with 1048576-byte reads leaves 524288, and the
          // last read uses a 524288-byte buffer.
          long remaining = fileLength - currFileTransCount;
          if (remaining < buffer.length)
          {
            LogUtils.logInfo("Handoff-FileDownload", "writeToFile: fileLength:" + fileLength + " currFileTransCount:" + currFileTransCount);
            buffer = new byte[(int)remaining];
          }
          length = inputStream.read(buffer);
          LogUtils.checkModuleLoggable("Handoff-FileDownload");
        }
        // Reaching end of stream before fileLength bytes means a truncated transfer, so the file
        // is left partial and the caller reports -4.
        if (currFileTransCount < fileLength)
        {
          String errMsg = "writeToFile : currFileTransCount :" + currFileTransCount + "; fileLength :" + fileLength;
          Log.e("Handoff-FileDownload", errMsg);
          return false;
        }
        return true;
      }
      catch (IOException e)
      {
        String logException = TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("writeToFile. Exception occurred: "));
        Log.e("Handoff-FileDownload", logException);
        return false;
      }
    }

    /**
     * Expects tag 16 followed by a UTF name, which is passed through blockBigFileName; a wrong tag
     * or read error returns null, which receiveFiles rejects.
     */
    private String readFileNameFromInputStream(DataInputStream dataIn)
    {
      String fileNameFromPeer = null;
      try
      {
        byte type = dataIn.readByte();
        if (type == 16)
        {
          fileNameFromPeer = dataIn.readUTF();
          fileNameFromPeer = FileNameUtils.blockBigFileName(fileNameFromPeer);
        }
        else
        {
          Log.e("Handoff-FileDownload", "readFileNameFromInputStream error. type: " + type);
          dataIn.close();
        }
      }
      catch (IOException e)
      {
        String logException = "readFileNameFromInputStream IOException:" + e;
        Log.e("Handoff-FileDownload", logException);
      }
      return fileNameFromPeer;
    }

    /**
     * Decides between retrying and reporting failure; the flag is cleared first so only a connect
     * failure with retries left keeps it set.
     */
    public final void handleException(IOException e)
    {
      FileDownloader.this.mReconnecting = false;

      String exceptionMessage = e.getMessage();
      // Connect failures are recognized only by this text in the exception message; any other
      // IOException is logged and reported without a retry.
      if ((exceptionMessage != null) && (exceptionMessage.contains("failed to connect to")))
      {
        Log.e("Handoff-FileDownload", "download. exception occurred: connect failed !");
        // With the limit of 2, a request gets at most three connect attempts: failures at counts 0
        // and 1 retry, and the third failure reports -1.
        if (reconnectCount < 2)
        {
          FileDownloader.this.mReconnecting = true;
          closeSocket();
          TextHelper.logDebugBuilderInt(new StringBuilder().append("download. socket reconnect ! mReconnectCount:"), reconnectCount, "Handoff-FileDownload");
          reconnectCount += 1;

          // The retry rebuilds a socket payload from this attempt's IP and port and reuses the
          // same inputs and transfer info, on a new thread when the session flag is still off.
          Payload payload = new Payload(this.serverIp, this.serverPort);
          FileDownloader.this.startDownload(payload, this.inputs, this.inputToNotify, this.transportingData);
        }
      }
      else
      {
        String logException = SinkLogHelper.concatStrings("download. exception occurred: ", exceptionMessage);
        Log.e("Handoff-FileDownload", logException);
      }
      // When a retry is pending, no failure is reported, so the request ends with one final
      // result.
      if (!FileDownloader.this.mReconnecting) {
        FileDownloader.this.ftManager.reportTransportResult(5, -1, this.inputToNotify, this.transportingData);
      }
    }
  }

  /**
   * Collects each input's path in order; a null input leaves a null slot, e.g. [a, null, c] gives
   * [pathA, null, pathC].
   */
  private String[] getFilesFromInputs(FileInput[] inputs)
  {
    if (inputs.length < 1)
    {
      Log.e("Handoff-FileDownload", "getFilesFromInputs. inputs error");
      return new String[0];
    }
    String[] res = new String[inputs.length];
    for (int i = 0; i < inputs.length; i++) {
      if (inputs[i] == null)
      {
        String logException = TextHelper.concatStringIntString("inputs i: ", i, " is error");
        Log.e("Handoff-FileDownload", logException);
      }
      else
      {
        res[i] = inputs[i].path;
      }
    }
    return res;
  }

  /**
   * Returns the last path segment, splitting on backslashes if any are present and on slashes
   * otherwise, e.g. "C:\dir\b.txt" gives "b.txt" and "/sdcard/x.jpg" gives "x.jpg".
   */
  public final String getFileNameFromPath(String remoteFilePath)
  {
    if (remoteFilePath == null)
    {
      Log.e("Handoff-FileDownload", "getFileNameFromPath. remoteFilePath is null");
      return null;
    }
    String[] remoteFilePathName;
    if (remoteFilePath.contains("\\")) {
      remoteFilePathName = remoteFilePath.split("\\\\");
    } else {
      remoteFilePathName = remoteFilePath.split("/");
    }
    // split drops trailing empty strings, so a path made only of separators such as "///" gives an
    // empty array and returns null.
    if (remoteFilePathName.length < 1)
    {
      Log.e("Handoff-FileDownload", "getFileNameFromPath. remoteFilePath is error");
      return null;
    }
    String fileName = remoteFilePathName[(remoteFilePathName.length - 1)];
    return fileName;
  }

  /**
   * Returns false for null, for a file that already exists, and on IOException, so the caller
   * must rename an existing file first.
   */
  public final boolean createFile(File file)
  {
    if (file == null)
    {
      Log.e("Handoff-FileDownload", "create file. file is null");
      return false;
    }
    try
    {
      if (file.createNewFile())
      {
        return true;
      }
      Log.e("Handoff-FileDownload", "create file fail!");
    }
    catch (IOException e)
    {
      Log.e("Handoff-FileDownload", "create file fail!");
    }
    return false;
  }

  /**
   * Builds the local destination from the input type and the peer's name; every failure returns an
   * empty string, which the caller checks with isEmpty.
   */
  public final String getDestFileName(String fileName, int transportType)
  {
    String fileDir = "";
    try
    {
      // The external storage root is resolved first, even for type 12, whose directory does not
      // use it.
      fileDir = Environment.getExternalStorageDirectory().getCanonicalPath();
    }
    catch (IOException e)
    {
      Log.e("Handoff-FileDownload", "getDestFileName. exception occured");
      return "";
    }
    if (fileName.length() > 1024)
    {
      Log.e("Handoff-FileDownload", "getDestFileName illegal fileName");
      return "";
    }
    // Capacity matches the builder used for numbered names, so a name within the 1024-character
    // limit fits without growing.
    StringBuilder sb = new StringBuilder(2058);
    String basePath;
    // Types 6 and 7 go to a handoff folder, 8 to the screenshots folder, 12 to a fixed app cache
    // directory and 10 to the shared folder from FileUtils; any other type is refused.
    switch (transportType)
    {
      case 6:
      case 7:
        sb.append(fileDir);
        sb.append("/handoff/");
        basePath = sb.toString();
        sb.append(fileName);
        break;
      case 8:
        sb.append(fileDir);
        sb.append("/Pictures/Screenshots/");
        basePath = sb.toString();
        sb.append(fileName);
        break;
      case 12:
        sb.append("/data/data/com.huawei.pcassistant/cache/");
        basePath = sb.toString();
        sb.append(fileName);
        break;
      case 10:
        sb.append(fileDir);
        sb.append(FileUtils.shareDirPath);
        basePath = sb.toString();
        sb.append(fileName);
        break;
      default:
        Log.e("Handoff-FileDownload", "file transportType error");
        return "";
    }
    // basePath was captured before the name was appended, so the check compares the full path
    // against the directory alone.
    String filePath = sb.toString();
    // Reject names that escape the target directory
    boolean isFilePathValid = FileNameUtils.checkFilePathUnder(basePath, filePath);
    if (!isFilePathValid)
    {
      LogUtils.logInfo("Handoff-FileDownload", "file path is illegal");
      return "";
    }
    return filePath;
  }
}
