/*
 * Classifies a playback URI into a stream type. For http and https it fetches the URI and inspects
 * the first bytes of the body; for other schemes it goes by the scheme alone. Callers build a
 * UriDetectPredArgResult with the static factories and pass it to the predicate from
 * createUriDetectPredicate. They then read the type, and possibly a replaced URI, back from that
 * same argument object. Matches for MKV, MP4, transport-stream, DASH and Smooth Streaming data are
 * also recorded in UriStreamDetectCacheCenter under the original URI; HLS, unknown and failed
 * results are not.
 */
package tv.solvinia.mytvonline.exolib.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.solvinia.mytvonline.exolib.metadata.M3UParser;
import tv.solvinia.mytvonline.exolib.util.Logger;
import tv.solvinia.mytvonline.exolib.util.Predicate;

/**
 * Return Type of URI as below.
 * - Dash, Hls, Smooth Streaming, Mp4 or the other.
 */
public class UriMediaTypeDetector {
    public static final Logger logger = new Logger("SolviniaExo", "UriDetect");

    static {
        new M3UParser();
    }

    public static UriDetectPredArgResult createArgResult(Uri uri) {
        return new UriDetectPredArgResult(uri);
    }
    /**
     * Wraps the URI together with a preset result type instead of leaving it to be filled in by
     * detection.
     */
    public static UriDetectPredArgResult createPreDefineArgResult(Uri uri, int resultType) {
        return new UriDetectPredArgResult(uri, resultType);
    }

    public static Predicate<UriDetectPredArgResult> createUriDetectPredicate(String hostExtraParam) {
        return new UriDetectPred(hostExtraParam);
    }

    /**
     * apply returns false only when the request times out or throws an IOException, after setting
     * TYPE_OTHER in both cases; every other path it handles returns true.
     */
    public static class UriDetectPred implements Predicate<UriDetectPredArgResult> {
        public static final byte[] hlsHeader        = {'#', 'E', 'X', 'T', 'M', '3', 'U'};

        public static final byte[] mkvHeader        = {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3};

        /**
         * The first four bytes are zero and therefore wildcards in matchesPrefix, so these
         * patterns accept any value there and compare only from offset four on.
         */
        public static final byte[] mp4MasterHeader        = {0x00, 0x00, 0x00, 0x00, 0x66, 0x74, 0x79, 0x70, 0x4D, 0x53, 0x4E, 0x56};
        public static final byte[] mp4MediaHeader         = {0x00, 0x00, 0x00, 0x00, 0x66, 0x74, 0x79, 0x70, 0x4D, 0x34, 0x56};
        public static final byte[] isomHeader             = {0x00, 0x00, 0x00, 0x00, 0x66, 0x74, 0x79, 0x70, 0x69, 0x73, 0x6F, 0x6D};

        /**
         * Checked with size 1, so only the first body byte is compared.
         */
        public static final byte[] tsSyncByte           = {'\u0047' };

        public UriDetectPred(String hostExtraParam) {
        }

        // Zero bytes in the pattern act as wildcards.
        public final boolean matchesPrefix(byte[] a, byte[] b, int size) {

            // Compares the first size bytes of pattern a against data b. The data must hold at
            // least size bytes, and a must too or indexing throws. Example: mp4MediaHeader against
            // data 00 00 00 20 66 74 ... skips the four leading pattern zeros, so the 0x20 never
            // causes a mismatch.
            if (b.length < size) {
                return false;
            }

            for (int i = 0; i < size; i++) {
                if (0x0 != a[i] && a[i] != b[i]) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public boolean apply(UriDetectPredArgResult s) {
            Uri targetUri = s.getUri();

            // Schemes other than http and https are classified without any network access and
            // always return true. The dvbt comparison is case-sensitive while udp ignores case.
            if (!"http".equalsIgnoreCase(targetUri.getScheme()) &&
                    !"https".equalsIgnoreCase(targetUri.getScheme())) {

                if (logger.isEnableI()) {
                    logger.i("Not support scheme Okhttp - %s", targetUri.getScheme());
                }

                if ("dvbt".equals(targetUri.getScheme())) {
                    s.setResultType(6);
                } else if ("udp".equalsIgnoreCase(targetUri.getScheme())) {
                    s.setResultType(7);
                } else {
                    s.setResultType(5);
                }

                return true;
            }

            logger.i("Start Http Head Detecting");


            // A new client is built on every call; both timeouts are 8 seconds, and an expiry
            // surfaces as the SocketTimeoutException caught below.
            OkHttpClient headClient = new OkHttpClient.Builder()
                    .connectTimeout(8000, TimeUnit.MILLISECONDS)
                    .readTimeout(8000, TimeUnit.MILLISECONDS)
                    .build();
            Request request;

            String targetUserInfo = targetUri.getUserInfo();

            if(null != targetUserInfo) {

                String[] userInfo_pair = targetUserInfo.split(":");
                request = new Request.Builder()
                        .url(targetUri.toString())
                        .addHeader("Connection", "close")
                        .addHeader("Authorization", Credentials.basic(userInfo_pair[0], userInfo_pair.length > 1 ? userInfo_pair[1] : ""))
                        .head()
                        .build();
            } else {
                request = new Request.Builder()
                        .url(targetUri.toString())
                        .addHeader("Connection", "close")
                        .head()
                        .build();
            }

            if (logger.isEnableI())
                logger.i("Start Http Body Detecting");

            Response response = null;

            if(null != targetUserInfo) {

                // User info is split at every colon. "user:pass" gives user and pass, while "user"
                // or "user:" gives an empty password; "a:b:c" sends a as user and b as password.
                String[] userInfo_pair = targetUserInfo.split(":");
                request = new Request.Builder()
                        .url(targetUri.toString())
                        .addHeader("Authorization", Credentials.basic(userInfo_pair[0], userInfo_pair.length > 1 ? userInfo_pair[1] : ""))
                        .build();
            } else {
                request = new Request.Builder()
                        .url(targetUri.toString())
                        .build();
            }

            try {
                if (logger.isEnableI())
                    logger.i("Try Body Req : %s", targetUri.toString());

                response = headClient.newCall(request).execute();

                // Any non-2xx status falls back to TYPE_OTHER and still counts as a completed
                // detection.
                if (!response.isSuccessful()) {
                    logger.w("Body Req is Fail");
                    logger.w("Unknown Type, So default set ORTHER type");
                    s.setResultType(C.TYPE_OTHER);
                    return true;
                }

                // peekBody buffers up to 256 bytes without consuming them, so response.body()
                // still streams from the first byte for the HLS parser below. The peeked length is
                // the count actually buffered, so a body shorter than 12 bytes is treated as
                // unknown.
                ResponseBody clone = response.peekBody(256L);

                if (clone.contentLength() < 12) {
                    logger.w("Body read fail (%d)", clone.contentLength());
                    logger.w("Unknown Type, So default set ORTHER type");
                    s.setResultType(C.TYPE_OTHER);
                    return true;
                }

                byte[] bytes = clone.bytes();


                if (0 == bytes.length) {
                    logger.e("WTF, bytes fail");
                    logger.w("Unknown Type, So default set ORTHER type");
                    s.setResultType(C.TYPE_OTHER);
                    return true;
                }

                if (matchesPrefix(hlsHeader, bytes, hlsHeader.length)) {
                    HlsPlaylistParser hlsPlaylistParser = new HlsPlaylistParser();
                    // Parses the whole body, resolving against the URL of the final request, which
                    // reflects any redirect OkHttp followed.
                    HlsPlaylist playlist = hlsPlaylistParser.parse(Uri.parse(response.request().url().uri().toString()), response.body().byteStream());

                    if (!(playlist instanceof HlsMasterPlaylist)) {
                        HlsMediaPlaylist playlistMedia = ((HlsMediaPlaylist) playlist);
                        // A media playlist with exactly one segment whose duration is
                        // Long.MAX_VALUE or not positive replaces the argument's URI with that
                        // segment's URL and sets type 4. Any other playlist, master or media,
                        // yields TYPE_HLS.
                        if(playlistMedia.segments.size() == 1) {
                            if(playlistMedia.segments.get(0).durationUs == Long.MAX_VALUE || playlistMedia.segments.get(0).durationUs <= 0) {
                                s.setUri(Uri.parse(playlistMedia.segments.get(0).url));
                                s.setResultType(4);
                                response.body().close();
                                return true;
                            }
                        }

                    }

                    s.setResultType(C.TYPE_HLS);

                    response.body().close();
                    return true;

                }

                // Signatures are tried in order: MKV, the three MP4 variants, then the
                // transport-stream byte. Each match stores its type under the original, not
                // redirected, URI.
                if(matchesPrefix(mkvHeader, bytes, mkvHeader.length)) {
                    s.setResultType(C.TYPE_OTHER);
                    UriStreamDetectCacheCenter.INSTANCE.put(targetUri, C.TYPE_OTHER);
                    return true;
                }

                //
                // Check prefix for mp4
                //
                if(matchesPrefix(mp4MasterHeader, bytes, mp4MasterHeader.length)) {
                    s.setResultType(C.TYPE_OTHER);
                    UriStreamDetectCacheCenter.INSTANCE.put(targetUri, C.TYPE_OTHER);
                    return true;
                }
                if(matchesPrefix(mp4MediaHeader, bytes, mp4MediaHeader.length)) {
                    s.setResultType(C.TYPE_OTHER);
                    UriStreamDetectCacheCenter.INSTANCE.put(targetUri, C.TYPE_OTHER);
                    return true;
                }
                if(matchesPrefix(isomHeader, bytes, isomHeader.length)) {
                    s.setResultType(C.TYPE_OTHER);
                    UriStreamDetectCacheCenter.INSTANCE.put(targetUri, C.TYPE_OTHER);
                    return true;
                }

                if(matchesPrefix(tsSyncByte, bytes, 1)) {
                    //
                    // Check Content Length
                    //
                    if(response.body().contentLength() > 0) {
                        s.setResultType(C.TYPE_OTHER);
                        UriStreamDetectCacheCenter.INSTANCE.put(targetUri, C.TYPE_OTHER);
                        return true;
                    }

                    //
                    // Check Stream file
                    //
                    s.setResultType(4);
                    UriStreamDetectCacheCenter.INSTANCE.put(targetUri, 4);
                    return true;
                }

                // Decodes only the peeked bytes, at most 256, with the platform default charset.
                // The DASH and Smooth Streaming root tags are therefore found only if they begin
                // inside that window.
                String contentForMPD = new String(bytes);

                if (contentForMPD.contains("<MPD ")) {
                    s.setResultType(C.TYPE_DASH);
                    UriStreamDetectCacheCenter.INSTANCE.put(targetUri, C.TYPE_DASH);
                    return true;
                }

                if (contentForMPD.contains("<SmoothStreamingMedia")) {
                    s.setResultType(C.TYPE_SS);
                    UriStreamDetectCacheCenter.INSTANCE.put(targetUri, C.TYPE_SS);
                    return true;
                }

                // Unrecognized content is returned as TYPE_OTHER without being cached.
                logger.w("Unknown Type, So default set ORTHER type");
                s.setResultType(C.TYPE_OTHER);

                return true;

            } catch (SocketTimeoutException e) {
                logger.e("Timeout Body Detecting");
                s.setResultType(C.TYPE_OTHER);

                return false;
            } catch (IOException e) {
                e.printStackTrace();
                s.setResultType(C.TYPE_OTHER);

                return false;
            } finally {
                // Runs on every path, including the early returns, so the connection is released
                // each time.
                if (null != response) {
                    response.close();
                }

            }
        }
    }
}
