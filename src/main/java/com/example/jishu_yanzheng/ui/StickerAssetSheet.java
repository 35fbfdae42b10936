/*
 * Builds one sticker's dialog in code (preview, size line, still and animation tabs, save label
 * and outlined buttons) and wires each control to the static handlers here through listener
 * objects that share one flags array and the same file pair. Slow work (transparency checks,
 * gallery export, share copies) runs on the single WORK thread and comes back through MAIN, where
 * each result first checks that the activity is still alive. A running export sets flags[1], which
 * disables the buttons on the next refresh and makes redo and delete ignore clicks until release
 * clears it.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.example.jishu_yanzheng.utils.MediaExportTracker;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The sheet of one expression (sticker): its still image or animation, saved to the gallery
 * (transparent PNG when the still has transparency, GIF for the animation), shared, made
 * animated, made again or deleted. flags[0] = the animation is shown, flags[1] = an export runs.
 */
public final class StickerAssetSheet {
    /**
     * One worker thread, so transparency reads, exports and share copies run one after another in
     * the order they were submitted.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Created on the first save and then kept; it holds the application context, and a single
     * instance lets begin refuse a second export of a file whose export is still running.
     */
    private static MediaExportTracker tracker;
    /**
     * Shared by all sheets: each preview refresh takes the next value and tags the save label with
     * it, so a transparency result from an older refresh no longer matches and is dropped.
     */
    private static long generation;

    /** What the page does for the sheet's actions. */
    public interface Callbacks {
        void makeAnimated();

        void redo();

        void delete();
    }

    private StickerAssetSheet() {
    }

    public static AlertDialog show(Activity activity, File still, File animated, String label, Callbacks callbacks) {
        // The sheet opens on the animation only when there is no still; with both files it opens
        // on the still.
        boolean[] flags = {animated != null && still == null, false};
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels; e.g. at density 2.0, pad is 32 px and the preview, pad * 12, is 384 px
        // (192 dp) tall.
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad / 2, pad, 0);
        ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        content.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 12));
        TextView title = new TextView(activity);
        TextView info = new TextView(activity);
        TextView saveLabel = new TextView(activity);
        content.addView(title);
        content.addView(info);
        LinearLayout tabs = new LinearLayout(activity);
        TextView stillTab = new TextView(activity);
        TextView animatedTab = new TextView(activity);
        stillTab.setText("静态");
        animatedTab.setText("动图");
        stillTab.setPadding(pad, pad / 2, pad, pad / 2);
        animatedTab.setPadding(pad, pad / 2, pad, pad / 2);
        tabs.addView(stillTab);
        // The animation tab is added only when there is an animation file, so only then can the
        // user select it.
        if (animated != null) tabs.addView(animatedTab);
        content.addView(tabs);
        content.addView(saveLabel);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(label == null || label.isEmpty() ? "表情" : label)
                .setView(content).create();
        MaterialButton save = button(activity, content, "保存图片");
        MaterialButton share = button(activity, content, "分享");
        MaterialButton animate = button(activity, content, animated == null ? "做成动图" : "重新做动图");
        MaterialButton redo = button(activity, content, "重新生成");
        MaterialButton delete = button(activity, content, "删除");
        MaterialButton close = button(activity, content, "关闭");
        // Close is not in this array, so refreshPreview never disables it and the sheet can be
        // closed during an export; buttons[0] must stay the save button, because refreshPreview
        // writes the save label into it.
        MaterialButton[] buttons = {save, share, animate, redo, delete};
        title.setText(label);
        DetailTaskRunnable refresh = new DetailTaskRunnable(flags, still, animated, activity, image, title, info, saveLabel, buttons);
        stillTab.setOnClickListener(new StickerToggleListener(flags, refresh, 0));
        animatedTab.setOnClickListener(new StickerToggleListener(flags, refresh, 1));
        save.setOnClickListener(new StickerFileClickListener(activity, flags, still, animated, 0));
        share.setOnClickListener(new StickerFileClickListener(activity, flags, still, animated, 1));
        // Without callbacks the sheet is view-only: make animated, redo and delete are hidden and
        // get no listeners.
        boolean editable = callbacks != null;
        animate.setVisibility(editable ? View.VISIBLE : View.GONE);
        redo.setVisibility(editable ? View.VISIBLE : View.GONE);
        delete.setVisibility(editable ? View.VISIBLE : View.GONE);
        if (editable) {
            animate.setOnClickListener(new DispatchClickListener(dialog, 9, callbacks));
            redo.setOnClickListener(new StickerDialogClickListener(dialog, callbacks, flags, 0));
            delete.setOnClickListener(new StickerDialogClickListener(dialog, callbacks, flags, 1));
        }
        close.setOnClickListener(new DialogButtonClickListener(dialog, 1));
        // The first preview is drawn by running refresh once, after the dialog is shown.
        dialog.show();
        refresh.run();
        return dialog;
    }

    private static MaterialButton button(Activity activity, LinearLayout content, String text) {
        MaterialButton button = new MaterialButton(activity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(text);
        content.addView(button);
        return button;
    }

    private static File current(boolean[] flags, File still, File animated) {
        // Returns the animation when it is selected and exists, else the still, else the
        // animation; e.g. flags[0] false with only an animation gives the animation, and the
        // result is null only when both files are null.
        return flags[0] && animated != null ? animated : still != null ? still : animated;
    }

    public static void onInputDialogButtonClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onSheetDialogClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onMakeAnimateClick(AlertDialog dialog, Callbacks callbacks, View view) {
        dialog.dismiss();
        callbacks.makeAnimated();
    }

    public static void onRedoClick(AlertDialog dialog, Callbacks callbacks, boolean[] flags, View view) {
        // While an export runs the click is ignored: the dialog stays open and the callback is not
        // run.
        if (flags[1]) return;
        dialog.dismiss();
        callbacks.redo();
    }

    public static void onDeleteClick(AlertDialog dialog, Callbacks callbacks, boolean[] flags, View view) {
        if (flags[1]) return;
        dialog.dismiss();
        callbacks.delete();
    }

    public static void onToggleOn(boolean[] flags, DetailTaskRunnable refresh, View view) {
        flags[0] = true;
        refresh.run();
    }

    public static void onToggleOff(boolean[] flags, DetailTaskRunnable refresh, View view) {
        flags[0] = false;
        refresh.run();
    }

    /** Shows the still or the animation, and reads the save label (transparency) off the UI thread. */
    public static void refreshPreview(boolean[] flags, File still, File animated, Activity activity, ImageView image,
            TextView title, TextView info, TextView saveLabel, MaterialButton[] buttons) {
        File file = current(flags, still, animated);
        // Does nothing when there is no file, or when the page is finishing or destroyed, since
        // Glide cannot load into a destroyed activity.
        if (file == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (flags[0] && animated != null) {
            // The file's modification time is the cache signature, so a file rewritten under the
            // same path is loaded again rather than taken from Glide's cache.
            Glide.with(activity).asGif().load(file).signature(new ObjectKey(file.lastModified())).into(image);
        } else {
            Glide.with(activity).load(file).signature(new ObjectKey(file.lastModified()))
                    .transform(new StickerDisplayTransformation()).into(image);
        }
        // Size in whole KB by integer division, at least 1; e.g. 3000 bytes shows 2 KB and 500
        // bytes shows 1 KB.
        info.setText((flags[0] && animated != null ? "动图 · " : "静态 · ") + Math.max(1L, file.length() / 1024) + " KB");
        // A refresh made while flags[1] marks a running export leaves these buttons disabled.
        for (MaterialButton button : buttons) button.setEnabled(!flags[1]);
        long token = ++generation;
        saveLabel.setTag(token);
        // Starts with the label for an image without transparency; for a still, the worker below
        // may replace it once the transparency check ends.
        saveLabel.setText(flags[0] && animated != null ? "保存动图" : StaticImageExport.saveLabel(false));
        buttons[0].setText(saveLabel.getText());
        if (!(flags[0] && animated != null)) {
            WORK.execute(new StickerTaskRunnable(saveLabel, buttons[0], file, activity, token, file.lastModified()));
        }
    }

    public static void inspectAndUpdateLabel(TextView label, Object button, File file, Activity activity, long token, long modified) {
        boolean transparent;
        try {
            // An unreadable file counts as opaque, so the label keeps the text already set.
            transparent = StaticImageExport.inspectTransparency(file);
        } catch (IOException unreadable) {
            transparent = false;
        }
        MAIN.post(new PreviewLoadTask(label, button, activity, file, token, modified, transparent));
    }

    public static void refreshSaveLabel(TextView label, Object button, Activity activity, File file, long token, long modified,
            boolean transparent) {
        // A newer refresh, a changed file or a closed page drops this result.
        if (activity.isFinishing() || activity.isDestroyed() || !Long.valueOf(token).equals(label.getTag())
                || file.lastModified() != modified) return;
        String text = StaticImageExport.saveLabel(transparent);
        label.setText(text);
        if (button instanceof MaterialButton) ((MaterialButton) button).setText(text);
    }

    public static void saveCurrentToGallery(Activity activity, boolean[] flags, File still, File animated, View view) {
        File file = current(flags, still, animated);
        // With nothing to show, or while this sheet's export runs, a tap does nothing.
        if (file == null || flags[1]) return;
        if (tracker == null) tracker = new MediaExportTracker(activity);
        // begin refuses a file whose export is still running, e.g. one started from another sheet,
        // and the flags are then left untouched.
        if (!tracker.begin(file)) return;
        flags[1] = true;
        view.setEnabled(false);
        // The view's tag holds this array strongly for as long as the view lives, so the task's
        // WeakReference still resolves when the result arrives, while the task itself holds it
        // only weakly.
        Object[] parts = {view, flags};
        view.setTag(parts);
        // true is the png argument, so a still is written out as PNG instead of copied byte for
        // byte.
        WORK.execute(new ShapeGenerationTask(flags[0] && animated != null, file, activity, tracker, true,
                new WeakReference<>(parts)));
    }

    /** Worker: a GIF is copied as is; a still is written as PNG (keeping transparency). */
    public static void runStickerExport(boolean gif, File file, Activity activity, MediaExportTracker exports, boolean png,
            WeakReference reference) {
        boolean saved;
        Uri target = null;
        try {
            ContentValues values = new ContentValues();
            // The name comes from the current time; the extension and MIME type follow the gif
            // choice.
            String name = "AMi_" + System.currentTimeMillis() + (gif ? ".gif" : ".png");
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, gif ? "image/gif" : "image/png");
            // RELATIVE_PATH exists only from Android 10 (Q), so older versions save to the default
            // image location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/AMi");
            target = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when no gallery row could be made; that case and a null stream
            // both end in the failure branch.
            if (target == null) throw new IOException("gallery_unavailable");
            try (OutputStream output = activity.getContentResolver().openOutputStream(target)) {
                if (output == null) throw new IOException("gallery_unavailable");
                if (gif || !png) copy(file, output);
                else StaticImageExport.writePng(file, output);
            }
            saved = true;
        } catch (Exception error) {
            saved = false;
            // The row was inserted but not filled, so it is deleted to leave no empty gallery
            // entry; a failed delete is ignored.
            if (target != null) {
                try {
                    activity.getContentResolver().delete(target, null, null);
                } catch (Exception ignored) {
                }
            }
        }
        // Runs on success and on failure alike, so the file is released for the next begin and
        // every outcome is reported.
        exports.finish(file, saved, gif);
        MAIN.post(new SaveResultNotifier(activity, saved ? (gif ? "动图已保存到相册" : "已保存到相册") : "保存失败，请重试",
                saved, gif, reference, saved ? 0 : 1));
    }

    public static void notifySaveFeedback(Activity activity, String text, boolean saved, boolean gif, WeakReference reference) {
        // Re-enables the save button and clears the export flag before the toast, even when the
        // page is gone.
        release(reference);
        if (!activity.isFinishing() && !activity.isDestroyed()) Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    public static void showSaveResultFeedback(Activity activity, String text, boolean saved, boolean gif, WeakReference reference) {
        release(reference);
        if (!activity.isFinishing() && !activity.isDestroyed()) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    private static void release(WeakReference reference) {
        // The reference is null or cleared once the sheet's views are gone, and then nothing is
        // restored.
        Object held = reference == null ? null : reference.get();
        if (held instanceof Object[]) {
            Object[] parts = (Object[]) held;
            ((View) parts[0]).setEnabled(true);
            ((boolean[]) parts[1])[1] = false;
        }
    }

    public static void shareCurrent(Activity activity, boolean[] flags, File still, File animated, View view) {
        File file = current(flags, still, animated);
        // The chosen file is copied on the worker first; the share itself starts later, on the UI
        // thread.
        if (file != null) WORK.execute(new ShareLauncher(activity, file, flags[0] && animated != null, 1));
    }

    /** Worker: the file is copied (a still as PNG) into the share cache, then shared on the UI thread. */
    public static void prepareAndShare(Activity activity, File file, boolean gif) {
        try {
            File dir = new File(activity.getCacheDir(), "sticker_share");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("share_dir_unavailable");
            // The name is fixed, so each share overwrites the previous copy in the cache folder.
            File out = new File(dir, "AMi_sticker" + (gif ? ".gif" : ".png"));
            try (OutputStream output = new FileOutputStream(out)) {
                if (gif) copy(file, output);
                else StaticImageExport.writePng(file, output);
            }
            MAIN.post(new ShareLauncher(activity, out, gif, 0));
        } catch (Exception error) {
            MAIN.post(new LifecycleRunnable(activity, 11));
        }
    }

    public static void shareIfAlive(Activity activity, File file, boolean gif) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // The authority is the package name plus ".fileprovider"; getUriForFile throws unless a
        // FileProvider with that authority covers the cache folder.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND).setType(gif ? "image/gif" : "image/png")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(send, "分享表情"));
        } catch (ActivityNotFoundException missing) {
            showShareUnavailableToast(activity);
        }
    }

    public static void showShareUnavailableToast(Activity activity) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Toast.makeText(activity, "暂时无法分享，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    private static void copy(File file, OutputStream output) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            // Reads in 16 KB chunks; the input is closed here, while the output is closed by the
            // caller that opened it.
            byte[] buffer = new byte[16384];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        }
    }
}
