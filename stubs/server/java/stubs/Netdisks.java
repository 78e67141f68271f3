/*
 * Stand-in for the Baidu netdisk (openapi.baidu.com OAuth, pan.baidu.com xpan API) and the Tianyi cloud
 * (api.cloud.189.cn OAuth and open API), and for the cloud account server's records of which netdisk account a
 * device is bound to (/oneserver/api/v1/user/device/baidu[/bind|/token|/unbind], /v2/user/device/tianyi[...]).
 * Served by CloudServer (same https address, same hosts setting). Each netdisk account keeps its files in a
 * folder of its own on disk; the device stand-in reads and writes them for the device⇄netdisk transfers.
 *
 * OAuth: GET .../authorize (Baidu: response_type=code&client_id&redirect_uri; Tianyi: appKey&responseType=code
 * &callbackUrl) answers an HTML page whose "agree" link (.../authorize/grant, optional account=<name>) answers
 * 302 to the redirect address with ?code=... (one use, 10 minutes). Baidu GET /oauth/2.0/token
 * (grant_type=authorization_code, code, redirect_uri) → {access_token, refresh_token, expires_in, scope}, bad
 * code HTTP 400 {error, error_description}; Tianyi POST /app/oauth/accessToken (grantType, code) →
 * {accessToken, refreshToken, expiresIn}, bad code {errno: 1, errmsg}. Tokens live 30 days (expireTokens).
 * Baidu: /rest/2.0/xpan/nas?method=uinfo → {errno:0, uk, baidu_name, netdisk_name, avatar_url, vip_type};
 * /rest/2.0/xpan/file?method=list (dir, start, limit, order, desc, folder; rand = SHA-256(access_token +
 * device_id + time) is checked: errno 42001) → {errno:0, list:[{fs_id, path, server_filename, isdir, size, ...}]},
 * missing dir errno -9; POST ?method=create (path, isdir=1) → {errno:0, fs_id, path}, existing errno -8.
 * Tianyi: /app/open/api/getUserInfo → {userId, userName, pictureUrl}; listFiles (folderId, -10000 or -9999 =
 * root; pageNum from 1; pageSize) → {pageNum, path, folderList:[{id,name,createDate}], fileList:[{id, name,
 * size, createDate, mediaType, icon}]}; POST createFolder (parentFolderId, folderName) → {id, name}.
 * A bad or expired token: HTTP 400 {errno: -6, errmsg}.
 * Bind records: GET ?token&sn → {access_token, device_id, oauth: 0}; -48003/-49003 none, -48001/-49001 its
 * netdisk token expired; bind (device owner only), token (-48004/-49004 another netdisk account), unbind.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class Netdisks {
    public static final String BAIDU = "baidu", TIANYI = "tianyi";
    private static final Map<CloudServer, Netdisks> ALL = new WeakHashMap<>();

    private final CloudServer cloud;
    private final File root;
    public volatile long tokenSeconds = 30L * 24 * 3600;

    static class Token {
        String kind, account, access, refresh;
        long expires;
    }

    static class Bind {
        String owner, deviceId, accessToken, refreshToken, account;
    }

    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>(); // code -> {kind, account, redirect, until}
    private final Map<String, Bind> binds = new HashMap<>(); // kind:sn -> record
    private final Map<String, Long> ids = new HashMap<>(); // real path -> fs_id / Tianyi id
    private final Map<Long, String> idPaths = new HashMap<>();
    private long nextId = 500000001L;

    public static synchronized Netdisks of(CloudServer cloud) {
        return ALL.computeIfAbsent(cloud, Netdisks::new);
    }

    private Netdisks(CloudServer cloud) {
        this.cloud = cloud;
        try {
            root = Files.createTempDirectory("netdisks-standin").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ accounts and files (tests, device)

    /** The folder holding the files of a netdisk account (made on first use). */
    public File home(String kind, String account) {
        File f = new File(root, kind + "/" + account.replaceAll("[^A-Za-z0-9._@-]", "_"));
        f.mkdirs();
        return f;
    }

    /** The netdisk account of a live access token of this kind, or null. */
    public synchronized String accountOf(String kind, String token) {
        Token t = token == null ? null : tokens.get(token);
        return t == null || !t.kind.equals(kind) || t.expires < System.currentTimeMillis() ? null : t.account;
    }

    /** Makes every netdisk token of this kind expire (a test of re-authorisation). */
    public synchronized void expireTokens(String kind) {
        for (Token t : tokens.values()) if (t.kind.equals(kind)) t.expires = 0;
    }

    /** The bind record of a device, as {account, device_id, access_token}, or null. */
    public synchronized String[] bindOf(String kind, String sn) {
        Bind b = binds.get(kind + ":" + sn);
        return b == null ? null : new String[]{b.account, b.deviceId, b.accessToken};
    }

    public synchronized void clear(String kind, String sn) {
        binds.remove(kind + ":" + sn);
    }

    private File must(String kind, String token) {
        String account = accountOf(kind, token);
        if (account == null) throw new StubServer.Fail(-6, "Invalid access token");
        return home(kind, account);
    }

    /** A netdisk file of the token's account by id, else by its netdisk path (Baidu path; Tianyi path). */
    public synchronized File file(String kind, String token, String id, String path) {
        File home = must(kind, token);
        if (id != null) {
            try {
                String real = idPaths.get(Long.parseLong(id));
                if (real != null && real.startsWith(home.getAbsolutePath())) return new File(real);
            } catch (NumberFormatException ignored) {
                // not an id
            }
        }
        return path == null ? null : inside(home, path);
    }

    /** Copies a device file or folder into a netdisk folder (Baidu path; Tianyi folder id); returns the copy. */
    public synchronized File put(String kind, String token, String toDir, File src) throws IOException {
        File home = must(kind, token);
        File dir;
        if (TIANYI.equals(kind)) dir = tianyiFolder(home, toDir == null || toDir.isEmpty() ? "-10000" : toDir);
        else dir = inside(home, toDir == null || toDir.isEmpty() ? "/" : toDir);
        if (dir == null || !dir.isDirectory()) throw new IOException("no folder " + toDir);
        File dest = DeviceServices.free(new File(dir, src.getName()));
        DeviceServices.copyTree(src, dest);
        return dest;
    }

    private static File inside(File home, String path) {
        for (String seg : path.split("/")) if (seg.equals("..")) return null;
        return new File(home, path.replaceFirst("^/+", ""));
    }

    private long idOf(File f) {
        Long id = ids.get(f.getAbsolutePath());
        if (id == null) {
            id = nextId++;
            ids.put(f.getAbsolutePath(), id);
            idPaths.put(id, f.getAbsolutePath());
        }
        return id;
    }

    private File tianyiFolder(File home, String id) {
        if (id.equals("-10000") || id.equals("-9999") || id.equals("0")) return home;
        try {
            String real = idPaths.get(Long.parseLong(id));
            return real == null || !real.startsWith(home.getAbsolutePath()) ? null : new File(real);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String cloudPath(File home, File f) {
        String rel = f.getAbsolutePath().substring(home.getAbsolutePath().length());
        return rel.isEmpty() ? "/" : rel;
    }

    // ------------------------------------------------------------------ HTTP

    /** The answer for the netdisk hosts and the bind-record paths, else null (CloudServer goes on). */
    synchronized Object route(StubServer.Req r) {
        String host = r.host == null ? "" : r.host;
        if (host.equals("openapi.baidu.com")) return baiduOauth(r);
        if (host.equals("pan.baidu.com")) return baiduPan(r);
        if (host.equals("api.cloud.189.cn")) return tianyi(r);
        String p = r.path.replaceFirst("^/oneserver/api", "");
        if (p.startsWith("/v1/user/device/baidu")) return bindRecord(r, BAIDU, p.substring("/v1/user/device/baidu".length()), -48000);
        if (p.startsWith("/v2/user/device/tianyi")) return bindRecord(r, TIANYI, p.substring("/v2/user/device/tianyi".length()), -49000);
        return null;
    }

    private static StubServer.Raw html(int status, String body) {
        return new StubServer.Raw(status, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /** The authorize page, then its agree link: a one-use code sent to the redirect address. */
    private Object authorize(StubServer.Req r, String kind, String base, String redirect, String state, boolean grant) {
        if (redirect == null || redirect.isEmpty()) return html(400, "<p>invalid redirect</p>");
        if (!grant) {
            String link = base + "/grant?redirect=" + enc(redirect) + (state == null ? "" : "&state=" + enc(state));
            return html(200, "<h1>" + (BAIDU.equals(kind) ? "Baidu netdisk" : "Tianyi cloud") + "</h1><p>The app asks to use your files.</p>"
                    + "<a id=\"agree\" href=\"" + esc(link) + "\">Agree</a>");
        }
        String account = r.str("account") == null ? kind + "-user" : r.str("account");
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, new String[]{kind, account, redirect, String.valueOf(System.currentTimeMillis() + 600_000)});
        String to = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + (state == null ? "" : "&state=" + enc(state));
        r.exchange.getResponseHeaders().set("Location", to);
        return new StubServer.Raw(302, "text/plain", new byte[0]);
    }

    private Token redeem(String kind, String code) {
        String[] c = code == null ? null : codes.remove(code);
        if (c == null || !c[0].equals(kind) || Long.parseLong(c[3]) < System.currentTimeMillis()) return null;
        Token t = new Token();
        t.kind = kind;
        t.account = c[1];
        t.refresh = UUID.randomUUID().toString().replace("-", "");
        t.expires = System.currentTimeMillis() + tokenSeconds * 1000;
        String at = UUID.randomUUID().toString().replace("-", "");
        t.access = at;
        tokens.put(at, t);
        home(kind, t.account);
        return t;
    }

    private Object baiduOauth(StubServer.Req r) {
        switch (r.path) {
            case "/oauth/2.0/authorize":
                if (!"code".equals(r.str("response_type")) || r.str("client_id") == null) return html(400, "<p>invalid request</p>");
                return authorize(r, BAIDU, "/oauth/2.0/authorize", r.str("redirect_uri"), r.str("state"), false);
            case "/oauth/2.0/authorize/grant":
                return authorize(r, BAIDU, null, r.str("redirect"), r.str("state"), true);
            case "/oauth/2.0/token": {
                // Only grant_type=authorization_code is accepted, and anything else gets HTTP 400
                // unsupported_grant_type. That includes refresh_token, which Baidu's OAuth server
                // accepts to renew a token. So the refresh token handed out below is never
                // redeemed here, and a client can only get a new token by going through authorize
                // and grant again.
                if (!"authorization_code".equals(r.str("grant_type"))) {
                    return DeviceServices.json(400, StubServer.map("error", "unsupported_grant_type", "error_description", "unsupported grant type"));
                }
                Token t = redeem(BAIDU, r.str("code"));
                if (t == null) {
                    return DeviceServices.json(400, StubServer.map("error", "invalid_grant", "error_description", "Invalid authorization code: " + r.str("code")));
                }
                // session_key and session_secret always come back as empty strings here, where
                // Baidu's token answer fills them in. expires_in echoes tokenSeconds, so tests
                // that shorten tokenSeconds see the shorter lifetime in the reply.
                return DeviceServices.json(200, StubServer.map("access_token", t.access, "refresh_token", t.refresh, "expires_in", tokenSeconds,
                        "scope", "basic netdisk", "session_key", "", "session_secret", ""));
            }
            default:
                return html(404, "<p>not found</p>");
        }
    }

    private static StubServer.Raw expired() {
        return DeviceServices.json(400, StubServer.map("errno", -6, "errmsg", "access token invalid or no longer valid"));
    }

    private static int baiduCategory(File f) {
        switch (DeviceServer.typeOf(f)) {
            case "video":
                return 1;
            case "audio":
                return 2;
            case "pic":
                return 3;
            case "doc":
            case "txt":
            case "xls":
            case "pdf":
            case "ppt":
                return 4;
            case "bt":
                return 7;
            default:
                return 6;
        }
    }

    private Map<String, Object> baiduJson(File home, File f) {
        long t = f.lastModified() / 1000;
        File[] kids = f.listFiles();
        // md5 is always empty here, where Baidu gives each file's content digest. fs_id comes from
        // idOf, which numbers an absolute path from 500000001 upward the first time it is listed.
        // These ids live only in this instance's maps, so they are lost with it and differ from
        // Baidu's own fs_id.
        return StubServer.map("fs_id", idOf(f), "path", cloudPath(home, f), "server_filename", f.getName(), "server_mtime", t, "server_ctime", t,
                "local_mtime", t, "local_ctime", t, "isdir", f.isDirectory() ? 1 : 0, "category", baiduCategory(f),
                "size", f.isDirectory() ? 0 : f.length(), "md5", "", "dir_empty", kids != null && kids.length == 0 ? 1 : 0);
    }

    private Object baiduPan(StubServer.Req r) {
        String method = r.str("method");
        String account = accountOf(BAIDU, r.str("access_token"));
        if (account == null) return expired();
        File home = home(BAIDU, account);
        if (r.path.equals("/rest/2.0/xpan/nas") && "uinfo".equals(method)) {
            // uk is derived from the account name's hashCode, giving a value from 1000000 to
            // 1999999. Two names whose hash agrees modulo 1000000 therefore get the same uk,
            // whereas Baidu gives each account its own uk.
            return DeviceServices.json(200, StubServer.map("errno", 0, "uk", 1000000 + Math.abs(account.hashCode() % 1000000), "baidu_name", account,
                    "netdisk_name", account, "avatar_url", "https://launcher-pictures.example/avatar/baidu.png", "vip_type", 0, "request_id", 1));
        }
        if (!r.path.equals("/rest/2.0/xpan/file")) return DeviceServices.json(404, StubServer.map("errno", 2, "errmsg", "unknown method"));
        String rand = sha256(r.str("access_token") + (r.str("device_id") == null ? "" : r.str("device_id")) + (r.str("time") == null ? "" : r.str("time")));
        if (r.str("rand") == null || !rand.equals(r.str("rand"))) return DeviceServices.json(200, StubServer.map("errno", 42001, "errmsg", "rand check failed"));
        if ("list".equals(method)) {
            File dir = inside(home, r.str("dir") == null ? "/" : r.str("dir"));
            if (dir == null || !dir.isDirectory()) return DeviceServices.json(200, StubServer.map("errno", -9, "errmsg", "file does not exist"));
            List<File> kids = new ArrayList<>();
            File[] all = dir.listFiles();
            for (File k : all == null ? new File[0] : all) if (r.num("folder", 0) != 1 || k.isDirectory()) kids.add(k);
            boolean byName = "name".equals(r.str("order"));
            kids.sort((a, b) -> {
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                int c = byName ? a.getName().compareToIgnoreCase(b.getName()) : Long.compare(a.lastModified(), b.lastModified());
                return r.num("desc", 0) == 1 ? -c : c;
            });
            int start = r.num("start", 0), limit = r.num("limit", 1000);
            List<Object> list = new ArrayList<>();
            for (int i = start; i < kids.size() && list.size() < limit; i++) list.add(baiduJson(home, kids.get(i)));
            return DeviceServices.json(200, StubServer.map("errno", 0, "guid_info", "", "list", list, "request_id", 1, "guid", 0));
        }
        // Baidu's create also makes files, as the last step of an upload with block_list and
        // uploadid, and its rtype argument picks a rename policy. Here isdir, rtype and any blocks
        // are ignored: only a folder is made, and any existing name answers errno -8.
        if ("create".equals(method)) {
            File f = inside(home, String.valueOf(r.str("path")));
            if (f == null || r.str("path") == null || r.str("path").isEmpty()) return DeviceServices.json(200, StubServer.map("errno", 2, "errmsg", "param error"));
            if (f.exists()) return DeviceServices.json(200, StubServer.map("errno", -8, "errmsg", "file already exists"));
            if (!f.getParentFile().isDirectory()) return DeviceServices.json(200, StubServer.map("errno", -9, "errmsg", "file does not exist"));
            f.mkdir();
            Map<String, Object> j = baiduJson(home, f);
            j.put("errno", 0);
            return DeviceServices.json(200, j);
        }
        return DeviceServices.json(200, StubServer.map("errno", 2, "errmsg", "unknown method " + method));
    }

    private static int mediaType(File f) {
        switch (DeviceServer.typeOf(f)) {
            case "pic":
                return 1;
            case "audio":
                return 2;
            case "video":
                return 3;
            case "doc":
            case "txt":
            case "xls":
            case "pdf":
            case "ppt":
                return 4;
            default:
                return 0;
        }
    }

    private Object tianyi(StubServer.Req r) {
        String p = r.path;
        if (p.equals("/app/oauth/authorize")) {
            if (!"code".equals(r.str("responseType")) || r.str("appKey") == null) return html(400, "<p>invalid request</p>");
            return authorize(r, TIANYI, "/app/oauth/authorize", r.str("callbackUrl"), r.str("state"), false);
        }
        if (p.equals("/app/oauth/authorize/grant")) return authorize(r, TIANYI, null, r.str("redirect"), r.str("state"), true);
        if (p.equals("/app/oauth/accessToken")) {
            Token t = "authorization_code".equals(r.str("grantType")) ? redeem(TIANYI, r.str("code")) : null;
            if (t == null) return DeviceServices.json(200, StubServer.map("errno", 1, "errmsg", "invalid code"));
            return DeviceServices.json(200, StubServer.map("accessToken", t.access, "refreshToken", t.refresh, "expiresIn", tokenSeconds));
        }
        String account = accountOf(TIANYI, r.str("accessToken"));
        if (account == null) return expired();
        File home = home(TIANYI, account);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        switch (p) {
            case "/app/open/api/getUserInfo":
                return DeviceServices.json(200, StubServer.map("userId", String.valueOf(1000 + Math.abs(account.hashCode() % 100000)), "userName", account,
                        "pictureUrl", "https://launcher-pictures.example/avatar/tianyi.png"));
            case "/app/open/api/listFiles": {
                File dir = tianyiFolder(home, String.valueOf(r.str("folderId")));
                if (dir == null || !dir.isDirectory()) return DeviceServices.json(200, StubServer.map("errno", -9, "errmsg", "folder not found"));
                File[] all = dir.listFiles();
                List<File> kids = new ArrayList<>();
                for (File k : all == null ? new File[0] : all) kids.add(k);
                kids.sort((a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
                int page = Math.max(1, r.num("pageNum", 1)), size = Math.max(1, r.num("pageSize", 100));
                List<Object> folders = new ArrayList<>(), files = new ArrayList<>();
                for (int i = (page - 1) * size; i < kids.size() && i < page * size; i++) {
                    File k = kids.get(i);
                    String date = fmt.format(new Date(k.lastModified()));
                    if (k.isDirectory()) {
                        folders.add(StubServer.map("id", idOf(k), "name", k.getName(), "createDate", date));
                    } else {
                        Map<String, Object> f = StubServer.map("id", idOf(k), "name", k.getName(), "size", k.length(), "createDate", date,
                                "mediaType", mediaType(k));
                        if (mediaType(k) == 1 || mediaType(k) == 3) {
                            f.put("icon", StubServer.map("smallUrl", "https://launcher-pictures.example/thumb/" + idOf(k) + ".png",
                                    "largeUrl", "https://launcher-pictures.example/thumb/" + idOf(k) + ".png"));
                        }
                        files.add(f);
                    }
                }
                String path = cloudPath(home, dir);
                return DeviceServices.json(200, StubServer.map("pageNum", page, "pageSize", size, "count", kids.size(),
                        "path", path.endsWith("/") ? path : path + "/", "folderList", folders, "fileList", files));
            }
            case "/app/open/api/createFolder": {
                File dir = tianyiFolder(home, String.valueOf(r.str("parentFolderId")));
                String name = r.str("folderName");
                if (dir == null || !dir.isDirectory()) return DeviceServices.json(200, StubServer.map("errno", -9, "errmsg", "folder not found"));
                if (name == null || name.isEmpty() || name.contains("/") || name.equals("..")) {
                    return DeviceServices.json(200, StubServer.map("errno", 2, "errmsg", "invalid folder name"));
                }
                File f = new File(dir, name);
                if (f.exists()) return DeviceServices.json(200, StubServer.map("errno", -8, "errmsg", "folder already exists"));
                f.mkdir();
                return DeviceServices.json(200, StubServer.map("id", idOf(f), "name", name, "parentId", r.str("parentFolderId")));
            }
            default:
                return DeviceServices.json(404, StubServer.map("errno", 2, "errmsg", "unknown call"));
        }
    }

    /** The cloud's record of the netdisk account bound to a device (base = -48000 Baidu, -49000 Tianyi). */
    private Object bindRecord(StubServer.Req r, String kind, String op, int base) {
        String uid = cloud.uidOfAccessToken(r.str("token"));
        if (uid == null) throw new StubServer.Fail(-40001, "Invalid access token");
        String sn = r.str("sn");
        CloudServer.Device d = cloud.devices.get(sn);
        if (d == null) throw new StubServer.Fail(-41001, "Device not found");
        if (!uid.equals(d.owner) && !d.members.containsKey(uid)) throw new StubServer.Fail(-40003, "Permission denied");
        String key = kind + ":" + sn;
        Bind b = binds.get(key);
        switch (op) {
            case "":
                if (b == null) throw new StubServer.Fail(base - 3, "Not bound");
                if (accountOf(kind, b.accessToken) == null) throw new StubServer.Fail(base - 1, "Authorization expired");
                return StubServer.ok(StubServer.map("access_token", b.accessToken, "device_id", b.deviceId, "oauth", 0));
            case "/bind": {
                if (!uid.equals(d.owner)) throw new StubServer.Fail(-40003, "Only the administrator binds a netdisk");
                String account = accountOf(kind, r.str("access_token"));
                if (account == null) throw new StubServer.Fail(base - 1, "Authorization invalid");
                b = new Bind();
                b.owner = uid;
                b.account = account;
                b.deviceId = r.str("device_id");
                b.accessToken = r.str("access_token");
                b.refreshToken = r.str("refresh_token");
                binds.put(key, b);
                return StubServer.ok(null);
            }
            case "/token": {
                if (b == null) throw new StubServer.Fail(base - 3, "Not bound");
                String account = accountOf(kind, r.str("access_token"));
                if (account == null) throw new StubServer.Fail(base - 1, "Authorization invalid");
                if (!account.equals(b.account)) throw new StubServer.Fail(base - 4, "Another netdisk account than the bound one");
                b.accessToken = r.str("access_token");
                b.refreshToken = r.str("refresh_token");
                return StubServer.ok(null);
            }
            case "/unbind":
                if (b == null) throw new StubServer.Fail(base - 3, "Not bound");
                if (!uid.equals(d.owner)) throw new StubServer.Fail(-40003, "Only the administrator unbinds a netdisk");
                binds.remove(key);
                return StubServer.ok(null);
            default:
                return null;
        }
    }

    private static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
