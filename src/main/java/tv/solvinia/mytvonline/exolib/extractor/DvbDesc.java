/*
 * Parses the descriptor loops of DVB service information tables into DvbDesc objects.
 * parseSequence walks the bytes up to an end position and calls parse once per descriptor. parse
 * reads the tag and length bytes, hands the payload to the nested parser for that tag, then jumps
 * to the payload end, so a parser that reads too little or too much does not shift the next
 * descriptor. Each nested Desc subclass holds the decoded fields of one descriptor type and reads
 * text through DvbCharCode. Descriptors with no parser, an unknown tag or a null result are left
 * out of the returned list.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import android.util.Pair;

import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.exolib.util.Logger;

@SuppressWarnings("unused")
public class DvbDesc {

    public static final Logger logger = SiMonitor.logger;

    /**
     * Each parse call reads at least the 2 header bytes, so the loop always advances. A parse error
     * is printed and ends reading.
     */
    public static List<DvbDesc> parseSequence(ParsableByteArray ba, int endPosition) {
        List<DvbDesc> dvbDescList = new ArrayList<>();
        int headerSize = 2;

        // The loop needs more than 2 bytes left, so a final descriptor with an empty payload is
        // not read; for example, with endPosition 10 and position 8 it stops.
        while (endPosition > ba.getPosition() + headerSize) {
            try {
                DvbDesc desc = DvbDesc.parse(ba, endPosition);
                if (desc != null && desc.innerDesc != null && desc.tag != 0) {
                    dvbDescList.add(desc);
                }
            } catch (DvbParseException e) {
                e.printStackTrace();
                break;
            }
        }
        // After the loop or a break the position moves to endPosition, so the caller continues
        // after the whole loop even when parsing stopped early.
        ba.setPosition(endPosition);

        return dvbDescList;
    }

    public static DvbDesc parse(ParsableByteArray source, int endPosition) throws DvbParseException {
        int tag = source.readUnsignedByte();
        DvbDesc desc = new DvbDesc(tag);
        int length = source.readUnsignedByte();

        // A declared length that runs past the outer end is an error, which parseSequence turns
        // into the end of the list.
        if (source.getPosition() + length > endPosition) {
            throw new DvbParseException("Length is so large!");
        }

        // From here on, endPosition is the end of this descriptor's payload.
        endPosition = source.getPosition() + length;

        switch (tag) {
        case 0x48: // service descriptor
            desc.innerDesc = Service.parse(source, length);
            break;
        case 0x4D: // short event descriptor
            desc.innerDesc = ShortEvent.parse(source, length);
            break;
        case 0x4E: // extended event descriptor
            desc.innerDesc = ExtendEvent.parse(source, length);
            break;
        case 0x41: // service list descriptor
            desc.innerDesc = ServiceList.parse(source, length);
            break;
        // These tags are only logged and keep a null innerDesc, so parseSequence drops them.
        case 0x40:
        case 0x43: // satellite delivery system descriptor
        case 0x44: // cable delivery system descriptor
        case 0x47: // bouquet name descriptor
            logger.w("Not handle tag(0x%x)", tag);
            break;
        case 0x5a: // terrestrial delivery system descriptor
            desc.innerDesc = TerrestrialDeliverySystem.parse(source, length);
            break;
        case 0x58: // local time offset descriptor
            desc.innerDesc = LocalTimeOffset.parse(source, length);
            break;
        case 0x55: // parental rating descriptor
            desc.innerDesc = ParentalRating.parse(source, length);
            break;
        case 0x53:
            desc.innerDesc = ShortEvent.parse(source, length);
            break;
        case 0x83: // service definitions proprietary.
        case 0x88:
            desc.innerDesc = DvbLogicalChannel.parse(tag, source, length);
            break;
        case 0x5D:
            desc.innerDesc = ShortEvent.parse(source, length);
            break;
        case 0xCD:
            desc.innerDesc = ShortEvent.parse(source, length);
            break;
        case 0x5B:
            logger.w("Not handle tag(0x%x)", tag);
            break;
        default:
            logger.v("Not handle tag(0x%x)", tag);
            desc = new DvbDesc(0); // tag 0 makes parseSequence drop it
            break;
        }
        // Resetting to the payload end makes the next read start at the following tag, whatever
        // the nested parser consumed.
        source.setPosition(endPosition);

        return desc;
    }

    public static class DvbParseException extends Exception {
        public DvbParseException(String message) {
            super(message);
        }
    }

    /**
     * Decoded payload, or null when the tag has no parser or the parser returned null.
     */
    public Desc innerDesc;
    public final int tag;

    public DvbDesc(int tag) {
        this.tag = tag;
    }

    /**
     * Empty base type that lets innerDesc hold any of the payload classes below.
     */
    public static class Desc {

    }

    public static class Skeleton extends Desc {
        public static Desc parse(ParsableByteArray source, int length) throws DvbParseException {
            ParsableBitArray bitArray = new ParsableBitArray(new byte[10]);
            return null;
        }
    }

    public static class Service extends Desc {
        public int serviceType;
        public int serviceProviderNameLength;
        public String serviceProviderName;
        public int serviceNameLength;
        public String serviceName;

        /**
         * Layout: one service type byte, then a length-prefixed provider name and a
         * length-prefixed service name. After decoding, each length field holds the decoded string
         * length from DvbCharCode rather than the byte count, and the position is reset to the
         * name's byte end.
         */
        public static Desc parse(ParsableByteArray source, int length) throws DvbParseException {
            Service desc = new Service();
            int endPosition = source.getPosition() + length;

            desc.serviceType = source.readUnsignedByte();
            desc.serviceProviderNameLength = source.readUnsignedByte();

            int name_end = source.getPosition() + desc.serviceProviderNameLength;
            if (desc.serviceProviderNameLength > 0) {
                StringBuilder sb = new StringBuilder();
                desc.serviceProviderNameLength = DvbCharCode
                        .convertUtfFromDvb(null, source, desc.serviceProviderNameLength,
                                sb);
                desc.serviceProviderName = sb.toString();
                source.setPosition(name_end);
            }

            // The service name length byte is read even when the provider name is empty.
            if ((desc.serviceNameLength = source.readUnsignedByte()) > 0) {
                name_end = source.getPosition() + desc.serviceNameLength;
                StringBuilder sb = new StringBuilder();
                desc.serviceNameLength = DvbCharCode
                        .convertUtfFromDvb(null, source, desc.serviceNameLength,
                                sb);
                desc.serviceName = sb.toString();
                source.setPosition(name_end);
            }
            // Reading past the payload end is reported as a parse error.
            if (source.getPosition() > endPosition) {
                throw new DvbParseException("Parsing Fail in Service Desc");
            }

            return desc;
        }
    }

    public static class ShortEvent extends Desc {
        public byte[] lang;
        public int eventNameLength;
        public String eventName;
        public int textLength;
        public String text;

        public static Desc parse(ParsableByteArray source, int length) throws DvbParseException {
            // Payloads under 6 bytes give null, so parseSequence drops the descriptor.
            if (length < 6) { // skip, too short
                logger.v("Skip, short.");
                return null;
            }

            ShortEvent desc = new ShortEvent();
            desc.lang = new byte[3];
            // The three language bytes are kept raw, with no charset conversion.
            source.readBytes(desc.lang, 0, 3);

            desc.eventNameLength = source.readUnsignedByte();
            if (desc.eventNameLength > 0) {
                int end_of_item = source.getPosition() + desc.eventNameLength;
                StringBuilder sb = new StringBuilder();
                // As in Service, the length field ends up holding the decoded string length.
                desc.eventNameLength = DvbCharCode
                        .convertUtfFromDvb(null, source, desc.eventNameLength, sb);
                desc.eventName = sb.toString();
                source.setPosition(end_of_item);
            }

            desc.textLength = source.readUnsignedByte();
            if (desc.textLength > 0) {
                int end_of_item = source.getPosition() + desc.textLength;
                StringBuilder sb = new StringBuilder();
                desc.textLength = DvbCharCode
                        .convertUtfFromDvb(null, source, desc.textLength, sb);
                desc.text = sb.toString();
                source.setPosition(end_of_item);
            }

            return desc;
        }
    }

    public static class ExtendEvent extends Desc {
        public byte[] languageCode;
        public int lengthOfItems;
        public int textLength;

        public static Desc parse(ParsableByteArray source, int length) throws DvbParseException {
            ExtendEvent desc = new ExtendEvent();
            ParsableBitArray bitArray = new ParsableBitArray(new byte[2]);

            // The first payload byte holds two 4-bit fields that are read but not stored;
            // readBytes also resets the bit array's position to 0.
            source.readBytes(bitArray, 1);
            bitArray.readBits(4);
            bitArray.readBits(4);

            desc.languageCode = new byte[3];
            source.readBytes(desc.languageCode, 0, 3);

            desc.lengthOfItems = source.readUnsignedByte();
            // The item list is skipped by its byte length without being parsed.
            source.setPosition(source.getPosition() + desc.lengthOfItems);

            if ((desc.textLength = source.readUnsignedByte()) > 0) {
                int end_of_item = source.getPosition() + desc.textLength;
                StringBuilder sb = new StringBuilder();
                // textLength ends up holding the decoded length, not the byte count.
                desc.textLength = DvbCharCode
                        .convertUtfFromDvb(null, source, desc.textLength, sb);
                sb.toString();
                source.setPosition(end_of_item);
            }

            return desc;
        }

    }

    public static class ParentalRating extends Desc {

        public ArrayList<Pair<byte[], Integer>> list = new ArrayList<>();

        /**
         * Entries are 3 code bytes plus one rating byte, read until the position reaches the
         * payload end; for example, length 8 gives two entries.
         */
        public static Desc parse(ParsableByteArray source, int length) throws DvbParseException {
            ParentalRating desc = new ParentalRating();
            ParsableBitArray bitArray = new ParsableBitArray(new byte[10]);

            int end = source.getPosition() + length;
            while (source.getPosition() < end) {
                byte[] code = new byte[3];
                source.readBytes(code, 0, 3);
                int age = source.readUnsignedByte();
                desc.list.add(Pair.create(code, age));
            }

            return desc;
        }
    }

    public static class LocalTimeOffset extends Desc {
        public byte[] contryCode;
        public int contryRegionId;
        public boolean localTimeOffsetPolarity;
        public int localTimeOffset;
        public long timeOfChange;
        public int nextTimeOffset;

        /**
         * Each 13-byte entry is 3 country code bytes, then 10 bytes of bit fields: a 6-bit region
         * id, a skipped bit, the polarity bit, a 16-bit offset, a 40-bit time of change and a
         * 16-bit next offset, 80 bits in all. The fields are overwritten for each entry, so with
         * length 26 the second entry's values remain, and with a length under 13 they stay at
         * their defaults.
         */
        public static Desc parse(ParsableByteArray source, int length) throws DvbParseException {
            ParsableBitArray bitArray = new ParsableBitArray(new byte[10]);
            LocalTimeOffset desc = new LocalTimeOffset();
            desc.contryCode = new byte[3];

            int headerSize = 0;
            // each entry takes 13 bytes; only whole entries are read
            while (headerSize + 13 <= length) {
                source.readBytes(desc.contryCode, 0, 3);
                // readBytes resets the bit array to position 0, so each entry's bits are read from
                // the start.
                source.readBytes(bitArray, 10);
                desc.contryRegionId = bitArray.readBits(6);

                bitArray.readBit(); // skip
                desc.localTimeOffsetPolarity = bitArray.readBit();
                desc.localTimeOffset = bitArray.readBits(16);

                // Times and offsets are stored as read, with no conversion.
                desc.timeOfChange = bitArray.readBitsToLong(40);

                desc.nextTimeOffset = bitArray.readBits(16);

                headerSize += 13;
            }

            return desc;
        }
    }

    public static class TerrestrialDeliverySystem extends Desc {
        public long centreFrequency;
        public byte bandwidth;
        public byte constellation;
        public byte hierarchyInfo;
        public byte codeRateHP;
        public byte codeRateLP;
        public byte guardInterval;
        public byte transmissionMode;
        public boolean otherFrequencyFlag;

        /**
         * Reads 7 bytes whatever length says: a 4-byte centre frequency, then 24 bits of fields (3
         * bandwidth, 5 skipped, 2 constellation, 3 hierarchy, 3 and 3 code rates, 2 guard
         * interval, 2 transmission mode, 1 other-frequency flag). parse skips any remaining
         * payload.
         */
        public static Desc parse(ParsableByteArray source, int length)
                throws DvbParseException {
            TerrestrialDeliverySystem desc = new TerrestrialDeliverySystem();
            ParsableBitArray bitArray = new ParsableBitArray(new byte[3]);

            desc.centreFrequency = source.readUnsignedInt();
            source.readBytes(bitArray, 3);
            desc.bandwidth = (byte) bitArray.readBits(3);
            bitArray.skipBits(5);
            desc.constellation = (byte) bitArray.readBits(2);
            desc.hierarchyInfo = (byte) bitArray.readBits(3);
            desc.codeRateHP = (byte) bitArray.readBits(3);
            desc.codeRateLP = (byte) bitArray.readBits(3);
            desc.guardInterval = (byte) bitArray.readBits(2);
            desc.transmissionMode = (byte) bitArray.readBits(2);
            desc.otherFrequencyFlag = bitArray.readBit();

            return desc;
        }
    }

    public static class DvbLogicalChannel extends Desc {

        public static class LogicalChannel {
            /**
             * tsid and onid are not filled in by parse; tag records which descriptor tag, 0x83 or
             * 0x88, the entry came from.
             */
            public int tsid;
            public int onid;
            public int serviceId;
            public int tag;

            public boolean visibleFlag;
            public int channelNumber;
        }

        public ArrayList<LogicalChannel> channels = new ArrayList<>();

        /**
         * Each 4-byte entry is a 16-bit service id, then a visible flag bit, 5 skipped bits and a
         * 10-bit channel number; for example, length 9 gives two entries, and parse skips the last
         * byte.
         */
        public static Desc parse(int tag, ParsableByteArray source, int length) {
            ParsableBitArray bitArray = new ParsableBitArray(new byte[2]);
            DvbLogicalChannel desc = new DvbLogicalChannel();

            int headerSize = 0;
            // each entry takes 4 bytes; only whole entries are read
            while (headerSize + 4 <= length) {
                LogicalChannel ch = new LogicalChannel();

                ch.tag = tag;
                ch.serviceId = source.readUnsignedShort();

                source.readBytes(bitArray, 2);
                ch.visibleFlag = bitArray.readBit();
                bitArray.skipBits(5);
                ch.channelNumber = bitArray.readBits(10);

                desc.channels.add(ch);

                headerSize += 4;
            }

            return desc;
        }
    }

    public static class ServiceList extends Desc {

        public ArrayList<Pair<Integer, Integer>> services = new ArrayList<>();

        /**
         * Each 3-byte entry becomes a pair of the 2-byte value followed by the 1-byte value; Java
         * evaluates the arguments left to right, which keeps that order.
         */
        public static Desc parse(ParsableByteArray source, int length) {
            ServiceList desc = new ServiceList();

            int headerSize = 0;
            // each entry takes 3 bytes; only whole entries are read
            while (headerSize + 3 <= length) {
                Pair<Integer, Integer> pair = Pair
                        .create(source.readUnsignedShort(), source.readUnsignedByte());
                desc.services.add(pair);
                headerSize += 3;
            }

            return desc;
        }
    }
}
