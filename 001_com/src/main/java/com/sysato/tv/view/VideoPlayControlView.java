/*
 * Two-pane, key-driven browser: a left list of tags and a right list of items for the chosen tag,
 * moved through with the KeyTop, KeyBottom, KeyLeft and KeyRight handlers. leftFocused decides
 * which pane the arrows move, and leftPosition and rightPosition mark the highlighted rows. Both
 * adapters read these outer fields directly, so every change is followed by notifyDataSetChanged
 * and the rows work out their look while binding. Fetches are only requested, through
 * ErrorRetryListener; results come back through setData, setLoading and setNetError, and tag
 * changes and item clicks go to the ItemDetailListener.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tv.models.api.ApiShortVideosTagsResultDataItem;
import com.sysato.tv.models.api.ListControlViewResult;
import com.sysato.tvbox.R;

import java.util.ArrayList;

public class VideoPlayControlView extends LinearLayout implements KeyNavigationListener {

    /**
     * Internal hook between the adapters and this view: the tag adapter calls onSelected and the
     * item adapter calls onClicked.
     */
    private interface OnItemClickListener {
        void onSelected(View viewV, int position);

        void onClicked(View viewV, int position);
    }

    /**
     * Told the new tag index whenever the left highlight moves, and handed a bundle when an item
     * is clicked.
     */
    public interface ItemDetailListener {
        void onPositionSelected(int mLeftCurrentPosition);

        void onItemClicked(Bundle bundle);
    }

    private LinearLayoutManager leftLayoutManager;

    private LinearLayoutManager rightLayoutManager;

    private ItemDetailListener itemDetailListener;

    private TextView typeView;

    private TextView listTabView;

    private RecyclerView leftList;

    private RecyclerView rightList;

    private LeftTagAdapter leftAdapter;

    private RightListAdapter rightAdapter;

    /**
     * Set while binding: the highlighted item row, or the highlighted tag row while pressed is
     * false. getCurrentView returns it.
     */
    private View selectedView;

    /**
     * Supplied by setData. Until then it is null and the item pane shows a single blank row.
     */
    private ArrayList<ListControlViewResult> rightItems;

    private ApiShortVideosTagsResultDataItem.ShortVideosTag[] tags;//节目标签

    private String newsProvider = "";

    private boolean hasMore = false;//右边是否有更多的可刷新数据

    private boolean leftFocused = false;

    /**
     * When true the item pane shows one error row that retries on click; error takes precedence
     * over loading.
     */
    private boolean netError = false;

    /**
     * When true the item pane shows one loading row. It is set here each time a fetch is requested
     * and cleared only through setLoading.
     */
    private boolean loading = false;

    /**
     * Picks the colour of the highlighted tag row: the press colour once focus has gone right or a
     * tag was clicked, and the select colour (making that row selectedView) while the tag pane has
     * focus.
     */
    private boolean pressed = false;

    private int leftPosition = 0; // 标签的位置

    private int rightPosition = 0; // 每个左标签下对应的右边最内容的位置

    /**
     * The position handed in is the row's view tag, which bindTagHolder sets to the tag's numeric
     * id. It is turned back into the id string, mapped to a row index by indexOfTag, and the same
     * id is sent with the fetch request.
     */
    private OnItemClickListener leftClickListener = new OnItemClickListener() {
        @Override
        public void onSelected(View view, int position) {
            loading = true;
            // Marks the clicked tag to be drawn in the press colour.
            pressed = true;
            leftPosition = indexOfTag(String.valueOf(position));
            leftAdapter.notifyDataSetChanged();
            rightAdapter.notifyDataSetChanged();
           if(errorRetryListener != null){
               errorRetryListener.onTagSelected(String.valueOf(position), true,null);
           }
           if(itemDetailListener != null) {
               itemDetailListener.onPositionSelected(leftPosition);
           }

        }

        @Override
        public void onClicked(View view, int position) {

        }
    };

    private OnItemClickListener rightClickListener = new OnItemClickListener() {
        @Override
        public void onSelected(View view, int position) {
        }

        @Override
        public void onClicked(View view, int position) {
            if (itemDetailListener != null) {
                Bundle bundle = new Bundle();
                // The bundle carries the whole item list plus the clicked index, not just the one
                // item.
                bundle.putParcelableArrayList("item_data_list", rightItems);
                bundle.putInt("item_data_position", position);
                itemDetailListener.onItemClicked(bundle);
            }
        }
    };

    public VideoPlayControlView(Context context) {
        this(context, null);
    }

    public VideoPlayControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The children must be inflated before the findViewById calls below, and found before
        // onReload and setupLists use them.
        LayoutInflater.from(context).inflate(R.layout.view_short_news_control_view, this);
        setOrientation(VERTICAL);
        typeView = (TextView) findViewById(R.id.type);
        listTabView = (TextView) findViewById(R.id.list_tab);
        leftList = (RecyclerView) findViewById(R.id.list_left);
        rightList = (RecyclerView) findViewById(R.id.list_right);

        leftAdapter = new LeftTagAdapter();
        rightAdapter = new RightListAdapter();

        leftAdapter.setClickListener(leftClickListener);
        rightAdapter.setClickListener(rightClickListener);

        onReload();
        setupLists(context);
    }

    /**
     * Linear scan returning the first tag whose id matches; no tags or no match gives 0, the first
     * tag.
     */
    private int indexOfTag(String tagId) {

        if (tags != null) {
            for (int i = 0; i < tags.length; ++i) {

                if (tags[i].id.equals(tagId)) {
                    return i;
                }
            }
        }

        return 0;
    }

    private void onReload() {
        typeView.setIncludeFontPadding(false);
        // Text is 40 px on a 1080 px high design, scaled by screen height: a 720 px screen gives
        // 40 * 720 / 1080 = 26 px.
        typeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseItemView.screenHeight * 40 / 1080);

        listTabView.setIncludeFontPadding(false);
        listTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseItemView.screenHeight * 40 / 1080);
    }

    private void setupLists(Context context) {

        leftLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        rightLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        leftList.setLayoutManager(leftLayoutManager);
        rightList.setLayoutManager(rightLayoutManager);

        // Only the tag list gets divider lines.
        leftList.addItemDecoration(new DividerDecoration(context));
        rightList.addItemDecoration(new EmptyItemDecoration());

        leftList.setAdapter(leftAdapter);
        rightList.setAdapter(rightAdapter);
    }

    /**
     * Same scan over the item ids; no items or no match gives 0.
     */
    private int indexOfRightItem(String itemId) {
        if (rightItems != null) {
            for (int i = 0; i < rightItems.size(); ++i) {
                if (rightItems.get(i).getId().equals(itemId)) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Always returns true, so the down key is consumed even when nothing moves.
     */
    @Override
    public boolean KeyBottom() {
        // 向下键：左侧切换标签，右侧移动选中项并在末尾加载更多
        if (leftFocused == true) {
            // Does nothing until tags are set. The index
            // stops at the last tag.
            if (tags != null && leftPosition >= 0 && leftPosition < tags.length - 1) {
                leftPosition++;
                leftLayoutManager.smoothScrollToPosition(leftList, null, leftPosition);
                leftAdapter.notifyDataSetChanged();
                // The item pane switches to its loading row before the new tag's items are
                // requested by id.
                loading = true;
                rightAdapter.notifyDataSetChanged();
                if (errorRetryListener != null){
                    errorRetryListener.onTagSelected(tags[leftPosition].id, true,null);
                }
                if (itemDetailListener!= null){
                    itemDetailListener.onPositionSelected(leftPosition);
                }
            }
        } else {
            Log.e("ShortNewsControlView", "KeyBottom: mRightCurrentPosition=" + rightPosition + "mRightDatasTotal.size()=" + (rightItems.size() - 1));
            // Advances until the last index: with 5 items, rows 0 to 3 move down and row 4 stays.
            if (rightPosition >= 0 && rightPosition < rightItems.size() - 1) {
                rightPosition++;
                rightLayoutManager.smoothScrollToPosition(rightList, null, rightPosition);
                rightAdapter.notifyDataSetChanged();
            }
            // Reaching the last row asks for more only when hasMore is set. The null tag and false
            // flag mark a load-more rather than a tag change, and meanwhile the item pane becomes
            // one loading row.
            if (rightPosition == rightItems.size() - 1 && errorRetryListener != null) {
                if (hasMore) {
                    loading = true;
                    rightAdapter.notifyDataSetChanged();
                    errorRetryListener.onTagSelected(null,false,null);
                }
            }
        }
        return true;
    }

    /**
     * Moves focus to the tag pane only from the item pane and only when the tag list is visible;
     * otherwise it returns false so the key is not consumed.
     */
    @Override
    public boolean KeyLeft() {
        boolean consume = false;
        if (leftFocused == false) {
            if (leftList.getVisibility() == VISIBLE) {
                leftFocused = true;
                consume = true;
                pressed = false;
                // -1 matches no row, so the item pane shows no highlight while the tags have
                // focus.
                rightPosition = -1;
                rightAdapter.notifyDataSetChanged();
                leftAdapter.notifyDataSetChanged();
            }
        }
        return consume;
    }

    /**
     * From the tag pane, focus moves to the first item and the list scrolls back to it; from the
     * item pane the key is not consumed.
     */
    @Override
    public boolean KeyRight() {
        boolean consume = false;
        if (leftFocused == true) {
            consume = true;
            rightPosition = 0;
            leftFocused = false;
            pressed = true;
            rightLayoutManager.smoothScrollToPosition(rightList, null, rightPosition);
            rightAdapter.notifyDataSetChanged();
            leftAdapter.notifyDataSetChanged();
        }
        return consume;
    }

    /**
     * At the first row of either pane it returns false, leaving the up key to the caller.
     */
    @Override
    public boolean KeyTop() {
        if (leftFocused) {
            if (leftPosition > 0) {
                leftPosition--;
                if (leftPosition >= 0) {
                    leftLayoutManager.smoothScrollToPosition(leftList, null, leftPosition);
                }
                leftAdapter.notifyDataSetChanged();
                loading = true;
                rightAdapter.notifyDataSetChanged();
                if (errorRetryListener != null) {
                    errorRetryListener.onTagSelected(tags[leftPosition].id,true,null);
                }
                if (itemDetailListener != null) {
                    itemDetailListener.onPositionSelected(leftPosition);
                }
                return true;
            }
        } else {
            if (rightPosition > 0) {
                rightPosition--;
                rightLayoutManager.smoothScrollToPosition(rightList, null, rightPosition);
                rightAdapter.notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * position is a tag index as a decimal string: null or empty selects index 1, and a
     * non-numeric string throws NumberFormatException. The loading flag and rightPosition are left
     * as they are.
     */
    public void setData(String position, ArrayList<ListControlViewResult> listControlViewResults, boolean hasMore) {
        leftPosition = TextUtils.isEmpty(position) ? 1 : Integer.parseInt(position);
        rightItems = listControlViewResults;
        this.hasMore = hasMore;
        leftAdapter.notifyDataSetChanged();
        rightAdapter.notifyDataSetChanged();
    }

    @Override
    public View getCurrentView() {
        return selectedView;
    }

    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void setItemVideoDetail(ItemDetailListener itemDetailListener) {
        this.itemDetailListener = itemDetailListener;
    }

    /**
     * 为true时隐藏左侧标签列表
     *
     * @param isNews
     */
    public void setLeftAdaptorState(boolean isNews) {
        // false leaves the list's visibility unchanged, so it does not show a hidden list again.
        if (isNews) {
            leftList.setVisibility(View.GONE);
        }
    }

    /**
     * Does not refresh the adapters; the new value shows at the next notifyDataSetChanged.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setNetError(boolean netError) {
        this.netError = netError;
    }

    public void setNewsProvider(String newsProvider) {
        this.newsProvider = newsProvider;
    }

    /**
     * Unlike setNetError, this redraws the item pane at once.
     */
    public void setRightAdaptorState(boolean netErrorState) {
        this.netError = netErrorState;
        rightAdapter.notifyDataSetChanged();
    }

    /**
     * Null or empty tags hide the tag list, and a later non-empty array does not make it visible
     * again here.
     */
    public void setTags(ApiShortVideosTagsResultDataItem.ShortVideosTag[] tags) {
        this.tags = tags;
        if (this.tags == null || this.tags.length == 0) {
            leftList.setVisibility(View.GONE);
        }
        leftAdapter.notifyDataSetChanged();
    }

    public interface ErrorRetryListener {
        //左侧列表不可见时，点击错误提示重试请求
        void onReload();
        //加载某个标签的数据,true:左边一级标签，false：右边加载更多
        void onTagSelected(String tagId,boolean isHotList,TagExtras extras);
    }


    /**
     * Receives every fetch request. While it is null, the arrow keys still move highlights but
     * nothing is loaded.
     */
    private ErrorRetryListener errorRetryListener;

    /**
     * Only loadNextTag passes one: it hears whether the next tag's list came back empty.
     */
    public interface TagExtras {
        void onEmpty();

        void onLoaded(Bundle bundle);
    }

    /**
     * Moves the tag pane to the next tag and asks for its list. The bundle handed on carries the
     * list under "next_tag_video_list" and this tag's position under "left_tag_pos"; past the last
     * tag, onEmpty is called.
     */
    public void loadNextTag(final TagExtras callback) {
        // With 4 tags and leftPosition 3, 3 + 1 >= 4, so onEmpty is called and nothing moves; a
        // missing listener also ends here.
        if (tags == null || leftPosition + 1 >= tags.length || errorRetryListener == null) {
            callback.onEmpty();
            return;
        }
        leftPosition++;
        // Copied into a final local so the wrapper reports the tag it requested even if
        // leftPosition moves before the reply.
        final int position = leftPosition;
        loading = true;
        leftAdapter.notifyDataSetChanged();
        rightAdapter.notifyDataSetChanged();
        // The caller's callback is wrapped so onLoaded adds the tag position to the bundle before
        // passing it on; onEmpty is passed straight through.
        errorRetryListener.onTagSelected(tags[position].id, true, new TagExtras() {
            @Override
            public void onEmpty() {
                callback.onEmpty();
            }

            @Override
            public void onLoaded(Bundle bundle) {
                bundle.putInt("left_tag_pos", position);
                callback.onLoaded(bundle);
            }
        });
    }

    public void setmErrorReGetData(ErrorRetryListener errorRetryListener) {
        this.errorRetryListener = errorRetryListener;
    }

    /**
     * Highlights the item with this id; an unknown id falls back to row 0.
     */
    public void setmRightCurrentPosition(String id) {
        rightPosition = indexOfRightItem(id);
        rightAdapter.notifyDataSetChanged();
    }

    /**
     * Adds no spacing, because the base implementation leaves the offsets at zero.
     */
    private class EmptyItemDecoration extends RecyclerView.ItemDecoration {

        EmptyItemDecoration() {
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
        }
    }

    // 右侧列表的ViewHolder
    class ItemViewHolder extends RecyclerView.ViewHolder {

        public View itemView;

        ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

    }

    // 左侧标签列表的ViewHolder
    class TagViewHolder extends RecyclerView.ViewHolder {

        public View itemView;

        TagViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

    }

    private class RightListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private OnItemClickListener clickListener;

        @Override
        public int getItemCount() {
            // While data is missing, loading or failed, the pane shows one placeholder row instead
            // of the list.
            if (rightItems == null || loading || netError) {
                return 1;
            } else {
                return rightItems.size();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Types are 0 for error, 1 for loading and 2 for an item. Error is checked before
            // loading, and a list holding one real item with both flags clear still gets type 2.
            if (getItemCount() == 1) {
                if (netError)
                    return 0;

                if (loading)
                    return 1;
            }

            return 2;
        }

        public void bindRightHolder(ItemViewHolder holder, final int position) {
            int type = getItemViewType(position);

            switch (type) {
                case 0:// 网络错误
                    final TextView errorTextView = (TextView) holder.itemView;
                    errorTextView.setIncludeFontPadding(false);
                    errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseItemView.screenHeight * 40 / 1080);
                    errorTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    errorTextView.setText(getResources().getString(R.string.news_list_error));
                    errorTextView.setGravity(Gravity.CENTER);
                    // Retry marks the pane as loading, then re-requests the current tag when the
                    // tag list is shown, or asks for a full reload when it is hidden.
                    errorTextView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            loading = true;
                            notifyDataSetChanged();
                            if (errorRetryListener != null) {
                                if (leftList.isShown()) {
                                    errorRetryListener.onTagSelected(tags[leftPosition].id, true, null);
                                } else {
                                    errorRetryListener.onReload();
                                }
                            }
                        }
                    });
                    break;
                case 1: // 正在加载
                    final TextView loadingTextView = (TextView) holder.itemView;
                    loadingTextView.setIncludeFontPadding(false);
                    loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseItemView.screenHeight * 40 / 1080);
                    loadingTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    loadingTextView.setText(getResources().getString(R.string.news_list_loading));
                    loadingTextView.setGravity(Gravity.CENTER);
                    break;

                case 2: // items
                    ShortNewsRightItem rightView = (ShortNewsRightItem) holder.itemView;
                    // With rightItems null this row stays blank.
                    if (rightItems != null) {
                        ListControlViewResult controlViewResult = rightItems.get(position);
                        rightView.bindItemWithTime(controlViewResult.getImageUrl(), controlViewResult.getTitle(),
                                controlViewResult.getDuration(), controlViewResult.getUpdateTime());

                        // The index stored as the view tag is what onClick reads back.
                        rightView.setTag(position);
                        // Binding the highlighted row also records it as selectedView and scrolls
                        // to keep it in view.
                        if (rightPosition == position) {
                            selectedView = rightView;
                            rightLayoutManager.smoothScrollToPosition(rightList, null, rightPosition);
                            rightView.setSelected(true);
                        } else {
                            rightView.setSelected(false);
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        public void setClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * Placeholder types get a bare TextView that is styled when bound. Item rows, including
         * any unknown type, get a ShortNewsRightItem that reports clicks to this adapter.
         */
        public ItemViewHolder createRightHolder(ViewGroup parent, int viewType) {
            ItemViewHolder holder;
            switch (viewType) {
                case 0:
                    holder = new ItemViewHolder(new TextView(getContext()));
                    break;
                case 1:
                    holder = new ItemViewHolder(new TextView(getContext()));
                    break;
                case 2:
                    ShortNewsRightItem shortNewsRightItem = new ShortNewsRightItem(getContext());
                    shortNewsRightItem.setOnClickListener(this);
                    holder = new ItemViewHolder(shortNewsRightItem);
                    break;

                default:
                    shortNewsRightItem = new ShortNewsRightItem(getContext());
                    shortNewsRightItem.setOnClickListener(this);
                    holder = new ItemViewHolder(shortNewsRightItem);
                    break;
            }

            return holder;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRightHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRightHolder((ItemViewHolder) holder, position);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onClicked(view, (int) view.getTag());
            }
        }
    }

    private class LeftTagAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private OnItemClickListener clickListener;

        @Override
        public int getItemCount() {
            // With tags null there is one row, and binding leaves it blank.
            return tags != null ? tags.length : 1;
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTagHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTagHolder((TagViewHolder) holder, position);
        }

        public void bindTagHolder(TagViewHolder holder, final int position) {
            ShortNewsLeftItem leftView = (ShortNewsLeftItem) holder.itemView;
            if (tags != null) {

                ApiShortVideosTagsResultDataItem.ShortVideosTag tag = tags[position];
                leftView.titleView.setText(tag.name);

                // The view tag holds the tag's numeric id, not its row index; a non-numeric id
                // throws NumberFormatException here.
                leftView.setTag(Integer.parseInt(tag.id));
                if (leftPosition == position) {
                    if (pressed ) {
                        leftView.setBackgroundColor(getResources().getColor(R.color.list_left_item_press));
                    } else {
                        selectedView = leftView;
                        leftView.setBackgroundColor(getResources().getColor(R.color.list_left_item_select));
                    }

                    leftView.iconView.setVisibility(VISIBLE);
                    leftView.setSelected(true);
                    // Each refresh that binds the current tag also scrolls the list to it.
                    leftLayoutManager.smoothScrollToPosition(leftList, null, leftPosition);
                } else {
                    leftView.setBackgroundColor(getResources().getColor(R.color.list_left_item_default));
                    leftView.iconView.setVisibility(INVISIBLE);
                    leftView.setSelected(false);
                }
            }
        }

        public void setClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public TagViewHolder createTagHolder(ViewGroup parent, int viewType) {
            ShortNewsLeftItem leftView = new ShortNewsLeftItem(getContext());
            leftView.setOnClickListener(this);
            return new TagViewHolder(leftView);
        }

        @Override
        public void onClick(View view) {
            // Rows bound while tags were null carry no view tag and are ignored.
            if (clickListener != null && view.getTag() != null) {
                clickListener.onSelected(view, (int) view.getTag());
            }
        }
    }

    /**
     * Draws the theme's listDivider drawable under each tag row, across the list width inside its
     * padding.
     */
    private class DividerDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;

        private int[] dividerAttrs = {android.R.attr.listDivider};

        DividerDecoration(Context context) {
            TypedArray typedArray = context.obtainStyledAttributes(dividerAttrs);
            divider = typedArray.getDrawable(0);
            typedArray.recycle();
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Reserves the divider's intrinsic height below each row: a 2 px divider leaves a 2 px
            // gap that onDraw fills.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(canvas, parent, state);

            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int index = 0; index < childCount; ++index) {
                View child = parent.getChildAt(index);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider starts below the row's bottom margin, inside the gap reserved by
                // getItemOffsets.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }


}
