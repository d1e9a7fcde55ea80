package com.sysato.remote.sdk.help;

import android.os.Binder;

/**
 * Binder of ProgressService for clients in this process.
 */
public class LocalBinder extends Binder {

	private final ProgressService service;

	public LocalBinder(ProgressService service) {
		this.service = service;
	}

	public ProgressService getService() {
		return service;
	}
}
