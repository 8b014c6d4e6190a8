/*
 * Tracks network connectivity for the app and offers static helpers that query the active
 * connection and local IP addresses. An instance wraps a NetworkManager created in initialize on
 * the main looper. Its callbacks go to an internal listener that caches the latest network state,
 * internet state and Wi-Fi strength, then forwards each event to an optional caller-supplied
 * listener. clear undoes initialize and resets the cached values, so initialize must run again
 * before events arrive. The static methods do not use that state; they read the platform
 * connectivity and Wi-Fi services and the list of network interfaces on each call.
 */
package tv.solvinia.mytvonline.common.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import tv.solvinia.mytvonline.common.network.InternetState;
import tv.solvinia.mytvonline.common.network.NetworkState;
import tv.solvinia.mytvonline.common.network.OnNetworkListener;
import tv.solvinia.mytvonline.common.util.Clog;

public class NetworkStatusManager {
    private Context mContext;

    private NetworkManager     mNetworkManager;
    private OnNetworkListener  mCustomNetworkListener;

    private NetworkState       mNetworkState;
    private InternetState      mInternetState;

    /**
     * Last reported signal strength. onResponseNetworkState and onRssiChanged set it, and clear
     * resets it to -1.
     */
    private int mWifiStrength;

    public void initialize(Context context) {
        mContext = context;

        mNetworkManager = new NetworkManager(context, context.getMainLooper());
        // The listener is attached before requestNetworkState so that any reply to that request
        // can reach mNetworkListener.
        mNetworkManager.setOnNetworkListener(mNetworkListener);
        mNetworkManager.requestNetworkState();
    }

    public void clear() {
        // The null check lets clear run before initialize, or a second time, without touching a
        // manager that no longer exists.
        if (mNetworkManager != null) {
            mNetworkManager.setOnNetworkListener(null);
            mNetworkManager.release(mContext);
            mNetworkManager = null;
        }

        mWifiStrength = -1;
        mCustomNetworkListener = null;
        mNetworkState = NetworkState.NO_CONNECTION;
        mInternetState = InternetState.NOT_CHECKED;
    }

    /**
     * When a listener is attached to a live manager, the state is requested again so the new
     * listener gets a fresh reply rather than waiting for the next change. With no manager (before
     * initialize or after clear) the listener is only stored.
     */
    public void setOnNetworkListener(OnNetworkListener listener) {
        mCustomNetworkListener = listener;
        if (listener != null && mNetworkManager != null) {
            mNetworkManager.requestNetworkState();
        }
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Returns true only when an active network exists and reports itself connected. When there is
     * no active network, the result is false.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        Clog.r("NetworkStatusManager", "isNetworkAvailable networkInfo = " + info);
        if (info != null) {
            Clog.r("NetworkStatusManager", "isNetworkAvailable networkInfo type = " + info.getType());
            Clog.r("NetworkStatusManager", "isNetworkAvailable networkInfo connected = " + info.isConnected());
            if (info.isConnected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares the given address with the Wi-Fi address in both byte orders, so the match holds
     * whichever order the Wi-Fi int uses. Only the first four bytes are read, so for a 16-byte
     * IPv6 address only its leading bytes are compared. Any exception, such as a missing Wi-Fi
     * service, is logged and gives false.
     */
    public static boolean isWifiIp(Context context, byte[] ip) {
        try {
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

            int wifiip = wm.getConnectionInfo().getIpAddress();

            int wifiip_reverse = Integer.reverseBytes(wifiip);

            int ipcompare = byteArrayToInt(ip, 0);

            if ((ipcompare == wifiip) || (ipcompare == wifiip_reverse)){
                return true;
            }
        } catch (Exception except) {
            Log.d("NetworkStatusManager", except.getMessage());
        }

        return false;
    }

    /**
     * Packs four bytes starting at offset into an int, most significant first; for example {192,
     * 168, 1, 10} gives 0xC0A8010A. A null array, or fewer than four bytes after offset, returns
     * -1.
     */
    public static final int byteArrayToInt(byte[] b, int offset) {
        if (b == null || (b.length - offset) < 4)
            return -1;

        // Masking with 0xff turns Java's signed bytes into 0..255, so a byte such as (byte) 200
        // does not add a negative value.
        int b3 = b[offset] & 0xff;
        int b2 = b[offset + 1] & 0xff;
        int b1 = b[offset + 2] & 0xff;
        int b0 = b[offset + 3] & 0xff;

        return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
    }

    /**
     * Walks every interface and address in enumeration order and returns the text form of the
     * first address that is neither the Wi-Fi address nor loopback, whether IPv4 or IPv6. Returns
     * null when no such address exists or the interfaces cannot be listed.
     */
    public static String getLocalIpAddress(Context context) {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {

                    InetAddress inetAddress = enumIpAddr.nextElement();
                    Clog.r("NetworkStatusManager", "getLocalIpAddress InetAddress =  " + InetAddress.class.getName());

                    // addresses owned by the Wi-Fi connection are skipped
                    if (isWifiIp(context, inetAddress.getAddress())) {
                        Clog.r("NetworkStatusManager", "getLocalIpAddress Local IP Address; Not Valid: " + inetAddress.getHostAddress());
                        continue;
                    }

                    if (!inetAddress.isLoopbackAddress()) {
                        String sAddr = null;

                        try {
                            if (inetAddress instanceof Inet6Address) {
                                Inet6Address inet6Address = (Inet6Address)inetAddress;
                                sAddr = inet6Address.getHostAddress();
                                Clog.r("NetworkStatusManager", "getLocalIpAddress ipAddress = " + sAddr);
                            } else {
                                sAddr = inetAddress.getHostAddress();
                            }

                        } catch (Exception e) {
                            Clog.e("NetworkStatusManager", "get ipaddress error = " + e.getMessage());
                            // An address whose text form fails is skipped, and the search goes on
                            // with the next address.
                            continue;
                        }
                        return sAddr;
                    }
                }
            }

        } catch (SocketException ex) {
            Log.e("NetworkStatusManager", ex.toString());
        }
        return null;
    }

    /**
     * Gives null when there is no active network. On Wi-Fi the address comes from the Wi-Fi
     * service. For any other network type it is the first non-Wi-Fi, non-loopback interface
     * address found by getLocalIpAddress.
     */
    public static final String getConnectedIpAddr(Context context) {
        NetworkInfo networkInfo = NetworkStatusManager.getActiveNetworkInfo(context);
        if (networkInfo == null)
            return null;

        String ipAddr = null;
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            try {
                WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                int ipAsInt = wm.getConnectionInfo().getIpAddress();

                // The int is read lowest byte first, so 0x0A01A8C0 prints as 192.168.1.10. If the
                // Wi-Fi service throws, ipAddr stays null.
                ipAddr = String.format("%d.%d.%d.%d", (ipAsInt & 0xff), (ipAsInt >> 8 & 0xff), (ipAsInt >> 16 & 0xff), (ipAsInt >> 24 & 0xff));
            } catch (Exception e) {
                Clog.e("getConnectedIpAddr", "error = " + e.getMessage());
            }
        } else {
            ipAddr = NetworkStatusManager.getLocalIpAddress(context);
        }

        return ipAddr;
    }

    /**
     * Caches each event's values before forwarding them, so the fields hold the latest state even
     * when no custom listener is set.
     */
    private final OnNetworkListener mNetworkListener = new OnNetworkListener() {
        @Override
        public void onNetworkChanged(NetworkState networkState, InternetState is, int strength) {
            // A change event updates the two states but leaves mWifiStrength as it was; its
            // strength argument is only forwarded.
            mNetworkState = networkState;
            mInternetState = is;

            if (mCustomNetworkListener != null) {
                mCustomNetworkListener.onNetworkChanged(networkState, is, strength);
            }
        }

        @Override
        public void onResponseNetworkState(NetworkState networkState, InternetState is, int strength) {
            mNetworkState = networkState;
            mInternetState = is;
            mWifiStrength = strength;

            if (mCustomNetworkListener != null) {
                mCustomNetworkListener.onResponseNetworkState(networkState, is, strength);
            }
        }

        @Override
        public void onRssiChanged(int strength) {
            mWifiStrength = strength;

            if (mCustomNetworkListener != null) {
                mCustomNetworkListener.onRssiChanged(strength);
            }
        }
    };
}
