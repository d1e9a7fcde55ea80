/*
 * Declares native key-down and key-up calls from the qxinput library, which is loaded when the
 * class initializes.
 */
package com.sysato.remote.sdk.global;

public class NativeMethods {

	static {
		System.loadLibrary("qxinput");
	}

	public static native boolean keyUp(int keyCode);

	public static native boolean keyDown(int keyCode);
}
