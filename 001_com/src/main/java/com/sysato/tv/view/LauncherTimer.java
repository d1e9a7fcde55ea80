/*
 * Shows a network status icon, the current time and optionally the date in one row, kept current
 * by two broadcast receivers registered while the view is attached. Clock ticks and date changes
 * rewrite the text. Connectivity changes go to setNet, which reads the saved network type and
 * posts a task that sets either a LAN icon or a Wi-Fi signal-level icon. RSSI changes refresh the
 * signal icon outside LAN mode. measureViews fixes the child sizes and the total size, layoutViews
 * turns them into rects, and onMeasure and onLayout apply them, arranging the children differently
 * depending on whether the date is visible.
 */
package com.sysato.tv.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.util.DateFormatter;
import com.sysato.tv.util.DeviceInfo;
import com.sysato.tvbox.R;
import com.bravovio.util.PrefsUtil;

public class LauncherTimer extends BaseItemView
{

    public ImageView levelIcon;
    public TextView timeText;
    public TextView dateText;
    private Rect levelRect;
    private Rect timeRect;
    private Rect dateRect;
    private int levelWidth;
    private int levelHeight;
    private int totalWidth;
    private int totalHeight;
    private int timeWidth;
    private int timeHeight;
    private int dateWidth;
    private int dateHeight;
    /**
     * Gap between elements, copied from the base view's spacing in measureViews.
     */
    private int margin;
    
    private BroadcastReceiver timeReceiver;
    private BroadcastReceiver wifiReceiver;
    
    private WifiManager wifiManager;
    /**
     * Indexed by signal level. calculateSignalLevel with 5 levels yields 0 to 4, matching the five
     * entries.
     */
    private static final int[] wifiLevelIcons = {R.drawable.wifi_level_0, R.drawable.wifi_level_1, R.drawable.wifi_level_2, R.drawable.wifi_level_3, R.drawable.wifi_level_4};
    
    /**
     * True once the saved network type says wired; it stops Wi-Fi level updates from replacing the
     * LAN icon. It starts false, so Wi-Fi handling applies until setNet decides otherwise.
     */
    private boolean isLan;

    public LauncherTimer(Context context)
    {
        this(context, null);
    }

    public LauncherTimer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        // Created here but registered only while attached; it handles clock ticks, connectivity
        // changes and date changes.
        timeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_TIME_TICK.equals(action)) {
					updateTime();
				} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					boolean isOnline = DeviceInfo.isNetworkConnected(context);
					setNet(isOnline);
				} else if (Intent.ACTION_DATE_CHANGED.equals(action)) {
					updateDate();
				}
			}
        	
        };
        
        wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Ignored in LAN mode, and also until a task has fetched wifiManager, so RSSI
				// broadcasts before that leave the icon alone.
				if (WifiManager.RSSI_CHANGED_ACTION.equals(action) && !isLan) {
					if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
						final int RSSI_BOUNDARY = 5;
						int level = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), RSSI_BOUNDARY);
						setLevelIcon(level);
					}
				}
			}
		};

        // Inflating with this view as root adds the layout's children here; the three lookups
        // below depend on those ids existing in it.
        LayoutInflater.from(context).inflate(R.layout.launcher_timer, this);
        levelIcon = (ImageView)findViewById(R.id.rssi_level);
        timeText = (TextView)findViewById(R.id.timer);
        dateText = (TextView)findViewById(R.id.date);
    }

	@Override
	public void createViews(Context context) {

	}

	/**
	 * Measures each child at its natural size. With the date visible the width includes a trailing
	 * margin: icon 30, time 60, date 100 and margin 10 give 220. Without the date there is no
	 * trailing margin, giving 30+10+60 = 100. Height uses only the icon and the time.
	 */
	@Override
	public void measureViews() {
		margin = spacing;

		levelIcon.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		levelWidth = levelIcon.getMeasuredWidth();
		levelHeight = levelIcon.getMeasuredHeight();

		timeText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		timeWidth = timeText.getMeasuredWidth();
		timeHeight = timeText.getMeasuredHeight();

		dateText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		dateWidth = dateText.getMeasuredWidth();
		dateHeight = dateText.getMeasuredHeight();

		if (dateText.getVisibility() == View.VISIBLE) {
			totalWidth = levelWidth + margin + timeWidth + margin + dateWidth + margin;
		} else {
			totalWidth = levelWidth + margin + timeWidth;
		}

		totalHeight = Math.max(levelHeight, timeHeight);
	}

	@Override
	public void createRects() {
		levelRect = new Rect();
		timeRect = new Rect();
		dateRect = new Rect();
	}

	@Override
	public void bindViews(Context context) {

	}

	/**
	 * With the date shown, items are packed from the right edge leftward. In the 220 example the
	 * time spans 150-210, the date 40-140 and the icon 0-30. Otherwise the icon and then the time
	 * run left to right from 0, with the time at 40-100. Each item is centred vertically in
	 * totalHeight.
	 */
	@Override
	public void layoutViews(boolean changed, int l, int t, int r, int b) {

		if (dateText.getVisibility() == View.VISIBLE) {

			timeRect.right = totalWidth - margin;
			timeRect.left = timeRect.right - timeWidth;
			timeRect.top = (totalHeight - timeHeight) / 2;
			timeRect.bottom = timeRect.top + timeHeight;

			dateRect.right = timeRect.left - margin;
			dateRect.left = dateRect.right - dateWidth;
			dateRect.top = (totalHeight - dateHeight) / 2;
			dateRect.bottom = dateRect.top + dateHeight;

			levelRect.right = dateRect.left - margin;
			levelRect.left = levelRect.right - levelWidth;
			levelRect.top = (totalHeight - levelHeight) / 2;
			levelRect.bottom = levelRect.top + levelHeight;
		} else {

			levelRect.left = 0;
			levelRect.right = levelRect.left + levelWidth;
			levelRect.top = (totalHeight - levelHeight) / 2;
			levelRect.bottom = levelRect.top + levelHeight;

			timeRect.left = levelRect.right + margin;
			timeRect.right = timeRect.left + timeWidth;
			timeRect.top = (totalHeight - timeHeight) / 2;
			timeRect.bottom = timeRect.top + timeHeight;

		}

	}

	@Override
	public void addViews() {

	}

    /**
     * Registers both receivers on every attach and refreshes the clock and date at once. After 8
     * seconds, unless in LAN mode, it shows the initial Wi-Fi level.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        
        
        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(Intent.ACTION_TIME_TICK);
        timeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        timeFilter.addAction(Intent.ACTION_DATE_CHANGED);
        getContext().registerReceiver(timeReceiver, timeFilter);
        
		IntentFilter wifiIntentFilter = new IntentFilter();
		wifiIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		getContext().registerReceiver(wifiReceiver, wifiIntentFilter);
		
		updateTime();
        updateDate();
        if (!isLan) {
        	//加载wifi图标
            postDelayed(initWifiTask, 8*1000);
        }
        
    }
    
    /**
     * Unregisters the receivers registered on attach. Attach and detach must stay paired, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    protected void onDetachedFromWindow()
    {
    	getContext().unregisterReceiver(timeReceiver);
    	getContext().unregisterReceiver(wifiReceiver);
    	
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
    	
        super.onLayout(changed, left, top, right, bottom);
        
        levelIcon.layout(levelRect.left, levelRect.top, levelRect.right, levelRect.bottom);
        timeText.layout(timeRect.left, timeRect.top, timeRect.right, timeRect.bottom);
        dateText.layout(dateRect.left, dateRect.top, dateRect.right, dateRect.bottom);
    }
    
    /**
     * Re-applies the sizes from measureViews as exact specs and reports totalWidth by totalHeight,
     * regardless of the parent's constraints.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        levelIcon.measure(MeasureSpec.makeMeasureSpec(levelWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(levelHeight, MeasureSpec.EXACTLY));
        timeText.measure(MeasureSpec.makeMeasureSpec(timeWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(timeHeight, MeasureSpec.EXACTLY));
        dateText.measure(MeasureSpec.makeMeasureSpec(dateWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dateHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(totalWidth, totalHeight);
    }
    
    /**
     * Fetches wifiManager, which also lets wifiReceiver start updating. It rechecks isLan because
     * setNet may have switched to LAN during the delay. It then shows the current level, or level
     * 0 when there is no connection info, and requests a scan.
     */
    private Runnable initWifiTask = new Runnable()
    {
        @Override
        public void run()
        {
            // 取得WifiManager对象
            wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // 取得WifiInfo对象
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (!isLan) {
            	// 还原wifi信号
            	if (wifiInfo != null) {
            		final int RSSI_BOUNDARY = 5;
            		int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), RSSI_BOUNDARY);
            		setLevelIcon(level);
            	} else {
            		setLevelIcon(0);
            	}
            	wifiManager.startScan();
            }
        }
    };
    
    /**
     * Run by setNet when Wi-Fi is online. Unlike initWifiTask, it keeps the current icon when
     * connection info is null and requests a scan even in LAN mode.
     */
    private Runnable wifiRssiTask = new Runnable()
    {
        @Override
        public void run()
        {
            // 取得WifiManager对象
            wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // 取得WifiInfo对象
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && !isLan) {
            	final int RSSI_BOUNDARY = 5;
                // 设置wifi信号图片
                int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), RSSI_BOUNDARY);
                setLevelIcon(level);
            }
            wifiManager.startScan();
        }
    };
    
    /**
     * level must be 0 to 4; callers pass either 0 or a result of calculateSignalLevel with 5
     * levels.
     */
    private void setLevelIcon(int level) {
        // 设置wifi信号图片
        levelIcon.setImageResource(wifiLevelIcons[level]);
    }
    
    private void updateTime()
    {
        timeText.setText(DateFormatter.getCurrentTime(mContext));
    }
    
    private void updateDate()
    {
        dateText.setText(DateFormatter.getCurrentDate(mContext));
    }
    
    /**
     * Shows the lowest Wi-Fi level, and scans only if wifiManager was already obtained by an
     * earlier task.
     */
    private Runnable wifiDisconnectedTask = new Runnable()
    {
        @Override
        public void run()
        {
            setLevelIcon(0);
            if (wifiManager != null)
            {
                wifiManager.startScan();
            }
        }
    };
    
    private Runnable lanOkTask = new Runnable()
    {
        @Override
        public void run()
        {
            showLanOk();
        }
    };
    
    private Runnable lanFailTask = new Runnable()
    {
        @Override
        public void run()
        {
            showLanFail();
        }
    };
    
    
    private void showLanOk()
    {
        levelIcon.setImageResource(R.drawable.lan_ok);
    }
    
    private void showLanFail()
    {
        levelIcon.setImageResource(R.drawable.lan_fail);
    }
    
    /**
     * Chooses an icon task from connectivity and the saved net_type preference and posts it to
     * this view's queue. Online with net_type_lan0 enters LAN mode and shows the LAN-ok icon,
     * while net_type_wifi leaves LAN mode and refreshes the signal level. Any other value returns
     * without posting or touching isLan. Offline, the last known isLan picks either the LAN-fail
     * icon or Wi-Fi level 0.
     */
    private void setNet(boolean isOnline)
    {
        Runnable action;
        if (isOnline)
        {
            String netType = PrefsUtil.getString("net_type", "");
            switch (netType)
            {
                case "net_type_lan0":
                    isLan = true;
                    action = lanOkTask;
                    break;
                case "net_type_wifi":
                    isLan = false;
                    action = wifiRssiTask;
                    break;
                default:
                    return;
            }
        }
        else
        {
            if (isLan)
            {
                action = lanFailTask;
            }
            else
            {
                action = wifiDisconnectedTask;
            }
        }
        
        post(action);
    }
    
    /**
     * true makes the date visible and false hides it. In both cases the layout is
     * refreshed so the width is recomputed.
     */
    public void setmDateState(boolean enabled)
    {
    	if (enabled) {
    		dateText.setVisibility(View.VISIBLE);
    	} else {
    		// GONE makes measureViews and layoutViews take the narrow icon-and-time branch.
    		dateText.setVisibility(View.GONE);
    	}
    	refreshLayout();
    }
}
