// Stand-in for the sticker service https://sticker-service.example (data/StickerClient): a job per
// request id. start (multipart user_id, pet_id, request_id, kind, base_asset_id, prompt, emotion,
// and the reference image for a static sticker, or parent_job_id for an animated one) answers
// {job_id, kind, status: running}; status?job_id= renders the job on its first poll and answers
// complete with the new entity_id and its delivery, artifact_originals (the media as the pet's
// original, downloadable by url from AccountResourceEndpoints) and artifact_semantics (or failed
// when the reference can't be read); export?job_id=
// gives the rendered bytes: a static sticker is the reference image fitted on a white sticker card
// (PNG), an animated one the parent's reference bobbing on the card in six frames (GIF). Images are decoded with the
// platform codecs of the host it runs in (Robolectric's native graphics), so WebP references work.
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StickerEndpoints implements StandInServer.Group {
    public static final String HOST = "sticker-service.example";
    private static final int SIZE = 256;

    private static final class Job {
        final String id, user, kind, entityId, pet, appearance;
        byte[] source;
        Job parent;
        String status = "running";
        byte[] media;
        JSONObject delivery;

        Job(String user, String kind, String pet, String appearance) {
            this.user = user;
            this.kind = kind;
            this.pet = pet;
            this.appearance = appearance;
            id = "JOB_" + StandInServer.randomToken(8);
            entityId = ("static".equals(kind) ? "EXPR_" : "ACTN_") + StandInServer.randomToken(8);
        }
    }

    /** job id -> job; user|request id -> job. */
    private final Map<String, Job> jobs = new HashMap<>();
    private final Map<String, Job> requests = new HashMap<>();

    @Override
    public void register(StandInServer server) {
        server.route(HOST, "/v1/sticker/", Caller.locked(this::handle));
    }

    private void handle(Call call) throws Exception {
        String action = call.rest();
        if (action.equals("start") && call.method().equals("POST")) {
            start(call);
            return;
        }
        String user = Caller.user(call, call.query("user_id"), null);
        if (user == null) return;
        Job job = jobs.get(call.query("job_id"));
        if (job == null || !job.user.equals(user)) {
            call.fail(404, "job_not_found");
        } else if (action.equals("status")) {
            if (job.status.equals("running")) render(job);
            JSONObject data = describe(job).put("progress", 100);
            if (job.status.equals("complete")) {
                data.put("entity_id", job.entityId).put("artifact_originals", job.delivery.get("artifact_originals"))
                        .put("artifact_semantics", job.delivery.get("artifact_semantics"));
            }
            call.ok(data);
        } else if (action.equals("export") && job.status.equals("complete")) {
            call.bytes(200, job.kind.equals("static") ? "image/png" : "image/gif", job.media);
        } else {
            call.fail(action.equals("export") ? 409 : 404, action.equals("export") ? "job_not_complete" : "not_found");
        }
    }

    private void start(Call call) throws Exception {
        String user = Caller.user(call, call.field("user_id"), null);
        if (user == null) return;
        String kind = call.field("kind"), request = call.field("request_id");
        if (request == null || !request.startsWith("REQ_") || !Caller.serverId(call.field("pet_id"))
                || !Caller.serverId(call.field("base_asset_id"))
                || !"static".equals(kind) && !"animated".equals(kind)) {
            call.fail(400, "invalid_input");
            return;
        }
        Job job = requests.get(user + "|" + request);
        if (job == null) {
            job = new Job(user, kind, call.field("pet_id"), call.field("base_asset_id"));
            if (kind.equals("static")) {
                Call.Part image = call.file("image");
                if (image == null || image.data.length == 0) {
                    call.fail(400, "invalid_input");
                    return;
                }
                job.source = image.data;
            } else {
                String parentId = call.field("parent_job_id");
                for (Job known : jobs.values()) {
                    if (known.user.equals(user) && known.kind.equals("static") && known.status.equals("complete")
                            && (known.id.equals(parentId) || known.entityId.equals(parentId))) job.parent = known;
                }
                if (job.parent == null) {
                    call.fail(400, "invalid_input");
                    return;
                }
            }
            jobs.put(job.id, job);
            requests.put(user + "|" + request, job);
        }
        call.ok(describe(job));
    }

    private static JSONObject describe(Job job) throws Exception {
        return new JSONObject().put("job_id", job.id).put("kind", job.kind).put("status", job.status);
    }

    private static void render(Job job) throws Exception {
        if (job.kind.equals("static")) {
            Bitmap source = BitmapFactory.decodeByteArray(job.source, 0, job.source.length);
            if (source == null) {
                job.status = "failed";
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            card(source, 0).compress(Bitmap.CompressFormat.PNG, 100, out);
            job.media = out.toByteArray();
        } else {
            Bitmap still = BitmapFactory.decodeByteArray(job.parent.source, 0, job.parent.source.length);
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(stream);
                writer.prepareWriteSequence(null);
                for (int frame = 0; frame < 6; frame++) {
                    Bitmap bitmap = card(still, (int) Math.round(12 * Math.sin(frame * Math.PI / 3)));
                    BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
                    int[] pixels = new int[SIZE * SIZE];
                    bitmap.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
                    image.setRGB(0, 0, SIZE, SIZE, pixels, 0, SIZE);
                    IIOMetadata metadata = writer.getDefaultImageMetadata(
                            ImageTypeSpecifier.createFromRenderedImage(image), null);
                    String format = metadata.getNativeMetadataFormatName();
                    IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                    IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                    control.setAttribute("disposalMethod", "none");
                    control.setAttribute("userInputFlag", "FALSE");
                    control.setAttribute("transparentColorFlag", "FALSE");
                    control.setAttribute("delayTime", "12");
                    control.setAttribute("transparentColorIndex", "0");
                    root.appendChild(control);
                    IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[]{1, 0, 0});
                    extensions.appendChild(loop);
                    root.appendChild(extensions);
                    metadata.setFromTree(format, root);
                    writer.writeToSequence(new IIOImage(image, null, metadata), null);
                }
                writer.endWriteSequence();
            }
            job.media = out.toByteArray();
        }
        job.delivery = delivery(job);
        job.status = "complete";
    }

    /**
     * The rendered media as the pet's new original (kept for download by url): a static sticker is
     * an expression of the appearance, an animated one an action whose parent is the static sticker.
     */
    private static JSONObject delivery(Job job) throws Exception {
        boolean still = job.kind.equals("static");
        String usage = still ? "sticker_static" : "sticker_animated", parent = still ? job.appearance : job.parent.entityId;
        String sha = Caller.sha256(job.media);
        StandInServer.current().group(AccountResourceEndpoints.class).keepOriginal(job.user, job.pet, job.media);
        JSONObject file = new JSONObject().put("byte_length", job.media.length).put("byte_sha256", sha)
                .put("mime_type", still ? "image/png" : "image/gif").put("url", "https://" + AccountResourceEndpoints.HOST
                        + "/v1/account/pets/" + job.pet + "/resources/originals/" + sha);
        JSONObject entity = new JSONObject().put("entity_id", job.entityId).put("kind", still ? "expression" : "action")
                .put("role", still ? "static" : "animated").put("usage", usage).put("appearance_id", job.appearance)
                .put("parent_entity_id", parent).put("files", new JSONObject().put(still ? "display" : "export", new JSONArray().put(file)));
        JSONObject semantic = new JSONObject().put("entity_id", job.entityId).put("usage", usage)
                .put("appearance_id", job.appearance).put("parent_entity_id", parent).put("source", "generated")
                .put("aigc", new JSONObject().put("is_ai_generated", true).put("visible_label_required", true));
        return new JSONObject().put("artifact_originals", new JSONObject().put("schema_version", 1)
                        .put("content_authority", "server").put("pet_id", job.pet).put("entities", new JSONArray().put(entity)))
                .put("artifact_semantics", new JSONObject().put("schema_version", 1).put("pet_id", job.pet)
                        .put("entities", new JSONArray().put(semantic)));
    }

    /** The image fitted on a rounded white card, moved down by offset pixels. */
    private static Bitmap card(Bitmap source, int offset) {
        Bitmap card = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.rgb(255, 138, 61));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        canvas.drawRoundRect(new RectF(8, 8, SIZE - 8, SIZE - 8), 32, 32, paint);
        float scale = Math.min((SIZE - 48f) / source.getWidth(), (SIZE - 48f) / source.getHeight());
        int w = Math.round(source.getWidth() * scale), h = Math.round(source.getHeight() * scale);
        int left = (SIZE - w) / 2, top = (SIZE - h) / 2 + offset;
        canvas.drawBitmap(source, null, new Rect(left, top, left + w, top + h), paint);
        return card;
    }
}
