package com.example.jishu_yanzheng.ui;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobUser;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.GenCardStore;
import com.example.jishu_yanzheng.utils.AnalyticsTracker;
import com.example.jishu_yanzheng.utils.CodePointLengthFilter;
import com.example.jishu_yanzheng.utils.OperationTracker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ywc.AMi.R;
import host.BaseActivity;
import java.util.HashMap;

/**
 * Screen for making a custom pet from up to three source images. The chosen style, body type,
 * duration, cover option and text drafts live in the `custom_pet_creator` preferences, and it
 * resumes an interrupted generation on entry.
 */
public class CustomPetActivity extends BaseActivity {

    private static final String PREFS_CUSTOM_PET = "custom_pet_creator";
    private static final String KEY_GENERATION_PHASE = "generation_phase";
    private static final String KEY_ACTIVE_JOB_ID = "active_job_id";
    private static final String KEY_CUSTOM_BODY_TYPE = "custom_body_type";

    /**
     * A `full_failed` phase with a stored job id is still treated as a running job when restoring.
     */
    private static final String PHASE_FULL_FAILED = "full_failed";

    private static final String STYLE_AUTO = "auto";
    private static final String BODY_FULL = "full";

    /**
     * `LengthFilter` counts UTF-16 chars, so a character outside the BMP uses two of these 50.
     */
    private static final int MAX_PROMPT_TWEAK_CHARS = 50;

    private ScrollView svStageSteps;
    private View rowStageStep3;
    private LinearLayout llStageSteps;
    private LinearLayout llStageBottomBar;

    private TextView tvDiscoveryGuide;

    private View creationFlowContent;
    private View staticEscapePanel;
    private TextView tvImageSlotHint;
    private MaterialButton btnStaticReselect;
    private MaterialButton btnStaticSwitchAi;

    private boolean makeCover;

    private String customStyleId;
    private String customBodyType;

    private int actionDurationSeconds;

    private MaterialCardView cardPreview;
    private MaterialCardView[] slotCards;
    private ImageView[] slotImages;
    private TextView[] slotLabels;
    private TextView[] slotRemoveButtons;
    private ImageView ivPreview;
    private TextView tvAigcPreviewBadge;
    private View emptyUploadState;
    private TextView tvStatus;
    private TextView tvUploadStep;
    private TextView tvImageProcessStep;
    private TextView tvActionGenerateStep;
    private TextView tvActionGenerateDetail;
    private ProgressBar progressMain;
    private ProgressBar progressUploadStep;
    private ProgressBar progressImageProcessStep;
    private ProgressBar progressActionGenerateStep;
    private MaterialButton btnGenerate;

    private View imageSlotRow;
    private LinearLayout stageActionPanel;
    private ImageView stageActionPreview;
    private View previewActionPanel;

    private LinearLayout stageGridRoot;

    private ScrollView stageGridScroll;

    private TextView tvPetNameLabel;
    private MaterialButton btnCancelGeneration;
    private MaterialButton btnRegeneratePreview;
    private MaterialButton btnCreatePetFromPreview;
    private MaterialButton btnCancelPreview;
    private EditText etPetName;
    private View resultActionPanel;

    private View llQuickEntry;

    private ImageView ivQuickPhoto;
    private View stageScrim;
    private MaterialButton btnQuickMake;
    private MaterialButton btnQuickNext;

    private MaterialButton btnStyleAuto;
    private MaterialButton btnStyleKeep;
    private MaterialButton btnStylePixel;
    private MaterialButton btnStyleChibi;
    private MaterialButton btnStylePicturebook;
    private MaterialButton btnBodyFull;
    private MaterialButton btnBodyHalf;
    private MaterialButton btnBodyBust;
    private MaterialButton btnDuration2;
    private MaterialButton btnDuration3;
    private MaterialButton btnDuration4;
    private MaterialButton btnDuration5;

    private CheckBox cbMakeCover;

    private View llExpressionOption;
    private MaterialButton btnExpressionHappy;
    private MaterialButton btnExpressionOk;
    private MaterialButton btnExpressionProud;
    private EditText etCustomPetPrompt;

    private EditText etPetNameInline;
    private View llStyleSelector;
    private View llBodyTypeSelector;
    private View llActionDuration;
    private MaterialButton btnAddToConsole;
    private MaterialButton btnShareGeneratedPet;
    private MaterialButton btnStageRegenerate;
    private MaterialButton btnStageCancel;
    private MaterialButton btnStageUse;

    private View generationStagePanel;
    private ProgressBar stageProgressBar;

    private TextView tvStageTitle;

    private TextView tvStageDetail2;

    private TextView tvStageIcon2, tvStageLabel2;

    private TextView tvStageIcon3, tvStageLabel3;

    private TextView tvStageIcon4, tvStageLabel4;

    private TextView tvStageIcon5, tvStageLabel5;

    private TextView tvStageIcon6, tvStageLabel6;

    private TextView tvStageIcon7, tvStageLabel7;

    private TextView tvStageIcon8, tvStageLabel8;

    private TextView tvStation1, tvStation2, tvStation3;

    private TextView tvStationDot1, tvStationDot2, tvStationDot3;

    private ImageView ivStagePhotoThumb;

    private ImageView ivStageShape;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserSessionManager.getInstance().initialize(getApplicationContext());
        // Both the app session and the Bmob user must be logged in. Otherwise the login screen
        // opens and this one finishes. The return keeps any view from being bound on a finishing
        // activity.
        if (!UserSessionManager.getInstance().isLoggedIn() || !BmobUser.isLogin()) {
            Toast.makeText(this, "请先登录，再制作桌宠", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // 白色状态栏 + 深色状态栏图标。
        getWindow().setStatusBarColor(0xFFFFFFFF);
        getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_custom_pet);

        // The root stays invisible while views are bound and saved state is restored. It is shown
        // again through a posted call further down. A missing root view or an exception here must
        // not stop creation.
        try {
            View root0 = findViewById(R.id.custom_pet_root);
            if (root0 != null) {
                root0.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ignored) {
        }

        WindowInsetUtil.padBottom(findViewById(R.id.bottom_action_bar));
        WindowInsetUtil.padBottom(findViewById(R.id.generation_stage_panel));
        findViewById(R.id.iv_back).setOnClickListener(v -> handleBackNavigation(this));
        // The toolbar back icon and system back both go through `handleBackNavigation`, so they
        // behave the same.
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                CustomPetActivity.handleBackNavigation(CustomPetActivity.this);
            }
        });

        cardPreview = findViewById(R.id.card_preview);
        imageSlotRow = findViewById(R.id.image_slot_row);
        slotCards = new MaterialCardView[]{
                findViewById(R.id.card_image_slot_1),
                findViewById(R.id.card_image_slot_2),
                findViewById(R.id.card_image_slot_3)
        };
        slotImages = new ImageView[]{
                findViewById(R.id.iv_image_slot_1),
                findViewById(R.id.iv_image_slot_2),
                findViewById(R.id.iv_image_slot_3)
        };
        slotLabels = new TextView[]{
                findViewById(R.id.tv_image_slot_1),
                findViewById(R.id.tv_image_slot_2),
                findViewById(R.id.tv_image_slot_3)
        };
        slotRemoveButtons = new TextView[]{
                findViewById(R.id.btn_remove_image_slot_1),
                findViewById(R.id.btn_remove_image_slot_2),
                findViewById(R.id.btn_remove_image_slot_3)
        };
        ivPreview = findViewById(R.id.iv_custom_pet_preview);
        tvAigcPreviewBadge = findViewById(R.id.tv_aigc_preview_badge);
        emptyUploadState = findViewById(R.id.empty_upload_state);
        if (cardPreview != null) {
            cardPreview.setVisibility(View.GONE);
        }
        tvStatus = findViewById(R.id.tv_custom_pet_status);
        tvUploadStep = findViewById(R.id.tv_upload_step);
        tvImageProcessStep = findViewById(R.id.tv_image_process_step);
        tvActionGenerateStep = findViewById(R.id.tv_action_generate_step);
        tvActionGenerateDetail = findViewById(R.id.tv_action_generate_detail);
        progressMain = findViewById(R.id.progress_custom_pet);
        progressUploadStep = findViewById(R.id.progress_upload_step);
        progressImageProcessStep = findViewById(R.id.progress_image_process_step);
        progressActionGenerateStep = findViewById(R.id.progress_action_generate_step);
        btnGenerate = findViewById(R.id.btn_one_click_generate);
        btnCancelGeneration = findViewById(R.id.btn_cancel_generation);
        btnRegeneratePreview = findViewById(R.id.btn_regenerate_preview);
        btnCreatePetFromPreview = findViewById(R.id.btn_create_pet_from_preview);
        btnCancelPreview = findViewById(R.id.btn_cancel_preview);

        generationStagePanel = findViewById(R.id.generation_stage_panel);
        tvStageTitle = findViewById(R.id.tv_stage_title);

        tvStageIcon2 = findViewById(R.id.tv_stage_icon2);
        tvStageLabel2 = findViewById(R.id.tv_stage_label2);
        tvStageDetail2 = findViewById(R.id.tv_stage_detail2);

        tvStageIcon3 = findViewById(R.id.tv_stage_icon3);
        tvStageLabel3 = findViewById(R.id.tv_stage_label3);

        tvStageIcon4 = findViewById(R.id.tv_stage_icon4);
        tvStageLabel4 = findViewById(R.id.tv_stage_label4);

        tvStation1 = findViewById(R.id.tv_station1);
        tvStation2 = findViewById(R.id.tv_station2);
        tvStation3 = findViewById(R.id.tv_station3);

        tvStationDot1 = findViewById(R.id.tv_station_dot1);
        tvStationDot2 = findViewById(R.id.tv_station_dot2);
        tvStationDot3 = findViewById(R.id.tv_station_dot3);

        tvStageIcon5 = findViewById(R.id.tv_stage_icon5);
        tvStageLabel5 = findViewById(R.id.tv_stage_label5);

        tvStageIcon6 = findViewById(R.id.tv_stage_icon6);
        tvStageLabel6 = findViewById(R.id.tv_stage_label6);

        tvStageIcon7 = findViewById(R.id.tv_stage_icon7);
        tvStageLabel7 = findViewById(R.id.tv_stage_label7);

        tvStageIcon8 = findViewById(R.id.tv_stage_icon8);
        tvStageLabel8 = findViewById(R.id.tv_stage_label8);

        stageProgressBar = findViewById(R.id.stage_progress_bar);

        stageGridRoot = findViewById(R.id.stage_grid_root);

        stageGridScroll = findViewById(R.id.stage_grid_scroll);

        svStageSteps = findViewById(R.id.sv_stage_steps);
        rowStageStep3 = findViewById(R.id.row_stage_step3);

        ivStagePhotoThumb = findViewById(R.id.iv_stage_photo_thumb);
        ivStageShape = findViewById(R.id.iv_stage_shape);

        llStageSteps = findViewById(R.id.ll_stage_steps);

        llStageBottomBar = findViewById(R.id.ll_stage_bottom_bar);

        stageActionPanel = findViewById(R.id.stage_action_panel);
        tvDiscoveryGuide = findViewById(R.id.tv_discovery_guide);
        if (tvDiscoveryGuide != null) {
            tvDiscoveryGuide.setOnClickListener(v -> {
                // Opens the search tab and closes this screen instead of stacking on top of it.
                Intent intent = MainActivity.createBottomTabIntent(this, MainActivity.TAB_SEARCH);
                startActivity(intent);
                finish();
            });
        }
        stageActionPreview = findViewById(R.id.stage_action_preview);
        btnStageRegenerate = findViewById(R.id.btn_stage_regenerate);
        btnStageCancel = findViewById(R.id.btn_stage_cancel);
        btnStageUse = findViewById(R.id.btn_stage_use);

        btnAddToConsole = findViewById(R.id.btn_add_to_console);
        btnShareGeneratedPet = findViewById(R.id.btn_share_generated_pet);

        resultActionPanel = findViewById(R.id.result_action_panel);

        previewActionPanel = findViewById(R.id.preview_action_panel);

        tvPetNameLabel = findViewById(R.id.tv_pet_name_label);
        etPetName = findViewById(R.id.et_custom_pet_name);
        // The name field's filter list is replaced entirely by the code-point filter. The inline
        // name field below gets the same filter.
        etPetName.setFilters(new InputFilter[]{new CodePointLengthFilter()});

        creationFlowContent = findViewById(R.id.creation_flow_content);
        staticEscapePanel = findViewById(R.id.static_escape_panel);
        btnStaticReselect = findViewById(R.id.btn_static_reselect);
        btnStaticSwitchAi = findViewById(R.id.btn_static_switch_ai);
        tvImageSlotHint = findViewById(R.id.tv_image_slot_hint);
        // Reselecting always clears the static escape state, but only opens the photo picker
        // outside AIGC mode.
        btnStaticReselect.setOnClickListener(v -> {
            resetStaticEscapeState();
            if (!isAigcMode()) {
                ensureSourcePhotoOrPick();
            }
        });
        btnStaticSwitchAi.setOnClickListener(v -> switchFromStaticToAiMode());

        llStyleSelector = findViewById(R.id.ll_style_selector);
        btnStyleAuto = findViewById(R.id.btn_style_auto);
        btnStyleKeep = findViewById(R.id.btn_style_keep);
        btnStylePixel = findViewById(R.id.btn_style_pixel);
        btnStyleChibi = findViewById(R.id.btn_style_chibi);
        btnStylePicturebook = findViewById(R.id.btn_style_picturebook);

        llBodyTypeSelector = findViewById(R.id.ll_body_type_selector);
        btnBodyFull = findViewById(R.id.btn_body_full);
        btnBodyHalf = findViewById(R.id.btn_body_half);
        btnBodyBust = findViewById(R.id.btn_body_bust);

        llActionDuration = findViewById(R.id.ll_action_duration);
        btnDuration2 = findViewById(R.id.btn_duration_2);
        btnDuration3 = findViewById(R.id.btn_duration_3);
        btnDuration4 = findViewById(R.id.btn_duration_4);
        btnDuration5 = findViewById(R.id.btn_duration_5);
        cbMakeCover = findViewById(R.id.cb_make_cover);

        llExpressionOption = findViewById(R.id.ll_expression_option);
        btnExpressionHappy = findViewById(R.id.btn_expression_happy);
        btnExpressionOk = findViewById(R.id.btn_expression_ok);
        btnExpressionProud = findViewById(R.id.btn_expression_proud);
        etCustomPetPrompt = findViewById(R.id.et_custom_pet_prompt);
        if (etCustomPetPrompt != null) {
            // This replaces any filters from the layout with the single length cap.
            etCustomPetPrompt.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(MAX_PROMPT_TWEAK_CHARS)
            });
        }
        etPetNameInline = findViewById(R.id.et_pet_name_inline);

        llQuickEntry = findViewById(R.id.ll_quick_entry);
        ivQuickPhoto = findViewById(R.id.iv_quick_photo);
        stageScrim = findViewById(R.id.stage_scrim);
        btnQuickMake = findViewById(R.id.btn_quick_make);
        btnQuickNext = findViewById(R.id.btn_quick_next);
        if (btnQuickMake != null) {
            btnQuickMake.setOnClickListener(v -> startQuickMake());
        }
        if (btnQuickNext != null) {
            btnQuickNext.setOnClickListener(v -> {
                // The quick entry is hidden before the style hall opens.
                hideQuickEntry();
                openStyleHallActivity(MainActivity.TAB_PETS);
            });
        }
        if (etPetNameInline != null) {
            etPetNameInline.setFilters(new InputFilter[]{new CodePointLengthFilter()});
        }

        bindStyleSelector();
        bindBodyTypeSelector();
        bindActionDurationSelector();
        bindExpressionSelector();

        android.content.SharedPreferences flowPrefs =
                getSharedPreferences(PREFS_CUSTOM_PET, MODE_PRIVATE);
        // 风格每次进入都重置为 auto。
        customStyleId = STYLE_AUTO;
        // An unknown stored body type falls back to full instead of leaving no option selected.
        String restoredBodyType = flowPrefs.getString(KEY_CUSTOM_BODY_TYPE, BODY_FULL);
        customBodyType = isKnownBodyType(restoredBodyType) ? restoredBodyType : BODY_FULL;
        // The duration must be 2..5 seconds, one per duration button. A stored 7 or 0 becomes 2.
        int restoredDurationSeconds = flowPrefs.getInt("custom_action_duration_seconds", 2);
        actionDurationSeconds = (restoredDurationSeconds >= 2 && restoredDurationSeconds <= 5)
                ? restoredDurationSeconds
                : 2;
        // The cover option defaults to on and is written back on every checkbox click, so it
        // survives the next entry.
        makeCover = flowPrefs.getBoolean("custom_make_cover", true);
        if (cbMakeCover != null) {
            cbMakeCover.setChecked(makeCover);
            cbMakeCover.setOnClickListener(v -> {
                makeCover = cbMakeCover.isChecked();
                SharedPreferences.Editor editor =
                        getSharedPreferences(PREFS_CUSTOM_PET, MODE_PRIVATE).edit();
                editor.putBoolean("custom_make_cover", makeCover).apply();
            });
        }
        if (etCustomPetPrompt != null) {
            String restoredPrompt = flowPrefs.getString("custom_prompt_tweak", "");
            // An empty draft is not set, which leaves the field's hint visible.
            if (restoredPrompt != null && !restoredPrompt.isEmpty()) {
                etCustomPetPrompt.setText(restoredPrompt);
            }
        }
        if (etPetNameInline != null) {
            String restoredName = flowPrefs.getString("custom_pet_name_draft", "");
            if (restoredName != null && !restoredName.isEmpty()) {
                etPetNameInline.setText(restoredName);
            }
        }
        refreshStyleSelectorUi();
        refreshBodyTypeSelectorUi();
        refreshActionDurationUi();

        // The slot card, image, label and remove-button arrays share indices 0..2. This loop
        // indexes `slotRemoveButtons` by `slotCards`' length, so they must stay the same size.
        for (int i = 0; i < slotCards.length; i++) {
            final int index = i;
            // Any active preview is stopped and a fresh draft session started before media for
            // that slot is picked.
            slotCards[i].setOnClickListener(v -> {
                stopActivePreview();
                CustomPetEditStore.startFreshDraftSession(CustomPetActivity.this);
                ensureMediaReadyThen(index);
            });
            slotRemoveButtons[i].setOnClickListener(v -> removeSlotImage(index));
        }

        // The preview card does not react to taps; actions go through the preview and stage
        // buttons.
        cardPreview.setClickable(false);
        btnGenerate.setOnClickListener(v -> {
            // AIGC 模式：生成预览
            if (isAigcMode()) {
                generateAigcPreview();
                return;
            }
            // 普通模式
            generateCustomPet();
        });
        btnCancelGeneration.setOnClickListener(v -> cancelGeneration());

        btnRegeneratePreview.setOnClickListener(v -> regeneratePreview());

        btnCreatePetFromPreview.setOnClickListener(v -> {
            // 点击后立即禁用，防止连点。
            btnCreatePetFromPreview.setEnabled(false);
            createPetFromAigcPreview();
            // 预览面板仍可见时恢复可点，允许重试。
            handler.postDelayed(() -> {
                if (previewActionPanel != null && previewActionPanel.getVisibility() == View.VISIBLE) {
                    setBusy(false);
                }
            }, 2500L);
        });

        btnCancelPreview.setOnClickListener(v -> cancelAigcPreview());

        if (btnStageRegenerate != null) {
            btnStageRegenerate.setOnClickListener(v -> regeneratePreview());
        }

        if (btnStageCancel != null) {
            btnStageCancel.setOnClickListener(v -> cancelAigcPreview());
        }

        if (btnStageUse != null) {
            btnStageUse.setOnClickListener(v -> createPetFromAigcPreview());
        }

        btnAddToConsole.setOnClickListener(v -> {
            Intent intent = new Intent(CustomPetActivity.this, ConsoleActivity.class);
            intent.putExtra(ConsoleActivity.EXTRA_OPEN_PET_PREVIEW, true);
            startActivity(intent);
        });
        btnShareGeneratedPet.setOnClickListener(v -> openDecorationFromGeneratedPet());

        // Progress is reset before drafts and any pending generated pet are restored, so restored
        // state is drawn over a clean panel.
        hidePetNameInput();
        resetProgress();
        restoreDraftImages();
        refreshSlots();
        restorePendingGeneratedPet();

        // 恢复上一次会话保存的生成状态。
        SharedPreferences p = getSharedPreferences(PREFS_CUSTOM_PET, MODE_PRIVATE);
        // Runs before the saved phase is read below.
        GenCardStore.retireDeliveredTask(this);
        String phaseStr = p.getString(KEY_GENERATION_PHASE, "");
        p.getString("active_attempt_id", "");
        String jobId = p.getString(KEY_ACTIVE_JOB_ID, "");
        long startedAtMs = p.getLong("generation_started_at_ms", 0L);

        // A leftover `full_failed` phase counts as still running only while a job id is stored.
        // For example, `full_failed` with a blank job id falls through to the two-stage restore.
        boolean hasRunningJob = "full_running".equals(phaseStr)
                || (PHASE_FULL_FAILED.equals(phaseStr) && !jobId.trim().isEmpty());
        boolean noShapePreview = p.getString("shape_preview_id", "").trim().isEmpty();

        // Only the single-stage path needs both conditions: a running job and no shape preview id.
        // Any saved `shape_preview_id` means the two-stage restore.
        if (hasRunningJob && noShapePreview) {
            // full_running / full_failed 且无 shape_preview_id：按单阶段流程恢复。

            restoreSingleStageGenerationState();

        } else {
            // 其余情况按两阶段流程恢复。
            restoreTwoStageGenerationState();
        }
        applySharedGenerationState();
        // If the screen is already finishing or destroyed here, the remaining setup, the reveal of
        // the root view and the probe reporting are all skipped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Gets the phase and start time as read before either restore path ran, not values those
        // paths may have changed.
        restoreQuickOneTapCardIfNeeded(phaseStr, startedAtMs);

        try {
            // Posting makes the root visible only after the restore work above has been applied,
            // so the user does not see intermediate states.
            final android.view.View root2 = findViewById(R.id.custom_pet_root);
            if (root2 != null) {
                root2.post(() -> root2.setVisibility(android.view.View.VISIBLE));
            }
        } catch (Exception ignored) {
        }

        // These run after restoration and after the reveal is posted. `ensureSourcePhotoOrPick`
        // comes after `applyIncomingSourcePhoto`, so a photo passed with the intent is applied
        // before the pick check.
        applyCreationModeUi();
        applyIncomingSourcePhoto();
        maybeShowQuickEntry();
        ensureSourcePhotoOrPick();
        resumeEmotionUpgradeIfPending();

        androidx.work.a0_2.P(this, "custom_pet_page_open");

        // 既无待接管标记、也无入场探针时直接返回。
        boolean hadTakeover = false;
        try {
            hadTakeover = getApplicationContext().getSharedPreferences("AMI_GEN_STAGE_PROBE", MODE_PRIVATE)
                    .getBoolean("pending_takeover", false);
        } catch (Throwable ignored) {
        }
        if (!hadTakeover) {
            // Starts as true and is cleared when `enter_wall` is not positive or cannot be read.
            boolean hasPendingProbe = true;
            try {
                if (getApplicationContext().getSharedPreferences("AMI_GEN_STAGE_PROBE", MODE_PRIVATE)
                        .getLong("enter_wall", 0L) <= 0L) {
                    hasPendingProbe = false;
                }
            } catch (Throwable ignored) {
                hasPendingProbe = false;
            }
            if (!hasPendingProbe) return;
        }
        // The takeover result is resolved before the probe entries are read again, and it is only
        // reported when `pending_takeover` is set.
        String takeoverResult = resolveTakeoverResult();
        try {
            android.content.SharedPreferences ap =
                    getApplicationContext().getSharedPreferences("AMI_GEN_STAGE_PROBE", MODE_PRIVATE);
            long enterWall = ap.getLong("enter_wall", 0L);
            boolean pendingTakeover = ap.getBoolean("pending_takeover", false);
            // Checked again after the re-read. When neither marker is present, nothing is reported
            // and nothing is cleared.
            if (enterWall <= 0L && !pendingTakeover) return;

            // 有入场探针：上报疑似生成中被杀，停留时长限制在 0 ~ 24 小时。
            if (enterWall > 0L) {
                // The stay is clamped to 0 .. 86,400,000 ms. With `enter_wall` 30,500 ms ago this
                // gives 30500 ms and 30 s. A wall clock set back gives 0, and a probe older than a
                // day reports exactly one day.
                long stayedMillis = Math.max(0L,
                        Math.min(System.currentTimeMillis() - enterWall, 86400000L));
                java.util.HashMap<String, Object> killedExtra = new java.util.HashMap<>();
                killedExtra.put("stage", ap.getString("stage", ""));
                killedExtra.put("job_id", ap.getString("job_id", ""));
                killedExtra.put("generation_attempt_id", ap.getString("attempt_id", ""));
                killedExtra.put("stayed_before_kill_ms", stayedMillis);
                // Integer division truncates, so 1999 ms is reported as 1 second.
                killedExtra.put("stayed_before_kill_seconds", stayedMillis / 1000L);
                killedExtra.put("detected_by", "no_leave_record");
                OperationTracker.trackEvent(this, "generation_killed_suspected",
                        "疑似生成中被杀", stayedMillis, killedExtra, null);
            }

            if (pendingTakeover) {
                java.util.HashMap<String, Object> takeoverExtras = new java.util.HashMap<>();
                takeoverExtras.put("takeover_result", AnalyticsTracker.normalizeValue(takeoverResult));
                takeoverExtras.put("stage", ap.getString("stage", ""));
                takeoverExtras.put("job_id", ap.getString("job_id", ""));
                takeoverExtras.put("generation_attempt_id", ap.getString("attempt_id", ""));
                OperationTracker.trackEvent(this, "generation_resumed_takeover",
                        "生成产物接管结果", 0L, takeoverExtras, null);
            }

            // 清掉探针与待接管标记。
            ap.edit().remove("enter_elapsed").remove("enter_wall").remove("stage")
                    .remove("job_id").remove("attempt_id")
                    .putBoolean("hint_shown", false).putBoolean("pending_takeover", false).apply();
        } catch (Throwable throwable) {
            // Failures in reporting or clearing are only logged, and the rest of setup has already
            // run.
            Log.w("AMiStageProbe", "onTakeoverResolved failed", throwable);
        }
    }

}
