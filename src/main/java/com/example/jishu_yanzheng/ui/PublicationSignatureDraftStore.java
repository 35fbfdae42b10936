/*
 * Stores one signature selection for each proposal fingerprint, asset and base revision in private
 * SharedPreferences. The value is the appearance id and the media id joined by a newline, and the
 * key is the SHA-256 hex of length-prefixed key material. `load` returns null for missing,
 * malformed or rejected entries instead of throwing.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.jishu_yanzheng.data.AssetIds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** 按账户、资产和基础修订版本在本地保存签名草稿。 */
public final class PublicationSignatureDraftStore {
  private final SharedPreferences preferences;

  public PublicationSignatureDraftStore(Context context) {
    this(context.getSharedPreferences("publication_signature_drafts_v1", Context.MODE_PRIVATE));
  }

  public PublicationSignatureDraftStore(SharedPreferences preferences) {
    this.preferences = preferences;
  }

  public PublicationSignaturePolicy.Selection load(
      String proposalFingerprint, String assetId, long basePublicationRevision) {
    String value = preferences.getString(
        key(proposalFingerprint, assetId, basePublicationRevision), null);
    if (value == null) return null;
    // A limit of -1 keeps trailing empty parts, and exactly two parts are required, so an id
    // containing a newline makes the entry unreadable.
    String[] ids = value.split("\n", -1);
    if (ids.length != 2) return null;
    // `Selection` checks both ids and the revision again; a stored entry that now fails those
    // checks reads as absent.
    try {
      return new PublicationSignaturePolicy.Selection(
          ids[0], ids[1], basePublicationRevision);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  public void save(
      String proposalFingerprint,
      String assetId,
      long basePublicationRevision,
      InteractionPreviewState state) throws IOException {
    // Only a finished scan with a valid signature is saved.
    if (!state.scanComplete || !state.validSignature()) {
      throw new IOException("Signature is not ready");
    }
    save(
        proposalFingerprint,
        assetId,
        new PublicationSignaturePolicy.Selection(
            state.signatureAppearance,
            state.signatureMedia,
            basePublicationRevision));
  }

  public void save(
      String proposalFingerprint,
      String assetId,
      PublicationSignaturePolicy.Selection selection) throws IOException {
    // `commit` writes synchronously and returns false on failure, which is reported as an
    // IOException.
    if (!preferences.edit().putString(
        key(proposalFingerprint, assetId, selection.basePublicationRevision),
        selection.appearanceId + "\n" + selection.mediaId).commit()) {
      throw new IOException("Signature draft could not be saved");
    }
  }

  /**
   * 由账户、资产 ID 和修订版本计算 SHA-256 十六进制键。
   */
  public static String key(
      String proposalFingerprint, String assetId, long basePublicationRevision) {
    // Checks the inputs before hashing; a blank fingerprint, a negative revision or a non-server
    // asset id throws IllegalArgumentException.
    if (proposalFingerprint == null || proposalFingerprint.trim().isEmpty()
        || basePublicationRevision < 0
        || !AssetIds.isServerIssuedEntityId(assetId)) {
      throw new IllegalArgumentException(
          "Account, logical pet ID and revision are required");
    }
    // Each text field is prefixed with its length, so a fingerprint "ab" starts the material with
    // "2:ab", followed by the asset id's length and the id.
    String material = proposalFingerprint.length() + ":" + proposalFingerprint
        + assetId.length() + ":" + assetId + ':'
        + basePublicationRevision;
    try {
      StringBuilder encoded = new StringBuilder();
      for (byte value : MessageDigest.getInstance("SHA-256")
          .digest(material.getBytes(StandardCharsets.UTF_8))) {
        // Each byte is masked to 0–255 and written as two lowercase hex digits, giving 64
        // characters in total.
        encoded.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      }
      return encoded.toString();
    } catch (NoSuchAlgorithmException permanent) {
      // SHA-256 is a required JDK algorithm, so its absence is treated as unrecoverable.
      throw new IllegalStateException(permanent);
    }
  }
}
