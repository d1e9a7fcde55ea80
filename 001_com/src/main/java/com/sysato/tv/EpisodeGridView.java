/*
 * Builds a right-side overlay panel for picking an episode: a horizontal strip of tabs, one per
 * page of 30 episodes, above a five-column RecyclerView grid that shows only the page holding the
 * current selection. All sizes are scaled from a 1080-pixel-high layout using the screen height,
 * and children are placed at fixed rectangles computed once in the constructor. D-pad keys and
 * touch gestures go through moveUp, moveDown, moveLeft and moveRight, which act on either the tab
 * strip or the grid depending on the static focusState. Selection changes go through
 * EpisodeAdapter.selectEpisode, which calls back onTabSelected when the page changes, so the tab
 * highlight and scroll follow. attachTo must be called before keys are handled, and dismiss
 * detaches the panel and notifies the EpisodeListener.
 */
package com.sysato.tv;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoRelated;
import com.sysato.tvbox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements KeyEvent.Callback so key events can be routed to onKeyDown, and TabSelectionListener
 * so the adapter can move the tab highlight when the selection crosses a page.
 */
public class EpisodeGridView extends ViewGroup implements KeyEvent.Callback, com.sysato.tv.TabSelectionListener {

    private View listBackground;

    private HorizontalScrollView tabScroll;

    private RecyclerView episodeList;

    private ViewGroup parent;

    private com.sysato.tv.EpisodeGridView.EpisodeAdapter adapter;

    private int panelLeft;

    /**
     * Static so the static nested item and tab views can scale their sizes; it is set in the
     * constructor before any of those views are created.
     */
    private static int screenHeight;

    private Rect panelBounds;

    private Rect tabBounds;

    private Rect listBounds;

    private int panelWidth;

    private int panelHeight;

    private int edgeWidth;

    private int tabWidth;

    private int tabHeight;

    private int tabOffsetX;

    private int tabOffsetY;

    private int topMargin;

    private int listWidth;

    private int listHeight;

    /**
     * 0 while the tab strip has focus, 1 while the grid has it; static so EpisodeTabView can read
     * it when drawing its indicator, and shared by every instance.
     */
    private static int focusState;

    /**
     * Page index of the highlighted tab; reset to 0 by dismiss.
     */
    private int selectedTab = 0;

    private int padding;

    /**
     * Number of 30-episode pages, computed by EpisodeAdapter's constructor; addTabs relies on it
     * being set first.
     */
    private static int pageCount;

    private static Context appContext;

    /**
     * Side length of a square grid cell in pixels, 122 on a 1080-pixel-high screen.
     */
    private static int itemWidth;

    /**
     * Grid column count used by the row and column arithmetic in the adapter and by the
     * decoration.
     */
    private static int columnCount = 5;

    private com.sysato.tv.EpisodeListView.EpisodeListener listener;

    private LinearLayout tabContainer;

    private GestureDetector gestureDetector;

    /**
     * Spreads the grid's horizontal leftover evenly: the first and last columns get an outer
     * margin, inner gaps are padding, and rows after the first get padding above.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildLayoutPosition(view);
            // Leftover width split between the two outer edges; at 1080 pixels high this is (640 -
            // 20 - 610) / 2 = 5.
            int spacing = (listWidth - (padding * 4) - itemWidth * 5) / 2;
            if (position % columnCount != 0) {
                outRect.left = padding;
                if (position % columnCount == columnCount - 1) {
                    outRect.right = spacing;
                }
            } else {
                outRect.left = spacing;
            }
            // Every row but the first is pushed down by padding.
            if (position >= columnCount) {
                outRect.top = padding;
            }
        }
    }

    /**
     * Item ids are absolute episode indexes set in onBindViewHolder, so a click selects that
     * episode; the panel is dismissed before the listener receives the selection, so onDismissed
     * arrives before onEpisodeClicked.
     */
    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            dismiss();
            adapter.selectEpisode(view.getId());
            if (listener != null)
                listener.onEpisodeClicked(adapter.videoInfo, adapter.selectedIndex, adapter.relatedItems);
        }
    };

    public EpisodeGridView(Context context, VideoInfo videoInfo, ArrayList<WatchHistory> watchHistory,
            List lockStateList, VideoRelated.VideoRelatedItem[] items) {
        super(context);

        appContext = context;

        LayoutInflater.from(context).inflate(R.layout.episode_grid, this);
        listBackground = findViewById(R.id.episode_list_bg);
        tabScroll = (HorizontalScrollView)findViewById(R.id.episode_tab);
        episodeList = (RecyclerView)findViewById(R.id.episode_list);
        episodeList.setVisibility(VISIBLE);
        episodeList.setLayoutManager(new GridLayoutManager(context, columnCount));
        episodeList.addItemDecoration(new SpacingDecoration());

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Screen height drives every size below; each constant is a pixel size on a
        // 1080-pixel-high design.
        screenHeight = wm.getDefaultDisplay().getHeight();
        int screenWidth = wm.getDefaultDisplay().getWidth();

        panelWidth = 905 * screenHeight / 1080;
        // Width of the panel's edge strip, 47/605 of the panel width; at 1080 high the panel is
        // 905 and the edge 70.
        edgeWidth = 47 * panelWidth / 605;
        panelHeight = screenHeight;

        tabWidth = 640 * screenHeight / 1080;
        tabHeight = 54 * screenHeight / 1080;
        padding = 5 * screenHeight / 1080;
        itemWidth = 122 * screenHeight / 1080;
        listWidth = tabWidth;
        listHeight = 757 * screenHeight / 1080;

        // The tab strip is centred horizontally in the panel, and the strip, gap and list block
        // are centred vertically: at 1080 high the offsets are (905 - 640) / 2 = 132 and (1080 -
        // 54 - 30 - 757) / 2 = 119.
        tabOffsetX = (panelWidth - tabWidth) / 2;
        topMargin = 30 * screenHeight / 1080;
        tabOffsetY = (panelHeight - tabHeight - topMargin - listHeight) / 2;
        // Puts the panel plus edge flush against the right screen edge; on a 1920-wide screen,
        // 1920 - 70 - 905 = 945.
        panelLeft = screenWidth - edgeWidth - panelWidth;

        // Must follow the size calculations, as the rectangles are built from them.
        computeBounds();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            // Picks a direction from the touch point's coordinates in this view: the larger of |x|
            // and |y| chooses horizontal or vertical, positive x moves right and positive y moves
            // up; equal values move nothing.
            @Override
            public boolean onDown(MotionEvent e) {
                int x = (int)e.getX();
                int y = (int)e.getY();
                if (Math.abs(x) > Math.abs(y)) {
                    if (x > 0)
                        moveRight();
                    else
                        moveLeft();
                } else if (Math.abs(x) < Math.abs(y)) {
                    if (y > 0)
                        moveUp();
                    else
                        moveDown();
                }
                return true;
            }

            // A confirmed single tap accepts the current selection, like the Enter key.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                dismiss();
                if (listener != null)
                    listener.onEpisodeClicked(adapter.videoInfo, adapter.selectedIndex, adapter.relatedItems);
                return true;
            }
        });
        // Consumes every touch so the whole gesture reaches the detector.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });
        // The adapter must exist before addTabs, since its constructor sets episodeCount and the
        // static pageCount that the tab loop uses; focus starts on the grid.
        adapter = new EpisodeAdapter(videoInfo, watchHistory, lockStateList, items);
        focusState = 1;
        // Registered before any selectEpisode call, which calls tabListener without a null check
        // when the page changes.
        adapter.setTabListener(this);
        addTabs(adapter.episodeCount);
        episodeList.setAdapter(adapter);
    }

    /**
     * Builds one EpisodeTabView per page inside a horizontal LinearLayout placed in the scroll
     * view; each tab's id is its page index.
     */
    private void addTabs(int episodeCount) {
        tabContainer = new LinearLayout(appContext);
        tabContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        int marginLeft = 40 * screenHeight / 1080;
        for (int i = 0; i < pageCount; i++) {
            EpisodeTabView episodeTabView = new EpisodeTabView(appContext);
            // Labels show 1-based ranges with the last one cut at episodeCount: for 65 episodes
            // the tabs read 1-30, 31-60 and 61-65.
            int start = i * 30 + 1;
            int end = (i + 1) * 30 > episodeCount ? episodeCount : (i + 1) * 30;
            episodeTabView.setTitle(getResources().getString(R.string.episode_tab_text, String.valueOf(start), String.valueOf(end)));
            episodeTabView.setId(i);
            if (i != 0) {
                episodeTabView.setPadding(marginLeft, 0, 0, 0);
            }
            tabContainer.addView(episodeTabView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, tabHeight));
            if (i == selectedTab) {
                episodeTabView.setSelected(true);
            } else {
                episodeTabView.setSelected(false);
            }
            episodeTabView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Clicking a tab moves focus to the strip and selects the first episode of
                    // that page; selectEpisode reports any page change back through onTabSelected.
                    focusState = 0;
                    adapter.selectEpisode(view.getId() * 30);

                }
            });
        }
        tabContainer.setPadding(padding, 0, padding, 0);
        tabScroll.addView(tabContainer);
        // Tab widths are known only after layout, so the initial tab selection and scroll wait for
        // the first global layout pass, then unregister so they run once.
        tabScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Page holding the episode picked from watch history.
                selectTab(adapter.selectedIndex / 30);
                tabScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Moves the highlight from the old tab to index and scrolls it into view; calling it with the
     * same index re-applies setSelected, which picks up a changed focusState for the indicator.
     */
    private void selectTab(int index) {
        if (tabContainer != null && tabContainer.getChildAt(selectedTab) != null) {
            if (index != selectedTab) {
                tabContainer.getChildAt(selectedTab).setSelected(false);
                selectedTab = index;
            }
            tabContainer.getChildAt(index).setSelected(true);
            scrollToSelectedTab();
        }
    }

    /**
     * The panel spans the full height and ends at the right screen edge; the tab strip sits inside
     * it after the edge strip, and the list lies below the tabs after topMargin with the same left
     * and right. At 1080 high on a 1920-wide screen the list runs from y 203 to 960.
     */
    private void computeBounds() {
        panelBounds = new Rect();
        panelBounds.left = panelLeft;
        panelBounds.right = panelBounds.left + panelWidth + edgeWidth;
        panelBounds.top = 0;
        panelBounds.bottom = panelHeight;

        tabBounds = new Rect();
        tabBounds.left = tabOffsetX + panelBounds.left + edgeWidth;
        tabBounds.right = tabBounds.left + tabWidth;
        tabBounds.top = tabOffsetY;
        tabBounds.bottom = tabBounds.top + tabHeight;

        listBounds = new Rect();
        listBounds.left = tabBounds.left;
        listBounds.right = tabBounds.right;
        listBounds.top = tabBounds.bottom + topMargin;
        listBounds.bottom = listBounds.top + listHeight;
    }

    /**
     * In the grid, moves up a row; from the top row of the page, focus passes to the tab strip and
     * the selection resets to the page's first episode. Nothing happens while the strip already
     * has focus.
     */
    private void moveUp() {
        if (focusState == 1 && !adapter.moveUpRow()) {
            focusState = 0;
            adapter.selectEpisode(selectedTab * 30);
            // Re-selects the same tab so its indicator is redrawn for the new focusState.
            selectTab(selectedTab);
        }
    }

    /**
     * From the strip, enters the grid at the page's first episode; inside the grid, moves down a
     * row within the page.
     */
    private void moveDown() {
        if (focusState == 0) {
            focusState = 1;
            adapter.selectEpisode(selectedTab * 30);
            selectTab(selectedTab);
        } else {
            adapter.moveDownRow();
        }
    }

    /**
     * On the strip, jumps to the first episode of the previous page, wrapping from the first page
     * to the last; with one page it does nothing. In the grid, steps to the previous cell.
     */
    private void moveLeft() {
        if (focusState == 0) {
            if (selectedTab != 0)
                adapter.selectEpisode((selectedTab - 1) * 30);
            else if (pageCount > 1)
                adapter.selectEpisode((pageCount - 1) * 30);
            else
                return;
        } else {
            adapter.selectPrevious();
        }
    }

    /**
     * Mirror of moveLeft: next page with wrap to page 0 on the strip, next cell in the grid.
     */
    private void moveRight() {
        if (focusState == 0) {
            if (selectedTab != pageCount - 1)
                adapter.selectEpisode((selectedTab + 1) * 30);
            else if (pageCount > 1)
                adapter.selectEpisode(0);
            else
                return;
        } else {
            adapter.selectNext();
        }
    }

    /**
     * Ignored while not attached so keys reach other views; once attached every key is consumed,
     * even ones with no action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (parent == null)
            return false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                moveLeft();
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                moveRight();
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                moveUp();
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                moveDown();
                break;

            case KeyEvent.KEYCODE_BACK:
                dismiss();
                break;
            
            // Confirm keys close the panel and report the current episode index with its video
            // info and related items.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                dismiss();
                if (listener != null)
                    listener.onEpisodeClicked(adapter.videoInfo, adapter.selectedIndex, adapter.relatedItems);
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Removes the panel from its parent if attached and resets the tab index; onDismissed is sent
     * even when the panel was not attached.
     */
    public void dismiss() {
        if (parent != null) {
            parent.removeView(this);
            parent = null;
        }
        selectedTab = 0;
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return false;
    }

    @Override
    public void onTabSelected(int tabIndex) {
        selectTab(tabIndex);
    }

    /**
     * Children go to the fixed rectangles from computeBounds, ignoring the bounds passed in.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        listBackground.layout(panelBounds.left, panelBounds.top, panelBounds.right, panelBounds.bottom);
        tabScroll.layout(tabBounds.left, tabBounds.top, tabBounds.right, tabBounds.bottom);
        episodeList.layout(listBounds.left, listBounds.top, listBounds.right, listBounds.bottom);
    }

    /**
     * Children get exact sizes matching those rectangles; the background is measured with the edge
     * strip included.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        listBackground.measure(MeasureSpec.makeMeasureSpec(panelWidth + edgeWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(panelHeight, MeasureSpec.EXACTLY));
        tabScroll.measure(MeasureSpec.makeMeasureSpec(tabWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(tabHeight, MeasureSpec.EXACTLY));
        episodeList.measure(MeasureSpec.makeMeasureSpec(listWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(listHeight, MeasureSpec.EXACTLY));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Stores the parent that dismiss later removes from and that onKeyDown checks, then slides the
     * panel in from one full width to the right over 300 ms.
     */
    public void attachTo(ViewGroup parent) {
        this.parent = parent;
        if (parent != null) {
            parent.addView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(300);
            startAnimation(animation);
        }
    }

    /**
     * Scrolls the tab strip so that the selected tab is kept near the centre
     * of the visible area, clamped to the start and end of the strip.
     */
    @TargetApi(3)
    public void scrollToSelectedTab() {
        // The visible strip width excludes the container's padding on both sides; nothing scrolls
        // when all tabs fit.
        int visibleWidth = tabWidth - padding * 2;
        if (tabContainer != null && tabContainer.getMeasuredWidth() > visibleWidth) {
            // tabPadding accounts for extra space around the first and last tabs, so it is added
            // to the first tab's width and taken from the last's.
            int tabPadding = 20 * screenHeight / 1080;
            int measuredWidth = tabContainer.getChildAt(selectedTab).getMeasuredWidth();
            if (selectedTab == 0)
                measuredWidth += tabPadding;
            if (selectedTab == pageCount - 1)
                measuredWidth -= tabPadding;
            // leftWidth sums the tabs before the selected one plus tabPadding once, and rightWidth
            // sums those after it minus tabPadding when the last tab is included.
            int leftWidth = 0;
            for (int index = 0; index < selectedTab; index++) {
                leftWidth = (index > 0 ? 0 : tabPadding) + (tabContainer.getChildAt(index).getMeasuredWidth() + leftWidth);
            }
            int rightWidth = 0;
            for (int index = selectedTab + 1; index < pageCount; index++) {
                int width = tabContainer.getChildAt(index).getMeasuredWidth() + rightWidth;
                rightWidth = (index == pageCount - 1 ? -tabPadding : 0) + width;
            }
            // With more strip to the right, the tab's centre is aligned with the visible centre,
            // or the strip stays at 0 when the tab lies in the first half-view. At 1080 high with
            // 200-pixel tabs and tab 1 selected: leftWidth 220, centre 320, half-view 315, scroll
            // to 5.
            if (rightWidth > leftWidth) {
                int center = leftWidth + measuredWidth / 2;
                int halfVisible = visibleWidth / 2;
                if (center < halfVisible)
                    tabScroll.smoothScrollTo(0, 0);
                else
                    tabScroll.smoothScrollTo(center - halfVisible, 0);

            } else {
                // With more strip to the left, it scrolls to the end when the rest of the strip
                // fits in the half-view, otherwise it centres the tab.
                int halfTab = measuredWidth / 2;
                int halfVisible = visibleWidth / 2;
                if (rightWidth + halfTab < halfVisible)
                    tabScroll.smoothScrollTo(tabContainer.getMeasuredWidth() - visibleWidth + padding, 0);
                else
                    tabScroll.smoothScrollTo(leftWidth + halfTab - halfVisible, 0);
            }
        }
    }

    /**
     * Receives click and dismiss notifications; may stay null, as every call checks for it.
     */
    public void setEpisodeListener(com.sysato.tv.EpisodeListView.EpisodeListener episodeListener) {
        listener = episodeListener;
    }

    /**
     * Backs the grid with only the page of 30 holding selectedIndex, so moving the selection to
     * another page changes the item count and rebinds every cell.
     */
    public class EpisodeAdapter extends RecyclerView.Adapter {

        /**
         * Absolute 0-based episode index across all pages.
         */
        private int selectedIndex = 0;

        private TabSelectionListener tabListener;

        private VideoInfo videoInfo;

        private ArrayList<WatchHistory> history;

        /**
         * Per-episode lock values read as Integers by absolute index; the value 2 shows the lock
         * icon.
         */
        List lockStates = null;

        public int episodeCount;

        private VideoRelated.VideoRelatedItem[] relatedItems;

        public EpisodeAdapter(VideoInfo videoInfo, ArrayList<WatchHistory> watchHistoryList, List lockStates,
                VideoRelated.VideoRelatedItem[] item) {
            this.videoInfo = videoInfo;
            if (videoInfo != null) {
                // The count comes from the episodes array when present, otherwise from
                // episodesCount; pageCount rounds up, so 65 gives 3 pages and 60 gives 2.
                episodeCount = videoInfo.episodes != null ? videoInfo.episodes.length : videoInfo.episodesCount;
                pageCount = episodeCount / 30 + (episodeCount % 30 <= 0 ? 0 : 1);
            } else {
                episodeCount = 0;
            }

            history = watchHistoryList;
            if (watchHistoryList != null && watchHistoryList.size() > 0) {
                WatchHistory watchHistory = watchHistoryList.get(0);
                if (videoInfo != null && videoInfo.episodes != null) {
                    int count = videoInfo.episodes.length;
                    for (int index = 0; index < count; index++) {
                        if (videoInfo.episodes[index].id == watchHistory.episodeIndex)
                            selectedIndex = index;
                    }
                }
                // The first history entry's episodeIndex becomes the starting selection, so the
                // grid opens on that entry's page.
                selectedIndex = watchHistory.episodeIndex;
            }

            this.lockStates = lockStates;
            relatedItems = item;
        }

        /**
         * Full pages hold 30 cells and the last page holds the remainder: for 65 episodes with
         * selectedIndex 62 that is 65 - 60 = 5.
         */
        @Override
        public int getItemCount() {

            if (selectedIndex / 30 < pageCount - 1)
                return 30;
            else
                return episodeCount - 30 * (selectedIndex / 30);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return createHolder(parent, type);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            com.sysato.tv.EpisodeGridView.EpisodeItemView episodeItemView = ((EpisodeViewHolder)holder).episodeView;
            // Converts the cell position to an absolute index by adding the start of the current
            // page.
            int episodeIndex = selectedIndex / 30 * 30 + position;
            // Styles are layered: new by default, normal once the index appears in the watch
            // history, and selected on top for the chosen cell while the grid has focus.
            episodeItemView.applyNewStyle();
            if (history != null && history.size() > 0) {
                for (int i = 0; i < history.size(); i++) {
                    if (history.get(i).episodeIndex == episodeIndex) {
                        episodeItemView.applyNormalStyle();
                        break;
                    }
                }
            }

            if (position == selectedIndex % 30 && focusState == 1)
                episodeItemView.applySelectedStyle();
            // The id carries the absolute index that itemClickListener selects.
            episodeItemView.setId(episodeIndex);
            episodeItemView.setOnClickListener(itemClickListener);
            episodeItemView.titleView.setText(String.valueOf(episodeIndex + 1));
            // The lock icon is hidden when there are no lock states or none for this index, and
            // shown with the lock drawable only for state 2.
            if (lockStates != null && lockStates.size() > 0) {
                if (lockStates.size() <= episodeIndex) {
                    episodeItemView.lockIcon.setVisibility(View.INVISIBLE);
                    return;
                }
                if (((Integer)lockStates.get(episodeIndex)).intValue() == 2) {
                    Drawable dw = appContext.getResources().getDrawable(R.drawable.episode_item_lock_icon);
                    episodeItemView.lockIcon.setBackgroundDrawable(dw);
                    episodeItemView.lockIcon.setVisibility(View.VISIBLE);
                    return;
                }
            }
            episodeItemView.lockIcon.setVisibility(View.INVISIBLE);
        }

        public void setTabListener(TabSelectionListener tabListener) {
            this.tabListener = tabListener;
        }

        public EpisodeViewHolder createHolder(ViewGroup parent, int type) {
            return new EpisodeViewHolder(new EpisodeItemView(appContext));
        }

        /**
         * Clamps the index to 0..episodeCount-1, tells the tab listener first when it falls
         * outside the current page, then stores it; from index 5, selecting 30 reports tab 1. The
         * grid is refreshed even when the index is unchanged, since a focus change alone alters
         * cell styles.
         */
        public void selectEpisode(int index) {
            if (selectedIndex != index) {
                if (index < 0)
                    index = 0;
                if (index >= episodeCount)
                    index = episodeCount - 1;
                if (index >= (selectedIndex / 30 + 1) * 30 || index < selectedIndex / 30 * 30) {
                    tabListener.onTabSelected(index / 30);
                }
                selectedIndex = index;
            }
            notifyDataSetChanged();
        }

        /**
         * Moves left within the row; from the first column it goes to the last column of the same
         * row on the previous page, and from page 0 to that spot on the last page, clamped to the
         * last episode. With 65 episodes: 35 goes to 9, 0 goes to 64, and 5 gives 69, clamped to
         * 64.
         */
        public void selectPrevious() {
            int index = selectedIndex;
            if (selectedIndex % columnCount != 0) {
                index = selectedIndex - 1;
            } else {
                if (selectedIndex >= 30) {
                    index = selectedIndex - 30 + columnCount - 1;
                } else {
                    // Reached only on a single page, where the first-column cell is also the last
                    // episode, so the selection stays.
                    if (selectedIndex == episodeCount - 1)
                        return;
                    index = selectedIndex % 30 + columnCount - 1 + 30 * (pageCount - 1);
                    if (index > episodeCount - 1)
                        index = episodeCount - 1;
                }
            }
            selectEpisode(index);
        }

        /**
         * Moves right within the row; from the last column or the last episode it goes to the
         * first column of the same row on the next page, or on page 0 when the highlighted tab is
         * the last. With 65 episodes: 9 goes to 35, and 64 on the last page goes back to 0.
         */
        public void selectNext() {
            int index;
            if (selectedIndex != episodeCount - 1 && selectedIndex % columnCount != columnCount - 1) {
                index = selectedIndex + 1;
            } else {
                if (selectedTab >= pageCount - 1) {
                    index = selectedIndex % 30 / columnCount * columnCount;
                } else {
                    index = selectedIndex + 30 - columnCount + 1;
                    // A row past the end of a shorter last page is walked up by whole rows; an
                    // index equal to episodeCount is left for selectEpisode's clamp.
                    if (index > episodeCount) {
                        do {
                            index -= columnCount;
                        } while (index > episodeCount);
                    }
                }
            }
            selectEpisode(index);
        }

        /**
         * Returns false from the page's top row, which moveUp uses to hand focus to the tab strip;
         * from 32 the target 27 lies before page start 30.
         */
        public boolean moveUpRow() {
            int index = selectedIndex - columnCount;
            if (index >= selectedIndex / 30 * 30) {
                selectEpisode(index);
                return true;
            }
            return false;
        }

        /**
         * Moves down a row only while the target stays inside the current page and below
         * episodeCount; with 65 episodes, 58 stays because 63 reaches the page limit 60.
         */
        public void moveDownRow() {
            int index = selectedIndex + columnCount;
            int curPageLimit;
            if (episodeCount > (selectedIndex / 30 + 1) * 30)
                curPageLimit = (selectedIndex / 30 + 1) * 30;
            else
                curPageLimit = episodeCount;
            if (index >= curPageLimit)
                ;
            else
                selectEpisode(index);

        }

        private class EpisodeViewHolder extends RecyclerView.ViewHolder {

            private EpisodeItemView episodeView;

            public EpisodeViewHolder(EpisodeItemView episodeView) {
                super(episodeView);
                this.episodeView = episodeView;
            }
        }
    }

    /**
     * Square grid cell of side itemWidth with the episode number filling it and a small lock icon
     * near the top-right corner.
     */
    private static class EpisodeItemView extends ViewGroup {

        private TextView titleView;

        private ImageView lockIcon;

        private int lockIconWidth;

        private int lockIconHeight;

        public EpisodeItemView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.episode_item, this);
            titleView = (TextView)findViewById(R.id.item_text);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * screenHeight / 1080);
            lockIcon = (ImageView)findViewById(R.id.video_unlock_icon);
            lockIcon.setVisibility(INVISIBLE);
            // The icon is 17 pixels square at 1080 high.
            lockIconWidth = 17 * screenHeight / 1080;
            lockIconHeight = lockIconWidth;
        }

        public void applySelectedStyle() {
            titleView.setTextColor(getResources().getColor(R.color.white));
            titleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.text_white_border));
        }

        public void applyNormalStyle() {
            titleView.setTextColor(getResources().getColor(R.color.episode_item_text_color));
            titleView.setBackgroundColor(getResources().getColor(R.color.episode_item_text_bg_color));
        }

        /**
         * Also shows the lock icon; onBindViewHolder then sets its final visibility.
         */
        public void applyNewStyle() {
            titleView.setTextColor(getResources().getColor(R.color.episode_item_new_text_color));
            titleView.setBackgroundColor(getResources().getColor(R.color.episode_item_new_text_bg_color));
            lockIcon.setVisibility(VISIBLE);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            titleView.layout(0, 0, itemWidth, itemWidth);
            Rect rect = new Rect();
            // The icon is inset one icon size from the top and right edges: at 1080 high it spans
            // x 88 to 105 and y 17 to 34.
            rect.left = itemWidth - lockIconWidth * 2;
            rect.right = rect.left + lockIconWidth;
            rect.top = lockIconHeight;
            rect.bottom = lockIconHeight * 2;
            lockIcon.layout(rect.left, rect.top, rect.right, rect.bottom);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            titleView.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY));
            lockIcon.measure(MeasureSpec.makeMeasureSpec(lockIconWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lockIconHeight, MeasureSpec.EXACTLY));
            setMeasuredDimension(itemWidth, itemWidth);
        }
    }

    /**
     * Page tab made of a title and a thin underline indicator, both as wide as the title's natural
     * text width.
     */
    private static class EpisodeTabView extends LinearLayout {

        public TextView titleText;

        public View indicator;

        public EpisodeTabView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            titleText = new TextView(context);
            titleText.setGravity(Gravity.CENTER);
            titleText.setTextColor(getResources().getColor(R.color.grey));
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * screenHeight / 1080);
            indicator = new View(context);
            indicator.setBackgroundColor(getResources().getColor(R.color.transparent));
        }

        /**
         * Measures the text unconstrained so both children take its width; it adds the children,
         * so it is called once per tab, as addTabs does.
         */
        public void setTitle(String text) {
            titleText.setText(text);
            this.titleText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            addView(titleText, new LinearLayout.LayoutParams(titleText.getMeasuredWidth(), 45 * screenHeight / 1080));
            indicator.setPadding(0, 6 * screenHeight / 1080, 0, 0);
            addView(indicator, new LinearLayout.LayoutParams(titleText.getMeasuredWidth(), 3 * screenHeight / 1080));

        }

        @Override
        public void setSelected(boolean selected) {
            titleText.setTextColor(selected ? getResources().getColor(R.color.white) : getResources().getColor(R.color.episode_tab_text_color));
            View view = indicator;
            Resources resources = getResources();
            int colorId = selected && focusState == 0 ? R.color.white : R.color.transparent;
            view.setBackgroundColor(resources.getColor(colorId));
        }
    }

}
