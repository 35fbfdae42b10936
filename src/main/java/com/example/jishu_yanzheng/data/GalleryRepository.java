package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Client of the gallery servers. Public reads (the discover list, a pet's public metadata and its
 * display preview) need no login. The creator's management calls for a package (status, publish,
 * creator name) go to the management host with the stored tokens, and the publication calls
 * (publication, snapshot, cover, display information, withdraw) go to the base of a captured
 * CoverGenerationClient.Session. Replies are the envelope {code, message, data}. Callbacks run on
 * a worker thread; every caller hops to its UI thread itself.
 */
public final class GalleryRepository {
    static final String GALLERY_BASE = "https://gallery.example";
    static final String DISPLAY_BASE = "https://display.example";
    static final String MANAGE_BASE = "https://pet-gallery.example";
    static final String SHARE_URL = "https://sync-service.example/v1/pet/share";
    private static final String TAG = "GalleryRepository";
    private static final int MAX_BODY = 4 * 1024 * 1024;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType ZIP = MediaType.parse("application/zip");
    /** The public cover is polled every 2 s for at most a minute. */
    private static final long COVER_POLL_MS = 2000L;
    private static final int COVER_POLLS = 30;

    /** Redirects are never followed and a POST is never resent on a connection failure. */
    static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build();
    /** Package uploads; the publication screens wait up to 180 s for the reply. */
    private static final OkHttpClient UPLOAD = HTTP.newBuilder()
            .writeTimeout(120, TimeUnit.SECONDS)
            .callTimeout(170, TimeUnit.SECONDS)
            .build();
    static final ExecutorService WORK = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "ami-gallery");
        thread.setDaemon(true);
        return thread;
    });
    /** Replaceable in tests; by default the plain HTTP call of requestJson. */
    static StatusTransport statusTransport = new TransportAdapter(0);
    /** Request ids of snapshot uploads still on the wire. */
    private static final Set<String> UPLOADING = Collections.synchronizedSet(new HashSet<>());

    private GalleryRepository() {}

    public interface Callback<T> {
        void onSuccess(T value);

        void onFailure(String message);

        /** A reply the server refused; by default reported as its text "HTTP status:code". */
        default void onFailure(ApiFailure failure) {
            onFailure(failure.getMessage());
        }
    }

    /** A non-200 reply. httpStatus 0 means no reply arrived (network failure). */
    public static final class ApiFailure extends IOException {
        public final int httpStatus;
        public final String code;

        public ApiFailure(int httpStatus, String code) {
            super("HTTP " + httpStatus + (code == null || code.isEmpty() ? "" : ":" + code));
            this.httpStatus = httpStatus;
            this.code = code == null ? "" : code;
        }

        /** The publication moved past the expected revision; nothing was applied. */
        public boolean revisionConflict() {
            return httpStatus == 409 && "publication_revision_conflict".equals(code);
        }

        /** The request id was already used for a different request. */
        public boolean requestConflict() {
            return httpStatus == 409 && "publication_request_conflict".equals(code);
        }

        /** The topic selection sent with a snapshot was refused (topic gone or revision moved). */
        public boolean topicSelectionRejected() {
            return httpStatus == 409 && "publication_topic_rejected".equals(code);
        }
    }

    /** The publication state of one package and what the asking account may do with it. */
    public static final class Status {
        /** "private", "pending" (in review), "public", or "unknown". */
        public final String value;
        public final boolean ownershipKnown;
        public final boolean canPublish;
        /** Why canPublish is false: "not_creator", "auth_unavailable", "bmob_token_invalid"... */
        public final String permissionReason;
        public final String reviewReason;
        /** "publishing" or "withdrawing" while the server still runs that operation, else "". */
        public final String operation;

        public Status(String value, boolean ownershipKnown, boolean canPublish,
                      String permissionReason, String reviewReason, String operation) {
            this.value = value == null || value.isEmpty() ? "unknown" : value;
            this.ownershipKnown = ownershipKnown;
            this.canPublish = canPublish;
            this.permissionReason = permissionReason == null ? "" : permissionReason;
            this.reviewReason = reviewReason == null ? "" : reviewReason;
            this.operation = operation == null ? "" : operation;
        }

        static Status parse(JSONObject data) {
            return new Status(data.optString("status", "unknown"),
                    data.optBoolean("ownership_known", false), data.optBoolean("can_publish", false),
                    data.optString("permission_reason", ""), data.optString("review_reason", ""),
                    data.optString("operation_status", ""));
        }

        /** The login token was refused; the caller sends the user to log in again. */
        public boolean sessionInvalid() {
            return "bmob_token_invalid".equals(permissionReason);
        }

        /** The state to show: a running publish or withdraw wins over the stored state. */
        public String effectiveValue() {
            return operation.isEmpty() ? value : operation;
        }
    }

    public static final class Page {
        public final List<GalleryPet> pets;
        public final boolean hasMore;
        public final int nextOffset;

        public Page(List<GalleryPet> pets, boolean hasMore, int nextOffset) {
            this.pets = pets;
            this.hasMore = hasMore;
            this.nextOffset = nextOffset;
        }
    }

    /** One source of discover pages; load blocks until the callback has been called. */
    public interface PublicPageLoader {
        void load(int offset, int limit, boolean includeMine, Callback<Page> callback);
    }

    /** Runs one status request and returns its reply envelope. */
    public interface StatusTransport {
        JSONObject execute(Request request) throws IOException;
    }

    /** A status request built on the asking thread, run later by executeStatusNow. */
    public static final class StatusRequest {
        final Request request;
        final StatusTransport transport;

        StatusRequest(Request request, StatusTransport transport) {
            this.request = request;
            this.transport = transport;
        }
    }

    // ---- transport ----

    /**
     * Runs request and returns its envelope. A non-2xx reply comes back as an envelope whose code
     * is the HTTP status; only a failure to get a reply at all throws (unchecked).
     */
    public static JSONObject requestJson(Request request) {
        try {
            return envelope(HTTP.newCall(request));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    private static JSONObject envelope(Call call) throws IOException {
        int status;
        String body;
        try (Response response = call.execute()) {
            status = response.code();
            body = response.body() == null ? "" : response.body().string();
        } catch (IOException error) {
            throw new ApiFailure(0, "network_failure");
        }
        if (body.length() > MAX_BODY) throw new IOException("gallery_response_too_large");
        boolean ok = status >= 200 && status < 300;
        try {
            JSONObject envelope;
            try {
                envelope = new JSONObject(body);
            } catch (JSONException error) {
                if (ok) throw new IOException("gallery_response_invalid");
                envelope = new JSONObject();
            }
            if (!ok) {
                envelope.put("code", status);
                if (!envelope.has("message")) envelope.put("message", "http_" + status);
            }
            return envelope;
        } catch (JSONException error) {
            throw new IOException("gallery_response_invalid", error);
        }
    }

    /** The data object of a code-200 envelope; any other code becomes an ApiFailure. */
    static JSONObject data(JSONObject envelope) throws ApiFailure {
        int code = envelope.optInt("code", 0);
        if (code != 200) {
            String message = envelope.optString("message", "");
            throw new ApiFailure(code, message.matches("[a-z][a-z0-9_]{0,127}") ? message : "");
        }
        JSONObject data = envelope.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    private static Request.Builder get(String url) {
        return new Request.Builder().url(url).get().header("Cache-Control", "no-cache");
    }

    private static String petUrl(String base, String id) throws IOException {
        return base + "/v1/gallery/pet/" + AssetIds.requireServerId(id);
    }

    /** Identity of the stored login for the management host: user id plus both tokens. */
    private static void applyManagement(Request.Builder request, String userId) {
        request.header("X-AMI-USER-ID", userId)
                .header("X-AMI-BMOB-SESSION-TOKEN",
                        UserSessionManager.getInstance().getCurrentSessionToken());
        AppSessionClient.applyHeader(request);
    }

    /** The logged-in user id; with expected given, the login must still be that user. */
    private static String loggedInUser(String expected) throws IOException {
        String userId = UserSessionManager.getInstance().getUserId();
        if (userId == null || userId.trim().isEmpty()
                || (expected != null && !expected.equals(userId))) {
            throw new IOException("login_required");
        }
        return userId;
    }

    /** Network failures reach the callback as ApiFailure(0), other errors as their text. */
    static void fail(Callback callback, Exception error) {
        Throwable cause = error instanceof UncheckedIOException ? error.getCause() : error;
        if (cause instanceof ApiFailure) {
            callback.onFailure((ApiFailure) cause);
        } else {
            String message = cause.getMessage();
            callback.onFailure(message == null ? cause.getClass().getSimpleName() : message);
        }
    }

    // ---- read side: discover list ----

    /** Runs loader on the repository's worker; the callback is called from there. */
    public static void loadPublicPage(PublicPageLoader loader, int offset, int limit,
                                      boolean includeMine, Callback<Page> callback) {
        WORK.execute(() -> loader.load(offset, limit, includeMine, callback));
    }

    /** One page of the whole discover list, on the calling thread. */
    public static void listPublicPets(int offset, int limit, boolean includeMine,
                                      Callback<Page> callback) {
        refreshPublicPetsDirect("", offset, limit, includeMine, callback);
    }

    /** One page of one topic ("" for all), on the calling thread, without a cancel handle. */
    public static void refreshPublicPetsDirect(String topicId, int offset, int limit,
                                               boolean includeMine, Callback<Page> callback) {
        refreshPublicPetsCancellableNow(offset, limit, topicId, includeMine,
                new GalleryReadRequest(), callback);
    }

    /**
     * One page on the calling thread. Items that fail the negotiated-item check are left out
     * rather than failing the page. A cancelled request reports "gallery_read_cancelled".
     */
    public static void refreshPublicPetsCancellableNow(int offset, int limit, String topicId,
            boolean includeMine, GalleryReadRequest request, Callback<Page> callback) {
        Call call = null;
        Page page;
        try {
            if (offset < 0 || limit < 1 || limit > 50) throw new IOException("invalid_page");
            HttpUrl.Builder url = HttpUrl.get(GALLERY_BASE + "/v1/gallery/pets").newBuilder()
                    .addQueryParameter("offset", String.valueOf(offset))
                    .addQueryParameter("limit", String.valueOf(limit))
                    .addQueryParameter("display_preview", "1");
            String topic = topicId == null ? "" : topicId;
            if (!topic.isEmpty()) {
                if (!topic.matches("topic_[A-Za-z0-9_-]+")) throw new IOException("invalid_topic");
                url.addQueryParameter("topic_id", topic);
            }
            String userId = UserSessionManager.getInstance().getUserId();
            boolean mine = includeMine && userId != null && !userId.isEmpty();
            if (mine) url.addQueryParameter("include_mine", "1");
            Request.Builder http = get(url.build().toString());
            if (mine) applyManagement(http, userId);
            call = HTTP.newCall(http.build());
            request.attach(call);
            JSONObject data = data(envelope(call));
            JSONArray items = data.getJSONArray("pets");
            List<GalleryPet> pets = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                try {
                    pets.add(GalleryPet.fromPublicDisplayJson(items.getJSONObject(i), GALLERY_BASE));
                } catch (Exception invalid) {
                    Log.w(TAG, "public item left out: " + invalid.getMessage());
                }
            }
            page = new Page(pets, data.optBoolean("has_more", false),
                    data.optInt("next_offset", offset + items.length()));
        } catch (Exception error) {
            if (request.isCancelled()) callback.onFailure("gallery_read_cancelled");
            else fail(callback, error);
            return;
        } finally {
            if (call != null) request.detach(call);
        }
        callback.onSuccess(page);
    }

    // ---- read side: one public pet ----

    /** The public pet for a share or package id (share links, siblings, imported pets). */
    public static void fetchPublicPet(String id, Callback<GalleryPet> callback) {
        WORK.execute(new MessageNotifier(callback, id, 1));
    }

    /** The public pet with its display-preview summary, read from the display host. */
    public static void fetchPublicDisplayMetadata(String shareId, Callback<GalleryPet> callback) {
        WORK.execute(new MessageNotifier(callback, shareId, 0));
    }

    /** A pet that is no longer public fails, so a withdrawn share is never opened. */
    public static void fetchPublicPetMetadataNow(Callback callback, String id) {
        GalleryPet pet;
        try {
            JSONObject data = data(requestJson(get(petUrl(GALLERY_BASE, id) + "/metadata").build()));
            if (!"public".equals(data.optString("status", "public")))
                throw new IOException("public_pet_unavailable");
            pet = GalleryPet.fromJson(data, GALLERY_BASE);
        } catch (Exception error) {
            fail(callback, error);
            return;
        }
        new CallbackDispatcher(callback, 9, pet).run();
    }

    public static void fetchPublicDisplayMetadataNow(Callback callback, String shareId) {
        GalleryPet pet;
        try {
            JSONObject data = data(requestJson(get(petUrl(DISPLAY_BASE, shareId)
                    + "/metadata?display_preview=1").build()));
            pet = GalleryPet.fromPublicDisplayJson(data, DISPLAY_BASE);
        } catch (Exception error) {
            fail(callback, error);
            return;
        }
        new CallbackDispatcher(callback, 9, pet).run();
    }

    public static void succeedWithPet(Callback callback, GalleryPet pet) {
        callback.onSuccess(pet);
    }

    // ---- management of a package (stored login, management host) ----

    /**
     * Publication status and permission of a package for the logged-in account. Without a login
     * or tokens the result is an "auth_unavailable" status. The result is delivered only while
     * the login that asked is still the current one.
     */
    public static void getStatus(String packageId, Callback<Status> callback) {
        UserSessionManager sessions = UserSessionManager.getInstance();
        PetRecord account = sessions.getSessionSnapshot();
        if (account == null || (account.appSessionToken.isEmpty()
                && sessions.getCurrentSessionToken().isEmpty())) {
            callback.onSuccess(new Status("unknown", false, false, "auth_unavailable", "", ""));
            return;
        }
        Request.Builder request;
        try {
            request = get(HttpUrl.get(petUrl(MANAGE_BASE, packageId) + "/status").newBuilder()
                    .addQueryParameter("user_id", account.name).build().toString());
        } catch (IOException error) {
            fail(callback, error);
            return;
        }
        applyManagement(request, account.name);
        GalleryRepository$2 guard = new GalleryRepository$2(sessions, account);
        guard.execute(new MultiArgTask(new StatusRequest(request.build(), statusTransport),
                guard, callback, 2));
    }

    public static void executeStatusNow(StatusRequest request, GalleryRepository$2 guard,
                                        Callback callback) {
        Status status;
        try {
            status = statusOf(request.transport.execute(request.request));
        } catch (Exception error) {
            new ErrorNotifier(callback, error, 3).run();
            return;
        }
        guard.deliver(new CallbackDispatcher(callback, 8, status));
    }

    /** A 401 is a status (login refused), not a failure, so the caller can send the user to log in. */
    static Status statusOf(JSONObject envelope) throws ApiFailure {
        if (envelope.optInt("code", 0) == 401) {
            String reason = envelope.optString("message", "");
            return new Status("unknown", false, false,
                    "bmob_token_invalid".equals(reason) ? reason : "auth_unavailable", "", "");
        }
        return Status.parse(data(envelope));
    }

    public static void succeedWithStatus(Callback callback, Status status) {
        callback.onSuccess(status);
    }

    public static void failStatus(Callback callback, Exception error) {
        fail(callback, error);
    }

    /**
     * Publishes the account's shared package to the gallery; the result is the new status
     * ("public", "publishing" or "pending"). A server that has lost the shared package answers
     * shared_package_missing, and the caller then uploads it again with submit.
     */
    public static void publish(Context context, String packageId, String name, JSONObject metadata,
                               Callback<String> callback) {
        String userId = UserSessionManager.getInstance().getUserId();
        WORK.execute(new DeferredCall(packageId, name,
                metadata == null ? "{}" : metadata.toString(), userId == null ? "" : userId,
                context.getApplicationContext(), callback, 1));
    }

    public static void publishPetNow(String packageId, String name, String metadata, String userId,
                                     Context context, Callback callback) {
        String status;
        try {
            UserSessionManager sessions = UserSessionManager.getInstance();
            String owner = loggedInUser(userId);
            FormBody.Builder form = new FormBody.Builder()
                    .add("user_id", owner)
                    .add("bmob_session_token", sessions.getCurrentSessionToken())
                    .add("package_id", AssetIds.requireServerId(packageId))
                    .add("pet_name", name == null ? "" : name)
                    .add("creator_name", sessions.getNickname())
                    .add("metadata", metadata);
            AppSessionClient.applyForm(form);
            status = data(requestJson(new Request.Builder().url(MANAGE_BASE + "/v1/gallery/publish")
                    .post(form.build()).build())).getString("status");
            rememberSubmission(context, owner, packageId);
        } catch (Exception error) {
            fail(callback, error);
            return;
        }
        callback.onSuccess(status);
    }

    /**
     * Uploads the package again as the account's shared package, then publishes it. Throws at once
     * when the file is missing or nobody is logged in.
     */
    public static void submit(Context context, File packageFile, String packageId, String petName,
                              JSONObject meta, Callback<String> callback) throws IOException {
        if (packageFile == null || !packageFile.isFile())
            throw new FileNotFoundException("shared_package_file_missing");
        String userId = loggedInUser(null);
        WORK.execute(new PlaybackTask(packageFile, packageId, petName,
                meta == null ? "{}" : meta.toString(), userId, context.getApplicationContext(),
                callback));
    }

    public static void submitPackageNow(File packageFile, String packageId, String petName,
                                        String meta, String userId, Context context,
                                        Callback callback) {
        try {
            uploadPackageNow(packageFile, packageId, petName, userId);
        } catch (Exception error) {
            fail(callback, error);
            return;
        }
        publishPetNow(packageId, petName, meta, userId, context, callback);
    }

    /** Uploads the package as the account's shared package (the full package the gallery hands out). */
    public static void uploadPackageNow(File packageFile, String packageId, String petName,
                                        String userId) throws IOException {
        UserSessionManager sessions = UserSessionManager.getInstance();
        String owner = loggedInUser(userId);
        String phone = sessions.getPhone();
        MultipartBody.Builder form = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("package", packageFile.getName(),
                        RequestBody.create(ZIP, packageFile))
                .addFormDataPart("user_id", owner)
                .addFormDataPart("user_phone", phone == null ? "" : phone)
                .addFormDataPart("bmob_session_token", sessions.getCurrentSessionToken())
                .addFormDataPart("source", "gallery_submit")
                .addFormDataPart("pet_name", petName == null ? "" : petName)
                .addFormDataPart("package_id", AssetIds.requireServerId(packageId))
                .addFormDataPart("as_meme", "false");
        AppSessionClient.applyForm(form);
        data(envelope(UPLOAD.newCall(new Request.Builder().url(SHARE_URL)
                .post(form.build()).build())));
    }

    /** Sets the creator name shown on one of the account's public packages. */
    public static void renameCreator(Context context, String packageId, String name,
                                     Callback<String> callback) {
        WORK.execute(new DeferredStaticCall(packageId, context.getApplicationContext(), name,
                callback, 7));
    }

    public static void renameCreatorNow(String packageId, Context context, String name,
                                        Callback callback) {
        String result;
        try {
            String userId = UserSessionManager.getInstance().requireUserId(context);
            FormBody.Builder form = new FormBody.Builder()
                    .add("user_id", userId)
                    .add("bmob_session_token",
                            UserSessionManager.getInstance().getCurrentSessionToken())
                    .add("creator_name", name == null ? "" : name.trim());
            AppSessionClient.applyForm(form);
            result = data(requestJson(new Request.Builder()
                    .url(petUrl(MANAGE_BASE, packageId) + "/creator").post(form.build()).build()))
                    .optString("creator_name", name);
        } catch (Exception error) {
            fail(callback, error);
            return;
        }
        callback.onSuccess(result);
    }

    // ---- this device's submission index ----

    private static SharedPreferences submissions(Context context) {
        return context.getSharedPreferences("gallery_submissions", Context.MODE_PRIVATE);
    }

    private static synchronized void rememberSubmission(Context context, String userId,
                                                        String packageId) {
        Set<String> ids = new HashSet<>(submissions(context).getStringSet(userId,
                Collections.emptySet()));
        if (ids.add(packageId)) submissions(context).edit().putStringSet(userId, ids).apply();
    }

    /** Packages the logged-in account published from this device (本机投稿索引). */
    public static synchronized Iterable<String> submittedPackageIds(Context context) {
        String userId = UserSessionManager.getInstance().getUserId();
        if (userId == null || userId.isEmpty()) return Collections.emptyList();
        return new ArrayList<>(submissions(context).getStringSet(userId, Collections.emptySet()));
    }

    /**
     * After the server denied ownership ("not_creator"), forgets the package (and the pet
     * directory name it was indexed under) so this device stops managing it.
     */
    public static synchronized void clearUnauthorizedManagementTokens(Context context,
            String packageId, String userId, String rootName) {
        if (userId == null || userId.isEmpty()) return;
        Set<String> ids = new HashSet<>(submissions(context).getStringSet(userId,
                Collections.emptySet()));
        boolean changed = ids.remove(packageId) | (rootName != null && ids.remove(rootName));
        if (changed) submissions(context).edit().putStringSet(userId, ids).apply();
    }

    // ---- publication side (captured Session, session.base) ----

    /** The published manifest: publication_revision, publication, display_title. */
    public static void getPublication(CoverGenerationClient.Session session, String pet,
                                      Callback<JSONObject> callback) {
        WORK.execute(new MultiArgTask(session, pet, callback, 10));
    }

    public static void readPublicationNow(CoverGenerationClient.Session session, String pet,
                                          Callback callback) {
        JSONObject data;
        try {
            session.requireCurrent();
            Request.Builder request = get(petUrl(session.base, pet) + "/publication");
            session.applyHeader(request);
            data = data(envelope(HTTP.newCall(request.build())));
            data.getLong("publication_revision");
            data.getString("display_title");
            session.requireCurrent();
        } catch (Exception error) {
            new ErrorNotifier(callback, error, 2).run();
            return;
        }
        new CallbackJsonTask(callback, data, 0).run();
    }

    public static void succeedPublication(Callback callback, JSONObject data) {
        callback.onSuccess(data);
    }

    public static void failPublication(Callback callback, Exception error) {
        fail(callback, error);
    }

    /** Status of the pet for the session's account, on the calling thread. */
    public static Status readCurrentStatus(CoverGenerationClient.Session session, String pet)
            throws Exception {
        session.requireCurrent();
        Request.Builder request = get(petUrl(session.base, pet) + "/status");
        session.applyHeader(request);
        Status status = statusOf(statusTransport.execute(request.build()));
        session.requireCurrent();
        return status;
    }

    /** True when the public metadata shows the pet public at exactly this revision. */
    public static boolean currentPublicRevision(CoverGenerationClient.Session session, String pet,
                                                long revision) throws Exception {
        session.requireCurrent();
        JSONObject data = data(envelope(HTTP.newCall(
                get(petUrl(session.base, pet) + "/metadata").build())));
        session.requireCurrent();
        return "public".equals(data.optString("status"))
                && data.optLong("publication_revision", -1L) == revision;
    }

    public static void publishSnapshot(CoverGenerationClient.Session session, File zip, String pet,
                                       String title, long expectedRevision, String requestId,
                                       Callback<JSONObject> callback) {
        publishSnapshot(session, zip, pet, title, expectedRevision, requestId, null, callback);
    }

    /**
     * Uploads a publication archive as revision expectedRevision + 1, with the topic intent
     * {topic_ids, expected_topic_revision} when given. The receipt goes to onSuccess; a refused
     * snapshot (revision, request or topic conflict) to onFailure(ApiFailure). The same request
     * is never on the wire twice at once.
     */
    public static void publishSnapshot(CoverGenerationClient.Session session, File zip, String pet,
                                       String title, long expectedRevision, String requestId,
                                       JSONObject topicIntent, Callback<JSONObject> callback) {
        if (!UPLOADING.add(requestId)) {
            callback.onFailure("publication_upload_in_flight");
            return;
        }
        WORK.execute(new SessionTask(session, pet, expectedRevision, requestId, zip, title,
                topicIntent == null ? null : topicIntent.toString(), callback,
                () -> UPLOADING.remove(requestId)));
    }

    public static void publishSnapshotNow(CoverGenerationClient.Session session, String pet,
                                          long expectedRevision, String requestId, File zip,
                                          String title, String topicIntent, Callback callback,
                                          Runnable onDone) {
        JSONObject receipt;
        try {
            session.requireCurrent();
            if (topicIntent != null) copyPublicationTopicIntent(new JSONObject(topicIntent));
            MultipartBody.Builder form = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("package", requestId + ".zip", RequestBody.create(ZIP, zip))
                    .addFormDataPart("user_id", session.account.name)
                    .addFormDataPart("title", title == null ? "" : title)
                    .addFormDataPart("expected_revision", String.valueOf(expectedRevision))
                    .addFormDataPart("request_id", requestId);
            if (topicIntent != null) form.addFormDataPart("topic_intent", topicIntent);
            session.applyForm(form);
            Request.Builder request = new Request.Builder()
                    .url(petUrl(session.base, pet) + "/publication").post(form.build());
            session.applyHeader(request);
            receipt = data(envelope(UPLOAD.newCall(request.build())));
            session.requireCurrent();
        } catch (Exception error) {
            onDone.run();
            new ErrorNotifier(callback, error, 1).run();
            return;
        }
        onDone.run();
        new CallbackJsonTask(callback, receipt, 2).run();
    }

    public static void succeedPublishSnapshot(Callback callback, JSONObject receipt) {
        callback.onSuccess(receipt);
    }

    public static void failPublishSnapshot(Callback callback, Exception error) {
        fail(callback, error);
    }

    /**
     * Sets the publication cover (the cover body saved in the pending record: a cover descriptor
     * or "null") as revision expectedRevision + 1. The receipt carries committed_revision and
     * publication_revision.
     */
    public static void updateSnapshotCover(CoverGenerationClient.Session session, String pet,
                                           long expectedRevision, String requestId,
                                           Context context, String coverBody,
                                           Callback<JSONObject> callback) {
        WORK.execute(new UserOperationStepTask(session, pet, expectedRevision, requestId,
                context, coverBody, callback));
    }

    public static void updateSnapshotCoverNow(CoverGenerationClient.Session session, String pet,
                                              long expectedRevision, String requestId,
                                              Context context, String coverBody,
                                              Callback callback) {
        JSONObject receipt;
        try {
            session.requireCurrent();
            JSONObject body = new JSONObject()
                    .put("user_id", session.account.name)
                    .put("request_id", requestId)
                    .put("expected_revision", expectedRevision)
                    .put("cover", new JSONTokener(coverBody).nextValue());
            Request.Builder request = new Request.Builder()
                    .url(petUrl(session.base, pet) + "/publication/cover")
                    .post(RequestBody.create(JSON, body.toString()));
            session.applyHeader(request);
            receipt = data(envelope(HTTP.newCall(request.build())));
            session.requireCurrent();
        } catch (Exception error) {
            new ErrorNotifier(callback, error, 0).run();
            return;
        }
        new CallbackJsonTask(callback, receipt, 1).run();
    }

    public static void succeedSnapshotCover(Callback callback, JSONObject receipt) {
        callback.onSuccess(receipt);
    }

    public static void failSnapshotCover(Callback callback, Exception error) {
        fail(callback, error);
    }

    /**
     * Validated deep copy of a topic intent {topic_ids: [at most one "topic_…"],
     * expected_topic_revision: n ≥ 0}; null stays null.
     */
    public static JSONObject copyPublicationTopicIntent(JSONObject intent) throws Exception {
        if (intent == null) return null;
        JSONArray ids = intent.getJSONArray("topic_ids");
        if (ids.length() > 1) throw new IOException("invalid_topic_intent");
        JSONArray copy = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Object id = ids.get(i);
            if (!(id instanceof String) || !((String) id).matches("topic_[A-Za-z0-9_-]+"))
                throw new IOException("invalid_topic_intent");
            copy.put(id);
        }
        return new JSONObject().put("topic_ids", copy).put("expected_topic_revision",
                GalleryTopic.nonnegative(intent, "expected_topic_revision"));
    }

    /** The public display information (title, cover, revision) of the session account's pet. */
    public static void readDisplayInformation(CoverGenerationClient.Session session, String pet,
                                              Callback<GalleryPet> callback) {
        WORK.execute(new DeferredStaticCall(session.base, pet, session.account.name, callback, 8));
    }

    /** The pet's public metadata, refused unless userId is its creator. */
    public static void fetchDisplayMetadataNow(String base, String pet, String userId,
                                               Callback callback) {
        GalleryPet entry;
        try {
            JSONObject data = data(requestJson(get(petUrl(base, pet) + "/metadata").build()));
            if (!userId.equals(data.optString("creator_user_id")))
                throw new ApiFailure(403, "not_creator");
            entry = GalleryPet.fromJson(data, base);
        } catch (Exception error) {
            fail(callback, error);
            return;
        }
        new CallbackDispatcher(callback, 9, entry).run();
    }

    /**
     * Saves the display title, and the cover when coverAssetId is not empty (coverImage, may be
     * null, uploads its bytes; coverSha256 names them). existingTitle is the title the edit was
     * made from: a server title that differs fails with 409 gallery_title_conflict. The result
     * is the updated public item.
     */
    public static void updateDisplayInformation(CoverGenerationClient.Session session, String pet,
            String title, String existingTitle, File coverImage, String coverAssetId,
            String coverSha256, Callback<GalleryPet> callback) {
        WORK.execute(() -> {
            GalleryPet entry;
            try {
                session.requireCurrent();
                MultipartBody.Builder form = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("user_id", session.account.name)
                        .addFormDataPart("title", title == null ? "" : title)
                        .addFormDataPart("expected_title", existingTitle == null ? "" : existingTitle)
                        .addFormDataPart("cover_asset_id", coverAssetId == null ? "" : coverAssetId)
                        .addFormDataPart("cover_sha256", coverSha256 == null ? "" : coverSha256);
                if (coverImage != null) form.addFormDataPart("cover", coverImage.getName(),
                        RequestBody.create(MediaType.parse("image/png"), coverImage));
                session.applyForm(form);
                Request.Builder request = new Request.Builder()
                        .url(petUrl(session.base, pet) + "/display").post(form.build());
                session.applyHeader(request);
                entry = GalleryPet.fromJson(data(envelope(UPLOAD.newCall(request.build()))),
                        session.base);
                session.requireCurrent();
            } catch (Exception error) {
                new ErrorNotifier(callback, error, 4).run();
                return;
            }
            new CallbackDispatcher(callback, 9, entry).run();
        });
    }

    public static void failDisplayUpdate(Callback callback, Exception error) {
        fail(callback, error);
    }

    /** Waits until the cover is the public cover of a public pet; that pet is the result. */
    public static void awaitPublicCover(CoverGenerationClient.Session session, String coverAssetId,
                                        Callback<GalleryPet> callback) {
        try {
            session.requireCurrent();
        } catch (IOException error) {
            fail(callback, error);
            return;
        }
        WORK.execute(new MultiArgTask(session.base, coverAssetId, callback, 9));
    }

    public static void awaitCoverSync(String base, String coverAssetId, Callback callback) {
        for (int attempt = 0; attempt < COVER_POLLS; attempt++) {
            try {
                if (attempt > 0) Thread.sleep(COVER_POLL_MS);
                JSONObject envelope = envelope(HTTP.newCall(get(base + "/v1/gallery/cover/"
                        + AssetIds.requireServerId(coverAssetId)).build()));
                if (envelope.optInt("code") == 200) {
                    JSONObject data = data(envelope);
                    if (coverAssetId.equals(data.optString("cover_asset_id"))) {
                        new CallbackDispatcher(callback, 9, GalleryPet.fromJson(data, base)).run();
                        return;
                    }
                }
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception transientError) {
                Log.w(TAG, "public cover not readable yet: " + transientError.getMessage());
            }
        }
        new CallbackTask(1, callback).run();
    }

    public static void failCoverSyncPending(Callback callback) {
        callback.onFailure("public_cover_sync_pending");
    }

    /**
     * Takes the pet off the gallery; the pet itself stays in the console. The result is the new
     * status ("private"). Failures are texts meant for the user.
     */
    public static void withdraw(CoverGenerationClient.Session session, String pet,
                                Callback<String> callback) {
        try {
            session.requireCurrent();
            String url = petUrl(session.base, pet);
            Request.Builder withdraw = new Request.Builder().url(url + "/withdraw")
                    .post(RequestBody.create(JSON, new JSONObject()
                            .put("user_id", session.account.name)
                            .put("request_id", AssetIds.newRequestId("WITHDRAW")).toString()));
            Request.Builder confirm = get(url + "/status");
            session.applyHeader(withdraw);
            session.applyHeader(confirm);
            WORK.execute(new DeferredStaticCall(withdraw.build(), confirm.build(),
                    new GalleryRepository$3(session), callback, 0));
        } catch (Exception error) {
            callback.onFailure(withdrawalMessage(error));
        }
    }

    /**
     * A withdraw reply already saying "private" is the server's receipt. Otherwise the status is
     * read once more, and anything but "private" leaves the outcome unconfirmed.
     */
    public static void withdrawNow(Request withdraw, Request confirm, GalleryRepository$3 guard,
                                   Callback callback) {
        try {
            if ("private".equals(data(requestJson(withdraw)).optString("status"))) {
                guard.deliver(new MessageNotifier(callback, "private", 3));
            } else if ("private".equals(statusOf(requestJson(confirm)).effectiveValue())) {
                guard.deliver(new MessageNotifier(callback, "private", 2));
            } else {
                new CallbackTask(0, callback).run();
            }
        } catch (Exception error) {
            callback.onFailure(withdrawalMessage(error));
        }
    }

    private static String withdrawalMessage(Exception error) {
        Throwable cause = error instanceof UncheckedIOException ? error.getCause() : error;
        int status = cause instanceof ApiFailure ? ((ApiFailure) cause).httpStatus : -1;
        if (status == 401) return "登录状态已失效，请重新登录后再取消公开";
        if (status == 403) return "只有创作者本人可以取消公开展示";
        if (status == 0) return "网络连接失败，请稍后重试";
        return "取消公开失败，请稍后重试";
    }

    public static void succeedWithdrawal(Callback callback, String status) {
        callback.onSuccess(status);
    }

    public static void succeedWithdrawalReceipt(Callback callback, String status) {
        Log.i(TAG, "withdrawal confirmed by the server's receipt");
        succeedWithdrawal(callback, status);
    }

    public static void failWithdrawalUnconfirmed(Callback callback) {
        callback.onFailure("取消公开结果尚未确认，请稍后刷新查看");
    }
}
