// Stand-in server (stubs/server): the app server's /user/* log-in, session, password, SMS-code and registration
// endpoints (AuthTask) and the QR-code log-in / kick-off ones (QRCodeTask). SMS codes are printed, not sent.
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class AuthApi implements StubServer.BackEnd {
    static final String MOBILE = "Login_Status_Mobile", PC = "Login_Status_PC", WEB = "Login_Status_WEB";
    private static final int MAX_TRIES = 5;
    private static final long LOCK_MS = 5 * 60 * 1000;
    private static final long CODE_MS = 10 * 60 * 1000;

    /** A sent SMS code: the phone, the code, when it expires, and the token that verifying it gives. */
    private static class SmsCode {
        String phone, code, purpose, verifyToken;
        long expires;
        boolean verified;
    }

    private final Map<String, SmsCode> codes = new HashMap<>();
    private final Map<String, String> qrTokens = new HashMap<>();
    private final Map<String, String> qrPlatforms = new HashMap<>();  // token -> the platform its code names
    private final Random random = new Random();

    @Override
    public void install(StubServer server) {
        server.route("POST", "/user/login", this::login);
        server.route("POST", "/user/login_refresh", call -> {
            State.Staff user = call.state().staffByAccount(call.str("username"));
            String deviceId = device(call);
            if (user == null || deviceId == null || !deviceId.equals(Presence.of(call.state()).device(user.id))) {
                throw new Fail(10102, "unauthorized");
            }
            return loggedIn(call, user, deviceId);
        });
        server.route("POST", "/user/logout", call -> {
            State.Staff user = call.user();
            call.state().endSession(call.cookie(Call.SESSION_COOKIE));
            Presence.of(call.state()).set(user.id, MOBILE, "offline");
            return Reply.ok().header("Set-Cookie", Call.SESSION_COOKIE + "=; Path=/; Max-Age=0");
        });
        server.route("POST", "/user/refresh_token", call ->
                Reply.ok(Map.of("token", call.state().refreshImToken(call.user().id))));
        server.route("POST", "/user/change_password", call -> {
            State.Staff user = call.user();
            if (!user.password.equals(call.str("old_password"))) throw new Fail(10126, "old password invalid");
            user.password = checkedPassword(call.str("new_password"));
            // the user's other devices log in again
            StaffApi.update(call.state(), user.id, 9, user.id, System.currentTimeMillis());
            return Reply.ok();
        });
        server.route("POST", "/user/resetpwd/send_code/*", call -> sendCode(call, "reset"));
        server.route("POST", "/user/register/send_code/*", call -> sendCode(call, "register"));
        server.route("POST", "/user/verify_code/*/*", call -> {
            SmsCode sent = codes.get(call.arg(0));
            if (sent == null) throw new Fail(10118, "not send code yet");
            if (System.currentTimeMillis() > sent.expires) throw new Fail(10117, "verify code over time");
            if (!sent.code.equals(call.arg(1))) throw new Fail(10120, "verify code error");
            sent.verified = true;
            return Reply.ok(Map.of("code", sent.verifyToken));
        });
        server.route("POST", "/user/reset_password", call -> {
            SmsCode sent = verified(call.str("verify_token"), "reset");
            State.Staff user = call.state().staffByAccount(call.str("user_name"));
            if (user == null) user = call.state().staffByAccount(sent.phone);
            if (user == null) throw new Fail(10100, "user not found");
            user.password = checkedPassword(call.str("new_password"));
            user.failedLogins = 0;
            user.lockedUntil = 0;
            codes.remove(sent.phone);
            return Reply.ok();
        });
        server.route("POST", "/user/register", call -> {
            SmsCode sent = verified(call.str("verify_token"), "register");
            String name = call.required("name");
            if (call.state().staffByAccount(sent.phone) != null) throw new Fail(10121, "user exist");
            State.Staff visitor = new State.Staff();
            visitor.id = "visitor-" + UUID.randomUUID().toString().substring(0, 8);
            visitor.name = name;
            visitor.mobile = sent.phone;
            visitor.tel = call.str("tel") == null ? sent.phone : call.str("tel");
            visitor.username = sent.phone;
            visitor.code = sent.phone;
            visitor.password = checkedPassword(call.str("password"));
            visitor.user_type = 1;
            visitor.company_id = call.state().company.id;
            visitor.version = (int) call.state().tick();
            call.state().staff.put(visitor.id, visitor);
            codes.remove(sent.phone);
            return Reply.ok(Map.of("id", visitor.id));
        });

        // QR-code log-in of a PC/Web client: the client gets a code for its platform (create), the app scans it
        // (verify), logs that platform in (confirm) or cancels (reset); kick off a platform
        server.route("POST", "/user/qrcode/login/create", call -> {
            String token = UUID.randomUUID().toString();
            qrPlatforms.put(token, call.str("platform"));  // the code's platform: web, OSX or windows
            return Reply.ok(Map.of("uuid", token));
        });
        server.route("POST", "/user/qrcode/login/verify/*", call -> {
            State.Staff user = call.user();
            String holder = qrTokens.get(call.arg(0));
            if (!qrPlatforms.containsKey(call.arg(0)) || holder != null && !holder.equals(user.id)) {
                throw new Fail(10123, "login token invalid");
            }
            qrTokens.put(call.arg(0), user.id);
            return Reply.ok();
        });
        server.route("POST", "/user/qrcode/login/confirm/*", call -> {
            State.Staff user = call.user();
            if (!user.id.equals(qrTokens.get(call.arg(0)))) throw new Fail(10123, "login token invalid");
            qrTokens.put(call.arg(0), "confirmed:" + user.id);
            Presence.of(call.state()).set(user.id, "web".equals(qrPlatforms.get(call.arg(0))) ? WEB : PC, "online");
            return Reply.ok();
        });
        server.route("POST", "/user/qrcode/login/reset/*", call -> {
            call.user();
            qrTokens.remove(call.arg(0));
            qrPlatforms.remove(call.arg(0));
            return Reply.ok();
        });
        server.route("POST", "/user/kickoff", call -> {
            State.Staff user = call.user();
            String type = call.str("type");
            String title = "0".equals(type) ? WEB : PC; // the app sends its platform ordinal: Web 0, Mac 1, Windows 2
            Presence.of(call.state()).set(user.id, title, "offline");
            return Reply.ok();
        });
    }

    private Reply login(Call call) {
        State state = call.state();
        String account = call.str("username");
        if (account == null || account.isEmpty()) throw new Fail(10109, "empty username");
        if (call.str("password") == null || call.str("password").isEmpty()) throw new Fail(10110, "empty password");
        State.Staff user = state.staffByAccount(account);
        if (user == null || user.state == State.DELETED) throw new Fail(10100, "user not found");
        if (user.state == 1) throw new Fail(10111, "user has been forbidden");
        long now = System.currentTimeMillis();
        if (user.lockedUntil > now) {
            throw new Fail(10128, "account is locked", Map.of("unlock_expired_time", user.lockedUntil - now));
        }
        if (!user.password.equals(call.str("password"))) {
            user.failedLogins++;
            if (user.failedLogins >= MAX_TRIES) {
                user.failedLogins = 0;
                user.lockedUntil = now + LOCK_MS;
                throw new Fail(10128, "account is locked", Map.of("unlock_expired_time", LOCK_MS));
            }
            throw new Fail(10101, "username and password not match", Map.of("retry_count", MAX_TRIES - user.failedLogins));
        }
        user.failedLogins = 0;
        return loggedIn(call, user, device(call));
    }

    private Reply loggedIn(Call call, State.Staff user, String deviceId) {
        State state = call.state();
        Presence presence = Presence.of(state);
        presence.login(user.id, deviceId, call.str("status") == null ? "online" : call.str("status"));
        String session = state.newSession(user.id);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("token", state.imToken(user.id));
        result.put("staff", user);
        result.put("user_type", user.user_type);
        result.put("password_security", 1);
        List<Object> statuses = new ArrayList<>();
        for (Map<String, Object> s : presence.statuses(user.id)) if (!MOBILE.equals(s.get("title"))) statuses.add(s);
        result.put("login_status", statuses);
        return Reply.ok(result).header("Set-Cookie", Call.SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly");
    }

    private static String device(Call call) {
        return call.body().has("agent") && call.body().get("agent").isJsonObject()
                && call.body().getAsJsonObject("agent").has("device_id")
                ? call.body().getAsJsonObject("agent").get("device_id").getAsString() : null;
    }

    private static String checkedPassword(String password) {
        if (password == null || password.isEmpty()) throw new Fail(10114, "password cannot be empty");
        if (password.length() < 6) throw new Fail(10103, "password format error");
        return password;
    }

    private Reply sendCode(Call call, String purpose) {
        String phone = call.arg(0);
        if (!phone.matches("\\+?[0-9]{5,20}")) throw new Fail(10115, "invalid phone number");
        if ("reset".equals(purpose) && call.state().staffByAccount(phone) == null) throw new Fail(10100, "user not found");
        if ("register".equals(purpose) && call.state().staffByAccount(phone) != null) throw new Fail(10121, "user exist");
        SmsCode old = codes.get(phone);
        long now = System.currentTimeMillis();
        if (old != null && old.expires - CODE_MS + 60_000 > now) throw new Fail(10116, "send code over frequency");
        SmsCode sent = new SmsCode();
        sent.phone = phone;
        sent.purpose = purpose;
        sent.code = String.format("%06d", random.nextInt(1_000_000));
        sent.verifyToken = UUID.randomUUID().toString();
        sent.expires = now + CODE_MS;
        codes.put(phone, sent);
        System.out.println("[stand-in server] SMS to " + phone + ": verification code " + sent.code);
        return Reply.ok(Map.of("code", UUID.randomUUID().toString()));
    }

    private SmsCode verified(String verifyToken, String purpose) {
        for (SmsCode sent : codes.values()) {
            if (sent.verifyToken.equals(verifyToken) && sent.purpose.equals(purpose)) {
                if (!sent.verified) throw new Fail(10119, "not verify code yet");
                if (System.currentTimeMillis() > sent.expires) throw new Fail(10117, "verify code over time");
                return sent;
            }
        }
        throw new Fail(10119, "not verify code yet");
    }
}
