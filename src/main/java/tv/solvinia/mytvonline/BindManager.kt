/*
 * Coordinates binding of a system TV service and two further services, DVB and AFR, and tells
 * registered listeners when they are ready. bind() starts with the system service; once it is
 * connected, bindMinorServices starts whichever of DVB and AFR is not yet bound. Readiness comes
 * from whichever callback arrives last: each minor-service listener fires onBound only if the
 * other side is already available. isDvbBindFailed is the shared state that keeps a failed DVB
 * bind from blocking readiness.
 */
package tv.solvinia.mytvonline

import android.content.Context
import android.os.IInterface
import java.util.concurrent.CopyOnWriteArrayList
import tv.solvinia.mytvonline.afr.AfrBinder
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.tuner.DvbManager

class BindManager(context: Context) {
    companion object {
        private const val TAG = "BindManager"
    }

    /**
     * onSystemServiceConnected has an empty default, so implementers need only override onBound.
     */
    interface OnBindListener {
        fun onBound(): Unit
        fun onSystemServiceConnected() {}
    }

    /**
     * Created on first access; its connection callback first relays onSystemServiceConnected, then
     * either binds the minor services or reports readiness at once when nothing is left to bind.
     */
    private val systemServiceBinder: SystemServiceBindManager by lazy {
        SystemServiceBindManager(context).apply {
            setOnSystemConnectionListener(object : SystemServiceBindManager.OnSystemConnectionListener {
                override fun onSystemServiceConnected() {
                    Clog.r(TAG, "onSystemServiceConnected")

                    bindListeners.forEach {
                        it.onSystemServiceConnected()
                    }

                    // Takes the binding path when AFR is unbound, or DVB is unbound with no
                    // recorded failure; e.g. DVB bound but AFR not: bindMinorServices starts AFR
                    // and returns false, leaving onBound to afrBindListener.
                    if ((!DvbManager.isBound() && !isDvbBindFailed) || !AfrBinder.isBound()) {
                        if (bindMinorServices(context)) {
                            Clog.r(TAG, "onSystemServiceConnected - all services bound")
                            bindListeners.forEach {
                                it.onBound()
                            }
                        } else {
                            Clog.r(TAG, "onSystemServiceConnected - wait for bound minor services")
                        }

                    } else {
                        bindListeners.forEach {
                            it.onBound()
                        }
                    }
                }
            })
        }
    }

    /**
     * Set when DvbManager cannot start a bind, so readiness can be reported with AFR alone;
     * cleared at the start of each bind attempt.
     */
    private var isDvbBindFailed   = false

    /**
     * CopyOnWriteArrayList lets listeners be added or removed while a notification loop iterates,
     * without ConcurrentModificationException.
     */
    private val bindListeners: CopyOnWriteArrayList<OnBindListener> = CopyOnWriteArrayList()

    /**
     * Reports readiness on DVB connection only if AFR is already bound; otherwise afrBindListener
     * does it when AFR connects.
     */
    private val dvbBindListener : tv.solvinia.mytvonline.OnBindListener = object : tv.solvinia.mytvonline.OnBindListener {
        override fun onServiceConnected(service: IInterface) {
            Clog.r(TAG, "dvb onServiceConnected")

            if (AfrBinder.isBound()) {
                bindListeners.forEach {
                    it.onBound()
                }
            } else {
                Clog.r(TAG, "dvb onServiceConnected - wait for afr service bound")
            }
        }

        override fun onServiceDisconnected() {
            Clog.r(TAG, "dvb onServiceDisconnected")
        }
    }

    /**
     * Counterpart of the DVB listener: AFR connection completes readiness if DVB is bound or its
     * bind failed.
     */
    private val afrBindListener : tv.solvinia.mytvonline.OnBindListener = object : tv.solvinia.mytvonline.OnBindListener {
        override fun onServiceConnected(service: IInterface) {
            Clog.r(TAG, "afr onServiceConnected")

            if (DvbManager.isBound() || isDvbBindFailed) {
                bindListeners.forEach {
                    it.onBound()
                }
            } else {
                Clog.r(TAG, "afr onServiceConnected - wait for dvb service bound")
            }
        }

        override fun onServiceDisconnected() {
            Clog.r(TAG, "afr onServiceDisconnected")
        }
    }

    /**
     * Both listeners are registered at construction, before bind() can start any connection;
     * DvbManager is initialised before its listener is added.
     */
    init {
        AfrBinder.registerOnBindListener(afrBindListener)

        DvbManager.get().init()
        DvbManager.get().registerOnBindListener(dvbBindListener)
    }

    fun bind(context: Context) {
        isDvbBindFailed = false

        if (systemServiceBinder.isTvServiceBound()) {
            Clog.r(TAG, "bind - already bound system service")
            // When this returns true, no service callback is pending, so listeners are told here.
            if (bindMinorServices(context)) {
                Clog.r(TAG, "bind - already all services bound")
                bindListeners.forEach {
                    it.onBound()
                }
            }
        } else {
            systemServiceBinder.bindTVService()
        }
    }

    // Returns true only when no minor service connection callback is still pending.
    private fun bindMinorServices(context: Context): Boolean {
        var allBound = true

        isDvbBindFailed = false
        if (DvbManager.isBound()) {
            Clog.r(TAG, "bindMinorServices - already bound dvb service")
        } else if (DvbManager.get().bind(context)) {
            allBound = false
        } else {
            // A DVB bind that cannot be started is tolerated and recorded, whereas an AFR failure
            // throws below.
            isDvbBindFailed = true
            Clog.r(TAG, "bindMinorServices - failed to bind dvb service")
        }

        if (AfrBinder.isBound()) {
            Clog.r(TAG, "bindMinorServices - already bound afr service")
        } else {
            if (!AfrBinder.bind(context)) {
                throw IllegalStateException("failed to bind afr service")
            }
            allBound = false
        }

        return allBound
    }

    /**
     * Unregisters the DVB and AFR listeners and unbinds the system service; bindListeners keeps
     * its entries.
     */
    fun release(context: Context) {
        DvbManager.get().unregisterOnBindListener(dvbBindListener)
        DvbManager.get().release(context)

        AfrBinder.unregisterOnBindListener(afrBindListener)

        systemServiceBinder.unbindTVService()
    }

    /**
     * Checks only the system service and DVB; AFR state is not considered.
     */
    fun isBound(): Boolean {
        return systemServiceBinder.isTvServiceBound() && DvbManager.isBound()
    }

    /**
     * Duplicate registrations are ignored, so a listener is not called twice per notification.
     */
    fun registerOnBindListener(l: OnBindListener) {
        if (!bindListeners.contains(l)) {
            bindListeners.add(l)
        }
    }

    fun unregisterOnBindListener(l: OnBindListener) {
        bindListeners.remove(l)
    }
}
