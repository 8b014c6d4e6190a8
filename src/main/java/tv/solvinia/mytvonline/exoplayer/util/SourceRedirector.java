/*
 * Resolves a stream URI to the final URL reached after HTTP redirects, and delivers the result
 * through a Listener on a chosen Looper. A caller first calls initialize, which creates the
 * Handler that asynchronous results are posted to; release clears it, and later results are then
 * dropped. redirect checks its preconditions, normalizes the authority with validate, and enqueues
 * a request through a Lavf41Source. If that request answers 401, its next source, a Lavf40Source
 * with another User-Agent value, retries once. OkHttp follows the redirects, and the final request
 * URL, normalized again, is handed to onReady.
 */
package tv.solvinia.mytvonline.exoplayer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.logging.HttpLoggingInterceptor;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.netlib.Ok3Downloader;

public class SourceRedirector {

    /**
     * Non-null only between initialize and release; redirect reads it to tell whether results can
     * still be delivered.
     */
    private Handler mEventHandler;

    public void initialize() {
        initialize(null);
    }

    public void initialize(Looper looper) {
        // A null looper selects the main looper, so initialize() with no argument delivers
        // callbacks on the UI thread.
        final Looper looper_ = looper == null ? Looper.getMainLooper() : looper;

        mEventHandler = new EventHandler(looper_);
    }

    /**
     * Drops pending results. Requests already in flight still finish, but their results are
     * discarded once release() has run.
     */
    public void release() {
        if (mEventHandler != null) {
            // Removing all pending messages first stops results that were posted but have not yet
            // run from reaching their listener.
            mEventHandler.removeCallbacksAndMessages(null);
            mEventHandler = null;
        }
    }

    /**
     * Adds nothing to Handler; it only binds posting to the chosen looper.
     */
    private static class EventHandler extends Handler {
        EventHandler(Looper looper) {
            super(looper);
        }
    }

    public interface Listener {
        /**
         * Both arguments pass through validate: the first is the requested URI, the second the URL
         * of the final request after redirects.
         */
        void onReady(String requestedUriString, String validatedUri);
        void onFailure();
    }

    /**
     * Lets each redirect source report back with itself, so the 401 handling can ask that source
     * for the next one to try.
     */
    private interface InternalListener {
        void onResponse(BaseRedirectSource redirectSource, Call call, Response response);
        void onFailure(BaseRedirectSource redirectSource, Call call, IOException e);
    }

    public void redirect(String uriString, Listener listener) {
        // A new client is built on every call, before the checks below run.
        final OkHttpClient client = getClient();

        // These three early failures call onFailure synchronously on the caller's thread, not
        // through the Handler.
        if (mEventHandler == null) {
            Clog.r(TAG, "validate failed. SourceValidator initialize not yet");
            listener.onFailure();
            return;
        } else if (client == null) {
            Clog.r(TAG, "validate failed. cause by ssl client build failed");
            listener.onFailure();
            return;
        } else if (TextUtils.isEmpty(uriString) || !hasColonScheme(uriString)) {
            Clog.r(TAG, "validate failed. no colon was found: " + uriString);
            listener.onFailure();
            return;
        }

        final String validatedUriString = validate(uriString);

        final InternalListener internalListener = new InternalListener() {
            @Override
            public void onResponse(BaseRedirectSource redirectSource, Call call, Response response) {
                // Runs on an OkHttp worker thread. The field is read once so that the null check
                // and the post use the same Handler even if release runs meanwhile.
                final Handler handler = mEventHandler;
                if (handler == null) {
                    Clog.r(TAG, "redirect success. but redirector already released");
                    return;
                }

                // Only 401 triggers a retry, and only while the source has a successor. A 401 from
                // Lavf41Source moves on to Lavf40Source, while a 401 from Lavf40Source, which has
                // none, falls through and is reported as ready. Every other status code, including
                // 404 or 500, is also reported through onReady.
                if (response.code() == 401) {
                    BaseRedirectSource next = redirectSource.getNextRedirectSource();
                    Clog.r(TAG, "" + redirectSource + " redirect success. but Unauthorized retry: " + next);
                    if (next != null) {
                        next.redirect();
                        return;
                    }
                }

                Clog.r(TAG, "onResponse redirectSource:" + redirectSource + " response: " + response );
                // The lambda reads the URL later on the Handler's thread, after the response has
                // been closed; it touches only the request object, not the body.
                // response.request() is the last request OkHttp sent, so its URL is the one
                // reached after redirects.
                handler.post(() -> listener.onReady(validatedUriString, validate(response.request().url().toString())));
            }

            @Override
            public void onFailure(BaseRedirectSource redirectSource, Call call, IOException e) {
                Clog.r(TAG, "onFailure: " + call + " e: "+ e.toString());
                final Handler handler = mEventHandler;
                if (handler == null) {
                    Clog.r(TAG, "redirect failed. but redirector already released");
                    return;
                }

                // Network errors do not try the next source; they go straight to the caller's
                // onFailure.
                handler.post(listener::onFailure);
            }
        };

        new Lavf41Source(client, validatedUriString, internalListener).redirect();
    }

    private static final String TAG = "SourceRedirector";

    private String validate(String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            return uriString;
        }

        Uri uri = Uri.parse(uriString);
        String encodedAuthority = uri.getEncodedAuthority();

        if (TextUtils.isEmpty(encodedAuthority)) {
            return uri.toString();
        }

        // With no '@', start is -1 and indexOf treats a negative start as 0, so the search covers
        // the whole authority. With user info present, a ':' inside the user info is skipped.
        int start = encodedAuthority.lastIndexOf('@');
        int end = encodedAuthority.indexOf(':', start);
        if (end == -1) {
            return uri.toString();
        }

        String encodedPort = encodedAuthority.substring(end + 1);
        String portString = Uri.decode(encodedPort);
        String[] ss = portString.split(":");
        // split drops trailing empty strings, so port text made only of colons, such as ":",
        // yields an empty array.
        if (ss.length < 1) {
            return uri.toString();
        }

        // String.replace substitutes every occurrence of the decoded port text in the original
        // string. With a single port the text equals ss[0] and nothing changes.
        return uriString.replace(portString, ss[0]);
    }

    /**
     * Holds one request attempt; subclasses choose the request headers and the source tried after
     * a 401. The sources in a chain share the client, the URI and the listener.
     */
    private abstract static class BaseRedirectSource {

        protected InternalListener listener;
        protected OkHttpClient client;
        protected String validatedUriString;

        public BaseRedirectSource(OkHttpClient client , String validatedUriString, InternalListener listener) {
            this.listener = listener;
            this.client = client;
            this.validatedUriString = validatedUriString;
        }

        void redirect() {
            Request request = getRequest();

            // The call is enqueued, so it runs asynchronously and both callbacks arrive on
            // OkHttp's threads.
            final Call call = client.newCall(request);

            Callback callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    listener.onFailure(BaseRedirectSource.this, call, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        listener.onResponse(BaseRedirectSource.this, call, response);
                    } finally {
                        // The response is closed after the listener returns, including after a 401
                        // retry has been enqueued, so a listener must not use the body afterwards.
                        response.close();
                    }
                }
            };
            call.enqueue(callback);
        }

        protected abstract Request getRequest();

        protected abstract String getName();

        /**
         * Returns null when no further attempt remains.
         */
        protected abstract BaseRedirectSource getNextRedirectSource();

        @Override
        public String toString() {
            return "RedirectSource{" +
                    "name=" + getName() +
                    ", requestedUriString='" + validatedUriString + '\'' +
                    '}';
        }
    }


    private static class Lavf40Source extends BaseRedirectSource {
        public Lavf40Source(OkHttpClient client, String validatedUriString, InternalListener listener) {
            super(client, validatedUriString, listener);
        }

        @Override
        protected Request getRequest() {
            return new Request.Builder()
                .header("User-Agent", "Lavf/56.40.101")
                .url(validatedUriString)
                .build();
        }

        @Override
        protected String getName() {
            return "Lavf40Source";
        }

        @Override
        protected BaseRedirectSource getNextRedirectSource() {
            return null;
        }
    }

    /**
     * First source tried by redirect; it differs from Lavf40Source only in its User-Agent value
     * and in having a successor.
     */
    private static class Lavf41Source extends BaseRedirectSource {
        public Lavf41Source(OkHttpClient client, String validatedUriString, InternalListener listener) {
            super(client, validatedUriString, listener);
        }

        @Override
        protected BaseRedirectSource getNextRedirectSource() {
            // Builds a fresh source each time, so a 401 on Lavf41Source leads to exactly one extra
            // request.
            return new Lavf40Source(client, validatedUriString, listener);
        }

        @Override
        protected Request getRequest() {
            return new Request.Builder()
                .header("User-Agent", "Lavf/56.41.101")
                .url(validatedUriString)
                .build();
        }

        @Override
        protected String getName() {
            return "Lavf41Source";
        }
    }



    // ssl support
    private final HostnameVerifier hostnameVerifier = OkHostnameVerifier.INSTANCE;

    /**
     * Initializing the factory with a null KeyStore selects the platform's default trust store.
     * The first X509TrustManager it offers is used; if there is none, a KeyStoreException is
     * thrown.
     */
    private static X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("no X509TrustManager available");
    }

    /**
     * Returns null when a TLS setup step throws, and redirect treats that as a failure. The
     * logging interceptor is set to NONE, so it records nothing.
     */
    private OkHttpClient getClient() {
        try {
            final X509TrustManager trustManager = defaultTrustManager();
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);

            final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

            return Ok3Downloader.createHttpsClient(loggingInterceptor).newBuilder()
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .hostnameVerifier(hostnameVerifier)
                    .addInterceptor(loggingInterceptor)
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .build();
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean hasColonScheme(String url) {
        // Skip leading and trailing whitespace.
        int pos = Util.skipLeadingAsciiWhitespace(url, 0, url.length());
        int limit = Util.skipTrailingAsciiWhitespace(url, pos, url.length());

        return schemeDelimiterOffset(url, pos, limit) != -1;
    }

    /** Returns the index of the ':' in {@code input} that is after the scheme, or -1 if {@code input}
     * does not have a scheme. */
    private static int schemeDelimiterOffset(String input, int pos, int limit) {
        // A scheme needs at least one letter plus the ':', so fewer than two characters cannot
        // hold one.
        if (limit - pos < 2) return -1;

        char c;

        c = input.charAt(pos);
        if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
            return -1; // Not a scheme start char.
        } else {
            pos++;
        }

        for (; pos < limit; pos++) {
            c = input.charAt(pos);
            if ((c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '+'
                    || c == '-'
                    || c == '.') {
                continue; // Scheme character. Keep going.
            } else if (c == ':') {
                return pos; // Scheme prefix!
            } else {
                return -1; // Non-scheme character before the first ':'.
            }
        }

        return -1; // No ':'; doesn't start with a scheme.
    }
}
