// Stand-in for the SDK's account/API server, which can't be had here: a small working server on this
// machine (accounts, passwords, tokens, quick accounts per device, Facebook/Google users from the
// sign-in stand-ins' tokens, request-token SSO, user info, event log, the SDK config and a few web
// pages). Test and example code only.
package com.selrifen.v5.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import org.json.*;

public class ApiServer {
    private static final String HTML = "text/html; charset=utf-8";
    private static final Map<String, String> PAGES = Map.of("/support", "Support", "/fbgroup", "Facebook group",
            "/fanpage", "Fan page", "/messenger", "Messenger", "/forgot_password", "Forgot password");

    private record Account(String userId, String username, String email, String passHash, String plain) {}
    private record Reply(int code, String type, String body, String location) {}

    private final Map<String, Account> accounts = new HashMap<>(); // by username
    private final Map<String, String> tokens = new HashMap<>(), requestTokens = new HashMap<>(); // token -> username
    private final Map<String, String> linked = new HashMap<>(); // "quick:<device>", "fb:<id>", "gg:<email>" -> username
    private final List<String[]> events = new ArrayList<>();
    private final JSONObject config = new JSONObject();
    private final int port;
    private int nextId;
    private HttpServer server;
    private ExecutorService executor;

    public ApiServer(int port) { this.port = port; reset(); }

    public synchronized ApiServer start() {
        if (server != null) return this;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public String baseUrl() { return "http://127.0.0.1:" + port + "/"; }

    public synchronized void reset() {
        accounts.clear(); tokens.clear(); requestTokens.clear(); linked.clear(); events.clear();
        nextId = 100001;
        defaultConfig();
    }

    public JSONObject config() { return config; }

    public synchronized List<String[]> events() {
        List<String[]> copy = new ArrayList<>();
        for (String[] e : events) copy.add(e.clone());
        return copy;
    }

    private synchronized void defaultConfig() {
        for (Iterator<String> it = config.keys(); it.hasNext(); ) { it.next(); it.remove(); }
        String b = baseUrl();
        put(config, "support_phone", "19000000", "support_website", b + "support", "support_fb_group", b + "fbgroup",
                "support_fanpage", b + "fanpage", "support_messenger", b + "messenger",
                "support_forgot_password", b + "forgot_password", "age_warning_status", false,
                "age_warning_message", "This game is for players aged 18 and over.", "age_warning_image", "",
                "float_menu", json("listFunction", new JSONArray()
                        .put(json("title", "Account", "image", "", "link", b + "account", "type", "ac",
                                "category", "account", "status", "on"))
                        .put(json("title", "Top up", "image", "", "link", b + "topup", "type", "ng",
                                "category", "payment", "status", "on"))));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
            r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), p);
        } catch (RuntimeException e) { r = new Reply(500, "text/plain", String.valueOf(e), null); }
        byte[] body = r.body().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type());
        if (r.location() != null) ex.getResponseHeaders().set("Location", r.location());
        ex.sendResponseHeaders(r.code(), body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private synchronized Reply route(String method, String path, Map<String, String> p) {
        String user = v(p, "username"), token = v(p, "access_token");
        Account a = accounts.get(user);
        boolean passOk = a != null && a.passHash().equals(sha256(v(p, "password")));
        switch (path) {
            case "/login": return passOk ? session(a) : error(1, "Wrong username or password");
            case "/register": {
                String email = v(p, "email");
                if (user.isEmpty() || v(p, "password").isEmpty() || email.isEmpty()) return error(3, "Missing field");
                if (a != null) return error(2, "Username already exists");
                add(null, user, email, v(p, "password"));
                return ok("username", user);
            }
            case "/quick_login": {
                String key = "quick:" + v(p, "device_id");
                if (key.length() == 6) return error(3, "Missing field");
                int first = linked.containsKey(key) ? 0 : 1;
                if (first == 1) add(key, null, "", randomToken().substring(0, 8));
                Account q = accounts.get(linked.get(key));
                return ok("first_login", first, "data", new JSONArray().put(json("user_id", q.userId(),
                        "username", q.username(), "email", q.email(), "password", q.plain(),
                        "require_update_password", true, "token", json("access_token", issue(q)))));
            }
            case "/login_facebook": {
                String t = v(p, "fb_token"), id = t.substring(Math.min(3, t.length()));
                if (!t.startsWith("fb-") || id.isEmpty()) return error(4, "Invalid Facebook token");
                if (!linked.containsKey("fb:" + id)) add("fb:" + id, "fb_" + id, "", randomToken());
                return session(accounts.get(linked.get("fb:" + id)));
            }
            case "/login_google": {
                String t = v(p, "google_token"), email = t.substring(Math.min(3, t.length()));
                if (!t.startsWith("gg-") || email.isEmpty()) return error(4, "Invalid Google token");
                if (!linked.containsKey("gg:" + email))
                    add("gg:" + email, "gg_" + email.split("@", 2)[0], email, randomToken());
                return session(accounts.get(linked.get("gg:" + email)));
            }
            case "/sso": {
                if (!method.equals("POST")) return page("Sign in", "<form method=\"post\" action=\"/sso\">"
                        + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                        + "<button type=\"submit\">Sign in</button></form>");
                if (!passOk) return page("Sign in", "<p>Wrong username or password</p>");
                String rt = randomToken();
                requestTokens.put(rt, user);
                return new Reply(302, HTML, "", "http://sso.login.example/?request_token=" + rt);
            }
            case "/access_token": {
                String rt = v(p, "request_token");
                String u = v(p, "grant_type").equals("access_token") ? requestTokens.remove(rt) : null;
                return u == null ? error(5, "Invalid request token") : ok("access_token", issue(accounts.get(u)));
            }
            case "/user_info": {
                Account t = byToken(token);
                return t == null ? error(6, "Invalid access token") : reply(json("status", true, "error_code", 0,
                        "user_id", t.userId(), "username", t.username(), "email", t.email(), "access_token", token));
            }
            case "/event": {
                Account t = byToken(token);
                events.add(new String[] {v(p, "event_key"), v(p, "event_params"), t == null ? "" : t.username()});
                return ok();
            }
            case "/config": return reply(json("status", true, "error_code", 0, "data", config));
            case "/account": {
                Account t = byToken(token);
                return page("Account", (t == null ? "<p>Not signed in</p>" : "<p>Signed in as " + esc(t.username()) + "</p>")
                        + "<p><a href=\"/sso\">Sign in</a></p><button onclick=\"Android.logout()\">Logout</button>");
            }
            case "/payment": case "/topup": return payment(p);
            default:
                String title = PAGES.get(path);
                if (title == null) return new Reply(404, "text/plain", "Not found", null);
                return page(title, "<h1>" + title + "</h1>");
        }
    }

    private Reply payment(Map<String, String> p) {
        String decoded;
        try {
            String token = v(p, "token").trim().replace('+', '-').replace('/', '_');
            decoded = new String(Base64.getUrlDecoder().decode(token), UTF_8);
        } catch (IllegalArgumentException e) { decoded = ""; }
        Account a = byToken(decoded.split("\\|", -1)[0]);
        if (a == null) return page("Payment", "<p>Invalid payment token</p>");
        String role = v(p, "role_id"), srv = v(p, "server_id"), b = "<h1>Payment for " + esc(a.username()) + "</h1>"
                + (role.isEmpty() ? "" : "<p>Role: " + esc(role) + "</p>")
                + (srv.isEmpty() ? "" : "<p>Server: " + esc(srv) + "</p>");
        String[] prices = {"$0.99", "$4.99", "$9.99"};
        for (int i = 1; i <= 3; i++) b += "<p><button onclick=\"Android.inappBilling('com.game.pack" + i + "')\">Pack "
                + i + " - " + prices[i - 1] + "</button></p>";
        return page("Payment", b);
    }

    /** New account, linked to linkKey if given; no username: a quick account ("quick" + id, keeps plain password). */
    private void add(String linkKey, String username, String email, String password) {
        String id = String.valueOf(nextId++), name = username == null ? "quick" + id : username;
        if (linkKey != null && username != null && accounts.containsKey(name)) name += id;
        accounts.put(name, new Account(id, name, email, sha256(password), username == null ? password : null));
        if (linkKey != null) linked.put(linkKey, name);
    }

    private Account byToken(String token) { String u = tokens.get(token); return u == null ? null : accounts.get(u); }

    private String issue(Account a) { String t = randomToken(); tokens.put(t, a.username()); return t; }

    private Reply session(Account a) {
        return ok("data", json("access_token", issue(a), "user_id", a.userId(), "username", a.username(),
                "email", a.email()));
    }

    private Reply ok(Object... kv) { return reply(put(json("status", true, "error_code", 0, "message", "OK"), kv)); }

    private Reply error(int code, String message) {
        return reply(json("status", false, "error_code", code, "message", message));
    }

    private Reply reply(JSONObject o) { return new Reply(200, "application/json; charset=utf-8", o.toString(), null); }

    private Reply page(String title, String body) {
        return new Reply(200, HTML, "<html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>", null);
    }

    private static JSONObject json(Object... kv) { return put(new JSONObject(), kv); }

    private static JSONObject put(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static void parse(String s, Map<String, String> into) {
        if (s != null && !s.isEmpty()) for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
    }

    private static String v(Map<String, String> p, String key) { return p.getOrDefault(key, ""); }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String randomToken() { return UUID.randomUUID().toString().replace("-", ""); }
}
