/*
 * Holds one country's channel table as an ordered, mutable list that FrequencyGenerater fills, and
 * finds channels in it by channel number. FrequencyChannel keeps frequency in 100 kHz units and
 * bandwidth in MHz, and converts both to hertz.
 */
package tv.solvinia.mytvonline.tuner

import android.os.Bundle

class FrequencyData(dvbCountry: DvbCountry) {

    private val country = dvbCountry

    internal val channels = mutableListOf<FrequencyChannel>()

    /**
     * Scans in order and returns the position of the first channel with that number, or -1 if
     * there is none. When a number appears twice, only the first entry is found.
     */
    fun getIndex(channelNumber: Int): Int {
        for (i in 0 until channels.size) {
            if (channels[i].channelNumber == channelNumber) {
                return i
            }
        }

        return -1
    }

    override fun toString(): String {
        return "${this::class.simpleName}[$country - $channels]"
    }

    class FrequencyChannel(
        val channelNumber: Int,
        val frequency: Int, // 100 kHz
        val bandwidth: Int // MHz
    ) {

        /**
         * For example, 4740 gives 474,000,000 Hz, and below, a bandwidth of 8 gives 8,000,000 Hz.
         */
        val realFrequency: Long
            get() = (frequency * 100000).toLong()

        val realBandWidth: Int
            get() = bandwidth * 1_000_000

        override fun toString(): String {
            return "${this::class.simpleName}(channelNumber=$channelNumber, " +
                    "frequency=$frequency, bandwidth=$bandwidth)"
        }

        companion object {

            /**
             * These read tuner results from a Bundle under the keys "stat", "freq" and "band". A
             * missing key yields zero from Bundle's getters.
             */
            fun getTuneState(bundle: Bundle) = bundle.getInt("stat")

            fun getFrequency(bundle: Bundle) = bundle.getLong("freq")
            fun getBandwidth(bundle: Bundle) = bundle.getInt("band")

        }
    }

    companion object

}
