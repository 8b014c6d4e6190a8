/*
 * Binds to an external tuner service over AIDL, keeps a single shared proxy to it in this
 * singleton, and passes the service's callbacks on to registered listeners. bind starts the
 * connection. The ServiceConnection then stores the proxy, registers the single callback stub and
 * notifies bind listeners. The callback sorts each service message into a lock-state event or an
 * attach event for the matching listener list. unbind repeats the disconnect teardown and then
 * releases the binding.
 */
package tv.solvinia.mytvonline.tuner

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import java.util.concurrent.CopyOnWriteArrayList
import tv.solvinia.mytvonline.common.constant.SolviniaConfig
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.tunerservice.ITunerService
import tv.solvinia.mytvonline.tunerservice.ITunerServiceCallback

object TunerServiceBinder {
    private const val TAG = "TunerServiceBinder"

    interface OnBindListener {
        @Throws(RemoteException::class)
        fun onServiceConnected(service: ITunerService)

        fun onServiceDisconnected()
    }

    interface OnTuneListener {
        fun onLockStateChanged(msg: Int, frequencyKhz: Int, bandwidthMHz: Int, frequency: Long,
                               bandwidth: Int)
    }

    interface OnTunerAttachedListener {
        fun onAttached(isAttached: Boolean, envState: Int)
    }

    /**
     * Set only while a connection is live, and cleared on disconnect or unbind; bind checks it to
     * skip a second request.
     */
    var tunerService: ITunerService? = null
    /**
     * Tracks a successful bindService separately from tunerService, because the connection can
     * still be pending or may have been lost; unbind relies on it so unbindService runs once per
     * bind.
     */
    private var bound = false
    /**
     * Copy-on-write lists let listeners register or unregister during a notification loop without
     * a concurrent-modification error.
     */
    private val bindListeners by lazy { CopyOnWriteArrayList<OnBindListener>() }
    internal val tuneListeners by lazy { CopyOnWriteArrayList<OnTuneListener>() }
    internal val attachedListeners by lazy { CopyOnWriteArrayList<OnTunerAttachedListener>() }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            Clog.r(TAG, "onServiceConnected")
            // The proxy is stored before listeners run, so they can also reach it through
            // tunerService.
            tunerService = ITunerService.Stub.asInterface(service)
            tunerService!!.registerCallback(tunerCallback)
            for (listener in bindListeners) {
                listener.onServiceConnected(tunerService!!)
            }
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            Clog.r(TAG, "onServiceDisconnected")
            // The remote side may already be gone, so a failed unregister is only logged and
            // listeners are still notified.
            try {
                tunerService?.unregisterCallback(tunerCallback)
            } catch (e: RemoteException) {
                Clog.d(TAG, "unregisterCallback failed: " + e)
            }
            for (listener in bindListeners) {
                listener.onServiceDisconnected()
            }
            // Cleared last, so listeners notified above can still read the old proxy.
            tunerService = null
        }
    }

    /**
     * One lazily created stub is reused, so the binder that was registered is the same one later
     * unregistered.
     */
    private val tunerCallback by lazy {
        object : ITunerServiceCallback.Stub() {
            override fun onMessageReceived(msg: Int, frequency: Long, bandwidth: Int) {
                Clog.r(TAG, "onMessageReceived - msg: " + DvbManager.stateToString(msg)
                        + ", frequency: " + frequency + ", bandwidth: " + bandwidth)
                when (msg) {
                    // lock state notifications
                    101, 102, 103, 104 -> {
                        // Example: frequency 474000000 and bandwidth 8000000 give frequencyKhz
                        // 4740 and bandwidthMHz 8. Integer division drops remainders, so the raw
                        // values are passed along too.
                        val frequencyKhz = (frequency / 100000).toInt()
                        val bandwidthMHz = bandwidth / 1000000
                        for (listener in tuneListeners) {
                            listener.onLockStateChanged(msg, frequencyKhz, bandwidthMHz, frequency,
                                    bandwidth)
                        }
                    }
                    // tuner attached (105) / detached (106) notifications
                    105, 106 -> {
                        for (listener in attachedListeners) {
                            // The attached flag is true only for 105; the second argument is 1
                            // when bandwidth equals 1 and 2 for any other value.
                            listener.onAttached(msg == 105,
                                    if (bandwidth == 1) 1 else 2)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true without a new request when a proxy already exists; otherwise it returns the
     * result of bindService.
     */
    internal fun bind(context: Context): Boolean {
        var isRequested = true
        if (tunerService == null) {
            val intent = Intent("tv.solvinia.mytvonline.tunerservice.TUNE")
            // The explicit package restricts the intent to the one service app chosen by
            // tunerServicePkg.
            intent.setPackage(tunerServicePkg)
            isRequested = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            if (isRequested) bound = true
        } else {
            Clog.d(TAG, "already bound")
        }
        return isRequested
    }

    internal fun unbind(context: Context) {
        // Repeats the onServiceDisconnected teardown here because unbindService does not trigger
        // that callback.
        if (tunerService != null) {
            try {
                tunerService!!.unregisterCallback(tunerCallback)
            } catch (e: RemoteException) {
                Clog.d(TAG, "unregisterCallback failed: " + e)
            }
            for (listener in bindListeners) {
                listener.onServiceDisconnected()
            }
            tunerService = null
        }
        // Unbound also while the connection is pending or the service has gone.
        if (bound) {
            bound = false
            context.unbindService(serviceConnection)
        }
    }

    /**
     * The package chosen depends on SolviniaConfig.isGtv().
     */
    internal val tunerServicePkg: String
        get() {
            return if (SolviniaConfig.isGtv()) "tv.solvinia.mytvonline.tunerservice"
            else "tv.solvinia.mytvonline.tunerservice.real"
        }

    fun registerBindListener(l: OnBindListener) {
        // Duplicates are ignored, so each listener is notified once per event.
        if (!bindListeners.contains(l)) bindListeners.add(l)
    }

    fun unregisterBindListener(l: OnBindListener) {
        bindListeners.remove(l)
    }

    fun registerTuneListener(l: OnTuneListener) {
        if (!tuneListeners.contains(l)) tuneListeners.add(l)
    }

    fun unregisterTuneListener(l: OnTuneListener) {
        tuneListeners.remove(l)
    }

    fun registerAttachedListener(l: OnTunerAttachedListener) {
        if (!attachedListeners.contains(l)) attachedListeners.add(l)
    }

    fun unregisterAttachedListener(l: OnTunerAttachedListener) {
        attachedListeners.remove(l)
    }
}
