// Part of the TV service stand-in: the live groups and channels of a connected server, as the app reads them.
package standin.tvservice;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.ServiceInfo;

/**
 * Group ids carry the server kind in the high bits (0x10000000 portal, 0x20000000 playlist) and a
 * running number in the low 16 bits; the all group is the bare base. Channel indexes are positions in
 * the TV or radio list; svcId is the portal's stream id, or for a playlist a number from the url.
 */
class LiveList {
    static final int FLAG_LOCK = 0x8;
    static final int FLAG_FAV = 0x10;
    static final int FLAG_EPG = 0x20;
    static final int FLAG_CATCHUP = 0x40;
    static final int FLAG_OTT = 0x100;
    private static final int PAGE = 50;

    static class Group {
        final int id;
        final String name;
        boolean lock;
        boolean hidden;

        Group(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static class Channel {
        int index;
        long svcId;
        String name;
        String epgId;
        int groupId;
        int flags = FLAG_OTT;
        boolean radio;
        /** The stream url, or for a Stalker portal the cmd that create_link turns into one. */
        String url;
        int archiveDays;
    }

    final int dbId;
    final int base;
    final List<Group> groups = new ArrayList<>();
    final List<Channel> tv = new ArrayList<>();
    final List<Channel> radio = new ArrayList<>();

    LiveList(int dbId, int dbType) {
        this.dbId = dbId;
        this.base = dbType == 0 ? 0x10000000 : 0x20000000;
        groups.add(new Group(base, "All"));
    }

    /** The group of that name, made on first use. */
    Group group(String name) {
        for (Group g : groups) {
            if (g.name.equals(name) && g.id != base) {
                return g;
            }
        }
        Group g = new Group(base | groups.size(), name);
        groups.add(g);
        return g;
    }

    void add(Channel ch) {
        List<Channel> list = ch.radio ? radio : tv;
        ch.index = list.size();
        if (ch.epgId != null && !ch.epgId.isEmpty()) {
            ch.flags |= FLAG_EPG;
        }
        if (ch.archiveDays > 0) {
            ch.flags |= FLAG_CATCHUP;
        }
        list.add(ch);
    }

    /** Keeps the locks, favourites and group attributes of an earlier list of the same server. */
    void keepMarks(LiveList old) {
        if (old == null) {
            return;
        }
        for (Group g : groups) {
            for (Group o : old.groups) {
                if (o.name.equals(g.name)) {
                    g.lock = o.lock;
                    g.hidden = o.hidden;
                }
            }
        }
        for (int type = 0; type < 2; type++) {
            for (Channel ch : list(type)) {
                for (Channel o : old.list(type)) {
                    if (o.svcId == ch.svcId) {
                        ch.flags |= o.flags & (FLAG_LOCK | FLAG_FAV);
                    }
                }
            }
        }
    }

    List<Channel> list(int svcType) {
        return svcType == 1 ? radio : tv;
    }

    Channel channel(int svcType, int index) {
        List<Channel> list = list(svcType);
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    Group groupById(int id) {
        for (Group g : groups) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    /** The groups that hold channels of svcType, the all group first. */
    Bundle groupBundle(int svcType) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups) {
            boolean used = g.id == base;
            for (Channel ch : list(svcType)) {
                used |= ch.groupId == g.id;
            }
            if (used) {
                list.add(g);
            }
        }
        int[] idx = new int[list.size()];
        int[] lock = new int[list.size()];
        int[] hidden = new int[list.size()];
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            idx[i] = list.get(i).id;
            lock[i] = list.get(i).lock ? 1 : 0;
            hidden[i] = list.get(i).hidden ? 1 : 0;
            names[i] = list.get(i).name;
        }
        Bundle b = new Bundle();
        b.putInt("result", 0);
        b.putInt("adult_id", -1);
        b.putIntArray("idx_list", idx);
        b.putIntArray("lock_list", lock);
        b.putIntArray("hidden_list", hidden);
        b.putStringArray("str_list", names);
        return b;
    }

    /** One page of up to 50 channels of a group (the all group: every channel) from startIndex on. */
    Bundle page(int svcType, int startIndex, int groupId) {
        List<Channel> all = new ArrayList<>();
        for (Channel ch : list(svcType)) {
            if ((groupId & 0xFFFF) == 0 || ch.groupId == groupId) {
                all.add(ch);
            }
        }
        int from = Math.max(0, Math.min(startIndex, all.size()));
        int count = Math.min(PAGE, all.size() - from);
        int[] idx = new int[count];
        int[] number = new int[count];
        String[] names = new String[count];
        String[] shortNames = new String[count];
        long[] ids = new long[count];
        int[] ts = new int[count];
        int[] net = new int[count];
        int[] flags = new int[count];
        int[] group = new int[count];
        int[] tp = new int[count];
        for (int i = 0; i < count; i++) {
            Channel ch = all.get(from + i);
            idx[i] = ch.index;
            number[i] = ch.index + 1;
            names[i] = ch.name;
            shortNames[i] = ch.epgId == null ? "" : ch.epgId;
            ids[i] = ch.svcId;
            ts[i] = dbId;
            net[i] = base == 0x10000000 ? ServiceInfo.OTT_ORGNET_ID : ServiceInfo.M3U_ORGNET_ID;
            flags[i] = ch.flags;
            group[i] = ch.groupId;
            tp[i] = svcType;
        }
        Bundle b = new Bundle();
        b.putInt("first_index", from);
        b.putInt("total_count", all.size());
        b.putInt("response_count", count);
        b.putIntArray("item_idx_arr", idx);
        b.putIntArray("logical_num_arr", number);
        b.putStringArray("svc_name_arr", names);
        b.putStringArray("short_name_arr", shortNames);
        b.putLongArray("svc_id_arr", ids);
        b.putIntArray("ts_id_arr", ts);
        b.putIntArray("net_id_arr", net);
        b.putIntArray("flag_arr", flags);
        b.putIntArray("group_id_arr", group);
        b.putIntArray("tp_id_arr", tp);
        return b;
    }

    ServiceInfo serviceInfo(Channel ch) {
        int net = base == 0x10000000 ? ServiceInfo.OTT_ORGNET_ID : ServiceInfo.M3U_ORGNET_ID;
        return new ServiceInfo(ch.svcId, ch.radio ? 1 : 0, dbId, net, ch.name, ch.epgId, ch.index + 1,
                ch.radio ? 1 : 0, ch.index, ch.groupId, ch.flags);
    }
}
