/*
 * Decodes EPG text bytes whose leading bytes name a character set into a Java String.
 * applyStackEpgTextLogic takes raw byte arrays and, when the first byte is 0x0E, first rewrites
 * 0x80 escape pairs. It then passes the list to checkNConvertArrayByteToString. That method reads
 * the first one to three bytes to pick a charset and a prefix length, drops the prefix and decodes
 * the rest. The enum constants are not read by either conversion method.
 */
package tv.solvinia.mytvonline.common.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public enum ExtFont {
    EXTFONT_8859_1,
    EXTFONT_8859_2,
    EXTFONT_8859_3,
    EXTFONT_8859_4,
    EXTFONT_8859_5,
    EXTFONT_8859_6,
    EXTFONT_8859_7,
    EXTFONT_8859_8,
    EXTFONT_8859_9,
    EXTFONT_8859_10,
    EXTFONT_8859_11,
    EXTFONT_8859_12,
    EXTFONT_8859_13,
    EXTFONT_8859_14,
    EXTFONT_8859_15, // 14
    EXTFONT_6937,
    EXTFONT_8859_End,
    EXTFONT_UNICODE,
    EXTFONT_EUCKR,
    EXTFONT_WIN1251,
    EXTFONT_WIN1256,
    EXTFONT_UTF8, // 21
    N_ExtFont;

    public static final byte[] testData = {};

    /**
     * The list is used in place and may lose its last element in the 0x0E case. Null, empty or a
     * single zero byte gives an empty string.
     */
    public static String checkNConvertArrayByteToString(ArrayList<Byte> cVal) {
        if(cVal == null || cVal.size() == 0) {
            Clog.r("", "checkNConvertArrayByteToString cVal empty");
            return "";
        }

        if(cVal.size() == 1 && (byte)cVal.get(0) == 0x00) {
            Clog.r("", "checkNConvertArrayByteToString cVal 1byte is 0");
            return "";
        }

        Byte firstbyte  = (Byte)cVal.get(0).byteValue();
        // The second and third bytes are null when the list is too short, so the header checks
        // test for null before comparing.
        Byte secondbyte = (cVal.size() > 1) ? cVal.get(1).byteValue() : null;
        Byte thirdbyte  = (cVal.size() > 2) ? cVal.get(2).byteValue() : null;

        String enc = "";
        int startIdx = 0;

        // header 0x10 0x05 0x20 is treated as iso-8859-5 with a 3 byte prefix
        if(firstbyte == 0x10 && secondbyte != null && secondbyte == 0x05 && thirdbyte != null && thirdbyte == 0x20) {
            Clog.r("","checkNConvertArrayByteToString 0x10, 0x05, 0x20 (EXTFONT_8859_5)");
            enc = "iso-8859-5";
            startIdx = 3;
        } else {
            // the first byte selects the character set and the number of prefix bytes to skip
            switch(firstbyte) {
                case 0x01:
                    startIdx = 1;
                    enc = "iso-8859-5";
                    break;
                case 0x02:
                    startIdx = 1;
                    enc = "iso-8859-6";
                    break;
                case 0x03:
                    startIdx = 1;
                    enc = "iso-8859-7";
                    break;
                case 0x04:
                    startIdx = 1;
                    enc = "iso-8859-8";
                    break;
                case 0x05:
                    startIdx = 1;
                    enc = "iso-8859-9";
                    break;
                case 0x06:
                    startIdx = 1;
                    enc = "iso-8859-10";
                    break;
                case 0x07:
                    startIdx = 1;
                    enc = "iso-8859-11";
                    break;
                case 0x08:
                    startIdx = 1;
                    enc = "iso-8859-12";
                    break;
                case 0x09:
                    startIdx = 1;
                    enc = "iso-8859-13";
                    break;
                case 0x0A:
                    startIdx = 1;
                    enc = "iso-8859-14";
                    break;
                case 0x0B:
                    startIdx = 1;
                    enc = "iso-8859-15";
                    break;
                // Both prefixes decode the rest as UTF-16, which Java reads as big-endian when no
                // byte-order mark is present.
                case 0x0E:
                case 0x11:
                    startIdx = 1;
                    enc = "utf-16";
                    break;
                case 0x10: //unicode, the third byte selects the table
                    startIdx = 3;
                    // A missing third byte becomes -1 and falls to the default, as does any
                    // unlisted value such as 0x0C. The default decodes the whole list as UTF-8,
                    // header included. Example: 10 00 02 41 skips three bytes and decodes 41 as
                    // ISO-8859-2, giving "A".
                    switch(thirdbyte != null ? thirdbyte : -1)
                    {
                        case 0x01: enc = "iso-8859-1";      break;
                        case 0x02: enc = "iso-8859-2";      break;
                        case 0x03: enc = "iso-8859-3";      break;
                        case 0x04: enc = "iso-8859-4";      break;
                        case 0x05: enc = "iso-8859-5";      break;
                        case 0x06: enc = "iso-8859-6";      break;
                        case 0x07: enc = "iso-8859-7";      break;
                        case 0x08: enc = "iso-8859-8";      break;
                        case 0x09: enc = "iso-8859-9";      break;
                        case 0x0A: enc = "iso-8859-10";     break;
                        case 0x0B: enc = "iso-8859-11";     break;
                        case 0x0D: enc = "iso-8859-13";     break;
                        case 0x0E: enc = "iso-8859-14";     break;
                        case 0x0F: enc = "iso-8859-15";     break;

                        default: enc = "utf-8"; startIdx = 0; break;
                    }
                    break;
                case 0x12:
                    startIdx = 1;
                    enc = "euc-kr";
                    break;
                case 0x15:
                    startIdx = 1;
                    enc = "utf-8";
                    break;
                case 0x17:
                    startIdx = 1;
                    enc = "windows-1251";
                    break;
                case (byte)0x18:
                    startIdx = 1;
                    enc = "windows-1256";
                    break;
                // Any other first byte, including a plain printable character, counts as no
                // header, and the whole list is decoded as UTF-8.
                default:
                    enc = "utf-8";
                    startIdx = 0;
                    break;
            }
        }

        // In the 0x0E UTF-16 case, an even total length leaves an odd payload after the one-byte
        // prefix, so the trailing byte is dropped to keep whole 16-bit units. Example: 0E 00 41 00
        // has size 4; the last 00 goes, and 00 41 decodes to "A". The removal happens inside the
        // log argument, so deleting the log call would also delete the trim.
        if(firstbyte == 0x0E) {
            if(cVal.size() % 2 == 0){
                Clog.r("","checkNConvertArrayByteToString remove last byte:" + cVal.remove(cVal.size()-1));
            }
        }

        // Copies the bytes after the prefix. Charset.forName throws UnsupportedCharsetException
        // for a name the runtime lacks, and nothing here catches it.
        byte[] temp = new byte[cVal.size() - startIdx];
        for(int i=startIdx; i < cVal.size(); i++) {
            temp[i-startIdx] = cVal.get(i);
        }
        String s = new String(temp, Charset.forName(enc));
        // Re-encodes the text as UTF-8 and decodes it with the platform default charset, which is
        // UTF-8 on Android, so well-formed text comes back unchanged.
        return new String((s).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null or empty input returns an empty string without calling the converter.
     */
    public static String applyStackEpgTextLogic(byte[] dataArr) {
        if(dataArr == null || dataArr.length == 0) {
            Clog.d("","applyStackEpgTextLogic empty data");
            return "";
        }

        ArrayList<Byte> filteredValue = new ArrayList<>();

        Byte firstByte = dataArr[0];
        if(firstByte == 0x0E) {

            // 0x80 0x82 becomes 0x00, 0x80 0x81 becomes 0x80
            for(int i=0; i < dataArr.length; i++) {
                Byte curByte = dataArr[i];
                // The last byte has no successor, so it is always copied as is.
                if(i < dataArr.length - 1) {
                    // -128 is 0x80 as a signed byte, and -126 and -127 are 0x82 and 0x81. Example:
                    // 0E 80 82 41 becomes 0E 00 41. Its size of 3 skips the even-length trim, and
                    // 00 41 decodes to "A".
                    if (curByte == -128) {
                        Byte nextByte = dataArr[i + 1];

                        if (nextByte == -126) {
                            filteredValue.add(new Byte((byte)0));
                            i++;
                        } else if (nextByte == -127) {
                            filteredValue.add(new Byte((byte)-128));
                            i++;
                        } else {
                            // A 0x80 followed by any other byte is kept, and the next byte is
                            // handled on its own.
                            filteredValue.add(new Byte(curByte));
                        }
                    } else {
                        filteredValue.add(new Byte(curByte));
                    }
                } else {
                    filteredValue.add(new Byte(curByte));
                }
            }
        } else {

            // Data not starting with 0x0E is copied unchanged.
            for (int i = 0; i < dataArr.length; i++) {
                filteredValue.add(new Byte(dataArr[i]));
            }
        }

        return ExtFont.checkNConvertArrayByteToString(filteredValue);
    }
}
