/*
 * Fetches the official inbox and sends read or link-click acknowledgements over HTTP, keeping the
 * unread count and last inbox JSON in MessageCenterStore. load and ack capture the session
 * snapshot on the caller's thread, then run on one shared worker thread, check that snapshot is
 * still current, call the server and write results back only through runIfCurrent with that same
 * snapshot. When the inbox request fails, load falls back to the cached JSON and stored count.
 * Results reach callbacks through a Handler on the main looper.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.jishu_yanzheng.config.DeviceIdProvider;
import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfficialMessageClient {
    private static final String TAG = "OfficialMessageClient";
    private static final MediaType JSON =
            MediaType.parse("application/json; charset=utf-8");
    /**
     * Connect and read timeouts of 10 and 15 seconds, with the whole call capped at 30 seconds.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * One worker thread, so loads and acks from this class run one at a time in the order they
     * were submitted.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private OfficialMessageClient() {}

    public static MediaType jsonMediaType() {
        return JSON;
    }

    public static OkHttpClient httpClient() {
        return HTTP;
    }

    /**
     * Public so other code can send a load result to the main thread the same way this class does.
     */
    public static void notifyLoad(LoadCallback callback,
                                  List<Message> messages,
                                  int unreadCount,
                                  boolean networkOk,
                                  String error) {
        deliver(callback, messages, unreadCount, networkOk, error);
    }

    public static void notifyAck(AckCallback callback,
                                 int unreadCount,
                                 boolean success) {
        deliverAck(callback, unreadCount, success);
    }

    public interface LoadCallback {
        void onResult(List<Message> messages,
                      int unreadCount,
                      boolean networkOk,
                      String error);
    }

    public interface AckCallback {
        void onResult(int unreadCount, boolean success);
    }

    public interface InboxCallback {
        void onResult(int unreadCount, boolean ok);
    }

    /**
     * Built from one inbox item; a missing field becomes "", 0 or false, never null.
     */
    public static final class Message {
        public final String messageId;
        public final String title;
        public final String body;
        public final String linkUrl;
        public final String linkLabel;
        public final long createdAt;
        public final boolean read;
        public final boolean linkClicked;

        public Message(JSONObject json) {
            this.messageId = json.optString("message_id", "");
            this.title = json.optString("title", "");
            this.body = json.optString("body", "");
            this.linkUrl = json.optString("link_url", "");
            this.linkLabel = json.optString("link_label", "");
            this.createdAt = json.optLong("created_at", 0L);
            this.read = json.optBoolean("read", false);
            this.linkClicked = json.optBoolean("link_clicked", false);
        }

        public boolean hasLink() {
            return linkUrl != null && !linkUrl.trim().isEmpty();
        }

        public String displayLabel() {
            // A blank or missing label falls back to a fixed default text.
            return linkLabel == null || linkLabel.trim().isEmpty() ? "查看详情" : linkLabel;
        }
    }

    public static void fetchInbox(Context context, InboxCallback callback) {
        // Adapts load to the smaller callback, keeping only the unread count and whether the
        // network call succeeded.
        load(context, (messages, unreadCount, networkOk, error) -> {
            if (callback != null) callback.onResult(unreadCount, networkOk);
        });
    }

    public static void load(Context context, LoadCallback callback) {
        Context appContext = context.getApplicationContext();
        UserSessionManager manager = UserSessionManager.getInstance();
        // Taken before queuing, so the request runs for the session that was current when load was
        // called.
        PetRecord snapshot = manager.getSessionSnapshot();
        WORK.execute(() -> {
            List<Message> messages = new ArrayList<>();
            int unread = MessageCenterStore.getUnreadCount(appContext);
            boolean networkOk = false;
            String error = "";
            try {
                // If the session changed while the task waited in the queue, the task ends here
                // and the callback is not called.
                if (!manager.matchesSession(snapshot)) return;
                Request request = buildInboxRequest(snapshot.name, snapshot.appSessionToken);
                // A null request means no user id or token, so an error is reported with an empty
                // list and the stored count, without the cache fallback.
                if (request == null) {
                    error = "请先登录";
                    notifyLoad(callback, messages, unread, networkOk, error);
                    return;
                }
                try (Response response = HTTP.newCall(request).execute()) {
                    String raw = response.body() == null ? "" : response.body().string();
                    // A body that is not JSON throws here and ends in the catch below.
                    JSONObject payload = new JSONObject(raw);
                    JSONObject data = payload.optJSONObject("data");
                    // Success needs an HTTP 2xx status, a code of 200 and a data object; the
                    // server's message is only logged through the exception.
                    if (!response.isSuccessful() || payload.optInt("code") != 200 || data == null) {
                        throw new IllegalStateException(payload.optString("message", "消息加载失败"));
                    }
                    JSONArray array = data.optJSONArray("messages");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);
                            if (item != null) messages.add(new Message(item));
                        }
                    }
                    unread = Math.max(0, data.optInt("unread_count", 0));
                    networkOk = true;
                    // The whole data object is cached, and parseCached later reads its "messages"
                    // array back.
                    final String cachedJson = data.toString();
                    final int resultUnread = unread;
                    // The store is written only if runIfCurrent accepts the snapshot the request
                    // was made with.
                    manager.runIfCurrent(snapshot, () -> {
                        MessageCenterStore.setUnreadCount(appContext, resultUnread);
                        MessageCenterStore.putCachedMessages(appContext, cachedJson);
                    });
                }
            } catch (Exception exception) {
                Log.w(TAG, "load inbox failed", exception);
                // A failed request returns the cached messages and stored count with networkOk
                // false, so the UI can still show the last inbox.
                messages = parseCached(MessageCenterStore.getCachedMessages(appContext));
                unread = MessageCenterStore.getUnreadCount(appContext);
                error = "消息加载失败，请稍后重试";
            }
            notifyLoad(callback, messages, unread, networkOk, error);
        });
    }

    public static Request buildInboxRequest(String userId, String sessionToken) {
        if (userId == null || userId.isEmpty()
                || sessionToken == null || sessionToken.isEmpty()) {
            return null;
        }
        // The device id is URL-encoded and is "" when none is available.
        String url = "https://service.example/v1/messages/inbox?device_id="
                + Uri.encode(safeDeviceId());
        return new Request.Builder()
                .url(url)
                .header("X-AMI-APP-SESSION-TOKEN", sessionToken)
                .get()
                .build();
    }

    public static void ack(Context context,
                           String messageId,
                           boolean linkClick,
                           AckCallback callback) {
        Context appContext = context.getApplicationContext();
        UserSessionManager manager = UserSessionManager.getInstance();
        PetRecord snapshot = manager.getSessionSnapshot();
        WORK.execute(() -> {
            boolean ok = false;
            int unread = MessageCenterStore.getUnreadCount(appContext);
            try {
                // As in load, a changed session ends the task without calling the callback.
                if (!manager.matchesSession(snapshot)) return;
                String userId = snapshot.name;
                String sessionToken = snapshot.appSessionToken;
                if (userId == null || userId.isEmpty()
                        || sessionToken == null || sessionToken.isEmpty()) {
                    notifyAck(callback, unread, false);
                    return;
                }
                JSONObject body = new JSONObject()
                        .put("message_id", messageId)
                        .put("device_id", safeDeviceId())
                        .put("action", linkClick ? "link_click" : "read");
                Request request = new Request.Builder()
                        .url("https://service.example/v1/messages/ack")
                        .header("X-AMI-APP-SESSION-TOKEN", sessionToken)
                        .post(RequestBody.create(JSON, body.toString()))
                        .build();
                try (Response response = HTTP.newCall(request).execute()) {
                    String raw = response.body() == null ? "" : response.body().string();
                    JSONObject payload = new JSONObject(raw);
                    JSONObject data = payload.optJSONObject("data");
                    if (!response.isSuccessful()
                            || payload.optInt("code") != 200
                            || data == null) {
                        throw new IllegalStateException(
                                payload.optString("message", "ack failed"));
                    }
                    // If the server omits unread_count, the stored count read above is kept; for
                    // example a stored 3 stays 3.
                    unread = Math.max(0, data.optInt("unread_count", unread));
                    ok = true;
                    final int resultUnread = unread;
                    manager.runIfCurrent(snapshot,
                            () -> MessageCenterStore.setUnreadCount(appContext, resultUnread));
                }
            } catch (Exception exception) {
                Log.w(TAG, "ack failed", exception);
            }
            // On failure ok is false and unread stays the stored value.
            notifyAck(callback, unread, ok);
        });
    }

    /**
     * Malformed JSON stops parsing: the list keeps any items already added, or is empty.
     */
    public static List<Message> parseCached(String json) {
        List<Message> messages = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return messages;
        try {
            JSONArray array = new JSONObject(json).optJSONArray("messages");
            if (array == null) return messages;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) messages.add(new Message(item));
            }
        } catch (Exception ignored) {
        }
        return messages;
    }

    private static void deliver(LoadCallback callback,
                                List<Message> messages,
                                int unreadCount,
                                boolean networkOk,
                                String error) {
        // A new main-looper Handler is made for each delivery; a null callback is ignored.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onResult(messages, unreadCount, networkOk, error);
            }
        });
    }

    private static void deliverAck(AckCallback callback, int unreadCount, boolean success) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) callback.onResult(unreadCount, success);
        });
    }

    private static String safeDeviceId() {
        try {
            // A null id or an exception from the provider both give "", so the request builders
            // never get null.
            String value = DeviceIdProvider.get().getDeviceId();
            return value == null ? "" : value.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    public static String deviceId() {
        return safeDeviceId();
    }
}
