/*
 * Shows the device IP address, app version and MAC address, with text sizes scaled to the screen
 * height. onCreate binds the four text views, and applyTextLayout sizes them and then calls
 * showDeviceInfo. showDeviceInfo reads the values, splits a bare MAC address into colon-separated
 * pairs and fills each view through a resource format string.
 */
package com.sysato.tv.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.sysato.tv.OsApplication;
import com.sysato.tv.util.DeviceInfo;
import com.sysato.tvbox.R;

public class FacilityInfoActivity extends AppCompatActivity {

	private TextView facilityInfoView;
	private TextView ipAddressView;
	private TextView appVersionView;
	private TextView macAddressView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facility_info_layout);
		facilityInfoView = (TextView) findViewById(R.id.facility_info);
		ipAddressView = (TextView) findViewById(R.id.ip_address);
		appVersionView = (TextView) findViewById(R.id.app_version);
		macAddressView = (TextView) findViewById(R.id.mac_address);
		applyTextLayout();
	}
	
	private void applyTextLayout() {
		// Sizes are pixels relative to a 1080-pixel-high design, using integer division: at 720
		// pixels high, 720 * 36 / 1080 gives 24 px.
		int height  = getResources().getDisplayMetrics().heightPixels;
		// Font padding is turned off on each view so the scaled size sets the line height without
		// extra space above and below.
		facilityInfoView.setIncludeFontPadding(false);
		facilityInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				height * 36 / 1080);
		ipAddressView.setIncludeFontPadding(false);
		ipAddressView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				height * 34 / 1080);
		appVersionView.setIncludeFontPadding(false);
		appVersionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				height * 36 / 1080);
		macAddressView.setIncludeFontPadding(false);
		macAddressView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				height * 36 / 1080);

		showDeviceInfo();
	}
	
	private void showDeviceInfo() {
		String ipAddress = DeviceInfo.getIpAddress(this);
		String appVersion = DeviceInfo.getAppVersion(this);
		String macAddress = OsApplication.macAddress;
		// Insert a colon after every second character of a bare MAC address
		if (!TextUtils.isEmpty(macAddress) && !macAddress.contains(":")) {
		    char[] chars = macAddress.toCharArray();
		    StringBuilder sb = new StringBuilder();
		    for (int i = 0; i < chars.length; i ++) {
		        sb.append(chars[i]);
		        // Odd indexes end a pair, and the last index is skipped so no colon trails:
		        // AABBCCDDEEFF (12 chars) gets colons after indexes 1, 3, 5, 7 and 9, giving
		        // AA:BB:CC:DD:EE:FF.
		        if (i % 2 == 1 && i != 0 && i != chars.length - 1) {
		            sb.append(":");
                }
            }
            // Empty addresses and addresses that already contain a colon keep their original form.
            macAddress = sb.toString();
        }
		ipAddressView.setText(String.format(
				getString(R.string.facility_ip_address),
				ipAddress));
		appVersionView.setText(String.format(
				getString(R.string.facility_app_version),
				appVersion));

		macAddressView.setText(String.format(
				getString(R.string.facility_mac_address),
				macAddress));
	}
}
