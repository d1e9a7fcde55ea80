/*
 * Shows device details on an info screen: the IP address and app version come from DeviceInfoUtil
 * and the MAC address from OsApplication. onCreate finds the four text views and then calls
 * updateTextSizes, which scales their fonts to the screen height and ends by calling
 * showDeviceInfo to fill in the text. The views must therefore be looked up before that call.
 */
package com.sysato.tv;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.sysato.tv.util.DeviceInfoUtil;
import com.sysato.tvbox.R;

public class FacilityInfoActivity extends AppCompatActivity {
    private TextView facilityInfoView;
    private TextView ipAddressView;
    private TextView appVersionView;
    private TextView macAddressView;

    /**
     * Font sizes are pixel values for a 1080-pixel-high screen, scaled with integer division; on a
     * 720-pixel screen 36 becomes 24 px and 34 becomes 22 px (24480 / 1080 rounds down).
     */
    private void updateTextSizes() {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int height = metrics.heightPixels;

        // Turning off font padding removes the extra space above and below the glyphs, so the line
        // height follows the chosen pixel size more closely.
        facilityInfoView.setIncludeFontPadding(false);
        facilityInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36 * height / 1080);
        ipAddressView.setIncludeFontPadding(false);
        ipAddressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34 * height / 1080);
        appVersionView.setIncludeFontPadding(false);
        appVersionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36 * height / 1080);
        macAddressView.setIncludeFontPadding(false);
        macAddressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36 * height / 1080);

        showDeviceInfo();
    }

    private void showDeviceInfo() {
        String ip = DeviceInfoUtil.getIpAddress(this);
        String version = DeviceInfoUtil.getAppVersion(this);
        String mac = OsApplication.macAddress;
        // A bare MAC string gets a colon after every pair of characters
        if (!TextUtils.isEmpty(mac) && !mac.contains(":")) {
            char[] rawMac = mac.toCharArray();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < rawMac.length; i++) {
                sb.append(rawMac[i]);
                // A colon follows each odd index except the last character, so "A1B2C3" becomes
                // "A1:B2:C3" and the odd-length "ABC" becomes "AB:C"; an empty value or one that
                // already has colons is shown unchanged.
                if ((i % 2 == 1) && (i != 0) && (i != rawMac.length - 1)) {
                    sb.append(":");
                }
            }
            mac = sb.toString();
        }
        // Each resource string is a format pattern that takes the value as its single argument.
        ipAddressView.setText(String.format(this.getString(R.string.facility_ip_address), ip));
        appVersionView.setText(String.format(this.getString(R.string.facility_app_version), version));
        macAddressView.setText(String.format(this.getString(R.string.facility_mac_address), mac));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facility_info_layout);

        facilityInfoView = (TextView) findViewById(R.id.facility_info);
        ipAddressView = (TextView) findViewById(R.id.ip_address);
        appVersionView = (TextView) findViewById(R.id.app_version);
        macAddressView = (TextView) findViewById(R.id.mac_address);

        updateTextSizes();
    }
}
