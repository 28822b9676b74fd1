// Stand-in server (stubs/server): the server-side conference call (ConferenceCallHttpHelper) and the call-signal
// relay (/misc/messages). It dials no telephone: a participant it "calls" answers ANSWER_MS later. Each change goes
// to the conference's users as RCE:CnfStatus / RCE:CnfPartStatus.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ConferenceApi implements StubServer.BackEnd {
    // ConferenceCallParticipantStatus
    static final int DIALING = 0, CONNECTED = 1, QUIT = 6, MUTE = 7, HANG_UP = 8, UN_MUTE = 11;
    // ConferenceCallStatus, ConferenceCallEndReason
    static final int CLOSED = 0, INITIATING = 1, INITIATOR_STOP = 1, ALL_HANG_UP = 2;
    private static final long EXPIRES_MS = 2 * 3600 * 1000, ANSWER_MS = 1000;
    private static final Timer PHONE = new Timer("stand-in conference phone", true);

    static class Conference {
        String callId, initiator;
        long time;
        final Map<String, Integer> users = new LinkedHashMap<>();    // user id -> status
        final Map<String, Integer> numbers = new LinkedHashMap<>();  // phone number -> status
    }

    private final Map<String, Conference> conferences = new LinkedHashMap<>();
    private final Random random = new Random();

    @Override
    public void install(StubServer server) {
        server.route("POST", "/call/conference/start", call -> {
            State.Staff me = call.user();
            String callId = call.required("call_id");
            if (call.list("participant_ids").isEmpty() && call.list("participant_numbers").isEmpty()) {
                throw new Fail(11500, "No participant");
            }
            for (String id : call.list("participant_ids")) {
                call.state().requireStaff(id);
                if (busy(id) != null) throw new Fail(11502, "member busy");
            }
            Conference c = new Conference();
            c.callId = callId;
            c.initiator = me.id;
            c.time = System.currentTimeMillis();
            c.users.put(me.id, CONNECTED);
            for (String id : call.list("participant_ids")) c.users.putIfAbsent(id, DIALING);
            for (String number : call.list("participant_numbers")) c.numbers.put(number, DIALING);
            conferences.put(callId, c);
            status(call.state(), c, INITIATING, 0);
            add(call.state(), c, call.list("participant_ids"), call.list("participant_numbers"));
            return Reply.ok(Map.of("call_id", callId, "expired_time", c.time + EXPIRES_MS));
        });
        server.route("POST", "/call/conference/add", call -> {
            Conference c = mine(call, true);
            add(call.state(), c, call.list("participant_ids"), call.list("participant_numbers"));
            return Reply.ok();
        });
        server.route("POST", "/call/conference/remove", call -> {
            Conference c = mine(call, true);
            participant(call.state(), c, call, HANG_UP);
            if (c.users.values().stream().filter(s -> s != QUIT && s != HANG_UP).count() <= 1 && !hasNumbers(c)) {
                end(call.state(), c, ALL_HANG_UP);
            }
            return Reply.ok();
        });
        server.route("POST", "/call/conference/mute", call -> {
            participant(call.state(), mine(call, false), call, MUTE);
            return Reply.ok();
        });
        server.route("POST", "/call/conference/unmute", call -> {
            participant(call.state(), mine(call, false), call, UN_MUTE);
            return Reply.ok();
        });
        server.route("POST", "/call/conference/redial", call -> {
            Conference c = mine(call, true);
            participant(call.state(), c, call, DIALING);
            answerLater(call.state(), c, call.str("participant_id"), call.str("participant_id") != null ? null : call.str("participant_number"));
            return Reply.ok();
        });
        server.route("POST", "/call/conference/quit", call -> {
            State.Staff me = call.user();
            Conference c = mine(call, false);
            set(call.state(), c, me.id, null, QUIT);
            long left = c.users.values().stream().filter(s -> s != QUIT && s != HANG_UP).count();
            if (me.id.equals(c.initiator) || left == 0 || (left == 1 && !hasNumbers(c))) end(call.state(), c, ALL_HANG_UP);
            return Reply.ok();
        });
        server.route("POST", "/call/conference/stop", call -> {
            end(call.state(), mine(call, true), INITIATOR_STOP);
            return Reply.ok();
        });
        server.route("POST", "/call/conference/status", call -> {
            call.user();
            Conference c = conferences.get(call.str("call_id"));
            if (c == null) throw new Fail(11503, "conference not exist");
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("participant_ids", statuses(c.users, false, c.time));
            info.put("participant_numbers", statuses(c.numbers, true, c.time));
            info.put("initiator", c.initiator);
            info.put("time", c.time);
            return Reply.ok(info);
        });
        server.route("POST", "/call/conference/participant/status", call -> {
            call.user();
            Conference c = conferences.get(call.str("call_id"));
            if (c == null) throw new Fail(11503, "conference not exist");
            String id = call.str("participant_id"), number = call.str("participant_number");
            Integer status = id != null ? c.users.get(id) : c.numbers.get(number);
            if (status == null) throw new Fail(11504, "operation not allowed");
            return Reply.ok(statusInfo(id, number, status, c.time));
        });
        server.route("GET", "/call/voip/media_id", call -> {
            call.user();
            return Reply.ok(1 + random.nextInt(Integer.MAX_VALUE - 1));
        });
        // a call signal from one client to others, through the relay
        server.route("POST", "/misc/messages", call -> {
            State.Staff me = call.user();
            String objectName = call.required("object_name");
            String content = call.str("content") == null ? "{}" : call.str("content");
            int type = Integer.parseInt(call.str("conversation_type") == null ? "1" : call.str("conversation_type"));
            for (String target : call.list("target_ids")) call.state().sendSystem(target, me.id, type, me.id, objectName, content);
            if (call.integer("include_sender", 0) == 1) call.state().sendSystem(me.id, me.id, type, me.id, objectName, content);
            return Reply.ok();
        });
    }

    private String busy(String userId) {
        for (Conference c : conferences.values()) {
            Integer s = c.users.get(userId);
            if (s != null && s != QUIT && s != HANG_UP) return c.callId;
        }
        return null;
    }

    private static boolean hasNumbers(Conference c) {
        return c.numbers.values().stream().anyMatch(s -> s != QUIT && s != HANG_UP);
    }

    /** The conference of call_id that the caller is in (and, if initiatorOnly, started). */
    private Conference mine(Call call, boolean initiatorOnly) {
        State.Staff me = call.user();
        Conference c = conferences.get(call.str("call_id"));
        if (c == null) throw new Fail(11503, "conference not exist");
        if (!c.users.containsKey(me.id) || (initiatorOnly && !me.id.equals(c.initiator))) {
            throw new Fail(11504, "operation not allowed");
        }
        return c;
    }

    private void add(State state, Conference c, List<String> ids, List<String> numbers) {
        for (String id : ids) {
            if (id.equals(c.initiator)) continue;
            set(state, c, id, null, DIALING);
            answerLater(state, c, id, null);
        }
        for (String number : numbers) {
            set(state, c, null, number, DIALING);
            answerLater(state, c, null, number);
        }
    }

    /** The called phone answers, if the conference still runs and the participant is still being dialled. */
    private void answerLater(State state, Conference c, String id, String number) {
        PHONE.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (state) {
                    Integer status = id != null ? c.users.get(id) : c.numbers.get(number);
                    if (conferences.get(c.callId) == c && status != null && status == DIALING) set(state, c, id, number, CONNECTED);
                }
            }
        }, ANSWER_MS);
    }

    private void participant(State state, Conference c, Call call, int status) {
        String id = call.str("participant_id"), number = call.str("participant_number");
        if (id != null ? !c.users.containsKey(id) : !c.numbers.containsKey(number)) throw new Fail(11504, "operation not allowed");
        set(state, c, id, id != null ? null : number, status);
    }

    private void set(State state, Conference c, String id, String number, int status) {
        if (id != null) c.users.put(id, status);
        else c.numbers.put(number, status);
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("callId", c.callId);
        if (id != null) msg.put("participantId", id);
        if (number != null) msg.put("participantNumber", number);
        msg.put("status", status);
        for (String user : c.users.keySet()) state.sendSystem(user, c.initiator, Relay.PRIVATE, c.initiator, "RCE:CnfPartStatus", msg);
    }

    private static void status(State state, Conference c, int type, int endReason) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("callId", c.callId);
        msg.put("type", type);
        msg.put("initiator", c.initiator);
        if (endReason != 0) msg.put("endReason", endReason);
        List<String> ids = new ArrayList<>(c.users.keySet());
        msg.put("participantIds", ids);
        msg.put("participantNumbers", new ArrayList<>(c.numbers.keySet()));
        for (String user : ids) state.sendSystem(user, c.initiator, Relay.PRIVATE, c.initiator, "RCE:CnfStatus", msg);
    }

    private void end(State state, Conference c, int reason) {
        conferences.remove(c.callId);
        status(state, c, CLOSED, reason);
    }

    private static List<Object> statuses(Map<String, Integer> map, boolean numbers, long time) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            list.add(statusInfo(numbers ? null : e.getKey(), numbers ? e.getKey() : null, e.getValue(), time));
        }
        return list;
    }

    private static Map<String, Object> statusInfo(String id, String number, int status, long time) {
        Map<String, Object> s = new LinkedHashMap<>();
        if (id != null) s.put("user_id", id);
        if (number != null) s.put("number", number);
        s.put("status", status);
        s.put("type", id != null ? "INTERNAL" : "EXTERNAL");
        s.put("time", time);
        return s;
    }
}
