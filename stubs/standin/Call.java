// One request to the stand-in server (see StandInServer): reads the path, query, headers, a JSON
// body, url-encoded or multipart form fields and file parts, and writes replies, including the
// app servers' JSON envelope {code, message, data}.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Call {
    /** A form field or file part; filename is null for plain fields. */
    public static final class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final HttpExchange exchange;
    private final String routePath;
    private byte[] body;
    private Map<String, List<Part>> parts;

    Call(HttpExchange exchange, String routePath) {
        this.exchange = exchange;
        this.routePath = routePath;
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /** The path below a prefix route, e.g. "PetLike/abc" for route "/1/classes/". */
    public String rest() {
        return path().substring(Math.min(routePath.length(), path().length()));
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String query(String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        return raw == null ? null : decode(raw).get(name);
    }

    public byte[] body() throws Exception {
        if (body == null) body = exchange.getRequestBody().readAllBytes();
        return body;
    }

    public JSONObject json() throws Exception {
        String text = new String(body(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** First value of a url-encoded or multipart field, or null. */
    public String field(String name) throws Exception {
        List<Part> list = parts().get(name);
        return list == null ? null : list.get(0).text();
    }

    /** First part named name (a file part for multipart uploads), or null. */
    public Part file(String name) throws Exception {
        List<Part> list = parts().get(name);
        return list == null ? null : list.get(0);
    }

    /** Every part named name, in request order. */
    public List<Part> files(String name) throws Exception {
        return parts().getOrDefault(name, new ArrayList<>());
    }

    private Map<String, List<Part>> parts() throws Exception {
        if (parts != null) return parts;
        parts = new LinkedHashMap<>();
        String type = header("Content-Type") == null ? "" : header("Content-Type");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            for (Map.Entry<String, String> e : decode(new String(body(), StandardCharsets.UTF_8)).entrySet()) {
                add(new Part(e.getKey(), null, null, e.getValue().getBytes(StandardCharsets.UTF_8)));
            }
        } else if (type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) parseMultipart(body(), ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private void add(Part part) {
        parts.computeIfAbsent(part.name, k -> new ArrayList<>()).add(part);
    }

    private void parseMultipart(byte[] data, byte[] delimiter) {
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 >= data.length || (data[start] == '-' && data[start + 1] == '-')) break;
            start += 2;
            int next = indexOf(data, delimiter, start);
            int split = indexOf(data, headerEnd, start);
            if (next < 0 || split < 0) break;
            String headers = new String(data, start, split - start, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            if (name != null) {
                Matcher type = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(headers);
                add(new Part(name, attribute(headers, "filename"), type.find() ? type.group(1).trim() : null,
                        Arrays.copyOfRange(data, split + 4, next - 2)));
            }
            at = next;
        }
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // Replies.

    public void bytes(int status, String contentType, byte[] data) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // No connection outlives its exchange: each test starts a new server, and the app's
        // clients (one process for all tests) must not keep a connection to the previous one.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public void json(int status, JSONObject json) throws Exception {
        bytes(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The app servers' envelope {code, message, data}; data may be null. */
    public void envelope(int status, int code, String message, Object data) throws Exception {
        JSONObject json = new JSONObject().put("code", code).put("message", message);
        if (data != null) json.put("data", data);
        json(status, json);
    }

    public void ok(Object data) throws Exception {
        envelope(200, 200, "ok", data);
    }

    /** An error envelope whose code equals the HTTP status. */
    public void fail(int status, String message) throws Exception {
        envelope(status, status, message, null);
    }
}
