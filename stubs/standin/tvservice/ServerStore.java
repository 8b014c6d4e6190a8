// Part of the TV service stand-in: the box's table of registered servers (portals, playlists, DVB-T2).
package standin.tvservice;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.MolServerInfo;

/**
 * Ids count up from 1 and are not reused. The arguments mean what the app's callers pass, in their
 * order (see MOLTvManager's callers): a portal is (nick, url, user, password, expiry, pincode, epg mode,
 * epg offset, group numbering), a playlist (nick, url, vod url, epg url, expiry, pincode, epg offset,
 * group numbering), a DVB-T2 scan (mode, network option, pincode, group numbering), a DVB-T2 import
 * (url, pincode, group numbering).
 */
class ServerStore {
    private final List<MolServerInfo> mServers = new ArrayList<>();
    private int mNextId = 1;

    synchronized int add(MolServerInfo info) {
        info.setId(mNextId++);
        info.setPortalIndex(info.getId());
        mServers.add(info);
        return info.getId();
    }

    synchronized MolServerInfo get(int id) {
        for (MolServerInfo info : mServers) {
            if (info.getId() == id) {
                return info;
            }
        }
        return null;
    }

    /** A copy, so the caller's changes do not reach the table (as through a real binder). */
    synchronized MolServerInfo copy(int id) {
        MolServerInfo info = get(id);
        return info == null ? null : copyOf(info);
    }

    synchronized List<MolServerInfo> list(int type) {
        List<MolServerInfo> list = new ArrayList<>();
        for (MolServerInfo info : mServers) {
            if (type < 0 || info.getType() == type) {
                list.add(copyOf(info));
            }
        }
        return list;
    }

    synchronized boolean remove(int id) {
        return mServers.remove(get(id));
    }

    static MolServerInfo portal(MolServerInfo info, String nick, String url, String user, String password, String expiry,
                                String pincode, String epgMode, int epgOffset, String groupNumbering) {
        info.setType(MolServerInfo.TYPE_PORTAL);
        info.setName(nick);
        info.setUrl(url);
        info.setUserId(user);
        info.setPassword(password);
        info.setExpiredTime(expiry);
        info.setPincode(pincode);
        info.setEpgMode(epgMode);
        info.setEpgOffset(epgOffset);
        info.setGroupChannelNumber(groupNumbering);
        return info;
    }

    static MolServerInfo playlist(MolServerInfo info, String nick, String url, String vodUrl, String epgUrl, String expiry,
                                  String pincode, int epgOffset, String groupNumbering) {
        info.setType(MolServerInfo.TYPE_PLAYLIST);
        info.setName(nick);
        info.setUrl(url);
        info.setPlaylistVodUrl(vodUrl);
        info.setPlaylistEpgUrl(epgUrl);
        info.setExpiredTime(expiry);
        info.setPincode(pincode);
        info.setEpgOffset(epgOffset);
        info.setGroupChannelNumber(groupNumbering);
        return info;
    }

    static MolServerInfo dvb(MolServerInfo info, String url, String mode, String networkOption, String pincode,
                             String groupNumbering) {
        info.setType(MolServerInfo.TYPE_DVB_T2);
        info.setName("DVB-T2");
        info.setUrl(url);
        info.setUserId(mode);
        info.setPassword(networkOption);
        info.setPincode(pincode);
        info.setGroupChannelNumber(groupNumbering);
        return info;
    }

    static void reserve(MolServerInfo info, String r1, String r2, String r3, String r4, String r5) {
        info.setReserve1(r1);
        info.setReserve2(r2);
        info.setReserve3(r3);
        info.setReserve4(r4);
        info.setReserve5(r5);
    }

    private static MolServerInfo copyOf(MolServerInfo info) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            info.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return MolServerInfo.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
