/*
 * Keeps one phone number and password on the device, with the password encrypted by an AES-GCM key
 * held in the Android Keystore and the phone stored as plain text. save encrypts and writes phone,
 * ciphertext and IV in one edit, load reads all three and decrypts, and clear removes them. A
 * failure in save or load calls clear, so a half-written or undecryptable entry is not kept. Both
 * directions get their key from getOrCreateKey, so later loads depend on the key made on the first
 * save.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class LoginCredentialStore {
    private static final String PREFS_NAME = "ami_login_credentials";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_IV = "password_iv";
    private static final String KEY_CIPHERTEXT = "password_ciphertext";

    private static final String KEY_ALIAS = "ami_login_password_key_v1";
    /**
     * Builds "AES/GCM/NoPadding"; the generated key is limited to exactly this block mode and
     * padding, so changing only one side makes init fail.
     */
    private static final String TRANSFORMATION =
            KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_GCM + "/"
                    + KeyProperties.ENCRYPTION_PADDING_NONE;

    private LoginCredentialStore() {}

    public static final class SavedCredential {
        public final String phone;
        public final String password;

        public SavedCredential(String phone, String password) {
            this.phone = phone;
            this.password = password;
        }
    }

    public static boolean save(Context context, String phone, String password) {
        // A null argument, a phone that is blank after trimming or an empty password returns false
        // before the keystore or preferences are touched.
        if (context == null || phone == null || password == null) return false;
        String normalizedPhone = phone.trim();
        if (normalizedPhone.isEmpty() || password.isEmpty()) return false;

        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed here: the key requires randomized encryption, so the cipher picks a
            // fresh IV, which must be read from this same instance via getIV and stored.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));

            // commit rather than apply, so the returned boolean tells whether the write succeeded.
            boolean saved = preferences(context).edit()
                    .putString(KEY_PHONE, normalizedPhone)
                    .putString(KEY_CIPHERTEXT, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString(KEY_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .commit();
            if (!saved) clear(context);
            return saved;
        } catch (Exception ignored) {
            clear(context);
            return false;
        }
    }

    public static SavedCredential load(Context context) {
        if (context == null) return null;
        SharedPreferences prefs = preferences(context);
        String phone = prefs.getString(KEY_PHONE, "");
        String encrypted = prefs.getString(KEY_CIPHERTEXT, "");
        String iv = prefs.getString(KEY_IV, "");
        // Any missing or blank entry means nothing usable is stored; this path returns null
        // without clearing.
        if (phone == null || encrypted == null || iv == null
                || phone.trim().isEmpty() || encrypted.isEmpty() || iv.isEmpty()) {
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE,
                    getOrCreateKey(),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            // An altered ciphertext or IV, or a replaced key, makes doFinal throw, and the catch
            // then wipes the stored entries.
            byte[] decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            String password = new String(decrypted, StandardCharsets.UTF_8);
            // save never stores an empty password, so an empty result is handled like corrupt
            // data.
            if (password.isEmpty()) {
                clear(context);
                return null;
            }
            return new SavedCredential(phone.trim(), password);
        } catch (Exception ignored) {
            clear(context);
            return null;
        }
    }

    public static void clear(Context context) {
        if (context == null) return;
        preferences(context).edit()
                .remove(KEY_PHONE)
                .remove(KEY_CIPHERTEXT)
                .remove(KEY_IV)
                .commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore has to be loaded, with no input stream, before getKey can be used.
        keyStore.load(null);
        Key existing = keyStore.getKey(KEY_ALIAS, null);
        // A null result for a missing alias falls through to generating a new key under the same
        // alias.
        if (existing instanceof SecretKey) return (SecretKey) existing;

        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }
}
