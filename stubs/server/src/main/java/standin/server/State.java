// Stand-in server (stubs/server): the shared state (company, departments, staff, groups, sessions, IM tokens, relay
// queues), filled from seed.json at start. Field names are the JSON keys that the app's models read.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class State {
    public static final int MEMBER_STAFF = 0, MEMBER_DEPARTMENT = 1, MEMBER_COMPANY = 2;
    public static final int NORMAL = 0, DELETED = 2;

    public static class Company {
        String id, name, full_name, portrait_url = "", address = "", email = "", phone = "", group_id, group_manager_id;
        int level, version, member_count, hidden;
    }

    public static class Department {
        String id, name, parent_id, manager_id = "", portrait_url = "", full_name, depart_path = "", company_id;
        int member_count, version, state, order;
        long create_dt, update_dt;
    }

    public static class Staff {
        public String id, name, email = "", mobile = "", tel = "", portrait_url = "", portrait_big_url = "";
        String depart_id = "", depart_name = "", duty_name = "", company_id = "", code, supervisor_id = "", supervisor_name = "";
        int user_type, state, version, is_executive, order;
        transient String username, password;
        transient int failedLogins;
        transient long lockedUntil;
    }

    /** One row of the organisation tree: a staff or department under a department or the company. */
    public static class Membership {
        String member_uid, parent_uid, alias = "";
        int member_type, parent_type, member_state, order;
        long create_dt, update_dt;
        transient long version;
    }

    public static class Group {
        String id, name, portrait_url = "", manager_id, creator_id, depart_id = "", company_id = "", notice = "";
        String vchar_p3 = "";   // the group's marks as JSON, e.g. a flight group's {"isAirGroup":true}
        int type, max_count = 500, join_permit, mute_status, group_status, version;
        long notice_update_dt, create_dt, update_dt;
        transient String noticeTitle = "";
        transient long noticeCreatorTime;
        transient String noticeCreator;
        final List<String> members = new ArrayList<>();
        final Map<String, String> aliases = new HashMap<>();
        final Map<String, Integer> muted = new HashMap<>();
        final Map<String, Long> joined = new HashMap<>();
        transient boolean deleted;
    }

    public final JsonObject seed;
    private long clock;
    public Company company;
    public final Map<String, Department> departments = new LinkedHashMap<>();
    public final Map<String, Staff> staff = new LinkedHashMap<>();
    public final List<Membership> memberships = new ArrayList<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> tokenUser = new HashMap<>();
    private final Map<String, String> userToken = new HashMap<>();
    private final Map<String, List<JsonObject>> inbox = new HashMap<>();
    private final Map<String, Integer> pollsEnded = new HashMap<>();
    private final Map<Class<?>, Object> parts = new HashMap<>();

    private State(JsonObject seed) {
        this.seed = seed;
        Gson gson = Reply.GSON;
        company = gson.fromJson(seed.get("company"), Company.class);
        company.version = (int) tick();
        for (JsonElement e : seed.getAsJsonArray("departments")) {
            Department d = gson.fromJson(e, Department.class);
            if (d.parent_id == null || d.parent_id.isEmpty()) d.parent_id = company.id;
            d.company_id = company.id;
            if (d.full_name == null) d.full_name = d.name;
            d.create_dt = d.update_dt = System.currentTimeMillis();
            d.version = (int) tick();
            departments.put(d.id, d);
            boolean top = d.parent_id.equals(company.id);
            addMembership(d.id, MEMBER_DEPARTMENT, d.parent_id, top ? MEMBER_COMPANY : MEMBER_DEPARTMENT, d.order);
        }
        int order = 0;
        for (JsonElement e : seed.getAsJsonArray("staff")) {
            JsonObject o = e.getAsJsonObject();
            Staff s = gson.fromJson(o, Staff.class);
            s.username = o.get("username").getAsString();
            s.password = o.get("password").getAsString();
            s.company_id = company.id;
            if (s.code == null) s.code = s.username;
            s.order = order++;
            s.version = (int) tick();
            staff.put(s.id, s);
            if (departments.containsKey(s.depart_id)) {
                s.depart_name = departments.get(s.depart_id).name;
                addMembership(s.id, MEMBER_STAFF, s.depart_id, MEMBER_DEPARTMENT, s.order);
            }
        }
        for (Staff s : staff.values()) {
            if (staff.containsKey(s.supervisor_id)) s.supervisor_name = staff.get(s.supervisor_id).name;
        }
        countMembers();
        if (seed.has("groups")) {
            for (JsonElement e : seed.getAsJsonArray("groups")) {
                Group g = gson.fromJson(e, Group.class);
                if (g.creator_id == null) g.creator_id = g.manager_id;
                g.company_id = company.id;
                g.create_dt = g.update_dt = System.currentTimeMillis();
                for (String m : g.members) g.joined.put(m, g.create_dt);
                g.version = (int) tick();
                groups.put(g.id, g);
            }
        }
    }

    /** Reads seed.json from the class path (the stubs/server folder's data file). */
    public static State load() {
        try (InputStream in = State.class.getResourceAsStream("/seed.json")) {
            return new State(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    /** State of one area that other back ends share too (e.g. Presence): made on first use. */
    @SuppressWarnings("unchecked")
    public <T> T part(Class<T> type, java.util.function.Supplier<T> make) {
        return (T) parts.computeIfAbsent(type, k -> make.get());
    }

    /** The version clock: every change takes the next value; diff endpoints answer what changed after the version asked. */
    public long tick() {
        return ++clock;
    }

    public long now() {
        return clock;
    }

    public JsonArray seedArray(String name) {
        return seed.has(name) ? seed.getAsJsonArray(name) : new JsonArray();
    }

    void addMembership(String member, int memberType, String parent, int parentType, int order) {
        Membership m = new Membership();
        m.member_uid = member;
        m.member_type = memberType;
        m.parent_uid = parent;
        m.parent_type = parentType;
        m.order = order;
        m.create_dt = m.update_dt = System.currentTimeMillis();
        m.version = tick();
        memberships.add(m);
    }

    /** member_count of the company and each department: the staff in its whole subtree. */
    void countMembers() {
        for (Department d : departments.values()) d.member_count = 0;
        company.member_count = 0;
        for (Staff s : staff.values()) {
            if (s.state == DELETED || s.user_type != 0) continue;
            company.member_count++;
            Department d = departments.get(s.depart_id);
            while (d != null) {
                d.member_count++;
                d = departments.get(d.parent_id);
            }
        }
        for (Department d : departments.values()) {
            StringBuilder path = new StringBuilder();
            List<String> chain = new ArrayList<>();
            for (Department p = d; p != null; p = departments.get(p.parent_id)) chain.add(0, p.id);
            for (String id : chain) path.append(id).append(";;;");
            d.depart_path = path.toString();
        }
    }

    public Staff staffByAccount(String account) {
        if (account == null) return null;
        for (Staff s : staff.values()) {
            if (account.equalsIgnoreCase(s.username) || account.equals(s.mobile) || account.equalsIgnoreCase(s.email)) return s;
        }
        return null;
    }

    public Staff requireStaff(String id) {
        Staff s = staff.get(id);
        if (s == null) throw new Fail(10500, "staff not found");
        return s;
    }

    public Group requireGroup(String id) {
        Group g = groups.get(id);
        if (g == null) throw new Fail(10600, "group not found");
        if (g.deleted) throw new Fail(10641, "group has deleted");
        return g;
    }

    // --- sessions and IM tokens

    public String newSession(String userId) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, userId);
        return id;
    }

    public void endSession(String id) {
        if (id != null) sessions.remove(id);
    }

    public Staff sessionUser(String session) {
        String userId = session == null ? null : sessions.get(session);
        return userId == null ? null : staff.get(userId);
    }

    /** The user's IM token (one per user, kept for the server's life so a cached token still connects). */
    public String imToken(String userId) {
        return userToken.computeIfAbsent(userId, u -> {
            String token = UUID.randomUUID().toString().replace("-", "") + "@" + u;
            tokenUser.put(token, u);
            return token;
        });
    }

    /** A new token for the user; the old one stops working. */
    public String refreshImToken(String userId) {
        String old = userToken.remove(userId);
        if (old != null) tokenUser.remove(old);
        return imToken(userId);
    }

    public String tokenUser(String token) {
        return token == null ? null : tokenUser.get(token);
    }

    // --- the IM relay's queues

    /** Queues one relay message for a user and wakes its poll. Call with the state's lock held. */
    public void deliver(String userId, JsonObject message) {
        inbox.computeIfAbsent(userId, u -> new ArrayList<>()).add(message);
        notifyAll();
    }

    /** Queues a message the server itself sends: objectName of the project's message class, content = its JSON. */
    public void sendSystem(String toUserId, String senderUserId, int conversationType, String targetId,
                           String objectName, Object content) {
        JsonObject m = new JsonObject();
        m.addProperty("senderUserId", senderUserId == null ? "__system__" : senderUserId);
        m.addProperty("conversationType", conversationType);
        m.addProperty("targetId", targetId);
        m.addProperty("objectName", objectName);
        String json = content instanceof String ? (String) content : Reply.GSON.toJson(content);
        m.addProperty("content", java.util.Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
        m.addProperty("messageUId", UUID.randomUUID().toString());
        m.addProperty("sentTime", System.currentTimeMillis());
        deliver(toUserId, m);
    }

    /** Ends the user's waiting polls with nothing taken: its client has left, and the messages stay for its next poll. */
    public synchronized void endPolls(String userId) {
        pollsEnded.merge(userId, 1, Integer::sum);
        notifyAll();
    }

    /** Takes the user's queued messages, waiting up to timeoutMs for the first. */
    public synchronized List<JsonObject> take(String userId, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<JsonObject> queue = inbox.computeIfAbsent(userId, u -> new ArrayList<>());
        Integer ended = pollsEnded.get(userId);
        long left;
        while (queue.isEmpty() && Objects.equals(ended, pollsEnded.get(userId)) && (left = end - System.currentTimeMillis()) > 0) wait(left);
        if (!Objects.equals(ended, pollsEnded.get(userId))) return new ArrayList<>();
        List<JsonObject> out = new ArrayList<>(queue);
        queue.clear();
        return out;
    }
}
