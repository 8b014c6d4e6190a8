/*
 * Loads a full programme guide, either from an XMLTV-style XML source or from a JSON dump, into an
 * EpgProviders store on a background ParserThread. start stops any earlier worker, picks a batch
 * size from the server type and launches the thread, whose parse method dispatches on the request
 * type. For XML, the source is downloaded or copied into a scratch directory and decompressed if
 * needed. The file is then read twice: once to collect channel display names, and once to read
 * programmes, each mapped to one or more service ids. Both formats buffer rows and flush them in
 * provider transactions of mAllEpgCommitMax rows, telling the listener after each batch. Callers
 * can pause the worker with parsingWait, resume it with parsingNotify and cancel it with stop,
 * which also runs when the volume holding the file being read starts ejecting.
 */
package tv.solvinia.mytvonline.epg.parser;

import android.content.Context;
import android.os.Environment;
import android.os.storage.DiskInfo;
import android.os.storage.VolumeInfo;
import android.os.storage.VolumeRecord;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.FileUncompress;
import tv.solvinia.mytvonline.common.util.FileUtils;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.db.EpgProviders;
import tv.solvinia.netlib.OkDownloader;

public class EpgAllParser {
    /**
     * Scratch directory on external storage for downloaded, copied and extracted guide files. Each
     * XML run empties it before use, so nothing stored there outlives the next run.
     */
    private static final String TEMP_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getPath() + "/temp_xml";
    /**
     * Monitor the worker blocks on while paused; parsingNotify calls notifyAll on it to release
     * the worker.
     */
    private final Object ALL_EPG_PARSING_LOCK = new Object();
    /**
     * Serialises batch flushes, so each begin, insert and commit sequence runs while one thread
     * holds this lock.
     */
    private final Object INSERT_LOCK = new Object();
    /**
     * Chooses the batch size in start and the sleep between XML batches: type 10 gets 2000 rows
     * and a 1 ms sleep, any other type gets 500 rows and 100 ms.
     */
    private final int mServerType;
    /**
     * Status shared with the listener. 0 means success, 1 cancel, 2 a download, I/O or parse
     * failure, 3 a failed connection, 5 a missing path or file, and 7 a failed extraction. Each
     * parse resets it to 0 before starting.
     */
    private int mErrCode;
    private Context mContext;
    private EpgParseListener mListener;
    private ParserThread mParserThread;
    /**
     * Rows per transaction, and also the length of every insert buffer, so a buffer index never
     * passes it before a flush empties the buffer.
     */
    private int mAllEpgCommitMax;
    /**
     * Path of the file a pull parser currently has open. It is set only while a pass reads the
     * file and cleared in finally blocks, and onVolumeStateChanged matches volume paths against
     * it.
     */
    private String mCurrentParsePath;

    private EpgProviders mEpgProvider;

    public EpgAllParser(Context context, int serverType) {
        mContext = context;
        mListener = null;
        mParserThread = null;
        mErrCode = 0;

        mServerType = serverType;
    }

    /**
     * Calls stop first, so only one ParserThread writes at a time, then creates and starts a fresh
     * worker for data. The listener and provider live on the outer object, so the worker reads
     * whatever these fields hold at the moment it uses them.
     */
    public void start(EpgParseRequestData data, EpgParseListener listener, EpgProviders epgProvider) {
        stop();

        mCurrentParsePath = null;
        if (mServerType == 10) {
            mAllEpgCommitMax = 2000;
        } else {
            mAllEpgCommitMax = 500;
        }
        // The chosen batch size is logged so a run's commit granularity can be checked afterwards.
        Clog.r("EpgAllParser", "EpgAllParser max = " + mAllEpgCommitMax);

        mListener     = listener;
        mEpgProvider = epgProvider;
        mParserThread = new ParserThread(data);
        mParserThread.start();
    }

    /**
     * Order matters here. The listener is cleared first so a stopping worker sends no further
     * callbacks, and an open all-transaction is rolled back. The worker is then flagged to cancel,
     * and parsingNotify wakes it if paused so it can see the flag and return. mParserThread is
     * nulled last because the outer parsingNotify needs it to reach the worker.
     */
    public void stop() {
        mCurrentParsePath = null;

        mListener = null;

        if (mEpgProvider != null && mEpgProvider.inTransactionAll()) {
            Clog.r("EpgAllParser", "rollback all transaction:");
            mEpgProvider.rollbackTransactionAll();
        }
        if (mParserThread != null) {
            mParserThread.setStop();
        }
        parsingNotify();
        mParserThread = null;
    }

    /**
     * Only forwards the pause request; it does nothing when no worker exists.
     */
    public void parsingWait() {
        if (mParserThread != null) {
            mParserThread.parsingWait();
        }
    }

    /**
     * Forwards the resume request. stop also calls it, so a paused worker is released before it is
     * dropped.
     */
    public void parsingNotify() {
        if (mParserThread != null) {
            mParserThread.parsingNotify();
        }
    }

    /**
     * Only logs; ejection of the volume being read is handled in onVolumeStateChanged.
     */
    public void onStorageStateChanged(String path, String oldState, String newState) {
        Clog.r("EpgAllParser", "onStorageStateChanged path:" + path
                + ", oldState:" + oldState + ", newState:" + newState);
    }

    /**
     * Cancels parsing when a volume whose path is a prefix of the file being read moves from
     * another state into STATE_EJECTING. Example: a volume at /mnt/x matches the parse path
     * /mnt/x/temp_xml/a.xml. Any other transition, or a null path on either side, leaves the
     * worker running.
     */
    public void onVolumeStateChanged(VolumeInfo vol, int oldState, int newState) {
        String path = vol.path;
        Clog.r("EpgAllParser", "onVolumeStateChanged vol:" + vol
                + ", oldState:" + oldState + ", newState:" + newState);

        Clog.r("EpgAllParser", "onVolumeStateChanged path:" + path + ", mCurrentParsePath:" + mCurrentParsePath);

        if (mCurrentParsePath != null && path != null && mCurrentParsePath.startsWith(path)) {
            if (oldState != newState && newState == VolumeInfo.STATE_EJECTING) {
                stop();
            }
        }
    }

    public void onUsbMassStorageConnectionChanged(boolean isConnect) {
    }

    public void onVolumeForgotten(String fsUuid) {

    }

    public void onDiskDestroyed(DiskInfo disk) {

    }

    public void onDiskScanned(DiskInfo disk, int volumeCount) {

    }

    public void onVolumeRecordChanged(VolumeRecord rec) {

    }


    /**
     * Worker for one parse request. It owns the cancel, pause and transaction flags that the outer
     * stop, parsingWait and parsingNotify act on.
     */
    public class ParserThread extends Thread {
        private EpgParseRequestData mParserData;
        /**
         * Both flags are set together by setStop. Either one suppresses the completion callback in
         * parse.
         */
        private boolean mIsExit;
        /**
         * Polled between parser events and between buffered inserts, so cancellation takes effect
         * at the next such point.
         */
        private boolean mIsCancel;
        /**
         * Pause request. parsingWait sets it, parsingNotify clears it under ALL_EPG_PARSING_LOCK,
         * and the parse loops block while it is true.
         */
        private boolean mAllEpgParsingWait;
        /**
         * True from epgAllBeginTransaction until epgAllCommitTransaction, so repeated begins or
         * commits reach the provider only once.
         */
        private boolean mAllEpgBeginTransaction;

        public ParserThread(EpgParseRequestData data) {
            mParserData = data;
            mIsExit     = false;
            mIsCancel   = false;
            mAllEpgParsingWait = false;
            mAllEpgBeginTransaction = false;
        }

        public void run() {
            parse(mParserData);
        }

        /**
         * Only raises flags. The worker notices them at its next check, so a blocking read has to
         * return, and a paused wait has to be notified, before the worker can exit.
         */
        public void setStop() {
            mIsExit = true;
            mIsCancel = true;
        }

        /**
         * Does nothing without a provider. It opens the provider's all-transaction only when this
         * worker has not already opened one.
         */
        public void epgAllBeginTransaction() {
            Clog.r("EpgAllParser",
                    "epgAllBeginTransaction  mEpgProvider:" + mEpgProvider);
            if (mEpgProvider == null) return;

            if (mAllEpgBeginTransaction == false) {
                mAllEpgBeginTransaction = true;
                mEpgProvider.beginTransactionAll();
            }
        }

        /**
         * Commits only a transaction this worker began. It runs after each batch and on cancel, so
         * rows inserted before a cancel are kept.
         */
        private void epgAllCommitTransaction() {
            Clog.r("EpgAllParser",
                    "epgAllCommitTransaction  mEpgProvider:" + mEpgProvider);
            if (mEpgProvider == null) return;

            if (mAllEpgBeginTransaction == true) {
                mAllEpgBeginTransaction = false;
                mEpgProvider.commitTransactionAll();
            }
        }

        /**
         * Only sets the flag; the worker blocks at its next loop check. The request is refused and
         * logged when the worker is exiting or already paused.
         */
        public void parsingWait() {
            Clog.r("EpgAllParser", "parsingWait mIsExit = " + mIsExit);
            Clog.r("EpgAllParser", "parsingWait mAllEpgParsingWait = " + mAllEpgParsingWait);
            if (mParserThread != null) {
                Clog.r("EpgAllParser", "parsingWait thread state = "
                        + mParserThread.getState()); //RUNNABLE, WAITING, TIMED_WAITING
            }

            if (mIsExit != true && mAllEpgParsingWait == false) {
                mAllEpgParsingWait = true;
            } else {
                Clog.r("EpgAllParser", "parsingWait error");
            }
        }

        /**
         * Clears the flag and wakes the worker under the same lock the worker waits on. Because
         * the worker re-checks the flag inside that lock, it cannot miss the wake-up. A call with
         * no pause pending is logged and ignored.
         */
        public void parsingNotify() {
            Clog.r("EpgAllParser", "parsingNotify mIsExit = " + mIsExit);
            Clog.r("EpgAllParser", "parsingNotify mAllEpgParsingWait = " + mAllEpgParsingWait);
            if (mParserThread != null) {
                Clog.r("EpgAllParser", "parsingNotify thread state = "
                        + mParserThread.getState()); //RUNNABLE, WAITING, TIMED_WAITING
            }

            synchronized (ALL_EPG_PARSING_LOCK) {
                if (mAllEpgParsingWait == false) {
                    Clog.r("EpgAllParser", "parsingNotify error");
                    return;
                }

                mAllEpgParsingWait = false;
                ALL_EPG_PARSING_LOCK.notifyAll();
            }
        }


        /**
         * mErrCode and the parse path are reset before dispatch. A request type other than XML_ALL
         * or STK_JSON_ALL parses nothing, and the listener then receives 0 and 0.
         */
        private void parse(EpgParseRequestData data) {
            EpgParseType type = data.getType();
            int errCode     = 0;

            mErrCode = 0;
            mCurrentParsePath = null;
            if (type == EpgParseType.XML_ALL) {
                errCode = xmlAllParsing(data);
            } else if (type == EpgParseType.STK_JSON_ALL) {
                errCode = jsonAllParsingStream(data);
            }

            // There is no completion callback after a cancel or stop. Otherwise the listener gets
            // the status in mErrCode together with the routine's return value, which is the
            // buffered row count on normal completion.
            if (mIsCancel != true && mIsExit != true) {
                if (mListener != null) {
                    mListener.onParserComplete(data, mErrCode, errCode);
                }
            }
        }

        /**
         * Prepares a local, uncompressed copy of the XML source and hands it to the two-pass
         * parser. Returns that parser's row count, or 0 when preparation fails, with mErrCode
         * holding the reason.
         */
        private int xmlAllParsing(EpgParseRequestData data) {
            int     errCode     = 0;
            String  filePath    = null;
            EpgParseType type   = null;
            File            file        = null;

            mErrCode = 0;
            Clog.r("EpgAllParser","xmlAllParsing start");
            long startXmlParsing = System.currentTimeMillis();
            File dir = null;
            filePath    = data.getFilePath();
            type        = data.getType();

            // Empties the scratch directory so files from an earlier run cannot be picked up
            // later. For example, the zip branch of uncompressFile returns the first xml file it
            // lists.
            dir = new File(TEMP_DOWNLOAD_PATH);
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null && files.length > 0) {
                    for (File sub : files) {
                        sub.delete();
                    }
                }
            }

            // An empty path ends the run at once with status 5.
            if (TextUtils.isEmpty(filePath)) {
                Clog.e("EpgAllParser", "xmlAllParsing path is null");
                mErrCode = 5;
                return errCode;
            }

            String realFilePath = null;
            // A URL is downloaded into the scratch directory. On failure xmlDownload has already
            // set mErrCode to 1, 2 or 3, and 0 is returned.
            if (filePath.startsWith("http://") || filePath.startsWith("https://")) {

                realFilePath = xmlDownload(data, filePath);
                if (TextUtils.isEmpty(realFilePath)) {
                    Clog.r("EpgAllParser", "xmlAllParsing download filePath is null");
                    return errCode;
                }

            } else {
                // A local file is copied into the scratch directory under its own name, so the
                // final deletion removes only the copy and leaves the caller's file in place. A
                // missing source leaves realFilePath null, and the run ends with status 5.
                if (!TextUtils.isEmpty(filePath)) {
                    File source = new File(filePath);
                    if (source.exists()) {
                        realFilePath = TEMP_DOWNLOAD_PATH + "/" + source.getName();
                        FileUtils.copy(filePath, realFilePath);
                    }
                }

            }


            Clog.r("EpgAllParser","xmlAllParsing filePath  = " + realFilePath);
            // Reached with a null path when a local source was missing; the file check below also
            // catches a copy that was not created.
            if (TextUtils.isEmpty(realFilePath)) {
                Clog.e("EpgAllParser", "xmlAllParsing filePath is null");
                mErrCode = 5;

            } else {

                file = new File(realFilePath);
                if (file.exists() == false) {
                    Clog.e("EpgAllParser", "xmlAllParsing file not exist");
                    mErrCode = 5;

                } else {

                    // uncompress file
                    File zipDir = new File(TEMP_DOWNLOAD_PATH);
                    if (!zipDir.exists()) {
                        zipDir.mkdir();
                    }

                    // Extraction is chosen by the name's ending only, ignoring case. For example,
                    // a.xml.gz or a.zip is extracted, while a.xml is parsed as is.
                    boolean isUncompress = (realFilePath.toLowerCase().endsWith("gz") || realFilePath.toLowerCase().endsWith(
                            "zip") || realFilePath.toLowerCase().endsWith("gzip"));
                    if (isUncompress) {
                        String zipFilePath = null;
                        try {
                            // Any exception during extraction is caught and treated like a null
                            // result, which becomes status 7.
                            zipFilePath = uncompressFile(TEMP_DOWNLOAD_PATH, file.getName());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Status 7 skips parsing; otherwise file now points at the extracted xml.
                        if (TextUtils.isEmpty(zipFilePath)) {
                            mErrCode = 7;
                        } else {
                            file = new File(zipFilePath);
                        }
                    }

                    if (mErrCode != 7) {
                        errCode = xmlAllParsing(data, file);
                    }
                }
            }
            long endXmlParsing = System.currentTimeMillis();
            Clog.r("EpgAllParser","xmlAllParsing duration = " + (endXmlParsing-startXmlParsing));
            Clog.r("EpgAllParser","xmlAllParsing file delete  = " + realFilePath);
            // Deletes the downloaded or copied source. Extracted files stay in the scratch
            // directory until the next run empties it.
            if(!TextUtils.isEmpty(realFilePath)) {
                File delFile = new File(realFilePath);
                if (delFile.exists()) {
                    delFile.delete();
                }
            }

            return errCode;
        }

        /**
         * Downloads the guide at the URL into the scratch directory and returns the saved path, or
         * null with mErrCode set. The status is 1 on cancel, 2 when no content type is found or
         * anything throws, and 3 when the connection fails. The saved name is chosen so that
         * xmlAllParsing's extension check picks the right extractor.
         */
        private String xmlDownload(EpgParseRequestData data, String realFilePath) {

            Clog.d("EpgAllParser", "xmlDownload " + realFilePath);
            FileOutputStream fos = null;
            InputStream is = null;
            String svcType = null;
            OkDownloader downloader = null;
            try {
                // Clearing first leaves the saved file as the only entry in the directory.
                File dir = new File(TEMP_DOWNLOAD_PATH);
                if (!dir.exists()) {
                    dir.mkdir();
                } else {
                    File[] files = dir.listFiles();
                    for (File sub : files) {
                        sub.delete();
                    }
                }
                downloader = new OkDownloader(realFilePath);
                if (downloader.isConnectSuccess()) {

                    int status = downloader.getStatusCode();
                    Clog.r("EpgAllParser","xmlDownload status = " + status);

                    // Only 301, 302 and 303 count as redirects. Any other non-200 status goes on
                    // to read the body as the guide.
                    boolean redirect = false;
                    if (status != HttpURLConnection.HTTP_OK) {
                        if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER) {
                            redirect = true;
                        }
                    }
                    Clog.r("EpgAllParser","xmlDownload redirect = " + redirect);

                    // Follows a single redirect by hand. The first body is closed, then the
                    // Location URL is fetched with the Set-Cookie value sent back as Cookie, gzip
                    // requested, and two values of 30000 ms. A second redirect is not followed.
                    if (redirect) {
                        String newUrl = downloader.getResponse().header("Location");
                        String cookies = downloader.getResponse().header("Set-Cookie");
                        downloader.getResponse().body().close();

                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Cookie", cookies);
                        headers.put("Accept-Encoding", "gzip");
                        downloader = new OkDownloader(newUrl, 30 * 1000L, 30 * 1000L, headers);
                    }

                    // svcType starts as the media type reported for the body and may be replaced
                    // by the content encoding below; it drives both the naming and the failure
                    // branch.
                    svcType = downloader.getResponse().body().contentType().type();
                    String contentDisposition = downloader.getResponse().header("Content-Disposition");
                    String contentEncoding = downloader.getResponse().header("Content-Encoding");
                    // The total size is passed to onDownloadStart so the listener can report
                    // progress against it.
                    long totalSize = downloader.getTotalSize();
                    if(mListener != null) {
                        mListener.onDownloadStart(data, realFilePath, totalSize);
                    }

                    Clog.r("EpgAllParser","xmlDownload content type = " + svcType);
                    Clog.r("EpgAllParser","xmlDownload Content-Disposition = " + contentDisposition);
                    Clog.r("EpgAllParser","xmlDownload contentEncoding = " + contentEncoding);
                    Clog.r("EpgAllParser","xmlDownload totalSize : " + totalSize);
                    String fileName = null;
                    // Takes the text after the first equals sign of the part that contains
                    // filename=. Example: attachment; filename="guide.xml" gives "guide.xml" with
                    // its quotes, which are stripped below.
                    if (TextUtils.isEmpty(contentDisposition) == false){
                        String[] strings = contentDisposition.split(";");
                        if (strings != null) {
                            for ( String string : strings) {
                                if (string.contains("filename=") == true) {
                                    int startIndex = string.indexOf("=");
                                    if (startIndex != -1) {
                                        fileName = string.substring(startIndex + 1);
                                    }
                                }
                            }
                        }
                    }
                    // Keeps only the last path component and rejects . and .., so the saved file
                    // is always created directly inside the scratch directory.
                    if (fileName != null) {
                        fileName = new File(fileName.replaceAll("\"", "")).getName();
                        if (".".equals(fileName) || "..".equals(fileName)) {
                            fileName = null;
                        }
                    }
                    Clog.r("EpgAllParser","xmlDownload fileName1 = " + fileName);

                        // A gzip Content-Encoding replaces the content type for naming, so a body
                        // sent with that encoding is saved with a .gz ending.
                        if (!TextUtils.isEmpty(contentEncoding) && (contentEncoding.endsWith("gzip") || contentEncoding.endsWith("gz")) ){
                            svcType = contentEncoding;
                        }
                    Clog.r("EpgAllParser","xmlDownload file type = " + svcType);
                    // Picks the saved name. When the type names a compressed form, a server-given
                    // name gets .gz or .zip appended, and an unnamed body becomes temp.gz or
                    // temp.zip. Otherwise, a name containing gz gets .gz appended, one containing
                    // zip gets .zip, and any other name becomes temp.xml. Example: encoding gzip
                    // with the name guide.xml gives guide.xml.gz.
                    if (svcType != null) {
                        if (svcType.contains("gzip") || svcType.contains("gz") ||
                            svcType.contains("zip") || svcType.contains("octet-stream")) {

                            if (TextUtils.isEmpty(fileName) == false) {
                                fileName = fileName.replaceAll("\"", "");
                                if (svcType.contains("gzip") || svcType.contains("gz")) {
                                    fileName = fileName + ".gz";
                                } else if (svcType.contains("zip")) {
                                    fileName = fileName + ".zip";
                                } else if (fileName.endsWith("gzip")) {
                                    fileName = fileName.replaceAll("gzip", "gz");
                                }
                            } else {
                                if (realFilePath.endsWith("gz") || realFilePath.endsWith("gzip")) {
                                    fileName = "temp" + ".gz";
                                } else if (svcType.endsWith("gzip") || svcType.endsWith("gz")) {
                                    fileName = "temp" + ".gz";
                                } else {
                                    fileName = "temp" + ".zip";
                                }
                            }
                        } else {
                            if (TextUtils.isEmpty(fileName) == false) {
                                fileName = fileName.replaceAll("\"", "");
                                if (fileName.contains("gzip") || fileName.contains("gz")) {
                                    fileName = fileName + ".gz";
                                } else if (fileName.contains("zip")) {
                                    fileName = fileName + ".zip";
                                } else if (fileName.endsWith("gzip")) {
                                    fileName = fileName.replaceAll("gzip", "gz");
                                } else {
                                    fileName = "temp" + ".xml";
                                }
                            } else {
                                // Unnamed bodies of other types are named from the URL. A URL
                                // containing .gzip, .gz or .zip, checked in that order, gives
                                // temp.gzip, temp.gz or temp.zip; anything else gives temp.xml.
                                if (realFilePath.contains(".gzip")) {
                                    fileName = "temp" + ".gzip";
                                } else if (realFilePath.contains(".gz")) {
                                    fileName = "temp" + ".gz";
                                } else if (realFilePath.contains(".zip")) {
                                    fileName = "temp" + ".zip";
                                } else {
                                    fileName = "temp" + ".xml";
                                }
                            }
                        }
                        String filePath = TEMP_DOWNLOAD_PATH + "/" + fileName;
                        File saveFile = new File(filePath);
                        if (saveFile.exists()) {
                            saveFile.delete();
                        }
                        fos = new FileOutputStream(saveFile);

                        // write output...
                        byte data_buf[] = new byte[2048];
                        int read;
                        is = downloader.getInputStream();
                        // Copies in 2048-byte chunks and checks the cancel flag after each write.
                        // A cancel leaves the partial file behind and returns null with status 1.
                        while ((read = is.read(data_buf)) > 0) {
                            fos.write(data_buf, 0, read);

                            if (mIsCancel) {
                                fos.flush();
                                Clog.r("EpgAllParser", "downloadAndSave cancel");
                                mErrCode = 1;
                                return null;
                            }
                        }
                        fos.flush();

                        // onDownloadSuccess receives both the URL and the local path; the local
                        // path is what xmlAllParsing reads next.
                        if(mListener != null) {
                            mListener.onDownloadSuccess(data, realFilePath, filePath);
                        }
                        return filePath;

                    } else {
                        mErrCode = 2;
                    }

                } else {
                    mErrCode = 3;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mErrCode = 2;
            } finally {
                // Closes the file, the stream and the connection on every exit, including the
                // cancel return.
                try {
                    if (fos != null)
                        fos.close();

                    if (is != null)
                        is.close();

                    if (downloader != null)
                        downloader.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }


        /**
         * Builds 53 buckets: indexes 0 to 25 for ids starting A to Z, 26 to 51 for a to z, and 52
         * for anything else. Every bucket is created here, so lists made by this method never hold
         * a null bucket.
         */
        private ArrayList<Map<String, ArrayList<XmlChannelData>>> createXmlChannelMap() {
            ArrayList<Map<String, ArrayList<XmlChannelData>>> xmlChannelMap = new ArrayList<Map<String, ArrayList<XmlChannelData>>>(53);
            for (int i=0; i<53 ; i++) {
                xmlChannelMap.add(new HashMap<String, ArrayList<XmlChannelData>>());
            }
            return xmlChannelMap;
        }

        /**
         * Adds one display name for a channel id to the bucket picked by the id's first character.
         * One id may collect several names, duplicates included. Returns false, storing nothing,
         * when either value is empty. Example: id x1 starts with x, and 'x' - 'a' + 26 = 49, so it
         * lands in bucket 49.
         */
        private boolean putChannelMap(ArrayList<Map<String, ArrayList<XmlChannelData>>> xmlChanneList, final String epgChannelId, final String displayName) {
            if (TextUtils.isEmpty(displayName) || TextUtils.isEmpty(epgChannelId)) {
                Clog.r("EpgAllParser", "putChannelMap error epgChannelId:" + epgChannelId
                        + ", displayName:" + displayName);
                return false;
            }

            char ch = epgChannelId.charAt(0);
            int mapIndex = 0;
            if (ch >= 'A' && ch <= 'Z') {
                mapIndex = ch - 'A';
            } else if (ch >= 'a' && ch <= 'z') {
                mapIndex = ch - 'a' + 26;
            } else {
                mapIndex = 52;
            }

            Map<String, ArrayList<XmlChannelData>> newChannelMap = xmlChanneList.get(mapIndex);
            if (newChannelMap == null) {
                newChannelMap = new HashMap<String, ArrayList<XmlChannelData>>();
                ArrayList<XmlChannelData> newXmlChannelDataList = new ArrayList<XmlChannelData>();
                XmlChannelData xmlChannelData = new XmlChannelData(epgChannelId, displayName);
                newXmlChannelDataList.add(xmlChannelData);
                newChannelMap.put(epgChannelId, newXmlChannelDataList);
                xmlChanneList.set(mapIndex, newChannelMap);
            } else {
                ArrayList<XmlChannelData> xmlChannelDataList = newChannelMap.get(epgChannelId);
                if (xmlChannelDataList == null) {
                    xmlChannelDataList = new ArrayList<XmlChannelData>();
                }
                XmlChannelData xmlChannelData = new XmlChannelData(epgChannelId, displayName);
                xmlChannelDataList.add(xmlChannelData);
                newChannelMap.put(epgChannelId, xmlChannelDataList);
            }

            return true;
        }

        /**
         * Must use the same first-character rule as putChannelMap, or stored ids would be searched
         * in the wrong bucket. Returns null for a null list, an empty id or an unknown id.
         */
        private ArrayList<XmlChannelData> getEpgXmlChannelDatas(ArrayList<Map<String, ArrayList<XmlChannelData>>> xmlChannelList, final String epgChannelId) {
            if (xmlChannelList == null) return null;
            if (TextUtils.isEmpty(epgChannelId)) {
                Clog.r("EpgAllParser", "getEpgXmlChannelDatas epgChannelId = " + epgChannelId);
                return null;
            }

            char ch = epgChannelId.charAt(0);
            int mapIndex = 0;
            if (ch >= 'A' && ch <= 'Z') {
                mapIndex = ch - 'A';
            } else if (ch >= 'a' && ch <= 'z') {
                mapIndex = ch - 'a' + 26;
            } else {
                mapIndex = 52;
            }

            Map<String, ArrayList<XmlChannelData>> newChannelMap = xmlChannelList.get(mapIndex);
            if (newChannelMap == null) return null;

            return newChannelMap.get(epgChannelId);
        }

        /**
         * Empties each bucket map but keeps the 53 entries, releasing the collected names at the
         * end of a run.
         */
        private void clearXmlChannelList(ArrayList<Map<String, ArrayList<XmlChannelData>>> xmlChannelList) {
            if (xmlChannelList != null) {
                for (Map<String, ArrayList<XmlChannelData>> xmlChannelMap : xmlChannelList) {
                    if (xmlChannelMap != null) {
                        xmlChannelMap.clear();
                    }
                }
            }
        }

        /**
         * First pass over the whole XML file. It collects each channel's display-name texts and
         * registers them under the channel id when the channel closes. Returns the bucket list
         * with mErrCode 0, or null with 1 on cancel or 2 on a parse or read error. Example: a
         * channel c1 with display names One and Uno adds two entries under c1.
         */
        private ArrayList<Map<String, ArrayList<XmlChannelData>>> getXmlChannelList(File file) {

            Clog.r("EpgAllParser","getXmlChannelList start");

            if (file == null || file.exists() == false) {
                Clog.r("EpgAllParser","getXmlChannelList file error");
                mErrCode = 5;
                return null;
            }

            // 현재 파싱 중 파일 경로 설정
            mCurrentParsePath = file.getPath();

            long startRead = System.currentTimeMillis();

            ArrayList<Map<String, ArrayList<XmlChannelData>>> xmlChannelList = createXmlChannelMap();

            XmlPullParser xpp   = null;

            InputStream input = null;
            int channelCount = 0;
            try {
                input = new FileInputStream(file);

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

                factory.setNamespaceAware(true);
                xpp = factory.newPullParser();
                xpp.setInput(input, null);

                int eventType = xpp.getEventType();

                // The stack keeps currentTag equal to the innermost open element, so whitespace
                // after a closing display-name is attributed to channel and is not taken as a
                // name.
                ArrayList<String> tagStack = new ArrayList<String>();
                ArrayList<String> displayNameList = new ArrayList<String>();

                String currentTag = null;
                String channelId = null;

                while (eventType != xpp.END_DOCUMENT) {
                    if (mIsCancel == true) {
                        Clog.r("EpgAllParser", "getXmlChannelList canceled");
                        mErrCode = 1;
                        return null;
                    }

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            currentTag = xpp.getName();
                            tagStack.add(currentTag);
                            if ("channel".equals(currentTag)) {
                                channelId = xpp.getAttributeValue(null, "id");
                            }
                            break;

                        case XmlPullParser.TEXT:
                            if ("display-name".equals(currentTag)) {
                                String displayName = xpp.getText();
                                if (!TextUtils.isEmpty(displayName)) {
                                    displayNameList.add(displayName);
                                    // Counts accepted display names, not channels; the count is
                                    // used only in the log.
                                    channelCount++;
                                }
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            String endTag = xpp.getName();
                            tagStack.remove(tagStack.size() - 1);
                            // currentTag set
                            if (0 < tagStack.size()) {
                                currentTag = tagStack.get(tagStack.size() - 1);
                            }

                            // A channel without an id, or without any name, registers nothing. The
                            // pending names and id are reset either way so they cannot carry over
                            // into the next channel.
                            if ("channel".equals(endTag)) {
                                //등록
                                if (!TextUtils.isEmpty(channelId) && displayNameList.size() > 0) {
                                    for (String displayName : displayNameList) {
                                        putChannelMap(xmlChannelList, channelId, displayName);
                                    }
                                }
                                displayNameList.clear();
                                channelId = null;
                            }
                            break;
                    }
                    eventType = xpp.next();
                }

                mErrCode = 0;

            } catch (final XmlPullParserException ex) {
                ex.printStackTrace();
                Clog.e("EpgAllParser", "getXmlChannelList XmlPullParserException");
                Clog.e("EpgAllParser", "Exception xpp getName = " + xpp.getName());
                Clog.e("EpgAllParser", "Exception xpp getText = " + xpp.getText());
                Clog.e("EpgAllParser", "Exception xpp getPositionDescription = " + xpp.getPositionDescription());
                mErrCode = 2;
                return null;
            } catch (final IOException ex) {
                ex.printStackTrace();
                Clog.e("EpgAllParser", "getXmlChannelList IOException");
                mErrCode = 2;
                return null;
            } finally {
                // Cleared on every exit, so an eject after this pass no longer matches until the
                // second pass sets the path again.
                mCurrentParsePath = null;
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            long endRead = System.currentTimeMillis();
            Clog.r("EpgAllParser","getXmlChannelList finish : " + (endRead-startRead) + "msec");
            Clog.r("EpgAllParser","getXmlChannelList finish channel count = " + channelCount);
            return xmlChannelList;
        }

        /**
         * Resolves an XML channel id to service ids. The EpgManager map keyed by the id is tried
         * first, and a non-empty hit is returned on its own. Otherwise every display name
         * collected for the id is looked up and all matches are concatenated. Returns null when
         * the id is empty or neither step finds anything.
         */
        private ArrayList<Long> getLiveSvcIdList(ArrayList<Map<String, ArrayList<XmlChannelData>>> xmlChannelList, final String epChannelId) {
            if (TextUtils.isEmpty(epChannelId)) {
                Clog.r("EpgAllParser", "getLiveSvcId epChannelId is null");
                return null;
            }
            ArrayList<Long> svcIdList = null;

            // 1. channelId 기준으로 검색
            HashMap<String, ArrayList<Long>> channelSvcIdMap = EpgManager.getInstance().getTvChannelSvcIdMapShort(epChannelId);
            if (channelSvcIdMap != null) {
                svcIdList = channelSvcIdMap.get(epChannelId);

                if (svcIdList != null && svcIdList.size() > 0) {
                    return svcIdList;
                }
            }


            // 2. 1번으로 검색되지 않을 경우 xml 파일에서 display_name 가져오기
            if (xmlChannelList != null) {
                ArrayList<XmlChannelData> xmlChannelDataList = getEpgXmlChannelDatas(xmlChannelList, epChannelId);
                if (xmlChannelDataList != null && xmlChannelDataList.size() > 0) {
                    for (XmlChannelData xmlChannelData : xmlChannelDataList) {

                        channelSvcIdMap = EpgManager.getInstance().getTvChannelSvcIdMap(xmlChannelData.displayName);

                        // 4. tv_channels 기준으로 display_name 과 매채
                        if (channelSvcIdMap != null) {
                            ArrayList<Long> tempList = channelSvcIdMap.get(xmlChannelData.displayName);

                            if (tempList != null && tempList.size() > 0) {
                                if (svcIdList == null)
                                    svcIdList = new ArrayList<Long>();
                                svcIdList.addAll(tempList);
                            }
                        }
                    }
                }
            }

            return svcIdList;
        }

        /**
         * Second pass. It streams programme elements and keeps those that overlap the validity
         * window and name a channel. Each kept programme is resolved to service ids, one row per
         * service is buffered, and full buffers are flushed in transactions. Returns the rows
         * buffered, 0 when the first pass fails, and 1 on cancel. onParserStart fires before any
         * check.
         */
        private int xmlAllParsing(EpgParseRequestData data, File file) {
            int         epgCount    = 0;
            int         errorCount  = 0;
            mErrCode = 0;

            Clog.r("EpgAllParser","xmlAllParsing start");
            if (mListener != null) {
                mListener.onParserStart(data);
            }

            if (file == null) {
                Clog.r("EpgAllParser","xmlAllParsing file is null");
                return 0;
            }

            ArrayList<Map<String, ArrayList<XmlChannelData>>> xmlChannelList = getXmlChannelList(file);
            // Any first-pass failure aborts before programmes are read, and mErrCode keeps the
            // first pass's status.
            if (xmlChannelList == null || xmlChannelList.size() == 0 || mErrCode != 0) {
                Clog.r("EpgAllParser","xmlAllParsing xmlChannelList = " + xmlChannelList);
                Clog.r("EpgAllParser","xmlAllParsing error = " + mErrCode);
                clearXmlChannelList(xmlChannelList);
                return 0;
            }

            long startTime = System.currentTimeMillis();
            long endTime = 0;

            String startAttr    = null;
            String stopAttr     = null;

            long startTimestamp = 0;
            long endTimestamp   = 0;
            long limitTimestamp = 0;

            XmlPullParser xpp                   = null;
            InputStream          inputStream    = null;
            String currentDate                  = String.valueOf(startTime);
            // The window depends on the global server type from ConnectionsManager, not on
            // mServerType.
            int serverType = ConnectionsManager.getInstance().getServerType();
            // programmes starting after this window are skipped: 100 days for server type 1, else 2 days
            long validTime = 172800000L;
            if (serverType == 1) {
                validTime = 8640000000L;
            }
            // Example with a 2-day validTime: a programme is kept when it ends at or after now and
            // starts no later than now plus 2 days. One that ended a minute ago, or one that
            // starts in 3 days, is skipped.
            limitTimestamp = startTime + validTime;
            // One buffer is reused for the whole run; entries are nulled as they are inserted.
            XmlEpgData[] insertBuffer = new XmlEpgData[mAllEpgCommitMax];
            int bufferCount = 0;
            try {

                // start txt extract
                mCurrentParsePath = file.getPath();

                inputStream = new FileInputStream(file);

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);

                xpp = factory.newPullParser();
                xpp.setInput(inputStream, null);

                int eventType = xpp.getEventType();
                Clog.r("EpgAllParser", "xmlAllParsing now = " + startTime);

                // Set when the current programme is rejected. While it is set, titles,
                // descriptions and languages inside that programme are ignored, and the closing
                // programme tag resets it for the next one.
                boolean isLimitOver      = false;
                XmlEpgData xmlEpgData   = null;
                ArrayList<String> tagStack = new ArrayList<String>();
                String currentTag = null;
                String subLang = null;
                String title = null;
                String descript = null;

                while (eventType != xpp.END_DOCUMENT) {

                    if (mIsCancel == true) {
                        Clog.r("EpgAllParser", "xmlAllParsing canceled");
                        epgAllCommitTransaction();
                        return 1;
                    }

                    // Pause point between parser events. The flag is checked again inside the lock
                    // because parsingNotify may have cleared it in between; an interrupt simply
                    // resumes parsing.
                    if (mAllEpgParsingWait == true) {
                        synchronized (ALL_EPG_PARSING_LOCK) {
                            try {
                                Clog.r("EpgAllParser", "xmlAllParsing wait");
                                if (mAllEpgParsingWait == true) {
                                    ALL_EPG_PARSING_LOCK.wait();
                                }
                                Clog.r("EpgAllParser", "xmlAllParsing resume");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // start tag
                            currentTag = xpp.getName();
                            tagStack.add(currentTag);
                            if (isLimitOver == false && (!TextUtils.isEmpty(currentTag))) {
                                if (currentTag.equals("programme")) {
                                    startAttr = xpp.getAttributeValue(null, "start");
                                    stopAttr = xpp.getAttributeValue(null, "stop");

                                    // Each timestamp is updated only when its attribute is
                                    // present; otherwise the value from the previous programme
                                    // takes part in the window test.
                                    if (startAttr != null) {
                                        startTimestamp = getTime(startAttr.split(" "));
                                    }
                                    if (stopAttr != null) {
                                        endTimestamp = getTime(stopAttr.split(" "));
                                    }
                                    String channelIdAttr = xpp.getAttributeValue(null, "channel");
                                    if (endTimestamp >= startTime &&
                                                limitTimestamp >= startTimestamp &&
                                                TextUtils.isEmpty(channelIdAttr) == false) {
                                        // 데이터 갱신
                                        xmlEpgData = new XmlEpgData(startTimestamp, endTimestamp);
                                        xmlEpgData.setEpgChannelId(channelIdAttr);
                                    } else {
                                        isLimitOver = true;
                                    }
                                } else if (currentTag.equals("title")) {
                                    subLang = xpp.getAttributeValue(null, "lang");
                                } else if (currentTag.equals("desc")) {
                                    subLang = xpp.getAttributeValue(null, "lang");
                                } else if (currentTag.equals("episode-num")) {
                                    subLang = xpp.getAttributeValue(null, "lang");
                                }
                            }
                            break;

                        case XmlPullParser.TEXT:
                            if (isLimitOver == false && (!TextUtils.isEmpty(currentTag))) {
                                // When an element's text arrives in several events, the last
                                // non-empty one is kept.
                                if (currentTag.equals("title")) {
                                    if (TextUtils.isEmpty(xpp.getText()) == false) {
                                        title = xpp.getText();
                                    }
                                } else if (currentTag.equals("desc")) {
                                    if (TextUtils.isEmpty(xpp.getText()) == false) {
                                        descript = xpp.getText();
                                    }
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            String endTag = xpp.getName();
                            tagStack.remove(tagStack.size() - 1);
                            // currentTag set
                            if (0 < tagStack.size()) {
                                currentTag = tagStack.get(tagStack.size() - 1);
                            }

                            if (!TextUtils.isEmpty(endTag)) {

                                // Each closing title adds a title with its language, and each
                                // closing desc sets the description through setDescript. Both then
                                // reset the pending text and language.
                                if (endTag.equals("title")) {
                                    if (isLimitOver == false) {
                                        if (xmlEpgData != null && !TextUtils.isEmpty(title)) {
                                            xmlEpgData.addTitle(new LangString(subLang, title));
                                        }
                                        subLang = null;
                                        title = null;
                                    }
                                } else if (endTag.equals("desc")) {
                                    if (isLimitOver == false) {
                                        if (xmlEpgData != null && !TextUtils.isEmpty(descript)) {
                                            xmlEpgData.setDescript(new LangString(subLang, descript));
                                        }
                                        subLang = null;
                                        descript = null;
                                    }
                                } else if (endTag.equals("programme")) {
                                    // Rows are built only for an accepted programme, and each
                                    // matched service gets its own copy of the times, channel id,
                                    // title and description. Example: with a batch size of 500, a
                                    // programme matching 3 services adds 3 rows, and the row that
                                    // brings the count to 500 triggers a flush.
                                    if (isLimitOver == false && TextUtils.isEmpty(xmlEpgData.getEpgChannelId()) == false) {

                                        // 1. channel id iptv table 검색
                                        // 2. channel id xmlTV 의 display name 매칭
                                        // 3. 해당 채널 id 리스트를 얻음
                                        // 4. 여러개의 tv_channel 의 display_name 과 매칭되어
                                        //    각각의 epg insert
                                        ArrayList<Long> svcIdList = getLiveSvcIdList(xmlChannelList, xmlEpgData.getEpgChannelId());
                                        if (svcIdList != null && svcIdList.size() > 0) {

                                            for (Long svcId : svcIdList) {
                                                // 데이터 삽입
                                                XmlEpgData insertData = new XmlEpgData(xmlEpgData.getStartTimeMs(), xmlEpgData.getEndTimeMs());
                                                insertData.setEpgChannelId(xmlEpgData.getEpgChannelId());
                                                insertData.setEpgJsonId(xmlEpgData.getEpgJsonId());
                                                insertData.setDescript(xmlEpgData.getDescript());
                                                insertData.addTitle(xmlEpgData.getTitle());
                                                insertData.setSvcId(svcId);

                                                // The fill check follows every single row, so the
                                                // buffer is flushed exactly when it fills and the
                                                // index never runs past its length.
                                                insertBuffer[bufferCount++] = insertData;
                                                epgCount++;


                                                // max epg insert
                                                if (bufferCount >= mAllEpgCommitMax) {
                                                    // The whole batch goes into one provider
                                                    // transaction. A cancel during the batch commits the
                                                    // rows already inserted and returns 1. A null
                                                    // provider stops the loop, and the rows not yet
                                                    // inserted are dropped when bufferCount is reset.
                                                    synchronized (INSERT_LOCK) {

                                                        epgAllBeginTransaction();
                                                        for (int i = 0; i < bufferCount; i++) {
                                                            if (insertBuffer[i] != null) {
                                                                if (mIsCancel == true) {
                                                                    Clog.r("EpgAllParser", "xmlAllParsing canceled");
                                                                    epgAllCommitTransaction();
                                                                    clearXmlChannelList(xmlChannelList);
                                                                    return 1;
                                                                }

                                                                if (mEpgProvider == null) break;
                                                                mEpgProvider.insertEpg(insertBuffer[i].getSvcId(),
                                                                        insertBuffer[i].getEpgChannelId(),
                                                                        insertBuffer[i].getTitle().value,
                                                                        insertBuffer[i].getDescript().value,
                                                                        insertBuffer[i].getStartTimeMs(),
                                                                        insertBuffer[i].getEndTimeMs(),
                                                                        0, null, null);
                                                            }
                                                            insertBuffer[i] = null;
                                                        }
                                                        epgAllCommitTransaction();
                                                        bufferCount = 0;
                                                    }

                                                    // onParserUpdate fires once per flushed batch, not
                                                    // once per row, and is followed by the server-type
                                                    // sleep.
                                                    if (mListener != null) {
                                                        Clog.r("EpgAllParser", "xmlAllParsing update epg count = " + epgCount);
                                                        mListener.onParserUpdate(data);
                                                    }
                                                    try {
                                                        if (mServerType == 10) {
                                                            Thread.sleep(1);
                                                        } else {
                                                            Thread.sleep(100);
                                                        }
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                            }

                                        } else {
                                            // Counts programmes whose channel resolves to no
                                            // service; the count is used only in the log.
                                            errorCount++;
                                        }
                                    }
                                    isLimitOver = false;
                                }

                            }
                            break;
                    }

                    eventType = xpp.next();
                }

                // Reached only when the whole document was read. The stream is closed here and set
                // to null so the finally block skips it.
                mErrCode = 0;
                mCurrentParsePath = null;
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (final Exception ex) {
                ex.printStackTrace();

                // Any exception, a malformed document included, ends with status 2. Rows still in
                // the buffer are then not inserted, but batches flushed earlier remain.
                mErrCode = 2;
            } finally {
                mCurrentParsePath = null;
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Flushes the last partial batch, only after a clean read.
            if (mErrCode == 0 &&
                    insertBuffer != null && bufferCount > 0) {
                // insert
                synchronized (INSERT_LOCK) {

                    epgAllBeginTransaction();
                    for (int i = 0; i < bufferCount; i++) {
                        if (insertBuffer[i] != null) {
                            if (mEpgProvider == null) break;
                            mEpgProvider.insertEpg(insertBuffer[i].getSvcId(),
                                    insertBuffer[i].getEpgChannelId(),
                                    insertBuffer[i].getTitle().value,
                                    insertBuffer[i].getDescript().value,
                                    insertBuffer[i].getStartTimeMs(),
                                    insertBuffer[i].getEndTimeMs(),
                                    0, null, null);
                        }
                        insertBuffer[i] = null;
                    }
                    epgAllCommitTransaction();
                }
            }

            clearXmlChannelList(xmlChannelList);

            endTime = System.currentTimeMillis();
            Clog.r("EpgAllParser","xmlAllParsing finish : " + (endTime-startTime) + "msec");
            Clog.r("EpgAllParser","xmlAllParsing finish epg count = " + epgCount);
            Clog.r("EpgAllParser","xmlAllParsing errorCount = " + errorCount);
            return epgCount;
        }

        /**
         * Converts an XML time, split on a space into yyyyMMddHHmmss and an optional ±hhmm offset,
         * to epoch milliseconds. The digits are set as UTC wall-clock fields and the offset is
         * then removed: a plus offset is subtracted and a minus offset added. Example: +0130 gives
         * 1*3600000 + 30*60000 = 5400000, so 5400000 ms are subtracted.
         */
        private  long getTime(String[] dataSplit) {
            Calendar        cal         = Calendar.getInstance();
            String          date        = null;
            String          offset      = null;
            int             year        = 0;
            int             month       = 0;
            int             day         = 0;
            int             hour        = 0;
            int             minute      = 0;
            int             second      = 0;
            long            offsetMs    = 0;

            // The first part needs at least 14 characters and an offset at least 5, or substring
            // throws. In the XML pass that exception ends the run with status 2.
            date    = dataSplit[0];
            offset  = (dataSplit.length > 1)? dataSplit[1] : null;
            year    = getRemoveZeroTime(date.substring(0, 4));
            month   = getRemoveZeroTime(date.substring(4, 6));
            day     = getRemoveZeroTime(date.substring(6, 8));
            hour    = getRemoveZeroTime(date.substring(8, 10));
            minute  = getRemoveZeroTime(date.substring(10, 12));
            second  = getRemoveZeroTime(date.substring(12, 14));

            if (!TextUtils.isEmpty(offset)) {
                offsetMs = getRemoveZeroTime(offset.substring(1, 3)) * 60 * 60 * 1000;
                offsetMs += getRemoveZeroTime(offset.substring(3, 5)) * 60 * 1000;
                if (offset.charAt(0) == '+') {
                    offsetMs *= -1;
                }
            }

            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);
            cal.set(Calendar.MILLISECOND, 0);
            // The zone is switched to UTC before getTimeInMillis computes the time, so the fields
            // set above are read as UTC rather than in the device zone.
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            return cal.getTimeInMillis() + offsetMs;
        }

        // "01"-> 1, "1"->1
        private int getRemoveZeroTime(String originTime) {
            if (originTime == null) return 0;

            int result = 0;
            // Only one leading zero is dropped before parsing, so "00" becomes "0" and then 0; a
            // null input gives 0.
            if (originTime.charAt(0) != '0') {
                result = Integer.parseInt(originTime);
            } else {
                result = Integer.parseInt(originTime.substring(1));
            }
            return result;
        }



        /**
         * Gzip input is inflated into dir and renamed to download_epg.xml. Zip input is extracted
         * into dir, and the first listed file ending in "xml" is returned (xmlAllParsing empties
         * dir first). Returns null for an empty name or a failed extraction.
         */
        private String uncompressFile(String dir, String file) {

            if (TextUtils.isEmpty(file)) {
                return null;
            }

            Clog.r("EpgAllParser","uncompressFile Path:" + dir + ", File:" + file);
            FileUncompress fileUncompress = new FileUncompress();

            String targetPath = null;

            File zipDir = new File(dir);

            File zipFile = new File(dir + "/" + file);
            targetPath = dir + "/" + "download_epg.xml";
            if (file.endsWith("gz") || file.endsWith("gzip")) {
                File tempFile = fileUncompress.uncompressGzip(zipFile, zipDir);
                if (tempFile != null) {
                    Clog.r("EpgAllParser","uncompressGzip : " + tempFile.getName());
                    // 파일이 압축이 제대로 풀렸는지 체크
                    try {
                        RandomAccessFile uncompressFile = new RandomAccessFile(tempFile, "r");
                        byte[] header;
                        try
                        {
                            // The int cast detects files of 2 GB or more. Those throw, skip the
                            // header check, and are still renamed and returned.
                            long streamLength = uncompressFile.length();
                            int length = (int) streamLength;
                            if (length != streamLength) {
                                throw new IOException("File size >= 2 GB");
                            }

                            header = new byte[4];

                            Clog.r("EpgAllParser","uncompressGzip Length : " + length);

                            uncompressFile.read(header, 0, 4);
                        } finally {
                            uncompressFile.close();
                        }

                        // result still starts with the gzip magic: uncompress it again
                        if (header[0] == 31 && header[1] == -117 && header[2] == 8) {
                            Clog.r("EpgAllParser","uncompress not complete:gz file");
                            // The inner result is handed back to this method by name, and its
                            // return value is used in place of this layer's.
                            return uncompressFile(dir, tempFile.getName());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The extracted file is moved to the fixed name download_epg.xml and that path
                    // is returned.
                    File targetFile = new File(targetPath);
                    if (tempFile.exists() == true) {
                        tempFile.renameTo(targetFile);
                    }
                    tempFile.delete();
                    return targetPath;
                }
            } else {
                if (fileUncompress.uncompressZip(zipFile, zipDir)) {
                    // Returns the first listed file whose name ends in xml. File.listFiles
                    // guarantees no order, so the pick is predictable only when the directory
                    // holds just this archive's contents.
                    File[] files = zipDir.listFiles();
                    for (File sub : files) {
                        if (sub.getName().endsWith("xml")) {
                            targetPath = sub.getPath();
                            return targetPath;
                        }
                    }
                }
            }
            return null;
        }


        /**
         * Streams a JSON dump whose top-level key js holds the guide and passes that value to
         * readAllEpgJson; other top-level keys are skipped. Returns the rows buffered, or 0 with
         * mErrCode 5 for a missing file or 2 for any exception. The input file is deleted in the
         * finally block whenever it exists.
         */
        public int jsonAllParsingStream(EpgParseRequestData data) {
            int        epgCount     = 0;

            Clog.r("EpgAllParser","jsonAllParsingStream start");
            if (mListener != null) {
                mListener.onParserStart(data);
            }

            long startTimeJson = System.currentTimeMillis();
            JsonReader inputStream = null;
            File file = null;
            XmlEpgData[] insertBuffer = null;
            try {
                String filePath = data.getFilePath();
                file = new File(filePath);
                if (file.exists() == false) {
                    mErrCode = 5;
                    return 0;
                }

                inputStream = new JsonReader(new FileReader(file));
                inputStream.beginObject();
                // name : js
                while (inputStream.hasNext()) {
                    if (inputStream.nextName().equals("js")) {
                        // A fresh buffer of the batch size is made for each js value.
                        insertBuffer = new XmlEpgData[mAllEpgCommitMax];
                        epgCount = readAllEpgJson(data, inputStream, insertBuffer);
                    } else {
                        inputStream.skipValue();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception ends with mErrCode 2 and a count of 0. Committing keeps the rows
                // from batches that were already flushed.
                mErrCode = 2;
                epgAllCommitTransaction();
                return 0;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (insertBuffer != null) {
                    for (int i = 0; i < insertBuffer.length; i++) {
                        insertBuffer[i] = null;
                    }
                }

                if (file != null) {
                    if (file.exists() == true) {
                        file.delete();
                    }
                }

                long endTimeJson = System.currentTimeMillis();
                Clog.r("EpgAllParser","jsonAllParsingStream duration = " + (endTimeJson-startTimeJson));
                Clog.r("EpgAllParser","jsonAllParsingStream epgCount = " + epgCount);
            }

            return epgCount;
        }

        /**
         * Reads an object of the form data, then service id, then an array of programme objects,
         * from inside the js value. It buffers one row per programme and flushes full buffers in
         * provider transactions. The programme fields read are ch_id, name, descr, start_timestamp
         * and stop_timestamp. Returns the rows buffered, with mErrCode 1 on cancel and 0 on
         * completion; a malformed structure throws to the caller.
         */
        public int readAllEpgJson(EpgParseRequestData data, JsonReader reader, XmlEpgData[] insertBuffer) throws Exception {
            int epgCount = 0;
            int bufferCount = 0;

            reader.beginObject();
            // name : data
            if (reader.hasNext()) {
                // Only the first key of js is examined; when it is not data, nothing more is read
                // from it here.
                String temp = reader.nextName(); //data
                if (temp.equals("data")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        // service id
                        String svcIdStr = reader.nextName();

                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();

                            String chId = null;
                            String title = null;
                            String descript = null;
                            long startTime = 0;
                            long endTime = 0;

                            while (reader.hasNext()) {
                                // Cancel and pause are checked before each field, so a paused
                                // worker stops partway through a programme.
                                if (mIsCancel == true) {
                                    Clog.r("EpgAllParser", "jsonAllParsingStream canceled");
                                    epgAllCommitTransaction();
                                    mErrCode = 1;
                                    return epgCount;
                                }
                                if (mAllEpgParsingWait == true) {
                                    synchronized (ALL_EPG_PARSING_LOCK) {
                                        try {
                                            Clog.r("EpgAllParser", "jsonAllParsingStream wait");
                                            if (mAllEpgParsingWait == true) {
                                                ALL_EPG_PARSING_LOCK.wait();
                                            }
                                            Clog.r("EpgAllParser", "jsonAllParsingStream resume");
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                String nameTemp = reader.nextName();
                                // Null-valued fields are skipped and keep their defaults: null for
                                // strings and 0 for times.
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                    continue;
                                }

                                if (nameTemp.equals("ch_id")) {
                                    try {
                                        // ch_id may be a string or a number, and a number is
                                        // stored as its decimal text. If both reads fail, chId
                                        // stays null and the programme is dropped.
                                        chId = reader.nextString();
                                    } catch (Exception e) {
                                        Clog.d("EpgAllParser", "jsonAllParsingStream chId is not string");
                                        try {
                                            chId = String.valueOf(reader.nextInt());
                                        } catch (Exception ex) {
                                            Clog.d("EpgAllParser", "jsonAllParsingStream chId is not integer");
                                        }
                                    }
                                } else if (nameTemp.equals("name")) {
                                    title = reader.nextString();
                                } else if (nameTemp.equals("descr")) {
                                    descript = reader.nextString();
                                } else if (nameTemp.equals("start_timestamp")) {
                                    try {
                                        // A numeric timestamp is in seconds and becomes
                                        // milliseconds, so 90 becomes 90000. If reading a number
                                        // fails, the text is converted by
                                        // EpgParser.convertStringToTimeStampLong instead.
                                        startTime = reader.nextLong() * 1000;
                                    } catch (Exception e) {
                                        Clog.d("EpgAllParser", "jsonAllParsingStream starTimeMs is not long");
                                        try {
                                            startTime = EpgParser.convertStringToTimeStampLong(reader.nextString());
                                        } catch (Exception ex) {
                                            Clog.d("EpgAllParser", "jsonAllParsingStream starTimeMs is not string");
                                        }
                                    }
                                } else if (nameTemp.equals("stop_timestamp")) {
                                    try {
                                        endTime = reader.nextLong() * 1000;
                                    } catch (Exception e) {
                                        Clog.d("EpgAllParser", "jsonAllParsingStream endTimeMs is not long");
                                        try {
                                            endTime = EpgParser.convertStringToTimeStampLong(reader.nextString());
                                        } catch (Exception ex) {
                                            Clog.d("EpgAllParser", "jsonAllParsingStream endTimeMs is not string");
                                        }
                                    }
                                } else {
                                    reader.skipValue();
                                }
                            }
                            // A programme is kept only when its service key is all digits and it
                            // has a channel id. Example: the key 1205 becomes service id 1205,
                            // while a key such as ab12 drops every programme under it. No time
                            // window is applied in this format.
                            if (TextUtils.isEmpty(svcIdStr) == false &&
                                    TextUtils.isDigitsOnly(svcIdStr) == true &&
                                    TextUtils.isEmpty(chId) == false) {
                                XmlEpgData epgData = new XmlEpgData();
                                long svcId = Long.parseLong(svcIdStr);
                                epgData.setSvcId(svcId);
                                epgData.setEpgChannelId(chId);
                                epgData.addTitle(new LangString("", title));
                                epgData.setDescript(new LangString("", descript));

                                epgData.setStartTimeMs(startTime);
                                epgData.setEndTimeMs(endTime);

                                insertBuffer[bufferCount++] = epgData;
                                epgCount++;
                            } else {
                                Clog.d("EpgAllParser", "jsonAllParsingStream chId = " + chId);
                            }

                            // Checked after each programme, and each programme adds at most one
                            // row, so the buffer fills exactly at the batch size before the flush
                            // empties it.
                            if (bufferCount >= mAllEpgCommitMax) {
                                synchronized (INSERT_LOCK) {
                                    epgAllBeginTransaction();
                                    for (int i = 0; i < bufferCount; i++) {
                                        if (insertBuffer[i] != null) {
                                            // A cancel during the flush commits the rows inserted
                                            // so far and returns with status 1.
                                            if (mIsCancel == true) {
                                                Clog.r("EpgAllParser", "jsonAllParsingStream canceled");
                                                epgAllCommitTransaction();
                                                mErrCode = 1;
                                                return epgCount;
                                            }
                                            if (mEpgProvider == null) break;

                                            mEpgProvider.insertEpg(insertBuffer[i].getSvcId(),
                                                    insertBuffer[i].getEpgChannelId(),
                                                    insertBuffer[i].getTitle().value,
                                                    insertBuffer[i].getDescript().value,
                                                    insertBuffer[i].getStartTimeMs(),
                                                    insertBuffer[i].getEndTimeMs(),
                                                    0, null, null);
                                            insertBuffer[i] = null;
                                        }
                                    }
                                    epgAllCommitTransaction();
                                    bufferCount = 0;
                                }
                                if (mListener != null) {
                                    mListener.onParserUpdate(data);
                                }
                                try {
                                    // Unlike the XML pass, the sleep after each batch is 100 ms
                                    // whatever the server type.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            reader.endObject();
                        }
                        reader.endArray();
                    }
                    reader.endObject();
                }
                reader.endObject();
            }

            // Reached only when the whole structure was read without an exception; it flushes the
            // final partial batch.
            if (bufferCount > 0) {
                // insert
                synchronized (INSERT_LOCK) {
                    epgAllBeginTransaction();
                    for (int i = 0; i < bufferCount; i++) {
                        if (insertBuffer[i] != null) {
                            if (mEpgProvider == null) break;
                            mEpgProvider.insertEpg(insertBuffer[i].getSvcId(),
                                    insertBuffer[i].getEpgChannelId(),
                                    insertBuffer[i].getTitle().value,
                                    insertBuffer[i].getDescript().value,
                                    insertBuffer[i].getStartTimeMs(),
                                    insertBuffer[i].getEndTimeMs(),
                                    0, null, null);
                        }
                        insertBuffer[i] = null;
                    }
                    epgAllCommitTransaction();
                }
            }

            mErrCode = 0;
            return epgCount;
        }
    }
}
