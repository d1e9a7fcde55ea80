/*
 * Static entry points for login, payment, QR display, queries, actions, lifecycle events and the
 * remote connection. Most screen entry points follow one path. They check that a user_token is
 * stored, register the caller's listener with a fragment class to get an integer id, then start
 * SysatoActivity. The intent's auto_action names the fragment, and listener_id lets that fragment
 * find the listener. Payment order details sit in static fields written by commonAppPay and read
 * by startPayActivity, so the most recent call's order is the one sent. Remote actions and login
 * notices go to every device in DeviceStore over RemoteManager's connection.
 */
package com.obbevo.truecolor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravovio.stats.StatsAgent;
import com.bravovio.util.PreferencesUtils;
import com.obbevo.manager.DeviceStore;
import com.obbevo.model.RemoteDevice;
import com.obbevo.pay.PayService;
import com.obbevo.remote.ActionMessage;
import com.obbevo.remote.LoginMessage;
import com.obbevo.remote.RemoteManager;
import com.obbevo.truecolor.api.UserApi;
import com.obbevo.truecolor.fragment.DoActionFragment;
import com.obbevo.truecolor.fragment.LoginFragment;
import com.obbevo.truecolor.fragment.QrEncoderFragment;
import com.obbevo.truecolor.fragment.QrPayFragment;
import com.obbevo.truecolor.fragment.QueryFragment;
import com.obbevo.truecolor.lifecycle.LifecycleTracker;
import com.obbevo.truecolor.listener.OnActionListener;
import com.obbevo.truecolor.listener.OnLoginListener;
import com.obbevo.truecolor.listener.OnPayCallback;
import com.obbevo.truecolor.listener.OnPayListener;
import com.obbevo.truecolor.listener.OnQueryListener;
import com.obbevo.truecolor.util.AccountStore;
import com.obbevo.truecolor.util.ResourceUtils;
import com.obbevo.truecolor.widget.LoadingDialog;

import java.util.ArrayList;

public class SysatoUtils {
	static String TAG = SysatoUtils.class.getSimpleName();
	/**
	 * These hold the last order passed to commonAppPay. startPayActivity reads them, so they must
	 * be written before it runs.
	 */
	private static String productId = null;
	private static String extraData = null;
	private static String orderName = null;
	private static String orderPrice = null;
	private static String callBackUrl = null;

	/**
	 * 以startActivity的方式启动支付activity
	 */
	private static void startPayActivity(Context from, int productId, OnPayCallback listener) {
		// The callback goes into QueryFragment's registry, and its id travels to the pay screen as
		// listener_id.
		int listenerId = QueryFragment.registerListener(listener);
		Intent launch = new Intent(from, SysatoActivity.class);
		Bundle extras = new Bundle();
		// Code 6 selects PayFragment in SysatoActivity.
		extras.putInt("auto_action", 6);
		extras.putInt("product_id", productId);
		extras.putInt("listener_id", listenerId);
		extras.putString("orderName", orderName);
		extras.putString("orderPrice", orderPrice);
		extras.putString("extra_data", extraData);
		extras.putString("callBack_url", callBackUrl);
		// NEW_TASK lets a non-Activity context start the screen.
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.putExtras(extras);
		from.startActivity(launch);
	}

	private static void sendRemoteAction(Context ctx, String path) {
		// A null or empty path sends nothing.
		if (TextUtils.isEmpty(path)) {
			return;
		}
		ActionMessage tokenMsg = new ActionMessage();
		tokenMsg.url = path;
		ArrayList<RemoteDevice> guidItems = DeviceStore.getDevices(ctx);
		for (RemoteDevice item : guidItems) {
			// Each stored device is addressed as "/" + address + ":" + port.
			String dst = "/" + item.getAddress() + ":" + item.getPort();
			// The connection is checked per device; with no connection the loop sends nothing.
			if (RemoteManager.getInstance().getConnection() != null) {
				RemoteManager.getInstance().getConnection().send(tokenMsg, dst);
			}
		}

	}

	private static void registerAndNotify(Activity act, OnLoginListener listener) {
		// No fields are set on this LoginMessage before it is sent to each device.
		LoginMessage dummy = new LoginMessage();
		ArrayList<RemoteDevice> guidItems = DeviceStore.getDevices(act);
		// With no connection the listener is not registered and no notices go out.
		if (RemoteManager.getInstance().getConnection() != null) {
			RemoteManager.getInstance().getConnection().registerLoginListener(act, listener);
		}
		for (RemoteDevice item : guidItems) {
			String dst = "/" + item.getAddress() + ":" + item.getPort();
			if (RemoteManager.getInstance().getConnection() != null) {
				RemoteManager.getInstance().getConnection().send(dummy, dst);
			}
		}
	}

	/**
	 * 以startActivity的方式启动本地登录
	 */
	static void startLocalLogin(Activity from, OnLoginListener listener) {
		// The same listener is registered here with LoginFragment and, in registerAndNotify, with
		// the remote connection.
		int listener_id = LoginFragment.registerListener(listener);
		Intent intent = new Intent(from, SysatoActivity.class);
		// auto_action is set on the intent directly; putExtras below merges the bundle in without
		// removing it.
		intent.putExtra("auto_action", 8);
		Bundle extras = new Bundle();
		extras.putInt("listener_id", listener_id);
		extras.putString("from_where", "local");
		intent.putExtras(extras);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// REORDER_TO_FRONT brings an existing SysatoActivity forward instead of stacking a new
		// one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		from.startActivity(intent);
		registerAndNotify(from, listener);
	}


	// 支付
	/**
	 * 启动支付界面，未登录时通过 listener 回调失败
	 *
	 * @param from
	 *            调用 SDK 的 Context
	 * @param listener
	 *            支付回调
	 * @param callBackUrl
	 *            参数可选，随订单信息一起传给支付界面
	 */
	public static void commonAppPay(Context from, int qrProductId, String orderName, String orderPrice,
			String extra_data, OnPayListener listener, String callBackUrl) {
		// The login gate here is the stored user_token, not the account id that isQxLogin checks.
		if (TextUtils.isEmpty(PreferencesUtils.getString(from, "user_token", null))) {
			if (listener != null) {
				listener.onPayFailed(0, ResourceUtils.getString(from, "sure_login"));
			}
		} else {
			// The listener is attached three ways: as PayService's pay listener, in
			// QrEncoderFragment's registry, and, through a PayCallbackBridge holding that registry
			// id, in QueryFragment's registry inside startPayActivity.
			PayService.setPayListener(listener);
			int listener_id = QrEncoderFragment.registerListener(listener);
			// The product id is stored as text and parsed back, so the int passed on equals
			// qrProductId; for example, 1001 becomes "1001" and then 1001 again.
			productId = String.valueOf(qrProductId);
			SysatoUtils.orderName = orderName;
			SysatoUtils.orderPrice = orderPrice;
			extraData = extra_data;
			SysatoUtils.callBackUrl = callBackUrl;
			startPayActivity(from, Integer.parseInt(SysatoUtils.productId), new PayCallbackBridge(listener_id));
		}
	}

	/**
	 * 触发操作
	 * 
	 * @param from
	 *            调用 SDK 的 Context
	 * @param action
	 *            触发操作需要的 url。以 remote-phone://、http://、outhttp://、qxhttp://、qxouthttp://
	 *            开头的 url 将发送给已连接的设备
	 * @param listener
	 *            用户未登录时的通知接口
	 */
	public static void doAction(Context from, String action, OnActionListener listener) {
		// These five prefixes go to connected devices without a login check, and the listener is
		// never called on this branch.
		if (action.startsWith("remote-phone://") || action.startsWith("http://") || action.startsWith("outhttp://") || action.startsWith("qxhttp://") || action.startsWith("qxouthttp://")) {
			sendRemoteAction(from, action);
		} else {
			if (TextUtils.isEmpty(PreferencesUtils.getString(from, "user_token", null))) {
				if (listener != null) {
					listener.onLoginRequired(ResourceUtils.getString(from, "sure_login"));
				}
			} else {
				// Any other action needs a user_token. Code 7 selects DoActionFragment, which
				// receives the url as do_action_url.
				int listener_id = DoActionFragment.registerListener(listener);
				Intent launch = new Intent(from, SysatoActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("auto_action", 7);
				extras.putString("do_action_url", action);
				extras.putInt("listener_id", listener_id);
				launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				launch.putExtras(extras);
				from.startActivity(launch);
			}
		}
	}

	/**
	 * 启动支付界面（不带回调地址）
	 *
	 * @param from
	 *            调用 SDK 的 Context
	 * @param listener
	 *            支付回调
	 */
	public static void gameAppPay(Context from, int qrProductId, String orderName, String orderPrice,
			String extra_data, OnPayListener listener) {
		// The callback URL is null, so the pay screen receives callBack_url as null.
		commonAppPay(from, qrProductId, orderName, orderPrice, extra_data, listener, null);
	}

	public static void getUserProfile(final Activity mAct, final String user_token, final OnLoginListener listener,
			final LoadingDialog dialog) {
		// The callback holds the dialog, the listener and the activity for when the profile
		// request completes.
		UserProfileCallback action = new UserProfileCallback(dialog, listener, mAct);
		UserApi.requestUserProfile(user_token, action);
	}

	/**
	 * 返回是否已登录账户
	 */
	public static boolean isQxLogin(Context context) {
		// Based on the stored user id, which logout clears. The other gates check user_token
		// instead.
		return !TextUtils.isEmpty(AccountStore.getUserId(context));
	}

	public static void launchRemote(Application context) {
		// AccountStore is initialized before the boot broadcast and the remote manager start.
		AccountStore.init(context);
		context.sendBroadcast(new Intent("com.sysato.remote.sdk.intent.action.BOOT"));
		RemoteManager.getInstance().start(context);
	}

	/**
	 * 登陆
	 */
	public static void login(Activity act, OnLoginListener listener) {
		// A known account skips the login screen: a loading dialog stays up while the profile is
		// fetched with the stored token.
		if (SysatoUtils.isQxLogin(act)) {
			LoadingDialog progress = new LoadingDialog(act);
			progress.setMessage(ResourceUtils.getString(act, "connect_server"));
			progress.setCanceledOnTouchOutside(false);
			progress.show();
			String user_token = PreferencesUtils.getString(act, "user_token", null);
			SysatoUtils.getUserProfile(act, user_token, listener, progress);
		} else {
			SysatoUtils.startLocalLogin(act, listener);
		}
	}

	/**
	 * 登出，清除该用户登录状态
	 *
	 * @param context
	 *            application context
	 */
	public static void logout(Context context) {
		// Clears the account fields and both tokens. Afterwards isQxLogin returns false, and the
		// user_token gates in commonAppPay, doAction, qrForPay and query report the user as not
		// logged in.
		AccountStore.setUserId((String) null);
		AccountStore.setUserName((String) null);
		AccountStore.setUserAvatar((String) null);
		PreferencesUtils.putString(context, "user_token", null);
		PreferencesUtils.putString(context, "game_token", null);
	}

	/**
	 * Each lifecycle hook forwards to LifecycleTracker; only onPause and onResume also pass the
	 * activity to StatsAgent.
	 */
	public static void onCreate(Activity mAct) {
		LifecycleTracker.onCreate();
	}

	public static void onDestroy(Activity mAct) {
		LifecycleTracker.onDestroy();
	}

	public static void onPause(Activity mAct) {
		LifecycleTracker.onPause();
		StatsAgent.onPause(mAct);
	}

	public static void onResume(Activity mAct) {
		LifecycleTracker.onResume();
		StatsAgent.onResume(mAct);
	}

	public static void onStart(Activity mAct) {
		LifecycleTracker.onStart();
	}

	public static void onStop(Activity mAct) {
		LifecycleTracker.onStop();
	}

	/**
	 * 使用二维码支付
	 *
	 * @param from
	 *            调用 SDK 的 Context
	 * @param listener
	 *            支付回调，未登录时回调失败
	 */
	public static void qrForPay(Context from, OnPayListener listener) {
		if (TextUtils.isEmpty(PreferencesUtils.getString(from, "user_token", null))) {
			if (listener != null) {
				// Unlike commonAppPay, this failure carries no message.
				listener.onPayFailed(0, null);
			}
		} else {
			int listener_id = QrPayFragment.registerListener(listener);
			Intent launch = new Intent(from, SysatoActivity.class);
			launch.putExtra("auto_action", 3);
			launch.putExtra("listener_id", listener_id);
			// NEW_TASK is added only when the context is not an Activity.
			if (!(from instanceof Activity)) {
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			from.startActivity(launch);
		}
	}

	/**
	 * 查询
	 *
	 * @param from
	 *            调用 SDK 的 Activity
	 * @param listener
	 *            查询回调，未登录时回调 onQueryFailed
	 */
	public static void query(Activity from, OnQueryListener listener) {
		if (TextUtils.isEmpty(PreferencesUtils.getString(from, "user_token", null))) {
			if (listener != null) {
				listener.onQueryFailed();
			}
		} else {
			int listener_id = QueryFragment.registerListener(listener);
			Intent launch = new Intent(from, SysatoActivity.class);
			// Code 2 selects QueryFragment; no NEW_TASK flag is set because the caller is an
			// Activity.
			launch.putExtra("auto_action", 2);
			launch.putExtra("listener_id", listener_id);
			from.startActivity(launch);
		}
	}

	/**
	 * 设置用户登录token
	 *
	 * @param context
	 *            application context
	 * @param token
	 *            用户登录 token
	 */
	public static void setAccountToken(Context context, String token) {
		// This is the user_token that the payment, action and query entry points check.
		PreferencesUtils.putString(context, "user_token", token);
	}

	// 二维码预览
	/**
	 * 显示二维码界面
	 * @param from 调用 SDK 的 Context
	 * @param data 二维码数据
	 * @param orderName 订单名称
	 * @param orderPrice 订单总金额
	 * @param orderamount 订单外币总金额
	 * @param orderCurrency 订单外币币种标识
	 */
	public static void showQREncoder(Context from, String data, String orderName, String orderPrice,
			String orderamount, String orderCurrency) {
		// There is no login check here. Code 5 selects QrEncoderFragment, which receives the order
		// fields as arguments.
		Intent launch = new Intent(from, SysatoActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("auto_action", 5);
		extras.putString("QRData", data);
		extras.putString("orderName", orderName);
		extras.putString("orderPrice", orderPrice);
		extras.putString("orderamount", orderamount);
		extras.putString("orderCurrency", orderCurrency);
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.putExtras(extras);
		from.startActivity(launch);
	}

	/**
	 * 停止远程连接
	 *
	 * @param context
	 *            application context
	 */
	public static void stopRemote(Context context) {
		// Stops what launchRemote started on RemoteManager.
		RemoteManager.getInstance().stop(context);
	}
}
