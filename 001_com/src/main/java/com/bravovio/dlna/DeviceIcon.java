package com.bravovio.dlna;

import java.net.URI;

import org.fourthline.cling.model.meta.Icon;

/**
 * The icon the renderer announces.
 */
public class DeviceIcon {

	public static Icon create() {
		return new Icon("image/png", 48, 48, 32, URI.create("icon.png"));
	}
}
