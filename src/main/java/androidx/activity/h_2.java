/*
 * Static helpers with no shared state: they build strings by chaining StringBuilder appends, test
 * trimmed optional JSON strings, put two integer entries in a map, log an exception message, and
 * create a LinearLayout with a set orientation. Each method works on its own.
 */
package androidx.activity;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.tencent.mm.opensdk.utils.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common string & JSON utilities. Each helper encapsulates a single operation
 * shared by several call sites.
 */
public abstract class h_2 {
    public static LinearLayout linearLayout(Context ctx, int orientation) {
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(orientation);
        return ll;
    }

    /**
     * Takes the next element and calls getClass on it, so an empty iterator throws
     * NoSuchElementException and a null element throws NullPointerException; otherwise it returns
     * a new ClassCastException for the caller to throw.
     */
    public static ClassCastException b(Iterator it) {
        it.next().getClass();
        return new ClassCastException();
    }

    /**
     * Appends the int after s, so c(5, "n=") gives "n=5"; a null s throws NullPointerException in
     * the StringBuilder constructor.
     */
    public static String c(int a, String s) {
        return new StringBuilder(s).append(a).toString();
    }

    public static String d(int a, String s, String t) {
        return new StringBuilder(s).append(a).append(t).toString();
    }

    public static String trimmedText(EditText e) {
        return e.getText().toString().trim();
    }

    public static String f(String s, long a) {
        return new StringBuilder(s).append(a).toString();
    }

    /**
     * The fragment is appended through its toString; a null fragment appears as "null".
     */
    public static String g(String s, Fragment f, String suffix) {
        return new StringBuilder(s).append(f).append(suffix).toString();
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String i(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c).toString();
    }

    /**
     * Mutates the caller's builder, which keeps the appended text.
     */
    public static String appendAndToString(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static StringBuilder builderAroundInt(int v, String prefix, String suffix) {
        return new StringBuilder(prefix).append(v).append(suffix);
    }

    public static StringBuilder l(String s) {
        return new StringBuilder().append(s);
    }

    public static StringBuilder m(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder builderOf(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static JSONObject jsonOf(String ka, String va, String kb, String vb) throws JSONException {
        JSONObject o = new JSONObject();
        o.put(ka, va);
        o.put(kb, vb);
        return o;
    }

    /**
     * If k1 equals k2, the second put wins and the key maps to w.
     */
    public static void p(int v, HashMap heap, String k1, int w, String k2) {
        heap.put(k1, Integer.valueOf(v));
        heap.put(k2, Integer.valueOf(w));
    }

    /**
     * Mutates sb and logs its whole content at error level under tag; a null message is appended
     * as "null".
     */
    public static void q(Exception e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        Log.e(tag, sb.toString());
    }

    /**
     * Appends the remainder of s's length by mod: "hello" with mod 3 appends 2; mod 0 throws
     * ArithmeticException.
     */
    public static void r(String s, int mod, StringBuilder outer) {
        outer.append(s.length() % mod);
    }

    /**
     * sb is changed before the test; with sb "ab", a "c" and b "abcd" the result is true.
     */
    public static boolean appendAndIsPrefixOf(StringBuilder sb, String a, String b) {
        sb.append(a);
        return b.startsWith(sb.toString());
    }

    /**
     * Falls back to v when the key is missing; whitespace-only values count as blank.
     */
    public static boolean isOptStringBlank(JSONObject o, String k, String v) {
        String value = o.optString(k, v);
        String trimmed = value.trim();
        return trimmed.isEmpty();
    }

    /**
     * The value is trimmed before the comparison, so " yes " matches "yes"; desired must not be
     * null.
     */
    public static boolean trimmedOptStringEquals(JSONObject o, String k, String v, String desired) {
        String value = o.optString(k, v);
        String trimmed = value.trim();
        return desired.equals(trimmed);
    }

    public static String prefixed(String a, String b) {
        return new StringBuilder(a).append(b).toString();
    }
}
