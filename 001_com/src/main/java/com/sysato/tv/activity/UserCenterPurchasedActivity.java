/*
 * Shows a user's purchase history as a two-column grid on a TV screen, fetched page by page over
 * HTTP. onCreate builds and sizes the views, then requests page 0 with a progress dialog showing.
 * Each response appends its records to purchasedList, refreshes the adapter and the total label,
 * and removes the dialog. dispatchKeyEvent moves selectedIndex by one for left/right and by two
 * for up/down, scrolls to it and rebinds so the adapter highlights that cell; reaching the last
 * cells requests the next page. The response callback, key handler and adapter all share
 * purchasedList and selectedIndex.
 */
package com.sysato.tv.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.models.api.UserConsumeRecord;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tv.view.PurchasedItemView;
import com.sysato.tvbox.R;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;
import com.bravovio.web.WebResponse;

import java.util.ArrayList;

public class UserCenterPurchasedActivity extends PlayerBaseActivity {
    private PurchasedAdapter adapter;
    private TextView nameText;
    private TextView purchasedTotalText;
    private RecyclerView recyclerView;
    /**
     * Stays null until the first non-empty page arrives; that page's list is adopted as is and
     * later pages are appended to it.
     */
    private ArrayList<UserConsumeRecord.Data> purchasedList;
    private GridLayoutManager layoutManager;
    /**
     * Adapter position of the highlighted cell; with two columns, even positions are in the left
     * column.
     */
    private int selectedIndex = 0;
    private int screenHeight;
    private int screenWidth;
    /**
     * Zero-based number of the last page requested; it only ever increases.
     */
    private int page = 0;
    /**
     * Holds only the most recent response.
     */
    private UserConsumeRecord consumeRecord;

    /**
     * Wraps the PurchasedItemView that the adapter creates for each cell.
     */
    class PurchasedViewHolder extends RecyclerView.ViewHolder {
        public View itemView;

        PurchasedViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_purchased);
        initViews();
        loadInitialPage();
    }

    /**
     * Runs asynchronously; results reach the list only through the callback, and a null or
     * non-UserConsumeRecord result, or a status other than "success", leaves the list untouched.
     */
    private void loadPage(int pageNumber) {
        HttpRequest request = HttpRequest.create("http://thirdparty.video-app.example/api/users/purchaseHistories");
        request.addQuery("page", pageNumber);
        WebRequests.fetchAsync(request, UserConsumeRecord.class, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                if ((response.result != null) && ((response.result instanceof UserConsumeRecord))) {
                    consumeRecord = ((UserConsumeRecord) response.result);
                    if (consumeRecord.status.equals("success")) {
                        // An empty page shows one of two toasts: "no data" if nothing has loaded
                        // yet, "no more data" otherwise.
                        if (consumeRecord.data.size() != 0) {
                            if (purchasedList == null) {
                                purchasedList = consumeRecord.data;
                            } else {
                                purchasedList.addAll(consumeRecord.data);
                            }
                            // Called after the list changes so that getItemCount and the bound
                            // cells match the new size.
                            adapter.notifyDataSetChanged();
                            purchasedTotalText.setText(String.format(getString(R.string.purchased_total_number), new Object[]{String.valueOf(consumeRecord.totalCount)}));
                        } else if (purchasedList == null) {
                            ToastUtil.showText(UserCenterPurchasedActivity.this, getString(R.string.purchased_no_data), 0);
                        } else {
                            ToastUtil.showText(UserCenterPurchasedActivity.this, getString(R.string.purchased_no_more_data), 0);
                        }
                    }
                }
                // Reached on every response path, so the loading dialog shown before the request
                // always closes.
                removeDialog(112);
            }
        });
    }

    private void initViews() {
        // Display size in pixels, used as the base for the text sizes and spacing below.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        nameText = ((TextView) findViewById(R.id.name));
        purchasedTotalText = ((TextView) findViewById(R.id.purchased_total));
        recyclerView = ((RecyclerView) findViewById(R.id.purchased_list));

        nameText.setIncludeFontPadding(false);
        // Sizes scale from a 1080-pixel-high reference, so a 720-pixel screen gives
        // 720 * 60 / 1080 = 40 px.
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 60 / 1080);
        purchasedTotalText.setIncludeFontPadding(false);
        purchasedTotalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 34 / 1080);
        adapter = new PurchasedAdapter();
        // Two columns; the ±2 steps in dispatchKeyEvent and the %2 test in SpacingItemDecoration
        // depend on this count.
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        // On a 1280x720 screen this gives 720*20/1080 = 13 px vertical and 1280*43/1920 = 28 px
        // horizontal spacing.
        recyclerView.addItemDecoration(new SpacingItemDecoration(screenHeight * 20 / 1080, screenWidth * 43 / 1920));
        recyclerView.setAdapter(adapter);
    }

    private void loadInitialPage() {
        // Dialog id 112 is the ProgressDialog built in onCreateDialog; loadPage's callback removes
        // it.
        showDialog(112);
        loadPage(page);
    }

    // D-pad navigation over the two-column grid; reaching the end loads the next page
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyAction = event.getAction();
        int keyCode = event.getKeyCode();

        // Only key-down events are handled here; key-up events fall through to the default
        // dispatch.
        if (keyAction == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (selectedIndex > 0) {
                        // Moves up one row; from position 1, 1-2 = -1 is clamped to 0, so the
                        // top-right cell moves to the top-left one.
                        selectedIndex -= 2;
                        if (selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                        // Every cell is rebound after the scroll so that each one's selected state
                        // reflects the new index.
                        layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex);
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (selectedIndex > 0) {
                        selectedIndex -= 1;
                        layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex);
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (purchasedList != null) {
                        // Right runs across rows: from position 1 in the right column it moves to
                        // 2, the left cell of the next row.
                        if (selectedIndex < this.purchasedList.size() - 1) {
                            selectedIndex += 1;
                            layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex);
                            adapter.notifyDataSetChanged();
                        }
                        // Checked even when the index did not move, so each press while on the
                        // last item increments page and issues another request.
                        if (selectedIndex == purchasedList.size() - 1) {
                            page += 1;
                            showDialog(112);
                            loadPage(page);
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (purchasedList != null) {
                        if (selectedIndex < purchasedList.size() - 1) {
                            // Moves down one row, clamped to the last item: with 5 items, 3+2 = 5
                            // becomes 4.
                            selectedIndex += 2;
                            if (selectedIndex > purchasedList.size() - 1) {
                                selectedIndex = purchasedList.size() - 1;
                            }
                            layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex);
                            adapter.notifyDataSetChanged();
                        }
                        // Landing on either of the last two positions, the final row when the
                        // count is even, requests the next page.
                        if (selectedIndex == purchasedList.size() - 1 ||
                                selectedIndex == purchasedList.size() - 2) {
                            page += 1;
                            showDialog(112);
                            loadPage(page);
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        // Keys not handled above, and all key-up events, get the default handling.
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 112 falls out of the switch to build the loading ProgressDialog; any other id goes to
        // the default implementation.
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 112:
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.news_list_loading));
        return progressDialog;
    }

    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int verticalSpacing;
        private int horizontalSpacing;

        public SpacingItemDecoration(int verticalSpacing, int horizontalSpacing) {
            this.verticalSpacing = verticalSpacing;
            this.horizontalSpacing = horizontalSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Even positions take half the gap on their right and odd positions half on their
            // left, so columns are separated by the gap and the grid has no outer side margin;
            // with 43 px, each side gets 21, so the gap is 42.
            if (parent.getChildAdapterPosition(view) % 2 == 0) {
                outRect.left = 0;
                outRect.right = horizontalSpacing / 2;
            } else {
                outRect.left = horizontalSpacing / 2;
                outRect.right = 0;
            }
            // Half the vertical spacing above and below each cell, so adjacent rows are separated
            // by the full spacing.
            outRect.top = verticalSpacing / 2;
            outRect.bottom = verticalSpacing / 2;
        }
    }

    private class PurchasedAdapter extends RecyclerView.Adapter<UserCenterPurchasedActivity.PurchasedViewHolder> {
        @Override
        public void onBindViewHolder(UserCenterPurchasedActivity.PurchasedViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder creates only PurchasedItemView instances.
            PurchasedItemView itemView = (PurchasedItemView) holder.itemView;
            if (purchasedList != null) {
                itemView.setData(purchasedList.get(position));
            }
            // The highlight is recomputed on every bind, so a recycled view does not keep its old
            // selected state.
            itemView.setSelected(selectedIndex == position);
        }

        @Override
        public UserCenterPurchasedActivity.PurchasedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PurchasedItemView itemView = new PurchasedItemView(UserCenterPurchasedActivity.this);
            return new UserCenterPurchasedActivity.PurchasedViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // Reports zero items until the first non-empty page has loaded.
            return purchasedList != null ? purchasedList.size() : 0;
        }
    }
}
