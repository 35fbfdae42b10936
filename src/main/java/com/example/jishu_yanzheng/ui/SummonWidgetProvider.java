/*
 * Handles home-screen widget updates. For each widget id it builds a PendingIntent that starts
 * FloatingWindowService with the ACTION_SUMMON_AMI action. It attaches that intent as the click
 * action of the widget's image and pushes the RemoteViews to that widget.
 */
package com.example.jishu_yanzheng.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.ywc.AMi.R;

public class SummonWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {
            // 1. 准备点击后的动作：启动 Service 并下达召唤指令
            Intent intent = new Intent(context, FloatingWindowService.class);
            intent.setAction("ACTION_SUMMON_AMI"); // 自定义动作标识

            // 2. 封装为 PendingIntent（允许后台组件触发）
            // From Android 8 a background app may only start the service as a foreground
            // service; the service calls startForeground at once.
            PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? PendingIntent.getForegroundService(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                    : PendingIntent.getService(
                    context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // 3. 关联布局文件
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_summon);
            // Only this image view starts the service. Taps elsewhere on the widget do nothing.
            views.setOnClickPendingIntent(R.id.iv_widget_summon, pendingIntent);

            // 4. 将变更应用到桌面小部件
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
