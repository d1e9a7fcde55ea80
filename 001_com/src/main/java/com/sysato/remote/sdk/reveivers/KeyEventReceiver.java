/*
 * Turns a key broadcast carrying an action, key code and device id into a key event. With no
 * target view, the event goes through the activity's dispatchKeyEvent, so the receiver must run
 * with an Activity context. With a target view, a KeyEvent is built by reflection and handed to
 * onKeyDown or onKeyUp.
 */
package com.sysato.remote.sdk.reveivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.sysato.remote.sdk.log.DebugLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class KeyEventReceiver extends BroadcastReceiver {

	// 需要receiver的keyevent的View
	private View targetView;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals("com.sysato.remote.sdk.intent.action.KEYEVENT")) {
			// A missing type defaults to 0, the value of KeyEvent.ACTION_DOWN; a code of -1 marks
			// a missing key code.
			int type = intent.getIntExtra("receiver_keyevent_type", 0);
			int code = intent.getIntExtra("receiver_keyevent_code", -1);
			int deviceId = intent.getIntExtra("receiver_keyevent_device_id", -1);
			if (targetView == null) {
				// The event is dropped when the code is missing or the context is not an Activity.
				if (code != -1 && context instanceof Activity) {
					((Activity) context).dispatchKeyEvent(new KeyEvent(type, code));
				}

			} else {
				DebugLog.log("remote test", "!=nullllllllll");
				KeyEvent keyEvent = null;
				Class<?> clazz;
				try {
					clazz = Class.forName("android.view.KeyEvent");
					Constructor<?> cons = clazz.getConstructor(int.class, int.class);
					keyEvent = (KeyEvent) cons.newInstance(type, code);
					// The two-argument constructor offers no device id, so the private fields are
					// written directly.
					Field mAction = clazz.getDeclaredField("mAction");
					mAction.setAccessible(true);
					mAction.set(keyEvent, type);

					Field mKeyCode = clazz.getDeclaredField("mKeyCode");
					mKeyCode.setAccessible(true);
					mKeyCode.set(keyEvent, code);

					Field mDeviceId = clazz.getDeclaredField("mDeviceId");
					mDeviceId.setAccessible(true);
					mDeviceId.set(keyEvent, deviceId);

					Field mRepeatCount = clazz.getDeclaredField("mRepeatCount");
					mRepeatCount.setAccessible(true);
					mRepeatCount.set(keyEvent, 0);

				} catch (Exception e) {
					// If a field lookup fails after construction, keyEvent is already non-null and
					// is still delivered with only the fields set so far.
					DebugLog.log("remote test", e.toString());
					e.printStackTrace();
				}

				if (keyEvent != null) {
					// Any action other than down is delivered as key up.
					if (type == KeyEvent.ACTION_DOWN) {
						targetView.onKeyDown(code, keyEvent);
					} else {
						targetView.onKeyUp(code, keyEvent);
					}
				}
			}

		}
	}

}
