/*
 * Stand-in, on this machine, for the two servers the app talks to and that can't be had here: the push
 * server (https://push.example/pushserver/...: register, channel list, subscribe and unsubscribe) and the
 * news feed (https://www.ligainsider.de/public/scripts/rss_socialmedia.php). One HTTPS server on
 * 127.0.0.1:443 with the keystore the build makes; stubs/hosts points both names here. The channel tree
 * comes from stubs/server/channels.json, with "subscribed" worked out per udid; the feed is
 * stubs/server/feed.xml. It prints each request it serves.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static final Pattern CHANNEL_ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

    private final HttpsServer server;
    private final String channels;
    private final Set<Integer> channelIds = new HashSet<>();
    /** Push token per udid and appid. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Set<Integer>> subscriptions = new ConcurrentHashMap<>();
    /** Every request served, as "path?query -> status". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private StubServer() throws Exception {
        channels = Files.readString(Path.of("stubs/server/channels.json"));
        Matcher ids = CHANNEL_ID.matcher(channels);
        while (ids.find()) channelIds.add(Integer.parseInt(ids.group(1)));

        server = https();
        server.createContext("/pushserver/mobile", this::register);
        server.createContext("/pushserver/directpush/puchannel", this::channel);
        server.createContext("/public/scripts/rss_socialmedia.php",
                exchange -> answer(exchange, 200, Files.readAllBytes(Path.of("stubs/server/feed.xml"))));
    }

    /** An HTTPS server on 127.0.0.1:443 with the certificate from the build's keystore, not started. */
    public static HttpsServer https() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    public static StubServer start() throws Exception {
        StubServer stub = new StubServer();
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public String token(String udid, String appId) {
        return tokens.get(udid + " " + appId);
    }

    public boolean isSubscribed(String udid, int channel) {
        return subscriptions.getOrDefault(udid, Set.of()).contains(channel);
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (!"register".equals(query.get("opcode")) || query.get("udid") == null) {
            answer(exchange, 400, "{\"error\":\"bad request\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        tokens.put(query.get("udid") + " " + query.get("appid"), query.getOrDefault("token", ""));
        answer(exchange, 200, "{\"status\":\"registered\"}".getBytes(StandardCharsets.UTF_8));
    }

    private void channel(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Set<Integer> subscribed = subscriptions.computeIfAbsent(String.valueOf(query.get("udid")), udid -> ConcurrentHashMap.newKeySet());
        String opcode = query.get("opcode");
        if (opcode == null) {
            String list = CHANNEL_ID.matcher(channels).replaceAll(id -> id.group()
                    + ", \"subscribed\": " + subscribed.contains(Integer.parseInt(id.group(1))));
            answer(exchange, 200, list.getBytes(StandardCharsets.UTF_8));
            return;
        }
        int channel;
        try {
            channel = Integer.parseInt(query.get("channel"));
        } catch (NumberFormatException e) {
            channel = -1;
        }
        if (!channelIds.contains(channel) || !(opcode.equals("subscribe") || opcode.equals("unsubscribe"))) {
            answer(exchange, 404, "{\"error\":\"unknown channel or opcode\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (opcode.equals("subscribe")) {
            subscribed.add(channel);
        } else {
            subscribed.remove(channel);
        }
        answer(exchange, 200, "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        requests.add(exchange.getRequestURI() + " -> " + status);
        System.out.println("stub server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
