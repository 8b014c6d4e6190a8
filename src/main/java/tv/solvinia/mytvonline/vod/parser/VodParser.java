package tv.solvinia.mytvonline.vod.parser;

import android.content.Context;
import android.os.storage.DiskInfo;
import android.os.storage.StorageEventListener;
import android.os.storage.VolumeInfo;
import android.os.storage.VolumeRecord;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.solvinia.androidtvutil.JsonUtils;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.VodConstants;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.db.VodProvider;
import tv.solvinia.mytvonline.vod.model.VodFilterData;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.XVodData;
import tv.solvinia.mytvonline.vod.service.VodDataReqType;
import tv.solvinia.mytvonline.vod.service.VodResData;
import tv.solvinia.netlib.OkDownloader;

/**
 * Extends StorageEventListener so volume state changes can cancel a playlist parse; the queue and
 * thread machinery does not depend on that base class. The constructor fills the playlist group
 * map once, and start and stop can then be called repeatedly, each start building a fresh queue
 * and consumer thread.
 */
public class VodParser extends StorageEventListener {
    private static final String TAG = "VodParser";

    /**
     * Used only to read the localized "All" label for the synthetic first group in XTC group and
     * playlist results.
     */
    private Context mContext;

    /**
     * Created by start with room for 10 pending requests and set to null by stop, so it exists
     * only between those two calls.
     */
    private BlockingQueue<VodParseReqData> mParseQueue;
    private Object REMOVE_LOCK = new Object();

    /**
     * Consumer thread that takes parse requests off the queue in the background.
     */
    private Thread mConsumerThread;

    /**
     * Loops until mIsExit is set, blocking in take for the next request and parsing it on this
     * thread, so requests run one at a time in arrival order. The interrupt from stop makes a
     * waiting take throw and ends the thread; a parse already in progress is not interrupted but
     * polls mIsExit itself and the loop ends after it returns.
     */
    private Runnable mParseConsumer = new Runnable() {
        @Override
        public void run() {
            while(!mIsExit){
                try {
                    parse(mParseQueue.take());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    };
    /**
     * Installed by start and cleared by stop from the caller's thread; every reader copies it into
     * a local first so the null check and the callback use the same reference even if stop runs in
     * between.
     */
    private VodParseListener mListener;
    /**
     * Polled by the consumer loop and by every long read or parse loop; once true those loops
     * throw RuntimeException so the handler's catch produces an error result, and parse then skips
     * its completion callback.
     */
    private volatile boolean mIsExit = false;
    /**
     * Code for the request being parsed: reset to 0 by parse and by each handler, set to 5 for an
     * empty path or a missing file, 3 for a failed playlist download and 2 for any exception.
     * parse reads it after the handler returns and passes it to onParserComplete.
     */
    private int mErrCode;

    /**
     * Case-insensitive code-to-name table filled by setGroupDataMap; being public, code outside
     * this class can read or change it.
     */
    public Map<String, String>mPlaylistGroupMap;
    /**
     * Cancel flag set from the storage callback thread; only playlistParse polls it. parse clears
     * it before each request and playlistParse clears it in its finally block, so a cancel never
     * carries over to the next request.
     */
    private volatile boolean mIsCancel;
    /**
     * Non-null only while playlistParse is reading a file; onVolumeStateChanged compares volume
     * paths against it.
     */
    private String mCurrentParsePath;


    /**
     * The group map is built here rather than in start, so it survives stop and restart.
     */
    public VodParser(Context context){
        mContext = context;
        setGroupDataMap();
    }

    /**
     * Resets the exit flag and installs the listener before the consumer thread starts, so the new
     * thread does not exit on a stale flag from an earlier stop. Must run before any requestParse
     * call.
     */
    public void start(VodParseListener listener){
        mIsExit = false;
        mListener = listener;
        // Capacity 10: requestParse blocks its caller once ten requests are waiting.
        mParseQueue = new ArrayBlockingQueue<>(10);

        mConsumerThread = new Thread(mParseConsumer);
        mConsumerThread.start();

        mCurrentParsePath = null;
        mIsCancel = false;
    }

    /**
     * Clears the listener and sets mIsExit before the interrupt, so a parse still running reports
     * nothing further and the consumer does not loop again. Pending requests are discarded with
     * the queue; the cancel flag and parse path are reset for the next start.
     */
    public void stop(){
        mListener = null;
        mIsExit = true;
        if(mConsumerThread != null){
            mConsumerThread.interrupt();
            mConsumerThread = null;
        }
        if(mParseQueue != null){
            mParseQueue.clear();
            mParseQueue = null;
        }
        mCurrentParsePath = null;
        mIsCancel = false;
    }

    /**
     * Blocks while 10 requests are already queued; an interrupt during that wait drops this
     * request after printing the trace. The queue is null before start and after stop, so calling
     * this then throws NullPointerException to the caller.
     */
    public void requestParse(VodParseReqData reqData){
        try {
            mParseQueue.put(reqData);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the consumer thread for one request: clears the error code and cancel flag,
     * announces the start, dispatches by type, then reports the result with mErrCode. A type with
     * no branch here leaves resData null, which is still reported with code 0. Both callbacks are
     * skipped once mIsExit is set.
     */
    private void parse(VodParseReqData reqData){
        VodResData resData = null;
        VodParseType parseType = reqData.getType();
        mErrCode = 0;
        mIsCancel = false;
        Clog.r(TAG, "parse start type = " + parseType);

        // Checked before the callback so a request taken just as stop runs does not report a start
        // to a detached caller.
        if(!mIsExit){
            VodParseListener listener = mListener;
            if(listener != null){
                listener.onParserStart(reqData);
            }
        }

        if(parseType == VodParseType.STK_FILTER_YEAR){
            resData = stkVodFilterYearParsing(reqData);
        }else if(parseType == VodParseType.STK_FILTER_ABC){
            resData = stkVodFilterAbcParsing(reqData);
        }else if(parseType == VodParseType.STK_FILTER_GENRES){
            resData = stkVodFilterGenresParsing(reqData);
        }else if(parseType == VodParseType.STK_GROUP){
            resData = stkVodGroupParsing(reqData);
        }else if(parseType == VodParseType.STK_LIST){
            resData = stkVodListParsing(reqData);
        }else if(parseType == VodParseType.STK_SEASON){
            resData = stkVodSeasonParsing(reqData);
        }else if(parseType == VodParseType.STK_EPISODE){
            resData = stkVodEpisodeParsing(reqData);
        }else if(parseType == VodParseType.STK_QUALITY){
            resData = stkVodQualityParsing(reqData);
        }else if(parseType == VodParseType.XTC_GROUP){
            resData = xtcVodGroupParsing(reqData);
        }else if(parseType == VodParseType.XTC_LIST){
            resData = xtcVodListParsing(reqData);
        }else if(parseType == VodParseType.XTC_INFO){
            resData = xtcVodInfoParsing(reqData);
        }else if(parseType == VodParseType.XTC_SEASON){
            resData = xtcVodSeasonParsing(reqData);
        }else if(parseType == VodParseType.PLAYLIST){
            resData = playlistVodParsing(reqData);
        }

        // The handler may have run long; mIsExit is checked again so results finishing after stop
        // are dropped silently.
        if(!mIsExit){
            VodParseListener listener = mListener;
            if(listener != null){
                listener.onParserComplete(resData, mErrCode);
            }
        }
    }

    /**
     * Reads the whole file into one string, parses it as an object and turns its js array into
     * year filter entries. The early returns and the catch build the same FILTER result without a
     * data list; only the success path attaches one.
     */
    private VodResData stkVodFilterYearParsing(VodParseReqData reqData) {
        String jsonResult;
        BufferedReader bfr = null;
        StringBuffer sb = null;
        VodResData resData = null;
        File file = null;
        mErrCode = 0;

        try {
            String filePath = reqData.getFilePath();
            // An empty path sets code 5 and returns before any file object exists, so the finally
            // block has nothing to delete.
            if(TextUtils.isEmpty(filePath)){
                mErrCode = 5;
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.FILTER);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            file = new File(filePath);
            // A missing file also gives code 5; the finally block sees file.exists() false and
            // skips the delete.
            if(!file.exists()){
                mErrCode = 5;
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.FILTER);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            bfr =  new BufferedReader(new FileReader(filePath));
            sb = new StringBuffer();
            // Line breaks are dropped while joining, which JSON does not need between tokens. The
            // per-line mIsExit check lets stop abort a large file, and the thrown exception lands
            // in the catch below with code 2.
            while((jsonResult = bfr.readLine())!=null){
                if(mIsExit) throw new RuntimeException();
                sb.append(jsonResult);
            }
            jsonResult = sb.toString();
            Clog.r(TAG, "stkVodFilterYearParsing result = " + jsonResult);

            // An empty file returns a result with no data list and leaves the code at 0, so
            // callers see success with nothing parsed.
            if(TextUtils.isEmpty(jsonResult)){
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.FILTER);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            JSONObject jobj = new JSONObject(jsonResult);
            ArrayList<VodFilterData> filterList = new ArrayList<>();
            VodFilterData mAllData = null;
            VodFilterData mAdultData = null;
            // A JSONException or NullPointerException inside the loop keeps the entries gathered
            // so far and still returns them with code 0. A js value that is not an array throws
            // ClassCastException, which these catches do not take, so it reaches the outer catch
            // and gives code 2.
            try {
                JSONArray jsonArray = (JSONArray) jobj.get("js");
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    String dataId =jsonObj.isNull("id")?"":jsonObj.getString("id");
                    String name =jsonObj.isNull("title")?"":jsonObj.getString("title");
                    // The "*" title is held back for the front and the "false" title for the end;
                    // if several entries share one of those titles, the last one read wins and the
                    // others are dropped.
                    if(name.equalsIgnoreCase("*")){
                        mAllData = new VodFilterData(dataId, name);
                    }else if(name.equalsIgnoreCase("false")){
                        mAdultData = new VodFilterData(dataId, name);
                    }else{
                        filterList.add(new VodFilterData(dataId, name));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Ordinary entries are reversed before the specials are placed. Example: js [2019, *,
            // 2020, false] collects [2019, 2020], reverses to [2020, 2019], then becomes [*, 2020,
            // 2019, false].
            Collections.reverse(filterList);
            if(mAllData != null){
                filterList.add(0, mAllData);
            }

            if(mAdultData != null){
                filterList.add(filterList.size(), mAdultData);
            }
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.FILTER);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setFilePath(reqData.getFilePath());
            resData.setDataList(filterList);

        } catch (Exception e) {
            e.printStackTrace();
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.FILTER);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setFilePath(reqData.getFilePath());
            mErrCode = 2;
        } finally {
            // Runs on every exit path including the early returns, deleting the input whenever it
            // still exists, so repeating the same request later gets code 5. The reader is closed
            // after the delete.
            if (file != null && file.exists()) {
                Clog.r(TAG, "stkVodFilterYearParsing final file path = "+file.getPath());
                Clog.r(TAG, "stkVodFilterYearParsing delete file");
                file.delete();
            }
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return resData;
    }

    /**
     * Same read, empty and error handling as the year filter, but each non-empty title yields one
     * entry whose id and title are both a single letter taken from the title's first character.
     */
    private VodResData stkVodFilterAbcParsing(VodParseReqData reqData) {
        String jsonResult;
        BufferedReader bfr = null;
        StringBuffer sb = null;
        VodResData resData = null;
        File file = null;
        mErrCode = 0;

        try {
            String filePath = reqData.getFilePath();
            if(TextUtils.isEmpty(filePath)){
                mErrCode = 5;
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.FILTER);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            file = new File(filePath);
            if(!file.exists()){
                mErrCode = 5;
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.FILTER);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            bfr =  new BufferedReader(new FileReader(filePath));
            sb = new StringBuffer();
            while((jsonResult = bfr.readLine())!=null){
                if(mIsExit) throw new RuntimeException();
                sb.append(jsonResult);
            }
            jsonResult = sb.toString();
            Clog.r(TAG, "stkVodFilterYearParsing result = " + jsonResult);

            if(TextUtils.isEmpty(jsonResult)){
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.FILTER);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            JSONObject jobj = new JSONObject(jsonResult);
            ArrayList<VodFilterData> filterList = new ArrayList<>();
            try {
                JSONArray jsonArray = (JSONArray) jobj.get("js");
                // prev stays 0 until at least one entry exists, and the adjustment below is
                // skipped while prev is 0, so the first kept title is used unchanged.
                char prev = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObj = jsonArray.getJSONObject(i);
                    String mTitle = jObj.isNull("title") == false?jObj.getString("title"):"";
                    if (mTitle.isEmpty() == false) {
                        char cur = mTitle.charAt(0);
                        String sCur = String.valueOf(cur);
                        // prev is taken from the last entry actually added, not from the previous
                        // array element, because entries with empty titles are skipped.
                        if ((i > 0) && (filterList.size() > 0)) {
                            prev = filterList.get(filterList.size() - 1).getTitle().charAt(0);
                        }
                        int next = prev + 1;
                        // Any letter not past the previous one plus one is replaced by previous
                        // plus one. Example: titles A, A, B give A, then B (A is at most B), then
                        // C (B is at most C); titles A, D give A, D since D is beyond B.
                        if ((cur <= next) && (prev != 0)) {
                            sCur = String.valueOf((char) next);
                        }
                        filterList.add(new VodFilterData(sCur, sCur));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.FILTER);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setFilePath(reqData.getFilePath());
            resData.setDataList(filterList);

        } catch (Exception e) {
            e.printStackTrace();
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.FILTER);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setFilePath(reqData.getFilePath());
            mErrCode = 2;
        } finally {
            if (file != null && file.exists()) {
                Clog.r(TAG, "stkVodFilterYearParsing final file path = "+file.getPath());
                Clog.r(TAG, "stkVodFilterYearParsing delete file");
                file.delete();
            }
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return resData;
    }

    /**
     * Same read, empty and error handling as the year filter; every js entry becomes a filter in
     * file order, with a missing or null id or title stored as an empty string.
     */
    private VodResData stkVodFilterGenresParsing(VodParseReqData reqData) {
        String jsonResult;
        BufferedReader bfr = null;
        StringBuffer sb = null;
        VodResData resData = null;
        File file = null;
        mErrCode = 0;

        try {
            String filePath = reqData.getFilePath();
            if(TextUtils.isEmpty(filePath)){
                mErrCode = 5;
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.FILTER);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            file = new File(filePath);
            if(!file.exists()){
                mErrCode = 5;
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.FILTER);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            bfr =  new BufferedReader(new FileReader(filePath));
            sb = new StringBuffer();
            while((jsonResult = bfr.readLine())!=null){
                if(mIsExit) throw new RuntimeException();
                sb.append(jsonResult);
            }
            jsonResult = sb.toString();
            Clog.r(TAG, "stkVodFilterYearParsing result = " + jsonResult);

            if(TextUtils.isEmpty(jsonResult)){
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.FILTER);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            JSONObject jobj = new JSONObject(jsonResult);
            ArrayList<VodFilterData> filterList = new ArrayList<>();
            try {
                JSONArray jsonArray = (JSONArray) jobj.get("js");
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    String dataId =jsonObj.isNull("id")?"":jsonObj.getString("id");
                    String name =jsonObj.isNull("title")?"":jsonObj.getString("title");
                    filterList.add(new VodFilterData(dataId, name));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.FILTER);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setFilePath(reqData.getFilePath());
            resData.setDataList(filterList);

        } catch (Exception e) {
            e.printStackTrace();
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.FILTER);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setFilePath(reqData.getFilePath());
            mErrCode = 2;
        } finally {
            if (file != null && file.exists()) {
                Clog.r(TAG, "stkVodFilterGenresParsing final file path = "+file.getPath());
                Clog.r(TAG, "stkVodFilterGenresParsing delete file");
                file.delete();
            }
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return resData;
    }

    /**
     * Turns the js array of categories into VodGroup entries carrying id, title, display name and
     * censored flag. Early returns and the catch carry the request's group id but no data list.
     */
    private VodResData stkVodGroupParsing(VodParseReqData reqData) {
        String jsonResult;
        BufferedReader bfr = null;
        StringBuffer sb = null;
        VodResData resData = null;
        File file = null;
        mErrCode = 0;

        try {
            String filePath = reqData.getFilePath();
            if(TextUtils.isEmpty(filePath)){
                mErrCode = 5;
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.GROUP);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setGroupId(reqData.getGroupId());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            file = new File(filePath);
            if(!file.exists()){
                mErrCode = 5;
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.GROUP);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setGroupId(reqData.getGroupId());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            bfr =  new BufferedReader(new FileReader(filePath));
            sb = new StringBuffer();
            while((jsonResult = bfr.readLine())!=null){
                if(mIsExit) throw new RuntimeException();
                sb.append(jsonResult);
            }

            jsonResult = sb.toString();
            Clog.r(TAG, "stkVodGroupParsing result = " + jsonResult);

            if(TextUtils.isEmpty(jsonResult)){
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.GROUP);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setGroupId(reqData.getGroupId());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            JSONObject jsonObject = new JSONObject(jsonResult);
            // getJSONArray throws when js is missing or not an array, so that case reaches the
            // outer catch with code 2 rather than yielding an empty list.
            JSONArray jsonArray = jsonObject.getJSONArray("js");
            ArrayList<VodGroup> uiList = null;
            if (jsonArray != null) {
                uiList = new ArrayList<>();
                JSONObject json;
                VodGroup vegInfo;
                for (int i = 0; i < jsonArray.length(); i++) {
                    json = jsonArray.getJSONObject(i);
                    if (json != null) {
                        vegInfo = new VodGroup();
                        String id = JsonUtils.getString(json, "id");
                        String name = JsonUtils.getString(json, "title");

                        // A censored value of 1 adds " (xxx)" to the name; otherwise a name
                        // VodManager.isAdult accepts is marked censored without the suffix.
                        // Example: censored 0 with an adult name gives censored 1 and an unchanged
                        // name; censored 1 named "Drama" gives "Drama (xxx)".
                        int censored = JsonUtils.getInt(json, "censored");
                        if (censored == 1) {
                            if (!TextUtils.isEmpty(name)) {
                                name = name + " (xxx)";
                            }
                        } else if (!TextUtils.isEmpty(name)
                                && VodManager.isAdult(name) == true) {
                            censored = 1;
                        }

                        Clog.d(TAG, "stkVodGroupParsing id = " + id);
                        Clog.d(TAG, "stkVodGroupParsing name = " + name);
                        Clog.d(TAG, "stkVodGroupParsing censored = " + censored);

                        vegInfo.setId(id);
                        vegInfo.setTitle(name);
                        vegInfo.setDisplayName(name);
                        vegInfo.setCensored(censored);

                        uiList.add(vegInfo);
                    }
                }
            }
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.GROUP);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setGroupId(reqData.getGroupId());
            resData.setFilePath(reqData.getFilePath());
            resData.setDataList(uiList);

        } catch (Exception e) {
            e.printStackTrace();
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.GROUP);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setGroupId(reqData.getGroupId());
            resData.setFilePath(reqData.getFilePath());
            mErrCode = 2;
        } finally {
            if (file != null && file.exists()) {
                Clog.r(TAG, "stkVodGroupParsing final file path = "+file.getPath());
                Clog.r(TAG, "stkVodGroupParsing delete file");
                file.delete();
            }
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return resData;
    }

    /**
     * Parses one page of STK items: each kept item is written to the database with all its fields,
     * while the returned list holds only ids, along with page totals and the count of items hidden
     * as adult.
     */
    private VodResData stkVodListParsing(VodParseReqData reqData) {
        String jsonResult;
        BufferedReader bfr = null;
        StringBuffer sb = null;
        VodResData resData = null;
        File file = null;
        mErrCode = 0;

        try {
            String filePath = reqData.getFilePath();
            if(TextUtils.isEmpty(filePath)){
                mErrCode = 5;
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.LIST);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setGroupId(reqData.getGroupId());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            file = new File(filePath);
            if(!file.exists()){
                mErrCode = 5;
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.LIST);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setGroupId(reqData.getGroupId());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            // The transaction opens only after the path checks, so the early returns above need no
            // rollback; past this point every exit either commits after the loop or rolls back in
            // the empty-content branch or the catch.
            VodProvider.getInstance().beginVodDataTransaction();
            boolean isTvSeries = reqData.isTvSeries();
            boolean requestAdultGroup = false;

            // Whether the requested group is itself adult decides below whether adult items are
            // kept or hidden.
            if(isTvSeries){
                requestAdultGroup = VodManager.get().isTvSeriesAdultGroup(reqData.getGroupId());
            }else{
                requestAdultGroup = VodManager.get().isVodAdultGroup(reqData.getGroupId());
            }
            Clog.r(TAG, "stkVodListParsing isTvSeries = " + isTvSeries);
            Clog.r(TAG, "stkVodListParsing request group id = " + reqData.getGroupId());
            Clog.r(TAG, "stkVodListParsing requestAdultGroup = " + requestAdultGroup);

            bfr =  new BufferedReader(new FileReader(filePath));
            sb = new StringBuffer();
            while((jsonResult = bfr.readLine())!=null){
                if(mIsExit) throw new RuntimeException();
                sb.append(jsonResult);
            }

            jsonResult = sb.toString();
            Clog.r(TAG, "stkVodListParsing jsonStr = " + jsonResult);

            if(TextUtils.isEmpty(jsonResult)){
                VodProvider.getInstance().rollbackVodDataTransaction();
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.LIST);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setGroupId(reqData.getGroupId());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            JSONObject jsonObject = new JSONObject(jsonResult);
            JSONObject jsObject = jsonObject.getJSONObject("js");
            // Both counts may arrive as numbers or numeric strings; a missing or unparsable value
            // becomes 0.
            int totalCnt = getStringOrIntegerItem(JsonUtils.getObject(jsObject, "total_items"));
            int maxItemCnt = getStringOrIntegerItem(JsonUtils.getObject(jsObject, "max_page_items"));
            Clog.r(TAG, "stkVodListParsing totalItemCnt = " + totalCnt);
            Clog.r(TAG, "stkVodListParsing maxPageItemCnt = " + maxItemCnt);

            // getJSONArray throws when data is missing, ending in the catch with code 2; an empty
            // array skips the loop and leaves uiList null, so the result carries a null list
            // rather than an empty one.
            JSONArray jsonArray = jsObject.getJSONArray("data");
            ArrayList<VodItemBase> uiList = null;
            int adultCount = 0;
            if (jsonArray != null && jsonArray.length() > 0) {
                uiList = new ArrayList<>();
                JSONObject json;
                VodItemBase vodInfo;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Checked per item so stop can interrupt a long page; the throw rolls the
                    // transaction back in the catch.
                    if(mIsExit) { throw new RuntimeException();}
                    json = jsonArray.getJSONObject(i);
                    if (json == null) {
                        continue;
                    }
                    String id = JsonUtils.getString(json, "id");
                    String name = JsonUtils.getString(json, "name");
                    String categoryId = JsonUtils.getString(json, "category_id");
                    Clog.r(TAG, "stkVodListParsing categoryId = " + categoryId);

                    Clog.r(TAG, "stkVodListParsing before vodName = " + name);
                    boolean isAdult = false;
                    // Each item's own category decides if it is adult, using the series or movie
                    // lookup to match the request; an empty category id counts as not adult.
                    if (!TextUtils.isEmpty(categoryId)) {
                        if (reqData.isTvSeries() == true) {
                            isAdult = VodManager.get().isTvSeriesAdultGroup(categoryId);
                        } else {
                            isAdult = VodManager.get().isVodAdultGroup(categoryId);
                        }
                    }
                    Clog.r(TAG, "stkVodListParsing isAdult = " + isAdult);

                    // Adult items are hidden and counted only when the requested group is not
                    // adult. Example: browsing a non-adult group with 20 items of which 3 sit in
                    // adult categories stores 17 rows and reports an adult count of 3.
                    if ((requestAdultGroup == false) && (isAdult == true)) {
                        adultCount++;
                        continue;
                    }

                    // Strips everything up to the first '>' plus one following space. Example:
                    // "<b> Film" has '>' at 2, the next character is a space, so the name becomes
                    // "Film"; "<b>Film" becomes "Film". A name ending in '>' becomes empty, and
                    // one with '<' but no '>' is kept whole.
                    if (!TextUtils.isEmpty(name) &&
                        name.indexOf("<") != -1) {
                        int index = name.indexOf(">");
                        char ch = 0;
                        if (index != -1) {
                            ch = ++index < name.length() ? name.charAt(index) : 0;
                            Clog.r(TAG, "buildStkVodListItem ch = " + ch);
                            if(ch == 32) {
                                index = ++index;
                            }
                            name = name.substring(index);
                            Clog.r(TAG, "stkVodListParsing after name = " + name);
                        }
                    }
                    String poster = JsonUtils.getString(json, "screenshot_uri");
                    // A poster value without "base64" or "http" is treated as relative and
                    // prefixed with the server domain; data URIs and absolute links are kept as
                    // they are.
                    if (!TextUtils.isEmpty(poster) &&
                            (poster.indexOf("base64") == -1 && poster.indexOf("http") == -1)) {
                        String psUrl = ConnectionsManager.getInstance().getServerDomain();
                        poster = psUrl + poster;
                    }

                    String genre = JsonUtils.getString(json, "genres_str");
                    String director = JsonUtils.getString(json, "director");
                    String actors = JsonUtils.getString(json, "actors");
                    String cast = JsonUtils.getString(json, "description");
                    int duration = getStringOrIntegerItem(JsonUtils.getObject(json, "time"));
                    int censored = getStringOrIntegerItem(JsonUtils.getObject(json, "censored"));

                    String year = JsonUtils.getString(json, "year");
                    // The kinopoisk rating is preferred; the imdb rating is used only when it is
                    // empty.
                    String imdb = JsonUtils.getString(json, "rating_kinopoisk");
                    if(TextUtils.isEmpty(imdb)) {
                        imdb = JsonUtils.getString(json, "rating_imdb");
                    }
                    String releaseDate = null;
                    // The first key present wins in this order, with both lowercase and
                    // capitalised spellings of today and yesterday accepted; an item with none of
                    // them stores a null release date.
                    if(json.has("today"))
                        releaseDate = json.getString("today");
                    else if(json.has("Today"))
                        releaseDate = json.getString("Today");
                    else if(json.has("yesterday"))
                        releaseDate = json.getString("yesterday");
                    else if(json.has("Yesterday"))
                        releaseDate = json.getString("Yesterday");
                    else if(json.has("added"))
                        releaseDate = JsonUtils.getString(json, "added");
                    else if(json.has("week_and_more"))
                        releaseDate = json.getString("week_and_more");

                    String oName = JsonUtils.getString(json, "o_name");
                    String fName = JsonUtils.getString(json, "fname");

                    int isSeries = getStringOrIntegerItem(JsonUtils.getObject(json, "is_series"));

                    JSONArray jArray = JsonUtils.getJSONArray(json, "series");
                    String seasons = null;
                    // Season numbers are joined with commas, e.g. [1, 2, 5] becomes "1,2,5"; a
                    // missing or empty series array leaves null. getInt throws for a non-numeric
                    // element, which ends the whole page with code 2.
                    if (jArray != null && jArray.length() > 0) {
                        StringBuffer buffer = new StringBuffer();
                        for (int index = 0; index < jArray.length(); index++) {
                            if(index == 0) {
                                buffer.append("" + jArray.getInt(index));
                            } else {
                                buffer.append("," + jArray.getInt(index));
                            }
                        }
                        seasons = buffer.toString();
                    }
                    int status = getStringOrIntegerItem(JsonUtils.getObject(json, "status"));
                    String kinoPoiskId = JsonUtils.getString(json, "tmdb_id");
                    Clog.d(TAG, "stkVodListParsing tmdb:" + kinoPoiskId);
                    String resolver = "tmdb";
                    // resolver records the source of the id: the literal "tmdb" when tmdb_id is
                    // non-empty, otherwise kinopoisk_id is stored with the autocomplete_provider
                    // value.
                    if (TextUtils.isEmpty(kinoPoiskId)) {
                        kinoPoiskId = JsonUtils.getString(json, "kinopoisk_id");
                        resolver = JsonUtils.getString(json, "autocomplete_provider");
                    }
                    String mpaa = JsonUtils.getString(json, "age");
                    int isFav = JsonUtils.getInt(json, "fav");
                    String streamCmd = JsonUtils.getString(json, "cmd");
                    int hasFiles = getStringOrIntegerItem(JsonUtils.getObject(json, "has_files"));

                    // One row per kept item is written inside the open transaction; nothing is
                    // visible to other readers until the commit after the loop.
                    VodProvider.getInstance().insertStkVodListData(id, name, categoryId, poster,
                            genre, director, actors, cast, duration, censored, year, imdb,
                            releaseDate, oName, fName, isSeries, seasons, status, kinoPoiskId,
                            mpaa, resolver, isFav, streamCmd, hasFiles, isTvSeries);

                    vodInfo = new VodItemBase();
                    vodInfo.setId(id);
                    uiList.add(vodInfo);
                }
            }
            Clog.r(TAG, "stkVodListParsing adult count = " + adultCount);
            // Reached only when every item was read without an exception, so a page is stored
            // completely or not at all.
            VodProvider.getInstance().commitVodDataTransaction();

            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.LIST);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setGroupId(reqData.getGroupId());
            resData.setFilePath(reqData.getFilePath());
            // The server's total and page size are passed through unchanged, independent of how
            // many items were hidden as adult.
            resData.setTotalCnt(totalCnt);
            resData.setMaxItemCnt(maxItemCnt);
            resData.setDataList(uiList);
            resData.setAdultCnt(adultCount);

        } catch (Exception e) {
            e.printStackTrace();

            // Rolls back rows inserted before the failure, including failures raised by the
            // mIsExit checks.
            VodProvider.getInstance().rollbackVodDataTransaction();
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.LIST);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setGroupId(reqData.getGroupId());
            resData.setFilePath(reqData.getFilePath());
            mErrCode = 2;
        } finally {
            if (file != null && file.exists()) {
                Clog.r(TAG, "stkVodListParsing final file path = "+file.getPath());
                Clog.r(TAG, "stkVodListParsing delete file");
                file.delete();
            }
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return resData;
    }

    private VodResData stkVodSeasonParsing(VodParseReqData reqData) {
        mErrCode = 0;
        VodResData resData = new VodResData();
        resData.setSession(reqData.getSession());
        resData.setVodDataReqType(VodDataReqType.STK_SEASON);
        resData.setVodParseType(reqData.getType());
        resData.setTvSeries(reqData.isTvSeries());
        resData.setGroupId(reqData.getGroupId());
        resData.setFilePath(reqData.getFilePath());
        try {
            String filePath = reqData.getFilePath();
            boolean isTvSeries = reqData.isTvSeries();

        } catch (Exception e) {
            e.printStackTrace();
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.STK_SEASON);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setGroupId(reqData.getGroupId());
            resData.setFilePath(reqData.getFilePath());
            mErrCode = 2;
        }
        return resData;
    }

    private VodResData stkVodEpisodeParsing(VodParseReqData reqData) {
        mErrCode = 0;
        VodResData resData = new VodResData();
        resData.setSession(reqData.getSession());
        resData.setVodDataReqType(VodDataReqType.STK_EPISODE);
        resData.setVodParseType(reqData.getType());
        resData.setTvSeries(reqData.isTvSeries());
        resData.setGroupId(reqData.getGroupId());
        resData.setFilePath(reqData.getFilePath());

        try {
            String filePath =reqData.getFilePath();
            boolean isTvSeries = reqData.isTvSeries();


        } catch (Exception e) {
            e.printStackTrace();
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.STK_EPISODE);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setGroupId(reqData.getGroupId());
            resData.setFilePath(reqData.getFilePath());
            mErrCode = 2;
        }
        return resData;
    }

    private VodResData stkVodQualityParsing(VodParseReqData reqData) {
        mErrCode = 0;
        VodResData resData = new VodResData();
        resData.setSession(reqData.getSession());
        resData.setVodDataReqType(VodDataReqType.STK_QUALITY);
        resData.setVodParseType(reqData.getType());
        resData.setTvSeries(reqData.isTvSeries());
        resData.setGroupId(reqData.getGroupId());
        resData.setFilePath(reqData.getFilePath());

        try {
            String filePath = reqData.getFilePath();
            boolean isTvSeries = reqData.isTvSeries();

        } catch (Exception e) {
            e.printStackTrace();
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.STK_QUALITY);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setGroupId(reqData.getGroupId());
            resData.setFilePath(reqData.getFilePath());
            mErrCode = 2;
        }
        return resData;
    }

    /**
     * Turns a top-level JSON array of categories into VodGroup entries preceded by a synthetic
     * "All" group; early returns and the catch carry no data list.
     */
    private VodResData xtcVodGroupParsing(VodParseReqData reqData) {
        String jsonResult;
        BufferedReader bfr = null;
        StringBuffer sb = null;
        VodResData resData = null;
        File file = null;
        mErrCode = 0;

        try {
            String filePath = reqData.getFilePath();
            if(TextUtils.isEmpty(filePath)){
                mErrCode = 5;
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.GROUP);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setGroupId(reqData.getGroupId());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            file = new File(filePath);
            if(!file.exists()){
                mErrCode = 5;
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.GROUP);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setGroupId(reqData.getGroupId());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            bfr =  new BufferedReader(new FileReader(filePath));
            sb = new StringBuffer();
            while((jsonResult = bfr.readLine())!=null){
                if(mIsExit) throw new RuntimeException();
                sb.append(jsonResult);
            }

            jsonResult = sb.toString();
            Clog.r(TAG, "xtcVodGroupParsing result = " + jsonResult);

            if(TextUtils.isEmpty(jsonResult)){
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.GROUP);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setGroupId(reqData.getGroupId());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            // The XTC response is a bare array, unlike the STK responses wrapped in a js object; a
            // non-array body throws here and gives code 2.
            JSONArray categoryJAry = new JSONArray(jsonResult);
            ArrayList<VodGroup> uiList = new ArrayList<>();
            VodGroup vegInfo = null;
            String categoryId = null;
            String categoryName = null;
            int parentId = -1;

            // The "All" entry is always first with id "0" and censored -1, and its display name
            // comes from resources while its title stays the fixed "All".
            vegInfo = new VodGroup();
            vegInfo.setId("0");
            vegInfo.setTitle("All");
            vegInfo.setDisplayName(mContext.getString(R.string.all));
            vegInfo.setCensored(-1);

            uiList.add(vegInfo);

            JSONObject jsonObj;
            for (int i = 0; i < categoryJAry.length(); i++) {
                jsonObj = categoryJAry.getJSONObject(i);
                if (jsonObj != null) {
                    vegInfo = new VodGroup();

                    categoryId = JsonUtils.getString(jsonObj, "category_id");
                    categoryName =  JsonUtils.getString(jsonObj, "category_name");
                    // Censored value: the parent id when present, 1 for adult names.
                    int isAdult = 1;
                    // Worked cases: parent_id 1 gives censored 1 and a " (xxx)" suffix; parent_id
                    // 0 with a non-adult name gives 0; parent_id 7 with a non-adult name gives 7;
                    // any other parent_id with an adult name keeps 1; no parent_id gives 0, or 1
                    // for an adult name.
                    if (jsonObj.has("parent_id")) {
                        parentId = JsonUtils.getInt(jsonObj, "parent_id");
                        if (parentId == 1) {
                            if (!TextUtils.isEmpty(categoryName)) {
                                categoryName = categoryName + " (xxx)";
                            }
                            isAdult = parentId;
                        } else if (TextUtils.isEmpty(categoryName) ||
                                    VodManager.isAdult(categoryName) == false) {
                            isAdult = parentId;
                        }
                    } else if (TextUtils.isEmpty(categoryName) ||
                                VodManager.isAdult(categoryName) == false) {
                        isAdult = 0;
                    }

                    Clog.d(TAG, "xtcVodGroupParsing id = " + categoryId);
                    Clog.d(TAG, "xtcVodGroupParsing name = " + categoryName);
                    Clog.d(TAG, "xtcVodGroupParsing censored = " + isAdult);

                    vegInfo.setId(categoryId);
                    vegInfo.setTitle(categoryName);
                    vegInfo.setDisplayName(categoryName);
                    vegInfo.setCensored(isAdult);

                    uiList.add(vegInfo);
                }
            }
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.GROUP);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setGroupId(reqData.getGroupId());
            resData.setFilePath(reqData.getFilePath());
            resData.setDataList(uiList);

        } catch (Exception e) {
            e.printStackTrace();
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.GROUP);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setGroupId(reqData.getGroupId());
            resData.setFilePath(reqData.getFilePath());
            mErrCode = 2;
        } finally {
            if (file != null && file.exists()) {
                Clog.r(TAG, "xtcVodGroupParsing final file path = "+file.getPath());
                Clog.r(TAG, "xtcVodGroupParsing delete file");
                file.delete();
            }
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return resData;
    }

    /**
     * Counts the objects directly inside the file's top-level array so the XTC list parse can
     * report progress against a total. The file must hold an array, otherwise beginArray throws
     * and the caller's catch reports code 2.
     */
    private int getJsonObjectCount(String filePath) throws IOException{
        long startTime = System.currentTimeMillis();

        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        int count = 0;
        try {
            JsonReader jreader = new JsonReader(reader);

            jreader.beginArray();

            while (jreader.hasNext()) {
                JsonToken token = jreader.peek();
                // Only a top-level element that starts as an object is counted; numbers, strings
                // and nested arrays are passed over. Example: [{...}, 5, {...}] counts 2.
                switch (token) {
                    case BEGIN_OBJECT:
                        count++;
                        break;
                    case END_OBJECT:
                    case BEGIN_ARRAY:
                    case END_ARRAY:
                    case NAME:
                    case NUMBER:
                    case STRING:
                    case BOOLEAN:
                    case NULL:
                    case END_DOCUMENT:
                    default:
                        break;
                }
                // skipValue consumes the whole element, including any nested objects, so those are
                // never counted separately.
                jreader.skipValue();
            }
            jreader.endArray();
        } finally {
            // The reader is closed even when beginArray or endArray throws; the exception still
            // propagates to the caller.
            reader.close();
        }
        MolUtils.printElapsedTime("json object count: " + count, startTime);
        return count;
    }

    /**
     * Counts lines beginning with "#EXTINF" to give playlistParse a progress total; the reader is
     * closed only after a full read.
     */
    private int getM3uCount(String filePath) throws IOException{
        long startTime = System.currentTimeMillis();
        String line;
        BufferedReader reader = new BufferedReader(new FileReader(filePath));

        int count = 0;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("#EXTINF")) {
                count++;
            }
        }
        reader.close();
        MolUtils.printElapsedTime("playlist count: " + count, startTime);
        return count;
    }

    /**
     * Streams a top-level array of XTC stream or series objects with JsonReader rather than
     * loading it whole, storing one row per object and keeping only ids in the returned list. The
     * file is read twice: once to count objects for progress, then to parse.
     */
    private VodResData xtcVodListParsing(VodParseReqData reqData) {
        BufferedReader bfr = null;
        VodResData resData = null;
        File file = null;
        mErrCode = 0;

        try {
            String filePath = reqData.getFilePath();
            if(TextUtils.isEmpty(filePath)){
                mErrCode = 5;
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.LIST);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setGroupId(reqData.getGroupId());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            file = new File(filePath);
            if(!file.exists()){
                mErrCode = 5;
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.LIST);
                resData.setVodParseType(reqData.getType());
                resData.setTvSeries(reqData.isTvSeries());
                resData.setGroupId(reqData.getGroupId());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            boolean isTvSeries = reqData.isTvSeries();
            ArrayList<VodItemBase> uiList = new ArrayList<>();
            String vodId;
            String vodName;
            String lastModifiedTime;
            String containerExtension;
            String categoryId;
            String posterUrl;
            String trailerUrl;
            String genre;
            String director;
            String cast;
            String plot;
            String rating;
            int duration;
            String releaseDate;
            String tmdb;
            String streamType;
            String[] bgUrlArray;

            // First pass over the file: gives the denominator for progress callbacks.
            int vodItemCnt = getJsonObjectCount(filePath);

            bfr = new BufferedReader(new FileReader(filePath));
            JsonReader jreader = new JsonReader(bfr);
            jreader.beginArray();

            // Opens after beginArray succeeds; from here every exit either commits after the loop
            // or rolls back in the exit branch or the catch.
            VodProvider.getInstance().beginVodDataTransaction();
            while (jreader.hasNext()) {
                // Every field is reset per object so a key missing from one entry never inherits a
                // value from the previous entry.
                vodId = null;
                vodName = null;
                categoryId = null;
                containerExtension = null;
                streamType = null;
                posterUrl = null;

                releaseDate = null;
                tmdb = null;
                lastModifiedTime = null;
                rating = null;

                bgUrlArray = null;
                duration = 0;
                director = null;
                cast = null;
                plot = null;
                genre = null;
                trailerUrl = null;

                jreader.beginObject();
                while (jreader.hasNext()) {
                    // Checked before every key, so stop takes effect within one field even on huge
                    // files; the outer catch then rolls back as well.
                    if(mIsExit) {
                        Clog.r(TAG, "xtcVodListParsing exit");
                        VodProvider.getInstance().rollbackVodDataTransaction();
                        throw new RuntimeException();
                    }
                    String name = jreader.nextName();
                    // Null values are consumed here, before any type-specific read, so the
                    // matching field simply stays null.
                    if (jreader.peek() == JsonToken.NULL) {
                        jreader.skipValue();
                        continue;
                    }
                    // num is consumed and discarded, as the value must be read before the next
                    // name.
                    if (name.equals("num")) {
                        jreader.nextInt();
                    } else if (name.equals("stream_type")) {
                        streamType = jreader.nextString();
                    } else if (name.equals("name")) {
                        vodName = jreader.nextString();
                    } else if (name.equals("rating")) {
                        rating = jreader.nextString();
                    } else if (name.equals("category_id")) {
                        categoryId = jreader.nextString();
                    } else if (name.equals("added")) {
                        lastModifiedTime = jreader.nextString();
                    } else if (name.equals("tmdb_id")) {
                        tmdb = jreader.nextString();
                    } else if (!isTvSeries) {
                        if (name.equals("container_extension")) {
                            containerExtension = jreader.nextString();
                        } else if (name.equals("stream_id")) {
                            vodId = jreader.nextString();
                        } else if (name.equals("stream_icon")) {
                            posterUrl = jreader.nextString();
                        } else {
                            jreader.skipValue();
                        }
                    } else if (name.equals("series_id")) {
                        vodId = jreader.nextString();
                    } else if (name.equals("cover")) {
                        posterUrl = jreader.nextString();
                    } else if (name.equals("releaseDate")) {
                        releaseDate = jreader.nextString();
                    } else if (name.equals("director")) {
                        director = jreader.nextString();
                    } else if (name.equals("plot")) {
                        plot = jreader.nextString();
                    } else if (name.equals("cast")) {
                        cast = jreader.nextString();
                    } else if (name.equals("genre")) {
                        genre = jreader.nextString();
                    } else if (name.equals("last_modified")) {
                        lastModifiedTime = jreader.nextString();
                    } else if (name.equals("backdrop_path")) {
                        // Only string elements of a backdrop array are kept; an empty array or a
                        // non-array value leaves bgUrlArray null.
                        if (jreader.peek() == JsonToken.BEGIN_ARRAY) {
                            jreader.beginArray();
                            ArrayList<String> list = new ArrayList<String>();
                            while (jreader.hasNext()) {
                                if (jreader.peek() == JsonToken.STRING) {
                                    list.add(jreader.nextString());
                                } else {
                                    jreader.skipValue();
                                }
                            }
                            jreader.endArray();
                            if(list.size() > 0){
                                bgUrlArray = list.toArray(new String[list.size()]);
                            }
                        } else {
                            jreader.skipValue();
                            bgUrlArray = null;
                        }
                    } else if (name.equals("youtube_trailer")) {
                        trailerUrl = jreader.nextString();
                    } else if (name.equals("episode_run_time")) {
                        duration = 0;
                        try {
                            String durationStr = jreader.nextString();
                            durationStr = durationStr.replaceAll(" ", "");
                            duration = Integer.parseInt(durationStr);
                        } catch (Exception e) {
                        }
                    } else {
                        jreader.skipValue();
                    }
                }
                jreader.endObject();
                XVodData vodItem = null;

                // Defaults applied after the object is read: an empty container becomes "mp4" and
                // an empty stream type becomes "movie"; series entries therefore always store
                // "mp4".
                if (TextUtils.isEmpty(containerExtension)) {
                    containerExtension = "mp4";
                }

                if (TextUtils.isEmpty(streamType)){
                    streamType = "movie";
                }

                vodItem = new XVodData();
                vodItem.setId(vodId);

                // A row is inserted for every object, even one lacking an id; the returned item
                // carries just the id.
                VodProvider.getInstance().insertXtcVodListData(vodId, vodName, categoryId, posterUrl,
                        genre, director, cast, plot, duration, 0, releaseDate, rating,
                        lastModifiedTime, tmdb, streamType, containerExtension, bgUrlArray,
                        trailerUrl,
                        isTvSeries);
                uiList.add(vodItem);

                // Reports progress after each stored object against the first-pass count. Example:
                // with 250 objects the listener sees 1/250, 2/250 and so on up to 250/250.
                VodParseListener listener = mListener;
                if(listener != null){
                    listener.onParserUpdated(uiList.size(), vodItemCnt, isTvSeries);
                }
            }

            VodProvider.getInstance().commitVodDataTransaction();

            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.LIST);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setGroupId(reqData.getGroupId());
            resData.setFilePath(reqData.getFilePath());
            resData.setDataList(uiList);
            // This response has no paging, so page size and total are both the number of stored
            // objects.
            resData.setMaxItemCnt(uiList.size());
            resData.setTotalCnt(uiList.size());

        } catch (Exception e) {
            e.printStackTrace();

            // Undoes every row inserted before the failure; the error result carries no list.
            VodProvider.getInstance().rollbackVodDataTransaction();
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.LIST);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setGroupId(reqData.getGroupId());
            resData.setFilePath(reqData.getFilePath());
            mErrCode = 2;
        } finally {
            if (file != null && file.exists()) {
                Clog.r(TAG, "xtcVodListParsing final file path = "+file.getPath());
                Clog.r(TAG, "xtcVodListParsing delete file");
                file.delete();
            }
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return resData;
    }

    private VodResData xtcVodInfoParsing(VodParseReqData reqData) {
        mErrCode = 0;
        VodResData resData = new VodResData();
        resData.setSession(reqData.getSession());
        resData.setVodDataReqType(VodDataReqType.XTC_INFO);
        resData.setVodParseType(reqData.getType());
        resData.setTvSeries(reqData.isTvSeries());
        resData.setGroupId(reqData.getGroupId());
        resData.setFilePath(reqData.getFilePath());

        try {
            String filePath = reqData.getFilePath();
            boolean isTvSeries = reqData.isTvSeries();

        } catch (Exception e) {
            e.printStackTrace();
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.XTC_INFO);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setGroupId(reqData.getGroupId());
            resData.setFilePath(reqData.getFilePath());
            mErrCode = 2;
        }
        return resData;
    }

    private VodResData xtcVodSeasonParsing(VodParseReqData reqData) {
        mErrCode = 0;
        VodResData resData = new VodResData();
        resData.setSession(reqData.getSession());
        resData.setVodDataReqType(VodDataReqType.XTC_SEASON);
        resData.setVodParseType(reqData.getType());
        resData.setTvSeries(reqData.isTvSeries());
        resData.setGroupId(reqData.getGroupId());
        resData.setFilePath(reqData.getFilePath());

        try {
            String filePath = reqData.getFilePath();
            boolean isTvSeries = reqData.isTvSeries();

        } catch (Exception e) {
            e.printStackTrace();
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.XTC_SEASON);
            resData.setVodParseType(reqData.getType());
            resData.setTvSeries(reqData.isTvSeries());
            resData.setGroupId(reqData.getGroupId());
            resData.setFilePath(reqData.getFilePath());
            mErrCode = 2;
        }
        return resData;
    }

    /**
     * Parses an M3U playlist from a local path or an http(s) URL. A URL is first downloaded to the
     * fixed temporary path and that copy is parsed; a download failure gives code 3, a missing
     * file code 5 and any exception code 2.
     */
    private VodResData playlistVodParsing(VodParseReqData reqData) {
        VodResData resData = null;
        mErrCode = 0;
        File file = null;
        try {
            String filePath = reqData.getFilePath();
            String savePath = VodConstants.TEMP_VOD_SAVE_PATH;
            // A null path throws NullPointerException here, which the catch turns into code 2.
            if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
                // file is still null when the download fails, so the finally block skips its
                // delete check for this return.
                if (startDownload(filePath, savePath) == false) {
                    mErrCode = 3;
                    resData = new VodResData();
                    resData.setSession(reqData.getSession());
                    resData.setVodDataReqType(VodDataReqType.PLAYLIST);
                    resData.setVodParseType(reqData.getType());
                    resData.setFilePath(reqData.getFilePath());
                    return resData;
                }
                filePath = savePath;
            }

            file = new File(filePath);
            if(!file.exists()){
                mErrCode = 5;
                resData = new VodResData();
                resData.setSession(reqData.getSession());
                resData.setVodDataReqType(VodDataReqType.PLAYLIST);
                resData.setVodParseType(reqData.getType());
                resData.setFilePath(reqData.getFilePath());
                return resData;
            }

            // Checked once before the long parse, which then polls the flags itself.
            if(mIsExit) throw new RuntimeException();

            // The request's reserve value is passed as the parse mode that decides which lines
            // count as playable entries. playlistParse returns null on failure with code 2 already
            // set, so the result then carries a null list and code 2.
            ArrayList<VodGroup> uiList = playlistParse(reqData, filePath, reqData.getReserveValue());
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.PLAYLIST);
            resData.setVodParseType(reqData.getType());
            resData.setFilePath(reqData.getFilePath());
            resData.setDataList(uiList);

        } catch (Exception e) {
            e.printStackTrace();
            resData = new VodResData();
            resData.setSession(reqData.getSession());
            resData.setVodDataReqType(VodDataReqType.PLAYLIST);
            resData.setVodParseType(reqData.getType());
            resData.setFilePath(reqData.getFilePath());
            mErrCode = 2;
        } finally {
            // Only the temporary download is deleted; a local playlist given by path is left in
            // place so it can be parsed again.
            if (file != null && file.getPath() != null &&
                    file.getPath().equals(VodConstants.TEMP_VOD_SAVE_PATH)) {
                Clog.r(TAG, "playlistVodParsing final file path = " + file.getPath());
                Clog.r(TAG, "playlistVodParsing delete file");
                file.delete();
            }
        }
        return resData;
    }

    /**
     * Returns the value as an int whether it is a String or an Integer; 0 on failure.
     */
    private int getStringOrIntegerItem(Object data) {
        int result = 0;
        try {
            // Example: "42" gives 42 and 7 gives 7; " 42", a Long or Double, or null all throw in
            // parsing, casting or unboxing and yield 0.
            if (data instanceof String) {
                String str = data.toString();
                result = Integer.parseInt(str);
            } else {
                result = Integer.valueOf((Integer) data);
            }
        }catch (Exception e) {
            result = 0;
            Clog.r(TAG, "getStringOrIntegerItem error = " + e.getMessage());
        }

        return result;
    }

    /**
     * Copies the body at urlPath into the file at path and returns true only when the connection
     * succeeded, the status was 200, no I/O error occurred and mIsExit stayed false throughout.
     */
    private boolean startDownload(String urlPath, String path) {
        Clog.d(TAG, "startDownload urlPath:" + urlPath);
        Clog.r(TAG, "startDownload saveFilePath:" + path);
        FileOutputStream fos = null;
        InputStream is = null;
        OkDownloader dw = null;
        boolean result = true;
        try {
            dw = new OkDownloader(urlPath);
            // Any non-200 status, redirects included, counts as failure and no file is created.
            if (!dw.isConnectSuccess() || dw.getStatusCode() != 200) {
                dw.disconnect();
                result = false;
            } else {
                dw.getTotalSize();
                fos = new FileOutputStream(new File(path));
                is = dw.getInputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                // Copies in 1 KB chunks and stops as soon as read returns -1 or 0; a stop request
                // during the copy breaks out with false, leaving a partial file.
                while((len=is.read(buffer))>0){
                    fos.write(buffer, 0, len);
                    if (mIsExit) {
                        result = false;
                        break;
                    }
                }
                // Flush only after a full copy; closing in the finally block happens either way.
                if (result) {
                    fos.flush();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.v(TAG, "MalformedURLException ");
            result = false;
        } catch (ProtocolException e) {
            Log.v(TAG, "ProtocolException ");
            result = false;
        } catch (IOException e) {
            Log.v(TAG, "IOException ");
            e.printStackTrace();
            result = false;
        } finally {
            // Both streams are closed in one try, so if closing fos throws, is is left unclosed
            // and the error is only printed.
            try {
                if(fos != null){
                    fos.close();
                }
                if(is != null){
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Keys are compared ignoring case, so "uk", "Uk" and "UK" all map to "England"; two codes may
     * share one name, as TR and TK both map to "Turkey".
     */
    private void setGroupDataMap() {
        mPlaylistGroupMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        mPlaylistGroupMap.put("AD", "Adult");
        mPlaylistGroupMap.put("AF", "Africa");
        mPlaylistGroupMap.put("AL", "Albania");
        mPlaylistGroupMap.put("AR", "Arabic");
        mPlaylistGroupMap.put("BE", "Belgum");
        mPlaylistGroupMap.put("CN", "China");
        mPlaylistGroupMap.put("DE", "German");
        mPlaylistGroupMap.put("ES", "Spain");
        mPlaylistGroupMap.put("EX-YU", "Serbia");
        mPlaylistGroupMap.put("FR", "France");
        mPlaylistGroupMap.put("GR", "Greek");
        mPlaylistGroupMap.put("HU", "Hungari");
        mPlaylistGroupMap.put("ID", "Indonesia");
        mPlaylistGroupMap.put("IN", "India");
        mPlaylistGroupMap.put("IT", "Italia");
        mPlaylistGroupMap.put("KR", "Korea");
        mPlaylistGroupMap.put("LA", "Latin");
        mPlaylistGroupMap.put("NL", "Netherland");
        mPlaylistGroupMap.put("PL", "Poland");
        mPlaylistGroupMap.put("PT", "Portugal");
        mPlaylistGroupMap.put("RO", "Romanian");
        mPlaylistGroupMap.put("RU", "Russia");
        mPlaylistGroupMap.put("SC", "Scandinavian");
        mPlaylistGroupMap.put("SE", "Swedian");
        mPlaylistGroupMap.put("TR", "Turkey");
        mPlaylistGroupMap.put("USA", "USA");
        mPlaylistGroupMap.put("UK", "England");
        mPlaylistGroupMap.put("VOD", "VOD");
        mPlaylistGroupMap.put("VT", "Vietnam");
        mPlaylistGroupMap.put("LT", "Latino");
        mPlaylistGroupMap.put("TK", "Turkey");
    }

    /**
     * Matches the tag anywhere in the line, not only at its start.
     */
    private boolean isExtGroup(String str){
        boolean result = false;
        if(str.contains("#EXTGRP")){
            result = true;
        }
        return result;
    }

    /**
     * Returns the mapped name when the map knows the code and the input unchanged otherwise.
     * Example: "de" gives "German"; "All" is not a key, as the map compares whole strings, so it
     * comes back as "All".
     */
    private String parseGroupName(String groupName) {
        String result = groupName;
        String findStr = mPlaylistGroupMap.get(groupName);
        if (findStr != null) {
            result = findStr;
        }
        return result;
    }

    /**
     * Mode 3 accepts any non-empty line; other modes require it to end in lowercase mp4, mkv or
     * avi, so "a.MP4" and "a.mp4?x=1" are rejected. A null or empty line is rejected; a non-empty
     * line under three characters makes substring throw, which ends the playlist parse with code
     * 2.
     */
    private boolean isVodFormat(String vodData, int mode){
        boolean result = false;
        if(TextUtils.isEmpty(vodData)){
            return result;
        }
        if(mode == 3){
            result = true;
        }else {
            String format = vodData.substring(vodData.length() - 3);
            if (format.equals("mp4") || format.equals("mkv") || format.equals("avi")) {
                result = true;
            }
        }
        return result;
    }

    private String getTvgLogoUrl(String strUrl) {
        final String keyStrLogo = "tvg-logo";
        final String httpStr = "http";
        final String keyGroupStrTemp = "group-title";

        String ret = "";
        try {
            int startIdx = strUrl.indexOf(httpStr);
            if(startIdx == -1){
                return ret;
            }
            int endIdx = startIdx;

            // Requires tvg-logo to appear within ten characters before the URL; when http begins
            // before index 10 substring throws, and the catch returns an empty string.
            String subStr  = strUrl.substring(startIdx - 10);
            if(subStr.contains(keyStrLogo)){
                // When group-title does not follow, indexOf gives -1, the end falls before the
                // start, substring throws and the catch returns an empty string.
                endIdx = strUrl.substring(startIdx).indexOf(keyGroupStrTemp) + endIdx - 2;
                ret = strUrl.substring(startIdx, endIdx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static String[] getRematchedData(String line) {
        String[] result = new String[4];
        String tmp;
        int indices;
        if(line == null) return result;
        // When tvg-id comes first or is absent, the name is the text after tvg-name= up to the
        // space before tvg-logo; the 8 plus 1 skips "tvg-name" and its '='. Otherwise the name
        // runs from the first '=' to just before tvg-id.
        if(line.indexOf("tvg-id") < line.indexOf("tvg-name")){
            int starti= line.indexOf("tvg-name")+8+1;
            tmp = line.substring(starti);
            indices = tmp.indexOf("tvg-logo");
            if(indices - 1 >= 0){
                result[0] = tmp.substring(0, indices-1).replace("\"", "");
            }
        } else {
            tmp = line.substring(line.indexOf("=")+1);
            indices = tmp.indexOf("tvg-id");
            if(indices - 1 >= 0) {
                result[0] = tmp.substring(0, indices - 1).replace("\"", "");
            }
        }

        // 8 plus 2 skips "tvg-logo" and the '="' after it; 11 plus 2 does the same for
        // "group-title". Each value ends at the next double quote.
        String logoStr = tmp.substring(tmp.indexOf("tvg-logo")+8+2);
        result[1] = logoStr.substring(0, logoStr.indexOf("\""));
        tmp = tmp.substring(tmp.indexOf("group-title")+11+2);
        result[2] = tmp.substring(0, tmp.indexOf("\""));
        // The URL slot is filled from the first "http" after the group title to the end of the
        // string and stays null when there is none.
        indices = tmp.indexOf("http");
        if(indices >= 0){
            tmp = tmp.substring(indices);
            result[3] = tmp.substring(0,tmp.length());
        }
        return result;
    }

    /**
     * Reads the playlist pairwise: each #EXTINF line plus the line after it forms one candidate
     * entry, which is matched by one of three regexes, assigned a group id and stored. Returns the
     * groups in order of first appearance after "All", or null on any failure or cancel, with the
     * whole transaction rolled back.
     */
    private ArrayList<VodGroup> playlistParse(VodParseReqData reqData, String filePath, int type) {
        int count = 0;
        int group_cnt = 0;

        // \cJ is a line feed, matching the newline inserted between the two joined lines. Groups:
        // 1 is the text after the colon up to the first space, 2 the first attribute name, 3
        // everything after its '=' up to the first comma, 4 the title and 5 the stream line.
        String regexGroup = "#EXTINF:([^\\s]+)\\s([^=]+)=([^,]+),([^\\cJ]+)\\cJ([^\\cJ]+)";

        /* EXTGRP */
        String regexExtGroup = "#EXTINF:([^,]+),([^\\cJ]+)\\cJ#EXTGRP:([^\\cJ]+)\\cJ([^\\cJ]+)";

        // Plain form with no attributes: group 1 runs to the first comma, group 2 is the title and
        // group 3 the stream line.
        String regex = "#EXTINF:([^,]+),([^\\cJ]+)\\cJ([^\\cJ]+)";
        ArrayList<VodGroup> groupList = null;
        String tvgLogo = "";
        String tempGroupStr = "";

        String name = "";

        String setLine = "";
        String firstLine = "";
        String secondLine = "";

        HashMap<String, Integer> groupMap = null;
        BufferedReader localReader = null;
        long startTime = System.currentTimeMillis();
        try {
            groupMap = new HashMap<String, Integer>();
            int totalcnt = 0;

            groupList = new ArrayList<VodGroup>();
            String allGroupName = mContext.getString(R.string.all);
            // Group id 0 is reserved for "All"; new groups get ids 1, 2, 3 and so on in order of
            // first appearance.
            groupList.add(new VodGroup("0", "All", count, 0, 0, allGroupName));
            groupMap.put("All", 0);

            // The list table is created inside the same transaction, so a rollback on failure also
            // covers the rows written by this parse.
            VodProvider.getInstance().beginVodDataTransaction();
            VodProvider.getInstance().createListTable();

            // Published before reading starts so a volume ejection during the parse can be matched
            // against this path.
            mCurrentParsePath = filePath;

            localReader =  new BufferedReader(new FileReader(filePath));

            // Counted in a separate pass before the main read; it is only the denominator for
            // progress.
            totalcnt = getM3uCount(filePath);
            while((setLine = localReader.readLine()) != null) {
                if (mIsExit || mIsCancel) throw new RuntimeException();

                // Lines without #EXTINF are skipped without touching the counter. firstLine keeps
                // the first #EXTINF line of the file, and that one line decides the attribute
                // branch below for every entry.
                if (setLine.contains("#EXTINF") && !TextUtils.isEmpty(setLine)) {
                    if (TextUtils.isEmpty(firstLine) && setLine.contains("#EXTINF")) {
                        firstLine = setLine;
                    }
                } else {
                    continue;
                }

                boolean isExtgrp = isExtGroup(setLine);
                // The line after #EXTINF is always consumed as the stream line, even when it fails
                // the format check; a null at end of file is rejected by isVodFormat.
                secondLine = localReader.readLine();
                if (isVodFormat(secondLine, type)) {
                    setLine = setLine + "\n" + secondLine;
                    tempGroupStr = "";
                    int idx = 0;
                    int adult = 1;
                    Matcher m = null;

                    // The attribute regex is used when the file's first entry carries tvg-logo and
                    // this entry has no #EXTGRP; a match failure counts the entry but skips both
                    // storage and the progress callback.
                    if (isExtgrp == false && (!TextUtils.isEmpty(firstLine) && firstLine.contains("tvg-logo"))) {
                        m = Pattern.compile(regexGroup).matcher(setLine);
                        if (!m.find()) {
                            count++;
                            continue;
                        }
                        if (firstLine.contains("group-title")) {
                            try {
                                idx = Integer.parseInt(m.group(1).trim());
                                tvgLogo = getTvgLogoUrl(m.group(3).trim());
                                tempGroupStr = m.group(3).trim().replace("\"", "");
                            } catch (Exception e) {
                                count++;
                                continue;
                            }

                            try {
                                name = m.group(4).trim();
                            } catch (Exception e) {
                                count++;
                                continue;
                            }
                            // With quotes removed the attribute text looks like "...
                            // group-title=Movies"; taking the text after "group-title" and its '='
                            // leaves "Movies".
                            if (!TextUtils.isEmpty(tempGroupStr)) {
                                if (tempGroupStr.contains("group-title")) {
                                    int grpIdx = tempGroupStr.indexOf("group-title");
                                    String dstStr = tempGroupStr.substring(grpIdx, tempGroupStr.length());
                                    tempGroupStr = dstStr.substring("group-title".length()+1, dstStr.length());
                                }
                            }

                            if (!TextUtils.isEmpty(name)) {
                                // A quote in the title means the comma split fell inside an
                                // attribute value, so name, logo and group are taken from the
                                // full-entry split in getRematchedData instead.
                                if (name.contains("\"")) {
                                    String[] splitData = getRematchedData(m.group(0).trim());
                                    tempGroupStr= splitData[2];
                                    tvgLogo = splitData[1];
                                    name = splitData[0];
                                }
                                name = name.replaceAll("VOD:","");
                            }
                        } else {
                            // Without a group title attribute the entry goes to the "All" group.
                            try {
                                // Here the single attribute is expected to be the logo, so group 3
                                // with quotes removed is the logo URL, and the name keeps only the
                                // text after its first colon, e.g. "VOD: Film" becomes " Film" and
                                // is trimmed when stored.
                                idx = Integer.parseInt(m.group(1).trim());
                                tvgLogo = m.group(3).trim().replace("\"", "");
                                name = m.group(4).trim();
                            } catch (Exception e) {
                                count++;
                                continue;
                            }

                            tempGroupStr = parseGroupName("All");
                            if (!TextUtils.isEmpty(name)) {
                                name = name.substring(name.indexOf(":") + 1);
                            }
                        }
                    } else if(isExtgrp == true) {
                        // Entries flagged by #EXTGRP take duration, title and group from the
                        // extended regex; the group text also feeds the logo extraction.
                        m = Pattern.compile(regexExtGroup).matcher(setLine);
                        if (!m.find()) {
                            count++;
                            continue;
                        }
                        try {
                            idx = Integer.parseInt(m.group(1).trim());
                            name = m.group(2).trim();
                            tvgLogo = getTvgLogoUrl(m.group(3).trim());
                            tempGroupStr = m.group(3).trim();
                        } catch (Exception e) {
                            count++;
                            continue;
                        }

                        if (!TextUtils.isEmpty(name)) {
                            name = name.replace("VOD:", "");
                        }
                    } else {
                        m = Pattern.compile(regex).matcher(setLine);
                        if(!m.find()) {
                            count++;
                            continue;
                        }
                        try {
                            // A non-numeric leading value is ignored and idx stays 0.
                            idx = Integer.parseInt(m.group(1).trim());
                        } catch (Exception e) {
                        }
                        try {
                            name = m.group(2).trim();
                        } catch (Exception e) {
                            Clog.e(TAG, "playlist vod parser p3 text:" + setLine);
                            count++;
                            continue;
                        }

                        tempGroupStr = parseGroupName("All");
                        if (!TextUtils.isEmpty(name)) {
                            name = name.replaceAll("VOD:", "");
                        }
                        tvgLogo = "";
                    }

                    // Example: groups seen in order Movies, Kids, Movies get ids 1, 2, 1. The
                    // "All" used by the attribute-less branches is already in groupMap, so those
                    // entries get id 0 with the adult flag from VodManager.isAdult("All").
                    int groupId;
                    if(!TextUtils.isEmpty(tempGroupStr)) {
                        if(!groupMap.containsKey(tempGroupStr)){
                            groupId = group_cnt + 1;

                            // adult starts at 1 for each entry, so a new group keeps 1 only when
                            // VodManager.isAdult accepts its name; the same flag is stored in the
                            // group entry and in each row.
                            if (VodManager.isAdult(tempGroupStr) == true) {
                                Clog.r(TAG, "playlistParse adult group = " + tempGroupStr);
                            } else {
                                adult = 0;
                            }
                            groupList.add(new VodGroup(String.valueOf(groupId),tempGroupStr, adult, 0, 0, tempGroupStr));
                            groupMap.put(tempGroupStr, groupId);
                            Clog.r(TAG, "playlistParse add groupName = " + tempGroupStr);
                            group_cnt = groupId;
                        } else {
                            groupId = groupMap.get(tempGroupStr);
                            adult = VodManager.isAdult(tempGroupStr) ? 1 : 0;
                        }
                    } else {
                        // group title string don't exist
                        groupId = 0;
                        adult = 0;
                    }

                    // The stream line is stored as the playable address, the name is trimmed here,
                    // and the group id is stored as a string to match the VodGroup ids.
                    VodProvider.getInstance().insertPlaylistVodListData(secondLine, name.trim(),
                            String.valueOf(groupId), tvgLogo, idx, adult);
                }

                // Counts every #EXTINF entry that reaches this point, stored or rejected by the
                // format check, and reports it against the #EXTINF line total.
                count++;
                VodParseListener listener = mListener;
                if (listener != null) {
                    listener.onParserUpdated(count, totalcnt, false);
                }
                // Checked again after the callback so a cancel raised during a slow insert takes
                // effect before the next entry.
                if (mIsExit || mIsCancel) throw new RuntimeException();
            }

            Clog.r(TAG, "playlistParse complete vodAllCount = " + count);
            VodProvider.getInstance().commitVodDataTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            VodProvider.getInstance().rollbackVodDataTransaction();
            mErrCode = 2;
            return null;
        } finally {
            // Clearing the path stops later volume events from targeting a finished parse, and
            // clearing mIsCancel keeps a late cancel from hitting the next one.
            mCurrentParsePath = null;
            mIsCancel = false;
            Clog.r(TAG, "playlistParse complete duration = " +
                    (System.currentTimeMillis() - startTime));

            if (localReader != null) {
                try {
                    localReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return groupList;
    }

    @Override
    public void onUsbMassStorageConnectionChanged(boolean connected) {
        Clog.r(TAG, "onUsbMassStorageConnectionChanged connected = " + connected);
    }

    @Override
    public void onStorageStateChanged(String path, String oldState, String newState) {
        Clog.r(TAG, "onStorageStateChanged path = " + path);
        Clog.r(TAG, "onStorageStateChanged oldState = " + oldState);
        Clog.r(TAG, "onStorageStateChanged newState = " + newState);
    }

    /**
     * Cancels a running playlist parse when the volume containing its file moves into the ejecting
     * state. Example: parsing /storage/ABCD/list.m3u while the volume at /storage/ABCD changes to
     * STATE_EJECTING sets mIsCancel, and the parse rolls back at its next check.
     */
    @Override
    public void onVolumeStateChanged(VolumeInfo vol, int oldState, int newState) {
        String path = vol.path;
        Clog.r(TAG, "onVolumeStateChanged vol = " + vol);
        Clog.r(TAG, "onVolumeStateChanged oldState = " + oldState);
        Clog.r(TAG, "onVolumeStateChanged newState = " + newState);
        Clog.r(TAG, "onVolumeStateChanged vol path = " + path);
        Clog.r(TAG, "onVolumeStateChanged mCurrentParsePath = " + mCurrentParsePath);
        // Read once into a local since playlistParse may clear the field from the consumer thread
        // during this check.
        String currentParsePath = mCurrentParsePath;
        if(currentParsePath != null &&  path != null &&
            currentParsePath.startsWith(path)){
            // The volume holding the file being parsed is going away.
            if(oldState != newState){
                if(newState == VolumeInfo.STATE_EJECTING){
                    mIsCancel = true;
                }
            }
        }
    }

    @Override
    public void onDiskScanned(DiskInfo disk, int volumeCount) {

    }

    @Override
    public void onDiskDestroyed(DiskInfo disk) {

    }

    @Override
    public void onVolumeForgotten(String fsUuid) {

    }

    @Override
    public void onVolumeRecordChanged(VolumeRecord rec) {

    }
}
