/*
 * Stores which of three fixed user agent strings is chosen, in a text file whose directory depends
 * on the current connection's database id. Registered listeners are notified after a change. The
 * default agent is stored as the absence of that file. The two custom agents are written as their
 * full string and read back by case-insensitive comparison. Both setUserAgent and getUserAgent
 * rebuild the path from ConnectionsManager on each call, so a different database id reads and
 * writes its own choice.
 */
package tv.solvinia.mytvonline.exoplayer.policies.extension;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.function.Consumer;

import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.real.R;

public class UserAgentManager {
    public enum UserAgent {
        /**
         * Each constant pairs the exact string written to the file with a string resource for its
         * display name.
         */
        USER_AGENT_DEFAULT("Lavf/56.40.101", R.string.change_agent_default),
        USER_AGENT_CUSTOM_1("Mozilla/5.0 (Windows NT 10.0; Win64; x64)" +
                " AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.111" +
                " Safari/537.36", R.string.change_agent_custom_1),
        USER_AGENT_CUSTOM_2("VLC/3.0.0-git LibVLC/3.0.0-git",
                R.string.change_agent_custom_2);

        String agent;
        int displayNameResId;

        UserAgent(String agent, int displayNameResId) {
            this.agent = agent;
            this.displayNameResId = displayNameResId;
        }

        /**
         * Matching ignores case. Anything unmatched, including an empty or null string, falls back
         * to the default.
         */
        public static UserAgent parseAgentStringToUserAgent(String agent) {
            if (USER_AGENT_DEFAULT.agent.equalsIgnoreCase(agent)) {
                return USER_AGENT_DEFAULT;
            } else if (USER_AGENT_CUSTOM_1.agent.equalsIgnoreCase(agent)) {
                return USER_AGENT_CUSTOM_1;
            } else if (USER_AGENT_CUSTOM_2.agent.equalsIgnoreCase(agent)) {
                return USER_AGENT_CUSTOM_2;
            }

            return USER_AGENT_DEFAULT;
        }

        public int getDisplayNameResId() {
            return displayNameResId;
        }

        public String getAgent() {
            return agent;
        }
    }

    public interface Listener {
        void onUserAgentChanged(UserAgent userAgent);
    }

    private static UserAgentManager sInstance;
    /**
     * A set, so registering the same listener twice still gives one callback per change.
     */
    private final Set<Listener> listeners = new HashSet<>();

    private UserAgentManager() {
    }

    /**
     * Created on the first call; later calls return the same instance and its listeners.
     */
    public static UserAgentManager getInstance() {
        if (sInstance == null) {
            sInstance = new UserAgentManager();
        }
        return sInstance;
    }

    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(Consumer<Listener> action) {
        // Iterating over a copy lets a listener unregister itself, or register another, during its
        // callback without a ConcurrentModificationException.
        new LinkedList<>(listeners).forEach(action);
    }

    public void setUserAgent(UserAgent userAgent) {
        int dbId = ConnectionsManager.getInstance().getDbId();
        // The path depends on the current database id, e.g. id 3 puts the file under a directory
        // named 3.
        String filePath = "/data/vendor/db/" + dbId + "/useragent.txt";
        File file = new File(filePath);

        switch (userAgent) {
            case USER_AGENT_DEFAULT:
                // The default is stored as no file, so deleting it is enough for getUserAgent to
                // return the default.
                if (file.exists()) {
                    file.delete();
                }
                break;
            case USER_AGENT_CUSTOM_1:
            case USER_AGENT_CUSTOM_2:
                BufferedWriter writer = null;
                try {
                    // An existing file is reused, and FileWriter truncates it so the new agent
                    // replaces the old one.
                    if (!file.exists() ? file.createNewFile() : true) {
                        writer = new BufferedWriter(new FileWriter(file));
                        writer.write(userAgent.getAgent());
                        writer.close();
                    }
                } catch (IOException e) {
                    // A write failure is logged, and listeners are not notified because nothing
                    // was stored.
                    e.printStackTrace();
                    return;
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }

        // Listeners run on the calling thread after the file has changed, including when the
        // default is chosen.
        notifyListeners((l) -> l.onUserAgentChanged(userAgent));
    }

    public UserAgent getUserAgent() {
        int dbId = ConnectionsManager.getInstance().getDbId();
        String filePath = "/data/vendor/db/" + dbId + "/useragent.txt";
        File file = new File(filePath);
        if (!file.exists()) {
            return UserAgent.USER_AGENT_DEFAULT;
        }

        BufferedReader reader = null;
        try {
            StringBuilder sb = new StringBuilder();
            reader = new BufferedReader(new FileReader(file));
            String line;
            // Lines are concatenated without separators, so a single-line agent string reads back
            // unchanged.
            while((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            // Unrecognized content maps to the default through parseAgentStringToUserAgent.
            return UserAgent.parseAgentStringToUserAgent(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when reading the file throws an IOException.
        return UserAgent.USER_AGENT_DEFAULT;
    }
}
