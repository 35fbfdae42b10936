// Stand-in for the Bmob SDK (no registry serves it). initialize keeps the application Context, in
// whose SharedPreferences the current user is kept. The public static helpers below are the
// stand-in's own plumbing: HTTPS requests to the loopback stand-in server at https://bmob.example
// (see stubs/standin/BmobEndpoints), run on a background thread, with results delivered on the
// Android main thread, and the mapping between objects and JSON.
package cn.bmob.v3;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.bmob.v3.exception.BmobException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bmob {
    public static final String BASE_URL = "https://bmob.example";
    static volatile Context context;

    private static final ExecutorService WORKER = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "bmob-standin");
        thread.setDaemon(true);
        return thread;
    });

    public interface Work<T> {
        T run() throws Exception;
    }

    public interface Done<T> {
        void done(T value, BmobException error);
    }

    /**
     * applicationId is ignored in this stub, unlike the Bmob SDK, which uses it to identify the
     * app to its service.
     */
    public static void initialize(Context ctx, String applicationId) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    /**
     * Null before initialize; then the process's current Application. Under Robolectric every test
     * gets a new Application in the same JVM, and the one kept by an earlier test would still hold
     * that test's current user.
     */
    static Context context() {
        if (context == null) return null;
        Application current = ActivityThread.currentApplication();
        return current != null ? current : context;
    }

    /** Runs work on a background thread and hands its result or error to done on the main thread. */
    public static <T> void async(Work<T> work, Done<T> done) {
        WORKER.execute(() -> {
            T value = null;
            BmobException error = null;
            try {
                value = work.run();
            } catch (BmobException e) {
                error = e;
            } catch (IOException e) {
                error = new BmobException(9016, "network: " + e);
            } catch (Exception e) {
                error = new BmobException(9015, String.valueOf(e));
            }
            T result = value;
            BmobException failure = error;
            new Handler(Looper.getMainLooper()).post(() -> done.done(result, failure));
        });
    }

    public static JSONObject request(String method, String path, JSONObject body) throws Exception {
        byte[] bytes = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        return request(method, path, bytes, "application/json; charset=utf-8");
    }

    /** Sends one request with the current user's session token; a non-2xx reply throws its {code, error}. */
    public static JSONObject request(String method, String path, byte[] body, String contentType) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        String token = BmobUser.currentSessionToken();
        if (token != null) connection.setRequestProperty("X-Bmob-Session-Token", token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = "";
        if (in != null) {
            try (InputStream stream = in) {
                text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (status >= 400) throw new BmobException(json.optInt("code", status), json.optString("error", "http " + status));
        return json;
    }

    static String table(Class<?> type) {
        return BmobUser.class.isAssignableFrom(type) ? "_User" : type.getSimpleName();
    }

    static String path(Class<?> type) {
        return BmobUser.class.isAssignableFrom(type) ? "/1/users" : "/1/classes/" + type.getSimpleName();
    }

    /** The class argument a listener subclass gives its generic listener type, e.g. PetLike in FindListener<PetLike>. */
    static Class<?> typeArgument(Object listener) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (argument instanceof Class) return (Class<?>) argument;
                if (argument instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) argument).getRawType();
            }
        }
        return null;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /** The object's non-null columns; objectId, createdAt and the session token are not columns. */
    static JSONObject toJson(BmobObject object) throws Exception {
        JSONObject json = new JSONObject();
        for (Field field : fields(object.getClass())) {
            if (field.getDeclaringClass() == BmobObject.class || field.getName().equals("sessionToken")) continue;
            Object value = field.get(object);
            if (value != null) json.put(field.getName(), toValue(value));
        }
        return json;
    }

    private static Object toValue(Object value) throws Exception {
        if (value instanceof BmobObject) {
            BmobObject pointer = (BmobObject) value;
            return new JSONObject().put("__type", "Pointer")
                    .put("className", table(pointer.getClass())).put("objectId", pointer.getObjectId());
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) array.put(item == null ? JSONObject.NULL : toValue(item));
            return array;
        }
        if (value instanceof Map) {
            JSONObject map = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), e.getValue() == null ? JSONObject.NULL : toValue(e.getValue()));
            }
            return map;
        }
        return value;
    }

    static <T> T fromJson(JSONObject json, Class<T> type) throws Exception {
        T object = type.getDeclaredConstructor().newInstance();
        for (Field field : fields(type)) {
            if (json.has(field.getName())) {
                field.set(object, fromValue(json.get(field.getName()), field.getGenericType()));
            }
        }
        return object;
    }

    private static Object fromValue(Object value, Type type) throws Exception {
        if (value == null || value == JSONObject.NULL) return null;
        Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (raw == Integer.class || raw == int.class) return ((Number) value).intValue();
        if (raw == Long.class || raw == long.class) return ((Number) value).longValue();
        if (raw == Double.class || raw == double.class) return ((Number) value).doubleValue();
        if (raw == String.class) return String.valueOf(value);
        if (BmobObject.class.isAssignableFrom(raw)) return fromJson((JSONObject) value, raw);
        if (List.class.isAssignableFrom(raw)) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromValue(array.get(i), argument(type, 0)));
            return list;
        }
        if (Map.class.isAssignableFrom(raw)) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromValue(object.get(key), argument(type, 1)));
            }
            return map;
        }
        return value;
    }

    private static Type argument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }
}
