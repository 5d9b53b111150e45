/*
 * Runs AsyncHttpPost against a local HttpServer and checks the form body it sends, how it follows
 * a redirect, and the three values its callback gets. Each handler records method, path and body
 * in received before replying. post starts the task, which runs inline, then idles the main looper
 * so the callback has filled answer before the asserts.
 */
package com.galmelin.btslicense;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpPostTest {
    private HttpServer server;
    private final List<String> received = new ArrayList<>();
    /**
     * Holds the callback's type, status and response, in that order.
     */
    private final Object[] answer = new Object[3];

    @Before
    public void startServer() throws Exception {
        // Runs doInBackground on the calling thread, so no waiting is needed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, and base() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/start", exchange -> reply(exchange, 302, ""));
        server.createContext("/final", exchange -> reply(exchange, 200, "abc123"));
        server.createContext("/denied", exchange -> reply(exchange, 403, "no"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
        received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
            + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // The 302 points to /final on the same server, so the task must follow Location itself.
        if (status == 302) exchange.getResponseHeaders().add("Location", base() + "/final");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void post(String url) {
        HashMap<String, String> data = new HashMap<>();
        // The space and ampersand check form encoding: "a b&c" must arrive as "a+b%26c".
        data.put("gid", "a b&c");
        new AsyncHttpPost(5, data, (type, status, response) -> {
            answer[0] = type;
            answer[1] = status;
            answer[2] = response;
        }).execute(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsFormAndRepeatsItAtOneRedirect() {
        // Without a scheme, http is assumed.
        post(base().substring("http://".length()) + "/start");

        // Both requests carry the same body, so the redirect is followed with a second POST, not a
        // GET.
        assertEquals(List.of("POST /start gid=a+b%26c", "POST /final gid=a+b%26c"), received);
        // 5 is the first constructor argument, passed back unchanged as the type.
        assertEquals(5, answer[0]);
        assertEquals(200, answer[1]);
        assertEquals("abc123", answer[2]);
    }

    @Test
    public void keepsNoBodyWhenNotOk() {
        post(base() + "/denied");

        assertEquals(403, answer[1]);
        // The server sent "no", yet a non-200 status yields an empty response.
        assertEquals("", answer[2]);
    }
}
