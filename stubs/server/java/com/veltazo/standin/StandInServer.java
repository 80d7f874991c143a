package com.veltazo.standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * Stand-in for the servers the app talks to, which cannot be had here: the API server
 * (v2/device, v2/server, v2/feedback, v2/invite, v2/version), the remote-config values, the
 * connectivity check URL (204), house-ad and QR images, ip-api's /json (port 80), and each VPN
 * server of the list whose is_running is true: hello.txt on port 81 and the tunnel endpoint on the
 * config's tcp ports, which reads the client's hello line and echoes what follows. The v2 calls
 * but v2/device/, and the tunnel's hello, need an auth id and token that v2/device/ issued; the
 * hello also needs the server's obs_key. Its data files are in stubs/server/data; servers listen
 * on their 127.0.0.x addresses.
 *
 * Run: java ... com.veltazo.standin.StandInServer [port] (0 or nothing picks a free port).
 */
public class StandInServer {

    private final File dataDir;
    private final JSONObject serverList;
    private HttpServer api;
    private final Map<String, List<ServerSocket>> listenersByIp = new HashMap<>();
    private final Map<String, long[]> devices = Collections.synchronizedMap(new HashMap<String, long[]>());
    private final AtomicLong nextId = new AtomicLong(1000);
    private final Random random = new Random();
    private String baseUrl;

    /** What the app sent, for whoever runs the stand-in to read. */
    public final List<JSONObject> feedbacks = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> invites = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<String> tunnelHellos = Collections.synchronizedList(new ArrayList<String>());

    public StandInServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        this.serverList = new JSONObject(read("servers.json"));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        StandInServer server = new StandInServer(new File("stubs/server/data"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at " + server.getBaseUrl()
                + " (run the app with -Dstubs.server.url=" + server.getBaseUrl() + ")");
    }

    /**
     * Starts every part; port 0 picks a free API port. Parts whose port cannot be bound (80, 81
     * without the right to) are skipped.
     */
    public void start(int port) throws Exception {
        api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        api.setExecutor(Executors.newCachedThreadPool());
        api.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        api.start();
        baseUrl = "http://127.0.0.1:" + api.getAddress().getPort() + "/";

        try {
            HttpServer ipApi = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            // Every path under /json gets the same ipinfo.json, whatever the caller's address, a
            // queried IP or a fields parameter; ip-api answers for the address asked about.
            ipApi.createContext("/json", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    send(exchange, 200, "application/json", read("ipinfo.json").getBytes(StandardCharsets.UTF_8));
                }
            });
            ipApi.start();
        } catch (IOException e) {
            System.err.println("ip-api stand-in not started: " + e);
        }

        JSONArray servers = serverList.getJSONArray("server");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            if (server.optBoolean("is_running")) {
                startVpnServer(server.getString("ip"));
            }
        }
    }

    /**
     * Starts one VPN server: hello.txt on port 81 and the tunnel endpoint on the tcp ports.
     */
    public void startVpnServer(String ip) throws Exception {
        listen(ip, 81, true);
        JSONArray tcpPorts = serverList.getJSONObject("config").getJSONArray("tcp");
        for (int p = 0; p < tcpPorts.length(); p++) {
            listen(ip, tcpPorts.getInt(p), false);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Stops one VPN server from answering: hello.txt and new tunnels are refused, while tunnels
     * already open stay, without traffic checks answering.
     */
    public void stopVpnServer(String ip) {
        List<ServerSocket> sockets;
        synchronized (listenersByIp) {
            sockets = listenersByIp.remove(ip);
        }
        if (sockets != null) {
            for (ServerSocket socket : sockets) {
                closeQuietly(socket);
            }
        }
    }

    private void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/v2/device/") && method.equals("POST")) {
            JSONObject body = new JSONObject(body(exchange));
            String devId = body.optString("dev_id");
            if (devId.isEmpty()) {
                send(exchange, 400, "text/plain", new byte[0]);
                return;
            }
            long[] credentials;
            synchronized (devices) {
                credentials = devices.get(devId);
                if (credentials == null) {
                    credentials = new long[]{nextId.incrementAndGet(), 1 + (random.nextLong() & 0xFFFFFFFFFFFFL)};
                    devices.put(devId, credentials);
                }
            }
            json(exchange, new JSONObject().put("auth_id", credentials[0]).put("auth_token", credentials[1]));
        } else if (path.startsWith("/v2/") && !isIssued(exchange.getRequestHeaders().getFirst("s-auth-id"),
                exchange.getRequestHeaders().getFirst("s-auth-token"))) {
            send(exchange, 401, "text/plain", new byte[0]);
        } else if (path.equals("/v2/server/")) {
            json(exchange, serverList);
        } else if (path.equals("/v2/feedback/") && method.equals("POST")) {
            feedbacks.add(new JSONObject(body(exchange)));
            json(exchange, new JSONObject().put("feedback_id", nextId.incrementAndGet()));
        } else if (path.equals("/v2/invite/") && method.equals("POST")) {
            invites.add(new JSONObject(body(exchange)));
            json(exchange, new JSONObject().put("invite_id", nextId.incrementAndGet()));
        } else if (path.equals("/v2/version/")) {
            send(exchange, 200, "application/json", read("version.json").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/config")) {
            json(exchange, remoteConfig());
        } else if (path.equals("/generate_204")) {
            send(exchange, 204, "text/plain", null);
        } else if (path.startsWith("/img/")) {
            send(exchange, 200, "image/png", solidImage(path.substring(5)));
        } else if (path.equals("/qr")) {
            send(exchange, 200, "image/png", qrImage(query(exchange).get("data")));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * Whether v2/device/ issued this auth id and token.
     */
    private boolean isIssued(String id, String token) {
        synchronized (devices) {
            for (long[] credentials : devices.values()) {
                if (String.valueOf(credentials[0]).equals(id) && String.valueOf(credentials[1]).equals(token)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String obsKey(String ip) {
        JSONArray servers = serverList.optJSONArray("server");
        for (int i = 0; i < servers.length(); i++) {
            if (servers.optJSONObject(i).optString("ip").equals(ip)) {
                return servers.optJSONObject(i).optString("obs_key");
            }
        }
        return null;
    }

    /**
     * The remote-config values, each as a string, with ${base} made this server's URL.
     */
    private JSONObject remoteConfig() throws Exception {
        JSONObject source = new JSONObject(read("remote_config.json").replace("${base}", baseUrl));
        JSONObject values = new JSONObject();
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, String.valueOf(source.get(key)));
        }
        return values;
    }

    private void listen(final String ip, int port, final boolean hello) {
        final ServerSocket socket;
        try {
            socket = new ServerSocket(port, 50, InetAddress.getByName(ip));
        } catch (IOException e) {
            System.err.println("stand-in not listening on " + ip + ":" + port + ": " + e);
            return;
        }
        synchronized (listenersByIp) {
            List<ServerSocket> sockets = listenersByIp.get(ip);
            if (sockets == null) {
                sockets = new ArrayList<>();
                listenersByIp.put(ip, sockets);
            }
            sockets.add(socket);
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (hello) {
                                    serveHello(client);
                                } else {
                                    serveTunnel(client, ip);
                                }
                            }
                        });
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "stand-in " + ip + ":" + port);
        thread.setDaemon(true);
        thread.start();
    }

    private void serveHello(Socket client) {
        try (Socket c = client) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
            String line = reader.readLine();
            while (line != null && !line.isEmpty()) {
                line = reader.readLine();
            }
            byte[] body = "signal!\n".getBytes(StandardCharsets.US_ASCII);
            String head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n";
            OutputStream out = c.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads the hello line "HELLO <auth id> <auth token> <key>"; when v2/device/ issued the id and
     * token and the key is this server's obs_key, echoes every byte until the client closes, else
     * closes at once.
     */
    private void serveTunnel(Socket client, String ip) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1 && b != '\n'; ) {
                line.write(b);
            }
            String hello = line.toString("UTF-8");
            tunnelHellos.add(hello);
            String[] parts = hello.split(" ");
            if (parts.length != 4 || !parts[0].equals("HELLO") || !isIssued(parts[1], parts[2])
                    || !parts[3].equals(obsKey(ip))) {
                return;
            }
            OutputStream out = c.getOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static byte[] solidImage(String name) throws IOException {
        BufferedImage image = new BufferedImage(180, 100, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(Color.HSBtoRGB((name.hashCode() & 0xFF) / 255f, 0.6f, 0.85f));
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        return png(image);
    }

    private static byte[] qrImage(String data) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(data == null ? "" : data, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    values.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static void json(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static void closeQuietly(ServerSocket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
