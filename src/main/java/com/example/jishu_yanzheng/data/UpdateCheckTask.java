package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.content.SharedPreferences;

import host.BaseActivity;

import com.example.jishu_yanzheng.utils.UpdateInfo;
import com.example.jishu_yanzheng.utils.UpdateResultCallback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

/**
 * A background task that either saves a like state or fetches the latest
 * update information and reports it to a callback; {@link #kind} selects which.
 */
public final class UpdateCheckTask implements Runnable {
    /** Selects the operation performed by {@link #run}. */
    public final int kind;
    public final Context context;
    public final Object value;
    /**
     * flag means visible for kind 0 and daily for kind 1.
     */
    public final boolean flag;

    /**
     * Kind 0 saves the like visibility for the uid.
     */
    public UpdateCheckTask(Context c, String uid, boolean visible) {
        this.kind = 0;
        this.context = c;
        this.value = uid;
        this.flag = visible;
    }

    /**
     * Kind 1 checks for updates. The activity is kept as the context and is later used to reach
     * preferences. daily is true for the home screen's once-a-day check, which is skipped while
     * last_check_date is today; the check from the profile's about dialog passes false.
     */
    public UpdateCheckTask(BaseActivity activity, boolean daily, UpdateResultCallback callback) {
        this.kind = 1;
        this.context = activity;
        this.flag = daily;
        this.value = callback;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                String uid = (String) value;
                boolean visible = this.flag;
                com.example.jishu_yanzheng.data.PetFeedbackClient.saveLiked(context, uid, visible);
                return;
            }
            default: {
                BaseActivity activity = (BaseActivity) context;
                boolean daily = this.flag;
                UpdateResultCallback callback = (UpdateResultCallback) value;
                // The callback receives either parsed info with a null error, or null info with an
                // error code.
                UpdateInfo updateInfo = null;
                String error = null;
                try {
                    // 加时间戳绕过缓存（无论主动还是被动检查都需要）
                    String checkUrl = "https://updates.example/latest.json?t=" + System.currentTimeMillis();
                    Request request = new Request.Builder().url(checkUrl).get().build();
                    try (Response response = com.example.jishu_yanzheng.utils.UpdateInfoParser.client.newCall(request).execute()) {
                        if (response.isSuccessful()) {
                            // A missing body is treated as an empty string and still handed to the
                            // parser.
                            String body = response.body() != null ? response.body().string() : "";
                            updateInfo = com.example.jishu_yanzheng.utils.UpdateInfoParser.parse(body);
                            // The parser signals unusable content by returning null.
                            if (updateInfo == null) {
                                error = "invalid_json";
                            }
                        } else {
                            // Any status outside 200 to 299 is reported with its code; for
                            // example, 404 gives "http_404".
                            error = "http_" + response.code();
                        }
                    }
                } catch (IOException e) {
                    // This catch must stay ahead of the Exception one, since the reverse order
                    // does not compile.
                    error = "network_error";
                } catch (Exception e) {
                    error = "parse_error";
                }
                // Only a daily check that succeeded records today's date. Failed or
                // user-started checks leave the stored date unchanged.
                if (daily && error == null) {
                    SharedPreferences prefs = activity.getSharedPreferences("ami_update_check", Context.MODE_PRIVATE);
                    // A fixed locale keeps the yyyy-MM-dd text independent of the device's default
                    // locale.
                    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
                    prefs.edit().putString("last_check_date", today).apply();
                }
                // The callback runs on the thread executing this task, because no thread switch
                // happens here.
                callback.onResult(updateInfo, error);
                return;
            }
        }
    }
}
