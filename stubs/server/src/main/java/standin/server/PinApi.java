// Stand-in server (stubs/server): PIN notices (PinTask): create (now or delayed), inbox/outbox lists, receivers
// and their confirmations, comments with unread counts, attachments, deletion, cancelling a delayed pin; each step reaches the other side
// through the relay as RCE:Pin, RCE:PinComment, RCE:PinConfirm, RCE:PinNewReciver, RCE:PinDeleted, RCE:PinCommentRead.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps pins in an insertion-ordered map, and a daemon thread wakes each second to send, under the
 * State lock, every unsent pin whose delayed time has passed. A pin that is not delayed, or whose
 * time is already past, is sent on creation; sending marks it sent and relays RCE:Pin to each
 * receiver, and the creator is never stored as a receiver. Most per-pin routes go through visible:
 * an unknown or removed pin fails with 11403, and a non-creator sees a pin only once it is sent
 * and only if listed. Deleting a sent pin as its creator removes it and tells the receivers, but
 * any other delete only hides it for that user, so a delayed pin still goes out until it is
 * cancelled. Each comment raises the unread count of every participant except the commenter, and
 * reading the comment list resets the reader's count. Box lists come out newest first by reversing
 * map order.
 */
public class PinApi implements StubServer.BackEnd {
    static final String ALL = "all", INBOX = "inbox", OUTBOX = "outbox";

    static class Pin {
        String uid, creator, title = "", content = "";
        boolean sendSms, delayed, sent;
        long createDt, sendDt, delayedSendDt;
        final Map<String, Long> receivers = new LinkedHashMap<>();   // receiver -> confirm time (0 = not yet)
        final List<Map<String, Object>> attachments = new ArrayList<>();
        final List<Map<String, Object>> comments = new ArrayList<>();
        final Map<String, Integer> unreadComments = new HashMap<>();
        final Set<String> removedBy = new LinkedHashSet<>();
    }

    private final Map<String, Pin> pins = new LinkedHashMap<>();

    @Override
    public void install(StubServer server) {
        State state = server.state();
        Thread sender = new Thread(() -> {
            while (server.running()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (state) {
                    sendDue(state);
                }
            }
        }, "stub-server-delayed-pins");
        sender.setDaemon(true);
        sender.start();

        server.route("POST", "/pins", call -> {
            State.Staff me = call.user();
            Pin p = new Pin();
            p.uid = UUID.randomUUID().toString();
            p.creator = me.id;
            p.title = call.str("title") == null ? "" : call.str("title");
            p.content = call.str("content") == null ? "" : call.str("content");
            p.sendSms = call.bool("send_sms");
            p.delayed = call.bool("delayed");
            p.createDt = System.currentTimeMillis();
            p.delayedSendDt = call.lng("delayed_send_time", 0);
            List<String> receivers = call.list("receiver_ids");
            if (receivers.isEmpty()) throw new Fail(10006, "invalid parameter: receiver_ids");
            for (String id : receivers) {
                call.state().requireStaff(id);
                if (!id.equals(me.id)) p.receivers.put(id, 0L);
            }
            JsonElement attachments = call.body().get("attachments");
            if (attachments != null && attachments.isJsonArray()) {
                for (JsonElement e : attachments.getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    Map<String, Object> a = new LinkedHashMap<>();
                    a.put("pin_uid", p.uid);
                    a.put("uid", UUID.randomUUID().toString());
                    a.put("name", text(o, "name"));
                    a.put("mime_type", text(o, "mime_type"));
                    a.put("size", o.has("size") ? o.get("size").getAsLong() : 0);
                    a.put("url", text(o, "url"));
                    a.put("create_dt", p.createDt);
                    p.attachments.add(a);
                }
            }
            pins.put(p.uid, p);
            if (!p.delayed || p.delayedSendDt <= System.currentTimeMillis()) send(call.state(), p);
            return Reply.ok(view(call.state(), p, me.id));
        });
        server.route("GET", "/pins", call -> list(call, ALL));
        server.route("GET", "/pins/inbox", call -> list(call, INBOX));
        server.route("GET", "/pins/outbox", call -> list(call, OUTBOX));
        server.route("GET", "/pins/*", call -> {
            State.Staff me = call.user();
            return Reply.ok(view(call.state(), visible(call.arg(0), me.id), me.id));
        });
        server.route("DELETE", "/pins/*", call -> {
            State.Staff me = call.user();
            Pin p = visible(call.arg(0), me.id);
            if (p.creator.equals(me.id) && p.sent) {
                pins.remove(p.uid);
                Map<String, Object> msg = stamp(p);
                msg.put("operatorUid", me.id);
                for (String r : p.receivers.keySet()) call.state().sendSystem(r, me.id, Relay.PRIVATE, me.id, "RCE:PinDeleted", msg);
            } else {
                // a receiver's copy, or a delayed pin that still goes out until its creator cancels it
                p.removedBy.add(me.id);
            }
            return Reply.ok();
        });
        server.route("DELETE", "/pins/*/cancel", call -> {
            State.Staff me = call.user();
            // the creator cancels a delayed pin after deleting it from the outbox
            Pin p = pins.get(call.arg(0));
            if (p == null) throw new Fail(11403, "pin has been deleted");
            if (!p.creator.equals(me.id)) throw new Fail(11401, "not the creator of the pin");
            if (p.sent) throw new Fail(11404, "pin has been sent");
            pins.remove(p.uid);
            return Reply.ok();
        });
        server.route("GET", "/pins/*/attachments", call -> {
            State.Staff me = call.user();
            return Reply.ok(visible(call.arg(0), me.id).attachments);
        });
        server.route("GET", "/pins/*/receivers", call -> {
            State.Staff me = call.user();
            Pin p = visible(call.arg(0), me.id);
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Long> r : p.receivers.entrySet()) {
                State.Staff s = call.state().requireStaff(r.getKey());
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("pin_uid", p.uid);
                v.put("receiver_uid", s.id);
                v.put("name", s.name);
                v.put("portrait_url", s.portrait_url);
                v.put("is_confirmed", r.getValue() > 0);
                v.put("confirm_dt", r.getValue());
                list.add(v);
            }
            return Reply.ok(list);
        });
        server.route("POST", "/pins/*/receivers", call -> {
            State.Staff me = call.user();
            Pin p = created(call.arg(0), me.id);
            List<String> added = new ArrayList<>();
            for (String id : call.list("ids")) {
                call.state().requireStaff(id);
                if (!id.equals(me.id) && !p.receivers.containsKey(id)) added.add(id);
            }
            List<String> old = new ArrayList<>(p.receivers.keySet());
            for (String id : added) p.receivers.put(id, 0L);
            if (p.sent && !added.isEmpty()) {
                Map<String, Object> msg = stamp(p);
                msg.put("receivers", added);
                for (String r : old) call.state().sendSystem(r, me.id, Relay.PRIVATE, me.id, "RCE:PinNewReciver", msg);
                for (String r : added) call.state().sendSystem(r, me.id, Relay.PRIVATE, me.id, "RCE:Pin", pinMessage(p));
            }
            return Reply.ok();
        });
        server.route("GET", "/pins/*/comments", call -> {
            State.Staff me = call.user();
            Pin p = visible(call.arg(0), me.id);
            long start = call.queryLong("start", 0), end = call.queryLong("end", Long.MAX_VALUE);
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> c : p.comments) {
                long t = (Long) c.get("create_dt");
                if (t >= start && t <= end) list.add(c);
            }
            if (p.unreadComments.getOrDefault(me.id, 0) > 0) {
                p.unreadComments.put(me.id, 0);
                call.state().sendSystem(me.id, me.id, Relay.PRIVATE, p.creator, "RCE:PinCommentRead", stamp(p));
            }
            return Reply.ok(list);
        });
        server.route("POST", "/pins/*/comments", call -> {
            State.Staff me = call.user();
            Pin p = visible(call.arg(0), me.id);
            if (!p.sent) throw new Fail(11405, "pin still not send");
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("uid", UUID.randomUUID().toString());
            c.put("pin_uid", p.uid);
            c.put("user_id", me.id);
            c.put("parent_comment_id", "");
            c.put("content", call.required("comment"));
            c.put("create_dt", System.currentTimeMillis());
            p.comments.add(c);
            Map<String, Object> msg = stamp(p);
            msg.put("publisherUid", me.id);
            msg.put("content", c.get("content"));
            for (String u : participants(p)) {
                if (u.equals(me.id)) continue;
                p.unreadComments.merge(u, 1, Integer::sum);
                call.state().sendSystem(u, me.id, Relay.PRIVATE, me.id, "RCE:PinComment", msg);
            }
            return Reply.ok(c);
        });
        server.route("POST", "/pins/*/confirm", call -> {
            State.Staff me = call.user();
            confirm(call.state(), visible(call.arg(0), me.id), me.id);
            return Reply.ok();
        });
        server.route("POST", "/pins/confirm", call -> {
            State.Staff me = call.user();
            for (String uid : call.list("ids")) confirm(call.state(), visible(uid, me.id), me.id);
            return Reply.ok();
        });
        server.route("GET", "/pins/unconfirmedcount", call -> {
            State.Staff me = call.user();
            return Reply.ok(Map.of("count", unconfirmed(me.id).size()));
        });
        server.route("GET", "/pins/inbox/unconfirm", call -> {
            State.Staff me = call.user();
            List<Object> list = new ArrayList<>();
            for (Pin p : unconfirmed(me.id)) list.add(view(call.state(), p, me.id));
            return Reply.ok(list);
        });
        for (String box : new String[]{ALL, INBOX, OUTBOX}) {
            String prefix = box.equals(ALL) ? "/pins" : "/pins/" + box;
            server.route("GET", prefix + "/unreadcommentcount", call -> {
                State.Staff me = call.user();
                int count = 0;
                for (Pin p : box(me.id, box)) count += p.unreadComments.getOrDefault(me.id, 0);
                return Reply.ok(Map.of("count", count));
            });
            server.route("GET", prefix + "/unread", call -> {
                State.Staff me = call.user();
                List<Object> list = new ArrayList<>();
                for (Pin p : box(me.id, box)) if (p.unreadComments.getOrDefault(me.id, 0) > 0) list.add(view(call.state(), p, me.id));
                return Reply.ok(list);
            });
        }
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private void sendDue(State state) {
        long now = System.currentTimeMillis();
        for (Pin p : pins.values()) if (!p.sent && p.delayedSendDt <= now) send(state, p);
    }

    private static void send(State state, Pin p) {
        p.sent = true;
        p.sendDt = System.currentTimeMillis();
        for (String r : p.receivers.keySet()) state.sendSystem(r, p.creator, Relay.PRIVATE, p.creator, "RCE:Pin", pinMessage(p));
    }

    private static Map<String, Object> stamp(Pin p) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("pinUid", p.uid);
        msg.put("timestamp", System.currentTimeMillis());
        return msg;
    }

    private static Map<String, Object> pinMessage(Pin p) {
        Map<String, Object> msg = stamp(p);
        msg.put("creatorUid", p.creator);
        msg.put("content", p.content);
        return msg;
    }

    private static List<String> participants(Pin p) {
        List<String> all = new ArrayList<>(p.receivers.keySet());
        all.add(p.creator);
        return all;
    }

    private void confirm(State state, Pin p, String me) {
        if (!p.receivers.containsKey(me)) throw new Fail(11400, "not in receiver list");
        if (!p.sent) throw new Fail(11405, "pin still not send");
        if (p.receivers.get(me) > 0) return;
        p.receivers.put(me, System.currentTimeMillis());
        Map<String, Object> msg = stamp(p);
        msg.put("operatorUid", me);
        state.sendSystem(p.creator, me, Relay.PRIVATE, me, "RCE:PinConfirm", msg);
    }

    /** A pin the user created or received (and did not remove); a receiver sees it once it is sent. */
    private Pin visible(String uid, String me) {
        Pin p = pins.get(uid);
        if (p == null || p.removedBy.contains(me)) throw new Fail(11403, "pin has been deleted");
        if (!p.creator.equals(me) && (!p.receivers.containsKey(me) || !p.sent)) throw new Fail(11400, "not in receiver list");
        return p;
    }

    private Pin created(String uid, String me) {
        Pin p = visible(uid, me);
        if (!p.creator.equals(me)) throw new Fail(11401, "not the creator of the pin");
        return p;
    }

    private List<Pin> box(String me, String box) {
        List<Pin> out = new ArrayList<>();
        for (Pin p : pins.values()) {
            if (p.removedBy.contains(me)) continue;
            boolean in = p.sent && p.receivers.containsKey(me), outgoing = p.creator.equals(me);
            if (box.equals(INBOX) ? in : box.equals(OUTBOX) ? outgoing : in || outgoing) out.add(0, p);
        }
        return out;
    }

    private List<Pin> unconfirmed(String me) {
        List<Pin> out = new ArrayList<>();
        for (Pin p : box(me, INBOX)) if (p.receivers.get(me) == 0) out.add(p);
        return out;
    }

    /** A page of a box, newest first, within [start, end] of the send (or create) time. */
    private Reply list(Call call, String box) {
        State.Staff me = call.user();
        long start = call.queryLong("start", 0), end = call.queryLong("end", Long.MAX_VALUE);
        List<Object> all = new ArrayList<>();
        for (Pin p : box(me.id, box)) {
            long t = p.sent ? p.sendDt : p.createDt;
            if (t >= start && t <= end) all.add(view(call.state(), p, me.id));
        }
        int offset = (int) Math.max(0, call.queryLong("offset", 0));
        int limit = (int) Math.max(0, Math.min(Integer.MAX_VALUE, call.queryLong("limit", Integer.MAX_VALUE)));
        List<Object> page = new ArrayList<>(all.subList(Math.min(offset, all.size()), (int) Math.min(all.size(), (long) offset + limit)));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", page);
        result.put("count", page.size());
        result.put("total_count", all.size());
        result.put("offset", offset);
        return Reply.ok(result);
    }

    /** The pin as PinMessageInfo reads it, seen by one user. */
    private static Map<String, Object> view(State state, Pin p, String me) {
        State.Staff creator = state.staff.get(p.creator);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("uid", p.uid);
        v.put("creator_uid", p.creator);
        v.put("creatorName", creator == null ? "" : creator.name);
        v.put("creatorPortrait", creator == null ? "" : creator.portrait_url);
        v.put("title", p.title);
        v.put("content", p.content);
        v.put("send_sms", p.sendSms);
        v.put("delayed", p.delayed);
        v.put("delayed_send_dt", p.delayedSendDt);
        v.put("create_dt", p.createDt);
        v.put("send_dt", p.sent ? p.sendDt : 0);
        Long confirmed = p.receivers.get(me);
        v.put("confirmed", confirmed != null && confirmed > 0);
        v.put("confirm_dt", confirmed == null ? 0 : confirmed);
        int unconfirmed = 0;
        for (long t : p.receivers.values()) if (t == 0) unconfirmed++;
        v.put("un_confirm_count", unconfirmed);
        v.put("comment_count", p.comments.size());
        v.put("un_read_comment_count", p.unreadComments.getOrDefault(me, 0));
        v.put("attachment_count", p.attachments.size());
        if (!p.attachments.isEmpty()) {
            Map<String, Object> a = p.attachments.get(0);
            v.put("attachmentName", a.get("name"));
            v.put("attachmentSize", a.get("size"));
            v.put("attachmentType", a.get("mime_type"));
            v.put("attachmentUrl", a.get("url"));
        }
        v.put("receiptIdList", new ArrayList<>(p.receivers.keySet()));
        v.put("type", p.creator.equals(me) ? 0 : 1);                  // PinMessageType: OUTGOING 0, INCOMING 1
        return v;
    }
}
