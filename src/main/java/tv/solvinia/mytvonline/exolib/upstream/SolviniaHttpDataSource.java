/*
 * HTTP data source on top of DefaultHttpDataSource that adds a per-instance redirect cache, Basic
 * authentication from the URI's user info, an Icy-MetaData header, optional header logging, and
 * chaining to a follow-on stream at end of input. The nested Factory holds connection settings and
 * per-server user agents, creates each data source and hands it the factory's
 * SequentialDataSourceListener. open swaps the DataSpec for the one the redirect cache returns,
 * then records the URL the connection reached. read asks the listener at end of input whether to
 * switch streams, and reopens in place.
 */
package tv.solvinia.mytvonline.exolib.upstream;

import android.net.Uri;
import android.util.Base64;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Predicate;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import tv.solvinia.mytvonline.exolib.analytics.SolviniaPlayerAnalyticsListener;
import tv.solvinia.mytvonline.exolib.util.CommonFuture;
import tv.solvinia.mytvonline.exolib.util.HttpUtil;
import tv.solvinia.mytvonline.exolib.util.Logger;
import tv.solvinia.mytvonline.exolib.util.RedirectUrlCache;

public class SolviniaHttpDataSource extends DefaultHttpDataSource {
    public final boolean logHeaders;

    /**
     * Created anew in each constructor call, so remembered redirects are not shared with other
     * data sources from the same factory.
     */
    public RedirectUrlCache redirectCache;

    public final Logger logger = new Logger("SolviniaExo", "SolviniaHttp");

    /**
     * Assigned by the factory after construction; when null, end of input is returned unchanged.
     */
    public SequentialDataSourceListener listener;

    public static class Factory extends HttpDataSource.BaseFactory {
        /**
         * The only key setSpecificServer applies; pairs stored under other keys are kept but not
         * used by this class.
         */
        public static final String PARAM_KEY_USER_AGENT = "UA";

        public final TransferListener transferListener;
        public final boolean allowCrossProtocolRedirects;
        public final boolean logHeaders;

        public String userAgent;
        public int connectTimeoutMillis;
        public int readTimeoutMillis;

        /**
         * Server name to the key/value pairs registered for it, in insertion order. A TreeMap with
         * natural ordering rejects a null server name.
         */
        public TreeMap<String, List<Pair<String, Object>>> serverParams;

        public final SequentialDataSourceListener sequentialListener;

        public Factory(String userAgent) {
            this(userAgent, null, null, false);
        }

        public Factory(
                String userAgent,
                TransferListener listener,
                SequentialDataSourceListener sequencialListener,
                boolean logHeaders) {
            // Defaults are an 8 second connect timeout, a 10 second read timeout and
            // cross-protocol redirects allowed.
            this(
                    userAgent,
                    listener,
                    sequencialListener,
                    8000,
                    10000,
                    true,
                    logHeaders);
        }

        public Factory(
                String userAgent,
                TransferListener listener,
                SequentialDataSourceListener sequencialListener,
                int connectTimeoutMillis,
                int readTimeoutMillis,
                boolean allowCrossProtocolRedirects,
                boolean logHeaders) {
            // The user agent must be non-empty. Later changes through setDefaultUserAgent or
            // setSpecificServer affect only data sources created after them.
            Assertions.checkNotEmpty(userAgent);
            this.transferListener = listener;
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            this.logHeaders = logHeaders;
            sequentialListener = sequencialListener;
            serverParams = new TreeMap<>();

            this.userAgent = userAgent;
            this.connectTimeoutMillis = connectTimeoutMillis;
            this.readTimeoutMillis = readTimeoutMillis;
        }

        public int getConnectTimeoutMillis() {
            return connectTimeoutMillis;
        }

        public int getReadTimeoutMillis() {
            return readTimeoutMillis;
        }

        public String getUserAgent() {
            return userAgent;
        }

        public void setDefaultUserAgent(String uaWithDeviceInfo) {
            userAgent = uaWithDeviceInfo;
        }

        /**
         * Scans every pair, so the last user agent registered wins. Example: pairs UA "A" then UA
         * "B" leave userAgent as "B". A null or unregistered server leaves the current user agent
         * unchanged.
         */
        public void setSpecificServer(String server) {
            List<Pair<String, Object>> params = (null != server)?serverParams.get(server):null;

            if(null != params) {
                for (Pair<String, Object> param: params) {
                    if(PARAM_KEY_USER_AGENT.equals(param.first)) {
                        userAgent = (String) param.second;
                    }
                }
            }
        }

        /**
         * Appends rather than replaces, so setting the same key twice keeps both pairs.
         */
        public void setSpecificServerParameter(String server, String key, Object value) {
            List<Pair<String, Object>> params = serverParams.get(server);

            if(params == null) {
                params = new ArrayList<>();
            }

            params.add(Pair.create(key, value));
            serverParams.put(server, params);
        }

        @Override
        public HttpDataSource createDataSourceInternal(
                HttpDataSource.RequestProperties defaultRequestProperties) {
            // A null content-type predicate means the superclass applies no content-type check.
            SolviniaHttpDataSource dataSource =
                    new SolviniaHttpDataSource(
                            userAgent,
                            null,
                            connectTimeoutMillis,
                            readTimeoutMillis,
                            allowCrossProtocolRedirects,
                            defaultRequestProperties,
                            logHeaders);

            // Reports the settings to the main analytics instance for every data source created.
            SolviniaPlayerAnalyticsListener.getMainInstance(null)
                    .onOpenHttpClient(userAgent, connectTimeoutMillis, readTimeoutMillis);

            if (transferListener != null) {
                dataSource.addTransferListener(transferListener);
            }
            dataSource.listener = sequentialListener;

            return dataSource;
        }
    }

    public SolviniaHttpDataSource(
            String userAgent,
            Predicate<String> contentTypePredicate,
            int connectTimeoutMillis,
            int readTimeoutMillis,
            boolean allowCrossProtocolRedirects,
            RequestProperties defaultRequestProperties,
            boolean logHeaders) {
        super(userAgent, contentTypePredicate, connectTimeoutMillis, readTimeoutMillis,
                allowCrossProtocolRedirects, defaultRequestProperties);

        this.logHeaders = logHeaders;
        this.redirectCache = new RedirectUrlCache();
    }

    @Override
    public void close() throws HttpDataSourceException {
        super.close();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        DataSpec changedSpec;

        String userInfo = dataSpec.uri.getUserInfo();
        // A one-element array lets the pre-connect lambda, which can only capture effectively
        // final locals, hand the sent request headers back out.
        Map<String, List<String>>[] reqHeaders = new Map[1];

        if(logger.isEnableD()) {
            logger.d("on Open");
        }

        // The spec actually opened is the one the redirect cache returns for the original spec.
        changedSpec = redirectCache.get(dataSpec);
        // Request properties persist on this instance, so an Authorization header set by an
        // earlier open is cleared when this URI carries no user info.
        setRequestProperty("Icy-MetaData", "1");
        if(null != userInfo) {
            // Encodes the raw user info, colon included, with the standard Base64 alphabet and no
            // line breaks.
            setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP));
        } else {
            clearRequestProperty("Authorization");
        }

        if (logHeaders) {
            // Installed only when header logging is on; it copies the request properties the
            // connection will send.
            onPreConnect = connection -> {
                reqHeaders[0] = connection.getRequestProperties();
                return false;
            };
        }

        long ret = super.open(changedSpec);

        // Stores the connection's URL against the spec just opened.
        redirectCache.update(changedSpec, getConnection().getURL());

        if (logHeaders) {
            HttpURLConnection connection = getConnection();

            // Failures while building the log are printed and swallowed, so logging never fails
            // the open.
            try {
                if(logger.isEnableI()) {
                    logger.i(
                            HttpUtil.makeDebugHttpHeaders(
                                    changedSpec,
                                    reqHeaders[0],
                                    connection.getResponseCode(),
                                    connection.getHeaderFields()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException{
        int ret = super.read(buffer, offset, readLength);

        if(C.RESULT_END_OF_INPUT == ret) {
            logger.d("on END of Input");
        }

        // When the listener accepts the end of stream and supplies a future, the superclass
        // connection is closed and reopened on the next URI. Returning 0 instead of end of input
        // lets the caller keep reading from the new stream.
        if(C.RESULT_END_OF_INPUT == ret && null != listener) {
            if(listener.onEndOfStream(getUri())) {
                CommonFuture<Uri> reopen = listener.getNextStream();

                if ( null != reopen) {
                    super.close();
                    try {
                        // Waits up to 600 seconds for the next URI. Calling super.open bypasses
                        // this class's open, so the redirect cache is neither consulted nor
                        // updated for the new stream.
                        super.open(new DataSpec(reopen.get(600, TimeUnit.SECONDS)));
                        ret = 0;
                    } catch (InterruptedException | TimeoutException e) {
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        e.printStackTrace();
                        ret = C.RESULT_END_OF_INPUT;
                    }
                }
            }
        }

        return ret;
    }
}
