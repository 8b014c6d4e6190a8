/*
 * Keeps one process-wide job manager for retrieval jobs; it is built on the first getInstance call
 * and later calls return it unchanged.
 */
package tv.solvinia.mytvonline.vod.tmdb.managers;

import android.content.Context;

import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;

public class RetrieverJobManager extends JobManager {
    private static RetrieverJobManager sJobManager;

    public static RetrieverJobManager getInstance(Context context) {
        if (sJobManager == null) {
            // Between one and three consumers process the queue, scaled by a load factor of three.
            // Later calls ignore their context argument.
            Configuration config = new Configuration.Builder(context)
                    .minConsumerCount(1)
                    .maxConsumerCount(3)
                    .loadFactor(3)
                    .build();
            sJobManager = new RetrieverJobManager(context.getApplicationContext(), config);
        }
        return sJobManager;
    }

	public RetrieverJobManager(Context context, Configuration configuration) {
        super(context, configuration);
    }
}
