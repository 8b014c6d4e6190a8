/*
 * Runs HttpConnector's HEAD check and netlib's OkDownloadManager against an in-process HttpServer
 * on an ephemeral loopback port. Each handler answers with a fixed status. The /ncsi.txt handler
 * also records the request's method and User-Agent, so the test can check what the client sent.
 * The two download tests use latches to stop the download at a chosen moment, while connecting or
 * while reading the body. They then check which listener callback ended it.
 */
package tv.solvinia.mytvonline.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.solvinia.netlib.OkDownloadListener;
import tv.solvinia.netlib.OkDownloadManager;

/**
 * The internet check's HEAD request (HttpConnector over OkHttpClientImpl) and netlib's download
 * against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectorTest {
    private HttpServer server;
    /**
     * Written on the server's handler thread and read by the test after requestHeader has
     * returned.
     */
    private String lastMethod;
    private String lastUserAgent;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ncsi.txt", exchange -> {
            lastMethod = exchange.getRequestMethod();
            lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            // A length of -1 sends the status with no body, which is all a HEAD check needs.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/playlist.m3u", exchange -> {
            byte[] body = "#EXTM3U\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void requestHeader_returnsTheStatusOfAHeadRequestWithTheHeader() {
        int code = new HttpConnector(url("/ncsi.txt")).requestHeader("User-Agent", "MolTest/1.0");

        assertEquals(204, code);
        assertEquals("HEAD", lastMethod);
        assertEquals("MolTest/1.0", lastUserAgent);
        // A 404 comes back as the code itself, the same way as the 204 above.
        assertEquals(404, new HttpConnector(url("/missing")).requestHeader("User-Agent", "MolTest/1.0"));
    }

    @Test
    public void requestHeader_unreachableServerGivesMinusOne() throws Exception {
        // Opening a ServerSocket on port 0 and closing it at once yields a loopback port that
        // nothing listens on. The connection is refused there, and requestHeader must give -1.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            freePort = socket.getLocalPort();
        }

        assertEquals(-1, new HttpConnector("http://127.0.0.1:" + freePort + "/ncsi.txt")
                .requestHeader("User-Agent", "MolTest/1.0"));
    }

    @Test
    public void downloadStoppedWhileConnectingSavesNothing() throws Exception {
        File saved = File.createTempFile("playlist", ".m3u");
        // The temp file is deleted at once, so the final exists() check tells whether the download
        // wrote anything.
        saved.delete();
        CountDownLatch stopped = new CountDownLatch(1);
        CountDownLatch succeeded = new CountDownLatch(1);
        // the request waits until the stop has been called, as a slow server keeps it connecting
        OkDownloadManager manager = new OkDownloadManager(url("/playlist.m3u"), saved.getPath(),
                Map.of("Accept", "*/*"), chain -> {
                    // The interceptor holds the request until the test has called stopDownload, or
                    // for five seconds at most. An interrupt is rethrown as an IOException, the
                    // checked type an interceptor may throw.
                    try {
                        stopped.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    return chain.proceed(chain.request());
                });
        manager.startDownload(new OkDownloadListener() {
            @Override public void onDownloadStart(String url, long size) {}
            @Override public void onDownloadProgress(String url, long size, long downloaded) {}
            @Override public void onDownloadSuccess(String url, String path) { succeeded.countDown(); }
            @Override public void onDownloadFail(String url, String path, int error) {}
            @Override public void onDownloadCancel(String url) {}
        });
        // The stop comes first and the release second, so the stop always lands while the request
        // is still held in the interceptor.
        manager.stopDownload();
        stopped.countDown();

        // Waits two seconds for a success that must not come; a true result would mean the stopped
        // download went on.
        assertFalse("the stopped download went on", succeeded.await(2, TimeUnit.SECONDS));
        assertFalse(saved.exists());
    }

    @Test
    public void downloadStoppedWhileReadingIsReportedAsCancelled() throws Exception {
        CountDownLatch rest = new CountDownLatch(1);
        // the server sends a first part and holds the rest back, so the download is still reading
        server.createContext("/big.ts", exchange -> {
            // With a length of 0, HttpServer sends a chunked body of open length. The client
            // therefore cannot see the body as complete after the first 4096 bytes.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.getResponseBody().flush();
            try {
                rest.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.close();
        });
        File saved = File.createTempFile("big", ".ts");
        CountDownLatch ended = new CountDownLatch(1);
        // A one-element array, so the anonymous listener can record which callback ended the
        // download.
        String[] end = new String[1];
        OkDownloadManager manager = new OkDownloadManager(url("/big.ts"), saved.getPath());
        manager.startDownload(new OkDownloadListener() {
            @Override public void onDownloadStart(String url, long size) {}
            // The first progress report arrives while the server still holds the rest back, so the
            // stop hits a download that is mid-read.
            @Override public void onDownloadProgress(String url, long size, long downloaded) { manager.stopDownload(); }
            @Override public void onDownloadSuccess(String url, String path) { end[0] = "success"; ended.countDown(); }
            @Override public void onDownloadFail(String url, String path, int error) { end[0] = "fail"; ended.countDown(); }
            @Override public void onDownloadCancel(String url) { end[0] = "cancel"; ended.countDown(); }
        });

        assertTrue(ended.await(5, TimeUnit.SECONDS));
        // Releases the handler only after an outcome was reported, so the body cannot finish
        // before the stop takes effect.
        rest.countDown();
        assertEquals("cancel", end[0]);
    }
}
