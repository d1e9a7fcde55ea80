/*
 * Shows a page of videos for one special, chosen by the "special_type" and "special_id" extras, on
 * a layout driven by a TV remote. createContentView reads the extras and calls onDone, which sends
 * one of three API requests to the shared dataCallback. A non-empty result goes to showResult,
 * which fills the layout with one clickable item per video; an empty or missing result sets
 * loadState to 0 and shows the error view. handleKeyEvent maps remote keys to focus moves, search,
 * immediate play and enter, where enter either retries after an error or clicks the focused item.
 * Item tags carry an Integer video id on "topic" and "star" pages and a link string on "other"
 * pages, and the click listener reads them back by the same rule.
 */
package com.sysato.tv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sysato.tv.activity.base.BaseVideoActivity;
import com.sysato.tv.models.api.ApiTvDigVideoResult;
import com.sysato.tv.models.api.ApiTvOtherVideoResult;
import com.sysato.tv.models.api.ApiTvPeopleVideoResult;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.view.item.SpecialVideoItem;
import com.sysato.tv.view.layout.SpecialPageLayout;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class VideoSpecialActivity extends BaseVideoActivity {
    private static final String TAG = "VideoSpecialActivity";
    /**
     * Created in createContentView; it switches between loading, error and content views and holds
     * the item container, background and scroll view that showResult fills.
     */
    private SpecialPageLayout layout;
    // 0 after a failed load, 1 otherwise
    private int loadState = 1;
    /**
     * Stays -1 when the extra is absent; a negative id makes createContentView finish the activity
     * without loading.
     */
    private int specialId;
    /**
     * One of "topic", "star" or "other"; it defaults to "topic" when the extras lack it. It picks
     * both the request in onDone and what the click listener does with an item's tag.
     */
    private String specialType;
    private int pageNumber = 1;
    /**
     * Receives every request from onDone. Only a result of one of the three known types with a
     * non-empty item array is shown; null responses, null data, empty arrays and any other data
     * type all fall through to the error path.
     */
    private WebCallback dataCallback = new WebCallback() {
        @Override
        public void onResponse(WebResponse response) {
            if (!(response == null || response.data == null)) {
                Object result = response.data;
                if (result instanceof ApiTvDigVideoResult) {
                    ApiTvDigVideoResult apiResult = (ApiTvDigVideoResult) result;
                    if (apiResult.digVideoItems != null && apiResult.digVideoItems.length > 0) {
                        VideoSpecialActivity.this.layout.hideLoading();
                        VideoSpecialActivity.this.showResult((ApiTvDigVideoResult) response.data);
                        return;
                    }
                } else if (result instanceof ApiTvPeopleVideoResult) {
                    ApiTvPeopleVideoResult apiResult = (ApiTvPeopleVideoResult) result;
                    if (apiResult.peopleVideoItems != null && apiResult.peopleVideoItems.length > 0) {
                        VideoSpecialActivity.this.layout.hideLoading();
                        VideoSpecialActivity.this.showResult((ApiTvPeopleVideoResult) response.data);
                        return;
                    }
                } else if (result instanceof ApiTvOtherVideoResult) {
                    ApiTvOtherVideoResult apiResult = (ApiTvOtherVideoResult) result;
                    if (apiResult.otherVideoItems != null && apiResult.otherVideoItems.length > 0) {
                        VideoSpecialActivity.this.layout.hideLoading();
                        VideoSpecialActivity.this.showResult((ApiTvOtherVideoResult) response.data);
                        return;
                    }
                }
            }
            // Marking the failure lets the next enter or center key in handleKeyEvent re-run
            // onDone instead of clicking an item.
            VideoSpecialActivity.this.loadState = 0;
            VideoSpecialActivity.this.layout.showError();
        }
    };
    /**
     * Shared by all items from showResult. The tag type follows the page type: on "topic" and
     * "star" pages it is the Integer video id, which opens VideoDetailActivity with "video_id"; on
     * "other" pages it is the item's link string, handed to loadWithTimeout.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!"other".equals(VideoSpecialActivity.this.specialType)) {
                int videoId = ((Integer) v.getTag()).intValue();
                Intent intent = new Intent(VideoSpecialActivity.this, VideoDetailActivity.class);
                intent.putExtra("video_id", videoId);
                VideoSpecialActivity.this.startActivity(intent);
            } else {
                VideoSpecialActivity.this.loadWithTimeout((String) v.getTag());
            }
        }
    };

    @Override
    protected void releaseResources() {
    }

    @Override
    protected View createContentView(Bundle savedInstanceState) {
        this.layout = new SpecialPageLayout(this);
        // Loading shows first so the page has a state while the request runs; showResult or the
        // callback's error path replaces it.
        this.layout.showLoading();
        this.specialId = -1;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                this.specialType = bundle.getString("special_type", "topic");
                this.specialId = bundle.getInt("special_id", -1);
            }
        }
        // For example, special_id 0 loads, while a missing extra keeps -1 and closes the page. A
        // type that matches none of the three in onDone sends no request, so the loading view
        // stays.
        if (this.specialId >= 0) {
            onDone();
        } else {
            finish();
        }
        return this.layout;
    }

    @Override
    protected boolean handleKeyEvent(KeyEvent keyEvent) {
        // Only ACTION_DOWN events are handled. Every event returns true, so up events and
        // unlisted keys are consumed here too.
        int keyAction = keyEvent.getAction();
        int keyCode = keyEvent.getKeyCode();
        View view;
        if (keyAction == KeyEvent.ACTION_DOWN) {
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                if (keyCode != KeyEvent.KEYCODE_ENTER) {
                    if (keyCode == KeyEvent.KEYCODE_MENU) {
                        openSearch();
                        return true;
                    }
                    // Play/pause plays the focused item at once instead of
                    // opening its detail page.
                    if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // D-pad up, down, left and right move focus inside the layout. Center
                        // breaks out to share the enter handling below. Volume keys and all other
                        // keys are swallowed.
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                                this.layout.KeyTop();
                                return true;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                this.layout.KeyBottom();
                                return true;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                this.layout.KeyLeft();
                                return true;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                this.layout.KeyRight();
                                return true;
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                                break;
                            case KeyEvent.KEYCODE_VOLUME_UP:
                            case KeyEvent.KEYCODE_VOLUME_DOWN:
                                return true;
                            default:
                                return true;
                        }
                    } else {
                        view = this.layout.getCurrentFocusView();
                        // Only items with an Integer tag play here; on "other" pages the tag is a
                        // link string, so play/pause falls through to the enter handling below.
                        if (view instanceof SpecialVideoItem && view.getTag() instanceof Integer) {
                            int videoId = ((Integer) view.getTag()).intValue();
                            // Clears unlockType before loadVideo starts the focused video, with -1
                            // passed as its third argument.
                            this.unlockType = null;
                            loadVideo(view, videoId, -1);
                            return true;
                        }
                    }
                }
                // enter / center: retry after a failed load, otherwise click the focused view
                if (this.loadState == 0) {
                    // Resetting to 1 first means a second enter press during the retry clicks the
                    // focused view instead of sending another request.
                    this.loadState = 1;
                    this.layout.showLoading();
                    onDone();
                    return true;
                }
                view = this.layout.getCurrentFocusView();
                if (view == null) {
                    return true;
                }
                // Views other than video items report their own click result; a video item is
                // clicked and the key is consumed with true either way.
                if (!(view instanceof SpecialVideoItem)) {
                    return view.performClick();
                }
                view.performClick();
            } else {
                // Back closes the page on key down.
                finish();
            }
        }
        return true;
    }

    public void refresh() {
    }

    /**
     * Maps the page type to its request; all three report to dataCallback, which hides loading and
     * calls showResult on success.
     */
    private void onDone() {
        if ("topic".equals(this.specialType)) {
            TvApi.digVideo(this.specialId, this.dataCallback);
        } else if ("star".equals(this.specialType)) {
            TvApi.loadPeopleVideos(this.specialId, this.dataCallback);
        } else if ("other".equals(this.specialType)) {
            TvApi.loadCategoryVideos(this.specialId, this.dataCallback);
        }
    }

    /**
     * Each branch loads the result's background with a fallback drawable and appends one
     * SpecialVideoItem per entry to itemContainer, so a result with three entries adds three items
     * in array order. Items are added to the container's existing children rather than replacing
     * them.
     */
    private void showResult(Object _result) {
        int i;
        int count;
        ApiTvDigVideoResult result;
        SpecialVideoItem itemView;
        if (_result instanceof ApiTvDigVideoResult) {
            result = (ApiTvDigVideoResult) _result;
            ImageLoader.loadImage(result.backgroundPath, this.layout.backgroundView, R.drawable.special_delault_bg);
            count = 0;
            if (result.digVideoItems != null) {
                count = result.digVideoItems.length;
            }
            for (i = 0; i < count; i++) {
                ApiTvDigVideoResult.DigVideoItem item = result.digVideoItems[i];
                itemView = new SpecialVideoItem(this);
                ImageLoader.loadImage(item.imagePath, itemView.imageView, R.drawable.default_item_image);
                itemView.titleView.setText(item.videoTitle);
                itemView.setFollowing(item.following);
                itemView.setTag(Integer.valueOf(item.videoId));
                itemView.setOnClickListener(this.itemClickListener);
                this.layout.itemContainer.addView(itemView);
            }
        } else if (_result instanceof ApiTvPeopleVideoResult) {
            ApiTvPeopleVideoResult result2 = (ApiTvPeopleVideoResult) _result;
            ImageLoader.loadImage(result2.backgroundPath, this.layout.backgroundView, R.drawable.special_delault_bg);
            count = 0;
            if (result2.peopleVideoItems != null) {
                count = result2.peopleVideoItems.length;
            }
            for (i = 0; i < count; i++) {
                ApiTvPeopleVideoResult.PeopleVideoItem item2 = result2.peopleVideoItems[i];
                itemView = new SpecialVideoItem(this);
                ImageLoader.loadImage(item2.imagePath, itemView.imageView, R.drawable.default_item_image);
                itemView.titleView.setText(item2.title);
                itemView.setFollowing(item2.following);
                itemView.setTag(Integer.valueOf(item2.videoId));
                itemView.setOnClickListener(this.itemClickListener);
                this.layout.itemContainer.addView(itemView);
            }
        } else if (_result instanceof ApiTvOtherVideoResult) {
            ApiTvOtherVideoResult result3 = (ApiTvOtherVideoResult) _result;
            ImageLoader.loadImage(result3.backgroundPath, this.layout.backgroundView, R.drawable.special_delault_bg);
            count = 0;
            if (result3.otherVideoItems != null) {
                count = result3.otherVideoItems.length;
            }
            for (i = 0; i < count; i++) {
                ApiTvOtherVideoResult.OtherVideoItem item3 = result3.otherVideoItems[i];
                itemView = new SpecialVideoItem(this);
                itemView.titleView.setText(item3.title);
                ImageLoader.loadImage(item3.imagePath, itemView.imageView, R.drawable.default_item_image);
                // Items on "other" pages get no following flag, and the tag is the link string
                // rather than a video id, which is what the click listener expects for this page
                // type.
                itemView.setTag(item3.link);
                itemView.setOnClickListener(this.itemClickListener);
                this.layout.itemContainer.addView(itemView);
            }
        }
        // After all items are added, the container is selected, the content view replaces loading,
        // and the scroll view returns to the top so the first item shows.
        this.layout.itemContainer.setSelected(true);
        this.layout.showContent();
        this.layout.scrollView.scrollTo(0, 0);
    }
}
