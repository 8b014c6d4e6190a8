/*
 * Declares the operations of one server's EPG store: opening and release, clearing with a status
 * check and cancel, transactions over all channels or over one channel id, lookups by service with
 * an optional start time, description lookup, single-entry insertion and pruning of old entries.
 */
package tv.solvinia.mytvonline.epg.db;

import android.content.Context;

import java.util.ArrayList;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.epg.model.Epg;

public interface IEpgDbManager {
    void initDb(Context context, int serverId);
    void release();

    void clearAllDb(Context context);
    boolean isClearingDb();
    void cancelClearingDb();

    boolean inTransactionAll();
    boolean beginTransactionAll();
    boolean inTransaction(long chId);
    boolean beginTransaction(long chId);
    boolean commitTransactionAll();
    boolean commitTransaction(long chId);
    boolean rollbackTransactionAll();
    boolean rollbackTransaction(long chId);

    ArrayList<Epg> getEpg(ServiceInfo serviceInfo);

    ArrayList<Epg> getEpg(ServiceInfo serviceInfo, long startTimeMs);
    String getEpgDescription(ServiceInfo serviceInfo, Epg epg);
    boolean insertEpg(long channelId, String epgId, String name
            , String desc, long startTime, long endTime, int mark_archive, String startDate
            , String epgJsonId);

    void removeEpgOld();
    void removeEpgOld(ServiceInfo serviceInfo);

}
