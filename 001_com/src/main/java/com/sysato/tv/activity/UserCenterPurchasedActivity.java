package com.sysato.tv.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
    private ArrayList<UserConsumeRecord.Data> purchasedList;
    private GridLayoutManager layoutManager;
    private int selectedIndex = 0;
    private int screenHeight;
    private int screenWidth;
    private int page = 0;
    private UserConsumeRecord consumeRecord;

    class PurchasedViewHolder extends RecyclerView.ViewHolder {
        public View itemView;

        PurchasedViewHolder(View paramView) {
            super(paramView);
            this.itemView = paramView;
        }
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_user_purchased);
        initViews();
        loadInitialPage();
    }

    private void loadPage(int paramInt) {
        HttpRequest request = HttpRequest.create("http://thirdparty.video-app.example/api/users/purchaseHistories");
        request.addQuery("page", paramInt);
        WebRequests.fetchAsync(request, UserConsumeRecord.class, new WebCallback() {
            @Override
            public void onResponse(WebResponse paramWebResponse) {
                if ((paramWebResponse.result != null) && ((paramWebResponse.result instanceof UserConsumeRecord))) {
                    consumeRecord = ((UserConsumeRecord) paramWebResponse.result);
                    if (consumeRecord.status.equals("success")) {
                        if (consumeRecord.data.size() != 0) {
                            if (purchasedList == null) {
                                // The first non-empty page's list becomes the backing list, and
                                // later pages are appended to it.
                                purchasedList = consumeRecord.data;
                            } else {
                                purchasedList.addAll(consumeRecord.data);
                            }
                            adapter.notifyDataSetChanged();
                            // The total shown always comes from the latest response.
                            purchasedTotalText.setText(String.format(getString(R.string.purchased_total_number), new Object[]{String.valueOf(consumeRecord.totalCount)}));
                        } else if (purchasedList == null) {
                            ToastUtil.showText(UserCenterPurchasedActivity.this, getString(R.string.purchased_no_data), 0);
                        } else {
                            ToastUtil.showText(UserCenterPurchasedActivity.this, getString(R.string.purchased_no_more_data), 0);
                        }
                    }
                }
                // The loading dialog is removed on every outcome, including a wrong result type or
                // a non-success status.
                removeDialog(112);
            }
        });
    }

    private void initViews() {
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        nameText = ((TextView) findViewById(R.id.name));
        purchasedTotalText = ((TextView) findViewById(R.id.purchased_total));
        recyclerView = ((RecyclerView) findViewById(R.id.purchased_list));

        nameText.setIncludeFontPadding(false);
        // Sizes scale from a 1080-pixel-high reference. Unit 0 is pixels, so a 720-pixel screen
        // gives 720 * 60 / 1080 = 40 px.
        nameText.setTextSize(0, screenHeight * 60 / 1080);
        purchasedTotalText.setIncludeFontPadding(false);
        purchasedTotalText.setTextSize(0, screenHeight * 34 / 1080);
        adapter = new PurchasedAdapter();
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        // Multiplying before dividing keeps integer precision. A 1280-pixel-wide screen gives 1280
        // * 43 / 1920 = 28.
        recyclerView.addItemDecoration(new SpacingItemDecoration(screenHeight * 20 / 1080, screenWidth * 43 / 1920));
        recyclerView.setAdapter(adapter);
    }

    private void loadInitialPage() {
        showDialog(112);
        loadPage(page);
    }

    // D-pad navigation over the two-column grid; reaching the end loads the next page
    @Override
    public boolean dispatchKeyEvent(KeyEvent paramKeyEvent) {
        int keyAction = paramKeyEvent.getAction();
        int keyCode = paramKeyEvent.getKeyCode();

        // Only key-down events (action 0) are handled. Key codes are 4 for back, 19 for up, 20 for
        // down, 21 for left and 22 for right.
        if (keyAction == 0) {
            if (keyCode == 4) {
                finish();
                return true;
            }
            switch (keyCode) {
                case 19:
                    if (selectedIndex > 0) {
                        // Up moves one row, two items back. The result is clamped so a press from
                        // index 1 lands on 0.
                        selectedIndex -= 2;
                        if (selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                        layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex);
                        // This rebinds every item so setSelected in onBindViewHolder follows the
                        // new selectedIndex.
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                case 21:
                    if (selectedIndex > 0) {
                        selectedIndex -= 1;
                        layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex);
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                case 22:
                    if (purchasedList != null) {
                        if (selectedIndex < this.purchasedList.size() - 1) {
                            selectedIndex += 1;
                            layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex);
                            adapter.notifyDataSetChanged();
                        }
                        // This also runs when selectedIndex did not move, so each further right
                        // press on the last item asks for another page.
                        if (selectedIndex == purchasedList.size() - 1) {
                            page += 1;
                            showDialog(112);
                            loadPage(page);
                        }
                    }
                    return true;
                case 20:
                    if (purchasedList != null) {
                        if (selectedIndex < purchasedList.size() - 1) {
                            // Down moves one row and is clamped to the last index. With 5 items,
                            // index 3 goes to 4, not 5.
                            selectedIndex += 2;
                            if (selectedIndex > purchasedList.size() - 1) {
                                selectedIndex = purchasedList.size() - 1;
                            }
                            layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex);
                            adapter.notifyDataSetChanged();
                        }
                        // Both the last and the second-to-last index count as the bottom row of
                        // the two-column grid. Reaching either one requests the next page.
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
        return super.dispatchKeyEvent(paramKeyEvent);
    }

    @Override
    protected Dialog onCreateDialog(int paramInt) {
        // Only id 112, the loading dialog used by showDialog and removeDialog, falls through to
        // build the progress dialog.
        switch (paramInt) {
            default:
                return super.onCreateDialog(paramInt);
            case 112:
        }
        ProgressDialog localProgressDialog = new ProgressDialog(this);
        localProgressDialog.setMessage(getResources().getString(R.string.news_list_loading));
        return localProgressDialog;
    }

    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int verticalSpacing;
        private int horizontalSpacing;

        public SpacingItemDecoration(int verticalSpacing, int horizontalSpacing) {
            this.verticalSpacing = verticalSpacing;
            this.horizontalSpacing = horizontalSpacing;
        }

        @Override
        public void getItemOffsets(Rect paramRect, View paramView, RecyclerView paramRecyclerView, RecyclerView.State paramState) {
            super.getItemOffsets(paramRect, paramView, paramRecyclerView, paramState);
            // When the parity test is even, the item sits flush left with half the gap on its
            // right; otherwise it mirrors that. Two neighbours then leave exactly
            // horizontalSpacing between them.
            if (paramRecyclerView.getChildAdapterPosition(paramView) % 2 == 0) {
                paramRect.left = 0;
                paramRect.right = horizontalSpacing / 2;
            } else {
                paramRect.left = horizontalSpacing / 2;
                paramRect.right = 0;
            }
            // Top and bottom get half each, so stacked rows are verticalSpacing apart and the
            // first and last rows keep a half gap.
            paramRect.top = verticalSpacing / 2;
            paramRect.bottom = verticalSpacing / 2;
        }
    }

    private class PurchasedAdapter extends RecyclerView.Adapter<UserCenterPurchasedActivity.PurchasedViewHolder> {
        @Override
        public void onBindViewHolder(UserCenterPurchasedActivity.PurchasedViewHolder paramViewHolder, int position) {
            PurchasedItemView itemView = (PurchasedItemView) paramViewHolder.itemView;
            // This guard keeps purchasedList from being read before the first page has arrived.
            if (purchasedList != null) {
                itemView.setData(purchasedList.get(position));
            }
            itemView.setSelected(selectedIndex == position);
        }

        @Override
        public UserCenterPurchasedActivity.PurchasedViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt) {
            PurchasedItemView itemView = new PurchasedItemView(UserCenterPurchasedActivity.this);
            return new UserCenterPurchasedActivity.PurchasedViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return purchasedList != null ? purchasedList.size() : 0;
        }
    }
}
