/*
 * Spreads catchup EPG requests over seven CatchupEpgRequestScheduler workers and turns the
 * service's JSON result files into app data. The public request methods only post messages.
 * WorkHandler, running on the given looper, then picks a scheduler while holding lockCatchup. A
 * channel and date pair that is already queued or in standby is not sent again; instead it is
 * pulled to the front of the queue that holds it. requestNextEpg advances the scheduler whose
 * index is the request's tId. The onCatchup*Updated methods read the "js" object of a result file,
 * and paged EPG is collected across calls per session.
 */
package tv.solvinia.mytvonline.epg;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.model.EpgDate;
import tv.solvinia.mytvonline.epg.model.EpgWeek;
import tv.solvinia.mytvonline.epg.model.JsonEpg;
import tv.solvinia.mytvonline.epg.parser.EpgParser;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

class CatchupEpgRequester {

    /**
     * Held around scheduler access from WorkHandler and from the directly called requestNextEpg,
     * getRequestData, release and clearRequests.
     */
    private final Object lockCatchup = new Object();

    /**
     * Maps a channel id to every date recorded by updateCatchupRequestMap. Only release clears it.
     */
    private LongSparseArray<ArrayList<String>> mCatchupRequestMap;

    private CatchupEpgRequestScheduler[] mSchedulerList;
    /**
     * Epg items collected across the pages of one session by onCatchupPageUpdated.
     */
    private ArrayList<Epg> mEpgSingleArray;
    /**
     * page req시 세션을 추적하기 위해 세션이 바뀌면
     * 기존 저장된 page를 클리어한다.
     */
    private int mLastCatchupPageSession;

    private WorkHandler mWorkHandler;

    private OnCatchupEgpRequesterListener mListener;

    interface OnCatchupEgpRequesterListener {
        void onRequestStarted();
    }

    CatchupEpgRequester(Looper looper, OnCatchupEgpRequesterListener l) {
        mCatchupRequestMap = new LongSparseArray<>();
        // Seven schedulers. The array index is also each scheduler's THREAD_ID, and it sets the
        // limit of seven channels for a multi-channel request.
        mSchedulerList = new CatchupEpgRequestScheduler[7];
        mEpgSingleArray = new ArrayList<>();
        mLastCatchupPageSession = -1;

        mWorkHandler = new WorkHandler(looper);
        mListener = l;

        for (int i = 0; i < mSchedulerList.length; i++) {
            mSchedulerList[i] = new CatchupEpgRequestScheduler(i, looper, new CatchupEpgRequestScheduler.OnSchedulerListener() {
                @Override
                public void onRequestStarted() {
                    // The sum over all schedulers is 1 only when the scheduler that just started
                    // is the only one with work. So the outer listener fires once per idle-to-busy
                    // step of the whole set, not once per scheduler.
                    int totalRequestSize = 0;
                    for (CatchupEpgRequestScheduler scheduler : mSchedulerList) {
                        totalRequestSize += scheduler.getRequestQueueSize();
                    }
                    if (totalRequestSize == 1) {
                        mListener.onRequestStarted();
                    }
                }
            });
        }
    }

    void release() {
        Clog.r("CatchupEpgRequester", "release");

        mCatchupRequestMap.clear();
        // A null token removes every pending message, so requests posted but not yet handled are
        // dropped. The standby expiry callbacks live on each scheduler's own Handler and are not
        // removed here.
        mWorkHandler.removeCallbacksAndMessages(null);
        synchronized (lockCatchup) {
            for (CatchupEpgRequestScheduler scheduler : mSchedulerList) {
                scheduler.clear();
            }
        }
    }

    void clearRequests() {
        Clog.r("CatchupEpgRequester", "clearRequests");

        // Unlike release, this keeps the standby lists and the requested-at-least-once map.
        // Recently fetched pairs stay blocked until their three minutes pass.
        mWorkHandler.removeCallbacksAndMessages(null);
        synchronized (lockCatchup) {
            for (CatchupEpgRequestScheduler scheduler : mSchedulerList) {
                scheduler.clearRequests();
            }
        }
    }

    void requestCatchupVod(int svc_id, int session, Epg epg) {
        mWorkHandler.sendMessage(mWorkHandler.obtainMessage(WorkHandler.CMD_GET_CATCHUP_VOD,
                svc_id, session, epg));
    }

    void requestCatchupVod(int svc_id, int session, Epg epg, String startTime, int duration) {
        // Start time and duration ride in the message Bundle. handleMessage lets them override the
        // Epg's own values.
        Message msg = mWorkHandler.obtainMessage(WorkHandler.CMD_GET_CATCHUP_VOD,
                svc_id, session, epg);

        Bundle b = msg.getData();
        b.putString(WorkHandler.KEY_START_TIME, startTime);
        b.putInt(WorkHandler.KEY_DURATION, duration);
        msg.setData(b);

        mWorkHandler.sendMessage(msg);
    }

    void requestCatchupEpg(int dbId, int[] sessions, long[] channelIds, String date) {
        Clog.r("CatchupEpgRequester", "requestCatchupEpg - dbId = " + dbId
                + ", channelIds : " + Arrays.toString(channelIds)
                + ", sessions : " + Arrays.toString(sessions));
        // The request is handled later on the looper. sessions and channelIds are paired by index.
        // One channel goes to the least loaded scheduler; several channels go to the schedulers at
        // their array positions.
        mWorkHandler.sendMessage(mWorkHandler.obtainMessage(WorkHandler.CMD_GET_CATCHUP_EPG,
                new HandlerData(dbId, sessions, channelIds, date)));
    }

    /**
     * standby/스케줄 여부와 상관없이 싱글 EPG 리퀘스트로 요청한다.
     */
    void requestCatchupEpgSkipSchedule(int dbId, int session, long channelId, String date) {
        Clog.r("CatchupEpgRequester", "requestCatchupEpgSkipSchedule channel - dbId = "
                + dbId + ", channelId : " + channelId + ", session : " + session + ", date : " + date);
        // The single session and channel are wrapped in one-element arrays so that the same
        // HandlerData type can carry them.
        mWorkHandler.sendMessage(mWorkHandler.obtainMessage(WorkHandler.CMD_GET_CATCHUP_EPG_SKIP_SCHEDULE,
                new HandlerData(dbId, new int[]{session}, new long[]{channelId}, date)));
    }

    void requestCatchupPage(int dbId, int session, long channelId, String date, int page) {
        Clog.r("CatchupEpgRequester", "requestCatchupPage - dbId : " + dbId +
                ", session : " + session + ", channelId : " + channelId +
                ", date : " + date + ", page : " + page);
        // Calls the service directly on the caller's thread, bypassing the schedulers and
        // lockCatchup. onCatchupPageUpdated uses it to chain one page to the next.
        MOLTvManager.getInstance().getOttEpgCatchupPage(dbId, session, channelId, date, page);
    }

    void requestNextEpg(CatchupRequestData lastUpdatedRequest) {
        Clog.r("CatchupEpgRequester", "requestNextEpg - lastUpdated : " + lastUpdatedRequest);
        synchronized (lockCatchup) {
            // tId is the index of the scheduler that issued the request. The argument must
            // therefore be an entry that came from one of these schedulers.
            mSchedulerList[lastUpdatedRequest.tId].requestNext(lastUpdatedRequest);
        }
    }

    CatchupRequestData getRequestData(int session, int tId) {
        synchronized (lockCatchup) {
            // A tId of 0 or more searches only that scheduler. A negative tId searches all seven
            // in order and returns the first session match, or null.
            if (tId >= 0) {
                return mSchedulerList[tId].getRequestData(session);
            }
            for (CatchupEpgRequestScheduler scheduler : mSchedulerList) {
                CatchupRequestData requestData = scheduler.getRequestData(session);
                if (requestData != null) {
                    return requestData;
                }
            }
            return null;
        }
    }

    /**
     * Pages accumulate per session until total_items is reached or a page has no data. The method
     * returns null while more pages are pending and the collected list on the last page. Metadata
     * for all items comes from the channel of the first item.
     */
    ArrayList<Epg> onCatchupPageUpdated(String file_path, int dbId, int requested_session) throws Exception {
        JsonParser jsonParser = new JsonParser();

        // get page info
        FileReader pageReader = new FileReader(file_path);
        JsonObject jsonObject;
        try {
            jsonObject = jsonParser.parse(pageReader).getAsJsonObject().get("js").getAsJsonObject();
        } finally {
            pageReader.close();
        }
        // A missing paging key throws, and the exception reaches the caller through the throws
        // clause.
        int total_items = jsonObject.get("total_items").getAsInt();
        int max_page_items = jsonObject.get("max_page_items").getAsInt();
        int cur_page = jsonObject.get("cur_page").getAsInt();
        int selected_item = jsonObject.get("selected_item").getAsInt();

        // get epg data
        ArrayList<Epg> epgList = new ArrayList<>();
        JsonEpg[] jEps = null;
        JsonElement je = jsonObject.get("data");
        if (je != null && je.isJsonArray()) {
            JsonArray ja = je.getAsJsonArray();
            if (ja != null && ja.size() > 0) {
                JsonEpg[] jepgs = new JsonEpg[ja.size()];
                for (int i = 0; i < ja.size(); i++) {
                    jepgs[i] = EpgParser.parseJsonEpg(ja.get(i));
                }
                jEps = jepgs;
            }
        }

        // epg setup
        if (jEps != null && jEps.length > 0) {
            // The channel id comes from the first item only. Every item on the page gets that
            // channel's transport stream, transponder and original network ids.
            long chId = Long.valueOf(jEps[0].getCh_id());
            ServiceInfo chInfo = LiveManager.getInstance().getChannelInfoBySvcId(chId);
            int tsId = chInfo.getTsId();
            int tpId = chInfo.getTpId();
            int netId = chInfo.getOrgNetId();
            Clog.r("CatchupEpgRequester", "onCatchupPageUpdated - setup epg svcId:" + chId);
            Clog.r("CatchupEpgRequester", "onCatchupPageUpdated - setup epg tsId:" + tsId);
            Clog.r("CatchupEpgRequester", "onCatchupPageUpdated - setup epg tpId:" + tpId);
            Clog.r("CatchupEpgRequester", "onCatchupPageUpdated - setup epg netId:" + netId);
            for (int i = 0; i < jEps.length; i++) {
                Epg epg = new Epg(chId, jEps[i]);
                epg.setTsId(tsId);
                epg.setOrgNetId(netId);
                epg.setTpId(tpId);
                epgList.add(epg);
            }
        } else {
            Clog.r("CatchupEpgRequester", "onCatchupPageUpdated - has no data");
        }

        Clog.r("CatchupEpgRequester", "onCatchupPageUpdated - " +
                "page : " + file_path + ", " +
                "cur page : " + cur_page + ", " +
                "selected item : " + selected_item + ", " +
                "total items : " + total_items + ", " +
                "max page items : " + max_page_items + ", " +
                "epg size : " + epgList.size() + ", " +
                "saved epg size : " + mEpgSingleArray.size());

        // A response for a session other than the last one discards whatever the earlier session
        // had collected.
        if (mLastCatchupPageSession != requested_session) {
            mEpgSingleArray.clear();
            mLastCatchupPageSession = requested_session;
        }

        mEpgSingleArray.addAll(epgList);

        ArrayList<Epg> ret = null;
        // Next page number = collected / max_page_items + 1. With 10 per page and 25 total, page 2
        // is requested after 10 items and page 3 after 20, and all 25 are returned after the third
        // page. A page without data ends the paging, and what was collected is returned.
        int cur_epg_page = (mEpgSingleArray.size() / max_page_items);
        if (total_items > mEpgSingleArray.size() && !epgList.isEmpty()) {
            // The date for the next page is parsed back out of this result file's path. The
            // channel comes from this page's first item.
            requestCatchupPage(dbId, requested_session, epgList.get(0).getChannelId(), getReuqestedDate(file_path), cur_epg_page + 1);
            Clog.r("CatchupEpgRequester", "onCatchupPageUpdated - request next page");
        } else {
            ret = new ArrayList<>(mEpgSingleArray);
            mEpgSingleArray.clear();
        }
        return ret;
    }

    private String getReuqestedDate(String file_path) {
        // Takes the first path segment that contains "epg-simple" and has at least seven
        // hyphen-separated parts. It joins parts 4 and 5 and part 6 up to its first dot, using
        // hyphens. If no segment matches, it logs a stack trace and returns null.
        StringTokenizer st = new StringTokenizer(file_path, "/");
        String ret = null;
        while (st.hasMoreTokens()) {
            String tmp = st.nextToken();
            if (tmp.contains("epg-simple")) {
                String dat_date[] = tmp.split("-");
                if (dat_date.length >= 7) {
                    int date_idx = dat_date[6].indexOf(".");
                    String date_tmp = dat_date[6].substring(0, date_idx);
                    ret = dat_date[4] + "-" + dat_date[5] + "-" + date_tmp;
                    break;
                }
            }
        }

        try {
            if (ret == null) {
                throw new IllegalArgumentException("getReuqestedDate - invalid date");
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Parses the "js" array into EpgWeek objects and pairs each with an EpgDate holding its
     * position, marked activated where today is 1. Any exception is logged and gives null. The
     * file is deleted whether or not parsing succeeded.
     */
    CatchupWeekData onCatchupWeekUpdated(String epg_week_path) {
        CatchupWeekData catchupWeekData = null;
        JsonParser jsonParser;

        try {
            jsonParser = new JsonParser();
            FileReader weekReader = new FileReader(epg_week_path);
            JsonElement jsonElement;
            try {
                jsonElement = jsonParser.parse(weekReader);
            } finally {
                weekReader.close();
            }
            Gson gson = new GsonBuilder().create();
            EpgWeek[] epgWeekArray = gson.fromJson(jsonElement.getAsJsonObject().get("js"), EpgWeek[].class);

            ArrayList<EpgDate> epgDateArray = new ArrayList<>();
            ArrayList<EpgWeek> copyEpgWeekArray = new ArrayList<>();
            for (int i = 0; epgWeekArray.length > i; ++i) {
                EpgWeek epgWeek = epgWeekArray[i];
                EpgDate epgDate = new EpgDate(i, epgWeekArray[i].getDate());
                if (epgWeek.getToday() == 1) {
                    epgDate.setActivated(true);
                }
                epgDateArray.add(epgDate);
                copyEpgWeekArray.add(epgWeek);
            }
            Clog.r("CatchupEpgRequester", "onCatchupWeekUpdated - path : " + epg_week_path + ", "
                    + "epgDateArray size : " + epgDateArray.size() + ", "
                    + "epgWeekArray size : " + copyEpgWeekArray.size());

            catchupWeekData = new CatchupWeekData(epgDateArray, copyEpgWeekArray);
        } catch (Exception e) {
            Clog.r("CatchupEpgRequester", "onCatchupWeekUpdated - exception : " + e.getMessage());
        }

        new File(epg_week_path).delete();
        return catchupWeekData;
    }

    String onCatchupVodUpdated(String jsonPath) {
        // Reads js.cmd as a space-separated command. "a b" gives "b", "a b c" also gives "b", and
        // a single token is returned whole. An empty cmd, a parse error or a missing key gives
        // null. The file is deleted if it exists.
        JsonParser parser = new JsonParser();

        Clog.r("CatchupEpgRequester", "onCatchupVodUpdated path : " + jsonPath);

        String actualUrl = null;

        try {
            FileReader vodReader = new FileReader(jsonPath);
            JsonElement cmdElement;
            try {
                cmdElement = parser.parse(vodReader).getAsJsonObject().get("js")
                        .getAsJsonObject().get("cmd");
            } finally {
                vodReader.close();
            }
            String cmd = cmdElement.getAsString();

            if (!TextUtils.isEmpty(cmd)) {
                String[] commands = cmd.split(" ");

                if (commands.length > 1) {
                    actualUrl = commands[1];
                    Clog.r("CatchupEpgRequester", "onCatchupVodUpdated - commands[1] : " + commands[1]);
                } else {
                    actualUrl = cmd;
                    Clog.r("CatchupEpgRequester", "onCatchupVodUpdated  - cmd.getAsString() : " + cmdElement.getAsString());
                }
            }
        } catch (Exception e) {
            Clog.e("CatchupEpgRequester", "onCatchupVodUpdated - catch Exception - " + e.getMessage());
        }

        File file = new File(jsonPath);
        if (file.exists()) {
            boolean result = file.delete();
            if (!result) {
                Clog.r("CatchupEpgRequester", "failed to delete catchup vod file");
            }
        }

        return actualUrl;
    }

    boolean isRequestScheduled() {
        // Reads the queues without lockCatchup. It is true when any request queue is non-empty;
        // standby entries don't count.
        for (CatchupEpgRequestScheduler scheduler : mSchedulerList) {
            if (scheduler.isRequestScheduled()) {
                return true;
            }
        }
        return false;
    }

    void updateCatchupRequestMap(long channelId, String date) {
        // Appends the date only if it is absent, so each channel and date pair is stored once. For
        // an existing list, the put stores the same list again.
        ArrayList<String> dateList = mCatchupRequestMap.get(channelId);
        boolean doPut = false;
        if (dateList == null) {
            doPut = true;
            dateList = new ArrayList<>();
        } else {
            if (!dateList.contains(date)) {
                doPut = true;
            }
        }

        if (doPut) {
            dateList.add(date);
            mCatchupRequestMap.put(channelId, dateList);
            Clog.r("CatchupEpgRequester", "updateCatchupRequestMap - put dateList" +
                    " - channelId : " + channelId + ", dateList : " + dateList);
        }
    }

    boolean isCatchupRequestedAtLeastOnce(long channelId, String date) {
        // True only if updateCatchupRequestMap recorded this exact pair since the last release.
        ArrayList<String> dateList = mCatchupRequestMap.get(channelId);
        if (dateList != null) {
            return dateList.contains(date);
        }
        return false;
    }

    private class WorkHandler extends Handler {

        static final int CMD_GET_CATCHUP_VOD = 4096;    // 0x1000
        /**
         * Evaluates to 4096 + 4096 = 8192, and the skip-schedule command follows at 8193.
         */
        static final int CMD_GET_CATCHUP_EPG = CMD_GET_CATCHUP_VOD + 4096;
        static final int CMD_GET_CATCHUP_EPG_SKIP_SCHEDULE = CMD_GET_CATCHUP_EPG + 1;

        static final String KEY_START_TIME = "start_time";
        static final String KEY_DURATION = "duration";

        WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_GET_CATCHUP_VOD:
                    int dbId = msg.arg1;
                    int session = msg.arg2;
                    Epg d = (Epg) msg.obj;
                    // The defaults come from the Epg. Bundle keys override them only when present,
                    // because getInt and getString return the passed default for an absent key.
                    int duration = (int) d.getDurationMin();
                    String startTime = d.getStartDate();
                    if (msg.getData() != null) {
                        duration = msg.getData().getInt(KEY_DURATION, duration);
                        startTime = msg.getData().getString(KEY_START_TIME, startTime);
                    }

                    // Stalker connections send the Epg's JSON id; other connections send its EPG
                    // id.
                    MOLTvManager.getInstance().appOttEpgGetCatchupUrl(dbId, session,
                            ConnectionsManager.getInstance().isStalker() ? d.getEpgJsonId() : d.getEpgId(),
                            d.getChannelId(), startTime, duration);
                    break;

                case CMD_GET_CATCHUP_EPG:
                    HandlerData data = (HandlerData) msg.obj;
                    dbId = data.dbId;
                    int[] sessions = data.sessions;
                    long[] channelIds = data.channelIds;
                    String date = data.date;
                    // Seven matches the scheduler count. handleEpgRequestMulti indexes
                    // mSchedulerList by channel position, so a longer request is refused with only
                    // a log line.
                    if (channelIds.length > 7) {
                        Clog.r("CatchupEpgRequester", "invalid catchup request");
                        return;
                    }

                    synchronized (lockCatchup) {
                        // Only sessions[0] is read for a single channel. For several channels,
                        // sessions must be at least as long as channelIds.
                        if (channelIds.length == 1) {
                            handleEpgRequestSingle(dbId, sessions[0], channelIds[0], date);
                        } else {
                            handleEpgRequestMulti(dbId, sessions, channelIds, date);
                        }
                    }
                    break;

                case CMD_GET_CATCHUP_EPG_SKIP_SCHEDULE:
                    data = (HandlerData) msg.obj;
                    dbId = data.dbId;
                    int requestSession = data.sessions[0];
                    long channelId = data.channelIds[0];
                    date = data.date;

                    synchronized (lockCatchup) {
                        handleEpgRequestSkipSchedule(dbId, requestSession, channelId, date);
                    }
                    break;
            }
        }

        /**
         * 하나의 채널 리퀘스트는 가장 여유있는 scheduler에 요청한다.
         * 이미 스케줄된 리퀘스트라면 해당 리퀘스트의 순서를 앞으로 당긴다.
         */
        private void handleEpgRequestSingle(int dbId, int session, long channelId, String date) {
            // Blocked when any scheduler has this pair queued or in standby. It is then only moved
            // forward where it is queued, and a pair that sits only in standby is not requested at
            // all.
            if (isRequestAvailable(channelId, date)) {
                CatchupEpgRequestScheduler freeScheduler = getFreeScheduler();
                freeScheduler.request(dbId, session, channelId, date, false);
            } else {
                Clog.r("CatchupEpgRequester", "do not request within 180000ms"
                        + " - channel id : " + channelId + ", session : " + session + ", date : " + date);
                pullRequestOrder(channelId, date);
            }
        }

        /**
         * 채널 index와 같은 index의 scheduler에 각 채널을 요청한다.
         */
        private void handleEpgRequestMulti(int dbId, int[] sessions, long[] channelIds, String date) {
            // Channel i always goes to scheduler i, whatever that scheduler's load.
            for (int i = 0; i < channelIds.length; i++) {
                if (isRequestAvailable(channelIds[i], date)) {
                    mSchedulerList[i].request(dbId, sessions[i], channelIds[i], date, false);
                } else {
                    Clog.r("CatchupEpgRequester", "do not request within 180000ms"
                            + " - channel id[" + i + "] : " + channelIds[i]
                            + ", session[" + i + "] : " + sessions[i]
                            + ", date : " + date);
                    pullRequestOrder(channelIds[i], date);
                }
            }
        }

        private void handleEpgRequestSkipSchedule(int dbId, int session, long channelId, String date) {
            CatchupEpgRequestScheduler freeScheduler = getFreeScheduler();
            // true places the entry at the front of that scheduler, ahead of queued normal
            // requests. It skips the isRequestAvailable check, and it never enters standby after
            // it completes.
            freeScheduler.request(dbId, session, channelId, date, true);
        }

        private CatchupEpgRequestScheduler getFreeScheduler() {
            // find free thread or smallest queue size scheduler
            CatchupEpgRequestScheduler freeScheduler = mSchedulerList[0];
            for (CatchupEpgRequestScheduler schedler : mSchedulerList) {
                if (schedler.getRequestQueueSize() == 0) {
                    freeScheduler = schedler;
                    break;
                } else {
                    if (schedler.getRequestQueueSize() < freeScheduler.getRequestQueueSize()) {
                        freeScheduler = schedler;
                    }
                }
            }
            return freeScheduler;
        }

        private void pullRequestOrder(long channelId, String date) {
            // Only the first scheduler holding the pair is reordered.
            for (CatchupEpgRequestScheduler scheduler : mSchedulerList) {
                CatchupRequestData requestData = scheduler.getRequestData(channelId, date);
                if (requestData != null) {
                    scheduler.pullRequestOrder(requestData);
                    break;
                }
            }
        }

        private boolean isRequestAvailable(long channelId, String date) {
            // Checks both the request queue and the standby list of every scheduler.
            for (CatchupEpgRequestScheduler scheduler : mSchedulerList) {
                if (scheduler.isScheduled(channelId, date)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Carries a request from the public methods to WorkHandler through Message.obj. The arrays are
     * stored as given, not copied.
     */
    private class HandlerData {

        int dbId;
        int[] sessions;
        long[] channelIds;
        String date;

        HandlerData(int dbId, int[] sessions, long[] channelIds, String date) {
            this.dbId = dbId;
            this.sessions = sessions;
            this.channelIds = channelIds;
            this.date = date;
        }
    }
}
