// Stand-in for the Bmob service at https://bmob.example, the server side of the cn.bmob.v3 stand-in
// in stubs/cn: SMS codes (random, logged to stderr), users and session tokens, tables of objects
// and uploaded files, all in memory. Errors are HTTP 400 {code, error} with Bmob's codes: 101 user
// or object not found / wrong password, 206 session token missing or not the user's, 207 wrong
// SMS code, 10010 SMS requested again too soon.
package standin;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BmobEndpoints implements StandInServer.Group {
    public static final String HOST = "bmob.example";
    static final String USERS = "_User";

    /** Minimum time between two SMS codes for one phone, as the real service enforces. */
    public long smsIntervalMs = 60_000L;

    private final Map<String, Map<String, JSONObject>> tables = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Long> codeSentAt = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int smsIds;

    @Override
    public void register(StandInServer server) {
        server.route(HOST, "/1/requestSmsCode", this::requestSmsCode);
        server.route(HOST, "/1/users", this::signOrLogin);
        server.route(HOST, "/1/login", this::login);
        server.route(HOST, "/1/resetPasswordBySmsCode/", this::resetPassword);
        server.route(HOST, "/1/users/", this::user);
        server.route(HOST, "/1/classes/", this::objects);
        server.route(HOST, "/2/files/", this::upload);
        server.route(HOST, "/files/", this::download);
    }

    public synchronized String userIdForToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Whether userId holds a session token (has signed in). */
    public synchronized boolean hasSession(String userId) {
        return tokens.containsValue(userId);
    }

    public synchronized String lastSmsCode(String phone) {
        return lastCodes.get(phone);
    }

    /** An account the service already holds under objectId, signed in by SMS code to phone (for tests). */
    public synchronized void addUser(String objectId, String phone) throws Exception {
        JSONObject user = insert(USERS, new JSONObject().put("username", phone).put("mobilePhoneNumber", phone));
        table(USERS).remove(user.getString("objectId"));
        table(USERS).put(objectId, user.put("objectId", objectId));
    }

    /** Copies of the rows of a table whose columns equal where's (for tests). */
    public synchronized List<JSONObject> rows(String tableName, JSONObject where) throws Exception {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject row : find(tableName, where)) copies.add(visible(row));
        return copies;
    }

    private static void error(Call call, int code, String message) throws Exception {
        call.json(400, new JSONObject().put("code", code).put("error", message));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private Map<String, JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    private JSONObject insert(String tableName, JSONObject values) throws Exception {
        JSONObject row = apply(new JSONObject(), values);
        String id = StandInServer.randomToken(5);
        row.put("objectId", id).put("createdAt", now()).put("updatedAt", now());
        table(tableName).put(id, row);
        return row;
    }

    /** Copies columns into row; {"__op":"Increment","amount":n} adds n to the stored number. */
    private static JSONObject apply(JSONObject row, JSONObject values) throws Exception {
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt") || key.equals("sessionToken")) continue;
            Object value = values.get(key);
            JSONObject op = value instanceof JSONObject ? (JSONObject) value : null;
            // Any other __op object, such as Delete, Add or Remove, is stored in the column as it
            // stands. Bmob instead applies such an operation to the column.
            if (op != null && "Increment".equals(op.optString("__op"))) {
                Number old = row.opt(key) instanceof Number ? (Number) row.opt(key) : 0;
                Number amount = (Number) op.get("amount");
                boolean whole = !(old instanceof Double) && !(amount instanceof Double);
                row.put(key, whole ? (Object) (old.longValue() + amount.longValue()) : (Object) (old.doubleValue() + amount.doubleValue()));
            } else {
                row.put(key, value);
            }
        }
        row.put("updatedAt", now());
        return row;
    }

    private List<JSONObject> find(String tableName, JSONObject where) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : table(tableName).values()) {
            boolean match = true;
            for (Iterator<String> keys = where.keys(); keys.hasNext() && match; ) {
                String key = keys.next();
                // A where value is compared as text with the stored column, so a query operator
                // object such as {"$gt":5} matches only a column whose text is that same object.
                // Bmob evaluates such operators instead.
                match = row.has(key) && String.valueOf(row.opt(key)).equals(String.valueOf(where.opt(key)));
            }
            if (match) found.add(row);
        }
        return found;
    }

    private static JSONObject visible(JSONObject row) throws Exception {
        JSONObject copy = new JSONObject(row.toString());
        copy.remove("password");
        return copy;
    }

    private JSONObject session(JSONObject user) throws Exception {
        String token = StandInServer.randomToken(16);
        tokens.put(token, user.getString("objectId"));
        return visible(user).put("sessionToken", token);
    }

    private synchronized void requestSmsCode(Call call) throws Exception {
        String phone = call.json().optString("mobilePhoneNumber");
        Long last = codeSentAt.get(phone);
        if (last != null && System.currentTimeMillis() - last < smsIntervalMs) {
            error(call, 10010, "sms code requested too often for " + phone);
            return;
        }
        String code = String.format("%06d", StandInServer.randomInt(1_000_000));
        pendingCodes.put(phone, code);
        lastCodes.put(phone, code);
        codeSentAt.put(phone, System.currentTimeMillis());
        System.err.println("[stand-in] SMS code for " + phone + ": " + code);
        call.json(200, new JSONObject().put("smsId", ++smsIds));
    }

    /** POST /1/users: phone + SMS code (the user is created on first login), or third-party authData. */
    private synchronized void signOrLogin(Call call) throws Exception {
        JSONObject body = call.json();
        JSONObject auth = body.optJSONObject("authData");
        if (auth != null && auth.keys().hasNext()) {
            String sns = auth.keys().next();
            String key = "authData_" + sns;
            String openId = auth.getJSONObject(sns).optString("openid");
            List<JSONObject> found = find(USERS, new JSONObject().put(key, openId));
            JSONObject user = found.isEmpty()
                    ? insert(USERS, new JSONObject().put("username", sns + "_" + openId).put(key, openId))
                    : found.get(0);
            call.json(200, session(user));
            return;
        }
        String phone = body.optString("mobilePhoneNumber");
        String code = body.optString("smsCode");
        if (code.isEmpty() || !code.equals(pendingCodes.get(phone))) {
            error(call, 207, "code error");
            return;
        }
        pendingCodes.remove(phone);
        List<JSONObject> found = find(USERS, new JSONObject().put("mobilePhoneNumber", phone));
        JSONObject user = found.isEmpty()
                ? insert(USERS, new JSONObject().put("username", phone).put("mobilePhoneNumber", phone))
                : found.get(0);
        call.json(200, session(user));
    }

    /** POST /1/login {username, password}: the account is a username or a phone number. */
    private synchronized void login(Call call) throws Exception {
        JSONObject body = call.json();
        String account = body.optString("username");
        String password = body.optString("password");
        for (JSONObject user : table(USERS).values()) {
            boolean named = account.equals(user.optString("username")) || account.equals(user.optString("mobilePhoneNumber"));
            if (named && !password.isEmpty() && password.equals(user.optString("password"))) {
                call.json(200, session(user));
                return;
            }
        }
        error(call, 101, "username or password incorrect");
    }

    /** PUT /1/resetPasswordBySmsCode/{code} {password}: the code names the phone it was sent to. */
    private synchronized void resetPassword(Call call) throws Exception {
        String code = call.rest();
        String phone = null;
        for (Map.Entry<String, String> e : pendingCodes.entrySet()) if (e.getValue().equals(code)) phone = e.getKey();
        if (phone == null) {
            error(call, 207, "code error");
            return;
        }
        List<JSONObject> found = find(USERS, new JSONObject().put("mobilePhoneNumber", phone));
        if (found.isEmpty()) {
            error(call, 101, "no user with phone " + phone);
            return;
        }
        pendingCodes.remove(phone);
        apply(found.get(0), new JSONObject().put("password", call.json().optString("password")));
        call.json(200, new JSONObject().put("msg", "ok"));
    }

    /** GET /1/users/me fetches, PUT /1/users/{id} updates the user the session token belongs to. */
    private synchronized void user(Call call) throws Exception {
        String owner = tokens.get(String.valueOf(call.header("X-Bmob-Session-Token")));
        String id = call.rest().equals("me") ? owner : call.rest();
        JSONObject user = id == null ? null : table(USERS).get(id);
        if (owner == null || !owner.equals(id) || user == null) {
            error(call, 206, "User cannot be altered without sessionToken Error.");
        } else if (call.method().equals("PUT")) {
            call.json(200, new JSONObject().put("updatedAt", apply(user, call.json()).getString("updatedAt")));
        } else {
            call.json(200, visible(user));
        }
    }

    /** /1/classes/{table}[/{id}] (also for a test's route below it): POST saves, PUT updates, DELETE deletes, GET finds by equality (where, limit, count). */
    public synchronized void objects(Call call) throws Exception {
        String[] path = call.path().substring("/1/classes/".length()).split("/");
        Map<String, JSONObject> table = table(path[0]);
        JSONObject row = path.length > 1 ? table.get(path[1]) : null;
        switch (call.method()) {
            case "POST":
                row = insert(path[0], call.json());
                call.json(200, new JSONObject().put("objectId", row.get("objectId")).put("createdAt", row.get("createdAt")));
                return;
            case "GET":
                String where = call.query("where");
                List<JSONObject> found = find(path[0], where == null ? new JSONObject() : new JSONObject(where));
                // Rows come back in insertion order. The skip, order and keys query parameters are
                // ignored, unlike Bmob, which pages, sorts and trims the results by them.
                String limit = call.query("limit");
                int max = limit == null ? 100 : Integer.parseInt(limit);
                JSONArray results = new JSONArray();
                for (int i = 0; i < Math.min(max, found.size()); i++) results.put(visible(found.get(i)));
                JSONObject reply = new JSONObject().put("results", results);
                if ("1".equals(call.query("count"))) reply.put("count", found.size());
                call.json(200, reply);
                return;
            default:
                if (row == null) {
                    error(call, 101, "object not found for " + call.rest());
                } else if (call.method().equals("DELETE")) {
                    table.remove(path[1]);
                    call.json(200, new JSONObject().put("msg", "ok"));
                } else {
                    call.json(200, new JSONObject().put("updatedAt", apply(row, call.json()).getString("updatedAt")));
                }
        }
    }

    /** POST /2/files/{name}: stores the body and answers with the URL it is served under. */
    private synchronized void upload(Call call) throws Exception {
        String id = StandInServer.randomToken(8);
        files.put(id + "/" + call.rest(), call.body());
        String url = "https://" + HOST + "/files/" + id + "/" + URLEncoder.encode(call.rest(), "UTF-8").replace("+", "%20");
        call.json(200, new JSONObject().put("filename", call.rest()).put("url", url));
    }

    private synchronized void download(Call call) throws Exception {
        byte[] data = files.get(call.rest());
        if (data == null) error(call, 404, "no file " + call.rest());
        else call.bytes(200, "application/octet-stream", data);
    }
}
