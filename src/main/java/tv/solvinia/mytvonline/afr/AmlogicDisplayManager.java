/*
 * Reads the Amlogic decoder status text from sysfs through MOLTvManager.appSysReadFile and parses
 * channel 0's size and frame rate into a VideoDecoderStatus. Fields not found stay 0, and all stay
 * 0 if the read returns null.
 */
package tv.solvinia.mytvonline.afr;

import android.os.Build;
import android.os.Bundle;

import com.google.android.exoplayer2.video.FpsCalculation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class AmlogicDisplayManager {

    public AmlogicDisplayManager() {
    }

    public VideoDecoderStatus getVideoDecoderStatus() {
        // Stays -1 until a channel header is seen, so lines before the first header are ignored.
        int channel = -1;
        VideoDecoderStatus status = new VideoDecoderStatus();
        Bundle sysFsFile = MOLTvManager.getInstance().appSysReadFile("/sys/class/vdec/vdec_status");
        if (sysFsFile != null) {
            String catOutput = sysFsFile.getString("contents");
            InputStream in = new ByteArrayInputStream(catOutput.getBytes());
            List<String> lines = readFileAsListOfString(in);

            for (String line : lines) {
                // The header allows a single digit, and only lines after the channel 0 header are
                // parsed until another header appears.
                Pattern pVdec = Pattern.compile("vdec channel (\\d) statistics\\:");
                Matcher mVdec = pVdec.matcher(line);

                if (mVdec.matches()) {
                    channel = Integer.valueOf(mVdec.group(1));
                } else {
                    // partial parsing.
                    if (channel == 0) {
                        int colonLoc = line.indexOf(':');
                        if (colonLoc < 0) {
                            continue;
                        }
                        // The key stops one character before the colon: "frame width : 1920" has
                        // colonLoc 12 and gives "frame width", while the value trims to "1920".
                        String key = line.substring(0, colonLoc-1).trim();
                        String value = line.substring(colonLoc+1).trim();
                        // Keeps only the first word of the value, so "30 fps" becomes "30".
                        int spaceLoc = value.indexOf(' ');
                        if (spaceLoc > 0) {
                            value = value.substring(0, spaceLoc);
                        }

                        if ("device name".equals(key)) {
                        } else if ("frame width".equals(key)) {
                            status.frameWidth = Integer.valueOf(value);
                        } else if ("frame height".equals(key)) {
                            status.frameHeight = Integer.valueOf(value);
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && "frame rate".equals(key)) {
                            if (value.length() < 4) {
                                int intFps = Integer.valueOf(value);
                                if (intFps >= 0 && intFps <= Float.MAX_VALUE) {
                                    status.frameRate = intFps;
                                }
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && "frame dur".equals(key)) {
                            // From Android Q on, the rate is derived from the frame duration
                            // through FpsCalculation.frameDurationToFps.
                            status.frameRate = FpsCalculation.frameDurationToFps(Integer.valueOf(value));
                        }
                    }
                }
            }
        }

        return status;
    }

    /**
     * On an IOException the stack trace is printed and the lines read so far are returned.
     */
    private List<String> readFileAsListOfString(InputStream in) {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Plain result holder; each field defaults to 0.
     */
    public static class VideoDecoderStatus {
        public int frameWidth;
        public int frameHeight;
        public float frameRate;
    }
}
