/*
 * Keeps in memory the users, sessions, uploads, statuses, comments, likes, topics, challenges,
 * notices and push tags of a short-video API, and builds each JSON answer from that state and the
 * user asking. Ids of every kind, including follow and block sequence numbers, come from one
 * increasing counter, so comparing them also orders events; paging cursors and the per-user seen
 * marks rely on this. A request first resolves its viewer through viewer(); list calls then filter
 * statuses through visible() and cut pages with page(). A video goes through fileInit, then
 * uploadChunk until the file is complete and gets a fid, then publish, which turns that fid into a
 * status. Failures are thrown as ApiError, carrying a numeric code and a message.
 */
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in (not the app's code): the in-memory state of the local API stand-in ({@link ApiServer}):
 * users and sessions, uploaded files, statuses, topics, likes, comments, follows, blacklists and the
 * notices they make. Every answer is built from this state and the viewer asking; ids come from one
 * counter. Callers hold the store's lock (every public method is synchronized).
 */
public class ApiStore {

    /** A failed call: the envelope's code (the app's ErrorCode) and message. */
    public static class ApiError extends RuntimeException {
        public final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // Codes of com.weibo.xvideo.base.manager.net.ErrorCode
    static final int FAILED = 1, NO_PERMISSION = 2, NO_DATA = 5, INVALID_SESSION = 9, INVALID_STATUS = 10,
            COMMENT_NOT_ALLOW = 7000, TOPIC_OFFLINE = 7010;

    static class User {
        long id;
        String weiboUid, name, image = "", description = "", gender = "";
        boolean rePraise = true, reComment = true, rePubFollow = true, mobileBinding = true;
        int timelineSelected = 1;
        long likesSeen, followersSeen, followingSeen;
        final LinkedHashMap<Long, Long> followings = new LinkedHashMap<>(); // uid -> seq
        final LinkedHashMap<Long, Long> followers = new LinkedHashMap<>();
        final LinkedHashMap<Long, Long> blocked = new LinkedHashMap<>();
    }

    static class Status {
        long lid, owner, created;
        String sid = "", text = "", videoFid, coverFid;
        JsonObject video, music;
        long challenge;
        final List<Long> topics = new ArrayList<>();
        final Map<String, String> extra = new TreeMap<>();
        final LinkedHashMap<Long, Long> likes = new LinkedHashMap<>(); // uid -> like event id
        final List<Long> comments = new ArrayList<>();
        final List<String> shares = new ArrayList<>();
        final Set<Long> accusers = new HashSet<>();
    }

    static class Comment {
        long cid, lid, user, created, replyUid;
        String text, replyCommentId = "";
        boolean reply;
    }

    static class Like {
        long id, lid, user, owner, created;
    }

    static class Notice {
        long id, owner, cid, created;
        int type;
        boolean read;
    }

    static class Topic {
        long tid, created;
        String name;
        int shares;
    }

    static class Challenge {
        long cid, created;
        String title, desc = "";
    }

    static class Upload {
        String token, type, name, check;
        long length;
        final TreeMap<Long, byte[]> chunks = new TreeMap<>(); // startloc -> bytes
    }

    /** A stored file: its bytes and what the media reader found in them. */
    static class StoredFile {
        String fid, type, name;
        byte[] bytes;
        int width, height, durationMs;
    }

    private long seq = 0;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new LinkedHashMap<>();
    private String lastSession;
    private final TreeMap<Long, Status> statuses = new TreeMap<>();
    private final Map<Long, Comment> comments = new HashMap<>();
    private final TreeMap<Long, Like> likes = new TreeMap<>();
    private final TreeMap<Long, Notice> notices = new TreeMap<>();
    private final TreeMap<Long, Topic> topics = new TreeMap<>();
    private final TreeMap<Long, Challenge> challenges = new TreeMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    /** The report/action requests received, for a look at what the app sent. */
    public final List<Map<String, String>> reports = new ArrayList<>();
    public final List<Map<String, String>> feedbacks = new ArrayList<>();
    public final Map<String, JsonObject> pushClients = new HashMap<>();
    /** bind: a vendor channel's registration id by push client id and channel (bid). */
    public final Map<String, String> pushBindings = new HashMap<>();

    /** Base of the URLs the store hands out (uploaded files), e.g. "http://127.0.0.1:8080/". */
    String baseUrl = "";
    /** Looks up a music item of the files folder by id (set by the server). */
    java.util.function.Function<String, JsonObject> musicLookup = id -> null;

    private long next() {
        return ++seq;
    }

    static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    // ---- sessions

    /**
     * user/login: the user is found or made by the Weibo uid sent as cuid (the access token has to be
     * present); a new session is opened and becomes the one used by requests that send none.
     */
    public synchronized JsonObject login(String token, String weiboUid, String name, String image, String mobileBinding) {
        if (empty(token) || empty(weiboUid)) throw new ApiError(FAILED, "access_token and cuid are needed");
        User u = users.values().stream().filter(x -> weiboUid.equals(x.weiboUid)).findFirst().orElse(null);
        if (u == null) {
            u = new User();
            u.id = next();
            u.weiboUid = weiboUid;
            u.name = "user" + weiboUid;
            users.put(u.id, u);
        }
        if (!empty(name)) u.name = name;
        if (image != null) u.image = image;
        if (mobileBinding != null) u.mobileBinding = !"0".equals(mobileBinding) && !"false".equals(mobileBinding);
        String session = Long.toHexString(next()) + Long.toHexString(Double.doubleToLongBits(Math.random()));
        sessions.put(session, u.id);
        lastSession = session;
        JsonObject o = new JsonObject();
        o.addProperty("session_id", session);
        o.add("user", userJson(u, u));
        return o;
    }

    public synchronized void logout(String session) {
        String s = empty(session) || "-".equals(session) ? lastSession : session;
        if (s != null) sessions.remove(s);
        if (s != null && s.equals(lastSession)) lastSession = null;
    }

    /**
     * The user of a request: by its session_id when it sends one (the app signs and adds it only for
     * its own hosts), else by the last session opened, as this stand-in serves one device.
     */
    public synchronized User viewer(String session) {
        String s = empty(session) || "-".equals(session) ? lastSession : session;
        Long uid = s == null ? null : sessions.get(s);
        if (uid == null && !empty(session) && !"-".equals(session)) throw new ApiError(INVALID_SESSION, "invalid session");
        return uid == null ? null : users.get(uid);
    }

    private static User need(User viewer) {
        if (viewer == null) throw new ApiError(INVALID_SESSION, "login needed");
        return viewer;
    }

    private User user(String id) {
        User u = users.get(parse(id, -1));
        if (u == null) throw new ApiError(NO_DATA, "no such user " + id);
        return u;
    }

    // ---- JSON of the model classes (content.model / base.module.login)

    JsonObject userJson(User u, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(u.id));
        o.addProperty("name", u.name);
        o.addProperty("image", u.image);
        o.addProperty("gender", u.gender);
        o.addProperty("description", u.description);
        o.addProperty("verified", false);
        o.addProperty("verified_type", -1);
        o.addProperty("verified_reason", "");
        o.addProperty("follower_count", u.followers.size());
        o.addProperty("following_count", u.followings.size());
        o.addProperty("is_following", viewer != null && viewer.followings.containsKey(u.id));
        o.addProperty("is_black", viewer != null && viewer.blocked.containsKey(u.id));
        o.addProperty("allow_comment", viewer == null || !u.blocked.containsKey(viewer.id));
        o.addProperty("allow_share", true);
        return o;
    }

    JsonObject statusJson(Status s, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("lid", s.lid);
        o.addProperty("sid", s.sid);
        o.addProperty("text", s.text);
        o.addProperty("created_at", time(s.created));
        o.addProperty("like_count", s.likes.size());
        o.addProperty("is_like", viewer != null && s.likes.containsKey(viewer.id));
        o.addProperty("comment_count", s.comments.size());
        o.add("user", userJson(users.get(s.owner), viewer));
        o.add("video", s.video);
        o.add("music", s.music == null ? JsonNull.INSTANCE : s.music);
        JsonArray ts = new JsonArray();
        for (long tid : s.topics) if (topics.containsKey(tid)) ts.add(topicJson(topics.get(tid)));
        o.add("topics", ts);
        o.add("challenge", s.challenge == 0 ? JsonNull.INSTANCE : challengeJson(challenges.get(s.challenge)));
        return o;
    }

    JsonObject challengeJson(Challenge c) {
        JsonObject o = new JsonObject();
        o.addProperty("cha_id", String.valueOf(c.cid));
        o.addProperty("title", c.title);
        o.addProperty("desc", c.desc);
        o.addProperty("total", String.valueOf(statuses.values().stream().filter(s -> s.challenge == c.cid).count()));
        return o;
    }

    /** A music of the files folder with the number of statuses made with it. */
    JsonObject musicJson(JsonObject m) {
        JsonObject o = m.deepCopy();
        String id = m.get("id").getAsString();
        o.addProperty("total", statuses.values().stream().filter(s -> hasMusic(s, id)).count());
        return o;
    }

    private static boolean hasMusic(Status s, String id) {
        return s.music != null && id.equals(s.music.get("id").getAsString());
    }

    JsonObject topicJson(Topic t) {
        JsonObject o = new JsonObject();
        o.addProperty("tid", String.valueOf(t.tid));
        o.addProperty("name", t.name);
        o.addProperty("summary", "");
        o.addProperty("url", "");
        o.addProperty("total", statuses.values().stream().filter(s -> s.topics.contains(t.tid)).count());
        return o;
    }

    JsonObject commentJson(Comment c, User viewer) {
        Status s = statuses.get(c.lid);
        JsonObject o = new JsonObject();
        o.addProperty("cid", String.valueOf(c.cid));
        o.addProperty("lid", c.lid);
        o.addProperty("sid", s == null ? "" : s.sid);
        o.addProperty("text", c.text);
        o.addProperty("created_at", time(c.created));
        o.addProperty("source", "");
        o.addProperty("reply", c.reply);
        o.addProperty("reply_comment_id", c.replyCommentId);
        o.add("user", userJson(users.get(c.user), viewer));
        if (c.replyUid != 0 && users.containsKey(c.replyUid)) o.add("reply_user", userJson(users.get(c.replyUid), viewer));
        return o;
    }

    // ---- paging

    /**
     * One page of items in the order given. With a key (the items are in falling key order), the
     * cursor is the key of the last item handed out and the next page starts below it, so items
     * keep their place when new ones arrive or old ones go; without one it is an offset. "-1", ""
     * and "0" start at the top; a next_cursor of "0" means the end.
     */
    static <T> List<T> page(List<T> items, ToLongFunction<T> key, String cursor, int count, JsonObject out) {
        long c = parse(cursor, -1);
        int from = 0;
        if (c > 0) {
            if (key == null) from = (int) Math.min(c, items.size());
            else while (from < items.size() && key.applyAsLong(items.get(from)) >= c) from++;
        }
        int to = Math.min(items.size(), from + Math.max(count, 1));
        List<T> result = new ArrayList<>(items.subList(from, to));
        String nextCursor = to >= items.size() || result.isEmpty() ? "0"
                : key == null ? String.valueOf(to) : String.valueOf(key.applyAsLong(result.get(result.size() - 1)));
        out.addProperty("next_cursor", nextCursor);
        return result;
    }

    private JsonObject statusPage(List<Status> list, String cursor, int count, User viewer, JsonObject out) {
        JsonArray a = new JsonArray();
        for (Status s : page(list, x -> x.lid, cursor, count, out)) a.add(statusJson(s, viewer));
        out.add("statuses", a);
        return out;
    }

    private JsonObject userPage(List<User> list, ToLongFunction<User> key, String cursor, int count, User viewer, String name, JsonObject out) {
        JsonArray a = new JsonArray();
        for (User u : page(list, key, cursor, count, out)) a.add(userJson(u, viewer));
        out.add(name, a);
        return out;
    }

    /** Statuses newest first, leaving out those of users the viewer blocked. */
    private List<Status> visible(User viewer, Predicate<Status> filter) {
        List<Status> list = new ArrayList<>(statuses.descendingMap().values());
        list.removeIf(s -> (viewer != null && viewer.blocked.containsKey(s.owner)) || !filter.test(s));
        return list;
    }

    // ---- upload and publish

    /** story/fileinit: opens an upload; length is the chunk size in KB the client is to use. */
    public synchronized JsonObject fileInit(User viewer, String type, String name, String check, long length, int chunkKb) {
        need(viewer);
        if (empty(check) || length <= 0) throw new ApiError(FAILED, "check and length are needed");
        Upload up = new Upload();
        up.token = "ft" + next();
        up.type = empty(type) ? "video" : type;
        up.name = name == null ? "" : name;
        up.check = check;
        up.length = length;
        uploads.put(up.token, up);
        JsonObject o = new JsonObject();
        o.addProperty("fileToken", up.token);
        o.addProperty("length", chunkKb);
        return o;
    }

    /**
     * multimedia/upload.json: stores one chunk (its MD5 must be sectioncheck); the chunk that
     * completes the file, whose MD5 must be filecheck, gets the file's fid.
     */
    public synchronized JsonObject uploadChunk(Map<String, String> p, byte[] body) {
        JsonObject o = new JsonObject();
        Upload up = uploads.get(p.get("filetoken"));
        boolean ok = up != null && body.length > 0 && ApiServer.md5(body).equalsIgnoreCase(p.getOrDefault("sectioncheck", ""));
        o.addProperty("succ", ok);
        if (!ok) return o;
        up.chunks.put(parse(p.get("startloc"), 0), body);
        long have = up.chunks.values().stream().mapToLong(b -> b.length).sum();
        int chunkCount = (int) parse(p.get("chunkcount"), 1);
        if (up.chunks.size() < chunkCount || have < up.length) return o;
        byte[] all = new byte[(int) have];
        int at = 0;
        for (byte[] b : up.chunks.values()) {
            System.arraycopy(b, 0, all, at, b.length);
            at += b.length;
        }
        uploads.remove(up.token);
        if (!ApiServer.md5(all).equalsIgnoreCase(up.check)) {
            o.addProperty("succ", false);
            return o;
        }
        StoredFile f = new StoredFile();
        f.fid = String.valueOf(next());
        f.type = up.type;
        f.name = up.name;
        f.bytes = all;
        ApiServer.readMedia(f);
        files.put(f.fid, f);
        o.addProperty("fid", f.fid);
        return o;
    }

    public synchronized StoredFile file(String fid) {
        return files.get(fid);
    }

    private static final Pattern HASHTAG = Pattern.compile("#([^#\\s][^#]*?)#");
    private static final Pattern COVER = Pattern.compile("\"video_cover\"\\s*:\\s*\"?(\\w+)\"?");

    /**
     * story/publish: a status of the viewer from the uploaded video (fid) and cover (extprops'
     * video_cover), with the music of music_id and the topics named #like this# in share_content
     * or by topic_id.
     */
    public synchronized JsonObject publish(User viewer, Map<String, String> p) {
        need(viewer);
        StoredFile video = files.get(p.get("fid"));
        if (video == null) throw new ApiError(NO_DATA, "no uploaded file " + p.get("fid"));
        Matcher m = COVER.matcher(p.getOrDefault("extprops", ""));
        StoredFile cover = m.find() ? files.get(m.group(1)) : null;
        Status s = new Status();
        s.lid = next();
        s.owner = viewer.id;
        s.created = System.currentTimeMillis();
        s.text = p.getOrDefault("share_content", "");
        s.videoFid = video.fid;
        s.coverFid = cover == null ? null : cover.fid;
        if ("1".equals(p.get("auto_share"))) s.sid = String.valueOf(next());
        JsonObject v = new JsonObject();
        v.addProperty("video_hd", baseUrl + "upload/" + video.fid);
        v.addProperty("video_width", video.width);
        v.addProperty("video_height", video.height);
        v.addProperty("video_duration", video.durationMs);
        v.addProperty("image_url", cover == null ? "" : baseUrl + "upload/" + cover.fid);
        v.addProperty("image_width", cover == null ? 0 : cover.width);
        v.addProperty("image_height", cover == null ? 0 : cover.height);
        s.video = v;
        if (!empty(p.get("music_id"))) s.music = musicLookup.apply(p.get("music_id"));
        Matcher h = HASHTAG.matcher(s.text);
        while (h.find()) addTopic(s, topicNamed(h.group(1).trim()));
        Topic given = topics.get(parse(p.get("topic_id"), -1));
        if (given != null) addTopic(s, given);
        if (!empty(p.get("challenge"))) s.challenge = challengeOf(p.get("challenge"));
        for (String k : new String[]{"dance_lid", "frame_lid", "challenge", "extprops", "type"}) {
            if (p.get(k) != null) s.extra.put(k, p.get(k));
        }
        statuses.put(s.lid, s);
        JsonObject o = new JsonObject();
        o.add("status", statusJson(s, viewer));
        return o;
    }

    private static void addTopic(Status s, Topic t) {
        if (!s.topics.contains(t.tid)) s.topics.add(t.tid);
    }

    /**
     * The challenge a status joins: {"cha_id"} an existing one, {"title","desc"} (URL-encoded) a new
     * one, or the one of that title.
     */
    private long challengeOf(String json) {
        JsonObject o;
        try {
            o = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(FAILED, "challenge is not a JSON object");
        }
        if (o.has("cha_id")) return challenge(o.get("cha_id").getAsString()).cid;
        String title = decode(o.has("title") ? o.get("title").getAsString() : "");
        if (title.isEmpty()) throw new ApiError(FAILED, "a challenge needs cha_id or title");
        for (Challenge c : challenges.values()) if (c.title.equals(title)) return c.cid;
        Challenge c = new Challenge();
        c.cid = next();
        c.title = title;
        c.desc = decode(o.has("desc") ? o.get("desc").getAsString() : "");
        c.created = System.currentTimeMillis();
        challenges.put(c.cid, c);
        return c.cid;
    }

    private static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private Topic topicNamed(String name) {
        for (Topic t : topics.values()) if (t.name.equals(name)) return t;
        Topic t = new Topic();
        t.tid = next();
        t.name = name;
        t.created = System.currentTimeMillis();
        topics.put(t.tid, t);
        return t;
    }

    // ---- feeds

    private Status status(long lid) {
        Status s = statuses.get(lid);
        if (s == null) throw new ApiError(INVALID_STATUS, "no status " + lid);
        return s;
    }

    /** status/timeline/recommend: every visible status, newest first; reset=1 starts over. */
    public synchronized JsonObject recommend(User viewer, int reset, String cursor, int count) {
        return statusPage(visible(viewer, s -> true), reset != 0 ? "-1" : cursor, count, viewer, new JsonObject());
    }

    /** status/timeline/star: the most liked statuses first (ties newest first); the cursor is an offset. */
    public synchronized JsonObject star(User viewer, int reset, String cursor, int count) {
        List<Status> list = visible(viewer, s -> true);
        list.sort(Comparator.comparingInt((Status s) -> -s.likes.size()).thenComparingLong(s -> -s.lid));
        JsonObject out = new JsonObject();
        JsonArray a = new JsonArray();
        for (Status s : page(list, null, reset != 0 ? "-1" : cursor, count, out)) a.add(statusJson(s, viewer));
        out.add("statuses", a);
        return out;
    }

    /** status/timeline/following: statuses of the users ouid follows; for the viewer it clears the new count. */
    public synchronized JsonObject following(User viewer, String ouid, String cursor, int count) {
        User u = empty(ouid) || "0".equals(ouid) ? need(viewer) : user(ouid);
        List<Status> list = visible(viewer, s -> u.followings.containsKey(s.owner));
        if (u == viewer && !list.isEmpty()) u.followingSeen = Math.max(u.followingSeen, list.get(0).lid);
        return statusPage(list, cursor, count, viewer, new JsonObject());
    }

    /** status/timeline/user (ouid, or uid): a user with their works. */
    public synchronized JsonObject userTimeline(User viewer, String ouid, String cursor, int count) {
        User u = empty(ouid) ? need(viewer) : user(ouid);
        JsonObject out = new JsonObject();
        out.add("user", userJson(u, viewer));
        return statusPage(visible(null, s -> s.owner == u.id), cursor, count, viewer, out);
    }

    /** status/demo: statuses of a topic (tid), a music (music_id) or a user (ouid), else all. */
    public synchronized JsonObject demo(User viewer, Map<String, String> p, String cursor, int count) {
        long tid = parse(p.get("tid"), -1), ouid = parse(p.get("ouid"), -1);
        String music = p.get("music_id");
        return statusPage(visible(viewer, s -> (tid < 0 || s.topics.contains(tid)) && (ouid < 0 || s.owner == ouid)
                && (empty(music) || (s.music != null && music.equals(s.music.get("id").getAsString())))), cursor, count, viewer, new JsonObject());
    }

    /** like/list: the statuses the viewer liked, last liked first. */
    public synchronized JsonObject likedList(User viewer, String cursor, int count) {
        need(viewer);
        List<Status> list = statuses.values().stream().filter(s -> s.likes.containsKey(viewer.id))
                .sorted(Comparator.comparingLong((Status s) -> -s.likes.get(viewer.id))).collect(Collectors.toList());
        JsonObject out = new JsonObject();
        JsonArray a = new JsonArray();
        for (Status s : page(list, s -> s.likes.get(viewer.id), cursor, count, out)) a.add(statusJson(s, viewer));
        out.add("statuses", a);
        return out;
    }

    public synchronized JsonObject show(User viewer, long lid) {
        JsonObject o = new JsonObject();
        o.add("status", statusJson(status(lid), viewer));
        return o;
    }

    /** status/share: shares the status on (a stand-in) Weibo; a status with no sid gets one. */
    public synchronized JsonObject share(User viewer, long lid, String text) {
        need(viewer);
        Status s = status(lid);
        if (empty(s.sid)) s.sid = String.valueOf(next());
        s.shares.add(text == null ? "" : text);
        return show(viewer, lid);
    }

    public synchronized void accuse(User viewer, long lid) {
        status(lid).accusers.add(need(viewer).id);
    }

    /** status/destroy: the owner's own only; its likes, comments and their notices go with it. */
    public synchronized void destroy(User viewer, long lid) {
        Status s = status(lid);
        if (s.owner != need(viewer).id) throw new ApiError(NO_PERMISSION, "not your status");
        statuses.remove(lid);
        likes.values().removeIf(l -> l.lid == lid);
        for (long cid : s.comments) comments.remove(cid);
        notices.values().removeIf(n -> !comments.containsKey(n.cid));
    }

    // ---- likes and comments

    public synchronized void like(User viewer, long lid, boolean on) {
        need(viewer);
        Status s = status(lid);
        if (on && !s.likes.containsKey(viewer.id)) {
            Like l = new Like();
            l.id = next();
            l.lid = lid;
            l.user = viewer.id;
            l.owner = s.owner;
            l.created = System.currentTimeMillis();
            likes.put(l.id, l);
            s.likes.put(viewer.id, l.id);
        } else if (!on && s.likes.containsKey(viewer.id)) {
            likes.remove(s.likes.remove(viewer.id));
        }
    }

    public synchronized JsonObject commentList(User viewer, long lid, String cursor, int count) {
        Status s = status(lid);
        List<Comment> list = new ArrayList<>();
        for (int i = s.comments.size() - 1; i >= 0; i--) list.add(comments.get(s.comments.get(i)));
        JsonObject out = new JsonObject();
        JsonArray a = new JsonArray();
        for (Comment c : page(list, c -> c.cid, cursor, count, out)) a.add(commentJson(c, viewer));
        out.add("comments", a);
        return out;
    }

    /**
     * comment/create: not on statuses of owners who blocked the viewer; makes a notice for the
     * status owner and, for a reply, for the user replied to.
     */
    public synchronized JsonObject comment(User viewer, Map<String, String> p) {
        need(viewer);
        Status s = status(parse(p.get("lid"), -1));
        if (users.get(s.owner).blocked.containsKey(viewer.id)) throw new ApiError(COMMENT_NOT_ALLOW, "comments not allowed");
        if (empty(p.get("comment"))) throw new ApiError(FAILED, "empty comment");
        Comment c = new Comment();
        c.cid = next();
        c.lid = s.lid;
        c.user = viewer.id;
        c.created = System.currentTimeMillis();
        c.text = p.get("comment");
        c.reply = "1".equals(p.get("reply"));
        c.replyCommentId = p.getOrDefault("reply_comment_id", "");
        c.replyUid = parse(p.get("reply_uid"), 0);
        comments.put(c.cid, c);
        s.comments.add(c.cid);
        Set<Long> told = new HashSet<>();
        told.add(viewer.id);
        for (long owner : new long[]{s.owner, c.reply ? c.replyUid : 0}) {
            if (owner != 0 && users.containsKey(owner) && told.add(owner)) {
                Notice n = new Notice();
                n.id = next();
                n.owner = owner;
                n.type = 1;
                n.cid = c.cid;
                n.created = c.created;
                notices.put(n.id, n);
            }
        }
        JsonObject o = new JsonObject();
        o.add("comment", commentJson(c, viewer));
        return o;
    }

    /** comment/destroy: by the comment's author or the status owner. */
    public synchronized void uncomment(User viewer, long lid, long cid) {
        need(viewer);
        Status s = status(lid);
        Comment c = comments.get(cid);
        if (c == null || c.lid != lid) throw new ApiError(NO_DATA, "no comment " + cid);
        if (c.user != viewer.id && s.owner != viewer.id) throw new ApiError(NO_PERMISSION, "not your comment");
        comments.remove(cid);
        s.comments.remove(cid);
        notices.values().removeIf(n -> n.cid == cid);
    }

    // ---- follow and blacklist

    public synchronized void follow(User viewer, String ouid, boolean on) {
        need(viewer);
        User u = user(ouid);
        if (u == viewer) throw new ApiError(FAILED, "cannot follow oneself");
        if (on && (u.blocked.containsKey(viewer.id) || viewer.blocked.containsKey(u.id))) throw new ApiError(NO_PERMISSION, "blocked");
        if (on && !viewer.followings.containsKey(u.id)) {
            long n = next();
            viewer.followings.put(u.id, n);
            u.followers.put(viewer.id, n);
        } else if (!on) {
            viewer.followings.remove(u.id);
            u.followers.remove(viewer.id);
        }
    }

    /** friendship/followers|followings: newest first; the viewer's own followers page clears the new count. */
    public synchronized JsonObject friends(User viewer, String ouid, boolean followers, String cursor, int count) {
        User u = empty(ouid) ? need(viewer) : user(ouid);
        Map<Long, Long> rel = followers ? u.followers : u.followings;
        List<User> list = rel.keySet().stream().map(users::get).sorted(Comparator.comparingLong(x -> -rel.get(x.id))).collect(Collectors.toList());
        if (followers && u == viewer) u.followersSeen = seq;
        return userPage(list, x -> rel.get(x.id), cursor, count, viewer, "users", new JsonObject());
    }

    /** blacklist/create: also ends the follows between the two. */
    public synchronized void block(User viewer, String ouid, boolean on) {
        need(viewer);
        User u = user(ouid);
        if (u == viewer) throw new ApiError(FAILED, "cannot block oneself");
        if (on) {
            if (!viewer.blocked.containsKey(u.id)) viewer.blocked.put(u.id, next());
            viewer.followings.remove(u.id);
            u.followers.remove(viewer.id);
            u.followings.remove(viewer.id);
            viewer.followers.remove(u.id);
        } else {
            viewer.blocked.remove(u.id);
        }
    }

    public synchronized JsonObject blacklist(User viewer, String cursor, int count) {
        need(viewer);
        List<User> list = viewer.blocked.keySet().stream().map(users::get)
                .sorted(Comparator.comparingLong(x -> -viewer.blocked.get(x.id))).collect(Collectors.toList());
        return userPage(list, x -> viewer.blocked.get(x.id), cursor, count, viewer, "users", new JsonObject());
    }

    // ---- users

    /** user/search: users whose name holds the keyword (any case), the last joined first. */
    public synchronized JsonObject search(User viewer, String keyword, String cursor, int count) {
        String k = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        List<User> list = users.values().stream().filter(u -> !k.isEmpty() && u.name.toLowerCase(Locale.ROOT).contains(k))
                .filter(u -> viewer == null || !viewer.blocked.containsKey(u.id))
                .sorted(Comparator.comparingLong(u -> -u.id)).collect(Collectors.toList());
        return userPage(list, x -> x.id, cursor, count, viewer, "users", new JsonObject());
    }

    /** user/recommend: users the viewer does not follow or block, most followed first. */
    public synchronized JsonObject recommendUsers(User viewer, String cursor, int count) {
        List<User> list = users.values().stream().filter(u -> viewer == null || (u != viewer
                && !viewer.followings.containsKey(u.id) && !viewer.blocked.containsKey(u.id)))
                .sorted(Comparator.comparingInt((User u) -> -u.followers.size()).thenComparingLong(u -> u.id)).collect(Collectors.toList());
        return userPage(list, null, cursor, count, viewer, "users", new JsonObject());
    }

    /** user/profile: the viewer, the new notice counts and the push settings. */
    public synchronized JsonObject profile(User viewer) {
        need(viewer);
        JsonObject o = new JsonObject();
        o.add("user", userJson(viewer, viewer));
        JsonObject n = new JsonObject();
        n.addProperty("new_like_num", likes.values().stream().filter(l -> l.owner == viewer.id && l.user != viewer.id && l.id > viewer.likesSeen).count());
        n.addProperty("new_follower_num", viewer.followers.values().stream().filter(x -> x > viewer.followersSeen).count());
        n.addProperty("new_comment_num", notices.values().stream().filter(x -> x.owner == viewer.id && !x.read).count());
        n.addProperty("new_push_num", 0);
        n.addProperty("new_following_streaming_num", statuses.values().stream()
                .filter(s -> viewer.followings.containsKey(s.owner) && s.lid > viewer.followingSeen).count());
        o.add("new_notice", n);
        JsonObject sp = new JsonObject();
        sp.addProperty("re_praise", viewer.rePraise);
        sp.addProperty("re_comment", viewer.reComment);
        sp.addProperty("re_pub_follow", viewer.rePubFollow);
        o.add("setting_push", sp);
        o.addProperty("timeline_selected", viewer.timelineSelected);
        o.addProperty("mobile_binding", viewer.mobileBinding);
        return o;
    }

    public synchronized void pushSetting(User viewer, String praise, String comment) {
        need(viewer);
        if (praise != null) viewer.rePraise = Boolean.parseBoolean(praise) || "1".equals(praise);
        if (comment != null) viewer.reComment = Boolean.parseBoolean(comment) || "1".equals(comment);
    }

    // ---- notices

    /** notice/list: comment notices (type 1) with the likes and followers summaries; marks them read. */
    public synchronized JsonObject noticeList(User viewer, String cursor, int count) {
        need(viewer);
        List<Notice> list = new ArrayList<>(notices.descendingMap().values());
        list.removeIf(n -> n.owner != viewer.id);
        JsonObject out = new JsonObject();
        JsonArray a = new JsonArray();
        for (Notice n : page(list, n -> n.id, cursor, count, out)) {
            Comment c = comments.get(n.cid);
            Status s = statuses.get(c.lid);
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id);
            o.addProperty("type", n.type);
            o.addProperty("create_time", time(n.created));
            o.addProperty("is_read", n.read ? 1 : 0);
            o.addProperty("source", "");
            JsonObject nc = new JsonObject();
            nc.add("xcomment", commentJson(c, viewer));
            nc.addProperty("image", s == null ? "" : s.video.get("image_url").getAsString());
            JsonObject body = new JsonObject();
            body.add("comment", nc);
            o.add("body", body);
            a.add(o);
            n.read = true;
        }
        out.add("notices", a);
        List<Like> got = likes.values().stream().filter(l -> l.owner == viewer.id && l.user != viewer.id).collect(Collectors.toList());
        out.add("likes", summary("newest_like", got.isEmpty() ? null : users.get(got.get(got.size() - 1).user), got.size(),
                got.stream().filter(l -> l.id > viewer.likesSeen).count(), viewer));
        Long newest = viewer.followers.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
        out.add("followers", summary("newest_follower", newest == null ? null : users.get(newest), viewer.followers.size(),
                viewer.followers.values().stream().filter(x -> x > viewer.followersSeen).count(), viewer));
        return out;
    }

    private JsonObject summary(String key, User newest, long total, long newNum, User viewer) {
        JsonObject o = new JsonObject();
        o.add(key, newest == null ? JsonNull.INSTANCE : userJson(newest, viewer));
        o.addProperty("total", total);
        o.addProperty("new_num", newNum);
        return o;
    }

    /** notice/likes: likes on the viewer's statuses by others, newest first; marks them seen. */
    public synchronized JsonObject noticeLikes(User viewer, String cursor, int count) {
        need(viewer);
        List<Like> list = new ArrayList<>(likes.descendingMap().values());
        list.removeIf(l -> l.owner != viewer.id || l.user == viewer.id);
        JsonObject out = new JsonObject();
        JsonArray a = new JsonArray();
        for (Like l : page(list, l -> l.id, cursor, count, out)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", l.id);
            o.addProperty("create_time", time(l.created));
            o.addProperty("lid", l.lid);
            o.addProperty("image", statuses.get(l.lid).video.get("image_url").getAsString());
            o.addProperty("is_read", l.id <= viewer.likesSeen ? 1 : 0);
            o.addProperty("source", "");
            o.add("user", userJson(users.get(l.user), viewer));
            a.add(o);
        }
        out.add("likes", a);
        if (!list.isEmpty()) viewer.likesSeen = Math.max(viewer.likesSeen, list.get(0).id);
        return out;
    }

    // ---- topics

    private Topic topic(String tid) {
        Topic t = topics.get(parse(tid, -1));
        if (t == null) throw new ApiError(TOPIC_OFFLINE, "no topic " + tid);
        return t;
    }

    public synchronized JsonObject topicList(String cursor, int count) {
        JsonObject out = new JsonObject();
        JsonArray a = new JsonArray();
        for (Topic t : page(new ArrayList<>(topics.descendingMap().values()), t -> t.tid, cursor, count, out)) a.add(topicJson(t));
        out.add("topics", a);
        return out;
    }

    public synchronized JsonObject topicStatuses(User viewer, String tid, String cursor, int count) {
        Topic t = topic(tid);
        return statusPage(visible(viewer, s -> s.topics.contains(t.tid)), cursor, count, viewer, new JsonObject());
    }

    /** topic/detail: the topic, a page of its statuses and its first status as the demo. */
    public synchronized JsonObject topicDetail(User viewer, String tid, String cursor, int count) {
        Topic t = topic(tid);
        JsonObject out = new JsonObject();
        out.add("topic", topicJson(t));
        List<Status> list = visible(viewer, s -> s.topics.contains(t.tid));
        out.add("demo", list.isEmpty() ? JsonNull.INSTANCE : statusJson(list.get(list.size() - 1), viewer));
        return statusPage(list, cursor, count, viewer, out);
    }

    public synchronized void topicShare(User viewer, String tid) {
        need(viewer);
        topic(tid).shares++;
    }

    /**
     * topic/discovery: a card per challenge and per music, the one with the newest status first, each
     * with its newest statuses (and the cursor after them); the banners and the idols besides. The
     * cursor is an offset into the cards.
     */
    public synchronized JsonObject discovery(User viewer, String cursor, int count, JsonArray banners) {
        List<String> keys = new ArrayList<>();
        Map<String, JsonObject> music = new HashMap<>();
        for (Status s : visible(viewer, s -> s.challenge != 0 || s.music != null)) {
            if (s.challenge != 0 && !keys.contains("c" + s.challenge)) keys.add("c" + s.challenge);
            if (s.music != null && !keys.contains("m" + s.music.get("id").getAsString())) {
                keys.add("m" + s.music.get("id").getAsString());
                music.put(s.music.get("id").getAsString(), s.music);
            }
        }
        JsonObject out = new JsonObject();
        JsonArray a = new JsonArray();
        for (String k : page(keys, null, cursor, count, out)) {
            JsonObject d = new JsonObject();
            String id = k.substring(1);
            if (k.startsWith("c")) {
                d.add("challenge", challengeJson(challenges.get(Long.parseLong(id))));
                statusPage(visible(viewer, s -> s.challenge == Long.parseLong(id)), "-1", 6, viewer, d);
            } else {
                d.add("music", musicJson(music.get(id)));
                statusPage(visible(viewer, s -> hasMusic(s, id)), "-1", 6, viewer, d);
            }
            a.add(d);
        }
        out.add("list", a);
        out.add("banners", banners);
        out.add("idols", idols(viewer, "-1", 20).get("users"));
        return out;
    }

    // ---- challenges, music, idols

    private Challenge challenge(String cid) {
        Challenge c = challenges.get(parse(cid, -1));
        if (c == null) throw new ApiError(NO_DATA, "no challenge " + cid);
        return c;
    }

    /** challenge/list: a page of the challenges, newest first. */
    public synchronized JsonObject challengeList(String cursor, int count) {
        JsonObject out = new JsonObject();
        JsonArray a = new JsonArray();
        for (Challenge c : page(new ArrayList<>(challenges.descendingMap().values()), c -> c.cid, cursor, count, out)) a.add(challengeJson(c));
        out.add("challenges", a);
        return out;
    }

    /** challenge/statuses: the challenge and a page of its statuses, newest first. */
    public synchronized JsonObject challengeStatuses(User viewer, String cid, String cursor, int count) {
        Challenge c = challenge(cid);
        JsonObject out = new JsonObject();
        out.add("challenge", challengeJson(c));
        return statusPage(visible(viewer, s -> s.challenge == c.cid), cursor, count, viewer, out);
    }

    /** music/statuses: the music and a page of the statuses made with it, newest first. */
    public synchronized JsonObject musicStatuses(User viewer, String musicId, String cursor, int count) {
        String id = musicId == null ? "" : musicId;
        Status first = statuses.values().stream().filter(s -> hasMusic(s, id)).findFirst().orElse(null);
        JsonObject m = first != null ? first.music : musicLookup.apply(id);
        if (m == null) throw new ApiError(NO_DATA, "no music " + musicId);
        JsonObject out = new JsonObject();
        out.add("music", musicJson(m));
        return statusPage(visible(viewer, s -> hasMusic(s, id)), cursor, count, viewer, out);
    }

    /** user/idols: the users followed by anyone, most followers first (ties by id). */
    public synchronized JsonObject idols(User viewer, String cursor, int count) {
        List<User> list = users.values().stream().filter(u -> !u.followers.isEmpty() && (viewer == null || !viewer.blocked.containsKey(u.id)))
                .sorted(Comparator.comparingInt((User u) -> -u.followers.size()).thenComparingLong(u -> u.id)).collect(Collectors.toList());
        return userPage(list, null, cursor, count, viewer, "users", new JsonObject());
    }

    // ---- push tags (PushApi)

    /** tag/replace, tag/batch: the tags a push client id holds; register/update moves them to a new id. */
    public synchronized JsonObject pushTags(String path, Map<String, String> p) {
        if ("register/update".equals(path)) {
            JsonObject old = pushClients.remove(p.getOrDefault("oldClientId", ""));
            String id = p.get("newClientId");
            if (empty(id)) throw new ApiError(FAILED, "newClientId is needed");
            // the client may have sent the new id's tags already: those stay, the old id's fill in
            JsonObject tags = pushClients.computeIfAbsent(id, k -> new JsonObject());
            if (old != null) for (String k : old.keySet()) if (!tags.has(k)) tags.add(k, old.get(k));
            return tags;
        }
        String id = p.get("clientId");
        if (empty(id)) throw new ApiError(FAILED, "clientId is needed");
        JsonObject tags = pushClients.computeIfAbsent(id, k -> new JsonObject());
        if ("tag/batch".equals(path)) {
            JsonArray ops;
            try {
                ops = com.google.gson.JsonParser.parseString(p.getOrDefault("ops", "")).getAsJsonArray();
            } catch (RuntimeException e) {
                throw new ApiError(FAILED, "ops is not a JSON array");
            }
            for (String k : new ArrayList<>(tags.keySet())) tags.remove(k);
            for (JsonElement op : ops) {
                JsonObject o = op.getAsJsonObject();
                tags.add(o.get("tag_name").getAsString(), o.has("int_values") ? o.get("int_values") : o.get("text_values"));
            }
        } else {
            if (empty(p.get("tagName"))) throw new ApiError(FAILED, "tagName is needed");
            JsonArray values = new JsonArray();
            values.add(p.getOrDefault("intValues", p.getOrDefault("textValues", "")));
            tags.add(p.get("tagName"), values);
        }
        return tags;
    }

    /** bind: ties a vendor channel's registration id (regid, channel bid) to a push client id (gdid). */
    public synchronized JsonObject pushBind(Map<String, String> p) {
        JsonObject out = new JsonObject();
        String missing = empty(p.get("gdid")) ? "gdid" : empty(p.get("regid")) ? "regid" : empty(p.get("bid")) ? "bid" : null;
        if (missing == null) pushBindings.put(p.get("gdid") + "/" + p.get("bid"), p.get("regid"));
        out.addProperty("result", missing == null);
        out.addProperty("errno", missing == null ? 0 : FAILED);
        out.addProperty("errmsg", missing == null ? "" : missing + " is needed");
        return out;
    }

    // ---- helpers

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static long parse(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
