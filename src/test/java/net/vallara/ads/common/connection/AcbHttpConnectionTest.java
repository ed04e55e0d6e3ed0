package net.vallara.ads.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import net.vallara.ads.common.utils.AcbError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AcbHttpConnectionTest {
    /**
     * Holds the /slow answer until the test ends, so that request can only time out.
     */
    private final CountDownLatch slowAnswer = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    slowAnswer.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Every path answers 404 with no body; -1 means no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releases the slow handler first so its thread can finish before the server stops.
        slowAnswer.countDown();
        server.stop(0);
    }

    /** Starts the connection and returns what its listener heard: "finished" or the failure's code. */
    private static List<Object> run(AcbHttpConnection connection, Duration timePassing) throws InterruptedException {
        final List<Object> heard = new ArrayList<>();
        connection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(AcbHttpConnection connection) {
                heard.add("finished");
            }

            @Override
            public void onConnectionFailed(AcbHttpConnection connection, AcbError error) {
                heard.add(error.getCode());
            }
        });
        connection.startAsync();
        shadowOf(Looper.getMainLooper()).idleFor(timePassing);
        for (int i = 0; i < 100 && heard.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return heard;
    }

    @Test
    public void aConnectionReportsAnHttpErrorARefusedOrInvalidUrlATimeoutAndASecondRunWithTheirCodes() throws Exception {
        AcbHttpConnection missing = new AcbHttpConnection(base + "/missing");
        // A 404 still ends as "finished", not as a failure, though isSucceeded is false.
        assertEquals(List.of("finished"), run(missing, Duration.ZERO));
        assertFalse(missing.isSucceeded());
        assertEquals(404, missing.getResponseCode());
        // A connection runs only once. Starting it again reports ALREADY_RUN.
        assertEquals(List.of(AcbHttpConnection.ACB_CONNECTION_ERROR_ALREADY_RUN), run(missing, Duration.ZERO));

        int closedPort;
        // Binds and then closes a socket to get a local port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        // A refused connection reports UNKNOWN.
        assertEquals(List.of(AcbHttpConnection.ACB_CONNECTION_ERROR_UNKNOWN),
                run(new AcbHttpConnection("http://127.0.0.1:" + closedPort + "/"), Duration.ZERO));
        assertEquals(List.of(AcbHttpConnection.ACB_CONNECTION_ERROR_URL_INVALID),
                run(new AcbHttpConnection("no url"), Duration.ZERO));

        AcbHttpConnection slow = new AcbHttpConnection(base + "/slow").setReadTimeout(1000);
        // 2 s of time passing exceeds the 1000 ms read timeout while /slow holds its answer.
        assertEquals(List.of(AcbHttpConnection.ACB_CONNECTION_ERROR_TIMEOUT), run(slow, Duration.ofSeconds(2)));
    }
}
