package com.sysato.remote.sdk.activity;

import android.app.Activity;
import android.content.DialogInterface;

import com.sysato.tv.util.DeviceAppUtils;

/**
 * The install prompt's button: installs the remote plugin from the prompt's path and closes the
 * prompt.
 */
public class InstallClickListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	public InstallClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (activity instanceof InstallPromptActivity) {
			DeviceAppUtils.installApk(activity, ((InstallPromptActivity) activity).apkPath);
		}
		activity.finish();
	}
}
