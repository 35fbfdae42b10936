/*
 * Renders each ShopItem as a card and works out its label and button from two values in
 * PetSettings preferences: the set of owned ids and the equipped skin id. Tapping an owned item's
 * button writes its id as the equipped skin, rebinds the whole list, shows a toast and runs the
 * optional callback. Items that are not owned only get a toast. The adapter reads shared
 * preferences on every bind, so any outside change appears the next time the rows are bound.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.data.ShopItem;
import com.google.android.material.button.MaterialButton;
import com.ywc.AMi.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * 商店适配器：负责加载商品数据，管理“装备”按钮逻辑
 */
public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ShopViewHolder> {

    private final Context context;
    private final List<ShopItem> itemList;
    private final PetSettings config;
    /**
     * May be null. It runs only after an equip, not for items that are not owned.
     */
    private final Runnable onPurchaseSuccess; // 装备成功后的回调

    public ShopAdapter(Context context, List<ShopItem> itemList, Runnable onPurchaseSuccess) {
        this.context = context;
        this.itemList = itemList;
        // The settings object is fetched once here, and every bind reads its prefs field directly.
        this.config = PetSettings.getInstance(context);
        this.onPurchaseSuccess = onPurchaseSuccess;
    }

    @NonNull
    @Override
    public ShopViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_shop_card, parent, false);
        return new ShopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ShopViewHolder holder, int position) {
        ShopItem item = itemList.get(position);

        // 1. 基础信息绑定
        holder.tvName.setText(item.getName());
        holder.tvDesc.setText(item.getDescription());
        holder.ivIcon.setImageResource(item.getImageResId());

        // 2. 读取拥有状态（默认皮肤始终视为已拥有）
        String itemId = item.getId();
        // The single-element default set applies only when key_owned_items is absent. Once a
        // stored set exists, skin_default counts as owned only if that set contains it.
        boolean isOwned = config.prefs.getStringSet("key_owned_items", new HashSet<>(Collections.singletonList("skin_default"))).contains(itemId);

        // 3. 检查是否已装备
        String equippedSkin = config.prefs.getString("key_equipped_skin", "skin_default");
        // The equipped check is done before ownership, so the equipped row shows "当前使用" even if
        // its id is missing from the owned set.
        if (equippedSkin.equals(item.getId())) {
            holder.tvPrice.setText("当前使用");
            holder.tvPrice.setTextColor(Color.parseColor("#10B981"));
            holder.btnAction.setText("已装备");
            holder.btnAction.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#D1D5DB")));
            // A disabled button does not deliver clicks, so the listener set below only fires on
            // the "去装备" state.
            holder.btnAction.setEnabled(false);
        }
        // 4. 非装备状态下：已拥有 vs 未拥有
        else {
            if (isOwned) {
                holder.tvPrice.setText("已拥有");
                holder.tvPrice.setTextColor(Color.parseColor("#64748B"));
                holder.btnAction.setText("去装备");
                holder.btnAction.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#10B981")));
                holder.btnAction.setEnabled(true);
            } else {
                holder.tvPrice.setText("暂未开放");
                holder.tvPrice.setTextColor(Color.parseColor("#94A3B8"));
                holder.btnAction.setText("未开放");
                holder.btnAction.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#D1D5DB")));
                holder.btnAction.setEnabled(false);
            }
        }

        // 5. 按钮点击事件处理
        holder.btnAction.setOnClickListener(v -> {
            // isOwned is the value captured when this row was last bound, not re-read at click
            // time.
            if (isOwned) {
                // --- 逻辑：装备皮肤 ---
                config.prefs.edit().putString("key_equipped_skin", itemId).apply();
                // A full refresh is needed because two rows change: the newly equipped one and the
                // one that held the previous equipped skin, which goes back to "去装备".
                notifyDataSetChanged(); // 刷新列表状态
                Toast.makeText(context, "已换上 " + item.getName(), Toast.LENGTH_SHORT).show();
                
                // 通知外部刷新
                if (onPurchaseSuccess != null) onPurchaseSuccess.run();
                
            } else {
                // 未拥有：提示付费功能未开放
                Toast.makeText(context, "付费功能暂未开放", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list reference passed to the constructor is used as is, so outside changes to it
        // need a notify call to show up.
        return itemList.size();
    }

    /**
     * Looks up the card's child views once per holder so that rebinding skips findViewById.
     */
    public static class ShopViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        TextView tvDesc;
        TextView tvPrice;
        MaterialButton btnAction;

        public ShopViewHolder(@NonNull View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_item_icon);
            tvName = itemView.findViewById(R.id.tv_item_name);
            tvDesc = itemView.findViewById(R.id.tv_item_desc);
            tvPrice = itemView.findViewById(R.id.tv_item_price);
            btnAction = itemView.findViewById(R.id.btn_action);
        }
    }
}
