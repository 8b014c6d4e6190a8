/*
 * Opens one HTTP or HTTPS GET download synchronously, at construction time, with OkHttp. Every
 * constructor leads to the five-argument one, which stores the URL, timeouts and headers in
 * inherited fields and then calls connect(). connect() gets a client from createClient, which
 * picks the TLS or plain builder by URL prefix and applies the 30-second timeout floor. It then
 * sends the headers and fills the inherited state, status, size and stream fields from the
 * response. getHeader, getResponse and disconnect all act on that single stored response.
 */
package tv.solvinia.netlib;

import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The client and response are kept after connect() so that later calls reach the same request;
 * response stays null if execute threw.
 */
public class OkDownloader extends BaseDownloader {
    private OkHttpClient httpClient;
    private Response response;
    private Interceptor mInterceptor;
    public OkDownloader(String mUrlPath){
        this(mUrlPath,null);
    }
    public OkDownloader(String mUrlPath,Interceptor interceptor){
        // The shorter constructors pass 30000 ms for both timeouts and no headers.
        this(mUrlPath,30*1000,30*1000,null,interceptor);
    }
    public OkDownloader(String mUrlPath,long mConnectTimeout,long mReadTimeout){
        this(mUrlPath,mConnectTimeout,mReadTimeout,null,null);
    }
    public OkDownloader(String mUrlPath,long mConnectTimeout,long mReadTimeout,Map<String,String> mHeaders){
        this(mUrlPath,mConnectTimeout,mReadTimeout,mHeaders,null);
    }

    /**
     * The fields are assigned before connect() because connect() reads them, so the network call
     * blocks the thread that calls the constructor; Android's default policy rejects network calls
     * made on the main thread.
     */
    public OkDownloader(String mUrlPath,long mConnectTimeout,long mReadTimeout,Map<String,String> mHeaders,Interceptor interceptor){

        this.mUrlPath = mUrlPath;
        this.mConnectTimeout = mConnectTimeout;
        this.mReadTimeout = mReadTimeout;
        this.mHeaders = mHeaders;
        mInterceptor = interceptor;
        connect();
    }

    protected void connect(){
        init();
        try {
            // The state is 10 during the attempt; any exception in this block skips every later
            // assignment, so it stays 10 and the status and success fields keep whatever init()
            // left.
            mState = 10;
            httpClient = createClient(mUrlPath,mInterceptor,mConnectTimeout,mReadTimeout);
            Request.Builder builder = new Request.Builder().url(mUrlPath);
            // A null or empty map adds nothing, and map keys are unique, so each header name is
            // sent once.
            if(mHeaders != null && mHeaders.size() > 0){
                for (String headerKey:mHeaders.keySet()){
                    builder.addHeader(headerKey, mHeaders.get(headerKey));
                }
            }
            response = httpClient.newCall(builder.build()).execute();
            // OkHttp treats codes 200 to 299 as successful.
            mIsConnectSuccess = response.isSuccessful();
            Log.v("OkDownloader","request success:"+mIsConnectSuccess);
            mStatusCode = response.code();
            Log.v("OkDownloader","request statusCode:"+mStatusCode);
            if(mIsConnectSuccess){
                mState = 12;
                // Only a plain 200 exposes the body: a 206, for example, passes isSuccessful but
                // gets state 11, no stream, and an unchanged total size; contentLength is -1 when
                // the length is unknown.
                if(mStatusCode == 200){
                    mTotalSize = response.body().contentLength();
                    mInputStream = response.body().byteStream();
                }else{
                    mState = 11;
                }
                Log.v("OkDownloader","request total size:"+mTotalSize);
            }else{
                mState = 11;
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e("OkDownloader","getHttpsDownloadStream error:"+e.getMessage());
        }
    }

    public String getHeader(String name){
        if(response != null){
            return response.header(name);
        }
        return  null;
    }

    /**
     * Closing the body also closes the stream handed out through byteStream. This does nothing
     * when no response exists, and a failure to close is only printed.
     */
    public void disconnect(){
        if(response != null){
            try {
                response.body().close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public Response getResponse() {
        return response;
    }

    /**
     * 根据url生成http或https的OkHttpClient
     *
     * @param url need request url
     * @return OkHttpClient
     */
    public static OkHttpClient createClient(String url,Interceptor interceptor,long mConnectTimeout,long mReadTimeout){
        // isEmpty is true for both null and "", so connect() gets a null client and its newCall
        // throws, which connect's catch absorbs.
        if(TextUtils.isEmpty(url)){
            return null;
        }
        if(url.startsWith("https")){
            return createHttpsClient(interceptor,mConnectTimeout,mReadTimeout);
        }else{
            return createHttpClient(interceptor,mConnectTimeout,mReadTimeout);
        }
    }

    /**
     * 生成http的OkHttpClient
     *
     * @return OkHttpClient
     */
    public static OkHttpClient createHttpClient(Interceptor interceptor,long mConnectTimeout,long mReadTimeout){
        try {
            OkHttpClient httpsClient = new OkHttpClient();
            List<Protocol> protocols = Arrays.asList(Protocol.HTTP_1_1);
            httpsClient.setProtocols(protocols);
            // Both timeouts have a floor of 30000 ms: 5000 becomes 30000 and 60000 stays. The
            // parameters are locals, so the caller's values do not change.
            if (mConnectTimeout < 30 * 1000) {
                mConnectTimeout = 30 * 1000;
            }
            httpsClient.setConnectTimeout(mConnectTimeout, TimeUnit.MILLISECONDS);
            if (mReadTimeout < 30 * 1000) {
                mReadTimeout = 30 * 1000;
            }
            httpsClient.setReadTimeout(mReadTimeout, TimeUnit.MILLISECONDS);
            httpsClient.setWriteTimeout(30 * 1000, TimeUnit.MILLISECONDS);
            if(interceptor != null){
                // The interceptor is added as an application interceptor and wraps every call this
                // client makes.
                httpsClient.interceptors().add(interceptor);
            }
            return httpsClient;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 生成支持https的OkHttpClient
     *
     * @return OkHttpClient
     */
    public static OkHttpClient createHttpsClient(Interceptor interceptor,long mConnectTimeout,long mReadTimeout) {
        try {
            // Null key and trust managers make the context use the platform's default trust
            // managers and send no client certificate.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            SSLSocketFactory ssf = sslContext.getSocketFactory();
            OkHttpClient httpsClient = new OkHttpClient();
            httpsClient.setSslSocketFactory(ssf);
            if (mConnectTimeout < 30 * 1000) {
                mConnectTimeout = 30 * 1000;
            }
            httpsClient.setConnectTimeout(mConnectTimeout, TimeUnit.MILLISECONDS);
            if (mReadTimeout < 30 * 1000) {
                mReadTimeout = 30 * 1000;
            }
            httpsClient.setReadTimeout(mReadTimeout, TimeUnit.MILLISECONDS);
            httpsClient.setWriteTimeout(30 * 1000, TimeUnit.MILLISECONDS);
            // Only HTTP/1.1 is offered, so HTTP/2 is never negotiated.
            List<Protocol> protocols = Arrays.asList(Protocol.HTTP_1_1);
            httpsClient.setProtocols(protocols);
            if(interceptor != null){
                httpsClient.interceptors().add(interceptor);
            }
            return httpsClient;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
