/*
 * Stand-in for the app's cloud account server (the /oneserver/api/... calls on api.example, cloud.example,
 * nas-cloud.example, order-server.example, cloud-config.example, launcher-pictures.example). It keeps its own
 * state in memory: accounts signed in with the sign-in stand-in's ticket, access/refresh tokens, the devices
 * that exist (registered by the device stand-in) and who bound or joined them, invite and authorization codes,
 * terminals, link shares. The app reaches it through the hosts setting of build/tls.sh (see README).
 * The terminals of the accounts and their limit are kept in the file the VPN core stand-in records logins in
 * (stubs/native/cmapicore.c, setting smartpan.cmapi.terminals, its format there), so that a VPN login counts
 * against the limit and a terminal removed here frees its place; without the setting the file is the cloud's own.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudServer extends StubServer {
    /** Access tokens live this many seconds; a test may shorten it. */
    public volatile long accessTokenSeconds = 7200;
    public final long refreshTokenSeconds = 30L * 24 * 3600;

    public static class Account {
        public String uid, username, nickname, phone, avatar = "";
        public long loginAt;
    }

    public static class Device {
        public String sn, domain, name, model, product = "NAS", version, verno, mac;
        public int maxUsers = 10;
        public String owner;
        public long boundAt; // when the owner bound it, epoch seconds
        public final Map<String, Long> members = new LinkedHashMap<>(); // uid -> joined at
    }

    static class Token {
        String uid;
        long expires;
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Token> access = new LinkedHashMap<>();
    private final Map<String, Token> refresh = new LinkedHashMap<>();
    private final Map<String, String[]> invites = new LinkedHashMap<>(); // code -> {sn, remark}
    private final Map<String, String[]> authCodes = new LinkedHashMap<>(); // code -> {name, state}
    private final Map<String, Map<String, Object>> shares = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(10000);
    private File ownTerminals;
    /** The order server's orders (order-server.example). */
    public final CloudOrders orders = new CloudOrders();

    /** The device stand-in makes itself known here, as a real device is known to the cloud by its serial. */
    public synchronized Device register(String sn, String domain, String name, String model, String version, String verno, String mac) {
        Device d = new Device();
        d.sn = sn;
        d.domain = domain;
        d.name = name;
        d.model = model;
        d.version = version;
        d.verno = verno;
        d.mac = mac;
        devices.put(sn, d);
        return d;
    }

    /** The account a sign-in ticket stands for, or null; the ticket format is the sign-in stand-in's. */
    protected String accountOfTicket(String ticket) {
        return SignInTickets.account(ticket);
    }

    /** The account uid of a live access token, or null (the device stand-in checks sessions with it). */
    public synchronized String uidOfAccessToken(String token) {
        Token t = token == null ? null : access.get(token);
        return t == null || t.expires < System.currentTimeMillis() ? null : t.uid;
    }

    public synchronized boolean expireAccessTokens() {
        for (Token t : access.values()) t.expires = 0;
        return !access.isEmpty();
    }

    private Account user(Req r) {
        Token t = access.get(r.str("token"));
        if (t == null || t.expires < System.currentTimeMillis()) throw new Fail(-40001, "Invalid access token");
        return accounts.get(t.uid);
    }

    private Device device(String sn) {
        Device d = devices.get(sn);
        if (d == null) throw new Fail(-41001, "Device not found");
        return d;
    }

    private Map<String, Object> tokens(String uid) {
        String at = UUID.randomUUID().toString().replace("-", "");
        String rt = UUID.randomUUID().toString().replace("-", "");
        Token a = new Token();
        a.uid = uid;
        a.expires = System.currentTimeMillis() + accessTokenSeconds * 1000;
        Token b = new Token();
        b.uid = uid;
        b.expires = System.currentTimeMillis() + refreshTokenSeconds * 1000;
        access.put(at, a);
        refresh.put(rt, b);
        return map("access_token", at, "refresh_token", rt, "at_expires_in", accessTokenSeconds, "rt_expires_in", refreshTokenSeconds);
    }

    private List<Map<String, Object>> devicesOf(String uid) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Device d : devices.values()) {
            if (!uid.equals(d.owner) && !d.members.containsKey(uid)) continue;
            list.add(map("domain", d.domain, "sn", d.sn, "admin", uid.equals(d.owner) ? 1 : 0,
                    "device", map("name", d.name, "version", d.version, "verno", d.verno, "product", d.product, "model", d.model, "mac", d.mac)));
        }
        return list;
    }

    private Map<String, Object> userJson(Account a) {
        return map("uid", a.uid, "username", a.username, "nickname", a.nickname, "avatar", a.avatar, "login_at", a.loginAt);
    }

    @Override
    protected synchronized Object route(Req r) throws Exception {
        if (r.host.startsWith("launcher-pictures")) {
            return new Raw(200, "image/png", Png.solid(r.path.hashCode() & 0xffffff)); // each picture its own colour
        }
        if (r.host.startsWith("order-server")) return orders.route(this, r); // orders for more device users
        String p = r.path.replaceFirst("^/oneserver/api", "");
        Object netdisk = Netdisks.of(this).route(r); // Baidu and Tianyi hosts, netdisk bind records
        if (netdisk != null) return netdisk;
        switch (p) {
            case "/v2/oauth/lenovo": {
                String name = accountOfTicket(r.str("code"));
                if (name == null) throw new Fail(-40003, "Sign-in ticket refused");
                Account a = null;
                for (Account x : accounts.values()) if (x.username.equals(name)) a = x;
                if (a == null) {
                    a = new Account();
                    a.uid = String.valueOf(ids.incrementAndGet());
                    a.username = name;
                    a.nickname = r.str("plat_nick") != null ? r.str("plat_nick") : name;
                    a.phone = r.str("plat_phone") != null ? r.str("plat_phone") : "";
                    accounts.put(a.uid, a);
                }
                a.loginAt = System.currentTimeMillis() / 1000;
                Map<String, Object> data = tokens(a.uid);
                data.put("user", userJson(a));
                data.put("memenet", map("username", vpnAccount(a.uid), "password", vpnAccount(a.uid)));
                data.put("devices", devicesOf(a.uid));
                return ok(data);
            }
            case "/v1/user/refresh/token": {
                Token t = refresh.remove(r.str("token"));
                if (t == null || t.expires < System.currentTimeMillis()) throw new Fail(-40001, "Invalid refresh token");
                return ok(tokens(t.uid));
            }
            case "/v1/user/devices":
                return ok(devicesOf(user(r).uid));
            case "/v1/user/info": {
                Account a = user(r);
                return ok(map("nickname", a.nickname, "avatar", a.avatar, "phone", a.phone));
            }
            case "/v2/user/info": {
                Account a = user(r);
                if (r.str("nickname") != null) a.nickname = r.str("nickname");
                if (r.str("avatar") != null) a.avatar = r.str("avatar");
                return ok(null);
            }
            case "/v2/user/list/avatar":
                return ok(List.of("https://launcher-pictures.example/avatar/1.png", "https://launcher-pictures.example/avatar/2.png"));
            case "/v1/user/bind": {
                Account a = user(r);
                Device d = device(r.str("sn"));
                if (d.owner != null && !d.owner.equals(a.uid)) throw new Fail(-41031, "Device is bound by another user");
                if (d.owner == null) d.boundAt = System.currentTimeMillis() / 1000;
                d.owner = a.uid;
                return ok(null);
            }
            case "/v1/device/info": {
                Account a = user(r);
                if ("POST".equals(r.verb)) {
                    Device d = device(r.str("sn"));
                    if (!a.uid.equals(d.owner)) throw new Fail(-40003, "Permission denied");
                    d.name = r.str("name");
                    return ok(null);
                }
                List<Object> out = new ArrayList<>();
                for (Object sn : GSON.fromJson(r.str("sn"), List.class)) {
                    Device d = devices.get(String.valueOf(sn));
                    out.add(d == null ? map("sn", sn, "bind", false)
                            : map("sn", sn, "bind", d.owner != null, "device", map("model", d.model, "product", d.product)));
                }
                return ok(out);
            }
            case "/v1/device": {
                user(r);
                Device d = device(r.str("sn"));
                return ok(List.of(map("sn", d.sn, "name", d.name, "prod_display_name", d.product, "product_name", d.product,
                        "model", d.model, "max_users", d.maxUsers)));
            }
            case "/v1/user/invite/gen/code": {
                Account a = user(r);
                Device d = device(r.str("sn"));
                if (!a.uid.equals(d.owner)) throw new Fail(-40003, "Permission denied");
                String code = "INV" + ids.incrementAndGet();
                invites.put(code, new String[]{d.sn, r.str("remark")});
                return ok(map("code", code));
            }
            case "/v1/user/invite/code/join": {
                Account a = user(r);
                String[] inv = invites.remove(r.str("code"));
                if (inv == null) throw new Fail(-40004, "Invite code not found");
                Device d = device(inv[0]);
                if (d.members.size() + 1 >= d.maxUsers) throw new Fail(-41032, "Device user limit reached");
                d.members.put(a.uid, System.currentTimeMillis() / 1000);
                return ok(null);
            }
            case "/v1/user/device/members": {
                Account me = user(r);
                Device d = device(r.str("sn"));
                List<Object> out = new ArrayList<>();
                if (d.owner != null) out.add(member(d.owner, 1, d.boundAt));
                for (Map.Entry<String, Long> e : d.members.entrySet()) out.add(member(e.getKey(), 0, e.getValue()));
                return ok(out);
            }
            case "/v1/user/remove": {
                Account a = user(r);
                Device d = device(r.str("sn"));
                // the owner removes members; a member removes only itself (it leaves the device)
                if (!a.uid.equals(d.owner) && !a.uid.equals(r.str("del_uid"))) throw new Fail(-40003, "Permission denied");
                d.members.remove(r.str("del_uid"));
                return ok(null);
            }
            case "/v1/user/unbind": {
                Account a = user(r);
                Device d = device(r.str("sn"));
                if (a.uid.equals(d.owner)) {
                    d.owner = null;
                    d.members.clear();
                } else {
                    d.members.remove(a.uid);
                }
                return ok(null);
            }
            case "/v1/user/device/operation":
                user(r);
                return ok(null);
            case "/v1/auth/gen/code": {
                String code = "AUTH" + ids.incrementAndGet();
                authCodes.put(code, new String[]{r.str("name"), "0"});
                return ok(map("code", code));
            }
            case "/v1/auth/code": {
                String[] c = authCodes.get(r.str("code"));
                if (c == null) throw new Fail(-40004, "Code not found");
                return ok(map("name", c[0]));
            }
            case "/v1/auth/update/code": {
                user(r);
                String[] c = authCodes.get(r.str("code"));
                if (c == null) throw new Fail(-40004, "Code not found");
                c[1] = r.str("state");
                return ok(null);
            }
            case "/v1/auth/permit/code": {
                user(r);
                if (!authCodes.containsKey(r.str("code"))) throw new Fail(-40004, "Code not found");
                authCodes.get(r.str("code"))[1] = "2";
                return ok(null);
            }
            case "/v1/app/launcher":
                return ok(List.of(map("url", "launcher/1.png", "name", "launcher-1")));
            case "/v2/user/terminal/limit": {
                user(r);
                return ok(map("installed", terminalsOf(r.str("uid")).size(), "max", terminalLimit()));
            }
            case "/v2/user/terminal": {
                user(r);
                return ok(terminalsOf(r.str("uid")));
            }
            case "/v2/user/terminal/delete": {
                user(r);
                String account = vpnAccount(r.str("uid"));
                Object tids = r.params.get("tid");
                List<?> del = tids instanceof List ? (List<?>) tids : List.of(String.valueOf(tids));
                List<String[]> lines = terminalLines();
                lines.removeIf(x -> x.length == 5 && x[0].equals(account)
                        && del.stream().anyMatch(id -> x[1].equals(String.valueOf(id).replaceAll("\\.0$", ""))));
                writeTerminals(lines);
                return ok(null);
            }
            case "/v2/user/share/file": {
                Account a = user(r);
                if ("GET".equals(r.verb)) {
                    List<Object> list = new ArrayList<>();
                    for (Map<String, Object> s : shares.values()) {
                        if (a.uid.equals(s.get("uid")) && (r.str("sn") == null || r.str("sn").equals(s.get("sn")))) list.add(0, s);
                    }
                    int page = r.num("page", 0), num = Math.max(1, r.num("num", 100)); // pages count from 0, newest first
                    return ok(map("total", list.size(), "pages", (list.size() + num - 1) / num, "page", page,
                            "list", new ArrayList<>(list.subList(Math.min(list.size(), page * num), Math.min(list.size(), page * num + num)))));
                }
                String code = "S" + ids.incrementAndGet();
                long now = System.currentTimeMillis() / 1000;
                long days = r.num("duration", 7);
                String pw = Integer.toString(1296 + (int) (Math.random() * 45360), 36); // 4 characters
                Map<String, Object> s = map("code", code, "title", r.str("title"), "password", pw, "secret", pw,
                        "create_at", now, "expired_at", now + days * 86400, "uid", a.uid, "sn", r.str("sn"), "files", r.params.get("files"));
                shares.put(code, s);
                return ok(map("code", code, "title", s.get("title"), "password", pw, "create_at", now, "expired_at", s.get("expired_at")));
            }
            case "/v2/user/share/delete": {
                user(r);
                Object codes = r.params.get("code");
                for (Object c : codes instanceof List ? (List<?>) codes : List.of(String.valueOf(codes))) shares.remove(String.valueOf(c));
                return ok(null);
            }
            case "/v2/share/file": {
                Map<String, Object> s = shares.get(r.str("code"));
                if (s == null || !String.valueOf(s.get("password")).equals(r.str("password"))) throw new Fail(-40004, "Share not found");
                if (((Number) s.get("expired_at")).longValue() < System.currentTimeMillis() / 1000) throw new Fail(-40006, "Share expired");
                return ok(map("share", map("files", s.get("files"))));
            }
            default:
                if (r.host.startsWith("cloud.") && r.path.matches("/doc/(privacy|allowance|policy)\\.html")) {
                    return new Raw(200, "text/html; charset=utf-8", document(r.path.substring(5, r.path.length() - 5)));
                }
                if (r.path.endsWith("/lunbo/config.json")) {
                    return new Raw(200, "application/json", GSON.toJson(List.of(map("title", "Welcome", "pic",
                            "https://launcher-pictures.example/banner/1.png", "url", "", "oauth", false))).getBytes(StandardCharsets.UTF_8));
                }
                return null;
        }
    }

    private Map<String, Object> member(String uid, int admin, long at) {
        Account a = accounts.get(uid);
        return map("uid", uid, "admin", admin, "create_at", at,
                "user", a == null ? null : userJson(a));
    }

    /** An invite code for a device, as its owner would make one in the app (for QR and invite tests). */
    public synchronized String newInviteCode(String sn) {
        String code = "INV" + ids.incrementAndGet();
        invites.put(code, new String[]{sn, ""});
        return code;
    }

    /** A login-authorization code of another terminal, as /v1/auth/gen/code makes it. */
    public synchronized String newAuthCode(String name) {
        String code = "AUTH" + ids.incrementAndGet();
        authCodes.put(code, new String[]{name, "0"});
        return code;
    }

    /** The state of an authorization code ("0" new, "2" permitted, "-1" refused), or null. */
    public synchronized String authState(String code) {
        String[] c = authCodes.get(code);
        return c == null ? null : c[1];
    }

    /** A terminal of the account, as the VPN core records a login of another phone or PC. */
    public synchronized void addTerminal(String uid, String name, String client) throws IOException {
        List<String[]> lines = terminalLines();
        lines.add(new String[]{vpnAccount(uid), String.valueOf(ids.incrementAndGet()), client,
                String.valueOf(System.currentTimeMillis() / 1000), name});
        writeTerminals(lines);
    }

    /** Sets how many terminals an account may have and forgets all terminals. */
    public synchronized void resetTerminals(int limit) throws IOException {
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[]{"limit", String.valueOf(limit)});
        writeTerminals(lines);
    }

    /** The VPN account the cloud gives an account (its "memenet" user), by which the VPN core knows it. */
    private static String vpnAccount(String uid) {
        return "vpn-" + uid;
    }

    private File terminalsFile() throws IOException {
        String setting = System.getProperty("smartpan.cmapi.terminals");
        if (setting != null && !setting.isEmpty()) return new File(setting);
        if (ownTerminals == null) {
            ownTerminals = File.createTempFile("terminals", ".txt");
            ownTerminals.deleteOnExit();
        }
        return ownTerminals;
    }

    /** The lines of the terminals file, split at tabs. */
    private List<String[]> terminalLines() throws IOException {
        List<String[]> out = new ArrayList<>();
        File f = terminalsFile();
        if (!f.isFile()) return out;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) if (!line.isEmpty()) out.add(line.split("\t", 5));
        return out;
    }

    private void writeTerminals(List<String[]> lines) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] l : lines) sb.append(String.join("\t", l)).append('\n');
        File f = terminalsFile();
        File tmp = new File(f.getPath() + ".new");
        Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private int terminalLimit() throws IOException {
        int limit = 5; // the VPN core's when the file names none
        for (String[] l : terminalLines()) if (l.length == 2 && l[0].equals("limit")) limit = Integer.parseInt(l[1]);
        return limit;
    }

    /** The terminals of an account as the app's list shows them (create_date as its display text). */
    private List<Map<String, Object>> terminalsOf(String uid) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (String[] l : terminalLines()) {
            if (l.length == 5 && l[0].equals(vpnAccount(uid))) {
                out.add(map("id", l[1], "name", l[4], "client", l[2], "create_date", shown.format(new Date(Long.parseLong(l[3]) * 1000))));
            }
        }
        return out;
    }

    /** A plain page of the service's documents (privacy statement, user agreement, policy) the first start shows. */
    private static byte[] document(String name) {
        String title = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>The " + name + " document of the SmartPan service.</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }
}
