/*
 * Scans the selected storage for recordings, turns each into a RecordingsFileData, then derives
 * grouped header rows and list rows for the recordings screen; it also runs the storage selection
 * dialogs, thumbnail loading and deletion. buildFileData resolves the recordings folder and starts
 * BuildFileDataTask, which fills mFileData and mChannelNameData off the main thread and reports
 * back through IRecordingDataLoadListener. buildRecordingsData then sorts mFileData, gives each
 * entry a category in buildHeaderData and builds mContentData from those categories, so the header
 * pass has to run before the content pass. mLastFileDataSize carries the previous entry count
 * between scans and decides whether a new scan is skipped.
 */
package tv.solvinia.mytvonline.rec;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tv.solvinia.formulerlib.config.DeviceType;
import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.common.constant.SolviniaConfig;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.manager.NetworkStatusManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.exolib.metadata.M3UParser;
import tv.solvinia.mytvonline.exolib.metadata.M3UPlaylist;
import tv.solvinia.mytvonline.live.player.LiveExoPlayer;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.rec.model.RecordingsContentData;
import tv.solvinia.mytvonline.rec.model.RecordingsHeaderData;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/**
 * Process-wide singleton reached through getInstance. Its lists are rebuilt and read from
 * main-thread callbacks, while the scan itself writes mFileData from the background task.
 */
public class RecordingsManager {
    /**
     * Result of checkRecordingsEnable and the storage dialog. onStorageSelected fires when the
     * chosen storage has at least one recording entry. onError gets -1 for no usable storage and
     * -2 for a missing or empty recordings folder. onCancel fires for the dialog's cancel row.
     */
    public interface ICheckRecordingsCallback{
        void onStorageSelected();
        void onCancel();
        void onError(int errorCode);
    }

    /**
     * Receives scan and build results. onLoadFail gets -1 when no storage is reported, -2 when the
     * recordings folder is missing, and -10 when the task ran without a context or path.
     */
    public interface IRecordingDataLoadListener{
        void onLoadFail(int errorCode);
        void onLoadContentData(ArrayList<RecordingsContentData> contentDatas);
        void onLoadHeaderData(ArrayList<RecordingsHeaderData> headerDatas);
        /**
         * isSameData is true when the file count was unchanged and the previous lists were reused.
         */
        void onLoadFileDataCompleted(boolean isSameData);
    }

    /**
     * Called on the main thread once every requested path has been processed and mFileData pruned.
     */
    public interface IRecordingFileDeleteListener{
        void onDeleteCompleted();
    }

    /**
     * One recording as read from storage. fullPath is the playlist path for folder-based
     * recordings and the .ts path otherwise. category stays null until buildHeaderData assigns the
     * group title the entry falls under.
     */
    public static class RecordingsFileData {
        /**
         * Sequential index among the accepted entries of one scan, starting at 0; skipped files
         * take no id.
         */
        private int            id = 0;
        private String         name = null;
        private String         fullPath = null;
        /**
         * Always set by the scan; header grouping and date sorting both read it.
         */
        private Date           date = null;
        /**
         * Length in milliseconds.
         */
        private long           duration = 0;
        private String         category = null;
        private boolean        isLocked = false;
        private String         channelName = null;
        /**
         * Saved playback position and recorded time in milliseconds, as read from the playlist
         * headers; 0 when the header is absent, and always 0 for .ts entries.
         */
        private long           position = 0;
        private long           recordedTime = 0;

        public RecordingsFileData(int id, String name, String fulPath, Date date, long duration, boolean isLocked, String channelName, long position, long recordedTime)
        {
            this.id = id;
            this.name = name;
            this.fullPath = fulPath;
            this.date = date;
            this.duration = duration;
            this.isLocked = isLocked;
            this.channelName = channelName;
            this.position = position;
            this.recordedTime = recordedTime;
        }

        public int getId(){
            return id;
        }

        public String getName(){
            return name;
        }

        public String getFullPath() {
            return fullPath;
        }

        public Date getDate(){
            return date;
        }

        public long getDuration(){
            return duration;
        }

        public String getCategory(){
            return category;
        }

        public void setCategory(String category){
            this.category = category;
        }

        public boolean isLocked() { return isLocked; }

        public String getChannelName() {
            return channelName;
        }

        public long getPosition(){
            return position;
        }

        public long getRecordedTime(){
            return recordedTime;
        }
    }

    /**
     * Reads the recordings folder on a worker thread and reports on the main thread. mState
     * records the outcome for onPostExecute: -10 while unset, -2 when the folder is missing, 1
     * after a fresh scan, and 2 when the entry count matches the previous scan and the old lists
     * are kept.
     */
    private class BuildFileDataTask extends AsyncTask<Void, Void, Void> {
        private Context mContext = null;
        private String  mRecordingPath = null;
        private int     mState = -10;

        public BuildFileDataTask(Context context, String recordingPath)
        {
            mContext = context;
            mRecordingPath = recordingPath;

            mState = -10;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Leaves mState at -10, which onPostExecute reports through onLoadFail.
            if(mContext == null || mRecordingPath == null) return null;

            File[] files = getRecordingsFileFromStorage(mRecordingPath);

            // A missing folder gives null here; listFiles also returns null when the folder can't
            // be listed.
            if(files == null) {
                mState = -2;
                return null;
            }

            Clog.r(TAG, "BuildFileDataTask mLastFileDataSize : " + mLastFileDataSize + " / files.length : " + files.length);

            // nothing changed since the last build
            if(mLastFileDataSize != 0 && files.length == mLastFileDataSize) {
                // Only counts are compared: the raw listing length against the number of entries
                // kept last time. A zero count always forces a scan, which is how the storage
                // dialog and a first run get a full rebuild. A folder whose entries changed but
                // whose count did not is treated as unchanged.
                mState = 2;
                return null;
            }

            // The channel list is rebuilt from scratch on each full scan; case 4 of
            // buildHeaderData reads it.
            mChannelNameData = new ArrayList<>();

            int id = 0;
            ArrayList<RecordingsFileData> fileDatas = new ArrayList<>();

            for ( int i = 0; i < files.length; i++ ) {
                File f = files[i];

                // Directories are never skipped by this check, because it applies only to regular
                // files.
                if ( f.isFile() && f.length() == 0) {
                    continue;
                }

                String fileName = f.getName();
                // mRecordingPath ends in a slash, so plain concatenation gives the entry's full
                // path.
                String fulPath = mRecordingPath + fileName;
                Clog.r(TAG, "BuildFileDataTask fullPath: " + fulPath);

                if(SolviniaConfig.EXO){
                    // A recording still being written is left out of the list.
                    if (LiveExoPlayer.isCurrentRecordingKey(f.getPath())){
                        continue;
                    }
                    File recordingDir = new File(fulPath);
                    if(recordingDir.isDirectory()){
                        String m3uFilePath = null;
                        File[] recFiles = recordingDir.listFiles();
                        // Only the first .m3u8 found in the folder is used; a folder without one
                        // adds no entry.
                        for(File recFile:recFiles){
                            if(recFile.getName().endsWith(".m3u8")) {
                                m3uFilePath = recFile.getPath();
                                break;
                            }
                        }

                        Clog.r(TAG, "BuildFileDataTask m3u path:"+m3uFilePath);
                        if(m3uFilePath!=null) {
                            FileInputStream m3uStream = null;
                            try {
                                M3UParser mWorker = new M3UParser();

                                m3uStream = new FileInputStream(m3uFilePath);
                                M3UPlaylist playlist = mWorker.parseFile(m3uStream);
                                // These headers hold millisecond numbers written as digits, and
                                // missing or non-numeric values become 0. A start date of 0 falls
                                // back to the folder's modification time when the entry is
                                // created.
                                long position = parseStringPositionToMs(playlist.getHeaders().get("#EXT-PLAYBACK-POSITION"));
                                long recordedTime = parseStringPositionToMs(playlist.getHeaders().get("#EXT-PLAYBACK-TIME"));
                                long lDate = parseStringPositionToMs(playlist.getHeaders().get("#EXT-X-START-DATE"));
                                Date date = null;
                                if(0!=lDate){
                                    date = new Date(lDate);
                                }
                                // Item durations are in seconds, so their sum is scaled to
                                // milliseconds: items of 6.0 and 4.5 give 10500.
                                long duration = (long)(1000f*playlist.getPlaylistItems().stream().mapToDouble(item -> item.getItemDuration()).sum());
                                String keyHeader = playlist.getHeaders().get("#EXT-X-KEY");
                                // A recording counts as locked only when a key header exists and
                                // M3UParser.isLockKey accepts it.
                                boolean isLocked = (null!=keyHeader&&M3UParser.isLockKey(keyHeader));
                                String channelName = playlist.getHeaders().get("#EXTGRP");
                                Clog.r(TAG, "before channelName : " + channelName);
                                // An empty group header files the recording under "*". That value
                                // is kept out of mChannelNameData, so such entries end up in the
                                // ETC group when sorting by channel.
                                if(TextUtils.isEmpty(channelName)){
                                    channelName = "*";
                                }
                                if(!channelName.equals("*")) {
                                    if(!mChannelNameData.contains(channelName)) {
                                        mChannelNameData.add(channelName);
                                    }
                                }
                                Clog.r(TAG, "after channelName : " + channelName);
                                // id advances only for entries actually added, which keeps ids
                                // dense from 0.
                                RecordingsFileData fileData = new RecordingsFileData(id, fileName, m3uFilePath, (date==null?new Date(f.lastModified()):date), duration, isLocked, channelName, position, recordedTime);
                                fileDatas.add(fileData);
                                id++;
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            finally {
                                // The stream is closed whether parsing succeeded or not, and a
                                // failing close is ignored.
                                if(null!=m3uStream) {
                                    try {
                                        m3uStream.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                    else{
                        Clog.r(TAG, "BuildFileDataTask fullPath is not directory:"+fulPath);
                    }
                }
                else {
                    // Without EXO, the metadata for each .ts file comes from the TV service as a
                    // Bundle; a null Bundle drops the file.
                    Bundle info = MOLTvManager.getInstance().appStorageGetTsFileInfo(fulPath);

                    if (info != null) {
                        int recordingId = info.getInt("recording_id");
                        Clog.r(TAG, "recordingId : " + recordingId);

                        // only files without a recording id are listed
                        if (recordingId == -1) {
                            String event_start = info.getString("start_time");

                            // The service reports whole seconds, and multiplying by 1000 gives
                            // milliseconds, so 90 becomes 90000.
                            long duration = info.getInt("duration") * 1000;

                            int isLock = info.getInt("is_lock");
                            String channelName = info.getString("channel_name");
                            String fileSize = info.getString("size");

                            int isEncrypt = info.getInt("is_encrypt");
                            String eventName = info.getString("event_name");
                            String shortText = info.getString("short_text");
                            String additional = info.getString("extended_text");

                            Clog.r(TAG, "eventName : " + eventName + " / lock : " + isLock + " / encrypt : " + isEncrypt);

                            Clog.r(TAG, "before channelName : " + channelName);

                            if (TextUtils.isEmpty(channelName)) {
                                channelName = "*";
                            }
                            if (!channelName.equals("*")) {
                                if (!mChannelNameData.contains(channelName)) {
                                    mChannelNameData.add(channelName);
                                }
                            }

                            Clog.r(TAG, "after channelName : " + channelName);

                            RecordingsFileData fileData = null;

                            // .ts entries use the file's modification time as their date and carry
                            // no saved position or recorded time.
                            fileData = new RecordingsFileData(id, fileName, fulPath, new Date(f.lastModified()), duration, (isLock == 1), channelName, 0L, 0L);

                            fileDatas.add(fileData);
                            id++;
                        }
                    }
                }
            }

            // Stores the number of accepted entries, which the next scan compares with its raw
            // listing length.
            mLastFileDataSize = fileDatas.size();

            // The new list replaces the old one whole; headers and content are rebuilt from it
            // later by buildRecordingsData.
            mFileData = fileDatas;

            mState = 1;
            return null;
        }

        /**
         * Runs on the main thread, and only if the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            // Thumbnail generation is triggered on every completion, whatever the scan result.
            RecordingUtils.Companion.findMissingThumbnailList(mRecordingPath, true);

            // States -10 and -2 both end here and reach onLoadFail unchanged.
            if (mState != 1 && mState != 2 )
            {
                if (mListener != null)
                {
                    mListener.onLoadFail(mState);
                }
            }
            else
            {
                Clog.r(TAG, "BuildFileDataTask mLastStoragePath : " + mLastStoragePath + " / mRecordingPath : " + mRecordingPath);

                // For an unchanged scan, the kept list is re-sorted by the current sort
                // preference. For name sorts, entries in the ETC category are then moved to the
                // end, as buildHeaderData does. This relies on categories assigned by an earlier
                // header pass.
                if(mState == 2) {
                    sortFileData();

                    if(getSortBy() == 2 || getSortBy() == 3) {
                        // A copy is edited so that removals don't disturb the loop over mFileData.
                        ArrayList<RecordingsFileData> tmpFileData = (ArrayList<RecordingsFileData>)mFileData.clone();
                        ArrayList<RecordingsFileData> etcFileData = new ArrayList<>();

                        for(RecordingsFileData fileData : mFileData) {
                            if(fileData.getCategory().equals(ETC)) {
                                etcFileData.add(fileData);
                                tmpFileData.remove(fileData);
                            }
                        }

                        if(etcFileData.size() > 0) {
                            for ( int i = 0; i < etcFileData.size(); i++ ) {
                                tmpFileData.add(etcFileData.get(i));
                            }
                        }

                        mFileData = tmpFileData;
                    }

                    // With false, buildContentData re-sends the existing content list if one is
                    // present rather than rebuilding it.
                    buildContentData(false);
                }

                if (mListener != null)
                {
                    // true tells the listener the previous lists were kept. A fresh scan reports
                    // false and leaves sorting, headers and content to buildRecordingsData.
                    mListener.onLoadFileDataCompleted(mState == 2);
                }

                // Set only on success, so getLastStoragePath returns the folder of the last
                // completed scan.
                mLastStoragePath = mRecordingPath;
            }
        }
    }

    private static final String   TAG = "RecordingsManager";
    /**
     * Suffixes accepted for non-EXO recordings, matched without a leading dot.
     */
    private static final String[] mExtensions = new String[] { "ts" };

    /**
     * Localized group titles, filled once from the first Context passed to buildFileData and then
     * kept for the life of the process.
     */
    public static String DATE_TODAY       = null;
    public static String DATE_YESTERDAY   = null;
    public static String DATE_LASTWEEK    = null;
    public static String DATE_EARLY       = null;
    public static String ETC              = null;

    /**
     * Letter prefixes from the alphabet array resource, used for name grouping.
     */
    private static  String[]  ALPHABET_ARR        = null;

    private IRecordingDataLoadListener mListener = null;
    private ArrayList<RecordingsFileData> mFileData = null;
    private String                        mLastStoragePath = null;



    // header data
    private SimpleDateFormat             mHeaderDateFormat = null;
    private ArrayList<RecordingsHeaderData> mHeaderData = null;
    /**
     * Entry count kept after the last full scan, and a value of 0 forces a full scan. The storage
     * dialog resets it and deletions lower it.
     */
    private int                             mLastFileDataSize = 0;
    private BuildFileDataTask               mBuildFileDataTask = null;
    private ICheckRecordingsCallback        mSelectStorageCallback = null;

    //content data
    private ArrayList<RecordingsContentData>  mContentData = null;
    private SimpleDateFormat                  mContentDateFormat = null;

    /**
     * Distinct channel names other than "*", in scan order, rebuilt by each full scan.
     */
    private ArrayList<String> mChannelNameData = null;

    public void setDataLoadListener(IRecordingDataLoadListener listener) { mListener = listener; }

    /**
     * The instance is created on first use through the holder class, which the JVM initializes
     * lazily and once.
     */
    public static RecordingsManager getInstance() { return Singleton.instance; }

    private RecordingsManager() { }

    /**
     * Resolves the recordings folder and starts the background scan. If the storage query fails or
     * returns an empty list, -1 is reported through onLoadFail and no task is started.
     */
    public void buildFileData(Context context)
    {
        // These strings are static and loaded only once, so later calls with another Context reuse
        // the first values.
        if(DATE_TODAY == null) {
            DATE_TODAY       = context.getString(R.string.today);
        }

        if(DATE_YESTERDAY == null) {
            DATE_YESTERDAY   = context.getString(R.string.yesterday);
        }

        if(DATE_LASTWEEK == null) {
            DATE_LASTWEEK    = context.getString(R.string.lastweek);
        }

        if(DATE_EARLY == null) {
            DATE_EARLY       = context.getString(R.string.early);
        }

        if(ETC == null) {
            ETC              = context.getString(R.string.etc);
        }

        if(ALPHABET_ARR == null) {
            ALPHABET_ARR = context.getResources().getStringArray(R.array.alphabet);
        }

        List<StorageInfo> storageInfoList = null;

        // A runtime failure from the TV service is treated like an empty storage list.
        try {
            storageInfoList = MOLTvManager.getInstance().getStorageInfoList();
        } catch (RuntimeException e) {
            e.printStackTrace();
            Clog.r(TAG, "buildFileData tv service getStorageInfoList error");
        }

        if (storageInfoList == null || storageInfoList.size() == 0) {
            Clog.r(TAG, "Error!!");
            if (mListener != null) {
                mListener.onLoadFail(-1);
            }
            return;
        }

        int selectedPosition = 0;
        String deviceName = null;

        deviceName = PrefManager.getInstance().getString("pref_recordings_storage", null);
        // The saved device name selects the storage. When it is unset or not found, the first
        // storage, index 0, is used.
        for (int i = 0; i < storageInfoList.size(); i++) {
            if (deviceName != null && storageInfoList.get(i).getDeviceName().equals(deviceName)) {
                selectedPosition = i;
                break;
            }
        }

        // The folder is the app's Recordings folder under the storage mount point, ending in a
        // slash.
        String recordingPath = storageInfoList.get(selectedPosition).getMountPath() + "/Android/data/tv.solvinia.mytvonline.real/Recordings/";

        Clog.r(TAG, "recordPath : " + recordingPath);
        // Each call starts a new task and replaces the reference; a previous task still running is
        // not cancelled here.
        mBuildFileDataTask = new BuildFileDataTask(context, recordingPath) ;
        mBuildFileDataTask.execute();
    }

    /**
     * cancel(true) may interrupt the worker. A cancelled task never reaches onPostExecute, so no
     * listener callback follows.
     */
    public void stopBuildFileData()
    {
        if(mBuildFileDataTask != null && !mBuildFileDataTask.isCancelled()) {
            mBuildFileDataTask.cancel(true);
        }
    }

    /**
     * Entry point after a fresh scan or a sort change. true re-sorts mFileData and forces headers
     * and content to be rebuilt, while false re-sends the cached lists when they exist. mFileData
     * must already be set by a completed scan.
     */
    public void buildRecordingsData(boolean isStorageChanged) {
        if (isStorageChanged) {
            sortFileData();
        }

        buildHeaderData(isStorageChanged);
        buildContentData(isStorageChanged);
    }

    /**
     * Decides whether recordings can be browsed. No storage reports -1. A single storage is
     * checked directly and remembered as the chosen one. Several storages open a selection dialog,
     * whose choice reaches the callback later.
     */
    public void checkRecordingsEnable(BaseActivity activity, ICheckRecordingsCallback callback) {
        List<StorageInfo> storageInfoList = MOLTvManager.getInstance().getStorageInfoList();
        mSelectStorageCallback = callback;

        if (storageInfoList == null || storageInfoList.size() == 0) {
            if (activity != null) {
                showWarningDialog(activity, -1);
            }

            if (mSelectStorageCallback != null) {
                mSelectStorageCallback.onError(-1);
            }

            return;
        }

        if (storageInfoList.size() == 1) {
            // A lone network drive is usable only while a network connection is active; otherwise
            // -1 is reported.
            if (storageInfoList.get(0).getDeviceType() == DeviceType.NETWORK) {
                NetworkInfo networkInfo = NetworkStatusManager.getActiveNetworkInfo(activity);
                if (networkInfo == null || networkInfo.isConnected() == false) {
                    showWarningDialog(activity, -1);
                    if (mSelectStorageCallback !=  null) {
                        mSelectStorageCallback.onError(-1);
                    }
                    return;
                }
            }

            // Saved before the folder is checked, so even an empty storage becomes the one
            // buildFileData scans next.
            PrefManager.getInstance().putString("pref_recordings_storage", storageInfoList.get(0).getDeviceName());

            String recordingPath = storageInfoList.get(0).getMountPath() + "/Android/data/tv.solvinia.mytvonline.real/Recordings/";
            File[] files = getRecordingsFileFromStorage(recordingPath);

            Clog.r(TAG, "checkRecordingsEnable files : " + files + " / recordPath : " + recordingPath);

            int result = 1;

            // -2 covers both a missing folder and one with no matching entries. The count here is
            // of raw folder entries, not of parsed recordings.
            if (files == null || files.length == 0) {
                result = -2;
            }

            if (result == 1) { // recordings found
                if (mSelectStorageCallback != null) {
                    mSelectStorageCallback.onStorageSelected();
                }
            } else {
                showWarningDialog(activity, result);
                if (mSelectStorageCallback !=  null) {
                    mSelectStorageCallback.onError(result);
                }
            }
        } else {
            // The saved value is compared with mount paths to preselect a row in the dialog.
            String recordingPath = PrefManager.getInstance().getString("pref_record_path", null);

            showSelectStorageDialog(activity, storageInfoList, recordingPath);
        }
    }

    /**
     * Shows a single-button warning: -1 means no storage, -2 no recordings, and any other code
     * gives a generic message. The button does nothing beyond dismissing the dialog.
     */
    public void showWarningDialog(BaseActivity activity, int error) {
        String message = activity.getString(R.string.unknown);
        if (error == -1) {
            message = activity.getString(R.string.empty_storage);
        } else if (error == -2) {
            message = activity.getString(R.string.empty_recording_files);
        }

        OneButtonDialog dialog = new OneButtonDialog(activity.getString(R.string.warning), message, null, activity.getString(R.string.ok),
                new CommonDialog.IButtonEventListener() {
                    @Override
                    public void onButtonClicked(int position) {
                    }
                });

        dialog.showDialog(activity.getSupportFragmentManager(), "OneButtonDialog", activity);
    }

    /**
     * Lists each usable storage with a localized type label, skipping network drives while
     * disconnected, and appends a cancel row as the last item. Choosing a storage repeats the
     * single-storage check for it.
     */
    private void showSelectStorageDialog(BaseActivity activity, List<StorageInfo> storageInfoList, String recordingPath) {
        String title = activity.getString(R.string.select_storage_dialog_title);
        String message = activity.getString(R.string.select_storage_dialog_message);

        ArrayList<ListDialogItem> listData = new ArrayList<>();
        ArrayList<StorageInfo> listStorage = new ArrayList<>();
        int selectedIndex =  0;

        for (int i = 0; i < storageInfoList.size(); i++) {
            StorageInfo info = storageInfoList.get(i);
            if (info.getDeviceType() == DeviceType.NETWORK) {
                NetworkInfo networkInfo = NetworkStatusManager.getActiveNetworkInfo(activity);
                if (networkInfo == null || networkInfo.isConnected() == false) {
                    continue;
                }
            }

            // Storages that are neither an SD card nor a network drive are labelled as USB
            // devices.
            String deviceName = activity.getString(R.string.usb_device);
            if (info.getDeviceType() == DeviceType.SDCARD) {
                deviceName = activity.getString(R.string.sdcard);
            } else if (info.getDeviceType() == DeviceType.NETWORK) {
                deviceName = activity.getString(R.string.net_drive);
            }

            // The device name is appended in brackets, so an SD card named disk1 shows as the SD
            // card label followed by " (disk1)".
            deviceName += " (" + info.getDeviceName() + ")";

            ListDialogItem item = new ListDialogItem(i, 2, deviceName, info.getMountPath(), -1, -1);

            // The row whose mount path equals the saved path is marked selected, and its storage
            // index goes to the dialog. With no match, index 0 is used.
            if (recordingPath != null && info.getMountPath().equals(recordingPath)) {
                item.setSelected(true);
                selectedIndex = i;
            }

            listData.add(item);
            listStorage.add(info);
        }

        // No rows are left when every storage is an offline network drive, and that is reported as
        // -1.
        if (listData.size() == 0) {
            showWarningDialog(activity, -1);

            if (mSelectStorageCallback != null) {
                mSelectStorageCallback.onError(-1);
            }
        } else {
            // The cancel row's id is one past the last storage index, so it cannot clash with a
            // storage row.
            listData.add(new ListDialogItem(storageInfoList.size(), 1, activity.getString(R.string.cancel)));

            ListDialog dialog = new ListDialog(title, message, null, listData, selectedIndex,
                                            new CommonDialog.IButtonEventListener() {
                @Override
                public void onButtonClicked(int position) {
                    // The cancel row is always last, so any other position picks the storage at
                    // that index of listStorage.
                    if (mSelectStorageCallback == null || position != listData.size() - 1) {
                        // Zeroing the count makes the next buildFileData do a full scan of the
                        // newly chosen storage.
                        mLastFileDataSize = 0;

                        PrefManager.getInstance().putString("pref_recordings_storage", listStorage.get(position).getDeviceName());

                        String recordingPath = listStorage.get(position).getMountPath() + "/Android/data/tv.solvinia.mytvonline.real/Recordings/";
                        File[] files = getRecordingsFileFromStorage(recordingPath);

                        Clog.r(TAG, "checkRecordingsEnable files : " + files + " / recordPath : " + recordingPath);

                        int result = 1;

                        if (files == null || files.length == 0) {
                            result = -2;
                        }

                        if (result == 1) { // recordings found
                            if (mSelectStorageCallback != null) {
                                mSelectStorageCallback.onStorageSelected();
                            }
                        } else {
                            showWarningDialog(activity, result);
                            if (mSelectStorageCallback != null) {
                                mSelectStorageCallback.onError(result);
                            }
                        }
                    } else {
                        mSelectStorageCallback.onCancel();
                    }
                }
            });

            dialog.setTopIcon(activity.getResources().getDrawable(R.drawable.ic_usb, null));
            dialog.showDialog(activity.getSupportFragmentManager(), "ListDialog", activity);
        }
    }

    /**
     * Gives every entry of mFileData a category and builds the header list for the current sort
     * mode. Each header stores the index in mFileData of the first entry under it, so mFileData
     * has to be sorted first. With cached headers and false, the old list is re-sent and
     * categories are left as they are.
     */
    private void buildHeaderData(boolean isStorageChanged) {
        if(mHeaderData != null && !isStorageChanged){
            if(mListener != null) {
                mListener.onLoadHeaderData(mHeaderData);
            }
            return;
        }

        mHeaderData = new ArrayList<>();

        boolean isExistETC = false;
        ArrayList<RecordingsFileData> etcCategoryList = new ArrayList<>();
        int etcIndex = -1;

        for(int i = 0 ; i < mFileData.size(); i++){
            RecordingsFileData fileData = mFileData.get(i);

            // Modes 0 and 1 group by date, modes 2 and 3 by leading letter in ascending and
            // descending order, and mode 4 by channel name.
            switch (getSortBy()){
                case 0:
                case 1: {
                    Date today = new Date(System.currentTimeMillis());

                    // number of days between today and the recording date
                    int dateGap = calDateBetweenAandB(today.getTime(), fileData.getDate().getTime());

                    Clog.r(TAG, "dateGap : " + dateGap);

                    if (dateGap == 0) {
                        if(!isExistHeader(DATE_TODAY)) {
                            mHeaderData.add(new RecordingsHeaderData(i, DATE_TODAY, 0));
                        }
                        fileData.setCategory(DATE_TODAY);
                    }
                    // Yesterday
                    else if (dateGap == 1) {
                        if(!isExistHeader(DATE_YESTERDAY)) {
                            mHeaderData.add(new RecordingsHeaderData(i, DATE_YESTERDAY, 0));
                        }
                        fileData.setCategory(DATE_YESTERDAY);
                    }
                    // Within 7 days
                    else if (dateGap > 1 && dateGap < 7) {
                        // A recording two to six days old gets the shared last-week header, added
                        // once, plus a header for its own date. Its category is the date text.
                        if(!isExistHeader(DATE_LASTWEEK)) {
                            mHeaderData.add(new RecordingsHeaderData(i, DATE_LASTWEEK, 1));
                        }

                        if(mHeaderDateFormat == null) {
                            // The formatter is created once and reused, and it follows the
                            // device's default locale.
                            mHeaderDateFormat = new SimpleDateFormat("MMMM dd, yyyy");
                        }

                        String date = mHeaderDateFormat.format(fileData.getDate());
                        if(!isExistHeader(date)) {
                            mHeaderData.add(new RecordingsHeaderData(i, date, 0));
                        }
                        fileData.setCategory(date);
                    }
                    // Earlier than 7 days
                    else {
                        // Gaps of 7 or more and negative gaps land here, under the early header
                        // plus a per-date header.
                        if(!isExistHeader(DATE_EARLY)) {
                            mHeaderData.add(new RecordingsHeaderData(i, DATE_EARLY, 1));
                        }

                        if(mHeaderDateFormat == null) {
                            mHeaderDateFormat = new SimpleDateFormat("MMMM dd, yyyy");
                        }

                        String date = mHeaderDateFormat.format(fileData.getDate());
                        if(!isExistHeader(date)) {
                            mHeaderData.add(new RecordingsHeaderData(i, date, 0));
                        }

                        fileData.setCategory(date);
                    }
                }
                break;

                case 2: {
                    boolean isExist = false;
                    // The first alphabet entry that prefixes the upper-cased name wins. Names
                    // matching no entry become ETC and are collected so they can be moved to the
                    // end.
                    for(String alphabet : ALPHABET_ARR){
                        if(fileData.getName().toUpperCase().startsWith(alphabet)){
                            isExist = true;
                            if(!isExistHeader(alphabet)) {
                                mHeaderData.add(new RecordingsHeaderData(i, alphabet, 0));
                            }
                            fileData.setCategory(alphabet);
                            break;
                        }
                    }

                    if(!isExist) {
                        isExistETC = true;
                        fileData.setCategory(ETC);
                        etcCategoryList.add(fileData);
                    }
                }
                break;

                case 3: {
                    boolean isExist = false;
                    // The array is scanned from its end, so when several entries match, the last
                    // one in the array is chosen.
                    for(int k = ALPHABET_ARR.length - 1; k >= 0; k--){
                        String alphabet = ALPHABET_ARR[k];
                        if(fileData.getName().toUpperCase().startsWith(alphabet)){
                            isExist = true;
                            if(!isExistHeader(alphabet)) {
                                mHeaderData.add(new RecordingsHeaderData(i, alphabet, 0));
                            }
                            fileData.setCategory(alphabet);
                            break;
                        }
                    }

                    if(!isExist) {
                        isExistETC = true;
                        fileData.setCategory(ETC);
                        etcCategoryList.add(fileData);
                    }
                }
                break;

                case 4: {
                    boolean isExist = false;
                    // Channel names are matched in sorted order. Recordings go to ETC when their
                    // channel is "*" or unknown, or when no scan has filled mChannelNameData.
                    if(mChannelNameData != null) {
                        Stream<String> channelNameArrayStream = mChannelNameData.stream();
                        List<String> sortedChannelName = channelNameArrayStream.sorted().collect(Collectors.toList());

                        for (String channelName : sortedChannelName) {
                            if (fileData.getChannelName().equals(channelName)) {
                                isExist = true;
                                if (!isExistHeader(channelName)) {
                                    mHeaderData.add(new RecordingsHeaderData(i, channelName, 0));
                                }
                                fileData.setCategory(channelName);
                                break;
                            }
                        }
                    }


                    if(!isExist) {
                        // Only the first ETC entry's index is kept. It becomes the ETC header
                        // position for channel sorting, where these entries are not moved.
                        if(!isExistETC) {
                            etcIndex = i;
                        }
                        isExistETC = true;
                        fileData.setCategory(ETC);
                    }
                }
                break;

            }
        }

        if(isExistETC) {
            // For name sorts, the ETC entries are moved to the end, so with 10 entries and 3 in
            // ETC the header points at index 7. For channel sort it points at the first ETC entry
            // found.
            int etcPosition = (getSortBy() == 2 || getSortBy() == 3) ? mFileData.size() - etcCategoryList.size() : etcIndex;
            mHeaderData.add(new RecordingsHeaderData(etcPosition, ETC, 0));
        }

        // Moving the ETC entries last keeps their sorted order among themselves and matches the
        // index used for the ETC header.
        if((getSortBy() == 2 || getSortBy() == 3) && etcCategoryList.size() > 0) {
            ArrayList<RecordingsFileData> tmpFileData = (ArrayList<RecordingsFileData>)mFileData.clone();
            for(RecordingsFileData fileData : etcCategoryList) {
                tmpFileData.remove(fileData);
            }

            for(RecordingsFileData fileData : etcCategoryList) {
                tmpFileData.add(fileData);
            }

            mFileData = tmpFileData;
        }

        if(mListener != null) {
            mListener.onLoadHeaderData(mHeaderData);
        }
    }

    /**
     * Linear search by exact title. It runs once per entry, so its cost grows with the number of
     * headers.
     */
    private boolean isExistHeader(String title) {
        if(mHeaderData == null) return false;

        for(RecordingsHeaderData headerData : mHeaderData) {
            if(headerData.getTitle().equals(title)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the number of calendar days from b's date to a's date in the default time zone, and
     * 0 when both fall on the same day.
     */
    public int calDateBetweenAandB(long a, long b) {
        int calDateDays = 0;
        int lastFile_year = 0;
        int lastFile_month = 0;
        int lastFile_day = 0;
        int curDate_year = 0;
        int curDate_month = 0;
        int curDate_day = 0;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(a);
        lastFile_year = cal.get(Calendar.YEAR);
        lastFile_month = cal.get(Calendar.MONTH);
        lastFile_day = cal.get(Calendar.DATE);
        cal.setTimeInMillis(b);
        curDate_year = cal.get(Calendar.YEAR);
        curDate_month = cal.get(Calendar.MONTH);
        curDate_day = cal.get(Calendar.DATE);
        if(lastFile_year == curDate_year && lastFile_month == curDate_month && lastFile_day == curDate_day){
            calDateDays = 0; // 오늘
        }else{
            // a is the later time and b the earlier one. The gap is counted in calendar days, so
            // 23:00 yesterday seen at 01:00 and 01:00 yesterday seen at 23:00 both count as
            // yesterday. A b later than a gives a negative gap, which the header code files under
            // the early group.
            Calendar dayA = Calendar.getInstance();
            dayA.clear();
            dayA.set(lastFile_year, lastFile_month, lastFile_day);
            Calendar dayB = Calendar.getInstance();
            dayB.clear();
            dayB.set(curDate_year, curDate_month, curDate_day);
            // Both days are taken at midnight, so rounding absorbs days of 23 or 25 hours around
            // clock changes: 23 hours gives 0.958, which rounds to 1.
            calDateDays = (int) Math.round((double)(dayA.getTimeInMillis() - dayB.getTimeInMillis()) / (1000 * 60 * 60 * 24));
        }
        return calDateDays;
    }

    /**
     * Builds one row per entry of mFileData in its current order, carrying the category set by
     * buildHeaderData as the row's header. With a cached list and false, the old rows are re-sent
     * unchanged.
     */
    private void buildContentData(boolean isStorageChanged)
    {
        if(mContentData != null && !isStorageChanged){
            if(mListener != null) {
                mListener.onLoadContentData(mContentData);
            }
            return;
        }

        mContentData = new ArrayList<>();

        for(int i = 0; i < mFileData.size(); i++) {
            RecordingsFileData fileData = mFileData.get(i);

            if(mContentDateFormat == null) {
                // The pattern gives day.month.year, a dash, then the time on a 24-hour clock.
                mContentDateFormat = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
            }

            String date = mContentDateFormat.format(fileData.getDate());

            Clog.r(TAG, "buildContentData item["+i+"] : " + fileData.getName() + " / " + fileData.getCategory());
            RecordingsContentData recordingsContentData = new RecordingsContentData(i, fileData.getName(), date,
                    fileData.getDuration(), getDuration(fileData.getDuration()), fileData.getPosition(), fileData.getFullPath(), fileData.getCategory(), fileData.isLocked(), fileData.getRecordedTime());

            mContentData.add(recordingsContentData);
        }

        for(int i = 0; i < mFileData.size(); i++) {
            // The tag joins entry id and duration with a caret, so id 3 and 125000 ms give
            // "3^125000". Rows and entries share indexes because both lists follow the same loop
            // order.
            String tag = mFileData.get(i).getId() + "^" + mFileData.get(i).getDuration();
            mContentData.get(i).setTag(tag);
        }


        if(mListener != null) {
            mListener.onLoadContentData(mContentData);
        }
    }


    /**
     * Reads the saved playback position from the playlist file at the given path. It gives 0 when
     * the file is missing, or when the header is absent or not plain digits.
     */
    public long getHistoryPosition(String fileName) {
        FileInputStream m3uStream = null;
        long lPosition = 0;
        try {
            M3UParser mWorker = new M3UParser();
            M3UPlaylist playlist;
            m3uStream = new FileInputStream(fileName);
            playlist = mWorker.parseFile(m3uStream);
            lPosition = parseStringPositionToMs(playlist.getHeaders().get("#EXT-PLAYBACK-POSITION"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            lPosition = 0;
        }finally{
            if(null!=m3uStream) {
                try {
                    m3uStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return lPosition;
    }

    /**
     * Formats milliseconds as h:mm:ss, m:ss or 0:ss. For example, 3725000 is 3725 seconds, which
     * splits into 5 seconds and 62 minutes, then into 2 minutes and 1 hour, giving "1:02:05".
     * 45000 gives "0:45".
     */
    private String getDuration(long _duration){
        int duration = (int)_duration;
        int sec = 0;
        int minute = 0;
        int hour = 0;

        sec = (duration / 1000);
        if (sec >= 60) {
            sec = (sec % 60);
            minute = (duration / 60) / 1000;
        }
        if(minute >= 60){
            minute = (minute % 60);
            hour = (duration / 60) / 60 / 1000;
        }
        if (hour > 0) {
            return hour + ":" + getRealTime(minute) + ":" + getRealTime(sec);
        }
        if(minute > 0){
            return minute + ":" + getRealTime(sec);
        }
        return "0:" + getRealTime(sec);
    }

    private String getRealTime(int time){
        // Pads to two digits, so 5 becomes "05".
        return time < 10 ? "0" + time : time + "";
    }


    /**
     * Turns header text into a number. null, empty text and anything other than plain digits,
     * including a leading minus sign, give 0.
     */
    private long parseStringPositionToMs(String _position){

        if(TextUtils.isEmpty(_position)){
            return 0;
        }
        if(!TextUtils.isDigitsOnly(_position)){
            return 0;
        }
        if("null".equals(_position)){
            return 0;
        }

        return Long.parseLong(_position);
    }


    /**
     * Lists the recording entries of a folder: readable subfolders in EXO mode, otherwise readable
     * non-folder files ending in an accepted suffix. Returns null when the folder does not exist.
     */
    private File[] getRecordingsFileFromStorage(String recordingPath)
    {
        File recDir = new File(recordingPath);
        File[] files = null;

        if (recDir.exists()==false)
        {
            return null;
        }

        files = recDir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File directory)
            {
                // EXO recordings are folders, the others are .ts files
                if(SolviniaConfig.EXO){
                    if ( directory.isDirectory()) {
                        if (directory.canRead()) {
                            return true;
                        }
                    }
                }
                else {
                    if (directory.isDirectory() == false) {
                        if (directory.canRead() == false) {
                            return false;
                        }

                        if (mExtensions != null) {
                            for (String extension : mExtensions) {
                                // The suffix test runs on the lower-cased name, so "show.TS"
                                // matches as well.
                                if (directory.getName().toLowerCase().endsWith(extension)) {
                                    return true;
                                }
                            }
                        } else {
                            return true;
                        }
                    }
                }
                
                return false;
            }
        });

        return files;
    }

    /**
     * Sorts mFileData in place by the current sort preference, and does nothing before a first
     * scan.
     */
    public void sortFileData()
    {
        if(mFileData == null) return;

        Collections.sort(mFileData, mComparator);


    }

    /**
     * Reads the sort preference on every comparison, so the preference must not change during a
     * sort.
     */
    private Comparator<RecordingsFileData> mComparator = new Comparator<RecordingsFileData>()
    {
            @Override
            public int compare(RecordingsFileData o1, RecordingsFileData o2)
            {
                if (getSortBy() == 2)
                {
                    // Names starting with a letter come before the rest. Within each group,
                    // Collator orders by the default locale, ascending for mode 2.
                    boolean isO1Latin  = Character.isLetter(o1.getName().charAt(0));
                    boolean isO2Latin  = Character.isLetter(o2.getName().charAt(0));

                    // a name starting with a letter goes first
                    if ( isO1Latin != isO2Latin )
                        return isO1Latin ? -1 : 1;

                    // both start with a letter, or neither does

                    return Collator.getInstance().compare(o1.getName(), o2.getName());  // o1 - o2
                }
                else if (getSortBy() == 3)
                {
                    // Same split as mode 2: names starting with a letter still come first, but
                    // each group is ordered descending.
                    boolean isO1Latin  = Character.isLetter(o1.getName().charAt(0));
                    boolean isO2Latin  = Character.isLetter(o2.getName().charAt(0));

                    // a name starting with a letter goes first
                    if ( isO1Latin != isO2Latin )
                        return isO1Latin ? -1 : 1;

                    // both start with a letter, or neither does

                    return Collator.getInstance().compare(o2.getName(), o1.getName());
                }
                else if(getSortBy() == 0)
                {
                    // Dates are compared as the decimal text of their millisecond times through
                    // Collator. The arguments are swapped here, so mode 0 puts later recordings
                    // first when both times have the same number of digits; mode 1 uses the
                    // opposite order.
                    long t1 = o1.getDate().getTime();
                    long t2 = o2.getDate().getTime();
                    return Collator.getInstance().compare("" + t2, "" + t1);
                }
                else if(getSortBy() == 1)
                {
                    long t1 = o1.getDate().getTime();
                    long t2 = o2.getDate().getTime();
                    return Collator.getInstance().compare("" + t1, "" + t2);
                }
                else if(getSortBy() == 4)
                {
                    // "*" is not a letter, so recordings without a channel sort after those whose
                    // channel starts with a letter.
                    boolean isO1Latin  = Character.isLetter(o1.getChannelName().charAt(0));
                    boolean isO2Latin  = Character.isLetter(o2.getChannelName().charAt(0));

                    // a name starting with a letter goes first
                    if ( isO1Latin != isO2Latin )
                        return isO1Latin ? -1 : 1;

                    // both start with a letter, or neither does
                    return Collator.getInstance().compare(o1.getChannelName(), o2.getChannelName());
                }

                // Unknown modes leave the current order as it is.
                return 0;
            }
    };

    /**
     * Only persists the mode. The lists change when a later sort and rebuild run, such as
     * buildRecordingsData(true).
     */
    public void setSortBy(int id)
    {
        PrefManager.getInstance().putInt("pref_recordings_sortby", id);
    }

    /**
     * Defaults to 0, which groups by date.
     */
    public int getSortBy()
    {
        return PrefManager.getInstance().getInt("pref_recordings_sortby", 0);
    }

    /**
     * Plain view-state holders with no effect inside this class.
     */
    private int      mViewMode = 0;
    private int      mViewState = 0;

    public int getViewMode() {
        return mViewMode;
    }

    public void setViewMode(int mode) {
        mViewMode = mode;
    }

    public int getViewState() {
        return mViewState;
    }

    public void setViewState(int state) {
        mViewState = state;
    }

    /**
     * Loads a thumbnail for a content row. For playlist rows, the source is the first line
     * containing .ts, taken relative to the playlist's folder. A saved thumbnail for that source
     * is shown first, otherwise Glide decodes the segment itself, and rows without a source fall
     * back to their own file path. Returns false only when the view or item is missing.
     */
    public boolean requestThumbnail(ImageView imageView, RecordingsContentData item) {
        if (imageView == null || item == null) {
            return false;
        }

        String imgPath = null;

        if(item.getFilePath().endsWith("m3u8")) {
            BufferedReader reader = null;
            String filePath = null;
            try {
                reader = new BufferedReader(new FileReader(item.getFilePath()));
                String line = null;
                // first .ts segment listed in the playlist
                while(true){
                    try {
                        line = reader.readLine();
                        if(line==null){
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(line.contains(".ts")){
                        // Segment lines are relative, so the playlist folder path with its
                        // trailing slash is prefixed: folder/a.m3u8 with the line seg0.ts gives
                        // folder/seg0.ts.
                        filePath = item.getFilePath().substring(0, item.getFilePath().lastIndexOf("/") + 1);
                        filePath = filePath.concat(line);
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            imgPath = filePath;
        }

        Context context = imageView.getContext();
        String thumbnailPath = RecordingUtils.Companion.getThumbnailFilePath(imgPath);

        File thumbnail = new File(thumbnailPath);
        if (thumbnail.exists() && thumbnail.isFile()) {
            Clog.d(TAG, "use thumbnail >> " + thumbnail.getAbsolutePath());

            RequestBuilder<Bitmap> thumbnailRequest = Glide
                    .with(context)
                    .asBitmap()
                    .load(Uri.fromFile(thumbnail))
                    // Don't cache previously saved thumbnails
                    .diskCacheStrategy(DiskCacheStrategy.NONE);

            // Both requests are sized to the list item width and image height, so Glide decodes at
            // display size.
            thumbnailRequest
                    .override(
                            (int) context.getResources().getDimension(R.dimen.recordings_content_list_item_width),
                            (int) context.getResources().getDimension(R.dimen.recordings_content_list_item_img_height))
                    .into(imageView);

            return true;
        }

        if(imgPath != null) {
            Glide
                    .with(context)
                    .asBitmap()
                    .load(Uri.fromFile(new File(imgPath)))
                    .override(
                            (int) context.getResources().getDimension(R.dimen.recordings_content_list_item_width),
                            (int) context.getResources().getDimension(R.dimen.recordings_content_list_item_img_height))
                    .into(imageView);

            return true;
        }


        // Reached only when no segment was found, so the row's own file path is loaded.
        Glide
                .with(context)
                .asBitmap()
                .load(new File(imgPath==null?item.getFilePath():imgPath))
                .override(
                        (int) context.getResources().getDimension(R.dimen.recordings_content_list_item_width),
                        (int) context.getResources().getDimension(R.dimen.recordings_content_list_item_img_height))
                .into(imageView);
        return true;
    }

    /**
     * Deletes recordings on a worker thread, then prunes mFileData on the main thread. Returns
     * false for an empty list without starting any work.
     */
    public boolean requestDeleteFiles(ArrayList<String> deleteFiles, IRecordingFileDeleteListener deleteListener) {
        Clog.r(TAG, "requestDeleteFiles deleteFiles : " + deleteFiles.size());

        if(deleteFiles.size() == 0) return false;

        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                for(String s: deleteFiles) {
                    if(SolviniaConfig.EXO){
                        // In EXO mode each path is a playlist inside its recording folder, and the
                        // whole folder is removed.
                        deleteRecordingFolder(s);
                    }
                    else {
                        deleteFile(s);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Lowering the stored count by the number of deleted entries lets the next build
                // find the new folder count equal to it. That build then keeps the lists already
                // pruned, by requestDeleteAfterData and here, instead of rescanning.
                mLastFileDataSize -= deleteFiles.size();

                if(mFileData != null) {
                    // Entries match by full path, so deleteFiles must hold the same paths that
                    // getFullPath returns.
                    mFileData.removeIf(fileData -> deleteFiles.contains(fileData.getFullPath()));
                }

                if(deleteListener != null) {
                    deleteListener.onDeleteCompleted();
                }
            }
        }.execute();

        return true;
    }

    /**
     * Removes a .ts recording and its side files: the main file, anything sharing its path as a
     * prefix through the shell, and the .ix and .m3u files.
     */
    private void deleteFile(String fileFullPath) {
        File file = new File(fileFullPath);
        File indexFile = new File(fileFullPath + ".ix");
        File m3uFile = new File(fileFullPath + ".m3u");

        if ( file.exists() )
        {
            file.delete();
        }

        String fileName = file.getAbsolutePath();
        // quote the path for the shell so that special characters are not interpreted
        String delCmd = "'" + fileName.replace("'", "'\\''") + "'";
        // The wildcard stays outside the quotes so that the shell expands it.
        delCmd = "rm -f " + delCmd + "*";

        // remove every file that starts with the recording path
        if ( MOLTvManager.getInstance().appSystemFunc(delCmd) == 0 )
        {
            // Writes are flushed only when the removal command returned 0.
            MOLTvManager.getInstance().appSystemFunc("sync;sync");
        }

        if ( indexFile.exists() )
        {
            indexFile.delete();
        }

        if ( m3uFile.exists() )
        {
            m3uFile.delete();
        }
    }

    private void deleteRecordingFolder(String fileFullPath){
        // The parent of the playlist path is the recording folder.
        File folder = new File(fileFullPath).getParentFile();
        if ( folder.exists() )
        {
            deleteFolder(folder);
        }
    }

    /**
     * Deletes files and subfolders depth first, since a folder can be removed only once it is
     * empty, then deletes the folder itself. The result is logged, not returned.
     */
    private void deleteFolder(File dir){
        if (! dir .exists()) {
            return;
        }

        File[] fs=dir.listFiles();

        for(int i = 0; i< fs.length; i++){
            if (fs[i] .isFile()){
                fs[i].delete();

            }else{
                deleteFolder(fs[i]);
                fs[i].delete();// 删除文件夹
            }
        }
        boolean deleteTag = dir.delete();

        Clog.r(TAG,"deleteFolder remove folder:"+dir.getPath()+", isDelete:"+deleteTag);
    }

    public String getLastStoragePath() {
        return mLastStoragePath;
    }

    /**
     * Removes checked rows from mContentData after a deletion and, when asked, the header of the
     * first checked row. Only the content and header lists change here; mFileData is pruned by
     * requestDeleteFiles.
     */
    public void requestDeleteAfterData(boolean isRemoveHeader) {
        Clog.r(TAG, "requestDeleteAfterData isDeleteHeader : " + isRemoveHeader);

        ArrayList<RecordingsContentData> deleteData = new ArrayList<>();
        String  deleteHeader = null;

        for(int i = 0 ; i < mContentData.size(); i++) {
            if(mContentData.get(i).isChecked()) {
                // Only the first checked row's header is recorded, so at most one header is
                // removed per call.
                if(deleteHeader == null) {
                    deleteHeader = mContentData.get(i).getHeader();
                }
                deleteData.add(mContentData.get(i));
            }
        }

        // Rows are removed after the scan so that indexes don't shift while iterating.
        for(RecordingsContentData contentData : deleteData) {
            mContentData.remove(contentData);
        }

        if(isRemoveHeader && deleteHeader != null) {
            for (RecordingsHeaderData headerData : mHeaderData) {
                if(headerData.getTitle().equals(deleteHeader)) {
                    mHeaderData.remove(headerData);

                    // The loop is left right after the removal, so iteration does not go on over
                    // the list that was just changed.
                    break;
                }
            }
        }

        if(mListener != null) {
            if(isRemoveHeader) {
                mListener.onLoadHeaderData(mHeaderData);
            }

            mListener.onLoadContentData(mContentData);
        }
    }

    /**
     * Returns true as soon as the TV service reports at least one storage; the recordings folder
     * itself is not checked.
     */
    public boolean isRecordingStorageMounted() {
        List<StorageInfo> storageInfoList = MOLTvManager.getInstance().getStorageInfoList();

        if(storageInfoList == null || storageInfoList.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Holder class whose static field is created when getInstance first uses the class, once per
     * class loader.
     */
    private static class Singleton {
        private static final RecordingsManager instance = new RecordingsManager();
    }

}
