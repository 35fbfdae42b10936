// Stand-in for the Bmob SDK's BmobObject (no registry serves the SDK): a row of the table named
// after the subclass, saved, updated and deleted on the stand-in server. Columns are the declared
// fields of the subclass chain; update sends the non-null ones plus any pending increments.
package cn.bmob.v3;

import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BmobObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private String objectId;
    private String createdAt;
    private transient Map<String, Number> increments;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /** Format yyyy-MM-dd HH:mm:ss, as the server writes it. */
    public String getCreatedAt() {
        return createdAt;
    }

    /** Added to the column by the server on the next save or update. */
    public void increment(String column, Number amount) {
        if (increments == null) increments = new HashMap<>();
        Number old = increments.get(column);
        increments.put(column, old == null ? amount
                : old instanceof Double || amount instanceof Double ? (Number) (old.doubleValue() + amount.doubleValue())
                : (Number) (old.longValue() + amount.longValue()));
    }

    /** Taken on the caller's thread, so later changes to the object don't leak into the request. */
    private JSONObject body() {
        try {
            JSONObject body = Bmob.toJson(this);
            if (increments != null) {
                for (Map.Entry<String, Number> e : increments.entrySet()) {
                    body.put(e.getKey(), new JSONObject().put("__op", "Increment").put("amount", e.getValue()));
                }
                increments = null;
            }
            return body;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void save(SaveListener<String> listener) {
        JSONObject body = body();
        Bmob.async(() -> {
            JSONObject reply = Bmob.request("POST", Bmob.path(getClass()), body);
            objectId = reply.getString("objectId");
            createdAt = reply.optString("createdAt", null);
            return objectId;
        }, listener::done);
    }

    public void update(UpdateListener listener) {
        update(objectId, listener);
    }

    public void update(String id, UpdateListener listener) {
        JSONObject body = body();
        Bmob.async(() -> {
            Bmob.request("PUT", Bmob.path(getClass()) + "/" + id, body);
            updated(id, body);
            return null;
        }, (v, error) -> listener.done(error));
    }

    /** Called on the worker thread after a successful update; BmobUser refreshes the current user. */
    void updated(String id, JSONObject sent) throws Exception {
    }

    public void delete(UpdateListener listener) {
        String id = objectId;
        Bmob.async(() -> Bmob.request("DELETE", Bmob.path(getClass()) + "/" + id, (JSONObject) null),
                (v, error) -> listener.done(error));
    }
}
