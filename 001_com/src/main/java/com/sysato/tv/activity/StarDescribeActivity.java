/*
 * Shows a star's detail page: profile fields, a photo or background image, and a four-column grid
 * of related videos that opens a video when one is chosen. onCreate reads the star id from the
 * intent, binds and sizes the views, sets up the grid and requests the detail. detailCallback
 * stores the result and sends DETAIL_INFO_OK to DetailHandler, which calls showDetail to bind the
 * fields and refresh VideoAdapter; on failure the callback shows the error view instead.
 * dispatchKeyEvent drives focus in the grid by moving focusIndex, scrolling to it and focusing the
 * holder that VideoAdapter keeps for each bound position. Top and bottom arrow images are
 * refreshed by runnables posted to the handler after loading and after scrolling settles.
 */
package com.sysato.tv.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.listener.OnItemClickListener;
import com.sysato.tv.models.api.ApiStarDetailModel;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tv.util.LogUtil;
import com.sysato.tv.view.StateErrorView;
import com.sysato.tv.view.StateLoadingView;
import com.sysato.tv.view.item.SearchResultItem;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;

/**
 * 明星详情activity。
 */
public class StarDescribeActivity extends AppCompatActivity  implements OnItemClickListener {

    private static final String TAG = "StarDescribeActivity";

    /**
     * Each clicked video id is appended to this prefix and handed to ActionLauncher as a URI.
     */
    private final String VIDEO_URI_PREFIX = "kankantv://videos/";

    /**
     * Number of grid columns; D-pad up and down move focusIndex by this many items.
     */
    private final int SPAN_COUNT = 4;

    private ConstraintLayout rootLayout;
    private CircleImageView photoView;
    private ImageView altPhotoView;
    private ImageView coverView;
    private TextView nameView;
    private TextView nationalityView;
    private TextView bloodTypeView;
    private TextView jobView;
    private TextView constellationView;
    private TextView heightView;
    private TextView descView;
    private ImageView topIndicator;
    private TextView relativeTitle;
    private RecyclerView productionList;
    private ImageView bottomIndicator;
    private StateErrorView errorView;
    private StateLoadingView loadingView;

    /**
     * Set on the first touch drag and never cleared in this class. After that, idle scroll events
     * no longer refresh the indicators or move focus.
     */
    private boolean dragged = false;
    /**
     * Direction of the last onScrolled call; a dy of zero or less counts as not scrolling down.
     */
    private boolean isScrollingDown;
    private SpacingDecoration spacingDecoration;
    /**
     * The grid item that last gained focus; Enter clicks it when no retry is pending.
     */
    private View focusedView;
    private VideoAdapter videoAdapter;
    /**
     * Index of the video the key handler is aiming at, clamped by the D-pad cases. It is not
     * updated when focus moves by other means.
     */
    private int focusIndex = 0;
    private int peopleId;
    private GridLayoutManager layoutManager;
    private ApiStarDetailModel.PeopleVideo[] videos;
    private ApiStarDetailModel.PeopleDetailInfo peopleDetail;
    private DetailHandler handler;
    /**
     * Set when loading fails so that Enter retries the request instead of clicking a video.
     */
    private boolean loadFailed = false;
    private int screenHeight;


    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            super.onScrollStateChanged(recyclerView, state);

            if(state == RecyclerView.SCROLL_STATE_DRAGGING) {
                dragged = true;
            }

            // When a scroll settles, the indicators are refreshed. For downward scrolls, focus is
            // also requested again on the holder at focusIndex, because the key handler could not
            // focus it if it was not yet bound when the scroll began.
            if (state == RecyclerView.SCROLL_STATE_IDLE && !dragged) {
                updateIndicators();

                if (isScrollingDown) {
                    int focusIndex = StarDescribeActivity.this.focusIndex;
                    if (videoAdapter == null) {
                        return;
                    }
                    // holders only contains positions that have been bound, so the lookup returns
                    // null for a target that was never laid out.
                    VideoHolder holder = videoAdapter.holders.get(focusIndex);
                    if (holder != null) {
                        holder.videoItem.requestFocus();
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (dy > 0) {
                isScrollingDown = true;
            } else {
                isScrollingDown = false;
            }
        }
    };



    private WebCallback detailCallback = new WebCallback() {

        @Override
        public void onResponse(WebResponse response) {
            // A response without ApiStarDetailModel data, or one without detail info, shows the
            // error view and arms the Enter retry.
            if (response.data != null
                    && response.data instanceof ApiStarDetailModel) {

                ApiStarDetailModel detailModel = (ApiStarDetailModel) response.data;
                peopleDetail = detailModel.peopleDetailInfo;
                if (peopleDetail != null) {
                    // VideoAdapter reads the videos array. showDetail then runs through the
                    // handler, which onCreate created on the main thread.
                    videos = peopleDetail.videos;
                    handler.sendEmptyMessage(DetailHandler.DETAIL_INFO_OK);
                } else {
                    loadFailed = true;
                    setLoadingVisibility(View.GONE);
                    setErrorVisibility(View.VISIBLE);
                }
            } else {
                loadFailed = true;
                setLoadingVisibility(View.GONE);
                setErrorVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Called from DetailHandler once the detail has been stored. A null detail is ignored and
     * leaves the loading view up.
     */
    private void showDetail(ApiStarDetailModel.PeopleDetailInfo detail) {
        if (detail == null) {
            return;
        }

        setLoadingVisibility(View.GONE);

        bindDetail(detail);
        // Refreshes the grid so getItemCount picks up the new videos array.
        videoAdapter.notifyDataSetChanged();
        if (handler != null) {
            // The bottom indicator is checked after 500 ms, giving the grid time to lay out the
            // new items before findLastVisibleItemPosition is read. The top indicator is not
            // updated here.
            handler.postDelayed(bottomIndicatorTask, 500);
        }
    }

    private void bindDetail(ApiStarDetailModel.PeopleDetailInfo detail) {
        String bgUrl = detail.tvBackgroundUrl;

        // Without a TV background, the circular photo is shown over the default background
        // drawable, using tvImageUrl and falling back to imageUrl. With a TV background, that
        // image fills altPhotoView and the cover overlay is shown.
        if (TextUtils.isEmpty(bgUrl)) {
            String photoUrl = TextUtils.isEmpty(detail.tvImageUrl) ? detail.imageUrl : detail.tvImageUrl;
            rootLayout.setBackgroundResource(R.drawable.star_describe_bg);

            ImageLoader.loadImage(photoUrl, photoView, R.drawable.default_cover);
        } else {
            ImageLoader.loadImage(bgUrl, altPhotoView, -1);
            coverView.setVisibility(View.VISIBLE);
            coverView.setBackgroundResource(R.drawable.star_describe_default_cover);
        }
        nameView.setText(detail.name);
        // Each profile string resource is a format whose single placeholder is filled with the
        // matching field.
        nationalityView.setText(String.format(getString(R.string.star_info_nationality), detail.birthplace));
        bloodTypeView.setText(String.format(getString(R.string.star_info_blood_type), detail.bloodType));
        jobView.setText(String.format(getString(R.string.star_info_job), detail.job));
        constellationView.setText(String.format(getString(R.string.star_info_constellation), detail.constellation));
        heightView.setText(String.format(getString(R.string.star_info_high), detail.height));
        descView.setText(detail.intro);
        relativeTitle.setText(getString(R.string.star_relative_production));
    }

    private void bindViews(int screenHeight) {
        rootLayout = (ConstraintLayout) findViewById(R.id.star_main_bg);
        photoView = (CircleImageView) findViewById(R.id.star_photo);
        altPhotoView = (ImageView) findViewById(R.id.other_type_star_photo);
        coverView = (ImageView) findViewById(R.id.bg_cover);
        nameView = (TextView) findViewById(R.id.star_name);
        nationalityView = (TextView) findViewById(R.id.star_nationality);
        bloodTypeView = (TextView) findViewById(R.id.star_blood_type);
        jobView = (TextView) findViewById(R.id.star_job);
        constellationView = (TextView) findViewById(R.id.star_constellation);
        heightView = (TextView) findViewById(R.id.star_high);
        descView = (TextView) findViewById(R.id.star_desc);
        topIndicator = (ImageView) findViewById(R.id.indicate_top);
        relativeTitle = (TextView) findViewById(R.id.star_relative_production);
        productionList = (RecyclerView) findViewById(R.id.production_list);
        bottomIndicator = (ImageView) findViewById(R.id.indicate_bottom);
        loadingView = (StateLoadingView) findViewById(R.id.star_loading);
        errorView = (StateErrorView) findViewById(R.id.star_error);

        // Text sizes are scaled from a 1080-pixel design height. On a 720-pixel screen the name is
        // 48 * 720 / 1080 = 32 px and the other fields are 20 px. Multiplying before dividing
        // keeps the integer rounding to one step, and font padding is dropped so the sizes match
        // the layout.
        nameView.setIncludeFontPadding(false);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 48 / 1080);

        nationalityView.setIncludeFontPadding(false);
        nationalityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 30 / 1080);

        bloodTypeView.setIncludeFontPadding(false);
        bloodTypeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 30 / 1080);

        jobView.setIncludeFontPadding(false);
        jobView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 30 / 1080);

        constellationView.setIncludeFontPadding(false);
        constellationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 30 / 1080);

        heightView.setIncludeFontPadding(false);
        heightView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 30 / 1080);

        descView.setIncludeFontPadding(false);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 30 / 1080);

        relativeTitle.setIncludeFontPadding(false);
        // The related-works title uses 36 at 1080, which is 24 px on a 720-pixel screen.
        relativeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 36 / 1080);
    }

    /**
     * 设置错误提示布局是否可见
     *
     * @param visibility 是否可见
     */
    private void setErrorVisibility(int visibility) {
        errorView.setVisibility(visibility);
    }

    /**
     * 设置加载提示布局是否可见
     *
     * @param visibility 是否可见
     */
    private void setLoadingVisibility(int visibility) {
        loadingView.setVisibility(visibility);
    }

    private Runnable bottomIndicatorTask = new Runnable() {
        @Override
        public void run() {
            if (videoAdapter == null) {
                return;
            }
            // Shows the bottom arrow while the last item is not visible: with 10 videos and
            // position 7 last visible, 7 < 9 so it shows. With no videos the count is 0 and the
            // layout manager reports -1 (NO_POSITION), so -1 < -1 fails and the arrow stays
            // hidden.
            int childCount = videoAdapter.getItemCount();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

            LogUtil.logMessage(TAG, "run: lastVisibleItemPosition=" + lastVisibleItemPosition);
            LogUtil.logMessage(TAG, "run:childCount = " + childCount);

            if (lastVisibleItemPosition < childCount - 1) {
                bottomIndicator.setVisibility(View.VISIBLE);
            } else {
                bottomIndicator.setVisibility(View.INVISIBLE);
            }
        }
    };

    private Runnable topIndicatorTask = new Runnable() {
        @Override
        public void run() {
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            LogUtil.logMessage(TAG, "run:firstVisibleItemPosition： " + firstVisibleItem);
            // Shows the top arrow once the first visible item is index 4 or later, that is, once
            // the first row of four has scrolled fully out of view.
            if (firstVisibleItem > 3) {
                topIndicator.setVisibility(View.VISIBLE);
            } else {
                topIndicator.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Both checks are posted rather than run inline, so they run as later messages on the
     * handler's thread.
     */
    private void updateIndicators() {
        if (handler != null) {
            handler.post(bottomIndicatorTask);
            handler.post(topIndicatorTask);
        }
    }

    @Override
    public void onItemClick(View v, int itemId) {
        // For video id 123 the URI is the prefix followed by 123.
        String uriString = VIDEO_URI_PREFIX + itemId;
        ActionLauncher.handleUri(this, uriString, null);
    }

    private class VideoAdapter extends RecyclerView.Adapter {

        /**
         * 条目点击事件监听者。
         */
        private OnItemClickListener clickListener;

        /**
         * Maps each adapter position to the holder bound there, so the key handlers can find the
         * view to focus for focusIndex.
         */
        private SparseArray<VideoHolder> holders = new SparseArray<>();

        @Override
        public int getItemCount() {
            // Zero until the detail arrives, so the grid is empty while loading and after a
            // failure.
            return videos == null ? 0 : videos.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindVideo((VideoHolder) holder, position);
        }

        public void bindVideo(VideoHolder holder, final int position) {
            // Null videos or a null entry leaves the holder unbound, with its previous image,
            // title, listeners and map entry unchanged.
            if (videos == null) {
                return;
            }

            final ApiStarDetailModel.PeopleVideo video = videos[position];

            if (video == null) {
                return;
            }

            final SearchResultItem item = holder.videoItem;

            item.imageView.setBackgroundResource(R.drawable.default_item_image);
            ImageLoader.loadImage(video.image, item.imageView, R.drawable.default_item_image);

            item.titleView.setText(video.title);

            // A recycled holder is still mapped under its old position, so that entry is removed
            // first to keep each holder under a single key. For example, a holder moved from
            // position 2 to 14 drops key 2 and is stored under 14.
            int staleIndex = holders.indexOfValue(holder);
            if (staleIndex >= 0) {
                holders.removeAt(staleIndex);
            }
            holders.put(position, holder);

            // The listener captures this position's video, so clicks report video.id; rebinding
            // replaces both listeners.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(v, video.id);
                    }
                }
            });

            // Gaining focus records the item for Enter and marks it selected; losing focus clears
            // the selection.
            item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        focusedView = v;
                        item.setSelected(true);
                    } else {
                        item.setSelected(false);
                    }
                }
            });
        }

        /**
         * 设置条目点击事件监听。
         *
         * @param l 条目点击事件监听者。
         */
        void setClickListener(OnItemClickListener l) {
            this.clickListener = l;
        }

        public VideoHolder createHolder(ViewGroup parent, int viewType) {
            // Item size comes from the measured parent: four columns across the width less 75 px
            // and two rows down the height less 50 px. For example, a 1275 x 450 parent gives 300
            // x 200 items.
            int rootWidth = parent.getMeasuredWidth();
            int rootHeight = parent.getMeasuredHeight();

            int itemWidth = (rootWidth - 75) / SPAN_COUNT;
            int itemHeight = (rootHeight - 50) / 2;

            SearchResultItem item = new SearchResultItem(StarDescribeActivity.this);
            item.setFocusable(true);
            return new VideoHolder(item, itemWidth, itemHeight);
        }
    }


    /**
     * 条目item的holder。
     */
    private class VideoHolder extends RecyclerView.ViewHolder{
        SearchResultItem videoItem;

        /**
         * The fixed size from createHolder is applied as layout params, and the title is scaled
         * like the other text, to 20 px on a 720-pixel screen.
         */
        VideoHolder(View itemView, int width, int height) {
            super(itemView);

            videoItem = (SearchResultItem) itemView;

            RecyclerView.LayoutParams layoutParams =
                    new RecyclerView.LayoutParams(width, height);

            videoItem.setLayoutParams(layoutParams);

            videoItem.titleView.setIncludeFontPadding(false);
            videoItem.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 30 / 1080);
        }
    }

    private class SpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // Only a bottom gap is added under each item; this decoration adds no horizontal
            // spacing.
            outRect.bottom = getResources().getDimensionPixelOffset(R.dimen.padding_x_large);;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();

        // Every handled down key returns true, so the default focus search never moves focus
        // within the grid; the key handlers place focus themselves.
        if (action == KeyEvent.ACTION_DOWN) {
            final int keyCode = event.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;

                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // The flag is cleared before the new request, so repeated Enter presses do not
                    // send another request until this one fails again.
                    if (loadFailed) {
                        loadFailed = false;
                        TvApi.loadStarDetail(peopleId, detailCallback);
                        setErrorVisibility(View.GONE);
                        setLoadingVisibility(View.VISIBLE);
                    } else if (focusedView != null) {
                        focusedView.performClick();
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if (videos == null) {
                        return true;
                    }
                    // Moves one row up, clamped to 0: index 6 goes to 2 and index 2 goes to 0.
                    focusIndex = focusIndex - SPAN_COUNT;

                    if (focusIndex < 0) {
                        focusIndex = 0;
                    }

                    // Scrolls the target into view, then focuses its holder at once if it is
                    // bound. For downward scrolls, onScrollStateChanged requests focus again once
                    // the scroll stops.
                    layoutManager.smoothScrollToPosition(productionList, null, focusIndex);

                    if (videoAdapter == null || videoAdapter.holders == null) {
                        return true;
                    }

                    VideoHolder holder = videoAdapter.holders.get(focusIndex);

                    if (holder != null) {
                        holder.videoItem.requestFocus();
                    }

                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (videos == null || videos.length == 0) {
                        return true;
                    }
                    // Moves to the next video, running on into the next row because the grid is
                    // one sequence, and stops at the last index.
                    focusIndex = focusIndex + 1;

                    if (focusIndex > videos.length - 1) {
                        focusIndex = videos.length - 1;
                    }

                    layoutManager.smoothScrollToPosition(productionList, null, focusIndex);

                    if (videoAdapter == null || videoAdapter.holders == null) {
                        return true;
                    }

                    holder = videoAdapter.holders.get(focusIndex);

                    if (holder != null) {
                        holder.videoItem.requestFocus();
                    }

                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Moves to the previous video, stopping at 0; unlike the other directions, it
                    // runs even when no videos are loaded.
                    focusIndex = focusIndex - 1;

                    if (focusIndex < 0) {
                        focusIndex = 0;
                    }
                    layoutManager.smoothScrollToPosition(productionList, null, focusIndex);

                    if (videoAdapter == null || videoAdapter.holders == null) {
                        return true;
                    }
                    holder = videoAdapter.holders.get(focusIndex);
                    if (holder != null) {
                        holder.videoItem.requestFocus();
                    }

                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (videos == null || videos.length == 0) {
                        return true;
                    }
                    // Moves one row down, clamped to the last video: with 10 videos, index 7
                    // becomes 11 and is clamped to 9.
                    focusIndex = focusIndex + SPAN_COUNT;

                    if (focusIndex > videos.length - 1) {
                        focusIndex = videos.length - 1;
                    }

                    layoutManager.smoothScrollToPosition(productionList, null, focusIndex);

                    if (videoAdapter == null || videoAdapter.holders == null) {
                        return true;
                    }

                    holder = videoAdapter.holders.get(focusIndex);

                    if (holder != null) {
                        holder.videoItem.requestFocus();
                    }

                    return true;

                // Other down keys go to the default handling, as does every key-up event below.
                default:
                    return super.dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star_describe_layout);
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        bindViews(screenHeight);

        // A missing extra yields -1, which is still sent to loadStarDetail.
        peopleId = getIntent().getIntExtra("star_people_id", -1);

        spacingDecoration = new SpacingDecoration();

        // Created here on the main thread, so detail messages and indicator tasks run there.
        handler = new DetailHandler(this);

        videoAdapter = new VideoAdapter();
        videoAdapter.setClickListener(this);

        // The grid's column count matches SPAN_COUNT, which the D-pad row moves rely on.
        layoutManager = new GridLayoutManager(this, SPAN_COUNT);
        productionList.setLayoutManager(layoutManager);
        productionList.addOnScrollListener(scrollListener);
        productionList.addItemDecoration(spacingDecoration);
        productionList.setAdapter(videoAdapter);

        // The loading view stays up until showDetail hides it or the callback shows the error
        // view.
        setLoadingVisibility(View.VISIBLE);
        TvApi.loadStarDetail(peopleId, detailCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            // Drops every pending indicator task and message, including a DETAIL_INFO_OK not yet
            // handled, so none of them runs while the activity is paused.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Static, with a weak reference, so a queued message does not keep the activity alive.
     * Messages that arrive after the activity has been collected are ignored.
     */
    private static final class DetailHandler extends Handler {
       static final int DETAIL_INFO_OK = 16;

        private WeakReference<StarDescribeActivity> activityRef;

        public DetailHandler(StarDescribeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            StarDescribeActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case DETAIL_INFO_OK:
                    // Reads peopleDetail from the activity when the message is handled, since the
                    // message itself carries no data.
                    activity.showDetail(activity.peopleDetail);
                    break;
                default:
                    break;
            }
        }
    }
}
