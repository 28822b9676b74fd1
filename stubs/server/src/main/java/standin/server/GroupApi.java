// Stand-in server (stubs/server): groups (GroupTask): create, info, members, invite/join/quit/remove, name, portrait,
// aliases, notice, manager transfer, join permission and its approval queue, mute, dismissal, favourite groups.
// Members learn each change through the relay: RCE:GrpNtfy, RCE:GrpMemChanged, RCE:GrpCmd, RCE:GrpNoticeNtfy,
// RCE:GrpRcvNtfy (shapes as the classes in lib/message parse them).
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GroupApi implements StubServer.BackEnd {
    // GroupNotifyMessage actions
    static final int CREATE = 1, DISMISS = 2, RENAME = 4, NOTICE_DELETE = 5, MANAGER = 10,
            MUTE_OPEN = 21, MUTE_CLOSE = 22, MUTE_ADD = 23, MUTE_REMOVE = 24;
    // GroupMemberChangedNotifyMessage actions
    static final int INVITE = 1, JOIN = 2, KICK = 3, QUIT = 4;
    // GroupCommandMessage actions
    static final int PORTRAIT = 1, OPEN_PERMIT = 2, CLOSE_PERMIT = 3;
    // GroupJoinVerifyNotifyMessage actions
    static final int RCV_INVITE = 1, RCV_CONFIRM = 2, RCV_DELETE = 3, RCV_CLEAR_ALL = 5, RCV_CLEAR_UNREAD = 6;
    static final int PENDING = 0, APPROVED = 1;
    static final int FAV_GROUP_UPDATED = 1;

    /** A join waiting for the manager: receiver = the user to join, requester = who asked. */
    static class Approval {
        String id, name, requester_id, requester_name, receiver_id, receiver_name, receiver_portrait_url = "";
        int receiver_status;
        long create_dt, update_dt;
        transient String manager;
    }

    private final Map<String, Map<String, long[]>> favs = new HashMap<>();   // user -> group -> {created, version}
    private final List<Approval> approvals = new ArrayList<>();
    private final Map<String, Integer> approvalUnread = new HashMap<>();

    @Override
    public void install(StubServer server) {
        State seedState = server.state();
        for (State.Group g : seedState.groups.values()) for (String m : g.members) fav(seedState, m, g.id);

        server.route("POST", "/groups", call -> {
            State.Staff me = call.user();
            String name = call.str("name");
            if (name == null || name.trim().isEmpty()) throw new Fail(10601, "group name cannot be empty");
            if (name.length() > 64) throw new Fail(10602, "group name too long");
            State.Group g = new State.Group();
            g.id = "g-" + UUID.randomUUID().toString().substring(0, 8);
            g.name = name;
            g.portrait_url = call.str("portrait_url") == null ? "" : call.str("portrait_url");
            g.type = call.integer("type", 0);
            g.manager_id = g.creator_id = me.id;
            g.company_id = call.state().company.id;
            g.create_dt = g.update_dt = System.currentTimeMillis();
            List<String> ids = new ArrayList<>();
            ids.add(me.id);
            for (String id : call.list("member_ids")) if (!ids.contains(id)) ids.add(id);
            if (ids.size() > g.max_count) throw new Fail(10603, "member up to maximum");
            for (String id : ids) {
                call.state().requireStaff(id);
                addMember(g, id);
            }
            call.state().groups.put(g.id, g);
            changed(call, g);
            for (String id : ids) fav(call.state(), id, g.id);
            notifyGroup(call, g, me, "RCE:GrpNtfy", CREATE, ids, null, g.members);
            return Reply.ok(Map.of("id", g.id, "version", g.version));
        });
        server.route("GET", "/groups/*", call -> {
            call.user();
            return Reply.ok(groupView(call.state(), call.state().requireGroup(call.arg(0))));
        });
        server.route("DELETE", "/groups/*", call -> {
            State.Staff me = call.user();
            State.Group g = managed(call, me);
            List<String> was = new ArrayList<>(g.members);
            g.deleted = true;
            g.group_status = 1;
            changed(call, g);
            for (String m : was) unfav(call.state(), m, g.id);
            notifyGroup(call, g, me, "RCE:GrpNtfy", DISMISS, List.of(), null, was);
            return Reply.ok();
        });
        server.route("GET", "/groups/*/members", call -> {
            State.Staff me = call.user();
            State.Group g = call.state().requireGroup(call.arg(0));
            List<Object> list = new ArrayList<>();
            for (String m : g.members) list.add(memberView(call.state(), g, m));
            return Reply.ok(Map.of("data", list));
        });
        server.route("GET", "/groups/*/members/*", call -> {
            call.user();
            State.Group g = call.state().requireGroup(call.arg(0));
            if (!g.members.contains(call.arg(1))) throw new Fail(10605, "group member not found");
            Map<String, Object> m = memberView(call.state(), g, call.arg(1));
            m.put("gid", g.id);
            m.put("mid", call.arg(1));
            return Reply.ok(m);
        });
        server.route("POST", "/groups/*/invite", call -> {
            State.Staff me = call.user();
            State.Group g = member(call, me);
            List<String> ids = new ArrayList<>();
            for (String id : call.list("ids")) {
                call.state().requireStaff(id);
                if (!g.members.contains(id) && !ids.contains(id)) ids.add(id);
            }
            boolean permit = g.join_permit == 1 && !me.id.equals(g.manager_id);
            if (permit) {
                for (String id : ids) request(call, g, me, id);
            } else {
                join(call, g, me, ids, INVITE);
            }
            return Reply.ok(Map.of("need_join_permit", permit ? 1 : 0));
        });
        server.route("POST", "/groups/*/join", call -> {
            State.Staff me = call.user();
            State.Group g = call.state().requireGroup(call.arg(0));
            if (g.members.contains(me.id)) throw new Fail(10606, "group member has existed");
            if (g.join_permit == 1) request(call, g, me, me.id);
            else join(call, g, me, List.of(me.id), JOIN);
            return Reply.ok();
        });
        server.route("POST", "/groups/*/quit", call -> {
            State.Staff me = call.user();
            State.Group g = member(call, me);
            List<String> was = new ArrayList<>(g.members);
            g.members.remove(me.id);
            if (me.id.equals(g.manager_id) && !g.members.isEmpty()) g.manager_id = g.members.get(0);
            changed(call, g);
            unfav(call.state(), me.id, g.id);
            notifyGroup(call, g, me, "RCE:GrpMemChanged", QUIT, List.of(me.id), null, was);
            return Reply.ok();
        });
        server.route("POST", "/groups/*/remove", call -> {
            State.Staff me = call.user();
            State.Group g = managed(call, me);
            List<String> was = new ArrayList<>(g.members);
            List<String> ids = new ArrayList<>();
            for (String id : call.list("ids")) {
                if (!g.members.contains(id)) throw new Fail(10605, "group member not found");
                if (id.equals(g.manager_id)) throw new Fail(10001, "not permitted");
                ids.add(id);
            }
            g.members.removeAll(ids);
            changed(call, g);
            for (String id : ids) unfav(call.state(), id, g.id);
            notifyGroup(call, g, me, "RCE:GrpMemChanged", KICK, ids, null, was);
            return Reply.ok();
        });
        server.route("PUT", "/groups/*/name", call -> {
            State.Staff me = call.user();
            State.Group g = member(call, me);
            String name = call.str("name");
            if (name == null || name.trim().isEmpty()) throw new Fail(10601, "group name cannot be empty");
            if (name.length() > 64) throw new Fail(10602, "group name too long");
            g.name = name;
            changed(call, g);
            notifyGroup(call, g, me, "RCE:GrpNtfy", RENAME, List.of(), name, g.members);
            return Reply.ok();
        });
        server.route("PUT", "/groups/*/portrait", call -> {
            State.Staff me = call.user();
            State.Group g = member(call, me);
            g.portrait_url = call.str("portrait_url") == null ? "" : call.str("portrait_url");
            changed(call, g);
            notifyGroup(call, g, me, "RCE:GrpCmd", PORTRAIT, List.of(), null, g.members);
            return Reply.ok(Map.of("version", g.version));
        });
        server.route("PUT", "/groups/*/members/*/alias", call -> {
            State.Staff me = call.user();
            State.Group g = member(call, me);
            if (!me.id.equals(call.arg(1))) throw new Fail(10001, "not permitted");
            g.aliases.put(me.id, call.str("alias") == null ? "" : call.str("alias"));
            changed(call, g);
            return Reply.ok();
        });
        server.route("DELETE", "/groups/*/members/*/alias", call -> {
            State.Staff me = call.user();
            State.Group g = member(call, me);
            if (!me.id.equals(call.arg(1))) throw new Fail(10001, "not permitted");
            g.aliases.remove(me.id);
            changed(call, g);
            return Reply.ok();
        });
        server.route("GET", "/groups/*/notice", call -> {
            State.Staff me = call.user();
            State.Group g = member(call, me);
            if (g.notice.isEmpty()) throw new Fail(10639, "group notice not found");
            return Reply.ok(notice(g));
        });
        server.route("POST", "/groups/*/notice/publish", call -> {
            State.Staff me = call.user();
            State.Group g = member(call, me);
            if (!me.id.equals(g.manager_id)) throw new Fail(10626, "has no permission");
            String content = call.str("content") == null ? "" : call.str("content");
            g.noticeTitle = call.str("title") == null ? "" : call.str("title");
            g.notice = content;
            g.noticeCreator = me.id;
            g.notice_update_dt = g.noticeCreatorTime = System.currentTimeMillis();
            changed(call, g);
            Map<String, Object> msg = base(g, me, 1);
            msg.put("content", content);
            for (String m : g.members) call.state().sendSystem(m, me.id, Relay.GROUP, g.id, "RCE:GrpNoticeNtfy", msg);
            return Reply.ok();
        });
        server.route("POST", "/groups/*/notice/delete", call -> {
            State.Staff me = call.user();
            State.Group g = member(call, me);
            if (!me.id.equals(g.manager_id)) throw new Fail(10626, "has no permission");
            if (g.notice.isEmpty()) throw new Fail(10639, "group notice not found");
            g.notice = "";
            g.noticeTitle = "";
            g.notice_update_dt = System.currentTimeMillis();
            changed(call, g);
            notifyGroup(call, g, me, "RCE:GrpNtfy", NOTICE_DELETE, List.of(), null, g.members);
            return Reply.ok();
        });
        server.route("PUT", "/groups/*/transfer_manager", call -> {
            State.Staff me = call.user();
            State.Group g = managed(call, me);
            String to = call.required("id");
            if (!g.members.contains(to)) throw new Fail(10605, "group member not found");
            g.manager_id = to;
            changed(call, g);
            notifyGroup(call, g, me, "RCE:GrpNtfy", MANAGER, List.of(to), null, g.members);
            return Reply.ok();
        });
        server.route("PUT", "/groups/*/permission", call -> {
            State.Staff me = call.user();
            State.Group g = managed(call, me);
            g.join_permit = call.integer("need_join_permit", 0) != 0 ? 1 : 0;
            changed(call, g);
            notifyGroup(call, g, me, "RCE:GrpCmd", g.join_permit == 1 ? OPEN_PERMIT : CLOSE_PERMIT, List.of(), null, g.members);
            return Reply.ok();
        });
        server.route("POST", "/groups/*/gag/set_all_mute", call -> {
            State.Staff me = call.user();
            State.Group g = managed(call, me);
            g.mute_status = call.integer("mute_status", 0) != 0 ? 1 : 0;
            changed(call, g);
            notifyGroup(call, g, me, "RCE:GrpNtfy", g.mute_status == 1 ? MUTE_OPEN : MUTE_CLOSE, List.of(), null, g.members);
            return Reply.ok();
        });
        server.route("POST", "/groups/*/gag/set_member_mute", call -> {
            State.Staff me = call.user();
            State.Group g = managed(call, me);
            List<String> added = new ArrayList<>(), removed = new ArrayList<>();
            JsonElement data = call.body().get("data");
            if (data == null || !data.isJsonArray()) throw new Fail(10006, "invalid parameter: data");
            for (JsonElement e : data.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                String id = o.get("member_id").getAsString();
                if (!g.members.contains(id)) throw new Fail(10605, "group member not found");
                int status = o.get("mute_status").getAsInt();
                g.muted.put(id, status);
                (status == 0 ? removed : added).add(id);
            }
            changed(call, g);
            if (!added.isEmpty()) notifyGroup(call, g, me, "RCE:GrpNtfy", MUTE_ADD, added, null, g.members);
            if (!removed.isEmpty()) notifyGroup(call, g, me, "RCE:GrpNtfy", MUTE_REMOVE, removed, null, g.members);
            return Reply.ok();
        });

        // the manager's queue of joins waiting for approval
        server.route("GET", "/groups/receivers", call -> {
            State.Staff me = call.user();
            List<Approval> mine = new ArrayList<>();
            for (Approval a : approvals) if (a.manager.equals(me.id)) mine.add(a);
            return Reply.ok(mine);
        });
        server.route("GET", "/groups/receiver_unread", call ->
                Reply.ok(Map.of("unread_count", approvalUnread.getOrDefault(call.user().id, 0))));
        server.route("POST", "/groups/clear_receiver_unread", call -> {
            State.Staff me = call.user();
            approvalUnread.put(me.id, 0);
            receiverNotify(call, me, RCV_CLEAR_UNREAD, null);
            return Reply.ok();
        });
        server.route("POST", "/groups/clear_receiver", call -> {
            State.Staff me = call.user();
            approvals.removeIf(a -> a.manager.equals(me.id));
            approvalUnread.put(me.id, 0);
            receiverNotify(call, me, RCV_CLEAR_ALL, null);
            return Reply.ok();
        });
        server.route("POST", "/groups/*/approve_receiver/*", call -> {
            State.Staff me = call.user();
            Approval found = null;
            for (Approval a : approvals) {
                if (a.id.equals(call.arg(0)) && a.receiver_id.equals(call.arg(1)) && a.manager.equals(me.id)) found = a;
            }
            if (found == null) throw new Fail(10605, "group member not found");
            if (call.integer("approve_status", 0) == 1) {
                State.Group g = managed(call, me);
                found.receiver_status = APPROVED;
                found.update_dt = System.currentTimeMillis();
                if (!g.members.contains(found.receiver_id)) join(call, g, me, List.of(found.receiver_id), INVITE);
                receiverNotify(call, me, RCV_CONFIRM, found);
            } else {
                approvals.remove(found);
                receiverNotify(call, me, RCV_DELETE, found);
            }
            return Reply.ok();
        });

        // favourite groups: a diff since the version asked; created/invited groups are added for their members
        server.route("GET", "/favgroups", call -> {
            State.Staff me = call.user();
            long since = call.queryLong("version", 0);
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, long[]> e : favs.getOrDefault(me.id, Map.of()).entrySet()) {
                State.Group g = call.state().groups.get(e.getKey());
                if (e.getValue()[1] <= since || g == null || g.deleted) continue;
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("id", g.id);
                f.put("name", g.name);
                f.put("portrait_url", g.portrait_url);
                f.put("count", g.members.size());
                f.put("type", g.type);
                f.put("version", g.version);
                f.put("create_dt", e.getValue()[0]);
                f.put("update_dt", e.getValue()[0]);
                list.add(f);
            }
            return Reply.ok(Map.of("data", list, "version", call.state().now()));
        });
        server.route("POST", "/favgroups", call -> {
            State.Staff me = call.user();
            for (String id : call.list("ids")) {
                State.Group g = call.state().groups.get(id);
                if (g == null || g.deleted) throw new Fail(10801, "mapping group not found");
            }
            for (String id : call.list("ids")) fav(call.state(), me.id, id);
            StaffApi.update(call.state(), me.id, FAV_GROUP_UPDATED);
            return Reply.ok();
        });
        server.route("DELETE", "/favgroups/*", call -> {
            State.Staff me = call.user();
            if (!unfav(call.state(), me.id, call.arg(0))) throw new Fail(10802, "favorite group not existed");
            return Reply.ok();
        });
    }

    // --- rules

    private static State.Group member(Call call, State.Staff me) {
        State.Group g = call.state().requireGroup(call.arg(0));
        if (!g.members.contains(me.id)) throw new Fail(10605, "group member not found");
        return g;
    }

    private static State.Group managed(Call call, State.Staff me) {
        State.Group g = member(call, me);
        if (!me.id.equals(g.manager_id)) throw new Fail(10001, "not permitted");
        return g;
    }

    private static void addMember(State.Group g, String id) {
        g.members.add(id);
        g.joined.put(id, System.currentTimeMillis());
    }

    private static void changed(Call call, State.Group g) {
        g.version = (int) call.state().tick();
        g.update_dt = System.currentTimeMillis();
    }

    private void join(Call call, State.Group g, State.Staff operator, List<String> ids, int action) {
        if (ids.isEmpty()) return;
        if (g.members.size() + ids.size() > g.max_count) throw new Fail(10603, "member up to maximum");
        for (String id : ids) addMember(g, id);
        changed(call, g);
        for (String id : ids) fav(call.state(), id, g.id);
        notifyGroup(call, g, operator, "RCE:GrpMemChanged", action, ids, null, g.members);
    }

    private void request(Call call, State.Group g, State.Staff requester, String receiverId) {
        State.Staff receiver = call.state().requireStaff(receiverId);
        for (Approval a : approvals) {
            if (a.id.equals(g.id) && a.receiver_id.equals(receiverId) && a.receiver_status == PENDING) return;
        }
        Approval a = new Approval();
        a.id = g.id;
        a.name = g.name;
        a.requester_id = requester.id;
        a.requester_name = requester.name;
        a.receiver_id = receiver.id;
        a.receiver_name = receiver.name;
        a.receiver_portrait_url = receiver.portrait_url;
        a.create_dt = a.update_dt = System.currentTimeMillis();
        a.manager = g.manager_id;
        approvals.add(0, a);
        approvalUnread.merge(g.manager_id, 1, Integer::sum);
        receiverNotify(call, call.state().requireStaff(g.manager_id), RCV_INVITE, a);
    }

    /** RCE:GrpRcvNtfy to the manager, from the approval robot of the feature configuration. */
    private static void receiverNotify(Call call, State.Staff manager, int action, Approval last) {
        String robot = call.state().seed.getAsJsonObject("features").getAsJsonObject("group")
                .get("group_invite_robot_id").getAsString();
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("operatorUser", Map.of("id", manager.id, "name", manager.name));
        msg.put("targetGroup", last == null ? Map.of() : Map.of("id", last.id, "name", last.name));
        msg.put("action", action);
        msg.put("data", "");
        List<Object> users = new ArrayList<>();
        if (last != null) users.add(Map.of("id", last.receiver_id, "name", last.receiver_name));
        msg.put("targetUsers", users);
        if (last != null) msg.put("lastReceiver", last);
        call.state().sendSystem(manager.id, robot, Relay.PRIVATE, robot, "RCE:GrpRcvNtfy", msg);
    }

    private void fav(State state, String user, String groupId) {
        favs.computeIfAbsent(user, k -> new LinkedHashMap<>())
                .put(groupId, new long[]{System.currentTimeMillis(), state.tick()});
    }

    private boolean unfav(State state, String user, String groupId) {
        return favs.getOrDefault(user, new HashMap<>()).remove(groupId) != null;
    }

    // --- what the app reads

    private static Map<String, Object> base(State.Group g, State.Staff operator, int action) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("operatorUser", Map.of("id", operator.id, "name", operator.name));
        msg.put("targetGroup", Map.of("id", g.id, "name", g.name));
        msg.put("action", action);
        return msg;
    }

    /** One group notification, sent to each of the users in "to" through the relay's group conversation. */
    private static void notifyGroup(Call call, State.Group g, State.Staff operator, String objectName, int action,
                                    List<String> targets, String data, List<String> to) {
        Map<String, Object> msg = base(g, operator, action);
        List<Object> users = new ArrayList<>();
        for (String id : targets) {
            State.Staff s = call.state().staff.get(id);
            users.add(Map.of("id", id, "name", s == null ? "" : s.name));
        }
        msg.put("targetUsers", users);
        msg.put("data", data == null ? "" : data);
        for (String m : new ArrayList<>(to)) call.state().sendSystem(m, operator.id, Relay.GROUP, g.id, objectName, msg);
    }

    private static Map<String, Object> notice(State.Group g) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("title", g.noticeTitle);
        n.put("content", g.notice);
        n.put("creator_id", g.noticeCreator);
        n.put("create_dt", g.noticeCreatorTime);
        return n;
    }

    static Map<String, Object> memberView(State state, State.Group g, String id) {
        State.Staff s = state.staff.get(id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", s == null ? "" : s.name);
        m.put("portrait_url", s == null ? "" : s.portrait_url);
        m.put("alias", g.aliases.getOrDefault(id, ""));
        m.put("mute_status", g.muted.getOrDefault(id, 0));
        m.put("order", g.members.indexOf(id));
        m.put("user_type", s == null ? 0 : s.user_type);
        m.put("mobile", s == null ? "" : s.mobile);
        m.put("is_executive", s == null ? 0 : s.is_executive);
        long joined = g.joined.getOrDefault(id, g.create_dt);
        m.put("create_dt", joined);
        m.put("update_dt", joined);
        return m;
    }

    static Map<String, Object> groupView(State state, State.Group g) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", g.id);
        v.put("name", g.name);
        v.put("portrait_url", g.portrait_url);
        v.put("member_count", g.members.size());
        v.put("depart_id", g.depart_id);
        v.put("manager_id", g.manager_id);
        v.put("creator_id", g.creator_id);
        v.put("company_id", g.company_id);
        v.put("need_join_permit", g.join_permit);
        v.put("is_all_mute", g.mute_status);
        v.put("type", g.type);
        v.put("max_count", g.max_count);
        v.put("version", g.version);
        v.put("group_status", g.group_status);
        // the app keeps the notice column as the JSON of its notice model
        v.put("notice", g.notice.isEmpty() ? "" : Reply.GSON.toJson(notice(g)));
        v.put("notice_update_dt", g.notice_update_dt);
        v.put("vchar_p3", g.vchar_p3);
        List<Object> members = new ArrayList<>();
        for (String m : g.members) members.add(memberView(state, g, m));
        v.put("members", members);
        return v;
    }
}
