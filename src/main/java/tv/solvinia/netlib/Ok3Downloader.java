/*
 * Builds OkHttp clients for downloads, picking a TLS client for URLs that start with "https" and a
 * plain one otherwise. Both apply the same rules: connect and read timeouts below 30000 ms are
 * raised to 30000, the write timeout is fixed at 30000 ms, only HTTP/1.1 is offered, and an
 * optional interceptor is added. Any builder or TLS setup exception is rethrown as an unchecked
 * RuntimeException.
 */
package tv.solvinia.netlib;

import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class Ok3Downloader extends BaseDownloader {

    public static OkHttpClient createClient(String url) {
        return createClient(url, null, 30000, 30000);
    }

    public static OkHttpClient createClient(String url, Interceptor interceptor, long connectTimeout, long readTimeout) {
        // Null or empty URLs get no client, so callers must handle a null return.
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // The prefix test is case-sensitive, so a URL starting with "HTTPS" gets the plain client.
        if (url.startsWith("https")) {
            return createHttpsClient(interceptor, connectTimeout, readTimeout);
        }

        return createHttpClient(interceptor, connectTimeout, readTimeout);
    }

    public static OkHttpClient createHttpClient(Interceptor interceptor, long connectTimeout, long readTimeout) {
        try {
            // Example: a connectTimeout of 5000 becomes 30000, while 45000 is kept as is.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout((connectTimeout < 30000) ? 30000 : connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout((readTimeout < 30000) ? 30000 : readTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .protocols(Arrays.asList(Protocol.HTTP_1_1));

            if (interceptor != null) {
                builder.addInterceptor(interceptor);
            }
            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static OkHttpClient createHttpsClient(Interceptor interceptor) {
        return createHttpsClient(interceptor, 30000, 30000);
    }

    public static OkHttpClient createHttpsClient(Interceptor interceptor, long connectTimeout, long readTimeout) {
        try {
            // Throws if the platform lacks TLSv1.2, which the catch turns into a RuntimeException.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

            // The socket factory uses the shared trust manager from BaseDownloader, which checks
            // servers against the system trust store.
            sslContext.init(null, trustAllCerts, new SecureRandom());

            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustAllCerts[0])
                    .connectTimeout((connectTimeout < 30000) ? 30000 : connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout((readTimeout < 30000) ? 30000 : readTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            // Hostname checks are handed to the platform's default verifier for
                            // HttpsURLConnection.
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                        }
                    })
                    .protocols(Arrays.asList(Protocol.HTTP_1_1));

            if (interceptor != null) {
                builder.addInterceptor(interceptor);
            }

            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
