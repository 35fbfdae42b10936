/*
 * Talks to a sticker HTTP service on behalf of one account. start uploads a multipart form
 * carrying either an image (static kind) or a parent job id. status polls a job, and export
 * streams the finished file to disk. Every request goes through check, which fails once cancel has
 * run or the current session no longer matches the account. call records the in-flight Call so
 * cancel can abort it, and responseEnvelope turns HTTP or envelope error codes into Failure, which
 * the static helpers map to Chinese user messages.
 */
package com.example.jishu_yanzheng.data;

import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

public final class StickerClient {
    /**
     * The shared client never follows redirects, never retries a failed connection, and gives up
     * on any call after 45 seconds in total.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build();
    /**
     * Its name is sent as the user id header and query value, and check compares it with the live
     * session on every step.
     */
    private final PetRecord account;
    /**
     * Both fields are volatile because cancel may run on another thread while a request is still
     * executing.
     */
    private volatile boolean canceled;
    private volatile Call active;

    public StickerClient(PetRecord account) { this.account = account; }
    /**
     * check runs before and after building so that no request is prepared for a session that
     * changed in between. The job_id and user_id query parameters are added only when a job id is
     * given, and start passes null.
     */
    private Request.Builder request(String action, String job) throws Exception {
        check(); HttpUrl.Builder url = HttpUrl.get("https://sticker-service.example/v1/sticker/"+action).newBuilder();
        if(job!=null) url.addQueryParameter("job_id",job).addQueryParameter("user_id",account.name);
        Request.Builder b = new Request.Builder().url(url.build()).header("X-AMI-USER-ID",account.name); AppSessionClient.applyHeader(b); check(); return b;
    }
    public static JSONObject responseEnvelope(int code,String body) throws Exception {
        // A body that is not JSON becomes Failure(code) on a non-2xx code and rethrows the parse
        // error on 2xx; for example, a 500 with body "oops" gives Failure(500).
        JSONObject root; try{root=new JSONObject(body);}catch(Exception error){if(code<200||code>=300)throw new Failure(code);throw error;}
        // The server message is passed on only when the envelope code equals the HTTP code.
        if(code<200||code>=300)throw new Failure(code,root.optInt("code",0)==code?root.optString("message",""):"");
        // Even on HTTP 200 the envelope's own code must be 200, and a missing code reads as 0 and
        // fails.
        if(root.optInt("code",0)!=200)throw new Failure(root.optInt("code",0),root.optString("message",""));
        return root;
    }
    private JSONObject json(Request request)throws Exception{
        // The caller receives only the "data" object, and a reply without it fails with "invalid".
        try(Response response=call(request).execute()){ check(); if(response.body()==null) throw new IOException("empty"); JSONObject root=responseEnvelope(response.code(),response.body().string()); JSONObject data=root.optJSONObject("data"); if(data==null) throw new IOException("invalid"); check(); return data; }
    }
    /**
     * This is synchronized with cancel so that a call created here is either cancelled or refused
     * by check.
     */
    private synchronized Call call(Request request)throws Exception{ check(); active=HTTP.newCall(request); return active; }
    public void check()throws IOException{ if(canceled||!UserSessionManager.getInstance().matchesSession(account)) throw new IOException("account_changed");}
    /**
     * canceled is set first so every later check fails, even when no call is active.
     */
    public synchronized void cancel(){ canceled=true; if(active!=null) active.cancel(); }
    public JSONObject start(StickerDraft draft, StickerDraft.Attempt attempt, File image)throws Exception{
        // An owner mismatch or an empty request id is rejected before anything is uploaded.
        check(); if(!account.name.equals(draft.owner)||attempt.requestId.isEmpty()) throw new IOException("identity");
        MultipartBody.Builder form=startForm(draft,attempt).addFormDataPart("bmob_session_token",UserSessionManager.getInstance().getCurrentSessionToken());
        AppSessionClient.applyForm(form);
        // The MIME type follows the extension only: .webp, .jpg, and otherwise PNG, so "a.jpeg" is
        // sent as image/png.
        if("static".equals(attempt.kind)){ String name=image.getName(); form.addFormDataPart("image",name,RequestBody.create(MediaType.parse(name.endsWith(".webp")?"image/webp":name.endsWith(".jpg")?"image/jpeg":"image/png"),image)); }
        else { if(attempt.parentJobId.isEmpty()) throw new IOException("parent"); form.addFormDataPart("parent_job_id",attempt.parentJobId); }
        return json(request("start",null).post(form.build()).build());
    }
    public JSONObject status(String job)throws Exception{return json(request("status",job).get().build());}
    public void export(StickerDraft.Attempt attempt,File out)throws Exception{
        // A non-2xx export fails as Failure with that HTTP code and an empty reason.
        try(Response response=call(request("export",attempt.jobId).get().build()).execute()){ check(); if(!response.isSuccessful()) throw new Failure(response.code()); if(response.body()==null) throw new IOException("empty");
         // mark(8) followed by reset lets the first 8 bytes be inspected and still be written; the
         // loop tolerates short reads and stops early at end of stream.
         try(BufferedInputStream input=new BufferedInputStream(response.body().byteStream())){ input.mark(8); byte[] signature=new byte[8]; int read=0; while(read<8){int count=input.read(signature,read,8-read);if(count<0)break;read+=count;} input.reset();
            // Static stickers must be PNG, animated ones GIF
            boolean png=read==8&&signature[0]==(byte)0x89&&signature[1]=='P'&&signature[2]=='N'&&signature[3]=='G'&&signature[4]=='\r'&&signature[5]=='\n'&&signature[6]==0x1a&&signature[7]=='\n';
            String gif=new String(signature,0,Math.min(read,6),StandardCharsets.US_ASCII);
            // A static attempt needs the PNG signature, and any other kind needs a GIF87a or
            // GIF89a header.
            if(!("static".equals(attempt.kind)?png:gif.equals("GIF87a")||gif.equals("GIF89a"))) throw new IOException("invalid_media");
            // The target file is replaced only by finishWrite after the whole stream is written.
            // Cancellation, checked per 16384-byte buffer, or passing 33554432 bytes calls
            // failWrite and rethrows.
            AtomicFile atomic=new AtomicFile(out); FileOutputStream temp=atomic.startWrite(); try{ byte[] buffer=new byte[16384]; long total=0; int n; while((n=input.read(buffer))!=-1){ check(); total+=n; if(total>32L*1024L*1024L) throw new IOException("too_large"); temp.write(buffer,0,n); } check(); atomic.finishWrite(temp); }catch(Throwable error){atomic.failWrite(temp);throw error;}
         }
        }
    }
    public static boolean rejectUnsupportedStart(StickerDraft.Attempt attempt, Throwable error){
        // This applies only to a non-terminal static attempt that has a request id but no job id
        // yet.
        if(!(error instanceof Failure)||attempt==null||!"static".equals(attempt.kind)||!attempt.jobId.isEmpty()||attempt.requestId.isEmpty()||attempt.terminal())return false;
        Failure failure=(Failure)error; if(failure.code!=503||!"native_static_delivery_unavailable".equals(failure.reason))return false;
        // The attempt is changed in place, and true tells the caller the error was absorbed into
        // it.
        attempt.status="failed"; attempt.errorCode=failure.reason; return true;
    }
    public static String failureMessage(String kind,String reason){
        if("native_static_delivery_unavailable".equals(reason)) return "当前服务尚未支持新增静态表情，未启动生成；请求已保留";
        // Both credit reasons share one message that differs only between animated and any other
        // kind.
        boolean animated="animated".equals(kind); if("action_credit_required".equals(reason)||"credit_required".equals(reason)) return animated?"动态生成额度不足，请补充额度后重新生成":"静态生成额度不足，请补充额度后重新生成";
        if("conflict".equals(reason)) return "请求内容冲突，可明确选择重新生成"; if("invalid_input".equals(reason)) return "参考图或描述不符合要求，请修改后重新生成";
        if("mock_or_unknown_result".equals(reason)) return "生成结果不可信，未作为成品保留，可重试"; return animated?"动态生成失败，可明确选择重新生成":"静态生成失败，可明确选择重新生成";
    }
    public static String userMessage(Throwable error){
        if(error instanceof Failure){
            // The reason is tested before the codes, so a 503 with it gets this message instead of
            // the generic 503 one.
            Failure failure=(Failure)error; if("native_static_delivery_unavailable".equals(failure.reason))return "当前服务尚未支持新增静态表情，未启动生成；请求已保留，暂不自动重试";
            if(failure.code==401||failure.code==403)return "登录已失效或无权访问，请重新登录后再试";
            if(failure.code==409)return "请求内容冲突，请保留当前内容并联系支持";
            if(failure.code==400||failure.code==422)return "参考图或描述不符合要求，请修改后重新生成";
            if(failure.code==404||failure.code==503)return "表情服务暂未开放，请稍后重试";
            if(failure.code==429)return "操作较频繁，请稍后重试";
        }
        // Errors that are not Failure, and codes not listed above, end here.
        return "暂时无法获取结果，当前内容已保留。重试将继续原请求";
    }
    /**
     * Only the shared fields are built here; start appends the session token, the app fields and
     * the image or parent id, and a null emotion is sent as an empty string.
     */
    public static MultipartBody.Builder startForm(StickerDraft draft,StickerDraft.Attempt attempt)throws IOException{
        String appearance=AssetIds.requireServerId(attempt.appearanceId);
        return new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("user_id",draft.owner)
                .addFormDataPart("pet_id",draft.pet).addFormDataPart("request_id",attempt.requestId)
                .addFormDataPart("kind",attempt.kind).addFormDataPart("base_asset_id",appearance)
                .addFormDataPart("prompt",attempt.prompt).addFormDataPart("emotion",attempt.emotion==null?"":attempt.emotion);
    }
    // Only the "native_static_delivery_unavailable" reason is kept; any other server message is dropped
    public static final class Failure extends IOException{public final int code;public final String reason;
        /**
         * The exception message is always "sticker_request_failed", so callers must read code and
         * reason instead.
         */
        public Failure(int code){this(code,"");}public Failure(int code,String reason){super("sticker_request_failed");this.code=code;this.reason=!"native_static_delivery_unavailable".equals(reason)?"":reason;}}
}
