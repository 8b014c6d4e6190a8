/*
 * DVB variant of the extractor settings: it carries the delivery system and frequency plus
 * chainable tsid, onid and service id, reports isDvb as true and turns reverse PTS handling off.
 */
package tv.solvinia.mytvonline.exolib.extractor;

public class DvbExtractorParam extends DefaultExtractorParam {
    public final int deliverySystem;
    public final long frequency;
    public int tsid;
    public int onid;
    public int serviceId;

    public DvbExtractorParam(int deliverySystem, long frequency) {
        this.deliverySystem = deliverySystem;
        this.frequency = frequency;
    }

    @Override
    public boolean isDvb() {
        return true;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    public int getDeliverySystem() {
        return deliverySystem;
    }

    // without a frequency, an id is built from onid and tsid
    public long getFrequency() {
        // Example: frequency 0, onid 0x1234 and tsid 0x5678 give 0x12345678; the mask keeps only
        // tsid's low 16 bits, so they cannot overwrite onid's bits.
        return frequency == 0 ? ((long) onid << 16) | ((long) tsid & 0x0000FFFF) : frequency;
    }

    public DvbExtractorParam setTsid(int tsid) {
        this.tsid = tsid;
        return this;
    }

    public DvbExtractorParam setOnid(int onid) {
        this.onid = onid;
        return this;
    }

    public DvbExtractorParam setServiceId(int service_id) {
        this.serviceId = service_id;
        return this;
    }

    public int getServiceId() {
        return serviceId;
    }

    @Override
    public boolean getTsReversePTSHandling() {
        return false;
    }
}
