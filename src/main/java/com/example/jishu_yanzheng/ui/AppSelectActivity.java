/*
 * Lets the user pick installed launcher apps and stores the chosen package names as a string set
 * under the "key_immersive_apps" preference. On create, the saved set is copied into selectedApps
 * and a background thread is started. loadInstalledApps queries launcher activities, marks each
 * app found in that set, drops duplicate packages, sorts the list and hands it to the UI thread,
 * where updateAdapter hides the progress bar and installs an AppAdapter. Row taps change only the
 * item, its checkbox and selectedApps in memory. onPause writes a copy of the set back to
 * preferences and then calls PrivacyPermissionsActivity.sendHotUpdate.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.jishu_yanzheng.config.PetSettings;
import com.ywc.AMi.R;

import host.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppSelectActivity extends BaseActivity {

    private RecyclerView rvApps;
    private ProgressBar pbLoading;
    private AppAdapter adapter;
    private PetSettings config;
    
    // 本地内存缓存：存储用户勾选的包名
    private Set<String> selectedApps; 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Window window = getWindow();
        // 设置状态栏为纯白色
        window.setStatusBarColor(Color.WHITE);
        
        // 适配深色图标：设置 SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // 这样状态栏的时间、电量等图标会变成深灰色，在白底上能看清
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        setContentView(R.layout.activity_app_select);
        
        config = PetSettings.getInstance(this);
        // The set from getStringSet must not be modified, so it is copied into a new HashSet
        // before the adapter starts changing it.
        selectedApps = new HashSet<>(config.prefs.getStringSet("key_immersive_apps", new HashSet<String>()));

        findViewById(R.id.btn_back).setOnClickListener(new NavigationClickListener(this, 2));

        rvApps = findViewById(R.id.rv_apps);
        pbLoading = findViewById(R.id.pb_loading);
        rvApps.setLayoutManager(new LinearLayoutManager(this));

        loadAppsAsync();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 页面退出时，将集合保存到 SharedPreferences 并通知服务
        config.prefs.edit().putStringSet("key_immersive_apps", new HashSet<>(selectedApps)).apply();
        // apply updates the in-memory preferences right away, so anything in this process that
        // reads them after this notification sees the new set.
        sendHotUpdate();
    }

    private void sendHotUpdate() {
        // Only a running service is told, so leaving the picker never starts the pet.
        PrivacyPermissionsActivity.sendHotUpdate(this, "immersive_hot_update");
    }

    static void onBackClicked(AppSelectActivity activity, View v) {
        activity.finish();
    }

    private void loadAppsAsync() {
        // Keeps the package query and the label and icon loading off the main thread; the progress
        // bar stays visible until updateAdapter runs.
        new Thread(new LifecycleRunnable(this, 12)).start();
    }

    static void loadInstalledApps(AppSelectActivity activity) {
        PackageManager pm = activity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        List<AppItem> items = new ArrayList<>();
        
        for (ResolveInfo info : resolveInfos) {
            String pkg = info.activityInfo.packageName;
            // Leaves this app out of the list, so it can never be picked.
            if (pkg.equals(activity.getPackageName())) continue;

            AppItem item = activity.new AppItem();
            item.packageName = pkg;
            item.name = info.loadLabel(pm).toString();
            item.icon = info.loadIcon(pm);
            // 直接使用内存中的缓存进行初始化
            item.isSelected = activity.selectedApps.contains(pkg);
            items.add(item);
        }
        
        // A package with two launcher activities gives two ResolveInfo entries; only the first is
        // kept, so that package shows its first label once.
        ArrayList<AppItem> uniqueItems = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (AppItem item : items) {
            if (!seen.contains(item.packageName)) {
                seen.add(item.packageName);
                uniqueItems.add(item);
            }
        }

        Collections.sort(uniqueItems, new SortComparator(0));
        
        // Views may only be touched on the UI thread, so the sorted list is posted there instead
        // of being applied directly.
        activity.runOnUiThread(new ActionDispatchRunnable(activity, 17, uniqueItems));
    }

    static int compareByName(AppItem o1, AppItem o2) {
        // Ignoring case means "apple" sorts before "Banana", although plain compareTo would put
        // uppercase "B" first.
        return o1.name.compareToIgnoreCase(o2.name);
    }

    static void showApps(AppSelectActivity activity, ArrayList<AppItem> items) {
        activity.updateAdapter(items);
    }
    
    /**
     * Each call replaces the whole adapter rather than updating the old one, so the new list is
     * shown in full.
     */
    private void updateAdapter(List<AppItem> items) {
        pbLoading.setVisibility(View.GONE);
        adapter = new AppAdapter(items);
        rvApps.setAdapter(adapter);
    }

    /**
     * isSelected mirrors whether packageName is in selectedApps, so a row keeps its tick when it
     * is rebound.
     */
    public class AppItem {
        String name;
        String packageName;
        Drawable icon;
        boolean isSelected;
    }

    public class AppAdapter extends RecyclerView.Adapter<AppAdapter.VH> {
        List<AppItem> list;
        public AppAdapter(List<AppItem> list) { this.list = list; }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_select, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            final AppItem item = list.get(position);
            holder.tvName.setText(item.name);
            holder.ivIcon.setImageDrawable(item.icon);
            // Recycled row views still carry the previous row's tick, so the checkbox is set on
            // every bind.
            holder.cbSelect.setChecked(item.isSelected); 

            // 绑定点击事件
            holder.itemView.setOnClickListener(new ClickActionRouter(this, item, holder, 0));
        }

        static void onItemSelected(AppAdapter adapter, AppItem item, VH holder, View v) {
            adapter.handleSelection(item, holder, v);
        }

        // 抽离点击逻辑
        private void handleSelection(AppItem item, VH holder, View v) {
            // 1. 切换状态
            item.isSelected = !item.isSelected;
            
            // 2. 直接更新勾选框 UI
            holder.cbSelect.setChecked(item.isSelected);
            
            // 3. 直接同步更新内存缓存，不写入文件
            if (item.isSelected) {
                // selectedApps belongs to the enclosing activity; the adapter is an inner class
                // and writes to it directly.
                selectedApps.add(item.packageName);
            } else {
                selectedApps.remove(item.packageName);
            }
            
            // 注意：这里没有 notifyItemChanged，也不写入文件
        }
        
        @Override
        public int getItemCount() { return list.size(); }

        /**
         * Looks up the three child views once per inflated row, so binding does not have to search
         * the layout again.
         */
        public class VH extends RecyclerView.ViewHolder {
            ImageView ivIcon;
            TextView tvName;
            CheckBox cbSelect;

            public VH(View itemView) {
                super(itemView);
                ivIcon = itemView.findViewById(R.id.iv_icon);
                tvName = itemView.findViewById(R.id.tv_name);
                cbSelect = itemView.findViewById(R.id.cb_select);
            }
        }
    }
}
