/*
 * Lazily created singleton over the private "dlna_settings" preferences, holding the UUID that
 * identifies the renderer device. getDeviceUuid returns null until saveDeviceUuid has stored one.
 */
package com.bravovio.dlna.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravovio.SdkApplication;

import java.util.UUID;

/**
 * The DLNA renderer's saved settings.
 */
public class SettingsManager {

	private static SettingsManager instance;

	private final SharedPreferences prefs;

	private SettingsManager(Context context) {
		prefs = context.getSharedPreferences("dlna_settings", Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so that racing first calls still create only one instance.
	 */
	public static synchronized SettingsManager getInstance() {
		if (instance == null) {
			instance = new SettingsManager(SdkApplication.getInstance());
		}
		return instance;
	}

	public String getDeviceUuid() {
		return prefs.getString("device_uuid", null);
	}

	public void saveDeviceUuid(UUID uuid) {
		// apply() writes to disk in the background, but getDeviceUuid sees the new string at once.
		prefs.edit().putString("device_uuid", uuid.toString()).apply();
	}
}
