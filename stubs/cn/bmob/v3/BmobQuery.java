// Stand-in for the Bmob SDK's BmobQuery (no registry serves the SDK): equality conditions, a limit
// (10 unless set, as in the SDK) and count, run on the stand-in server. The table comes from the
// FindListener's type argument, so a raw new BmobQuery() works as well.
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BmobQuery<T> {
    private final JSONObject where = new JSONObject();
    private int limit = 10;

    public BmobQuery<T> addWhereEqualTo(String column, Object value) {
        try {
            where.put(column, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    private String url(Class<?> type, int limit, boolean count) throws Exception {
        return "/1/classes/" + Bmob.table(type) + "?where=" + URLEncoder.encode(where.toString(), "UTF-8")
                + "&limit=" + limit + (count ? "&count=1" : "");
    }

    @SuppressWarnings("unchecked")
    public void findObjects(FindListener<T> listener) {
        Class<?> type = Bmob.typeArgument(listener);
        Bmob.async(() -> {
            if (type == null) throw new BmobException(9015, "table unknown: listener has no type argument");
            JSONArray rows = Bmob.request("GET", url(type, limit, false), (JSONObject) null).getJSONArray("results");
            List<T> list = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) list.add((T) Bmob.fromJson(rows.getJSONObject(i), type));
            return list;
        }, listener::done);
    }

    public void count(Class<T> type, CountListener listener) {
        Bmob.async(() -> Bmob.request("GET", url(type, 0, true), (JSONObject) null).getInt("count"), listener::done);
    }
}
