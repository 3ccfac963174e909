// Stand-in for the portal server: the in-memory state behind PortalServer. Accounts (register,
// activation key, password sign-in, 2FA code, tokens that expire and refresh, regain access), profile,
// app settings, diary items, devices, doctors' access, the outbox, and the DiGA switch. Every voucher
// is refused (412 Precondition Failed, the app's reading of a refused voucher, with a VoucherMessage
// whose error says why) and every profile carries voucher dates of 0, so the app's licence check
// stays in force.
// A refresh answers as the app reads a token answer: a full (2FA-confirmed) session's new pair comes
// with the grant type token_2fa_refresh and the scope full; a pair still waiting for its code keeps
// that scope and the grant type refresh_token.
package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import portal.PortalServer.Mail;
import portal.PortalServer.Reply;

final class PortalState {

    /** The client credentials that ClientHeaderInterceptor sends as Basic authorization. */
    static final String CLIENT = "Basic " + Base64.getEncoder().encodeToString(
            "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(StandardCharsets.UTF_8));
    /** Activation links point at the web portal: …/register/<key>/activate/. */
    static final String LINK_BASE = "https://portal.example";
    private static final String DOCTORS = "portal/doctors.json";
    private static final long DAY = 86400L;

    static final class Account {
        long id;
        long registered;
        String email, salt, passwordHash, givenName, surname, mobileUnit;
        String glucoseUnit = "mg/dl";
        String carbohydrateUnit = "g";
        int low = 70;
        int high = 140;
        boolean active, surveyConsent, dataConsent;
        boolean autoSyncData = true;
        /** Diary items by kind and cloud_id; deleted ones stay, with "deleted": true, for refreshes. */
        final Map<String, Map<String, JsonObject>> items = new LinkedHashMap<>();
        final Map<Long, JsonObject> devices = new LinkedHashMap<>();
        /** doctor_id to the time access was granted (ms). */
        final Map<Integer, Long> doctorAccess = new LinkedHashMap<>();

        Account() {
            for (String kind : new String[]{"glucose", "insulin", "carbohydrate"}) {
                items.put(kind, new LinkedHashMap<>());
            }
        }
    }

    /** An access and refresh token pair; without full scope until the 2FA code was given. */
    private static final class Token {
        String access, refresh, code;
        Account account;
        boolean full;
        long expiresAt, refreshExpiresAt, codeExpiresAt;
        final Set<String> oldCodes = new HashSet<>();
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> activationKeys = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final List<JsonObject> directory = loadDoctors();
    private final List<Mail> outbox = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;
    private long clockOffset;
    private boolean digaEnabled = true;
    private boolean echoMail;
    /** Lifetimes in seconds: access token (expires_in), refresh token, 2FA code, and gui_locks_in. */
    private final int tokenSeconds = 3600;
    private final int refreshSeconds = 30 * 86400;
    private final int codeSeconds = 300;
    private final int guiLockSeconds = 600;

    synchronized void setDigaEnabled(boolean enabled) {
        digaEnabled = enabled;
    }

    synchronized void advanceClock(long seconds) {
        clockOffset += seconds * 1000L;
    }

    synchronized void revokeSessions(String email) {
        accessTokens.values().removeIf(token -> token.account.email.equalsIgnoreCase(email));
        refreshTokens.values().removeIf(token -> token.account.email.equalsIgnoreCase(email));
    }

    synchronized void echoMail(boolean echo) {
        echoMail = echo;
    }

    synchronized List<Mail> outbox() {
        return new ArrayList<>(outbox);
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    // ---------------------------------------------------------------- OAuthApi

    /** POST /auth/token/: the grant_type form field picks the request. */
    synchronized Reply token(Map<String, String> form, String authorization) {
        String grant = form.get("grant_type");
        Token token = accessTokens.get(form.get("access_token"));
        boolean pending = token != null && token.expiresAt >= now() && !token.full;
        if ("regain_access".equals(grant)) {
            // sent with "<token_type> <access_token>" instead of the client credentials
            token = validToken(authorization);
            if (token == null || !token.full) {
                return Reply.error(401, "invalid_token");
            }
            return token.account == signIn(form.get("username"), form.get("password"))
                    ? Reply.ok(json("grant_type", "regained_access")) : Reply.error(403, "invalid_grant");
        } else if (!CLIENT.equals(authorization)) {
            return Reply.error(401, "invalid_client");
        } else if ("password".equals(grant)) {
            Account account = signIn(form.get("username"), form.get("password"));
            if (account == null || !account.active) {
                return Reply.error(403, account == null ? "invalid_grant" : "account_not_activated");
            }
            token = issue(account, false, null);
            sendCode(token);
            return oauth(token, "password");
        } else if ("token_2fa".equals(grant)) {
            String code = form.get("token_2fa");
            if (!pending) {
                return Reply.error(401, "invalid_token");
            } else if (code != null && code.equals(token.code) && token.codeExpiresAt >= now()) {
                revoke(token);
                return oauth(issue(token.account, true, null), "token_2fa");
            }
            boolean old = code != null && (token.oldCodes.contains(code) || code.equals(token.code));
            return Reply.error(401, old ? "token_2fa_expired" : "token_2fa_invalid");
        } else if ("token_2fa_refresh".equals(grant)) {
            if (!pending) {
                return Reply.error(401, "invalid_token");
            }
            sendCode(token);
            return oauth(token, "token_2fa_refresh");
        } else if ("refresh_token".equals(grant)) {
            Token old = refreshTokens.get(form.get("refresh_token"));
            if (old == null) {
                return Reply.error(403, "invalid_grant");
            }
            revoke(old);
            return old.refreshExpiresAt < now() ? Reply.error(403, "session_timeout")
                    : oauth(issue(old.account, old.full, old), old.full ? "token_2fa_refresh" : "refresh_token");
        }
        return Reply.error(400, grant == null ? "invalid_request" : "unsupported_grant_type");
    }

    /** POST /api/v2/profile/register: an account waiting for activation, its link in the outbox. */
    synchronized Reply register(String authorization, JsonObject body) {
        String email = body == null ? null : str(body, "email");
        String password = body == null ? null : str(body, "password");
        if (!CLIENT.equals(authorization)) {
            return Reply.error(401, "invalid_client");
        } else if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            return Reply.error(400, "invalid_request");
        } else if (accounts.containsKey(email.trim().toLowerCase())) {
            return Reply.error(400, "account_exists");
        }
        Account account = new Account();
        account.id = nextId++;
        account.email = email.trim().toLowerCase();
        account.salt = secret(8);
        account.passwordHash = hash(account.salt, password);
        account.registered = now() / 1000L;
        account.givenName = str(body, "given_name");
        account.surname = str(body, "surname");
        account.surveyConsent = bool(body, "consent_inform_study_survey", false);
        account.dataConsent = bool(body, "consent_contact_other", false);
        if (isGlucoseUnit(str(body, "glucose_unit"))) {
            account.glucoseUnit = str(body, "glucose_unit");
        }
        if (isCarbohydrateUnit(str(body, "carbohydrate_unit"))) {
            account.carbohydrateUnit = str(body, "carbohydrate_unit");
        }
        JsonElement limits = body.get("glucose_limits");
        if (limits instanceof JsonObject) {
            glucoseLimits(account, (JsonObject) limits);
        }
        accounts.put(account.email, account);
        String key = secret(16);
        activationKeys.put(key, account);
        mail(account, "Activate your account", "Open this link to activate your account: " + LINK_BASE
                + "/register/" + key + "/activate/", key);
        // 201 and no tokens: TokenCallback stores nothing for it
        return new Reply(201, json("grant_type", "register"));
    }

    /** POST /api/v2/profile/activate/ {"key"}: 204; 400 without a key, 404 unknown key, 403 used key. */
    synchronized Reply activate(String authorization, JsonObject body) {
        String key = body == null ? null : str(body, "key");
        Account account = key == null ? null : activationKeys.get(key);
        if (!CLIENT.equals(authorization)) {
            return Reply.error(401, "invalid_client");
        } else if (key == null || key.isEmpty()) {
            return Reply.error(400, "invalid_request");
        } else if (account == null || account.active) {
            return Reply.error(account == null ? 404 : 403, account == null ? "invalid_key" : "already_activated");
        }
        account.active = true;
        return Reply.noContent();
    }

    /** GET /api/v2/no_auth/diga_switch/ */
    synchronized Reply digaStatus() {
        return Reply.ok(json("diga_enabled", digaEnabled));
    }

    /** The account of a valid full-scope token in "<token_type> <access_token>", or null. */
    synchronized Account user(String authorization) {
        Token token = validToken(authorization);
        return token != null && token.full ? token.account : null;
    }

    private Token validToken(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        Token token = accessTokens.get(authorization.substring(7).trim());
        return token != null && token.expiresAt >= now() ? token : null;
    }

    private Account signIn(String username, String password) {
        Account account = username == null ? null : accounts.get(username.trim().toLowerCase());
        return account != null && password != null && account.passwordHash.equals(hash(account.salt, password))
                ? account : null;
    }

    /** A new token pair; a refreshed pair keeps the 2FA code state of the one it replaces. */
    private Token issue(Account account, boolean full, Token before) {
        Token token = new Token();
        token.access = secret(20);
        token.refresh = secret(20);
        token.account = account;
        token.full = full;
        token.expiresAt = now() + tokenSeconds * 1000L;
        token.refreshExpiresAt = now() + refreshSeconds * 1000L;
        if (before != null) {
            token.code = before.code;
            token.codeExpiresAt = before.codeExpiresAt;
            token.oldCodes.addAll(before.oldCodes);
        }
        accessTokens.put(token.access, token);
        refreshTokens.put(token.refresh, token);
        return token;
    }

    private void revoke(Token token) {
        accessTokens.remove(token.access);
        refreshTokens.remove(token.refresh);
    }

    /** A new 6-digit code for the token; the one before it counts as old from now on. */
    private void sendCode(Token token) {
        if (token.code != null) {
            token.oldCodes.add(token.code);
        }
        token.code = String.format("%06d", random.nextInt(1000000));
        token.codeExpiresAt = now() + codeSeconds * 1000L;
        mail(token.account, "Your sign-in code", "Your code is " + token.code + ". It is valid for "
                + codeSeconds / 60 + " minutes.", token.code);
    }

    private Reply oauth(Token token, String grantType) {
        return Reply.ok(json("access_token", token.access,
                "expires_in", Math.max(0, (token.expiresAt - now() + 999) / 1000L),
                "grant_type", grantType,
                "gui_locks_in", guiLockSeconds,
                "refresh_token", token.refresh,
                "refresh_token_expires_in", Math.max(0, (token.refreshExpiresAt - now() + 999) / 1000L),
                "scope", token.full ? "full" : "token_2fa",
                "token_type", "Bearer"));
    }

    private void mail(Account account, String subject, String text, String code) {
        Mail mail = new Mail(account.email, subject, text, code);
        outbox.add(mail);
        if (echoMail) {
            System.out.println("outbox: " + mail);
        }
    }

    // ---------------------------------------------------------------- profile and settings

    synchronized Reply profile(Account a) {
        String name = ((a.givenName == null ? "" : a.givenName) + " " + (a.surname == null ? "" : a.surname)).trim();
        return Reply.ok(json("email", a.email, "name", name, "username", a.email,
                "registration_date", a.registered,
                "glucose_unit", a.glucoseUnit,
                "carbohydrate_unit", a.carbohydrateUnit,
                "glucose_limits", json("low", a.low, "high", a.high),
                // no voucher is ever accepted, so neither feature has a valid date
                "features", json("assistant", 0, "connect", 0),
                "diga_enabled", digaEnabled,
                "consent_inform_study_survey", a.surveyConsent,
                "consent_contact_other", a.dataConsent));
    }

    /** {low, high} in mg/dL with 0 < low < high <= 600. */
    synchronized Reply glucoseLimits(Account a, JsonObject body) {
        Number low = body == null ? null : num(body, "low");
        Number high = body == null ? null : num(body, "high");
        if (low == null || high == null || low.intValue() <= 0 || low.intValue() >= high.intValue() || high.intValue() > 600) {
            return Reply.error(400, "invalid_request");
        }
        a.low = low.intValue();
        a.high = high.intValue();
        return Reply.noContent();
    }

    /** The body is a bare JSON string: "BE", "KHE" or "g". */
    synchronized Reply carbohydrateUnit(Account a, JsonElement body) {
        String unit = body != null && body.isJsonPrimitive() ? body.getAsString() : null;
        if (!isCarbohydrateUnit(unit)) {
            return Reply.error(400, "invalid_request");
        }
        a.carbohydrateUnit = unit;
        return Reply.noContent();
    }

    /** Both consents: 204 means the requested value was stored. */
    synchronized Reply consent(Account a, JsonObject body, String name) {
        if (body == null || !(body.get(name) != null && body.get(name).isJsonPrimitive())) {
            return Reply.error(400, "invalid_request");
        } else if (name.equals("consent_contact_other")) {
            a.dataConsent = body.get(name).getAsBoolean();
        } else {
            a.surveyConsent = body.get(name).getAsBoolean();
        }
        return Reply.noContent();
    }

    /** The voucher is the app's licence check: every code is refused with 412 and the refusal as the VoucherMessage's error. */
    synchronized Reply voucher(JsonObject body) {
        return body == null || str(body, "voucher") == null ? Reply.error(400, "invalid_request")
                : Reply.error(412, "This voucher code is not valid.");
    }

    /** GET (body null) or POST /api/v2/app/settings/. */
    synchronized Reply appSettings(Account a, JsonObject body) {
        if (body != null) {
            String unit = str(body, "mobile_selected_unit");
            if (unit != null && !isGlucoseUnit(unit)) {
                return Reply.error(400, "invalid_request");
            }
            a.autoSyncData = bool(body, "auto_sync_data", a.autoSyncData);
            a.mobileUnit = unit;
        }
        return Reply.ok(json("auto_sync_data", a.autoSyncData, "mobile_selected_unit", a.mobileUnit));
    }

    // ---------------------------------------------------------------- diary items

    /** 201 with the stored item, or 200 with the item already held under that uuid. */
    synchronized Reply createItem(Account a, String kind, JsonObject body) {
        if (!validItem(kind, body)) {
            return Reply.error(400, "invalid_request");
        }
        for (JsonObject item : a.items.get(kind).values()) {
            if (str(body, "uuid").equals(str(item, "uuid"))) {
                return Reply.ok(item.deepCopy());
            }
        }
        return new Reply(201, store(a, kind, String.valueOf(nextId++), body.deepCopy()));
    }

    /** 404 for an unknown id, 410 for a deleted one. */
    synchronized Reply updateItem(Account a, String kind, String id, JsonObject body) {
        JsonObject item = a.items.get(kind).get(id);
        if (item == null || bool(item, "deleted", false)) {
            return item == null ? Reply.error(404, "resource does not exist") : Reply.error(410, "resource deleted");
        } else if (!validItem(kind, body)) {
            return Reply.error(400, "invalid_request");
        }
        JsonObject json = body.deepCopy();
        json.addProperty("uuid", str(item, "uuid"));
        return Reply.ok(store(a, kind, id, json));
    }

    synchronized Reply deleteItem(Account a, String kind, String id) {
        JsonObject item = a.items.get(kind).get(id);
        if (item == null || bool(item, "deleted", false)) {
            return item == null ? Reply.error(404, "resource does not exist") : Reply.error(410, "resource deleted");
        }
        item.addProperty("deleted", true);
        item.addProperty("persist_datetime", now() / 1000L);
        return Reply.noContent();
    }

    /** Stores the item under the id with the server's fields; a glucose reading gets both units. */
    private JsonObject store(Account a, String kind, String id, JsonObject json) {
        Number mgdl = num(json, "value_mgdl");
        Number mmoll = num(json, "value_mmoll");
        if (kind.equals("glucose") && (mgdl == null || mgdl.intValue() == 0) && mmoll != null) {
            json.addProperty("value_mgdl", Math.round(mmoll.doubleValue() * Assessment.MMOLL_TO_MGDL));
        } else if (kind.equals("glucose") && mgdl != null && (mmoll == null || mmoll.doubleValue() == 0)) {
            json.addProperty("value_mmoll", Math.round(mgdl.doubleValue() / Assessment.MMOLL_TO_MGDL * 10) / 10.0);
        }
        json.addProperty("cloud_id", id);
        json.addProperty("persist_datetime", now() / 1000L);
        json.addProperty("deleted", false);
        a.items.get(kind).put(id, json);
        return json.deepCopy();
    }

    private static boolean validItem(String kind, JsonObject body) {
        return body != null && str(body, "uuid") != null && !str(body, "uuid").isEmpty() && num(body, "event_datetime") != null
                && (!kind.equals("glucose") || num(body, "value_mgdl") != null || num(body, "value_mmoll") != null
                || str(body, "measurement_status") != null);
    }

    /**
     * GET /api/v2/data/diary/list (times in seconds).
     * - to (+ daylimit, default 28): the older page: living items with event_datetime below to and at
     *   most daylimit days older than the newest of them; period_min = that page's lower bound (to
     *   itself when nothing is older); no period_max.
     * - from: every change since then (persist_datetime >= from), deleted items with "deleted": true;
     *   period_max = now; no period_min.
     * - neither: the living items of the last daylimit days; period_min = now - daylimit days,
     *   period_max = now.
     */
    synchronized Reply entries(Account a, Long from, Long to, Long daylimit) {
        long days = daylimit == null || daylimit <= 0 ? 28 : daylimit;
        long now = now() / 1000L;
        long lower = now - days * DAY;
        long upper = Long.MAX_VALUE;
        if (to != null) {
            long newest = Long.MIN_VALUE;
            for (Map<String, JsonObject> items : a.items.values()) {
                for (JsonObject item : items.values()) {
                    newest = !bool(item, "deleted", false) && event(item) < to ? Math.max(newest, event(item)) : newest;
                }
            }
            lower = newest == Long.MIN_VALUE ? to : newest - days * DAY;
            upper = to;
        }
        boolean changes = from != null && to == null;
        JsonObject body = json("patientRef", String.valueOf(a.id), "period_min", changes ? null : lower,
                "period_max", to != null ? null : now);
        for (Map.Entry<String, Map<String, JsonObject>> kind : a.items.entrySet()) {
            JsonArray list = new JsonArray();
            for (JsonObject item : kind.getValue().values()) {
                if (changes ? num(item, "persist_datetime").longValue() >= from
                        : !bool(item, "deleted", false) && event(item) >= lower && event(item) < upper) {
                    list.add(item.deepCopy());
                }
            }
            body.add(kind.getKey().equals("glucose") ? "bloodglucose" : kind.getKey(), list);
        }
        return Reply.ok(body);
    }

    // ---------------------------------------------------------------- evaluation, score, HbA1c

    private Assessment assessment(Account a) {
        List<List<JsonObject>> kinds = new ArrayList<>();
        for (Map<String, JsonObject> items : a.items.values()) {
            List<JsonObject> living = new ArrayList<>();
            items.values().stream().filter(item -> !bool(item, "deleted", false)).forEach(living::add);
            kinds.add(living);
        }
        return new Assessment(kinds.get(0), kinds.get(1), kinds.get(2), a.low, a.high, ZoneId.systemDefault());
    }

    private LocalDate today() {
        return Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    synchronized Reply currentEvaluation(Account a, boolean german) {
        return Reply.ok(assessment(a).evaluation(today(), german));
    }

    /**
     * GET /api/v2/evaluation/<date>-<n>: the n days (default 30, at most 366) that end with date.
     * The date may be yyyy-MM-dd, dd.MM.yyyy, yyyyMMdd, dd-MM-yyyy or epoch seconds or milliseconds.
     */
    synchronized Reply daysEvaluation(Account a, String days, boolean german) {
        int dash = days.lastIndexOf('-');
        LocalDate end = dash <= 0 ? null : parseDate(days.substring(0, dash));
        if (end == null) {
            return Reply.error(400, "invalid_request");
        }
        String count = days.substring(dash + 1);
        int n = Math.min(366, Math.max(1, count.isEmpty() ? 30 : Integer.parseInt(count)));
        Assessment assessment = assessment(a);
        JsonArray list = new JsonArray();
        for (int i = n - 1; i >= 0; i--) {
            list.add(assessment.evaluation(end.minusDays(i), german));
        }
        return Reply.ok(list);
    }

    synchronized Reply empowermentScore(Account a) {
        return Reply.ok(assessment(a).empowerment(today(), now() / 1000L));
    }

    /** GET /api/v2/data/expectedhba1c?timestamp=<ms>: echoes the timestamp. */
    synchronized Reply expectedHba1c(Account a, Long timestamp) {
        return timestamp == null ? Reply.error(400, "invalid_request") : Reply.ok(assessment(a).expectedHba1c(timestamp));
    }

    private static LocalDate parseDate(String text) {
        if (text.matches("\\d{9,}")) {
            long value = Long.parseLong(text);
            return Instant.ofEpochMilli(value > 100000000000L ? value : value * 1000L).atZone(ZoneId.systemDefault()).toLocalDate();
        }
        for (String pattern : new String[]{"yyyy-MM-dd", "dd.MM.yyyy", "yyyyMMdd", "dd-MM-yyyy"}) {
            try {
                return LocalDate.parse(text, DateTimeFormatter.ofPattern(pattern));
            } catch (RuntimeException e) {
                // try the next pattern
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- devices

    synchronized Reply devices(Account a) {
        JsonArray list = new JsonArray();
        a.devices.values().forEach(device -> list.add(device.deepCopy()));
        return Reply.ok(list);
    }

    /** Answers {"cloud_id"}; a device already held under its serial number keeps its id. */
    synchronized Reply createDevice(Account a, JsonObject body) {
        if (body == null || str(body, "serial_number") == null) {
            return Reply.error(400, "invalid_request");
        }
        long id = nextId;
        for (Map.Entry<Long, JsonObject> device : a.devices.entrySet()) {
            id = str(body, "serial_number").equals(str(device.getValue(), "serial_number")) ? device.getKey() : id;
        }
        nextId += id == nextId ? 1 : 0;
        JsonObject device = body.deepCopy();
        device.addProperty("id", id);
        a.devices.put(id, device);
        return new Reply(201, json("cloud_id", id));
    }

    /** Unknown ids answer 401 "resource does not exist", which the app takes as already gone. */
    synchronized Reply updateDevice(Account a, String id, JsonObject body) {
        Long key = id.matches("\\d{1,18}") ? Long.valueOf(id) : null;
        if (key == null || !a.devices.containsKey(key) || body == null) {
            return body == null ? Reply.error(400, "invalid_request") : Reply.error(401, "resource does not exist");
        }
        JsonObject device = body.deepCopy();
        device.addProperty("id", key);
        a.devices.put(key, device);
        return Reply.noContent();
    }

    synchronized Reply deleteDevice(Account a, String id) {
        Long key = id.matches("\\d{1,18}") ? Long.valueOf(id) : null;
        return key == null || a.devices.remove(key) == null ? Reply.error(401, "resource does not exist") : Reply.noContent();
    }

    // ---------------------------------------------------------------- doctors

    /**
     * POST /api/v2/doctors/list {surname, city, number}: each given field must match, surname and city
     * by prefix ignoring case, number (BSNR) exactly and on the address of that city. 204 for none.
     */
    synchronized Reply searchDoctors(JsonObject body) {
        String surname = body == null ? null : lower(str(body, "surname"));
        String city = body == null ? null : lower(str(body, "city"));
        String number = body == null ? null : lower(str(body, "number"));
        if (surname == null && city == null && number == null) {
            return Reply.error(400, "invalid_request");
        }
        JsonArray found = new JsonArray();
        for (JsonObject doctor : directory) {
            boolean match = false;
            for (JsonElement element : doctor.getAsJsonArray("addresses")) {
                JsonObject address = element.getAsJsonObject();
                match |= (city == null || lower(str(address, "city")).startsWith(city))
                        && (number == null || number.equals(str(address, "bsnr")));
            }
            if (match && (surname == null || lower(str(doctor, "surname")).startsWith(surname))) {
                found.add(publicDoctor(doctor, null));
            }
        }
        return found.size() == 0 ? Reply.noContent() : Reply.ok(found);
    }

    synchronized Reply grantDoctor(Account a, JsonObject body) {
        Number id = body == null ? null : num(body, "doctor_id");
        JsonObject doctor = id == null ? null : doctor(id.intValue());
        if (doctor == null) {
            return Reply.error(404, "resource does not exist");
        }
        a.doctorAccess.putIfAbsent(id.intValue(), now());
        return Reply.ok(publicDoctor(doctor, a.doctorAccess.get(id.intValue())));
    }

    synchronized Reply doctorAccessList(Account a) {
        JsonArray list = new JsonArray();
        a.doctorAccess.forEach((id, granted) -> list.add(publicDoctor(doctor(id), granted)));
        return Reply.ok(list);
    }

    synchronized Reply revokeDoctor(Account a, String id) {
        boolean held = id.matches("\\d{1,9}") && a.doctorAccess.remove(Integer.valueOf(id)) != null;
        return held ? Reply.noContent() : Reply.error(401, "resource does not exist");
    }

    private JsonObject doctor(int id) {
        return directory.stream().filter(doctor -> num(doctor, "doctor_id").intValue() == id).findFirst().orElse(null);
    }

    /** The app's Doctor JSON: without the BSNR, with access_timestamp (ms as text) once granted. */
    private static JsonObject publicDoctor(JsonObject doctor, Long granted) {
        JsonObject copy = doctor.deepCopy();
        copy.getAsJsonArray("addresses").forEach(address -> address.getAsJsonObject().remove("bsnr"));
        if (granted != null) {
            copy.addProperty("access_timestamp", String.valueOf(granted));
        }
        return copy;
    }

    /** The directory: portal/doctors.json from the class path. */
    private static List<JsonObject> loadDoctors() {
        List<JsonObject> doctors = new ArrayList<>();
        InputStream in = PortalState.class.getClassLoader().getResourceAsStream(DOCTORS);
        if (in == null) throw new IllegalStateException("doctor directory " + DOCTORS + " not found");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("doctors")
                    .forEach(doctor -> doctors.add(doctor.getAsJsonObject()));
        } catch (IOException e) {
            throw new IllegalStateException("doctor directory " + DOCTORS + " unreadable", e);
        }
        return doctors;
    }

    // ---------------------------------------------------------------- helpers

    /** A JSON object from name, value pairs; null values are left out. */
    static JsonObject json(Object... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String name = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof JsonElement) {
                json.add(name, (JsonElement) value);
            } else if (value instanceof Number) {
                json.addProperty(name, (Number) value);
            } else if (value instanceof Boolean) {
                json.addProperty(name, (Boolean) value);
            } else if (value != null) {
                json.addProperty(name, value.toString());
            }
        }
        return json;
    }

    static String str(JsonObject json, String name) {
        JsonElement e = json.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static Number num(JsonObject json, String name) {
        JsonElement e = json.get(name);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsNumber() : null;
    }

    static boolean bool(JsonObject json, String name, boolean fallback) {
        JsonElement e = json.get(name);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : fallback;
    }

    static long event(JsonObject item) {
        Number event = num(item, "event_datetime");
        return event == null ? 0 : event.longValue();
    }

    private static String lower(String text) {
        return text == null || text.trim().isEmpty() ? null : text.trim().toLowerCase();
    }

    private static boolean isGlucoseUnit(String unit) {
        return "mg/dl".equals(unit) || "mmol/l".equals(unit);
    }

    private static boolean isCarbohydrateUnit(String unit) {
        return "BE".equals(unit) || "KHE".equals(unit) || "g".equals(unit);
    }

    private String secret(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return HexFormat.of().formatHex(data);
    }

    private static String hash(String salt, String password) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
