// Stand-in for the update server https://updates.example (data/UpdateCheckTask, utils/UpdateInfoParser):
// latest.json describes the newest release it holds and apk_url serves that release's package, a
// small zip built when the release is published, with size_bytes and sha256 computed from those
// bytes. It starts holding the app's own release (version code 82); publish() adds a newer one, as
// the release side would.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class UpdateEndpoints implements StandInServer.Group {
    public static final String HOST = "updates.example";

    private int versionCode;
    private String versionName;
    private String notes;
    private byte[] apk;

    public UpdateEndpoints() {
        publish(82, "3.03.17", "");
    }

    /** Makes a release the latest one; returns its apk path. */
    public synchronized String publish(int versionCode, String versionName, String notes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\nVersion-Code: " + versionCode + "\nVersion-Name: " + versionName + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.notes = notes;
        this.apk = out.toByteArray();
        return apkPath();
    }

    private String apkPath() {
        return "/releases/ami-" + versionCode + ".apk";
    }

    @Override
    public void register(StandInServer server) {
        server.route(HOST, "/latest.json", this::latest);
        server.route(HOST, "/releases/", this::release);
    }

    private synchronized void release(Call call) throws Exception {
        if (call.path().equals(apkPath())) call.bytes(200, "application/vnd.android.package-archive", apk);
        else call.fail(404, "not_found");
    }

    private synchronized void latest(Call call) throws Exception {
        call.json(200, new JSONObject().put("version_code", versionCode).put("version_name", versionName)
                .put("apk_url", "https://" + HOST + apkPath()).put("size_bytes", apk.length)
                .put("sha256", Caller.sha256(apk)).put("notes", notes));
    }
}
