/*
 * Shows a TV home screen with three pages, history, favorites and downloads, each drawn by a
 * RecordPageView inside a LinearLayout, plus a LauncherTitlesView tab strip above a
 * DirectionViewPager. Remote-control keys arrive in handleKeyEvent, which moves focus between the
 * tab strip (focusState 0) and the current page's list (focusState 1) and opens menus through the
 * managed-dialog calls showDialog and onCreateDialog. Menu choices come back as ItemAction codes
 * to performHistoryAction, performFavoriteAction or performDownloadAction, which change the
 * database or the download manager and then rebind the page. Lists load from VideoDao and
 * DownloadManager on a background thread after a short pause, or at once on the main thread when a
 * broadcast asks for an update. A self-rescheduling runnable on the main-looper handler redraws
 * the download page every second while a download is active; it is started by a resume or a
 * started download and stopped in onPause.
 */
package com.sysato.tv.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.FavoriteVideo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.download.task.DownloadManager;
import com.sysato.tv.activity.base.BaseVideoActivity;
import com.sysato.tv.dialog.FeedbackDialog;
import com.sysato.tv.helper.FavouriteSyncHelper;
import com.sysato.tv.helper.VideoRepository;
import com.sysato.tv.models.api.SearchRecommendModel;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.player.qx.QxPlayerActivity;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.ContentCache;
import com.sysato.tv.util.DownloadPathManager;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tv.view.LauncherTitlesView;
import com.sysato.tv.view.RecordPageView;
import com.sysato.tv.view.RecyclingPagerAdapter;
import com.sysato.tv.view.pager.DirectionViewPager;
import com.sysato.tvbox.R;
import com.bravovio.ClientInfo;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Home launcher activity whose content view is built in createContentView instead of onCreate,
 * with the receiver released in releaseResources.
 */
public class HomeActivity extends BaseVideoActivity {
	private static final String TAG = HomeActivity.class.getCanonicalName();

	/**
	 * Entries offered in the item and settings menus; code is the int that the perform*Action
	 * methods and showActionDialog compare against, and labelResId is the menu text that toLabels
	 * reads.
	 */
	enum ItemAction {
		PLAY(0, R.string.play), START(1, R.string.start_download), STOP(2, R.string.stop_download), DELETE(4,
				R.string.del_download), CLEAR(5, R.string.clear_download), LINE_SETTING(7, R.string.setting_change_user_line),
		HISTORY_DELETE(8, R.string.histyory_delete), HISTORY_CLEAR(9, R.string.history_clear),
		FAVOR_DELETE(10, R.string.favorite_delete), FAVOR_CLEAR(11, R.string.favorite_clear), DETAIL(12, R.string.detail), PLAY_FEEDBACK(13, R.string.play_feedback);

		/**
		 * Codes are not contiguous (3 and 6 are absent), so they can't be used as list indexes;
		 * menus map a row index back to an entry through their own action list.
		 */
		int code;
		int labelResId;

		ItemAction(int code, int labelResId) {
			this.code = code;
			this.labelResId = labelResId;
		}
	}

	/**
	 * Serves the three page layouts built in createContentView, so pages are never inflated or
	 * recycled here; position modulo pageCount keeps any position inside the array.
	 */
	private class HomePagerAdapter extends RecyclingPagerAdapter {
		@Override
		public View createPageView(int position, View convertView, ViewGroup parent) {
			return pageLayouts[position % pageCount];
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		/**
		 * Does nothing, so this adapter never detaches or frees the prebuilt page layouts; they
		 * stay for the life of the activity.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		/**
		 * Returns -1, which ViewPager treats as POSITION_UNCHANGED, so a data-set change keeps the
		 * existing page views in place.
		 */
		@Override
		public int getItemPosition(Object object) {
			return -1;
		}
	}

	/**
	 * Builds the start of the download item menu from the status: 1 offers STOP, 0, 3 and 4 offer
	 * START, 2 offers PLAY, and any other status gets no first entry. DELETE and CLEAR are always
	 * appended, so status 1 yields [STOP, DELETE, CLEAR].
	 */
	private ArrayList<ItemAction> buildDownloadActions(DownloadInfo download) {
		ArrayList<ItemAction> actions = new ArrayList<ItemAction>();
		if (download.status == 1) {
			actions.add(ItemAction.STOP);
		} else if (download.status == 0 || download.status == 3
				|| download.status == 4) {
			actions.add(ItemAction.START);
		} else if (download.status == 2) {
			actions.add(ItemAction.PLAY);
		}

		actions.add(ItemAction.DELETE);
		actions.add(ItemAction.CLEAR);

		return actions;
	}

	/**
	 * One layout and one page view per page, indexed 0 history, 1 favorites, 2 downloads, matching
	 * the titles order.
	 */
	private LinearLayout pageLayouts[];
	private RecordPageView pageViews[];
	private ArrayList<DownloadInfo> downloadList;
	private ArrayList<WatchHistory> historyList;
	private LauncherTitlesView titlesView;

	private DirectionViewPager viewPager;

	final private String videoUrlFormat = "truecolor-kankan://videos/%d";
	private HomePagerAdapter pagerAdapter;

	/**
	 * Index of the shown page; selectPage keeps it in 0..pageCount-1 by wrapping around.
	 */
	private int currentPage;

	private int pageCount = 3;
	/**
	 * 0 while the tab strip holds focus and 1 while the current page's list does; switchFocus is
	 * the only place it changes.
	 */
	private int focusState;
	private ArrayList<FavoriteVideo> favoriteList;

	/**
	 * Posts to the main looper, so the runnables it runs may touch views.
	 */
	private Handler handler4 = new Handler(Looper.getMainLooper());

	private int screenWidth;

	private int screenHeight;

	/**
	 * Set true by the play/pause key and false by enter/centre, then reset after a history item
	 * starts loading.
	 */
	private boolean playPressed;

	/**
	 * Runs on the main thread because it is registered without a handler, so its calls can't
	 * interleave with createContentView, which sets up pageViews after registering it.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sysato.tv.intent.action.update_history".equals(action)) {
				loadHistory(true);
			} else if ("com.sysato.tv.intent.action.update_favorite".equals(action)) {
				loadFavorites(true);
			} else if ("com.sysato.tv.intent.action.download_update".equals(action)) {
				// Reloads the download list only while something is downloading; other download
				// broadcasts leave the page as it is.
				if (DownloadManager.hasActiveDownload()) {
					dispatchPlayMessage(true);
				}
			} else if ("com.sysato.tv.intent.action.finish_clean_download_video".equals(action)) {
				// When the last download is gone, focus goes back to the tab strip before
				// rebinding, so it isn't left on an empty list.
				if (downloadList.size() == 0) {
					switchFocus(0, false);
				}
				pageViews[2].setData(downloadList);
			}
		}

	};

	/**
	 * Splits the recommendations evenly over the pages by integer division. With 10 items and 3
	 * pages each page gets 3 (items 0-2, 3-5, 6-8) and item 9 is not shown; with fewer items than
	 * pages every page gets an empty sublist.
	 */
	private WebCallback recommendListener = new WebCallback() {
		@Override
		public void onResponse(WebResponse response) {
			if (response != null && response.data instanceof SearchRecommendModel) {
				SearchRecommendModel model = (SearchRecommendModel) response.data;
				if (model.status.equals("success")) {
					List<SearchRecommendModel.SearchRecommendItem> list = model.data;
					int recommendEachTime = list.size() / pageCount;
					for (int i = 0; i < pageCount; ++i) {
						pageViews[i].setRecommendData(list.subList(i * recommendEachTime, (i + 1) * recommendEachTime));
					}
				}
			}
		}
	};

	private boolean resumedOnce = false;

	/**
	 * Moving from the tab strip to the list deselects the titles and focuses the page; moving back
	 * does the reverse. The left flag is only passed on when focus is already in the list and
	 * stays there; a real change of state ignores it.
	 */
	private void switchFocus(int nFocus, boolean left) {
		if (focusState != nFocus) {
			if (focusState == 0) {
				titlesView.setSelected(false);
				pageViews[currentPage].setFocused(true, false);
			} else {
				pageViews[currentPage].setFocused(false, false);
				titlesView.setSelected(true);
			}
			focusState = nFocus;
		} else {
			if (focusState == 1) {
				pageViews[currentPage].setFocused(true, left);
			}
		}
	}

	/**
	 * Interval in milliseconds between download page redraws.
	 */
	private static long REFRESH_DELAY = 1000;

	/**
	 * Reschedules itself only while a download is active, but always redraws once, so the last
	 * pass after a download ends still shows the final state.
	 */
	private Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			if (DownloadManager.hasActiveDownload()) {
				handler4.postDelayed(this, REFRESH_DELAY);
			}
			pageViews[2].setData(downloadList);
		}

	};

	/**
	 * Order matters: the page views must exist before selectPage and the loaders run, because both
	 * write into pageViews.
	 */
	@Override
	protected View createContentView(Bundle savedInstanceState) {

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sysato.tv.intent.action.update_history");
		filter.addAction("com.sysato.tv.intent.action.update_favorite");
		filter.addAction("com.sysato.tv.intent.action.download_update");
		filter.addAction("com.sysato.tv.intent.action.finish_clean_download_video");
		// Registered here and unregistered in releaseResources.
		registerReceiver(updateReceiver, filter);
		resumeFromIntent();
		View rootView = LayoutInflater.from(this).inflate(R.layout.activity_home, null);

		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		titlesView = new LauncherTitlesView(this);
		titlesView.setPageTitles(new String[] { getResources().getString(R.string.history),
				getResources().getString(R.string.favorite), getResources().getString(R.string.download) });
		titlesView.measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST));
		int titleWidth = titlesView.getMeasuredWidth();
		int titleHeight = titlesView.getMeasuredHeight();
		LinearLayout titleContainer = (LinearLayout) rootView.findViewById(R.id.home_title_container);
		// Top padding scales with screen width against a 1920 base: 1920 pixels gives 30, 1280
		// gives 20.
		titleContainer.setPadding(0, screenWidth * 30 / 1920, 0, 0);
		titleContainer.addView(titlesView, new LayoutParams(titleWidth, titleHeight));

		viewPager = (DirectionViewPager) rootView.findViewById(R.id.home_viewpager);
		viewPager.setOffscreenPageLimit(-1);
		titlesView.setSelected(true);
		titlesView.setTitleClickListener(new LauncherTitlesView.TitleClickListener() {
			@Override
			public void onTitleClick(int pos) {
				selectPage(pos);
			}
		});

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				selectPage(position % pageCount);
			}
		});

		pageViews = new RecordPageView[pageCount];
		pageLayouts = new LinearLayout[pageCount];

		// The selection drawable is set only so its padding can be read into rect; the background
		// is then made transparent.
		viewPager.setBackgroundResource(R.drawable.launcher_item_select_bg);
		Rect rect = new Rect();
		viewPager.getBackground().getPadding(rect);
		int padding = rect.left;
		viewPager.setBackgroundColor(Color.TRANSPARENT);
		for (int i = 0; i < pageCount; i++) {
			pageViews[i] = new RecordPageView(this);
			pageViews[i].setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Every page shares the recommendation listener; only the item listeners differ per
			// page below.
			pageViews[i].setRecommendClickListener(recommendClickListener);
			pageLayouts[i] = new LinearLayout(this);
			pageLayouts[i].setOrientation(LinearLayout.VERTICAL);
			pageLayouts[i].setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			pageLayouts[i].addView(pageViews[i]);
		}

		pageViews[0].setRecordCLickListener(historyClickListener);
		pageViews[1].setFavouriteCLickListener(favoriteClickListener);
		pageViews[2].setDownloadCLickListener(downloadClickListener);

		// The intent may ask for a start page. Values of 2 or more are clamped to 2; a negative
		// value is passed on and wrapped to 2 by selectPage.
		int select = this.getIntent().getIntExtra("activity_current_type", 0);

		pagerAdapter = new HomePagerAdapter();

		viewPager.setAdapter(pagerAdapter);

		if (select >= (pageCount - 1)) {
			select = pageCount - 1;
		}

		// currentPage starts at 0, so page 0 needs no selection call.
		if (currentPage != select) {
			selectPage(select);
		}

		// All three lists start loading in the background, each first showing its loading state.
		dispatchPlayMessage(false);
		loadHistory(false);
		loadFavorites(false);

		// Only requests the search recommendations; the response is handled by recommendListener.
		checkLoginAndVip();
		playPressed = false;
		return rootView;
	}

	/**
	 * A click on a download item plays it when status is 2, resumes it when status is 0 (needs
	 * network and a usable save directory), and otherwise only shows a not-finished toast.
	 */
	private View.OnClickListener downloadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (null != tag && tag instanceof DownloadInfo) {
				DownloadInfo dl = (DownloadInfo) tag;
				if (2 == dl.status) {
					performDownloadAction(ItemAction.PLAY.code, dl);
				} else if (dl.status == 0) {
					if (!ClientInfo.wifiConnected) {
						Toast.makeText(HomeActivity.this, R.string.no_network_redownload_tip, Toast.LENGTH_SHORT).show();
						return;
					}
					if (DownloadPathManager.ensureDirectory(dl.savePath)) {
						DownloadManager.resumeDownload(HomeActivity.this, dl.videoId, dl.episode);
						// Starts the once-a-second refresh so the page shows the download's
						// progress.
						showLoginDialog();
					} else {
						Toast.makeText(HomeActivity.this, R.string.download_file_error, Toast.LENGTH_LONG).show();
					}
				} else {
					ToastUtil.showToastRes(HomeActivity.this, R.string.download_not_finish, Toast.LENGTH_SHORT);
				}
			}
		}

	};

	/**
	 * A fully downloaded history entry plays at once from its last position without a network
	 * check; anything else needs network and is loaded through the inherited loadVideo.
	 */
	private View.OnClickListener historyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null && tag instanceof WatchHistory) {
				WatchHistory history = (WatchHistory) tag;
				if (VideoDao.isDownloadComplete(history.videoId, history.episodeIndex)) {
					Intent intent = new Intent(HomeActivity.this, QxPlayerActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("video_id", history.videoId);
					if (history.episodeIndex >= 0) {
						bundle.putInt("episode_id", history.videoId);
					}
					if (null != history) {
						// Overwrites the episode_id put above, so the value passed to the player
						// is the history entry's episode index.
						bundle.putInt("episode_id", history.episodeIndex);
						bundle.putString("site_type", history.sourceType);
						bundle.putInt("cur_position", history.lastPosition >= 0 ? history.lastPosition : 0);
					}
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					if (!ClientInfo.wifiConnected) {
						Toast.makeText(HomeActivity.this, R.string.error_info, Toast.LENGTH_SHORT).show();
						return;
					}
					// Cleared before loading so the inherited loader starts without an unlock type
					// from an earlier request.
					unlockType = null;
					loadVideo(v, history.videoId, history.episodeIndex);
					playPressed = false;
				}
			}
		}
	};

	/**
	 * The network check runs before the tag is examined, so without network no click does anything
	 * but show the toast.
	 */
	private View.OnClickListener favoriteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (!ClientInfo.wifiConnected) {
				Toast.makeText(HomeActivity.this, R.string.error_info, Toast.LENGTH_SHORT).show();
				return;
			}
			if (tag instanceof FavoriteVideo) {
				FavoriteVideo favoriteVideo = (FavoriteVideo) tag;
				Intent intent = new Intent();
				intent.setClass(HomeActivity.this, VideoDetailActivity.class);
				intent.putExtra("video_id", favoriteVideo.videoId);
				startActivity(intent);
			}
		}
	};

	private View.OnClickListener recommendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SearchRecommendModel.SearchRecommendItem item = (SearchRecommendModel.SearchRecommendItem) v.getTag();
			if (item != null) {
				loadWithTimeout(String.format(videoUrlFormat, item.id));
			}
		}
	};

	/**
	 * Runs one menu choice for a download. PLAY starts the player and, when watch history exists,
	 * resumes from its position; START needs network and a directory; STOP pauses; DELETE asks for
	 * confirmation in dialog 1005; other codes go through showActionDialog.
	 */
	protected void performDownloadAction(int action, DownloadInfo download) {
		int videoId = download.videoId;
		int episodeIndex = download.episode;
		String filePath = download.savePath;
		if (action == ItemAction.PLAY.code) {
			Intent intent = new Intent(HomeActivity.this, QxPlayerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("video_id", videoId);
			if (episodeIndex >= 0) {
				bundle.putInt("episode_id", episodeIndex);
			}

			// History overrides the episode index and adds the resume position; a negative
			// position such as -1 becomes 0 so playback starts at the beginning.
			WatchHistory history = VideoDao.getWatchHistory(videoId, episodeIndex);
			if (null != history) {
				bundle.putInt("episode_id", history.episodeIndex);
				bundle.putString("site_type", history.sourceType);
				bundle.putInt("cur_position", history.lastPosition >= 0 ? history.lastPosition : 0);
			}
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (action == ItemAction.START.code) {
			if (!ClientInfo.wifiConnected) {
				Toast.makeText(HomeActivity.this, R.string.no_network_redownload_tip, Toast.LENGTH_SHORT).show();
				return;
			}
			if (DownloadPathManager.ensureDirectory(filePath)) {
				DownloadManager.resumeDownload(HomeActivity.this, videoId, episodeIndex);
				showLoginDialog();
			} else {
				Toast.makeText(HomeActivity.this, R.string.download_file_error, Toast.LENGTH_LONG).show();
			}

		} else if (action == ItemAction.STOP.code) {
			DownloadManager.pauseDownload(HomeActivity.this, videoId, episodeIndex);
		} else if (action == ItemAction.DELETE.code) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("download_info", download);
			// The item rides in the dialog arguments, and onCreateDialog reads it back under the
			// same key.
			showDialog(1005, bundle);
		} else {
			showActionDialog(action);
		}

	}

	/**
	 * FAVOR_DELETE removes the row from the database first, then drops the first in-memory entry
	 * with the same video id and rebinds page 1; DETAIL opens the detail screen; anything else
	 * goes to showActionDialog.
	 */
	public void performFavoriteAction(int action, FavoriteVideo vf) {
		if (action == ItemAction.FAVOR_DELETE.code) {
			final int videoId = vf.videoId;
			VideoDao.deleteFavorite(HomeActivity.this, videoId);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The break right after remove ends the for-each loop before its iterator
					// advances again, which would otherwise throw ConcurrentModificationException.
					for (FavoriteVideo video : favoriteList) {
						if (video.videoId == videoId) {
							favoriteList.remove(video);
							if (favoriteList == null || favoriteList.size() == 0) {
								switchFocus(0, false);
							}
							pageViews[1].setData(favoriteList);
							break;
						}
					}
				}
			});
		} else if (action == ItemAction.DETAIL.code) {
			Intent intent = new Intent(this, VideoDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("video_id", vf.videoId);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			showActionDialog(action);
		}
	}

	/**
	 * Mirrors performFavoriteAction for the history page, with PLAY_FEEDBACK also opening a
	 * feedback dialog for the entry.
	 */
	public void performHistoryAction(int action, WatchHistory history) {
		if (action == ItemAction.HISTORY_DELETE.code) {
			final int videoId = history.videoId;
			VideoDao.deleteHistory(videoId);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only the first entry with this video id leaves the in-memory list, and the
					// break stops the loop before the iterator sees the removal.
					for (WatchHistory his : historyList) {
						if (his.videoId == videoId) {
							historyList.remove(his);
							if (historyList == null || historyList.size() == 0) {
								switchFocus(0, false);
							}
							pageViews[0].setData(historyList);
							break;
						}
					}
				}
			});
		} else if (action == ItemAction.DETAIL.code) {
			Intent intent = new Intent(this, VideoDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("video_id", history.videoId);
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (action == ItemAction.PLAY_FEEDBACK.code) {
			FeedbackDialog dialog = new FeedbackDialog(HomeActivity.this, history);
			// Returning false leaves every key to the dialog's own handling.
			dialog.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					return false;
				}
			});
			dialog.show();
		} else {
			showActionDialog(action);
		}
	}

	/**
	 * Handles only key-down events and returns true for each key it knows, so those keys don't
	 * fall through to default handling; key-up events and other keys return false.
	 */
	@Override
	public boolean handleKeyEvent(KeyEvent event) {

		int action = event.getAction();
		int keyCode = event.getKeyCode();

		if (action == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			// With focus in the list the menu key opens the item menu for the focused entry (1007,
			// 1008 or 1004 by page); with focus on the tab strip it opens the clear-all
			// confirmation for the page (101, 102 or 1006).
			case KeyEvent.KEYCODE_MENU: {
				if (focusState == 1) {
					if (pageViews[currentPage].isRecommendShown()) {
						// 如果是推荐页，便不响应菜单键
						return true;
					}
					// The focused item view carries its record as its tag, which the dialog
					// builder reads back from the bundle.
					Object data = pageViews[currentPage].getCurrentView().getTag();
					Bundle bundle = new Bundle();
					switch (currentPage) {
					case 0:
						bundle.putSerializable("history_info", (WatchHistory) data);
						showDialog(1007, bundle);
						break;
					case 1:
						bundle.putParcelable("favorite_info", (FavoriteVideo) data);
						showDialog(1008, bundle);
						break;
					case 2:
						bundle.putParcelable("download_info", (DownloadInfo) data);
						showDialog(1004, bundle);
						break;
					}
				} else {
					int dialogId = 0;
					switch (currentPage) {
					case 0:
						dialogId = 101;
						break;
					case 1:
						dialogId = 102;
						break;
					case 2:
						dialogId = 1006;
						break;
					default:
						return true;
					}
					showDialog(dialogId);
				}
				return true;
			}
			// Clicks the focused item like enter does, but records that the play key was used.
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
				playPressed = true;
				if (focusState == 1) {
					pageViews[currentPage].getCurrentView().callOnClick();
				}
				return true;
			}
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER: {
				playPressed = false;
				if (focusState == 1) {
					pageViews[currentPage].getCurrentView().callOnClick();
					return true;
				}
				return true;
			}
			// Leaves the page only when focus is on the tab strip or the list can't move further
			// left; selectPage then wraps from page 0 to page 2.
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				if (focusState == 0 || !pageViews[currentPage].moveLeft()) {
					pageViews[currentPage].setFocused(false, false);
					selectPage(currentPage - 1);
				}
				return true;
			}
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				if (focusState == 0 || !pageViews[currentPage].moveRight()) {
					pageViews[currentPage].setFocused(false, false);
					selectPage(currentPage + 1);
				}
				return true;
			}
			// When the list can't move further up, focus returns to the tab strip.
			case KeyEvent.KEYCODE_DPAD_UP: {
				if (focusState == 1) {
					if (!pageViews[currentPage].moveUp()) {
						switchFocus(0, false);
					}
				}
				return true;
			}
			case KeyEvent.KEYCODE_DPAD_DOWN: {
				// Focus enters the list only when the page shows one, so a loading or empty page
				// keeps focus on the tab strip.
				if (focusState == 0 && pageViews[currentPage].isListShown()) {
					switchFocus(1, false);
				} else if (focusState == 1) {
					pageViews[currentPage].moveDown();
				}
				return true;
			}
			// Volume keys are reported as handled here.
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				return true;
			case KeyEvent.KEYCODE_BACK: {
				// The player listener is detached before finishing so no callback reaches the
				// closing activity.
				if (playerBinder != null) {
					playerBinder.setListener(null);
					playerBinder = null;
				}
				ContentCache.clearAll();
				finish();
				return true;
			}
			}
		}

		return false;
	}

	/**
	 * Changes page with wrap-around and keeps focus on a page that can take it. isLeft is worked
	 * out before wrapping: from page 0, pageId -1 counts as left and becomes 2; from page 2,
	 * pageId 3 counts as right and becomes 0.
	 */
	private void selectPage(int pageId) {
		if (pageId != currentPage) {
			boolean isLeft = false;
			if (currentPage > pageId) {
				isLeft = true;
			}
			if (pageId < 0) {
				pageId = pageCount - 1;
			}
			if (pageId >= pageCount) {
				pageId = 0;
			}
			pageViews[currentPage].clearFocus();
			currentPage = pageId;
			viewPager.setCurrentItem(currentPage);
			titlesView.setTitlePosition(pageId);
			// If focus was in the list and the new page shows no list, focus moves to the tab
			// strip; otherwise it stays in the new page's list.
			if (focusState == 1) {
				if (!pageViews[currentPage].isListShown()) {
					switchFocus(0, isLeft);
				} else {
					switchFocus(1, isLeft);
				}
			}

		}

	}

	/**
	 * With sync true the database is read on the calling thread and bound at once; otherwise the
	 * page shows loading, a worker thread waits about 500 ms, queries, and posts the bind to the
	 * main thread through handler4.
	 */
	private void loadHistory(boolean sync) {
		if (sync) {
			historyList = VideoDao.getRecentHistory(-1);
			pageViews[0].setData(historyList);
		} else {
			pageViews[0].showLoading();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// wait needs the monitor it is called on, so the pause synchronizes on the
					// runnable itself; an interrupt only ends the pause early.
					synchronized (this) {
						try {
							wait(500);
						} catch (InterruptedException e) {
						}
					}
					historyList = VideoDao.getRecentHistory(-1);
					handler4.post(new Runnable() {
						@Override
						public void run() {
							pageViews[0].setData(historyList);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Same two-path loading as loadHistory, for favorites on page 1.
	 */
	private void loadFavorites(boolean sync) {
		if (sync) {
			favoriteList = VideoDao.getFavoriteVideos(-1);
			pageViews[1].setData(favoriteList);
		} else {
			pageViews[1].showLoading();
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (this) {
						try {
							wait(500);
						} catch (InterruptedException e) {
						}
					}
					favoriteList = VideoDao.getFavoriteVideos(-1);
					handler4.post(new Runnable() {
						@Override
						public void run() {
							pageViews[1].setData(favoriteList);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Same two-path loading for the download list on page 2, posting the bind with runOnUiThread
	 * instead of handler4.
	 */
	private void dispatchPlayMessage(boolean sync) {
		if (sync) {
			downloadList = DownloadManager.getDownloadList();
			pageViews[2].setData(downloadList);
		} else {
			pageViews[2].showLoading();
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (this) {
						try {
							wait(500);
						} catch (InterruptedException e) {
						}
					}
					downloadList = DownloadManager.getDownloadList();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pageViews[2].setData(downloadList);
						}
					});
				}
			}).start();

		}
	}

	/**
	 * Maps the clear and line-setting codes to their dialog ids (1006, 106, 101, 102) and shows
	 * that dialog; any other code shows nothing. It returns true in every branch.
	 */
	private boolean showActionDialog(int action) {
		int dialogId = 0;
		if (action == ItemAction.CLEAR.code) {
			dialogId = 1006;
		} else if (action == ItemAction.LINE_SETTING.code) {
			dialogId = 106;
		} else if (action == ItemAction.HISTORY_CLEAR.code) {
			dialogId = 101;
		} else if (action == ItemAction.FAVOR_CLEAR.code) {
			dialogId = 102;
		} else {
			return true;
		}
		showDialog(dialogId);
		return true;
	}

	private void checkLoginAndVip() {
		TvApi.loadSearchRecommend(recommendListener);
	}

	/**
	 * Cancels any pending refresh before posting a new one, so at most one refreshRunnable is
	 * queued.
	 */
	private void showLoginDialog() {
		cancelRefresh();
		handler4.postDelayed(refreshRunnable, REFRESH_DELAY);
	}

	private void cancelRefresh() {
		handler4.removeCallbacks(refreshRunnable);
	}

	/**
	 * Builds a fresh list for each menu, so inserting item-specific actions at the front never
	 * changes another menu's list.
	 */
	private ArrayList<ItemAction> openVipService() {
		ArrayList<ItemAction> actions = new ArrayList<ItemAction>();
		actions.add(ItemAction.LINE_SETTING);
		actions.add(ItemAction.PLAY_FEEDBACK);
		return actions;
	}

	@Override
	protected void releaseResources() {
		unregisterSafely(updateReceiver);
	}

	/**
	 * Clicking this dialog button registers syncCallback through the inherited registerListener.
	 */
	OnClickListener dialogClickListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			registerListener(syncCallback);
		}
	};

	/**
	 * Each status change shows the syncing toast and each message shows the login-failed toast,
	 * whatever the status or message holds.
	 */
	VideoPageListener syncCallback = new VideoPageListener() {
		@Override
		public void onStatusChanged(int status) {
			ToastUtil.showText(HomeActivity.this, getResources().getString(R.string.is_syncing_cloud), Toast.LENGTH_SHORT);
		}

		@Override
		public void onMessage(String message) {
			ToastUtil.showText(HomeActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT);
		}

		@Override
		public void onDismiss() {
		}
	};

	/**
	 * Builds the dialogs that take no arguments. Managed dialogs are created once per id and
	 * cached, which suits these because their content never depends on an item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Builder builder = null;
		switch (id) {
		case 101: {
			builder = new Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.clear_history_confirm);
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// The list is read again after clearing and the page is bound with null, which
					// it takes as empty.
					VideoDao.clearHistory();
					historyList = VideoDao.getRecentHistory(-1);
					switchFocus(0, false);
					pageViews[0].setData(null);
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			break;
		}
		case 102: {
			builder = new Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.clear_favorite_confirm);
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// Clearing favorites also clears the stored uid and access token.
					VideoRepository.clearVideoCache(HomeActivity.this);
					Preferences.setLastUid(HomeActivity.this, null);
					Preferences.setLastAccessToken(HomeActivity.this, null);

					favoriteList = VideoDao.getFavoriteVideos(-1);
					switchFocus(0, false);
					pageViews[1].setData(null);
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			break;
		}
		case 1006: {
			builder = new Builder(HomeActivity.this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.clear_download);
			// Not cancelable, so only the two buttons close it.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// dismissDialog keeps the cached dialog for reuse, unlike removeDialog in the
					// argument dialogs.
					HomeActivity.this.dismissDialog(1006);
					cancelRefresh();
					// Iterates over a copy, so the list can change while each download is
					// cancelled without disturbing the loop.
					for (DownloadInfo info : new ArrayList<DownloadInfo>(DownloadManager.getDownloadList())) {
						DownloadManager.cancelDownload(getApplicationContext(), info);
					}
					pageViews[2].setData(null);
					switchFocus(0, false);
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			break;
		}
		case 106: {
			builder = new Builder(HomeActivity.this);
			builder.setTitle(R.string.setting_change_user_line);
			builder.setCancelable(true);

			// Row 0 is the domestic line and row 1 the overseas line; the stored
			// Preferences.userLine picks the checked row, and a choice stores the chosen index.
			builder.setSingleChoiceItems(new String[] { getString(R.string.setting_domestic_line),
					getString(R.string.setting_oversea_line) }, Preferences.userLine, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Preferences.setUserLine(HomeActivity.this, which);
				}
			});
			break;
		}

		default:
			return super.onCreateDialog(id);
		}

		return builder.create();
	}

	/**
	 * Turns actions into menu labels in the same order, so a clicked row index picks the matching
	 * action.
	 */
	private String[] toLabels(ArrayList<ItemAction> list) {
		int size = list.size();

		String[] titles = new String[size];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(list.get(i).labelResId);
		}

		return titles;
	}

	/**
	 * Builds the dialogs that depend on an item passed in args. Each is removed on cancel or click
	 * so the next showDialog with that id builds it again with the new item, instead of showing
	 * the cached one.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId, Bundle args) {
		if (args == null) {
			return super.onCreateDialog(dialogId, args);
		}
		Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return false;
			}
		});
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				removeDialog(dialogId);
			}
		});
		// Confirms removal of one download; returns null when the bundle holds no DownloadInfo.
		if (1005 == dialogId) {
			final DownloadInfo info = args.getParcelable("download_info");
			if (info == null) {
				return null;
			}
			builder.setTitle(info.title);
			builder.setMessage(R.string.del_download);
			builder.setPositiveButton(R.string.dialog_ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(dialogId);
					DownloadManager.cancelDownload(getApplicationContext(), info);
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(dialogId);
				}
			});
			return builder.create();
		}

		// Every item menu below starts from [LINE_SETTING, PLAY_FEEDBACK] and puts its own actions
		// in front.
		ArrayList<ItemAction> openVipService = openVipService();

		switch (dialogId) {
		case 1004: {
			final DownloadInfo info = args.getParcelable("download_info");
			if (info != null) {
				// For a downloading item (status 1) this gives [STOP, DELETE, CLEAR, LINE_SETTING,
				// PLAY_FEEDBACK].
				openVipService.addAll(0, buildDownloadActions(info));
				final ArrayList<ItemAction> actions = openVipService;
				final String[] titles = toLabels(actions);
				builder.setTitle(info.title);

				builder.setItems(titles, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(1004);
						// The index check guards against a row outside the label array before it
						// is mapped back to an action.
						if (which >= 0 && which < titles.length) {
							performDownloadAction(actions.get(which).code, info);
						}
					}
				});
				return builder.create();
			}
			break;
		}
		case 1008: {
			final FavoriteVideo fav = (FavoriteVideo) args.getSerializable("favorite_info");
			if (fav != null) {
				builder.setTitle(fav.title);
				// Each insert goes to index 0, so the final order is [FAVOR_DELETE, FAVOR_CLEAR,
				// LINE_SETTING, PLAY_FEEDBACK].
				openVipService.add(0, ItemAction.FAVOR_CLEAR);
				openVipService.add(0, ItemAction.FAVOR_DELETE);
				final ArrayList<ItemAction> actions = openVipService;
				final String[] titles = toLabels(actions);
				builder.setItems(titles, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(1008);
						if (which >= 0 && which < titles.length) {
							performFavoriteAction(actions.get(which).code, fav);
						}
					}
				});
				return builder.create();
			}
			break;
		}

		case 1007: {
			final WatchHistory history = (WatchHistory) args.getSerializable("history_info");
			if (history != null) {
				builder.setTitle(history.showTitle);
				// Three inserts at index 0 leave [DETAIL, HISTORY_DELETE, HISTORY_CLEAR,
				// LINE_SETTING, PLAY_FEEDBACK].
				openVipService.add(0, ItemAction.HISTORY_CLEAR);
				openVipService.add(0, ItemAction.HISTORY_DELETE);
				openVipService.add(0, ItemAction.DETAIL);
				final ArrayList<ItemAction> actions = openVipService;
				final String[] titles = toLabels(actions);
				builder.setItems(titles, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(1007);
						if (which >= 0 && which < titles.length) {
							performHistoryAction(actions.get(which).code, history);
						}
					}
				});
				return builder.create();
			}
			break;
		}
		default:
			return super.onCreateDialog(dialogId, args);
		}

		// the item could not be read from the arguments: show the general settings menu
		builder.setTitle(R.string.setting);
		// This menu holds only the two base actions; LINE_SETTING opens dialog 106 through
		// showActionDialog.
		final ArrayList<ItemAction> actions = openVipService;
		final String[] titles = toLabels(actions);
		builder.setItems(titles, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which >= 0 && which < titles.length) {
					showActionDialog(actions.get(which).code);
				}
			}
		});

		return builder.create();
	}

	/**
	 * Stops the download refresh while the screen is hidden; onResume starts it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		cancelRefresh();
	}

	/**
	 * The first resume only sets the flag, since createContentView has already loaded everything.
	 * Later resumes reload downloads when one is active and sync favorites when logged in. Every
	 * resume restarts the refresh, which redraws the download page once and keeps running only
	 * while a download is active.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!resumedOnce) {
			resumedOnce = true;
		} else {
			if (DownloadManager.hasActiveDownload()) {
				dispatchPlayMessage(true);
			}
			if (Preferences.isLoggedIn(this)) {
				FavouriteSyncHelper.syncFavourites(this);
			}
		}
		showLoginDialog();
	}

}
