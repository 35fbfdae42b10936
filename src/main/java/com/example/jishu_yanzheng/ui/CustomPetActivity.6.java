package com.example.jishu_yanzheng.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountDataStore;
import com.example.jishu_yanzheng.data.AccountResourceOriginals;
import com.example.jishu_yanzheng.data.AiCoverStore;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.GenCardStore;
import com.example.jishu_yanzheng.data.GenerationDeliveryStore;
import com.example.jishu_yanzheng.data.PetProvenance;
import com.google.android.material.button.MaterialButton;
import com.ywc.AMi.R;

import host.BaseActivity;
import host.ConfirmDialog;
import host.DialogParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import org.json.JSONObject;

public class CustomPetActivity extends BaseActivity {
    private static final int[] UPLOAD_CANDIDATE_MAX_EDGES = new int[]{1536, 1280, 1024, 768};
    private static final int[] UPLOAD_JPEG_QUALITIES = new int[]{90, 84, 78, 72};
    private static final String[] ACTION_FOLDERS = new String[]{
            "ACT_IDLE_NORMAL",
            "ACT_HAPPY",
            "ACT_SAY_HELLO"
    };
    /**
     * This is static so every instance sees a run started by another. Volatile makes it visible
     * across threads without locking.
     */
    private static volatile boolean sharedGenerationRunning;
    /**
     * There are three image slots. Each has a uri and two size values, reset to 0 when the slot is
     * cleared.
     */
    private final Uri[] selectedUris = new Uri[3];
    private final int[][] selectedSizes;
    private int activeSlot;

    private EditText etCustomPetPrompt;
    private EditText etPetName;
    private EditText etPetNameInline;
    private File generatedPackageDir;
    private File generatedPreviewFile;
    private boolean isGenerating;
    private ConfirmDialog candidateDialog;
    private String createPathChosen;

    /**
     * maxEdge and quality record which combination produced the bytes.
     */
    public static final class UploadImage {
        final byte[] bytes;
        final String fileName;
        final String mediaType;
        final int maxEdge;
        final int quality;

        public UploadImage(byte[] bytes, String mediaType, String fileName, int maxEdge, int quality) {
            this.bytes = bytes;
            this.mediaType = mediaType;
            this.fileName = fileName;
            this.maxEdge = maxEdge;
            this.quality = quality;
        }
    }

    private void confirmExitGenerationStage() {
        // The dialog is not shown on a finishing or destroyed activity.
        if (!isFinishing() && !isDestroyed()) {
            // The message differs depending on whether generation is still running.
            String message = isGenerating
                    ? "正在生成中，要取消这次生成吗？取消后会清空已选的图片，下次需要重新选一张。"
                    : "要放弃这次的候选形象、回到制作页吗？（图片和设置会保留）";
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundResource(R.drawable.bg_calm_panel);
            root.setPadding(dp(22), dp(18), dp(22), dp(14));

            TextView title = new TextView(this);
            title.setText("取消本次生成");
            title.setTextColor(Color.parseColor("#245A78"));
            title.setTextSize(18);
            title.setTypeface(null, Typeface.BOLD);
            root.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            TextView text = new TextView(this);
            text.setText(message);
            text.setTextColor(Color.parseColor("#5C8FB0"));
            text.setTextSize(14);
            text.setLineSpacing(dp(3), 1.0f);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            textParams.setMargins(0, dp(8), 0, 0);
            root.addView(text, textParams);

            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setGravity(Gravity.END);

            MaterialButton keepButton = new MaterialButton(this);
            keepButton.setText("继续生成");
            keepButton.setTextColor(Color.WHITE);
            keepButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#202328")));
            keepButton.setElevation(0);

            MaterialButton exitButton = new MaterialButton(this);
            exitButton.setText("取消生成");
            exitButton.setTextColor(Color.parseColor("#245A78"));
            exitButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            exitButton.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#CCE9F6")));
            exitButton.setStrokeWidth(dp(1));
            exitButton.setCornerRadius(dp(8));
            exitButton.setElevation(0);

            actions.addView(keepButton, new LinearLayout.LayoutParams(dp(112), dp(46)));
            LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(dp(112), dp(46));
            exitParams.setMargins(dp(10), 0, 0, 0);
            actions.addView(exitButton, exitParams);

            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            actionParams.setMargins(0, dp(16), 0, 0);
            root.addView(actions, actionParams);

            androidx.recyclerview.widget.s2_2 builder = new androidx.recyclerview.widget.s2_2(this);
            ((DialogParams) builder.b).contentView = root;
            ConfirmDialog dialog = builder.a();
            keepButton.setOnClickListener(v -> dialog.dismiss());
            // The dialog is dismissed before the reset runs.
            exitButton.setOnClickListener(v -> {
                dialog.dismiss();
                resetForDifferentImage();
            });
            dialog.show();
            // The window background is cleared after show so the panel drawable provides the
            // visible frame. getWindow can be null.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    private void copyCreatorWechat() {
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText("AMi 微信", "creator_contact_example"));
        }
        Toast.makeText(this, "已复制微信号：creator_contact_example", Toast.LENGTH_SHORT).show();
    }

    /**
     * Requires a successful result with a bitmap, the still-active account and server ids. The
     * package is built in staging and moved into custom_pets only after validation.
     */
    private File createFullPetPackage(Uri uri, CutoutResult result) throws Exception {
        if (result == null || !result.success || result.bitmap == null) {
            throw new IllegalStateException("image process failed");
        }
        // This first check happens before any disk work, so a stale result never touches storage.
        if (!UserSessionManager.getInstance().isActiveAccount(result.account)) {
            throw new IOException("generation_account_changed");
        }
        Bitmap src = result.bitmap;
        if (src == null) {
            throw new IllegalStateException("decode failed");
        }
        JSONObject ids = result.entityIds;
        // Only schema_version 1 is accepted. A missing or other version is treated as having no
        // server ids.
        if (ids == null || ids.optInt("schema_version") != 1) {
            throw new IOException("missing_server_entity_ids");
        }
        String petId = AssetIds.requireServerId(ids.optString("pet_id", ""));
        AssetIds.requireServerId(ids.optString("base_asset_id", ""));
        JSONObject actionIds = ids.optJSONObject("action_ids");
        // Only actions that actually have frames must carry a server id. An action without frames
        // is skipped and needs no id.
        for (String action : ACTION_FOLDERS) {
            if (hasActionFrames(result.actionFrames, action)) {
                AssetIds.requireServerId(actionIds == null ? "" : actionIds.optString(action, ""));
            }
        }

        File reusable = reusablePackageForJob(result);
        File root = new File(getFilesDir(), "custom_pets");
        File finalDir = new File(root, AssetIds.importedPetDirName(petId));
        // A package already delivered for this job, or already present under the pet id, is
        // validated and reused instead of being rebuilt. Its frames and base bitmap are recycled
        // here, because the rest of the method does not run.
        if (reusable != null || finalDir.exists()) {
            File existing = reusable == null ? finalDir : reusable;
            validateGeneratedPackage(existing, result);
            AccountResourceOriginals.saveReady(this, existing, result.serverDeliveryData, result.account);
            recycleActionFrames(result);
            result.bitmap.recycle();
            result.bitmap = null;
            return existing;
        }
        File stagingRoot = new File(getFilesDir(), ".pending_packages");
        if (!stagingRoot.isDirectory() && !stagingRoot.mkdirs()) {
            throw new IOException("generation_staging_storage");
        }
        // createTempFile reserves a unique name inside the staging root. Deleting it and
        // recreating it as a directory turns that name into a private staging folder.
        File staging = File.createTempFile("REQ_delivery_", ".tmp", stagingRoot);
        if (!staging.delete() || !staging.mkdir()) {
            throw new IOException("generation_staging_storage");
        }
        // The kept server canvas is a copy, so recycling canvas later does not recycle src.
        boolean keepServerCanvas = shouldKeepServerGeneratedCanvas(result, src);
        Bitmap canvas = keepServerCanvas ? src.copy(Bitmap.Config.ARGB_8888, false)
                : buildSquarePetCanvas(src, result.success);

        if (!staging.exists() && !staging.mkdirs()) {
            throw new IllegalStateException("mkdir failed");
        }

        File previewFile = new File(staging, "preview.webp");
        writeWebp(canvas, previewFile);
        // The preview and the transparent base come from the same canvas and are therefore
        // identical images.
        writeWebp(canvas, new File(staging, "base_transparent.webp"));
        if (result.baseRawGreenBitmap != null && !result.baseRawGreenBitmap.isRecycled()) {
            writePng(result.baseRawGreenBitmap, new File(staging, "base_raw_green.png"));
        }

        Bitmap illustrationBitmap = buildDisplayIllustration(canvas);
        writeWebp(illustrationBitmap, new File(staging, "illustration.webp"));
        illustrationBitmap.recycle();

        for (String action : ACTION_FOLDERS) {
            if (hasActionFrames(result.actionFrames, action)) {
                writeActionFolder(staging, action, result);
            }
        }
        // Manifests and metadata are written before saveReady and validation, so validation sees
        // the complete package before it is committed.
        writePetManifest(staging, result);
        writeCoCreateManifest(staging, result);
        writeAppIdleMetadata(staging, result);
        AccountResourceOriginals.saveReady(this, staging, result.serverDeliveryData, result.account);
        validateGeneratedPackage(staging, result);

        // The account is checked again under the session lock because it can change while the
        // package is being written. The rename and the relation upsert happen only while that
        // account is still active.
        synchronized (UserSessionManager.getInstance()) {
            if (!UserSessionManager.getInstance().isActiveAccount(result.account)) {
                throw new IOException("generation_account_changed");
            }
            File packageRoot = finalDir.getParentFile();
            if (!packageRoot.isDirectory() && !packageRoot.mkdirs()) {
                throw new IOException("generation_commit_storage");
            }
            // This never overwrites an existing pet folder. A folder that appeared since the
            // earlier check, or a failed rename, aborts the commit.
            if (finalDir.exists() || !staging.renameTo(finalDir)) {
                throw new IOException("generation_commit_failed");
            }
            JSONObject relationManifest = readJsonObject(new File(finalDir, "co_create_manifest.json"));
            AccountDataStore.upsertPetRelation(this, relationManifest, "creator", "generated");
        }
        // The delivery record is keyed by job and attempt, so a later attempt of the same job gets
        // its own entry.
        if (result.jobId != null && !result.jobId.trim().isEmpty()) {
            GenerationDeliveryStore.rememberPackageDir(this, deliveryKey(result.jobId.trim()), finalDir.getAbsolutePath());
        }

        // Try to attach AI cover (best-effort, never break the pet package).
        try {
            // The cover outcome is applied now if possible. Otherwise it is polled when a cover
            // job exists, or retried later.
            CoverGenerationClient.Session coverSession = CoverGenerationClient.capture(result.account);
            AiCoverStore.attachGeneratedJob(this, finalDir, coverSession, result.coverJobId, null);
            if (AiCoverStore.autoApplyGeneratedCover(this, finalDir, coverSession)) {
                Log.i("CustomPetActivity", "ai cover auto applied " + finalDir.getName());
            } else if (result.coverJobId != null && !result.coverJobId.trim().isEmpty()) {
                schedulePendingCoverPoll(finalDir, result.jobId, coverSession);
            } else {
                scheduleCoverRetry(finalDir, coverSession);
            }
        } catch (Exception coverErr) {
            Log.w("CustomPetActivity", "Optional cover could not be saved; keeping generated pet", coverErr);
        }
        // Write the app metadata again after the cover step.
        writeAppIdleMetadata(finalDir, result);
        PetProvenance.writeOnce(finalDir, "self_created", result.account.userId, buildNewCoCreatePetId(finalDir));

        // Recycle decode temporaries after all consumers are done.
        if (src != result.bitmap) {
            src.recycle();
        }
        canvas.recycle();
        recycleActionFrames(result);

        return finalDir;
    }


    /**
     * An empty path is reported as "unknown".
     */
    private String createPathForTracking() {
        return createPathChosen.isEmpty() ? "unknown" : createPathChosen;
    }

    private UploadImage createUploadImage(Uri uri) throws Exception {
        // Decoding at 1536 matches the largest upload edge. A null result here also covers the
        // ImageDecoder path returning null below API 28.
        Bitmap source = decodeSampledBitmap(uri, 1536);
        if (source == null) {
            throw new IllegalStateException("decode upload failed");
        }
        UploadImage fallback = null;
        try {
            // Every edge is tried with every quality, largest first, for at most 16 encodes. The
            // first result of 5 MiB or less is returned. Otherwise the smallest encoding seen is
            // used.
            for (int maxEdge : UPLOAD_CANDIDATE_MAX_EDGES) {
                Bitmap scaled = scaleDownIfNeeded(source, maxEdge);
                try {
                    for (int quality : UPLOAD_JPEG_QUALITIES) {
                        byte[] bytes = encodeBitmap(scaled, Bitmap.CompressFormat.JPEG, quality);
                        UploadImage candidate = new UploadImage(
                                bytes,
                                "image/jpeg",
                                "custom_pet.jpg",
                                maxEdge,
                                quality
                        );
                        if (fallback == null || candidate.bytes.length < fallback.bytes.length) {
                            fallback = candidate;
                        }
                        // 5242880 bytes is 5 × 1024 × 1024, which is 5 MiB.
                        if (bytes.length <= 5242880) {
                            return candidate;
                        }
                    }
                } finally {
                    // The scaled bitmap is recycled only when it is a separate bitmap. The source
                    // is recycled once after all sizes are tried. Returned candidates hold only
                    // bytes, so this is fine.
                    if (scaled != source) {
                        scaled.recycle();
                    }
                }
            }
        } finally {
            source.recycle();
        }
        if (fallback == null) {
            throw new IllegalStateException("encode upload failed");
        }
        return fallback;
    }

    /**
     * The inline name wins when it is non-empty. Otherwise the other field is returned even if it
     * is empty.
     */
    private String currentPetNameDraft() {
        if (etPetNameInline != null) {
            String n = androidx.activity.h_2.e(etPetNameInline);
            if (!n.isEmpty()) return n;
        }
        if (etPetName != null) {
            return androidx.activity.h_2.e(etPetName);
        }
        return "";
    }

    private String currentPromptTweak() {
        // Returns an empty string when the prompt field is absent.
        if (etCustomPetPrompt == null) return "";
        return androidx.activity.h_2.e(etCustomPetPrompt);
    }

    /**
     * Returns null for null or blank input, for malformed Base64, and for bytes that do not decode
     * as an image.
     */
    private Bitmap decodeBase64Bitmap(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Returns null below API 28, so callers fall through to the BitmapFactory path.
     */
    private Bitmap decodeBitmapWithImageDecoder(Uri uri, int maxEdge) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        android.graphics.ImageDecoder.Source source =
                android.graphics.ImageDecoder.createSource(getContentResolver(), uri);
        return android.graphics.ImageDecoder.decodeBitmap(source, new HeaderDecodedListener(maxEdge));
    }

    private Bitmap decodeDocumentThumbnailFallback(Uri uri, int targetMaxEdge) {
        try {
            if (!DocumentsContract.isDocumentUri(this, uri)) {
                return null;
            }
            // Twice the target edge mirrors the bound used for sampled decodes.
            int size = targetMaxEdge * 2;
            Bitmap thumbnail = DocumentsContract.getDocumentThumbnail(
                    getContentResolver(),
                    uri,
                    new Point(size, size),
                    null
            );
            if (thumbnail != null) {
                Log.w("CustomPetActivity", "Using document thumbnail fallback. uri=" + uri);
            }
            return thumbnail;
        } catch (Exception e) {
            Log.w("CustomPetActivity", "Document thumbnail fallback failed. uri=" + uri, e);
            return null;
        }
    }

    private Bitmap decodeMediaStoreThumbnailFallback(Uri uri) {
        long mediaId = getMediaImageId(uri);
        // A non-positive id means the uri did not resolve to a media image.
        if (mediaId <= 0) {
            return null;
        }
        try {
            Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                    getContentResolver(),
                    mediaId,
                    MediaStore.Images.Thumbnails.MINI_KIND,
                    null
            );
            if (thumbnail != null) {
                Log.w("CustomPetActivity", "Using MediaStore thumbnail fallback. uri=" + uri + ", mediaId=" + mediaId);
            }
            return thumbnail;
        } catch (Exception e) {
            Log.w("CustomPetActivity", "MediaStore thumbnail fallback failed. uri=" + uri + ", mediaId=" + mediaId, e);
            return null;
        }
    }

    /**
     * Decoders are tried in order: ImageDecoder, then BitmapFactory with sampling, then the
     * document thumbnail, then the MediaStore thumbnail, then ImageDecoder again. Thumbnails may
     * be much smaller than maxEdge.
     */
    private Bitmap decodeSampledBitmap(Uri uri, int maxEdge) throws Exception {
        try {
            Bitmap decoded = decodeBitmapWithImageDecoder(uri, maxEdge);
            if (decoded != null) {
                return decoded;
            }
        } catch (Exception imageDecoderError) {
            Log.w("CustomPetActivity", "ImageDecoder failed, try stream decoder. uri=" + uri, imageDecoderError);
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        } catch (Exception boundsError) {
            Bitmap fallback = decodeDocumentThumbnailFallback(uri, maxEdge);
            if (fallback != null) {
                return fallback;
            }
            fallback = decodeMediaStoreThumbnailFallback(uri);
            if (fallback != null) {
                return fallback;
            }
            throw boundsError;
        }
        // Zero bounds mean the header could not be parsed. On API 28 and later ImageDecoder gets
        // another chance; below that this returns null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return decodeBitmapWithImageDecoder(uri, maxEdge);
        }

        // The sample size doubles until both sides fit within twice maxEdge. For example,
        // 6000×4000 with maxEdge 1536 has a limit of 3072, so the sample size is 2 and the decode
        // is about 3000×2000.
        int sampleSize = 1;
        while ((bounds.outWidth / sampleSize) > maxEdge * 2 || (bounds.outHeight / sampleSize) > maxEdge * 2) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (bitmap != null) {
                return bitmap;
            }
        } catch (Exception streamError) {
            Log.w("CustomPetActivity", "BitmapFactory failed, try MediaStore thumbnail. uri=" + uri, streamError);
        }
        Bitmap fallback = decodeDocumentThumbnailFallback(uri, maxEdge);
        if (fallback != null) {
            return fallback;
        }
        fallback = decodeMediaStoreThumbnailFallback(uri);
        if (fallback != null) {
            return fallback;
        }
        return decodeBitmapWithImageDecoder(uri, maxEdge);
    }

    /**
     * 确认后丢弃当前生成的结果。
     */
    private void deleteGeneratedResult() {
        // This does nothing while generating or unless both the package and its preview are set.
        // Deletion waits for the confirmation callback.
        if (isGenerating || generatedPackageDir == null || generatedPreviewFile == null) {
            return;
        }
        requestGenerationConfirmation("discarded", () -> {
            if (generatedPackageDir != null) {
                deleteRecursively(generatedPackageDir);
            }
            generatedPackageDir = null;
            generatedPreviewFile = null;
        });
    }

    private void deleteRecursively(File target) {
        if (target == null || !target.exists()) {
            return;
        }
        // Children are deleted first, because File.delete fails on a non-empty directory. A null
        // listing is skipped, and delete results are ignored.
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        target.delete();
    }

    /**
     * The job id and attempt id are joined as "job@attempt". For example, " abc " with attempt "2"
     * gives "abc@2", and a blank attempt gives "abc".
     */
    private String deliveryKey(String jobId) {
        String normalized = jobId == null ? "" : jobId.trim();
        String attemptId = activeGenerationAttemptId();
        return attemptId == null || attemptId.trim().isEmpty()
                ? normalized : normalized + "@" + attemptId.trim();
    }

    private void discardSelectedSourcePhotoSilently() {
        // Drafts are kept while any generation, here or shared, is unsettled, but the active slot
        // is reset in every case.
        if (isCreateTaskUnfinishedPhase()) {
            Log.i("AMiStage", "keep draft photo: generation not settled yet");
            activeSlot = 0;
            return;
        }
        if (isGenerating || sharedGenerationRunning || GenCardStore.isQuickOneTapRunning(this)) {
            Log.i("AMiStage", "keep draft photo: generation not settled yet");
            activeSlot = 0;
            return;
        }
        // All three slots are cleared together, including their sizes and the draft files on disk.
        // A failed file delete is only logged.
        for (int i = 0; i < selectedUris.length; i++) {
            selectedUris[i] = null;
            selectedSizes[i][0] = 0;
            selectedSizes[i][1] = 0;
            File draft = draftFileForSlot(i);
            if (draft.exists() && !draft.delete()) {
                Log.w("CustomPetActivity", "delete draft source photo failed. slot=" + i);
            }
        }
        activeSlot = 0;
    }

    private void dismissCandidatePicker() {
        if (candidateDialog != null && candidateDialog.isShowing()) {
            candidateDialog.dismiss();
        }
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, dp(22) gives 60.5, which rounds
     * to 61.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private File draftFileForSlot(int slot) {
        return GenCardStore.slotFile(this, slot);
    }

    private byte[] encodeBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws java.io.IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A false return from compress becomes an exception rather than an empty byte array.
        if (!bitmap.compress(format, quality, output)) {
            throw new java.io.IOException("bitmap compress failed");
        }
        return output.toByteArray();
    }

    private void enqueueFullGenerationRequest() {
        enqueueFullGenerationRequest(true);
    }
}
