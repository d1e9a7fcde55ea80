/*
 * Runs the home screen of a TV launcher. It builds the layout, then a HomePageController hands
 * back a navigation presenter that loads content once the network is up, and results arrive
 * through the HomeView methods. Pager classes are built by reflection and shown in a ViewPager
 * whose adapter reports an effectively endless count, so each adapter position maps to a pager by
 * position modulo pagerCount. Remote-key input is routed by hand and depends on whether content
 * has loaded. A broadcast receiver retries loading on connectivity changes, refreshes notices and
 * starts playback requests, and a resume more than 15 minutes after the last load rebuilds the
 * pages.
 */
package com.sysato.tv.homepage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.tv.AppConfig;
import com.sysato.tv.VideoUnlockPresenter;
import com.sysato.tv.activity.UserCenterActivity;
import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.dialog.ExitDialog;
import com.sysato.tv.helper.AnnouncementHelper;
import com.sysato.tv.helper.GameListRequest;
import com.sysato.tv.helper.ProfileSyncManager;
import com.sysato.tv.helper.SplashAdRequest;
import com.sysato.tv.helper.UserInfoSyncService;
import com.sysato.tv.launcher2.BasePager;
import com.sysato.tv.models.api.AdLoopModel;
import com.sysato.tv.models.api.ApiLauncherMainRecommendModel;
import com.sysato.tv.models.api.ApiStationGameList;
import com.sysato.tv.models.api.SettingInfo;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.player.qx.QxPlayerActivity;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.ActivityFinisher;
import com.sysato.tv.util.NetworkUtils;
import com.sysato.tv.view.LauncherTitlesView;
import com.sysato.tv.view.StateLoadingView;
import com.sysato.tv.view.RecyclingPagerAdapter;
import com.sysato.tv.view.StateErrorView;
import com.sysato.tv.view.layout.LauncherLayout;
import com.sysato.tv.view.pager.DirectionViewPager;
import com.sysato.tvbox.R;
import com.bravovio.ClientInfo;
import com.bravovio.ad.AdRegistry;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

import java.lang.reflect.Constructor;

public class LauncherActivity extends PlayerBaseActivity implements
        ExitDialog.OnExitListener, ProfileSyncManager.ProfileSyncListener,
        HomeContract.HomeView, LauncherLayout.ViewControlListener {
    private final int requestCodeBase = 1000;
    /**
     * One slot per pager class name, in the same order as pagerClassNames and pagerKeys. A slot is
     * null when that pager could not be built.
     */
    private BasePager[] pagers;
    private BasePager currentPager;
    private int pagerCount;
    /**
     * Adapter position modulo pagerCount, which is the slot in pagers of the page on screen.
     */
    private int currentIndex;
    /**
     * Raw adapter position of the selected page, which can be very large because the adapter count
     * reaches Integer.MAX_VALUE.
     */
    private int currentPosition;
    private String[] pagerClassNames;
    private String[] pageTitles;
    private String[] pageIds;
    private String[] pagerKeys;
    /**
     * Time of the last full load. onResume rebuilds the pages when more than 900000 ms (15
     * minutes) have passed since then.
     */
    private long startTime;
    private long resumeTime;
    /**
     * Passed to the constructor of the first pager built successfully and then cleared, so at most
     * one pager per build sees true. onResume sets it again before a rebuild.
     */
    private boolean firstLoad;
    /**
     * Set once titles arrive and cleared on a rebuild. While it is false, the connectivity
     * receiver retries loading and the arrow and Enter keys drive the loading or error view
     * instead of the pages.
     */
    private boolean hasContent;
    private ExitDialog pageStats;
    private AdLoopModel adLoop;
    private ResumeListener resumeListener;
    private VideoUnlockPresenter promptHelper;
    LauncherTitlesView.TitleClickListener titleClickListener = new LauncherTitlesView.TitleClickListener() {
        @Override
        public void onTitleClick(int titlePosition) {
            launcherLayout.setCurPos(0);
            // Keeps onPageSelected from scheduling titlePositionTask for every step of the loops
            // below. It is cleared at the end.
            switchingByTitle = true;
            if (pagerCount == 0) {
                return;
            }
            titlePosition = titlePosition % pagerCount;
            int distance;
            int oppositeDistance;
            // distance is the number of steps from currentIndex back to the title, wrapping
            // around, and oppositeDistance is the number of steps the other way. With 5 pagers,
            // currentIndex 1 and title 4: distance is (1-4+5)%5 = 2 and oppositeDistance is 3, so
            // pageSwitchLeft runs twice.
            distance = (currentIndex - titlePosition + pagerCount) % pagerCount;
            oppositeDistance = pagerCount - distance;

            // On a tie, the larger index decides the direction. With 4 pagers, currentIndex 0 and
            // title 2, both values are 2, so distance becomes 4 and pageSwitchRight runs twice.
            // From currentIndex 3 to title 1, oppositeDistance becomes 4 and pageSwitchLeft runs
            // twice.
            if (distance == oppositeDistance) {
                if (currentIndex > titlePosition)
                    oppositeDistance = pagerCount;
                else
                    distance = pagerCount;
            }

            if (distance > oppositeDistance) {
                for (int i = 0; i < oppositeDistance; i++)
                    viewPager.pageSwitchRight();
            } else {
                for (int i = 0; i < distance; i++)
                    viewPager.pageSwitchLeft();
            }
            switchingByTitle = false;
        }
    };
    private boolean switchingByTitle;
    /**
     * Bound to the main looper, so the recommend result posted from the network callback in
     * onCreate updates the top bar on the UI thread.
     */
    private final Handler handler =
            new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg == null)
                        return;
                    switch (msg.what) {
                        // Message 17 is sent by the loadLauncherRecommend callback, with the
                        // recommend data as obj.
                        case 17:
                            ApiLauncherMainRecommendModel.ApiLauncherMainRecommendData data =
                                    (ApiLauncherMainRecommendModel.ApiLauncherMainRecommendData)msg.obj;
                            if (data != null)
                            {
                                String bgUrl = data.imageUrl;
                                String widgetTitleBg = data.clickedImageUrl;
                                String url = data.redirectUrl;

                                launcherLayout.topBar.setRecommend(bgUrl, widgetTitleBg, url);
                            }
                            break;
                    }
                }
            };

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Once content is shown, network changes are ignored. Until then, each change
                // either retries loading or shows the error view.
                if (hasContent)
                    return;
                checkConnectivity();
            } else if ("com.sysato.tv.intent.action.update_system_notice".equals(action)) {
                // Reads the latest notice id from preferences, or -1 when none is stored, the same
                // way onResume does.
                int id = PrefsUtil.getInt("most_new_msg_id", -1);
                launcherLayout.topBar.setNoticeId(id);
            } else if("launcher_paly_video".equals(action)) {
            	int videoId = intent.getIntExtra("video_id", -1);
                int episodeId = intent.getIntExtra("episode_id", -1);

                WatchHistory watch = VideoDao.getWatchHistory(videoId, episodeId);
                // Plays locally only when a watch history entry exists for this video and episode
                // and its download is complete. Otherwise it shows a toast when Wi-Fi is off, or
                // passes the request to VideoUnlockPresenter.
                if(watch != null && VideoDao.isDownloadComplete(watch.videoId, watch.episodeIndex)) {
                	Intent downIntent = new Intent(LauncherActivity.this, QxPlayerActivity.class);

                	Bundle extras = new Bundle();
            		extras.putInt("video_id", videoId);
                    if(episodeId >=0) {
                    	extras.putInt("episode_id", episodeId);
                    }
                    // The history entry overrides the requested episode. A negative saved position
                    // is replaced by 0, so playback starts at the beginning.
                    if(watch!=null) {
                    	extras.putInt("episode_id", watch.episodeIndex);
                        extras.putString("site_type", watch.sourceType);
                        extras.putInt("cur_position",
                                watch.lastPosition >=0 ? watch.lastPosition : 0);
                    }
                    downIntent.putExtras(extras);
                    startActivity(downIntent);
                } else {
					if(!ClientInfo.wifiConnected)
					{
						Toast.makeText(LauncherActivity.this, R.string.error_info,
								Toast.LENGTH_SHORT).show();
					} else {
						promptHelper.setVideoAndEpisode(videoId, episodeId);
					}
				}
            }
        }	
    };

    private LauncherActivity.PagerAdapter pagerAdapter;
    private FrameLayout rootLayout;


	/**
	 * Navigation presenter used by checkConnectivity, showTitles, onResume and the error retry, so
	 * it must be set before any of them run.
	 */
	private HomeContract.HomeNavPresenter presenter;
	private LauncherLayout launcherLayout;

    private ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
            // position is the raw adapter position; the pager for it is found with position %
            // pagerCount.
            currentPosition = position;
            launcherLayout.setSelected(true);

            // Title clicks move the title themselves
            if (!switchingByTitle) {
                // Removing the pending task first means a quick run of swipes moves the title bar
                // once, 300 ms after the last selection.
                handler.removeCallbacks(titlePositionTask);
                handler.postDelayed(titlePositionTask, 300);
            }
            // The previous pager is told it lost selection before currentPager is replaced, and
            // then the new pager is told it gained it.
            if (currentPager != null && pagerKeys != null) {
                currentPager.pagerSelected(position, false);
            }
            currentIndex = position % pagerCount;
            currentPager = pagers[currentIndex];
            if (currentPager != null && pagerKeys != null) {
                currentPager.pagerSelected(position, true);
            }
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // While a pager exists, scrolling keeps the inherited idle timer stopped. With no
            // pager, scrolling restarts the timer.
            if (currentPager != null)
                idleTimer.cancel();
            else
                idleTimer.restart();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
        }
	};
    TitlePositionUpdater titlePositionTask = new TitlePositionUpdater();

    /**
     * Runs on the handler to move the title bar to currentIndex after swipes.
     */
    private class TitlePositionUpdater implements Runnable {
        @Override
        public void run() {
            titlesView.setTitlePosition(currentIndex);
        }
    }

	private StateLoadingView loadingView;
    private DirectionViewPager viewPager;
    private LauncherTitlesView titlesView;
    private StateErrorView errorView;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        registerPlayReceiver();
        // Starts the 15-minute window that onResume checks.
        startTime = System.currentTimeMillis();

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundResource(R.color.home_bg);
        // Built with rootLayout. The receiver uses it for playback requests, and onActivityResult
        // uses it for the VIP unlock check.
        promptHelper = new VideoUnlockPresenter(this, rootLayout);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        launcherLayout = new LauncherLayout(this);
        launcherLayout.setFocusable(false);
        rootLayout.addView(launcherLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);

        // presenter is assigned only in onResult. The onDone call on the next line relies on
        // this constructor having handed a presenter back.
        new HomePageController(this);
        presenter.onDone();

        // Bind Views
        launcherLayout.topBar.bind(this, launcherLayout);
        launcherLayout.titles.bind(this, launcherLayout);
        viewPager = launcherLayout.pager;
        titlesView = launcherLayout.titles;

        loadSettings();
        Preferences.setHasLiveTrySee(false);

        final Intent intent = getIntent();
        // An action_url extra on the starting intent is opened at once. onNewIntent does the same
        // for later intents.
        if (intent != null) {
            String actionUrl = intent.getStringExtra("action_url");
            if (!TextUtils.isEmpty(actionUrl)) {
                loadWithTimeout(actionUrl);
            }
        }

        addStateViews();

        // The result goes to gameListListener, which records the game package names.
        GameListRequest.fetchGameList(gameListListener);

        loadAdLoop();

		String welcomeAdUrl = getIntent().getStringExtra("welcome_ad_action");
		if (!TextUtils.isEmpty(welcomeAdUrl)) {
			loadWithTimeout(welcomeAdUrl);
		}


        //check announce
        AnnouncementHelper.showAnnouncement(LauncherActivity.this, 1);
        AnnouncementHelper.saveAnnouncements(LauncherActivity.this, 0);
        // check announce

        //get recommend data
        TvApi.loadLauncherRecommend(new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                if ((response != null)
                        && (response.result instanceof ApiLauncherMainRecommendModel)) {
                    ApiLauncherMainRecommendModel model = (ApiLauncherMainRecommendModel)response.result;

                    if (model.status.equals("success"))
                    {
                        ApiLauncherMainRecommendModel.ApiLauncherMainRecommendData data = model.recommendData;

                        // Sending through handler moves the data to the main thread, where case 17
                        // above handles it.
                        final Message msg = handler.obtainMessage(17, data);
                        handler.sendMessage(msg);
                    }
                }
            }
        });
        //get recommend data

        // 更新用户信息
        if (Preferences.isLoggedIn(this))
            UserInfoSyncService.startCheckService(this);
        pageStats = new ExitDialog();

        // 判断是链接是否可用
        checkConnectivity();
	}

    /**
     * Asks the presenter to load when the device is connected. Otherwise it shows the error view,
     * whose click retries.
     */
    private void checkConnectivity() {
        if (NetworkUtils.isConnected(this)) {
            presenter.attachNavView(this);
        } else {
            showError();
        }
    }

	@Override
    public final void createPagers(String[] classNames, String[] keys) {
        if ((keys == null)|| (keys.length <= 0))
            return;
        pagerKeys = keys;
        pagerClassNames = classNames;
        pagerCount = classNames.length;
        pagers = new BasePager[pagerCount];
        for (int i = 0; i < classNames.length; i++) {
            try {
                // Each class must have a public constructor taking (Activity, DirectionViewPager,
                // LauncherLayout, String, boolean). Any exception while loading or building it is
                // caught below.
                Class<?> clazz = Class.forName(classNames[i]);
                Constructor<?> constructor = clazz.getConstructor(Activity.class,
                        DirectionViewPager.class, LauncherLayout.class,
                        String.class, Boolean.TYPE);
                pagers[i] = (BasePager) constructor.newInstance(this,
                        viewPager,
                        launcherLayout,
                        pagerKeys[i],
                        firstLoad);
                // Only the first pager built after firstLoad was set receives true.
                firstLoad = false;
            } catch (Exception e) {
                // A failed pager stays null and is skipped. The other pagers are still built.
                pagers[i] = null;
            }
            if ((pagers == null) || (pagers[i] == null))
                continue;
            pagers[i].init();
        }

        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setLauncherLayout(launcherLayout);
        pagerAdapter = new PagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // 1073741823 is about half of the Integer.MAX_VALUE count the adapter reports for more
        // than one pager, which leaves room to page in either direction.
        viewPager.setCurrentItem(alignToRecommend(1073741823, pagerCount));
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onComplete() {

    }

    /**
     * Rounds position down to a multiple of pageCount and adds the recommend index, so the item
     * lands on the recommend page. With pageCount 5 and recommend at 2: 1073741823 / 5 =
     * 214748364, times 5 is 1073741820, plus 2 gives 1073741822, and 1073741822 % 5 = 2.
     */
    private int alignToRecommend(int position, int pageCount) {
        int currentLoop = position / pageCount;
        return currentLoop * pageCount + findRecommendIndex();
    }

    @Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN) {
            // Each key press resets the inherited idle timer, then stops it while a pager exists,
            // as onPageScrolled does.
            super.resetIdleTimer();
            if (currentPager != null) {
                idleTimer.cancel();
            }
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back is forwarded to the pager only when selectIndexInExpand returns true.
				// Otherwise it is consumed here, so Back does not leave the launcher through this
				// method.
				if (viewPager.selectIndexInExpand()) {
					viewPager.resetBackTableView();
					return viewPager.dispatchKeyEvent(event);
				}
                return true;
			case KeyEvent.KEYCODE_DPAD_UP:
                // Before content loads, Up moves selection from the centered state view to the
                // layout's position 2 and deselects the loading or error view. Down reverses this,
                // but only from position 2.
                if (hasContent) {
                    launcherLayout.KeyTop();
                } else {
                    if (!launcherLayout.isSelected()) {
                        launcherLayout.setCurPos(2);
                        launcherLayout.setSelected(true);
                        if (loadingView.isShown())
                            loadingView.setSelected(false);
                        if (errorView.isShown())
                            errorView.setSelected(false);
                    }
                }
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
                if (hasContent) {
                    launcherLayout.KeyBottom();
                } else {
                    if (launcherLayout.getCurPos() == 2) {
                        launcherLayout.setCurPos(1);
                        launcherLayout.setSelected(false);
                        if (loadingView.isShown())
                            loadingView.setSelected(true);
                        if (errorView.isShown())
                            errorView.setSelected(true);
                    }
                }
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left and Right reach the layout only once an adapter is set or selection is at
                // position 2.
                if (viewPager.getAdapter() != null
                        || launcherLayout.getCurPos() == 2) {
                    launcherLayout.KeyLeft();
                }
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (viewPager.getAdapter() != null
                        || launcherLayout.getCurPos() == 2) {
                    launcherLayout.KeyRight();
                }
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Volume keys return false so the system still handles them.
                return false;
			case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
				// Enter clicks the current layout view. Before content loads, it can instead click
				// the selected error view, which starts a retry. Any exception is swallowed and
				// the key is still consumed.
				try {
                    if (hasContent
                            || launcherLayout.getCurPos() == 2) {
                        View curView = launcherLayout.getCurrentView();
                        if (curView != null) {
                            curView.performClick();
                        }
                    } else if (errorView.isShown()
                            && errorView.isSelected()) {
                        errorView.performClick();
                    }
				}
				catch (Exception e) {
				}
                return true;
			case KeyEvent.KEYCODE_MENU:
                launcherLayout.showMenu();
				return true;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return true;
			default:
				return false;
			}
			return true;
		}
		return false;
	}

    @Override
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        titlesView.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
    }

    /**
     * The listener is called on every onResume, and a later call replaces the earlier listener.
     */
    public void setPlayerListener(ResumeListener playerListener) {
		this.resumeListener = playerListener;
	}

    @Override
	public void onResult(HomeContract.HomeNavPresenter navPresenter) {
        this.presenter = navPresenter;
    }

    @Override
	public void onFailed(String message) {
	}

    @Override
    public void showTitles(String[] titleArray, String[] pageIds) {
        hasContent = true;
        this.pageTitles = titleArray;
        this.pageIds = pageIds;
        titlesView.setPageTitles(titleArray);
        titlesView.requestLayout();
        titlesView.setTitleClickListener(titleClickListener);
        titlesView.setVisibility(View.VISIBLE);
        titlesView.setSelected(false);
        presenter.detachNavView(this);
    }

    @Override
	public void onSuccess(int state) {
        boolean isLogin = Preferences.isLoggedIn(getApplicationContext());
        launcherLayout.topBar.setLoggedIn(isLogin);
	}

    @Override
    public void onExit(String url) {
		loadWithTimeout(url);
	}

    @Override
    public void showPager() {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        launcherLayout.setSelected(true);
        launcherLayout.setCurPos(1);
        viewPager.setVisibility(View.VISIBLE);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		switch (id) {
		case 106:
			builder.setTitle(R.string.setting_change_user_line);
			builder.setCancelable(true);
			String[] lines = new String[]{
					getString(R.string.setting_domestic_line),
					getString(R.string.setting_oversea_line)
			};
			// The stored userLine preselects an item. The chosen index, 0 for the domestic line
			// and 1 for the oversea line, is saved and the dialog closes.
			builder.setSingleChoiceItems(lines, Preferences.userLine, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Preferences.setUserLine(LauncherActivity.this, which);
				}
			});
			break;
        case 109:
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.confirm_exit);
            // Not cancelable, so the exit confirmation closes only through one of its two buttons.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                    LauncherActivity.this.exitApp();
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            break;
        case 111:
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.user_privilege_login_tip);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Login goes through onNotLogined, which starts a profile sync with this
                    // activity as its listener.
                    LauncherActivity.this.onNotLogined();
                }
            });
            // A null listener still closes the dialog when Cancel is pressed.
            builder.setNegativeButton(R.string.dialog_cancel, null);
            break;
		default:
			return super.onCreateDialog(id);
		}
        return builder.create();
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
        unregisterSafely(connectivityReceiver);
        PrefsUtil.putBoolean("is_navigation_show_off", false);
	}

    /**
	 * 退出APP
	 */
	private void exitApp() {
		ActivityFinisher.finishActivity(this);
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String actionUrl = intent.getStringExtra("action_url");
            if (!TextUtils.isEmpty(actionUrl)) {
                loadWithTimeout(actionUrl);
            }
        }
    }

    @Override
    public void onNotLogined() {
        // Starts a profile sync, with this activity as both the context and the listener.
        ProfileSyncManager.create(getApplicationContext()).syncProfile(this, this);
    }

    @Override
    public void onLogined() {
        startActivity(new Intent(this, UserCenterActivity.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (currentPager != null) {
            currentPager.onPause();
            currentPager.pagerSelected(currentPosition, false);
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
        resumeTime = System.currentTimeMillis();
        // 900000 ms is 15 minutes. After that, the pages and titles are cleared, firstLoad is set
        // so the next createPagers passes true, and the presenter is asked to load again. The
        // first resume after onCreate never qualifies, because startTime was just set.
        if ((resumeTime - startTime) > 900000L) {
            startTime = System.currentTimeMillis();
            firstLoad = true;
            hasContent = false;
            viewPager.removeAllViews();
            titlesView.reset();
            presenter.attachNavView(this);
        }
        if (resumeListener != null)
			resumeListener.onResumeRefresh();

        boolean isLogin = Preferences.isLoggedIn(getApplicationContext());
        launcherLayout.topBar.setLoggedIn(isLogin);
		idleTimer.restart();

        int id = PrefsUtil.getInt("most_new_msg_id", -1);
        launcherLayout.topBar.setNoticeId(id);

        if (currentPager != null) {
            currentPager.onResume();
            currentPager.pagerSelected(currentPosition, true);
        }

        // 刷新头部标题栏
        if (!launcherLayout.topBar.isLoaded()) {
            launcherLayout.topBar.load();
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    /**
     * Returns the first index whose page id is "recommend", or 0 when none matches or pageIds is
     * not set.
     */
    private int findRecommendIndex() {
        if (pageIds == null || pageIds.length == 0)
            return 0;
        for (int i = 0; i < pageIds.length; i++) {
            if (pageIds[i].equals("recommend"))
                return i;
        }
        return 0;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		// The switch reads resultCode, and codes 1000 and 1001 are forwarded to every built pager.
		// Separately, a RESULT_OK for request 16 that carries is_login_success triggers the VIP
		// unlock check.
		int codeBase = resultCode;
        switch (codeBase) {
            case 1000:
            case 1001:
                if (pagerClassNames != null) {
                    for (int i = 0; i < pagerCount; i++) {
                        // Null slots left by failed constructions are skipped.
                        if (pagers[i] == null)
                            continue;
                        pagers[i].onActivityResult(requestCode, resultCode, data);
                    }
                }
                break;
        }
        if (requestCode == 16 && resultCode == RESULT_OK) {
            if (data != null && data.getBooleanExtra("is_login_success", false))
                promptHelper.checkVipUnlock();
        }
	}

    /**
     * For each game in a successful response, its package name is saved in preferences. A null or
     * empty list adds nothing.
     */
    private WebCallback gameListListener = new WebCallback() {
        @Override
        public void onResponse(WebResponse response) {
            if (response != null && response.result != null) {
                if (response.result instanceof ApiStationGameList) {
                    gameList = (ApiStationGameList) response.result;
                    if (gameList.status.equals("success")) {
                        ApiStationGameList.GameItem[] items = gameList.gameItems;
                        if (items != null && items.length > 0) {
                            for(ApiStationGameList.GameItem item:items){
                                Preferences.addGamePackage(LauncherActivity.this, item.packageName);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Holds the last game list response, set by gameListListener.
     */
    public ApiStationGameList gameList;

    /**
     * Keeps the splash ad loop result in adLoop and ignores any other response type.
     */
    private void loadAdLoop() {
        SplashAdRequest.fetchSplashAd(new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                if (response != null && response.result instanceof AdLoopModel) {
                    adLoop = (AdLoopModel)response.result;
                }
            }
        });
    }

    /**
     * Applies the remote settings: adErrorTrack turns ads on or off in AdRegistry, and tvPayUrl
     * goes into AppConfig.
     */
    private void loadSettings() {
        // 加载Setting接口
        TvApi.loadTvSetting(new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                if(response != null && response.result != null && response.result instanceof SettingInfo)
                {
                    SettingInfo info = (SettingInfo)response.result;
                    AdRegistry.setAdsEnabled(info.adErrorTrack);
                    AppConfig.setCurrentValue(info.tvPayUrl);
                }
            }
        });
    }

    /**
     * Maps the endless adapter positions onto the pagers array with position % pagerCount.
     */
    private class PagerAdapter extends RecyclingPagerAdapter {
        @Override
        public int getCount() {
            // More than one pager gives a count of Integer.MAX_VALUE for endless paging. An array
            // with at most one slot gives 1, and no array gives 0.
            return pagers != null ? (pagers.length > 1 ? Integer.MAX_VALUE : 1) : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE, so notifyDataSetChanged rebuilds every page.
            return -2;
        }

        @Override
        public View createPageView(int listPosition, View convertView, ViewGroup parent) {
            View pagerView = null;

            if (pagerCount == 0) {
                return null;
            }
            int pageindex = listPosition % pagerCount;
            // A slot left null by a failed construction yields no view.
            if (pagers[pageindex] == null)
                return null;
            pagerView = pagers[pageindex].getView(listPosition, convertView);

            // init runs again each time a page view is created, not only after construction in
            // createPagers.
            pagers[pageindex].init();
            // Marks the new view selected when it is the current item and the pager holds
            // selection.
            if (listPosition == viewPager.getCurrentItem()
                    && viewPager.isSelected()) {
                pagerView.setSelected(true);
            }
            return pagerView;
        }

        @Override
        public int getItemViewType(int position) {
            // Each pager index is its own view type, matching the one bin per pager that
            // getBinCount reports.
            return pagerCount != 0 ? position % pagerCount : 0;
        }

        @Override
        public int getBinCount() {
            return pagerCount;
        }
    }

    /**
     * Both views are centered over the content and share one LayoutParams object; loading starts
     * visible and error starts hidden. This must run before checkConnectivity, because showError
     * uses both views.
     */
    private void addStateViews() {
        FrameLayout.LayoutParams relativeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.gravity = Gravity.CENTER;

        loadingView = new StateLoadingView(this);
        LauncherActivity.this.addContentView(loadingView, relativeParams);
        loadingView.setVisibility(View.VISIBLE);
        errorView = new StateErrorView(this);
        LauncherActivity.this.addContentView(errorView, relativeParams);
        errorView.setVisibility(View.GONE);
    }

    /**
     * One receiver covers connectivity, notice updates and play requests, and onDestroy
     * unregisters it.
     */
    private void registerPlayReceiver() {
        IntentFilter filter = new IntentFilter();
    	filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.sysato.tv.intent.action.update_system_notice");
        filter.addAction("launcher_paly_video");
    	registerReceiver(connectivityReceiver, filter);	
    }

    /**
     * Called from onResume on every resume, once set through setPlayerListener.
     */
    public interface ResumeListener {
		void onResumeRefresh();
	}

    @Override
    public void showError() {
        errorView.messageText.setText(R.string.error_info);
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        launcherLayout.setSelected(false);
        errorView.setSelected(true);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                launcherLayout.setSelected(true);
                launcherLayout.setCurPos(1);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        presenter.attachNavView(LauncherActivity.this);
                    }
                }, 1000);
            }
        });
    }

    @Override
    public void onTooManyLogin() {
        launcherLayout.refresh();
    }
}
