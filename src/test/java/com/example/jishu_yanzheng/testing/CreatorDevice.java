/*
 * Acts as a second user's client, making HTTP calls through one shared OkHttpClient to the URLs of
 * StandInServer's endpoints. signIn must come first: it yields the userId and session token that
 * every instance method then sends, either in X-AMI headers or as body fields. Publishing is two
 * steps in order: share uploads the pet's package as a zip, then either a publication snapshot
 * (publish) or a plain form (publishWhole) makes it public. Every request passes through call,
 * which fails the test on a non-success status and returns the response JSON, unwrapped from
 * "data" when that field holds an object.
 */
package com.example.jishu_yanzheng.testing;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.GalleryEndpoints;
import standin.StandInServer;

/**
 * Another user's phone, for tests that need public pets: signs in at the Bmob stand-in by SMS code,
 * uploads a pet's shared package and publishes it, through the stand-in's own endpoints as the
 * creator's app would.
 */
public final class CreatorDevice {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json");
    /**
     * The objectId returned at sign-in.
     */
    public final String userId;
    /**
     * The sessionToken returned at sign-in; it is sent with every later request of this device.
     */
    public final String token;

    private CreatorDevice(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    /** Signs in (creating the account) with phone; the same user may sign in on the app right after. */
    public static CreatorDevice signIn(String phone) throws Exception {
        // smsIntervalMs on the server's BmobEndpoints group is set to 0 before a code is
        // requested.
        StandInServer.current().group(standin.BmobEndpoints.class).smsIntervalMs = 0;
        JSONObject sms = new JSONObject().put("mobilePhoneNumber", phone);
        call(new Request.Builder().url("https://bmob.example/1/requestSmsCode").post(RequestBody.create(sms.toString(), JSON)));
        // The same JSON object is reused, so the second request carries both the phone and the
        // code that StandInServer recorded for it.
        sms.put("smsCode", StandInServer.lastSmsCode(phone));
        // Posting the phone with its code to /1/users signs in and creates the account when
        // needed; its objectId and sessionToken build the device.
        JSONObject user = call(new Request.Builder().url("https://bmob.example/1/users").post(RequestBody.create(sms.toString(), JSON)));
        return new CreatorDevice(user.getString("objectId"), user.getString("sessionToken"));
    }

    /** A PNG of one colour. */
    public static byte[] png(int rgb) throws Exception {
        return image(rgb, "png");
    }

    /**
     * Draws an opaque 8x8 square of rgb and encodes it with ImageIO in format; publish passes
     * "gif" for the animated expression.
     */
    static byte[] image(int rgb, String format) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /**
     * Shares pet petId (pet.json and a preview image) and publishes a snapshot of one appearance
     * with an idle, one action ("挥手", the signature) and two expressions (a still "微笑", a GIF "跳舞"); returns the receipt.
     */
    public JSONObject publish(String petId, String name) throws Exception {
        // A null topicId publishes without a topic_intent part.
        return publish(petId, name, null);
    }

    /** A topic of this creator's, by name; returns its id. */
    public String topic(String name) throws Exception {
        // request_id is built from name.hashCode(), so two calls with the same name send the same
        // request_id.
        JSONObject body = new JSONObject().put("user_id", userId).put("request_id", "REQ_topic_" + name.hashCode()).put("name", name);
        // The created id is read from data.topic.topic_id after call unwraps "data".
        return call(new Request.Builder().url("https://service.example/v1/gallery/topics").header("X-AMI-USER-ID", userId)
                .header("X-AMI-BMOB-SESSION-TOKEN", token).post(RequestBody.create(body.toString(), JSON)))
                .getJSONObject("topic").getString("topic_id");
    }

    /** publish, with the pet in topicId when that is not null. */
    public JSONObject publish(String petId, String name, String topicId) throws Exception {
        // LinkedHashMap keeps entries in insertion order when GalleryEndpoints.zip packs them.
        Map<String, byte[]> shared = new LinkedHashMap<>();
        shared.put("pet.json", new JSONObject().put("name", name).put("pet_id", petId).toString().getBytes("UTF-8"));
        shared.put("preview.png", png(0x3366CC));
        // The pet's shared package is uploaded before its publication is posted.
        share(petId, name, shared);

        Map<String, byte[]> files = new LinkedHashMap<>();
        // Every media path named in this appearance is added to files below, so the zip holds each
        // file the JSON refers to.
        JSONObject appearance = new JSONObject().put("id", "look_1").put("name", "日常").put("framing", "full")
                .put("image", "media/look.png")
                .put("idle", new JSONObject().put("frames", new JSONArray().put("media/idle_1.png").put("media/idle_2.png")).put("interval_ms", 120))
                .put("actions", new JSONArray().put(new JSONObject().put("id", "act_wave").put("name", "挥手")
                        .put("frames", new JSONArray().put("media/wave_1.png").put("media/wave_2.png")).put("interval_ms", 100)))
                .put("expressions", new JSONArray().put(new JSONObject().put("id", "exp_smile").put("name", "微笑")
                        .put("kind", "static").put("file", "media/smile.png"))
                        .put(new JSONObject().put("id", "exp_dance").put("name", "跳舞").put("kind", "animated").put("file", "media/dance.gif")));
        // Playback settings are keyed by appearance id "look_1"; both the order and the enabled
        // list contain only act_wave.
        JSONObject playback = new JSONObject().put("ordered", true).put("special_enabled", false)
                .put("probability_trigger", false).put("interaction_count", 1).put("probability", 100)
                .put("cooldown_minutes", 0).put("special_id", "").put("order", new JSONArray().put("act_wave"))
                .put("enabled", new JSONArray().put("act_wave"));
        // The signature points at look_1's act_wave action, the same ids used in the appearance
        // and its playback.
        JSONObject publication = new JSONObject().put("schema_version", 2).put("appearances", new JSONArray().put(appearance))
                .put("playback", new JSONObject().put("look_1", playback))
                .put("signature", new JSONObject().put("appearance_id", "look_1").put("media_id", "act_wave").put("kind", "action"));
        files.put("publication.json", publication.toString().getBytes("UTF-8"));
        // colours and media are paired by index, six of each; for example i = 3 writes
        // media/wave_1.png in 0xCCCC33.
        int[] colours = {0xCC3333, 0x33CC33, 0x3333CC, 0xCCCC33, 0x33CCCC, 0xCC33CC};
        String[] media = {"look", "idle_1", "idle_2", "wave_1", "wave_2", "smile"};
        for (int i = 0; i < media.length; i++) files.put("media/" + media[i] + ".png", png(colours[i]));
        files.put("media/dance.gif", image(0x999999, "gif"));
        // The zip's file name and the request_id are both "REQ_" + petId; expected_revision is
        // "0".
        MultipartBody.Builder snapshot = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("package", "REQ_" + petId + ".zip", RequestBody.create(GalleryEndpoints.zip(files), MediaType.parse("application/zip")))
                .addFormDataPart("user_id", userId).addFormDataPart("title", name)
                .addFormDataPart("expected_revision", "0").addFormDataPart("request_id", "REQ_" + petId);
        // With a topic, the form gains a topic_intent JSON holding that one topic id and
        // expected_topic_revision 0.
        if (topicId != null) {
            snapshot.addFormDataPart("topic_intent", new JSONObject().put("topic_ids", new JSONArray().put(topicId))
                    .put("expected_topic_revision", 0).toString());
        }
        // The receipt returned is the response JSON, or its "data" object when there is one.
        return call(new Request.Builder().url("https://service.example/v1/gallery/pet/" + petId + "/publication")
                .header("X-AMI-USER-ID", userId).header("X-AMI-BMOB-SESSION-TOKEN", token).post(snapshot.build()));
    }

    /**
     * Shares a whole pet made before publications (pet.json, preview.png, the numbered frames of
     * action ACT_WAVE "挥手", expression smile.png; with its co-create manifest when coCreate) and
     * publishes it as it is, a legacy public pet.
     */
    public void publishWhole(String petId, String name, boolean coCreate) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("pet.json", new JSONObject().put("name", name).put("pet_id", petId).toString().getBytes("UTF-8"));
        files.put("preview.png", png(0x3366CC));
        files.put("actions/ACT_WAVE/manifest.json", new JSONObject().put("name", "挥手").toString().getBytes("UTF-8"));
        files.put("actions/ACT_WAVE/frames/frame_1.png", png(0xCC3333));
        files.put("actions/ACT_WAVE/frames/frame_2.png", png(0x33CC33));
        files.put("expressions/smile.png", png(0xCCCC33));
        // Without coCreate the package has no co_create_manifest.json.
        if (coCreate) files.put("co_create_manifest.json", new JSONObject().put("pet_id", petId).toString().getBytes("UTF-8"));
        publishWhole(petId, name, files);
    }

    /** Shares files as pet petId and publishes them as they are. */
    public void publishWhole(String petId, String name, Map<String, byte[]> files) throws Exception {
        // The shared package is uploaded first and the publish form is posted after it; the
        // response JSON is discarded.
        share(petId, name, files);
        // Credentials travel as form fields as well as in the headers below; creator_name is
        // always "阿创" and metadata an empty object.
        RequestBody form = new okhttp3.FormBody.Builder().add("user_id", userId).add("bmob_session_token", token)
                .add("package_id", petId).add("pet_name", name).add("creator_name", "阿创").add("metadata", "{}").build();
        call(new Request.Builder().url("https://pet-gallery.example/v1/gallery/publish").header("X-AMI-USER-ID", userId)
                .header("X-AMI-BMOB-SESSION-TOKEN", token).post(form));
    }

    /** Withdraws petId's public display. */
    public void withdraw(String petId) throws Exception {
        // request_id depends only on petId, so repeated withdrawals of one pet send the same
        // value.
        JSONObject body = new JSONObject().put("user_id", userId).put("request_id", "REQ_withdraw_" + petId);
        call(new Request.Builder().url("https://service.example/v1/gallery/pet/" + petId + "/withdraw")
                .header("X-AMI-USER-ID", userId).header("X-AMI-BMOB-SESSION-TOKEN", token)
                .post(RequestBody.create(body.toString(), JSON)));
    }

    /** Likes pet petId (a custom pet's package id) from this phone. */
    public void like(String petId) throws Exception {
        // The like request carries the user id and token only in its JSON body and sends no X-AMI
        // headers; active is true.
        JSONObject body = new JSONObject().put("pet_id", petId).put("user_id", userId).put("bmob_session_token", token).put("active", true);
        call(new Request.Builder().url("https://api.example/v1/pet/feedback/like").post(RequestBody.create(body.toString(), JSON)));
    }

    /** Uploads files as the shared package of petId. */
    private void share(String petId, String name, Map<String, byte[]> files) throws Exception {
        // The package is the zipped files named petId + ".zip", with credentials as form parts,
        // source "gallery_submit" and as_meme "false".
        RequestBody share = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("package", petId + ".zip", RequestBody.create(GalleryEndpoints.zip(files), MediaType.parse("application/zip")))
                .addFormDataPart("user_id", userId).addFormDataPart("bmob_session_token", token)
                .addFormDataPart("source", "gallery_submit").addFormDataPart("pet_name", name)
                .addFormDataPart("package_id", petId).addFormDataPart("as_meme", "false").build();
        call(new Request.Builder().url("https://sync-service.example/v1/pet/share").post(share));
    }

    private static JSONObject call(Request.Builder request) throws Exception {
        // try-with-resources closes the response after its body is read.
        try (Response response = HTTP.newCall(request.build()).execute()) {
            String body = response.body().string();
            // A non-success status throws AssertionError with the code and body, so the calling
            // test fails.
            if (!response.isSuccessful()) throw new AssertionError(response.code() + " " + body);
            // The body must be a JSON object, otherwise the JSONObject constructor throws.
            JSONObject json = new JSONObject(body);
            // For a body such as {"data":{"objectId":"U1"}} the inner object is returned; a body
            // without a "data" object is returned whole.
            return json.optJSONObject("data") != null ? json.getJSONObject("data") : json;
        }
    }
}
