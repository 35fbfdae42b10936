package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.jishu_yanzheng.data.GenerationDeliveryStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ywc.AMi.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;

/**
 * Creation screen for a custom pet. Generation progress is also kept in static fields, so a new
 * instance of this screen in the same process can pick up a running, finished or failed
 * generation.
 */
public class CustomPetActivity extends e.k_2 {

    private ImageView ivPreview;
    private MaterialCardView cardPreview;
    private View emptyUploadState;
    private ImageView ivQuickPhoto;
    private View llQuickEntry;
    private View llStyleSelector;
    private View llBodyTypeSelector;
    private View llActionDuration;
    private View llExpressionOption;
    private View generationStagePanel;
    private View stageScrim;
    private View imageSlotRow;
    private TextView tvImageSlotHint;
    private TextView tvStageLabel2;
    private TextView tvStageLabel3;
    private TextView tvStageLabel4;
    private TextView tvStageLabel5;
    private TextView tvStageLabel6;
    private TextView tvStageLabel7;
    private TextView tvStageLabel8;
    private MaterialButton btnStageCancel;

    private File generatedPreviewFile;
    private File generatedPackageDir;
    private String shapePreviewId;
    private File shapePreviewFile;
    private String generationPhase;
    private boolean quickInlineMode;
    /** true：取消后正在离开创作页。 */
    private boolean leavingCreatorAfterCancel;
    private ProgressBar progressMain;
    private TextView tvUploadStep;
    private TextView tvImageProcessStep;
    private TextView tvActionGenerateStep;
    private TextView tvActionGenerateDetail;
    private ProgressBar progressUploadStep;
    private ProgressBar progressImageProcessStep;
    private ProgressBar progressActionGenerateStep;
    private MaterialButton btnAddToConsole;
    private MaterialButton btnShareGeneratedPet;
    private TextView tvAigcPreviewBadge;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile Call currentGenerationCall;
    private volatile String currentGenerationJobId;
    private volatile boolean generationCancelled;
    private boolean isGenerating;
    /** 全量生成开始的系统时间（ms）。 */
    private long generationUiStartedAtMs;
    /** 生成状态的基础文案。 */
    private String generationStatusBase;
    /**
     * 用进程内静态变量暂存生成状态，
     * 供 {@link #applySharedGenerationState} 恢复进度条、阶段文案与定时刷新。
     */
    private static volatile boolean sharedGenerationRunning;
    /**
     * Blank strings mean nothing is recorded; applySharedGenerationState treats a blank package or
     * preview path as no finished result.
     */
    private static volatile String sharedGenerationStatus = "";
    private static volatile int sharedGenerationProgress;
    /** 全量开始时的系统时间。 */
    private static volatile long sharedGenerationStartedAtMs;
    private static volatile String sharedGeneratedPackagePath = "";
    private static volatile String sharedGeneratedPreviewPath = "";
    private static volatile boolean sharedGenerationFailed;
    private static volatile String sharedGenerationJobId = "";

    /**
     * Posted with a 1000 ms delay from applySharedGenerationState, which removes any pending copy
     * first so only one tick is ever queued.
     */
    private final Runnable generationStatusTicker;

    // ================= 形象候选（透明形象生成） =================
    /** 单张形象候选。 */
    public static final class ShapeCandidate {
        final int index;
        final String styleId;
        final String previewId;
        /**
         * Not final: applySelectedCandidate sets it to null after recycling.
         */
        Bitmap bitmap;

        public ShapeCandidate(int index, String styleId, String previewId, Bitmap bitmap) {
            this.index = index;
            // Null ids become empty strings so callers can trim them without a null check.
            this.styleId = styleId == null ? "" : styleId;
            this.previewId = previewId == null ? "" : previewId;
            this.bitmap = bitmap;
        }

        /** 回收列表中所有候选的位图。 */
        public static void recycleAll(List<ShapeCandidate> list) {
            // A null list, null entries and already recycled bitmaps are skipped, so calling this
            // twice is harmless. The references are kept, so later users must check isRecycled.
            if (list == null) return;
            for (ShapeCandidate c : list) {
                if (c != null && c.bitmap != null && !c.bitmap.isRecycled()) {
                    c.bitmap.recycle();
                }
            }
        }
    }

    private final List<ShapeCandidate> shapeCandidates;
    private int candidateSelectedIndex;
    /** 用户已选定候选。 */
    private volatile boolean candidatePickSettled;

    /** 切换生成阶段面板的卡片模式布局。 */
    private void applyQuickCardMode(boolean quickCardMode) {
        // Only the switch back to the normal layout is blocked while leaving; switching into card
        // mode still goes ahead.
        if (!quickCardMode && leavingCreatorAfterCancel) {
            // 取消离开时不恢复普通布局
            return;
        }

        if (stageScrim != null) {
            stageScrim.setVisibility(quickCardMode ? View.VISIBLE : View.GONE);
        }

        if (quickCardMode) {
            View actionBar0 = findViewById(R.id.bottom_action_bar);
            if (actionBar0 != null) actionBar0.setVisibility(View.GONE);
            View legacyPanel = findViewById(R.id.progress_panel);
            if (legacyPanel != null) legacyPanel.setVisibility(View.GONE);
            applyStageRowIsolation(true);
        } else {
            applyStageRowIsolation(false);
        }
        setStageRootBackground(quickCardMode);

        if (generationStagePanel != null) {
            ViewGroup.LayoutParams lp = generationStagePanel.getLayoutParams();
            // With any other params type, none of the size, margin or background changes below are
            // made.
            if (lp instanceof u.f) {
                u.f cpLp = (u.f) lp;
                if (quickCardMode) {
                    // 白色圆角卡片
                    cpLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    cpLp.setMarginStart(dp(24));
                    cpLp.setMarginEnd(dp(24));
                    cpLp.topMargin = dp(56);
                    cpLp.bottomMargin = dp(72);
                    cpLp.F = 0.5f;
                    android.graphics.drawable.GradientDrawable r = new android.graphics.drawable.GradientDrawable();
                    r.setColor(Color.WHITE);
                    r.setCornerRadius(dp(16));
                    generationStagePanel.setBackground(r);
                    generationStagePanel.setPadding(dp(16), dp(16), dp(16), dp(10));
                    generationStagePanel.setElevation(dp(8));
                } else {
                    // These values undo the card-mode branch above. Keep the two branches matched
                    // so toggling back restores the normal layout.
                    cpLp.height = 0;
                    cpLp.setMarginStart(0);
                    cpLp.setMarginEnd(0);
                    cpLp.topMargin = 0;
                    cpLp.bottomMargin = 0;
                    cpLp.F = 0.5f;
                    generationStagePanel.setBackgroundColor(Color.WHITE);
                    generationStagePanel.setPadding(dp(19), dp(16), dp(19), dp(16));
                    generationStagePanel.setElevation(0f);
                }
                // Reassigned so the changed margins and height are laid out again.
                generationStagePanel.setLayoutParams(cpLp);
            }
        }
    }

    private void applyQuickEntry(boolean quickEntry) {
        if (llQuickEntry != null) {
            llQuickEntry.setVisibility(quickEntry ? View.VISIBLE : View.GONE);
        }
        // GONE exactly when quickEntry is true, so the image slot hint below shows only outside
        // quick entry.
        int advancedVis = quickEntry ? View.GONE : View.VISIBLE;
        if (llStyleSelector != null) llStyleSelector.setVisibility(advancedVis);
        if (llBodyTypeSelector != null) llBodyTypeSelector.setVisibility(advancedVis);
        if (llActionDuration != null) {
            llActionDuration.setVisibility(quickEntry ? View.GONE : View.VISIBLE);
        }
        View coverOption = findViewById(R.id.ll_cover_option);
        if (coverOption != null) coverOption.setVisibility(advancedVis);
        View promptTweak = findViewById(R.id.ll_prompt_tweak);
        if (promptTweak != null) promptTweak.setVisibility(advancedVis);
        View nameInput = findViewById(R.id.ll_pet_name_input);
        if (nameInput != null) nameInput.setVisibility(advancedVis);
        if (llExpressionOption != null) llExpressionOption.setVisibility(advancedVis);
        View actionBarButtons = findViewById(R.id.bottom_action_bar);
        if (actionBarButtons != null) actionBarButtons.setVisibility(advancedVis);
        View resumeHint = findViewById(R.id.tv_generation_resume_hint);
        // Only hidden in quick entry; leaving quick entry does not show it again.
        if (resumeHint != null && quickEntry) {
            resumeHint.setVisibility(View.GONE);
        }
        if (imageSlotRow != null) {
            imageSlotRow.setVisibility(quickEntry ? View.GONE : View.VISIBLE);
        }
        if (tvImageSlotHint != null) {
            tvImageSlotHint.setVisibility(quickEntry || advancedVis == View.GONE ? View.GONE : View.VISIBLE);
        }
        View uploadSectionTitle = findViewById(R.id.tv_upload_section_title);
        if (uploadSectionTitle != null) {
            uploadSectionTitle.setVisibility(advancedVis);
        }
        // The whole quick-mode theme hangs on this view. If it is missing, the scroll area, app
        // bar and status bar are left unchanged in both directions.
        if (ivQuickPhoto != null) {
            if (quickEntry) {
                if (cardPreview != null) cardPreview.setVisibility(View.GONE);
                if (ivPreview != null) ivPreview.setVisibility(View.GONE);
                if (tvAigcPreviewBadge != null) tvAigcPreviewBadge.setVisibility(View.GONE);
                loadQuickEntryPhoto();
                View scroll = findViewById(R.id.custom_pet_scroll);
                if (scroll != null) {
                    scroll.setPadding(0, 0, 0, 0);
                    scroll.setBackgroundColor(Color.BLACK);
                    if (scroll instanceof android.widget.ScrollView) {
                        ((android.widget.ScrollView) scroll).setOnTouchListener(new CustomPetTouchListener());
                    }
                    ViewGroup.LayoutParams scrollLp = scroll.getLayoutParams();
                    if (scrollLp instanceof u.f) {
                        u.f scrollMargin = (u.f) scrollLp;
                        scrollMargin.setMarginStart(0);
                        scrollMargin.setMarginEnd(0);
                        scroll.setLayoutParams(scrollMargin);
                    }
                }
                // CENTER_CROP fills the whole box height and crops the photo's overflow.
                int boxPx = quickPhotoBoxHeightPx();
                ivQuickPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ViewGroup.LayoutParams qlp = ivQuickPhoto.getLayoutParams();
                qlp.height = boxPx;
                ivQuickPhoto.setLayoutParams(qlp);
                // 快捷模式下顶栏与状态栏使用纯黑
                View appBar = findViewById(R.id.app_bar);
                if (appBar != null) {
                    appBar.setBackgroundColor(Color.BLACK);
                    ViewGroup.LayoutParams appBarLp = appBar.getLayoutParams();
                    if (appBarLp instanceof u.f) {
                        u.f appBarMargin = (u.f) appBarLp;
                        appBarMargin.setMarginStart(0);
                        appBarMargin.setMarginEnd(0);
                        appBar.setLayoutParams(appBarMargin);
                    }
                    // A failure here is ignored so the rest of the theming still runs.
                    try { getWindow().setStatusBarColor(Color.BLACK); } catch (Exception ignored) {}
                    if (appBar instanceof ViewGroup) {
                        ViewGroup g = (ViewGroup) appBar;
                        for (int bi = 0, n = g.getChildCount(); bi < n; bi++) {
                            View c = g.getChildAt(bi);
                            // The cancel button keeps its own colours in both themes.
                            if (c == btnStageCancel) continue;
                            if (c instanceof TextView) {
                                ((TextView) c).setTextColor(Color.WHITE);
                            }
                        }
                    }
                }
                View back0 = findViewById(R.id.iv_back);
                if (back0 instanceof ImageView) {
                    ((ImageView) back0).setColorFilter(Color.WHITE);
                }
                applyStageBackDisc(true);
            } else {
                ivQuickPhoto.setImageDrawable(null);
                ivQuickPhoto.setVisibility(View.GONE);
                // 顶栏与状态栏恢复白底
                View appBar0 = findViewById(R.id.app_bar);
                if (appBar0 != null) {
                    appBar0.setBackgroundColor(Color.WHITE);
                    try { getWindow().setStatusBarColor(Color.WHITE); } catch (Exception ignored) {}
                    if (appBar0 instanceof ViewGroup) {
                        ViewGroup g = (ViewGroup) appBar0;
                        for (int bi = 0, n = g.getChildCount(); bi < n; bi++) {
                            View c = g.getChildAt(bi);
                            if (c == btnStageCancel) continue;
                            if (c instanceof TextView) {
                                ((TextView) c).setTextColor(0xFF161C27);
                            }
                        }
                    }
                }
                View backNormal = findViewById(R.id.iv_back);
                if (backNormal instanceof ImageView) {
                    ((ImageView) backNormal).clearColorFilter();
                }
                applyStageBackDisc(false);
                View scroll = findViewById(R.id.custom_pet_scroll);
                if (scroll != null) {
                    scroll.setPadding(0, 0, 0, 0);
                    // 恢复白色背景
                    scroll.setBackgroundColor(Color.WHITE);
                    // 恢复边距并清除触摸监听
                    ViewGroup.LayoutParams scrollLp0 = scroll.getLayoutParams();
                    if (scrollLp0 instanceof u.f) {
                        u.f scrollMargin0 = (u.f) scrollLp0;
                        // Restores the 19 dp side margins that quick mode set to zero.
                        scrollMargin0.setMarginStart(dp(19));
                        scrollMargin0.setMarginEnd(dp(19));
                        if (scroll instanceof android.widget.ScrollView) {
                            ((android.widget.ScrollView) scroll).setOnTouchListener(null);
                        }
                        scroll.setLayoutParams(scrollMargin0);
                    }
                }
            }
        }
    }

    /**
     * Labels 2 to 8 only; the first stage label keeps its text, and missing labels are skipped.
     */
    private void applyQuickStepLabels() {
        if (tvStageLabel2 != null) {
            tvStageLabel2.setText("检查画质");
        }
        if (tvStageLabel3 != null) {
            tvStageLabel3.setText("上传照片");
        }
        if (tvStageLabel4 != null) {
            tvStageLabel4.setText("生成形象");
        }
        if (tvStageLabel5 != null) {
            tvStageLabel5.setText("去掉绿幕");
        }
        if (tvStageLabel6 != null) {
            tvStageLabel6.setText("生成动作");
        }
        if (tvStageLabel7 != null) {
            tvStageLabel7.setText("生成封面");
        }
        if (tvStageLabel8 != null) {
            tvStageLabel8.setText("收进控制台");
        }
    }

    // ================= 形象候选（透明形象生成） =================

    /** 保存选中的候选预览图，再继续生成或等待确认。 */
    private void applySelectedCandidate(ShapeCandidate picked) {
        // A missing candidate or bitmap goes to the failure path before any state changes.
        if (picked == null || picked.bitmap == null) {
            onShapePreviewFailed("candidate_invalid");
            return;
        }
        // Marked settled before the file work, so it stays true even if saving the preview fails
        // below.
        candidatePickSettled = true;
        isGenerating = false;
        // The candidate cache is cleared before saving. The picked image is written from the
        // in-memory bitmap, not from that cache.
        deleteRecursively(stageCandidatesCacheDir());
        dismissCandidatePicker();
        File entity = shapePreviewStorageFile();
        try {
            File dir = entity.getParentFile();
            // mkdirs failing is an error only when the directory still does not exist afterwards.
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("mkdir_preview_failed");
            }
            try (java.io.FileOutputStream os = new java.io.FileOutputStream(entity)) {
                // PNG is lossless, so the quality of 100 has no effect. A false return is turned
                // into an exception and handled like any other write failure.
                if (!picked.bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                    throw new IOException("write_preview_failed");
                }
            }
        } catch (Exception e) {
            Log.w("CustomPetActivity", "save candidate preview failed", e);
            onShapePreviewFailed("save_preview_failed");
            return;
        }
        boolean stageVisible = generationStagePanel != null
                && generationStagePanel.getVisibility() == View.VISIBLE;
        // Bitmaps are freed only when the stage panel is hidden; while it shows, they stay alive.
        // After this the picked bitmap is null, so later code must read the preview from
        // shapePreviewFile.
        if (!stageVisible) {
            for (ShapeCandidate c : shapeCandidates) {
                if (c != picked && c.bitmap != null && !c.bitmap.isRecycled()) {
                    c.bitmap.recycle();
                }
            }
            if (!picked.bitmap.isRecycled()) {
                picked.bitmap.recycle();
            }
            picked.bitmap = null;
        }
        // All preview fields are set before persisting so the saved snapshot holds the new phase,
        // id and file. The job id and call are cleared because the shape stage is over.
        generationPhase = "preview_ready";
        // Never null here; the constructor replaces a null previewId with an empty string.
        shapePreviewId = picked.previewId.trim();
        shapePreviewFile = entity;
        currentGenerationJobId = "";
        currentGenerationCall = null;
        persistTwoStageGenerationState();
        // With the stage panel showing, there is no confirmation step: full generation starts at
        // once from the saved preview.
        if (stageVisible) {
            Log.i("AMiStage", "use-this index=" + candidateSelectedIndex
                    + " previewId=" + picked.previewId);
            trackCustomPetEvent("custom_pet_candidate_selected", "candidate selected", "success", null);
            if (quickInlineMode) {
                stageShowActionRunningInline();
            } else {
                stageShowActionRunning();
            }
            startFullGenerationFromConfirmedPreview();
            return;
        }
        showShapePreview();
        setProgress(45, "形象已选定，请确认");
        setStepState(tvUploadStep, progressUploadStep, "图片已上传", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, "透明形象已选定", "done");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "确认后再生成动作", "pending");
        tvActionGenerateDetail.setText("不满意可以重新生成，确认后再制作完整桌宠");
        setButtonsForGenerating(false);
        scrollResultPreviewIntoView();
        trackCustomPetEvent("custom_pet_candidate_selected", "candidate selected", "success", null);
    }

    /**
     * Order matters: a delivered job wins, then a running one, then a finished result on disk,
     * then a failure. Each branch returns, so a failure flag is ignored while a valid finished
     * result exists.
     */
    private void applySharedGenerationState() {
        // Checked first so a result already handed over is never offered again. The exit is
        // skipped if this screen is already closing.
        if (reconcileDeliveredGeneration()) {
            if (!isFinishing() && !isDestroyed()) {
                exitToMineAfterDelivery(true);
            }
            return;
        }
        if (sharedGenerationRunning) {
            isGenerating = true;
            generationPhase = "full_running";
            generationCancelled = false;
            generatedPackageDir = null;
            generatedPreviewFile = null;
            // A start time of 0 means none was recorded, so the elapsed count restarts from now.
            generationUiStartedAtMs = sharedGenerationStartedAtMs > 0L
                    ? sharedGenerationStartedAtMs : System.currentTimeMillis();
            generationStatusBase = sharedGenerationStatus == null ? "" : sharedGenerationStatus;
            showShapePreview();
            if (emptyUploadState != null) {
                emptyUploadState.setVisibility(View.GONE);
            }
            hidePetNameInput();
            hideGeneratedShareButton();
            if (imageSlotRow != null && !isStageCardMode()) imageSlotRow.setVisibility(View.VISIBLE);
            setButtonsForGenerating(true);
            showLegacyProgressPanel();
            if (isStageCardMode()) applyStageRowIsolation(true);
            if (progressMain != null) {
                // Clamped to 0..100, so a stored 130 shows as 100 and -5 as 0.
                // restoreGenerationStepUi still gets the raw value.
                progressMain.setProgress(Math.max(0, Math.min(100, sharedGenerationProgress)));
            }
            restoreGenerationStepUi(sharedGenerationProgress);
            updateGenerationStatusText();
            mainHandler.removeCallbacks(generationStatusTicker);
            mainHandler.postDelayed(generationStatusTicker, 1000L);
            return;
        }
        if (sharedGeneratedPackagePath != null && !sharedGeneratedPackagePath.trim().isEmpty()
                && sharedGeneratedPreviewPath != null && !sharedGeneratedPreviewPath.trim().isEmpty()) {
            File packageDir = new File(sharedGeneratedPackagePath);
            File previewFile = new File(sharedGeneratedPreviewPath);
            // If either file has gone, both paths are cleared together and nothing else is
            // restored on this call, not even a failure.
            if (!packageDir.exists() || !previewFile.exists()) {
                sharedGeneratedPackagePath = "";
                sharedGeneratedPreviewPath = "";
                return;
            }
            // This instance's job id takes priority; the shared one covers a new instance that
            // never started the job itself.
            String trackedJobId = currentGenerationJobId != null && !currentGenerationJobId.trim().isEmpty()
                    ? currentGenerationJobId
                    : sharedGenerationJobId;
            if (trackedJobId != null && !trackedJobId.trim().isEmpty()
                    && GenerationDeliveryStore.isDelivered(this, deliveryKey(trackedJobId))) {
                exitToMineAfterDelivery();
                return;
            }
            generatedPackageDir = packageDir;
            generatedPreviewFile = previewFile;
            generationPhase = "full_complete";
            savePendingGeneratedPet(packageDir, previewFile);
            if (!isOneTapCardMode()) {
                if (cardPreview != null) cardPreview.setVisibility(View.VISIBLE);
                if (ivPreview != null) {
                    ivPreview.setImageURI(Uri.fromFile(previewFile));
                    ivPreview.setVisibility(View.VISIBLE);
                }
            }
            if (emptyUploadState != null) {
                emptyUploadState.setVisibility(View.GONE);
            }
            setProgress(100, "生成完成");
            setStepState(tvUploadStep, progressUploadStep, "上传成功", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "图片处理完成", "done");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "动作生成完成", "done");
            tvActionGenerateDetail.setText("宠物已生成，可以加入控制台");
            showPetNameInput();
            setButtonsForGenerating(false);
            btnAddToConsole.setEnabled(true);
            btnAddToConsole.setVisibility(View.VISIBLE);
            if (btnShareGeneratedPet != null) {
                btnShareGeneratedPet.setVisibility(View.VISIBLE);
                btnShareGeneratedPet.setEnabled(true);
            }
            return;
        }
        if (sharedGenerationFailed) {
            isGenerating = false;
            // Moves to full_failed and persists only when a saved preview with an id is still
            // present; otherwise the phase is left as it was.
            if (shapePreviewFile != null && shapePreviewFile.exists()
                    && shapePreviewId != null && !shapePreviewId.trim().isEmpty()) {
                generationPhase = "full_failed";
                persistTwoStageGenerationState();
                showShapePreview();
            }
            setButtonsForGenerating(false);
            btnAddToConsole.setEnabled(false);
            btnAddToConsole.setVisibility(View.GONE);
            hidePetNameInput();
            hideGeneratedShareButton();
            showLegacyProgressPanel();
            if (progressMain != null) {
                progressMain.setProgress(0);
            }
            generationStatusBase = sharedGenerationStatus == null ? "" : sharedGenerationStatus;
            updateGenerationStatusText();
            setStepState(tvUploadStep, progressUploadStep, "", "pending");
            // The stored failure message is shown on the image-processing step and repeated in the
            // detail line.
            setStepState(tvImageProcessStep, progressImageProcessStep, generationStatusBase, "failed");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
            tvActionGenerateDetail.setText(generationStatusBase);
        }
    }

}
