/*
 * Routes EPG reads and writes for one server to the right on-device store. init picks the primary
 * store by server type, and for other types with a tuner attached it also opens a second DVB
 * store; release closes both and clears the fields. getEpg and getEpgDescription choose between
 * the stores by the channel's group, while transactions, inserts, pruning and the clearing status
 * go only to the primary store. Both stores sit in fields shared by every method, so each call
 * checks them for null first.
 */
package tv.solvinia.mytvonline.epg.db;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.tuner.DvbManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class EpgProviders {
    /**
     * Primary store, set by init and null before init and after release; while it is null, the
     * methods that use it return false, null or an empty list, or do nothing.
     */
    private EpgDbManager mEpgDbManager;
    /**
     * Secondary DVB store, opened only when the server type is not 20, a tuner is attached and a
     * type-2 server exists; it serves only channels whose group GroupItem.isOttDvb accepts.
     */
    private EpgDvbDbManager mEpgOttDvbManager;
    /**
     * Values from the last init, returned unchanged by the getters; both are 0 until init runs.
     */
    private int mServerId = 0;
    private int mServerType = 0;

    /**
     * The fields are overwritten without releasing any stores opened before, so call release
     * before calling init again on the same instance.
     */
    public void init(Context context, int serverType, int serverId) {
        Clog.r("EpgProviders", "init start");

        mServerType = serverType;
        mServerId = serverId;

        // server type 20 keeps its EPG in the DVB database
        if (serverType == 20) {
            mEpgDbManager = new EpgDvbDbManager();
            mEpgDbManager.initDb(context, serverId);
        } else {
            mEpgDbManager = new EpgIptvDbManager();
            mEpgDbManager.initDb(context, serverId);
            if(DvbManager.get().isAttached()) {
                // a tuner is attached: also open the DVB EPG database of the first server of type 2
                List<MolServerInfo> list =
                        MOLTvManager.getInstance().molGetServerInfos(2);
                // Only the first server in the list is used; a null or empty list leaves the
                // secondary store null, so OTT DVB channels then get no EPG.
                if(list != null && list.size() > 0) {
                    int dvbServerId = list.get(0).getId();
                    mEpgOttDvbManager = new EpgDvbDbManager();
                    mEpgOttDvbManager.initDb(context, dvbServerId);
                }
            }
        }

        Clog.r("EpgProviders", "init end mEpgDbManager = " + mEpgDbManager);
    }

    public void release() {
        Clog.r("EpgProviders", "release start mEpgDbManager = " + mEpgDbManager);

        // Each store is released and nulled on its own, so calling release twice, or before init,
        // does nothing harmful.
        if (mEpgDbManager != null) {
            mEpgDbManager.release();
            mEpgDbManager = null;
        }

        if (mEpgOttDvbManager != null) {
            mEpgOttDvbManager.release();
            mEpgOttDvbManager = null;
        }

        Clog.r("EpgProviders", "release end");
    }

    /**
     * Clears both stores, though isCleaningDb and cancelClearingDb below look only at the primary
     * store.
     */
    public void clearAllDb(Context context) {
        if (mEpgDbManager != null) {
            mEpgDbManager.clearAllDb(context);
        }

        if (mEpgOttDvbManager != null) {
            mEpgOttDvbManager.clearAllDb(context);
        }
    }
    
    /**
     * While this returns true, getEpg returns an empty list and getEpgDescription returns null,
     * for both stores alike.
     */
    public boolean isCleaningDb() {
        if (mEpgDbManager == null) {
            return false;
        }
        return mEpgDbManager.isClearingDb();
    }

    public void cancelClearingDb() {
        if (mEpgDbManager == null) {
            return;
        }
        mEpgDbManager.cancelClearingDb();
    }

    /**
     * The transaction methods act only on the primary store; the secondary DVB store takes no part
     * in them.
     */
    public boolean inTransactionAll() {
        if (mEpgDbManager == null) {
            return false;
        }
        return mEpgDbManager.inTransactionAll();
    }
    
    public boolean beginTransactionAll() {
        if (mEpgDbManager == null) {
            return false;
        }
        return mEpgDbManager.beginTransactionAll();
    }

    /**
     * The per-channel forms take the channel id; a missing primary store returns false, the same
     * as a failed call, so callers cannot tell the two cases apart.
     */
    public boolean inTransaction(long chId) {
        if (mEpgDbManager == null) {
            return false;
        }
        return mEpgDbManager.inTransaction(chId);
    }

    public boolean beginTransaction(long chId) {
        if (mEpgDbManager == null) {
            return false;
        }
        return mEpgDbManager.beginTransaction(chId);
    }

    public boolean commitTransactionAll() {
        if (mEpgDbManager == null) {
            return false;
        }
        return mEpgDbManager.commitTransactionAll();
    }

    public boolean commitTransaction(long chId) {
        if (mEpgDbManager == null) {
            return false;
        }
        return mEpgDbManager.commitTransaction(chId);
    }

    public boolean rollbackTransactionAll() {
        if (mEpgDbManager == null) {
            return false;
        }
        return mEpgDbManager.rollbackTransactionAll();
    }
    
    public boolean rollbackTransaction(long chId) {
        if (mEpgDbManager == null) {
            return false;
        }
        return mEpgDbManager.rollbackTransaction(chId);
    }
    
    /**
     * The result is never null: a null service, a clearing primary store, a missing store or a
     * null result from the store all give an empty list. For example, a channel whose group
     * isOttDvb accepts, with no secondary store open, gets an empty list.
     */
    public ArrayList<Epg> getEpg(ServiceInfo serviceInfo) {
        ArrayList<Epg> epgList = new ArrayList<Epg>();
        if (serviceInfo == null) {
            Clog.r("EpgProviders", "getEpg service info is null");
            return epgList;
        }

        if (!isCleaningDb()) {
            int group = serviceInfo.getServerGroupId();

            Clog.d("EpgProviders", "getEpg groupId:" + group);

            if (GroupItem.isOttDvb(group)) {
                if (mEpgOttDvbManager != null) {
                    epgList = mEpgOttDvbManager.getEpg(serviceInfo);
                }
            } else {
                if (mEpgDbManager != null) {
                    epgList = mEpgDbManager.getEpg(serviceInfo);
                }
            }
            if (epgList == null) {
                epgList = new ArrayList<Epg>();
            }
        }
        return epgList;
    }
    
    /**
     * Follows the same routing and empty-list rules as getEpg(ServiceInfo) and passes startTimeMs
     * on to the chosen store.
     */
    public ArrayList<Epg> getEpg(ServiceInfo serviceInfo, long startTimeMs) {
        ArrayList<Epg> epgList = new ArrayList<Epg>();
        if (serviceInfo == null) {
            Clog.r("EpgProviders", "getEpg service info is null");
            return epgList;
        }

        if (!isCleaningDb()) {
            int group = serviceInfo.getServerGroupId();

            Clog.d("EpgProviders", "getEpg groupId:" + group);

            if (GroupItem.isOttDvb(group)) {
                if (mEpgOttDvbManager != null) {
                    epgList = mEpgOttDvbManager.getEpg(serviceInfo, startTimeMs);
                }
            } else {
                if (mEpgDbManager != null) {
                    epgList = mEpgDbManager.getEpg(serviceInfo, startTimeMs);
                }
            }
            if (epgList == null) {
                epgList = new ArrayList<Epg>();
            }
        }
        return epgList;
    }

    /**
     * Returns null while the primary store is clearing, when the matching store is absent, or when
     * that store itself returns null.
     */
    public String getEpgDescription(ServiceInfo service, Epg epg) {
        if (isCleaningDb()) {
            return null;
        }

        int group = service.getServerGroupId();
        Clog.d("EpgProviders", "getEpgDescription groupId:" + group);

        if (GroupItem.isOttDvb(group)) {
            if (mEpgOttDvbManager != null) {
                return mEpgOttDvbManager.getEpgDescription(service, epg);
            }
        } else {
            if (mEpgDbManager != null) {
                return mEpgDbManager.getEpgDescription(service, epg);
            }
        }

        return null;
    }
    
    /**
     * Always writes to the primary store, whatever the channel's group, and returns false when no
     * store is open.
     */
    public boolean insertEpg(long channelId, String epgId, String name
            , String desc, long startTime, long endTime, int mark_archive, String startDate, String epgJsonId) {
        if (mEpgDbManager == null) {
            return false;
        }
        return mEpgDbManager.insertEpg(channelId, epgId, name, desc
                , startTime, endTime, mark_archive, startDate, epgJsonId);
    }
    
    /**
     * Pruning touches only the primary store; the secondary DVB store is left as it is.
     */
    public void removeEpgOld() {
        Clog.r("EpgProviders", "removeEpgOld");
        if (mEpgDbManager == null) {
            Clog.r("EpgProviders", "removeEpgOld empty epg db manager");
            return;
        }
        mEpgDbManager.removeEpgOld();
    }

    public void removeEpgOld(ServiceInfo serviceInfo) {
        Clog.r("EpgProviders", "removeEpgOld");
        if (mEpgDbManager == null) {
            Clog.r("EpgProviders", "removeEpgOld empty epg db manager");
            return;
        }
        mEpgDbManager.removeEpgOld(serviceInfo);
    }

    public int getServerType() {
        return mServerType;
    }

    public int getServerId() {
        return mServerId;
    }
}
