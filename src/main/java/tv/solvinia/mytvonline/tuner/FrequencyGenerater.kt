/*
 * Builds the fixed channel tables for every DvbCountry, one FrequencyData per entry. Each country
 * function creates a FrequencyData and appends ranges from three helpers: a fixed-step walk by
 * channel number, a per-channel frequency list, or a fixed-step walk by frequency. Australia, New
 * Zealand and the UK then edit their lists by channel number through getIndex. Frequencies are in
 * 100 kHz units and bandwidths in MHz, as FrequencyChannel expects.
 */
package tv.solvinia.mytvonline.tuner

class FrequencyGenerater {
    companion object {
        internal fun generate(): List<FrequencyData> {
            // Order matters here, because list position equals each country's DvbCountry value,
            // from DEFAULT at 0 to ATSC at 7. Every call builds a new set of lists.
            return listOf(
                generateDefault(),
                generateIt(),
                generateFr(),
                generateAu(),
                generateNz(),
                generateIe(),
                generateUk(),
                generateAtsc()
            )
        }

        /**
         * Gives channel n the frequency startFreq + (n - startChannel) * freqStep. For example,
         * channels 5 to 12 from 1775 in steps of 70 run 1775, 1845 and on up to 2265 for channel
         * 12. The result is empty when endChannel is below startChannel.
         */
        private fun generateChannels(startChannel: Int, endChannel: Int,
                                     startFreq: Int, freqStep: Int, bandwidth: Int): List<FrequencyData.FrequencyChannel> {
            val channels = mutableListOf<FrequencyData.FrequencyChannel>()

            var freq = startFreq
            for (channelNumber in startChannel .. endChannel) {
                channels.add(FrequencyData.FrequencyChannel(channelNumber, freq, bandwidth))
                freq += freqStep
            }

            return channels
        }

        /**
         * Each channel takes the list entry at channelNumber - startChannel, so the list must hold
         * at least one entry per channel. The size check only prints a stack trace and lets the
         * loop continue.
         */
        private fun generateChannels(startChannel: Int, endChannel: Int,
                                     frequencys: List<Int>, bandwidth: Int): List<FrequencyData.FrequencyChannel> {

            val channelRange = endChannel - startChannel + 1
            if (channelRange != frequencys.size) {
                try { throw IllegalArgumentException("FrequencyGenerater - getChannelDatas - invalid size - channel size: $channelRange, frequency list size: ${frequencys.size}") } catch (e: IllegalArgumentException) { e.printStackTrace() }
            }

            val channels = arrayListOf<FrequencyData.FrequencyChannel>()
            for (channelNumber in startChannel .. endChannel) {
                channels.add(FrequencyData.FrequencyChannel(channelNumber, frequencys[channelNumber - startChannel], bandwidth))
            }

            return channels
        }

        // Channel numbers count up from startChannel, one per frequency step
        private fun generateChannelsByFreq(startFreq: Int, endFreq: Int, freqStep: Int,
                                           startChannel: Int, bandwidth: Int): List<FrequencyData.FrequencyChannel> {
            // The map lambda increments this after each use, so channel numbers rise with
            // frequency. A step that is not positive makes Kotlin's step throw.
            var channelNumber = startChannel

            return (startFreq..endFreq step freqStep).map {
                FrequencyData.FrequencyChannel(channelNumber++, it, bandwidth)
            }
        }

        /**
         * Builds channels 21 to 69 at 80-unit spacing, so channel 69 is 4740 + 48 * 80 = 8580, or
         * 858 MHz.
         */
        private fun generateChannelFreq474to858(): List<FrequencyData.FrequencyChannel> {
            return generateChannels(21, 69, 4740, 80, 8)
        }

        private fun generateDefault(): FrequencyData {
            val frequencyData = FrequencyData(DvbCountry.DEFAULT)

            // Adds channels 5 to 12 at 7 MHz, then the shared block of channels 21 to 69.
            frequencyData.channels.addAll(generateChannels(5, 12, 1775, 70, 7))
            frequencyData.channels.addAll(generateChannelFreq474to858())

            return frequencyData
        }

        private fun generateIt(): FrequencyData {
            val frequencys = listOf(
                505, 575, 645, 1775, 1845, 1860, 1915, 1945, 1985, 2035, 2055, 2125, 2195, 2265
            )

            val frequencyData = FrequencyData(DvbCountry.ITALY)
            // The fourteen list entries fill channels 1 to 14, with channel 1 taking 505 and
            // channel 14 taking 2265.
            frequencyData.channels.addAll(generateChannels(1, 14, frequencys, 7))
            frequencyData.channels.addAll(generateChannelFreq474to858())

            return frequencyData
        }

        private fun generateFr(): FrequencyData {
            val frequencyData = FrequencyData(DvbCountry.FRANCE)
            // Builds three blocks and no shared 21 to 69 block. Channels 2 to 10 end at 1705,
            // channels 11 to 20 end at 2965, and channels 21 to 41 at 8 MHz end at 3060 + 20 * 80
            // = 4660.
            frequencyData.channels.addAll(generateChannels(2, 10, 1145, 70, 7))
            frequencyData.channels.addAll(generateChannels(11, 20, 2335, 70, 7))
            frequencyData.channels.addAll(generateChannels(21, 41, 3060, 80, 8))

            return frequencyData
        }

        private fun generateAu(): FrequencyData {
            val frequencys35 = listOf(1775, 1845, 1915, 1985, 2125, 2195, 2265)

            val frequencys42 = listOf(
                5295, 5365, 5435, 5505, 5575, 5645, 5715, 5785, 5855, 5925, 5995, 6065, 6135, 6205, 6275, 6345,
                6415, 6485, 6555, 6625, 6695, 6765, 6835, 6905, 6975, 7045, 7115, 7185, 7255, 7325,
                7395, 7465, 7535, 7605, 7675, 7745, 7815, 7885, 7955, 8025, 8095, 8165
                )

            val frequencyData = FrequencyData(DvbCountry.AUSTRALIA)
            frequencyData.channels.addAll(generateChannels(6, 12, frequencys35, 7))
            // The 42 entries cover channels 28 to 69. Channels 6 to 12 sit at positions 0 to 6, so
            // getIndex(9) returns 3 and the extra 2055 entry goes in at position 4.
            frequencyData.channels.addAll(generateChannels(28, 69, frequencys42, 7))
            // Second channel 9 entry, placed right after the first one
            frequencyData.channels.add((frequencyData.getIndex(9) + 1), FrequencyData.FrequencyChannel(9, 2055, 7))

            return frequencyData
        }

        private fun generateNz(): FrequencyData {
            val frequencys35 = listOf(1775, 1845, 1915, 1985, 2125, 2195, 2265)

            val frequencys42 = listOf(
                4805, 4875, 4945, 5015, 5085, 5155, 5225, 5295, 5365, 5435,
                5505, 5575, 5645, 5715, 5785, 5855, 5925, 5995, 6065, 6135,
                6205, 6275, 6345, 6415, 6485, 6555, 6625, 6695, 6765, 6835,
                6905, 6975, 7045, 7115, 7185, 7255, 7325, 7395, 7465, 7535,
                7605, 7675, 7745, 7815, 7885, 7955, 8025, 8095, 8165
            )

            val frequencyData = FrequencyData(DvbCountry.NEWZEALAND)
            frequencyData.channels.addAll(generateChannels(6, 12, frequencys35, 7))
            // The 49 entries cover channels 21 to 69. The extra channel 9 entry is inserted the
            // same way as for Australia, landing at position 4.
            frequencyData.channels.addAll(generateChannels(21, 69, frequencys42, 7))
            // Second channel 9 entry, placed right after the first one
            frequencyData.channels.add((frequencyData.getIndex(9) + 1), FrequencyData.FrequencyChannel(9, 2055, 7))

            return frequencyData
        }

        private fun generateIe(): FrequencyData {
            val frequencyData = FrequencyData(DvbCountry.IRELAND)
            // Produces (7780 - 4740) / 80 + 1 = 39 channels, numbered 21 to 59.
            frequencyData.channels.addAll(generateChannelsByFreq(4740,7780,80,21, 8))

            return frequencyData
        }

        private fun generateUk(): FrequencyData {
            val frequencyData = FrequencyData(DvbCountry.UK)
            // Produces forty channels, numbered 21 to 60, with the last at 7860.
            frequencyData.channels.addAll(generateChannelsByFreq(4740,7860,80,21, 8))
            // Removal goes by channel number rather than position, so once 36 is gone,
            // getIndex(38) still finds the right entry even though later positions have shifted by
            // one.
            frequencyData.channels.removeAt(frequencyData.getIndex(36))
            frequencyData.channels.removeAt(frequencyData.getIndex(38))

            return frequencyData
        }

        private fun generateAtsc(): FrequencyData {
            val frequencyData = FrequencyData(DvbCountry.ATSC)
            // Each call starts a new run of 6 MHz channels in steps of 60. Channels 2 to 4 sit at
            // 570, 630 and 690, channels 5 and 6 at 790 and 850, channels 7 to 13 end at 2130, and
            // channels 14 to 51 end at 4730 + 37 * 60 = 6950.
            frequencyData.channels.addAll(generateChannels(2, 4, 570, 60, 6))
            frequencyData.channels.addAll(generateChannels(5, 6, 790, 60, 6))
            frequencyData.channels.addAll(generateChannels(7, 13, 1770, 60, 6))
            frequencyData.channels.addAll(generateChannels(14, 51, 4730, 60, 6))

            return frequencyData
        }
    }
}
