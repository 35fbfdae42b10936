/*
 * Writes a finished custom pet for the session user into files/custom_pets and then makes it the
 * console's current pet. Five single-colour images, an idle action manifest, pet.json and
 * co_create_manifest.json all go under one folder named by AssetIds.importedPetDirName(petId),
 * reusing ids derived from petId. PetSettings is updated only after every file exists, because the
 * settings store the folder's absolute path and preview path. onConsole needs AppFlow.app() and a
 * session snapshot to be available.
 */
package com.example.jishu_yanzheng.testing;

import android.app.Application;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.PetDataBridge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * A custom pet as the creator leaves one for the signed-in user (CustomPetActivity
 * writeGeneratedPackage, then "添加到控制台"): its package under files/custom_pets with the
 * server's ids, and on the console as the current pet.
 */
public final class CreatedPet {
    private CreatedPet() {
    }

    /** The package folder of pet petId named name; images are PNGs of one colour (rgb). */
    public static File onConsole(String petId, String name, int rgb) throws Exception {
        Application app = AppFlow.app();
        // The session user's name becomes creator_user_id and the single owner's user_id in the
        // co-create manifest.
        String user = UserSessionManager.getInstance().getSessionSnapshot().name;
        File dir = new File(new File(app.getFilesDir(), "custom_pets"), AssetIds.importedPetDirName(petId));
        // Both ids are derived from petId; for petId "P7" the base asset is "AST_P7" and the idle
        // action id is "ACTN_P7".
        String base = "AST_" + petId, idle = "ACTN_" + petId;
        // One ids object is placed in both pet.json and the co-create manifest, so both files
        // carry the same entity ids.
        JSONObject ids = new JSONObject().put("schema_version", 1).put("pet_id", petId).put("base_asset_id", base)
                .put("action_ids", new JSONObject().put("ACT_IDLE_NORMAL", idle));
        // Each of these five paths gets the same bytes from png(rgb), so every image of the pet is
        // an identical 8x8 square.
        for (String image : new String[]{"preview.webp", "base_transparent.webp", "illustration.webp",
                "actions/ACT_IDLE_NORMAL/001.webp", "actions/ACT_IDLE_NORMAL/002.webp"}) {
            write(new File(dir, image), png(rgb));
        }
        // This files object is reused by the action manifest and by the co-create manifest's
        // action entry, so both point at the same frame folder.
        JSONObject files = new JSONObject().put("dir", "actions/ACT_IDLE_NORMAL");
        write(new File(dir, "actions/ACT_IDLE_NORMAL/manifest.json"), new JSONObject().put("id", idle).put("action_id", idle)
                .put("role", "ACT_IDLE_NORMAL").put("base_asset_id", base).put("status", "active").put("files", files));
        write(new File(dir, "pet.json"), new JSONObject().put("id", petId).put("name", "自定义桌宠").put("version", 1)
                .put("status", "COMPLETE").put("type", "generated_action_frames").put("preview", "preview.webp")
                .put("illustration", "illustration.webp").put("entity_ids", ids).put("default_asset_id", base));
        JSONObject manifest = new JSONObject().put("pet_id", petId).put("entity_ids", ids).put("default_asset_id", base)
                .put("pet_version", 1).put("creator_user_id", user).put("allow_co_create", true)
                .put("owners", new JSONArray().put(new JSONObject().put("user_id", user).put("role", "creator")))
                .put("image_assets", new JSONArray()).put("created_at", System.currentTimeMillis())
                .put("actions", new JSONArray().put(new JSONObject().put("id", idle).put("role", "ACT_IDLE_NORMAL")
                        .put("name", "ACT_IDLE_NORMAL").put("status", "active").put("base_asset_id", base).put("files", files)));
        // The call comes before the manifest is written, so any change it makes to manifest
        // reaches co_create_manifest.json.
        PetDataBridge.ensureSharedPetFields(manifest, dir, user, name);
        write(new File(dir, "co_create_manifest.json"), manifest);
        // The settings store absolute paths.
        String path = dir.getAbsolutePath(), preview = new File(dir, "preview.webp").getAbsolutePath();
        PetSettings settings = PetSettings.getInstance(app);
        // The settings calls run after every file is written, so the paths they hold already
        // exist.
        settings.promoteCustomPetDir(path);
        settings.setSelectedCustomPet(path, preview);
        settings.setCustomPetEnabled(true);
        settings.setCustomPetDisplayName(path, name);
        settings.setCustomPetName(name);
        settings.setCustomPetPackageDir(path);
        settings.setCustomPetImagePath(preview);
        // "custom_local_pet" is the current pet id set here; the package itself is selected
        // through the path settings above.
        settings.setCurrentPetId("custom_local_pet");
        return dir;
    }

    /** An 8x8 PNG of one colour. */
    public static byte[] png(int rgb) throws Exception {
        // TYPE_INT_RGB has no alpha channel, so the top byte of rgb is dropped and the square is
        // opaque.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // All 64 pixels get the same colour.
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void write(File file, Object content) throws Exception {
        // Creating the parent folders first lets the action frames and manifest be written under
        // actions/ACT_IDLE_NORMAL.
        file.getParentFile().mkdirs();
        // Byte arrays are written unchanged; anything else, here a JSONObject, is written as its
        // toString text in UTF-8, overwriting any existing file.
        Files.write(file.toPath(), content instanceof byte[] ? (byte[]) content
                : content.toString().getBytes(StandardCharsets.UTF_8));
    }
}
