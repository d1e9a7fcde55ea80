/*
 * Inflates a news list entry with an image, title, play count and time, sizes its text from the
 * screen height, and binds data through two methods, one of which also formats a date.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysato.tv.util.TimeUtil;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

import java.text.ParseException;

public class ShortNewsRightItem extends RelativeLayout {
    private ImageView imageView;
    private TextView titleView;
    private TextView playCountView;
    private TextView timeView;

    public ShortNewsRightItem(Context context) {
        this(context, null);
    }

    public ShortNewsRightItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.short_news_item_right, this);

        imageView = (ImageView) findViewById(R.id.item_right_image);
        titleView = (TextView) findViewById(R.id.item_right_title);
        playCountView = (TextView) findViewById(R.id.item_right_play_count);
        timeView = (TextView) findViewById(R.id.item_right_time);

        setBackgroundResource(R.drawable.short_news_list_right_item);
        initTextSizes();
    }

    private void initTextSizes() {
        titleView.setIncludeFontPadding(false);
        // Sizes scale from a 1080-pixel-high design: on a 720 px screen the title is 30 * 720 /
        // 1080 = 20 px and the two smaller lines are 15 px.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseItemView.screenHeight * 30 / 1080);

        playCountView.setIncludeFontPadding(false);
        playCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseItemView.screenHeight * 23 / 1080);
        timeView.setIncludeFontPadding(false);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseItemView.screenHeight * 23 / 1080);
    }

    public void bindItem(String imageUrl, String titleText, String playCount) {
        // Leaves the time view unchanged, so a view bound earlier keeps its old time.
        ImageLoader.loadImage(imageUrl , imageView, R.drawable.app_default_icon);
        titleView.setText(titleText);
        playCountView.setText(playCount);
    }

    public void bindItemWithTime(String imageUrl, String titleText, String playCount, String createTime) {
        String newCreateTime = "";
        // Without a play count, createTime is shown raw in the play-count view and the time view
        // keeps whatever it held.
        if (TextUtils.isEmpty(playCount)) {
            bindItem(imageUrl, titleText, createTime);
        } else {
            try {
                // The time is parsed and cut down to month and day; if parsing fails, the time
                // view is set to an empty string.
                newCreateTime = TimeUtil.formatTime(TimeUtil.parseDefaultDateTime(createTime), "MM-dd");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            ImageLoader.loadImage(imageUrl, imageView, R.drawable.app_default_icon);
            titleView.setText(titleText);
            // The play count is substituted into the news_play_count format string.
            playCountView.setText(String.format(getResources().getString(R.string.news_play_count), playCount));
            timeView.setText(newCreateTime);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }
}
