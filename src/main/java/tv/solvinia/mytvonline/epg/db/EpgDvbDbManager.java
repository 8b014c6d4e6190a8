/*
 * Reads DVB EPG events for a channel from an SQLite file opened read-only under the DVB EPG data
 * directory. Every query opens the file lazily when no handle is held and returns null if it still
 * cannot be opened, so queries may follow release. Rows are matched by the channel's svc id,
 * transport stream id and original network id, and mapped by column index into Epg objects whose
 * titles and descriptions ExtFont decodes from byte blobs. Write, cleanup and transaction methods
 * do no database work: they only log, return fixed values, or hand clearing to MOLTvManager.
 */
package tv.solvinia.mytvonline.epg.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.ExtFont;
import tv.solvinia.mytvonline.common.util.TimeUtils;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class EpgDvbDbManager extends EpgDbManager {
    private Context mContext;
    /**
     * Built when the object is constructed, so the data directory must be resolvable by then; open
     * only reads this path.
     */
    private String mDbFilePath = BaseDataPath.get().getDvbEpgDbDir() + "/epg.db";
    private SQLiteDatabase mDb;
    
    @Override
    public void initDb(Context c, int serverId) {
        mContext = c;
        mServerId = serverId;
        // Callers need not rely on this succeeding: each query retries open when mDb is null.
        open();
    }
    
    @Override
    public void release() {
        if (mDb != null)
            mDb.close();
        
        // Nulling the handle makes the next query call open again instead of using a closed
        // database.
        mDb = null;
    }
    
    @Override
    public void clearAllDb(Context c) {
        // Clearing is handed to MOLTvManager and only its result is logged; the local handle mDb
        // is not closed here.
        Clog.r("EpgDvbDbManager", "clearAllDb " + MOLTvManager.getInstance().appClearAllEpgData());
    }
    
    @Override
    public void removeEpgOld(ServiceInfo channel) {
    }
    
    @Override
    public void cancelClearingDb() {
    }
    
    @Override
    public boolean isClearingDb() {
        return false;
    }
    
    @Override
    public boolean beginTransactionAll() {
        Clog.d("EpgDvbDbManager", "beginTransactionAll");
        return true;
    }
    
    @Override
    public boolean beginTransaction(long svcChannelId) {
        Clog.d("EpgDvbDbManager", "beginTransactionAll svcChannelId = " + svcChannelId);
        return true;
    }

    @Override
    public boolean inTransactionAll() {
        return false;
    }
    @Override
    public boolean inTransaction(long channelId) {
        return false;
    }
    
    @Override
    public boolean commitTransactionAll() {
        Clog.d("EpgDvbDbManager", "commitTransactionAll");
        return true;
    }
    
    @Override
    public boolean commitTransaction(long svcChannelId) {
        Clog.d("EpgDvbDbManager", "commitTransaction svcChannelId = " + svcChannelId);
        return true;
    }
    
    @Override
    public boolean rollbackTransactionAll() {
        Clog.d("EpgDvbDbManager", "rollbackTransactionAll");
        return true;
    }
    
    @Override
    public boolean rollbackTransaction(long svcChannelId) {
        Clog.d("EpgDvbDbManager", "rollbackTransaction svcChannelId = " + svcChannelId);
        return true;
    }
    
    @Override
    public boolean insertEpg(long svcChannelId, String epgChannelId, String name, String desc,
                             long startTimeMs, long endTimeMs, int isCatchUp, String dStartAunixtime, String epgJsonId) {
        // No event is stored; callers always get false.
        return false;
    }
    
    @Override
    public ArrayList<Epg> getEpg(ServiceInfo channel) {
        long svcId;
        int tsId;
        int orgNetId;
        String sql;
        Epg epg;
        ArrayList<Epg> mDvbEpgList = null;
        Cursor c = null;
        
        // Reopen lazily, for example after release or when the file was absent at initDb.
        if (mDb == null)
            open();
        
        if (mDb == null){
            Clog.e("EpgDvbDbManager", "getEpg epg data not exist");
            return null;
        }
        
        try {
            svcId = channel.getSvcId();
            int tpId = channel.getTpId();
            tsId = channel.getTsId();
            orgNetId = channel.getOrgNetId();

            // notice!!
            // return the data in where(svcId, tsId, orgNetId)
            sql = new StringBuffer().append("SELECT * FROM " + "_eventData")
                    .append(" WHERE event_svc_id=" + svcId)
                    .append(" AND event_ts_id=" + tsId)
                    .append(" AND event_org_network_id=" + orgNetId)
                    .append(" ORDER BY event_start_time ASC").append(";").toString();

            Clog.r("EpgDvbDbManager", "getEpg sql:" + sql);
            c = mDb.rawQuery(sql, null);
            // An empty result falls through to return null rather than an empty list, so callers
            // must treat null as no events.
            if (c != null && c.getCount() > 0) {
                mDvbEpgList = new ArrayList<Epg>();
                c.moveToFirst();
                do {
                    String title = "";
                    
                    // Column positions are fixed: 1 event id, 5 and 6 start and end times
                    // converted by TimeUtils.parserTime, 8 the encoded name, 14 and 15 the alarm
                    // id and type.
                    int id = c.getInt(1);
                    int startTimeUnix = c.getInt(5);
                    int endTimeUnix = c.getInt(6);
                    byte[] encodStr = c.getBlob(8);
                    title = ExtFont.applyStackEpgTextLogic(encodStr);
                    
                    int alarm_id = c.getInt(14);
                    int alarm_type = c.getInt(15);
                    
                    long startTime = TimeUtils.parserTime(startTimeUnix, true);
                    long endTime = TimeUtils.parserTime(endTimeUnix, true);
                    epg = new Epg(String.valueOf(id), svcId, null, title, startTime, endTime);
                    // The byte casts keep only the low 8 bits, so an alarm id of 300 is stored as
                    // 44.
                    epg.setAlarmId((byte)alarm_id);
                    epg.setAlarmType((byte)alarm_type);
                    epg.setTpId(tpId);
                    epg.setTsId(tsId);
                    epg.setOrgNetId(orgNetId);
                    epg.setDvb(true);
                    mDvbEpgList.add(epg);

                } while (c.moveToNext());
                // Returning inside try still runs the finally block, so the cursor is closed on
                // every path.
                return mDvbEpgList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }
    
    /**
     * Same query as getEpg(channel), but keeps only events whose converted end time is after
     * currentTime: with currentTime 1000, an event ending at 900 is skipped and one ending at 1100
     * is kept.
     */
    @Override
    public ArrayList<Epg> getEpg(ServiceInfo channel, long currentTime) {
        long svcId;
        int tsId;
        int orgNetId;
        Epg epg;
        ArrayList<Epg> mDvbEpgList = null;
        Cursor c = null;
        
        if (mDb == null)
            open();
        
        if (mDb == null){
            Clog.e("EpgDvbDbManager", "getEpg epg data not exist");
            return null;
        }
        
        try {
            svcId    = channel.getSvcId();
            int tpId = channel.getTpId();
            tsId     = channel.getTsId();
            orgNetId = channel.getOrgNetId();

            StringBuffer sb;
            sb = new StringBuffer().append("SELECT * FROM " + "_eventData")
                    .append(" WHERE event_svc_id=" + svcId)
                    .append(" AND event_ts_id=" + tsId)
                    .append(" AND event_org_network_id=" + orgNetId)
                    .append(" ORDER BY event_start_time ASC").append(";");
            c = mDb.rawQuery(sb.toString(), null);
            if (c != null && c.getCount() > 0) {
                mDvbEpgList = new ArrayList<Epg>();
                c.moveToFirst();
                do {
                    String title = "";

                    int endTimeUnix = c.getInt(6);
                    // End time is converted first so finished rows are skipped before their other
                    // columns are read.
                    long endTime = TimeUtils.parserTime(endTimeUnix, true);
                    // only events that have not ended yet
                    if (endTime > currentTime) {
                        int id = c.getInt(1);
                        int startTimeUnix = c.getInt(5);
                        long startTime = TimeUtils.parserTime(startTimeUnix, true);
                        byte[] eName = c.getBlob(8);
                        title = ExtFont.applyStackEpgTextLogic(eName);

                        int alarm_id = c.getInt(14);
                        int alarm_type = c.getInt(15);

                        epg = new Epg(String.valueOf(id), svcId, null, title, startTime, endTime);
                        epg.setAlarmId((byte)alarm_id);
                        epg.setAlarmType((byte)alarm_type);
                        epg.setTpId(tpId);
                        epg.setTsId(tsId);
                        epg.setOrgNetId(orgNetId);
                        epg.setDvb(true);
                        mDvbEpgList.add(epg);
                    }
                } while (c.moveToNext());
                // When rows exist but all have ended this returns an empty list, unlike the null
                // returned for no rows.
                return mDvbEpgList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }
    
    @Override
    public void removeEpgOld() {
    }
    
    /**
     * Looks up one event by the channel keys plus the event id parsed from the Epg's id; a
     * non-numeric id makes parseInt throw, which is caught and yields null.
     */
    @Override
    public String getEpgDescription(ServiceInfo channel, Epg id) {
        long svcId;
        int tsId;
        int orgNetId;
        int eventId;
        String description = "";
        Cursor c = null;
        
        if (mDb == null)
            open();
        
        if (mDb == null) {
            Clog.e("EpgDvbDbManager", "getEpgDescription epg data not exist");
            return null;
        }
        
        try {
            svcId = channel.getSvcId();
            int tpId = channel.getTpId();
            tsId = channel.getTsId();
            orgNetId = channel.getOrgNetId();
            eventId = Integer.parseInt(id.getEpgId());

            StringBuffer sb;
            sb = new StringBuffer().append("SELECT * FROM " + "_eventData")
                    .append(" WHERE event_svc_id=" + svcId)
                    .append(" AND event_ts_id=" + tsId)
                    .append(" AND event_org_network_id=" + orgNetId)
                    .append(" AND event_evt_id=" + eventId)
                    .append(";");
            c = mDb.rawQuery(sb.toString(), null);

            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                // Columns 9 and 10 hold the short and extended descriptions.
                byte[] arrDesc = c.getBlob(9);
                String shortDesc = ExtFont.applyStackEpgTextLogic(arrDesc);
                byte[] arrExtanDesc = c.getBlob(10);
                String extandedDesc = ExtFont.applyStackEpgTextLogic(arrExtanDesc);

                // The newline is added only after a non-empty short text: short A with extended B
                // gives A, a newline and B; short A alone gives A plus a trailing newline; both
                // empty give an empty string, not null.
                shortDesc = (TextUtils.isEmpty(shortDesc) ? "" : shortDesc + "\n");
                extandedDesc = (TextUtils.isEmpty(extandedDesc) ? "" : extandedDesc);
                description = shortDesc + extandedDesc;

                Clog.d("EpgDvbDbManager", "getEpgDescription desc = " + description);
                return description;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }
    
    /**
     * A missing file sets mDb to null; an exception from openDatabase is printed and leaves mDb
     * unchanged, which callers then see as null.
     */
    private void open() {
        Clog.d("EpgDvbDbManager", "EpgDvbDbManager open start");
        try {
            File f = new File(mDbFilePath);
            if (f.exists())
                mDb = SQLiteDatabase.openDatabase(mDbFilePath, null, SQLiteDatabase.OPEN_READONLY);
            else {
                mDb = null;
                Clog.e("EpgDvbDbManager", "EpgDvbDbManager not exist");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Clog.d("EpgDvbDbManager", "EpgDvbDbManager open end");
    }
}
