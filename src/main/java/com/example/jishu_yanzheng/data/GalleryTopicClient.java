/*
 * Sends gallery topic requests over HTTP on a small fixed executor and hands each outcome to a
 * GalleryRepository.Callback. Public entry points pass a Work to run. The worker methods build the
 * request, attach the session header, and read the reply through data(), which turns HTTP and
 * envelope errors into IOException codes. Session-bound calls check the session before sending and
 * again after the reply, and receipts are checked against what was sent. deliverResult maps any
 * exception from a Work through message() into one user-facing string.
 */
package com.example.jishu_yanzheng.data;

import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Client for gallery topic catalog, selection and edit requests. */
public final class GalleryTopicClient {
    private GalleryTopicClient() {}
    /**
     * produce may throw any exception; deliverResult turns it into a failure message instead of
     * letting it escape.
     */
    public interface Work<T> { T produce() throws Exception; }

    /** A validated topic create, rename or delete request. */
    public static final class Edit {
        private final CoverGenerationClient.Session session;
        private final String id;
        private final String method;
        private final String name;
        /**
         * The request id is made once per Edit, so submitting the same Edit again sends the same
         * request_id.
         */
        private final String request;
        /**
         * Zero for a create; otherwise the revision sent as expected_revision.
         */
        private final long revision;
        /**
         * A null topic means create, so id stays null and revision is 0. An existing topic must be
         * manageable, active and below Long.MAX_VALUE in revision, or construction throws before
         * any request id is made.
         */
        private Edit(CoverGenerationClient.Session session, GalleryTopic.Managed topic,
                     String name, String method) {
            this.session = session;
            this.id = topic == null ? null : topic.id;
            this.revision = topic == null ? 0L : topic.revision;
            this.method = method;
            if (topic != null && (!topic.canManage || !"active".equals(topic.status)
                            || topic.revision == Long.MAX_VALUE)) {
                throw new IllegalArgumentException("当前标签不可修改");
            }
            // Delete carries no name; create and rename keep the normalized form, which is also
            // what the receipt is checked against.
            this.name = "DELETE".equals(method) ? null : GalleryTopic.normalizedName(name);
            this.request = AssetIds.newRequestId("TOPIC_EDIT");
        }
    }

    /**
     * Two threads and an 8-slot queue: with both threads busy and 8 jobs waiting, the next execute
     * throws RejectedExecutionException, which run reports as a busy failure.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8),
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Each call is capped at 25 seconds in total. Redirects are not followed, so a 3xx reply is
     * not successful and becomes a topic_http_3xx error. Failed connections are not retried.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .callTimeout(25, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build();

    /**
     * Create has no topic, so it posts to the collection URL without expected_revision.
     */
    public static Edit create(CoverGenerationClient.Session session, String name) {
        return new Edit(session, null, name, "POST");
    }

    public static Edit rename(CoverGenerationClient.Session session, GalleryTopic.Managed topic, String name) {
        if (topic == null) throw new IllegalArgumentException("标签未确认");
        return new Edit(session, topic, name, "PATCH");
    }

    public static void execute(Edit edit, GalleryRepository.Callback<GalleryTopic.Managed> callback) {
        run(new CallableJob(edit, 3), callback);
    }

    public static Edit delete(CoverGenerationClient.Session session, GalleryTopic.Managed topic) {
        if (topic == null) throw new IllegalArgumentException("标签未确认");
        return new Edit(session, topic, null, "DELETE");
    }

    /**
     * Example: renaming topic t1 at revision 4 sends user_id, request_id, expected_revision 4 and
     * name as PATCH to base/v1/gallery/topics/t1. A delete sends the same body without name, using
     * DELETE.
     */
    static GalleryTopic.Managed submitEdit(Edit edit) throws Exception {
        edit.session.requireCurrent();
        JSONObject body = new JSONObject().put("user_id", edit.session.account.name)
                .put("request_id", edit.request);
        if (edit.id != null) body.put("expected_revision", edit.revision);
        if (edit.name != null) body.put("name", edit.name);
        // The id is percent-encoded so a slash or space in it cannot alter the path.
        String url = edit.session.base + "/v1/gallery/topics" + (edit.id == null
                ? "" : "/" + android.net.Uri.encode(edit.id));
        Request.Builder request = new Request.Builder().url(url).method(edit.method, RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), body.toString()));
        edit.session.applyHeader(request);
        JSONObject data = data(request.build());
        // This second check, after the reply, means a receipt is returned only if the session
        // check still passes once the network call is done.
        edit.session.requireCurrent();
        return GalleryTopic.verifyManagedReceipt(data, edit.id, edit.name,
                edit.revision, edit.request, "DELETE".equals(edit.method));
    }

    public static void mine(final CoverGenerationClient.Session session,
                            GalleryRepository.Callback<List<GalleryTopic.Managed>> callback) {
        run(new CallableJob(session, 0), callback);
    }

    static List<GalleryTopic.Managed> fetchMyTopics(CoverGenerationClient.Session session) throws Exception {
        session.requireCurrent();
        // The Uri builder encodes the account name as the user_id query parameter.
        String url = Uri.parse(session.base + "/v1/gallery/topics/mine")
                .buildUpon().appendQueryParameter("user_id", session.account.name).build().toString();
        Request.Builder request = new Request.Builder().url(url).get()
                .header("Cache-Control", "no-cache");
        session.applyHeader(request);
        List<GalleryTopic.Managed> result = GalleryTopic.Managed.parseList(data(request.build()));
        session.requireCurrent();
        return result;
    }

    /** Replaces the pet's topic selection with the given topic id, or clears it when the id is empty. */
    public static void save(final CoverGenerationClient.Session session, final String pet,
            final String expectedTarget, final long expectedRevision,
            GalleryRepository.Callback<GalleryTopic.Selection> callback) {
        run(() -> {
            session.requireCurrent();
            AssetIds.requireServerId(pet);
            // Negative or Long.MAX_VALUE revisions and a null target fail before any request.
            // message() maps this code to its generic text.
            if (expectedRevision < 0L || expectedRevision == Long.MAX_VALUE
                    || expectedTarget == null)
                throw new IOException("invalid_topic_revision");
            String request = AssetIds.newRequestId("TOPIC");
            // An empty target sends an empty topic_ids array; otherwise the array holds exactly
            // that one id.
            JSONObject body = new JSONObject().put("user_id", session.account.name)
                    .put("request_id", request).put("expected_topic_revision", expectedRevision)
                    .put("topic_ids", expectedTarget.isEmpty()
                            ? new JSONArray() : new JSONArray().put(expectedTarget));
            Request.Builder http = new Request.Builder().url(url(session, pet)).post(RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), body.toString()));
            session.applyHeader(http);
            JSONObject data = data(http.build());
            session.requireCurrent();
            // The receipt is checked against pet, target, revision and request id before the
            // selection is parsed from the same data.
            GalleryTopic.verifyReceipt(data, pet, expectedTarget, expectedRevision, request);
            return GalleryTopic.Selection.parse(data, pet);
        }, callback);
    }

    public static void get(final CoverGenerationClient.Session session, final String pet,
                           GalleryRepository.Callback<GalleryTopic.Selection> callback) {
        run(new MultiJob(session, 0, pet), callback);
    }

    static GalleryTopic.Selection fetchSelection(CoverGenerationClient.Session session,
            String pet) throws Exception {
        session.requireCurrent();
        AssetIds.requireServerId(pet);
        Request.Builder request = new Request.Builder().url(url(session, pet)).get()
                .header("Cache-Control", "no-cache");
        session.applyHeader(request);
        GalleryTopic.Selection selection = GalleryTopic.Selection.parse(data(request.build()), pet);
        session.requireCurrent();
        return selection;
    }

    public static void list(GalleryRepository.Callback<List<GalleryTopic>> callback) {
        run(new TransportAdapter(0), callback);
    }

    /**
     * Uses a fixed absolute URL with no session header and no session checks, unlike the other
     * fetches.
     */
    static List<GalleryTopic> fetchAllTopics() throws Exception {
        return GalleryTopic.parseCatalog(data(new Request.Builder().url("https://api.example/v1/gallery/topics")
                .header("Cache-Control", "no-cache").get().build()));
    }

    private static String url(CoverGenerationClient.Session session, String pet) {
        return session.base + "/v1/gallery/pet/" + Uri.encode(pet) + "/topics";
    }

    /**
     * Returns the data object of a reply shaped as code 200 plus data.
     */
    private static JSONObject data(Request request) throws Exception {
        String message = "";
        try (Response response = HTTP.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                try {
                    // An error body is parsed only when it is shorter than 8192 chars. A missing,
                    // large or non-JSON body leaves message empty.
                    String body = response.body() == null ? "" : response.body().string();
                    if (body.length() < 8192) message = new JSONObject(body).optString("message", "");
                } catch (Exception ignored) {
                }
                // only identifier-like server codes are carried into the error text
                if (message.matches("[a-z][a-z0-9_]{0,100}"))
                    throw new IOException("topic_http_" + response.code() + ":" + message);
                // Example: a 409 with message topic_name_taken becomes
                // topic_http_409:topic_name_taken. A message with uppercase letters or spaces is
                // dropped, leaving topic_http_409.
                throw new IOException("topic_http_" + response.code());
            }
            if (response.body() == null) throw new IOException("invalid_topic_response");
            String body = response.body().string();
            // The whole body is read before this length check, and replies over 262144 chars are
            // refused.
            if (body.length() > 262144) throw new IOException("invalid_topic_response");
            JSONObject object = new JSONObject(body);
            // A missing code or data field throws JSONException, which message() maps to the
            // generic text.
            if (object.getInt("code") != 200) throw new IOException("invalid_topic_response");
            return object.getJSONObject("data");
        }
    }

    /**
     * Order matters. topic_name is tested first, so topic_http_409:topic_name_taken yields the
     * name text, not the 409 text. A null or unmatched message gets the unconfirmed-result text.
     */
    private static String message(Exception e) {
        String message = e.getMessage();
        if (message != null && message.contains("topic_name")) {
            return "标签名称不可用或已存在，请重新加载后检查";
        }
        if (message != null && message.startsWith("topic_http_429")) {
            return "创建过于频繁或数量已达上限，请稍后再试";
        }
        if (message != null && message.startsWith("topic_http_409")) {
            return "标签已变化，请重新加载后检查";
        }
        if (message != null && (message.startsWith("topic_http_401") || message.startsWith("topic_http_403"))) {
            return "当前账号无权修改，请确认登录与标签归属";
        }
        if (message != null && message.startsWith("topic_http_404")) {
            return "标签接口暂不可用，请稍后重试";
        }
        return "主题结果尚未确认，请重新加载后重试";
    }

    /**
     * When the executor rejects the job, the failure is reported synchronously on the calling
     * thread.
     */
    private static <T> void run(Work<T> work, GalleryRepository.Callback<T> callback) {
        try {
            IO.execute(new CallbackDispatcher(callback, 2, work));
        } catch (RejectedExecutionException e) {
            callback.onFailure("主题请求繁忙，请稍后重试");
        }
    }

    // runs on the IO executor; the callback is invoked on that thread
    static <T> void deliverResult(GalleryRepository.Callback<T> callback, Work<T> work) {
        try {
            // Every exception from produce, including the IOException codes from data(), becomes
            // one message from message().
            callback.onSuccess(work.produce());
        } catch (Exception e) {
            callback.onFailure(message(e));
        }
    }
}
