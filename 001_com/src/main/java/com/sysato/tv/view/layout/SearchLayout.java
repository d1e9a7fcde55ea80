/*
 * Builds the search screen in code and moves a highlight across it in response to remote-control
 * keys. Three fields hold the focus state: focusRow picks the row, buttonFocused picks the input
 * or the button inside row 0, and historyFocusIndex picks the entry in row 1. Key handlers change
 * these fields and then call setFocusRow, which repaints every highlight from them, so selection,
 * cursor and background colours are all set in that one method. setHistory rebuilds row 1 and
 * pulls the focus back into range when the list shrinks.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tv.view.SearchResultPanel;
import com.sysato.tvbox.R;

/**
 * The search screen: the input with its search button, a row of past searches, and the result
 * panel below them. The suggestion list lies over the page just under the input.
 * Focus moves between three rows: 0 input and button, 1 history, 2 results.
 */
public class SearchLayout extends FrameLayout {
    public AutoCompleteTextView inputView;
    public RecyclerView suggestionList;
    public TextView searchButton;
    public SearchResultPanel resultPanel;
    /**
     * Index of the highlighted history entry; setHistory keeps it within 0..count-1, or at 0 when
     * the row is empty.
     */
    public int historyFocusIndex;

    private final LinearLayout historyRow;
    /**
     * Kept so that entries created by a later setHistory receive the same listener.
     */
    private View.OnClickListener historyItemClickListener;
    private int focusRow;
    private boolean buttonFocused;

    public SearchLayout(Context context) {
        super(context);
        int h = context.getResources().getDisplayMetrics().heightPixels;
        setBackgroundResource(R.drawable.main_bg);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // Sizes are scaled from the screen height against a 1080-pixel reference.
        column.setPadding(h * 90 / 1080, h * 60 / 1080, h * 90 / 1080, 0);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(inputRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h * 80 / 1080));

        inputView = new AutoCompleteTextView(context);
        inputView.setSingleLine(true);
        inputView.setInputType(InputType.TYPE_CLASS_TEXT);
        inputView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        inputView.setTextColor(Color.WHITE);
        inputView.setHintTextColor(Color.GRAY);
        inputView.setHint(R.string.search_hint);
        inputView.setBackgroundResource(R.drawable.search_edit_bg);
        inputView.setPadding(h * 20 / 1080, 0, h * 20 / 1080, 0);
        // Weight 1 with zero width lets the input take all the width the fixed-size button leaves.
        inputRow.addView(inputView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        searchButton = new TextView(context);
        searchButton.setText(R.string.search_button);
        searchButton.setTextColor(Color.WHITE);
        searchButton.setGravity(Gravity.CENTER);
        searchButton.setBackgroundColor(getResources().getColor(R.color.search_hint_text_bg));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(h * 180 / 1080,
                LayoutParams.MATCH_PARENT);
        buttonParams.leftMargin = h * 20 / 1080;
        inputRow.addView(searchButton, buttonParams);

        historyRow = new LinearLayout(context);
        historyRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                h * 60 / 1080);
        historyParams.topMargin = h * 20 / 1080;
        column.addView(historyRow, historyParams);

        resultPanel = new SearchResultPanel(context);
        // Zero height with weight 1 gives the result panel the rest of the column below the input
        // and history rows.
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        panelParams.topMargin = h * 20 / 1080;
        column.addView(resultPanel, panelParams);

        suggestionList = new RecyclerView(context);
        suggestionList.setFocusable(true);
        suggestionList.setBackgroundColor(getResources().getColor(R.color.search_hint_text_bg));
        LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The list is a direct child of the frame, so it lies over the column instead of pushing
        // it down. Its top margin of 140 is the 60 padding plus the 80-high input row. Its right
        // margin of 290 is the 90 padding, the 20 gap and the 180-wide button, so it spans exactly
        // the input's width.
        listParams.setMargins(h * 90 / 1080, h * 140 / 1080, h * 290 / 1080, 0);
        addView(suggestionList, listParams);

        // Only the input's selected state is set here; setFocusRow is not called, so focus and
        // cursor stay as the view creates them.
        focusRow = 0;
        inputView.setSelected(true);
    }

    /**
     * One entry a past search, newest first as given; each is tagged with its word.
     */
    public void setHistory(String[] words) {
        historyRow.removeAllViews();
        int h = getResources().getDisplayMetrics().heightPixels;
        if (words != null) {
            for (String word : words) {
                TextView item = new TextView(getContext());
                item.setText(word);
                // The tag carries the word, so a shared click listener can tell which entry was
                // pressed.
                item.setTag(word);
                item.setTextColor(Color.WHITE);
                item.setGravity(Gravity.CENTER);
                item.setPadding(h * 20 / 1080, 0, h * 20 / 1080, 0);
                item.setBackgroundColor(getResources().getColor(R.color.search_history_text_bg));
                item.setOnClickListener(historyItemClickListener);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.MATCH_PARENT);
                params.rightMargin = h * 20 / 1080;
                historyRow.addView(item, params);
            }
        }
        // Clamps the index after a rebuild: with focus on entry 4 and three new words, it moves to
        // 2; with no words, it becomes 0.
        if (historyFocusIndex >= historyRow.getChildCount()) {
            historyFocusIndex = Math.max(0, historyRow.getChildCount() - 1);
        }
        if (focusRow == 1) {
            // An empty history leaves nothing to highlight on row 1, so focus falls back to the
            // input row.
            if (historyRow.getChildCount() == 0) {
                setFocusRow(0);
            } else {
                updateHistorySelection();
            }
        }
    }

    public void setHistoryItemClickListener(View.OnClickListener listener) {
        historyItemClickListener = listener;
        // Entries already shown get the new listener here; later ones take it from the field in
        // setHistory.
        for (int i = 0; i < historyRow.getChildCount(); i++) {
            historyRow.getChildAt(i).setOnClickListener(listener);
        }
    }

    public void showResultPanel() {
        resultPanel.setVisibility(VISIBLE);
    }

    /**
     * Row 1 returns the child at historyFocusIndex; setHistory keeps the row from being 1 while it
     * is empty.
     */
    public View getCurrentView() {
        switch (focusRow) {
            case 1:
                return historyRow.getChildAt(historyFocusIndex);
            case 2:
                return resultPanel;
            default:
                return buttonFocused ? searchButton : inputView;
        }
    }

    public boolean KeyTop() {
        if (focusRow == 2) {
            // The result panel moves within itself first. Only when it is at its top does focus
            // leave it, skipping row 1 if there is no history.
            if (resultPanel.moveUp()) return true;
            setFocusRow(historyRow.getChildCount() > 0 ? 1 : 0);
            return true;
        }
        if (focusRow == 1) {
            setFocusRow(0);
            return true;
        }
        // Up from the input row is not used here, which leaves the key to the caller.
        return false;
    }

    public boolean KeyBottom() {
        if (focusRow == 2) {
            // Once focus is in the results, down belongs wholly to the panel; focus never leaves
            // row 2 this way.
            return resultPanel.moveDown();
        }
        if (focusRow == 0 && historyRow.getChildCount() > 0) {
            setFocusRow(1);
            return true;
        }
        // Reached from row 1, or from row 0 with no history; the results are entered only while
        // the panel shows content.
        if (resultPanel.isContentVisible()) {
            setFocusRow(2);
            return true;
        }
        return false;
    }

    public boolean KeyLeft() {
        switch (focusRow) {
            case 0:
                // Left only moves from the button back to the input; at the input, or on the first
                // history entry, the key is passed on.
                if (!buttonFocused) return false;
                buttonFocused = false;
                break;
            case 1:
                if (historyFocusIndex <= 0) return false;
                historyFocusIndex--;
                break;
            default:
                return resultPanel.moveLeft();
        }
        // Re-applies the current row so the new buttonFocused or historyFocusIndex is painted.
        setFocusRow(focusRow);
        return true;
    }

    public boolean KeyRight() {
        switch (focusRow) {
            case 0:
                if (buttonFocused) return false;
                buttonFocused = true;
                break;
            case 1:
                // Stops at the last entry; with one entry the bound is 0, so right is never used.
                if (historyFocusIndex >= historyRow.getChildCount() - 1) return false;
                historyFocusIndex++;
                break;
            default:
                return resultPanel.moveRight();
        }
        setFocusRow(focusRow);
        return true;
    }

    private void setFocusRow(int row) {
        // The panel is deselected only when focus leaves row 2 and selected only when it enters,
        // so moves within other rows do not toggle it.
        if (focusRow == 2 && row != 2) {
            resultPanel.setSelected(false);
        }
        int oldRow = focusRow;
        focusRow = row;
        inputView.setSelected(row == 0 && !buttonFocused);
        inputView.setCursorVisible(row == 0 && !buttonFocused);
        searchButton.setSelected(row == 0 && buttonFocused);
        searchButton.setBackgroundColor(getResources().getColor(row == 0 && buttonFocused
                ? R.color.launcher_top_item_stroke_color : R.color.search_hint_text_bg));
        // Real focus and a visible cursor go to the input only when it is the highlighted element,
        // so typing reaches it; any other highlight clears its focus.
        if (row == 0 && !buttonFocused) {
            inputView.requestFocus();
        } else {
            inputView.clearFocus();
        }
        updateHistorySelection();
        if (row == 2 && oldRow != 2) {
            resultPanel.setSelected(true);
        }
    }

    private void updateHistorySelection() {
        for (int i = 0; i < historyRow.getChildCount(); i++) {
            // Entries are highlighted only while row 1 is the focus row, so calling this from any
            // other row clears their highlight.
            boolean selected = focusRow == 1 && i == historyFocusIndex;
            View item = historyRow.getChildAt(i);
            item.setSelected(selected);
            item.setBackgroundColor(getResources().getColor(selected
                    ? R.color.launcher_top_item_stroke_color : R.color.search_history_text_bg));
        }
    }
}
