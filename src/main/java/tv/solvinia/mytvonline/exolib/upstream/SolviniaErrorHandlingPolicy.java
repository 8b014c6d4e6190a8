/*
 * Load error policy that caps retries. HTTP 502 and 403 responses get the default retry delay
 * while errorCount is at most 3. Every other error is retried only on its first occurrence.
 * Returning C.TIME_UNSET tells ExoPlayer not to retry, which makes the error final.
 */
package tv.solvinia.mytvonline.exolib.upstream;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;

import tv.solvinia.mytvonline.exolib.util.Logger;

public class SolviniaErrorHandlingPolicy extends DefaultLoadErrorHandlingPolicy {
    public static final Logger logger = new Logger("SolviniaExo", "ErrorHandling");

    @Override
    public long getRetryDelayMsFor(int dataType, long loadDurationMs, IOException exception,
                                   int errorCount) {
        logger.i("getRetryDelayMsFor(%d, %d, %s, %d)", dataType, loadDurationMs,
                exception.getMessage(), errorCount);

        if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
            int errCode = ((HttpDataSource
                    .InvalidResponseCodeException) exception).responseCode;

            // Example: a 403 with errorCount 3 gets the default delay and with errorCount 4 gets
            // C.TIME_UNSET.
            if(502 == errCode) {
                if(errorCount > 3) {
                    return C.TIME_UNSET;
                } else {
                    return super.getRetryDelayMsFor(dataType, loadDurationMs, exception, errorCount);
                }
            } else if(403 == errCode) {
                if(errorCount > 3) {
                    return C.TIME_UNSET;
                } else {
                    return super.getRetryDelayMsFor(dataType, loadDurationMs, exception, errorCount);
                }
            }
        }


        // Other exceptions, and HTTP codes besides 502 and 403, land here. A timeout with
        // errorCount 2 already gets C.TIME_UNSET.
        if(errorCount > 1)
            return C.TIME_UNSET;
        else
            return super.getRetryDelayMsFor(dataType, loadDurationMs, exception, errorCount);
    }
}
