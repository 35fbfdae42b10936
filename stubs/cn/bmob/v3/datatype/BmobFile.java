// Stand-in for the Bmob SDK's BmobFile (no registry serves the SDK): uploads a local file to the
// stand-in server, which stores it and answers with the URL it serves it under.
package cn.bmob.v3.datatype;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.listener.UploadFileListener;

import java.io.File;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.file.Files;

public class BmobFile implements Serializable {
    private static final long serialVersionUID = 1L;
    private final File file;
    private String url;

    public BmobFile(File file) {
        this.file = file;
    }

    public String getFileUrl() {
        return url;
    }

    public void uploadblock(UploadFileListener listener) {
        Bmob.async(() -> {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String path = "/2/files/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
            url = Bmob.request("POST", path, bytes, "application/octet-stream").getString("url");
            return url;
        }, (v, error) -> listener.done(error));
    }
}
