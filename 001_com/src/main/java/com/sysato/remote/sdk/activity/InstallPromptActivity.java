/*
 * Shows a dialog that cannot be cancelled or dismissed with back, prompting the user to install or
 * update a plugin APK. The APK path is taken from the external download directory when external
 * storage is mounted, and from the app's files directory otherwise.
 */
package com.sysato.remote.sdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.sysato.remote.sdk.util.ResourceUtil;
import com.sysato.tv.tvsdk.http.StoragePaths;

public class InstallPromptActivity extends Activity{
	
	String apkPath = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (StoragePaths.externalMounted) {
		// downloadDir is concatenated without a separator, so it must already end with one; the
		// files-dir branch below adds its own.
		apkPath = StoragePaths.downloadDir + "qx_plugin.apk";	
		}else{
			apkPath = getFilesDir().getPath() + "/" + "qx_plugin.apk";	
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(ResourceUtil.getString(this, "title"));
		// The is_plugin_update extra defaults to false, so a missing extra shows the plain install
		// message.
		boolean isupdate = getIntent().getBooleanExtra("is_plugin_update",false);
		if (isupdate) {
			builder.setMessage(ResourceUtil.getString(this, "update_message"));
		}else{
			builder.setMessage(ResourceUtil.getString(this, "message"));
		}
		
		builder.setPositiveButton(ResourceUtil.getString(this, "sure"),new InstallClickListener(this));	
		builder.show();
	}
	
	@Override
	public void onBackPressed() {
	    //禁用back键。
	}
	

}
