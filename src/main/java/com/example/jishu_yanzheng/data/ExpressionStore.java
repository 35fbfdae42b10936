/*
 * Stores expression images separately per owner and pet under
 * root/expressions/<sha256(owner)>/<sha256(pet)>. Each emotion has a static <emotion>.webp, an
 * optional animated file, and metadata in index.json. Every change loads the index, copies the
 * emotion's entry, edits the copy and calls writeEntry. writeEntry stamps owner and pet, moves
 * legacy root-level entries under "expressions", and rewrites the whole file through AtomicFile.
 * loadIndex refuses an index stamped for another owner or pet, and most readers turn any error
 * into null, "" or false. Animation job ids, state and start time live in the same entry.
 */
package com.example.jishu_yanzheng.data;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** 按用户与宠物隔离保存表情图片及其动图，并在 index.json 中记录各情绪的元数据。 */
public final class ExpressionStore {
    /**
     * Emotion keys use only these characters, so they can serve directly as file-name stems and
     * JSON keys.
     */
    private static final String ALLOWED = "abcdefghijklmnopqrstuvwxyz0123456789_";
    /** 单个文件上限（8 MiB），超过即拒绝保存。 */
    private static final long MAX_FILE_BYTES = 8L * 1024L * 1024L;
    /**
     * A running state older than ten minutes is reported as not running by isAnimRunning.
     */
    private static final long STALE_RUNNING_MS = 10L * 60L * 1000L;
    /**
     * list() puts these emotions first, in this order.
     */
    private static final List<String> PRIORITY = Arrays.asList("happy", "ok", "proud");

    public final File directory;
    /**
     * Raw owner and pet values are written into the index and compared on every load; only their
     * hashes appear in paths.
     */
    private final String owner;
    private final String pet;

    /**
     * Immutable snapshot built by list(). A missing assetId is normalized to "".
     */
    public static final class Item {
        public final String emotion, label;
        public final File file;
        /** 动图文件，无则为 null。 */
        public final File animated;
        /** 记录的服务端 asset_id，无则为空串。 */
        public final String assetId;

        public Item(String emotion, String label, File file) {
            this(emotion, label, file, null, "");
        }

        public Item(String emotion, String label, File file, File animated) {
            this(emotion, label, file, animated, "");
        }

        public Item(String emotion, String label, File file, File animated, String assetId) {
            this.emotion = emotion;
            this.label = label;
            this.file = file;
            this.animated = animated;
            this.assetId = assetId == null ? "" : assetId;
        }
    }

    /**
     * Throws IOException("identity") for a null or empty owner or pet, and IOException("storage")
     * if the directory neither exists nor can be created. An existing directory is reused as is.
     */
    public ExpressionStore(File root, String owner, String pet) throws Exception {
        if (owner == null || owner.isEmpty() || pet == null || pet.isEmpty()) {
            throw new IOException("identity");
        }
        this.owner = owner;
        this.pet = pet;
        File base = new File(root, "expressions");
        directory = new File(new File(base, key(owner)), key(pet));
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("storage");
    }

    /**
     * Masking with 0xff turns each byte into 0..255, so every byte gives exactly two hex digits
     * and the result is always 64 lowercase characters. A null value throws NullPointerException.
     */
    public static String key(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    public static boolean isValidEmotion(String value) {
        // Length must be 1 to 32. "happy_2" passes, while "Happy" and "happy-2" fail.
        if (value == null || value.length() < 1 || value.length() > 32) return false;
        for (int i = 0; i < value.length(); i++) {
            if (ALLOWED.indexOf(value.charAt(i)) < 0) return false;
        }
        return true;
    }

    public File file(String emotion) throws IOException {
        if (!isValidEmotion(emotion)) throw new IOException("emotion");
        // Only builds the path; it does not check that the file exists.
        return safeFile(emotion + ".webp");
    }

    public boolean has(String emotion) {
        try { return file(emotion).isFile(); } catch (Exception ignored) { return false; }
    }

    /** 该情绪是否已有动图文件。 */
    public boolean hasAnimated(String emotion) {
        return animatedFile(emotion) != null;
    }

    /** 按文件头识别 GIF，其余一律按 WebP 后缀保存。 */
    private static String animatedSuffix(byte[] bytes) {
        // Only the first three bytes are compared, though at least six are required. Any other
        // content, whatever its real format, gets the .webp suffix.
        boolean gif = bytes.length >= 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F';
        return gif ? ".gif" : ".webp";
    }

    /** 该情绪的动图文件（无则 null）。 */
    public File animatedFile(String emotion) {
        if (!isValidEmotion(emotion)) return null;
        try {
            JSONObject index = loadIndex();
            JSONObject expressions = index.optJSONObject("expressions");
            if (expressions == null) return null;
            JSONObject entry = expressions.optJSONObject(emotion);
            if (entry == null) return null;
            // The file name comes from the index, so it goes through safeFile to stay inside the
            // directory. A zero-length file counts as absent.
            String name = entry.optString("animated", "");
            if (name.isEmpty()) return null;
            File f = safeFile(name);
            return f.isFile() && f.length() > 0 ? f : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** 该情绪记录的服务端 asset_id（无则空串）。 */
    public String assetId(String emotion) {
        if (!isValidEmotion(emotion)) return "";
        try {
            JSONObject entry = entryOf(emotion);
            return entry == null ? "" : entry.optString("asset_id", "").trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /** 该情绪的动图生成是否仍在进行：未中断、处于 running 或有 job，且开始时间未超时。 */
    public boolean isAnimRunning(String emotion) {
        if (!isValidEmotion(emotion)) return false;
        try {
            JSONObject entry = entryOf(emotion);
            if (entry == null) return false;
            // "interrupted" wins even though markAnimInterrupted leaves the job ids in place.
            if ("interrupted".equals(entry.optString("anim_state", ""))) return false;
            boolean running = "running".equals(entry.optString("anim_state", ""));
            // animJob reloads the index on each call, so this check can read index.json up to
            // three times.
            boolean hasJob = !animJob(emotion, "static").isEmpty()
                    || !animJob(emotion, "animated").isEmpty();
            if (!running && !hasJob) return false;
            // Falls back to saved_at when no start time is recorded. Started 9 minutes ago gives
            // true, 11 minutes ago gives false, and neither field gives 0 and false.
            long started = entry.optLong("anim_started_at", entry.optLong("saved_at", 0L));
            return started > 0 && System.currentTimeMillis() - started < STALE_RUNNING_MS;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** 记录异步 job_id（which 区分静态/动图流程）并置为 running。 */
    public void setAnimJob(String emotion, String label, String which, String jobId) throws Exception {
        if (!isValidEmotion(emotion)) throw new IOException("emotion");
        JSONObject index = loadIndex();
        JSONObject expressions = index.optJSONObject("expressions");
        // Without an "expressions" object, a legacy entry at the root is used as the base;
        // writeEntry then nests it.
        JSONObject old = (expressions == null ? index : expressions).optJSONObject(emotion);
        JSONObject entry = old == null ? new JSONObject() : new JSONObject(old.toString());
        if (label != null && !label.isEmpty()) entry.put("label", label);
        if (!entry.has("saved_at")) entry.put("saved_at", System.currentTimeMillis());
        if (entry.optString("source", "").isEmpty()) entry.put("source", "generate");
        // Any which other than "animated" goes to the static slot. A null jobId is stored as "",
        // which animJob treats as no job.
        entry.put("animated".equals(which) ? "anim_anim_job" : "anim_static_job", jobId == null ? "" : jobId);
        entry.put("anim_state", "running");
        entry.put("anim_started_at", System.currentTimeMillis());
        writeEntry(index, emotion, entry);
    }

    /** 已记录的 job_id（which="static"/"animated"），无则返回空串。 */
    public String animJob(String emotion, String which) {
        if (!isValidEmotion(emotion)) return "";
        try {
            JSONObject entry = entryOf(emotion);
            if (entry == null) return "";
            return entry.optString("animated".equals(which) ? "anim_anim_job" : "anim_static_job", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /** 清除该情绪的两个 job_id 并清空 anim_state。 */
    public void clearAnimJobs(String emotion) throws Exception {
        // A silent no-op for an invalid emotion or a missing entry, whereas setAnimJob throws on
        // an invalid emotion.
        if (!isValidEmotion(emotion)) return;
        JSONObject index = loadIndex();
        JSONObject expressions = index.optJSONObject("expressions");
        JSONObject old = expressions == null ? null : expressions.optJSONObject(emotion);
        if (old == null) return;
        JSONObject entry = new JSONObject(old.toString());
        entry.remove("anim_static_job");
        entry.remove("anim_anim_job");
        // anim_state is emptied, not removed. Since both job ids are gone, isAnimRunning now
        // returns false.
        entry.put("anim_state", "");
        writeEntry(index, emotion, entry);
    }

    /** 把动图生成状态标为 interrupted；保留 job_id。 */
    public void markAnimInterrupted(String emotion) throws Exception {
        if (!isValidEmotion(emotion)) return;
        JSONObject index = loadIndex();
        JSONObject expressions = index.optJSONObject("expressions");
        JSONObject old = expressions == null ? null : expressions.optJSONObject(emotion);
        if (old == null) return;
        JSONObject entry = new JSONObject(old.toString());
        entry.put("anim_state", "interrupted");
        writeEntry(index, emotion, entry);
    }

    /** 在入队前把该情绪标为 running 并记录开始时间。 */
    public void markAnimStarting(String emotion, String label) throws Exception {
        if (!isValidEmotion(emotion)) throw new IOException("emotion");
        JSONObject index = loadIndex();
        JSONObject expressions = index.optJSONObject("expressions");
        JSONObject old = (expressions == null ? index : expressions).optJSONObject(emotion);
        JSONObject entry = old == null ? new JSONObject() : new JSONObject(old.toString());
        if (label != null && !label.isEmpty()) entry.put("label", label);
        if (!entry.has("saved_at")) entry.put("saved_at", System.currentTimeMillis());
        if (entry.optString("source", "").isEmpty()) entry.put("source", "generate");
        // With no job id yet, isAnimRunning reports true only from this state, until
        // STALE_RUNNING_MS passes.
        entry.put("anim_state", "running");
        entry.put("anim_started_at", System.currentTimeMillis());
        writeEntry(index, emotion, entry);
    }

    public List<Item> list() {
        ArrayList<Item> items = new ArrayList<>();
        JSONObject index;
        try {
            index = loadIndex();
        } catch (Exception e) {
            return items;
        }
        JSONObject expressions = index.optJSONObject("expressions");
        if (expressions == null) return items;
        Iterator<String> names = expressions.keys();
        while (names.hasNext()) {
            String e = names.next();
            // Keys that are not valid emotions, non-object values, and emotions whose static .webp
            // is missing are all skipped, even if an animated file exists.
            if (!isValidEmotion(e)) continue;
            JSONObject item = expressions.optJSONObject(e);
            if (item == null) continue;
            File card;
            try {
                card = file(e);
            } catch (Exception ignored) {
                continue;
            }
            if (!card.isFile()) continue;
            items.add(new Item(e, item.optString("label", ""), card, animatedFile(e),
                    item.optString("asset_id", "")));
        }
        // 优先情绪排在前面，其余按保存时间排序
        items.sort((a, b) -> {
            // indexOf gives -1 for non-priority emotions, which is raised to MAX_VALUE so they
            // sort after happy, ok, proud. Two non-priority items, or equal ranks, fall through to
            // saved_at ascending, with a missing saved_at counting as 0 and sorting first.
            int ap = PRIORITY.indexOf(a.emotion);
            int bp = PRIORITY.indexOf(b.emotion);
            if (ap >= 0 || bp >= 0) {
                if (ap < 0) ap = Integer.MAX_VALUE;
                if (bp < 0) bp = Integer.MAX_VALUE;
                if (ap != bp) return Integer.compare(ap, bp);
            }
            return Long.compare(savedAt(expressions, a.emotion), savedAt(expressions, b.emotion));
        });
        return items;
    }

    public void save(String emotion, String label, byte[] data) throws Exception {
        if (!isValidEmotion(emotion)) throw new IOException("emotion");
        // Empty data and data over MAX_FILE_BYTES are both rejected with the same "too_large"
        // message.
        if (data == null || data.length == 0 || data.length > MAX_FILE_BYTES) throw new IOException("too_large");
        AtomicFile atomicFile = new AtomicFile(safeFile(emotion + ".webp"));
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            output.write(data);
            atomicFile.finishWrite(output);
        } catch (Exception e) {
            // failWrite discards the partial output, so a failed write leaves the previous image
            // in place.
            if (output != null) atomicFile.failWrite(output);
            throw e;
        }
        // The image is committed before the index, so an index failure leaves the new image on
        // disk with stale metadata.
        writeIndex(emotion, label == null ? "" : label, "", "");
    }

    /**
     * 保存该情绪的动图。source 记录来源，缺省为 manual。
     */
    public void saveAnimated(String emotion, String label, byte[] data, String source) throws Exception {
        if (!isValidEmotion(emotion)) throw new IOException("emotion");
        if (data == null || data.length == 0 || data.length > MAX_FILE_BYTES) throw new IOException("too_large");
        // For example "happy_anim.gif" or "happy_anim.webp". Switching format leaves the old file
        // on disk, but the index points only at the new name.
        String name = emotion + "_anim" + animatedSuffix(data);
        AtomicFile atomicFile = new AtomicFile(safeFile(name));
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            output.write(data);
            atomicFile.finishWrite(output);
        } catch (Exception e) {
            if (output != null) atomicFile.failWrite(output);
            throw e;
        }
        writeIndex(emotion, label == null ? "" : label, name, source == null ? "manual" : source);
    }

    /** 保存该情绪对应的服务端 asset_id；条目不存在或值未变时不写。 */
    public void setAssetId(String emotion, String assetId) throws Exception {
        if (!isValidEmotion(emotion)) return;
        String id = assetId == null ? "" : assetId.trim();
        if (id.isEmpty()) return;
        JSONObject index = loadIndex();
        JSONObject expressions = index.optJSONObject("expressions");
        JSONObject old = expressions == null ? null : expressions.optJSONObject(emotion);
        // Only existing entries under "expressions" are updated; a legacy root-level entry is not
        // considered.
        if (old == null || old.optString("asset_id", "").equals(id)) return;
        JSONObject entry = new JSONObject(old.toString());
        entry.put("asset_id", id);
        writeEntry(index, emotion, entry);
    }

    private JSONObject entryOf(String emotion) throws Exception {
        JSONObject expressions = loadIndex().optJSONObject("expressions");
        if (expressions == null) return null;
        return expressions.optJSONObject(emotion);
    }

    private File safeFile(String name) throws IOException {
        // The string checks reject separators and "..". The canonical-path comparison then
        // requires the resolved file to sit directly inside directory.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..")) {
            throw new IOException("path");
        }
        File child = new File(directory, name);
        if (!child.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())) throw new IOException("path");
        return child;
    }

    private JSONObject loadIndex() throws Exception {
        AtomicFile atomicFile = new AtomicFile(safeFile("index.json"));
        // With neither index.json nor its .bak present, the index is empty. Unparseable JSON
        // throws, and most callers map that to an empty result.
        if (!atomicFile.getBaseFile().exists() && !safeFile("index.json.bak").exists()) return new JSONObject();
        String raw = new String(atomicFile.readFully(), StandardCharsets.UTF_8);
        JSONObject index = new JSONObject(raw);
        String storedOwner = index.optString("owner", "");
        String storedPet = index.optString("pet", "");
        // An empty stored owner or pet is accepted, so an index written without these stamps still
        // loads and gets stamped on the next write.
        if (!storedOwner.isEmpty() && !storedOwner.equals(owner)) throw new IOException("identity");
        if (!storedPet.isEmpty() && !storedPet.equals(pet)) throw new IOException("identity");
        return index;
    }

    /**
     * 兼容旧索引：情绪条目直接平铺在索引根对象上（如 index["happy"]）时，
     * 把这些合法的情绪条目移入 "expressions" 子对象。
     */
    private JSONObject nestExpressions(JSONObject index, String emotion, JSONObject entry) throws JSONException {
        JSONObject expressions = index.optJSONObject("expressions");
        // Migration runs only while "expressions" is absent. Keys are collected first and removed
        // afterwards, so the key iterator is not disturbed by removals.
        if (expressions == null) {
            expressions = new JSONObject();
            Iterator<String> keys = index.keys();
            ArrayList<String> legacy = new ArrayList<>();
            while (keys.hasNext()) {
                String key = keys.next();
                // 只收合法情绪键且值为对象的条目。
                if (isValidEmotion(key) && index.optJSONObject(key) != null) legacy.add(key);
            }
            for (String key : legacy) {
                expressions.put(key, index.optJSONObject(key));
                index.remove(key);
            }
        }
        // Put after migration, so the new entry replaces any legacy copy with the same key.
        expressions.put(emotion, entry);
        return expressions;
    }

    private static long savedAt(JSONObject expressions, String emotion) {
        JSONObject entry = expressions.optJSONObject(emotion);
        return entry == null ? 0L : entry.optLong("saved_at", 0L);
    }

    /** 写入单个条目并原子地保存整个索引。 */
    private void writeEntry(JSONObject index, String emotion, JSONObject entry) throws Exception {
        index.put("owner", owner);
        index.put("pet", pet);
        index.put("expressions", nestExpressions(index, emotion, entry));
        AtomicFile atomicFile = new AtomicFile(safeFile("index.json"));
        FileOutputStream output = null;
        try {
            // Serialization happens before startWrite, so a JSON failure never opens a write.
            byte[] bytes = index.toString(2).getBytes(StandardCharsets.UTF_8);
            output = atomicFile.startWrite();
            output.write(bytes);
            atomicFile.finishWrite(output);
        } catch (Exception e) {
            if (output != null) atomicFile.failWrite(output);
            throw e;
        }
    }

    /** 读-改-写索引（保留其它条目）；动图字段 animated/animated_source 仅在非空时更新。 */
    private void writeIndex(String emotion, String label, String animated, String animatedSource) throws Exception {
        JSONObject index = loadIndex();
        JSONObject expressions = index.optJSONObject("expressions");
        // With no expressions object yet, an old-format entry at the root is carried over.
        JSONObject old = (expressions == null ? index : expressions).optJSONObject(emotion);
        JSONObject item = old == null ? new JSONObject() : new JSONObject(old.toString());
        if (label != null && !label.isEmpty()) item.put("label", label);
        // saved_at is set only on first save, so later saves keep an item's place in list() order.
        // An empty label keeps the previous label.
        if (!item.has("saved_at")) item.put("saved_at", System.currentTimeMillis());
        if (item.optString("source", "").isEmpty()) item.put("source", "generate");
        if (animated != null && !animated.isEmpty()) {
            item.put("animated", animated);
            item.put("animated_source", animatedSource == null ? "" : animatedSource);
        }
        writeEntry(index, emotion, item);
    }
}
