// Stand-in for the update server https://updates.example (data/UpdateCheckTask, utils/UpdateInfoParser):
// latest.json describes the release it holds (version code 83, above the app's 82) and apk_url
// serves that release's package, a small zip built at start, with size_bytes and sha256 computed
// from those bytes.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class UpdateEndpoints implements StandInServer.Group {
    public static final String HOST = "updates.example";
    public static final int VERSION_CODE = 83;
    public static final String VERSION_NAME = "3.03.18";
    private static final String APK_PATH = "/releases/ami-" + VERSION_CODE + ".apk";

    private final byte[] apk;

    public UpdateEndpoints() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\nVersion-Code: " + VERSION_CODE + "\nVersion-Name: " + VERSION_NAME + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        apk = out.toByteArray();
    }

    @Override
    public void register(StandInServer server) {
        server.route(HOST, "/latest.json", this::latest);
        server.route(HOST, APK_PATH, call -> call.bytes(200, "application/vnd.android.package-archive", apk));
    }

    private void latest(Call call) throws Exception {
        call.json(200, new JSONObject().put("version_code", VERSION_CODE).put("version_name", VERSION_NAME)
                .put("apk_url", "https://" + HOST + APK_PATH).put("size_bytes", apk.length)
                .put("sha256", Caller.sha256(apk)).put("notes", "修复已知问题，提升稳定性"));
    }
}
