/*
 * Shows records (history, favourites or downloads) in a paged grid of six items per row and two
 * rows per page. When there are no records it shows an empty message with a recommendation list
 * instead. selectedIndex is the single cursor: page, row and the active row view all derive from
 * it, and the move methods keep it in step with the row views. Six RecordRowView children form a
 * ring in rowContainer. Positions 2 and 3 show the current page, 0 and 1 hold the page before, and
 * 4 and 5 hold the page after. Crossing a page boundary moves two views between the ends.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tv.models.api.SearchRecommendModel;
import com.sysato.tv.LoadingView;
import com.sysato.tvbox.R;

import java.util.ArrayList;
import java.util.List;

public class RecordPageView extends FrameLayout {
    private Context context;
    /**
     * Raw list of records; each row view is given a sublist of at most six of them.
     */
    private ArrayList items;
    /**
     * Keeps the six row views in creation order, for handing out click listeners; their on-screen
     * order is rowContainer's child order, which changes as pages scroll.
     */
    private RecordRowView[] rows;
    private int screenWidth;
    private int viewHeight;
    /**
     * Index into items of the cursor; in recommend mode setFocused reuses it as the index into the
     * recommendation list.
     */
    private int selectedIndex = 0;
    private int itemCount;
    /**
     * Set by setFocused; refreshRows marks a row selected only while this is true.
     */
    private boolean focused = false;
    /**
     * Set by whichever record listener setter ran last; it chooses the empty message when the
     * empty view is first built.
     */
    private int listType = 0;
    private int spareCount = 0;
    private EmptyStateView emptyView;
    private LoadingView loadingView;
    private View.OnClickListener recommendClickListener;

    /**
     * An icon above a line of text on a coloured band, all sized relative to a 1920-wide screen.
     */
    private class EmptyStateView extends LinearLayout {

        private ImageView iconView;
        private TextView textView;

        public EmptyStateView(Context context) {
            super(context);
            // showRecommendList adds this view with its own params, which replace these.
            LayoutParams params = new LayoutParams(1640 * screenWidth / 1920, 230 * screenWidth / 1920);
            params.setMargins(0, 30 * screenWidth / 1920, 0, 0);
            setLayoutParams(params);
            setOrientation(LinearLayout.VERTICAL);
            setBackgroundColor(getResources().getColor(R.color.search_history_text_bg));
            setGravity(Gravity.CENTER);

            iconView = new ImageView(context);
            addView(iconView
                    , new LinearLayout.LayoutParams(55 * screenWidth / 1920
                            , 55 * screenWidth / 1920));
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.favourite_empty_icon));
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);

            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * screenWidth / 1920);
            textView.setTextColor(0xFFFFFFFF);
            LinearLayout.LayoutParams textParams =
                    new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textParams.setMargins(0, 20 * screenWidth / 1920, 0, 0);
            addView(textView, textParams);
        }

        public void setMessage(String text) {
            textView.setText(text);
        }
    }

    private LinearLayout contentContainer;
    private LinearLayout rowContainer;
    private static final int listTypeHistory = 0;
    private static final int listTypeFavourite = 1;
    private static final int listTypeDownload = 2;
    /**
     * Holds one of the three MODE_ values; it starts at 0, which equals MODE_LOADING.
     */
    private int mode;
    private static final int MODE_RECORD = 0x02;
    private static final int MODE_RECOMMEND = 0x01;
    private static final int MODE_LOADING = 0x00;
    /**
     * rowCount and pageCount are rounded-up counts of 6-item rows and 12-item pages, set in
     * setData.
     */
    private int rowCount = 0;
    private int pageCount = 0;
    private List<SearchRecommendModel.SearchRecommendItem> recommendItems;
    private RecommendListView recommendView;
    private ImageView pageUpIcon;
    private ImageView pageDownIcon;

    public RecordPageView(Context context) {
        super(context);
        this.context = context;
        // Both containers fill this frame and overlap; showLoading, showRecordList and
        // showRecommendList switch which one is visible.
        contentContainer = new LinearLayout(this.context);
        contentContainer.setGravity(Gravity.CENTER);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        addView(contentContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rowContainer = new LinearLayout(this.context);
        rowContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        rowContainer.setOrientation(LinearLayout.VERTICAL);
        addView(rowContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rows = new RecordRowView[6];

        // Rows 2 and 3 are the visible page; 0-1 and 4-5 hold the previous and next page.
        for (int i = 0; i < 6; i++) {
            rows[i] = new RecordRowView(context);
            rowContainer.addView(rows[i]);
        }

        screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    private RecordRowView getCurrentLine() {
        // Even rows map to the upper visible child at position 2 and odd rows to the lower one at
        // position 3, since each page has two rows.
        return (RecordRowView) rowContainer.getChildAt(getCurrentRow() % 2 + 2);
    }

    private int getCurrentPage() {
        // Rounded-up division minus one, which equals selectedIndex / 12 for non-negative indexes:
        // 11 gives 12/12 + 0 - 1 = 0, and 12 gives 1 + 1 - 1 = 1.
        int page = (selectedIndex + 1) / 12
                + ((selectedIndex + 1) % 12 > 0 ? 1 : 0) - 1;
        return page;
    }

    private int getCurrentRow() {
        // The same rounding with 6 per row: index 5 gives row 0, and index 6 gives row 1.
        int row = (selectedIndex + 1) / 6 + ((selectedIndex + 1) % 6 > 0 ? 1 : 0) - 1;
        return row;
    }

    private void scrollPageUp() {
        // The row is taken before the cursor moves; moveUp has already ruled out row 0, so the
        // index stays non-negative.
        int row = getCurrentRow();
        selectedIndex = selectedIndex - 6;

        // An even row is the top of its page, so moving up crosses into the previous page and the
        // ring has to rotate.
        if (row % 2 == 0) {
            // The next-page pair at 4 and 5 is reused as the new previous-page pair at 0 and 1.
            RecordRowView lastView2 = (RecordRowView) rowContainer.getChildAt(5);
            RecordRowView lastView = (RecordRowView) rowContainer.getChildAt(4);
            rowContainer.removeView(lastView2);
            rowContainer.removeView(lastView);

            // The current page is still at 2 and 3 here and is hidden; after the reinsertion below
            // it sits at 4 and 5 as the next page.
            rowContainer.getChildAt(2).setSelected(false);
            rowContainer.getChildAt(2).setVisibility(View.GONE);

            rowContainer.getChildAt(3).setSelected(false);
            rowContainer.getChildAt(3).setVisibility(View.GONE);

            // Inserting lastView and then lastView2 at 0 keeps their order and shifts the old
            // previous page into positions 2 and 3.
            rowContainer.addView(lastView, 0);
            rowContainer.addView(lastView2, 0);

            lastView2.setVisibility(View.GONE);
            lastView2.setSelected(false);
            lastView.setVisibility(View.GONE);
            lastView.setSelected(false);

            RecordRowView firstView = (RecordRowView) rowContainer.getChildAt(2);
            firstView.setSelected(false);

            RecordRowView secondView = (RecordRowView) rowContainer.getChildAt(3);
            // The cursor lands on the bottom row of the previous page, in the same column.
            secondView.setIndex(selectedIndex % 6);

            firstView.setVisibility(View.VISIBLE);
            secondView.setVisibility(View.VISIBLE);

            // Loads the page before the one now shown. Moving up from index 14 to 8 gives page 0 -
            // 1 = -1, so nothing is loaded. Any earlier page is full, so these 12-item sublists
            // stay in range.
            int page = getCurrentPage() - 1;
            if (page >= 0) {
                lastView2.setData(
                        items.subList(page * 2 * 6, (page * 2 + 1) * 6));
                lastView.setData(
                        items.subList((page * 2 + 1) * 6, (page * 2 + 2) * 6));
            }
        } else {
            // An odd row is the bottom of its page, so the cursor only moves to the upper visible
            // row.
            RecordRowView firstView = (RecordRowView) rowContainer.getChildAt(2);
            firstView.setIndex(selectedIndex % 6);
            rowContainer.getChildAt(3).setSelected(false);

        }

        updatePageArrows();
    }

    private void scrollPageDown() {
        int row = getCurrentRow();
        // Moves one row down, clamping to the last item when the row below is shorter; with 8
        // items, index 3 goes to 7 rather than 9.
        selectedIndex = selectedIndex + 6 < itemCount ? selectedIndex + 6 : itemCount - 1;

        // An odd row is the bottom of its page, so moving down crosses into the next page.
        if (row % 2 > 0) {
            RecordRowView firstView2 = (RecordRowView) rowContainer.getChildAt(0);
            RecordRowView firstView = (RecordRowView) rowContainer.getChildAt(1);
            // Removing the previous-page pair shifts the current page to positions 0 and 1 and the
            // next page to 2 and 3.
            rowContainer.removeView(firstView2);
            rowContainer.removeView(firstView);

            rowContainer.getChildAt(0).setSelected(false);
            rowContainer.getChildAt(0).setVisibility(View.GONE);

            rowContainer.getChildAt(1).setSelected(false);
            rowContainer.getChildAt(1).setVisibility(View.GONE);

            // Appended at the end, the removed pair becomes the buffer for the page after the new
            // one.
            rowContainer.addView(firstView2);
            rowContainer.addView(firstView);

            firstView2.setVisibility(View.GONE);
            firstView2.setSelected(false);
            firstView.setVisibility(View.GONE);
            firstView.setSelected(false);

            RecordRowView secondView2 = (RecordRowView) rowContainer.getChildAt(2);
            secondView2.setIndex(selectedIndex % 6);

            RecordRowView secondView = (RecordRowView) rowContainer.getChildAt(3);
            secondView2.setVisibility(View.VISIBLE);
            // The lower visible row is hidden when the cursor is already on the last row of the
            // data.
            if (getCurrentRow() != rowCount - 1) {
                secondView.setVisibility(View.VISIBLE);
                secondView.setSelected(false);
            } else {
                secondView.setVisibility(View.GONE);
            }

            // With 30 items (5 rows, 3 pages), moving from index 9 to 15 shows page 1 and loads
            // page 2. Its first row gets items 24 to 29, and its second row is skipped because the
            // last page has an odd row count.
            int page = getCurrentPage() + 1;
            if (page <= pageCount - 1) {
                firstView2.setData(
                        items.subList(page * 2 * 6,
                                (page * 2 + 1) * 6 >= itemCount ? itemCount : (page * 2 + 1) * 6));
                if (page < pageCount - 1 ||
                        (page == pageCount - 1 && rowCount % 2 == 0)) {
                    firstView.setData(
                            items.subList((page * 2 + 1) * 6,
                                    (page * 2 + 2) * 6 >= itemCount ? itemCount : (page * 2 + 2) * 6));
                }
            }

        } else {
            // An even row means the row below is on the same page, so the cursor moves to the
            // lower visible row.
            RecordRowView secondView2 = (RecordRowView) rowContainer.getChildAt(3);
            secondView2.setIndex(selectedIndex % 6);

            rowContainer.getChildAt(2).setSelected(false);
        }

        updatePageArrows();
    }

    /**
     * Rebinds all six children for the current page, rebuilding the ring wherever the cursor is;
     * setData calls it after new data arrives.
     */
    private void refreshRows() {
        int row = getCurrentRow();
        int page = getCurrentPage();
        for (int i = 0; i < 6; i++) {

            RecordRowView v = (RecordRowView) rowContainer.getChildAt(i);

            // Page 0 has no previous page, so positions 0 and 1 are hidden.
            if (page == 0 && i <= 1) {
                v.setVisibility(View.GONE);
                continue;
            }

            // Position 2 maps to the page's first row; on page 1, position 0 is row 0 and position
            // 5 is row 5.
            int rowIndex = i - 2 + page * 2;
            // Rows past the end of the data are hidden, and the last row's sublist is cut at
            // itemCount.
            if (itemCount > rowIndex * 6) {
                v.setData(items.subList(rowIndex * 6
                        , itemCount > (rowIndex + 1) * 6 ? (rowIndex + 1) * 6 : itemCount));
            } else {
                v.setVisibility(View.GONE);
                continue;
            }

            if (i > 1 && i < 4) {
                v.setVisibility(View.VISIBLE);
                // The visible row height is kept for placing the page-down arrow.
                viewHeight = v.getViewHeight();
            } else {
                v.setVisibility(View.GONE);
            }

            if (focused) {
                if (rowIndex == row) {
                    v.setSelected(true);
                } else {
                    v.setSelected(false);
                }
            } else {
                v.setSelected(false);
            }
        }

        updatePageArrows();
    }

    private void updatePageArrows() {

        // The arrows are created on the first call; later calls only show or hide them.
        if (pageUpIcon == null) {
            pageUpIcon = new ImageView(context);
            pageUpIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageUpIcon.setImageDrawable(getResources().getDrawable(R.drawable.page_up));
            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT
                    , 24 * screenWidth / 1920);
            addView(pageUpIcon, params);
            pageUpIcon.setVisibility(View.GONE);
        }

        if (pageDownIcon == null) {
            pageDownIcon = new ImageView(context);
            pageDownIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageDownIcon.setImageDrawable(getResources().getDrawable(R.drawable.page_down));
            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT
                    , 24 * screenWidth / 1920);
            // Places the arrow near the bottom of the two visible rows, using viewHeight as it was
            // on the first call; the position is not updated later.
            params.setMargins(0, 2 * viewHeight - 20 * screenWidth / 1920, 0, 0);
            addView(pageDownIcon, params);
            pageDownIcon.setVisibility(View.GONE);
        }

        // The down arrow shows while a later page exists, and the up arrow while an earlier one
        // does.
        if (getCurrentPage() < pageCount - 1) {
            pageDownIcon.setVisibility(View.VISIBLE);
        } else {
            pageDownIcon.setVisibility(View.GONE);
        }


        if (getCurrentPage() > 0) {
            pageUpIcon.setVisibility(View.VISIBLE);
        } else {
            pageUpIcon.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        mode = MODE_LOADING;
        // The loading view is built once and reused.
        if (loadingView == null) {
            loadingView = new LoadingView(context, R.string.loading_data);
        }
        rowContainer.setVisibility(INVISIBLE);
        contentContainer.setVisibility(VISIBLE);
        contentContainer.removeAllViewsInLayout();
        contentContainer.addView(loadingView);
    }

    public void setFocused(boolean isFocused, boolean reverse) {
        // The current row view and item view are captured before the cursor moves, so losing focus
        // clears the selection that was actually on screen.
        RecordRowView currentLine = getCurrentLine();
        View currentView = isFocused ? null : getCurrentView();
        // From a bottom row the cursor goes up to the page's top row, so focus always enters on
        // the top row of the current page.
        if (getCurrentRow() % 2 != 0) {
            selectedIndex = selectedIndex - 6;
        }

        // Reverse puts the cursor on the last item of that row and forward on the first. From
        // index 8 the cursor becomes 2, then reverse gives min(6, itemCount) - 1 = 5 and forward
        // gives 0.
        if (reverse) {
            int index = (selectedIndex / 6 + 1) * 6;
            selectedIndex = (index < itemCount ? index : itemCount) - 1;
        } else {
            selectedIndex = selectedIndex / 6 * 6;
        }

        focused = isFocused;

        if (!isFocused && currentView != null && currentView.isSelected()) {

            currentView.setSelected(false);
            if (currentLine != null) {
                currentLine.setSelected(isFocused);
            }

        } else if (isFocused) {

            // In recommend mode the cursor indexes the recommendation list instead, and the list
            // is rebuilt through showRecommendList before its item is selected.
            if (recommendItems != null && mode == MODE_RECOMMEND) {
                if (reverse) {
                    selectedIndex = recommendItems.size() - 1;
                } else {
                    selectedIndex = 0;
                }
                showRecommendList();
                recommendView.setIndex(selectedIndex);
                recommendView.setSelected(true);
            } else if (mode == MODE_RECORD) {
                // The cursor's row is now the top of the page, which always sits at position 2.
                RecordRowView line = (RecordRowView) rowContainer.getChildAt(2);
                line.setIndex(selectedIndex % 6);
            }
        }
    }

    public void showRecordList() {
        mode = MODE_RECORD;
        rowContainer.setVisibility(VISIBLE);
        contentContainer.setVisibility(INVISIBLE);
    }

    public void showRecommendList() {
        mode = MODE_RECOMMEND;
        // Both views are built only once. The message comes from listType at that moment, and the
        // recommendation click listener must already be set, since it is only handed over here.
        if (emptyView == null) {
            emptyView = new EmptyStateView(context);
            switch (listType) {
                case listTypeHistory:
                    emptyView.setMessage(getResources().getString(R.string.all_empty_history));
                    break;
                case listTypeFavourite:
                    emptyView.setMessage(getResources().getString(R.string.all_empty_favourite));
                    break;
                case listTypeDownload:
                    emptyView.setMessage(getResources().getString(R.string.all_empty_download));
                    break;
                default:
                    break;
            }

            recommendView = new RecommendListView(context);
            recommendView.setItemCLickListener(recommendClickListener);
            if (recommendItems != null) {
                recommendView.setData(recommendItems);
            } else {
                recommendView.setVisibility(INVISIBLE);
            }

        }

        rowContainer.setVisibility(INVISIBLE);
        contentContainer.setVisibility(VISIBLE);
        contentContainer.removeAllViewsInLayout();
        // The empty band is short when recommendations follow it and tall when it stands alone.
        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(1640 * screenWidth / 1920,
                (recommendItems != null ? 230 * screenWidth / 1920 : 750 * screenWidth / 1920));
        contentContainer.addView(emptyView, emptyParams);
        if (recommendItems != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    screenWidth, 573 * screenWidth / 1920);
            contentContainer.addView(recommendView, params);
            recommendView.setVisibility(VISIBLE);
            recommendView.setData(recommendItems);
            recommendView.setIndex(selectedIndex);
            recommendView.requestLayout();
        }
    }


    public boolean isListShown() {
        // True when there is something to navigate: records, or a recommendation list that has
        // items.
        return mode == MODE_RECORD || (mode == MODE_RECOMMEND && recommendItems != null);
    }

    public boolean isRecommendShown() {
        return mode == MODE_RECOMMEND;
    }

    public boolean moveLeft() {
        if (getCurrentView() != null) {
            if (mode == MODE_RECOMMEND && recommendItems != null) {
                // Recommend mode hands the key to the list; otherwise the cursor moves only when
                // the row view accepted the move.
                return recommendView.KeyLeft();
            } else if (getCurrentLine().KeyLeft()) {
                selectedIndex--;
                return true;
            }
        }

        return false;
    }

    public boolean moveRight() {
        if (getCurrentView() != null) {
            if (mode == MODE_RECOMMEND && recommendItems != null) {
                return recommendView.KeyRight();
            } else if (getCurrentLine().KeyRight()) {
                selectedIndex++;
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the current item of the recommendation list or of the active row, depending on mode.
     */
    public View getCurrentView() {
        if (mode == MODE_RECOMMEND && recommendItems != null) {
            return recommendView.getCurrentView();
        } else if (getCurrentLine() != null) {
            return getCurrentLine().getCurrentView();
        } else {
            return null;
        }
    }


    public boolean moveUp() {
        if (getCurrentView() != null) {
            if (mode == MODE_RECOMMEND && recommendItems != null) {
                // Going up from the recommendations deselects the list and returns false, as does
                // going up from the first record row, so the caller can move focus out.
                recommendView.setSelected(false);
                return false;
            } else if (getCurrentRow() == 0) {
                return false;
            }

            scrollPageUp();
            return true;
        } else {

            return false;
        }
    }

    public boolean moveDown() {

        if (getCurrentView() != null) {
            if (mode == MODE_RECOMMEND && recommendItems != null) {
                // Down is consumed without moving in recommend mode and on the last row, so it
                // returns false only when there is no current item.
                return true;
            }

            if (getCurrentRow() != rowCount - 1) {
                scrollPageDown();

            }
            return true;
        }

        return false;
    }

    /**
     * Clamps the cursor into the new range. 13 items give rowCount 3 and pageCount 2. A null or
     * empty list switches to the recommend layout.
     */
    public void setData(ArrayList data) {
        this.items = data;
        itemCount = this.items == null ? 0 : this.items.size();

        if (itemCount > 0) {
            if (selectedIndex > itemCount - 1) {
                selectedIndex = itemCount - 1;
            }

            if (selectedIndex < 0) {
                selectedIndex = 0;
            }

            rowCount = itemCount / 6 + (itemCount % 6 > 0 ? 1 : 0);
            pageCount = itemCount / 12 + (itemCount % 12 > 0 ? 1 : 0);

            showRecordList();
            refreshRows();
        } else {
            showRecommendList();
        }
    }

    /**
     * Each record listener setter also sets listType and passes the listener to all six rows.
     */
    public void setDownloadCLickListener(View.OnClickListener listener) {
        listType = listTypeDownload;
        for (RecordRowView v : rows) {
            v.setDownloadCLickListener(listener);
        }
    }

    public void setFavouriteCLickListener(View.OnClickListener listener) {
        listType = listTypeFavourite;
        for (RecordRowView v : rows) {
            v.setFavouriteCLickListener(listener);
        }
    }


    /**
     * Only stored here; it reaches the list when showRecommendList first builds it.
     */
    public void setRecommendClickListener(View.OnClickListener listener) {
        recommendClickListener = listener;
    }

    public void setRecommendData(List<SearchRecommendModel.SearchRecommendItem> data) {
        // Null or empty data is ignored, and any earlier recommendations are kept.
        if (data != null && data.size() > 0) {
            recommendItems = data;
            if (recommendView != null) {
                recommendView.setData(recommendItems);
                recommendView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setRecordCLickListener(View.OnClickListener listener) {
        listType = listTypeHistory;
        for (RecordRowView v : rows) {
            v.setRecordCLickListener(listener);
        }
    }
}
