/*
 * Static entry points that open SDK screens. Each launcher stores the caller's listener in a
 * static registry on the target fragment class and gets back an integer id. It then starts
 * SysatoActivity with an auto_action code plus that id under listener_id, so the fragment receives
 * both in its arguments. openUrl and startVerify first require a non-empty user_token in
 * preferences, which logout clears.
 */
package com.sysato.tv.tvsdk.truecolor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sysato.tv.tvsdk.services.PayAndLoginService;
import com.sysato.tv.tvsdk.truecolor.appinfo.AppInfo;
import com.sysato.tv.tvsdk.truecolor.appinfo.LoginQrManager;
import com.sysato.tv.tvsdk.truecolor.appinfo.TcResources;
import com.sysato.tv.tvsdk.truecolor.listener.ItemListener;
import com.sysato.tv.tvsdk.truecolor.callback.LoginCallback;
import com.sysato.tv.tvsdk.truecolor.listener.LoginListener;
import com.sysato.tv.tvsdk.truecolor.listener.MessageListener;
import com.sysato.tv.tvsdk.truecolor.fragment.ActionFragment;
import com.sysato.tv.tvsdk.truecolor.fragment.ListenerRegistry;
import com.sysato.tv.tvsdk.truecolor.fragment.PayResultFragment;
import com.bravovio.util.DeviceInfo;
import com.bravovio.util.PrefsUtil;

public class TrueColorSdk {
	private static String cachedUid, cachedOpenId, cachedNickname, cachedAvatarUrl, cachedPhone;
	private static String tag = "b";
		
	public static void initCache(Application app) {
        AppInfo.init(app);
	}
	
	private static void handleUrlScheme(Context context, String uri) {

	}
	
	private static void onLocalLoginDone(Activity activity, LoginListener loginListener) {

	}
	
	/**
	 * 开始本地登陆流程，不检查网络
	 * @param activity 当前Activity
	 * @param loginListener 登陆回调
	 */
	public static void startLocalLogin(Activity activity, LoginListener loginListener) {
		// Only the id travels in the intent; the listener object stays in ListenerRegistry.
		int listenerId = ListenerRegistry.registerPending(loginListener);
		Intent intent = new Intent(activity, SysatoActivity.class);
		
		// 8 selects ListenerRegistry in SysatoActivity.
		intent.putExtra("auto_action", 8);
		Bundle extras = new Bundle();
		extras.putInt("listener_id", listenerId);
		extras.putString("from_where", "local");
		intent.putExtras(extras);
		// setFlags replaces any existing flags, and REORDER_TO_FRONT is then added so that an
		// existing instance of the activity in the task is brought forward instead of a new one
		// being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
		
		onLocalLoginDone(activity, loginListener);		
	}
		
	public static void registerListener(Context context, LoginCallback loginListener) {
		LoginQrManager.init(context, loginListener);
	}
	
	/**
	 * Starts the SDK's background service: the UDP listener for the phone companion's login and
	 * item packets.
	 */
	public static void warmUp(Context context) {
		context.startService(new Intent(context, PayAndLoginService.class));
	}

	public static void startIfConnected(Activity activity, LoginListener loginListener) {		
		// With no network the user sees only the localized not_net_connected toast, and the
		// listener is never called.
		if (!DeviceInfo.isNetworkAvailable(activity)) {
			String info = TcResources.getLocalizedString(activity, "not_net_connected");
			Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
			return;
		}
		startLocalLogin(activity, loginListener);
	}

	public static void logout(Context context) {
		// Clears the three keys held in AppInfo and both stored tokens; after this, openUrl and
		// startVerify find an empty user_token and stop early.
		AppInfo.setPayKey((String) null);
        AppInfo.setSecretKey((String) null);
        AppInfo.setGameAppKey((String) null);
        PrefsUtil.putString(context, "user_token", null);
        PrefsUtil.putString(context, "game_user_token", null);
	}
	
	public static void openUrl(Context context, String url, MessageListener listener) {
		// url must be non-null. An address with any of these five prefixes goes to handleUrlScheme
		// and never opens the activity.
		if (url.startsWith("remote-phone://")
			|| url.startsWith("http://")
			|| url.startsWith("outhttp://")
			|| url.startsWith("qxhttp://")	
			|| url.startsWith("qxouthttp://"))
		{
			handleUrlScheme(context, url);
			return;
		}
			
		String token = PrefsUtil.getString(context, "user_token", null);
		// TextUtils.isEmpty treats null and an empty string alike, so a missing token also counts
		// as logged out; the listener, if given, receives the localized sure_login text.
		if (TextUtils.isEmpty(token)) {
			if (listener != null)
				listener.onMessage(TcResources.getLocalizedString(context, "sure_login"));
			return;
		}
		
		int clientId = ActionFragment.registerPending(listener);
		Intent intent = new Intent(context, SysatoActivity.class);	
		Bundle bundle = new Bundle();
		// 7 selects ActionFragment, and do_action_url carries the address it acts on.
		bundle.putInt("auto_action", 7);
		bundle.putString("do_action_url", url);
		bundle.putInt("listener_id", clientId);
		// NEW_TASK lets a non-Activity context, such as the application, start the activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	public static void startVerify(Context context, String operatorId, String trueColorKey, ItemListener payListener) {
		String token = PrefsUtil.getString(context, "user_token", null);
		if (TextUtils.isEmpty(token)) {
			if (payListener != null)
				payListener.onResult(0, null);
			return;
		}
		
		int payListenerId = PayResultFragment.registerPending(payListener);
		Intent intent = new Intent(context, SysatoActivity.class);	
		// 3 selects PayResultFragment; check_code and extra_data carry operatorId and
		// trueColorKey.
		intent.putExtra("auto_action", 3);
		intent.putExtra("check_code", operatorId);
		intent.putExtra("extra_data", trueColorKey);
		intent.putExtra("listener_id", payListenerId);
		context.startActivity(intent);
	}
}
