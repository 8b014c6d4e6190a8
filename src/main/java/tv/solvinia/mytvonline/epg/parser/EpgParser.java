/*
 * Runs EPG parse requests one at a time on a background thread. Each request names a downloaded
 * JSON file, which is read and whose programme entries are written into an EpgProviders store
 * inside a transaction for one service id. start creates the bounded queue and the consumer
 * thread, requestParse enqueues work, and the consumer takes each request and dispatches on
 * EpgParseType to one of four format-specific methods. Those methods report through
 * EpgParseListener, commit in a finally block and delete the file. stop can run on another thread
 * while a parse is in flight: inserts and commits re-check the provider under REMOVE_LOCK, so once
 * stop has rolled back and cleared the provider, nothing more is written.
 */
package tv.solvinia.mytvonline.epg.parser;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.CatchupRequestData;
import tv.solvinia.mytvonline.epg.db.EpgProviders;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.model.JsonEpg;
import tv.solvinia.mytvonline.epg.model.XtEpg;

public class EpgParser {
    /**
     * Shared by the two static converters; it parses "yyyy-MM-dd HH:mm:ss" text in the device's
     * default time zone.
     */
    private static SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Guards mEpgProvider between stop and the insert and commit helpers. stop nulls the provider
     * while holding it, and the helpers check for null while holding it.
     */
    private Object REMOVE_LOCK = new Object();

    private Context mContext;
    private EpgParseListener mListener;

    private BlockingQueue<EpgParseRequestData> mParseQueue;

    private Thread mConsumerThread;

    private EpgProviders mEpgProvider;

    /**
     * Request being parsed right now, or null. stop reads it to find which service's transaction
     * to roll back.
     */
    private EpgParseRequestData mCurrentParseData;

    /**
     * Result code passed to onParserComplete. parse resets it to 0, a missing file sets 5, and any
     * exception caught in a parsing method sets 2. A -1 service id or an absent provider returns
     * early and leaves it at 0.
     */
    private int mErrCode;
    /**
     * Both flags are cleared by start and set together by stop. requestParse and the consumer loop
     * refuse work while either is set.
     */
    private boolean mIsCancel = false;
    private boolean mIsExit = false;

    public EpgParser(Context context) {
        mContext = context;
    }

    /**
     * Must run before requestParse or stop, because it is what creates the queue. Each call
     * replaces the listener and provider and starts a fresh consumer thread.
     */
    public void start(EpgParseListener listener, EpgProviders provider) {
        Clog.r("EpgParser", "start");
        mIsExit = false;
        mIsCancel = false;
        mListener = listener;
        mEpgProvider = provider;
        // Capacity 100. Once 100 requests are waiting, put in requestParse blocks the caller until
        // the consumer takes one.
        mParseQueue = new ArrayBlockingQueue<EpgParseRequestData>(100);
        mConsumerThread = new Thread(mParseConsumer);
        mConsumerThread.start();
    }

    /**
     * The order matters. The listener is nulled first, so an in-flight parse gets no completion
     * callback. The queue is cleared and nulled, so new requests are dropped. Next, the open
     * transaction of the current service is rolled back and the provider nulled under the lock.
     * Last, the consumer is interrupted so a blocked take() wakes up.
     */
    public void stop() {
        Clog.r("EpgParser", "stop");
        mListener = null;
        mParseQueue.clear();
        mParseQueue = null;
        // -1 means no parse is in progress, so there is no transaction to roll back.
        long svcId = -1;
        if (mCurrentParseData != null) {
            svcId = mCurrentParseData.getSvcId();
        }
        Clog.r("EpgParser", "stop svcId:" + svcId);
        // Holding the lock here means an insert or commit already inside its helper finishes
        // before the rollback. Any later helper call sees the null provider and returns false.
        synchronized (REMOVE_LOCK) {
            if ((svcId != -1) && (mEpgProvider != null)) {
                if (mEpgProvider.inTransaction(svcId)) {
                    Clog.r("EpgParser", "stop rollback transaction:" + svcId);
                    mEpgProvider.rollbackTransaction(svcId);
                }
            }
            mEpgProvider = null;
        }
        mIsExit = true;
        mIsCancel = true;
        if (mConsumerThread != null) {
            // Wakes the consumer out of take(). Its catch swallows the InterruptedException, and
            // the while condition then sees mIsExit and ends the loop.
            mConsumerThread.interrupt();
        }
        mConsumerThread = null;
    }

    /**
     * Requests arriving before start, or after stop, are logged and discarded rather than queued.
     * If the waiting caller is interrupted, the request is lost and the thread's interrupt flag is
     * set again so callers can still see it.
     */
    public void requestParse(EpgParseRequestData parseData) {
        try {
            if ((mParseQueue == null) || mIsExit || mIsCancel) {
                Clog.e("EpgParser", "requestParse queue:" + mParseQueue);
                Clog.e("EpgParser", "requestParse exit:" + mIsExit);
                Clog.e("EpgParser", "requestParse cancel:" + mIsCancel);
                return;
            }
            mParseQueue.put(parseData);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Requests are parsed synchronously on this thread, so they are handled strictly in arrival
     * order, never in parallel. The null-queue and cancel check runs before each take(), so a stop
     * between requests ends the loop with a break.
     */
    private Runnable mParseConsumer = new Runnable() {
        @Override
        public void run() {
            while (!mIsExit) {
                try {
                    if ((mParseQueue == null) || mIsCancel) {
                        Clog.e("EpgParser", "ParseConsumer queue:" + mParseQueue);
                        Clog.e("EpgParser", "ParseConsumer exit:" + mIsExit);
                        Clog.e("EpgParser", "ParseConsumer cancel:" + mIsCancel);
                        break;
                    }
                    // Blocks while the queue is empty. stop's interrupt is the only way out of
                    // this wait.
                    EpgParseRequestData parseData = mParseQueue.take();
                    parse(parseData);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Dispatches on the request type and always reports completion with the count that the chosen
     * method returns. An unrecognised type gets no onParserStart call, but still gets
     * onParserComplete with count 0 and code 0.
     */
    private void parse(EpgParseRequestData parseData) {
        EpgParseType epgParseType = parseData.getType();

        int parseCount = 0;
        mErrCode = 0;
        // Published before parsing, so that stop can roll back this request's service transaction.
        mCurrentParseData = parseData;

        if (epgParseType == EpgParseType.STK_JSON_SHORT) {
            parseCount = jsonStkShortEpgParsing(parseData);
        }
        else if (epgParseType == EpgParseType.STK_JSON_CATCHUP) {
            parseCount = jsonStkCatchupParsing(parseData);
        }
        else if (epgParseType == EpgParseType.XTC_JSON_SHORT) {
            parseCount = jsonXtcShortEpgParsing(parseData);
        }
        else if (epgParseType == EpgParseType.XTC_JSON_CATCHUP) {
            parseCount = jsonXtcCatchupParsing(parseData);
        }
        // Cleared before the callback. A stop that comes after this point finds no transaction to
        // roll back.
        mCurrentParseData = null;

        if (mListener != null) {
            mListener.onParserComplete(parseData, mErrCode, parseCount);
        }
    }

    /**
     * Handles a root object whose "js" member is an array of entry objects. Each element is
     * converted by parseJsonEpg, and its second-based times are stored in milliseconds. Returns
     * how many rows were inserted. The file is deleted only on paths that reach the end; the early
     * returns for a -1 service id or a missing provider leave it on disk.
     */
    private int jsonStkShortEpgParsing(EpgParseRequestData parseData) {
        Clog.r("EpgParser", "jsonStkShortEpgParsing start");
        if (mListener != null) {
            mListener.onParserStart(parseData);
        }

        int epgCount = 0;
        int insertedEpgCount = 0;
        long svcId = -1;

        long time = System.currentTimeMillis();

        File file = null;
        try {
            String filePath = parseData.getFilePath();
            svcId = parseData.getSvcId();
            file = new File(filePath);

            if (!file.exists()) {
                mErrCode = 5;
                return 0;
            }
            // This check comes after the file check, so a missing file reports code 5 even when
            // the id is also -1.
            if (svcId == -1) {
                Clog.r("EpgParser", "jsonStkShortEpgParsing svcId error");
                return 0;
            }
            if (mEpgProvider == null) {
                Clog.r("EpgParser", "jsonStkShortEpgParsing can not start : provider destory");
                return 0;
            }
            // Every insert below goes into this one per-service transaction, which the finally
            // block commits.
            mEpgProvider.beginTransaction(svcId);

            JsonElement jsonRoot = null;
            JsonParser jsonParser = new JsonParser();
            FileReader reader = new FileReader(file);
            try {
                jsonRoot = jsonParser.parse(reader);
            } finally {
                reader.close();
            }

            JsonArray jsonArray = null;
            JsonEpg[] jsonEpgArray = null;

            // A root that is not a JSON object makes getAsJsonObject throw; the outer catch
            // records that as code 2. A missing or non-array "js" simply yields zero entries.
            if (jsonRoot != null && jsonRoot.getAsJsonObject() != null) {
                JsonElement temp = jsonRoot.getAsJsonObject().get("js");
                // parse Array
                if (temp != null && temp.isJsonArray()) {
                    jsonArray = temp.getAsJsonArray();
                    if (jsonArray != null && jsonArray.size() > 0) {
                        jsonEpgArray = new JsonEpg[jsonArray.size()];
                        for (int i=0; i<jsonArray.size(); i++) {
                            // parseJsonEpg returns null for an element it cannot read as an
                            // object. Such a null entry throws when the loop below reads it, which
                            // ends the loop with code 2, while rows inserted before it are still
                            // committed.
                            jsonEpgArray[i] = parseJsonEpg(jsonArray.get(i));
                        }
                    }
                }
                if (jsonEpgArray != null) {
                    epgCount = jsonEpgArray.length;
                }
            }
            if (epgCount > 0) {
                for(int i = 0; i<jsonEpgArray.length; i++) {
                    if (mEpgProvider != null) {
                        JsonEpg epg = jsonEpgArray[i];
                        String name = epg.getName();
                        String descr = epg.getDescr();
                        // The cast to long happens before multiplying. For example, 1700000000
                        // seconds times 1000 is 1700000000000 ms, which int arithmetic could not
                        // hold.
                        long startTimestamp = (long) epg.getStart_timestamp() * (long) 1000;
                        long stopTimestamp = (long) epg.getStop_timestamp() * (long) 1000;
                        int markArchive = epg.getMark_archive();
                        String archiveDate = epg.getTime(); // startTime
                        String epgId = epg.getId();
                        // false means stop has cleared the provider. The loop stops, and the
                        // returned count covers only the rows that made it in.
                        if (!insertEpgLocked(svcId, epg.getCh_id(), name, descr, startTimestamp, stopTimestamp, markArchive, archiveDate, epgId)) {
                            Clog.r("EpgParser", "jsonStkShortEpgParsing can not insert : provider destory");
                            break;
                        }
                        insertedEpgCount++;
                    } else {
                        Clog.r("EpgParser", "jsonStkShortEpgParsing can not insert : provider destory");
                        break;
                    }
                }
            }
            // Reached only when no exception was thrown. A break out of the loop after stop still
            // reports 0 here.
            mErrCode = 0;
        } catch (Exception e) {
            e.printStackTrace();
            mErrCode = 2;
        } finally {
            // The commit sits in finally, so rows inserted before an exception are kept rather
            // than discarded. After stop the helper finds no provider and does nothing.
            if (svcId != -1) {
                if (!commitTransactionLocked(svcId)) {
                    Clog.r("EpgParser", "jsonStkShortEpgParsing final : provider destory");
                }
            }
        }
        time = System.currentTimeMillis() - time;
        Clog.r("EpgParser", "jsonStkShortEpgParsing duration = " + time);
        Clog.r("EpgParser", "jsonStkShortEpgParsing count = " + insertedEpgCount);

        // The file is deleted once it has been consumed, whether parsing succeeded or not.
        if (file != null && file.exists()) {
            file.delete();
        }
        return insertedEpgCount;
    }

    /**
     * Follows the same transaction, commit and delete flow as the STK short parser. Here Gson
     * binds the "js" member straight to a JsonEpg array instead of reading each field by hand.
     * Archive mark 0 and a null archive date are always stored for this format.
     */
    private int jsonXtcShortEpgParsing(EpgParseRequestData parseData) {
        Clog.r("EpgParser", "jsonXtcShortEpgParsing start");
        if (mListener != null) {
            mListener.onParserStart(parseData);
        }
        int epgCount = 0;
        int insertedEpgCount = 0;
        long svcId = -1;

        long time = System.currentTimeMillis();

        File file = null;
        try {
            String filePath = parseData.getFilePath();
            svcId = parseData.getSvcId();
            file = new File(filePath);

            if (!file.exists()) {
                mErrCode = 5;
                return 0;
            }
            if (svcId == -1) {
                Clog.r("EpgParser", "jsonXtcShortEpgParsing error svcId");
                return 0;
            }
            if (mEpgProvider == null) {
                Clog.r("EpgParser", "jsonXtcShortEpgParsing can not start : provider destory");
                return 0;
            }
            mEpgProvider.beginTransaction(svcId);

            JsonElement jsonRoot = null;
            JsonParser jsonParser = new JsonParser();
            FileReader reader = new FileReader(file);
            try {
                jsonRoot = jsonParser.parse(reader);
            } finally {
                reader.close();
            }

            Gson gson = new GsonBuilder().create();
            JsonEpg[] jsonEpgArray = null;
            if (jsonRoot != null && jsonRoot.getAsJsonObject() != null) {
                JsonElement temp = jsonRoot.getAsJsonObject().get("js");
                // When "js" is absent, temp is null and Gson returns null, so the count stays 0
                // and nothing is inserted.
                jsonEpgArray = gson.fromJson(temp, JsonEpg[].class);
                if (jsonEpgArray != null && jsonEpgArray.length > 0) {
                    epgCount = jsonEpgArray.length;
                }
            }
            if (epgCount > 0) {
                for(int i = 0; i<jsonEpgArray.length; i++) {
                    if (mEpgProvider != null) {
                        JsonEpg epg = jsonEpgArray[i];
                        String channelId = epg.getCh_id();
                        String name = epg.getName();
                        String descr = epg.getDescr();
                        long startTimestamp = (long) epg.getStart_timestamp() * (long) 1000;
                        long stopTimestamp = (long) epg.getStop_timestamp() * (long) 1000;
                        String epgId = epg.getId();
                        Clog.d("EpgParser", "jsonXtcShortEpgParsing name = " + name);
                        Clog.d("EpgParser", "jsonXtcShortEpgParsing startTimeMs = " + startTimestamp);
                        Clog.d("EpgParser", "jsonXtcShortEpgParsing endTimeMs = " + stopTimestamp);

                        // Same early stop as the other parsers when the provider was cleared by
                        // stop.
                        if (!insertEpgLocked(svcId, channelId, name, descr, startTimestamp, stopTimestamp, 0, null, epgId)) {
                            Clog.r("EpgParser", "jsonXtcShortEpgParsing can not start : provider destory");
                            break;
                        }
                        insertedEpgCount++;
                    } else {
                        Clog.r("EpgParser", "jsonXtcShortEpgParsing can not start : provider destory");
                        break;
                    }
                }
            }
            mErrCode = 0;
        } catch (Exception e) {
            e.printStackTrace();
            mErrCode = 2;
        } finally {
            if (svcId != -1) {
                if (!commitTransactionLocked(svcId)) {
                    Clog.r("EpgParser", "jsonXtcShortEpgParsing final provider destory");
                }
            }
        }
        time = System.currentTimeMillis() - time;
        Clog.r("EpgParser", "jsonXtcShortEpgParsing duration = " + time);
        Clog.r("EpgParser", "jsonXtcShortEpgParsing count = " + insertedEpgCount);

        if (file != null && file.exists()) {
            file.delete();
        }
        return insertedEpgCount;
    }

    /**
     * Identical to the STK short parser, except that the entries sit one level deeper, under
     * js.data. A missing "js" member throws on the chained getAsJsonObject, and the outer catch
     * turns that into code 2.
     */
    private int jsonStkCatchupParsing(EpgParseRequestData parseData) {
        Clog.r("EpgParser", "jsonStkCatchupParsing start");
        if (mListener != null) {
            mListener.onParserStart(parseData);
        }
        int epgCount = 0;
        int insertedEpgCount = 0;
        long svcId = -1;
        long time = System.currentTimeMillis();

        File file = null;
        try {
            String filePath = parseData.getFilePath();
            svcId = parseData.getSvcId();
            Clog.r("EpgParser", "jsonStkCatchupParsing path:" + filePath + ", svcId" + svcId);
            file = new File(filePath);

            if (!file.exists()) {
                mErrCode = 5;
                return 0;
            }
            if (svcId == -1) {
                Clog.r("EpgParser", "jsonStkCatchupParsing svcId error");
                return 0;
            }
            if (mEpgProvider == null) {
                Clog.r("EpgParser", "jsonStkCatchupParsing can not start : provider destory");
                return 0;
            }
            mEpgProvider.beginTransaction(svcId);

            JsonElement jsonRoot = null;
            JsonParser jsonParser = new JsonParser();
            FileReader reader = new FileReader(file);
            try {
                jsonRoot = jsonParser.parse(reader);
            } finally {
                reader.close();
            }

            JsonArray jsonArray = null;
            JsonEpg[] jsonEpgArray = null;

            if (jsonRoot != null && jsonRoot.getAsJsonObject() != null) {
                // The chain assumes "js" is an object. A missing "data", or a non-array "data",
                // just yields zero entries.
                JsonElement temp = jsonRoot.getAsJsonObject().get("js").getAsJsonObject().get("data");
                // parse Array
                if (temp != null && temp.isJsonArray()) {
                    jsonArray = temp.getAsJsonArray();
                    if (jsonArray != null && jsonArray.size() > 0) {
                        jsonEpgArray = new JsonEpg[jsonArray.size()];
                        for (int i=0; i<jsonArray.size(); i++) {
                            jsonEpgArray[i] = parseJsonEpg(jsonArray.get(i));
                        }
                    }
                }
                if (jsonEpgArray != null) {
                    epgCount = jsonEpgArray.length;
                }
            }
            if (epgCount > 0) {
                for(int i = 0; i<jsonEpgArray.length; i++) {
                    if (mEpgProvider != null) {
                        JsonEpg epg = jsonEpgArray[i];
                        String channelId = epg.getCh_id();
                        String name = epg.getName();
                        String descr = epg.getDescr();
                        long startTimestamp = (long) epg.getStart_timestamp() * (long) 1000;
                        long stopTimestamp = (long) epg.getStop_timestamp() * (long) 1000;
                        int markArchive = epg.getMark_archive();
                        String archiveDate = epg.getTime(); // startTime
                        String epgId = epg.getId();
                        if (!insertEpgLocked(svcId, channelId, name, descr, startTimestamp, stopTimestamp, markArchive, archiveDate, epgId)) {
                            Clog.r("EpgParser", "jsonStkCatchupParsing can not insert : provider destory");
                            break;
                        }
                        insertedEpgCount++;
                    } else {
                        Clog.r("EpgParser", "jsonStkCatchupParsing can not insert : provider destory");
                        break;
                    }
                }
            }
            mErrCode = 0;
        } catch (Exception e) {
            e.printStackTrace();
            mErrCode = 2;
        } finally {
            if (svcId != -1) {
                if (!commitTransactionLocked(svcId)) {
                    Clog.r("EpgParser", "jsonStkCatchupParsing final provider destory");
                }
            }
        }
        time = System.currentTimeMillis() - time;
        Clog.r("EpgParser", "jsonStkCatchupParsing duration = " + time);
        Clog.r("EpgParser", "jsonStkCatchupParsing count = " + insertedEpgCount);

        if (file != null && file.exists()) {
            file.delete();
        }
        return insertedEpgCount;
    }

    /**
     * Reads the "epg_listings" array of XtEpg entries. Unlike the other parsers, it takes the
     * service id from the file path. In single-programme catchup mode it collects Epg objects for
     * the request instead of inserting rows. Either way it returns the number of entries
     * processed.
     */
    private int jsonXtcCatchupParsing(EpgParseRequestData parseData) {
        Clog.r("EpgParser", "jsonXtcCatchupParsing start");
        if (mListener != null) {
            mListener.onParserStart(parseData);
        }
        int epgCount = 0;
        int parsedEpgCount = 0;
        long time = System.currentTimeMillis();
        boolean isSingleEpg = false;

        File file = null;

        CatchupRequestData catchupRequestData = parseData.getCatchupRequestData();
        long svcId = -1;

        ArrayList<Epg> epgList = new ArrayList<Epg>();

        try {
            if (catchupRequestData != null) {
                if (catchupRequestData.isSingleEpg()) {
                    isSingleEpg = true;
                }
            }
            Clog.r("EpgParser", "jsonXtcCatchupParsing single catchup:" + isSingleEpg);
            String filePath = parseData.getFilePath();

            // The service id is the fourth dash-separated piece of the whole path. For example,
            // "/c/epg-xt-catchup-42" splits into "/c/epg", "xt", "catchup", "42", giving 42. A
            // non-numeric piece throws before svcId is assigned, so finally skips the commit.
            svcId = Long.parseLong(filePath.split("-")[3]);
            Clog.r("EpgParser", "jsonXtcCatchupParsing svcId = " + svcId);
            file = new File(filePath);

            if (!file.exists()) {
                mErrCode = 5;
                return 0;
            }
            if (svcId == -1) {
                Clog.r("EpgParser", "jsonXtcCatchupParsing svcId error");
                return 0;
            }
            if (mEpgProvider == null) {
                Clog.r("EpgParser", "jsonXtcCatchupParsing can not start : provider destory");
                return 0;
            }
            // A transaction is opened even in single-programme mode, where nothing is inserted and
            // the commit is empty.
            mEpgProvider.beginTransaction(svcId);

            JsonElement jsonRoot = null;
            JsonParser jsonParser = new JsonParser();
            FileReader reader = new FileReader(file);
            try {
                jsonRoot = jsonParser.parse(reader);
            } finally {
                reader.close();
            }

            Gson gson = new GsonBuilder().create();
            XtEpg[] xtEpgArray = null;
            if (jsonRoot != null && jsonRoot.getAsJsonObject() != null) {
                JsonElement eply = jsonRoot.getAsJsonObject();
                // When "epg_listings" is absent, Gson is handed null and returns null, leaving the
                // count at 0.
                JsonElement temp = eply.getAsJsonObject().get("epg_listings");
                xtEpgArray = gson.fromJson(temp, XtEpg[].class);
                if (xtEpgArray != null && xtEpgArray.length > 0) {
                    epgCount = xtEpgArray.length;
                }
            }
            if (epgCount > 0) {
                // a title or description that fails to decode keeps the previous entry's value
                String name = null;
                String description = null;
                for(int i = 0; i<xtEpgArray.length; i++) {
                    String channelId = xtEpgArray[i].getChannel_id();

                    try {
                        // Titles and descriptions arrive Base64-encoded and are decoded as UTF-8
                        // text.
                        byte[] titleBytes = Base64.decode(xtEpgArray[i].getTitle(), Base64.DEFAULT);
                        name = new String(titleBytes, "UTF-8");
                    } catch (IllegalArgumentException e) {
                        Clog.e("EpgParser", "jsonXtcCatchupParsing - exception occured in name - ori: " + xtEpgArray[i].getTitle());
                    } catch (UnsupportedEncodingException e) {
                        Clog.e("EpgParser", "jsonXtcCatchupParsing - exception occured in name - ori: " + xtEpgArray[i].getTitle());
                    }

                    try {
                        byte[] descriptionBytes = Base64.decode(xtEpgArray[i].getDescription(), Base64.DEFAULT);
                        description = new String(descriptionBytes, "UTF-8");
                    } catch (IllegalArgumentException e) {
                        Clog.e("EpgParser", "jsonXtcCatchupParsing - exception occured in desc - ori: " + xtEpgArray[i].getDescription());
                    } catch (UnsupportedEncodingException e) {
                        Clog.e("EpgParser", "jsonXtcCatchupParsing - exception occured in desc - ori: " + xtEpgArray[i].getDescription());
                    }

                    String startTimestampString = xtEpgArray[i].getStart_timestamp();
                    String endTimestampString = xtEpgArray[i].getStop_timestamp();

                    // Fractional seconds are cut off at the first dot before parsing. For example,
                    // "1700000000.75" becomes "1700000000" and then 1700000000000 ms. A
                    // non-numeric value throws, and the outer catch sets code 2.
                    if (startTimestampString.contains(".")) {
                        startTimestampString = startTimestampString.substring(0, startTimestampString.indexOf("."));
                    }
                    if (endTimestampString.contains(".")) {
                        endTimestampString = endTimestampString.substring(0, endTimestampString.indexOf("."));
                    }
                    long startTimestamp = Long.parseLong(startTimestampString) * (long) 1000;
                    long stopTimestamp = Long.parseLong(endTimestampString) * (long) 1000;
                    int hasArchive = xtEpgArray[i].getHas_archive();
                    String start = xtEpgArray[i].getStart();
                    String epgId = xtEpgArray[i].getId();

                    // Single mode keys each Epg as "svcId_start_stop". For example, service 42
                    // with start 1700000000000 and stop 1700003600000 gives
                    // "42_1700000000000_1700003600000". Catchup is flagged only when has_archive
                    // equals exactly 1.
                    if (isSingleEpg) {
                        String timeStampString = String.format(Locale.US, "%d_%d_%d", svcId, startTimestamp, stopTimestamp);
                        Epg epg = new Epg(timeStampString, svcId, channelId, name, startTimestamp, stopTimestamp);
                        epg.setDescription(description);
                        epg.setCatchup(hasArchive == 1);
                        epg.setStartDate(start);
                        epg.setEpgJsonId(epgId);
                        epgList.add(epg);
                    } else {
                        // In table mode, has_archive is stored as the archive mark and the raw
                        // "start" text as the archive date.
                        if (!insertEpgLocked(svcId, channelId, name, description, startTimestamp, stopTimestamp, hasArchive, start, epgId)) {
                            Clog.r("EpgParser", "jsonXtcCatchupParsing can not insert : provider destory");
                            break;
                        }
                    }
                    // Counts every entry handled, so in single mode the result is the list size
                    // rather than a number of inserted rows.
                    parsedEpgCount++;
                }
            }
            mErrCode = 0;
        } catch (Exception e) {
            e.printStackTrace();
            mErrCode = 2;
        } finally {
            // The list is handed over even after an exception, holding whatever entries were built
            // before the failure. It is empty when nothing was parsed.
            if (catchupRequestData != null && isSingleEpg) {
                catchupRequestData.setSingleEpgList(epgList);
            }
            if (svcId != -1) {
                if (!commitTransactionLocked(svcId)) {
                    Clog.r("EpgParser", "jsonXtcCatchupParsing final provider destory");
                }
            }
        }
        time = System.currentTimeMillis() - time;
        Clog.r("EpgParser", "jsonXtcCatchupParsing duration = " + time);
        Clog.r("EpgParser", "jsonXtcCatchupParsing count = " + parsedEpgCount);

        if (file != null && file.exists()) {
            file.delete();
        }
        return parsedEpgCount;
    }

    /**
     * Returns false without inserting once stop has nulled the provider. Holding the lock keeps
     * stop from rolling back and clearing the provider partway through an insert.
     */
    private boolean insertEpgLocked(long svcId, String channelId, String name, String descr, long startTimestamp,
            long stopTimestamp, int markArchive, String archiveDate, String epgId) {
        synchronized (REMOVE_LOCK) {
            if (mEpgProvider == null) {
                return false;
            }
            mEpgProvider.insertEpg(svcId, channelId, name, descr, startTimestamp, stopTimestamp, markArchive, archiveDate, epgId);
            return true;
        }
    }

    /**
     * Same contract as insertEpgLocked: false means the provider was already released and nothing
     * was committed.
     */
    private boolean commitTransactionLocked(long svcId) {
        synchronized (REMOVE_LOCK) {
            if (mEpgProvider == null) {
                return false;
            }
            mEpgProvider.commitTransaction(svcId);
            return true;
        }
    }

    /**
     * Reports false when there is no queue, before start or after stop, so an unstarted or stopped
     * parser never looks idle. A request already taken and being parsed is no longer in the queue,
     * so this can be true while that parse is still running.
     */
    public boolean isEmptyQueue() {
        if (mParseQueue != null) {
            return (mParseQueue.size() == 0);
        }
        return false;
    }

    /**
     * Returns epoch milliseconds for "yyyy-MM-dd HH:mm:ss" text read in the default time zone.
     * Text that cannot be parsed, including null, yields 0.
     */
    public static long convertStringToTimeStampLong(String time) {
        long timeStamp = 0;
        try {
            timeStamp = timeStampFormat.parse(time).getTime();
            Log.d("EpgParser", "convertStringToTimeStampLong time = " + timeStamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeStamp;
    }

    /**
     * Same parsing as the long variant, but the result is epoch seconds. The millisecond value is
     * divided in long before narrowing, so 1700000000000 ms becomes 1700000000. Any failure
     * returns 0.
     */
    public static int convertStringToTimeStampInt(String time) {
        int timeStamp = 0;
        long temp = 0;
        try {
            temp = timeStampFormat.parse(time).getTime();
            Log.d("EpgParser", "convertStringToTimeStampInt temp time = " + temp);
            timeStamp = (int) (temp / (long)1000);
        } catch (Exception e) {
            e.printStackTrace();
            timeStamp = 0;
        }
        return timeStamp;
    }

    /**
     * Builds a JsonEpg field by field. Each field is read in its own try, so a missing key or an
     * unexpected type leaves that field at null or 0 without rejecting the entry. Returns null for
     * null input, or for an element that is not an object.
     */
    public static JsonEpg parseJsonEpg(JsonElement jsonElement) {
        if (jsonElement == null) {
            return null;
        }
        JsonEpg epg = null;
        try {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            String id = null;
            String ch_id = null;
            String time = null;
            String time_to = null;
            int duration = 0;
            String name = null;
            String descr = null;
            String real_id = null;
            String category = null;
            String director = null;
            String actor = null;
            int start_timestamp = 0;
            int stop_timestamp = 0;
            String t_time = null;
            String t_time_to = null;
            int display_duration = 0;
            int larr = 0;
            int rarr = 0;
            int mark_rec = 0;
            int mark_memo = 0;
            int mark_archive = 0;
            String on_date = null;

            // A missing key makes get return null, and the call on it throws. The id is tried as
            // text first and then as an integer, and stays null if neither works.
            try {
                id = jsonObject.get("id").getAsString();
            } catch (Exception e) {
                Clog.d("EpgParser", "parseJsonEpg id is not string");
                try {
                    id = String.valueOf(jsonObject.get("id").getAsInt());
                } catch (Exception e1) {
                    Clog.d("EpgParser", "parseJsonEpg id is not integer");
                }
            }
            try {
                ch_id = jsonObject.get("ch_id").getAsString();
            } catch (Exception e) {
                Clog.d("EpgParser", "parseJsonEpg ch_id is not string");
                try {
                    ch_id = String.valueOf(jsonObject.get("ch_id").getAsInt());
                } catch (Exception e1) {
                    Clog.d("EpgParser", "parseJsonEpg ch_id is not integer");
                }
            }
            // The time is taken as a number of seconds first. Failing that, it is read as
            // "yyyy-MM-dd HH:mm:ss" text and converted to seconds, and text that cannot be parsed
            // yields 0.
            try {
                start_timestamp = jsonObject.get("start_timestamp").getAsInt();
            } catch (Exception e) {
                Clog.d("EpgParser", "parseJsonEpg start_timestamp is not integer");
                try {
                    Clog.d("EpgParser", "parseJsonEpg start_timestamp is not integer");
                    start_timestamp = convertStringToTimeStampInt(jsonObject.get("start_timestamp").getAsString());
                } catch (Exception e1) {
                    Clog.d("EpgParser", "parseJsonEpg start_timestamp is not string");
                }
            }
            // Uses the same two-step fallback as start_timestamp, so an unreadable stop time also
            // ends up as 0.
            try {
                stop_timestamp = jsonObject.get("stop_timestamp").getAsInt();
            } catch (Exception e) {
                Clog.d("EpgParser", "parseJsonEpg sto_timestamp is not integer");

                try {
                    stop_timestamp = convertStringToTimeStampInt(jsonObject.get("stop_timestamp").getAsString());
                } catch (Exception e1) {
                    Clog.d("EpgParser", "parseJsonEpg sto_timestamp is not string");
                }
            }
            try {
                time = jsonObject.get("time").getAsString();
            } catch (Exception e) {
            }
            try {
                time_to = jsonObject.get("time_to").getAsString();
            } catch (Exception e) {
            }
            try {
                duration = jsonObject.get("duration").getAsInt();
            } catch (Exception e) {
            }
            try {
                name = jsonObject.get("name").getAsString();
            } catch (Exception e) {
            }
            try {
                descr = jsonObject.get("descr").getAsString();
            } catch (Exception e) {
            }
            try {
                real_id = jsonObject.get("real_id").getAsString();
            } catch (Exception e) {
            }
            try {
                category = jsonObject.get("category").getAsString();
            } catch (Exception e) {
                Clog.d("EpgParser", "parseJsonEpg has no category");
            }
            try {
                director = jsonObject.get("director").getAsString();
            } catch (Exception e) {
            }
            try {
                actor = jsonObject.get("actor").getAsString();
            } catch (Exception e) {
            }
            try {
                t_time = jsonObject.get("t_time").getAsString();
            } catch (Exception e) {
            }
            try {
                t_time_to = jsonObject.get("t_time_to").getAsString();
            } catch (Exception e) {
            }
            try {
                display_duration = jsonObject.get("display_duration").getAsInt();
            } catch (Exception e) {
            }
            try {
                larr = jsonObject.get("larr").getAsInt();
            } catch (Exception e) {
            }
            try {
                rarr = jsonObject.get("rarr").getAsInt();
            } catch (Exception e) {
            }
            try {
                mark_rec = jsonObject.get("mark_rec").getAsInt();
            } catch (Exception e) {
            }
            try {
                mark_memo = jsonObject.get("mark_memo").getAsInt();
            } catch (Exception e) {
            }
            try {
                mark_archive = jsonObject.get("mark_archive").getAsInt();
            } catch (Exception e) {
            }
            try {
                on_date = jsonObject.get("on_date").getAsString();
            } catch (Exception e) {
            }
            // Reached only when the element was an object. Every field, including those left at
            // defaults, is copied into the result.
            epg = new JsonEpg();
            epg.setId(id);
            epg.setCh_id(ch_id);
            epg.setTime(time);
            epg.setTime_to(time_to);
            epg.setDuration(duration);
            epg.setName(name);
            epg.setDescr(descr);
            epg.setReal_id(real_id);
            epg.setCategory(category);
            epg.setDirector(director);
            epg.setActor(actor);
            epg.setStart_timestamp(start_timestamp);
            epg.setStop_timestamp(stop_timestamp);
            epg.setT_time(t_time);
            epg.setT_time_to(t_time_to);
            epg.setDisplay_duration(display_duration);
            epg.setLarr(larr);
            epg.setRarr(rarr);
            epg.setMark_rec(mark_rec);
            epg.setMark_memo(mark_memo);
            epg.setMark_archive(mark_archive);
            epg.setOn_date(on_date);
        } catch (Exception e) {
            e.printStackTrace();
            epg = null;
        }
        return epg;
    }
}
