package com.example.jishu_yanzheng.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.example.jishu_yanzheng.ui.CustomPetActivity;
import com.example.jishu_yanzheng.ui.CustomPetDetailActivity;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.ywc.AMi.R;

import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** The pet creator as the user reaches it from home: photos picked through the host, a pet made. */
public final class CreatorFlow {
    private CreatorFlow() {
    }

    /** "create a pet" on home: the creator, which opens the photo picker by itself. */
    public static ActivityController<CustomPetActivity> openCreator(MainActivity home) {
        home.findViewById(R.id.btn_custom_pet).performClick();
        return AppFlow.open(CustomPetActivity.class, AppFlow.awaitStarted(CustomPetActivity.class));
    }

    /** A photo the test makes: a body and a head of one colour on a plain light background. */
    public static Uri photo(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFF3EFE6);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawOval(150, 260, 450, 720, paint);
        canvas.drawCircle(300, 230, 110, paint);
        File file = new File(AppFlow.app().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
        return Uri.fromFile(file);
    }

    /** The host's picker answers the creator's GetContent(image/*) request with a photo. */
    public static void pick(Activity creator, Uri photo) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(creator).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        shadowOf(creator).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A pet made from a green photo with the creator's one-tap quick make; the detail page the
     * creator opens for it once delivered.
     */
    public static CustomPetDetailActivity quickMake(MainActivity home) throws Exception {
        ActivityController<CustomPetActivity> controller = openCreator(home);
        pick(controller.get(), photo("a", 0xFF2E9E4F));
        // A configuration change re-creates the screen, which restores the photo with the quick entry.
        CustomPetActivity creator = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        creator.findViewById(R.id.btn_quick_make).performClick();
        CustomPetDetailActivity page = AppFlow.open(CustomPetDetailActivity.class,
                AppFlow.awaitStarted(CustomPetDetailActivity.class)).get();
        AppFlow.waitUntil("actions shown", () -> ((ViewGroup) page.findViewById(R.id.ll_detail_actions)).getChildCount() > 0);
        return page;
    }
}
