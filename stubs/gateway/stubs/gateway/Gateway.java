/*
 * Runs a loopback server whose constructor binds TCP and HTTP and hands the accept loop and the
 * HTTP handling to one daemon thread pool. Each accepted connection becomes a Session in the
 * shared list, which passes Frames to handle() until the stream fails and then removes itself.
 * Connect adds the aid it hands out to the aids set, and login succeeds only for an aid in that
 * set, so a login needs an earlier connect. Only a logged-in session gets the stored messages and
 * push(). Session.send is synchronized and restamps each frame with that session's own sequence,
 * kept to 0-255.
 */
package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the push gateway and its GDID register server, on 127.0.0.1, all in memory.
 *
 * TCP (the SDK's SocketConnection): version (type 0) -> 1; connect (1) -> auth (2) with the aid
 * the client had or a new one; login (14) -> login result (15), 0 for an aid this gateway gave
 * out; heartbeat (3) -> heartbeat (4) with the interval; smart heartbeat (18) -> command (20);
 * click feedback (10) -> click result (11). Feedbacks, uploads and the rest are only recorded.
 * A logged-in client gets every message given at start, and any message pushed later, as a push
 * packet (5).
 *
 * HTTP: POST /2/push/register (multipart form) answers {"gdid": ...} made from app_id,
 * device_key and device_id, or {"error_code": ...} without a numeric app_id; GET /files/NAME
 * serves files given to it.
 */
public final class Gateway implements Closeable {

    private final ServerSocket server;
    private final HttpServer http;
    private final int interval;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Set<String> aids = ConcurrentHashMap.newKeySet();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextAid = new AtomicInteger(1);
    private final AtomicInteger nextMsg = new AtomicInteger(1);
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "gateway");
        t.setDaemon(true);
        return t;
    });

    /**
     * @param port     TCP port, 0 for any free one
     * @param httpPort HTTP port, 0 for any free one
     * @param interval heartbeat interval sent to clients, in seconds
     */
    public Gateway(int port, int httpPort, int interval) throws IOException {
        this.interval = interval;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(port, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/2/push/register", this::register);
        http.createContext("/files/", this::file);
        http.setExecutor(threads);
        http.start();
        threads.execute(this::accept);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public String registerUrl() {
        return "http://127.0.0.1:" + getHttpPort() + "/2/push/register";
    }

    public String fileUrl(String name) {
        return "http://127.0.0.1:" + getHttpPort() + "/files/" + name;
    }

    public void serveFile(String name, byte[] bytes) {
        files.put(name, bytes);
    }

    /** A message every client gets when it logs in. */
    public void addMessage(String json) {
        messages.add(json);
    }

    /** Sends a push payload (JSON) to every logged-in client; returns how many got it. */
    public int push(String json, boolean feedback) {
        int sent = 0;
        for (Session s : sessions) {
            if (s.aid != null && s.send(pushFrame(json, feedback))) {
                sent++;
            }
        }
        return sent;
    }

    /** Closes every client connection. */
    public void dropAll() {
        for (Session s : sessions) {
            s.close();
        }
    }

    /** What arrived, in order, one line each: "login aid=A1 gdid=...", "heartbeat aid=A1", ... */
    public List<String> events() {
        return new ArrayList<>(events);
    }

    public int count(String prefix) {
        int n = 0;
        for (String e : events) {
            if (e.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        dropAll();
        http.stop(0);
        threads.shutdownNow();
    }

    private void event(String e) {
        events.add(e);
        System.out.println("gateway: " + e);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Session s = new Session(server.accept());
                sessions.add(s);
                threads.execute(s);
            } catch (IOException e) {
                return;
            }
        }
    }

    private Frame pushFrame(String json, boolean feedback) {
        byte[] body = new Frame.Body().string(String.valueOf(nextMsg.getAndIncrement()))
                .integer(feedback ? 1 : 0, 1).integer(0, 1)
                .bytes(json.getBytes(StandardCharsets.UTF_8)).build();
        return new Frame(0, 5, 0, body);
    }

    private final class Session implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        private volatile String aid;
        private int sequence;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized boolean send(Frame f) {
            try {
                out.write(new Frame(f.flag, f.type, sequence++ & 0xff, f.body).toBytes());
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
                while (true) {
                    handle(Frame.read(in));
                }
            } catch (IOException e) {
                // the client went away or was dropped
            } finally {
                if (aid != null) {
                    event("offline aid=" + aid);
                }
                sessions.remove(this);
                close();
            }
        }

        private void handle(Frame f) throws IOException {
            switch (f.type) {
                case 0: {
                    int version = f.readInt(4);
                    send(new Frame(0, 0, 0, new Frame.Body().integer(version == 1 ? 1 : 0, 4).build()));
                    break;
                }
                case 1: {
                    String clientAid = f.readString();
                    String gdid = f.readString();
                    String ua = f.readString();
                    int appid = f.readInt(2);
                    f.readString(); // gsid
                    String uid = f.readString();
                    String given = clientAid.isEmpty() || !aids.contains(clientAid)
                            ? "A" + nextAid.getAndIncrement() : clientAid;
                    aids.add(given);
                    event("connect appid=" + appid + " aid=" + given + " gdid=" + gdid + " uid=" + uid + " ua=" + ua);
                    send(new Frame(0, 2, 0, new Frame.Body().integer(0, 1).string(given)
                            .integer(1, 1).integer(0, 1).build()));
                    break;
                }
                case 14: {
                    String gdid = f.readString();
                    int appid = f.readInt(2);
                    String loginAid = f.readString();
                    f.readInt(1); // master
                    boolean ok = aids.contains(loginAid);
                    send(new Frame(0, 15, 0, new Frame.Body().integer(ok ? 0 : 1, 1).build()));
                    event((ok ? "login" : "login-refused") + " appid=" + appid + " aid=" + loginAid + " gdid=" + gdid);
                    if (ok) {
                        aid = loginAid;
                        for (String json : messages) {
                            send(pushFrame(json, true));
                        }
                    }
                    break;
                }
                case 3:
                    event("heartbeat aid=" + f.readString());
                    send(new Frame(0, 4, 0, new Frame.Body().integer(interval, 4).build()));
                    break;
                case 18: {
                    String hbAid = f.readString();
                    int sec = f.readInt(4);
                    event("smartheartbeat aid=" + hbAid + " interval=" + sec);
                    send(new Frame(0, 20, 0, new Frame.Body().integer(sec, 4).build()));
                    break;
                }
                case 6:
                    event("feedback msgId=" + f.readString() + " aid=" + f.readString());
                    break;
                case 9:
                    event("commandfeedback type=" + f.readInt(4) + " value=" + f.readInt(4) + " errno=" + f.readInt(1));
                    break;
                case 10: {
                    String msgId = f.readString();
                    event("click msgId=" + msgId + " aid=" + f.readString());
                    send(new Frame(0, 11, 0, new Frame.Body().string(msgId).integer(0, 1).build()));
                    break;
                }
                case 12:
                    event("delete msgId=" + f.readString() + " aid=" + f.readString());
                    break;
                case 13:
                    event("upload msgId=" + f.readString() + " bytes=" + f.readBytes().length);
                    break;
                case 16:
                    event("business bytes=" + f.readBytes().length);
                    break;
                case 21:
                    event("reverseheartbeat aid=" + f.readString());
                    break;
                default:
                    event("unknown type=" + f.type);
                    break;
            }
        }
    }

    private void register(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(ex);
        String appId = form.getOrDefault("app_id", "");
        String reply;
        if (!appId.matches("\\d+")) {
            reply = "{\"error_code\":21301,\"error\":\"app_id must be a number\"}";
        } else {
            String gdid = gdidOf(appId, form.getOrDefault("device_key", ""), form.getOrDefault("device_id", ""));
            reply = "{\"gdid\":\"" + gdid + "\"}";
            event("register app_id=" + appId + " device_key=" + form.get("device_key") + " gdid=" + gdid);
        }
        respond(ex, 200, reply.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        byte[] bytes = files.get(name);
        if (bytes == null) {
            respond(ex, 404, new byte[0]);
        } else {
            event("file " + name);
            respond(ex, 200, bytes);
        }
    }

    private static void respond(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** The text fields of a multipart form (values URL-encoded, as the SDK sends them). */
    private static Map<String, String> parseForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return form;
        }
        String boundary = "--" + type.substring(b + "boundary=".length()).trim();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
        }
        String body = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(boundary)) {
            int name = part.indexOf("name=\"");
            int split = part.indexOf("\r\n\r\n");
            if (name < 0 || split < 0 || part.contains("filename=")) {
                continue;
            }
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(split + 4).replaceAll("\r\n$", "");
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static String gdidOf(String appId, String deviceKey, String deviceId) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1")
                    .digest((appId + "/" + deviceKey + "/" + deviceId).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("G");
            for (int i = 0; i < 10; i++) {
                sb.append(String.format("%02x", d[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the gateway by hand: [--port N] [--http-port N] [--interval S] [--messages FILE]
     * [--message JSON]... [--files DIR]. Each line of the messages file is one push payload; every
     * line typed on stdin is pushed to the clients logged in at that moment.
     */
    public static void main(String[] args) throws IOException {
        int port = 4828;
        int httpPort = 4829;
        int interval = 270;
        List<String> messages = new ArrayList<>();
        Path filesDir = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : "";
            switch (a) {
                case "--port": port = Integer.parseInt(v); i++; break;
                case "--http-port": httpPort = Integer.parseInt(v); i++; break;
                case "--interval": interval = Integer.parseInt(v); i++; break;
                case "--message": messages.add(v); i++; break;
                case "--messages":
                    for (String line : Files.readAllLines(Paths.get(v), StandardCharsets.UTF_8)) {
                        if (!line.trim().isEmpty()) {
                            messages.add(line.trim());
                        }
                    }
                    i++;
                    break;
                case "--files": filesDir = Paths.get(v); i++; break;
                default:
                    System.err.println("unknown argument " + a);
                    System.exit(2);
            }
        }
        Gateway g = new Gateway(port, httpPort, interval);
        for (String m : messages) {
            g.addMessage(m);
        }
        if (filesDir != null) {
            try (java.util.stream.Stream<Path> list = Files.list(filesDir)) {
                for (Path p : (Iterable<Path>) list::iterator) {
                    if (Files.isRegularFile(p)) {
                        g.serveFile(p.getFileName().toString(), Files.readAllBytes(p));
                    }
                }
            }
        }
        System.out.println("gateway on 127.0.0.1:" + g.getPort() + ", register at " + g.registerUrl());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                System.out.println("pushed to " + g.push(line.trim(), true) + " client(s)");
            }
        }
        // stdin closed: keep serving until killed
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }
}
