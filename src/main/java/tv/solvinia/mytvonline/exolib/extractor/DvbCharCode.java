/*
 * Decodes a DVB text field of length bytes into sb and returns sb's total length. The first byte
 * picks the path: a value of 0x20 or more starts single-byte text that is copied byte by byte,
 * while lower values name a character table, and the remaining bytes are decoded with the matching
 * Java charset.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.UnsupportedEncodingException;

import tv.solvinia.mytvonline.exolib.util.Logger;

/* DVB character code handling. */

@SuppressWarnings("unused")
public class DvbCharCode {

    public static final Logger logger = new Logger("SolviniaExo", "DvbChar", true, 3);

    public static int convertUtfFromDvb(String countryCode, ParsableByteArray ba, int length,
            StringBuilder sb) throws DvbDesc.DvbParseException {
        /*
         * dvb code byte aligned
         * see ETSI EN 300 468
         */

        String charSetString = "Dummy";
        // start marks the field's first byte, so the field ends at start + length.
        int start = ba.getPosition();
        int code1 = ba.readUnsignedByte();

        // character coding standard
        if (0x20 <= code1) {
            while (start + length >= ba.getPosition()) {
                // Bytes 0x80 to 0x9F are dropped, as is an 0xE0 byte followed by one in that
                // range; every other byte becomes a char with the same value.
                if (0x80 <= code1 && code1 <= 0x9F) {
                    code1 = ba.readUnsignedByte();
                    continue;
                } else if (0xE0 == code1) {
                    int code2 = ba.readUnsignedByte();
                    if (0x80 <= code2 && code2 <= 0x9F) {
                        code1 = ba.readUnsignedByte();
                    } else {
                        sb.append((char) code1);
                        code1 = code2;
                    }
                } else {
                    sb.append((char) code1);
                    code1 = ba.readUnsignedByte();
                }
            }
            return sb.length();
        }

        // optional coding standard
        switch (code1) {
        case 0x10: // table number follows in the next two bytes
            // Two more bytes give the table number: 0x0005 gives ISO8859_5, and anything above
            // 0x0F falls back to ISO8859_0.
            int code2 = ba.readUnsignedShort();
            if (code2 <= 0x0F) {
                charSetString = "ISO8859_" + code2;
            } else {
                charSetString = "ISO8859_" + 0;
            }
            break;
        case 0x11: // Unicode
            charSetString = "UTF-16";
            break;
        case 0x01:
        case 0x02:
        case 0x03:
        case 0x04:
        case 0x05:
        case 0x06:
        case 0x07:
        case 0x08:
        case 0x09:
        case 0x0A:
        case 0x0B:
            // Example: 0x01 gives ISO8859_5 and 0x0B gives ISO8859_15.
            charSetString = "ISO8859_" + (code1 + 0x04);
            break;
        case 0x15:
            charSetString = "UTF8";
            break;
        default:
            logger.w("Not handle case(%d)", code1);
            // An unknown code adds nothing, and the callers reset the position themselves.
            return 0; // force return.
        }

        try {
            // Decodes from just after the code bytes to the field end; for example, a 10-byte
            // field starting with 0x11 decodes 9 bytes as UTF-16.
            String s = new String(ba.data, ba.getPosition(), start + length - ba.getPosition(),
                    charSetString);
            sb.append(s);
        } catch (UnsupportedEncodingException e) {
            // A charset name the runtime does not support becomes a DvbParseException, which
            // parseSequence treats as the end of the list.
            throw new DvbDesc.DvbParseException(e.toString());
        }

        return sb.length();
    }
}
