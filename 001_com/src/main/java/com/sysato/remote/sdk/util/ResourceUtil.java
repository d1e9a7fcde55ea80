package com.sysato.remote.sdk.util;

import android.content.Context;

/**
 * Looks up the remote SDK's resources by name, so the SDK needs no R class of its own.
 */
public class ResourceUtil {

	public static String getString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? name : context.getString(id);
	}
}
