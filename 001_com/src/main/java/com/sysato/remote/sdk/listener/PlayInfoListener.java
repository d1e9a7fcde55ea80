/*
 * Callback that hands a listener each PlayInfo the player reports.
 */
package com.sysato.remote.sdk.listener;

import com.sysato.remote.sdk.help.PlayInfo;

public interface PlayInfoListener {
	void onPlayInfo(PlayInfo playInfo);
}
