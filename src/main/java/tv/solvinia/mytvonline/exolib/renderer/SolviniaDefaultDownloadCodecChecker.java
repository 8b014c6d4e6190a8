/*
 * evaluate returns false for the listed Dolby mime types unless persist.sys.audio.addflag holds a
 * value other than "0", and for the DTS types unless persist.sys.audio.addflag2 does. It returns
 * true for any other format, including one with no sample mime type.
 */
package tv.solvinia.mytvonline.exolib.renderer;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Predicate;

import tv.solvinia.mytvonline.exolib.util.Utils;

public class SolviniaDefaultDownloadCodecChecker implements Predicate<Format> {

    @Override
    public boolean evaluate(Format format) {
        String mime = format.sampleMimeType;
        if (mime == null) {
            // wrong format
            return true;

        } else {
            switch (mime) {
                case "audio/eac3-joc":
                case "audio/ac3":
                case "audio/eac3":
                case "audio/true-hd":
                    // An unset property falls back to "0", which makes the result false.
                    return !"0".equals(Utils.getSystemProperty("persist.sys.audio.addflag", "0"));

                case "audio/dtshd;profile=lbr":
                case "audio/dts.hd":
                case "audio/dtshd":
                    return !"0".equals(Utils.getSystemProperty("persist.sys.audio.addflag2", "0"));

                default:
                    break;
            }
        }

        return true;
    }
}
