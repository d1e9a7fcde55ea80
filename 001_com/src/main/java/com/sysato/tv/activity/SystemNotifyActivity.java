/*
 * Shows the stored announcements as a two-column grid on a TV screen and opens the selected one in
 * AnnouncementActivity. onCreate registers the activity on its own EventBus and shows loading
 * dialog 112. It then asks AnnouncementHelper to load local announcements, and
 * getTotalSystemNotice receives the list on the main thread, dismisses the dialog and refreshes
 * the adapter. selectedIndex is shared by key handling and binding. Each D-pad move changes it,
 * scrolls and rebinds every row, so the row at that position marks itself selected and is recorded
 * in selectedView for Enter to click.
 */
package com.sysato.tv.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.helper.AnnouncementHelper;
import com.sysato.tv.models.api.ApiPageAnnouncementResult;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tv.view.PurchasedItemView;
import com.sysato.tvbox.R;
import com.bravovio.util.PrefsUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SystemNotifyActivity extends PlayerBaseActivity{

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private AnnouncementAdapter adapter;
    private ArrayList<ApiPageAnnouncementResult.Announcement> announcements;
    private EventBus eventBus;
    private int selectedIndex = 0;
    private View selectedView;

    /**
     * Sizes are scaled from a 1920x1080 reference with integer division. For example, on a
     * 720-pixel-high display the title is 60*720/1080 = 40 px and the vertical item spacing is
     * 20*720/1080 = 13 px.
     */
    private void initViews() {
        int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
        int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.layout_root);
        layoutRoot.setBackgroundResource(R.drawable.main_bg);

        TextView name = (TextView)findViewById(R.id.name);
        TextView purchasedTotal = (TextView)findViewById(R.id.purchased_total);
        recyclerView = (RecyclerView) findViewById(R.id.purchased_list);

        name.setIncludeFontPadding(false);
        name.setTextColor(0xffffffff);
        name.setText(getString(R.string.system_notify));
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * displayHeight / 1080);
        // The layout is shared with a purchased-items screen; INVISIBLE hides the counter but
        // keeps its space in the layout, unlike GONE.
        purchasedTotal.setVisibility(View.INVISIBLE);

        adapter = new AnnouncementAdapter();
        // The span count of 2 has to agree with the % 2 in GridSpacingDecoration and with the step
        // of 2 used by the up and down keys.
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingDecoration(20 * displayHeight / 1080,
                43 * displayWidth / 1920));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Splits the column gap between the two cells of a row, so the outer edges get no inset and
     * the inner gap totals about spacingHorizontal. For example, 43 px becomes 21 + 21 = 42 px
     * because each half is rounded down. Vertically each item gets half above and half below, so
     * rows are a full spacing apart while the first and last rows get only half at the outer edge.
     */
    private class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacingVertical;
        private int spacingHorizontal;

        private GridSpacingDecoration(int spacingVertical, int spacingHorizontal) {
            this.spacingVertical = spacingVertical;
            this.spacingHorizontal = spacingHorizontal;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Position parity picks the column: even positions are the left cell.
            // getChildAdapterPosition returns -1 for a view with no adapter position, and -1 % 2
            // is -1 in Java, which takes the else branch.
            int indexInRow = parent.getChildAdapterPosition(view) % 2;
            if(indexInRow == 0) {
                outRect.left = 0;
                outRect.right = spacingHorizontal / 2;
            } else {
                outRect.left = spacingHorizontal / 2;
                outRect.right = 0;
            }
            outRect.top = spacingVertical / 2;
            outRect.bottom = spacingVertical / 2;
        }
    }


    /**
     * Reads the activity's announcements field directly, so replacing that field and calling
     * notifyDataSetChanged is how new data reaches the grid.
     */
    private class AnnouncementAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // Before the first load arrives the field is null and the grid is empty.
            return announcements == null ? 0 : announcements.size();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindAnnouncement((AnnouncementHolder) holder, position);
        }

        /**
         * The announcement is stored as the view's tag, and both itemClickListener and the Enter
         * check read it back from there. Because every row is rebound on each move, exactly one
         * bound row, the one at selectedIndex, ends up selected.
         */
        public void bindAnnouncement(AnnouncementHolder holder, int position) {
            PurchasedItemView purchasedItemView = (PurchasedItemView) holder.contentView;
            if (announcements != null && announcements.size() > 0) {
                ApiPageAnnouncementResult.Announcement announcement = announcements.get(position);
                purchasedItemView.setSystemMessage(announcement);
                purchasedItemView.setTag(announcement);
                purchasedItemView.setOnClickListener(itemClickListener);
                // selectedView is set only when the selected position is bound. Enter does nothing
                // unless it is still bound to the selected entry.
                if(selectedIndex == position) {
                    purchasedItemView.setSelected(true);
                    selectedView = purchasedItemView;
                } else {
                    purchasedItemView.setSelected(false);
                }
            }
        }

        /**
         * Only one view type exists, so viewType is ignored and each holder gets a new
         * PurchasedItemView.
         */
        public AnnouncementHolder createHolder(ViewGroup parent, int viewType) {
            PurchasedItemView itemView = new PurchasedItemView(SystemNotifyActivity.this);
            return new AnnouncementHolder(itemView);
        }
    }


    class AnnouncementHolder extends RecyclerView.ViewHolder {
        public View contentView;

        AnnouncementHolder(View itemView) {
            super(itemView);
            contentView = itemView;
        }
    }

    /**
     * Left and right move one item, while up and down move one row of two, clamped to 0 through
     * size-1. After a move the list scrolls to the new index and every row is rebound, so the
     * highlight follows. Every key except Back is still passed on to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex);
                        adapter.notifyDataSetChanged();
                        return super.dispatchKeyEvent(event);
                    } else {
                        return super.dispatchKeyEvent(event);
                    }
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // The null check matters because keys can arrive before getTotalSystemNotice
                    // has stored a list.
                    if (announcements != null && selectedIndex < announcements.size() - 1) {
                        selectedIndex++;
                        layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex);
                        adapter.notifyDataSetChanged();
                        return super.dispatchKeyEvent(event);
                    } else {
                        return super.dispatchKeyEvent(event);
                    }
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (selectedIndex > 0) {
                        // For example, from index 1, up gives -1, which is clamped to 0; from
                        // index 0 the key changes nothing.
                        selectedIndex -= 2;
                        if (selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                        layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex);
                        adapter.notifyDataSetChanged();
                        return super.dispatchKeyEvent(event);
                    } else {
                        return super.dispatchKeyEvent(event);
                    }
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (announcements != null && selectedIndex < announcements.size() - 1) {
                        // For example, with 5 entries at index 3, down gives 5, which is clamped
                        // to the last index 4; at index 4 the key changes nothing.
                        selectedIndex += 2;
                        if (selectedIndex > announcements.size() - 1) {
                            selectedIndex = announcements.size() - 1;
                        }
                        layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex);
                        adapter.notifyDataSetChanged();
                        return super.dispatchKeyEvent(event);
                    } else {
                        return super.dispatchKeyEvent(event);
                    }
                // Back is consumed here and not passed to super.
                case KeyEvent.KEYCODE_BACK:
                    this.finish();
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // The tag is compared by reference against the list entry, so this holds only
                    // while selectedView still shows that same object.
                    if (selectedView != null && announcements != null
                            && selectedIndex < announcements.size()
                            && selectedView.getTag() == announcements.get(selectedIndex)) {
                        selectedView.performClick();
                    }
                    return super.dispatchKeyEvent(event);
                default:
                    return super.dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Passes the entry as a Serializable extra to AnnouncementActivity. If its id equals the
     * stored newest-message id, that preference is reset to -1; entries with other ids leave it
     * unchanged.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ApiPageAnnouncementResult.Announcement entry = (ApiPageAnnouncementResult.Announcement) v.getTag();
            if (entry != null) {
                Intent intent = new Intent(SystemNotifyActivity.this, AnnouncementActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("com.sysato.tv.announcement", entry);
                intent.putExtras(bundle);
                startActivity(intent);
                //消除查看这个公告之前的红点提示
                int mostNewMsgId = PrefsUtil.getInt("most_new_msg_id", -1);
                if (entry.id == mostNewMsgId) {
                    PrefsUtil.putInt("most_new_msg_id", -1);
                }
            }
        }
    };

    /**
     * Dialog 112 is removed whatever arrives. The field is replaced even by a null or empty list,
     * which also makes the grid empty; in that case a toast is shown instead of refreshing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getTotalSystemNotice(ArrayList<ApiPageAnnouncementResult.Announcement> announcements) {
        removeDialog(112);
        this.announcements = announcements;
        if (this.announcements == null || this.announcements.size() == 0) {
            ToastUtil.showText(this, getResources().getString(R.string.no_system_notify), Toast.LENGTH_SHORT);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * initViews must run before the load, because getTotalSystemNotice calls
     * adapter.notifyDataSetChanged. Registering on the bus first means a result the helper posts,
     * even one posted during the call, reaches getTotalSystemNotice. The dialog is shown first so
     * that removeDialog(112) has something to dismiss.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity uses a new EventBus instance rather than a shared one, so only events
        // posted on this bus, here by AnnouncementHelper, reach its subscriber.
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        eventBus.register(this);

        setContentView(R.layout.activity_user_purchased);
        initViews();
        showDialog(112);
        AnnouncementHelper.loadLocalAnnouncements(this, eventBus);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 112 is the same id used by showDialog and removeDialog; any other id falls through to
        // the default handling.
        if (id == 112) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.news_list_loading));
            return progressDialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops further bus events from reaching the finished activity.
        if (eventBus != null) {
            eventBus.unregister(this);
        }
        super.onDestroy();
    }
}
