/*
 * Shows paged search results two rows of six at a time, or in their place a loading, empty or
 * error view in a shared container. lineContainer holds six result lines used as a rolling buffer:
 * children 0 and 1 hold the page before the current one, 2 and 3 the current page, and 4 and 5 the
 * page after, and only 2 and 3 are made visible. selectedIndex is the absolute item position, and
 * getCurrentRow and getCurrentPage are derived from it. Moving across a page edge rotates the
 * children instead of rebinding all six lines. When the next page is not loaded yet, loadNextPage
 * calls the PageListener, and the next setItems restores the selection and rebinds every line.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.service.types.SearchResult.SearchItem;
import com.sysato.tv.LoadingView;
import com.sysato.tvbox.R;

import java.util.List;

public class SearchResultPanel extends FrameLayout {
    private Context context;
    private int screenWidth;
    private int itemHeight;
    private int containerHeight;

    private LinearLayout containerView;
    private LinearLayout lineContainer;
    private ImageView pageUpView;
    private ImageView pageDownView;

    private SearchResultLine lines[];

    private List<SearchItem> items;
    private TextView emptyTextView;
    private SearchErrorView errorView;
    private LoadingView loadingView;

    /**
     * Which content is shown: 0 loading, 1 empty, 2 result lines, 3 error; only the four show
     * methods set it.
     */
    private int viewState;
    /**
     * Whether the panel has focus, as last passed to setSelected; refreshLines marks a selected
     * item only while this is true.
     */
    private boolean selected;
    /**
     * Size of items; totalCount below is the full result count given to setItems and may exceed
     * it.
     */
    private int loadedCount;
    private int totalCount;
    /**
     * Row and page totals derived from totalCount in setItems, at six items per row and twelve per
     * page.
     */
    private int rowCount;
    private int pageCount;
    /**
     * Target index for loadNextPage: six ahead of the selection, clamped to the last item of the
     * whole result.
     */
    private int pageEndIndex;
    private int selectedIndex;
    /**
     * Set while loadNextPage waits for more items; the next setItems then moves the selection to
     * pageEndIndex.
     */
    private boolean pendingReset;

    private View.OnClickListener itemClickListener;
    private View.OnClickListener errorClickListener;
    private PageListener pageListener;

    /**
     * Error content sized from the outer panel's screenWidth; when selected it takes the highlight
     * background color, otherwise its background is cleared.
     */
    private class SearchErrorView extends LinearLayout {
        private ImageView iconView;
        private TextView messageView;

        public SearchErrorView(Context context) {
            super(context);

            LayoutParams params = new LayoutParams(1040 * screenWidth / 1920, 270 * screenWidth / 1920);
            setLayoutParams(params);
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER);

            iconView = new ImageView(context);
            addView(iconView, new LayoutParams(55 * screenWidth / 1920, 55 * screenWidth / 1920));
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.favourite_empty_icon));
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);

            messageView = new TextView(context);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * 35 / 1920);
            messageView.setTextColor(0xffffffff);
            messageView.setGravity(Gravity.CENTER);

            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 20 * screenWidth / 1920, 0, 0);

            messageView.setText(getResources().getString(R.string.search_error));
            addView(messageView, params);
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            if (selected) {
                this.setBackgroundColor(getResources().getColor(R.color.search_history_text_bg));
            } else {
                this.setBackgroundDrawable(null);
            }
        }
    }

    public SearchResultPanel(Context context) {
        this(context, null);
    }

    public SearchResultPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        selectedIndex = 0;
        selected = false;
        pendingReset = false;
        isTop = false;

        rowCount = 0;
        pageCount = 0;
        pageEndIndex = 0;

        this.context = context;

        containerView = new LinearLayout(this.context);
        containerView.setGravity(Gravity.CENTER);
        containerView.setOrientation(LinearLayout.VERTICAL);
        addView(containerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The selection background is applied only to read its padding and is then removed; that
        // padding widens itemHeight on both sides.
        containerView.setBackgroundResource(R.drawable.launcher_item_select_bg);
        Rect padding = new Rect();
        containerView.getBackground().getPadding(padding);

        int itemPadding = padding.left;
        containerView.setBackgroundDrawable(null);

        screenWidth = getResources().getDisplayMetrics().widthPixels;

        itemHeight = screenWidth * 370 / 1920 + itemPadding * 2;
        // At 1280 px wide, containerHeight is 520 * 1280 / 1920 = 346 after integer division.
        containerHeight = screenWidth * 520 / 1920;

        containerView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerHeight));

        lineContainer = new LinearLayout(this.context);
        lineContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        lineContainer.setOrientation(LinearLayout.VERTICAL);
        addView(lineContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Exactly six lines exist for the panel's lifetime; navigation reorders them rather than
        // creating new ones.
        lines = new SearchResultLine[6];

        for (int i = 0; i < 6; i++) {
            lines[i] = new SearchResultLine(context);
            lineContainer.addView(lines[i]);
        }
    }

    private SearchResultLine getCurrentLine() {
        // Even rows are the top row of their page and live in child 2; odd rows live in child 3.
        int index = getCurrentRow() % 2 + 2;
        return (SearchResultLine)lineContainer.getChildAt(index);
    }

    // A page holds two rows of six items
    private int getCurrentPage() {
        // Equals selectedIndex / 12 for non-negative indices: 11 gives 12 / 12 + 0 - 1 = 0, and 12
        // gives 1 + 1 - 1 = 1.
        return (selectedIndex + 1) / 12 + ((selectedIndex + 1) % 12 > 0 ? 1 : 0) - 1;
    }

    private void loadPreviousPage() {
        int row = getCurrentRow();
        selectedIndex -= 6;

        // An even row is a page's top row, so going up enters the previous page.
        if (row % 2 == 0) {
            // Children 4 and 5 hold the page after and are recycled: moved to the front, they
            // become the new previous-page buffer, which pushes the old previous page into
            // positions 2 and 3 and the old current page into 4 and 5.
            SearchResultLine line1 = (SearchResultLine)lineContainer.getChildAt(5);
            SearchResultLine line2 = (SearchResultLine)lineContainer.getChildAt(4);

            lineContainer.removeView(line1);
            lineContainer.removeView(line2);

            lineContainer.getChildAt(2).setVisibility(GONE);
            lineContainer.getChildAt(3).setVisibility(GONE);

            lineContainer.addView(line2, 0);
            lineContainer.addView(line1, 0);

            line1.setVisibility(GONE);
            line2.setVisibility(GONE);

            SearchResultLine upLine = (SearchResultLine)lineContainer.getChildAt(2);
            upLine.setSelected(false);

            SearchResultLine bottomLine = (SearchResultLine)lineContainer.getChildAt(3);
            // Coming up from a top row always lands on the bottom row of the previous page, so
            // child 3 takes the column.
            bottomLine.setIndex(selectedIndex % 6);

            upLine.setVisibility(VISIBLE);
            bottomLine.setVisibility(VISIBLE);

            // Index of the page before the new current one; for example, a selection at 13 moves
            // to 7 on page 0, so page is -1 and the recycled lines keep their old items, hidden.
            int page = getCurrentPage() - 1;

            if (page >= 0) {
                // Both ranges lie wholly before the selection, so that page is full and needs no
                // clamp.
                List<SearchItem> tmp = items.subList(page * 12, page * 12 + 6);

                line1.setData(tmp);

                tmp = items.subList(page * 12 + 6, page * 12 + 12);

                line2.setData(tmp);
            }
        } else {
            SearchResultLine upLine = (SearchResultLine)lineContainer.getChildAt(2);
            upLine.setIndex(selectedIndex % 6);

            lineContainer.getChildAt(3).setSelected(false);
        }

        showLines();
        updatePageButtons();
    }

    private void loadNextPage() {
        int row = getCurrentRow();

        // For example, with 8 results and the selection at 3, 3 + 6 = 9 is out of range, so the
        // target becomes the last item, 7.
        if (selectedIndex + 6 < totalCount) {
            pageEndIndex = (selectedIndex + 6);
        } else {
            pageEndIndex = (totalCount - 1);
        }

        // An odd row is a page's bottom row, so going down enters the next page.
        if ((row % 2) > 0) {
            // Children 0 and 1, the page before, move to the end; the next page slides into 2 and
            // 3, and the old current page becomes the previous-page buffer.
            SearchResultLine line1 = (SearchResultLine)lineContainer.getChildAt(0);
            SearchResultLine line2 = (SearchResultLine)lineContainer.getChildAt(1);
            lineContainer.removeView(line1);
            lineContainer.removeView(line2);

            lineContainer.getChildAt(0).setVisibility(GONE);
            lineContainer.getChildAt(1).setVisibility(GONE);

            lineContainer.addView(line1);
            lineContainer.addView(line2);
            line1.setVisibility(GONE);
            line2.setVisibility(GONE);

            SearchResultLine upLine = (SearchResultLine)lineContainer.getChildAt(2);
            SearchResultLine bottomLine = (SearchResultLine)lineContainer.getChildAt(3);

            // More data is needed when not all results are loaded and either the target is beyond
            // the loaded items or the new page, ending before (row + 3) * 6, is incomplete, so row
            // 1 needs 24 items loaded. The lines stay hidden behind the loading view until
            // setItems arrives.
            if (this.loadedCount != this.totalCount
                    && (pageEndIndex > this.loadedCount
                    || this.loadedCount < (row + 3) * 6)) {
                showLoading();
                pendingReset = true;
                pageListener.onDone();
            } else {
                selectedIndex = pageEndIndex;

                upLine.setIndex(selectedIndex % 6);
                bottomLine.setSelected(false);

                upLine.setVisibility(VISIBLE);
                // The bottom line is shown only if the new top row is not the last row of the
                // results.
                if (getCurrentRow() < rowCount - 1)
                    bottomLine.setVisibility(VISIBLE);

                int page = getCurrentPage() + 1;

                // The first item of that page is (row + 3) * 6, so its first row needs more than
                // (row + 3) * 6 loaded; e.g. row 1 needs 25. A short row is clamped to loadedCount.
                if (page <= pageCount - 1 && this.loadedCount > (row + 3) * 6) {
                    // With row 1, page 2 and 30 items loaded, line1 gets items 24 to 29, and
                    // because 30 is not above 30, line2 is cleared.
                    List<SearchItem> tmp = items.subList(page * 12, Math.min(page * 12 + 6, loadedCount));

                    line1.setData(tmp);

                    if ((page >= pageCount
                            && (page != pageCount || rowCount % 2 != 0))
                            || loadedCount <= page * 12 + 6) {
                        tmp = null;
                    } else {
                        int endIndex = page * 12 + 12;
                        endIndex = endIndex > loadedCount ? loadedCount : endIndex;
                        tmp = items.subList(page * 12 + 6, endIndex);
                    }

                    if (tmp == null) {
                        line2.clearItems();
                    } else {
                        line2.setData(tmp);
                    }
                }
            }
        } else {
            // From a top row the move stays in the page and goes to the bottom line in child 3.
            selectedIndex = pageEndIndex;
            SearchResultLine upLine = (SearchResultLine)lineContainer.getChildAt(3);
            upLine.setIndex(selectedIndex % 6);
            lineContainer.getChildAt(2).setSelected(false);
        }

        updatePageButtons();
    }

    /**
     * Rebinds all six lines from the items around the current page; navigation rebinds only the
     * recycled lines, so this runs after setItems and resetToFirst.
     */
    private void refreshLines() {
        int row = getCurrentRow();
        int page = getCurrentPage();

        SearchResultLine line;

        for (int i = 0; i < 6; i++) {
            line = (SearchResultLine)lineContainer.getChildAt(i);

            // On page 0 there is no previous page, so children 0 and 1 are only hidden.
            if (page != 0 || i > 1) {
                // Child i shows row page * 2 + i - 2; with the selection at 14 and 30 items
                // loaded, page 1 maps children 0 to 5 onto rows 0 to 5, and row 5 would start at
                // 30, so child 5 is cleared.
                int start = (page * 2) + (i - 2);

                if (loadedCount > start * 6) {
                    int endIndex = (start + 1) * 6;
                    endIndex = loadedCount > endIndex ? endIndex : loadedCount;
                    line.setData(items.subList(start * 6, endIndex));

                    // Only children 2 and 3 are visible; the others are bound but hidden, so a
                    // page rotation can show them without rebinding.
                    if (i > 1 && i < 4) {
                        line.setVisibility(VISIBLE);
                        itemHeight = line.getViewHeight();
                    } else
                        line.setVisibility(GONE);

                    // Only the line holding the selected row gets a column, and only while the
                    // panel has focus.
                    if (selected && start == row) {
                        line.setIndex(selectedIndex % 6);
                    } else
                        line.setSelected(false);
                    continue;
                } else {
                    line.clearItems();
                }
            }

            line.setVisibility(GONE);
        }

        updatePageButtons();
    }

    private void updatePageButtons() {
        // The arrow views are created on first use and stacked over the lines: the up arrow at the
        // top, the down arrow 824 scaled pixels below it.
        if (pageUpView == null) {
            pageUpView = new ImageView(context);
            pageUpView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageUpView.setImageDrawable(getResources().getDrawable(R.drawable.page_up));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    24 * screenWidth / 1920);

            addView(pageUpView, params);
        }

        pageUpView.setVisibility(GONE);

        if (pageDownView == null) {
            pageDownView = new ImageView(context);
            pageDownView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageDownView.setImageDrawable(getResources().getDrawable(R.drawable.page_down));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    24 * screenWidth / 1920);

            int offset = 824 * screenWidth / 1920;
            params.setMargins(0, offset, 0, 0);
            addView(pageDownView, params);
        }

        pageDownView.setVisibility(GONE);

        // The down arrow shows only while results are on screen and totalCount implies a later
        // page, even one not loaded yet.
        if (getCurrentPage() < pageCount - 1 && viewState == 2) {
            pageDownView.setVisibility(VISIBLE);
        } else {
            pageDownView.setVisibility(GONE);
        }

        if (getCurrentPage() > 0) {
            pageUpView.setVisibility(VISIBLE);
        } else {
            pageUpView.setVisibility(GONE);
        }

        requestLayout();
    }

    public void setItems(List<SearchItem> items, int totalCount) {
        // Completes a page change that loadNextPage deferred; the clamp below still keeps the
        // target inside the loaded items.
        if (pendingReset) {
            selectedIndex = pageEndIndex;
            pendingReset = false;
        }

        this.items = items;
        loadedCount = this.items == null ? 0 : this.items.size();

        // A negative total means the count is unknown, so the loaded size is used instead.
        if (totalCount < 0) {
            this.totalCount = loadedCount;
        } else {
            this.totalCount = totalCount;
        }

        if (loadedCount > 0) {
            showLines();
            if (selectedIndex > loadedCount - 1) {
                selectedIndex = loadedCount - 1;
            }

            // Both round up: 25 results give 5 rows and 3 pages.
            rowCount = this.totalCount / 6 + ((this.totalCount % 6 > 0) ? 1 : 0);
            pageCount = this.totalCount / 12 + ((this.totalCount % 12 > 0) ? 1 : 0);
            refreshLines();
        } else {
            showEmpty();
        }
    }

    public boolean hasPreviousPage() {
        return getCurrentPage() > 0;
    }

    public void resetToFirst() {
        selectedIndex = 0;
        refreshLines();
    }

    /**
     * Replaces the result lines with a loading view in the shared container; one LoadingView
     * instance is reused across calls.
     */
    public void showLoading() {
        lineContainer.setVisibility(View.GONE);
        viewState = 0;

        if (loadingView == null) {
            loadingView = new LoadingView(context, R.string.loading_data);
        }

        containerView.setVisibility(VISIBLE);
        containerView.setGravity(Gravity.CENTER);
        containerView.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        containerView.addView(loadingView, params);
    }

    public void showLines() {
        lineContainer.setVisibility(View.VISIBLE);
        viewState = 2;
        containerView.setVisibility(View.GONE);
    }

    public void showEmpty() {
        lineContainer.setVisibility(View.GONE);
        viewState = 1;

        if (emptyTextView == null) {
            emptyTextView = new TextView(context);
            emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * 35 / 1920);
            emptyTextView.setText(getResources().getString(R.string.search_no_data));
            emptyTextView.setGravity(Gravity.CENTER);
        }

        containerView.setVisibility(View.VISIBLE);
        containerView.removeAllViews();
        containerView.addView(emptyTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showError() {
        lineContainer.setVisibility(View.GONE);
        viewState = 3;

        if (errorView == null) {
            errorView = new SearchErrorView(context);
            // The error click listener is attached only when this view is first created, so
            // setErrorClickListener must be called before the first showError to take effect.
            errorView.setOnClickListener(errorClickListener);
        }

        containerView.setVisibility(VISIBLE);
        containerView.removeAllViews();
        errorView.setSelected(selected);
        containerView.addView(errorView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean isContentVisible() {
        return viewState == 2 || viewState == 3;
    }

    public int getCurrentRow() {
        // Equals selectedIndex / 6 for non-negative indices: 5 gives 1 + 0 - 1 = 0, 6 gives 1 + 1
        // - 1 = 1, and -1 gives -1.
        int row = (selectedIndex + 1) / 6;
        row = row + ((((selectedIndex + 1) % 6) > 0) ? 1 : 0) - 1;

        return row;
    }

    public View getCurrentView() {
        switch (viewState) {
            case 0:
            case 1:
                return null;
            case 2:
                return getCurrentLine().getCurrentView();
            case 3:
                return errorView;
            default:
                return null;
        }
    }

    /**
     * True when all loaded results fit in one row; setSelected then keeps the container at its
     * short height.
     */
    public boolean hasFewItems() {
        return loadedCount <= 6;
    }

    /**
     * Returns true only when the selection moved up; the first row and every state other than 2
     * give false.
     */
    public boolean moveUp() {
        switch (viewState) {
            case 2:
                int row = getCurrentRow();

                if (row == 0)
                    break;

                loadPreviousPage();
                return true;
            case 3:
                break;
            case 0:
            case 1:
                break;
        }

        return false;
    }

    public boolean moveDown() {
        switch (viewState) {
            case 2:
                int row = getCurrentRow();

                if (row < rowCount - 1)
                    loadNextPage();

                // Once the panel is shorter than 844 scaled pixels, the container grows to that
                // height, the same one setSelected uses.
                if (this.getHeight() < 844 * screenWidth / 1920) {
                    containerView.setLayoutParams(new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            844 * screenWidth / 1920));
                }

                break;
            case 0:
            case 1:
            case 3:
                break;
            default:
                return false;
        }

        // The key counts as handled in every known state, even when the selection is already on
        // the last row.
        return true;
    }

    public boolean moveLeft() {
        boolean focusChanged = false;

        switch (viewState) {
            case 2:
                int index = getCurrentRow();

                if (index % 2 == 0) {
                    SearchResultLine line = (SearchResultLine)lineContainer.getChildAt(2);

                    // KeyLeft reports whether the line moved its own selection; selectedIndex
                    // changes only then, so the two stay in step.
                    if (line.KeyLeft()) {
                        selectedIndex--;
                    }

                    focusChanged = true;
                } else {
                    SearchResultLine line = (SearchResultLine)lineContainer.getChildAt(3);

                    if (line.KeyLeft()) {
                        selectedIndex--;
                    }

                    focusChanged = true;
                }

                break;
            case 3:
            case 0:
            case 1:
            default:
                break;
        }

        return focusChanged;
    }

    public boolean moveRight() {
        boolean focusChanged = false;

        switch (viewState) {
            case 2:
                int index = getCurrentRow();

                if (index % 2 == 0) {
                    SearchResultLine line = (SearchResultLine)lineContainer.getChildAt(2);

                    if (line.KeyRight()) {
                        selectedIndex++;
                    }

                    focusChanged = true;
                } else {
                    SearchResultLine line = (SearchResultLine)lineContainer.getChildAt(3);

                    if (line.KeyRight()) {
                        selectedIndex++;
                    }

                    focusChanged = true;
                }

                break;
            case 3:
            case 1:
            case 0:
            default:
                break;
        }

        return focusChanged;
    }

    private boolean isTop;

    public void setIsTop(boolean isTop) {
        this.isTop = isTop;
    }

    /**
     * Lines apply the listener in their setData, so posters pick it up at their next rebind.
     */
    public void setItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;

        for (SearchResultLine l : lines) {
            l.setItemClickListener(listener);
        }
    }

    public void setErrorClickListener(View.OnClickListener listener) {
        errorClickListener = listener;
    }

    /**
     * Receives onDone from loadNextPage when the next page still needs loading.
     */
    public void setNotify(PageListener listener) {
        pageListener = listener;
    }

    @Override
    public void setSelected(boolean hasFocus) {
        // Every focus change resets the selection to the first item, so getCurrentLine returns
        // child 2 here.
        selectedIndex = 0;
        selected = hasFocus;

        if (viewState == 3) {
            errorView.setSelected(hasFocus);
        } else if (viewState == 2) {
            if (!hasFocus && getCurrentLine() != null) {
                getCurrentLine().setSelected(false);
            } else if (hasFocus) {
                getCurrentLine().setIndex(selectedIndex);
            }
        }

        // A focused panel with more than one row of results expands to 844 scaled pixels;
        // otherwise it returns to containerHeight.
        if (hasFocus && !hasFewItems()) {
            containerView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    844 * screenWidth / 1920));
        } else {
            containerView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    containerHeight));
        }
    }

    /**
     * Callback from loadNextPage for more results; the panel keeps showing its loading view until
     * setItems is called again.
     */
    public interface PageListener {
        void onDone();
    }
}
