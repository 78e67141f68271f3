/*
 * Stand-in for the NAS device, part of DeviceServer: transfers and backups beyond the file calls.
 * Contacts backup, POST /oneapi/backup {"method":"contacts","session","params":{"cmd",...}}:
 *   request {cli_ver, app_ver, client, cli_sn}      -> data {id}: opens an empty backup of the caller
 *   push    {id, contacts:[ContactsBean...]}        -> data {count (stored by this push), create_at (s)}
 *   list    {id, page (from 0), num}                -> data {contacts, total, pages, page}
 *   records {page, num, filter{client?, cli_sn?}?}  -> data {records:[{id, count, create_at, update_at,
 *                                                      client, cli_ver, app_ver, cli_sn, sys_ver, version}], total}
 *   delete  {id}                                    -> result
 * Each backup is one JSON file under <root>/.stub/contacts/<user>/<id>.json (the device's own folder),
 * only its owner sees it. The copy/move task list (/oneapi/v1/file/task) is DeviceServer's.
 */
package stubs;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class DeviceTransfer implements DeviceServer.Extension {
    private int nextId = 0;

    @Override
    public Object handle(DeviceServer dev, StubServer.Req r, String method, String cmd, Map<String, Object> p) throws Exception {
        if (!"/oneapi/backup".equals(r.path) || !"contacts".equals(method)) return null;
        DeviceServer.User u = dev.user(r);
        File dir = new File(dev.root, ".stub/contacts/" + u.name.replaceAll("[^A-Za-z0-9._@-]", "_"));
        dir.mkdirs();
        switch (String.valueOf(cmd)) {
            case "request": {
                long now = System.currentTimeMillis() / 1000;
                Map<String, Object> b = StubServer.map("id", newId(dev), "client", str(p.get("client")),
                        "cli_ver", str(p.get("cli_ver")), "app_ver", str(p.get("app_ver")), "cli_sn", str(p.get("cli_sn")),
                        "sys_ver", dev.version, "version", dev.verno, "create_at", now, "update_at", now,
                        "contacts", new ArrayList<Object>());
                save(dir, b);
                return StubServer.ok(StubServer.map("id", b.get("id")));
            }
            case "push": {
                Map<String, Object> b = load(dir, p.get("id"));
                Object in = p.get("contacts");
                if (!(in instanceof Collection)) throw new StubServer.Fail(-40002, "Missing contacts");
                List<Object> contacts = contactsOf(b);
                contacts.addAll((Collection<?>) in);
                b.put("update_at", System.currentTimeMillis() / 1000);
                save(dir, b);
                return StubServer.ok(StubServer.map("count", ((Collection<?>) in).size(), "create_at", num(b.get("create_at"), 0)));
            }
            case "list": {
                Map<String, Object> b = load(dir, p.get("id"));
                List<Object> contacts = contactsOf(b);
                int page = num(p.get("page"), 0), n = Math.max(1, num(p.get("num"), 200));
                int pages = (contacts.size() + n - 1) / n;
                int from = Math.min(contacts.size(), page * n), to = Math.min(contacts.size(), from + n);
                return StubServer.ok(StubServer.map("contacts", new ArrayList<>(contacts.subList(from, to)),
                        "total", contacts.size(), "pages", pages, "page", page));
            }
            case "records": {
                Map<?, ?> filter = p.get("filter") instanceof Map ? (Map<?, ?>) p.get("filter") : Map.of();
                List<Map<String, Object>> all = new ArrayList<>();
                File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
                for (File f : files == null ? new File[0] : files) {
                    Map<String, Object> b = read(f);
                    boolean match = true;
                    for (Map.Entry<?, ?> e : filter.entrySet()) {
                        if (e.getValue() != null && !String.valueOf(e.getValue()).equals(str(b.get(String.valueOf(e.getKey()))))) {
                            match = false;
                        }
                    }
                    if (!match) continue;
                    Map<String, Object> rec = StubServer.map();
                    for (String k : new String[]{"id", "client", "cli_ver", "app_ver", "cli_sn", "sys_ver", "version"}) {
                        rec.put(k, k.equals("id") ? num(b.get(k), 0) : b.get(k));
                    }
                    rec.put("count", contactsOf(b).size());
                    rec.put("create_at", (long) num(b.get("create_at"), 0));
                    rec.put("update_at", (long) num(b.get("update_at"), 0));
                    all.add(rec);
                }
                // newest first
                all.sort((a, b) -> Long.compare((Long) b.get("create_at"), (Long) a.get("create_at")) != 0
                        ? Long.compare((Long) b.get("create_at"), (Long) a.get("create_at"))
                        : Integer.compare((Integer) b.get("id"), (Integer) a.get("id")));
                int page = num(p.get("page"), 0), n = Math.max(1, num(p.get("num"), 20));
                int from = Math.min(all.size(), page * n), to = Math.min(all.size(), from + n);
                return StubServer.ok(StubServer.map("records", new ArrayList<>(all.subList(from, to)), "total", all.size()));
            }
            case "delete": {
                load(dir, p.get("id"));
                Files.delete(new File(dir, num(p.get("id"), -1) + ".json").toPath());
                return StubServer.ok(null);
            }
            default:
                throw new StubServer.Fail(-40002, "Unsupported contacts cmd " + cmd);
        }
    }

    /** Ids go on from the highest one any user's backup has (they survive a restart of the stand-in). */
    private int newId(DeviceServer dev) {
        if (nextId == 0) {
            nextId = 1;
            File[] users = new File(dev.root, ".stub/contacts").listFiles();
            for (File d : users == null ? new File[0] : users) {
                String[] names = d.list();
                for (String n : names == null ? new String[0] : names) {
                    if (n.endsWith(".json")) nextId = Math.max(nextId, num(n.substring(0, n.length() - 5), 0) + 1);
                }
            }
        }
        return nextId++;
    }

    private static Map<String, Object> load(File dir, Object id) throws IOException {
        File f = new File(dir, num(id, -1) + ".json");
        if (!f.isFile()) throw new StubServer.Fail(-40004, "Backup not found: " + str(id));
        return read(f);
    }

    private static Map<String, Object> read(File f) throws IOException {
        return StubServer.GSON.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() {
                }.getType());
    }

    private static void save(File dir, Map<String, Object> b) throws IOException {
        Files.write(new File(dir, num(b.get("id"), -1) + ".json").toPath(), StubServer.GSON.toJson(b).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> contactsOf(Map<String, Object> b) {
        Object c = b.get("contacts");
        if (!(c instanceof List)) {
            c = new ArrayList<Object>();
            b.put("contacts", c);
        }
        return (List<Object>) c;
    }

    private static String str(Object o) {
        if (o == null) return null;
        if (o instanceof Double && ((Double) o) == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return String.valueOf(o);
    }

    private static int num(Object o, int def) {
        if (o == null) return def;
        try {
            return (int) Double.parseDouble(String.valueOf(o));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
