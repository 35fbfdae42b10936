/*
 * Shows official messages as rows inflated into a LinearLayout. onCreate renders the cached list
 * at once, and each onResume asks OfficialMessageClient.load for fresh data and renders again.
 * Each row shows title, time, body and an unread dot, plus a link button when the message has a
 * link. The static helpers toggle a row's body, mark a message read and open its link; marking
 * read hides the dot and acknowledges through OfficialMessageClient, and a hidden dot counts as
 * already acknowledged.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.jishu_yanzheng.data.MessageCenterStore;
import com.example.jishu_yanzheng.data.OfficialMessageClient;
import com.ywc.AMi.R;

import host.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageCenterActivity extends BaseActivity {

    private LinearLayout listContainer;
    private TextView emptyView;
    /**
     * Two-digit month and day then 24-hour time, formatted in Locale.CHINA.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_message_center);

        listContainer = findViewById(R.id.ll_message_list);
        emptyView = findViewById(R.id.tv_message_empty);

        ImageView back = findViewById(R.id.iv_back);
        if (back != null) back.setOnClickListener(new NavigationClickListener(this, 4));

        // Cached messages are shown first so the list has content while the network load runs.
        List<OfficialMessageClient.Message> cached = OfficialMessageClient.parseCached(
                MessageCenterStore.getCachedMessages(this));
        render(cached);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so messages and read state are refreshed each time the screen
        // returns to the foreground.
        loadMessages();
    }

    private void loadMessages() {
        OfficialMessageClient.load(this, new OfficialMessageClient.LoadCallback() {
            @Override
            public void onResult(List<OfficialMessageClient.Message> messages,
                                 int unreadCount, boolean success, String error) {
                // A failed load with no messages keeps the current rows instead of blanking them;
                // a failed load that still returns messages is rendered.
                if (success || messages != null && !messages.isEmpty()) {
                    render(messages);
                }
            }
        });
    }

    private void render(List<OfficialMessageClient.Message> messages) {
        if (listContainer == null) return;
        // Rows are rebuilt from scratch on each call, so repeated renders never duplicate items.
        listContainer.removeAllViews();
        boolean empty = messages == null || messages.isEmpty();
        if (empty) {
            if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
            return;
        }
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (OfficialMessageClient.Message message : messages) {
            // Inflating with attachToRoot false takes layout params from the container while
            // addView does the single attach.
            View row = inflater.inflate(R.layout.item_message, listContainer, false);
            bindItem(row, message);
            listContainer.addView(row);
        }
    }

    private void bindItem(View row, final OfficialMessageClient.Message message) {
        TextView title = row.findViewById(R.id.tv_item_title);
        TextView time = row.findViewById(R.id.tv_item_time);
        final TextView body = row.findViewById(R.id.tv_item_body);
        TextView link = row.findViewById(R.id.tv_item_link);
        final View dot = row.findViewById(R.id.iv_item_dot);

        if (title != null) title.setText(message.title);
        if (time != null) time.setText(formatTime(message.createdAt));
        if (body != null) body.setText(message.body);
        if (dot != null) dot.setVisibility(message.read ? View.GONE : View.VISIBLE);

        // A one-element array lets the listener flip this row's expanded state; each row gets its
        // own array.
        final boolean[] expanded = new boolean[]{false};
        // Clicking the row toggles the body and marks that exact item read.
        row.setOnClickListener(new ActionClickListener(this, expanded, body, message, dot, 5));

        // The link button is the explicit outside jump.
        if (link != null) {
            if (message.hasLink()) {
                link.setVisibility(View.VISIBLE);
                link.setText(message.displayLabel());
                link.setOnClickListener(new ClickActionRouter(this, message, dot, 14));
            } else {
                link.setVisibility(View.GONE);
            }
        }
    }

    private String formatTime(long epochMs) {
        // Zero or negative timestamps show as blank text rather than a time near the epoch.
        if (epochMs <= 0) return "";
        return timeFormat.format(new Date(epochMs));
    }

    static void finishOnClick(MessageCenterActivity activity, View v) {
        activity.finish();
    }

    static void toggleExpand(MessageCenterActivity activity, boolean[] expanded, TextView body,
                                  OfficialMessageClient.Message message,
                                  View dot, View rowClicked) {
        // Only the flag of the clicked row changes.
        boolean nextExpanded = !expanded[0];
        // Collapsed bodies are limited to 2 lines; expanded bodies have no line limit.
        expanded[0] = nextExpanded;
        if (body != null) {
            body.setMaxLines(nextExpanded ? Integer.MAX_VALUE : 2);
        }
        // Opening any part of a concrete message item marks that message read.
        activity.markRead(message.messageId, dot);
    }

    /**
     * markRead acknowledges with false only while the dot is visible, then a second ack with true
     * is sent on every link click before the URL opens.
     */
    static void markReadAndOpen(MessageCenterActivity activity, OfficialMessageClient.Message message, View dot, View linkClicked) {
        activity.markRead(message.messageId, dot);
        OfficialMessageClient.ack(activity, message.messageId, true, null);
        activity.openExternal(message.linkUrl);
    }

    private void markRead(String messageId, View dot) {
        if (messageId == null || messageId.isEmpty()) return;
        // A hidden dot means this row was already acknowledged, so repeat clicks send no duplicate
        // ack; with no dot view every call acknowledges.
        if (dot != null && dot.getVisibility() == View.GONE) return;
        if (dot != null) dot.setVisibility(View.GONE);
        OfficialMessageClient.ack(this, messageId, false, null);
    }

    /**
     * Blank URLs do nothing; the URL is trimmed, and a failure to start the view intent, such as
     * no app to handle it, is swallowed so the click has no effect.
     */
    private void openExternal(String url) {
        if (url == null || url.trim().isEmpty()) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
        } catch (Exception ignored) {}
    }
}
