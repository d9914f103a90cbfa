package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stands in for the app's backend data and rules (the rest_api service and the chat server's
 * message store): users, patients, cases, images, settings, share cases, review requests, block
 * lists and chat messages, kept in memory while the stand-in server runs. Each method answers one
 * request the way the app reads it (../shared/API.md); callers hold the store's lock.
 *
 * Records carry their wire keys as fields (Gson writes them as they are); transient fields are
 * the server's own bookkeeping: owner, which device changed a record last and when (server
 * seconds), and deletion.
 */
class Store {

    static final Gson GSON = new Gson();

    static class User {
        int user_id;
        String username, email, first_name, last_name, gender, date_of_birth, image_url, password;
        long created_time, updated_time;
        transient String app_token, auth_token, device_udid;
        transient long changedAt;
    }

    static class Patient {
        int patient_id, user_id, is_archived, is_me, skin_type_id;
        long created_time, updated_time;
        String first_name, last_name, date_of_birth, gender, skin_cancer_history;
        transient String changedBy;
        transient long changedAt;
        transient boolean deleted;
    }

    static class Case {
        int case_id, patient_id, is_archived, is_recently_changed, is_seen_doctor;
        long created_time, updated_time, newest_photo_time, oldest_photo_time, reminder_time;
        String symptoms, recent_changes_description, doctor_opinion, location, first_noticed, nickname;
        transient int owner;
        transient String changedBy;
        transient long changedAt;
        transient boolean deleted;
    }

    static class Image {
        int image_id, case_id, area_image_id, is_closeup, is_archived, is_deleted, origin_x, origin_y;
        String image_url, image_name;
        long created_time, updated_time;
        transient int owner;
        transient String changedBy;
        transient long changedAt;
    }

    static class Settings {
        int settings_id, user_id, is_lock_on_exit, is_accept_share_requests_automatically,
                is_sharing_with_you_allowed, is_automatic_reminder, default_reminder_duration;
        double app_version;
        String device_udid;
        long created_time, updated_time;
        transient String changedBy;
        transient long changedAt;
    }

    static class ShareCase {
        int share_case_id, case_id, shared_with_user_id, is_auto_accept_user;
        long request_time, accept_time, reject_time, cancel_time, stop_reviewing_time, created_time, updated_time;

        boolean ended() {
            return reject_time != 0 || cancel_time != 0 || stop_reviewing_time != 0;
        }
    }

    static class UserShareStatus {
        int user_share_status_id, user_id, blocked_user_id, is_blocked, is_auto_accept_user, created_time, updated_time;
    }

    static class Chat {
        int chat_id, is_read, share_case_id, user_id_receiver, user_id_sender;
        long created_time, message_time, updated_time;
        String local_device_chat_id, message;
    }

    private int nextId = 1;
    private final Map<Integer, User> users = new TreeMap<>();
    private final Map<Integer, Patient> patients = new TreeMap<>();
    private final Map<Integer, Case> cases = new TreeMap<>();
    private final Map<Integer, Image> images = new TreeMap<>();
    private final Map<Integer, Settings> settings = new TreeMap<>(); // by user_id
    private final Map<Integer, ShareCase> shareCases = new TreeMap<>();
    private final Map<Integer, UserShareStatus> statuses = new TreeMap<>();
    private final List<Chat> chats = new ArrayList<>();
    /** "P|user|local id" / "C|user|local id" → server id, so a resent new record keeps its id. */
    private final Map<String, Integer> localIds = new HashMap<>();
    /** device_udid|user → share status id → status updated_time already sent to that device. */
    private final Map<String, Map<Integer, Integer>> statusesSent = new HashMap<>();
    /** S3 objects by "bucket/key". */
    final Map<String, byte[]> objects = new HashMap<>();

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static Map<String, Object> reply(int success, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", success);
        r.put("message", message);
        return r;
    }

    // ----------------------------------------------------------------------------- accounts

    User findUser(String usernameOrEmail) {
        if (usernameOrEmail == null) {
            return null;
        }
        String wanted = usernameOrEmail.trim();
        for (User u : users.values()) {
            if (wanted.equalsIgnoreCase(u.username) || wanted.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    private static boolean samePassword(User u, String password) {
        return u != null && u.password != null && u.password.equalsIgnoreCase(password);
    }

    /** users/user (multipart). Creates the user, the user's own patient (is_me) and settings. */
    Map<String, Object> signup(Map<String, String> p) {
        String username = p.get("username"), email = p.get("email");
        if (username == null || username.trim().isEmpty() || p.get("password") == null) {
            return reply(0, "Please enter a username and a password.");
        }
        if (findUser(username) != null || (email != null && findUser(email) != null)) {
            return reply(0, "This username or email is already registered.");
        }
        long now = now();
        User u = new User();
        u.user_id = nextId++;
        u.username = username.trim();
        u.email = email == null ? null : email.trim();
        u.password = p.get("password");
        u.first_name = p.get("first_name");
        u.last_name = p.get("last_name");
        u.gender = p.get("gender");
        u.date_of_birth = p.get("date_of_birth");
        u.device_udid = p.get("device_udid");
        u.created_time = u.updated_time = u.changedAt = now;
        users.put(u.user_id, u);

        Patient me = new Patient();
        me.patient_id = nextId++;
        me.user_id = u.user_id;
        me.is_me = 1;
        me.first_name = u.first_name;
        me.last_name = u.last_name;
        me.date_of_birth = u.date_of_birth;
        me.gender = u.gender;
        me.skin_cancer_history = "";
        me.created_time = me.updated_time = me.changedAt = now;
        me.changedBy = "";
        patients.put(me.patient_id, me);

        Settings s = new Settings();
        s.settings_id = nextId++;
        s.user_id = u.user_id;
        s.app_version = 1.0;
        s.device_udid = u.device_udid;
        s.is_sharing_with_you_allowed = 1;
        s.default_reminder_duration = 90;
        s.created_time = s.updated_time = s.changedAt = now;
        s.changedBy = "";
        settings.put(u.user_id, s);

        return reply(1, "Registered successful. Please go to your email to verify your email before starting using the app.");
    }

    /** verifications/login (multipart): by username or e-mail and the password as sent. */
    Map<String, Object> login(Map<String, String> p) {
        User u = findUser(p.get("username"));
        if (!samePassword(u, p.get("password"))) {
            return reply(0, "Invalid Username or Password, try again");
        }
        u.auth_token = UUID.randomUUID().toString().replace("-", "");
        if (p.get("app_token") != null) {
            u.app_token = p.get("app_token");
        }
        u.device_udid = p.get("device_udid");
        Map<String, Object> r = reply(1, "Login Successfully.");
        r.put("auth_token", u.auth_token);
        r.put("user_id", u.user_id);
        return r;
    }

    /** verifications/logout (form field logout_user, a JSON object whose keys the app never sets). */
    Map<String, Object> logout(Map<String, String> form) {
        JsonObject o = parse(form.get("logout_user"));
        User u = users.get((int) num(o, "user_id"));
        if (u != null) {
            u.app_token = null;
            u.auth_token = null;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", 1);
        return r;
    }

    /** verifications/forgot_password (JSON {"reset_password":{...}}). No mail is sent. */
    Map<String, Object> forgotPassword(JsonObject body) {
        JsonObject o = obj(body, "reset_password");
        if (findUser(str(o, "username")) == null) {
            return reply(0, "User not found");
        }
        return reply(1, "A password reset link has been sent to your email.");
    }

    /** patients/skin_types (GET): the Fitzpatrick scale. */
    Map<String, Object> skinTypes() {
        String[][] types = {
                {"Type I", "Always burns, never tans. Very fair skin, often red or blond hair."},
                {"Type II", "Usually burns, tans minimally. Fair skin."},
                {"Type III", "Sometimes burns mildly, tans uniformly. Medium skin."},
                {"Type IV", "Burns minimally, always tans well. Olive or light brown skin."},
                {"Type V", "Very rarely burns, tans very easily. Brown skin."},
                {"Type VI", "Never burns. Deeply pigmented dark brown to black skin."}};
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("skin_type_id", i + 1);
            t.put("title", types[i][0]);
            t.put("description", types[i][1]);
            data.add(t);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", 1);
        r.put("data", data);
        return r;
    }

    // ----------------------------------------------------------------------------- sync

    /** sync_data/sync (multipart; data = JSON of RequestData). */
    Map<String, Object> sync(Map<String, String> p) {
        int userId = (int) num(p.get("user_id"));
        String device = p.get("device_udid") == null ? "" : p.get("device_udid");
        long syncTime = num(p.get("sync_time"));
        boolean fresh = syncTime == 0 || num(p.get("is_logged_in_user_exist_in_local_db")) == 0;
        JsonObject data = parse(p.get("data"));
        long now = now();
        Set<Object> mine = new HashSet<>(); // records written by this request: not sent back

        List<Map<String, Object>> newPatientIds = new ArrayList<>();
        List<Map<String, Object>> newCaseIds = new ArrayList<>();
        JsonObject newRecords = obj(data, "new_records");
        Patient lastNewPatient = null;
        for (JsonElement e : arr(newRecords, "patients")) {
            JsonObject o = e.getAsJsonObject();
            String local = str(o, "patient_id");
            o.remove("patient_id");
            Patient pt = GSON.fromJson(o, Patient.class);
            Integer known = localIds.get("P|" + userId + "|" + local);
            pt.patient_id = known != null ? known : nextId++;
            localIds.put("P|" + userId + "|" + local, pt.patient_id);
            pt.user_id = userId;
            pt.changedBy = device;
            pt.changedAt = now;
            patients.put(pt.patient_id, pt);
            mine.add(pt);
            lastNewPatient = pt;
            newPatientIds.add(newRecord("device_patient_id", local, "server_patient_id", pt.patient_id, now));
        }
        for (JsonElement e : arr(newRecords, "cases")) {
            JsonObject o = e.getAsJsonObject();
            String local = str(o, "case_id");
            o.remove("case_id");
            Case c = GSON.fromJson(o, Case.class);
            Integer known = localIds.get("C|" + userId + "|" + local);
            c.case_id = known != null ? known : nextId++;
            localIds.put("C|" + userId + "|" + local, c.case_id);
            // A case whose patient is new in this same request comes with patient_id 0 and no
            // local patient id: it is taken to belong to the last new patient of the request.
            if (c.patient_id == 0 && lastNewPatient != null) {
                c.patient_id = lastNewPatient.patient_id;
            }
            c.owner = userId;
            c.changedBy = device;
            c.changedAt = now;
            cases.put(c.case_id, c);
            mine.add(c);
            newCaseIds.add(newRecord("device_case_id", local, "server_case_id", c.case_id, now));
        }

        JsonObject updated = obj(data, "updated_records");
        for (JsonElement e : arr(updated, "patients")) {
            Patient pt = GSON.fromJson(e, Patient.class);
            Patient old = patients.get(pt.patient_id);
            // A copy older than the one held (a device re-sending what it had) does not undo a newer edit
            if (old != null && old.user_id == userId && !old.deleted && pt.updated_time >= old.updated_time) {
                pt.user_id = userId;
                pt.changedBy = device;
                pt.changedAt = now;
                patients.put(pt.patient_id, pt);
                mine.add(pt);
            }
        }
        for (JsonElement e : arr(updated, "cases")) {
            Case c = GSON.fromJson(e, Case.class);
            Case old = cases.get(c.case_id);
            if (old != null && old.owner == userId && !old.deleted && c.updated_time >= old.updated_time) {
                if (c.patient_id == 0) {
                    c.patient_id = old.patient_id;
                }
                c.owner = userId;
                c.changedBy = device;
                c.changedAt = now;
                cases.put(c.case_id, c);
                mine.add(c);
            }
        }
        Settings mySettings = settings.get(userId);
        if (updated.has("setting") && updated.get("setting").isJsonObject() && mySettings != null) {
            Settings s = GSON.fromJson(updated.get("setting"), Settings.class);
            s.settings_id = mySettings.settings_id;
            s.user_id = userId;
            s.device_udid = device;
            s.created_time = mySettings.created_time;
            s.changedBy = device;
            s.changedAt = now;
            settings.put(userId, s);
            mine.add(s);
        }

        JsonObject deleted = obj(data, "deleted_items");
        List<Integer> deletedPatients = new ArrayList<>(), deletedCases = new ArrayList<>();
        for (JsonElement e : arr(deleted, "patients")) {
            Patient pt = patients.get(e.getAsInt());
            deletedPatients.add(e.getAsInt());
            if (pt != null && pt.user_id == userId && !pt.deleted) {
                pt.deleted = true;
                pt.changedBy = device;
                pt.changedAt = now;
                for (Case c : cases.values()) {
                    if (c.patient_id == pt.patient_id) {
                        deleteCase(c, device, now);
                    }
                }
            }
        }
        for (JsonElement e : arr(deleted, "cases")) {
            Case c = cases.get(e.getAsInt());
            deletedCases.add(e.getAsInt());
            if (c != null && c.owner == userId) {
                deleteCase(c, device, now);
            }
        }
        for (JsonElement e : arr(deleted, "images")) {
            Image im = images.get(e.getAsInt());
            if (im != null && im.owner == userId) {
                deleteImage(im, device, now);
            }
        }

        // This user's own records written since sync_time by anyone but this device (all of them
        // on a device's first sync), leaving out what this request itself wrote.
        List<Patient> outPatients = new ArrayList<>();
        for (Patient pt : patients.values()) {
            if (pt.user_id == userId && !pt.deleted && !mine.contains(pt) && newFor(fresh, syncTime, device, pt.changedAt, pt.changedBy)) {
                outPatients.add(pt);
            }
        }
        List<Case> outCases = new ArrayList<>();
        for (Case c : cases.values()) {
            if (c.owner == userId && !c.deleted && !mine.contains(c) && newFor(fresh, syncTime, device, c.changedAt, c.changedBy)) {
                outCases.add(c);
            }
        }
        List<Image> outImages = new ArrayList<>();
        for (Image im : images.values()) {
            if (im.owner == userId && !(fresh && im.is_deleted == 1) && newFor(fresh, syncTime, device, im.changedAt, im.changedBy)) {
                outImages.add(im);
            }
        }
        List<Settings> outSettings = new ArrayList<>();
        Settings s = settings.get(userId);
        if (s != null && !mine.contains(s) && newFor(fresh, syncTime, device, s.changedAt, s.changedBy)) {
            outSettings.add(s);
        }
        List<User> outUsers = new ArrayList<>();
        User me = users.get(userId);
        if (me != null && (fresh || me.changedAt >= syncTime)) {
            outUsers.add(me);
        }
        // Share statuses are inserted by the app without de-duplication: each version goes to a
        // device once (again after the device starts over).
        String sentKey = device + "|" + userId;
        if (fresh || !statusesSent.containsKey(sentKey)) {
            statusesSent.put(sentKey, new HashMap<Integer, Integer>());
        }
        Map<Integer, Integer> sent = statusesSent.get(sentKey);
        List<UserShareStatus> outStatuses = new ArrayList<>();
        for (UserShareStatus st : statuses.values()) {
            if (st.user_id == userId && !Integer.valueOf(st.updated_time).equals(sent.get(st.user_share_status_id))) {
                outStatuses.add(st);
                sent.put(st.user_share_status_id, st.updated_time);
            }
        }
        List<Integer> otherDeletedPatients = new ArrayList<>(), otherDeletedCases = new ArrayList<>();
        if (!fresh) {
            for (Patient pt : patients.values()) {
                if (pt.user_id == userId && pt.deleted && !device.equals(pt.changedBy) && pt.changedAt >= syncTime) {
                    otherDeletedPatients.add(pt.patient_id);
                }
            }
            for (Case c : cases.values()) {
                if (c.owner == userId && c.deleted && !device.equals(c.changedBy) && c.changedAt >= syncTime) {
                    otherDeletedCases.add(c.case_id);
                }
            }
        }

        Map<String, Object> other = new LinkedHashMap<>();
        other.put("patients", outPatients);
        other.put("cases", outCases);
        other.put("settings", outSettings);
        other.put("user", outUsers);
        other.put("user_share_statuses", outStatuses);
        other.put("images", outImages);
        Map<String, Object> newIds = new LinkedHashMap<>();
        newIds.put("patients", newPatientIds);
        newIds.put("cases", newCaseIds);
        Map<String, Object> requestRecords = new LinkedHashMap<>();
        requestRecords.put("new_records", newIds);
        requestRecords.put("deleted_items", idLists(deletedPatients, deletedCases));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("other_devices_records", other);
        out.put("other_deleted_records", idLists(otherDeletedPatients, otherDeletedCases));
        out.put("request_records", requestRecords);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", 1);
        r.put("data", out);
        return r;
    }

    private static boolean newFor(boolean fresh, long syncTime, String device, long changedAt, String changedBy) {
        return fresh || (changedAt >= syncTime && !device.equals(changedBy));
    }

    private static Map<String, Object> newRecord(String localKey, String local, String serverKey, int id, long now) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(localKey, local);
        m.put(serverKey, id);
        m.put("success", 1);
        m.put("syncTime", now);
        return m;
    }

    private static Map<String, Object> idLists(List<Integer> patientIds, List<Integer> caseIds) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("patients", patientIds);
        m.put("cases", caseIds);
        return m;
    }

    private void deleteCase(Case c, String device, long now) {
        if (c.deleted) {
            return;
        }
        c.deleted = true;
        c.changedBy = device;
        c.changedAt = now;
        for (Image im : images.values()) {
            if (im.case_id == c.case_id) {
                deleteImage(im, device, now);
            }
        }
    }

    private static void deleteImage(Image im, String device, long now) {
        im.is_deleted = 1;
        im.updated_time = now;
        im.changedBy = device;
        im.changedAt = now;
    }

    /** requests/uploada (multipart): registers an image (its bytes went to the S3 bucket). */
    Map<String, Object> uploadImage(Map<String, String> p) {
        String url = p.get("image_url");
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("image_url missing");
        }
        Image im = null;
        for (Image known : images.values()) {
            if (url.equals(known.image_url)) {
                im = known;
            }
        }
        if (im == null) {
            im = new Image();
            im.image_id = nextId++;
            images.put(im.image_id, im);
        }
        im.owner = (int) num(p.get("user_id"));
        im.case_id = (int) num(p.get("case_id"));
        im.area_image_id = (int) num(p.get("area_image_id"));
        im.is_closeup = (int) num(p.get("is_closeup"));
        im.is_archived = (int) num(p.get("is_archived"));
        im.origin_x = (int) num(p.get("origin_x"));
        im.origin_y = (int) num(p.get("origin_y"));
        im.created_time = num(p.get("created_time"));
        im.updated_time = num(p.get("updated_time"));
        im.image_url = url;
        im.image_name = url;
        im.changedBy = p.get("device_udid");
        im.changedAt = now();
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", 1);
        r.put("image_id", im.image_id);
        r.put("image_url", im.image_url);
        return r;
    }

    // ----------------------------------------------------------------------------- sharing

    private int ownerOf(int caseId) {
        Case c = cases.get(caseId);
        return c == null ? 0 : c.owner;
    }

    private UserShareStatus status(int userId, int otherId) {
        for (UserShareStatus st : statuses.values()) {
            if (st.user_id == userId && st.blocked_user_id == otherId) {
                return st;
            }
        }
        return null;
    }

    private UserShareStatus statusFor(int userId, int otherId) {
        UserShareStatus st = status(userId, otherId);
        if (st == null) {
            st = new UserShareStatus();
            st.user_share_status_id = nextId++;
            st.user_id = userId;
            st.blocked_user_id = otherId;
            st.created_time = (int) now();
            statuses.put(st.user_share_status_id, st);
        }
        st.updated_time = (int) now();
        return st;
    }

    private boolean blocks(int userId, int otherId) {
        UserShareStatus st = status(userId, otherId);
        return st != null && st.is_blocked == 1;
    }

    /** requests/send_review_request (JSON {"review_request":{...}}): share, or stop sharing, cases. */
    Map<String, Object> sendReviewRequest(JsonObject body) {
        JsonObject o = obj(body, "review_request");
        int userId = (int) num(o, "user_id");
        if (!samePassword(users.get(userId), str(o, "password"))) {
            return reply(0, "Invalid Password");
        }
        List<Integer> caseIds = ints(arr(o, "requested_case_ids"));
        List<Integer> userIds = ints(arr(o, "requested_user_ids"));
        for (int caseId : caseIds) {
            Case c = cases.get(caseId);
            if (c == null || c.deleted || c.owner != userId) {
                return reply(0, "Case not found. Please sync and try again.");
            }
        }
        long now = now();
        if (num(o, "is_stopping_sharing") == 1) {
            boolean all = num(o, "is_stop_sharing_with_all_users") == 1;
            for (ShareCase sc : shareCases.values()) {
                if (caseIds.contains(sc.case_id) && !sc.ended() && (all || userIds.contains(sc.shared_with_user_id))) {
                    if (sc.accept_time != 0) {
                        sc.stop_reviewing_time = now;
                    } else {
                        sc.cancel_time = now;
                    }
                    sc.updated_time = now;
                }
            }
            return reply(1, "Sharing has been stopped.");
        }
        for (int recipientId : userIds) {
            User recipient = users.get(recipientId);
            Settings rs = settings.get(recipientId);
            if (recipient == null || recipientId == userId) {
                return reply(0, "This user can not receive your share request.");
            }
            if (blocks(recipientId, userId) || (rs != null && rs.is_sharing_with_you_allowed == 0)) {
                return reply(0, recipient.username + " does not accept share requests from you.");
            }
        }
        for (int recipientId : userIds) {
            UserShareStatus st = status(recipientId, userId);
            Settings rs = settings.get(recipientId);
            boolean autoAccept = (st != null && st.is_auto_accept_user == 1)
                    || (rs != null && rs.is_accept_share_requests_automatically == 1);
            for (int caseId : caseIds) {
                if (activeShare(caseId, recipientId) != null) {
                    continue;
                }
                ShareCase sc = new ShareCase();
                sc.share_case_id = nextId++;
                sc.case_id = caseId;
                sc.shared_with_user_id = recipientId;
                sc.request_time = sc.created_time = sc.updated_time = now;
                if (autoAccept) {
                    sc.accept_time = now;
                    sc.is_auto_accept_user = 1;
                }
                shareCases.put(sc.share_case_id, sc);
            }
        }
        return reply(1, "Your case has been shared successfully.");
    }

    private ShareCase activeShare(int caseId, int recipientId) {
        for (ShareCase sc : shareCases.values()) {
            if (sc.case_id == caseId && sc.shared_with_user_id == recipientId && !sc.ended()) {
                return sc;
            }
        }
        return null;
    }

    /** requests/fetch_review_requests (JSON {"requests":{...}}): pending requests, one row per sender. */
    Map<String, Object> fetchReviewRequests(JsonObject body) {
        int userId = (int) num(obj(body, "requests"), "user_id");
        Map<Integer, List<ShareCase>> bySender = new LinkedHashMap<>();
        for (ShareCase sc : shareCases.values()) {
            Case c = cases.get(sc.case_id);
            if (sc.shared_with_user_id == userId && sc.accept_time == 0 && !sc.ended() && c != null && !c.deleted) {
                if (!bySender.containsKey(c.owner)) {
                    bySender.put(c.owner, new ArrayList<ShareCase>());
                }
                bySender.get(c.owner).add(sc);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<Integer, List<ShareCase>> e : bySender.entrySet()) {
            StringBuilder ids = new StringBuilder();
            long latest = 0;
            for (ShareCase sc : e.getValue()) {
                ids.append(ids.length() == 0 ? "" : ",").append(sc.case_id);
                latest = Math.max(latest, sc.request_time);
            }
            Patient pt = patients.get(cases.get(e.getValue().get(0).case_id).patient_id);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("user_id", e.getKey());
            row.put("case_ids", ids.toString());
            row.put("first_name", pt == null ? "" : pt.first_name);
            row.put("last_name", pt == null ? "" : pt.last_name);
            row.put("date_of_birth", pt == null ? "" : pt.date_of_birth);
            row.put("number_of_cases", e.getValue().size());
            row.put("created_time", latest);
            rows.add(row);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", 1);
        r.put("request", rows);
        return r;
    }

    /** requests/respond_review_request (JSON {"requests":{..., "request_data":[...]}}). */
    Map<String, Object> respondReviewRequest(JsonObject body) {
        JsonObject o = obj(body, "requests");
        int userId = (int) num(o, "user_id");
        if (!samePassword(users.get(userId), str(o, "password"))) {
            return reply(0, "Invalid Password");
        }
        long now = now();
        int answered = 0;
        for (JsonElement e : arr(o, "request_data")) {
            JsonObject d = e.getAsJsonObject();
            int requester = (int) num(d, "requesting_user_id");
            boolean accepted = num(d, "is_accepted") == 1;
            for (int caseId : ints(arr(d, "case_ids"))) {
                ShareCase sc = activeShare(caseId, userId);
                if (sc != null && sc.accept_time == 0 && ownerOf(caseId) == requester) {
                    if (accepted) {
                        sc.accept_time = now;
                    } else {
                        sc.reject_time = now;
                    }
                    sc.updated_time = now;
                    answered++;
                }
            }
            int autoAccept = (int) num(d, "is_auto_accept_user"), block = (int) num(d, "is_block_this_user");
            if (autoAccept == 1 || block == 1 || status(userId, requester) != null) {
                UserShareStatus st = statusFor(userId, requester);
                st.is_auto_accept_user = autoAccept;
                st.is_blocked = block;
            }
        }
        return reply(1, answered + " request(s) answered.");
    }

    /** requests/stop_review_request (JSON {"respond_request":{...}}): the reviewer stops reviewing. */
    Map<String, Object> stopReviewRequest(JsonObject body) {
        JsonObject o = obj(body, "respond_request");
        ShareCase sc = activeShare((int) num(o, "case_id"), (int) num(o, "user_id"));
        if (sc == null || sc.accept_time == 0) {
            return reply(0, "This case is not being reviewed by you.");
        }
        sc.stop_reviewing_time = sc.updated_time = now();
        return reply(1, "Case reviewing has been stopped.");
    }

    /** cases/sync_sharing_items (JSON {"share_case":{...}}). */
    Map<String, Object> syncSharingItems(JsonObject body) {
        int userId = (int) num(obj(body, "share_case"), "user_id");
        List<ShareCase> outShares = new ArrayList<>();
        Set<Integer> sharedCaseIds = new HashSet<>();
        Set<Integer> others = new HashSet<>();
        for (ShareCase sc : shareCases.values()) {
            int owner = ownerOf(sc.case_id);
            if (owner == userId || sc.shared_with_user_id == userId) {
                outShares.add(sc);
                others.add(owner == userId ? sc.shared_with_user_id : owner);
                if (sc.shared_with_user_id == userId && sc.accept_time != 0) {
                    sharedCaseIds.add(sc.case_id);
                }
            }
        }
        List<Case> outCases = new ArrayList<>();
        Map<Integer, Patient> outPatients = new TreeMap<>();
        for (int caseId : sharedCaseIds) {
            Case c = cases.get(caseId);
            if (c != null && !c.deleted) {
                outCases.add(c);
                Patient pt = patients.get(c.patient_id);
                if (pt != null) {
                    outPatients.put(pt.patient_id, pt);
                }
            }
        }
        List<Image> outImages = new ArrayList<>();
        for (Image im : images.values()) {
            if (sharedCaseIds.contains(im.case_id)) {
                outImages.add(im);
            }
        }
        List<Map<String, Object>> outUsers = new ArrayList<>();
        for (int id : others) {
            User u = users.get(id);
            if (u != null) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("user_id", u.user_id);
                m.put("username", u.username);
                outUsers.add(m);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("share_cases", outShares);
        data.put("cases", outCases);
        data.put("images", outImages);
        data.put("patients", new ArrayList<>(outPatients.values()));
        data.put("user", outUsers);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", 1);
        r.put("data", data);
        return r;
    }

    /** A user as other users see it: no password, no times. */
    private static Map<String, Object> publicUser(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", u.user_id);
        m.put("username", u.username);
        m.put("email", u.email);
        m.put("first_name", u.first_name);
        m.put("last_name", u.last_name);
        m.put("gender", u.gender);
        m.put("date_of_birth", u.date_of_birth);
        return m;
    }

    /**
     * users/fetch_sharing_recipient (JSON {"sharing":{...}}): the users this user has shared cases
     * with, most recent share first. Anyone else is reached by username (is_valid_sharing_recipient).
     */
    Map<String, Object> fetchSharingRecipients(JsonObject body) {
        int userId = (int) num(obj(body, "sharing"), "user_id");
        List<ShareCase> mine = new ArrayList<>();
        for (ShareCase sc : shareCases.values()) {
            if (ownerOf(sc.case_id) == userId) {
                mine.add(sc);
            }
        }
        Collections.sort(mine, new Comparator<ShareCase>() {
            public int compare(ShareCase a, ShareCase b) {
                return Long.compare(b.request_time, a.request_time);
            }
        });
        List<Map<String, Object>> list = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (ShareCase sc : mine) {
            User u = users.get(sc.shared_with_user_id);
            if (u != null && seen.add(u.user_id)) {
                list.add(publicUser(u));
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", 1);
        r.put("users", list);
        return r;
    }

    /** users/is_valid_sharing_recipient (JSON {"valid_sharing":{...}}): by username or e-mail. */
    Map<String, Object> isValidSharingRecipient(JsonObject body) {
        JsonObject o = obj(body, "valid_sharing");
        int userId = (int) num(o, "user_id");
        User u = findUser(str(o, "username"));
        if (u == null) {
            return reply(0, "No user found with this username.");
        }
        if (u.user_id == userId) {
            return reply(0, "You can not share cases with yourself.");
        }
        Settings rs = settings.get(u.user_id);
        if (blocks(u.user_id, userId) || (rs != null && rs.is_sharing_with_you_allowed == 0)) {
            return reply(0, u.username + " does not accept share requests from you.");
        }
        Map<String, Object> r = reply(1, "");
        r.put("user", publicUser(u));
        return r;
    }

    /** users/get_blocked_users (JSON {"get_users":{"blockeduser_user_id": my id}}). */
    Map<String, Object> getBlockedUsers(JsonObject body) {
        int userId = (int) num(obj(body, "get_users"), "blockeduser_user_id");
        List<Map<String, Object>> list = new ArrayList<>();
        for (UserShareStatus st : statuses.values()) {
            User u = users.get(st.blocked_user_id);
            if (st.user_id == userId && st.is_blocked == 1 && u != null) {
                list.add(publicUser(u));
            }
        }
        Map<String, Object> r = reply(1, list.isEmpty() ? "You have not blocked anyone." : "");
        r.put("users", list);
        return r;
    }

    /** users/block_users (JSON {"block_user":{...}}): blocks username, unblocks unblock_ids (user ids). */
    Map<String, Object> blockUsers(JsonObject body) {
        JsonObject o = obj(body, "block_user");
        int userId = (int) num(o, "user_id");
        for (int id : ints(arr(o, "unblock_ids"))) {
            UserShareStatus st = status(userId, id);
            if (st != null && st.is_blocked == 1) {
                statusFor(userId, id).is_blocked = 0;
            }
        }
        String username = str(o, "username");
        if (username == null || username.trim().isEmpty()) {
            return reply(1, "Block list updated.");
        }
        User u = findUser(username);
        if (u == null) {
            return reply(0, "User not found");
        }
        if (u.user_id == userId) {
            return reply(0, "You can not block yourself.");
        }
        statusFor(userId, u.user_id).is_blocked = 1;
        return reply(1, u.username + " has been blocked.");
    }

    // ----------------------------------------------------------------------------- chat

    /** Stores a chat_message sent over the socket (ChatMessageFull JSON); gives it a chat_id. */
    Chat addChat(JsonObject o) {
        Chat c = GSON.fromJson(o, Chat.class);
        if (c.message == null || c.user_id_sender == 0 || c.user_id_receiver == 0) {
            throw new IllegalArgumentException("incomplete chat message");
        }
        long now = now();
        c.chat_id = nextId++;
        c.created_time = c.created_time == 0 ? now : c.created_time;
        c.message_time = c.message_time == 0 ? now : c.message_time;
        c.updated_time = c.updated_time == 0 ? now : c.updated_time;
        if (c.local_device_chat_id == null) {
            c.local_device_chat_id = "";
        }
        chats.add(c);
        return c;
    }

    /** messages/fetch_chat (JSON {"message":{...}}): the share case's messages, newest first. */
    Map<String, Object> fetchChat(JsonObject body) {
        JsonObject o = obj(body, "message");
        int shareCaseId = (int) num(o, "share_case_id");
        List<Integer> pair = Arrays.asList((int) num(o, "user_id_sender"), (int) num(o, "user_id_receiver"));
        List<Chat> list = new ArrayList<>();
        for (int i = chats.size() - 1; i >= 0; i--) {
            Chat c = chats.get(i);
            if (c.share_case_id == shareCaseId && (pair.contains(c.user_id_sender) || pair.contains(c.user_id_receiver))) {
                list.add(c);
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", 1);
        r.put("response", list);
        return r;
    }

    // ----------------------------------------------------------------------------- JSON helpers

    static JsonObject parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new JsonObject();
        }
        JsonElement e = JsonParser.parseString(json);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static long num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? num(o.get(key).getAsString()) : 0;
    }

    static long num(String s) {
        if (s == null || s.trim().isEmpty()) {
            return 0;
        }
        String t = s.trim();
        if (t.startsWith("\"") && t.endsWith("\"") && t.length() >= 2) {
            t = t.substring(1, t.length() - 1);
        }
        return t.contains(".") ? (long) Double.parseDouble(t) : Long.parseLong(t);
    }

    private static List<Integer> ints(JsonArray a) {
        List<Integer> list = new ArrayList<>();
        for (JsonElement e : a) {
            if (e.isJsonPrimitive() && !e.getAsString().trim().isEmpty()) {
                list.add((int) num(e.getAsString()));
            }
        }
        return list;
    }
}
