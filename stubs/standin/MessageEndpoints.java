// Stand-in for the official message inbox of https://service.example (data/OfficialMessageClient):
// messages the operator sends (send(), to a user id, a device id or "*" for everyone), listed for
// the caller's user and device newest first, with read and link-clicked state kept per device
// (/v1/messages/ack). Both need the app-session token (401 otherwise).
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageEndpoints implements StandInServer.Group {
    private static final class Message {
        final String id = "msg_" + StandInServer.randomToken(6);
        final String recipient;
        final JSONObject content;
        final Set<String> readOn = new HashSet<>();
        final Set<String> clickedOn = new HashSet<>();

        Message(String recipient, JSONObject content) {
            this.recipient = recipient;
            this.content = content;
        }
    }

    private final List<Message> messages = new ArrayList<>();

    @Override
    public void register(StandInServer server) {
        server.route(GalleryEndpoints.SERVICE, "/v1/messages/inbox", Caller.locked(this::inbox));
        server.route(GalleryEndpoints.SERVICE, "/v1/messages/ack", Caller.locked(this::ack));
    }

    /** Sends an official message; recipient is a user id, a device id or "*". Returns its id. */
    public String send(String recipient, String title, String body, String linkUrl, String linkLabel) throws Exception {
        synchronized (Caller.LOCK) {
            Message m = new Message(recipient, new JSONObject().put("title", title).put("body", body)
                    .put("link_url", linkUrl == null ? "" : linkUrl).put("link_label", linkLabel == null ? "" : linkLabel)
                    .put("created_at", System.currentTimeMillis()));
            messages.add(0, m);
            return m.id;
        }
    }

    private List<Message> visible(String user, String device) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if (m.recipient.equals("*") || m.recipient.equals(user) || !device.isEmpty() && m.recipient.equals(device)) list.add(m);
        }
        return list;
    }

    private static int unread(List<Message> list, String device) {
        int n = 0;
        for (Message m : list) if (!m.readOn.contains(device)) n++;
        return n;
    }

    private static String user(Call call) throws Exception {
        String user = StandInServer.appSessionUserId(call);
        if (user == null) call.fail(401, "app_session_invalid");
        return user;
    }

    private void inbox(Call call) throws Exception {
        String user = user(call);
        if (user == null) return;
        String device = call.query("device_id") == null ? "" : call.query("device_id");
        List<Message> list = visible(user, device);
        JSONArray items = new JSONArray();
        for (Message m : list) {
            items.put(new JSONObject(m.content.toString()).put("message_id", m.id)
                    .put("read", m.readOn.contains(device)).put("link_clicked", m.clickedOn.contains(device)));
        }
        call.ok(new JSONObject().put("messages", items).put("unread_count", unread(list, device)));
    }

    /** {message_id, device_id, action: read|link_click} -> {unread_count}. */
    private void ack(Call call) throws Exception {
        String user = user(call);
        if (user == null) return;
        JSONObject body = call.json();
        String device = body.optString("device_id");
        List<Message> list = visible(user, device);
        for (Message m : list) {
            if (m.id.equals(body.optString("message_id"))) {
                m.readOn.add(device);
                if ("link_click".equals(body.optString("action"))) m.clickedOn.add(device);
                call.ok(new JSONObject().put("message_id", m.id).put("unread_count", unread(list, device)));
                return;
            }
        }
        call.fail(404, "message_not_found");
    }
}
