package com.example.jishu_yanzheng.ui;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.example.jishu_yanzheng.data.GenCardStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ywc.AMi.R;

import support.ConfirmDialog;
import support.DialogParams;
import java.io.File;

public class CustomPetActivity extends support.BaseActivity {

    private final Uri[] selectedUris = new Uri[3];

    private View emptyUploadState;
    private android.widget.TextView tvDiscoveryGuide;

    private android.widget.ScrollView stageGridScroll, svStageSteps;
    private LinearLayout llStageBottomBar;
    private LinearLayout llStageSteps;

    private boolean stagePhotoCardMode;
    private TextView tvStageIcon2, tvStageLabel2, tvStageDetail2;
    private TextView tvStageIcon3, tvStageLabel3;
    private TextView tvStageIcon4, tvStageLabel4;
    private TextView tvStageIcon5, tvStageLabel5;
    private TextView tvStageIcon6, tvStageLabel6;
    private TextView tvStageIcon7, tvStageLabel7;
    private TextView tvStageIcon8, tvStageLabel8;
    private TextView tvAigcPreviewBadge;
    private int quickActiveStep;

    /**
     * Steps map to one of three stations, and only rows of the target's station that are at or
     * before the target step are shown. Later steps and other stations' rows stay hidden.
     */
    private void showQuickStepOld(int targetStep) {
        int activeStation = stationOfStep(targetStep);
        showStation(activeStation);

        int station = stationOfStep(targetStep);

        // Icon/label pairs for steps 2..8; step 3 is handled separately
        TextView[][] stageTexts = {
                {tvStageIcon2, tvStageLabel2},
                {null, null},
                {tvStageIcon4, tvStageLabel4},
                {tvStageIcon5, tvStageLabel5},
                {tvStageIcon6, tvStageLabel6},
                {tvStageIcon7, tvStageLabel7},
                {tvStageIcon8, tvStageLabel8}
        };

        View activeRow = null;

        for (int step = 1; step <= 8; step++) {
            View row = findViewById(quickStepRowId(step));
            if (row == null) {
                continue;
            }

            int currentStation = stationOfStep(step);
            boolean visible = currentStation == station;

            // Hide every other row on each call so rows from an earlier station or a later step
            // never linger.
            row.setVisibility(visible && step <= targetStep ? View.VISIBLE : View.GONE);

            if (!visible || step > targetStep) {
                continue;
            }

            if (step == targetStep) {
                activeRow = row;
            }

            if (step == 1) {
                View ok = findViewById(R.id.tv_stage_icon1);
                if (ok instanceof TextView) {
                    // Step 1 counts as done only when the target has moved past it, e.g. target 2
                    // gives ✓ and target 1 gives ●.
                    boolean done = step < targetStep;
                    ((TextView) ok).setText(done ? "✓" : "●");
                    ((TextView) ok).setTextColor(Color.parseColor(done ? "#639922" : "#185FA5"));
                }
                continue;
            }

            if (step == 3) {
                // Rows after the target were skipped above, so this state is 1 only for the target
                // row and 0 for every earlier row.
                setStageStepState(tvStageIcon3, tvStageLabel3, step >= targetStep ? 1 : 0);
                continue;
            }

            int index = step - 2;
            // Skips rows whose views were never bound. Without this, setStageStepState would get
            // null views.
            if (index < 0 || index >= stageTexts.length || stageTexts[index] == null || stageTexts[index][0] == null) {
                continue;
            }

            setStageStepState(stageTexts[index][0], stageTexts[index][1], step >= targetStep ? 1 : 0);
        }

        View scroll = findViewById(R.id.sv_stage_steps);
        if (scroll instanceof ScrollView && activeRow != null) {
            // Posted so the scroll runs after the visibility changes above are laid out. Otherwise
            // the row positions could be stale.
            scroll.post(new ScrollRunnable(this, (ScrollView) scroll, activeRow));
        }
    }

    /**
     * Builds the free-count code dialog in code. The redeem button's listener reads the input
     * field when clicked.
     */
    private void showRedeemCodeDialog() {
        // Showing a dialog on a finishing or destroyed activity fails with a window token error,
        // so bail out first.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.bg_calm_panel);
        int pad = dp(22);
        box.setPadding(pad, dp(18), pad, dp(14));

        TextView title = new TextView(this);
        title.setText("领取免费次数码");
        title.setTextColor(Color.parseColor("#245A78"));
        title.setTextSize(20);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        box.addView(title, new LinearLayout.LayoutParams(-1, -2));

        TextView desc = new TextView(this);
        desc.setText("AMi 目前还在内测阶段。为防止盗刷，每个账号有一定免费生成次数。次数用完或生成异常时，可通过反馈入口联系开发者处理。");
        desc.setTextColor(Color.parseColor("#5C8FB0"));
        desc.setTextSize(14);
        desc.setLineSpacing(dp(3), 1.0f);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(-1, -2);
        descLp.setMargins(0, dp(8), 0, 0);
        box.addView(desc, descLp);

        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("请输入免费次数码");
        input.setTextColor(Color.parseColor("#245A78"));
        input.setHintTextColor(Color.parseColor("#7FAAC5"));
        input.setPadding(dp(14), dp(14), dp(14), dp(14));
        input.setBackgroundResource(R.drawable.bg_calm_input);
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(-1, dp(50));
        inputLp.setMargins(0, dp(16), 0, 0);
        box.addView(input, inputLp);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        LinearLayout.LayoutParams btnRowLp = new LinearLayout.LayoutParams(-1, -2);
        btnRowLp.setMargins(0, dp(18), 0, 0);

        MaterialButton later = new MaterialButton(this, null);
        later.setText("稍后再说");
        later.setTextColor(Color.parseColor("#5F8EAE"));
        later.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        later.setElevation(0f);

        MaterialButton redeem = new MaterialButton(this, null);
        redeem.setText("兑换并继续");
        redeem.setTextColor(Color.WHITE);
        redeem.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2F9DE2")));
        redeem.setElevation(0f);
        LinearLayout.LayoutParams redeemLp = new LinearLayout.LayoutParams(dp(132), dp(46));
        redeemLp.setMargins(dp(10), 0, 0, 0);
        buttons.addView(later, new LinearLayout.LayoutParams(dp(104), dp(46)));
        buttons.addView(redeem, redeemLp);
        box.addView(buttons, btnRowLp);

        androidx.recyclerview.widget.s2_2 builder = new androidx.recyclerview.widget.s2_2(this);
        ((DialogParams) builder.b).contentView = box;
        ConfirmDialog dialog = builder.a();
        later.setOnClickListener(new CustomPetClickListener(dialog, 0));
        redeem.setOnClickListener(new ClickActionRouter(this, input, dialog, 4));
        dialog.show();
        // The window background is cleared after show() so only the rounded panel drawable is
        // visible behind the content.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private ImageView ivPreview;
    private android.widget.TextView tvStation1, tvStation2, tvStation3;
    private android.widget.TextView tvStationDot1, tvStationDot2, tvStationDot3;
    private ImageView ivStageShape;
    private ImageView ivStagePhotoThumb;
    private ProgressBar stageProgressBar;
    private View rowStageStep3;
    private ImageView stageActionPreview;
    private Bitmap stageActionPreviewBitmap;
    private File shapePreviewFile;

    private MaterialCardView cardPreview;

    /**
     * Does nothing in one-tap card mode or when the preview file is not on disk. Otherwise it
     * swaps the empty upload state for the image and its badge.
     */
    private void showShapePreview() {
        if (isOneTapCardMode()) {
            return;
        }
        if (shapePreviewFile == null || !shapePreviewFile.exists()) {
            return;
        }

        if (cardPreview != null) {
            cardPreview.setVisibility(View.VISIBLE);
        }

        if (ivPreview != null) {
            ivPreview.setImageURI(Uri.fromFile(shapePreviewFile));
            ivPreview.setVisibility(View.VISIBLE);
        }

        if (tvAigcPreviewBadge != null) {
            tvAigcPreviewBadge.setVisibility(View.VISIBLE);
        }

        if (emptyUploadState != null) {
            emptyUploadState.setVisibility(View.GONE);
        }
    }

    private void showStageActionPreview() {
        // Clear first so a failed decode never leaves the previous bitmap on screen.
        clearStageActionPreview();

        if (stageActionPreview == null || shapePreviewFile == null || !shapePreviewFile.exists()) {
            return;
        }

        try {
            stageActionPreviewBitmap = BitmapFactory.decodeFile(shapePreviewFile.getAbsolutePath());
        } catch (Exception e) {
            stageActionPreviewBitmap = null;
        }

        if (stageActionPreviewBitmap != null) {
            stageActionPreview.setImageBitmap(stageActionPreviewBitmap);
        }
    }

    private void showStagePhotoThumb() {
        if (ivStagePhotoThumb == null) {
            return;
        }

        // The photo thumbnail is only shown before step 4. From step 4 on, the shape image takes
        // its place.
        if (quickActiveStep >= 4) {
            ivStagePhotoThumb.setVisibility(View.GONE);
            return;
        }

        // Uses the first filled of the three slots. A negative slot means none are filled, which
        // hides the thumb.
        int slot = firstFilledSlot();
        Uri uri = slot < 0 ? null : selectedUris[slot];
        if (uri == null) {
            ivStagePhotoThumb.setVisibility(View.GONE);
            return;
        }

        try {
            // Decoded downsampled to about 120dp so a full camera photo is not loaded for a small
            // thumbnail.
            Bitmap bitmap = decodeSampledBitmap(uri, dp(120));
            if (bitmap == null) {
                ivStagePhotoThumb.setVisibility(View.GONE);
                return;
            }

            ivStagePhotoThumb.setImageBitmap(bitmap);
            ivStagePhotoThumb.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ivStagePhotoThumb.setVisibility(View.GONE);
        }
    }

    private void showStageShapeImage(Bitmap bitmap) {
        if (ivStageShape == null) {
            return;
        }

        // A recycled bitmap would fail when drawn, so it is treated like no image.
        if (bitmap == null || bitmap.isRecycled()) {
            ivStageShape.setVisibility(View.GONE);
            scrollStageStepsToShapeOrRow(quickActiveStep);
            return;
        }

        ivStageShape.setImageBitmap(bitmap);
        ivStageShape.setVisibility(View.VISIBLE);
        scrollStageStepsToShapeOrRow(quickActiveStep);
    }

    /**
     * Station index is 1-based. Stations below it show ✓, the one equal to it is active, and later
     * ones are grey. An index of 4 or more marks all three as done.
     */
    private void showStation(int index) {
        TextView[] dots = {tvStationDot1, tvStationDot2, tvStationDot3};
        TextView[] labels = {tvStation1, tvStation2, tvStation3};
        String[] names = {"处理图片", "生成图片", "生成动作"};

        for (int i = 0; i < 3; i++) {
            boolean done = i + 1 < index;
            boolean active = i + 1 == index;
            if (dots[i] != null) {
                // The active station hides its dot because its progress bar is shown in that spot.
                dots[i].setVisibility(active ? View.GONE : View.VISIBLE);
                dots[i].setText(done ? "✓" : "○");
                dots[i].setTextColor(Color.parseColor(done ? "#639922" : active ? "#185FA5" : "#B9C2C9"));
            }
            if (labels[i] != null) {
                labels[i].setText(names[i]);
                labels[i].setTextColor(Color.parseColor(done ? "#639922" : active ? "#185FA5" : "#B9C2C9"));
                labels[i].setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            }
        }

        int[] progressIds = {R.id.pb_station1, R.id.pb_station2, R.id.pb_station3};
        for (int i = 0; i < progressIds.length; i++) {
            ProgressBar progress = findViewById(progressIds[i]);
            if (progress != null) {
                progress.setVisibility(i + 1 == index ? View.VISIBLE : View.GONE);
            }
        }

        // Connector 1 joins stations 1 and 2, and connector 2 joins stations 2 and 3. Each is
        // painted once the station after it is reached.
        paintStationLine(1, index > 1);
        paintStationLine(2, index > 2);
    }

    private void showSupportDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.bg_calm_panel);
        box.setPadding(dp(22), dp(18), dp(22), dp(14));

        TextView title = new TextView(this);
        title.setText("内测反馈与次数说明");
        title.setTextColor(Color.parseColor("#245A78"));
        title.setTextSize(20);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        box.addView(title, new LinearLayout.LayoutParams(-1, -2));

        TextView desc = new TextView(this);
        desc.setText("AMi 还在内测中，生成效果和稳定性会继续优化。每个账号有一定免费生成次数；如果次数用完、生成异常，或你想反馈效果，可以联系开发者处理。");
        desc.setTextColor(Color.parseColor("#5C8FB0"));
        desc.setTextSize(14);
        desc.setLineSpacing(dp(3), 1.0f);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(-1, -2);
        descLp.setMargins(0, dp(8), 0, 0);
        box.addView(desc, descLp);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        LinearLayout.LayoutParams btnRowLp = new LinearLayout.LayoutParams(-1, -2);
        btnRowLp.setMargins(0, dp(18), 0, 0);

        MaterialButton close = new MaterialButton(this, null);
        close.setText("返回");
        close.setTextColor(Color.parseColor("#5F8EAE"));
        close.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        close.setElevation(0f);

        MaterialButton copy = new MaterialButton(this, null);
        copy.setText("复制微信");
        copy.setTextColor(Color.WHITE);
        copy.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2F9DE2")));
        copy.setElevation(0f);

        buttons.addView(close, new LinearLayout.LayoutParams(dp(104), dp(46)));
        LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(dp(132), dp(46));
        copyLp.setMargins(dp(10), 0, 0, 0);
        buttons.addView(copy, copyLp);
        box.addView(buttons, btnRowLp);

        androidx.recyclerview.widget.s2_2 builder = new androidx.recyclerview.widget.s2_2(this);
        ((DialogParams) builder.b).contentView = box;
        ConfirmDialog dialog = builder.a();
        close.setOnClickListener(new CustomPetClickListener(dialog, 3));
        copy.setOnClickListener(new CustomPetClickListener2(this, dialog, 2));
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void shrinkStepsBoxToContent() {
        if (svStageSteps == null || llStageSteps == null) {
            return;
        }

        // Adds 14dp of slack below the list. Before layout getHeight() is 0, so the box falls to
        // the 120dp floor.
        int contentHeight = llStageSteps.getHeight() + dp(14);
        if (contentHeight <= 0) {
            return;
        }

        // Clamped to 120..260dp, e.g. 300dp of content becomes 260dp, which scrolls, and 80dp
        // becomes 120dp.
        int target = Math.max(dp(120), Math.min(contentHeight, dp(260)));
        ViewGroup.LayoutParams lp = svStageSteps.getLayoutParams();
        // Only resets the params when the height actually changes, to avoid a needless relayout.
        if (lp != null && lp.height != target) {
            lp.height = target;
            svStageSteps.setLayoutParams(lp);
        }
    }

    /**
     * Linear backoff capped at 4.5s: attempt 1 waits 1500ms, 2 waits 3000ms, and 3 or more wait
     * 4500ms. Attempt 0 or a negative attempt is treated as 1. This blocks the calling thread, so
     * it must not run on the main thread.
     */
    private void sleepBeforeGenerationRetry(int attempt) throws InterruptedException {
        long delayMs = 1500L * Math.max(1, attempt);
        Thread.sleep(Math.min(4500L, delayMs));
    }

    private File stageCandidatesCacheDir() {
        return GenCardStore.candidatesDir(CustomPetActivity.this);
    }

    /**
     * True if the shape is already shown with a drawable, or if the quick shape file exists on
     * disk to load it from.
     */
    private boolean stageShapeImageAvailable() {
        if (ivStageShape != null
                && ivStageShape.getVisibility() == View.VISIBLE
                && ivStageShape.getDrawable() != null) {
            return true;
        }

        File shapeFile = quickShapePreviewFile();
        return shapeFile != null && shapeFile.exists();
    }

    private void stageShowActionRunning() {
        // Leaves action mode before switching to the running layout.
        setStageActionMode(false);
        stageShowActionRunningInline();
    }

    /**
     * Running state for station 3. Steps 2-4 are marked done (0) and step 5 is active (1).
     */
    private void stageShowActionRunningInline() {
        showStation(3);

        applyQuickCardMode(stagePhotoCardMode);

        if (stageProgressBar != null) {
            stageProgressBar.setVisibility(View.GONE);
        }
        if (stageGridScroll != null) {
            stageGridScroll.setVisibility(View.GONE);
        }
        setStageTitle("正在为它制作桌宠", false);

        if (rowStageStep3 != null) {
            rowStageStep3.setVisibility(View.VISIBLE);
        }
        if (llStageBottomBar != null) {
            llStageBottomBar.setVisibility(View.GONE);
        }

        setStageStepState(tvStageIcon2, tvStageLabel2, 0);
        setStageStepState(tvStageIcon3, tvStageLabel3, 0);
        setStageStepState(tvStageIcon4, tvStageLabel4, 0);
        setStageStepState(tvStageIcon5, tvStageLabel5, 1);

        if (tvStageDetail2 != null) {
            tvStageDetail2.setText("形象已生成");
        }

        // The shape image is re-shown only if a drawable was already set. Nothing is decoded here.
        if (ivStageShape != null && ivStageShape.getDrawable() != null) {
            ivStageShape.setVisibility(View.VISIBLE);
            scrollStageStepsToShapeOrRow(quickActiveStep);
        }

        if (tvDiscoveryGuide != null) {
            tvDiscoveryGuide.setVisibility(View.VISIBLE);
        }
    }
}
