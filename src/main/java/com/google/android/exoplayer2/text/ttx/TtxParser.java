/*
 * Turns raw teletext packets into styled text rows for one selected page and then into subtitle
 * cues. decode walks the buffer in 46-byte packets and keeps only rows whose page matches the
 * static ttx_magazinePage. It decodes the header bytes through lookup tables, applies colour, box
 * and size control codes, and stores each row in ttxLines. buildCueList later reads ttxLines in
 * row pairs, so rows persist across decode calls until reset or a page-clear header empties them.
 * The selected page and the per-magazine page cache are static, shared by every instance.
 */
package com.google.android.exoplayer2.text.ttx;

import android.graphics.Color;
import android.text.Layout;
import android.util.Log;

import com.google.android.exoplayer2.text.Cue;

import java.util.ArrayList;
import java.util.List;

final class TtxParser
{

    private static final String TAG = "TtxParser";

    /**
     * Selected page as (magazine << 8) | page byte; since it is static, the last TtxParser
     * constructed decides the page for all instances.
     */
    static int ttx_magazinePage;

    /**
     * Lookup table indexed by an unsigned byte; decode maps every text byte of a row through it
     * before telling control codes from characters.
     */
    private static int[] _ttxBitRevTable = new int[] { 0xFF, 0x00, 0x40, 0xC0,
            0x20, 0xA0, 0xE0, 0x60, 0x10, 0x90, 0xD0, 0x50, 0xB0, 0x30, 0x70,
            0xF0, 0x08, 0x88, 0xC8, 0x48, 0xA8, 0x28, 0x68, 0xE8, 0x98, 0x18,
            0x58, 0xD8, 0x38, 0xB8, 0xF8, 0x78, 0x04, 0x84, 0xC4, 0x44, 0xA4,
            0x24, 0x64, 0xE4, 0x94, 0x14, 0x54, 0xD4, 0x34, 0xB4, 0xF4, 0x74,
            0x8C, 0x0C, 0x4C, 0xCC, 0x2C, 0xAC, 0xEC, 0x6C, 0x1C, 0x9C, 0xDC,
            0x5C, 0xBC, 0x3C, 0x7C, 0xFC, 0x02, 0x82, 0xC2, 0x42, 0xA2, 0x22,
            0x62, 0xE2, 0x92, 0x12, 0x52, 0xD2, 0x32, 0xB2, 0xF2, 0x72, 0x8A,
            0x0A, 0x4A, 0xCA, 0x2A, 0xAA, 0xEA, 0x6A, 0x1A, 0x9A, 0xDA, 0x5A,
            0xBA, 0x3A, 0x7A, 0xFA, 0x86, 0x06, 0x46, 0xC6, 0x26, 0xA6, 0xE6,
            0x66, 0x16, 0x96, 0xD6, 0x56, 0xB6, 0x36, 0x76, 0xF6, 0x0E, 0x8E,
            0xCE, 0x4E, 0xAE, 0x2E, 0x6E, 0xEE, 0x9E, 0x1E, 0x5E, 0xDE, 0x3E,
            0xBE, 0xFE, 0x7E, 0x01, 0x81, 0xC1, 0x41, 0xA1, 0x21, 0x61, 0xE1,
            0x91, 0x11, 0x51, 0xD1, 0x31, 0xB1, 0xF1, 0x71, 0x89, 0x09, 0x49,
            0xC9, 0x29, 0xA9, 0xE9, 0x69, 0x19, 0x99, 0xD9, 0x59, 0xB9, 0x39,
            0x79, 0xF9, 0x85, 0x05, 0x45, 0xC5, 0x25, 0xA5, 0xE5, 0x65, 0x15,
            0x95, 0xD5, 0x55, 0xB5, 0x35, 0x75, 0xF5, 0x0D, 0x8D, 0xCD, 0x4D,
            0xAD, 0x2D, 0x6D, 0xED, 0x9D, 0x1D, 0x5D, 0xDD, 0x3D, 0xBD, 0xFD,
            0x7D, 0x83, 0x03, 0x43, 0xC3, 0x23, 0xA3, 0xE3, 0x63, 0x13, 0x93,
            0xD3, 0x53, 0xB3, 0x33, 0x73, 0xF3, 0x0B, 0x8B, 0xCB, 0x4B, 0xAB,
            0x2B, 0x6B, 0xEB, 0x9B, 0x1B, 0x5B, 0xDB, 0x3B, 0xBB, 0xFB, 0x7B,
            0x07, 0x87, 0xC7, 0x47, 0xC7, 0x27, 0x67, 0xE7, 0x97, 0x17, 0x57,
            0xD7, 0x37, 0xB7, 0xF7, 0x77, 0x8F, 0x0F, 0x4F, 0xCF, 0x2F, 0xAF,
            0xEF, 0x6F, 0x1F, 0x9F, 0xDF, 0x5F, 0xBF, 0x3F, 0x7F, 0xFF };

    /**
     * Lookup table indexed by an unsigned byte whose entries are 0x00..0x0f or 0xff; decode uses
     * it for every header byte it reads.
     */
    private static int[] ttxHamming8_4Tbl = new int[] { 0x01, 0xff, 0xff, 0x08,
            0xff, 0x0c, 0x04, 0xff, 0xff, 0x08, 0x08, 0x08, 0x06, 0xff, 0xff,
            0x08, 0xff, 0x0a, 0x02, 0xff, 0x06, 0xff, 0xff, 0x0f, 0x06, 0xff,
            0xff, 0x08, 0x06, 0x06, 0x06, 0xff, 0xff, 0x0a, 0x04, 0xff, 0x04,
            0xff, 0x04, 0x04, 0x00, 0xff, 0xff, 0x08, 0xff, 0x0d, 0x04, 0xff,
            0x0a, 0x0a, 0xff, 0x0a, 0xff, 0x0a, 0x04, 0xff, 0xff, 0x0a, 0x03,
            0xff, 0x06, 0xff, 0xff, 0x0e, 0x01, 0x01, 0x01, 0xff, 0x01, 0xff,
            0xff, 0x0f, 0x01, 0xff, 0xff, 0x08, 0xff, 0x0d, 0x05, 0xff, 0x01,
            0xff, 0xff, 0x0f, 0xff, 0x0f, 0x0f, 0x0f, 0xff, 0x0b, 0x03, 0xff,
            0x06, 0xff, 0xff, 0x0f, 0x01, 0xff, 0xff, 0x09, 0xff, 0x0d, 0x04,
            0xff, 0xff, 0x0d, 0x03, 0xff, 0x0d, 0x0d, 0xff, 0x0d, 0xff, 0x0a,
            0x03, 0xff, 0x07, 0xff, 0xff, 0x0f, 0x03, 0xff, 0x03, 0x03, 0xff,
            0x0d, 0x03, 0xff, 0xff, 0x0c, 0x02, 0xff, 0x0c, 0x0c, 0xff, 0x0c,
            0x00, 0xff, 0xff, 0x08, 0xff, 0x0c, 0x05, 0xff, 0x02, 0xff, 0x02,
            0x02, 0xff, 0x0c, 0x02, 0xff, 0xff, 0x0b, 0x02, 0xff, 0x06, 0xff,
            0xff, 0x0e, 0x00, 0xff, 0xff, 0x09, 0xff, 0x0c, 0x04, 0xff, 0x00,
            0x00, 0x00, 0xff, 0x00, 0xff, 0xff, 0x0e, 0xff, 0x0a, 0x02, 0xff,
            0x07, 0xff, 0xff, 0x0e, 0x00, 0xff, 0xff, 0x0e, 0xff, 0x0e, 0x0e,
            0x0e, 0x01, 0xff, 0xff, 0x09, 0xff, 0x0c, 0x05, 0xff, 0xff, 0x0b,
            0x05, 0xff, 0x05, 0xff, 0x05, 0x05, 0xff, 0x0b, 0x02, 0xff, 0x07,
            0xff, 0xff, 0x0f, 0x0b, 0x0b, 0xff, 0x0b, 0xff, 0x0b, 0x05, 0xff,
            0xff, 0x09, 0x09, 0x09, 0x07, 0xff, 0xff, 0x09, 0x00, 0xff, 0xff,
            0x09, 0xff, 0x0d, 0x05, 0xff, 0x07, 0xff, 0xff, 0x09, 0x07, 0x07,
            0x07, 0xff, 0xff, 0x0b, 0x03, 0xff, 0x07, 0xff, 0xff, 0x0e };

    /**
     * Last page byte seen in a row 0 header, indexed by magazine 0..7 and starting at 0xff; it is
     * static, so reset does not clear it.
     */
    static int[] page_cache = new int[] { 0xff, 0xff, 0xff, 0xff, 0xff,
            0xff, 0xff, 0xff };

    /**
     * Characters that a national option replaces; a match's position here picks the replacement at
     * the same position in the chosen nationalCode row.
     */
    private static char[] inputCharset = new char[] { '#', '$', '@', '[', '\\', ']', '^', '_', '`', '{', '|', '}', '~' };

    private static char[] engCharset = new char[] { 0x00a3, '$', '@', 0x2190, 0x00bd, 0x2192, 0x2191, '#', 0x2500, 0x00BC, 0x2016, 0x00BE, 0x00F7 };
    private static char[] gerCharset = new char[] { 0x0023, 0x0024, 0x00a7, 0x00c4, 0x00d6, 0x00dc, 0x005e, 0x005f, 0x00b0, 0x00e4, 0x00f6, 0x00fc, 0x00df };
    private static char[] sweCharset = new char[] { 0x0023, 0x00a4, 0x00c9, 0x00c4, 0x00d6, 0x00c5, 0x00dc, 0x005f, 0x00e9, 0x00e4, 0x00f6, 0x00e5, 0x00fc };
    private static char[] itaCharset = new char[] { 0x00a3, 0x0024, 0x00e9, 0x00b0, 0x00e7, 0x2192, 0x2191, 0x0023, 0x00f9, 0x00e0, 0x00f2, 0x00e8, 0x00ec };
    private static char[] fraCharset = new char[] { 0x00e9, 0x00ef, 0x00e0, 0x00eb, 0x00ea, 0x00f9, 0x00ee, 0x0023, 0x00e8, 0x00e2, 0x00f4, 0x00fb, 0x00e7 };
    private static char[] porCharset = new char[] { 0x00e7, 0x0024, 0x00a1, 0x00e1, 0x00e9, 0x00ed, 0x00f3, 0x00fa, 0x00bf, 0x00fc, 0x00f1, 0x00e8, 0x00e0 };
    private static char[] czeCharset = new char[] { 0x0023, 0x016f, 0x010d, 0x0165, 0x017e, 0x00fd, 0x00ed, 0x0159, 0x00e9, 0x00e1, 0x011b, 0x00fa, 0x0161 };

    /**
     * Replacement rows indexed by national option 0..6, each in inputCharset order; option 7 has
     * no row, and convertNationalSubset leaves characters unchanged for it.
     */
    private static char[][] nationalCode = new char[][] { engCharset, gerCharset, sweCharset, itaCharset, fraCharset, porCharset, czeCharset };

    /**
     * National option 0..7 from the latest row 0 of the selected page, hidden or not; it persists
     * across calls and applies to every later text character.
     */
    int charInput = 0;

    /**
     * Number of row slots; rows decoded at 24 or above are dropped, and a page clear sets decode's
     * count to this value.
     */
    private static final int MAX_LINE = 24;

    /**
     * One builder per row number; slots stay null until clearLines fills them, and decode replaces
     * single slots as rows arrive.
     */
    TeletextStringBuilder ttxLines[] = new TeletextStringBuilder[MAX_LINE];

    /**
     * Only the static page is set here; the slots stay null until clearLines runs, through reset
     * or a page-clear header, which buildCueList needs before it reads them.
     */
    public TtxParser(int magazinePage)
    {
        ttx_magazinePage = magazinePage;
    }

    public void reset() {
        clearLines();
    }

    /**
     * Gives every slot a fresh empty builder, dropping all stored text; buildCueList reads even
     * slots directly and relies on them being filled.
     */
    void clearLines() {
        for (int i = 0; i < ttxLines.length; i++) {
            ttxLines[i] = new TeletextStringBuilder();
        }
    }

    /**
     * Parses whole 46-byte packets from the first size bytes and returns a count: one per row
     * stored this call, or MAX_LINE plus later rows after a page clear. For example a clear header
     * then two text rows returns 26, and a buffer with no matching rows returns 0, which
     * TtxDecoder treats as no change.
     */
    public int decode(byte[] data, int size)
    {
        List<TeletextStringBuilder> ss_listS = new ArrayList<>();

        int isOnScreen = 0;

        // teletext subPackets
        char cs[] = new char[40];
        // offset of the current 46-byte packet
        int s = 0;
        // Bounding by both size and the array length keeps the walk inside data when size is too
        // large; bytes after the last whole packet are ignored.
        int limit = Math.min(size, data.length);

        while (s + 46 <= limit)
        {

            int mrag = data[s + 0] & 0xff;

            int packetType = mrag;
            // Only packets whose first byte is 2 or 3 are parsed as rows; any other packet is
            // skipped whole by the else branch.
            if (packetType == 3 || packetType == 2) {
                int ttxLine = 0;
                int ttxMagazine = 0;
                int ttxPage = 0;


                // From here s is two bytes into the packet, so its remaining bytes are s..s+43 and
                // each skip adds 44 to reach the next packet.
                s += 2;
                ttxLine = data[s] & 0x1f;

                // A first filter on the low five bits of the byte after the header drops values
                // outside 7..22 before any table lookup; the row actually used is recomputed
                // below.
                if (ttxLine < 7 || ttxLine > 22) {
                    s += 44; // goto next packet;
                    continue;
                }

                // magazine number and row address, Hamming 8/4 coded
                int mag_m = ttxHamming8_4Tbl[(data[s+2] & 0xff)];
                int mag_l = ttxHamming8_4Tbl[(data[s+3] & 0xff)];
                // The row takes its low bit from bit 3 of mag_m and its upper bits from mag_l;
                // e.g. mag_m 0x9 and mag_l 0x3 give row (3 << 1) | 1 = 7 in magazine 1.
                ttxLine = (mag_l << 1) | (mag_m >> 3);
                ttxLine &= 0xff;
                ttxMagazine = mag_m & 0x7;
                // A table value of 0xff in either header byte yields a row of at least 31, so this
                // check also drops those packets.
                if (ttxLine >= MAX_LINE) {
                    s += 44;
                    continue;
                }

                // Row 0 refreshes its magazine's cached page byte, high nibble from s+5 and low
                // nibble from s+4; e.g. nibbles 8 and 8 cache 0x88.
                if (ttxLine == 0) {
                    page_cache[ttxMagazine] = ((ttxHamming8_4Tbl[(data[s + 5] & 0xff)] << 4) & 0xF0) | (ttxHamming8_4Tbl[(data[s + 4] & 0xff)] & 0xf);
                }

                // E.g. magazine 1 with cached 0x88 gives 0x188, which must equal the constructor's
                // page; before any row 0 for a magazine this is (magazine << 8) | 0xff.
                ttxPage = (ttxMagazine << 8) | page_cache[ttxMagazine];

                if (ttx_magazinePage != ttxPage) {
                    s += 44;
                    continue;
                }

                int rowFlag = 0;
                int lineEnd = 0;
                int lineStart = 0;
                if (ttxLine == 0) {
                    // In row 0, bit 3 of the nibble at s+7 requests a page clear, bit 0 of the
                    // nibble at s+10 hides the row, and bits 1..3 of the nibble at s+11 give the
                    // national option.
                    rowFlag = (ttxHamming8_4Tbl[(data[s + 7] & 0xff)] & 8) >> 3;

                    int lang = ttxHamming8_4Tbl[(data[s + 9] & 0xff)];
                    lang <<= 4;
                    lang |= ttxHamming8_4Tbl[(data[s + 9] & 0xff)];
                    boolean isHidden = (ttxHamming8_4Tbl[(data[s + 10] & 0xff)] & 1) == 1;
                    int rcolour = ttxHamming8_4Tbl[(data[s + 10] & 0xff)];
                    int gcolour = ttxHamming8_4Tbl[(data[s + 10] & 0xff)];
                    int bcolour = ttxHamming8_4Tbl[(data[s + 10] & 0xff)];
                    charInput = (ttxHamming8_4Tbl[(data[s + 11] & 0xff)] & 0xe) >> 1;
                    Log.v("rbrb", "national opt:" + charInput);

                    // A clear empties every slot and sets the count to MAX_LINE, so the decoder
                    // rebuilds cues even when no text row follows; rows stored earlier in this
                    // call are cleared and no longer counted.
                    if (rowFlag == 1) {
                        Log.v("rbrb", "clear page");
                        isOnScreen = MAX_LINE;
                        clearLines();
                    }

                    // A hidden header is not stored, but the clear and national option above have
                    // already taken effect.
                    if (isHidden) {
                        s += 44;
                        continue;
                    }

                    // Row 0 text is the 32 bytes from s+12; like the 40 bytes from s+4 for other
                    // rows, it ends at s+44, one past the packet's last byte.
                    lineStart = s + 12;
                    lineEnd = lineStart + 32;
                } else {
                    lineStart = s + 4;
                    lineEnd = lineStart + 40;
                }

                int realDataSize = 0;

                int tempIndex = 0;

                // Records the last index holding a character above space; trailing spaces and
                // control codes do not move it.
                for (int i = lineStart; i < lineEnd; i++)
                {
                    cs[tempIndex] = (char) _ttxBitRevTable[data[i] & 0xFF];
                    if (cs[tempIndex] > ' ') {
                        realDataSize = tempIndex;
                    }
                    tempIndex++;
                }
                // With no printable character after index 0 the row is skipped and the stored row
                // stays; a row whose sole printable character is at index 0 is skipped as well.
                if( realDataSize == 0) {
                    s += 44;
                    continue;
                }

                TeletextStringBuilder ttxStr = new TeletextStringBuilder();
                // Codes below space set the style of the whole row, and one builder holds one
                // colour, so the last colour code wins; characters 0x20..0x7f are appended after
                // national substitution, spaces included, and codes from 0x80 up are dropped.
                for (int i = 0; i < tempIndex; i++) {

                    if (cs[i] < ' ') {
                        if( cs[i] <= 7 ) {
                            Log.v("rbrb", "["+i +"]font color index:" + (int)cs[i]);
                            switch (cs[i]) {
                                case 0:
                                    ttxStr.setForgroundColor(Color.BLACK);
                                    break;
                                case 1:
                                    ttxStr.setForgroundColor(Color.RED);
                                    break;
                                case 2:
                                    ttxStr.setForgroundColor(Color.GREEN);
                                    break;
                                case 3:
                                    ttxStr.setForgroundColor(Color.YELLOW);
                                    break;
                                case 4:
                                    ttxStr.setForgroundColor(Color.BLUE);
                                    break;
                                case 5:
                                    ttxStr.setForgroundColor(Color.MAGENTA);
                                    break;
                                case 6:
                                    ttxStr.setForgroundColor(Color.CYAN);
                                    break;
                                case 7:
                                    ttxStr.setForgroundColor(Color.WHITE);
                                    break;
                                default:
                                    // unknown color;
                                    Log.v("rbrb", "1 unknown:" + cs[i]);
                                    break;
                            }

                        }
                        else {

                            switch (cs[i]) {
                            case 0x0a: // end of box
                                Log.v("rbrb", "["+i +"]end of box");
                                ttxStr.endBox();
                                break;
                            case 0x0b:  // start of box
                                Log.v("rbrb", "["+i +"]boxStart of box");
                                ttxStr.startBox();
                                break;
                            case 0x0c: // font normal size
                                Log.v("rbrb", "["+i +"]font normal size");
                                ttxStr.setFontSize(TeletextStringBuilder.FONT_SIZE_NORMAL);
                                break;
                            case 0x0d: // font double height
                                Log.v("rbrb", "["+i +"]font double height");
                                ttxStr.setFontSize(TeletextStringBuilder.FONT_SIZE_DOUBLE_HEIGHT);
                                break;
                            case 0x0e: // font double width
                                Log.v("rbrb", "["+i +"]font double width");
                                ttxStr.setFontSize(TeletextStringBuilder.FONT_SIZE_DOUBLE_WIDTH);
                                break;
                            case 0x0f: // font double size
                                Log.v("rbrb", "["+i +"]font double size");
                                ttxStr.setFontSize(TeletextStringBuilder.FONT_SIZE_DOUBLE);
                                break;
                            case 0x1c:
                                Log.v("rbrb", "["+i +"]black background");
                                ttxStr.setBackgroundColor(Color.BLACK);
                                break;
                            case 0x1d:
                                Log.v("rbrb", "["+i +"]background is font color");
                                // Uses the foreground colour set so far in the row, so a later
                                // colour code does not change this background.
                                ttxStr.setBackgroundColor(ttxStr.getForgroundColor());
                                break;
                            default:
                                // unknown control code;
                                Log.v("rbrb", "unknown:" + cs[i]);
                                break;
                        }
                        }
                    } else if (cs[i] < 0x80) {
                        ttxStr.append(convertNationalSubset(cs[i], charInput));
                    }
                }

                String tString = ttxStr.boxString.toString();

                Log.v("rbrb", "line[" + ttxLine + "] data:" + byteArrayToHexString(cs));
                Log.v("rbrb", "line str:" + tString);
                // Replaces the slot for this row number, so a later packet for the same row
                // overwrites earlier text even within one call, while each still adds to the
                // count.
                ttxLines[ttxLine] = ttxStr;
                isOnScreen++;
            } else {
                // skip the packet header of packets that are not parsed
                s += 2;
            }
            // Parsed packets and the else branch both end 2 + 44 bytes past the packet start here;
            // the continue paths add their own 44.
            s += 44;
        }

        return isOnScreen;
    }


    /**
     * Looks c up in inputCharset and returns the character at the same position in the option's
     * row, e.g. with option 1 '@' at position 2 becomes U+00A7; unmatched characters pass through,
     * and because the parameter shadows the static array it is reached through this.
     */
    private char convertNationalSubset(char c, int inputCharset) {
        if(  inputCharset > 6)  // no national subset table for this option
            return c;

        int i=0;
        for( char input : this.inputCharset ){
            if( input == c)
                return this.nationalCode[inputCharset][i];
            i++;
        }
        return c;
    }
    /**
     * Formats the low byte of each char as two hex digits and a space, e.g. {0x41, 0x0d} gives "41
     * 0D "; decode uses it in its row log.
     */
    public static String byteArrayToHexString(char[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (char b : bytes) {
            sb.append(String.format("%02X ", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Walks ttxLines in pairs (0,1), (2,3) up to (22,23) because i is stepped twice per pass,
     * making at most one cue per pair. The position argument always uses the even index over 26,
     * so rows 8 and 9 both sit at 8/26, about 0.31. The colour falls back to white when the row's
     * foreground is 0 or black.
     */
    public List<Cue> buildCueList() {
        ArrayList<Cue> mCueList = new ArrayList<>();
        for (int i = 0; i < ttxLines.length; i++) {
            TeletextStringBuilder line = this.ttxLines[i];

            // A non-empty even row wins and hides the odd row's text; an empty even row falls back
            // to the odd row.
            if( !line.isEmpty() ) {
                line = ttxLines[i];
            }
            else line = ttxLines[(i+1)];

            if (!line.isEmpty()) {
                Cue c = new Cue(line.boxString.toString(), Layout.Alignment.ALIGN_NORMAL,
                        ((float) i) / 26,
                        0, 0,
                        Cue.DIMEN_UNSET,
                        Cue.LINE_TYPE_NUMBER, Cue.DIMEN_UNSET,
                        true,
                        Integer.MIN_VALUE,
                        true,
                        line.getForgroundColor() != 0 && line.getForgroundColor() != Color.BLACK? line.getForgroundColor() : Color.WHITE,
                        true, 0, true);

                mCueList.add(c);
            }
            // lines are taken in pairs
            i++;
        }
        return mCueList;
    }

    /**
     * Text of one row plus the style its control codes set; decode fills one per stored row and
     * buildCueList reads its text and foreground colour.
     */
    class TeletextStringBuilder {
        public static final int FONT_SIZE_NORMAL = 0;
        public static final int FONT_SIZE_DOUBLE_HEIGHT = 1;
        public static final int FONT_SIZE_DOUBLE_WIDTH = 2;
        public static final int FONT_SIZE_DOUBLE = 3;

        /**
         * Accumulated row text, read directly by decode and buildCueList; an empty one marks a
         * slot with no row.
         */
        StringBuilder boxString = new StringBuilder();
        boolean boxStart = false;
        /**
         * Stays 0 until a colour code is seen; buildCueList treats 0 like black and shows white.
         */
        private int forgroundColor;
        private int backgroundColor;
        private int font;

        public void setForgroundColor(int color) {
            this.forgroundColor = color;
        }

        public void startBox()
        {
            this.boxStart = true;
        }

        public void endBox(){
            this.boxStart =false;
        }

        public void setFontSize(int fontSize)
        {
            this.font = fontSize;
        }

        public void setBackgroundColor(int color) {
            this.backgroundColor = color;
        }

        public int getForgroundColor() {
            return forgroundColor;
        }

        public TeletextStringBuilder append(char c) {
            this.boxString.append(c);
            return this;
        }

        public boolean isEmpty() {
            return (this.boxString.length() == 0);
        }
    }
}
