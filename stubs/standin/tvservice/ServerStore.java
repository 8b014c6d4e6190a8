// Part of the TV service stand-in: the box's table of registered servers (portals, playlists, DVB-T2).
package standin.tvservice;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import tv.solvinia.formulerlib.model.MolServerInfo;

/**
 * Ids count up from 1 and are not reused. The arguments mean what the app's callers pass, in their
 * order (see MOLTvManager's callers): a portal is (nick, url, user, password, expiry, pincode, epg mode,
 * epg offset, group numbering), a playlist (nick, url, vod url, epg url, expiry, pincode, epg offset,
 * group numbering), a DVB-T2 scan (mode, network option, pincode, group numbering), a DVB-T2 import
 * (url, pincode, group numbering). The table, the next id and the persist.* properties set through the
 * service (persist.aloys.last_server_dbid and _type name the last connected server) are kept in a file,
 * as the box keeps them across starts.
 */
class ServerStore {
    /** A DVB-T2 server's EPG offset: the index of no offset in the app's list of offsets (SettingConstants). */
    private static final int NO_EPG_OFFSET = 12;

    private final transient File mFile;
    private List<MolServerInfo> mServers = new ArrayList<>();
    private int mNextId = 1;
    private Map<String, String> mProperties = new TreeMap<>();

    /** The table kept in file, or an empty one when there is none. */
    ServerStore(File file) {
        mFile = file;
        try {
            ServerStore kept = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                    ServerStore.class);
            mServers = kept.mServers;
            mNextId = kept.mNextId;
            mProperties = kept.mProperties;
        } catch (IOException | RuntimeException e) {
            // nothing kept yet
        }
    }

    private void save() {
        try {
            mFile.getParentFile().mkdirs();
            Files.write(mFile.toPath(), new Gson().toJson(this).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized int add(MolServerInfo info) {
        info.setId(mNextId++);
        info.setPortalIndex(info.getId());
        mServers.add(info);
        save();
        return info.getId();
    }

    /** Changes the server of that id and keeps the table when the change says it succeeded. */
    synchronized boolean update(int id, Predicate<MolServerInfo> change) {
        MolServerInfo info = get(id);
        if (info == null || !change.test(info)) {
            return false;
        }
        save();
        return true;
    }

    synchronized void keepProperty(String key, String value) {
        mProperties.put(key, value);
        save();
    }

    synchronized Map<String, String> properties() {
        return new TreeMap<>(mProperties);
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
        boolean removed = mServers.remove(get(id));
        save();
        return removed;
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
        info.setEpgOffset(NO_EPG_OFFSET);
        info.setGroupChannelNumber(groupNumbering);
        return info;
    }

    static MolServerInfo reserve(MolServerInfo info, String r1, String r2, String r3, String r4, String r5) {
        info.setReserve1(r1);
        info.setReserve2(r2);
        info.setReserve3(r3);
        info.setReserve4(r4);
        info.setReserve5(r5);
        return info;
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
