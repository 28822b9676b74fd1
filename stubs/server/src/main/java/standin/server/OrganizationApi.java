// Stand-in server (stubs/server): the company and its department tree (OrganizationTask): /company, /departments/*,
// the diffs /departments/diff/{v} and /organization/diff/{v} (what changed after version v), and a department's branches.
package standin.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers reads of the company, departments and memberships from the shared State, calling
 * call.user() first on each route. Each diff route returns every department or membership whose
 * version is above the number in the path; a segment that is not a number counts as 0, so
 * everything comes back, stamped with the state's current time. A missing or DELETED department
 * fails with 10200. Branches lists the live departments and staff under a parent in membership
 * order, then cuts a page where an offset past the end or a negative limit gives an empty page.
 */
public class OrganizationApi implements StubServer.BackEnd {

    @Override
    public void install(StubServer server) {
        server.route("GET", "/company", call -> {
            call.user();
            return Reply.ok(call.state().company);
        });
        server.route("GET", "/departments/diff/*", call -> {
            call.user();
            long since = version(call.arg(0));
            List<State.Department> changed = new ArrayList<>();
            for (State.Department d : call.state().departments.values()) if (d.version > since) changed.add(d);
            return Reply.ok(diff(call, changed));
        });
        server.route("GET", "/organization/diff/*", call -> {
            call.user();
            long since = version(call.arg(0));
            List<State.Membership> changed = new ArrayList<>();
            for (State.Membership m : call.state().memberships) if (m.version > since) changed.add(m);
            Map<String, Object> result = diff(call, changed);
            result.put("total_count", changed.size());
            return Reply.ok(result);
        });
        server.route("GET", "/departments/*", call -> {
            call.user();
            return Reply.ok(department(call, call.arg(0)));
        });
        server.route("GET", "/departments/root", call -> {
            call.user();
            return branches(call, call.state().company.id);
        });
        server.route("GET", "/departments/*/branches", call -> {
            call.user();
            department(call, call.arg(0));
            return branches(call, call.arg(0));
        });
        server.route("GET", "/departments/*/members/*", call -> {
            call.user();
            department(call, call.arg(0));
            for (State.Membership m : call.state().memberships) {
                if (m.parent_uid.equals(call.arg(0)) && m.member_uid.equals(call.arg(1)) && m.member_state != State.DELETED) {
                    JsonObject detail = Reply.GSON.toJsonTree(m).getAsJsonObject();
                    detail.add("staff", Reply.GSON.toJsonTree(call.state().requireStaff(m.member_uid)));
                    return Reply.ok(detail);
                }
            }
            throw new Fail(10209, "depart member not found");
        });
    }

    static long version(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, Object> diff(Call call, List<?> changed) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", changed);
        result.put("timestamp", call.state().now());
        return result;
    }

    private static State.Department department(Call call, String id) {
        State.Department d = call.state().departments.get(id);
        if (d == null || d.state == State.DELETED) throw new Fail(10200, "department not found");
        return d;
    }

    /** One page (offset, limit) of the departments and staff directly under a department or the company. */
    private static Reply branches(Call call, String parent) {
        State state = call.state();
        List<Map<String, Object>> all = new ArrayList<>();
        for (State.Membership m : state.memberships) {
            if (!m.parent_uid.equals(parent) || m.member_state == State.DELETED) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", m.member_uid);
            row.put("parent_id", parent);
            row.put("type", m.member_type);
            row.put("order", m.order);
            row.put("create_dt", m.create_dt);
            row.put("update_dt", m.update_dt);
            if (m.member_type == State.MEMBER_STAFF) {
                State.Staff s = state.staff.get(m.member_uid);
                if (s == null || s.state == State.DELETED) continue;
                row.put("name", s.name);
                row.put("portrait_url", s.portrait_url);
                row.put("isExecutive", s.is_executive == 1);
                row.put("departmentName", s.depart_name);
            } else {
                State.Department d = state.departments.get(m.member_uid);
                if (d == null || d.state == State.DELETED) continue;
                row.put("name", d.name);
                row.put("portrait_url", d.portrait_url);
                row.put("member_count", d.member_count);
                row.put("departmentName", d.name);
            }
            all.add(row);
        }
        int offset = (int) Math.max(0, call.queryLong("offset", 0));
        int limit = (int) Math.max(0, Math.min(Integer.MAX_VALUE, call.queryLong("limit", Integer.MAX_VALUE)));
        List<Map<String, Object>> page = all.subList(Math.min(offset, all.size()),
                (int) Math.min(all.size(), (long) offset + limit));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", parent);
        result.put("offset", offset);
        result.put("limit", limit);
        result.put("total_count", all.size());
        result.put("count", page.size());
        result.put("data", new ArrayList<>(page));
        return Reply.ok(result);
    }
}
