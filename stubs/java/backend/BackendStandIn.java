// Stand-in for the app's backend server (the "/c8" HTTP API of shared/NOTES.md section 4), not the real one: an HTTPS server on 127.0.0.1 that keeps domains, users, clients, task templates, work orders, collected values, photos, device logs and login tokens in memory; it starts from the data file stubs/backend/data.json (system property backend.data) and images beside it, and writes nothing back.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The backend the app talks to, rebuilt small. Every answer is computed from the state loaded
 * from the data file and changed by the requests: a check-in makes a work order executing, a
 * check-out completes it, collected values and photo keys are served back on the next
 * {@code GET /c8/v1/wos/list}.
 *
 * <p>Requests: Basic credentials {@code domain-lookup:domain-lookup-secret} on
 * {@code /c8/domain/client} and {@code mobile-app:mobile-app-secret} on {@code /c8/v1/*} (HTTP 401
 * otherwise); every {@code /c8/v1} endpoint but login needs a {@code Device-Token} header issued
 * by login. Errors are HTTP 200 with {@code {"error_code": n, "error_message": "..."}} (codes of
 * the app's MessageErrorCode); {@code POST /c8/v1/devicelog} wraps token errors as
 * {@code {"token_error": {...}}}, which is what its caller reads. A login invalidates the user's
 * earlier tokens ("logged in on another device"). Collected values and photos are accepted for a
 * completed work order too, since the app's list sync sends the check-out before the collect.
 *
 * <p>Data file: {@code domains}, {@code users} (with {@code password} in plain text or
 * {@code password_md5}), {@code images} (key to a file path relative to the data file),
 * {@code clients}, {@code tasks} (templates by task id) and {@code work_orders}. Dates are
 * written relative to the moment the file is loaded and resolved into the app's
 * {@code yyyy-MM-dd'T'HH:mm:ss} (local time) in the fields start_date, end_date, checkin_at,
 * checkout_at, updated_at and collect_at:
 * <ul>
 * <li>{@code "+N HH:mm"} / {@code "-N HH:mm"}: N days from today at HH:mm ({@code "+0 08:00"} is
 * today at 08:00, {@code "+1 09:00"} tomorrow, {@code "-30 10:00"} thirty days ago);</li>
 * <li>{@code "now"}, {@code "now+Nm"}, {@code "now-Nm"} (also {@code h} hours, {@code d} days):
 * the load time, truncated to the minute, plus or minus N;</li>
 * <li>anything else is kept as written (an absolute date).</li>
 * </ul>
 */
public final class BackendStandIn {

    private static final String DOMAIN_USER = "domain-lookup";
    private static final String DOMAIN_PASS = "domain-lookup-secret";
    private static final String APP_USER = "mobile-app";
    private static final String APP_PASS = "mobile-app-secret";

    // Error codes of com.alnozo.confirm821.message.MessageErrorCode.
    private static final int ERR_USERNAME = -100;
    private static final int ERR_PASSWORD = -101;
    private static final int ERR_TOKEN_EXPIRED = -110;
    private static final int ERR_TOKEN_INVALID = -111;
    private static final int ERR_INVALID_CONTENT = -200;
    private static final int ERR_INVALID_WOS = -300;
    private static final int ERR_INVALID_WOS_FOR_USER = -301;
    private static final int ERR_WOS_CLOSED = -304;

    // Values of com.alnozo.confirm821.dao.WOSStatus and DeviceLogType.
    private static final String SCHEDULED = "1";
    private static final String EXECUTING = "2";
    private static final String COMPLETE = "3";
    private static final String CANCELLED = "4";
    private static final String LOG_CHECKIN = "1";
    private static final String LOG_CHECKOUT = "2";
    private static final String LOG_POSITION = "3";

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern DAY_RELATIVE = Pattern.compile("([+-]\\d+) (\\d{1,2}):(\\d{2})");
    private static final Pattern NOW_RELATIVE = Pattern.compile("now(?:([+-]\\d+)([mhd]))?");
    private static final List<String> DATE_KEYS =
            List.of("start_date", "end_date", "checkin_at", "checkout_at", "updated_at", "collect_at");

    private static final Object LOCK = new Object();

    private static HttpsServer server;
    private static int port;

    // State, replaced by load().
    private static Map<String, JSONObject> domains;
    private static Map<Long, JSONObject> users;
    private static Map<Long, JSONObject> clients;
    private static JSONObject taskTemplates;
    private static Map<Long, JSONObject> workOrders;
    private static Map<String, byte[]> images;
    private static Map<String, Token> tokens;
    private static List<JSONObject> deviceLogs;
    // Set by gzipAnswers() and answerHtml(), cleared by reset().
    private static volatile boolean gzip;
    private static volatile String htmlPath;
    private static volatile int htmlStatus;

    private static final class Token {
        final long userId;
        int error;          // 0 while valid, else ERR_TOKEN_EXPIRED or ERR_TOKEN_INVALID
        boolean loggedOut;

        Token(long userId) {
            this.userId = userId;
        }
    }

    /** A request that ends in an error answer. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private BackendStandIn() {
    }

    // ---------------------------------------------------------------- public API

    /**
     * Loads the data file and starts listening for HTTPS on 127.0.0.1:{backend.port, 8821} with the key in
     * {backend.keystore, target/backend.p12} (the build makes it; the test JVM trusts it); a second call does nothing.
     */
    public static void start() {
        synchronized (LOCK) {
            if (server != null) {
                return;
            }
            load();
            try {
                int wanted = Integer.getInteger("backend.port", 8821);
                HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted), 0);
                s.setHttpsConfigurator(new HttpsConfigurator(tls()));
                s.createContext("/", BackendStandIn::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend-stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                // The dispatcher thread inherits the daemon flag of the thread that starts it.
                Thread starter = new Thread(s::start, "backend-stand-in-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
                server = s;
                port = s.getAddress().getPort();
            } catch (IOException | InterruptedException | GeneralSecurityException e) {
                throw new IllegalStateException("backend stand-in cannot start", e);
            }
        }
    }

    private static SSLContext tls() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("backend.keystore.password", "backend-stand-in").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("backend.keystore", "target/backend.p12")))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Reloads the data file, forgets every token, device log, collect and photo received, and stops gzipAnswers() and answerHtml(). */
    public static void reset() {
        synchronized (LOCK) {
            load();
            gzip = false;
        }
        htmlPath = null;
    }

    /** Every token issued so far answers ERR_TOKEN_EXPIRED from now on. */
    public static void expireTokens() {
        markTokens(ERR_TOKEN_EXPIRED);
    }

    /** Every token issued so far answers ERR_TOKEN_INVALID from now on. */
    public static void invalidateTokens() {
        markTokens(ERR_TOKEN_INVALID);
    }

    /** From now on (until reset()) answers to requests that accept gzip are sent gzip-compressed, with Content-Encoding: gzip. */
    public static void gzipAnswers() {
        gzip = true;
    }

    /**
     * Requests whose path contains {@code part} answer an HTML page with HTTP {@code status} instead
     * (200: a body that is not JSON; 500: a failed request) and change nothing; null answers normally again.
     */
    public static void answerHtml(String part, int status) {
        htmlStatus = status;
        htmlPath = part;
    }

    /** The port it listens on (0 before start()). */
    public static int port() {
        synchronized (LOCK) {
            return port;
        }
    }

    /** The stored work order as GET /c8/v1/wos/list serves it, or null for an unknown id. */
    public static JSONObject workOrder(long id) {
        synchronized (LOCK) {
            loaded();
            JSONObject wos = workOrders.get(id);
            return wos == null ? null : fullWorkOrder(wos);
        }
    }

    /** The collect entries stored for a work order (copies), empty for an unknown id. */
    public static List<JSONObject> collects(long wosId) {
        synchronized (LOCK) {
            loaded();
            List<JSONObject> list = new ArrayList<>();
            JSONObject wos = workOrders.get(wosId);
            if (wos != null) {
                JSONArray collect = wos.optJSONArray("collect");
                for (int i = 0; i < collect.length(); i++) {
                    list.add(copy(collect.optJSONObject(i)));
                }
            }
            return list;
        }
    }

    /**
     * Device logs received, in order: the {@code device_log} object sent plus {@code type}
     * (DeviceLogType: 1 check-in, 2 check-out, 3 position), {@code wos_id} (0 for positions),
     * {@code username} and {@code received_at}.
     */
    public static List<JSONObject> deviceLogs() {
        synchronized (LOCK) {
            loaded();
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject log : deviceLogs) {
                list.add(copy(log));
            }
            return list;
        }
    }

    /** Bytes of an uploaded photo or a data-file image; the key may carry the app's "KEY://" prefix. Null if unknown. */
    public static byte[] photo(String key) {
        synchronized (LOCK) {
            loaded();
            byte[] bytes = images.get(key.startsWith("KEY://") ? key.substring(6) : key);
            return bytes == null ? null : bytes.clone();
        }
    }

    /** True once the token was sent to PUT /c8/v1/logout. */
    public static boolean loggedOut(String token) {
        synchronized (LOCK) {
            loaded();
            Token t = tokens.get(token);
            return t != null && t.loggedOut;
        }
    }

    /** Starts it and blocks; {@code -Dbackend.port}, {@code -Dbackend.data} and {@code -Dbackend.keystore} apply. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend stand-in on https://127.0.0.1:" + port());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- loading

    /** Loads the data file if nothing is loaded yet, so the read methods work before start(). */
    private static void loaded() {
        if (workOrders == null) {
            load();
        }
    }

    private static void load() {
        Path file = Paths.get(System.getProperty("backend.data", "stubs/backend/data.json"));
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);

            domains = new HashMap<>();
            for (JSONObject d : objects(data.getJSONArray("domains"))) {
                domains.put(d.getString("name").toLowerCase(), d);
            }
            users = new LinkedHashMap<>();
            for (JSONObject u : objects(data.getJSONArray("users"))) {
                users.put(u.getLong("user_id"), u);
            }
            clients = new HashMap<>();
            for (JSONObject c : objects(data.getJSONArray("clients"))) {
                clients.put(c.getLong("client_id"), c);
            }
            taskTemplates = data.getJSONObject("tasks");
            workOrders = new LinkedHashMap<>();
            for (JSONObject w : objects(data.getJSONArray("work_orders"))) {
                resolveDates(w, now);
                long id = w.getLong("wos_id");
                if (!w.has("collect")) {
                    w.put("collect", new JSONArray());
                }
                for (JSONObject c : objects(w.getJSONArray("collect"))) {
                    c.put("wos_id", id);
                }
                if (!w.has("updated_at")) {
                    w.put("updated_at", now.format(DATE));
                }
                workOrders.put(id, w);
            }
            images = new HashMap<>();
            JSONObject imageFiles = data.optJSONObject("images");
            if (imageFiles != null) {
                for (Iterator<String> keys = imageFiles.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Path image = file.toAbsolutePath().getParent().resolve(imageFiles.getString(key));
                    images.put(key, Files.readAllBytes(image));
                }
            }
            tokens = new HashMap<>();
            deviceLogs = new ArrayList<>();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend stand-in cannot load " + file.toAbsolutePath(), e);
        }
    }

    /** Replaces relative dates (see the class comment) in the date fields of o and its children. */
    private static void resolveDates(Object o, LocalDateTime now) throws JSONException {
        if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++) {
                resolveDates(a.get(i), now);
            }
        } else if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (Iterator<String> keys = j.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = j.get(key);
                if (DATE_KEYS.contains(key) && value instanceof String) {
                    j.put(key, resolveDate((String) value, now));
                } else {
                    resolveDates(value, now);
                }
            }
        }
    }

    private static String resolveDate(String text, LocalDateTime now) {
        Matcher day = DAY_RELATIVE.matcher(text);
        if (day.matches()) {
            LocalDate date = now.toLocalDate().plusDays(Long.parseLong(day.group(1)));
            return date.atTime(LocalTime.of(Integer.parseInt(day.group(2)), Integer.parseInt(day.group(3)))).format(DATE);
        }
        Matcher rel = NOW_RELATIVE.matcher(text);
        if (rel.matches()) {
            if (rel.group(1) == null) {
                return now.format(DATE);
            }
            long n = Long.parseLong(rel.group(1));
            ChronoUnit unit = rel.group(2).equals("m") ? ChronoUnit.MINUTES
                    : rel.group(2).equals("h") ? ChronoUnit.HOURS : ChronoUnit.DAYS;
            return now.plus(n, unit).format(DATE);
        }
        return text;
    }

    private static void markTokens(int error) {
        synchronized (LOCK) {
            loaded();
            for (Token t : tokens.values()) {
                t.error = error;
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String path = ex.getRequestURI().getPath();
            String[] seg = path.replaceAll("^/+|/+$", "").split("/");
            byte[] in = ex.getRequestBody().readAllBytes();
            Object answer;
            String html = htmlPath;
            if (html != null && path.contains(html)) {
                status = htmlStatus;
                type = "text/html; charset=utf-8";
                answer = "<html><body>Serviço indisponível</body></html>";
            } else {
                synchronized (LOCK) {
                    answer = route(ex, ex.getRequestMethod(), seg, in);
                }
            }
            if (answer instanceof Integer) {
                status = (Integer) answer;
                body = new byte[0];
            } else if (answer instanceof byte[]) {
                body = (byte[]) answer;
                type = body.length > 1 && body[0] == (byte) 0x89 && body[1] == 'P' ? "image/png" : "image/jpeg";
            } else {
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        if (status == 401) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"c8\"");
        }
        if (gzip && body.length > 0 && String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Answers one request: a JSONObject (HTTP 200), image bytes (HTTP 200) or an Integer HTTP
     * status with no body.
     */
    private static Object route(HttpExchange ex, String method, String[] seg, byte[] in) throws JSONException {
        if (seg.length < 2 || !seg[0].equals("c8")) {
            return 404;
        }
        if (seg[1].equals("domain")) {
            if (seg.length != 3 || !seg[2].equals("client")) {
                return 404;
            }
            if (!method.equals("GET")) {
                return 405;
            }
            return basicAuth(ex, DOMAIN_USER, DOMAIN_PASS) ? domain(query(ex).get("domain")) : 401;
        }
        if (!seg[1].equals("v1") || seg.length < 3) {
            return 404;
        }
        if (!basicAuth(ex, APP_USER, APP_PASS)) {
            return 401;
        }
        String endpoint = method + " " + shape(seg);
        try {
            if (endpoint.equals("POST login")) {
                return login(body(in));
            }
            Token token = token(ex);
            long user = token.userId;
            switch (endpoint) {
                case "PUT logout":
                    token.loggedOut = true;
                    return new JSONObject().put("logout", true).put("username", username(user));
                case "GET wos":
                    return clientList(user, query(ex));
                case "GET wos/list":
                    return fullList(user, query(ex).get("ids"));
                case "PUT checkin/wos/#":
                    return checkin(user, number(seg[4]), body(in));
                case "PUT checkout/wos/#":
                    return checkout(user, number(seg[4]), body(in));
                case "POST collect/wos/#":
                    return collect(user, number(seg[4]), body(in));
                case "DELETE collect/wos/#/service/#/#":
                    return deleteServiceCollect(user, number(seg[4]), number(seg[6]), number(seg[7]));
                case "PUT photo/#/item/#/activity/#":
                    return upload(user, number(seg[3]), in);
                case "PUT photo/#/service/#/sequence/#/activity/#":
                    return upload(user, number(seg[3]), in);
                case "DELETE photo/#/*":
                    return deletePhoto(user, number(seg[3]), seg[4]);
                case "GET photo/#/*":
                    wosFor(user, number(seg[3]));
                    return image(seg[4]);
                case "GET image/*":
                    return image(seg[3]);
                case "POST devicelog":
                    JSONObject log = deviceLog(body(in), user, LOG_POSITION, 0);
                    return new JSONObject().put("received_at", log.getString("received_at")).put("device_logs", deviceLogs.size());
                default:
                    return 404;
            }
        } catch (Failure f) {
            JSONObject error = new JSONObject().put("error_code", f.code).put("error_message", f.getMessage());
            boolean tokenError = f.code == ERR_TOKEN_EXPIRED || f.code == ERR_TOKEN_INVALID;
            return endpoint.equals("POST devicelog") && tokenError ? new JSONObject().put("token_error", error) : error;
        }
    }

    /** The path after /c8/v1 with numbers as "#" and the last free segment of photo/image paths as "*". */
    private static String shape(String[] seg) {
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < seg.length; i++) {
            String s = seg[i];
            boolean key = (seg[2].equals("photo") && seg.length == 5 && i == 4) || (seg[2].equals("image") && i == 3);
            sb.append(i > 2 ? "/" : "").append(key ? "*" : s.matches("-?\\d+") ? "#" : s);
        }
        return sb.toString();
    }

    private static boolean basicAuth(HttpExchange ex, String user, String pass) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return decoded.equals(user + ":" + pass);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static Token token(HttpExchange ex) throws Failure {
        String value = ex.getRequestHeaders().getFirst("Device-Token");
        Token t = value == null ? null : tokens.get(value);
        if (t == null || t.loggedOut || t.error == ERR_TOKEN_INVALID) {
            throw new Failure(ERR_TOKEN_INVALID, "Token inválido");
        }
        if (t.error == ERR_TOKEN_EXPIRED) {
            throw new Failure(ERR_TOKEN_EXPIRED, "Token expirado");
        }
        return t;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static JSONObject body(byte[] in) throws Failure {
        try {
            return new JSONObject(new String(in, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new Failure(ERR_INVALID_CONTENT, "Conteúdo inválido");
        }
    }

    private static long number(String s) throws Failure {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new Failure(ERR_INVALID_CONTENT, "Conteúdo inválido: " + s);
        }
    }

    // ---------------------------------------------------------------- endpoints

    private static JSONObject domain(String name) throws JSONException {
        JSONObject d = name == null ? null : domains.get(name.toLowerCase());
        JSONObject answer = new JSONObject();
        if (d != null) {
            answer.put("client_name", d.optString("client_name"))
                    .put("host", "127.0.0.1")
                    .put("port", port)
                    .put("logo_image_key", d.optString("logo_image_key"));
        }
        return new JSONObject().put("domain", answer);
    }

    private static JSONObject login(JSONObject body) throws Failure, JSONException {
        String username = body.optString("username");
        String password = body.optString("password");
        JSONObject user = null;
        for (JSONObject u : users.values()) {
            if (u.getString("username").equalsIgnoreCase(username)) {
                user = u;
            }
        }
        if (user == null) {
            throw new Failure(ERR_USERNAME, "Usuário não encontrado");
        }
        String md5 = user.has("password_md5") ? user.getString("password_md5") : md5(user.optString("password"));
        if (!md5.equalsIgnoreCase(password)) {
            throw new Failure(ERR_PASSWORD, "Senha inválida");
        }
        long userId = user.getLong("user_id");
        for (Token t : tokens.values()) {
            if (t.userId == userId && t.error == 0) {
                t.error = ERR_TOKEN_INVALID;
            }
        }
        String value = UUID.randomUUID().toString().replace("-", "");
        tokens.put(value, new Token(userId));
        return new JSONObject()
                .put("device_token", value)
                .put("user", new JSONObject().put("info", user.optString("info")).put("type", user.optString("type")));
    }

    /** GET /c8/v1/wos: the user's work orders whose [start_date, end_date] meets [start, end], grouped by client. */
    private static JSONObject clientList(long user, Map<String, String> q) throws Failure, JSONException {
        LocalDateTime start = parseDate(q.get("start"));
        LocalDateTime end = parseDate(q.get("end"));
        List<JSONObject> selected = new ArrayList<>();
        for (JSONObject w : workOrders.values()) {
            if (lead(w, user) == null) {
                continue;
            }
            LocalDateTime wStart = LocalDateTime.parse(w.getString("start_date"), DATE);
            LocalDateTime wEnd = LocalDateTime.parse(w.optString("end_date", w.getString("start_date")), DATE);
            if ((end == null || !wStart.isAfter(end)) && (start == null || !wEnd.isBefore(start))) {
                selected.add(w);
            }
        }
        selected.sort((a, b) -> a.optString("start_date").compareTo(b.optString("start_date")));
        Map<Long, JSONObject> groups = new LinkedHashMap<>();
        for (JSONObject w : selected) {
            JSONObject c = clients.get(w.getLong("client_id"));
            JSONObject group = groups.get(c.getLong("client_id"));
            if (group == null) {
                group = new JSONObject().put("wos_list", new JSONArray());
                for (String k : new String[]{"name", "tradename", "address", "address_number", "address_complement", "district", "city", "state"}) {
                    group.put(k, c.opt(k));
                }
                groups.put(c.getLong("client_id"), group);
            }
            JSONObject summary = new JSONObject()
                    .put("wos_id", w.getLong("wos_id"))
                    .put("client_name", c.optString("name"))
                    .put("lead", lead(w, user));
            for (String k : new String[]{"description", "info", "status", "priority", "start_date", "end_date",
                    "tolerance_minutes_before", "tolerance_minutes_after", "updated_at"}) {
                summary.put(k, w.opt(k));
            }
            summary.put("status_description", statusDescription(w.optString("status")));
            group.getJSONArray("wos_list").put(summary);
        }
        return new JSONObject().put("client_list", new JSONArray(new ArrayList<>(groups.values())));
    }

    /** GET /c8/v1/wos/list: the full work orders of the ids that belong to the user, and the task templates they use. */
    private static JSONObject fullList(long user, String ids) throws Failure, JSONException {
        JSONArray list = new JSONArray();
        JSONObject templates = new JSONObject();
        if (ids != null && !ids.isBlank()) {
            for (String id : ids.split(",")) {
                JSONObject w = workOrders.get(number(id.trim()));
                if (w == null || lead(w, user) == null) {
                    continue;
                }
                list.put(fullWorkOrder(w));
                for (long taskId : taskIds(w)) {
                    templates.put(String.valueOf(taskId), taskTemplates.getJSONObject(String.valueOf(taskId)));
                }
            }
        }
        return new JSONObject().put("wos_list", list).put("tasks_objects", templates);
    }

    private static JSONObject checkin(long user, long wosId, JSONObject body) throws Failure, JSONException {
        JSONObject w = wosFor(user, wosId);
        String status = w.optString("status");
        if (status.equals(COMPLETE) || status.equals(CANCELLED)) {
            throw new Failure(ERR_WOS_CLOSED, "Ordem de serviço encerrada");
        }
        JSONObject log = deviceLog(body, user, LOG_CHECKIN, wosId);
        if (status.equals(SCHEDULED)) {
            w.put("status", EXECUTING);
            w.put("checkin_at", log.optString("updated_at", log.getString("received_at")));
            touch(w);
        }
        return statusAnswer(w);
    }

    private static JSONObject checkout(long user, long wosId, JSONObject body) throws Failure, JSONException {
        JSONObject w = wosFor(user, wosId);
        String status = w.optString("status");
        if (status.equals(COMPLETE) || status.equals(CANCELLED)) {
            throw new Failure(ERR_WOS_CLOSED, "Ordem de serviço encerrada");
        }
        JSONObject log = deviceLog(body, user, LOG_CHECKOUT, wosId);
        w.put("status", COMPLETE);
        w.put("checkout_at", log.optString("updated_at", log.getString("received_at")));
        touch(w);
        return statusAnswer(w);
    }

    /** POST /c8/v1/collect/wos/{id}: merges the entries; one entry per ids, signature user and photo key, the last one sent wins. */
    private static JSONObject collect(long user, long wosId, JSONObject body) throws Failure, JSONException {
        JSONObject w = wosFor(user, wosId);
        JSONArray sent = body.optJSONArray("collect");
        if (sent == null) {
            throw new Failure(ERR_INVALID_CONTENT, "Conteúdo inválido: falta collect");
        }
        JSONArray stored = w.getJSONArray("collect");
        Map<String, JSONObject> merged = new LinkedHashMap<>();
        for (JSONObject c : objects(stored)) {
            merged.put(collectKey(c), c);
        }
        for (JSONObject c : objects(sent)) {
            JSONObject entry = copy(c).put("wos_id", wosId);
            String key = collectKey(entry);
            merged.remove(key);
            merged.put(key, entry);
        }
        w.put("collect", new JSONArray(new ArrayList<>(merged.values())));
        touch(w);
        return new JSONObject().put("wos_id", wosId).put("received", sent.length()).put("stored", merged.size())
                .put("updated_at", w.getString("updated_at"));
    }

    private static JSONObject deleteServiceCollect(long user, long wosId, long serviceId, long sequence) throws Failure, JSONException {
        JSONObject w = wosFor(user, wosId);
        JSONArray kept = new JSONArray();
        int deleted = 0;
        for (JSONObject c : objects(w.getJSONArray("collect"))) {
            if (c.optLong("service_id") == serviceId && c.optLong("task_sequence") == sequence) {
                deleted++;
            } else {
                kept.put(c);
            }
        }
        w.put("collect", kept);
        if (deleted > 0) {
            touch(w);
        }
        return new JSONObject().put("wos_id", wosId).put("service_id", serviceId).put("task_sequence", sequence).put("deleted", deleted);
    }

    private static JSONObject upload(long user, long wosId, byte[] in) throws Failure, JSONException {
        wosFor(user, wosId);
        if (in.length == 0) {
            throw new Failure(ERR_INVALID_CONTENT, "Conteúdo inválido: foto vazia");
        }
        String key = "wos" + wosId + "-" + UUID.randomUUID().toString().substring(0, 8);
        images.put(key, in);
        return new JSONObject().put("photo_key", key);
    }

    /** DELETE /c8/v1/photo/{wos}/{key}: forgets the photo and the collect entries that name it; an unknown key is no error. */
    private static JSONObject deletePhoto(long user, long wosId, String key) throws Failure, JSONException {
        JSONObject w = wosFor(user, wosId);
        boolean existed = images.remove(key) != null;
        JSONArray kept = new JSONArray();
        for (JSONObject c : objects(w.getJSONArray("collect"))) {
            if (!key.equals(c.optString("photo_key"))) {
                kept.put(c);
            }
        }
        if (kept.length() != w.getJSONArray("collect").length()) {
            touch(w);
        }
        w.put("collect", kept);
        return new JSONObject().put("photo_key", key).put("deleted", existed);
    }

    private static Object image(String key) {
        byte[] bytes = images.get(key);
        return bytes == null ? (Object) 404 : bytes;
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject deviceLog(JSONObject body, long user, String type, long wosId) throws Failure, JSONException {
        JSONObject sent = body.optJSONObject("device_log");
        if (sent == null) {
            throw new Failure(ERR_INVALID_CONTENT, "Conteúdo inválido: falta device_log");
        }
        JSONObject log = copy(sent)
                .put("type", type)
                .put("wos_id", wosId)
                .put("username", username(user))
                .put("received_at", LocalDateTime.now().format(DATE));
        deviceLogs.add(log);
        return log;
    }

    private static JSONObject wosFor(long user, long wosId) throws Failure {
        JSONObject w = workOrders.get(wosId);
        if (w == null) {
            throw new Failure(ERR_INVALID_WOS, "Ordem de serviço inválida");
        }
        if (lead(w, user) == null) {
            throw new Failure(ERR_INVALID_WOS_FOR_USER, "Ordem de serviço não atribuída ao usuário");
        }
        return w;
    }

    /** The user's lead flag in the work order, or null if the user is not assigned to it. */
    private static Boolean lead(JSONObject w, long user) {
        JSONArray assigned = w.optJSONArray("users");
        for (int i = 0; assigned != null && i < assigned.length(); i++) {
            JSONObject u = assigned.optJSONObject(i);
            if (u.optLong("user_id") == user) {
                return u.optBoolean("lead");
            }
        }
        return null;
    }

    /** A work order as the app's MessageParser.parseWOS(id, json) reads it. */
    private static JSONObject fullWorkOrder(JSONObject w) {
        try {
            JSONObject full = copy(w);
            full.remove("client_id");
            full.put("status_description", statusDescription(w.optString("status")));
            full.put("client", copy(clients.get(w.getLong("client_id"))));
            JSONArray assigned = new JSONArray();
            for (JSONObject u : objects(w.getJSONArray("users"))) {
                assigned.put(new JSONObject().put("user_id", u.getLong("user_id"))
                        .put("username", username(u.getLong("user_id"))).put("lead", u.optBoolean("lead")));
            }
            full.put("users", assigned);
            return full;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ids of every task template the work order uses: item tasks (at any depth), service tasks, main tasks. */
    private static List<Long> taskIds(JSONObject w) throws JSONException {
        List<Long> ids = new ArrayList<>();
        List<JSONObject> pending = new ArrayList<>(objects(w.optJSONArray("items")));
        while (!pending.isEmpty()) {
            JSONObject item = pending.remove(0);
            for (JSONObject t : objects(item.optJSONArray("tasks"))) {
                ids.add(t.getLong("task_id"));
            }
            pending.addAll(objects(item.optJSONArray("items")));
        }
        for (JSONObject s : objects(w.optJSONArray("service"))) {
            ids.add(s.getLong("task_id"));
        }
        for (JSONObject t : objects(w.optJSONArray("tasks"))) {
            ids.add(t.getLong("task_id"));
        }
        return ids;
    }

    private static JSONObject statusAnswer(JSONObject w) throws JSONException {
        return new JSONObject().put("wos_id", w.getLong("wos_id")).put("status", w.getString("status"))
                .put("status_description", statusDescription(w.getString("status")))
                .put("checkin_at", w.opt("checkin_at")).put("checkout_at", w.opt("checkout_at"))
                .put("updated_at", w.getString("updated_at"));
    }

    private static String collectKey(JSONObject c) {
        return c.optLong("service_id") + "/" + c.optLong("task_sequence") + "/" + c.optLong("item_id") + "/"
                + c.optLong("task_id") + "/" + c.optLong("activity_id") + "/" + c.optLong("signature_user_id") + "/"
                + c.optString("photo_key");
    }

    private static void touch(JSONObject w) throws JSONException {
        w.put("updated_at", LocalDateTime.now().format(DATE));
    }

    private static String statusDescription(String status) {
        switch (status) {
            case SCHEDULED: return "Agendada";
            case EXECUTING: return "Em execução";
            case COMPLETE: return "Concluída";
            case CANCELLED: return "Cancelada";
            default: return "";
        }
    }

    private static String username(long userId) {
        JSONObject u = users.get(userId);
        return u == null ? "" : u.optString("username");
    }

    private static LocalDateTime parseDate(String text) throws Failure {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return LocalDateTime.parse(text, DATE);
        } catch (DateTimeParseException e) {
            throw new Failure(ERR_INVALID_CONTENT, "Data inválida: " + text);
        }
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
