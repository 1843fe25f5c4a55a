/*
 * Stand-in for the app's own server, its state: accounts and sessions, devices (trackers and
 * Bluetooth tags) bound to users, tracker positions, fences, Wi-Fi safe places, shares, messages,
 * kept logs and the billing records (always unpaid). Everything lives in memory. ApiServer
 * answers HTTP from it; the public input methods below (addTracker, addTag, addPosition, loadFile,
 * addMessage, setLatestVersion, verifyEmail) feed it from tests and runs.
 */
package com.dalnero.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiStore {

    static class User {
        String id, email, password, created, updated, resetToken;
        String profileImageURL = "";
        boolean guest, isVerified, isLocked;
        /** set for an admin account: the verification code its sign-in must carry */
        String adminCode;
        boolean isSendEmailAlert = true;
        int passwordRetryCount;
        /** fields the app sent about the user (names, phone info, e-mail settings, FCM token...) */
        JsonObject extra = new JsonObject();
    }

    static class Device {
        String id, kind, sn, imei, mac, ownerId, createTime, updateTime;
        int v;
        /** every field sent through updateDeviceInfo and the other device updates, as sent */
        JsonObject fields = new JsonObject();
        JsonArray safePlaces = new JsonArray();
    }

    static class Position {
        String id, imei, source, address, wifiMac;
        double lat, lng, speed;
        int accuracy;
        long time;
        boolean inSafePlace;
    }

    static class Share {
        String id, shareId, deviceId, ownerId, memberId;
    }

    static class Message {
        String id, userId, imei, mac, subject, message, phoneIdentifier;
        long sendDate;
        boolean isRead;
        double lat, lng;
        int accuracy;
    }

    public static class LogEntry {
        public long time;
        public String method, path, query, body, user;

        @Override
        public String toString() {
            return iso(time) + " " + method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    /** session token -> user id; the same value is the "token" cookie */
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, List<Position>> positions = new HashMap<>();
    final Map<String, JsonObject> fences = new LinkedHashMap<>();
    /** links made by createShare, waiting for joinDevice: shareId -> share without member */
    final Map<String, Share> pendingShares = new HashMap<>();
    final Map<String, Share> shares = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<LogEntry> logs = new ArrayList<>();
    /** uploaded pictures: "users/<name>" or "devices/<name>" -> bytes */
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, JsonObject> latestVersions = new HashMap<>();
    final Map<String, JsonObject> checkoutSessions = new LinkedHashMap<>();
    final Map<String, JsonObject> setupIntents = new LinkedHashMap<>();
    final Map<String, Integer> unreadTickets = new HashMap<>();
    /** commands the app asked the server to send to a tracker (sendWriteCmd): imei -> payloads */
    final Map<String, List<String>> trackerCommands = new HashMap<>();

    private final SecureRandom random = new SecureRandom();
    private long idCounter;

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);

    static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    static String now() {
        return iso(System.currentTimeMillis());
    }

    /**
     * Accepts epoch seconds/millis, ISO-8601 (with Z or offset), "yyyy-MM-dd HH:mm:ss" (UTC) and
     * "yyyy-MM-dd" (UTC; start of the day, or the start of the next day when endOfDay).
     */
    static long parseTime(String s, boolean endOfDay) {
        s = s.trim();
        if (s.matches("\\d{9,}")) {
            long v = Long.parseLong(s);
            return v < 100000000000L ? v * 1000 : v;
        }
        try {
            return Instant.parse(s).toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        String t = s.replace('T', ' ');
        if (t.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}(:\\d{2}(\\.\\d{1,3})?)?")) {
            return LocalDateTime.parse(t.replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        if (t.matches("\\d{4}-\\d{2}-\\d{2}")) {
            LocalDate d = LocalDate.parse(t);
            return (endOfDay ? d.plusDays(1) : d).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        throw new IllegalArgumentException("Unreadable time: " + s);
    }

    /** 24 hex digits, in the form of the ids the app stores (_id) */
    synchronized String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++idCounter);
    }

    String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- lookups

    User userByEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) {
            if (!u.guest && u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    Device deviceBySn(String sn) {
        for (Device d : devices.values()) if (sn.equalsIgnoreCase(d.sn)) return d;
        return null;
    }

    Device deviceByImei(String imei) {
        if (imei == null || imei.isEmpty()) return null;
        for (Device d : devices.values()) if (imei.equals(d.imei)) return d;
        return null;
    }

    Device deviceByMac(String mac) {
        if (mac == null || mac.isEmpty()) return null;
        for (Device d : devices.values()) if (mac.equalsIgnoreCase(d.mac)) return d;
        return null;
    }

    Share membership(Device d, String userId) {
        for (Share s : shares.values()) {
            if (s.deviceId.equals(d.id) && userId.equals(s.memberId)) return s;
        }
        return null;
    }

    boolean canSee(Device d, User u) {
        return d != null && u != null && (u.id.equals(d.ownerId) || membership(d, u.id) != null);
    }

    List<Position> track(String imei) {
        return positions.computeIfAbsent(imei, k -> new ArrayList<>());
    }

    Position lastPosition(String imei) {
        List<Position> l = positions.get(imei);
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }

    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    // ---------------------------------------------------------------- input methods

    /**
     * Makes a tracker known to the server (as manufactured): serial, IMEI, Bluetooth MAC and
     * hardware name (e.g. the hardware strings the settings screen compares). Unbound until a
     * user binds its serial. Returns the device _id.
     */
    public synchronized String addTracker(String sn, String imei, String mac, String hardware) {
        return addTracker(sn, imei, mac, hardware, null);
    }

    /**
     * As above, with the firmware version text the tracker reports to the server (e.g. "v1.90" for
     * a CUBE_GPS, "GPSV2_40" for a CUBE_GPS_V2), answered as the device record's "firmware";
     * null keeps what the tracker has reported before.
     */
    public synchronized String addTracker(String sn, String imei, String mac, String hardware, String firmware) {
        Device d = deviceBySn(sn);
        if (d == null) d = deviceByImei(imei);
        if (d == null) {
            d = new Device();
            d.id = newId();
            d.kind = "tracker";
            d.createTime = now();
            devices.put(d.id, d);
        }
        d.sn = sn.trim().toUpperCase(Locale.US);
        d.imei = imei;
        d.mac = mac == null ? "" : mac.toUpperCase(Locale.US);
        if (hardware != null) d.fields.addProperty("hardware", hardware);
        if (firmware != null) d.fields.addProperty("firmware", firmware);
        // a tracker reports its battery level with its first contact; the app reads it as text
        if (!d.fields.has("battery")) d.fields.addProperty("battery", "100");
        d.updateTime = now();
        return d.id;
    }

    /**
     * Makes a Bluetooth tag known to the server (as manufactured): its MAC, the number of tones it
     * has and its volume level (1-3), answered as the record's ringToneMax / ringToneVol once a
     * user binds it. Returns the device _id.
     */
    public synchronized String addTag(String mac, int ringToneMax, int ringToneVol) {
        Device d = tagForMac(mac);
        d.fields.addProperty("ringToneMax", ringToneMax);
        d.fields.addProperty("ringToneVol", ringToneVol);
        d.updateTime = now();
        return d.id;
    }

    /** The tag with this MAC, made known here (unbound) if the server has no record of it yet. */
    Device tagForMac(String mac) {
        Device d = deviceByMac(mac);
        if (d != null) return d;
        d = new Device();
        d.id = newId();
        d.kind = "tag";
        d.imei = "";
        d.mac = mac.toUpperCase(Locale.US);
        d.createTime = now();
        devices.put(d.id, d);
        return d;
    }

    /** A tracker serial not made known by addTracker gets an IMEI and MAC derived from it. */
    Device trackerForSn(String sn) {
        Device d = deviceBySn(sn);
        if (d != null) return d;
        int h = Math.abs(sn.hashCode() % 1000000000);
        String imei = String.format("86%013d", (long) h * 10 + sn.length());
        String mac = String.format("C0:%02X:%02X:%02X:%02X:%02X", (h >> 24) & 0x3f, (h >> 16) & 0xff,
                (h >> 8) & 0xff, h & 0xff, sn.length() & 0xff);
        addTracker(sn, imei, mac, null);
        return deviceBySn(sn);
    }

    public void addPosition(String imei, double lat, double lng, long timeMillis) {
        addPosition(imei, lat, lng, timeMillis, 10, "GPS", "", "");
    }

    /**
     * A position reported by a tracker. source is GPS, WIFI, CELL or APP; wifiMac, when it is one
     * of the tracker's safe places, marks the position as in a safe place. A position newer than
     * all others is checked against the tracker's fences (enter/exit messages).
     */
    public synchronized void addPosition(String imei, double lat, double lng, long timeMillis,
                                         int accuracy, String source, String address, String wifiMac) {
        Device d = deviceByImei(imei);
        if (d == null) {
            d = new Device();
            d.id = newId();
            d.kind = "tracker";
            d.imei = imei;
            d.mac = "";
            d.createTime = now();
            d.updateTime = d.createTime;
            devices.put(d.id, d);
        }
        addPositionTo(d, lat, lng, timeMillis, accuracy, source, address, wifiMac);
    }

    /** Positions are kept per tracker IMEI, or per MAC for a Bluetooth tag (reported by phones). */
    static String key(Device d) {
        return d.imei != null && !d.imei.isEmpty() ? d.imei : d.mac;
    }

    Position addPositionTo(Device d, double lat, double lng, long timeMillis,
                           int accuracy, String source, String address, String wifiMac) {
        Position p = new Position();
        p.id = newId();
        p.imei = d.imei;
        p.lat = lat;
        p.lng = lng;
        p.time = timeMillis;
        p.accuracy = accuracy;
        p.source = source == null || source.isEmpty() ? "GPS" : source;
        p.address = address == null ? "" : address;
        p.wifiMac = wifiMac == null ? "" : wifiMac;
        p.inSafePlace = safePlaceOf(d, p.wifiMac) != null;
        List<Position> l = track(key(d));
        int i = l.size();
        while (i > 0 && l.get(i - 1).time > timeMillis) i--;
        if (i > 0) {
            Position prev = l.get(i - 1);
            long dt = timeMillis - prev.time;
            if (dt > 0) p.speed = distanceMeters(prev.lat, prev.lng, lat, lng) / (dt / 1000.0) * 3.6;
        }
        l.add(i, p);
        if (i == l.size() - 1 && d.imei != null && !d.imei.isEmpty()) checkFences(d, p);
        return p;
    }

    JsonObject safePlaceOf(Device d, String wifiMac) {
        if (wifiMac == null || wifiMac.isEmpty()) return null;
        for (JsonElement e : d.safePlaces) {
            JsonObject sp = e.getAsJsonObject();
            if (sp.has("wifi_mac") && wifiMac.equalsIgnoreCase(sp.get("wifi_mac").getAsString())) return sp;
        }
        return null;
    }

    private void checkFences(Device d, Position p) {
        for (JsonObject f : fences.values()) {
            if (!d.imei.equals(str(f, "imei"))) continue;
            boolean inside = distanceMeters(f.get("lat").getAsDouble(), f.get("lng").getAsDouble(), p.lat, p.lng)
                    <= f.get("radius").getAsDouble();
            boolean wasOut = f.get("isOutOfRange").getAsBoolean();
            f.addProperty("isOutOfRange", !inside);
            if (!bool(f, "enable") || wasOut == !inside) continue;
            String place = str(f, "placeName");
            if (inside && bool(f, "enterEnable")) {
                fenceMessage(d, p, "Entered zone (" + place + ")");
            } else if (!inside && bool(f, "exitEnable")) {
                fenceMessage(d, p, "Left zone (" + place + ")");
            }
        }
    }

    private void fenceMessage(Device d, Position p, String text) {
        String name = d.fields.has("name") ? d.fields.get("name").getAsString() : "Tracker";
        for (String uid : viewers(d)) {
            Message m = new Message();
            m.id = newId();
            m.userId = uid;
            m.imei = d.imei;
            m.mac = d.mac;
            m.subject = name;
            m.message = name + ": " + text;
            m.sendDate = p.time;
            m.lat = p.lat;
            m.lng = p.lng;
            m.accuracy = p.accuracy;
            messages.add(m);
        }
    }

    List<String> viewers(Device d) {
        List<String> l = new ArrayList<>();
        if (d.ownerId != null) l.add(d.ownerId);
        for (Share s : shares.values()) if (s.deviceId.equals(d.id)) l.add(s.memberId);
        return l;
    }

    /** A message (alert) about a tracker, delivered to its owner and the users it is shared with. */
    public synchronized void addMessage(String imei, String subject, String text, long timeMillis) {
        Device d = deviceByImei(imei);
        if (d == null) throw new IllegalArgumentException("Unknown imei " + imei);
        Position last = lastPosition(imei);
        for (String uid : viewers(d)) {
            Message m = new Message();
            m.id = newId();
            m.userId = uid;
            m.imei = imei;
            m.mac = d.mac;
            m.subject = subject;
            m.message = text;
            m.sendDate = timeMillis;
            if (last != null) {
                m.lat = last.lat;
                m.lng = last.lng;
                m.accuracy = last.accuracy;
            }
            messages.add(m);
        }
    }

    /**
     * The versionInfo answered by api/users/getLatestVersion for a deviceType ("Android": _id,
     * deviceType, version, description, releaseDate, downloadUrl, buildVerison, isMandatory,
     * isForce; "N91": the firmware names per product, e.g. CUBE_GPS_V2_CHA).
     */
    public synchronized void setLatestVersion(String deviceType, JsonObject versionInfo) {
        JsonObject v = versionInfo.deepCopy();
        if (!v.has("_id")) v.addProperty("_id", newId());
        v.addProperty("deviceType", deviceType);
        latestVersions.put(deviceType, v);
    }

    /**
     * A paid plan on a tracker, as a finished checkout would leave it (billing itself always
     * answers unpaid; only tests call this): nbCurrentSubscription {id,planCd,status "active",
     * startDate,endDate,isCanceled false,cancelAtPeriodEnd false,isCurrent true}.
     */
    public synchronized void setPlan(String imei, String planCd, long startMillis, long endMillis) {
        Device d = deviceByImei(imei);
        if (d == null) throw new IllegalArgumentException("Unknown imei " + imei);
        JsonObject s = new JsonObject();
        s.addProperty("id", "sub_" + newId());
        s.addProperty("createDate", iso(startMillis));
        s.addProperty("startDate", iso(startMillis));
        s.addProperty("endDate", iso(endMillis));
        s.addProperty("planCd", planCd);
        s.addProperty("status", "active");
        s.addProperty("isCanceled", false);
        s.addProperty("cancelAtPeriodEnd", false);
        s.addProperty("isCurrent", true);
        d.fields.add("nbCurrentSubscription", s);
        d.updateTime = now();
    }

    /**
     * Makes an account an admin: its sign-in is then refused with ADMIN_CODE_MISSING until it also
     * carries this verification code.
     */
    public synchronized boolean makeAdmin(String email, String code) {
        User u = userByEmail(email);
        if (u == null) return false;
        u.adminCode = code;
        return true;
    }

    /** Marks an account's e-mail as verified (what the verification link would do). */
    public synchronized boolean verifyEmail(String email) {
        User u = userByEmail(email);
        if (u == null) return false;
        u.isVerified = true;
        u.updated = now();
        return true;
    }

    /** The reset token made by the last forgot-password request (what the e-mail would carry). */
    public synchronized String resetTokenOf(String email) {
        User u = userByEmail(email);
        return u == null ? null : u.resetToken;
    }

    /** Unread support-ticket count answered by api/zendesk/getUnreadTicketCnt for an identifier. */
    public synchronized void setUnreadTickets(String identifier, int count) {
        unreadTickets.put(identifier, count);
    }

    /** What the app has sent about an account (phone info, e-mail settings, FCM token...), as JSON text. */
    public synchronized String getUserExtra(String email) {
        User u = userByEmail(email);
        return u == null ? null : u.extra.toString();
    }

    public synchronized List<LogEntry> getLogs() {
        return new ArrayList<>(logs);
    }

    public synchronized List<String> getTrackerCommands(String imei) {
        List<String> l = trackerCommands.get(imei);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    /**
     * Reads input lines (comma separated, '#' comments):
     * tracker,SN,IMEI,MAC[,HARDWARE[,FIRMWARE]]
     * tag,MAC,RINGTONEMAX,RINGTONEVOL
     * position,IMEI,LAT,LNG,TIME[,ACCURACY[,SOURCE[,WIFI_MAC[,ADDRESS]]]]   (TIME as parseTime reads it)
     * message,IMEI,SUBJECT,TEXT[,TIME]
     */
    public void loadFile(File file) throws IOException {
        try (BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            int n = 0;
            while ((line = r.readLine()) != null) {
                n++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] c = line.split(",", -1);
                for (int i = 0; i < c.length; i++) c[i] = c[i].trim();
                try {
                    switch (c[0]) {
                        case "tracker":
                            addTracker(c[1], c[2], c[3], c.length > 4 ? c[4] : null, c.length > 5 ? c[5] : null);
                            break;
                        case "tag":
                            addTag(c[1], Integer.parseInt(c[2]), Integer.parseInt(c[3]));
                            break;
                        case "position":
                            addPosition(c[1], Double.parseDouble(c[2]), Double.parseDouble(c[3]), parseTime(c[4], false),
                                    c.length > 5 && !c[5].isEmpty() ? Integer.parseInt(c[5]) : 10,
                                    c.length > 6 ? c[6] : "GPS", c.length > 8 ? c[8] : "", c.length > 7 ? c[7] : "");
                            break;
                        case "message":
                            addMessage(c[1], c[2], c[3], c.length > 4 ? parseTime(c[4], false) : System.currentTimeMillis());
                            break;
                        default:
                            throw new IllegalArgumentException("unknown kind " + c[0]);
                    }
                } catch (RuntimeException e) {
                    throw new IOException(file + ":" + n + ": " + e.getMessage(), e);
                }
            }
        }
    }

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return null;
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String key) {
        String s = str(o, key);
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }
}
