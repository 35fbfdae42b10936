/*
 * Loads and saves the signed-in account's profile over HTTP, with each call tied to a session
 * snapshot. The public entry points check the session and token, then run the work on a two-thread
 * pool. runRequest fetches or posts, stores the returned profile through
 * AccountProfileCache.accept, and hands the outcome to the Callback through an executor. Cache
 * writes and callbacks are wrapped in UserSessionManager.runIfCurrent for the captured session. A
 * successful call reports the profile read back from the cache, and a 409 on an update or upload
 * re-fetches the profile before onConflict runs.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

public final class AccountProfileClient {
    private static final String ENV = "https://profile.example";
    /**
     * Redirects are not followed, so a 3xx response counts as unsuccessful and ends in
     * readProfile's failure handling.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).callTimeout(40, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).build();
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    public interface Transport { AccountProfile read(Request request) throws Exception; }

    /**
     * onConflict falls back to onFailure with a fixed message, and onFailure does nothing by
     * default, so only onSuccess must be implemented.
     */
    public abstract static class Callback {
        public void onConflict(AccountProfile current) {
            onFailure("资料已变化或暂不可用，已尝试刷新；请核对后重新保存");
        }
        public void onFailure(String reason) {}
        public abstract void onSuccess(AccountProfile profile);
    }

    private AccountProfileClient() {}

    public static void fetch(Context context, PetRecord session, Callback callback) { execute(context, session, null, null, callback); }

    public static void refresh(Context context, Callback callback) {
        fetch(context, UserSessionManager.getInstance().getSessionSnapshot(), callback);
    }

    public static void update(Context context, PetRecord session, long revision, String field, String value, Callback callback) {
        try {
            execute(context, session, request(session, "/v1/profile/update", updateBody(revision, field, value)), null, callback);
        } catch (Exception e) {
            failure(session, callback, "资料输入无效，请检查后重试");
        }
    }

    /**
     * The JPEG is deleted here when building the request fails; otherwise execute or runRequest
     * deletes it.
     */
    public static void uploadAvatar(Context context, PetRecord session, long revision, File jpeg, Callback callback) {
        try {
            execute(context, session, request(session, "/v1/profile/avatar", avatarBody(revision, jpeg)), jpeg, callback);
        } catch (Exception e) {
            if (jpeg != null) jpeg.delete();
            failure(session, callback, "头像文件无效，请重新选择");
        }
    }

    public static RequestBody updateBody(long revision, String field, String value) throws JSONException {
        // Only nickname or signature may change, revision must be at least 1 and value non-null.
        // For example, revision 3 with nickname "a" gives
        // {"revision":3,"changes":{"nickname":"a"}}. update catches the exception and reports
        // invalid input.
        if (revision < 1 || !("nickname".equals(field) || "signature".equals(field)) || value == null)
            throw new IllegalArgumentException("invalid_profile_update");
        JSONObject changes = new JSONObject().put(field, value);
        JSONObject root = new JSONObject().put("revision", revision).put("changes", changes);
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), root.toString());
    }

    public static RequestBody avatarBody(long revision, File jpeg) {
        // Rejects a revision below 1 and a missing, non-regular or empty file. The form carries
        // revision as text and the file as the avatar part.
        if (revision < 1 || jpeg == null || !jpeg.isFile() || jpeg.length() == 0)
            throw new IllegalArgumentException("invalid_avatar_upload");
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("revision", Long.toString(revision))
                .addFormDataPart("avatar", "avatar.jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpeg)).build();
    }

    public static AccountProfile cached(Context context) {
        UserSessionManager boundary = UserSessionManager.getInstance();
        PetRecord session = boundary.getSessionSnapshot();
        // The one-element array lets the lambda assign the result. It stays null when runIfCurrent
        // does not run the lambda or when nothing is cached.
        final AccountProfile[] out = new AccountProfile[1];
        boundary.runIfCurrent(session, () -> loadCachedProfile(out, context, session));
        return out[0];
    }

    static void loadCachedProfile(AccountProfile[] out, Context context, PetRecord session) {
        out[0] = AccountProfileCache.get(context).read(ENV, session.name);
    }

    public static Object avatarModel(Context context, AccountProfile profile) {
        return AccountProfileCache.get(context).avatarModel(ENV, profile);
    }

    private static void execute(Context context, PetRecord session, Request request, File temp, Callback callback) {
        UserSessionManager boundary = UserSessionManager.getInstance();
        // A session that no longer matches is dropped without any callback, but the temporary file
        // is still removed.
        if (!boundary.matchesSession(session)) {
            if (temp != null) temp.delete();
            return;
        }
        // appSessionToken is sent as the session token, so without it no request can succeed.
        if (session.appSessionToken.isEmpty()) {
            if (temp != null) temp.delete();
            failure(session, callback, "应用会话准备中，请稍后重试");
            return;
        }
        AccountProfileCache cache = AccountProfileCache.get(context.getApplicationContext());
        // Network work runs on the IO pool; results are handed back on the main thread.
        IO.execute(() -> startRequest(boundary, session, cache, request, temp, callback));
    }

    static void startRequest(UserSessionManager boundary, PetRecord session, AccountProfileCache cache,
            Request request, File temp, Callback callback) {
        runRequest(boundary, session, cache, request, temp, callback,
                AccountProfileClient::readProfile, new RunnableConsumer());
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runRequest(UserSessionManager boundary, PetRecord session, AccountProfileCache cache,
            Request request, File temp, Callback callback, Transport transport,
            Consumer<Runnable> executor) {
        try {
            // Checked again on the worker thread because the session may have changed while the
            // task waited. Returning here still deletes temp in finally.
            if (!boundary.matchesSession(session)) return;
            // A null request means a plain fetch, so the GET is built here with the session's
            // token.
            AccountProfile profile =
                    transport.read(request == null ? request(session, "/v1/profile", null) : request);
            publish(boundary, cache, session, profile, temp);
            // No failure is passed, so the callback gets whatever the cache holds after accept,
            // which may be a stored profile with an equal or higher revision.
            deliver(boundary, cache, session, callback, null, executor);
        } catch (ApiFailure failure) {
            // Only update and upload pass a request, so a 409 on a plain fetch gets the service
            // message below. A failed re-fetch is ignored, and onConflict receives the cached
            // profile, possibly null.
            if (failure.code == 409 && request != null) {
                if (!boundary.matchesSession(session)) return;
                // Refresh the cached profile before reporting the conflict.
                try {
                    AccountProfile current =
                            transport.read(request(session, "/v1/profile", null));
                    publish(boundary, cache, session, current, null);
                } catch (Exception ignored) {}
                executor.accept(() -> dispatchConflict(boundary, session, callback, cache));
                return;
            }
            // 401 and 403 get the session message; any other code, such as 500, gets the service
            // message.
            String reason = failure.code == 401 || failure.code == 403
                    ? "应用会话暂不可用，请稍后重试" : "资料服务暂不可用，请稍后重试";
            deliver(boundary, cache, session, callback, reason, executor);
        } catch (Exception e) {
            deliver(boundary, cache, session, callback, "资料加载或保存失败，请检查网络后重试", executor);
        } finally {
            // Runs after publish has used the file, and on every path out of the try, including
            // the early return.
            if (temp != null) temp.delete();
        }
    }

    public static Request buildRequest(String baseUrl, String token, String path, RequestBody body) {
        // The token is empty when request was given a null session. A null body builds a GET,
        // otherwise a POST.
        Request.Builder builder = new Request.Builder().url(baseUrl + path)
                .header("X-AMI-APP-SESSION-TOKEN", token)
                .header("Cache-Control", "no-cache");
        return (body == null ? builder.get() : builder.post(body)).build();
    }

    private static Request request(PetRecord session, String path, RequestBody body) {
        return buildRequest(ENV, session == null ? "" : session.appSessionToken, path, body);
    }

    static AccountProfile readProfile(Request request) throws Exception {
        try (Response response = HTTP.newCall(request).execute()) {
            // A missing body is read as an empty object. A body that is not JSON throws
            // JSONException, which reaches runRequest's generic branch even for an HTTP error.
            JSONObject root = new JSONObject(response.body() == null ? "{}" : response.body().string());
            int code = root.optInt("code", response.code());
            // The body's code overrides the status only on a successful response: HTTP 200 with
            // code 409 throws ApiFailure(409), while HTTP 500 throws ApiFailure(500) whatever the
            // body says.
            if (!response.isSuccessful() || code != 200) throw new ApiFailure(response.isSuccessful() ? code : response.code());
            return AccountProfile.parse(root.getJSONObject("data"));
        }
    }

    private static void deliver(UserSessionManager boundary, AccountProfileCache cache,
            PetRecord session, Callback callback, String failure,
            Consumer<Runnable> executor) {
        executor.accept(() -> deliverMessage(boundary, session, failure, callback, cache));
    }

    static void deliverMessage(UserSessionManager boundary, PetRecord session, String failure,
            Callback callback, AccountProfileCache cache) {
        // Both the failure report and the cache read happen only when runIfCurrent runs the lambda
        // for this session.
        boundary.runIfCurrent(session, () -> deliverResult(failure, callback, cache, session));
    }

    static void deliverResult(String failure, Callback callback, AccountProfileCache cache,
            PetRecord session) {
        if (failure != null) callback.onFailure(failure);
        else {
            // If the cache holds nothing for the user, no callback method is called.
            AccountProfile current = cache.read(ENV, session.name);
            if (current != null) callback.onSuccess(current);
        }
    }

    private static void publish(UserSessionManager boundary, AccountProfileCache cache,
            PetRecord session, AccountProfile profile, File temp) {
        boundary.runIfCurrent(session, () -> persistProfile(cache, session, profile, temp));
    }

    static void persistProfile(AccountProfileCache cache, PetRecord session, AccountProfile profile,
            File temp) {
        // The avatar file is stored only when the cache holds this response's revision and avatar
        // URL. Otherwise the file is left for runRequest's finally to delete. An IOException while
        // storing it is swallowed, and the saved profile stays.
        AccountProfile accepted = cache.accept(ENV, session.name, profile);
        if (temp != null && accepted.revision == profile.revision
                && accepted.avatarUrl.equals(profile.avatarUrl)) {
            try { cache.rememberAvatar(ENV, accepted, temp); } catch (IOException ignored) {}
        }
    }

    private static void failure(PetRecord session, Callback callback, String message) {
        postToMain(() -> failOnMainThread(session, callback, message));
    }

    static void failOnMainThread(PetRecord session, Callback callback, String message) {
        UserSessionManager.getInstance().runIfCurrent(session, () -> notifyFailure(callback, message));
    }

    static void notifyFailure(Callback callback, String message) {
        callback.onFailure(message);
    }

    static void dispatchConflict(UserSessionManager boundary, PetRecord session,
            Callback callback, AccountProfileCache cache) {
        boundary.runIfCurrent(session,
                () -> notifyConflict(callback, cache, session));
    }

    static void notifyConflict(Callback callback, AccountProfileCache cache,
            PetRecord session) {
        callback.onConflict(cache.read(ENV, session.name));
    }

    public static final class ApiFailure extends IOException {
        final int code;
        public ApiFailure(int code) {
            super("profile_request_failed");
            this.code = code;
        }
    }
}
