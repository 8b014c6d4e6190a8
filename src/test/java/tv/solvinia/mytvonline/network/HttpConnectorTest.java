package tv.solvinia.mytvonline.network;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The internet check's HEAD request (HttpConnector over OkHttpClientImpl) against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectorTest {
    private HttpServer server;
    private String lastMethod;
    private String lastUserAgent;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ncsi.txt", exchange -> {
            lastMethod = exchange.getRequestMethod();
            lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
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
        assertEquals(404, new HttpConnector(url("/missing")).requestHeader("User-Agent", "MolTest/1.0"));
    }

    @Test
    public void requestHeader_unreachableServerGivesMinusOne() throws Exception {
        int freePort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            freePort = socket.getLocalPort();
        }

        assertEquals(-1, new HttpConnector("http://127.0.0.1:" + freePort + "/ncsi.txt")
                .requestHeader("User-Agent", "MolTest/1.0"));
    }
}
