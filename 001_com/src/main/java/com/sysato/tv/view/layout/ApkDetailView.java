/*
 * Shows one app's detail page on a TV-sized screen and lets the user download, pause, retry,
 * install, launch or delete its APK. setData fills the views from an AppDetailResult.AppItem and
 * builds an ApkDownloadInfo whose id is the key for lookups in ApkDownloadManager.downloadList.
 * getDownLoadInfo then reads that record and whether the package is installed, and from them sets
 * the button labels, click handlers, percentage text and a cover that shrinks over the icon as
 * bytes arrive. While a download runs, a background thread asks a Handler every second to call
 * getDownLoadInfo again. initRect must run before computeLayout, which fills the rectangles that
 * onLayout and getDownLoadInfo read; initSize supplies the sizes used by onMeasure.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.db.ApkDb.ApkDownloadInfo;
import com.sysato.download.services.manager.DownloadTask;
import com.sysato.download.task.ApkDownloadManager;
import com.sysato.tv.models.api.AppDetailResult;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.LoopBanner;
import com.sysato.tv.util.PackageUtils;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tv.view.BaseItemView;
import com.sysato.tv.view.QxRatingBar;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 下载详情界面
 * 
 */
public class ApkDetailView extends BaseItemView {

	/**
	 * 进度条要覆盖的图片
	 */
	private ImageView iconView;
	/**
	 * Overlay laid over the top part of the icon; its height is set from the download progress in
	 * getDownLoadInfo, not in onLayout.
	 */
	private View iconCoverView;
	/**
	 * 下载百分比
	 */
	private TextView downloadPercentView;
	/**
	 * Public, so the hosting screen can reach the back arrow directly; KeyLeft selects it.
	 */
	public ImageView backView;
	private LoopBanner coverBanner;
	private TextView titleView;
	private TextView scoreView;
	private QxRatingBar ratingBar;
	private TextView versionView;
	private TextView sizeView;
	private TextView contentTitleView;
	/**
	 * 下载按钮
	 */
	private Button downloadButton;
	/**
	 * 删除按钮
	 */
	private Button deleteButton;
	private TextView contentView;
	private LinearLayout modeLayout;

	/**
	 * Control that the arrow-key handlers treat as selected: one of downloadButton, deleteButton,
	 * coverBanner or backView. It starts on the download button, and getCurrentView returns it.
	 */
	private View currentFocus = null;
	/**
	 * Item passed to setData; getDownLoadInfo never reads it, it uses the copy in downloadInfo.
	 */
	private AppDetailResult.AppItem appItem;
	/**
	 * 下载信息，用于封装下载列表的信息
	 */
	private ApkDownloadInfo downloadInfo;
	/**
	 * 是否为更新
	 */
	private boolean updating = false;

	/**
	 * Pixel sizes computed by initSize from the screen size. Several heights first hold a target
	 * text size and are then replaced by the measured height.
	 */
	private int leftMargin;
	private int topMargin;

	private int iconWidth;
	private int iconHeight;

	private int progressWidth;
	private int progressHeight;

	private int backWidth;
	private int backHeight;

	private int coverWidth;
	private int coverHeight;

	private int titleWidth;
	private int titleHeight;

	private int scoreWidth;
	private int scoreHeight;

	private int ratingWidth;
	private int ratingHeight;

	private int versionWidth;
	private int versionHeight;

	private int sizeWidth;
	private int sizeHeight;

	private int contentTitleWidth;
	private int contentTitleHeight;

	private int downloadWidth;
	private int downloadHeight;

	private int deleteWidth;
	private int deleteHeight;

	private int contentWidth;
	private int contentHeight;

	private int modeWidth;
	private int modeHeight;

	private int modeIconWidth;
	private int modeIconHeight;

	/** 图片占用的位置 */
	private Rect iconRect;
	/**
	 * Where the progress cover is placed; getDownLoadInfo rewrites it on each refresh, while
	 * iconCoverRect stays the full icon area.
	 */
	private Rect progressRect;
	private Rect iconCoverRect;

	/** 返回按钮的位置信息 */
	private Rect backRect;
	/** 封面的位置信息 */
	private Rect coverRect;
	/** 标题的位置信息 */
	private Rect titleRect;
	/** 分数的位置信息 */
	private Rect scoreRect;
	/** 评分条的位置信息 */
	private Rect ratingRect;
	private Rect versionRect;
	private Rect sizeRect;
	private Rect contentTitleRect;
	private Rect downloadRect;
	private Rect deleteRect;

	private Rect contentRect;

	/**
	 * Strip of play-mode icons along the bottom of the cover banner.
	 */
	private Rect modeRect;

	/**
	 * 播放类型的id，对照（游戏模式、遥控器模式、铃音模式）
	 */
	private static final int[] modeIcons = new int[] { R.drawable.apkdetail_game_mode, R.drawable.apkdetail_remote_mode,
			R.drawable.apkdetail_ring_mode };

	/**
	 * Runs on refreshThread. It posts message 1 once a second until interrupted; an interrupt
	 * during sleep ends the loop, and one that arrives between sleeps makes the next sleep throw
	 * at once.
	 */
	private final Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(1000);
					refreshHandler.sendEmptyMessage(1);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	};

	/**
	 * A Java thread can be started only once, so getDownLoadInfo replaces this object with a new
	 * Thread when it finds it TERMINATED.
	 */
	private Thread refreshThread = new Thread(refreshTask);

	/**
	 * Created with no Looper argument, so it is bound to the thread that builds the view.
	 * getDownLoadInfo therefore runs there and not on refreshThread, which lets it touch the
	 * views.
	 */
	private Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				getDownLoadInfo();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 初始化一些控件
	 * 
	 * @param context
	 */
	public ApkDetailView(Context context) {
		// Inflates the layout into this view, looks up every child, and sets the text sizes that
		// depend only on screen size. Example: on a 1920-pixel-wide screen the percent text target
		// is 50*1920/1920 = 50; on a 1280-pixel-wide screen it is 33.
		super(context);
		LayoutInflater l = LayoutInflater.from(context);
		l.inflate(R.layout.activity_apk_detail, this);

		iconView = (ImageView) findViewById(R.id.icon);
		iconCoverView = findViewById(R.id.icon_cover);

		backView = (ImageView) findViewById(R.id.back);
		coverBanner = (LoopBanner) findViewById(R.id.cover);
		coverBanner.setBackgroundResource(R.drawable.apk_detail_cover_select_bg);
		downloadPercentView = (TextView) findViewById(R.id.download_percent);
		downloadPercentView.setTextSize(fitTextSize(downloadPercentView, 50 * screenWidth / 1920));
		titleView = (TextView) findViewById(R.id.title);
		scoreView = (TextView) findViewById(R.id.score);
		scoreView.setTextSize(fitTextSize(scoreView, 68 * screenHeight / 1080));
		ratingBar = (QxRatingBar) findViewById(R.id.rating_bar);
		versionView = (TextView) findViewById(R.id.version);
		sizeView = (TextView) findViewById(R.id.apk_size);
		contentTitleView = (TextView) findViewById(R.id.content_title);
		downloadButton = (Button) findViewById(R.id.download);
		downloadButton.setBackgroundResource(R.drawable.apk_detail_download_bg);
		deleteButton = (Button) findViewById(R.id.delete);
		deleteButton.setBackgroundResource(R.drawable.apk_detail_delete_bg);
		contentView = (TextView) findViewById(R.id.content);
		contentView.setTextSize(fitTextSize(contentView, 35 * screenHeight / 1080));
		modeLayout = (LinearLayout) findViewById(R.id.mode_bg);

		// The download button starts selected so the first key press has a known starting point.
		currentFocus = downloadButton;
		downloadButton.setSelected(true);
		downloadButton.setPadding(0, 0, 0, 0);

		setBackgroundResource(R.drawable.main_bg);

		// Copies the padding of the banner's background drawable into the banner, so the images
		// are inset by the frame's border.
		Rect rect = new Rect();
		coverBanner.getBackground().getPadding(rect);
		coverBanner.setPadding(rect.left, rect.top, rect.right, rect.bottom);

		coverBanner.setPointsIsVisible(true);

	}

	/** 计算各控件的尺寸 */
	@Override
	public void initSize() {
		// 图片要与左边边缘保持的距离
		leftMargin = 83 * screenWidth / 1920;
		// 返回按钮与顶端之间的距离
		topMargin = 61 * screenHeight / 1080;

		// Worked numbers for a 1920x1080 screen: the icon is 224x224, the back arrow 77x77 and the
		// cover 964x482, since the cover is always half as tall as it is wide.
		iconWidth = 224 * screenWidth / 1920;
		iconHeight = iconWidth;

		backWidth = 77 * screenWidth / 1920;
		backHeight = backWidth;

		coverWidth = 964 * screenWidth / 1920;
		coverHeight = coverWidth / 2;

		// The text size is fitted to 62*screenHeight/1080 first, then titleHeight is overwritten
		// with the measured height. This order matters because computeLayout stacks rows under
		// titleRect.bottom.
		titleHeight = screenHeight * 62 / 1080;
		titleView.setTextSize(fitTextSize(titleView, titleHeight));
		measureView(titleView);
		titleHeight = titleView.getMeasuredHeight();
		titleWidth = 470 * screenWidth / 1920;

		scoreHeight = 157 * screenWidth / 1920;
		scoreWidth = scoreHeight;
		scoreView.setBackground(getResources().getDrawable(R.drawable.rating_bg));

		// This uses a 1278-pixel base width, unlike most sizes here. On 1920 pixels it gives
		// 100*1920/1278 = 150 wide, and the rating bar is 30 tall.
		ratingWidth = 100 * screenWidth / 1278;
		ratingHeight = ratingWidth / 5;

		// The version and size text is fitted to the rating bar height, so the three rows under
		// the title start out the same height before measurement replaces the text heights.
		versionHeight = ratingHeight;
		versionView.setTextSize(fitTextSize(versionView, versionHeight));
		measureView(versionView);
		versionHeight = versionView.getMeasuredHeight();
		versionWidth = versionView.getMeasuredWidth();

		sizeHeight = ratingHeight;
		sizeView.setTextSize(fitTextSize(sizeView, sizeHeight));
		measureView(sizeView);
		sizeWidth = sizeView.getMeasuredWidth();
		sizeHeight = sizeView.getMeasuredHeight();

		contentTitleHeight = 54 * screenHeight / 1080;
		contentTitleView.setTextSize(fitTextSize(contentTitleView, contentTitleHeight));
		measureView(contentTitleView);
		contentTitleWidth = contentTitleView.getMeasuredWidth();
		contentTitleHeight = contentTitleView.getMeasuredHeight();

		// On a 1920-wide screen this gives 169*1920/1278 = 253 by 63*1920/1278 = 94. Delete uses
		// the same size, so the two buttons line up.
		downloadWidth = 169 * screenWidth / 1278;
		downloadHeight = 63 * screenWidth / 1278;

		deleteWidth = downloadWidth;
		deleteHeight = downloadHeight;

		contentWidth = 691 * screenWidth / 1920;
		contentHeight = 699 * screenHeight / 1080;

		modeWidth = coverWidth;
		// Example: a 482-pixel cover gives (int)(482/8.78) = 54 pixels for the mode strip.
		modeHeight = (int) (coverHeight / 8.78);

		modeIconWidth = 49 * screenWidth / 1920;
		modeIconHeight = modeIconWidth;

	}

	@Override
	public void initContent(Context context) {

	}

	/**
	 * 设置要展示的数据
	 * 
	 * @param appItem
	 * @param updating
	 *            是否为更新
	 */
	public void setData(AppDetailResult.AppItem appItem, boolean updating) {

		// Kept so the button reads the update label rather than the download label when no
		// download record exists yet.
		this.updating = updating;

		this.appItem = appItem;

		// Fills the view for one app and then refreshes the download state. score must parse as a
		// float, or Float.valueOf throws NumberFormatException. The banner is only given images
		// when at least one URL exists.
		ImageLoader.loadImage(this.appItem.iconImage, iconView, 0);
		List<String> imageList = new ArrayList<String>();
		if (this.appItem.imageUrls != null) {
			for (int i = 0, len = this.appItem.imageUrls.length; i < len; i++) {
				imageList.add(this.appItem.imageUrls[i]);
			}
			if (imageList.size() != 0) {
				coverBanner.setImagesUrl(imageList);
			}
		}
		coverBanner.setOnItemClickListener(bannerListener);
		titleView.setText(this.appItem.title);
		scoreView.setText(this.appItem.score);
		ratingBar.setRating(Float.valueOf(this.appItem.score));
		versionView.setText(getContext().getString(R.string.version, this.appItem.version));
		sizeView.setText(getContext().getString(R.string.apk_size, this.appItem.size));
		contentView.setText(appItem.description);
		// Mode icons are appended to modeLayout, so calling setData again adds to the icons
		// already there. mode.modeId indexes modeIcons directly, so it must be 0, 1 or 2.
		AppDetailResult.Mode[] modes = appItem.playTypes;
		if (modes != null && modes.length != 0) {
			modeLayout.setVisibility(View.VISIBLE);
			for (int i = 0, len = modes.length; i < len; i++) {
				AppDetailResult.Mode mode = modes[i];
				ImageView icon = new ImageView(getContext());
				icon.setImageResource(modeIcons[mode.modeId]);
				measureView(icon, modeIconWidth, modeIconHeight);
				modeLayout.addView(icon);
			}
		}

		// Builds the record handed to ApkDownloadManager.startDownload. Its id is appItem.id as a
		// string and serves as the lookup key in every later find call.
		downloadInfo = new ApkDownloadInfo();
		downloadInfo.id = String.valueOf(appItem.id);
		downloadInfo.name = appItem.title;
		downloadInfo.iconUrl = appItem.litImageUrl;
		downloadInfo.url = appItem.clickUrl;
		downloadInfo.packageName = appItem.packageName;
		getDownLoadInfo();
	}

	/**
	 * 设置每个元素的矩形占位信息
	 * 
	 * @param changed
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	@Override
	public void computeLayout(boolean changed, int left, int top, int right, int bottom) {

		// All positions are absolute pixels chained from the back arrow. On 1920x1080 the back
		// arrow spans 83,61 to 160,138, the icon starts at 68+138 = 206 and ends at 430, and the
		// cover starts at 430+50 = 480 and ends at 962.
		backRect.left = leftMargin;
		backRect.right = backRect.left + backWidth;
		backRect.top = topMargin;
		backRect.bottom = backRect.top + backHeight;

		iconRect.top = screenHeight * 68 / 1080 + backRect.bottom;
		iconRect.bottom = iconRect.top + iconHeight;
		iconRect.left = leftMargin;
		iconRect.right = iconRect.left + iconWidth;

		iconCoverRect.top = iconRect.top;
		iconCoverRect.bottom = iconRect.bottom;
		iconCoverRect.left = iconRect.left;
		iconCoverRect.right = iconRect.right;

		coverRect.left = leftMargin;
		coverRect.right = coverRect.left + coverWidth;
		coverRect.top = iconRect.bottom + screenHeight * 50 / 1080;
		coverRect.bottom = coverRect.top + coverHeight;

		titleRect.left = iconRect.right + screenWidth * 18 / 1278;
		titleRect.right = titleRect.left + titleWidth;
		titleRect.top = iconRect.top;
		titleRect.bottom = titleRect.top + titleHeight;

		// 版本、大小、评分三行在标题与图片底部之间均匀分布
		int gap = (iconRect.bottom - titleRect.bottom - versionHeight - ratingHeight - sizeHeight) / 3;

		versionRect.left = titleRect.left;
		versionRect.right = versionRect.left + versionWidth;
		versionRect.top = titleRect.bottom + gap;
		versionRect.bottom = versionRect.top + versionHeight;

		sizeRect.left = titleRect.left;
		sizeRect.right = sizeRect.left + sizeWidth;
		sizeRect.top = versionRect.bottom + gap;
		sizeRect.bottom = sizeRect.top + sizeHeight;

		ratingRect.left = titleRect.left;
		ratingRect.right = ratingRect.left + ratingWidth;
		ratingRect.top = sizeRect.bottom + gap;
		ratingRect.bottom = ratingRect.top + ratingHeight;

		// The buttons sit right of the title column, and the score badge is placed leftward from
		// the download button's left edge, below the title.
		downloadRect.left = titleRect.right;
		downloadRect.right = downloadRect.left + downloadWidth;
		downloadRect.top = titleRect.top;
		downloadRect.bottom = downloadRect.top + downloadHeight;

		deleteRect.left = titleRect.right;
		deleteRect.right = downloadRect.right;
		deleteRect.top = downloadRect.bottom + screenWidth * 24 / 1278;
		deleteRect.bottom = deleteRect.top + deleteHeight;

		scoreRect.right = downloadRect.left - screenWidth * 40 / 1278;
		scoreRect.left = scoreRect.right - scoreWidth;
		scoreRect.top = titleRect.bottom + screenWidth * 8 / 1278;
		scoreRect.bottom = scoreRect.top + scoreHeight;

		contentTitleRect.left = deleteRect.right + screenWidth * 40 / 1278;
		contentTitleRect.right = contentTitleRect.left + contentTitleWidth;
		contentTitleRect.top = iconRect.top;
		contentTitleRect.bottom = contentTitleRect.top + contentTitleHeight;

		// The description is anchored at its bottom (the cover bottom shifted by the base class's
		// offsetY) and grows upward by contentHeight.
		contentRect.left = contentTitleRect.left;
		contentRect.right = contentRect.left + contentWidth;
		contentRect.bottom = coverRect.bottom + offsetY;
		contentRect.top = contentRect.bottom - contentHeight;

		// The mode strip lies along the bottom edge of the cover, as wide as the cover.
		modeRect.left = coverRect.left;
		modeRect.right = modeRect.left + modeWidth;
		modeRect.bottom = coverRect.bottom;
		modeRect.top = modeRect.bottom - modeHeight;

	}

	/**
	 * 
	 * 取得占位信息矩形
	 * 
	 */
	@Override
	public void initRect() {
		// Allocates every rectangle. It must run before computeLayout or getDownLoadInfo writes
		// into them, since those methods only set fields on existing Rect objects.
		iconRect = new Rect();
		progressRect = new Rect();
		iconCoverRect = new Rect();

		backRect = new Rect();

		coverRect = new Rect();

		titleRect = new Rect();

		scoreRect = new Rect();

		ratingRect = new Rect();

		versionRect = new Rect();

		sizeRect = new Rect();

		contentTitleRect = new Rect();

		downloadRect = new Rect();
		deleteRect = new Rect();

		contentRect = new Rect();

		modeRect = new Rect();

	}

	@Override
	public void updateContent(Context context) {

	}

	@Override
	public void clearContent() {

	}

	@Override
	public boolean consumeEvent() {
		return false;
	}

	/**
	 * 显示安装状态
	 */
	public void showInstallState() {
		// Switches the page to the downloaded, ready-to-install state. Unlike the matching branch
		// in getDownLoadInfo, both handlers look up the record in downloadList at click time, so
		// they use whatever entry exists then.
		downloadButton.setText(R.string.install_apk);
		iconCoverView.setVisibility(View.INVISIBLE);
		downloadPercentView.setVisibility(View.INVISIBLE);
		// Stops the one-second polling, because the state no longer changes on its own.
		if (refreshThread.isAlive()) {
			refreshThread.interrupt();
		}
		downloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (downloadInfo != null) {
					ApkDownloadInfo info = ApkDownloadManager.find(ApkDownloadManager.downloadList, downloadInfo.id);
					if (info != null) {
						DeviceAppUtils.installApk(getContext(), DownloadTask.buildFileName(info));
					}
				}
			}
		});
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ApkDownloadInfo info = ApkDownloadManager.find(ApkDownloadManager.downloadList, downloadInfo.id);
				if (info != null) {
					ApkDownloadManager.cancelDownload(hostContext, info.id);
					ApkDownloadManager.remove(info);
					getDownLoadInfo();
				}
			}
		});
	};

	@Override
	public View getCurrentView() {
		return currentFocus;
	}

	/**
	 * 获取下载的apk信息
	 */
	public void getDownLoadInfo() {
		// Rebuilds the buttons, progress cover and polling from the current record. It must be
		// called after setData, since it reads downloadInfo.id. Each branch replaces the click
		// listeners, so the buttons always act on the state shown. Delete handlers call this
		// method again so the page falls through to the not-downloaded branch once the record is
		// removed.
		final ApkDownloadInfo info = ApkDownloadManager.find(ApkDownloadManager.downloadList, downloadInfo.id);
		if (info != null) {
			// A missing launcher entry for the package counts as not installed. The status checks
			// below apply only then.
			if (DeviceAppUtils.getLauncherAppInfo(getContext(), info.packageName) == null) {// 没有安装
				if (info.status == 2) {// 下载成功
					downloadButton.setText(R.string.install_apk);
					iconCoverView.setVisibility(View.INVISIBLE);
					downloadPercentView.setVisibility(View.INVISIBLE);
					if (refreshThread.isAlive()) {
						refreshThread.interrupt();
					}
					downloadButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							DeviceAppUtils.installApk(getContext(), DownloadTask.buildFileName(info));
						}
					});

					deleteButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							ApkDownloadManager.cancelDownload(hostContext, info.id);
							ApkDownloadManager.remove(info);
							getDownLoadInfo();
						}
					});

				} else if (info.status == 0) {// 下载暂停
					iconCoverView.setVisibility(View.VISIBLE);
					// A zero total skips the division below. It yields 0% and a cover as tall as
					// the icon, hiding it fully.
					long total = info.totalSize == 0 ? 0 : info.totalSize;
					downloadPercentView.setVisibility(View.VISIBLE);// 设置可视化
					progressWidth = iconWidth;// 确定进度条的可视区域大小
					// The cover height is what is still missing. Example: with a 224-pixel icon
					// and 25 of 100 bytes downloaded, it is 224 - 25*224/100 = 168, so the top 168
					// pixels are covered and the bottom 56 show.
					progressHeight = (int) (progressWidth - (total == 0 ? 0 : info.downloadedSize * progressWidth / total));// 确定进度条的长度
					iconCoverView
							.measure(View.MeasureSpec.makeMeasureSpec(progressWidth, View.MeasureSpec.EXACTLY),
									View.MeasureSpec.makeMeasureSpec(progressHeight, View.MeasureSpec.EXACTLY));// 设置进度条的大小
					progressRect.top = iconRect.top;// 进度条的上边界
					progressRect.bottom = progressRect.top + progressHeight;// 进度条的底部边界
					// leftMargin equals iconRect.left, so this matches the downloading branch,
					// which uses iconRect.left.
					progressRect.left = leftMargin;
					progressRect.right = progressRect.left + progressWidth;
					layoutView(iconCoverView, progressRect);// 设置进度条的位置

					// Example: 25 of 100 bytes gives 100*25/100 = 25%. The multiplication uses
					// long values, so large byte counts do not overflow int.
					int percent = (int) (total == 0 ? 0 : 100 * info.downloadedSize / total);//百分比计算
					downloadPercentView.setText(percent + "%");
					downloadButton.setText(R.string.download_apk_pause);
					
					downloadButton.setOnClickListener(new OnClickListener() {// 继续下载按钮的监听事件

								@Override
								public void onClick(View v) {
									ApkDownloadManager.resumeDownload(getContext(), info.id);
									ToastUtil.showText(getContext(),
											getContext().getString(R.string.download_apk_ing, info.name),
											1);
									getDownLoadInfo();
								}
							});
					deleteButton.setOnClickListener(new OnClickListener() {// 删除按钮的监听事件

								@Override
								public void onClick(View v) {
									ApkDownloadManager.cancelDownload(hostContext, info.id);
									ApkDownloadManager.remove(info);
									getDownLoadInfo();
								}
							});

				} else if (info.status == 3 || info.status == 4) {// 下载失败
					downloadButton.setText(R.string.download_apk_failed);
					downloadPercentView.setVisibility(View.INVISIBLE);
					downloadButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							ApkDownloadManager.restartDownload(getContext(), info.id);
							ToastUtil.showText(getContext(),
									getContext().getString(R.string.download_apk_ing, info.name), 1);
							getDownLoadInfo();
						}
					});
					deleteButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							ApkDownloadManager.cancelDownload(hostContext, info.id);
							ApkDownloadManager.remove(info);
							getDownLoadInfo();
						}
					});
					iconCoverView.setVisibility(View.INVISIBLE);
				} else {// 正在下载
					iconCoverView.setVisibility(View.VISIBLE);
					long total = info.totalSize == 0 ? 0 : info.totalSize;
					downloadPercentView.setText((total == 0 ? 0 : 100 * info.downloadedSize / total) + "%");
					downloadPercentView.setVisibility(View.VISIBLE);
					downloadButton.setText(R.string.is_downloading);
					downloadButton.setOnClickListener(null);
					progressWidth = iconWidth;
					progressHeight = (int) (progressWidth - (total == 0 ? 0 : info.downloadedSize * progressWidth / total));
					iconCoverView
							.measure(View.MeasureSpec.makeMeasureSpec(progressWidth, View.MeasureSpec.EXACTLY),
									View.MeasureSpec.makeMeasureSpec(progressHeight, View.MeasureSpec.EXACTLY));
					progressRect.top = iconRect.top;
					progressRect.bottom = progressRect.top + progressHeight;
					progressRect.left = iconRect.left;
					progressRect.right = iconRect.right;
					layoutView(iconCoverView, progressRect);
					// Starts polling only if it is not already running, so repeated refreshes
					// every second do not pile up threads. A finished thread is replaced because
					// it cannot be restarted.
					if (!refreshThread.isAlive()) {
						if (refreshThread.getState() == Thread.State.TERMINATED) {
							refreshThread = new Thread(refreshTask);
						}
						refreshThread.start();
					}
					deleteButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							ApkDownloadManager.cancelDownload(hostContext, info.id);
							ApkDownloadManager.remove(info);
							// Polling stops here because, once the record is removed, the next
							// refresh lands in the not-downloaded branch, which never interrupts
							// the thread.
							if (refreshThread.isAlive()) {
								refreshThread.interrupt();
							}
							getDownLoadInfo();
						}
					});
				}
			} else {
				// The app is already installed. The download button launches it, and delete only
				// drops the download record, so it has no effect on the installed package.
				deleteButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ApkDownloadManager.cancelDownload(hostContext, info.id);
						ApkDownloadManager.remove(info);
						getDownLoadInfo();
					}
				});
				downloadButton.setText(R.string.has_installed_apk);
				downloadButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						PackageUtils.launchPackage(hostContext, info.packageName);
					}
				});
				downloadPercentView.setVisibility(View.INVISIBLE);
				iconCoverView.setVisibility(View.INVISIBLE);
			}
		} else {
			// No record for this id yet. The button starts a download with the record built in
			// setData and refreshes at once, so the label moves to the new state.
			downloadButton.setText(updating ? getContext().getString(R.string.wait_update) : getContext().getString(
					R.string.wait_download));
			downloadButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ApkDownloadManager.startDownload(getContext(), downloadInfo);
					getDownLoadInfo();
				}
			});
			iconCoverView.setVisibility(View.INVISIBLE);
			downloadPercentView.setVisibility(View.INVISIBLE);
		}
		// Requests a new layout so the changed labels and visibility are redrawn.
		refreshLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Places each child in the rectangle from computeLayout. iconCoverView is left out because
		// getDownLoadInfo lays it out from progressRect. The percent text covers the whole icon
		// area.
		layoutView(backView, backRect);
		layoutView(iconView, iconRect);
		layoutView(downloadPercentView, iconCoverRect);
		layoutView(coverBanner, coverRect);
		layoutView(titleView, titleRect);
		layoutView(scoreView, scoreRect);
		layoutView(ratingBar, ratingRect);
		layoutView(versionView, versionRect);
		layoutView(sizeView, sizeRect);
		layoutView(contentTitleView, contentTitleRect);
		layoutView(downloadButton, downloadRect);
		layoutView(deleteButton, deleteRect);
		layoutView(contentView, contentRect);
		layoutView(modeLayout, modeRect);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures each child at the exact size from initSize, then claims the base class's
		// viewWidth by viewHeight for the whole page.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		iconView.measure(View.MeasureSpec.makeMeasureSpec(iconWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(iconHeight, View.MeasureSpec.EXACTLY));
		downloadPercentView.measure(View.MeasureSpec.makeMeasureSpec(iconWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(iconHeight, View.MeasureSpec.EXACTLY));

		backView.measure(View.MeasureSpec.makeMeasureSpec(backWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(backHeight, View.MeasureSpec.EXACTLY));

		coverBanner.measure(View.MeasureSpec.makeMeasureSpec(coverWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(coverHeight, View.MeasureSpec.EXACTLY));

		titleView.measure(View.MeasureSpec.makeMeasureSpec(titleWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(titleHeight, View.MeasureSpec.EXACTLY));

		scoreView.measure(View.MeasureSpec.makeMeasureSpec(scoreWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(scoreHeight, View.MeasureSpec.EXACTLY));

		measureView(ratingBar, ratingWidth, ratingHeight);

		measureView(versionView, versionWidth, versionHeight);

		measureView(sizeView, sizeWidth, sizeHeight);

		measureView(contentTitleView, contentTitleWidth, contentTitleHeight);

		measureView(downloadButton, downloadWidth, downloadHeight);

		measureView(deleteButton, deleteWidth, deleteHeight);

		measureView(contentView, contentWidth, contentHeight);

		measureView(modeLayout, modeWidth, modeHeight);

		setMeasuredDimension(viewWidth, viewHeight);
	}

	/**
	 * Registered by setData; clicks on banner images are ignored.
	 */
	LoopBanner.OnItemClickListener bannerListener = new LoopBanner.OnItemClickListener() {

		@Override
		public void onItemClick(int position) {
		}
	};

	@Override
	public boolean KeyBottom() {
		if (currentFocus == downloadButton) {
			downloadButton.setSelected(false);
			deleteButton.setSelected(true);
			currentFocus = deleteButton;
		} else if (currentFocus == deleteButton) {
			deleteButton.setSelected(false);
			coverBanner.setSelected(true);
			currentFocus = coverBanner;
		}
		return false;
	}

	@Override
	public boolean KeyLeft() {
		// From the download or delete button the selection jumps to the back arrow. Pressing left
		// on the banner or on the arrow does nothing.
		if (currentFocus != backView && currentFocus != coverBanner) {
			backView.setSelected(true);
			downloadButton.setSelected(false);
			deleteButton.setSelected(false);
			coverBanner.setSelected(false);
			currentFocus = backView;
		}
		return false;
	}

	@Override
	public boolean KeyRight() {
		// Only the back arrow moves right, and it always lands on the download button.
		if (currentFocus == backView) {
			downloadButton.setSelected(true);
			backView.setSelected(false);
			currentFocus = downloadButton;
		}
		return false;
	}

	@Override
	public boolean KeyTop() {
		// Reverses KeyBottom: the banner goes up to delete and delete goes up to download.
		// Pressing up on download or on the back arrow does nothing.
		if (currentFocus == deleteButton) {
			deleteButton.setSelected(false);
			downloadButton.setSelected(true);
			currentFocus = downloadButton;
		} else if (currentFocus == coverBanner) {
			coverBanner.setSelected(false);
			deleteButton.setSelected(true);
			currentFocus = deleteButton;
		}
		return false;
	}

}
