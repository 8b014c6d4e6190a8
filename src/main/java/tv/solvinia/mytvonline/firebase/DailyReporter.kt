/*
 * Reports a daily device-usage summary to Firebase Analytics, driven by a one-minute timer. Each
 * tick starts a coroutine on the IO dispatcher that runs collectInfo. That call either adds one
 * minute to a stored foreground-time counter or, once more than a day has passed since the last
 * report, builds a Bundle and logs it as an event. Two PrefManager keys carry state across ticks
 * and restarts: the accumulated minute count and the time of the last report. The private helpers
 * each supply one part of that Bundle.
 */
package tv.solvinia.mytvonline.firebase

import android.accounts.AccountManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.storage.StorageManager

import com.google.firebase.analytics.FirebaseAnalytics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.schedule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import tv.solvinia.formulerlib.config.DeviceType
import tv.solvinia.mytvonline.alarm.AlarmManager
import tv.solvinia.mytvonline.common.manager.PrefManager
import tv.solvinia.mytvonline.common.util.AppLifeObserver
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.common.util.SysPropertyUtils
import tv.solvinia.mytvonline.installer.InstallerManager
import tv.solvinia.mytvonline.live.VpnManager
import tv.solvinia.mytvonline.tvservice.MOLTvManager

class DailyReporter {
    companion object {
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder().build()
        }
        /**
         * Holds the coroutine from the previous tick, so a new tick can cancel it if it is still
         * running.
         */
        private var collectJob: Job? = null
        /**
         * Set only by start, so reading it before start has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var timerTask: TimerTask

        fun start(context: Context) {
            Clog.d("DailyReporter", "DailyReporter start")
            // Each call builds a new Timer and overwrites timerTask. The first tick fires at once,
            // then one fires every 60,000 ms.
            Timer("checkerTimer")
                .schedule(0L, (1000 * 60).toLong()) {
                    if (collectJob != null) {
                        // Cancellation is cooperative. collectInfo never suspends, so cancel only
                        // stops a job that has not begun running yet.
                        if (collectJob!!.isActive) {
                            collectJob!!.cancel()
                        }
                    }
                    collectJob = scope.launch {
                        collectInfo(context)
                    }
                }.also {
                    timerTask = it
                }
        }

        val scope = CoroutineScope(Dispatchers.IO)

        /**
         * The counter stored under the running-time key counts ticks seen while the app is in the
         * foreground, which makes it roughly foreground minutes. The last-report key holds the
         * epoch millis of the last reset.
         */
        fun collectInfo(context: Context) {
            val pref = PrefManager.getInstance()
            val PREF_DAY_RUNNING_TIME = "daily_running_time"
            val PREF_DAY_RUNNING_TIME_LAST = "daily_running_time_last"
            val now = System.currentTimeMillis()
            // The default of 0 makes past equal to now on the very first run, so the report branch
            // runs at once. The counter is still 0 then, so no event is sent, but last is set and
            // the 24-hour window begins.
            val last = pref.getLong(PREF_DAY_RUNNING_TIME_LAST, 0)
            val past = now - last
            val accumulatedTime = pref.getInt(PREF_DAY_RUNNING_TIME, 0)
            Clog.d(
                "DailyReporter",
                "accumulatedTime $accumulatedTime last : $last , now : $now  past : $past ${
                    SimpleDateFormat("HH:mm:ss").format(
                        Date(past)
                    )
                }"
            )
            try {
                // If the TV service binder is missing, this tick neither counts nor reports. The
                // catch only logs and leaves both prefs as they were.
                if (!MOLTvManager.getInstance().existTVServiceBinder()) throw Exception("tvservice_not_connected")
                // 86,400,000 ms is 24 hours. A tick at exactly that gap still counts instead of
                // reporting.
                if (past > 1000 * 60 * 60 * 24) {
                    val mac: String? = MOLTvManager.getInstance().macAddress
                    val bundle = Bundle()
                    bundle.putInt("daily_running_time_minute", accumulatedTime)
                    // The counter is cleared before any later step can throw. If a step does
                    // throw, the catch also moves last to now, so that day's minutes are dropped
                    // and not carried over.
                    pref.putInt(PREF_DAY_RUNNING_TIME, 0)
                    // A day holds 1,440 minutes. A larger count skips the report, and the catch
                    // restarts the window.
                    if (accumulatedTime >= (60 * 24)) throw Exception("runningtime_overflow")
                    val networktype = getNetworkType(context)
                    // A null type, meaning no network or neither Wi-Fi nor Ethernet, leaves the
                    // key out of the Bundle.
                    networktype?.let { bundle.putString("daily_NET_TYPE", it) }
                    mac?.let { bundle.putString("daily_mac", it) }
                    bundle.putBoolean("daily_is_installer", InstallerManager.IS_INSTALLER_MODE)
                    val portalcount: Int = MOLTvManager.getInstance().getAllMolServerCount()
                    // The portal count is sent only when it is 26 or less. Above that, an error is
                    // logged and the key is left out.
                    if (portalcount > 26) {
                        MOLTvManager.getInstance().getAllMolServerInfos().forEach { datas ->
                            "${datas.id}_${datas.type}_${datas.name}_${datas.url} \n"
                        }
                        Clog.e("DailyReporter", "portal_overflow => ")
                    } else {
                        bundle.putInt("daily_portal_count", portalcount)
                    }
                    val sm: StorageManager =
                        context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                    val volume = sm.findVolumeById("private")
                    // Free bytes are divided by 10^9, which gives whole decimal gigabytes. For
                    // example, 12,500,000,000 bytes becomes 12. A null volume or path gives 0.
                    val totalSpace: Long = (volume?.getPath()?.freeSpace?.div(1000000000) ?: 0)
                    Clog.d("DailyReporter", "reamin space $totalSpace")
                    bundle.putLong("daily_remain_storage", totalSpace)
                    val accountManager = AccountManager.get(context)
                    // This is the number of accounts of the "com.google" type, not a 0/1 flag.
                    var hasgoogle =
                        accountManager.getAccountsByType("com.google").size
                    if (hasgoogle <= 0) hasgoogle = 0
                    bundle.putInt("daily_google_account_exist", hasgoogle)
                    Clog.d("DailyReporter", "daily_google_account_exist : $hasgoogle")
                    val info = getCheckStorage()
                    bundle.putInt("daily_storage_network", info.network)
                    bundle.putInt("daily_storage_usb", info.usb)
                    bundle.putInt("daily_storage_sdcard", info.sdcard)
                    bundle.putInt("daily_storage_unknwon", info.unknown)

                    // When the alarm list is null, both alarm keys are left out. An alarm counts
                    // as skipping if its daysOfWeekSkipped value is positive.
                    AlarmManager.getInstance().alarmList?.let { alarmlist ->
                        var skipAlarmCount = 0
                        alarmlist.forEach {
                            if (it.alarm.daysOfWeekSkipped > 0) {
                                skipAlarmCount++
                            }
                        }
                        bundle.putInt("daily_alarm_size", alarmlist.size)
                        bundle.putInt("daily_alarm_has_skiped_day_alarm_size", skipAlarmCount)
                    }
                    bundle.putInt("daily_vpn", if (VpnManager(context).isVpnConnected()) 1 else 0)
                    bundle.putInt("daily_has_onlinesubtitle", getHasOnlineSubtitle())
                    // The system id is added only when the lookup returns a non-null value.
                    SysPropertyUtils.getLoaderSystemId("0x0")?.let { systemid ->
                        bundle.putString("daily_system_id", "$systemid")
                    }
                    // The report time is saved before the event is logged, so the next window
                    // starts even when nothing is sent.
                    pref.putLong(PREF_DAY_RUNNING_TIME_LAST, now)
                    // This reads back accumulatedTime. An idle day with 0 foreground minutes sends
                    // no event.
                    if (bundle.getInt("daily_running_time_minute") > 0) {
                        FirebaseAnalytics.getInstance(context)
                            .logEvent("daily_running_time_event", bundle)
                        Clog.d("DailyReporter", "sent fb daily event : $bundle")
                    }
                } else {
                    if (AppLifeObserver.isForeground)
                        // Background ticks do not add to the counter.
                        pref.putInt(PREF_DAY_RUNNING_TIME, accumulatedTime + 1)
                }
            } catch (e: Exception) {
                Clog.d("DailyReporter", "exception : $e")
                when (e.message) {
                    "tvservice_not_connected" -> Clog.e(
                        "DailyReporter",
                        "tvservice_not_connected => now : $now"
                    )
                    "runningtime_overflow" -> {
                        Clog.e(
                            "DailyReporter",
                            "runningtime_overflow => now : $now , last : $last, now - past : $past"
                        )
                        // This clears state just like the generic branch, but its log line also
                        // includes last and past.
                        pref.putLong(PREF_DAY_RUNNING_TIME_LAST, now)
                        pref.putInt(PREF_DAY_RUNNING_TIME, 0)
                    }
                    else -> {
                        Clog.e("DailyReporter", e.message)
                        pref.putLong(PREF_DAY_RUNNING_TIME_LAST, now)
                        pref.putInt(PREF_DAY_RUNNING_TIME, 0)
                    }
                }
            }
        }

        private fun getHasOnlineSubtitle(): Int {
            val username = PrefManager.getInstance().getString("pref_online_subtitle_user_name", "")
            // Returns 1 when a non-empty subtitle user name is stored, otherwise 0.
            return if (username.isNullOrEmpty()) 0 else 1
        }

        /**
         * Per-type counts of the storage devices reported by the TV service.
         */
        data class ExtStorageInfo(
            var network: Int = 0,
            var usb: Int = 0,
            var sdcard: Int = 0,
            var unknown: Int = 0
        )

        private fun getCheckStorage(): ExtStorageInfo {
            val info = ExtStorageInfo()
            MOLTvManager.getInstance().getStorageInfoList().forEach {
                // Any type other than USB, SD card or network, including a null one, is counted as
                // unknown.
                when (it.getDeviceType()) {
                    DeviceType.USB -> {
                        info.usb++
                    }
                    DeviceType.SDCARD -> {
                        info.sdcard++
                    }
                    DeviceType.NETWORK -> {
                        info.network++
                    }
                    else -> {
                        info.unknown++
                    }
                }
            }
            return info
        }


        /**
         * Returns "WIFI" or "ETHE" for those transports and null for any other case.
         */
        private fun getNetworkType(context: Context): String? {
            var result: String? = null
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cm.run {
                    // The elvis return exits getNetworkType itself with null when there is no
                    // active network.
                    cm.getNetworkCapabilities(cm.activeNetwork ?: return null)?.run {
                        result = when {
                            hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                                "WIFI"
                            }
                            hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                                "ETHE"
                            }
                            else -> {
                                null
                            }
                        }
                    }
                }
            } else {
                // Below Android M, this path uses the older NetworkInfo type constants. With no
                // active network it returns null.
                cm.activeNetworkInfo?.run {
                    when (type) {
                        ConnectivityManager.TYPE_WIFI -> {
                            result = "WIFI"
                        }
                        ConnectivityManager.TYPE_ETHERNET -> {
                            result = "ETHE"
                        }
                        else -> {
                        }
                    }
                }
            }
            return result
        }
    }
}
