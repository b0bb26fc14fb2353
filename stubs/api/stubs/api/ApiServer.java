/*
 * Runs an HTTP server on the loopback address whose single handler reads the path, the query and,
 * for form posts, the body into one parameter map. Paths under files/ are answered from the folder
 * and upload/ from the store's uploaded files, both with Range support. Every other path loses its
 * version segment and is added to requests; bind and multimedia/upload.json are answered by the
 * store directly, and the rest go to call. call hands most endpoints to ApiStore and builds the
 * ads, filters, props, music and update lists by scanning the folder on each request. Its results
 * are wrapped as code 0 with data; an ApiStore.ApiError gives its own code and message (HTTP 404
 * for code 404), and any other exception gives code -1 with HTTP 500.
 */
package stubs.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

/**
 * Stand-in (not the app's code) for the app's HTTP API ({@code ApiHelper.apiUrl}, i.e. the
 * {@code key_host} preference plus {@code v1/}: CommonApi, content and camera Api) and for the upload
 * host ({@code multimedia/upload.json} of WeiboApi), plus PushApi's calls (tags, client id, bind) and the update check.
 * It binds 127.0.0.1, keeps its state in memory ({@link ApiStore}) and answers in the envelope the
 * app's response classes read, {@code {"code","msg","data"}}. Ads, filters, props, music and update
 * packages are the files of a folder given at start:
 * <pre>
 *   ads/*            splash ads and discovery banners (images or videos); NAME.txt beside one
 *                    holds its target, "TYPE DATA" (1 web url, 2 video lid, 3 topic, 4 challenge)
 *   filters/*.zip    filters, an icon beside each as NAME.png|.jpg
 *   props/*.zip      props (type 1; props/N/*.zip have type N), icons as for filters
 *   music/*, music/TAG/*   music, untagged or under a tag; a cover beside each as NAME.png|.jpg
 *                    (a tag's: TAG/cover, pressed, and TAG/cover_default, at rest; else cover);
 *                    a song that is no MP3 is served as one (NAME.EXT.mp3), made by the host's ffmpeg
 *   apk/*-vX.Y.Z.apk update packages, NAME.txt beside one is its description
 * </pre>
 * and are served under {@code files/}; uploaded files under {@code upload/FID}. The first path
 * segment {@code v1/}, {@code 2/} or {@code api/} is dropped, so one server stands for all hosts.
 * Run by hand: {@code java -cp ... stubs.api.ApiServer [port [filesFolder]]}.
 */
public class ApiServer {

    private static final Gson GSON = new Gson();
    /** Chunk size, in KB, that story/fileinit tells the client to upload in. */
    static final int CHUNK_KB = 512;

    private final HttpServer server;
    private final File folder;
    public final ApiStore store = new ApiStore();
    /** The API paths asked (less the version segment), in order, for a look at what the app sent. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());

    private ApiServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        }));
        store.baseUrl = url();
        store.musicLookup = id -> music().stream().filter(m -> id.equals(m.get("id").getAsString())).findFirst().orElse(null);
    }

    /** Starts a server on 127.0.0.1 (port 0: any free one) serving the files of {@code folder}. */
    public static ApiServer start(int port, File folder) throws IOException {
        ApiServer s = new ApiServer(port, folder);
        s.server.start();
        return s;
    }

    /** The value for the app's key_host preference, e.g. "http://127.0.0.1:8080/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File folder = new File(args.length > 1 ? args[1] : ".");
        ApiServer s = start(port, folder);
        System.out.println("API stand-in at " + s.url() + " (key_host), files from " + folder.getAbsolutePath());
        Thread.currentThread().join();
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                p.putAll(params(new String(body, StandardCharsets.UTF_8)));
            }
            if (path.startsWith("files/")) {
                File f = new File(folder, URLDecoder.decode(path.substring(6), "UTF-8"));
                boolean inside = f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
                // a song that is no MP3 is listed as NAME.EXT.mp3 (the app keeps and cuts songs as MP3s), made from NAME.EXT
                File song = new File(f.getPath().replaceFirst("\\.mp3$", ""));
                sendBytes(ex, !inside ? null : f.isFile() ? Files.readAllBytes(f.toPath())
                        : song.isFile() && AUDIO.contains(ext(song)) ? mp3(song) : null);
                return;
            }
            if (path.startsWith("upload/")) {
                ApiStore.StoredFile f = store.file(path.substring(7));
                sendBytes(ex, f == null ? null : f.bytes);
                return;
            }
            path = path.replaceFirst("^(v1|2|api)/", "");
            requests.add(path);
            if (path.equals("bind")) {
                // PushApi.bind answers in the push server's own form, {"result","errno","errmsg"}
                sendJson(ex, 200, store.pushBind(p));
                return;
            }
            if (path.equals("multimedia/upload.json")) {
                sendJson(ex, 200, store.uploadChunk(p, body));
                return;
            }
            JsonObject out = new JsonObject();
            int status = 200;
            try {
                JsonElement data = call(path, p, store.viewer(p.get("session_id")));
                out.addProperty("code", 0);
                out.addProperty("msg", "");
                out.add("data", data == null ? JsonNull.INSTANCE : data);
            } catch (ApiStore.ApiError e) {
                out.addProperty("code", e.code);
                out.addProperty("msg", e.getMessage());
                if (e.code == 404) status = 404;
            }
            sendJson(ex, status, out);
        } catch (Exception e) {
            JsonObject out = new JsonObject();
            out.addProperty("code", -1);
            out.addProperty("msg", String.valueOf(e));
            sendJson(ex, 500, out);
        } finally {
            ex.close();
        }
    }

    /** The data of one endpoint; null for those answered with the bare envelope. */
    private JsonElement call(String path, Map<String, String> p, ApiStore.User me) {
        String cursor = p.getOrDefault("cursor", "-1");
        int count = (int) ApiStore.parse(p.get("count"), 20);
        long lid = ApiStore.parse(p.get("lid"), -1);
        int reset = (int) ApiStore.parse(p.get("reset"), 0);
        switch (path) {
            case "user/login": return store.login(p.get("access_token"), p.get("cuid"), p.get("name"), p.get("image"), p.get("mobile_binding"));
            case "user/logout": store.logout(p.get("session_id")); return null;
            case "user/profile": return store.profile(me);
            case "user/recommend": return store.recommendUsers(me, cursor, count);
            case "user/search": return store.search(me, p.get("keyword"), cursor, count);
            case "story/fileinit": return store.fileInit(me, p.get("type"), p.get("name"), p.get("check"), ApiStore.parse(p.get("length"), -1), CHUNK_KB);
            case "story/publish": return store.publish(me, p);
            case "status/timeline/recommend": return store.recommend(me, reset, cursor, count);
            case "status/timeline/star": return store.star(me, reset, cursor, count);
            case "status/timeline/following": return store.following(me, p.get("ouid"), cursor, count);
            case "status/timeline/user": return store.userTimeline(me, p.getOrDefault("ouid", p.get("uid")), cursor, count);
            case "status/demo": return store.demo(me, p, cursor, count);
            case "status/show": return store.show(me, lid);
            case "status/share": return store.share(me, lid, p.get("text"));
            case "status/accuse": store.accuse(me, lid); return null;
            case "status/destroy": store.destroy(me, lid); return null;
            case "like/create": store.like(me, lid, true); return null;
            case "like/destroy": store.like(me, lid, false); return null;
            case "like/list": return store.likedList(me, cursor, count);
            case "comment/list": return store.commentList(me, lid, cursor, count);
            case "comment/create": return store.comment(me, p);
            case "comment/destroy": store.uncomment(me, lid, ApiStore.parse(p.get("cid"), -1)); return null;
            case "friendship/create": store.follow(me, p.get("ouid"), true); return null;
            case "friendship/destroy": store.follow(me, p.get("ouid"), false); return null;
            case "friendship/followers": return store.friends(me, p.get("ouid"), true, cursor, count);
            case "friendship/followings": return store.friends(me, p.get("ouid"), false, cursor, count);
            case "blacklist/create": store.block(me, p.get("ouid"), true); return null;
            case "blacklist/destroy": store.block(me, p.get("ouid"), false); return null;
            case "blacklist/list": return store.blacklist(me, cursor, count);
            case "notice/list": return store.noticeList(me, cursor, count);
            case "notice/likes": return store.noticeLikes(me, cursor, count);
            case "topic/list": return store.topicList(cursor, count);
            case "topic/statuses": return store.topicStatuses(me, p.get("tid"), cursor, count);
            case "topic/detail": return store.topicDetail(me, p.get("tid"), cursor, count);
            case "topic/share": store.topicShare(me, p.get("tid")); return null;
            case "topic/discovery": return store.discovery(me, cursor, (int) ApiStore.parse(p.get("count"), 6), ads());
            case "challenge/list": return store.challengeList(cursor, count);
            case "challenge/statuses": return store.challengeStatuses(me, p.get("cha_id"), cursor, count);
            case "music/statuses": return store.musicStatuses(me, p.get("music_id"), cursor, count);
            case "user/idols": return store.idols(me, cursor, count);
            case "setting/push": store.pushSetting(me, p.get("re_praise"), p.get("re_comment")); return null;
            case "setting/feedback":
            case "report/action":
                synchronized (store) {
                    (path.startsWith("setting") ? store.feedbacks : store.reports).add(new HashMap<>(p));
                }
                return null;
            case "tag/replace":
            case "tag/batch":
            case "register/update": return store.pushTags(path, p);
            case "ads/list": return map("ads", ads());
            case "filter/list": return map("filters", filters());
            case "prop/list": return map("props", props());
            case "music/search": {
                String word = p.getOrDefault("word", "").toLowerCase(Locale.ROOT);
                return musicPage(music().stream().filter(m -> !word.isEmpty() && (m.get("name").getAsString().toLowerCase(Locale.ROOT)
                        .contains(word) || m.get("artists").toString().toLowerCase(Locale.ROOT).contains(word))).collect(Collectors.toList()), cursor, count);
            }
            case "music/listbytid":
                return musicPage(music().stream().filter(m -> p.getOrDefault("tagid", "").equals(m.get("tag_id").getAsString()))
                        .collect(Collectors.toList()), cursor, count);
            case "music/taglist": {
                JsonObject out = musicPage(music().stream().filter(m -> m.get("tag").getAsString().isEmpty())
                        .collect(Collectors.toList()), "-1", count);
                JsonArray tags = new JsonArray();
                for (File dir : dirs("music")) if (tags.size() < count) tags.add(tag(dir));
                out.add("tags", tags);
                return out;
            }
            case "app/version/upgrade": return map("upgrade_info", upgrade(p.getOrDefault("version", "0")));
            default: throw new ApiStore.ApiError(404, "no endpoint " + path);
        }
    }

    private static JsonObject map(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query == null || query.isEmpty()) return p;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                p.put(pair, "");
            }
        }
        return p;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Sends a file's bytes, or the part a "Range: bytes=a-b" header asks for; null is a 404. */
    private static void sendBytes(HttpExchange ex, byte[] bytes) throws IOException {
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        int from = 0, to = bytes.length - 1, status = 200;
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (m.matches() && bytes.length > 0) {
            from = m.group(1).isEmpty() ? Math.max(0, bytes.length - Integer.parseInt(m.group(2))) : Integer.parseInt(m.group(1));
            if (!m.group(1).isEmpty() && !m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : to - from + 1);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes, from, to - from + 1);
            }
        }
    }

    // ---- the files folder

    private List<File> list(String sub, boolean deep) {
        File dir = new File(folder, sub);
        if (!dir.isDirectory()) return new ArrayList<>();
        try (Stream<Path> s = deep ? Files.walk(dir.toPath()) : Files.list(dir.toPath())) {
            return s.map(Path::toFile).filter(File::isFile).filter(f -> !f.getName().startsWith("."))
                    .sorted(Comparator.comparing(File::getPath)).collect(Collectors.toList());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private List<File> dirs(String sub) {
        File[] d = new File(folder, sub).listFiles(File::isDirectory);
        if (d == null) return new ArrayList<>();
        Arrays.sort(d);
        return Arrays.asList(d);
    }

    private String rel(File f) {
        return folder.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    private String fileUrl(File f) {
        StringBuilder sb = new StringBuilder(store.baseUrl).append("files");
        try {
            for (String seg : rel(f).split("/")) sb.append('/').append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** A stable id for a file of the folder: the CRC32 of its path there. */
    private long id(File f) {
        CRC32 crc = new CRC32();
        crc.update(rel(f).getBytes(StandardCharsets.UTF_8));
        return crc.getValue() & 0x7fffffff;
    }

    private static String base(File f) {
        String n = f.getName();
        return n.lastIndexOf('.') > 0 ? n.substring(0, n.lastIndexOf('.')) : n;
    }

    private static String ext(File f) {
        String n = f.getName();
        return n.lastIndexOf('.') > 0 ? n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
    }

    private static boolean image(File f) {
        return Arrays.asList("png", "jpg", "jpeg", "gif", "webp").contains(ext(f));
    }

    /** The URL of the picture beside a file (NAME.png or NAME.jpg), or "". */
    private String icon(File f) {
        for (String e : new String[]{"png", "jpg", "jpeg", "webp"}) {
            File i = new File(f.getParentFile(), base(f) + "." + e);
            if (i.isFile() && !i.equals(f)) return fileUrl(i);
        }
        return "";
    }

    private static byte[] bytes(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private JsonArray ads() {
        JsonArray a = new JsonArray();
        for (File f : list("ads", false)) {
            if ("txt".equals(ext(f))) continue;
            File target = new File(f.getParentFile(), base(f) + ".txt");
            String[] t = target.isFile() ? new String(bytes(target), StandardCharsets.UTF_8).trim().split("\\s+", 2) : new String[0];
            ApiStore.StoredFile info = new ApiStore.StoredFile();
            info.bytes = bytes(f);
            readMedia(info);
            JsonObject r = new JsonObject();
            r.addProperty("url", fileUrl(f));
            r.addProperty("size", f.length());
            r.addProperty("width", info.width);
            r.addProperty("height", info.height);
            r.addProperty("format", ext(f));
            r.addProperty("duration", info.durationMs / 1000);
            r.addProperty("thumbnail", "");
            JsonArray res = new JsonArray();
            res.add(r);
            JsonObject o = new JsonObject();
            o.addProperty("id", id(f));
            o.addProperty("name", base(f));
            o.addProperty("type", image(f) ? 1 : 2);
            o.addProperty("target_type", t.length > 0 ? (int) ApiStore.parse(t[0], 0) : 0);
            o.addProperty("target_data", t.length > 1 ? t[1] : "");
            o.add("resource", res);
            // Shown from the file's time for 30 days.
            o.addProperty("start_time", String.valueOf(f.lastModified()));
            o.addProperty("end_time", String.valueOf(f.lastModified() + 30L * 24 * 3600 * 1000));
            a.add(o);
        }
        return a;
    }

    private JsonArray filters() {
        JsonArray a = new JsonArray();
        for (File f : list("filters", false)) {
            if (!"zip".equals(ext(f))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", id(f));
            o.addProperty("name", base(f));
            o.addProperty("zip_url", fileUrl(f));
            o.addProperty("icon2x", icon(f));
            o.addProperty("icon3x", icon(f));
            // the app parses the colour with Color.parseColor: one made from the id
            o.addProperty("color", String.format("#%06x", id(f) & 0xffffff));
            o.addProperty("tag_type", "0");
            o.addProperty("status", "1");
            o.addProperty("mtime", String.valueOf(f.lastModified()));
            a.add(o);
        }
        return a;
    }

    private JsonArray props() {
        JsonArray a = new JsonArray();
        for (File f : list("props", true)) {
            if (!"zip".equals(ext(f))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", id(f));
            o.addProperty("icon_url", icon(f));
            o.addProperty("zip_url", fileUrl(f));
            o.addProperty("zip_md5", md5(bytes(f)));
            String parent = f.getParentFile().getName();
            o.addProperty("type", f.getParentFile().getParentFile().equals(folder) ? 1 : (int) ApiStore.parse(parent, 1));
            a.add(o);
        }
        return a;
    }

    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "mp4");

    /** All music: music/* untagged, music/TAG/* under TAG; "ARTIST - TITLE" names give the artist. */
    private List<JsonObject> music() {
        List<JsonObject> list = new ArrayList<>();
        for (File f : list("music", true)) {
            if (!AUDIO.contains(ext(f))) continue;
            boolean tagged = !f.getParentFile().getAbsoluteFile().equals(new File(folder, "music").getAbsoluteFile());
            ApiStore.StoredFile info = new ApiStore.StoredFile();
            info.bytes = bytes(f);
            readMedia(info);
            if (info.durationMs == 0) info.durationMs = probeMs(f);
            String[] parts = base(f).split(" - ", 2);
            JsonArray artists = new JsonArray();
            if (parts.length == 2) artists.add(parts[0]);
            JsonObject o = new JsonObject();
            o.addProperty("id", id(f));
            o.addProperty("name", parts[parts.length - 1]);
            o.addProperty("image", icon(f));
            o.addProperty("tag", tagged ? f.getParentFile().getName() : "");
            o.addProperty("tag_id", tagged ? String.valueOf(id(f.getParentFile())) : "");
            o.addProperty("play_url", fileUrl(f) + (ext(f).equals("mp3") ? "" : ".mp3"));
            o.add("artists", artists);
            o.addProperty("duration", info.durationMs / 1000);
            o.addProperty("start_time", "0");
            o.addProperty("type", 1);
            list.add(o);
        }
        return list;
    }

    private JsonObject tag(File dir) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(id(dir)));
        o.addProperty("name", dir.getName());
        java.util.function.Function<String, String> image = name -> list("music/" + dir.getName(), false).stream()
                .filter(ApiServer::image).filter(f -> base(f).equals(name)).map(this::fileUrl).findFirst().orElse("");
        String cover = image.apply("cover");
        String normal = image.apply("cover_default");
        o.addProperty("cover", cover);
        o.addProperty("cover_default", normal.isEmpty() ? cover : normal);
        return o;
    }

    private JsonObject musicPage(List<JsonObject> list, String cursor, int count) {
        JsonObject out = new JsonObject();
        JsonArray a = new JsonArray();
        for (JsonObject m : ApiStore.page(list, null, cursor, count, out)) a.add(m);
        out.add("musics", a);
        return out;
    }

    private static final Pattern VERSION = Pattern.compile("(\\d+(?:\\.\\d+)+)");

    /** The update check: the newest apk/ package, an upgrade when it is newer than the version sent. */
    private JsonObject upgrade(String current) {
        File newest = null;
        for (File f : list("apk", false)) {
            if ("apk".equals(ext(f)) && VERSION.matcher(f.getName()).find()
                    && (newest == null || compareVersions(version(f), version(newest)) > 0)) newest = f;
        }
        JsonObject o = new JsonObject();
        o.addProperty("is_upgrade", newest != null && compareVersions(version(newest), current) > 0);
        if (newest == null) return o;
        File txt = new File(newest.getParentFile(), base(newest) + ".txt");
        JsonObject v = new JsonObject();
        v.addProperty("title", "");
        v.addProperty("version", version(newest));
        v.addProperty("platform", "ANDROID");
        v.addProperty("description", txt.isFile() ? new String(bytes(txt), StandardCharsets.UTF_8).trim() : "");
        v.addProperty("download_url", fileUrl(newest));
        v.addProperty("force", false);
        v.addProperty("size", newest.length());
        o.add("version_info", v);
        return o;
    }

    private static String version(File f) {
        Matcher m = VERSION.matcher(f.getName());
        return m.find() ? m.group(1) : "0";
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? ApiStore.parse(x[i], 0) : 0, q = i < y.length ? ApiStore.parse(y[i], 0) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    // ---- media

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fills width, height and duration from a PNG or JPEG header or an MP4's mvhd and tkhd boxes. */
    static void readMedia(ApiStore.StoredFile f) {
        ByteBuffer b = ByteBuffer.wrap(f.bytes);
        try {
            if (f.bytes.length > 24 && b.getInt(0) == 0x89504e47) {
                f.width = b.getInt(16);
                f.height = b.getInt(20);
            } else if (f.bytes.length > 4 && (b.getShort(0) & 0xffff) == 0xffd8) {
                for (int at = 2; at + 9 < f.bytes.length; at += 2 + (b.getShort(at + 2) & 0xffff)) {
                    int marker = b.getShort(at) & 0xffff;
                    if (marker >= 0xffc0 && marker <= 0xffcf && marker != 0xffc4 && marker != 0xffc8 && marker != 0xffcc) {
                        f.height = b.getShort(at + 5) & 0xffff;
                        f.width = b.getShort(at + 7) & 0xffff;
                        return;
                    }
                }
            } else {
                boxes(f, b, 0, f.bytes.length);
            }
        } catch (RuntimeException ignored) {
            // not a file this reader knows: no sizes
        }
    }

    /** A sound's length in ms as the host's ffprobe (Debian's ffmpeg package) reads it, e.g. an MP3's; 0 if it can't. */
    private static int probeMs(File f) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                    f.getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            return (int) (Double.parseDouble(new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim()) * 1000);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** A sound as an MP3, made by the host's ffmpeg; null if it can't. */
    private static byte[] mp3(File f) {
        try {
            Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", f.getPath(), "-vn", "-f", "mp3", "-")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = p.getInputStream().readAllBytes();
            return p.waitFor() == 0 ? out : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    private static void boxes(ApiStore.StoredFile f, ByteBuffer b, int from, int to) {
        for (int at = from; at + 8 <= to; ) {
            long size = b.getInt(at) & 0xffffffffL;
            int header = 8;
            if (size == 1) {
                size = b.getLong(at + 8);
                header = 16;
            } else if (size == 0) {
                size = to - at;
            }
            if (size < header || at + size > to) return;
            String type = new String(f.bytes, at + 4, 4, StandardCharsets.ISO_8859_1);
            int body = at + header;
            if (type.equals("moov") || type.equals("trak")) {
                boxes(f, b, body, (int) (at + size));
            } else if (type.equals("mvhd")) {
                boolean v1 = f.bytes[body] == 1;
                long scale = b.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL;
                long duration = v1 ? b.getLong(body + 24) : b.getInt(body + 16) & 0xffffffffL;
                if (scale > 0) f.durationMs = (int) (duration * 1000 / scale);
            } else if (type.equals("tkhd") && f.width == 0) {
                int end = (int) (at + size);
                f.width = b.getInt(end - 8) >>> 16;
                f.height = b.getInt(end - 4) >>> 16;
            }
            at += size;
        }
    }
}
