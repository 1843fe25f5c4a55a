/*
 * Stand-in for the app's own server (Api.API_BASE_URL): a small HTTP server on 127.0.0.1 (JDK
 * com.sun.net.httpserver + gson) answering the paths that Api, RetrofitService and the service
 * call, with JSON computed from the in-memory state in ApiStore. Point the app at it with the
 * system property cube.api.base = baseUrl() (read once, when Api is loaded).
 *
 * Sessions: sign-up, sign-in and guest answer {"result":true,"token","expires","user":{UserModel}}
 * and set the cookie "token=<token>"; a request is signed in by ?token= or by that cookie. Without
 * a session the signed-in paths answer HTTP 403 (what the app treats as a lost session). App-level
 * refusals are HTTP 200 with "result":false and "error" (the texts the app compares, e.g.
 * "Device is bound on other user"); unbind/removeShareDeviceById refusals carry no "result" at all,
 * because the list screens treat any non-null result as done. Times are ISO-8601 UTC
 * ("2024-05-01T08:30:00.000Z"); requests may send times as ISO, "yyyy-MM-dd HH:mm:ss" (UTC),
 * "yyyy-MM-dd" or epoch millis.
 *
 * Paths chosen here for the RetrofitService @Url methods (no file names them), for the service:
 *   command02_EmailLogin            POST api/auth/signin            {email,password}
 *   command17_EmailLogOut           GET  api/auth/signout
 *   (guest mode)                    POST api/auth/guest             {phoneIdentifier}
 *   (forgot-password link)          POST api/auth/reset             {token,newPassword}
 *   command07_GetDeviceList         GET  api/devices                -> {result,list:[DeviceModel]}
 *   command03_BoundDevice / _BLEBoundDevice  POST api/status/bind   {mac,name,...} (Bluetooth tag)
 *   command09_QueryDeviceBinding    POST api/status/isBound         {mac|imei|sn}
 *   command10_UnboundDevice(@Url)   POST api/status/unbind          {mac|imei|sn}
 *   command11_QueryDeviceIsLost(@Url) POST api/status/isLost        {mac}
 *   command05_UpdateMarkDeviceLost  POST api/status/markLost        {mac}
 *   command06_UpdateMarkDeviceFound POST api/status/markFound       {mac}
 *   command08_ReportLocationAddress POST api/status/location        {mac,lat|latitude,lng|longitude,address}
 *   command16_UpdateDeviceNewName   POST api/status/rename          {mac,name}
 *   command19_UpdateDeviceStatus    POST api/status/update          {mac|_id,...}
 *   command19_UpdateDeviceFirmware  POST api/status/firmware        {mac|_id,firmware,...}
 *   command20_GetOneDeviceInfo      GET  api/devices/{_id|mac}
 *   command27_ChangeDeviceNewType   POST api/status/type            {mac,...}
 *   command32_ReportDeviceCategory  POST api/status/category        {mac,category}
 *   command35_ReportDeviceSettings  POST api/status/settings        {mac,...}
 *   command33_ReportPhoneInfo       POST api/users/phoneInfo
 *   command36_ReportDeviceSettings  POST api/users/emailSettings    (EmailInfo)
 *   command16_DBG                   POST api/log/dbg
 *   command28_ReportDFUError        POST api/log/dfuError
 *   command29_ReportScanBLE         POST api/log/scanBLE
 *   command30_ReportThrow           POST api/log/crashReport
 *   command31_ReportServiceKillCount POST api/log/serviceKillCount
 *   command34_ReportFindCubeInfo    POST api/log/findCube
 *   updateNBLog / updateNBHistoryLog POST api/log/nbState (any api/log/... is accepted and kept)
 *   command37_uploadImage, upload, uploadFile  POST api/devices/{_id}/picture (multipart "file" or raw bytes)
 *   uploadUserImg                   POST api/users/picture (multipart "file")
 *   downloadFile                    GET  the URL given (uploads/... are served here)
 *   createShare                     POST nb/api/share/createShare
 *   updateDeviceInfo                POST nb/api/device/updateDeviceInfo
 *   getDeviceLocationHistory        POST nb/api/device/getLocationHistory
 *   getDeviceInfoByImeiAPI          POST nb/api/device/getDeviceInfoByImei
 *   updateNBDeviceLocation          POST nb/api/device/updateLocation   (MobileLocationBean; a position with source APP)
 *   reportNBFOTAStatus              POST nb/api/device/reportFotaStatus {imei|mac,Fota,Error}
 *
 * Input of the replacement's own (also through getStore()): addTracker(sn, imei, mac, hardware[, firmware]),
 * addTag(mac, ringToneMax, ringToneVol), addPosition(imei, lat, lng, timeMillis[, accuracy, source, address, wifiMac]),
 * addMessage(imei, subject, text, timeMillis), setLatestVersion(deviceType, versionInfo),
 * verifyEmail(email), or a file (ApiStore.loadFile; main's second argument).
 * Run alone: java -cp <classes>:gson-2.10.1.jar com.dalnero.stub.server.ApiServer [port=8086] [inputFile]
 */
package com.dalnero.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.dalnero.stub.server.ApiStore.bool;
import static com.dalnero.stub.server.ApiStore.iso;
import static com.dalnero.stub.server.ApiStore.now;
import static com.dalnero.stub.server.ApiStore.str;

public class ApiServer {

    private final ApiStore store = new ApiStore();
    private HttpServer server;
    private ExecutorService executor;

    /** Device fields that updates never overwrite (identity, relations, computed parts). */
    private static final Set<String> FIXED = new HashSet<>(Arrays.asList("_id", "id", "users", "user", "owner",
            "shareWith", "lastLocation", "safePlaces", "result", "error", "imei", "mac", "sn", "token", "__v",
            "createTime", "updateTime"));
    private static final long SESSION_MILLIS = 30L * 24 * 3600 * 1000;

    public static void main(String[] args) throws IOException {
        ApiServer s = new ApiServer();
        if (args.length > 1) s.loadFile(new File(args[1]));
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println("ApiServer listening on " + s.baseUrl());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/": the value for the system property cube.api.base */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public ApiStore getStore() {
        return store;
    }

    public String addTracker(String sn, String imei, String mac, String hardware) {
        return store.addTracker(sn, imei, mac, hardware);
    }

    public String addTracker(String sn, String imei, String mac, String hardware, String firmware) {
        return store.addTracker(sn, imei, mac, hardware, firmware);
    }

    public void addPosition(String imei, double lat, double lng, long timeMillis) {
        store.addPosition(imei, lat, lng, timeMillis);
    }

    public void addPosition(String imei, double lat, double lng, long timeMillis, int accuracy, String source,
                            String address, String wifiMac) {
        store.addPosition(imei, lat, lng, timeMillis, accuracy, source, address, wifiMac);
    }

    public void addMessage(String imei, String subject, String text, long timeMillis) {
        store.addMessage(imei, subject, text, timeMillis);
    }

    public void setLatestVersion(String deviceType, JsonObject versionInfo) {
        store.setLatestVersion(deviceType, versionInfo);
    }

    public boolean verifyEmail(String email) {
        return store.verifyEmail(email);
    }

    public void loadFile(File file) throws IOException {
        store.loadFile(file);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static class Req {
        String method, path, rawQuery, cookieToken, fileName, fileType;
        Map<String, String> query = new HashMap<>();
        byte[] body = new byte[0];
        byte[] file;
        JsonObject json = new JsonObject();
        JsonArray jsonArray;

        /** first non-empty value among the keys, from the JSON body, then the query */
        String s(String... keys) {
            for (String k : keys) {
                String v = str(json, k);
                if (v != null && !v.isEmpty()) return v;
            }
            for (String k : keys) {
                String v = query.get(k);
                if (v != null && !v.isEmpty()) return v;
            }
            return null;
        }
    }

    static class Reply {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        List<String> cookies = new ArrayList<>();
    }

    static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final boolean withResult;

        HttpError(int code, String error, boolean withResult) {
            super(error);
            this.code = code;
            this.withResult = withResult;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req q = read(ex);
            synchronized (store) {
                r = route(q);
            }
        } catch (HttpError e) {
            JsonObject o = new JsonObject();
            if (e.withResult) o.addProperty("result", false);
            o.addProperty("error", e.getMessage());
            r = json(e.code, o);
        } catch (Exception e) {
            JsonObject o = new JsonObject();
            o.addProperty("result", false);
            o.addProperty("error", String.valueOf(e));
            r = json(500, o);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        for (String c : r.cookies) ex.getResponseHeaders().add("Set-Cookie", c);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private Req read(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.method = ex.getRequestMethod();
        String p = ex.getRequestURI().getRawPath();
        while (p.startsWith("/")) p = p.substring(1);
        q.path = URLDecoder.decode(p, StandardCharsets.UTF_8);
        q.rawQuery = ex.getRequestURI().getRawQuery();
        if (q.rawQuery != null) {
            // the app also writes "?a=b?c:d" and "?sn:X", so '?' separates parameters too
            for (String part : q.rawQuery.split("[&?]")) {
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
                q.query.put(k, v);
            }
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("token")) q.cookieToken = kv[1];
            }
        }
        q.body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/")) {
            parseMultipart(q, type);
        } else if (q.body.length > 0) {
            try {
                JsonElement e = JsonParser.parseString(new String(q.body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) q.json = e.getAsJsonObject();
                else if (e.isJsonArray()) q.jsonArray = e.getAsJsonArray();
            } catch (RuntimeException ignored) {
                // not JSON (e.g. raw image bytes): kept in q.body
            }
        }
        return q;
    }

    private static void parseMultipart(Req q, String type) {
        int bi = type.indexOf("boundary=");
        if (bi < 0) return;
        String boundary = type.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = q.body;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            start += 2;
            int headerEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            String headers = new String(b, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int next = indexOf(b, delim, dataStart);
            if (next < 0) break;
            byte[] data = Arrays.copyOfRange(b, dataStart, Math.max(dataStart, next - 2));
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            if (fileName != null) {
                if (q.file == null) {
                    q.file = data;
                    q.fileName = fileName;
                    for (String h : headers.split("\r\n")) {
                        if (h.toLowerCase(Locale.US).startsWith("content-type:")) q.fileType = h.substring(13).trim();
                    }
                }
            } else if (name != null) {
                q.json.addProperty(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) i = headers.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 3;
        int e = headers.indexOf('"', s);
        return e < 0 ? null : headers.substring(s, e);
    }

    private static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Reply json(JsonElement e) {
        return json(200, e);
    }

    private static Reply json(int code, JsonElement e) {
        Reply r = new Reply();
        r.code = code;
        r.body = new Gson().toJson(e).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        return o;
    }

    private static Reply fail(String error) {
        throw new HttpError(200, error, true);
    }

    private ApiStore.User user(Req q) {
        String t = q.query.get("token");
        String uid = t == null ? null : store.sessions.get(t);
        if (uid == null && q.cookieToken != null) uid = store.sessions.get(q.cookieToken);
        return uid == null ? null : store.users.get(uid);
    }

    private ApiStore.User need(Req q) {
        ApiStore.User u = user(q);
        if (u == null) throw new HttpError(403, "User is not logged in", true);
        return u;
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Req q) {
        String p = q.path;
        switch (p) {
            case "api/auth/signup": return signup(q);
            case "api/auth/signin": return signin(q);
            case "api/auth/guest": return guest(q);
            case "api/auth/signout": return signout(q);
            case "api/auth/forgot": return forgot(q);
            case "api/auth/reset": return reset(q);
            case "api/users/me": return json(userJson(need(q)));
            case "api/users": return updateUser(q);
            case "api/users/password": return changePassword(q);
            case "api/users/picture": return userPicture(q);
            case "api/users/removeAccount": return removeAccount(q);
            case "api/users/updateUserInfo": return updateUserInfo(q);
            case "api/users/getLatestVersion": return latestVersion(q);
            case "api/users/sendverificationemail": return sendVerification(q);
            case "api/users/oldDeviceNumber":
            case "api/users/phoneInfo":
            case "api/users/emailSettings":
            case "api/googleDeviceToken": return userExtra(q);
            case "api/devices": return deviceList(q);
            case "api/devices/addByBatch": return addByBatch(q);
            case "api/devices/updatePermissions": return updatePermissions(q);
            case "api/status/bind": return json(bindTag(need(q), q.json));
            case "api/status/isBound": return isBound(q);
            case "api/status/unbind": return unbind(q);
            case "api/status/isLost": return isLost(q);
            case "api/status/markLost": return markLost(q, true);
            case "api/status/markFound": return markLost(q, false);
            case "api/status/claimLocation":
            case "api/status/location": return tagLocation(q);
            case "api/status/rename":
            case "api/status/update":
            case "api/status/firmware":
            case "api/status/type":
            case "api/status/category":
            case "api/status/settings": return updateTag(q);
            case "nb/api/device/bindUser": return bindTracker(q);
            case "nb/api/device/getDeviceInfoByImei": return deviceInfo(q);
            case "nb/api/device/updateDeviceInfo": return updateDeviceInfo(q);
            case "nb/api/device/getLocationHistory": return history(q);
            case "nb/api/device/getSelectTimeLastLocation": return lastBefore(q);
            case "nb/api/device/updateLocation": return phoneLocation(q);
            case "nb/api/device/sendWriteCmd": return writeCmd(q);
            case "nb/api/device/reportFotaStatus": return fotaStatus(q);
            case "nb/api/device/createFense": return createFence(q);
            case "nb/api/device/getFenseListByImei": return fenceList(q);
            case "nb/api/device/updateFenseById": return updateFence(q);
            case "nb/api/device/removeFenseById": return removeFence(q);
            case "nb/api/device/copyFenseList": return copyFences(q);
            case "nb/api/device/addSafePlace": return addSafePlace(q);
            case "nb/api/device/deleteSafePlace": return deleteSafePlace(q);
            case "nb/api/device/getTestPlanByImei": return testPlan(q);
            case "nb/api/device/triggerPaymentByImei": need(q); return fail("No payment method on file");
            case "nb/api/share/createShare": return createShare(q);
            case "nb/api/share/joinDevice": return joinDevice(q);
            case "nb/api/share/removeShareDeviceById": return removeShare(q);
            case "nb/api/message/getByUser": return messages(q);
            case "nb/api/message/updateReadFlag": return readFlag(q);
            case "api/zendesk/getUnreadTicketCnt": return unreadTickets(q, false);
            case "api/zendesk/setReadFlag": return unreadTickets(q, true);
            case "cb/stripe/redirctToCheckoutPage": return checkoutPage(q);
            default:
                break;
        }
        if (p.startsWith("nb/api/stripe/")) return stripe(q, p.substring("nb/api/stripe/".length()));
        if (p.startsWith("api/log/") || p.equals("api/AddCubeAction") || p.equals("api/device/getalldevicesize")
                || p.equals("api/location/update")) {
            return log(q);
        }
        if (p.startsWith("uploads/") && store.uploads.containsKey(p.substring(8))) {
            Reply r = new Reply();
            r.body = store.uploads.get(p.substring(8));
            r.type = r.body.length > 3 && (r.body[0] & 0xff) == 0x89 ? "image/png" : "image/jpeg";
            return r;
        }
        if (p.startsWith("api/devices/")) {
            String[] parts = p.split("/");
            if (parts.length == 4 && parts[3].equals("picture")) return devicePicture(q, parts[2]);
            if (parts.length == 3) {
                ApiStore.User u = need(q);
                return json(deviceJson(visible(deviceByKey(parts[2]), u), u));
            }
        }
        throw new HttpError(404, "Not found: " + q.method + " " + p, true);
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject userJson(ApiStore.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", u.id);
        o.addProperty("email", u.email);
        o.addProperty("created", u.created);
        o.addProperty("updated", u.updated);
        o.addProperty("isVerified", u.isVerified);
        o.addProperty("isSendEmailAlert", u.isSendEmailAlert);
        o.addProperty("isLocked", u.isLocked);
        o.addProperty("isHaveTrial", false);
        o.addProperty("profileImageURL", u.profileImageURL);
        JsonArray roles = new JsonArray();
        roles.add(u.guest ? "guest" : u.adminCode != null ? "admin" : "user");
        o.add("roles", roles);
        o.addProperty("__v", 0);
        o.addProperty("provider", "local");
        o.addProperty("passwordRetryCount", u.passwordRetryCount);
        for (String k : new String[]{"firstName", "lastName", "displayName", "lang", "oldDeviceNumber"}) {
            if (u.extra.has(k)) o.add(k, u.extra.get(k));
        }
        if (!o.has("displayName")) o.addProperty("displayName", u.email);
        return o;
    }

    private Reply session(ApiStore.User u) {
        String token = store.newToken();
        store.sessions.put(token, u.id);
        JsonObject o = ok();
        o.addProperty("token", token);
        o.addProperty("expires", iso(System.currentTimeMillis() + SESSION_MILLIS));
        o.add("user", userJson(u));
        Reply r = json(o);
        r.cookies.add("token=" + token + "; Path=/; Max-Age=" + SESSION_MILLIS / 1000 + "; HttpOnly");
        return r;
    }

    private Reply signup(Req q) {
        String email = q.s("email", "userName", "username");
        String password = q.s("password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Please fill a valid email address");
        if (password == null) return fail("Please fill in a password");
        if (store.userByEmail(email) != null) return fail("Email already exists");
        ApiStore.User u = new ApiStore.User();
        u.id = store.newId();
        u.email = email.trim().toLowerCase(Locale.US);
        u.password = password;
        u.created = now();
        u.updated = u.created;
        store.users.put(u.id, u);
        return session(u);
    }

    /** The refusal of an admin sign-in without its code (the app's string admin_longin_miss_vcode). */
    public static final String ADMIN_CODE_MISSING = "Please enter the verification code";

    private Reply signin(Req q) {
        ApiStore.User u = store.userByEmail(q.s("email", "userName", "username"));
        String password = q.s("password");
        if (u == null || password == null || !password.equals(u.password)) {
            if (u != null) u.passwordRetryCount++;
            return fail("Invalid email or password");
        }
        u.passwordRetryCount = 0;
        if (u.adminCode != null) {
            // admin accounts: the app asks for the code when the refusal is this exact text
            String code = q.s("code");
            if (code == null) return fail(ADMIN_CODE_MISSING);
            if (!code.equals(u.adminCode)) return fail("Verification code is incorrect");
        }
        return session(u);
    }

    private Reply guest(Req q) {
        ApiStore.User u = new ApiStore.User();
        u.id = store.newId();
        u.email = "";
        u.guest = true;
        u.created = now();
        u.updated = u.created;
        if (q.s("phoneIdentifier") != null) u.extra.addProperty("phoneIdentifier", q.s("phoneIdentifier"));
        store.users.put(u.id, u);
        return session(u);
    }

    private Reply signout(Req q) {
        if (q.query.get("token") != null) store.sessions.remove(q.query.get("token"));
        if (q.cookieToken != null) store.sessions.remove(q.cookieToken);
        JsonObject o = ok();
        o.addProperty("message", "Signed out");
        Reply r = json(o);
        r.cookies.add("token=; Path=/; Max-Age=0");
        return r;
    }

    private Reply forgot(Req q) {
        ApiStore.User u = store.userByEmail(q.s("email"));
        if (u == null) return fail("No account with that email has been found");
        u.resetToken = store.newToken();
        JsonObject o = ok();
        o.addProperty("message", "An email has been sent to " + u.email + " with further instructions.");
        return json(o);
    }

    private Reply reset(Req q) {
        String token = q.s("token", "resetToken");
        String password = q.s("newPassword", "password");
        for (ApiStore.User u : store.users.values()) {
            if (token != null && token.equals(u.resetToken)) {
                if (password == null) return fail("Please provide a new password");
                u.password = password;
                u.resetToken = null;
                u.updated = now();
                return json(ok());
            }
        }
        return fail("Password reset token is invalid or has expired");
    }

    private Reply changePassword(Req q) {
        ApiStore.User u = need(q);
        String current = q.s("currentPassword", "oldPassword", "password");
        String next = q.s("newPassword");
        String verify = q.s("verifyPassword", "confirmPassword");
        if (u.guest) return fail("Guest accounts have no password");
        if (current == null || !current.equals(u.password)) return fail("Current password is incorrect");
        if (next == null) return fail("Please provide a new password");
        if (verify != null && !verify.equals(next)) return fail("Passwords do not match");
        u.password = next;
        u.updated = now();
        JsonObject o = ok();
        o.addProperty("message", "Password changed successfully");
        return json(o);
    }

    private Reply updateUser(Req q) {
        ApiStore.User u = need(q);
        for (Map.Entry<String, JsonElement> e : q.json.entrySet()) {
            if (!e.getKey().equals("password") && !e.getKey().equals("email") && !e.getKey().equals("_id")) {
                u.extra.add(e.getKey(), e.getValue());
            }
        }
        u.updated = now();
        JsonObject o = userJson(u);
        o.addProperty("result", true);
        return json(o);
    }

    private Reply userExtra(Req q) {
        ApiStore.User u = need(q);
        for (Map.Entry<String, JsonElement> e : q.json.entrySet()) u.extra.add(e.getKey(), e.getValue());
        u.updated = now();
        return json(ok());
    }

    private String saveUpload(String folder, String owner, Req q) {
        byte[] data = q.file != null ? q.file : q.body;
        if (data == null || data.length == 0) throw new HttpError(200, "No file uploaded", true);
        String ext = q.fileName != null && q.fileName.contains(".") ? q.fileName.substring(q.fileName.lastIndexOf('.')) : ".jpg";
        String name = folder + "/" + owner + "-" + store.newId() + ext.toLowerCase(Locale.US);
        store.uploads.put(name, data);
        return baseUrl() + "uploads/" + name;
    }

    private Reply userPicture(Req q) {
        ApiStore.User u = need(q);
        u.profileImageURL = saveUpload("users", u.id, q);
        u.updated = now();
        JsonObject o = ok();
        o.addProperty("message", "ok");
        o.add("firstName", u.extra.has("firstName") ? u.extra.get("firstName") : JsonNull.INSTANCE);
        o.add("lastName", u.extra.has("lastName") ? u.extra.get("lastName") : JsonNull.INSTANCE);
        o.addProperty("profileImageURL", u.profileImageURL);
        return json(o);
    }

    private Reply removeAccount(Req q) {
        ApiStore.User u = need(q);
        String given = q.s("userId");
        if (given != null && !given.equals(u.id)) return fail("User id does not match the signed-in user");
        for (ApiStore.Device d : store.devices.values()) if (u.id.equals(d.ownerId)) unbindDevice(d);
        store.shares.values().removeIf(s -> u.id.equals(s.memberId));
        store.messages.removeIf(m -> u.id.equals(m.userId));
        store.sessions.values().removeIf(u.id::equals);
        store.users.remove(u.id);
        JsonObject o = ok();
        o.addProperty("message", "Account removed");
        Reply r = json(o);
        r.cookies.add("token=; Path=/; Max-Age=0");
        return r;
    }

    private Reply updateUserInfo(Req q) {
        String id = q.s("userID", "userId");
        ApiStore.User u = id != null ? store.users.get(id) : user(q);
        if (u == null) return fail("User not found");
        if (q.json.has("isSendEmailAlert")) u.isSendEmailAlert = bool(q.json, "isSendEmailAlert");
        u.updated = now();
        JsonObject o = userJson(u);
        o.addProperty("result", true);
        return json(o);
    }

    private Reply latestVersion(Req q) {
        String type = q.s("deviceType");
        if (type == null) type = "Android";
        JsonObject v = store.latestVersions.get(type);
        if (v == null) return fail("No version information for " + type);
        JsonObject o = ok();
        o.add("versionInfo", v.deepCopy());
        return json(o);
    }

    private Reply sendVerification(Req q) {
        ApiStore.User u = need(q);
        if (u.guest) return fail("Guest accounts have no e-mail");
        JsonObject o = ok();
        if (u.isVerified) {
            o.addProperty("message", u.email + " is already verified");
        } else {
            u.extra.addProperty("verificationSent", now());
            o.addProperty("message", "A verification e-mail has been sent to " + u.email);
        }
        return json(o);
    }

    // ---------------------------------------------------------------- devices

    private JsonObject locationJson(ApiStore.Position p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p.lat);
        o.addProperty("lng", p.lng);
        o.addProperty("latitude", p.lat);
        o.addProperty("longitude", p.lng);
        o.addProperty("accuracy", String.valueOf(p.accuracy));
        o.addProperty("address", p.address);
        o.addProperty("source", p.source);
        o.addProperty("updateTime", iso(p.time));
        o.addProperty("lastUpdated", iso(p.time));
        o.addProperty("date", iso(p.time));
        o.addProperty("speed", String.valueOf(Math.round(p.speed))); // whole km/h: the app reads it with Integer.parseInt
        o.addProperty("wifi_mac", p.wifiMac);
        o.addProperty("s_state", "");
        o.addProperty("activeFlag", "");
        return o;
    }

    private JsonObject deviceJson(ApiStore.Device d, ApiStore.User viewer) {
        JsonObject o = d.fields.deepCopy();
        o.addProperty("_id", d.id);
        o.addProperty("imei", d.imei == null ? "" : d.imei);
        o.addProperty("mac", d.mac == null ? "" : d.mac);
        if (d.sn != null) o.addProperty("sn", d.sn);
        o.addProperty("createTime", d.createTime);
        o.addProperty("updateTime", d.updateTime);
        o.addProperty("__v", d.v);
        if (d.ownerId != null) o.addProperty("user", d.ownerId);
        JsonArray shareWith = new JsonArray();
        ApiStore.Share mine = viewer == null ? null : store.membership(d, viewer.id);
        if (mine != null) {
            JsonObject owner = new JsonObject();
            ApiStore.User ou = store.users.get(d.ownerId);
            owner.addProperty("email", ou == null ? "" : ou.email);
            owner.addProperty("id", mine.id);
            o.add("owner", owner);
        } else {
            for (ApiStore.Share s : store.shares.values()) {
                if (!s.deviceId.equals(d.id)) continue;
                JsonObject sb = new JsonObject();
                ApiStore.User mu = store.users.get(s.memberId);
                sb.addProperty("email", mu == null ? "" : mu.email);
                sb.addProperty("id", s.id);
                shareWith.add(sb);
            }
        }
        o.add("shareWith", shareWith);
        ApiStore.Position last = store.lastPosition(ApiStore.key(d));
        if (last != null) {
            o.add("lastLocation", locationJson(last));
            o.addProperty("isInSafePlace", last.inSafePlace);
        }
        o.add("safePlaces", d.safePlaces.deepCopy());
        o.addProperty("isHaveTrial", false);
        o.addProperty("result", true);
        return o;
    }

    private void merge(ApiStore.Device d, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!FIXED.contains(e.getKey())) d.fields.add(e.getKey(), e.getValue());
        }
        d.updateTime = now();
        d.v++;
    }

    private ApiStore.Device deviceByKey(String key) {
        ApiStore.Device d = store.devices.get(key);
        if (d == null) d = store.deviceByMac(key);
        if (d == null) d = store.deviceByImei(key);
        return d;
    }

    private ApiStore.Device find(Req q) {
        ApiStore.Device d = store.deviceByImei(q.s("imei"));
        if (d == null) d = store.deviceByMac(q.s("mac", "address", "macAddress"));
        if (d == null && q.s("sn") != null) d = store.deviceBySn(q.s("sn"));
        if (d == null && q.s("_id", "deviceId") != null) d = store.devices.get(q.s("_id", "deviceId"));
        return d;
    }

    private ApiStore.Device visible(ApiStore.Device d, ApiStore.User u) {
        if (!store.canSee(d, u)) throw new HttpError(404, "Device not found", true);
        return d;
    }

    private Reply deviceList(Req q) {
        ApiStore.User u = need(q);
        JsonArray list = new JsonArray();
        for (ApiStore.Device d : store.devices.values()) if (store.canSee(d, u)) list.add(deviceJson(d, u));
        JsonObject o = ok();
        o.add("list", list);
        return json(o);
    }

    private JsonObject bindTag(ApiStore.User u, JsonObject body) {
        String mac = str(body, "mac");
        if (mac == null) mac = str(body, "macAddress");
        if (mac == null || mac.isEmpty()) throw new HttpError(200, "Input parameter mac is missing", true);
        ApiStore.Device d = store.tagForMac(mac);
        checkFree(d, u);
        d.ownerId = u.id;
        d.fields.addProperty("activateTime", now());
        merge(d, body);
        return deviceJson(d, u);
    }

    private void checkFree(ApiStore.Device d, ApiStore.User u) {
        if (u.id.equals(d.ownerId)) throw new HttpError(200, "Device is already bound on this user", true);
        if (d.ownerId != null) throw new HttpError(200, "Device is bound on other user", true);
    }

    private Reply addByBatch(Req q) {
        ApiStore.User u = need(q);
        JsonArray in = q.jsonArray;
        if (in == null) {
            for (Map.Entry<String, JsonElement> e : q.json.entrySet()) {
                if (e.getValue().isJsonArray()) in = e.getValue().getAsJsonArray();
            }
        }
        JsonArray out = new JsonArray();
        if (in != null) {
            for (JsonElement e : in) {
                if (!e.isJsonObject()) continue;
                try {
                    out.add(bindTag(u, e.getAsJsonObject()));
                } catch (HttpError refused) {
                    // bound on another user or no mac: left out of the answer
                }
            }
        }
        return json(out);
    }

    private Reply updatePermissions(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = find(q);
        if (d != null && store.canSee(d, u)) merge(d, q.json);
        else u.extra.add("permissions", q.json);
        return json(ok());
    }

    private Reply isBound(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = find(q);
        JsonObject o = new JsonObject();
        boolean bound = d != null && d.ownerId != null;
        o.addProperty("result", bound);
        o.addProperty("message", !bound ? "Device is not bound"
                : u.id.equals(d.ownerId) ? "Device is already bound on this user" : "Device is bound on other user");
        return json(o);
    }

    private void unbindDevice(ApiStore.Device d) {
        JsonElement hardware = d.fields.get("hardware"), firmware = d.fields.get("firmware");
        JsonElement toneMax = d.fields.get("ringToneMax"), toneVol = d.fields.get("ringToneVol");
        d.fields = new JsonObject();
        if (hardware != null) d.fields.add("hardware", hardware);
        if (firmware != null) d.fields.add("firmware", firmware);
        if (toneMax != null) d.fields.add("ringToneMax", toneMax);
        if (toneVol != null) d.fields.add("ringToneVol", toneVol);
        d.safePlaces = new JsonArray();
        d.ownerId = null;
        d.updateTime = now();
        store.shares.values().removeIf(s -> s.deviceId.equals(d.id));
        store.pendingShares.values().removeIf(s -> s.deviceId.equals(d.id));
        if (d.imei != null && !d.imei.isEmpty()) store.fences.values().removeIf(f -> d.imei.equals(str(f, "imei")));
    }

    private Reply unbind(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = find(q);
        if (d == null || !u.id.equals(d.ownerId)) throw new HttpError(200, "Device is not bound on this user", false);
        unbindDevice(d);
        JsonObject o = ok();
        o.addProperty("message", "Device unbound");
        return json(o);
    }

    private Reply isLost(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = visible(find(q), u);
        JsonObject o = new JsonObject();
        o.addProperty("result", bool(d.fields, "isLost"));
        return json(o);
    }

    private Reply markLost(Req q, boolean lost) {
        ApiStore.User u = need(q);
        ApiStore.Device d = visible(find(q), u);
        merge(d, q.json);
        d.fields.addProperty("isLost", lost);
        return json(deviceJson(d, u));
    }

    /** a phone reports where it sees a tag (its owner's, or, for claimLocation, a lost one) */
    private Reply tagLocation(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = find(q);
        if (d == null || (!q.path.equals("api/status/claimLocation") && !store.canSee(d, u))) {
            throw new HttpError(404, "Device not found", true);
        }
        String lat = q.s("lat", "latitude"), lng = q.s("lng", "longitude");
        if (lat == null || lng == null) return fail("Input parameter lat or lng is missing");
        String time = q.s("updateTime", "positionDate", "lastUpdated");
        store.addPositionTo(d, Double.parseDouble(lat), Double.parseDouble(lng),
                time == null ? System.currentTimeMillis() : ApiStore.parseTime(time, false),
                q.s("accuracy") == null ? 0 : (int) Double.parseDouble(q.s("accuracy")), "APP", q.s("address"), null);
        return json(ok());
    }

    private Reply updateTag(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = visible(find(q), u);
        merge(d, q.json);
        return json(deviceJson(d, u));
    }

    private Reply bindTracker(Req q) {
        ApiStore.User u = need(q);
        String sn = q.s("sn");
        if (sn == null || sn.trim().isEmpty()) return fail("Input parameter imei or sn  is missing");
        ApiStore.Device d = store.trackerForSn(sn.trim().toUpperCase(Locale.US));
        checkFree(d, u);
        d.ownerId = u.id;
        d.fields.addProperty("activateTime", now());
        if (q.query.containsKey("AddMode")) d.fields.addProperty("addMode", q.query.get("AddMode"));
        merge(d, q.json);
        return json(deviceJson(d, u));
    }

    private Reply deviceInfo(Req q) {
        ApiStore.User u = need(q);
        return json(deviceJson(visible(find(q), u), u));
    }

    private Reply updateDeviceInfo(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = visible(find(q), u);
        merge(d, q.json);
        return json(deviceJson(d, u));
    }

    private JsonObject historyJson(ApiStore.Position p, ApiStore.Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", p.id);
        o.addProperty("imei", d.imei);
        o.addProperty("lat", p.lat);
        o.addProperty("lng", p.lng);
        o.addProperty("timestamp", iso(p.time));
        o.addProperty("create_time", iso(p.time));
        o.addProperty("source", p.source);
        o.addProperty("accuracy", String.valueOf(p.accuracy));
        o.addProperty("speed", String.valueOf(Math.round(p.speed))); // whole km/h: the app reads it with Integer.parseInt
        o.addProperty("address", p.address);
        o.addProperty("wifi_mac", p.wifiMac);
        o.addProperty("inSafePlace", p.inSafePlace);
        o.addProperty("s_state", "");
        o.addProperty("activeFlag", "");
        o.addProperty("start_time", "");
        o.addProperty("end_time", "");
        o.addProperty("reportingInterval", d.fields.has("reportingInterval") ? d.fields.get("reportingInterval").getAsInt() : 0);
        return o;
    }

    private Reply history(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = visible(find(q), u);
        String start = q.s("startTime"), end = q.s("endTime");
        if (start == null || end == null) return fail("Input parameter startTime or endTime is missing");
        long from = ApiStore.parseTime(start, false), to = ApiStore.parseTime(end, true);
        JsonArray list = new JsonArray();
        for (ApiStore.Position p : store.track(ApiStore.key(d))) {
            if (p.time >= from && p.time <= to) list.add(historyJson(p, d));
        }
        JsonObject o = ok();
        o.add("list", list);
        return json(o);
    }

    private Reply lastBefore(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = visible(find(q), u);
        String time = q.s("time");
        long t = time == null ? Long.MAX_VALUE : ApiStore.parseTime(time, true);
        ApiStore.Position last = null;
        for (ApiStore.Position p : store.track(ApiStore.key(d))) if (p.time < t) last = p;
        JsonArray location = new JsonArray();
        if (last != null) {
            JsonObject l = new JsonObject();
            l.addProperty("_id", last.id);
            l.addProperty("imei", d.imei);
            JsonObject gps = new JsonObject();
            gps.addProperty("lat", last.lat);
            gps.addProperty("lng", last.lng);
            gps.addProperty("address", last.address);
            gps.addProperty("accuracy", last.accuracy);
            gps.addProperty("wifi_mac", last.wifiMac);
            l.add("gps", gps);
            l.addProperty("timestamp", iso(last.time));
            l.addProperty("create_time", iso(last.time));
            l.addProperty("source", last.source);
            l.addProperty("uploadBy", "APP".equals(last.source) ? "app" : "device");
            l.addProperty("inSafePlace", last.inSafePlace);
            l.addProperty("reportingInterval", d.fields.has("reportingInterval") ? d.fields.get("reportingInterval").getAsInt() : 0);
            if (d.fields.has("workingMode")) l.add("workingMode", d.fields.get("workingMode"));
            location.add(l);
        }
        JsonObject o = ok();
        o.add("location", location);
        return json(o);
    }

    private Reply phoneLocation(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = visible(find(q), u);
        String lat = q.s("lat"), lng = q.s("lng");
        if (lat == null || lng == null) return fail("Input parameter lat or lng is missing");
        for (String k : new String[]{"battery", "isInTraceMode", "version"}) {
            if (q.json.has(k)) d.fields.add(k, q.json.get(k));
        }
        String time = q.s("updateTime");
        store.addPositionTo(d, Double.parseDouble(lat), Double.parseDouble(lng),
                time == null ? System.currentTimeMillis() : ApiStore.parseTime(time, false),
                q.s("accuracy") == null ? 0 : (int) Double.parseDouble(q.s("accuracy")), "APP", q.s("address"), null);
        return json(ok());
    }

    private Reply writeCmd(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = visible(find(q), u);
        String payload = q.s("payload");
        if (payload == null) return fail("Input parameter payload is missing");
        store.trackerCommands.computeIfAbsent(d.imei, k -> new ArrayList<>()).add(payload);
        JsonObject o = ok();
        o.addProperty("imei", d.imei);
        o.addProperty("payload", payload);
        return json(o);
    }

    private Reply fotaStatus(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = visible(find(q), u);
        if (q.json.has("Fota")) d.fields.add("fotaStatus", q.json.get("Fota"));
        if (q.json.has("Error")) d.fields.add("fotaError", q.json.get("Error"));
        d.updateTime = now();
        return json(ok());
    }

    private Reply devicePicture(Req q, String key) {
        ApiStore.User u = need(q);
        ApiStore.Device d = visible(deviceByKey(key), u);
        String url = saveUpload("devices", d.id, q);
        d.fields.addProperty("deviceImageURL", url);
        d.updateTime = now();
        JsonObject o = ok();
        o.addProperty("message", "ok");
        o.addProperty("deviceImageURL", url);
        return json(o);
    }

    // ---------------------------------------------------------------- fences

    private void fenceState(JsonObject f) {
        ApiStore.Position last = store.lastPosition(str(f, "imei"));
        boolean out = false;
        if (last != null && f.has("lat") && f.has("lng") && f.has("radius")) {
            out = ApiStore.distanceMeters(f.get("lat").getAsDouble(), f.get("lng").getAsDouble(), last.lat, last.lng)
                    > f.get("radius").getAsDouble();
        }
        f.addProperty("isOutOfRange", out);
    }

    private JsonObject fenceOf(Req q, ApiStore.User u) {
        JsonObject f = store.fences.get(q.s("id", "_id"));
        if (f == null || !store.canSee(store.deviceByImei(str(f, "imei")), u)) {
            throw new HttpError(200, "Fence not found", true);
        }
        return f;
    }

    private static JsonObject withResult(JsonObject f) {
        JsonObject o = f.deepCopy();
        o.addProperty("result", true);
        return o;
    }

    private Reply createFence(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = visible(find(q), u);
        if (q.s("lat") == null || q.s("lng") == null || q.s("radius") == null) {
            return fail("Input parameter lat, lng or radius is missing");
        }
        JsonObject f = new JsonObject();
        f.addProperty("enable", true);
        f.addProperty("enterEnable", true);
        f.addProperty("exitEnable", true);
        for (Map.Entry<String, JsonElement> e : q.json.entrySet()) {
            if (!e.getKey().equals("id") && !e.getKey().equals("_id") && !e.getKey().equals("result")) f.add(e.getKey(), e.getValue());
        }
        f.addProperty("_id", store.newId());
        f.addProperty("imei", d.imei);
        f.addProperty("createTime", now());
        f.add("updateTime", f.get("createTime"));
        f.addProperty("__v", 0);
        fenceState(f);
        store.fences.put(str(f, "_id"), f);
        return json(withResult(f));
    }

    private Reply fenceList(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = visible(find(q), u);
        JsonArray list = new JsonArray();
        for (JsonObject f : store.fences.values()) if (d.imei.equals(str(f, "imei"))) list.add(f.deepCopy());
        JsonObject o = ok();
        o.add("list", list);
        return json(o);
    }

    private Reply updateFence(Req q) {
        ApiStore.User u = need(q);
        JsonObject f = fenceOf(q, u);
        for (Map.Entry<String, JsonElement> e : q.json.entrySet()) {
            String k = e.getKey();
            if (!k.equals("id") && !k.equals("_id") && !k.equals("imei") && !k.equals("result") && !k.equals("__v")) f.add(k, e.getValue());
        }
        f.addProperty("updateTime", now());
        f.addProperty("__v", f.get("__v").getAsInt() + 1);
        fenceState(f);
        return json(withResult(f));
    }

    private Reply removeFence(Req q) {
        ApiStore.User u = need(q);
        JsonObject f = fenceOf(q, u);
        store.fences.remove(str(f, "_id"));
        JsonObject o = ok();
        o.addProperty("_id", str(f, "_id"));
        o.addProperty("imei", str(f, "imei"));
        return json(o);
    }

    private Reply copyFences(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device from = visible(find(q), u);
        ApiStore.Device to = visible(store.deviceByImei(q.s("toImei")), u);
        JsonArray list = new JsonArray();
        for (JsonObject f : new ArrayList<>(store.fences.values())) {
            if (!from.imei.equals(str(f, "imei"))) continue;
            JsonObject c = f.deepCopy();
            c.addProperty("_id", store.newId());
            c.addProperty("imei", to.imei);
            c.addProperty("createTime", now());
            c.add("updateTime", c.get("createTime"));
            c.addProperty("__v", 0);
            fenceState(c);
            store.fences.put(str(c, "_id"), c);
            list.add(c.deepCopy());
        }
        JsonObject o = ok();
        o.add("list", list);
        return json(o);
    }

    // ---------------------------------------------------------------- Wi-Fi safe places

    private Reply safePlaces(ApiStore.Device d) {
        d.updateTime = now();
        d.v++;
        JsonObject o = ok();
        o.addProperty("imei", d.imei);
        o.add("safePlaces", d.safePlaces.deepCopy());
        return json(o);
    }

    private JsonObject safePlaceById(ApiStore.Device d, int id) {
        for (JsonElement e : d.safePlaces) {
            if (e.getAsJsonObject().get("safeplaceId").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private Reply addSafePlace(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = visible(find(q), u);
        int id = q.s("safeplaceId") == null ? 0 : (int) Double.parseDouble(q.s("safeplaceId"));
        JsonObject sp = id > 0 ? safePlaceById(d, id) : null;
        if (sp == null) sp = store.safePlaceOf(d, q.s("wifi_mac"));
        if (sp == null) {
            if (q.s("wifi_mac") == null && q.s("lat") == null) return fail("Input parameter wifi_mac is missing");
            if (id <= 0) {
                for (JsonElement e : d.safePlaces) id = Math.max(id, e.getAsJsonObject().get("safeplaceId").getAsInt());
                id++;
            }
            sp = new JsonObject();
            for (String k : new String[]{"address", "wifi_mac", "lat", "lng", "wifi_name", "accuracy"}) sp.addProperty(k, "");
            sp.addProperty("safeplaceId", id);
            d.safePlaces.add(sp);
        }
        for (String k : new String[]{"address", "wifi_mac", "lat", "lng", "wifi_name", "accuracy"}) {
            if (q.s(k) != null) sp.addProperty(k, q.s(k));
        }
        return safePlaces(d);
    }

    private Reply deleteSafePlace(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Device d = visible(find(q), u);
        int id = q.s("safeplaceId") == null ? 0 : (int) Double.parseDouble(q.s("safeplaceId"));
        JsonObject sp = id > 0 ? safePlaceById(d, id) : store.safePlaceOf(d, q.s("wifi_mac"));
        if (sp == null) return fail("SafePlace not found for this imei");
        d.safePlaces.remove(sp);
        return safePlaces(d);
    }

    // ---------------------------------------------------------------- shares

    private Reply createShare(Req q) {
        ApiStore.User u = need(q);
        String shareId = q.s("shareId");
        ApiStore.Device d = find(q);
        if (shareId == null || d == null) return fail("Input parameter shareId or deviceId is missing");
        if (!u.id.equals(d.ownerId)) return fail("Only the owner can share this device");
        ApiStore.Share s = new ApiStore.Share();
        s.shareId = shareId;
        s.deviceId = d.id;
        s.ownerId = u.id;
        store.pendingShares.put(shareId, s);
        JsonObject o = ok();
        o.addProperty("shareId", shareId);
        o.addProperty("deviceId", d.id);
        o.addProperty("imei", d.imei);
        return json(o);
    }

    private Reply joinDevice(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Share s = store.pendingShares.get(q.s("shareId"));
        if (s == null) return fail("Share link is invalid or already used");
        ApiStore.Device d = store.devices.get(s.deviceId);
        if (d == null || !s.ownerId.equals(d.ownerId)) return fail("Device is no longer shared");
        if (u.id.equals(d.ownerId)) return fail("Device is already bound on this user");
        if (store.membership(d, u.id) != null) return fail("Device is already shared with this user");
        store.pendingShares.remove(s.shareId);
        s.id = store.newId();
        s.memberId = u.id;
        store.shares.put(s.id, s);
        JsonObject o = ok();
        o.addProperty("id", s.id);
        o.addProperty("shareId", s.shareId);
        o.addProperty("deviceId", d.id);
        o.addProperty("imei", d.imei);
        return json(o);
    }

    private Reply removeShare(Req q) {
        ApiStore.User u = need(q);
        ApiStore.Share s = store.shares.get(q.s("id"));
        ApiStore.Device d = s == null ? null : store.devices.get(s.deviceId);
        if (s == null || !(u.id.equals(s.memberId) || (d != null && u.id.equals(d.ownerId)))) {
            throw new HttpError(200, "Share not found", false);
        }
        store.shares.remove(s.id);
        JsonObject o = ok();
        o.addProperty("id", s.id);
        return json(o);
    }

    // ---------------------------------------------------------------- messages, support desk

    private Reply messages(Req q) {
        ApiStore.User u = need(q);
        int page = q.s("page") == null ? 1 : Math.max(1, (int) Double.parseDouble(q.s("page")));
        int size = q.s("pageSize") == null ? 20 : Math.max(1, (int) Double.parseDouble(q.s("pageSize")));
        String isRead = q.s("isRead");
        List<ApiStore.Message> mine = new ArrayList<>();
        for (ApiStore.Message m : store.messages) {
            if (u.id.equals(m.userId) && (isRead == null || Boolean.parseBoolean(isRead) == m.isRead)) mine.add(m);
        }
        mine.sort((a, b) -> Long.compare(b.sendDate, a.sendDate));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
            ApiStore.Message m = mine.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("_id", m.id);
            o.addProperty("user", m.userId);
            o.addProperty("imei", m.imei);
            o.addProperty("subject", m.subject);
            o.addProperty("message", m.message);
            o.addProperty("phoneIdentifier", q.s("phoneIdentifier") == null ? "" : q.s("phoneIdentifier"));
            o.addProperty("sendDate", iso(m.sendDate));
            o.addProperty("isRead", m.isRead);
            o.addProperty("__v", 0);
            JsonObject msg = new JsonObject();
            msg.addProperty("mac", m.mac);
            msg.addProperty("latitude", m.lat);
            msg.addProperty("longitude", m.lng);
            msg.addProperty("accuracy", String.valueOf(m.accuracy));
            JsonObject aps = new JsonObject();
            aps.addProperty("alert", m.message);
            aps.addProperty("sound", "default");
            aps.addProperty("badge", 1);
            msg.add("aps", aps);
            o.add("msg", msg);
            list.add(o);
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("page", page);
        pagination.addProperty("pageSize", size);
        pagination.addProperty("recordCount", mine.size());
        JsonObject o = ok();
        o.add("pagination", pagination);
        o.add("list", list);
        return json(o);
    }

    private Reply readFlag(Req q) {
        ApiStore.User u = need(q);
        String id = q.s("id", "_id");
        for (ApiStore.Message m : store.messages) {
            if (m.id.equals(id) && u.id.equals(m.userId)) {
                m.isRead = q.s("isRead") == null || Boolean.parseBoolean(q.s("isRead"));
                JsonObject o = ok();
                o.addProperty("id", m.id);
                o.addProperty("isRead", m.isRead);
                return json(o);
            }
        }
        return fail("Message not found");
    }

    private Reply unreadTickets(Req q, boolean markRead) {
        String identifier = q.s("identifier");
        if (identifier == null) identifier = "";
        if (markRead) store.unreadTickets.put(identifier, 0);
        JsonObject o = ok();
        o.addProperty("count", store.unreadTickets.getOrDefault(identifier, 0));
        return json(o);
    }

    // ---------------------------------------------------------------- billing: always unpaid

    private Reply testPlan(Req q) {
        ApiStore.User u = need(q);
        visible(find(q), u);
        JsonObject o = ok();
        o.add("schedules", new JsonArray());
        return json(o);
    }

    private Reply stripe(Req q, String name) {
        ApiStore.User u = need(q);
        JsonObject o = ok();
        switch (name) {
            case "getPaymentMethodsByCustomer":
                o.add("payments", new JsonArray());
                return json(o);
            case "createCheckoutSession":
            case "createSetupSession": {
                JsonObject s = new JsonObject();
                String id = "cs_" + store.newId();
                s.addProperty("id", id);
                s.addProperty("userId", u.id);
                s.addProperty("imei", q.s("imei"));
                s.addProperty("planCd", q.s("planCd"));
                s.addProperty("mode", name.equals("createSetupSession") ? "setup" : "subscription");
                s.addProperty("status", "open");
                s.addProperty("payment_status", "unpaid");
                s.addProperty("created", now());
                store.checkoutSessions.put(id, s);
                o.addProperty("sessionId", id);
                o.addProperty("imei", q.s("imei"));
                o.addProperty("planCd", q.s("planCd"));
                return json(o);
            }
            case "createSetupIntent": {
                JsonObject i = new JsonObject();
                String id = "seti_" + store.newId();
                i.addProperty("id", id);
                i.addProperty("object", "setup_intent");
                i.addProperty("client_secret", id + "_secret_" + store.newToken());
                i.addProperty("status", "requires_payment_method");
                i.add("payment_method", JsonNull.INSTANCE);
                i.addProperty("customer", "cus_" + u.id);
                store.setupIntents.put(id, i);
                o.add("Intent", i.deepCopy());
                return json(o);
            }
            case "getSetupIntentById": {
                JsonObject i = store.setupIntents.get(q.s("setupIntentId"));
                if (i == null || !("cus_" + u.id).equals(str(i, "customer"))) return fail("No such setup intent");
                o.add("Intent", i.deepCopy());
                return json(o);
            }
            case "createEphemeralKeys": {
                long t = System.currentTimeMillis() / 1000;
                JsonObject keys = new JsonObject();
                keys.addProperty("id", "ephkey_" + store.newId());
                keys.addProperty("object", "ephemeral_key");
                keys.addProperty("secret", "ek_test_" + store.newToken());
                keys.addProperty("created", t);
                keys.addProperty("expires", t + 3600);
                keys.addProperty("livemode", false);
                JsonArray assoc = new JsonArray();
                JsonObject c = new JsonObject();
                c.addProperty("type", "customer");
                c.addProperty("id", "cus_" + u.id);
                assoc.add(c);
                keys.add("associated_objects", assoc);
                o.addProperty("customerId", "cus_" + u.id);
                o.add("keys", keys);
                return json(o);
            }
            case "createScheduleSubscription":
                // the plan screen counts any 2xx answer here as a schedule made
                throw new HttpError(402, "No payment method on file", true);
            case "createSubscription":
            case "detachPaymentmethod":
                return fail("No payment method on file");
            case "updateCustomerDefaultPaymentmethod":
                return fail("No such payment method: " + q.s("id"));
            case "transferSubscription": {
                // moves a plan (set only by ApiStore.setPlan) from fromImei to toImei
                ApiStore.Device from = store.deviceByImei(q.s("fromImei"));
                ApiStore.Device to = store.deviceByImei(q.s("toImei"));
                if (from == null || to == null || !store.canSee(from, u) || !store.canSee(to, u)
                        || !from.fields.has("nbCurrentSubscription") || from.fields.get("nbCurrentSubscription").isJsonNull()) {
                    return fail("No subscription for this device");
                }
                to.fields.add("nbCurrentSubscription", from.fields.remove("nbCurrentSubscription"));
                from.updateTime = now();
                to.updateTime = now();
                return json(o);
            }
            case "cancelSubscription":
            case "cancelScheduleSubscription":
            case "resumeSubscription": {
                // a held plan (set only by ApiStore.setPlan): cancel at period end, resume, or drop the scheduled next plan
                ApiStore.Device d = find(q);
                JsonElement plan = d == null || !store.canSee(d, u) ? null : d.fields.get("nbCurrentSubscription");
                if (plan == null || plan.isJsonNull()) return fail("No subscription for this device");
                if (name.equals("cancelScheduleSubscription")) {
                    d.fields.remove("nbNextSubscription");
                } else {
                    plan.getAsJsonObject().addProperty("isCanceled", name.equals("cancelSubscription"));
                    plan.getAsJsonObject().addProperty("cancelAtPeriodEnd", name.equals("cancelSubscription"));
                }
                d.updateTime = now();
                o.addProperty("imei", d.imei);
                o.addProperty("subscriptionId", str(plan.getAsJsonObject(), "id"));
                return json(o);
            }
            default:
                throw new HttpError(404, "Not found: nb/api/stripe/" + name, true);
        }
    }

    private Reply checkoutPage(Req q) {
        JsonObject s = store.checkoutSessions.get(q.s("sessionId"));
        Reply r = new Reply();
        r.type = "text/html; charset=utf-8";
        String html = s == null
                ? "<html><body><h3>Checkout session not found</h3></body></html>"
                : "<html><body><h3>Checkout " + str(s, "id") + "</h3><p>Plan " + str(s, "planCd") + " for " + str(s, "imei")
                + ": " + str(s, "payment_status") + ". No payment is taken by this server.</p></body></html>";
        r.code = s == null ? 404 : 200;
        r.body = html.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    // ---------------------------------------------------------------- logs

    private Reply log(Req q) {
        ApiStore.LogEntry e = new ApiStore.LogEntry();
        e.time = System.currentTimeMillis();
        e.method = q.method;
        e.path = q.path;
        e.query = q.rawQuery;
        e.body = new String(q.body, StandardCharsets.UTF_8);
        ApiStore.User u = user(q);
        e.user = u == null ? null : u.email;
        store.logs.add(e);
        return json(ok());
    }
}
