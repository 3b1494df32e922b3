/*
 * Stand-in for the app's server (www.rideapp.example and the other hosts the app names), written
 * from the client's side only. Api keeps the state in memory and answers each request type from
 * what earlier requests stored; FennevikServer carries it over https. The nsip header cannot be
 * checked, so a user is known by phone + mltoken.
 */
package bg.fennevik.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Api {

    static final String[] NEEDS = {"need_transport", "need_people", "need_jurist", "need_medical", "need_remont", "need_accum", "need_fuel"};

    static class User {
        String phone, mltoken, profileid = "", prtype = "", name = "", email = "", token = "", lang = "";
        double x, y;
        long t, online, seen, pseen;
        int admin, test;
        byte[] avatar;
        final Map<String, String> set = new HashMap<>();
    }

    static class Reg { String email, code; boolean ok; }

    static class Room { long id; String name; long t; }

    /** A room message (conv = room id, "-" + SOS id) or a personal one (conv = "a|b" phones or "g<N>"). */
    static class Msg { long id, l, t; String conv, phone, name, body, adr = ""; int k; double x, y; }

    static class Sos {
        int id, type, conflict, part, status;
        String phone, profileid, name, text, adr;
        int[] need = new int[NEEDS.length];
        double x, y;
        long t;
        final Map<String, Integer> goers = new LinkedHashMap<>();
    }

    static class Group {
        long n;
        String name, owner;
        int closed;
        final Map<String, Integer> members = new LinkedHashMap<>(); // phone -> waiting 0/1
    }

    static class Upload { long id; byte[] norm, thumb; int tw, th; double x, y; String a; }

    final SecureRandom random = new SecureRandom();
    final Map<String, Reg> regs = new HashMap<>();            // by installid
    final Map<String, String> codes = new HashMap<>();        // e-mail -> last code sent
    final Map<String, User> users = new LinkedHashMap<>();    // by phone
    final Map<String, Long> friends = new HashMap<>();        // "a|b" -> since (ms)
    final Map<String, Long> requests = new HashMap<>();       // "from>to" -> sent (ms)
    final Map<String, Long> blocks = new HashMap<>();         // "blocker>blocked" -> since (ms)
    final Map<String, Integer> mutes = new HashMap<>();       // "phone/conv" -> 0 sound, 1 muted, 2 blocked
    final Map<String, Long> gone = new HashMap<>();           // "phone/pconv" -> last message id when removed
    final Map<Long, Room> rooms = new TreeMap<>();
    final List<Msg> msgs = new ArrayList<>();
    final List<Msg> pmsgs = new ArrayList<>();
    final Map<Integer, Sos> soses = new TreeMap<>();
    final Map<Long, Group> groups = new TreeMap<>();
    final Map<Long, Upload> uploads = new HashMap<>();
    final Map<String, double[]> places = new HashMap<>();     // geoip: address -> lat, lon
    final Map<String, List<Map<String, String>>> pushes = new HashMap<>(); // phone -> pushes not yet delivered
    long seq, uploadSeq, roomSeq, groupSeq, phoneSeq = 100000;
    int sosSeq = 1000, minVersion = 179, latestVersion = 179;
    String notice;

    public Api() {
        addRoom("Fennevik");
    }

    // ---- hooks for the host side (tests, launcher) ----

    /** The last e-mail code sent to this address (also printed as "mail to X: code Y"), or null. */
    public synchronized String emailCode(String email) {
        return codes.get(email.trim().toLowerCase());
    }

    public synchronized long addRoom(String name) {
        Room r = new Room();
        r.id = ++roomSeq;
        r.name = name;
        r.t = System.currentTimeMillis();
        rooms.put(r.id, r);
        return r.id;
    }

    public synchronized void setFlags(String phone, int admin, int test) {
        users.get(phone).admin = admin;
        users.get(phone).test = test;
    }

    /** authorize answers st "3" below min; get_map_data reports latest. */
    public synchronized void setVersions(int min, int latest) {
        minVersion = min;
        latestVersion = latest;
    }

    /** While set, authorize answers st "1" with this message (the app shows it and closes); null to clear. */
    public synchronized void setNotice(String message) {
        notice = message;
    }

    /** The pushes Firebase would have brought this phone since the last call, oldest first. */
    public synchronized List<Map<String, String>> pushes(String phone) {
        List<Map<String, String>> r = pushes.remove(phone);
        return r == null ? new ArrayList<>() : r;
    }

    /** A user's setting as set_settings or authorize stored it, or null when never sent. */
    public synchronized String setting(String phone, String name) {
        return users.get(phone).set.get(name);
    }

    /** Lets geoip place an address (otherwise it answers without coordinates). */
    public synchronized void placeAddress(String ip, double lat, double lon) {
        places.put(ip, new double[]{lat, lon});
    }

    // ---- the API: one request type each ----

    /** Answers one API request; null for an unknown type. */
    public synchronized JSONObject call(String type, JSONObject in) throws Exception {
        switch (type) {
            case "register_data": return registerData(in);
            case "register_emailcode": return registerEmailcode(in);
            case "register_apply": return registerApply(in);
            case "upload_location": return uploadLocation(in.optDouble("x", 0), in.optDouble("y", 0));
            case "validate_phone": return st(in.optString("phone").matches("[0-9]{3,}") ? "0" : "1");
            case "get_countries": return st("0");
            case "get_map_data": return mapData(in);
        }
        if (type.equals("authorize") && !users.containsKey(in.optString("phone"))) return st("99");
        User u = user(in.optString("phone"), in.optString("mltoken"));
        if (u == null) return st("2").put("mes", b64("Please log in again"));
        u.online = System.currentTimeMillis();
        switch (type) {
            case "authorize": return authorize(u, in);
            case "chat_get_earlier": u.pseen = 0; return sync(u, st("0"), 0); // a new database: all personal messages again
            case "get_chat_max": return sync(u, st("0"), in.optLong("maxid"));
            case "get_sos_data": position(u, in); return sync(u, st("0"), u.seen);
            case "chat_send": return chatSend(u, in);
            case "check_message_author": return checkAuthor(u, in.optLong("id"), in.optInt("position"));
            case "del_chat_by_id": return delChat(u, in.optLong("id"));
            case "post_sos": return postSos(u, in);
            case "close_sos_by_id": return closeSos(u, in.optString("id"));
            case "go_to_sos": return goToSos(u, in.optString("tosos"), in.optString("transp"));
            case "get_my_friends": return friendList(u);
            case "friend_search": return friendSearch(u, in.optString("pattern"));
            case "friend_new": return friendNew(u, users.get(in.optString("friendphone")), in.optString("pattern"));
            case "friend_delete": friends.remove(pair(u.phone, in.optString("friendphone"))); return friendList(u);
            case "get_friend_requests": return requestList(u);
            case "friend_request_accept": return requestAccept(u, in.optString("friendphone"));
            case "friend_request_reject": return requestReject(u, in.optString("friendphone"), in.optString("isforeign"));
            case "block_search": return blockSearch(u, in.optString("pattern"));
            case "block_user": return blockUser(u, in.optString("blockphone"), in.optString("pattern"));
            case "get_blocked_users": return blockList(u);
            case "unblock_all": blocks.keySet().removeIf(k -> k.startsWith(u.phone + ">")); return blockList(u);
            case "unblock_user": blocks.remove(u.phone + ">" + in.optString("blockedphone")); return blockList(u);
            case "set_settings": u.set.put(in.optString("settingname"), in.optString("settingvalue")); return st("0");
            case "store_subscription": mutes.put(u.phone + "/" + in.optString("conv"), in.optInt("status")); return st("0");
            case "mess_contact_search": return contactSearch(u, in.optString("pattern"), in.optString("mode"), in.optString("convid"));
            case "get_group_members": return groupMembers(u, groups.get(gnum(in.optString("conv"))));
            case "new_group": return newGroup(u, in);
            case "join_group": return joinGroup(u, in.optString("conv"));
            case "del_pers_conv": return delPersConv(u, in.optString("conv"));
        }
        return null;
    }

    JSONObject registerData(JSONObject in) throws Exception {
        String name = in.optString("name").trim(), email = in.optString("email").trim().toLowerCase(), id = in.optString("installid");
        String nameError = name.isEmpty() ? "Enter your name" : "";
        String mailError = email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "" : "Invalid e-mail";
        String commonError = id.isEmpty() ? "No install id" : "";
        if (!(nameError + mailError + commonError).isEmpty()) {
            return st("1").put("name_error", nameError).put("mail_error", mailError).put("common_error", commonError);
        }
        Reg r = new Reg();
        r.email = email;
        r.code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        regs.put(id, r);
        codes.put(email, r.code);
        System.out.println("mail to " + email + ": code " + r.code);
        return st("0");
    }

    JSONObject registerEmailcode(JSONObject in) throws Exception {
        Reg r = regs.get(in.optString("installid"));
        if (r == null || !r.code.equals(in.optString("emailcode"))) return st("1").put("mes", b64("Wrong code"));
        r.ok = true;
        return st("0");
    }

    /** New profile: a new phone number; known profile: st "-4" unless confirmed, then a new mltoken. */
    JSONObject registerApply(JSONObject in) throws Exception {
        String profileid = in.optString("profileid");
        if (profileid.isEmpty()) return st("-3");
        if (in.optString("prtype").equals("99")) {
            Reg r = regs.get(in.optString("installid"));
            if (r == null || !r.ok || !profileid.equals("99motolife" + r.email.replace("@", "_"))) return st("-3");
        }
        User u = null;
        for (User o : users.values()) if (o.profileid.equals(profileid)) u = o;
        if (u != null && !in.optString("confirm").equals("1")) return st("-4");
        if (u == null) {
            u = new User();
            u.phone = String.valueOf(++phoneSeq);
            users.put(u.phone, u);
        }
        u.mltoken = String.valueOf(1000000000L + (random.nextLong() & 0xFFFFFFFFFFL));
        u.profileid = profileid;
        u.prtype = in.optString("prtype");
        u.name = in.optString("name");
        u.email = in.optString("email");
        u.token = in.optString("token");
        u.lang = in.optString("lang");
        position(u, in);
        return st("0").put("phone", u.phone).put("mltoken", u.mltoken);
    }

    JSONObject authorize(User u, JSONObject in) throws Exception {
        if (in.optInt("version") < minVersion) return st("3").put("mes", b64("This version is too old. Please update the app."));
        if (notice != null) return st("1").put("mes", b64(notice));
        u.token = in.optString("token", u.token);
        u.name = in.optString("name", u.name);
        u.email = in.optString("email", u.email);
        position(u, in);
        for (String k : new String[]{"sh", "shfr", "sossound", "sossoundfr", "chatsound", "chatsoundfr", "maxdist"}) {
            if (in.has(k)) u.set.put(k, in.getString(k));
        }
        if (in.has("in")) u.set.put("incgn", in.getString("in"));
        if (in.has("infr")) u.set.put("incgnfr", in.getString("infr"));
        return sync(u, st("0").put("mltoken", u.mltoken), in.has("maxid") ? in.getLong("maxid") : -1);
    }

    /**
     * What a push would have brought, for polled replies: the complete SOS and room lists, the
     * room messages after since (none when since < 0), the personal conversations and messages.
     */
    JSONObject sync(User u, JSONObject r, long since) throws Exception {
        JSONArray sos = new JSONArray(), conv = new JSONArray();
        for (Sos s : soses.values()) {
            if (s.status < 2) sos.put(sosJson(u, s));
            conv.put(new JSONObject().put("id", -s.id).put("t", ts(s.t)).put("c", "SOS " + s.name).put("adr", s.adr)
                    .put("typ", s.type).put("s", s.status).put("i", mute(u, "-" + s.id)));
        }
        for (Room m : rooms.values()) {
            conv.put(new JSONObject().put("id", m.id).put("t", ts(m.t)).put("c", m.name).put("adr", "").put("typ", -1)
                    .put("s", 0).put("i", mute(u, String.valueOf(m.id))));
        }
        r.put("sos", sos).put("conv", conv);
        if (since >= 0) {
            JSONArray chat = new JSONArray();
            for (Msg m : msgs) {
                if (m.id > since && !blocks.containsKey(u.phone + ">" + m.phone)) chat.put(msgJson(u, m));
            }
            r.put("chat", chat);
            u.seen = seq;
        }
        JSONArray pconv = new JSONArray(), pmes = new JSONArray();
        Map<String, List<Msg>> mine = pconvs(u);
        for (Map.Entry<String, List<Msg>> e : mine.entrySet()) {
            JSONObject row = pconvRow(u, e.getKey());
            pconv.put(row);
            JSONArray f = new JSONArray();
            for (Msg m : e.getValue()) if (m.id > u.pseen) f.put(pmsgJson(u, m));
            if (f.length() > 0) pmes.put(new JSONObject().put("c", e.getKey()).put("o", row.getString("n")).put("f", f));
        }
        u.pseen = seq;
        for (String k : gone.keySet()) {
            String d = k.substring(k.indexOf('/') + 1);
            if (k.startsWith(u.phone + "/") && !mine.containsKey(d)) pconv.put(new JSONObject().put("d", d).put("s", 4));
        }
        return r.put("pconvsync", pconv).put("pmessync", pmes).put("admin", u.admin).put("test", u.test);
    }

    JSONObject chatSend(User u, JSONObject in) throws Exception {
        String conv = in.optString("conv");
        Msg m = new Msg();
        m.phone = u.phone;
        m.name = in.optString("name", u.name);
        m.body = in.optString("text");
        m.k = in.optInt("type");
        m.l = in.optLong("localid");
        m.t = System.currentTimeMillis();
        m.x = u.x;
        m.y = u.y;
        if (m.k == 1 || m.k == 2) {
            JSONObject b = new JSONObject(m.body);
            m.x = b.optDouble("x", m.x);
            m.y = b.optDouble("y", m.y);
            m.adr = b.optString("a");
        }
        JSONObject r = st("0");
        if (conv.matches("-?[0-9]+")) {
            long c = Long.parseLong(conv);
            Sos s = soses.get((int) -c);
            if (c >= 0 ? !rooms.containsKey(c) : s == null || s.status >= 2) return fail(m.l);
            m.conv = conv;
            msgs.add(m);
            r.put("convid", c);
        } else if (conv.matches("p[0-9]+")) {
            User o = users.get(conv.substring(1));
            if (o == null || o == u || blocks.containsKey(o.phone + ">" + u.phone) || !accepts(o, u)) return fail(m.l);
            m.conv = pair(u.phone, o.phone);
            pmsgs.add(m);
            r.put("convid", conv);
        } else {
            Group g = groups.get(gnum(conv));
            if (g == null || !Integer.valueOf(0).equals(g.members.get(u.phone))) return fail(m.l);
            m.conv = conv;
            pmsgs.add(m);
            r.put("convid", conv);
        }
        m.id = ++seq;
        if (m.conv.matches("-?[0-9]+")) pushRoomMessage(m);
        else pushPersonalMessage(m);
        return sync(u, r.put("messid", m.id).put("l", m.l), u.seen);
    }

    /** Push 18 of a room message to every user who does not block its author (the author's own device too). */
    void pushRoomMessage(Msg m) throws Exception {
        Room room = rooms.get(Long.parseLong(m.conv));
        Sos s = room == null ? soses.get(-Integer.parseInt(m.conv)) : null;
        for (User o : users.values()) {
            if (blocks.containsKey(o.phone + ">" + m.phone)) continue;
            JSONObject chat = msgJson(o, m).put("c", m.conv).put("z", room != null ? 0 : s.status).put("i", mute(o, m.conv))
                    .put("v", b64(room != null ? room.name : "SOS " + s.name)).put("r", ts(room != null ? room.t : s.t))
                    .put("s", on(o, "chatsound", "1") ? 1 : 0);
            if (s != null) chat.put("b", s.type);
            pushChat(o, chat);
        }
    }

    /** Push 18 of a personal or group message to each member of its conversation, the author's own device too. */
    void pushPersonalMessage(Msg m) throws Exception {
        Group g = groups.get(gnum(m.conv));
        for (User o : users.values()) {
            User p = g == null ? other(m.conv, o.phone) : null;
            if (g == null ? p == null : !Integer.valueOf(0).equals(g.members.get(o.phone))) continue;
            String c = g == null ? "p" + p.phone : m.conv;
            boolean fr = friends.containsKey(pair(o.phone, m.phone));
            JSONObject chat = new JSONObject().put("id", m.id).put("c", c).put("z", 0).put("i", mute(o, c))
                    .put("v", b64(g == null ? p.name : g.name)).put("r", "").put("phone", Long.parseLong(m.phone))
                    .put("l", m.phone.equals(o.phone) ? m.l : 0).put("n", b64(m.name)).put("m", b64(m.body)).put("t", ts(m.t))
                    .put("k", m.k).put("s", on(o, "pm_snd", "1") || on(o, "pm_sndfr", "1") && fr ? 1 : 0).put("x", m.x).put("y", m.y)
                    .put("a", b64(m.adr)).put("fr", fr ? 1 : 0);
            pushChat(o, chat);
        }
    }

    /** Queues push 18 of one message, as that user's device reads it. */
    void pushChat(User o, JSONObject chat) {
        Map<String, String> push = new HashMap<>();
        push.put("st", "18");
        push.put("chat", chat.toString());
        pushes.computeIfAbsent(o.phone, k -> new ArrayList<>()).add(push);
    }

    JSONObject checkAuthor(User u, long id, int position) throws Exception {
        JSONObject r = st("0").put("position", position);
        Msg m = null;
        for (Msg e : msgs) if (e.id == id) m = e;
        if (m == null) return r.put("ch", 2);
        User a = users.get(m.phone);
        if (a == null || a == u) return r.put("ch", 0);
        int ch = 1;
        Long since = null;
        if (blocks.containsKey(u.phone + ">" + a.phone)) ch = 3;
        else if ((since = friends.get(pair(u.phone, a.phone))) != null) ch = 4;
        else if ((since = requests.get(u.phone + ">" + a.phone)) != null) ch = 5;
        else if ((since = requests.get(a.phone + ">" + u.phone)) != null) ch = 6;
        return r.put("ch", ch).put("phone", Long.parseLong(a.phone)).put("profileid", a.profileid).put("name", a.name)
                .put("accepted", since == null ? 0 : ts14(since)).put("x", a.x).put("y", a.y);
    }

    JSONObject delChat(User u, long id) throws Exception {
        if (u.admin <= 0) return st("1");
        for (Msg m : msgs) {
            if (m.id != id) continue;
            for (User o : users.values()) {
                Map<String, String> push = new HashMap<>();
                push.put("st", "22");
                push.put("id", String.valueOf(id));
                if (m.k == 1) push.put("upload_id", String.valueOf(new JSONObject(m.body).optLong("id")));
                pushes.computeIfAbsent(o.phone, k -> new ArrayList<>()).add(push);
            }
        }
        msgs.removeIf(m -> m.id == id);
        return st("0");
    }

    JSONObject postSos(User u, JSONObject in) throws Exception {
        position(u, in);
        Sos s = new Sos();
        s.id = ++sosSeq;
        s.phone = u.phone;
        s.profileid = u.profileid;
        s.name = in.optString("fbname", u.name);
        s.type = Integer.parseInt(in.optString("sostype", "0"));
        s.text = in.optString("text");
        s.conflict = in.optInt("conflict");
        s.part = in.optInt("part");
        for (int i = 0; i < NEEDS.length; i++) s.need[i] = in.optInt(NEEDS[i]);
        s.x = u.x;
        s.y = u.y;
        s.adr = place(s.x, s.y);
        s.t = System.currentTimeMillis();
        soses.put(s.id, s);
        return sync(u, st("0"), u.seen);
    }

    JSONObject closeSos(User u, String id) throws Exception {
        Sos s = id.matches("[0-9]+") ? soses.get(Integer.parseInt(id)) : null;
        if (s == null || s.status >= 2) return st("4").put("mes", b64("This SOS is already closed"));
        if (!s.phone.equals(u.phone)) return st("3").put("mes", b64("Only its author can close an SOS"));
        s.status = 2;
        return sync(u, st("0"), u.seen);
    }

    JSONObject goToSos(User u, String id, String transp) throws Exception {
        Sos s = id.matches("[0-9]+") ? soses.get(Integer.parseInt(id)) : null;
        if (s == null || s.status >= 2) return st("1");
        if (transp.equals("0")) s.goers.remove(u.phone);
        else s.goers.put(u.phone, Integer.parseInt(transp));
        return sync(u, st("0"), u.seen);
    }

    /** Map users (uc) and SOS goers for anyone; the rest of a sync for a registered user. */
    JSONObject mapData(JSONObject in) throws Exception {
        User u = null;
        if (!in.optString("phone", "0").equals("0")) {
            u = user(in.optString("phone"), in.optString("mltoken"));
            if (u == null) return st("2").put("mes", b64("Please log in again"));
            u.online = System.currentTimeMillis();
            u.token = in.optString("token", u.token);
            position(u, in);
        }
        double x = u != null ? u.x : num(in.optString("xcoord")), y = u != null ? u.y : num(in.optString("ycoord"));
        double maxdist = num(u != null ? u.set.getOrDefault("maxdist", "70") : "70") * 1000;
        JSONArray uc = new JSONArray(), going = new JSONArray();
        for (User o : users.values()) {
            if (o == u || (o.x == 0 && o.y == 0) || ((x != 0 || y != 0) && meters(x, y, o.x, o.y) > maxdist)) continue;
            boolean fr = u != null && friends.containsKey(pair(u.phone, o.phone));
            if (u != null && (blocks.containsKey(u.phone + ">" + o.phone) || blocks.containsKey(o.phone + ">" + u.phone))) continue;
            if (!on(o, "sh", "1") && !(fr && on(o, "shfr", "1"))) continue;
            boolean incognito = fr ? on(o, "incgnfr", "0") : on(o, "incgn", "1");
            uc.put(new JSONObject().put("phone", o.phone).put("x", o.x).put("y", o.y).put("profileid", incognito ? "" : o.profileid)
                    .put("t", o.t > 0 ? ts(o.t) : "").put("n", incognito ? "" : o.name));
        }
        for (Sos s : soses.values()) {
            for (Map.Entry<String, Integer> g : s.goers.entrySet()) {
                User o = users.get(g.getKey());
                if (s.status < 2) going.put(new JSONObject().put("gphone", o.phone).put("gx", String.valueOf(o.x)).put("gy", String.valueOf(o.y))
                        .put("transp", g.getValue()).put("gn", o.name).put("fbname", s.name));
            }
        }
        JSONObject r = st("0").put("uc", uc).put("going", going).put("latest_version", latestVersion);
        if (u == null) return r;
        int badge = 0;
        for (String k : requests.keySet()) if (k.endsWith(">" + u.phone)) badge++;
        return sync(u, r.put("badge_friends", badge), u.seen);
    }

    // ---- friends and blocks ----

    JSONObject friendList(User u) throws Exception {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Long> e : friends.entrySet()) {
            User o = other(e.getKey(), u.phone);
            if (o != null) a.put(friendJson(u, o, ts14(e.getValue()), o.online > 0 ? ts14(o.online) : 0));
        }
        return st("0").put("friends", a);
    }

    JSONObject friendSearch(User u, String pattern) throws Exception {
        JSONArray a = new JSONArray();
        for (User o : match(u, pattern)) {
            if (!friends.containsKey(pair(u.phone, o.phone)) && !requests.containsKey(u.phone + ">" + o.phone) && !requests.containsKey(o.phone + ">" + u.phone)
                    && !blocks.containsKey(u.phone + ">" + o.phone) && !blocks.containsKey(o.phone + ">" + u.phone)) {
                a.put(friendJson(u, o, 0, o.online > 0 ? ts14(o.online) : 0));
            }
        }
        return st("0").put("friends", a);
    }

    /** A request, or friendship at once when the other side has already asked. */
    JSONObject friendNew(User u, User o, String pattern) throws Exception {
        if (o != null && o != u && !friends.containsKey(pair(u.phone, o.phone)) && !blocks.containsKey(o.phone + ">" + u.phone)) {
            if (requests.remove(o.phone + ">" + u.phone) != null) friends.put(pair(u.phone, o.phone), System.currentTimeMillis());
            else requests.put(u.phone + ">" + o.phone, System.currentTimeMillis());
        }
        return friendSearch(u, pattern);
    }

    JSONObject requestList(User u) throws Exception {
        JSONArray foreign = new JSONArray(), my = new JSONArray();
        for (Map.Entry<String, Long> e : requests.entrySet()) {
            String[] k = e.getKey().split(">");
            if (k[1].equals(u.phone)) foreign.put(friendJson(u, users.get(k[0]), 0, ts14(e.getValue())));
            if (k[0].equals(u.phone)) my.put(friendJson(u, users.get(k[1]), 0, ts14(e.getValue())));
        }
        return st("0").put("foreign", foreign).put("my", my);
    }

    JSONObject requestAccept(User u, String phone) throws Exception {
        if (requests.remove(phone + ">" + u.phone) != null) friends.put(pair(u.phone, phone), System.currentTimeMillis());
        return requestList(u);
    }

    /** isforeign "true"/"1": reject a request received; otherwise cancel one sent. */
    JSONObject requestReject(User u, String phone, String foreign) throws Exception {
        if (foreign.equals("true") || foreign.equals("1")) requests.remove(phone + ">" + u.phone);
        else requests.remove(u.phone + ">" + phone);
        return requestList(u);
    }

    JSONObject blockSearch(User u, String pattern) throws Exception {
        JSONArray a = new JSONArray();
        for (User o : match(u, pattern)) {
            Long since = blocks.get(u.phone + ">" + o.phone);
            a.put(new JSONObject().put("phone", Long.parseLong(o.phone)).put("name", o.name).put("timeblocked", since == null ? 0 : ts14(since)));
        }
        return st("0").put("blocks", a);
    }

    /** A block also ends friendship and requests between the two. */
    JSONObject blockUser(User u, String phone, String pattern) throws Exception {
        if (users.containsKey(phone) && !phone.equals(u.phone)) {
            blocks.put(u.phone + ">" + phone, System.currentTimeMillis());
            friends.remove(pair(u.phone, phone));
            requests.remove(u.phone + ">" + phone);
            requests.remove(phone + ">" + u.phone);
        }
        return blockSearch(u, pattern);
    }

    JSONObject blockList(User u) throws Exception {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Long> e : blocks.entrySet()) {
            if (!e.getKey().startsWith(u.phone + ">")) continue;
            User o = users.get(e.getKey().substring(u.phone.length() + 1));
            a.put(new JSONObject().put("phone", Long.parseLong(o.phone)).put("name", o.name).put("timeblocked", ts14(e.getValue())));
        }
        return st("0").put("blocks", a);
    }

    // ---- personal conversations and groups ----

    /** The personal conversations u sees ("p" + other phone, "g" + number) with their messages. */
    Map<String, List<Msg>> pconvs(User u) {
        Map<String, List<Msg>> r = new LinkedHashMap<>();
        for (Group g : groups.values()) if (g.members.containsKey(u.phone)) r.put("g" + g.n, new ArrayList<>());
        for (Msg m : pmsgs) {
            String d = m.conv.startsWith("g") ? m.conv : m.conv.startsWith(u.phone + "|") || m.conv.endsWith("|" + u.phone) ? "p" + other(m.conv, u.phone).phone : null;
            if (d == null || m.id <= gone.getOrDefault(u.phone + "/" + d, 0L)) continue;
            Group g = groups.get(gnum(d));
            if (d.startsWith("g") && (g == null || !Integer.valueOf(0).equals(g.members.get(u.phone)))) continue;
            r.computeIfAbsent(d, k -> new ArrayList<>()).add(m);
        }
        return r;
    }

    JSONObject pconvRow(User u, String d) throws Exception {
        long last = 0;
        List<Msg> l = pconvs(u).get(d);
        if (l != null) for (Msg m : l) last = m.t;
        JSONObject r = new JSONObject().put("d", d).put("l", last).put("u", 0).put("i", mute(u, d));
        if (d.startsWith("p")) {
            return r.put("n", users.get(d.substring(1)).name).put("m", 0).put("r", 0).put("c", 0).put("w", 0).put("s", 3);
        }
        Group g = groups.get(gnum(d));
        int count = 0, waiting = g.members.getOrDefault(u.phone, 0);
        for (int w : g.members.values()) if (w == 0) count++;
        return r.put("n", g.name).put("m", count).put("r", g.owner.equals(u.phone) ? 1 : 0).put("c", g.closed)
                .put("w", waiting).put("s", g.members.containsKey(u.phone) && waiting == 1 ? 2 : 3);
    }

    JSONObject contactSearch(User u, String pattern, String mode, String convid) throws Exception {
        JSONArray a = new JSONArray();
        if (mode.equals("group")) {
            for (Group g : groups.values()) {
                if (!g.members.containsKey(u.phone) && g.name.toLowerCase().contains(pattern.trim().toLowerCase())) {
                    a.put(pconvRow(u, "g" + g.n));
                }
            }
        } else {
            Group g = groups.get(gnum(convid));
            for (User o : match(u, pattern)) {
                if (!blocks.containsKey(o.phone + ">" + u.phone) && !(g != null && g.members.containsKey(o.phone))) a.put(pconvRow(u, "p" + o.phone));
            }
        }
        return st("0").put("pconvs", a);
    }

    JSONObject groupMembers(User u, Group g) throws Exception {
        if (g == null || !g.members.containsKey(u.phone)) return st("1");
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Integer> e : g.members.entrySet()) {
            if (e.getKey().equals(u.phone)) continue;
            a.put(new JSONObject().put("d", "p" + e.getKey()).put("n", users.get(e.getKey()).name).put("l", 0).put("u", 0).put("i", 0).put("m", 0)
                    .put("r", g.owner.equals(e.getKey()) ? 1 : 0).put("c", 0).put("w", e.getValue()).put("s", 3));
        }
        return st("0").put("members", a);
    }

    /** Creates a group (numbers a million apart, clear of the client's own row ids) or, in mode editgroup, renames one. */
    JSONObject newGroup(User u, JSONObject in) throws Exception {
        String name = in.optString("name").trim();
        if (name.isEmpty()) return new JSONObject().put("st", -1).put("mes", "Enter a group name");
        if (in.optString("mode").equals("editgroup")) {
            Group g = groups.get(gnum(in.optString("conv")));
            if (g == null || !g.owner.equals(u.phone)) return new JSONObject().put("st", -1).put("mes", "Only the group's owner can edit it");
            g.name = name;
            g.closed = in.optInt("closed");
            // With the renamed group in pconvsync (no newconv: the client would empty the group's tables).
            return sync(u, new JSONObject().put("st", 0).put("gname", name), u.seen);
        }
        Group g = new Group();
        g.n = groupSeq += 1000000;
        g.name = name;
        g.owner = u.phone;
        g.closed = in.optInt("closed");
        g.members.put(u.phone, 0);
        groups.put(g.n, g);
        return new JSONObject().put("st", 0).put("gname", name).put("newconv", g.n);
    }

    /** Joins an open group at once; in a closed group the user waits (state 2). */
    JSONObject joinGroup(User u, String conv) throws Exception {
        Group g = groups.get(gnum(conv));
        if (g == null) return st("1");
        if (!g.members.containsKey(u.phone)) g.members.put(u.phone, g.closed);
        int waiting = g.members.get(u.phone);
        return st("0").put("convid", conv).put("n", g.name).put("closed", g.closed).put("state", waiting == 1 ? 2 : 3);
    }

    /** Hides a one-to-one conversation until its next message; leaves a group (its owner removes it). */
    JSONObject delPersConv(User u, String conv) throws Exception {
        Group g = groups.get(gnum(conv));
        if (g != null && g.owner.equals(u.phone)) {
            for (String p : g.members.keySet()) gone.put(p + "/" + conv, seq);
            groups.remove(g.n);
        } else if (g != null) {
            g.members.remove(u.phone);
        }
        gone.put(u.phone + "/" + conv, seq);
        return sync(u, st("0"), u.seen);
    }

    JSONObject uploadLocation(double x, double y) throws Exception {
        Upload up = new Upload();
        up.id = ++uploadSeq;
        up.x = x;
        up.y = y;
        up.a = place(x, y);
        uploads.put(up.id, up);
        return new JSONObject().put("id", up.id).put("tw", 200).put("th", 200).put("s", 0).put("x", x).put("y", y).put("a", up.a);
    }

    // ---- uploads, avatars, geoip (called by FennevikServer) ----

    synchronized long upload(byte[] norm, byte[] thumb, int tw, int th) {
        Upload up = new Upload();
        up.id = ++uploadSeq;
        up.norm = norm;
        up.thumb = thumb;
        up.tw = tw;
        up.th = th;
        uploads.put(up.id, up);
        return up.id;
    }

    synchronized Upload upload(long id) {
        return uploads.get(id);
    }

    /** By phone, "p" + phone, or for users50avatars by profile id; null when none was uploaded. */
    synchronized byte[] avatar(String p, boolean byProfile) {
        for (User u : users.values()) {
            if (byProfile ? u.profileid.equals(p) : u.phone.equals(p) || ("p" + u.phone).equals(p)) return u.avatar;
        }
        return null;
    }

    synchronized void setAvatar(User u, byte[] jpeg) {
        u.avatar = jpeg;
    }

    synchronized JSONObject geoip(String ip) throws Exception {
        JSONObject r = new JSONObject().put("ip", ip);
        double[] p = places.get(ip);
        return p == null ? r : r.put("latitude", p[0]).put("longitude", p[1]);
    }

    // ---- helpers ----

    synchronized User user(String phone, String mltoken) {
        User u = users.get(phone);
        return u != null && u.mltoken.equals(mltoken) ? u : null;
    }

    void position(User u, JSONObject in) {
        double x = num(in.optString("xcoord")), y = num(in.optString("ycoord"));
        if (x == 0 && y == 0) return;
        u.x = x;
        u.y = y;
        u.t = System.currentTimeMillis();
    }

    boolean accepts(User to, User from) {
        return on(to, "pm_rcv", "1") || (on(to, "pm_rcvfr", "1") && friends.containsKey(pair(to.phone, from.phone)));
    }

    static boolean on(User u, String setting, String byDefault) {
        return u.set.getOrDefault(setting, byDefault).equals("1");
    }

    List<User> match(User u, String pattern) {
        List<User> r = new ArrayList<>();
        String p = pattern.trim().toLowerCase();
        for (User o : users.values()) {
            if (o != u && !p.isEmpty() && (o.name.toLowerCase().contains(p) || o.phone.equals(p))) r.add(o);
        }
        return r;
    }

    JSONObject friendJson(User u, User o, long accepted, long lastOnline) throws Exception {
        double m = meters(u.x, u.y, o.x, o.y);
        return new JSONObject().put("phone", Long.parseLong(o.phone)).put("name", o.name).put("profileid", o.profileid)
                .put("distkm", Math.round(m / 1000)).put("distformat", dist(m)).put("accepted", accepted)
                .put("last_online", lastOnline).put("x", o.x).put("y", o.y);
    }

    JSONObject sosJson(User u, Sos s) throws Exception {
        int going = 0;
        for (int t : s.goers.values()) if (t > 0) going++;
        JSONObject r = new JSONObject().put("sos", s.id).put("sostype", s.type).put("fb", s.profileid).put("fbname", b64(s.name))
                .put("conflict", s.conflict).put("phone", Long.parseLong(s.phone)).put("m", b64(s.text)).put("t", ts(s.t))
                .put("x", s.x).put("y", s.y).put("adr", b64(s.adr)).put("dist", dist(meters(u.x, u.y, s.x, s.y))).put("s", s.status)
                .put("going", going).put("fr", friends.containsKey(pair(u.phone, s.phone)) ? 1 : 0);
        for (int i = 0; i < NEEDS.length; i++) r.put(NEEDS[i], s.need[i]);
        return r;
    }

    JSONObject msgJson(User u, Msg m) throws Exception {
        boolean my = m.phone.equals(u.phone);
        return new JSONObject().put("id", m.id).put("c", Long.parseLong(m.conv)).put("my", my ? 1 : 0).put("phone", Long.parseLong(m.phone))
                .put("n", b64(m.name)).put("m", b64(m.body)).put("d", dist(meters(u.x, u.y, m.x, m.y))).put("t", ts(m.t))
                .put("k", m.k).put("l", my ? m.l : 0).put("x", m.x).put("y", m.y).put("a", b64(m.adr));
    }

    JSONObject pmsgJson(User u, Msg m) throws Exception {
        boolean my = m.phone.equals(u.phone);
        JSONObject b = m.k == 1 || m.k == 2 ? new JSONObject(m.body) : new JSONObject();
        return new JSONObject().put("id", m.id).put("p", Long.parseLong(m.phone)).put("n", m.name).put("my", my ? 1 : 0).put("m", m.body)
                .put("t", m.t).put("k", m.k).put("l", my ? m.l : 0).put("u", b.optLong("id")).put("w", b.optInt("tw"))
                .put("h", b.optInt("th")).put("s", b.optLong("s")).put("x", m.x).put("y", m.y).put("a", m.adr);
    }

    int mute(User u, String conv) {
        return mutes.getOrDefault(u.phone + "/" + conv, 0);
    }

    User other(String pair, String phone) {
        String[] p = pair.split("\\|");
        return p[0].equals(phone) ? users.get(p[1]) : p[1].equals(phone) ? users.get(p[0]) : null;
    }

    static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    static long gnum(String conv) {
        return conv.matches("g[0-9]+") ? Long.parseLong(conv.substring(1)) : -1;
    }

    static JSONObject st(String st) throws Exception {
        return new JSONObject().put("st", st);
    }

    static JSONObject fail(long localId) throws Exception {
        return st("-1").put("local_id", localId);
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String ts(long ms) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(ms));
    }

    static long ts14(long ms) {
        return Long.parseLong(ts(ms));
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /** No geocoder here: an address is the coordinates as text. */
    static String place(double x, double y) {
        return String.format(Locale.US, "%.5f, %.5f", y, x);
    }

    static double meters(double x1, double y1, double x2, double y2) {
        double dLat = Math.toRadians(y2 - y1), dLon = Math.toRadians(x2 - x1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(y1)) * Math.cos(Math.toRadians(y2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371009 * 2 * Math.asin(Math.sqrt(h));
    }

    /** Same labels as the client: "850m", "3.5km", "25km". */
    static String dist(double m) {
        if (m < 1000) return Math.round(m) + "m";
        if (m < 11000) return String.format(Locale.US, "%.1fkm", m / 1000);
        return Math.round(m / 1000) + "km";
    }
}
