/*
 * Uploads one local file to a OneOS server and reports progress and the outcome through the
 * transfer listener and the shared UploadElement. upload() can first ask the server whether the
 * target already exists, and may skip the transfer or rename the file; otherwise doHttpUpload()
 * sends the file in 2 MiB multipart POSTs and resumes from the block index or length saved in the
 * element. The pid returned after the first accepted block lets later blocks carry only offset and
 * pid. Progress is written to the transfer or safe-box history tables as blocks are accepted.
 * After a full upload, a picture is compressed or a video frame is captured, and the result is
 * sent as a thumbnail.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bosphere.filelogger.FL;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.SafeBoxTrans;
import com.lenovo.smartpan.db.bean.TransferHistory;
import com.lenovo.smartpan.db.dao.SafeBoxTransferDao;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.phone.api.DeleteFileAPI;
import com.lenovo.smartpan.model.transfer.OnTransferFileListener;
import com.lenovo.smartpan.model.transfer.TransferException;
import com.lenovo.smartpan.model.transfer.TransferState;
import com.lenovo.smartpan.model.transfer.UploadElement;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;
import com.lenovo.smartpan.utils.MD5Utils;
import com.lenovo.smartpan.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class OneOSUploadFileAPI extends OneOSBaseAPI {

    private static final String TAG = OneOSUploadFileAPI.class.getSimpleName();
    /**
     * Used as both the connect timeout and the read timeout of each block request, in
     * milliseconds.
     */
    private static final int HTTP_UPLOAD_TIMEOUT = 30 * 1000;
    /**
     * Bytes per request, 2 MiB. It is also the unit in which resume positions and rollbacks are
     * counted.
     */
    private static final long HTTP_BLOCK_SIZE = 2 * 1024 * 1024;
    /**
     * Read buffer of 8 KiB. It divides the block size evenly, so a full block takes exactly 256
     * reads.
     */
    private static final int HTTP_BUFFER_SIZE = 8 * 1024;
    /**
     * The upload gives up once failCount exceeds this value, which allows up to 11 consecutive
     * failed attempts at a block.
     */
    private static final int HTTP_UPLOAD_RETRY_TIMES = 10;
    /**
     * Number of successful blocks that are skipped between database writes. With 4, progress is
     * persisted on block 0, then every fifth block, and on completion.
     */
    private static final int UPDATE_SQL_TIMES = 4;

    /**
     * Shared progress record. This class updates its state, length, offset, pid, speed and
     * exception, and the caller reads the outcome from it.
     */
    private UploadElement uploadElement;

    /**
     * Server directory taken from the last accepted block response. It picks the history table in
     * updateDB, and while it is empty uploadThumb does nothing.
     */
    private String uploadPath = null;
    /**
     * Starts as the source name. upload() may add a size suffix to it, and each accepted block
     * replaces it with the name the server returns.
     */
    private String uploadFileName = null;
    /**
     * Held in addition to the base class session. Its session string is sent in the multipart form
     * and in the thumbnail request.
     */
    private LoginSession loginSession;
    /**
     * Counts accepted blocks since the last database write. It is reset when a write happens on
     * the cadence or on completion.
     */
    private int sqlTimes = 0;

    /**
     * The transmission flag
     */
    private volatile boolean isInterrupt = false;

    /**
     * Optional. A null listener only suppresses the start, progress and completion callbacks.
     */
    private OnTransferFileListener<UploadElement> listener;

    public OneOSUploadFileAPI(LoginSession loginSession, UploadElement element) {
        super(loginSession);
        this.loginSession = loginSession;
        this.uploadElement = element;
    }

    /**
     * Set OnUploadFileListener
     *
     * @param listener listener of transfer file
     */
    public void setOnUploadFileListener(OnTransferFileListener<UploadElement> listener) {
        this.listener = listener;
    }

    /**
     * Runs the whole transfer synchronously. onStart fires first and onComplete fires on every
     * path, including a skip. The return value is true only when the element ends in COMPLETE,
     * either because the file was already on the server or because every byte was accepted.
     */
    public boolean upload() {
        // On upload start
        if (this.listener != null) {
            this.listener.onStart(this.url, this.uploadElement);
        }
        uploadFileName = uploadElement.getSrcName();
        // With checking on, the target directory gets a trailing separator so that concatenating
        // it with the name gives a full path. The element is updated so that later code uses the
        // same directory.
        if (uploadElement.isCheck()) {
            String toPath = uploadElement.getToPath();
            if (!toPath.endsWith(File.separator))
                toPath += File.separator;
            uploadElement.setToPath(toPath);
            String path = toPath + uploadElement.getSrcName();
            int result = checkExist(path, uploadElement.getSize());
            // A result of 1 means the same path and size already exist. The file is marked
            // complete without any network transfer.
            if (result == 1) {
                uploadElement.setState(TransferState.COMPLETE);
            } else if (result == -1) {
                // When the same name exists with another size under either of these two prefixes,
                // the file is stored under a size-suffixed name instead of being sent to the taken
                // path. In other folders it is uploaded under the original name.
                if (path.startsWith("/来自" + Build.MODEL) || path.startsWith("/来自：微信备份/")) {
                    // Example with size 2048: "IMG.jpg" becomes "IMG-2048.jpg" and "notes" becomes
                    // "notes-2048". Because the test is index > 0, ".bashrc" keeps its dot and
                    // becomes ".bashrc-2048".
                    int index = uploadFileName.lastIndexOf(".");
                    if (index > 0) {
                        String ext = uploadFileName.substring(index);
                        String name = uploadFileName.substring(0, index);
                        uploadFileName = name + "-" + uploadElement.getSize() + ext;
                    } else {
                        uploadFileName += "-" + uploadElement.getSize();
                    }
                    // The renamed target is checked again so that a copy stored on an earlier run
                    // with the suffix is not uploaded twice.
                    result = checkExist(uploadElement.getToPath() + uploadFileName, uploadElement.getSize());
                    if (result == 1) {
                        uploadElement.setState(TransferState.COMPLETE);
                    } else {
                        doHttpUpload();
                    }
                } else {
                    doHttpUpload();
                }
            } else {
                doHttpUpload();
            }
        } else {
            doHttpUpload();
        }
        // On upload complete
        if (this.listener != null) {
            this.listener.onComplete(this.url, this.uploadElement);
        }
        return uploadElement.getState() == TransferState.COMPLETE;
    }

    /**
     * Stop upload file
     */
    public void stopUpload() {
        // Only sets the volatile flag. The upload thread sees it between 8 KiB reads, abandons the
        // current block and ends in PAUSE.
        this.isInterrupt = true;
        LogUtils.p(LogLevel.DEBUG, TAG, "Upload Stopped");
    }

    /**
     * Check whether exist on server
     *
     * @return 1 if it exists with the same size, -1 if it exists with another size, otherwise 0
     */
    private int checkExist(String path, long size) {
        // Asks the server for the attributes of the path through the manage endpoint, using the
        // base class session.
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "attributes");
        params.put("path", path);
        try {
            String url = this.genOneOSAPIUrl("/oneapi/file");
            params.put("path", path);
            String json = this.httpUtils.postSync(url, new RequestBody("manage", this.session, params));
            LogUtils.p(LogLevel.DEBUG, TAG, "File Attr: " + json);
            JSONObject jsonObject = new JSONObject(json);
            // A false result, a missing "data" or "size" field, a parse failure or a network error
            // all end in 0. The caller then treats the file as absent and uploads it.
            if (jsonObject.getBoolean("result")) {
                long fileSize = jsonObject.getJSONObject("data").getLong("size");
                if (fileSize == size) {
                    // 正常
                    LogUtils.p(LogLevel.DEBUG, TAG, "****Upload file exist on server: " + path);
                    return 1;
                } else {
                    // 文件存在但，大小不对
                    LogUtils.p(LogLevel.DEBUG, TAG, "****Upload file exist on server， but size is not same ");
                    return -1;
                }
            }
        } catch (Exception e) {
            // 文件不存在
            LogUtils.p(LogLevel.DEBUG, TAG, "****Upload file not exist on server: " + path);
        }
        return 0;
    }

    /**
     * Upload file by HTTP protocol
     */
    private void doHttpUpload() {
        // Multipart framing pieces. Each form field is written as "--boundary CRLF, a disposition
        // header, a blank line, the value, CRLF".
        final String TWO_HYPHENS = "--";
        String lineEnd = "\r\n";
        // One random boundary is created per call and reused for every block request of this
        // upload.
        String boundary = UUID.randomUUID().toString(); // Random boundary keyword
        String charSet = "UTF-8";
        // Stored in the inherited url so that the listener callbacks report the upload endpoint.
        this.url = genOneOSAPIUrl("/oneapi/v1/file/upload");

        uploadElement.setState(TransferState.START);
        // set param content for upload file
        String session = this.loginSession.getSession();
        String srcPath = uploadElement.getSrcPath();
        String toPath = uploadElement.getToPath();
        String pid = uploadElement.getPid();
        // The file is checked before any request. A missing file fails at once with FILE_NOT_FOUND
        // and sends nothing.
        File uploadFile = new File(srcPath);
        if (!uploadFile.exists()) {
            LogUtils.p(LogLevel.ERROR, TAG, "upload file does not exist");
            uploadElement.setState(TransferState.FAILED);
            uploadElement.setException(TransferException.FILE_NOT_FOUND);
            return;
        }
        long fileLen = uploadFile.length();
        long uploadLen = 0;
        long failCount = 0;
        // Rounds up so that a partial last block is counted. For example, 5 MiB / 2 MiB = 2.5
        // gives 3 blocks. A zero-length file gives 0 blocks, so the loop is skipped and 0 == 0
        // marks it complete.
        long blockNum = (long) Math.ceil(fileLen / (double) HTTP_BLOCK_SIZE);
        long blockIndex = 0;

        Log.d(TAG, "doHttpUpload: upload element is " + uploadElement.toString());

        // A positive offset is the index of the last block the server accepted, so the next block
        // is resumed. Offset 2 gives blockIndex 3 and uploadLen 6 MiB.
        if (uploadElement.getOffset() > 0) {
            blockIndex = uploadElement.getOffset() + 1;
            uploadLen = HTTP_BLOCK_SIZE * blockIndex;
            uploadElement.setLength(uploadLen);
        } else if (uploadElement.getLength() > 0) {
            blockIndex = uploadElement.getLength() / HTTP_BLOCK_SIZE;
            uploadLen = HTTP_BLOCK_SIZE * blockIndex;
            uploadElement.setLength(uploadLen);
        }

        // Each pass opens a fresh connection and sends one block. The catch and finally blocks can
        // move blockIndex back so that the same block, or block 0, runs again.
        for (; blockIndex < blockNum; blockIndex++) {
            LogUtils.p(LogLevel.DEBUG, TAG, "=====>>> BlockIndex:" + blockIndex + ", BlockNum:" + blockNum + ", BlockSize:" + HTTP_BLOCK_SIZE);
            long writeTotal = 0;
            long timeBegin = System.currentTimeMillis();
            try {
                HttpURLConnection urlConn = (HttpURLConnection) new URL(url).openConnection();
                urlConn.setReadTimeout(HTTP_UPLOAD_TIMEOUT);
                urlConn.setConnectTimeout(HTTP_UPLOAD_TIMEOUT);
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setUseCaches(false);
                urlConn.setRequestMethod("POST");

                // Header field Arguments
                urlConn.setRequestProperty("Charset", charSet);
                urlConn.setRequestProperty("connection", "keep-alive");
                urlConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                // Opening the output stream connects to the server. Connection failures therefore
                // arrive here as IOException and go through the retry logic.
                DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());

                // offset parameter
                dos.write((new StringBuffer().append(TWO_HYPHENS).append(boundary).append(lineEnd)
                        .append(new StringBuilder().append("Content-Disposition: form-data; name=\"offset\"").append(lineEnd).toString())
                        .append(lineEnd)
                        .append(uploadLen)
                        .append(lineEnd).toString()).getBytes());
                dos.flush();

                // Once the server has assigned a pid, only the pid is sent with the block
                if (!EmptyUtils.isEmpty(pid)) {
                    // pid parameter
                    dos.write((new StringBuffer().append(TWO_HYPHENS).append(boundary).append(lineEnd)
                            .append(new StringBuilder().append("Content-Disposition: form-data; name=\"pid\"").append(lineEnd).toString())
                            .append(lineEnd)
                            .append(pid)
                            .append(lineEnd).toString()).getBytes());
                    dos.flush();
                } else {
                    // session arguments
                    dos.write((new StringBuffer().append(TWO_HYPHENS).append(boundary).append(lineEnd)
                            .append(new StringBuilder().append("Content-Disposition: form-data; name=\"session\"").append(lineEnd).toString())
                            .append(lineEnd)
                            .append(session)
                            .append(lineEnd).toString()).getBytes());
                    dos.flush();

                    // name arguments
                    dos.write((new StringBuffer().append(TWO_HYPHENS).append(boundary).append(lineEnd)
                            .append(new StringBuilder().append("Content-Disposition: form-data; name=\"name\"").append(lineEnd).toString())
                            .append(lineEnd)
                            .append(uploadFileName)
                            .append(lineEnd).toString()).getBytes());
                    dos.flush();

                    // to directory arguments
                    Log.d(TAG, "targetPath====" + toPath);
                    dos.write((new StringBuffer().append(TWO_HYPHENS).append(boundary).append(lineEnd)
                            .append(new StringBuilder().append("Content-Disposition: form-data; name=\"todir\"").append(lineEnd).toString())
                            .append(lineEnd)
                            .append(toPath)
                            .append(lineEnd).toString()).getBytes());
                    dos.flush();

                    // file size
                    dos.write((new StringBuffer().append(TWO_HYPHENS).append(boundary).append(lineEnd)
                            .append(new StringBuilder().append("Content-Disposition: form-data; name=\"size\"").append(lineEnd).toString())
                            .append(lineEnd)
                            .append(uploadElement.getSize())
                            .append(lineEnd).toString()).getBytes());
                    dos.flush();

                    // MD5 of file
                    if (uploadElement.getSize() <= 1024 * 1024 * 1024) {
                        uploadElement.setState(TransferState.CHECKING);
                        String md5 = MD5Utils.getFileMD5(uploadFile);
                        dos.write((new StringBuffer().append(TWO_HYPHENS).append(boundary).append(lineEnd)
                                .append(new StringBuilder().append("Content-Disposition: form-data; name=\"md5\"").append(lineEnd).toString())
                                .append(lineEnd)
                                .append(md5)
                                .append(lineEnd).toString()).getBytes());
                        dos.flush();
                    }
                    uploadElement.setState(TransferState.START);

                    // Operation ID parameter
                    dos.write((new StringBuffer().append(TWO_HYPHENS).append(boundary).append(lineEnd)
                            .append(new StringBuilder().append("Content-Disposition: form-data; name=\"action\"").append(lineEnd).toString())
                            .append(lineEnd)
                            .append(uploadElement.getUploadAction())
                            .append(lineEnd).toString()).getBytes());
                    dos.flush();

                    dos.write((new StringBuffer().append(TWO_HYPHENS).append(boundary).append(lineEnd)
                            .append(new StringBuilder().append("Content-Disposition: form-data; name=\"client\"").append(lineEnd).toString())
                            .append(lineEnd)
                            .append("android")
                            .append(lineEnd).toString()).getBytes());
                    dos.flush();

                    // overwrite parameter
                    if (uploadElement.isOverwrite()) {
                        dos.write((new StringBuffer().append(TWO_HYPHENS).append(boundary).append(lineEnd)
                                .append(new StringBuilder().append("Content-Disposition: form-data; name=\"overwrite\"").append(lineEnd).toString())
                                .append(lineEnd)
                                .append("1")
                                .append(lineEnd).toString()).getBytes());
                        dos.flush();
                    }

                    // Pictures over 100 KiB ask for a "max" thumb. Every picture also sends its
                    // photo date as cttime, while videos send a positive duration.
                    if (FileUtils.isPictureFile(uploadElement.getSrcName())) {
                        if (uploadElement.getSize() > 100 * 1024) {
                            dos.write((new StringBuffer().append(TWO_HYPHENS).append(boundary).append(lineEnd)
                                    .append(new StringBuilder().append("Content-Disposition: form-data; name=\"thumb\"").append(lineEnd).toString())
                                    .append(lineEnd)
                                    .append("max")
                                    .append(lineEnd).toString()).getBytes());
                            dos.flush();
                        }

                        dos.write((new StringBuffer().append(TWO_HYPHENS).append(boundary).append(lineEnd)
                                .append(new StringBuilder().append("Content-Disposition: form-data; name=\"cttime\"").append(lineEnd).toString())
                                .append(lineEnd)
                                .append(FileUtils.getPhotoDate(uploadElement.getFile()))
                                .append(lineEnd).toString()).getBytes());
                        dos.flush();
                    } else if (FileUtils.isVideoFile(uploadElement.getSrcName())) {
                        long duration = FileUtils.getVideoDuration(uploadElement.getSrcPath());
                        if (duration > 0) {
                            dos.write((new StringBuffer().append(TWO_HYPHENS).append(boundary).append(lineEnd)
                                    .append(new StringBuilder().append("Content-Disposition: form-data; name=\"duration\"").append(lineEnd).toString())
                                    .append(lineEnd)
                                    .append(duration)
                                    .append(lineEnd).toString()).getBytes());
                            dos.flush();
                        }
                    }
                }

                // file arguments
                dos.write((new StringBuffer().append(TWO_HYPHENS).append(boundary).append(lineEnd)
                        .append(new StringBuilder().append("Content-Disposition: form-data; name=\"file\"; filename=\""
                                + Uri.encode(uploadFileName) + "\"").append(lineEnd).toString())
                        .append(new StringBuilder().append("Content-Type: application/octet-stream;charset=UTF-8").append(lineEnd).toString())
                        .append(lineEnd).toString()).getBytes());
                dos.flush();

                // Closed in the finally block, whether the read ends normally or throws.
                RandomAccessFile randomAccessFile = new RandomAccessFile(uploadFile, "r");
                try {
                // Positions the file at the start of this block, so a resumed or retried block
                // reads the same bytes again.
                randomAccessFile.seek(blockIndex * HTTP_BLOCK_SIZE);
                byte[] bytes = new byte[HTTP_BUFFER_SIZE];
                int len;
                int writeNum = 0;
                // Reads until the file ends, the block size is reached or a stop is requested. The
                // last block of a file is usually shorter than 2 MiB.
                while (!this.isInterrupt && (len = randomAccessFile.read(bytes)) != -1) {
                    dos.write(bytes, 0, len);
                    writeTotal += len;
                    uploadLen += len;
                    uploadElement.setLength(uploadLen);
                    writeNum++;
                    // 128 reads of 8 KiB each means the listener hears about progress once per MiB
                    // written.
                    if (this.listener != null && writeNum == 128) {
                        this.listener.onTransmission(this.url, this.uploadElement);
                        writeNum = 0;
                    }
                    if (writeTotal >= HTTP_BLOCK_SIZE) {
                        break;
                    }
                }
                } finally {
                    randomAccessFile.close();
                }
                // On a stop, the closing boundary is never written and no response is read. The
                // loop exits with uploadLen short of fileLen, which leads to PAUSE.
                if (this.isInterrupt) {
                    dos.close();
                    LogUtils.p(LogLevel.DEBUG, TAG, "End, file upload interrupt");
                    break;
                } else {
                    // A CRLF ends the file data, then "--boundary--" closes the multipart body.
                    dos.write(lineEnd.getBytes());
                    dos.write((TWO_HYPHENS + boundary + TWO_HYPHENS + lineEnd).getBytes());
                    dos.flush();
                    dos.close();
                    // Blocks until the server answers, which is bounded by the 30 s read timeout.
                    int responseCode = urlConn.getResponseCode();

                    if (responseCode == 200) {
                        long time = System.currentTimeMillis() - timeBegin;
                        double seconds = time / 1000.0D;
                        // Bytes per second for this block. For example, 2 MiB (2097152 bytes) in 4
                        // s gives a speed of 524288.
                        long speed = (long) (writeTotal / seconds);
                        uploadElement.setSpeed(speed);
                    } else {
                        Log.d(TAG, "doHttpUpload: code is " + responseCode);
                        Log.d(TAG, "doHttpUpload: ResponseMessage is " + urlConn.getResponseMessage());
                        if (responseCode == 400) {
                            // Error bodies carry a JSON error code. Space and task errors clear
                            // the saved pid, offset and length so that the file restarts from
                            // block 0.
                            int errCode = readLineError(urlConn.getErrorStream());
                            if (errCode == HttpErrorNo.ERR_ONE_USER_SPACE) {
                                uploadElement.setException(TransferException.SERVER_SPACE_INSUFFICIENT);
                                uploadElement.setLength(0);
                                uploadElement.setPid("");
                                uploadElement.setOffset(0);
                                // Trace of the restart: blockIndex 0 and writeTotal 0 here, then
                                // finally sets blockIndex to -1 and uploadLen to 0 - 0. The loop
                                // increment then brings blockIndex back to 0.
                                blockIndex = 0;
                                uploadLen = writeTotal = 0;
                                pid = "";
                            } else if (errCode == HttpErrorNo.ERR_TASK_PID
                                    || errCode == HttpErrorNo.ERR_TASK_TMP_NOT_FOUND
                                    || errCode == HttpErrorNo.ERR_TASK_OFFSET_ONE
                                    || errCode == HttpErrorNo.ERR_TASK_OFFSET_TWO) {
                                uploadElement.setException(TransferException.IO_EXCEPTION);
                                uploadElement.setLength(0);
                                uploadElement.setPid("");
                                uploadElement.setOffset(0);
                                blockIndex = 0;
                                uploadLen = writeTotal = 0;
                                pid = "";
                            } else if (errCode == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                                // After a token refresh, no exception is recorded. The same block
                                // is retried with the rolled-back index after the usual pause.
                                TokenManage.getInstance().refreshToken();
                            }
                        } else {
                            uploadElement.setException(TransferException.FAILED_REQUEST_SERVER);
                        }

                        failCount++;
                        // continue still runs the finally block, so failCount > 0 triggers the
                        // rollback and the 5 s wait before the next pass.
                        continue;
                    }

                    // Every line of the success body is parsed as JSON. A line that does not parse
                    // is logged and skipped, and it leaves pid and offset unchanged.
                    InputStream input = urlConn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        try {
                            Log.d(TAG, "doHttpUpload: line is " + line);
                            JSONObject jsonObject = new JSONObject(line);
                            // The directory and name come back from the server and replace the
                            // local values. Thumbnails and history use what the server actually
                            // stored.
                            uploadPath = jsonObject.getJSONObject("data").getString("dir");
                            uploadFileName = jsonObject.getJSONObject("data").getString("name");
                            // Once this is set, the next block sends only offset and pid and omits
                            // the descriptive fields.
                            pid = jsonObject.getJSONObject("data").getString("pid");
                            String fileTempName = jsonObject.getJSONObject("data").getString("tmp_name");
                            uploadElement.setTmpName(fileTempName);
                            // Records this block as accepted. A later run resumes at blockIndex +
                            // 1 when this value is positive.
                            uploadElement.setOffset(blockIndex);
                            uploadElement.setPid(pid);

                            boolean isComplete = false;
                            // Completion is judged by the bytes counted so far in the element
                            // against the declared size.
                            if (uploadElement.getSize() == uploadElement.getLength())
                                isComplete = true;
                            // Block 0 always writes a record. Blocks 1 to 4 raise sqlTimes to 4,
                            // block 5 writes and resets it, and a completing block always writes.
                            if ((sqlTimes >= UPDATE_SQL_TIMES) || isComplete) {
                                sqlTimes = 0;
                                updateDB(isComplete);
                            } else if (blockIndex == 0) {
                                updateDB(isComplete);
                            } else {
                                sqlTimes++;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    reader.close();
                    // A successful block clears the failure count, so the retry limit applies to
                    // consecutive failures only.
                    failCount = 0;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                failCount++;
                uploadElement.setException(TransferException.FAILED_REQUEST_SERVER);
                uploadElement.setLength(0);
                uploadElement.setPid("");
                uploadElement.setOffset(0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                failCount++;
                uploadElement.setException(TransferException.FILE_NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "doHttpUpload: ===========================IOException isInterrupt is " + this.isInterrupt);
                // A stop that breaks the connection returns here, after the finally block, without
                // setting PAUSE or FAILED.
                if (this.isInterrupt) {
                    return;
                }
                boolean netStatus = Utils.isNetworkAvailable(MyApplication.getAppContext());
                // From the fifth consecutive I/O failure on while the network is reported up, the
                // file restarts from block 0, with the same index trace as the server-error reset.
                if (failCount > 3 && netStatus) {
                    uploadElement.setLength(0);
                    uploadElement.setPid("");
                    uploadElement.setOffset(0);
                    blockIndex = 0;
                    uploadLen = writeTotal = 0;
                    pid = "";
                }
                failCount++;
                uploadElement.setException(TransferException.IO_EXCEPTION);
            } finally {
                // On failure, roll back this block and retry it after a pause
                if (!this.isInterrupt && failCount > 0) {
                    // This undoes only the bytes counted in this pass. For example, with uploadLen
                    // 4 MiB and 1 MiB written before a failure, uploadLen returns to 3 MiB and
                    // blockIndex steps back so that the increment repeats the same block.
                    blockIndex = blockIndex - 1;
                    uploadLen = uploadLen - writeTotal;
                    try {
                        uploadElement.setLength(uploadLen);
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A failCount of 11 ends the loop. Because bytes are missing, the element is then
                // marked FAILED.
                if (!this.isInterrupt && failCount > HTTP_UPLOAD_RETRY_TIMES) {
                    LogUtils.p(LogLevel.WARN, TAG, "Upload exception: Retry " + HTTP_UPLOAD_RETRY_TIMES + " times, Exit...");
                    break;
                }
            }
        }
        LogUtils.p(LogLevel.DEBUG, TAG, "The end of the file upload: FileLen = " + fileLen + ", UploadLen = " + uploadLen);

        // Thumbnail work runs only after every byte has been accepted, and before the state
        // becomes COMPLETE.
        if (fileLen == uploadLen) {
            compressImage();
            videoThumb();
            uploadElement.setState(TransferState.COMPLETE);
        } else {
            if (this.isInterrupt) {
                uploadElement.setState(TransferState.PAUSE);
            } else {
                // uploadLen can pass fileLen when a resume index derived from the saved offset
                // lies beyond the last block. The saved progress is then cleared so the next
                // attempt starts from zero.
                if (uploadLen > fileLen) {
                    uploadElement.setLength(0);
                    uploadElement.setPid("");
                    uploadElement.setOffset(0);
                }
                uploadElement.setState(TransferState.FAILED);
            }
        }
    }

    /**
     * Scans the error stream line by line and returns the code of the first JSON object that has
     * an "error" field. It returns 0 when no such line exists or reading fails.
     */
    private int readLineError(InputStream input) {
        int code = 0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {

                try {
                    FL.e(TAG, "doHttpUpload: line is " + line);
                    JSONObject jsonObject = new JSONObject(line);
                    if (jsonObject.has("error")) {
                        code = jsonObject.getJSONObject("error").getInt("code");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Persists progress only for the plain "upload" action and only when the current login has
     * both user and device info. Rows are keyed by user id and device serial number.
     */
    private void updateDB(boolean isComplete) {
        if (!this.uploadElement.getUploadAction().equalsIgnoreCase("upload")) {
            return;
        }
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null || loginSession.getUserInfo() == null || loginSession.getDeviceInfo() == null) {
            return;
        }
        long uid = loginSession.getUserInfo().getUid();
        String sn = loginSession.getDeviceInfo().getSn();
        long offset = this.uploadElement.getOffset();
        String pid = this.uploadElement.getPid();

        // Targets under the safe-box directory are tracked in their own table. All other targets
        // go to the general transfer history.
        if (uploadPath.startsWith("/.SafeBox/")) {
            List<SafeBoxTrans> list;
            // Past the first blocks, the row is looked up by the server pid. Earlier it is looked
            // up by source and target path, which also covers a row left from a previous run.
            if (offset > 1) {
                list = SafeBoxTransferDao.query(uid, sn, this.uploadElement.getPid(), false);
            } else {
                list = SafeBoxTransferDao.query(uid, sn,
                        this.uploadElement.getSrcPath(), this.uploadElement.getToPath(), false);
            }

            // Inserts a new row when none matches. Otherwise only the first match is refreshed
            // with the current length, pid, time and completion flag.
            if (EmptyUtils.isEmpty(list)) {
                SafeBoxTrans tran = new SafeBoxTrans(null, uid, sn,
                        SafeBoxTransferDao.getTransferType(false),
                        this.uploadElement.getSrcName(),
                        this.uploadElement.getSrcPath(),
                        this.uploadElement.getToPath(),
                        this.uploadElement.getSize(),
                        this.uploadElement.getLength(),
                        0L,
                        System.currentTimeMillis(),
                        isComplete);
                tran.setPid(pid);
                SafeBoxTransferDao.insert(tran);
            } else {
                SafeBoxTrans tran = list.get(0);
                tran.setLength(this.uploadElement.getLength());
                tran.setPid(pid);
                tran.setTime(System.currentTimeMillis());
                tran.setIsComplete(isComplete);
                SafeBoxTransferDao.update(tran);
            }
        } else {
            List<TransferHistory> list;
            if (offset > 1) {
                list = TransferHistoryDao.query(uid, sn, this.uploadElement.getPid(), false);
            } else {
                list = TransferHistoryDao.query(uid, sn,
                        this.uploadElement.getSrcPath(), this.uploadElement.getToPath(), false);
            }
            Log.d(TAG, "doHttpUpload: list is " + list.toString());
            if (EmptyUtils.isEmpty(list)) {
                TransferHistory history = new TransferHistory(null, uid, sn,
                        TransferHistoryDao.getTransferType(false),
                        this.uploadElement.getSrcName(),
                        this.uploadElement.getSrcPath(),
                        this.uploadElement.getToPath(),
                        this.uploadElement.getSize(),
                        this.uploadElement.getLength(),
                        0L,
                        System.currentTimeMillis(),
                        isComplete,
                        false);
                history.setPid(pid);
                TransferHistoryDao.insert(history);
            } else {
                TransferHistory history = list.get(0);
                history.setLength(this.uploadElement.getLength());
                history.setPid(pid);
                history.setTime(System.currentTimeMillis());
                history.setIsComplete(isComplete);
                TransferHistoryDao.update(history);
            }
        }

    }

    /**
     * Runs only for pictures of at least 100 KiB. It compresses a copy into the external cache
     * directory, and each successful result is uploaded as the thumbnail.
     */
    private void compressImage() {
        if (!FileUtils.isPictureFile(uploadElement.getSrcName()))
            return;
        long size = uploadElement.getSize();
        if (size < 100 * 1024) {
            return;
        }
        try {
            File cameraCacheDir = context.getExternalCacheDir();
            // Luban runs asynchronously. Any exception thrown while the request is being built is
            // caught and logged without affecting the upload result.
            Luban.with(this.context)
                    .load(uploadElement.getFile())
                    .ignoreBy(100)
                    .setTargetDir(cameraCacheDir.getPath())
                    .filter(new CompressionPredicate() {
                        @Override
                        public boolean apply(String path) {
                            // GIF files and empty paths are passed through uncompressed.
                            return !TextUtils.isEmpty(path) &&
                                    !path.toLowerCase().endsWith(".gif");
                        }
                    })
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(File file) {
                            Log.d(TAG, "onSuccess: file path is " + file.getAbsolutePath());
                            uploadThumb(file);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "image commpress failed ...");
                        }
                    }).launch();
        } catch (Exception e) {
            Log.e(TAG, "image commpress error, msg is  " + e);
        }
    }

    /**
     * Captures one frame of an uploaded video, saves it in the external cache directory and
     * uploads it as the thumbnail. It returns early if the source cannot be read or reports no
     * duration.
     */
    private void videoThumb() {
        if (!FileUtils.isVideoFile(uploadElement.getSrcName())) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
        // The outer try makes sure the retriever is released on every return path below.
        try {
            retriever.setDataSource(uploadElement.getSrcPath());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (EmptyUtils.isEmpty(duration)) {
            return;
        }
        // The duration metadata is in milliseconds and is converted to whole seconds. For example,
        // 7500 becomes 7.
        int mediaDuration = Integer.parseInt(duration) / 1000;
        File cameraCacheDir = context.getExternalCacheDir();
        int dotPos = uploadFileName.lastIndexOf(".");
        // The frame file is named after the server-side name with its extension replaced.
        String name = uploadFileName.substring(0, dotPos) + ".png";
        File file = null;
        if (cameraCacheDir != null)
            file = new File(cameraCacheDir.getAbsolutePath() + "/" + name);
        if (file == null)
            return;
        if (file.exists()) {
            file.delete();
        }
        Bitmap frame = null;
        // getFrameAtTime takes microseconds. Videos over 30 s use the frame at 30 s (30,000,000
        // µs). Shorter ones use the midpoint, so 20 s gives 10,000,000 µs and 7 s gives 3 s.
        if (mediaDuration > 30) {
            frame = retriever.getFrameAtTime(30000 * 1000);
        } else {
            frame = retriever.getFrameAtTime((mediaDuration / 2) * 1000 * 1000);
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            // The frame is written as JPEG at quality 40. Only a frame that was written is
            // uploaded, and the stream is closed on both branches.
            if (frame != null && frame.compress(Bitmap.CompressFormat.JPEG, 40, out)) {
                out.flush();
                out.close();
                if (file.exists()) {
                    uploadThumb(file);
                }
            } else {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a thumbnail file alongside the uploaded file. It runs only after at least one block
     * response has set uploadPath, and the local temporary file is deleted once the server accepts
     * it.
     */
    private void uploadThumb(final File file) {
        String session = this.loginSession.getSession();
        String toPath = uploadElement.getToPath();
        if (EmptyUtils.isEmpty(uploadPath))
            return;
        Map<String, Object> params = new HashMap<>();
        params.put("session", session);
        params.put("todir", toPath);
        // The thumbnail is always sent in one request at offset 0, with overwrite on, so a repeat
        // upload replaces it.
        params.put("overwrite", 1);
        params.put("offset", 0);
        params.put("size", file.length());
        // Stored under the upload's final name, with a ".tb_" prefix and a ".jpg" suffix.
        params.put("name", ".tb_" + uploadFileName + ".jpg");
        params.put("file", file);

        // Device firmware numbers of 5020801 and above use the dedicated thumbnail endpoint. Older
        // ones receive the thumbnail through the normal upload endpoint.
        int verNo = Integer.parseInt(this.loginSession.getDeviceInfo().getVerno());
        String url = this.genOneOSAPIUrl("/oneapi/v1/file/upload");
        if (verNo >= 5020801) {
            url = this.genOneOSAPIUrl("/oneapi/v1/file/thumbnail");
        }

        this.httpUtils.uploadFile(url, params, new OnHttpListener() {

            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "onSuccess: upload image thumb");
                // Only the local copy in the cache is deleted. On failure the file is left in
                // place and the error is logged.
                new DeleteFileAPI().delete(file);
            }

            @Override
            public void onFailure(Throwable e, int errorNo, String strMsg) {
                Log.e(TAG, "onFailure: upload image thumb ," + strMsg);
            }
        });
    }

    /**
     * Reads the title, album and artist tags of an audio file and only logs them. Errors from
     * opening the source are caught and printed.
     */
    private void getAudioInfo(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Log.d(TAG, "audio path:" + path);
        try {

            mediaMetadataRetriever.setDataSource(path);
            //音乐标题
            String title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            Log.d(TAG, "audio title: " + title);
            //专辑名
            String album = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            Log.d(TAG, "album name: " + album);
            //艺术家
            String artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            Log.d(TAG, "artist: " + artist);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
