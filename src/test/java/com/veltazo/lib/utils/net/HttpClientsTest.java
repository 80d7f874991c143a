/*
 * Starts a JDK HttpServer on a free loopback port with three kinds of route. /echo returns the
 * request's Content-Type and body, /gzip returns a gzipped body, and any other path answers with
 * the status code named by the path. The assertions fix what HttpClients returns or throws for
 * each.
 */
package com.veltazo.lib.utils.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.veltazo.secure.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * How the HTTP client reports answers: the API calls map its messages to their outcomes.
 */
public class HttpClientsTest extends AppTestBase {

    @Test
    public void answersAreReadGzipIsDecodedAndErrorsCarryTheirCode() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        local.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.equals("/echo")) {
                ByteArrayOutputStream in = new ByteArrayOutputStream();
                try (InputStream stream = exchange.getRequestBody()) {
                    stream.transferTo(in);
                }
                body = (exchange.getRequestHeaders().getFirst("Content-Type") + " " + in).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write("unzipped".getBytes(StandardCharsets.UTF_8));
                }
                body = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            } else {
                // Length -1 sends the status with no body. The path must be a number, so /401
                // answers 401.
                exchange.sendResponseHeaders(Integer.parseInt(path.substring(1)), -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        local.start();
        String base = "http://127.0.0.1:" + local.getAddress().getPort() + "/";
        HttpClients client = HttpClients.getInstance();
        try {
            // post sends the JSON as application/json; charset=utf-8, and the echo returns that
            // header, a space, then the body.
            assertEquals("application/json; charset=utf-8 {\"a\":1}", client.post(base + "echo", new JSONObject().put("a", 1)));
            // The client undoes the gzip Content-Encoding, so the plain text comes back.
            assertEquals("unzipped", client.get(base + "gzip", null));
            // 400 gives its bare code as the message, 401 gives a fixed authenticator message, and
            // other codes such as 500 give a prefixed one.
            assertEquals("400", failure(client, base + "400"));
            assertEquals("Authenticator Exception", failure(client, base + "401"));
            assertEquals("Request Response Code:500", failure(client, base + "500"));
        } finally {
            // Stops the server at once, even when an assertion failed.
            local.stop(0);
        }
    }

    private static String failure(HttpClients client, String url) {
        try {
            client.get(url, null);
        } catch (Exception e) {
            return e.getMessage();
        }
        // Reached only when the request did not throw. fail then throws, so the return is never
        // reached.
        fail(url);
        return null;
    }
}
