/*
 * Runs a login screen offering three routes: a QR code whose login status is polled, an email and
 * password form, and a registration dialog handled through a LoginContract action. An
 * authorization check in onCreate can finish the screen before any of these is used. Each
 * successful route passes its token to handleLoginToken, which stores it and, when
 * AppInfo.hasAppKey is set, runs validateToken to report the result instead of the route itself.
 * Results go to the LoginListener found under the "listener_id" argument, and the hosting activity
 * is finished afterwards. The callbacks share searchKey, registering, state and activity, and they
 * stop once these are cleared.
 */
package com.sysato.tv.tvsdk.truecolor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.sysato.tv.tvsdk.truecolor.modules.ApiLoginUrlReset;
import com.sysato.tv.tvsdk.truecolor.modules.ApiUserLogin;
import com.sysato.tv.tvsdk.truecolor.modules.ApiUserValidation;
import com.sysato.tv.tvsdk.udp.UdpClient;
import com.sysato.tv.tvsdk.util.ImageLoader;
import com.sysato.tv.tvsdk.truecolor.appinfo.AppInfo;
import com.sysato.tv.tvsdk.truecolor.appinfo.TcResources;
import com.sysato.tv.tvsdk.truecolor.api.AccountApi;
import com.sysato.tv.tvsdk.truecolor.api.TrackUploader;
import com.sysato.tv.tvsdk.truecolor.callback.login.LoginContract;
import com.sysato.tv.tvsdk.truecolor.callback.login.LoginController;
import com.sysato.tv.tvsdk.truecolor.listener.LoginListener;
import com.sysato.tv.tvsdk.truecolor.login.AccountLoginLayout;
import com.sysato.tv.tvsdk.truecolor.login.LoginDialog;
import com.sysato.tv.tvsdk.truecolor.login.LoginView;
import com.sysato.tv.tvsdk.truecolor.login.RegisterView;
import com.bravovio.account.AccountAuthorization;
import com.bravovio.account.model.ApiUsersAuthorizationResult;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class ListenerRegistry extends BaseDialogFragment implements LoginContract.LoginView {
	private static final String TAG = "i";
	private static final String LOGIN_URL_PREFIX = "truecolor-kankan"+"://"+"tv_login"+"/"+"192.168.3.66"+"/"+ UdpClient.port;
	private Activity activity;
	private int listenerId, state;
	private EditText accountEdit, passwordEdit;
	private String searchKey, fromWhere;
	private LoginView loginView;
	private LoginDialog loginDialog;
	private long loginUrlTime, currentTime;
	private boolean registering = false, authorized = false;
	private RegisterView registerView;
	private LoginContract.LoginAction loginAction;

	/**
	 * Bound to the main looper, so polls are restarted on the UI thread after each 1500 ms delay.
	 */
	private Handler pollHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			// Clears any other queued poll so that only one poll chain runs at a time.
			pollHandler.removeCallbacksAndMessages(null);
			// searchKey is nulled by the register click and by onDestroyView, so a message that
			// arrives after either of these stops the chain here.
			if (!TextUtils.isEmpty(searchKey)) {
				pollLoginStatus(searchKey);
			}
		}

	};

	/**
	 * Fetches the QR image for the login URL, then hides the loading view and shows the image; it
	 * does nothing once the fragment has let go of its activity.
	 */
	private void showQrCode(Uri url) {
		if (activity == null) {
			return;
		}
		ImageLoader.loadBitmap(activity, url.toString(), new ImageLoader.ImageLoadCallback() {

			@Override
			public void onBitmapLoaded(Bitmap bitmap) {
				loginView.panel.loadingView.setVisibility(View.GONE);
				loginView.panel.qrImageView.setImageBitmap(bitmap);
			}

		});
	}

	/**
	 * Keeps the RegisterView that sent the click, because the showXxxEmpty/Invalid callbacks later
	 * write their errors into it.
	 */
	private LoginDialog.CompleteClickListener completeListener = new LoginDialog.CompleteClickListener() {

		@Override
		public void onCompleteClick(RegisterView registerView, String nick, String mail, String pass, String passAgain) {
			ListenerRegistry.this.registerView = registerView;
			loginAction.startLogin(nick, mail, pass, passAgain);
		}

	};

	private LoginDialog.ReturnClickListener returnListener = new LoginDialog.ReturnClickListener() {

		@Override
		public void onReturnClick() {
			restartLogin();
		}
	};

	/**
	 * Stops QR polling while the register dialog is open; registering also makes a late login-URL
	 * response be ignored.
	 */
	AccountLoginLayout.RegisterClickListener registerListener = new AccountLoginLayout.RegisterClickListener() {
		@Override
		public void onRegisterClick() {
			registering = true;
			searchKey = null;
			pollHandler.removeCallbacksAndMessages(null);
			loginView.showDialog();
		}
	};

	/**
	 * Asks the server whether the QR code has been scanned and confirmed, then either completes
	 * the login or schedules another poll through pollHandler.
	 */
	private void pollLoginStatus(final String searchKey) {
		if (!AppInfo.checkTabletDevice(activity) && activity != null) {
			Toast.makeText(activity,
					TcResources.getLocalizedString(activity, "not_net_connected"), Toast.LENGTH_SHORT).show();
			return;
		}

		AccountApi.checkLoginStatus(searchKey, new WebCallback() {

			@Override
			public void onResponse(WebResponse response) {
				LoginListener listener = getListener(listenerId);
				if (response != null && response.data instanceof ApiUserLogin) {
					String message = null;
					ApiUserLogin data = (ApiUserLogin) response.data;
					message = data.message;
					String token = data.accessToken;
					// When an app key is set, handleLoginToken starts validateToken, which reports
					// the result and finishes the activity, so this path only returns.
					if (data.isSuccess() && !TextUtils.isEmpty(token)) {
						handleLoginToken(token);
						if (AppInfo.hasAppKey) {
							return;
						}
						int userId = 0;
						// A null or empty user id becomes 0.
						userId = TextUtils.isEmpty(data.userInfo.userId) ? 0 :Integer.parseInt(data.userInfo.userId);
						if (listener != null) {
							listener.onSuccess(userId);
						}
						if (activity != null) {
							activity.finish();
						}
						return;
					}
				}

				// keep polling for two minutes, then give up
				currentTime = System.currentTimeMillis();
				// loginUrlTime is set in requestLoginUrl; with a 1500 ms delay between polls this
				// allows at most about 80 polls before the failure dialog is shown.
				if ((currentTime - loginUrlTime) < 120000) {
					pollHandler.sendEmptyMessageDelayed(0, 1500);
				} else if (activity != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(TcResources.getLocalizedString(activity, "qr_scanning_failure"));
					builder.setPositiveButton(
							TcResources.getLocalizedString(activity, "positive"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}

		});
	}

	/**
	 * Casts the object stored under the given id to LoginListener; every result report in this
	 * class goes through it.
	 */
	private LoginListener getListener(int listenerId) {
		return (LoginListener) getPendingObject(listenerId);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * The token is always saved first. Without an app key the login is only tracked and the caller
	 * reports it; with an app key validateToken takes over reporting.
	 */
	private void handleLoginToken(String token) {
		saveUserToken(token);
		if (!AppInfo.hasAppKey) {
			TrackUploader.trackEvent(activity, null, "sdk_login_success");
		} else {
			validateToken();
		}
	}

	private void saveAccount(final String account) {
		if (activity != null) {
			PrefsUtil.putString(activity, "user_account", account);
		}
	}

	private void saveGameUserToken(final String token) {
		if (activity != null) {
			PrefsUtil.putString(activity, "game_user_token", token);
		}
	}

	private void saveUserToken(final String token) {
		if (activity != null) {
			PrefsUtil.putString(activity, "user_token", token);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the authorization check, whose callback can write to prefs through
		// handleLoginToken.
		PrefsUtil.init(getActivity());
		AccountAuthorization.checkAuthorization(activity, new AccountAuthorization.AuthorizationCallback() {

			@Override
			public void onUnauthorized() {
				authorized = false;
			}

			@Override
			public void onAuthorized(ApiUsersAuthorizationResult.AccountInfo account) {
				// An existing authorization skips the login UI: the account id goes to onResult,
				// not onSuccess, and the activity is finished.
				authorized = true;
				handleLoginToken(account.token);
				LoginListener listener = getListener(listenerId);
				if (listener != null) {
					listener.onResult(account.id);
				}
				if (activity != null) {
					activity.finish();
				}
			}

			@Override
			public void onCancelled() {
				authorized = false;
				if (activity != null) {
					activity.finish();
				}
			}

		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // The controller is not kept here. loginAction is assigned only through onResult.
	    new LoginController(ListenerRegistry.this);
		loginView = new LoginView(activity);
		TrackUploader.trackEvent(activity, null, "sdk_login_into");
		// Without arguments there is no listener id, so the screen closes and returns the view
		// without binding anything.
		Bundle arguments = getArguments();
		if (arguments != null) {
			listenerId = arguments.getInt("listener_id");
			fromWhere = arguments.getString("from_where");
		} else {
			activity.finish();
			return loginView;
		}

		// The views must be bound first, because restoreAccount writes into accountEdit and the QR
		// callback uses loginView.panel.
		bindViews();
		requestLoginUrl();
		hideSoftKeyboard();
		if (getPendingObject(listenerId) != null) {
			((LoginListener) getPendingObject(listenerId)).attach(activity);
		}
		// "local" fills in the last saved account and clears the game token; "remote" tries the
		// saved user token; any other value leaves the form empty.
		if (fromWhere.equals("local")) {
			restoreAccount();
		} else if (fromWhere.equals("remote")) {
			checkLoginToken();
		}
		return loginView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing searchKey and pending messages stops polling. Nulling activity makes the later
		// callbacks that check it skip their UI work and finish calls.
		searchKey = null;
		pollHandler.removeCallbacksAndMessages(null);
		loginView.panel.gifView.stop();
		activity = null;
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Validates the form, shows a cancellable progress dialog and logs in by email.
	 */
	private View.OnClickListener loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String account = accountEdit.getText().toString();
			if (TextUtils.isEmpty(account)) {
				if (activity != null) {
					Toast.makeText(activity,
							TcResources.getLocalizedString(activity, "no_login_account"),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// The account is saved before the password check, so with account "a" and an empty
			// password "a" is still remembered for the next "local" start.
			saveAccount(account);

			String password = passwordEdit.getText().toString();
			if (TextUtils.isEmpty(password)) {
				if (activity != null) {
					Toast.makeText(activity,
							TcResources.getLocalizedString(activity, "no_password"),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			if (!AppInfo.checkTabletDevice(activity) && activity != null) {
				Toast.makeText(activity,
						TcResources.getLocalizedString(activity, "not_net_connected"), Toast.LENGTH_SHORT).show();
				return;
			}

			if(activity != null) {
				showProgress(
						TcResources.getLocalizedString(activity, "connect_server"),
						true,
						cancelListener);
			}

			AccountApi.loginWithEmail(account, password, new WebCallback() {

				@Override
				public void onResponse(WebResponse response) {
					dismissProgress();
					String message = null;
					LoginListener listener = getListener(listenerId);
					// A failed login with a server message shows that message as a toast and also
					// passes it to the listener below.
					if (response != null && response.data instanceof ApiUserLogin) {
						ApiUserLogin data = (ApiUserLogin) response.data;
						message = data.message;
						String token = data.accessToken;
						if (data.isSuccess() && !TextUtils.isEmpty(token)) {
							handleLoginToken(token);
							if (AppInfo.hasAppKey) {
								return;
							}
							int userId = 0;
							try {
								if (data.userInfo.userId != null) {
									userId = Integer.parseInt(data.userInfo.userId);
								}
							} catch (Exception e) {
								Log.e(TAG, "onDataLoadFinished: " + e);
							}

							if (listener != null) {
								listener.onSuccess(userId);
							}
							if (activity != null) {
								activity.finish();
							}
							return;
						} else {
							if (message != null) {
								if (activity != null) {
									Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
					// With no usable message, for example a null response, the localized
					// "login_error" text is reported instead.
					if (TextUtils.isEmpty(message) && activity != null) {
						message = TcResources.getLocalizedString(activity, "login_error");
					}
					if (listener != null) {
						listener.onResult(message);
					}
				}
			});
		}

	};

	private void bindViews() {
		this.accountEdit = loginView.sidePanel.accountEdit;
		this.passwordEdit = loginView.sidePanel.passwordEdit;
		this.loginView.sidePanel.loginButton.setOnClickListener(loginClickListener);
		this.loginView.sidePanel.setRegisterBtListener(registerListener);
		this.loginDialog= loginView.dialog;
		this.loginDialog.setCompleteListener(completeListener);
		this.loginDialog.setReturnListener(returnListener);
	}

	/**
	 * Clears the stored game token, so a later validateToken result is the only source of a new
	 * one.
	 */
	private void restoreAccount() {
		if (activity == null) {
			return;
		}

		String account = PrefsUtil.getString(activity, "user_account", null);
		if (account != null) {
			this.accountEdit.setText(account);
		}
		PrefsUtil.putString(activity, "game_user_token", null);
	}

	/**
	 * A stored token counts as logged in: without an app key the listener gets onSuccess(0) with
	 * no user id, otherwise the token is validated. With no token the listener gets onResult(null)
	 * and the form stays open.
	 */
	private void checkLoginToken() {
		if (activity == null) {
			return;
		}
		String token = PrefsUtil.getString(activity, "user_token", null);
		if (token != null) {
			if (!AppInfo.hasAppKey) {
				LoginListener listener = getListener(listenerId);
				if (listener != null) {
					listener.onSuccess(0);
				}
				activity.finish();
				TrackUploader.trackEvent(activity.getApplicationContext(), null,
						"sdk_login_success");
			} else {
				validateToken();
			}
		} else {
			LoginListener listener = getListener(listenerId);
			if (listener != null) {
				listener.onResult(null);
			}
		}
	}

	/**
	 * Setting state to 0 makes a validateToken response that arrives after the user cancels ignore
	 * itself, because that response checks for state 5.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			state = 0;
			LoginListener listener = getListener(listenerId);
			if (listener != null) {
				listener.onResult(null);
			}
			if (activity != null) {
				activity.finish();
			}
		}
	};

	@Override
	public void showLoading() {
		if(activity != null) {
			showProgress(
					TcResources.getLocalizedString(activity, "connect_server"),
					true,
					cancelListener);
		}
	}

	@Override
	public void onResult(LoginContract.LoginAction loginAction) {
		this.loginAction = loginAction;
	}

	@Override
	public void onLoginSuccess(ApiUserLogin data) {
	    if(data == null) {
            return;
        }
		LoginListener listener = getListener(listenerId);
		handleLoginToken(data.accessToken);
		int userId = 0;
		try {
			if (data.userInfo.userId != null) {
				userId = Integer.parseInt(data.userInfo.userId);
			}
		} catch (Exception e) {
			// the id stays 0 when it can't be parsed
		}

		if (listener != null) {
			listener.onSuccess(userId);
		}
		loginDialog.dismiss();
		getActivity().finish();
	}

	@Override
	public void showError(String message) {
		if (message != null) {
			if (activity != null) {
				Toast.makeText(activity,message,Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void hideLoading() {
		dismissProgress();
	}

	/**
	 * These four field errors rely on registerView having been set by completeListener before the
	 * action reports them.
	 */
	@Override
	public void showSecondFieldEmpty() {
		registerView.showAccountError();
	}

	@Override
	public void showFirstFieldEmpty() {
		registerView.showNickError();
	}

	@Override
	public void showThirdFieldEmpty() {
		registerView.showPasswordError();
	}

	@Override
	public void showFourthFieldInvalid() {
		registerView.showConfirmError();
	}

	/**
	 * state 5 marks a validation in flight; cancelListener resets it so that a late response is
	 * dropped.
	 */
	private void validateToken() {
		state = 5;
		if (!AppInfo.checkTabletDevice(activity)) {
			Toast.makeText(activity,
					TcResources.getLocalizedString(activity, "not_net_connected"), Toast.LENGTH_SHORT).show();
			return;
		}

		showProgress(
				TcResources.getLocalizedString(activity, "connect_server"),
				true,
				cancelListener);
		AccountApi.validateKankanLogin(activity, new WebCallback() {

			@Override
			public void onResponse(WebResponse response) {
				dismissProgress();
				if (state == 5) {
					if (activity != null) {
						String message = null;
						if (response.data instanceof ApiUserValidation) {
							ApiUserValidation data = (ApiUserValidation) response.data;
							// On success the listener gets the validated user id and the game
							// token is stored. On failure the game token is cleared and the server
							// message, or "interface error" if empty, is reported; both paths
							// finish the activity.
							if (data.isSuccess() && data.validationData != null) {
								LoginListener listener = getListener(listenerId);
								if (listener != null) {
									listener.onResult(data.validationData.userId);;
									TrackUploader.trackEvent(activity, null, "sdk_login_success");
								}
								saveGameUserToken(data.validationData.gameToken);
								activity.finish();
								return;
							} else {
								PrefsUtil.putString(activity, "game_user_token", null);
								message = data.message;
							}
						}
						LoginListener listener = getListener(listenerId);
						if (listener != null) {
							listener.onResult(TextUtils.isEmpty(message) ? "interface error" : message);
						}
						activity.finish();
					}
				}
			}
		});
	}

	/**
	 * Fetches a fresh login URL and search key, shows the URL as a QR code and starts polling.
	 */
	private void requestLoginUrl() {
		if (!AppInfo.checkTabletDevice(activity)) {
			Toast.makeText(activity,
					TcResources.getLocalizedString(activity, "not_net_connected"), Toast.LENGTH_SHORT).show();
			return;
		}
		AccountApi.requestLoginUrl(new WebCallback() {

			@Override
			public void onResponse(WebResponse response) {
				if (response != null && response.data instanceof ApiLoginUrlReset) {
					ApiLoginUrlReset data = (ApiLoginUrlReset) response.data;
					if (data.isSuccess() && data.url != null) {
						Uri url = Uri.parse(data.url);
						// A response that arrives while the register dialog is open is dropped, so
						// polling does not restart behind the dialog.
						if (!registering) {
							searchKey = data.searchKey;
							if (!TextUtils.isEmpty(searchKey)) {
								showQrCode(url);
								pollLoginStatus(searchKey);

								// Starts the two-minute polling window checked in pollLoginStatus.
								loginUrlTime = System.currentTimeMillis();
							}
						}
					}
				}
			}

		});
	}

	/**
	 * Called when the user leaves the register dialog. Because the register click cleared
	 * searchKey, this normally requests a new login URL; the existing key is reused only if one is
	 * still set.
	 */
	public void restartLogin() {
		registering = false;
		if (searchKey != null) {
			pollLoginStatus(searchKey);
		} else {
			requestLoginUrl();
		}
	}
}
