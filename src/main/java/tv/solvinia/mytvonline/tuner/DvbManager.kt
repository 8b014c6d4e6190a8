/*
 * Wraps the bound tuner service as a singleton that records the attached tuner type, tunes
 * frequencies for the main, PIP and record slots, and runs a frequency-by-frequency auto scan.
 * init registers the lazy bind, tune and attach callbacks with TunerServiceBinder, and these relay
 * events to the app's own listener lists. tuneForPlay and tuneForBackgroundRecord go through
 * tuneWithFiltrate, which starts a TS filter at once when the tuner is already locked, or tunes
 * and leaves the url for the lock callback to fill in. Each slot keeps its service, frequency
 * channel and url in a DvbChannelData. AutoScanner tunes each list entry in turn and starts a
 * service scan on each lock.
 */
package tv.solvinia.mytvonline.tuner

import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList
import tv.solvinia.formulerlib.config.TAppState
import tv.solvinia.formulerlib.config.TConfig
import tv.solvinia.formulerlib.config.TTVNotifyMessage
import tv.solvinia.formulerlib.model.MolServerInfo
import tv.solvinia.formulerlib.model.ServiceInfo
import tv.solvinia.mytvonline.OnBindListener
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.common.util.SysPropertyUtils
import tv.solvinia.mytvonline.live.manager.LiveManager
import tv.solvinia.mytvonline.live.player.TsFilter
import tv.solvinia.mytvonline.live.player.TsFilter.SlotType
import tv.solvinia.mytvonline.tunerservice.ITunerService
import tv.solvinia.mytvonline.tvservice.MOLTvManager
import tv.solvinia.mytvonline.tvservice.OnNotifyListener

private const val TAG = "DvbManager_Tuner"

class DvbManager : BaseDvbManager() {
    companion object {
        /**
         * Built once on first access; getChannels indexes it by country value, so an out-of-range
         * index throws.
         */
        private val FREQUENCY_DATA by lazy {
            FrequencyGenerater.generate()
        }

        // cached copy of the attached tuner type, persisted in a system property
        var attachedDvbType: Int = SysPropertyUtils.getSysAloysTunerAttachedType(0)
            set(value) {
                // The property is written before the field, so the persisted and cached values
                // agree after each assignment; the initial read defaults to 0, which
                // isAttachedAtLeastOnce treats as never attached.
                SysPropertyUtils.setSysAloysTunerAttachedType(value)
                field = value
            }

        /**
         * Created eagerly with the companion, so get and instance both return this one object.
         */
        val instance: DvbManager = DvbManager()

        @JvmStatic
        fun get(): DvbManager {
            return instance
        }

        fun getTunerType(): Int {
            return attachedDvbType
        }

        /**
         * Becomes true once any positive type is stored, and stays true across restarts because
         * attachedDvbType starts from the persisted property.
         */
        private fun isAttachedAtLeastOnce(): Boolean {
            return attachedDvbType > 0
        }

        private fun isAttached(type: Int): Boolean {
            // Accepts type codes 1 through 10 inclusive; anything else, such as the 0 fallback
            // used when no service is bound, counts as not attached.
            return 1 <= type && 10 >= type
        }

        @JvmStatic
        fun isAtsc(type: Int): Boolean {
            return type == 1
        }

        @JvmStatic
        fun isBound(): Boolean {
            // tune and the auto scanner check this before calling into the service.
            return TunerServiceBinder.tunerService != null
        }

        @JvmStatic
        fun getSignalStrength(): Int {
            // Returns -1 when no service is bound, so a negative value means no reading;
            // getQualityStrength uses the same fallback.
            return TunerServiceBinder.tunerService?.Get_Rf_Strength() ?: -1
        }

        @JvmStatic
        fun getQualityStrength(): Int{
            return TunerServiceBinder.tunerService?.Get_Quality() ?: -1
        }

        @JvmStatic
        fun getChannels(countryIndex: Int): List<FrequencyData.FrequencyChannel> {
            Clog.d(TAG, "getChannels - countryIndex: $countryIndex")
            // toList hands back a fresh list rather than the table's own channel collection.
            return FREQUENCY_DATA[countryIndex].channels.toList()
        }

        @JvmStatic
        fun stateToString(state: Int): String {
            // Labels for tune-callback codes; 101 is the locked code that the lock callback,
            // AutoScanner and tune compare against.
            return when (state) {
                101 -> "TUNE_CALLBACK_LOCKED"
                102 -> "TUNE_CALLBACK_UNLOCK"
                103 -> "TUNE_CALLBACK_USB_ERROR"
                104 -> "TUNE_CALLBACK_FAILED"
                105 -> "USB_ATTACH"
                106 -> "USB_DETACH"
                107 -> "TUNE_CALLBACK_START_BC"
                else -> "unknown/$state"
            }
        }

        fun typeToString(type: Int): String {
            return when(type) {
                1 -> "ATSC"
                2 -> "DVBT"
                3 -> "DVBC"
                4 -> "DVBS"
                5 -> "ISDBT"
                6 -> "DVBT2"
                10 -> "MULTICAST_IP"
                else -> "unkown - $type"
            }
        }

        fun getFrequencyChannel(dvbCountry: DvbCountry, frequency: Int): FrequencyData.FrequencyChannel? {
            // Linear search of the country's table for an exact match on the nominal frequency,
            // not realFrequency; the first match wins and no match gives null.
            getChannels(dvbCountry.value).forEach { channel ->
                if (channel.frequency == frequency) {
                    return channel
                }
            }
            return null
        }

        /**
         * Changes the stored country only when it does not suit the attached tuner type: type 1
         * needs an ATSC country, types 2 and 6 a terrestrial one, and other types leave it
         * unchanged. For example, with type 6 and a country whose isT is false, the country
         * becomes DvbCountry.DEFAULT and the method returns true.
         */
        @JvmStatic
        fun checkCountry(serverInfo: MolServerInfo): Boolean {
            val prevCountry = getCountry()
            val tunerType = getTunerType()
            var changeIt = true
            val targetCountry: DvbCountry? = when (tunerType) {
                1 -> if (!prevCountry.isAtsc) DvbCountry.ATSC else null
                2, 6 -> if (!prevCountry.isT) DvbCountry.DEFAULT else null
                else -> {
                    Clog.e(TAG, "checkCountry - unknown type - \${typeToString(type)}")
                    null
                }
            }
            if (targetCountry == null) {
                changeIt = false
                Clog.r(TAG, "checkCountry - current: $prevCountry")
            } else {
                setCountry(targetCountry.value)
                // On a change, the server's dvbT2Mode is reset to "0" and the server's scan
                // settings are pushed to MOLTvManager with it.
                serverInfo.dvbT2Mode = "0"
                MOLTvManager.getInstance().molUpdateDvbT2Server4Scan(serverInfo.id, serverInfo.dvbT2Mode, serverInfo.dvbT2NetworkOption, serverInfo.pincode, serverInfo.groupChannelNumber)
                Clog.r(TAG, "checkCountry - $prevCountry to $targetCountry")
            }
            return changeIt
        }
    }

    interface OnTuneListener {
        /**
         * Carries both the nominal frequency and bandwidth and the real values reported by the
         * service.
         */
        fun onLockStateChanged(tuneState: Int, frequency: Int, bandwidth: Int, realFrequency: Long, realBandwidth: Int)
    }

    interface OnTunerAttachedListener {
        fun onAttached(isAttached: Boolean, type: Int)
    }

    /**
     * remainCount is the size of the pending list, which still includes the channel being tuned.
     */
    interface OnAutoScanListener {
        fun onTuneStarted(currentChannel: FrequencyData.FrequencyChannel, totalCount: Int, remainCount: Int)
        fun onTuneEnded(currentChannel: FrequencyData.FrequencyChannel, totalCount: Int, remainCount: Int)
        fun onChannelSearched(data: Bundle)
        fun onEnded(stopped: Boolean)
        fun onScanFailed()
    }

    /**
     * Copy-on-write lists let a callback register or unregister during iteration without a
     * ConcurrentModificationException; each register method skips duplicates.
     */
    private val bindListeners: CopyOnWriteArrayList<OnBindListener> by lazy { CopyOnWriteArrayList() }
    private val tunerAttachedListeners: CopyOnWriteArrayList<OnTunerAttachedListener> by lazy { CopyOnWriteArrayList() }
    private val tuneListeners: CopyOnWriteArrayList<OnTuneListener> by lazy { CopyOnWriteArrayList() }
    private val autoScanListeners: CopyOnWriteArrayList<OnAutoScanListener> by lazy { CopyOnWriteArrayList() }
    private val autoScanner: AutoScanner by lazy { AutoScanner() }
    private val tsFilter: TsFilter by lazy { TsFilter() }

    private val bindListener: TunerServiceBinder.OnBindListener by lazy {
        object : TunerServiceBinder.OnBindListener {
            override fun onServiceConnected(tunerService: ITunerService) {
                // The attach state is read again on each connect; with no service the type is 0
                // and reported as detached.
                val tunerType = TunerServiceBinder.tunerService?.Get_Usb_Stat() ?: 0
                val attached = isAttached(tunerType)
                Clog.r(TAG, "onServiceConnected - attached: $attached, type: ${typeToString(tunerType)}")
                // Runs before clients hear of the connection; handleTunerAttached only logs it if
                // a type was already stored.
                handleTunerAttached(attached, tunerType)
                // Filtering is reset on each connect before bind listeners are told the service is
                // up.
                tsFilter.stopFiltrateAll()
                bindListeners.forEach {
                    listener -> listener.onServiceConnected(tunerService)
                }
            }
            override fun onServiceDisconnected() {
                bindListeners.forEach {
                    listener -> listener.onServiceDisconnected()
                }
            }
        }
    }

    private val tuneListener: TunerServiceBinder.OnTuneListener by lazy {
        object: TunerServiceBinder.OnTuneListener {
            override fun onLockStateChanged(
                tuneState: Int,
                frequency: Int,
                bandwidth: Int,
                realFrequency: Long,
                realBandwidth: Int
            ) {
                Clog.r(TAG, "onLockStateChanged - state: ${stateToString(tuneState)}, freq: $frequency")
                // MOLTvManager hears first, with a flag that is true only for the locked code 101.
                MOLTvManager.getInstance().notifyTunerLocked(tuneState == 101, frequency, bandwidth)
                // On lock, each slot whose channel sits on this frequency gets its TS filter started here.
                // This is how a url that tuneWithFiltrate left null gets filled in.
                if (tuneState == 101) {
                    checkAndStartFiltrate(frequency, channelDataMain)
                    checkAndStartFiltrate(frequency, channelDataPip)
                    checkAndStartFiltrate(frequency, channelDataRecord)
                }
                // App listeners are told last, after any filters were started, so getUrl already
                // returns the new url inside their callback.
                tuneListeners.forEach {
                    listener -> listener.onLockStateChanged(tuneState, frequency, bandwidth, realFrequency, realBandwidth)
                }
            }

            /**
             * Starts filtering for one slot only if it has a service and a resolved frequency
             * channel on the locked nominal frequency, and isFiltered does not already report this
             * slot's type for that service. For example, main and PIP on the same frequency both
             * get their filters from one lock.
             */
            private fun checkAndStartFiltrate(frequency: Int, data: DvbChannelData) {
                data.serviceInfo ?: return
                val frequencyChannel = data.frequencyChannel ?: return
                if (frequencyChannel.frequency != frequency) return
                if (tsFilter.isFiltered(data.serviceInfo!!) == data.type) return
                // The url is stored on the slot, where getUrl and tuneWithFiltrate read it.
                val url = tsFilter.startFiltrateTs(data.type, data.serviceInfo!!)
                data.url = url
                Clog.d(TAG, "checkAndStartFiltrate - $data")
            }
        }
    }

    private val attachedListener: TunerServiceBinder.OnTunerAttachedListener by lazy {
        object : TunerServiceBinder.OnTunerAttachedListener {
            override fun onAttached(isAttached: Boolean, dvbType: Int) {
                handleTunerAttached(isAttached, dvbType)
            }
        }
    }

    /**
     * Added only in AutoScanner.start and removed by scanEnded or the failure path of tune, so
     * these messages are handled only while a scan runs.
     */
    private val notifyListener: OnNotifyListener by lazy {
        OnNotifyListener { cmd, data ->
            when (cmd) {
                TTVNotifyMessage.NOTIFYMSG_SCAN_Collect -> {
                    Clog.d(TAG, "NOTIFYMSG_SCAN_Collect")
                    autoScanListeners.forEach {
                        listener -> listener.onChannelSearched(data)
                    }
                }

                TTVNotifyMessage.NOTIFYMSG_SCAN_End -> {
                    Clog.d(TAG, "NOTIFYMSG_SCAN_End")
                    // The scan of the current frequency is finished; its entry was already removed
                    // on lock, so tune moves on to the next one.
                    autoScanner.tune()
                }

                // a transponder announced by the network
                TTVNotifyMessage.NOTIFYMSG_SCAN_AddScanTp -> {
                    autoScanner.addNetworkTp(data)
                }
            }
        }
    }

    /**
     * channels is the pending list and channels[0] the entry being tuned, removed when its lock
     * result arrives. channelsMap keeps every frequency seen in this scan, scanned or not, so
     * transponders announced by the network are not queued twice.
     */
    private inner class AutoScanner {
        /**
         * Grows as network transponders are added, so the total passed to listeners can rise
         * during a scan.
         */
        var totalChannelCount: Int = 0
        var channels = mutableListOf<FrequencyData.FrequencyChannel>()
        private var tuneListener: OnTuneListener
        private var channelsMap = mutableMapOf<Int, FrequencyData.FrequencyChannel>()
        private var networkOption: Int = 0

        init {
            tuneListener = object : OnTuneListener {
                override fun onLockStateChanged(tuneState: Int, frequency: Int, bandwidth: Int, realFrequency: Long, realBandwidth: Int) {
                    Clog.r(TAG, "AutoScanner - onLockStateChanged - state: ${stateToString(tuneState)}, freq: $frequency")
                    val ch = findChannel(frequency)
                    // Results for anything but the head entry are ignored; with an empty list
                    // findChannel returns null, so channels[0] is never read.
                    if (ch == null || channels[0] != ch) {
                        Clog.e(TAG, "unknown channel: $ch")
                        return
                    }

                    autoScanListeners.forEach {
                        listener -> listener.onTuneEnded(ch, totalChannelCount, channels.size)
                    }
                    // Removed after onTuneEnded, which therefore still counts it in remainCount.
                    channels.remove(ch)
                    // On lock, a service scan starts and the next tune waits for
                    // NOTIFYMSG_SCAN_End; any other state moves straight to the next entry.
                    if (tuneState == 101) {
                        Clog.r(TAG, "start scan - freq: ${frequency}, bandwidth: $bandwidth")
                        MOLTvManager.getInstance().appTScanStart()
                    } else {
                        tune()
                    }
                }
            }
        }

        fun start(channels: MutableList<FrequencyData.FrequencyChannel>) {
            Clog.r(TAG, "auto scan start - channels size: ${channels.size}")
            Clog.r(TAG, "auto scan start - $channels")
            MOLTvManager.getInstance().addNotifyListener(notifyListener)
            // Both listeners are registered before the first tune so its result is not missed.
            registerOnTuneListener(tuneListener)
            // The caller's list is kept, not copied, so removals and addNetworkTp change it.
            this.channels = channels
            this.totalChannelCount = channels.size
            // Reset for each scan; duplicate frequencies in the input share one map entry but all
            // stay in channels.
            channelsMap.clear()

            channels.forEach() { it->
                Clog.r(TAG, "auto scan start freq: ${it.frequency}")
                channelsMap.put(it.frequency, it)
            }
            tune()
        }

        fun stop() {
            // Emptying the list first leaves nothing to resume; scanEnded then unregisters the
            // callbacks and reports onEnded(true).
            channels.clear()
            scanEnded(true)
        }

        fun findChannel(frequency: Int): FrequencyData.FrequencyChannel? {
            channels.forEach() { it->
                if (it.frequency == frequency) {
                    return it
                }
            }
            return null
        }

        fun tune() {
            Clog.d(TAG, "tune for scan -----------------------------------------------------")
            // An empty list is the normal end of a scan, reported as onEnded(false).
            if (channels.isEmpty()) {
                scanEnded(false)
                return
            }
            // Losing the service mid-scan ends it with onScanFailed instead of onEnded, after the
            // same unregistering scanEnded does.
            if (!isBound()) {
                Clog.r(TAG, "scan failed")
                channels.clear()
                unregisterOnTuneListener(tuneListener)
                MOLTvManager.getInstance().removeNotifyListener(notifyListener)
                autoScanListeners.forEach() {listener->
                    listener.onScanFailed()
                }
                return
            }
            // Scan parameters for the head entry are set before it is tuned.
            notifyScanParam(channels[0].channelNumber, channels[0].frequency, networkOption)
            autoScanListeners.forEach {
                listener -> listener.onTuneStarted(channels[0], totalChannelCount, channels.size)
            }
            Clog.d(TAG, "tune for scan - option 1")
            // Uses tune option 1, where playback passes 0; the result comes back through this
            // scanner's tuneListener.
            TunerServiceBinder.tunerService?.Tune(channels[0].realFrequency,channels[0].realBandWidth,1)
        }

        fun scanEnded(stopped: Boolean) {
            Clog.r(TAG, "auto scan ended")
            unregisterOnTuneListener(tuneListener)
            MOLTvManager.getInstance().removeNotifyListener(notifyListener)
            autoScanListeners.forEach {
                listener -> listener.onEnded(stopped)
            }
        }

        fun setNetworkOption(networkOption: Int) {
            this.networkOption = networkOption
        }

        /**
         * Appends a network transponder to the end of the pending list unless its frequency was
         * already seen in this scan, and raises the total; missing Bundle keys read as 0.
         */
        fun addNetworkTp(data: Bundle) {
            val frequency = data.getInt("frequency")
            val bandwidth = data.getInt("bandwidth")
            val channelNumber = data.getInt("ch_num")
            val tpIdx = data.getInt("tpIdx")

            Clog.d(TAG, "addNetworkTp frequency:${frequency}, bandwidth:${bandwidth}, tpIdx:${tpIdx}")
            if (!channelsMap.containsKey(frequency)) {
                val ch =
                    FrequencyData.FrequencyChannel(channelNumber, frequency, bandwidth)
                channels.add(ch)
                channelsMap.put(frequency, ch)
                totalChannelCount++
                Clog.d(TAG, "addNetworkTp success")
            }
            else {
                Clog.d(TAG, "addNetworkTp duplicate")
            }
        }
    }

    /**
     * Per-slot state: the requested service, its resolved frequency channel and the url from its
     * TS filter. Setting serviceInfo clears the other two, so a new or null service needs a fresh
     * lookup and filter.
     */
    class DvbChannelData(val type: SlotType) {
        var frequencyChannel: FrequencyData.FrequencyChannel? = null
        var serviceInfo: ServiceInfo? = null
            set(value) {
                field = value
                frequencyChannel =  null
                url = null
            }
        var url: String? = null

        override fun toString(): String {
            return "DvbChannelData[type: $type, serviceInfo: ${serviceInfo?.let {"${it.name}/${it.uniqueId}"} ?: "null"}, ${frequencyChannel}, url: $url"
        }
    }

    /**
     * One fixed holder per slot; the lock callback and getUrl check all three.
     */
    val channelDataMain: DvbChannelData = DvbChannelData(SlotType.MAIN)
    val channelDataPip: DvbChannelData = DvbChannelData(SlotType.PIP)
    val channelDataRecord: DvbChannelData = DvbChannelData(SlotType.RECORD)
    /**
     * Calling it before bind puts the callbacks in place for the first connection; the attach
     * listener is registered only while no tuner type has been stored.
     */
    fun init() {
        with(TunerServiceBinder) {
            registerBindListener(bindListener)
            registerTuneListener(tuneListener)
            if (!isAttachedAtLeastOnce()) {
                registerAttachedListener(attachedListener)
            }
        }
        parsingPicon()
    }

    fun bind(context: Context): Boolean {
        return TunerServiceBinder.bind(context)
    }

    /**
     * Unbinds first, then drops all three callbacks; attachedListener is removed even if init
     * never added it.
     */
    fun release(context: Context) {
        with(TunerServiceBinder) {
            unbind(context)
            unregisterBindListener(bindListener)
            unregisterTuneListener(tuneListener)
            unregisterAttachedListener(attachedListener)
        }
    }

    /**
     * Based on the stored type, not on a fresh query of the service.
     */
    override fun isAttached(): Boolean {
        return isAttached(getTunerType())
    }

    override fun isAtsc(): Boolean {
        return isAtsc(getTunerType())
    }

    override fun parsingPicon() {
        PiconManager.parsingPicon()
    }

    override fun refreshPicon() {
        PiconManager.refreshPicon()
    }

    override fun getPiconPath(serviceName: String?): String? {
        return PiconManager.getPiconPath(serviceName)
    }

    override fun clearAllPicon() {
        PiconManager.clearAllPicon()
    }

    /**
     * Returns the url only when the frequency is already locked, and null when a tune was started
     * or the service is not DVB; the url can be read later with getUrl. RECORD is rejected here
     * with IllegalArgumentException.
     */
    fun tuneForPlay(type: SlotType, serviceInfo: ServiceInfo): String? {
        Clog.r(TAG, "tuneForPlay - $type, serviceInfo: ${serviceInfo.uniqueId}/${serviceInfo.name}")
        if (serviceInfo.isDvb) {
            when (type) {
                SlotType.MAIN -> {
                    return tuneWithFiltrate(serviceInfo, channelDataMain)
                }

                SlotType.PIP -> {
                    return tuneWithFiltrate(serviceInfo, channelDataPip)
                }

                else -> {
                    throw IllegalArgumentException("tuneForPlay - invalid type: $type")
                }
            }
        } else {
            Clog.r(TAG, "tuneForPlay - channel is not dvb - return false")
            return null
        }
    }

    fun tuneForBackgroundRecord(serviceInfo: ServiceInfo): String? {
        Clog.r(TAG, "tuneForBackgroundRecord - serviceInfo: ${serviceInfo.uniqueId}/${serviceInfo.name}")
        if (serviceInfo.isDvb) {
            return tuneWithFiltrate(serviceInfo, channelDataRecord)
        } else {
            Clog.r(TAG, "tuneForBackgroundRecord - channel is not dvb")
            return null
        }
    }

    /**
     * A request is new when the service differs from the slot's or no frequency channel is stored;
     * then the slot's filter stops and the lookup runs again, which throws
     * IllegalArgumentException if it fails. A repeat request on a locked frequency reuses the
     * stored url, starting a filter only if none was started.
     */
    private fun tuneWithFiltrate(serviceInfo: ServiceInfo, data: DvbChannelData): String? {
        val sb = StringBuilder("tuneWithFiltrate ended")
        if (serviceInfo != data.serviceInfo || data.frequencyChannel == null) {
            sb.append(" - requested new channel")
            tsFilter.stopFiltrate(data.type)
            // Setting serviceInfo clears frequencyChannel and url, so the lookup has to come after
            // it.
            data.serviceInfo = serviceInfo
            data.frequencyChannel = getFrequencyChannel(data.serviceInfo!!)
        } else {
            sb.append(" - already requested channel")
        }

        Clog.r(TAG, "tuneWithFiltrate - $data")
        val url: String?
        if (isLocked(data.frequencyChannel!!)) {
            sb.append(" - already locked")
            if (data.url == null)
                data.url = tsFilter.startFiltrateTs(data.type, data.serviceInfo!!)
            url = data.url
        } else {
            sb.append(" - start tune")
            // Returns at once without tuning when unbound, so the url stays null.
            tune(data.frequencyChannel!!, 0)
            url = null
        }
        Clog.r(TAG, sb.append(" - $data").append(" - return $url").toString())
        return url
    }

    /**
     * Does nothing when unbound. If the tuner is already locked on the same real frequency and
     * bandwidth, no tune is sent; app listeners get a 101 callback directly, which bypasses the
     * internal tuneListener and so does not run checkAndStartFiltrate.
     */
    fun tune(frequencyChannel: FrequencyData.FrequencyChannel, tuneOption: Int) {
        if (!isBound()) return
        Clog.r(TAG, "tune - $frequencyChannel, tuneOption: $tuneOption")
        if (isLocked(frequencyChannel)) {
            Clog.r(TAG, "tune - already locked")
            tuneListeners.forEach { listener ->
                listener.onLockStateChanged(
                    101,
                    frequencyChannel.frequency,
                    frequencyChannel.bandwidth,
                    frequencyChannel.realFrequency.toLong(),
                    frequencyChannel.realBandWidth
                )
            }
        } else {
            TunerServiceBinder.tunerService?.Tune(
                frequencyChannel.realFrequency,
                frequencyChannel.realBandWidth,
                tuneOption
            )
        }
    }

    /**
     * Checks main, PIP and record in that order, so a service held by several slots returns the
     * first one's url; null when no slot holds it or its filter has not started.
     */
    fun getUrl(serviceInfo: ServiceInfo): String? {
        if (channelDataMain.serviceInfo == serviceInfo)
            return channelDataMain.url
        else if (channelDataPip.serviceInfo == serviceInfo)
            return channelDataPip.url
        else if (channelDataRecord.serviceInfo == serviceInfo)
            return channelDataRecord.url
        return null
    }

    /**
     * Only when the recording service is the main slot's: its filter moves from main to record and
     * main is cleared, so the next tuneForPlay of that service counts as a new request.
     */
    fun handleRecordStarted(recordingChannel: ServiceInfo) {
        if (recordingChannel == channelDataMain.serviceInfo) {
            tsFilter.moveMainToRecord(recordingChannel)
            channelDataMain.serviceInfo = null
        }
    }

    fun handleRecordStopped(liveChannel: ServiceInfo) {
        // The filter to stop is chosen by liveChannel, but the record slot is cleared whatever
        // service it held.
        tsFilter.stopFiltrateRecord(liveChannel)
        channelDataRecord.serviceInfo = null
    }

    fun getRecordFilteredServiceInfo(): ServiceInfo? {
        return tsFilter.getRecordingSlotServiceInfo()
    }

    fun swapPip() {
        tsFilter.swapPip()
    }

    /**
     * Acts only until a positive type is stored: attach and detach are forwarded, but only an
     * attach stores the type, after which later events are just logged. For example, type 6
     * attaching is stored as 6 and reported to listeners as 2.
     */
    private fun handleTunerAttached(isAttached: Boolean, type: Int) {
        if (attachedDvbType <= 0) {
            MOLTvManager.getInstance().notifyTunerAttached(isAttached)
            if (isAttached) {
                attachedDvbType = type
            }
            // listeners get 1 for ATSC and 2 for every other tuner type
            tunerAttachedListeners.forEach { listener ->
                listener.onAttached(isAttached, if (type == 1) 1 else 2)
            }
            Clog.r(TAG, "handleTunerAttached - isAttached: $isAttached, type: ${typeToString(type)}")
        } else {
            Clog.r(TAG, "handleTunerAttached - do not handle ${typeToString(type)}, already attached ${typeToString(
                attachedDvbType
            )}")
        }
    }

    /**
     * Maps a service to its table entry through the detail's tpFreq under the current country;
     * either lookup failing throws IllegalArgumentException instead of returning null.
     */
    private fun getFrequencyChannel(serviceInfo: ServiceInfo): FrequencyData.FrequencyChannel {

        val channelInfoDetail = LiveManager.getInstance().getChannelInfoDetail(serviceInfo)
        if (channelInfoDetail == null)
            throw IllegalArgumentException("getFrequencyChannel - failed to get detail channel info")

        val frequencyChannel = getFrequencyChannel(getCountry(),
            channelInfoDetail.tpFreq)
        if (frequencyChannel == null)
            throw IllegalArgumentException("getFrequencyChannel - failed to get frequency channel, channelInfo.tpFreq: ${channelInfoDetail.tpFreq}")

        Clog.r(TAG, "getFrequencyChannel - channelInfo.tpFreq: ${channelInfoDetail.tpFreq}, $frequencyChannel")
        return frequencyChannel
    }

    private fun notifyScanParam(channelNumber: Int, freq: Int, networkOption: Int) {
        // Switches the app state to the DVB-T scan menu before setting scan parameters; the return
        // value is only logged.
        LiveManager.getInstance().changeAppState(TAppState.STATE_DVBTScanMenu)
        val ret = MOLTvManager.getInstance().appSetTScanParam(1, 0,
            channelNumber, freq, 1, MOLTvManager.getInstance().getConfig(TConfig.CFG_Tuner_Active5v), networkOption, 0,0)
        Clog.r(TAG, "notifyScanParam - channelNumber: $channelNumber, frequency: $freq, ret: $ret"
                    + ", networkOption:${networkOption}")
    }

    fun startAutoScan(frequencyChannels: MutableList<FrequencyData.FrequencyChannel>, networkOption: Int) {
        // The network option is set before start so the first notifyScanParam uses it.
        autoScanner.setNetworkOption(networkOption)
        autoScanner.start(frequencyChannels)
    }

    fun stopAutoScan() {
        autoScanner.stop()
    }

    // the tuner service reports a locked tuner as stat 10
    override fun isLocked(): Boolean {
        // False when unbound; true for a lock on any frequency.
        if (TunerServiceBinder.tunerService == null) return false
        return TunerServiceBinder.tunerService!!.Get_Stat().getInt("stat") == 10
    }

    /**
     * A match needs stat 10 and both the real frequency and real bandwidth from Get_Stat to equal
     * the channel's; nominal values are not compared.
     */
    fun isLocked(frequencyChannel: FrequencyData.FrequencyChannel): Boolean {
        if (TunerServiceBinder.tunerService == null) return false

        val status = TunerServiceBinder.tunerService!!.Get_Stat()
        val ret = FrequencyData.FrequencyChannel.getTuneState(status) == 10
                && FrequencyData.FrequencyChannel.getFrequency(status) == frequencyChannel.realFrequency
                && FrequencyData.FrequencyChannel.getBandwidth(status) == frequencyChannel.realBandWidth
        Clog.r(TAG, "isLocked - tuner state: ${stateToString(FrequencyData.FrequencyChannel.getTuneState(status))}" +
                ", FrequencyChannel.getFrequency(bundle): ${FrequencyData.FrequencyChannel.getFrequency(status)}" +
                ", FrequencyChannel.getBandwidth(bundle): ${FrequencyData.FrequencyChannel.getBandwidth(status)}" +
                ", ret: $ret")
        return ret
    }

    fun registerOnTuneListener(listener: OnTuneListener) {
        // contains before add keeps each listener once, so one callback is never delivered twice;
        // the other register methods follow the same rule.
        if (!tuneListeners.contains(listener)) {
            tuneListeners.add(listener)
        }
    }

    fun unregisterOnTuneListener(listener: OnTuneListener) {
        tuneListeners.remove(listener)
    }

    fun registerOnTunerAttachedListener(listener: OnTunerAttachedListener) {
        if (!tunerAttachedListeners.contains(listener)) {
            tunerAttachedListeners.add(listener)
        }
    }

    fun unregisterOnTunerAttachedListener(listener: OnTunerAttachedListener) {
        tunerAttachedListeners.remove(listener)
    }

    fun registerOnBindListener(listener: OnBindListener) {
        if (!bindListeners.contains(listener)) {
            bindListeners.add(listener)
        }
    }

    fun unregisterOnBindListener(listener: OnBindListener) {
        bindListeners.remove(listener)
    }

    fun registerOnAutoScanListener(listener: OnAutoScanListener) {
        if (!autoScanListeners.contains(listener)) {
            autoScanListeners.add(listener)
        }
    }

    fun unregisterOnAutoScanListener(listener: OnAutoScanListener) {
        autoScanListeners.remove(listener)
    }

    /**
     * Constant here; the lock callback checks every slot against the one locked frequency.
     */
    override fun isSingleTuner(): Boolean {
        return true
    }
}
