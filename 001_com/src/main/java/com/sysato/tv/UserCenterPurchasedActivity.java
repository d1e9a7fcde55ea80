/*
 * Shows the user's purchase history in a two-column grid that pulls pages from a server and
 * appends them as they arrive. The remote's d-pad moves selectedIndex, which the adapter compares
 * with each position to draw the highlight, so every move rebinds the list. When the selection
 * reaches the end of the loaded records, pageNumber goes up and the next page is requested behind
 * progress dialog 112. Text sizes and grid spacing scale from a 1920×1080 reference to the actual
 * display.
 */
package com.sysato.tv;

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
import android.widget.Toast;

import com.sysato.tv.models.api.UserConsumeRecord;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tv.view.PurchasedItemView;
import com.sysato.tvbox.R;
import com.bravovio.web.HttpDispatcher;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.Response;
import com.bravovio.web.ResponseCallback;

import java.util.ArrayList;

public class UserCenterPurchasedActivity extends BaseActivity {
    private TextView titleView;
    private TextView totalView;
    private RecyclerView listView;
    private int screenHeight;
    private int screenWidth;
    /**
     * The most recent page response; its total fills the summary text.
     */
    private UserConsumeRecord consumeRecord;
    /**
     * Null until the first non-empty page arrives; that page's list is kept here, and later pages
     * are appended to it.
     */
    private ArrayList<UserConsumeRecord.Data> purchaseRecords;
    private PurchasedAdapter adapter;
    private GridLayoutManager gridLayoutManager;

    /**
     * Index of the highlighted record, moved only by dispatchKeyEvent and read by
     * onBindViewHolder.
     */
    private int selectedIndex = 0;
    /**
     * Zero-based page index sent as the "page" query; the first load requests page 0.
     */
    private int pageNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_purchased);

        initViews();
        loadCurrentPage();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 112: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getResources().getString(R.string.news_list_loading));
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void initViews() {
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        titleView = (TextView) findViewById(R.id.name);
        totalView = (TextView) findViewById(R.id.purchased_total);
        listView = (RecyclerView) findViewById(R.id.purchased_list);
        titleView.setIncludeFontPadding(false);
        // Scales from a 1080-pixel-high reference: on a 720-pixel screen, 720 * 60 / 1080 gives 40
        // px.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 60 / 1080);

        totalView.setIncludeFontPadding(false);
        totalView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 34 / 1080);

        adapter = new PurchasedAdapter();

        gridLayoutManager = new GridLayoutManager(this, 2);
        listView.setLayoutManager(gridLayoutManager);

        // Gap sizes for SpacingItemDecoration on the same reference: 1080 high gives 20 px between
        // rows, 1920 wide gives 43 px between columns.
        listView.addItemDecoration(new SpacingItemDecoration(screenHeight * 20 / 1080, screenWidth * 43 / 1920));
        listView.setAdapter(adapter);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // With two columns, subtracting 2 moves up one row; from index 1 this gives
                    // -1, which is clamped to 0.
                    if (selectedIndex > 0) {
                        selectedIndex = selectedIndex - 2;

                        if (selectedIndex < 0)
                            selectedIndex = 0;

                        gridLayoutManager.smoothScrollToPosition(listView, null, selectedIndex);
                        // A full rebind is what moves the highlight, because selection is drawn
                        // from selectedIndex in onBindViewHolder.
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (purchaseRecords != null) {
                        // Adding 2 moves down one row, clamped to the last record. Example: 5
                        // records at index 3 gives 5, clamped to 4.
                        if (selectedIndex < purchaseRecords.size() - 1) {
                            selectedIndex = selectedIndex + 2;

                            if (selectedIndex > purchaseRecords.size() - 1)
                                selectedIndex = purchaseRecords.size() - 1;

                            gridLayoutManager.smoothScrollToPosition(listView, null, selectedIndex);
                            adapter.notifyDataSetChanged();
                        }
                        // Reaching the last row requests the next page
                        if (selectedIndex == purchaseRecords.size() - 1 || selectedIndex == purchaseRecords.size() - 2) {
                            // With two columns, the last two indices make up the final row, so
                            // either one being selected asks for another page.
                            pageNumber++;
                            showDialog(112);
                            loadPurchaseHistory(pageNumber);
                        }
                    }

                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        gridLayoutManager.smoothScrollToPosition(listView, null, selectedIndex);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (purchaseRecords != null) {
                        if (selectedIndex < purchaseRecords.size() - 1) {
                            selectedIndex++;

                            gridLayoutManager.smoothScrollToPosition(listView, null, selectedIndex);
                            adapter.notifyDataSetChanged();
                        }

                        // Right only asks for more once the very last record is selected.
                        if (selectedIndex == purchaseRecords.size() - 1) {
                            pageNumber++;
                            showDialog(112);
                            loadPurchaseHistory(pageNumber);
                        }
                    }

                    break;
                default:
                    ret = super.dispatchKeyEvent(event);
                    break;
            }
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Full gap sizes in pixels; getItemOffsets splits each one between the two neighbouring
         * items.
         */
        private int verticalSpacing;
        private int horizontalSpacing;

        public SpacingItemDecoration(int verticalSpacing, int horizontalSpacing) {
            this.verticalSpacing = verticalSpacing;
            this.horizontalSpacing = horizontalSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // An even adapter position puts half the horizontal gap on the right, and an
            // odd value puts it on the left. The columns therefore sit one full gap apart with no
            // outer margin. The top and bottom halves add up to one full vertical gap between
            // rows.
            if(parent.getChildAdapterPosition(view) % 2 == 0){
                outRect.left	= 0;
                outRect.right	= horizontalSpacing / 2;
            }else{
                outRect.left	= horizontalSpacing / 2;
                outRect.right	= 0;
            }
            outRect.top		= verticalSpacing / 2;
            outRect.bottom	= verticalSpacing / 2;
        }
    }

    /**
     * Item count follows purchaseRecords, so the grid stays empty until the first non-empty page
     * is loaded.
     */
    private class PurchasedAdapter extends RecyclerView.Adapter<PurchasedViewHolder> {
        @Override
        public int getItemCount() {
            return purchaseRecords != null ? purchaseRecords.size() : 0;
        }

        @Override
        public PurchasedViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createItemHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(PurchasedViewHolder holder, int position) {
            PurchasedItemView itemView = (PurchasedItemView) holder.itemView;
            if(purchaseRecords != null)
                itemView.setData(purchaseRecords.get(position));
            // Selection is set on every bind, so recycled views do not keep a highlight from an
            // earlier position.
            if (selectedIndex == position) {
                itemView.setSelected(true);
            } else {
                itemView.setSelected(false);
            }
        }

        public PurchasedViewHolder createItemHolder(ViewGroup parent, int viewType) {
            PurchasedItemView itemView = new PurchasedItemView(UserCenterPurchasedActivity.this);
            return new PurchasedViewHolder(itemView);
        }
    }

    class PurchasedViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the same view that the superclass stores in its own itemView field.
         */
        public View itemView;

        PurchasedViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    /**
     * The first load shows dialog 112 and requests the current page, which is page 0 when called
     * from onCreate.
     */
    private void loadCurrentPage() {
        showDialog(112);
        loadPurchaseHistory(pageNumber);
    }

    private void loadPurchaseHistory(int pageNumber) {
        HttpRequest req = HttpRequest.create("http://thirdparty.vendor.example/api/users/purchaseHistories");
        req.addQuery("page", pageNumber);

        HttpDispatcher.request(req, UserConsumeRecord.class, new ResponseCallback() {
            @Override
            public void onResponse(Response resp) {
                // The callback reads resp.result directly, so it expects a non-null response
                // object.
                if (resp.result != null && resp.result instanceof UserConsumeRecord) {
                    consumeRecord = (UserConsumeRecord) resp.result;

                    if (consumeRecord.status.equals("success")) {
                        // An empty page adds nothing and gives one of two toasts: no data at all
                        // when nothing was loaded before, or no more data when earlier pages
                        // exist.
                        if (consumeRecord.data.size() != 0) {
                            if (purchaseRecords == null) {
                                purchaseRecords = consumeRecord.data;
                            } else {
                                purchaseRecords.addAll(consumeRecord.data);
                            }
                            adapter.notifyDataSetChanged();
                            // The summary shows the server-reported total, not the number of
                            // records loaded so far.
                            totalView.setText(String.format(getString(R.string.purchased_total_number), String.valueOf(consumeRecord.total)));
                        } else {
                            if (purchaseRecords == null) {
                                ToastUtil.show(UserCenterPurchasedActivity.this, getString(R.string.purchased_no_data), Toast.LENGTH_SHORT);
                            } else {
                                ToastUtil.show(UserCenterPurchasedActivity.this, getString(R.string.purchased_no_more_data), Toast.LENGTH_SHORT);
                            }
                        }

                        // The progress dialog is removed only in the success-status branch.
                        removeDialog(112);
                    }
                }
            }
        });
    }
}
