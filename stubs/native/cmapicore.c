/*
 * Stand-in for the CMAPICore native library (the remote-access VPN core behind
 * net.valnerel.cmapi.CoreIo, loaded by System.loadLibrary("CMAPICore")). Plain C, no tunnel: it keeps
 * the core's state and answers the JSON calls of CMAPI the way that code parses them.
 *
 * invoke({"cmd":N,...}) answers (result 0 = success):
 *   13 init            {"result":0}; keeps app_id, device_sn, data_directory. Status 0 -> 1 (prepare).
 *    4 login           any non-empty "account" (or "third_code") with any password succeeds:
 *                      {"result":0}, status -> 3 (connected), and event 1 {"from":<old>,"to":3}.
 *                      Without init: result 25. Without account: result 1001. With the terminal
 *                      setting below: the phone ("device_sn" of the login, else of init) that is
 *                      not yet a terminal of the account gets result 10 (too many terminals) while
 *                      the account is at its limit; else a successful login records it there.
 *    4 with "fd"       the tunnel's descriptor: {"result":0} (the stand-in moves no packets).
 *    3 cancel login    {"result":0} (a login never stays pending here).
 *    8 disconnect      {"result":0}; when connected: status -> 4, disconnect reason 1 (by user),
 *                      event 1 {"from":3,"to":4,"dr":1}.
 *    2 base info       {"result":0,"users":[...],"information":{version,account,uid,name,vip,vmask,
 *                      netid,snid,status,device_id,disconnect_reason},"option":{...},"gateway":{...},
 *                      "tunnel":{...}}
 *    1 realtime        {"result":0,"data":{"status","duration","network_status":{"latency"}}}
 *    5 networks        {"result":0,"netid":id,"data":[{"id","name","owner","uid"}]} (one network
 *                      of the logged-in account; empty when not connected)
 *    6 devices         {"result":0,"devices":[...],"smartnodes":[],"gateways":[],"vnodes":[]}; the
 *                      devices of the setting below while connected; with "id" only that device.
 *   14 routes          {"result":0,"routes":[{"net","mask"}],"subnets":[]} (the virtual network)
 *   27 network info, 22 relogin, 12 select smart node, 9 options: {"result":0}
 *   any other          {"result":1} (not done by the stand-in); invokeRemoteDevice likewise.
 * readEvents(count) returns one queued event, or "" when none came within 0.5 s: status events
 * {"event":1,"message":{"from","to"[,"dr"]}} and device events {"event":2,"message":{device}}.
 * While connected it rereads the device setting about twice a second: a device that appeared or
 * changed is sent as event 2 with its entry, one that disappeared as {"id":..,"status":"offline"}.
 * readLogs(count) returns up to count queued log lines (count <= 0: all; "" when none came within
 * 0.5 s); lines are kept only while setLogLevel(level > 0).
 *
 * The phone's own virtual address is 100.64.0.2/24, gateway 100.64.0.1 (never called by the app).
 *
 * Setting - the device list, read at each call (so a test may change it while running):
 *   Java system property smartpan.cmapi.devices, else environment variable CMAPI_DEVICES. Value:
 *   - entries "domain=ip" or "domain=vip/lanip", separated by commas, semicolons or spaces: each
 *     becomes {"id":domain,"domain":domain,"name":domain,"vip":vip,"privip":lanip,
 *     "status":"online","feature":0,"dlt":{"class":0,"peer_ip":lanip,...}};
 *   - or JSON array text [{...},...] of device entries as the core sends them (keys id, domain,
 *     name, vip, privip, pubip, status, dlt{peer_ip}, ...; a missing id or domain is copied from
 *     the other);
 *   - or the path of a file holding either of the above.
 *
 * Setting - the terminals of the accounts, shared with the cloud stand-in (stubs/server CloudServer,
 * which lists and removes them): Java system property smartpan.cmapi.terminals, else environment
 * variable CMAPI_TERMINALS, names a text file; without it no terminal is recorded or counted. Lines:
 *   limit<TAB>n                                      terminals an account may have (no line: 5)
 *   account<TAB>id<TAB>client<TAB>since<TAB>name     a terminal: VPN account, the terminal's device
 *                                                    id, "android", login time (epoch seconds), the
 *                                                    phone's model ("cname" of init)
 * The file is read at each login and the new line appended; the cloud stand-in rewrites it whole.
 */
#include <jni.h>

#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>

#define DEVICES_PROPERTY "smartpan.cmapi.devices"
#define DEVICES_ENV "CMAPI_DEVICES"
#define TERMINALS_PROPERTY "smartpan.cmapi.terminals"
#define TERMINALS_ENV "CMAPI_TERMINALS"
#define TERMINAL_LIMIT 5
#define OWN_VIP "100.64.0.2"
#define OWN_VMASK "255.255.255.0"
#define OWN_NET "100.64.0.0"
#define OWN_PREFIX 24
#define GATEWAY_VIP "100.64.0.1"
#define MAX_QUEUE 512
#define POLL_MS 500

/* ---------------------------------------------------------------- growing string */

typedef struct {
    char *s;
    size_t len, cap;
} sb_t;

static void sb_grow(sb_t *b, size_t more) {
    if (b->len + more + 1 <= b->cap) return;
    size_t cap = b->cap ? b->cap : 256;
    while (cap < b->len + more + 1) cap *= 2;
    char *s = realloc(b->s, cap);
    if (!s) abort();
    b->s = s;
    b->cap = cap;
}

static void sb_addn(sb_t *b, const char *s, size_t n) {
    sb_grow(b, n);
    memcpy(b->s + b->len, s, n);
    b->len += n;
    b->s[b->len] = 0;
}

static void sb_add(sb_t *b, const char *s) {
    sb_addn(b, s, strlen(s));
}

static void sb_addf(sb_t *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (n < 0) return;
    sb_grow(b, (size_t) n);
    va_start(ap, fmt);
    vsnprintf(b->s + b->len, (size_t) n + 1, fmt, ap);
    va_end(ap);
    b->len += (size_t) n;
}

/* a JSON string literal, quotes included */
static void sb_addq(sb_t *b, const char *s) {
    sb_add(b, "\"");
    for (const unsigned char *p = (const unsigned char *) (s ? s : ""); *p; p++) {
        switch (*p) {
            case '"': sb_add(b, "\\\""); break;
            case '\\': sb_add(b, "\\\\"); break;
            case '\n': sb_add(b, "\\n"); break;
            case '\r': sb_add(b, "\\r"); break;
            case '\t': sb_add(b, "\\t"); break;
            default:
                if (*p < 0x20) sb_addf(b, "\\u%04x", *p);
                else sb_addn(b, (const char *) p, 1);
        }
    }
    sb_add(b, "\"");
}

static char *sb_take(sb_t *b) {
    if (!b->s) {
        char *e = malloc(1);
        if (!e) abort();
        e[0] = 0;
        return e;
    }
    char *s = b->s;
    b->s = NULL;
    b->len = b->cap = 0;
    return s;
}

static char *dupn(const char *s, size_t n) {
    char *d = malloc(n + 1);
    if (!d) abort();
    memcpy(d, s, n);
    d[n] = 0;
    return d;
}

static char *dup(const char *s) {
    return s ? dupn(s, strlen(s)) : NULL;
}

/* ---------------------------------------------------------------- small JSON reader */

static const char *ws(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

/* p at '"': returns the character after the closing quote, or NULL */
static const char *skip_string(const char *p) {
    for (p++; *p; p++) {
        if (*p == '\\') {
            if (!*++p) return NULL;
        } else if (*p == '"') {
            return p + 1;
        }
    }
    return NULL;
}

/* p at a value: returns the character after it, or NULL when malformed */
static const char *skip_value(const char *p) {
    p = ws(p);
    if (*p == '"') return skip_string(p);
    if (*p == '{' || *p == '[') {
        int depth = 0;
        while (*p) {
            if (*p == '"') {
                p = skip_string(p);
                if (!p) return NULL;
                continue;
            }
            if (*p == '{' || *p == '[') depth++;
            else if (*p == '}' || *p == ']') {
                if (--depth == 0) return p + 1;
            }
            p++;
        }
        return NULL;
    }
    const char *s = p;
    while (*p && *p != ',' && *p != '}' && *p != ']' && *p != ' ' && *p != '\t' && *p != '\n' && *p != '\r') p++;
    return p == s ? NULL : p;
}

static void put_utf8(sb_t *b, unsigned long c) {
    char u[4];
    if (c < 0x80) {
        u[0] = (char) c;
        sb_addn(b, u, 1);
    } else if (c < 0x800) {
        u[0] = (char) (0xC0 | (c >> 6));
        u[1] = (char) (0x80 | (c & 0x3F));
        sb_addn(b, u, 2);
    } else if (c < 0x10000) {
        u[0] = (char) (0xE0 | (c >> 12));
        u[1] = (char) (0x80 | ((c >> 6) & 0x3F));
        u[2] = (char) (0x80 | (c & 0x3F));
        sb_addn(b, u, 3);
    } else {
        u[0] = (char) (0xF0 | (c >> 18));
        u[1] = (char) (0x80 | ((c >> 12) & 0x3F));
        u[2] = (char) (0x80 | ((c >> 6) & 0x3F));
        u[3] = (char) (0x80 | (c & 0x3F));
        sb_addn(b, u, 4);
    }
}

static unsigned long hex4(const char *p) {
    char h[5] = {0};
    memcpy(h, p, 4);
    return strtoul(h, NULL, 16);
}

/* p at '"': the decoded text (malloc'd), or NULL */
static char *read_string(const char *p) {
    const char *end = skip_string(p);
    if (!end) return NULL;
    sb_t b = {0};
    for (p++; p < end - 1; p++) {
        if (*p != '\\') {
            sb_addn(&b, p, 1);
            continue;
        }
        p++;
        switch (*p) {
            case 'n': sb_add(&b, "\n"); break;
            case 'r': sb_add(&b, "\r"); break;
            case 't': sb_add(&b, "\t"); break;
            case 'b': sb_add(&b, "\b"); break;
            case 'f': sb_add(&b, "\f"); break;
            case 'u': {
                if (end - 1 - p < 5) break;
                unsigned long c = hex4(p + 1);
                p += 4;
                if (c >= 0xD800 && c < 0xDC00 && end - 1 - p >= 7 && p[1] == '\\' && p[2] == 'u') {
                    unsigned long lo = hex4(p + 3);
                    if (lo >= 0xDC00 && lo < 0xE000) {
                        c = 0x10000 + ((c - 0xD800) << 10) + (lo - 0xDC00);
                        p += 6;
                    }
                }
                put_utf8(&b, c);
                break;
            }
            default: sb_addn(&b, p, 1);
        }
    }
    return sb_take(&b);
}

/* obj at '{': where the value of a top-level key starts, or NULL */
static const char *find_key(const char *obj, const char *key) {
    const char *p = ws(obj);
    if (*p != '{') return NULL;
    p = ws(p + 1);
    size_t klen = strlen(key);
    while (*p == '"') {
        const char *kend = skip_string(p);
        if (!kend) return NULL;
        int match = (size_t) (kend - p - 2) == klen && strncmp(p + 1, key, klen) == 0;
        p = ws(kend);
        if (*p != ':') return NULL;
        p = ws(p + 1);
        if (match) return p;
        p = skip_value(p);
        if (!p) return NULL;
        p = ws(p);
        if (*p != ',') return NULL;
        p = ws(p + 1);
    }
    return NULL;
}

static long get_long(const char *obj, const char *key, long def) {
    const char *v = find_key(obj, key);
    if (!v) return def;
    if (strncmp(v, "true", 4) == 0) return 1;
    if (strncmp(v, "false", 5) == 0) return 0;
    if (*v == '"') v++;
    char *end;
    long n = strtol(v, &end, 10);
    return end == v ? def : n;
}

/* a string value (decoded) or a number/literal as its text; NULL when absent or null */
static char *get_str(const char *obj, const char *key) {
    const char *v = find_key(obj, key);
    if (!v || strncmp(v, "null", 4) == 0) return NULL;
    if (*v == '"') return read_string(v);
    const char *end = skip_value(v);
    return end ? dupn(v, (size_t) (end - v)) : NULL;
}

/* ---------------------------------------------------------------- state */

typedef struct qnode {
    char *text;
    struct qnode *next;
} qnode_t;

typedef struct {
    qnode_t *head, *tail;
    int count;
} queue_t;

typedef struct {
    char *key;  /* the device id */
    char *json; /* its entry, an object */
} entry_t;

typedef struct {
    entry_t *v;
    int n, cap;
} devlist_t;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t events_cv = PTHREAD_COND_INITIALIZER;
static pthread_cond_t logs_cv = PTHREAD_COND_INITIALIZER;
static queue_t events, logs;
static int initialized;
static int status;            /* 0 unknown, 1 prepare, 2 connecting, 3 connected, 4 disconnected */
static int disconnect_reason; /* 1 = by user */
static int log_level;
static int tunnel_fd = -1;
static char *account;         /* the logged-in (or last) account */
static char *device_sn;
static char *data_dir;
static char *app_id;
static char *cname;           /* the phone's model */
static char *snid;
static time_t login_time;
static devlist_t served;      /* the devices CMAPI was last told of */
static int served_valid;
static long long last_poll_ms;

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* mu held */
static void queue_put(queue_t *q, pthread_cond_t *cv, char *text) {
    qnode_t *n = malloc(sizeof *n);
    if (!n) abort();
    n->text = text;
    n->next = NULL;
    if (q->tail) q->tail->next = n;
    else q->head = n;
    q->tail = n;
    if (++q->count > MAX_QUEUE) {
        qnode_t *old = q->head;
        q->head = old->next;
        q->count--;
        free(old->text);
        free(old);
    }
    pthread_cond_broadcast(cv);
}

/* mu held */
static char *queue_take(queue_t *q) {
    qnode_t *n = q->head;
    if (!n) return NULL;
    q->head = n->next;
    if (!q->head) q->tail = NULL;
    q->count--;
    char *t = n->text;
    free(n);
    return t;
}

/* mu held */
static void core_log(const char *fmt, ...) {
    if (log_level <= 0) return;
    sb_t b = {0};
    sb_add(&b, "[CMAPICore stand-in] ");
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (n > 0) {
        sb_grow(&b, (size_t) n);
        va_start(ap, fmt);
        vsnprintf(b.s + b.len, (size_t) n + 1, fmt, ap);
        va_end(ap);
        b.len += (size_t) n;
    }
    queue_put(&logs, &logs_cv, sb_take(&b));
}

/* mu held */
static void status_event(int from, int to, int dr) {
    sb_t b = {0};
    sb_addf(&b, "{\"event\":1,\"message\":{\"from\":%d,\"to\":%d", from, to);
    if (dr >= 0) sb_addf(&b, ",\"dr\":%d", dr);
    sb_add(&b, "}}");
    queue_put(&events, &events_cv, sb_take(&b));
    core_log("status %d -> %d", from, to);
}

static void devlist_free(devlist_t *l) {
    for (int i = 0; i < l->n; i++) {
        free(l->v[i].key);
        free(l->v[i].json);
    }
    free(l->v);
    l->v = NULL;
    l->n = l->cap = 0;
}

static void devlist_add(devlist_t *l, char *key, char *json) {
    if (l->n == l->cap) {
        l->cap = l->cap ? l->cap * 2 : 8;
        l->v = realloc(l->v, (size_t) l->cap * sizeof *l->v);
        if (!l->v) abort();
    }
    l->v[l->n].key = key;
    l->v[l->n].json = json;
    l->n++;
}

static const entry_t *devlist_find(const devlist_t *l, const char *key) {
    for (int i = 0; i < l->n; i++) {
        if (strcmp(l->v[i].key, key) == 0) return &l->v[i];
    }
    return NULL;
}

/* a stable decimal id for an account */
static unsigned long account_uid(const char *acc) {
    unsigned long h = 2166136261UL;
    for (const unsigned char *p = (const unsigned char *) (acc ? acc : ""); *p; p++) {
        h ^= *p;
        h *= 16777619UL;
        h &= 0xFFFFFFFFUL;
    }
    return 10000000UL + h % 90000000UL;
}

/* ---------------------------------------------------------------- the device setting */

static char *java_property(JNIEnv *env, const char *name) {
    char *out = NULL;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    if (!sys) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    if (get) {
        jstring key = (*env)->NewStringUTF(env, name);
        jstring val = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        } else if (val) {
            const char *c = (*env)->GetStringUTFChars(env, val, NULL);
            if (c) {
                out = dup(c);
                (*env)->ReleaseStringUTFChars(env, val, c);
            }
            (*env)->DeleteLocalRef(env, val);
        }
        (*env)->DeleteLocalRef(env, key);
    } else {
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, sys);
    return out;
}

static char *read_file(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    sb_t b = {0};
    char buf[4096];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, f)) > 0 && b.len < (1u << 22)) sb_addn(&b, buf, n);
    fclose(f);
    return sb_take(&b);
}

static char *trim(char *s) {
    while (*s == ' ' || *s == '\t' || *s == '\n' || *s == '\r') s++;
    size_t n = strlen(s);
    while (n > 0 && (s[n - 1] == ' ' || s[n - 1] == '\t' || s[n - 1] == '\n' || s[n - 1] == '\r')) s[--n] = 0;
    return s;
}

/* an object with extra members put first: {"k":v,...rest} */
static char *with_members(const char *obj, const char *members) {
    const char *body = ws(ws(obj) + 1);
    sb_t b = {0};
    sb_add(&b, "{");
    sb_add(&b, members);
    if (*body != '}') sb_add(&b, ",");
    sb_add(&b, body);
    return sb_take(&b);
}

static void parse_json_devices(const char *text, devlist_t *out) {
    const char *p = ws(text);
    if (*p != '[') return;
    p = ws(p + 1);
    while (*p && *p != ']') {
        const char *end = skip_value(p);
        if (!end) return;
        if (*p == '{') {
            char *obj = dupn(p, (size_t) (end - p));
            char *id = get_str(obj, "id");
            char *domain = get_str(obj, "domain");
            if (id || domain) {
                if (!id || !domain) {
                    sb_t m = {0};
                    sb_add(&m, id ? "\"domain\":" : "\"id\":");
                    sb_addq(&m, id ? id : domain);
                    char *fixed = with_members(obj, m.s);
                    free(m.s);
                    free(obj);
                    obj = fixed;
                }
                devlist_add(out, dup(id ? id : domain), obj);
                obj = NULL;
            }
            free(obj);
            free(id);
            free(domain);
        }
        p = ws(end);
        if (*p == ',') p = ws(p + 1);
    }
}

static void parse_entries(char *text, devlist_t *out) {
    char *save = NULL;
    for (char *tok = strtok_r(text, ",; \t\r\n", &save); tok; tok = strtok_r(NULL, ",; \t\r\n", &save)) {
        char *eq = strchr(tok, '=');
        if (!eq || eq == tok || !eq[1]) continue;
        *eq = 0;
        const char *domain = tok;
        char *vip = eq + 1;
        char *lan = strchr(vip, '/');
        if (lan) *lan++ = 0;
        if (!lan || !*lan) lan = vip;
        sb_t b = {0};
        sb_add(&b, "{\"id\":");
        sb_addq(&b, domain);
        sb_add(&b, ",\"domain\":");
        sb_addq(&b, domain);
        sb_add(&b, ",\"name\":");
        sb_addq(&b, domain);
        sb_add(&b, ",\"vip\":");
        sb_addq(&b, vip);
        sb_add(&b, ",\"privip\":");
        sb_addq(&b, lan);
        sb_add(&b, ",\"status\":\"online\",\"feature\":0,\"dlt\":{\"class\":0,\"peer_ip\":");
        sb_addq(&b, lan);
        sb_add(&b, ",\"peer_port\":0,\"algo_level\":0,\"dlt_status\":false}}");
        devlist_add(out, dup(domain), sb_take(&b));
    }
}

static void parse_setting(char *value, devlist_t *out, int depth) {
    char *v = trim(value);
    if (!*v) return;
    if (*v == '[') {
        parse_json_devices(v, out);
    } else if (strchr(v, '=')) {
        parse_entries(v, out);
    } else if (depth == 0) {
        char *content = read_file(v);
        if (content) {
            parse_setting(content, out, 1);
            free(content);
        }
    }
}

/* the devices of the setting, now (called without mu: it calls into Java) */
static void load_devices(JNIEnv *env, devlist_t *out) {
    char *value = java_property(env, DEVICES_PROPERTY);
    if (!value) value = dup(getenv(DEVICES_ENV));
    if (!value) return;
    parse_setting(value, out, 0);
    free(value);
}

/* mu held: tells CMAPI (event 2) of devices that came, changed or went since it was last told */
static void device_events(const devlist_t *now) {
    for (int i = 0; i < now->n; i++) {
        const entry_t *old = devlist_find(&served, now->v[i].key);
        if (old && strcmp(old->json, now->v[i].json) == 0) continue;
        char *msg = find_key(now->v[i].json, "device_type") ? dup(now->v[i].json)
                                                              : with_members(now->v[i].json, "\"device_type\":1");
        sb_t b = {0};
        sb_add(&b, "{\"event\":2,\"message\":");
        sb_add(&b, msg);
        sb_add(&b, "}");
        free(msg);
        queue_put(&events, &events_cv, sb_take(&b));
        core_log("device %s %s", now->v[i].key, old ? "changed" : "came online");
    }
    for (int i = 0; i < served.n; i++) {
        if (devlist_find(now, served.v[i].key)) continue;
        sb_t b = {0};
        sb_add(&b, "{\"event\":2,\"message\":{\"device_type\":1,\"id\":");
        sb_addq(&b, served.v[i].key);
        sb_add(&b, ",\"status\":\"offline\"}}");
        queue_put(&events, &events_cv, sb_take(&b));
        core_log("device %s went offline", served.v[i].key);
    }
}

/* mu held: the served list becomes a copy of now */
static void set_served(const devlist_t *now) {
    devlist_free(&served);
    for (int i = 0; i < now->n; i++) devlist_add(&served, dup(now->v[i].key), dup(now->v[i].json));
    served_valid = 1;
}

/* ---------------------------------------------------------------- commands (mu held) */

static char *reply_result(int result) {
    sb_t b = {0};
    sb_addf(&b, "{\"result\":%d}", result);
    return sb_take(&b);
}

static char *cmd_init(const char *req) {
    free(app_id);
    app_id = get_str(req, "app_id");
    free(device_sn);
    device_sn = get_str(req, "device_sn");
    free(data_dir);
    data_dir = get_str(req, "data_directory");
    free(cname);
    cname = get_str(req, "cname");
    initialized = 1;
    if (status == 0) status = 1;
    core_log("init app %s, data %s", app_id ? app_id : "", data_dir ? data_dir : "");
    return reply_result(0);
}

/* mu held: 0 when the phone is (or now becomes) a terminal of the account, 10 when the account is at
 * its limit without it; the file is the terminal setting's (NULL: none) */
static int terminal_login(const char *path, const char *acc, const char *id) {
    if (!path || !*path) return 0;
    char *text = read_file(path);
    int limit = TERMINAL_LIMIT, count = 0, known = 0;
    char *save = NULL;
    for (char *line = text ? strtok_r(text, "\n", &save) : NULL; line; line = strtok_r(NULL, "\n", &save)) {
        char *f[5] = {0};
        int n = 0;
        for (char *p = line; n < 5; n++) {
            f[n] = p;
            p = strchr(p, '\t');
            if (!p) {
                n++;
                break;
            }
            *p++ = 0;
        }
        if (n == 2 && strcmp(f[0], "limit") == 0) limit = atoi(f[1]);
        else if (n >= 2 && strcmp(f[0], acc) == 0) {
            count++;
            if (strcmp(f[1], id) == 0) known = 1;
        }
    }
    free(text);
    if (known) return 0;
    if (count >= limit) {
        core_log("login %s: %d terminals, limit %d", acc, count, limit);
        return 10;
    }
    FILE *out = fopen(path, "a");
    if (out) {
        fprintf(out, "%s\t%s\tandroid\t%ld\t%s\n", acc, id, (long) time(NULL), cname ? cname : "Android");
        fclose(out);
    }
    return 0;
}

static char *cmd_login(const char *req, const char *terminals) {
    if (find_key(req, "fd")) {
        tunnel_fd = (int) get_long(req, "fd", -1);
        core_log("tunnel fd %d", tunnel_fd);
        return reply_result(0);
    }
    if (!initialized) return reply_result(25);
    char *acc = get_str(req, "account");
    if (!acc || !*acc) {
        free(acc);
        acc = get_str(req, "third_code");
    }
    if (!acc || !*acc) {
        free(acc);
        return reply_result(1001);
    }
    char *sn = get_str(req, "device_sn");
    int refused = terminal_login(terminals, acc, sn && *sn ? sn : device_sn ? device_sn : "");
    free(sn);
    if (refused) {
        free(acc);
        return reply_result(refused);
    }
    free(account);
    account = acc;
    int from = status == 3 ? 2 : status;
    status = 3;
    disconnect_reason = 0;
    login_time = time(NULL);
    devlist_free(&served);
    served_valid = 0;
    core_log("login %s", account);
    status_event(from, 3, -1);
    return reply_result(0);
}

static char *cmd_disconnect(void) {
    if (status == 3 || status == 2) {
        int from = status;
        status = 4;
        disconnect_reason = 1;
        devlist_free(&served);
        served_valid = 0;
        status_event(from, 4, 1);
    }
    return reply_result(0);
}

static char *cmd_base_info(void) {
    int connected = status == 3;
    sb_t b = {0};
    sb_add(&b, "{\"result\":0,\"users\":[");
    if (account) {
        sb_add(&b, "{\"account\":");
        sb_addq(&b, account);
        sb_add(&b, "}");
    }
    sb_add(&b, "],\"information\":{\"version\":\"1.0.0\",\"name\":\"Android\"");
    if (account) {
        sb_add(&b, ",\"account\":");
        sb_addq(&b, account);
        sb_addf(&b, ",\"uid\":\"%lu\"", account_uid(account));
    }
    sb_add(&b, ",\"vip\":");
    sb_addq(&b, connected ? OWN_VIP : "0.0.0.0");
    sb_add(&b, ",\"vmask\":");
    sb_addq(&b, OWN_VMASK);
    if (connected) sb_addf(&b, ",\"netid\":\"%08lx\"", account_uid(account));
    sb_add(&b, ",\"snid\":");
    sb_addq(&b, snid ? snid : "");
    sb_add(&b, ",\"device_id\":");
    sb_addq(&b, device_sn ? device_sn : "");
    sb_addf(&b, ",\"status\":%d,\"disconnect_reason\":%d,\"timestamp\":%ld}", status, disconnect_reason,
            (long) (connected ? login_time : 0));
    sb_add(&b, ",\"option\":{\"autologin\":false,\"algo_level\":0,\"st\":false,\"dlt\":false,\"vip_feature\":0}");
    sb_add(&b, ",\"gateway\":{\"id\":\"gateway\",\"vip\":");
    sb_addq(&b, connected ? GATEWAY_VIP : "0.0.0.0");
    sb_add(&b, ",\"port\":0,\"interface\":\"tun0\"}");
    sb_add(&b, ",\"tunnel\":{\"interface\":\"tun0\",\"mtu\":1380}}");
    return sb_take(&b);
}

static char *cmd_realtime(void) {
    long duration = status == 3 ? (long) (time(NULL) - login_time) : 0;
    sb_t b = {0};
    sb_addf(&b, "{\"result\":0,\"data\":{\"status\":%d,\"duration\":%ld", status, duration);
    if (status == 3) sb_add(&b, ",\"network_status\":{\"latency\":1}");
    sb_add(&b, "}}");
    return sb_take(&b);
}

static char *cmd_networks(void) {
    sb_t b = {0};
    if (status != 3) {
        sb_add(&b, "{\"result\":0,\"netid\":\"\",\"data\":[]}");
        return sb_take(&b);
    }
    unsigned long uid = account_uid(account);
    sb_addf(&b, "{\"result\":0,\"netid\":\"%08lx\",\"data\":[{\"id\":\"%08lx\",\"name\":", uid, uid);
    sb_addq(&b, account);
    sb_add(&b, ",\"owner\":");
    sb_addq(&b, account);
    sb_addf(&b, ",\"uid\":\"%lu\"}]}", uid);
    return sb_take(&b);
}

static char *cmd_devices(const char *req, const devlist_t *now) {
    char *id = get_str(req, "id");
    sb_t b = {0};
    sb_add(&b, "{\"result\":0,\"devices\":[");
    if (status == 3) {
        int first = 1;
        for (int i = 0; i < now->n; i++) {
            if (id && *id && strcmp(id, now->v[i].key) != 0) continue;
            if (!first) sb_add(&b, ",");
            sb_add(&b, now->v[i].json);
            first = 0;
        }
        if (!id || !*id) set_served(now);
    }
    sb_add(&b, "],\"smartnodes\":[],\"gateways\":[],\"vnodes\":[]}");
    free(id);
    return sb_take(&b);
}

static char *cmd_routes(void) {
    sb_t b = {0};
    sb_addf(&b, "{\"result\":0,\"routes\":[{\"net\":\"%s\",\"mask\":%d}],\"subnets\":[]}", OWN_NET, OWN_PREFIX);
    return sb_take(&b);
}

/* ---------------------------------------------------------------- JNI */

static jstring to_java(JNIEnv *env, char *s) {
    jstring j = (*env)->NewStringUTF(env, s ? s : "");
    free(s);
    return j;
}

JNIEXPORT jstring JNICALL Java_net_valnerel_cmapi_CoreIo_invoke(JNIEnv *env, jobject self, jstring body) {
    (void) self;
    if (!body) return to_java(env, reply_result(1001));
    const char *c = (*env)->GetStringUTFChars(env, body, NULL);
    if (!c) return NULL;
    char *req = dup(c);
    (*env)->ReleaseStringUTFChars(env, body, c);

    int cmd = (int) get_long(req, "cmd", -1);
    devlist_t now = {0};
    if (cmd == 6) load_devices(env, &now); /* before taking mu: it calls into Java */
    char *terminals = NULL;
    if (cmd == 4) {
        terminals = java_property(env, TERMINALS_PROPERTY);
        if (!terminals) terminals = dup(getenv(TERMINALS_ENV));
    }

    char *reply;
    pthread_mutex_lock(&mu);
    switch (cmd) {
        case 13: reply = cmd_init(req); break;
        case 4: reply = cmd_login(req, terminals); break;
        case 3: core_log("cancel login"); reply = reply_result(0); break;
        case 8: reply = cmd_disconnect(); break;
        case 2: reply = cmd_base_info(); break;
        case 1: reply = cmd_realtime(); break;
        case 5: reply = cmd_networks(); break;
        case 6: reply = cmd_devices(req, &now); break;
        case 14: reply = cmd_routes(); break;
        case 12:
            free(snid);
            snid = get_str(req, "id");
            reply = reply_result(0);
            break;
        case 27:
        case 22:
        case 9:
            reply = reply_result(0);
            break;
        default:
            core_log("cmd %d is not done by the stand-in", cmd);
            reply = reply_result(1);
    }
    pthread_mutex_unlock(&mu);
    devlist_free(&now);
    free(terminals);
    free(req);
    return to_java(env, reply);
}

JNIEXPORT jstring JNICALL Java_net_valnerel_cmapi_CoreIo_invokeRemoteDevice(JNIEnv *env, jobject self, jstring body) {
    (void) self;
    (void) body;
    return to_java(env, reply_result(1));
}

static void deadline(struct timespec *ts, long ms) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    long long ns = (long long) tv.tv_usec * 1000 + (long long) ms * 1000000;
    ts->tv_sec = tv.tv_sec + (time_t) (ns / 1000000000);
    ts->tv_nsec = (long) (ns % 1000000000);
}

static char *wait_take(queue_t *q, pthread_cond_t *cv, long ms) {
    struct timespec ts;
    deadline(&ts, ms);
    char *t;
    while (!(t = queue_take(q))) {
        if (pthread_cond_timedwait(cv, &mu, &ts) != 0) {
            t = queue_take(q);
            break;
        }
    }
    return t;
}

JNIEXPORT jstring JNICALL Java_net_valnerel_cmapi_CoreIo_readEvents(JNIEnv *env, jobject self, jint count) {
    (void) self;
    (void) count;

    pthread_mutex_lock(&mu);
    int poll = status == 3 && served_valid && now_ms() - last_poll_ms >= POLL_MS;
    pthread_mutex_unlock(&mu);
    if (poll) {
        devlist_t now = {0};
        load_devices(env, &now);
        pthread_mutex_lock(&mu);
        last_poll_ms = now_ms();
        if (status == 3 && served_valid) {
            device_events(&now);
            set_served(&now);
        }
        pthread_mutex_unlock(&mu);
        devlist_free(&now);
    }

    pthread_mutex_lock(&mu);
    char *ev = wait_take(&events, &events_cv, POLL_MS);
    pthread_mutex_unlock(&mu);
    return to_java(env, ev);
}

JNIEXPORT jstring JNICALL Java_net_valnerel_cmapi_CoreIo_readLogs(JNIEnv *env, jobject self, jint count) {
    (void) self;
    sb_t b = {0};
    pthread_mutex_lock(&mu);
    char *line = wait_take(&logs, &logs_cv, POLL_MS);
    for (int n = 1; line; n++) {
        if (b.len) sb_add(&b, "\n");
        sb_add(&b, line);
        free(line);
        line = count > 0 && n >= count ? NULL : queue_take(&logs);
    }
    pthread_mutex_unlock(&mu);
    return to_java(env, sb_take(&b));
}

JNIEXPORT void JNICALL Java_net_valnerel_cmapi_CoreIo_setLogLevel(JNIEnv *env, jobject self, jint level) {
    (void) env;
    (void) self;
    pthread_mutex_lock(&mu);
    log_level = level;
    pthread_mutex_unlock(&mu);
}
