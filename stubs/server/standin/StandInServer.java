/*
 * The threads of the front, the HTTP server and socket.io all share state under three locks: store
 * guards the REST data and the bucket objects, uploads guards unfinished multipart uploads, and
 * clientsByUser guards both socket-user maps. startAll brings up the HTTP and socket.io servers on
 * private ports before binding the front, so the very first routed connection already has
 * somewhere to go.
 */
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's servers, which can't be had: its backend (https://www.service.example,
 * paths /index.php/rest_api/...), its socket.io chat server and its S3 bucket dermlitex-enc. All
 * three answer on one port of 127.0.0.1, the address the app reads from the system property
 * dermlitex.backend: a small TCP front looks at the first request line of each connection and
 * pipes the connection to the socket.io server (netty-socketio) when the path starts with
 * /socket.io/, to an HTTP server (com.sun.net.httpserver) for /index.php/rest_api/..., and
 * answers any other path itself as the bucket (/dermlitex-enc/<key>). Data (Store) is kept in
 * memory while it runs.
 *
 * Alone: java -cp <test class path> standin.StandInServer [port]   (port 8099 by default).
 * In tests: StandInServer server = StandInServer.start(0); server.address(); server.stop().
 */
public class StandInServer {

    private static final String REST = "/index.php/rest_api/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Store store = new Store();
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();
    private final Map<Integer, Set<SocketIOClient>> clientsByUser = new HashMap<>();
    private final Map<UUID, Integer> userByClient = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private ServerSocket front;
    private HttpServer http;
    private SocketIOServer socketIo;
    private int socketIoPort;

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Stand-in backend running at " + server.address() + " (run the app with -Ddermlitex.backend="
                + server.address() + "); Ctrl-C stops it.");
        Thread.currentThread().join();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port). */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer();
        server.startAll(port);
        return server;
    }

    public String address() {
        return "http://127.0.0.1:" + front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        socketIo.stop();
        pool.shutdownNow();
    }

    private void startAll(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();

        try (ServerSocket probe = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            socketIoPort = probe.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketIoPort);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);
        socketIo = new SocketIOServer(config);
        socketIo.addConnectListener(client -> client.sendEvent("get_user_details"));
        socketIo.addDisconnectListener(this::forget);
        socketIo.addEventListener("set_user_details", Object.class, (client, data, ack) -> register(client, data));
        socketIo.addEventListener("chat_message", Object.class, (client, data, ack) -> chat(client, data));
        socketIo.start();

        front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress("127.0.0.1", port));
        pool.execute(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    pool.execute(() -> route(client));
                } catch (IOException e) {
                    // front closed
                }
            }
        });
    }

    // ----------------------------------------------------------------------------- TCP front

    /** Reads the first request line, then pipes the raw connection to socket.io or HTTP. */
    private void route(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                head.write(b);
                if (b == '\n' || head.size() > 8192) {
                    break;
                }
            }
            String[] line = head.toString("ISO-8859-1").trim().split(" ");
            String path = line.length > 1 ? line[1] : "";
            if (!path.startsWith("/socket.io/") && !path.startsWith("/index.php/")) {
                s3(line[0], path, in, c.getOutputStream());
                return;
            }
            boolean socket = path.startsWith("/socket.io/");
            try (Socket back = new Socket("127.0.0.1", socket ? socketIoPort : http.getAddress().getPort())) {
                back.getOutputStream().write(head.toByteArray());
                pool.execute(() -> {
                    try {
                        pipe(in, back.getOutputStream());
                        back.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                });
                pipe(back.getInputStream(), c.getOutputStream());
            }
        } catch (IOException | RuntimeException ignored) {
            // the connection ended or was not a request
        }
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            out.flush();
        }
    }

    // ----------------------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith(REST)) {
                rest(ex, path.substring(REST.length()), body);
            } else {
                send(ex, 404, "text/plain", ("No endpoint " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The 18 endpoints of RetrofitUtils.retrofitNetworkTasks. */
    private void rest(HttpExchange ex, String name, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        Map<String, String> parts = type.startsWith("multipart/") ? multipart(body, ex.getRequestHeaders().getFirst("Content-Type"))
                : type.startsWith("application/x-www-form-urlencoded") ? form(body) : new HashMap<String, String>();
        JsonObject json = type.contains("json") ? Store.parse(new String(body, StandardCharsets.UTF_8)) : new JsonObject();
        Object reply;
        String out;
        synchronized (store) {
            switch (name) {
                case "verifications/login": reply = store.login(parts); break;
                case "verifications/logout": reply = store.logout(parts); break;
                case "verifications/forgot_password": reply = store.forgotPassword(json); break;
                case "users/user": reply = store.signup(parts); break;
                case "sync_data/sync": reply = store.sync(parts); break;
                case "requests/uploada": reply = store.uploadImage(parts); break;
                case "patients/skin_types": reply = store.skinTypes(); break;
                case "requests/send_review_request": reply = store.sendReviewRequest(json); break;
                case "requests/stop_review_request": reply = store.stopReviewRequest(json); break;
                case "requests/fetch_review_requests": reply = store.fetchReviewRequests(json); break;
                case "requests/respond_review_request": reply = store.respondReviewRequest(json); break;
                case "users/fetch_sharing_recipient": reply = store.fetchSharingRecipients(json); break;
                case "users/is_valid_sharing_recipient": reply = store.isValidSharingRecipient(json); break;
                case "cases/sync_sharing_items": reply = store.syncSharingItems(json); break;
                case "users/get_blocked_users": reply = store.getBlockedUsers(json); break;
                case "users/block_users": reply = store.blockUsers(json); break;
                case "messages/fetch_chat": reply = store.fetchChat(json); break;
                default: reply = null;
            }
            out = reply == null ? null : GSON.toJson(reply);
        }
        if (out == null) {
            send(ex, 404, "text/plain", ("No endpoint " + name).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json; charset=UTF-8", out.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Text parts of a multipart/form-data body, by name. */
    private static Map<String, String> multipart(byte[] body, String contentType) {
        Map<String, String> parts = new HashMap<>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("name=\"([^\"]*)\"");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2; // past "--boundary\r\n"
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            Matcher name = namePattern.matcher(new String(body, start, headerEnd - start, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.put(name.group(1), new String(body, headerEnd + 4, next - 2 - (headerEnd + 4), StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return parts;
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    // ----------------------------------------------------------------------------- S3 bucket

    /**
     * Path-style S3 on the raw connection (the AWS client looks its headers up by exact case, e.g.
     * "ETag", which com.sun's HttpServer would rewrite): PUT/GET/HEAD/DELETE /bucket/key and the
     * multipart upload the transfer utility uses for large files. One request per connection.
     */
    private void s3(String method, String target, InputStream in, OutputStream out) throws IOException {
        Map<String, String> headers = new HashMap<>();
        // The Authorization and x-amz-date headers are read but never checked, so any signature or
        // none is accepted, where S3 rejects a request whose signature does not match.
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
        }
        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        byte[] body;
        if (headers.containsKey("content-length")) {
            body = new byte[Integer.parseInt(headers.get("content-length"))];
            new DataInputStream(in).readFully(body);
        } else if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            body = readChunked(in);
        } else {
            body = new byte[0];
        }
        String sha = headers.get("x-amz-content-sha256"), encoding = headers.get("content-encoding");
        if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
            body = readChunked(new ByteArrayInputStream(body));
        }
        int q = target.indexOf('?');
        String key = URLDecoder.decode(q < 0 ? target.substring(1) : target.substring(1, q), "UTF-8");
        String query = q < 0 ? "" : target.substring(q + 1);
        Map<String, String> reply = new LinkedHashMap<>();
        byte[] replyBody = new byte[0];
        int status = 200;
        try {
            replyBody = s3(method, key, query, body, reply);
        } catch (Exception e) {
            status = 500;
            replyBody = error("InternalError");
        }
        if (reply.containsKey("status")) {
            status = Integer.parseInt(reply.remove("status"));
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 204 ? " No Content" : status < 300 ? " OK" : status == 404 ? " Not Found" : " Error") + "\r\n");
        for (Map.Entry<String, String> h : reply.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        if (!reply.containsKey("Content-Length")) {
            head.append("Content-Length: ").append(replyBody.length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!method.equals("HEAD")) {
            out.write(replyBody);
        }
        out.flush();
    }

    /** Does one bucket request; fills the reply headers (and "status" when not 200), returns the body. */
    private byte[] s3(String method, String key, String query, byte[] body, Map<String, String> reply) throws Exception {
        Map<String, String> q = form(query.getBytes(StandardCharsets.UTF_8));
        // Only a key without a slash after the bucket gets NoSuchBucket; any other bucket name is
        // accepted, since the bucket is just the first segment of the stored key. A bare
        // "dermlitex-enc" therefore gives 404, and "dermlitex-enc/" gives NoSuchKey instead of the
        // object listing S3 returns.
        if (key.indexOf('/') <= 0) {
            reply.put("status", "404");
            return error("NoSuchBucket");
        }
        String bucket = key.substring(0, key.indexOf('/')), objectKey = key.substring(key.indexOf('/') + 1);
        if (method.equals("PUT")) {
            if (q.containsKey("uploadId")) {
                synchronized (uploads) {
                    // An uploadId that was never started makes get() return null and this line
                    // throw, which the caller turns into 500 InternalError, where S3 answers 404
                    // NoSuchUpload.
                    uploads.get(q.get("uploadId")).put(Integer.parseInt(q.get("partNumber")), body);
                }
            } else {
                // A copy request (PUT with x-amz-copy-source) has no body, so it stores an empty
                // object under the key rather than copying the source object as S3 does.
                synchronized (store) {
                    store.objects.put(key, body);
                }
            }
            reply.put("ETag", "\"" + md5(body) + "\"");
            return new byte[0];
        } else if (method.equals("POST") && q.containsKey("uploads")) {
            String id = UUID.randomUUID().toString();
            synchronized (uploads) {
                uploads.put(id, new TreeMap<Integer, byte[]>());
            }
            reply.put("Content-Type", "application/xml");
            return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><InitiateMultipartUploadResult><Bucket>" + bucket
                    + "</Bucket><Key>" + objectKey + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (method.equals("POST") && q.containsKey("uploadId")) {
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            synchronized (uploads) {
                // The part list in the completion body is ignored: every uploaded part is joined
                // in part-number order, where S3 builds the object only from the parts the request
                // lists.
                for (byte[] part : uploads.remove(q.get("uploadId")).values()) {
                    whole.write(part);
                }
            }
            synchronized (store) {
                store.objects.put(key, whole.toByteArray());
            }
            reply.put("Content-Type", "application/xml");
            // The ETag is the MD5 of the whole object, where S3 gives a multipart object the MD5
            // of its part digests followed by "-" and the part count.
            return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CompleteMultipartUploadResult><Location>/" + key
                    + "</Location><Bucket>" + bucket + "</Bucket><Key>" + objectKey + "</Key><ETag>\"" + md5(whole.toByteArray())
                    + "\"</ETag></CompleteMultipartUploadResult>").getBytes(StandardCharsets.UTF_8);
        } else if (method.equals("DELETE")) {
            // A DELETE carrying uploadId (an abort) removes the object under the key and leaves
            // the parts in uploads, where S3 discards the upload and leaves any object alone.
            synchronized (store) {
                store.objects.remove(key);
            }
            reply.put("status", "204");
            return new byte[0];
        } else if (method.equals("GET") || method.equals("HEAD")) {
            byte[] data;
            synchronized (store) {
                // Range and conditional headers are not honored: the whole object always comes
                // back with 200, where S3 would answer 206 with the slice or 304/412.
                data = store.objects.get(key);
            }
            if (data == null) {
                reply.put("status", "404");
                reply.put("Content-Type", "application/xml");
                return error("NoSuchKey");
            }
            reply.put("ETag", "\"" + md5(data) + "\"");
            reply.put("Content-Type", "application/octet-stream");
            reply.put("Content-Length", String.valueOf(data.length));
            return data;
        }
        reply.put("status", "405");
        return error("MethodNotAllowed");
    }

    /** Reads chunked framing ("hex-size[;ext]\r\n<data>\r\n" ... "0\r\n[trailers]\r\n"): HTTP chunked and aws-chunked. */
    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataInputStream data = new DataInputStream(in);
        while (true) {
            int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16);
            if (size == 0) {
                for (String trailer = readLine(in); !trailer.isEmpty(); trailer = readLine(in)) {
                    // trailers are not kept
                }
                return out.toByteArray();
            }
            byte[] chunk = new byte[size];
            data.readFully(chunk);
            out.write(chunk);
            readLine(in);
        }
    }

    /** One CRLF-terminated line, without the line end ("" at the end of the stream). */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static byte[] error(String code) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code
                + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ----------------------------------------------------------------------------- socket.io

    /** set_user_details: {"user_id":..,"device_udid":..} (sent as a string) ties the socket to the user. */
    private void register(SocketIOClient client, Object data) {
        int userId = (int) Store.num(toJson(data), "user_id");
        synchronized (clientsByUser) {
            forget(client);
            userByClient.put(client.getSessionId(), userId);
            if (!clientsByUser.containsKey(userId)) {
                clientsByUser.put(userId, new HashSet<SocketIOClient>());
            }
            clientsByUser.get(userId).add(client);
        }
    }

    private void forget(SocketIOClient client) {
        synchronized (clientsByUser) {
            Integer userId = userByClient.remove(client.getSessionId());
            if (userId != null && clientsByUser.containsKey(userId)) {
                clientsByUser.get(userId).remove(client);
            }
        }
    }

    /** chat_message: stores the message (ChatMessageFull JSON string) and relays it, as an object, to the receiver. */
    private void chat(SocketIOClient client, Object data) {
        Store.Chat chat;
        try {
            synchronized (store) {
                chat = store.addChat(toJson(data));
            }
        } catch (RuntimeException e) {
            client.sendEvent("chat_message_failed", String.valueOf(e.getMessage()));
            return;
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("chat_id", chat.chat_id);
        message.put("created_time", chat.created_time);
        message.put("is_read", chat.is_read);
        message.put("local_device_chat_id", chat.local_device_chat_id);
        message.put("message", chat.message);
        message.put("message_time", chat.message_time);
        message.put("share_case_id", chat.share_case_id);
        message.put("updated_time", chat.updated_time);
        message.put("user_id_receiver", chat.user_id_receiver);
        message.put("user_id_sender", chat.user_id_sender);
        Set<SocketIOClient> receivers;
        synchronized (clientsByUser) {
            receivers = new HashSet<>(clientsByUser.containsKey(chat.user_id_receiver)
                    ? clientsByUser.get(chat.user_id_receiver) : new HashSet<SocketIOClient>());
        }
        for (SocketIOClient receiver : receivers) {
            receiver.sendEvent("chat_message", message);
        }
    }

    private static JsonObject toJson(Object data) {
        return data instanceof String ? Store.parse((String) data) : Store.parse(GSON.toJson(data));
    }

    // ----------------------------------------------------------------------------- plumbing

    /** Every reply closes its connection, so no pooled HTTP connection is later reused for /socket.io/. */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] wanted, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - wanted.length; i++) {
            for (int j = 0; j < wanted.length; j++) {
                if (data[i + j] != wanted[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
