package tv.solvinia.mytvonline.live.player

import android.os.Bundle
import tv.solvinia.formulerlib.config.TTVNotifyMessage
import tv.solvinia.formulerlib.model.ServiceInfo
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.tvservice.MOLTvManager
import tv.solvinia.mytvonline.tvservice.OnNotifyListener

class TsFilter {

    /**
     * Holds one Slot for each of MAIN, PIP and RECORD, added in init; getSlot searches it by each
     * slot's current type, which swapPip can change.
     */
    private val slots: List<Slot> = ArrayList()

    private val notifyListener: OnNotifyListener = object : OnNotifyListener {
        override fun onNotifyMessageReceived(msg: Int, bundle: Bundle) {
            if (msg == TTVNotifyMessage.NOTIFYMSG_SI_CUR_PMT) {
                // The handle is read as a SlotType value (0, 1 or 2); -1 means the bundle had none
                // and is ignored, while any other value makes SlotType.getSlot throw.
                val handle = bundle.getInt("handle", -1)
                Clog.d(TAG, "NOTIFYMSG_SI_CUR_PMT - handle: $handle")
                if (handle >= 0) {
                    val slot = getSlot(SlotType.getSlot(handle))
                    // Only a slot that holds a service is updated; the stored service fields are
                    // sent together with that slot's manager id.
                    if (slot.serviceInfo != null) {
                        MOLTvManager.getInstance().appUpdateUdpTs(slot.slotId,
                            slot.serviceInfo!!.serviceType,
                            slot.serviceInfo!!.svcId.toInt(),
                            slot.serviceInfo!!.tsId,
                            slot.serviceInfo!!.orgNetId,
                            slot.serviceInfo!!.tpId)
                    }
                }
            }
        }
    }

    /**
     * Last local UDP port handed out; startFiltrateTs advances it before each start.
     */
    private var port: Int

    init {
        Clog.r(TAG, "init")
        (slots as ArrayList<Slot>).add(Slot(SlotType.MAIN))
        slots.add(Slot(SlotType.PIP))
        slots.add(Slot(SlotType.RECORD))

        MOLTvManager.getInstance().addNotifyListener(notifyListener)

        port = 62000
    }

    fun startFiltrateTs(type: SlotType, serviceInfo: ServiceInfo): String? {
        var url: String?
        val slot = getSlot(type)
        val recordSlot = getSlot(SlotType.RECORD)

        // Tuning MAIN to the service that RECORD already filters reuses the recording stream's url
        // instead of starting a second filter for the same service.
        if (type == SlotType.MAIN && !slot.isRunning &&
            recordSlot.isRunning && serviceInfo == recordSlot.serviceInfo) {
            Clog.r(TAG, "startFiltrateTs - record slot running")
            url = recordSlot.url
        } else {
            // Ports cycle through 62001..62100 and then 62000: from 62100 the increment gives
            // 62101, which wraps to 62000, and the next call uses 62001.
            port++
            if (port > 62100) {
                port = 62000
            }

            Clog.r(
                TAG, "startFiltrateTs - type: $type, serviceInfo: ${serviceInfo.uniqueId}/${serviceInfo.name}, port: $port")
            slot.start(serviceInfo, port)
            url = slot.url
        }

        Clog.r(TAG, "startFiltrateTs ended - $slots")
        // Null when the slot failed to start, since url is only built for a running slot.
        return url
    }

    fun isFiltered(serviceInfo: ServiceInfo): SlotType {
        // Compares by equality in the order MAIN, PIP, RECORD, so a service held in several slots
        // reports the first one; an empty slot never matches because serviceInfo here is not null.
        return when (serviceInfo) {
            getSlot(SlotType.MAIN).serviceInfo -> SlotType.MAIN
            getSlot(SlotType.PIP).serviceInfo -> SlotType.PIP
            getSlot(SlotType.RECORD).serviceInfo -> SlotType.RECORD
            else -> SlotType.UNKNOWN
        }
    }

    fun stopFiltrate(type: SlotType) {
        val slot = getSlot(type)
        Clog.r(TAG, "stopFiltrate - $slot")
        slot.stop()
        Clog.r(TAG, "stopFiltrate ended - $slots")
    }

    fun stopFiltrateAll() {
        // -1 asks the manager to stop every filter. Every slot is then cleared, so none reports
        // running and none keeps a url.
        MOLTvManager.getInstance().appStopUdpTs(-1)
        slots.forEach { it.clear() }
        Clog.r(TAG, "stopFiltrstopFiltrateAllended - $slots")
    }

    fun moveMainToRecord(recordingChannel: ServiceInfo) {
        Clog.r(TAG, "moveMainToRecord")

        val recordSlot = getSlot(SlotType.RECORD)

        if (recordSlot.isRunning) {
            // The channel that is already recording is accepted, and MAIN is just cleared below.
            if (recordSlot.serviceInfo != recordingChannel) {
                throw IllegalStateException("record slot already running - $recordSlot, requested channel: $recordingChannel")
            }
        } else {
            val mainSlot = getSlot(SlotType.MAIN)
            // Copies MAIN's id, service and port, so the running filter continues as the record
            // stream without a new manager call.
            recordSlot.set(mainSlot)
        }

        getSlot(SlotType.MAIN).clear()
    }

    fun stopFiltrateRecord(liveChannel: ServiceInfo) {
        Clog.r(TAG, "stopFiltrateRecord")

        // Nothing to stop when RECORD is not running, e.g. after stopFiltrateAll cleared it.
        if (!getSlot(SlotType.RECORD).isRunning) {
            Clog.e(TAG, "record slot does not running - ${getSlot(SlotType.RECORD)}")
            return
        }

        // stop the record slot unless the main slot is free and the live channel is the recorded one.
        if (getSlot(SlotType.MAIN).isRunning ||
            liveChannel != getSlot(SlotType.RECORD).serviceInfo) {
            stopFiltrate(SlotType.RECORD)
        } else {
            Clog.r(TAG, "stopFiltrateRecord - move record slot to main slot")
            // Hands the running record filter to MAIN unchanged, so the viewer keeps the same url.
            getSlot(SlotType.MAIN).set(getSlot(SlotType.RECORD))
            getSlot(SlotType.RECORD).clear()
        }
    }

    fun getRecordingSlotServiceInfo(): ServiceInfo? {
        return getSlot(SlotType.RECORD).serviceInfo
    }

    fun swapPip() {
        Clog.r(TAG, "swapPip start - ${getSlot(SlotType.MAIN)}, ${getSlot(SlotType.PIP)}")
        val pipSlot = getSlot(SlotType.PIP)
        // Only the labels swap; slot ids, services and ports stay, so getSlot(MAIN) now returns
        // the former PIP filter.
        getSlot(SlotType.MAIN).type = SlotType.PIP
        pipSlot.type = SlotType.MAIN
        Clog.r(TAG, "swapPip end - ${getSlot(SlotType.MAIN)}, ${getSlot(SlotType.PIP)}")
    }

    private fun getSlot(type: SlotType): Slot {
        for (slot in slots) {
            if (slot.type == type) {
                return slot
            }
        }

        // UNKNOWN has no slot, so asking for it ends here.
        throw IllegalArgumentException("getSlot - invalid type: $type")
    }

    enum class SlotType(val value: Int) {

        UNKNOWN(-1), // this don't use slot
        MAIN(0),
        PIP(1),
        RECORD(2);

        companion object {
            /**
             * Maps a manager handle back to a type; -1 or any value outside 0..2 throws, so
             * callers must screen those out.
             */
            fun getSlot(slotValue: Int): SlotType {
                return when (slotValue) {
                    MAIN.value -> MAIN
                    PIP.value -> PIP
                    RECORD.value -> RECORD
                    else -> throw IllegalArgumentException()
                }
            }
        }
    }

    private class Slot(var type: SlotType) {

        /**
         * Id from appStartUdpTs; -1 marks an idle slot, and isRunning tests it.
         */
        var slotId: Int
            private set
        var serviceInfo: ServiceInfo? = null
            private set
        private var port: Int

        init {
            slotId = -1
            port = 0
        }

        fun start(serviceInfo: ServiceInfo, port: Int) {
            var result = ""

            // A repeat request for the same service on the same port is skipped only while
            // running. Otherwise the service and port are stored first, so after a failed start
            // the slot keeps them but stays not running.
            if (this.serviceInfo != null && this.serviceInfo == serviceInfo && this.port == port) {
                if (isRunning) {
                    result = "already filtered"
                }
            }

            if (result.isEmpty()) {
                val requestedServiceInfo = serviceInfo
                this.serviceInfo = requestedServiceInfo
                this.port = port

                slotId = MOLTvManager.getInstance().appStartUdpTs(requestedServiceInfo.serviceType,
                    requestedServiceInfo.svcId.toInt(),
                    requestedServiceInfo.tsId,
                    requestedServiceInfo.orgNetId,
                    requestedServiceInfo.tpId,
                    "127.0.0.1", port.toString())

                result = if (slotId >= 0) "filtered" else "filtrate failed"
            }

            Clog.r(TAG_SLOT, "start - $result - $this, requested serviceInfo: ${serviceInfo.uniqueId}/${serviceInfo.name}")
        }

        fun stop() {
            if (isRunning) {
                val ret = MOLTvManager.getInstance().appStopUdpTs(slotId)
                Clog.r(TAG_SLOT, "stop - $this, ret: $ret")
                // The slot is reset only when the manager confirms the stop; on failure it still
                // reports running with its old url.
                if (ret) {
                    slotId = -1
                    serviceInfo = null
                    port = 0
                } else {
                    Clog.e(TAG_SLOT, "stop - failed to stop filtrate")
                }
            } else {
                Clog.r(TAG_SLOT, "stop - ${type} already stopped")
            }
        }

        /**
         * Resets local state without calling the manager, for filters already stopped by
         * stopFiltrateAll or handed to another slot.
         */
        fun clear() {
            Clog.r(TAG_SLOT, "clear - $this")
            slotId = -1
            serviceInfo = null
            port = 0
        }

        /**
         * Copies state but not type, so the target keeps its own role.
         */
        fun set(slot: Slot) {
            this.slotId = slot.slotId
            this.serviceInfo = slot.serviceInfo
            this.port = slot.port
        }

        override fun toString(): String {
            return "Slot{".plus(this.type)
                .plus(", slotId: ").plus(this.slotId)
                .plus(", port: ").plus(this.port)
                .plus(", ").plus("url: ").plus(this.url)
                .plus(", ").plus("serviceInfo: ").plus(this.serviceInfo?.uniqueId)
                .plus('/').plus(this.serviceInfo?.name)
                .plus('}')
        }

        val isRunning: Boolean
            get() = slotId > -1

        val url: String?
            get() = if (isRunning) "udp://127.0.0.1:$port" else null
    }

    companion object {
        const val TAG = "TsFilter"
        const val TAG_SLOT = "TsFilter_Slot"
    }
}
