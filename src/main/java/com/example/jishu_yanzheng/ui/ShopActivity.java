/*
 * Shows the skin catalog from ShopRepository in a list, with a header holding the equipped skin
 * and the account's coins. onCreate builds the views and gives the adapter a runnable to run after
 * an item is equipped. onResume reads coins and skin again each time the page comes back to the
 * front, so changes made elsewhere, such as on the settings page, show up.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bmob.v3.BmobUser;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.data.MyUser;
import com.example.jishu_yanzheng.data.ShopItem;
import com.example.jishu_yanzheng.data.ShopRepository;
import com.ywc.AMi.R;

import host.BaseActivity;

/**
 * 装扮商店：ShopRepository 的商品列表，顶部显示当前装扮和账号金币。
 * 只能装备已拥有的装扮，购买入口保持关闭（ShopRepository.buyAndEquipItem）。
 */
public class ShopActivity extends BaseActivity {

    /**
     * Header views written by refreshCoinsAndSkin; onCreate binds them before onResume first runs
     * it.
     */
    private TextView tvCoins;
    private TextView tvCurrentSkin;
    private ImageView ivCurrentSkin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A white status bar needs LIGHT_STATUS_BAR so its icons are drawn dark and stay visible.
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_shop);

        tvCoins = findViewById(R.id.tv_coins);
        tvCurrentSkin = findViewById(R.id.tv_current_skin);
        ivCurrentSkin = findViewById(R.id.iv_current_skin);
        findViewById(R.id.iv_close).setOnClickListener(new ShopClickListener(this, 0));
        findViewById(R.id.btn_shop_settings).setOnClickListener(new ShopClickListener(this, 1));

        RecyclerView list = findViewById(R.id.rv_shop);
        list.setLayoutManager(new LinearLayoutManager(this));
        // After an item is equipped the adapter runs this, so the header follows the new skin.
        list.setAdapter(new ShopAdapter(this, ShopRepository.getCatalog(), new LifecycleRunnable(this, 19)));
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshCoinsAndSkin(this);
    }

    static void onCloseClick(ShopActivity activity, View view) {
        activity.finish();
    }

    static void openSettings(ShopActivity activity, View view) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    /** Coins come from the signed-in account's cached user; the skin from key_equipped_skin. */
    static void refreshCoinsAndSkin(ShopActivity activity) {
        // A null user (signed out) shows a sign-in prompt instead of a coin count.
        MyUser user = BmobUser.getCurrentUser(MyUser.class);
        activity.tvCoins.setText(user == null ? "登录后查看金币" : "金币 " + user.getCoins());
        String equipped = PetSettings.getInstance(activity).prefs.getString("key_equipped_skin", "skin_default");
        // The equipped id is checked against every catalog item with no break, so with a duplicate
        // id the last match stays on screen; an id found in no item leaves the header text and
        // image as they were.
        for (ShopItem item : ShopRepository.getCatalog()) {
            if (item.getId().equals(equipped)) {
                activity.tvCurrentSkin.setText("当前装扮：" + item.getName());
                activity.ivCurrentSkin.setImageResource(item.getImageResId());
            }
        }
    }
}
