// Loopback stand-in for the app's *.example servers and the Bmob service: one HTTPS server on
// 127.0.0.1:443 (names point here through -Djdk.net.hosts.file; its certificate is the key pair in
// the -Djavax.net.ssl.trustStore PKCS12 file). Requests are routed by Host header and path to
// endpoint groups, each a class registered by one line in start(). All state lives in memory in
// the groups, so each start() begins empty.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static final int PORT = 443;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static StandInServer current;

    /** A set of endpoints; register() adds its routes. */
    public interface Group {
        void register(StandInServer server);
    }

    public interface Handler {
        void handle(Call call) throws Exception;
    }

    private static final class Route {
        final String host;
        final String path;
        final Handler handler;

        Route(String host, String path, Handler handler) {
            this.host = host;
            this.path = path;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private HttpsServer server;
    private ExecutorService executor;

    /** Starts the server (or returns the one already running). */
    public static synchronized StandInServer start() throws Exception {
        if (current != null) return current;
        StandInServer s = new StandInServer();
        s.add(new BmobEndpoints());
        s.add(new AccountSessionEndpoints());
        // app servers: profile, account resources, playback, shared packages, gallery, topics
        s.add(new ProfileEndpoints());
        s.add(new AccountResourceEndpoints());
        s.add(new PlaybackEndpoints());
        s.add(new ShareSyncEndpoints());
        s.add(new GalleryEndpoints());
        s.add(new TopicEndpoints());
        // messages, creator overview, likes/events/feedback, pet deletion, app update
        s.add(new MessageEndpoints());
        s.add(new CreatorEndpoints());
        s.add(new FeedbackEndpoints());
        s.add(new PetDeleteEndpoints());
        s.add(new UpdateEndpoints());
        s.add(new CheckinEndpoints());
        // pet generation: candidates, full pets, covers, quota and redeem
        s.add(new GenerationEndpoints());
        s.add(new StickerEndpoints());
        s.listen();
        current = s;
        return s;
    }

    public static synchronized void stop() {
        if (current == null) return;
        current.server.stop(0);
        current.executor.shutdownNow();
        current = null;
    }

    /** The running server; endpoint groups reach each other through it. */
    public static synchronized StandInServer current() {
        if (current == null) throw new IllegalStateException("stand-in server not started");
        return current;
    }

    private void add(Group group) {
        groups.add(group);
        group.register(this);
    }

    @SuppressWarnings("unchecked")
    public <T extends Group> T group(Class<T> type) {
        for (Group g : groups) if (type.isInstance(g)) return (T) g;
        throw new IllegalStateException("no endpoint group " + type.getSimpleName());
    }

    /**
     * Routes requests for host to handler: a path ending in "/" matches every path below it
     * (Call.rest() gives the remainder), any other path matches exactly. The longest match wins.
     */
    public void route(String host, String path, Handler handler) {
        routes.add(new Route(host, path, handler));
    }

    // Shared look-ups for endpoint groups and tests.

    /** The user id a Bmob session token was issued to, or null. */
    public static String bmobUserId(String sessionToken) {
        return current().group(BmobEndpoints.class).userIdForToken(sessionToken);
    }

    /** The user id of the app-session token in header X-AMI-APP-SESSION-TOKEN (or field app_session_token), or null if absent or revoked. */
    public static String appSessionUserId(Call call) throws Exception {
        String token = call.header("X-AMI-APP-SESSION-TOKEN");
        if (token == null) token = call.field("app_session_token");
        return current().group(AccountSessionEndpoints.class).userIdForToken(token);
    }

    /** The last SMS code issued for phone (also logged to stderr), or null. */
    public static String lastSmsCode(String phone) {
        return current().group(BmobEndpoints.class).lastSmsCode(phone);
    }

    /** A random token of 2 * bytes hex digits. */
    public static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static int randomInt(int bound) {
        return RANDOM.nextInt(bound);
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        // "TLS" without a provider name: under Robolectric, Conscrypt must serve it (BUILD-FACTS §14).
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
    }

    private void dispatch(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath();
        Route best = null;
        for (Route r : routes) {
            boolean match = r.host.equals(host)
                    && (r.path.equals(path) || (r.path.endsWith("/") && path.startsWith(r.path)));
            if (match && (best == null || r.path.length() > best.path.length())) best = r;
        }
        Call call = new Call(exchange, best == null ? "" : best.path);
        try {
            if (best == null) call.fail(404, "not_found");
            else best.handler.handle(call);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                call.fail(500, String.valueOf(e));
            } catch (Exception ignored) {
                // the reply was already started
            }
        } finally {
            exchange.close();
        }
    }
}
