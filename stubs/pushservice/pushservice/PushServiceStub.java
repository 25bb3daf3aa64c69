/*
 * Stand-in for the push service that the app pairs with and signals through (stubs/pushservice).
 * The real service can't be had here; this one does its work on a loopback port with the JDK's
 * HTTP server. The tokens it accepts and the ICE servers it hands out are given when it starts, as
 * the desktop program issues them in real use.
 *
 * POST Push/GetLink (token, version, device_name): an accepted token is exchanged once for a new
 * link, a guid with its two channels. POST Push/CheckLink (guid, ...): whether the link lives, with
 * its channels and ICE servers. POST Push/DeleteLink (guid). POST Push/DeleteChannel (guid, and
 * type=desktop when the desktop side closes it, which tells the phone with ChannelDeleted).
 *
 * Each link has two channels: get_url is the phone's inbox and set_url its outbox. POST puts a
 * message into a channel; GET is a long poll for the next message after the one named by
 * If-None-Match (or, without it, If-Modified-Since), answered with Last-Modified and Etag headers,
 * or 304 when none comes in time. The desktop side (here: a test) writes the phone's inbox and
 * reads its outbox.
 */
package pushservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushServiceStub {

    private final HttpServer _server;
    private final ExecutorService _executor;
    private final long _pollMillis;
    private final Map<String, Boolean> _tokens = new HashMap<String, Boolean>();
    private final List<String[]> _iceServers = new ArrayList<String[]>();
    private final Map<String, Link> _links = new HashMap<String, Link>();
    /** Etags count up across all channels, so an Etag from one link never hides another's messages. */
    private long _lastEtag = 0;

    private static class Message {
        final long etag;
        final Instant time;
        final String body;

        Message(long etag, Instant time, String body) {
            this.etag = etag;
            this.time = time;
            this.body = body;
        }
    }

    private static class Link {
        final String deviceName;
        final List<Message> inbox = new ArrayList<Message>();
        final List<Message> outbox = new ArrayList<Message>();
        boolean isDeleted = false;
        boolean isChannelDeletedByPhone = false;

        Link(String deviceName) {
            this.deviceName = deviceName;
        }
    }

    /**
     * Binds a free loopback port; a channel's GET waits up to pollMillis for a message.
     */
    public PushServiceStub(long pollMillis) throws IOException {
        _pollMillis = pollMillis;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "push_service");
            thread.setDaemon(true);
            return thread;
        });
        _server.setExecutor(_executor);
        _server.createContext("/", this::handle);
    }

    public synchronized void addToken(String token, boolean startP2P) {
        _tokens.put(token, startP2P);
    }

    public synchronized void addIceServer(String url, String username, String password) {
        _iceServers.add(new String[] { url, username, password });
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + "/" + path;
    }

    public synchronized boolean isLinkLive(String guid) {
        Link link = _links.get(guid);
        return link != null && !link.isDeleted;
    }

    public synchronized String deviceName(String guid) {
        return _links.get(guid).deviceName;
    }

    public synchronized boolean isChannelDeletedByPhone(String guid) {
        return _links.get(guid).isChannelDeletedByPhone;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = readBody(exchange.getRequestBody());
            if (path.startsWith("/Channel/")) {
                handleChannel(exchange, path.split("/"), body);
                return;
            }

            Map<String, String> form = parseForm(body);
            JSONObject reply;
            switch (path) {
                case "/Push/GetLink": reply = getLink(form); break;
                case "/Push/CheckLink": reply = checkLink(form); break;
                case "/Push/DeleteLink": reply = deleteLink(form); break;
                case "/Push/DeleteChannel": reply = deleteChannel(form); break;
                default: send(exchange, 404, "", null); return;
            }
            send(exchange, 200, reply.toString(), null);
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e), null);
        }
    }

    private synchronized JSONObject getLink(Map<String, String> form) throws Exception {
        JSONObject data = new JSONObject();
        Boolean startP2P = _tokens.remove(form.getOrDefault("token", ""));
        data.put("exists", startP2P != null);
        if (startP2P != null) {
            String guid = UUID.randomUUID().toString();
            _links.put(guid, new Link(form.getOrDefault("device_name", "")));
            data.put("guid", guid);
            putChannels(data, guid);
            data.put("start_p2p", startP2P.booleanValue());
        }
        return packet("GetLink", true).put("packet_data", data);
    }

    private synchronized JSONObject checkLink(Map<String, String> form) throws Exception {
        String guid = form.getOrDefault("guid", "");
        boolean isLive = isLinkLive(guid);
        JSONObject data = new JSONObject();
        data.put("state", isLive);
        if (isLive) putChannels(data, guid);
        return packet("CheckLink", true).put("packet_data", data);
    }

    private synchronized JSONObject deleteLink(Map<String, String> form) throws Exception {
        String guid = form.getOrDefault("guid", "");
        boolean isLive = isLinkLive(guid);
        if (isLive) _links.get(guid).isDeleted = true;
        return packet("DeleteLink", isLive);
    }

    private synchronized JSONObject deleteChannel(Map<String, String> form) throws Exception {
        String guid = form.getOrDefault("guid", "");
        Link link = _links.get(guid);
        if (link == null) return packet("DeleteChannel", false);

        if ("desktop".equals(form.get("type"))) {
            post(link.inbox, packet("ChannelDeleted", true).toString());
        } else {
            link.isChannelDeletedByPhone = true;
        }
        return packet("DeleteChannel", true);
    }

    private void putChannels(JSONObject data, String guid) throws Exception {
        data.put("get_url", url("Channel/" + guid + "/in"));
        data.put("set_url", url("Channel/" + guid + "/out"));
        JSONArray servers = new JSONArray();
        for (String[] server : _iceServers) {
            servers.put(new JSONObject().put("url", server[0]).put("username", server[1]).put("password", server[2]));
        }
        data.put("servers", servers);
    }

    /**
     * /Channel/{guid}/in or /Channel/{guid}/out: POST adds a message, GET waits for the next one.
     */
    private void handleChannel(HttpExchange exchange, String[] parts, String body) throws Exception {
        List<Message> channel;
        synchronized (this) {
            Link link = parts.length == 4 ? _links.get(parts[2]) : null;
            channel = link == null || link.isDeleted ? null : parts[3].equals("in") ? link.inbox : parts[3].equals("out") ? link.outbox : null;
        }
        if (channel == null) {
            send(exchange, 404, "", null);
            return;
        }

        if (exchange.getRequestMethod().equals("POST")) {
            post(channel, body);
            send(exchange, 200, "", null);
            return;
        }

        Message message = next(channel, exchange.getRequestHeaders().getFirst("If-None-Match"), exchange.getRequestHeaders().getFirst("If-Modified-Since"));
        if (message == null) {
            send(exchange, 304, "", null);
        } else {
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(message.time, ZoneOffset.UTC)));
            send(exchange, 200, message.body, "\"" + message.etag + "\"");
        }
    }

    private void post(List<Message> channel, String body) {
        long etag;
        synchronized (this) {
            etag = ++_lastEtag;
        }
        synchronized (channel) {
            channel.add(new Message(etag, Instant.now(), body));
            channel.notifyAll();
        }
    }

    /**
     * The first message after the one that the Etag names, or, with no Etag, the first one newer
     * than the date; null when none comes within the poll time.
     */
    private Message next(List<Message> channel, String ifNoneMatch, String ifModifiedSince) throws InterruptedException {
        long afterEtag = ifNoneMatch == null ? -1 : Long.parseLong(ifNoneMatch.replace("\"", "").trim());
        Instant after = ifModifiedSince == null ? null : ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
        long deadline = System.currentTimeMillis() + _pollMillis;

        synchronized (channel) {
            while (true) {
                for (Message message : channel) {
                    boolean isNewer = afterEtag >= 0 ? message.etag > afterEtag : after == null || message.time.getEpochSecond() > after.getEpochSecond();
                    if (isNewer) return message;
                }
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) return null;
                channel.wait(wait);
            }
        }
    }

    private static JSONObject packet(String packetId, boolean status) throws Exception {
        return new JSONObject().put("packet_id", packetId).put("packet_status", status);
    }

    private static String readBody(InputStream stream) throws IOException {
        return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, String body, String etag) throws IOException {
        if (etag != null) exchange.getResponseHeaders().set("Etag", etag);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // -1 sends no body at all, as a 304 and an empty reply have none.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
