// Stand-in for the Bmob SDK's BmobSMS (no registry serves the SDK): asks the stand-in server to
// send a code to a phone; the server draws a random code and logs it (no SMS leaves the machine).
package cn.bmob.v3;

import cn.bmob.v3.listener.QueryListener;

import org.json.JSONObject;

public class BmobSMS {
    public static void requestSMSCode(String phone, String template, QueryListener<Integer> listener) {
        Bmob.async(() -> {
            JSONObject body = new JSONObject().put("mobilePhoneNumber", phone).put("template", template);
            return Bmob.request("POST", "/1/requestSmsCode", body).getInt("smsId");
        }, listener::done);
    }
}
