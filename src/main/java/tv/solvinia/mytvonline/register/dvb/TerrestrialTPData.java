/*
 * Immutable holder for one terrestrial transponder entry: channel number, channel index, frequency
 * and bandwidth. The constructor sets the values once and the getters only read them, since there
 * are no setters. The field initializers of 0 are always overwritten.
 */
package tv.solvinia.mytvonline.register.dvb;

public class TerrestrialTPData {

    private int channel = 0;
    private int chIdx = 0;
    private int frequency = 0;
    private int bandWidth = 0;

    /**
     * @param channel             : channel number
     * @param chIdx               : channel index
     * @param frequency           : frequency value
     * @param bandWidth           : band width value
     */
    public TerrestrialTPData(int channel,
                             int chIdx,
                             int frequency,
                             int bandWidth) {

        this.channel            = channel;
        this.chIdx              = chIdx;
        this.frequency          = frequency;
        this.bandWidth          = bandWidth;
    }

    public int getChannel() {
        return this.channel;
    }

    public int getChIdx() {
        return this.chIdx;
    }

    public int getFrequency() {
        return this.frequency;
    }

    public int getBandWidth() {
        return this.bandWidth;
    }
}
