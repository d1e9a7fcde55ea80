/*
 * Shows a titled horizontal row of cards for one of three modes (0 watch history, 1 favorites, 2
 * downloads). Card 0 always opens HomeActivity with the mode as "activity_current_type", and up to
 * five more cards show entries from the list given to setData. The panel keeps a selectedIndex,
 * which selectNext, selectPrevious and setIndex move, and a panel-wide selected flag set through
 * setSelected. The adapter reads both while binding, so a rebound card comes back in the right
 * selected state. setData stores the mode, list and click listener that binding uses, so list
 * entries appear only after it runs and asks the adapter to rebind.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.FavoriteVideo;
import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.download.task.DownloadManager;
import com.sysato.tv.activity.HomeActivity;
import com.sysato.tv.view.manager.TvLinearLayoutManager;
import com.sysato.tvbox.R;

import java.util.List;

public class HistoryPanel extends LinearLayout {
    private Context context;
    private RecyclerView recyclerView;
    private CardAdapter adapter;
    private TvLinearLayoutManager layoutManager;
    private TextView titleView;
    private List items;
    private int selectedIndex = 0;
    private View.OnClickListener clickListener;
    private boolean selected;
    private int screenWidth;
    private int padding;
    private int mode;

    /**
     * Moves the selection one card right and stops at the last adapter position. The highlight is
     * cleared and set through getChildAt, which counts the children currently laid out in the
     * RecyclerView.
     */
    public void selectNext() {
        if (this.items != null && this.items.size() > 0 && this.selectedIndex < this.adapter.getItemCount() - 1) {
            this.recyclerView.getChildAt(this.selectedIndex).setSelected(false);
            this.selectedIndex++;
            this.recyclerView.getChildAt(this.selectedIndex).setSelected(true);
        }
    }

    /**
     * Moves the selection one card left and stops at card 0.
     */
    public void selectPrevious() {
        if (this.selectedIndex > 0) {
            this.recyclerView.getChildAt(this.selectedIndex).setSelected(false);
            this.selectedIndex--;
            this.recyclerView.getChildAt(this.selectedIndex).setSelected(true);
        }
    }

    public HistoryPanel(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        this.context = context;
        this.titleView = new TextView(context);
        // Every size below scales by screen width from a 1920-pixel-wide design; at 1920 the title
        // text is 33 px.
        this.screenWidth = getResources().getDisplayMetrics().widthPixels;
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The launcher selection drawable is set only so its left padding can be read into
        // padding, and the background is then cleared. That padding later indents the title and
        // narrows the card spacing.
        setBackgroundResource(R.drawable.launcher_item_select_bg);
        Rect temp = new Rect();
        getBackground().getPadding(temp);
        this.padding = temp.left;
        setBackgroundColor(Color.TRANSPARENT);
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((this.screenWidth * 33) / 1920));
        this.titleView.setIncludeFontPadding(false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(this.padding, 0, 0, 0);
        addView(this.titleView, params);
        this.recyclerView = new RecyclerView(context);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A negative top margin pulls the row up under the title, by 15 px at 1920 width.
        params.setMargins(0, -((this.screenWidth * 15) / 1920), 0, 0);
        this.recyclerView.setLayoutParams(params);
        this.layoutManager = new TvLinearLayoutManager(this.context);
        this.layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The spacing is the width left after a 290 px allowance and six 250 px cards, split over
        // five gaps, minus twice the padding. At 1920 that is (1920 - 290 - 1500) / 5 = 26 minus 2
        // * padding; at 1280 it is (1280 - 193 - 1000) / 5 = 17 minus 2 * padding.
        this.recyclerView.addItemDecoration(new SpacingDecoration((((this.screenWidth - ((this.screenWidth * 290) / 1920)) - (((this.screenWidth * 250) * 6) / 1920)) / 5) - (this.padding * 2)));
        this.adapter = new CardAdapter();
        // Stable ids are the adapter positions themselves (see getItemId).
        this.adapter.setHasStableIds(true);
        this.recyclerView.setAdapter(this.adapter);
        addView(this.recyclerView);
    }

    /**
     * The mode picks the title string and how the adapter casts list entries: 0 expects
     * WatchHistory, 1 FavoriteVideo and 2 DownloadInfo. Any other mode leaves the title text
     * unchanged and fills no cards beyond the click on card 0.
     */
    public void setData(int mode, List cardItems, View.OnClickListener onClickListener) {
        this.mode = mode;
        // Mode 0 gets no top padding on the title and the other modes get 30 px at 1920 width;
        // every mode gets 30 px of bottom padding.
        this.titleView.setPadding(0, this.mode == 0 ? 0 : (this.screenWidth * 30) / 1920, 0, (this.screenWidth * 30) / 1920);
        switch (this.mode) {
            case 0:
                this.titleView.setText(getResources().getString(R.string.history));
                break;
            case 1:
                this.titleView.setText(getResources().getString(R.string.favorite));
                break;
            case 2:
                this.titleView.setText(getResources().getString(R.string.download));
                break;
        }
        this.items = cardItems;
        this.clickListener = onClickListener;
        // A null list resets the selection to card 0. Otherwise an index past the list size is
        // pulled back to the size, which is the last entry's card because of the leading card:
        // with 3 items, index 5 becomes 3, the card for the third item.
        if (this.items == null) {
            this.selectedIndex = 0;
        } else if (this.selectedIndex > this.items.size()) {
            this.selectedIndex = this.items.size();
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Returns null when the selected position has no laid-out view in the layout manager.
     */
    public View getCurrentView() {
        return this.layoutManager.findViewByPosition(this.selectedIndex);
    }

    public int getIndex() {
        return this.selectedIndex;
    }

    /**
     * Clamps only from above, so an index past the last card becomes getItemCount() - 1; for
     * example 9 with 4 cards becomes 3. Negative values are kept as given.
     */
    public void setIndex(int index) {
        this.selectedIndex = index;
        if (this.selectedIndex > this.adapter.getItemCount() - 1) {
            this.selectedIndex = this.adapter.getItemCount() - 1;
        }
    }

    /**
     * Records the flag for later binds, then updates the selected card at once if it is on screen.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        View current = getCurrentView();
        if (current != null) {
            current.setSelected(selected);
        }
    }


    private class CardAdapter extends RecyclerView.Adapter {
        // the first card opens the full list, at most five entries follow it
        @Override
        public int getItemCount() {
            // A null list still shows the leading card: null gives 1, 3 items give 4 and 10 items
            // give 6.
            if (items == null) {
                return 1;
            }
            if (items.size() + 1 > 6) {
                return 6;
            }
            return items.size() + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every position uses the same PosterItemView type, so any recycled view can hold any
            // card.
            return new CardViewHolder(new PosterItemView(context));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PosterItemView item = ((CardViewHolder) holder).card;
            // Brings a reused view's selected state in line with the panel. The view is selected
            // only when the panel is selected and this is the selectedIndex position; every other
            // card is deselected and has its animation cleared.
            if (selectedIndex == position && !item.isSelected() && selected) {
                item.setSelected(true);
            } else {
                if (item.isSelected() && (!selected || selectedIndex != position)) {
                    item.setSelected(false);
                }
                item.clearAnimation();
            }
            switch (mode) {
                case 0:
                    if (position == 0) {
                        item.setBg(getResources().getDrawable(R.drawable.all_hisotry_img));
                        item.setTitle(getResources().getString(R.string.all_history));
                        break;
                    } else {
                        // List entries are offset by one because of the leading card, so position
                        // 1 shows items.get(0).
                        WatchHistory card = (WatchHistory) items.get(position - 1);
                        item.setTag(card);
                        item.setBgUrl(card.imageUrl);
                        item.setTitle(card.showTitle);
                        item.setOnClickListener(clickListener);
                        break;
                    }
                case 1:
                    if (position == 0) {
                        item.setBg(getResources().getDrawable(R.drawable.all_favourite_img));
                        item.setTitle(getResources().getString(R.string.all_favorite));
                        break;
                    } else {
                        FavoriteVideo card = (FavoriteVideo) items.get(position - 1);
                        item.setTag(card);
                        item.setBgUrl(card.imageUrl);
                        item.setTitle(card.title);
                        item.setOnClickListener(clickListener);
                        break;
                    }
                case 2:
                    if (position == 0) {
                        item.setBg(getResources().getDrawable(R.drawable.all_download_img));
                        item.setTitle(getResources().getString(R.string.all_download));
                        break;
                    } else {
                        DownloadInfo card = (DownloadInfo) items.get(position - 1);
                        item.setTag(card);
                        item.setBgUrl(card.imageUrl);
                        // Download cards get a title array made of the entry title and the
                        // progress text from DownloadManager.
                        item.setTitle(new String[]{card.title, DownloadManager.getProgressText(context, card)});
                        item.setOnClickListener(clickListener);
                        break;
                    }
                default:
                    break;
            }
            // This listener is set after the switch, so on card 0 it replaces any listener a
            // reused view still carries and always opens HomeActivity with the current mode.
            if (position == 0) {
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, HomeActivity.class);
                        intent.putExtra("activity_current_type", mode);
                        context.startActivity(intent);
                    }
                });
            }
            // Checked again after the content is bound, so the selected card ends up selected
            // however the branches above left it.
            if (selected && selectedIndex == position && !item.isSelected()) {
                item.setSelected(true);
            }
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }
    }

    private class CardViewHolder extends RecyclerView.ViewHolder {
        private PosterItemView card;

        public CardViewHolder(PosterItemView itemView) {
            super(itemView);
            this.card = itemView;
        }
    }

    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int i) {
            this.spacing = i;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Every card except the first gets the spacing as a left offset, so gaps fall only
            // between cards.
            if (parent.getChildAdapterPosition(view) > 0) {
                outRect.left = this.spacing;
            }
        }
    }
}
