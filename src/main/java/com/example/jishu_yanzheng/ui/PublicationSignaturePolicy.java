/*
 * Chooses the signature appearance and media on an InteractionPreviewState. The revision-aware
 * `resolve` first marks every appearance as published. It then tries a pending selection and then
 * a public selection that match the public revision, and otherwise falls back to automatic
 * resolution. Automatic resolution tries, in order: keeping a valid current signature, idle action
 * frames, frames in playback order, verified GIF exports, then non-playable media. Every attempt
 * goes through `choose`, which restores the previous fields when the result is invalid.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;

/** 解析发布签名选择，失效时回退到可用的媒体。 */
public final class PublicationSignaturePolicy {
  public static final class Selection {
    public final String appearanceId;
    public final String mediaId;
    public final long basePublicationRevision;

    /**
     * A negative revision or a non-server id for either the appearance or the media throws
     * IllegalArgumentException.
     */
    public Selection(String appearanceId, String mediaId, long basePublicationRevision) {
      if (basePublicationRevision < 0
          || !AssetIds.isServerIssuedEntityId(appearanceId)
          || !AssetIds.isServerIssuedEntityId(mediaId)) {
        throw new IllegalArgumentException(
            "Exact resource IDs and a nonnegative revision are required");
      }
      this.appearanceId = appearanceId;
      this.mediaId = mediaId;
      this.basePublicationRevision = basePublicationRevision;
    }
  }

  private PublicationSignaturePolicy() {}

  private static boolean choose(
      InteractionPreviewState state, String appearanceId, String mediaId) {
    String previousAppearance = state.signatureAppearance;
    String previousMedia = state.signatureMedia;
    state.signatureAppearance = appearanceId;
    state.signatureMedia = mediaId;
    // If `validSignature` fails, both fields go back to their earlier values, so a failed attempt
    // leaves the state as it found it.
    if (state.validSignature()) return true;
    state.signatureAppearance = previousAppearance;
    state.signatureMedia = previousMedia;
    return false;
  }

  private static boolean chooseFrame(
      InteractionPreviewState state, String appearanceId, String frameId) {
    InteractionPreviewState.Media media = state.media(appearanceId, frameId);
    // Only media that exists and is animated is tried; a null lookup gives false without calling
    // `choose`.
    return media != null && media.animated && choose(state, appearanceId, frameId);
  }

  private static boolean apply(InteractionPreviewState state, Selection selection) {
    return choose(state, selection.appearanceId, selection.mediaId);
  }

  private static void clear(InteractionPreviewState state) {
    state.signatureAppearance = "";
    state.signatureMedia = "";
  }

  /**
   * 优先应用与公开修订版本一致的已保存选择，否则重新自动选择签名。
   */
  public static boolean resolve(
      InteractionPreviewState state,
      Selection pending,
      Selection public_,
      long publicPublicationRevision) {
    // A negative revision throws even when the scan is not yet complete.
    if (publicPublicationRevision < 0) {
      throw new IllegalArgumentException("Invalid public revision");
    }
    // With an unfinished scan nothing in the state changes.
    if (!state.scanComplete) return false;

    selectAll(state);
    // When both selections match the revision, the pending one wins.
    if (pending != null
        && pending.basePublicationRevision == publicPublicationRevision
        && apply(state, pending)) {
      return true;
    }
    if (public_ != null
        && public_.basePublicationRevision == publicPublicationRevision
        && apply(state, public_)) {
      return true;
    }
    // Clears when a public selection exists or the pending one is stale, so the fallback can't
    // keep the current fields and must choose again. If only a matching pending selection failed,
    // or both are null, the current signature may be kept.
    if (public_ != null || pending != null && pending.basePublicationRevision != publicPublicationRevision) {
      clear(state);
    }
    return resolve(state);
  }

  /** 将所有外观标记为已发布。 */
  private static void selectAll(InteractionPreviewState state) {
    // Clearing first means appearances no longer in the state are dropped from the published set.
    state.publishedAppearances.clear();
    for (InteractionPreviewState.Appearance appearance : state.appearances) {
      state.publishedAppearances.add(appearance.id);
    }
  }

  public static boolean resolve(InteractionPreviewState state) {
    if (!state.scanComplete) return false;
    selectAll(state);
    if (state.validSignature()) return true;
    // Clears the fields so the searches below start from no signature.
    clear(state);

    // 先尝试待机动作，再按播放顺序尝试动画帧。
    for (InteractionPreviewState.Appearance appearance : state.appearances) {
      InteractionPreviewState.Playback playback =
          state.playback.get(appearance.id);
      // The idle action is used only when `idleChoiceSet` is true and the action resolves to
      // animated media.
      if (playback != null
          && playback.idleChoiceSet
          && chooseFrame(state, appearance.id, playback.idleActionId)) {
        return true;
      }
    }
    for (InteractionPreviewState.Appearance appearance : state.appearances) {
      InteractionPreviewState.Playback playback =
          state.playback.get(appearance.id);
      if (playback == null) continue;
      for (String media : playback.order) {
        if (chooseFrame(state, appearance.id, media)) return true;
      }
    }

    // 后备：先尝试已验证的 GIF 导出，再尝试不可播放的媒体。
    for (InteractionPreviewState.Appearance appearance : state.appearances) {
      for (InteractionPreviewState.Media media : appearance.media) {
        if (media.verifiedGifExport && choose(state, appearance.id, media.id)) {
          return true;
        }
      }
    }
    // Non-playable media is the last resort, after every playable option has failed.
    for (InteractionPreviewState.Appearance appearance : state.appearances) {
      for (InteractionPreviewState.Media media : appearance.media) {
        if (!media.isPlayableSignature() && choose(state, appearance.id, media.id)) {
          return true;
        }
      }
    }
    // When nothing is valid, both fields are left empty and false is returned.
    clear(state);
    return false;
  }
}
