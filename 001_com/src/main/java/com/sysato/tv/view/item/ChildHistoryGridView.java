/*
 * Shows watch-history records or child-channel entries as a four-column grid of inflated tiles,
 * chosen once by the constructor's isHistory flag. setData stores the list and rebuilds every tile
 * through initItems, then asks for a new layout. onMeasure derives the tile size from the measured
 * width and centres a two-row block; computeRects places each tile and onLayout applies the
 * rectangles. D-pad keys move selectedIndex within the grid, and every tile's clicks pass through
 * one proxy to the listener given by setItemClickListener.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.tv.models.api.ApiStationChildChannelListResult;
import com.sysato.tv.view.BaseItemView;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

import java.util.ArrayList;

public class ChildHistoryGridView extends BaseItemView {

    private Context context;

    /**
     * Fixed at construction; decides which list initItems reads and whether tiles show the episode
     * badge.
     */
    private boolean isHistory;

    /**
     * Read only in history mode; childrenItems is read only otherwise.
     */
    ArrayList<WatchHistory> records;
    private ApiStationChildChannelListResult.ChildrenAllItem[] childrenItems;
    /**
     * Index into itemViews of the highlighted tile; initItems clamps it to the new item count.
     */
    private int selectedIndex = 0;
    private int itemCount = 0;
    /**
     * Parallel to itemViews, both of length itemCount; each Rect is filled by computeRects and
     * read by onLayout.
     */
    private Rect[] itemRects;
    private ChildHistoryItemView[] itemViews;
    private int itemWidth;
    private int itemHeight;
    private int gridLeft;
    private int gridTop;
    /**
     * May stay null, in which case the proxy drops clicks.
     */
    private View.OnClickListener itemClickListener;

    /**
     * Each tile keeps this proxy, so a listener set or replaced later still gets clicks. The
     * clicked view's tag is the WatchHistory in history mode and the Integer item id otherwise.
     */
    protected View.OnClickListener itemClickProxy = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(itemClickListener != null) {
                itemClickListener.onClick(view);
            }
        }
    };

    @Override
    public void initSize() {

    }

    @Override
    public void initView(Context context) {

    }

    // Items are placed in a grid of four columns.
    @Override
    public void computeRects(boolean changed, int left, int top, int right, int bottom) {
        // Tile i sits in column i % 4 and row i / 4; for example i = 5 gives left = gridLeft +
        // itemWidth and top = gridTop + itemHeight.
        for(int i = 0 ; i < itemCount;i++) {
            itemRects[i].left = gridLeft + itemWidth * (i % 4);
            itemRects[i].right = itemRects[i].left + itemWidth;
            itemRects[i].top = gridTop + itemHeight * (i / 4);
            itemRects[i].bottom = itemRects[i].top + itemHeight;
        }
    }

    @Override
    public void initRect() {

    }

    @Override
    public void initListener(Context context) {

    }

    @Override
    public void initData() {

    }

    public ChildHistoryGridView(Context context, boolean isHistory) {
        // The constructor runs initItems before any list is set, so the null check in it returns
        // early and the grid starts empty.
        super(context);
        this.context = context;
        this.isHistory = isHistory;
        initItems();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Uses the rectangles from computeRects, so itemRects and itemViews must still match
        // itemCount at layout time.
        for(int i = 0 ; i < itemCount;i++) {
            layoutView(itemViews[i], itemRects[i]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Sizes are scaled from a 1920-pixel-wide design.
        itemWidth = measuredWidth * 386 / 1920;
        // With measuredWidth read after super.onMeasure, a width of 1920 gives itemWidth 386 and
        // itemHeight (int)(386 / 1.162) = 332.
        itemHeight = (int) (itemWidth / 1.162);
        // Centres two rows vertically and four columns horizontally; at width 1920, gridLeft =
        // (1920 - 1544) / 2 = 188.
        gridTop = (measuredHeight - itemHeight * 2) / 2;
        gridLeft = (measuredWidth - itemWidth * 4) / 2;
        for (int i = 0; i < itemCount; i++) {
            measureExactly(itemViews[i], itemWidth, itemHeight);
        }
    }

    private void initItems() {
        // Every existing tile is dropped first, so each call rebuilds the grid from the current
        // list.
        removeAllViews();
        if (isHistory) {
            if (records == null) {
                return;
            }
            itemCount = records.size();
            itemViews = new ChildHistoryItemView[itemCount];
            itemRects = new Rect[itemCount];
            for(int i = 0 ; i < itemCount;i++) {
                itemViews[i] = new ChildHistoryItemView(getContext());
                itemViews[i].setClickable(true);
                itemViews[i].bindHistoryRecord(records.get(i));
                // The tag is what a click listener receives through the clicked view.
                itemViews[i].setTag(records.get(i));
                itemViews[i].setOnClickListener(itemClickProxy);
                addView(itemViews[i]);
                itemRects[i] = new Rect();
            }
        } else {
            if (childrenItems == null) {
                return;
            }
            itemCount = childrenItems.length;
            itemViews = new ChildHistoryItemView[itemCount];
            itemRects = new Rect[itemCount];
            for(int i = 0 ; i < itemCount;i++) {
                itemViews[i] = new ChildHistoryItemView(getContext());
                itemViews[i].bindChildItem(childrenItems[i]);
                itemViews[i].setClickable(true);
                itemViews[i].setTag(Integer.valueOf(childrenItems[i].id));
                itemViews[i].setOnClickListener(itemClickProxy);
                addView(itemViews[i]);
                itemRects[i] = new Rect();
            }
        }
        // Keeps the old selection when it still exists; for example index 5 with three new items
        // becomes 2, and an empty list gives 0.
        selectedIndex = selectedIndex >= itemCount ? Math.max(itemCount - 1, 0) : selectedIndex;
        // With no items nothing is highlighted and itemViews is an empty array.
        if (itemCount > 0) {
            itemViews[selectedIndex].setSelected(true);
        }
    }

    private void clearSelection() {
        // Walks the array itself, so itemViews must already have been built by initItems.
        for (int i = 0, c = itemViews.length; i < c; i++) {
            itemViews[i].setSelected(false);
        }
    }

    public void setData(ArrayList<WatchHistory> records) {
        this.records = records;
        // initItems reads the field just stored, so the assignment has to come first.
        initItems();
        refreshLayout();
    }

    public void setData(ApiStationChildChannelListResult.ChildrenAllItem[] childrenItems) {
        this.childrenItems = childrenItems;
        initItems();
        refreshLayout();
    }

    @Override
    public boolean KeyLeft() {
        // Moves left only inside the row; at column 0 (index 4, say) it returns false and leaves
        // the key unhandled here.
        if (selectedIndex % 4 != 0) {
            itemViews[selectedIndex--].setSelected(false);
            itemViews[selectedIndex].setSelected(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean KeyRight() {
        // Stops at column 3 and at the last item; with five items, index 4 cannot move right.
        if (selectedIndex % 4 != 3 && selectedIndex + 1 < itemCount) {
            itemViews[selectedIndex++].setSelected(false);
            itemViews[selectedIndex].setSelected(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean KeyTop() {
        // Any row below the first moves up four places, for example 6 to 2.
        if (selectedIndex / 4 != 0) {
            itemViews[selectedIndex].setSelected(false);
            selectedIndex -= 4;
            itemViews[selectedIndex].setSelected(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean KeyBottom() {
        // Moves down only from the first row and only when the tile below exists; with five items,
        // index 2 stays because 6 is past the end.
        if (selectedIndex / 4 == 0
                && selectedIndex + 4 < itemCount) {
            itemViews[selectedIndex].setSelected(false);
            selectedIndex += 4;
            itemViews[selectedIndex].setSelected(true);
            return true;
        }
        return false;
    }

    @Override
    public View getCurrentView() {
        // Needs at least one tile; with an empty grid itemViews has no element at selectedIndex.
        return itemViews[selectedIndex];
    }

    @Override
    public void setSelected(boolean selected) {
        // Only the current tile follows the grid's selected state; the others keep theirs.
        itemViews[selectedIndex].setSelected(selected);
    }

    /**
     * Inner tile class: it reads the outer isHistory in its constructor to show or hide the
     * episode badge and text.
     */
    private class ChildHistoryItemView extends BaseItemView {

        private Rect bgRect;
        private Rect episodeRect;
        private Rect titleRect;

        public ImageView bgImage;
        public ImageView episodeBadge;
        public ImageView exampleImage;
        public TextView episodeText;
        public TextView titleText;

        private int bgWidth;
        private int bgHeight;
        private int bgTop;
        private int bgRightPadding;

        private int episodeWidth;
        private int episodeHeight;
        private int titleWidth;
        private int titleHeight;

        public ChildHistoryItemView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.item_child_history, this);
            bgImage = (ImageView) findViewById(R.id.child_history_bg);
            episodeBadge = (ImageView) findViewById(R.id.child_episode);
            exampleImage = (ImageView) findViewById(R.id.child_history_example);
            episodeText = (TextView) findViewById(R.id.episode);
            titleText = (TextView) findViewById(R.id.title);

            if (isHistory) {
                episodeBadge.setVisibility(VISIBLE);
                episodeText.setVisibility(VISIBLE);
            } else {
                episodeBadge.setVisibility(GONE);
                episodeText.setVisibility(GONE);
            }
        }

        @Override
        public void initSize() {
            // Width scales from a 1920-pixel design; the height comes from measuring the badge at
            // its natural size.
            episodeWidth = screenWidth * 208 / 1920;
            measureWrap(episodeBadge);
            episodeHeight = episodeBadge.getMeasuredHeight();
        }

        @Override
        public void initView(Context context) {

        }

        @Override
        public void computeRects(boolean changed, int left, int top, int right, int bottom) {
            // The image area spans the tile width minus the badge padding and starts bgTop down;
            // the badge rect sits in the top-right corner over it, and the title fills the space
            // under the image.
            bgRect.left = 0;
            bgRect.right = bgRect.left + bgWidth;
            bgRect.top = bgTop;
            bgRect.bottom = bgRect.top + bgHeight;

            episodeRect.right = measuredWidth;
            episodeRect.left = episodeRect.right - episodeWidth;
            episodeRect.top = 0;
            episodeRect.bottom = episodeRect.top + episodeHeight;

            titleRect.left = 0;
            titleRect.right = titleRect.left + titleWidth;
            titleRect.top = bgRect.bottom;
            titleRect.bottom = titleRect.top + titleHeight;
        }

        @Override
        public void initRect() {
            bgRect = new Rect();
            episodeRect = new Rect();
            titleRect = new Rect();
        }

        @Override
        public void initListener(Context context) {

        }

        @Override
        public void initData() {

        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            layoutView(bgImage, bgRect);
            layoutView(episodeBadge, episodeRect);
            // The episode text shares the badge rectangle so it is drawn on top of the badge.
            layoutView(episodeText, episodeRect);
            layoutView(titleText, titleRect);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            measureView(episodeBadge, episodeWidth, episodeHeight);
            measureView(episodeText, episodeWidth, episodeHeight);
            // The badge background padding decides where the image area starts.
            Rect r = new Rect();
            // Both the badge and the example image need a background drawable here, as getPadding
            // is called on each.
            episodeBadge.getBackground().getPadding(r);
            bgTop = r.top;
            bgRightPadding = r.right;
            bgWidth = measuredWidth - bgRightPadding;
            bgHeight = measuredHeight - bgTop;
            measureView(exampleImage, bgWidth, bgHeight);
            Rect r1 = new Rect();
            exampleImage.getBackground().getPadding(r1);
            // The example image's padding widens the image area and lifts it; with a width of 386,
            // badge padding right 10 and top 20, and example padding right 6 and top 4, bgWidth =
            // 382 and bgTop = 16.
            bgWidth = measuredWidth - bgRightPadding + r1.right;
            bgTop = bgTop - r1.top;
            // Height keeps a fixed ratio, so 382 gives (int)(382 / 1.417) = 269.
            bgHeight = (int) (bgWidth / 1.417);
            measureView(bgImage, bgWidth, bgHeight);
            titleWidth = measuredWidth;
            // The title gets whatever height is left under the image; a tile height of 332 in the
            // example above leaves 332 - 16 - 269 = 47.
            titleHeight = (measuredHeight - bgTop - bgHeight);
            measureView(titleText, titleWidth, titleHeight);
        }

        @Override
        public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            // Forwards the pressed state to the background, badge and title so their state
            // drawables follow the tile.
            bgImage.setPressed(pressed);
            episodeBadge.setPressed(pressed);
            titleText.setPressed(pressed);
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            bgImage.setSelected(selected);
            episodeBadge.setSelected(selected);
            titleText.setSelected(selected);
        }

        public void bindHistoryRecord(WatchHistory record) {
            if (record == null) {
                return;
            }
            titleText.setText(record.showTitle);
            // The stored episode index is shown plus one, so index 0 appears as episode 1.
            episodeText.setText(getResources().getString(R.string.children_history_number, Integer.valueOf(record.episodeIndex + 1)));
            // Without an image URL no load is started and bgImage keeps whatever the inflated
            // layout gave it.
            if (!TextUtils.isEmpty(record.imageUrl)) {
                ImageLoader.loadImage(record.imageUrl, bgImage, 0);
            }
        }

        public void bindChildItem(ApiStationChildChannelListResult.ChildrenAllItem child) {
            if (child == null) {
                return;
            }
            titleText.setText(child.title);
            if (!TextUtils.isEmpty(child.imageUrl)) {
                ImageLoader.loadImage(child.imageUrl, bgImage, 0);
            }
        }
    }

    public void focusFirst(boolean focus) {
        // Every tile is unselected first, so only the tile set below can end up selected.
        clearSelection();
        if (focus) {
            itemViews[selectedIndex].setSelected(false);
            selectedIndex = 0;
            itemViews[selectedIndex].setSelected(true);
        } else {
            // The unfocused branch resets the index to 0 while leaving all tiles unselected.
            selectedIndex = 0;
            itemViews[selectedIndex].setSelected(false);
            itemViews[selectedIndex].setSelected(false);
        }
    }

    public void focusThirdItem(boolean focus) {
        clearSelection();
        if (focus) {
            itemViews[selectedIndex].setSelected(false);
            // Index 3 is the rightmost tile of the first row, so at least four items must exist.
            selectedIndex = 3;
            itemViews[selectedIndex].setSelected(true);
        } else {
            selectedIndex = 3;
            itemViews[selectedIndex].setSelected(false);
            itemViews[selectedIndex].setSelected(false);
        }
    }

    public final void setItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }
}
