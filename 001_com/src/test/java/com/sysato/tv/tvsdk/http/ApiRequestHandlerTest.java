/*
 * Starts the local HTTP API via ResponseHelper and posts to /openApp twice. The first request
 * carries a correct sign and must get a success status. The second drops the sign's first
 * character and must get a failed status with the sign error message. The sign is computed with
 * SecurityUtils over the MD5 hex of the Android ID, the URL and the query part.
 */
package com.sysato.tv.tvsdk.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.bravovio.ClientInfo;
import com.bravovio.util.SecurityUtils;
import com.sysato.tv.tvsdk.util.IpMonitorController;
import com.sysato.tv.tvsdk.util.Md5Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiRequestHandlerTest {

    @Test
    public void requestSignedRightIsAnsweredAndSignedWrongRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientInfo.androidId = "0123456789abcdef";
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        // The shadow Wi-Fi manager is given DHCP info before getLocalIp is called to build the
        // signed URL.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        new ResponseHelper().init(app);
        // The port is read only after init, once ResponseHelper has set it.
        int port = ResponseHelper.port;
        // The sign covers a URL built from getLocalIp while the request itself goes to loopback,
        // so the test passes only if the handler checks against that same local address.
        String signedUrl = "http://" + IpMonitorController.getLocalIp(app) + ":" + port + "/openApp";
        String sign = SecurityUtils.computeSign(Md5Util.md5Hex(ClientInfo.androidId), signedUrl,
                "&package_name=com.example.app");

        String base = "http://127.0.0.1:" + port + "/openApp?package_name=com.example.app&sign=";
        assertEquals("success", new JSONObject(post(base + sign)).getString("status"));
        // Dropping one character changes the sign, so this refusal comes from the sign check.
        JSONObject refused = new JSONObject(post(base + sign.substring(1)));
        assertEquals("failed", refused.getString("status"));
        assertEquals("sign error", refused.getString("message"));
    }

    /**
     * Posts with an empty body and requires HTTP 200 even for a refused sign, then reads until
     * read returns no more bytes and returns the whole body decoded as UTF-8.
     */
    private static String post(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.getOutputStream().close();
        assertEquals(200, conn.getResponseCode());
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        conn.disconnect();
        return out.toString("UTF-8");
    }
}
