/*
 * Scrollable top strip of account service tabs, each a service name over an end-time line, with
 * one indicator background behind the current tab. The outer view places a horizontal scroll view
 * at a screen-scaled left inset, centered vertically, and forwards titles, key presses, selection
 * and the click listener to the inner item row. That row keeps selectedIndex as shared state:
 * clicks, Left/Right keys and selectItem all change it, scroll the strip so the item stays
 * visible, then run a 300 ms animation that slides the indicator and swaps text colors. Only when
 * that move animation ends is the position posted on the main thread to the TitleClickListener.
 * setTitles must supply titles first; until then the key handlers and setSelected do nothing.
 */
package com.sysato.tv.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tvbox.R;

/**
 * 账号管理顶部类型View
 * 
 */

public class VipAccountTitleView extends BaseItemView{
    
    private static String TAG = LauncherTitlesView.class.getCanonicalName();
    
   //----------------------------------------- 界面属性申明 ---------------------------------------------//
    /**
     * 左侧标题区域
     */
    private TitleItemsView titleItems;
    /**
     * Wraps titleItems so a row wider than the available width can scroll; the row's scroll
     * helpers move it.
     */
    private TitleScrollView titleScroll;
    
    /**
     * Bounds of titleScroll inside this view, filled by calculateLayout and applied in onLayout.
     */
    private Rect titleRect;
    
    private int titleWidth;
    private int titleHeight;
    /**
     * 标题区域距左边的距离
     */
    private int titleLeft;
    
    
    
    
    //--------------------------------------------- 交互属性申明 -------------------------------------------//
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    //---------------------------------------------- 界面内部类申明 ----------------------------------------//
    private class TitleScrollView extends HorizontalScrollView{

        /**
         * The scroll bar is hidden; the item row moves the scroll position itself with
         * smoothScrollTo as the selection changes.
         */
        public TitleScrollView(Context context){
            super(context);
            this.setHorizontalScrollBarEnabled(false);
        }
    }
    /**
     * Row of service tabs: each index owns a title view with an end-time view beneath it at x =
     * index * itemWidth, plus one indicator that slides between columns by translationX. The
     * titles, views and rects arrays are all sized by setTitles and read with the same index.
     */
    private class TitleItemsView extends BaseItemView{
        
        
        //----------------------------------------- 界面属性申明 ---------------------------------------------//


         int totalWidth;
         /**
          * Row height set in onMeasure as title height plus end-time height; the indicator is
          * measured to this height.
          */
         int totalHeight;
        
         /**
          * One column's width and also the indicator's step, since item i's left edge and the
          * indicator's translationX for it are both i * itemWidth.
          */
         int itemWidth;
         int itemHeight;
        
         int endTimeWidth;
         int endTimeHeight;


         int indicatorWidth;//指示标宽度
         int indicatorHeight;//指示标图标
        
        ImageView indicator;//指示标图标
        Rect indicatorRect;//指示标图标
        /**
         * 标题区域
         */
        Rect[] titleRects;
        TextView[] titleViews;

        /**
         * 结束时间区域
         */
        Rect[] endTimeRects;
        TextView[] endTimeViews;
        
        /**
         * 标题列表
         */
        String[] titles;
        String[] subtitles;


        //--------------------------------------------- 交互属性申明 -------------------------------------------//
        boolean suppressCallback = false;
        /**
         * Current item index, kept inside the titles array by the key handlers' wrap-around and by
         * setTitles.
         */
        private int selectedIndex;
        /**
         * The move animation in flight; a new move or setTitles ends it first.
         */
        private AnimatorSet runningAnimator;
        private TitleClickListener titleClickListener;
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each title view's id is its index, set in setTitles, so the id identifies the
                // clicked item; clicking the current item does nothing.
                int id = v.getId();
                int prevPos = selectedIndex;
                
                if (id == selectedIndex){
                    return;
                }
                
                selectedIndex = id;
                
                // Whichever edge of the item lies outside the visible part is scrolled into view.
                scrollLeftToSelected();
                scrollRightToSelected();

                animateMoveTo(prevPos);
            }
        };
        
        /**
         * Whether the whole row is highlighted; decides whether the newly chosen item gets white
         * text and a glow after a move.
         */
        boolean selected = false;
        /**
         * Shared by every move animation; animateMoveTo loads it with the indices before each
         * start.
         */
        private MoveAnimationListener moveListener = new MoveAnimationListener();
        /**
         * One runnable reused for every callback, so removing and re-posting it keeps only the
         * latest pending position.
         */
        ClickCallbackRunnable callbackRunnable = new ClickCallbackRunnable();
        private float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f,
                context.getResources().getDisplayMetrics());
        
        
        
        //--------------------------------------------- 界面参照属性获取申明 -------------------------------------------//

        private ColorAnimationListener colorListener = new ColorAnimationListener();
        
        public TitleItemsView(Context context) {
            super(context);
            initView();
        }
        
        //---------------------------------------------------- 主要方法重写（包含逻辑主干）------------------------//
        private void animateSelection(boolean toSelected){
            // Selecting slides the indicator up from a third of an item height below and grows its
            // height from 30% to full over 300 ms; deselecting plays the reverse.
            ObjectAnimator transY = null;
            ObjectAnimator scaleY = null;
            AnimatorSet as = new AnimatorSet();
            if (toSelected){
                transY = ObjectAnimator.ofFloat(indicator, "translationY", itemHeight / 3, 0f);
                scaleY = ObjectAnimator.ofFloat(indicator, "ScaleY", 0.3f, 1f);
            } else {
                transY = ObjectAnimator.ofFloat(indicator, "translationY", 0f, itemHeight / 3);
                scaleY = ObjectAnimator.ofFloat(indicator, "ScaleY", 1f, 0.3f);
            }
            // The flag is set before start so the shared listener recolors the current item for
            // this direction when the animation ends.
            colorListener.setHighlighted(toSelected);
            as.playTogether(transY, scaleY);
            as.addListener(colorListener);
            as.setDuration(300);
            as.start();
        }
        /**
         * 移动指示标至当前选项
         */
        private void animateMoveTo(int prevPos){
            // Ending the previous move fires moveListener's end callback with its old indices, so
            // this must happen before setFromIndex and setToIndex overwrite them below.
            if (runningAnimator != null){
                runningAnimator.end();
            }
            
            // Column left edges; moving from item 1 to item 3 with 148 px items slides
            // translationX from 148 to 444.
            int prevLeft = prevPos * itemWidth;
            int targetLeft = selectedIndex * itemWidth;
            
            AnimatorSet as = new AnimatorSet();
            

            // 移动指示标
            ObjectAnimator objMoveAnimator = ObjectAnimator.ofFloat(indicator, "translationX", prevLeft, targetLeft);
            
            // The item being left fades to 40% and the new one rises from 40% to full;
            // MoveAnimationListener later brings the old one back to full.
            ObjectAnimator outAnimator = ObjectAnimator.ofFloat(titleViews[prevPos], "Alpha", 1f, 0.4f);
            ObjectAnimator inAnimator = ObjectAnimator.ofFloat(titleViews[selectedIndex], "Alpha", 0.4f, 1f);

            moveListener.setFromIndex(prevPos);
            moveListener.setToIndex(selectedIndex);
            as.addListener(moveListener);
            as.playTogether(objMoveAnimator, outAnimator, inAnimator);
            as.setDuration(300);
            runningAnimator = as;
            as.start();
        }
        
        private void scrollLeftToSelected(){
            int scrollX = titleScroll.getScrollX();
            // Holds the selected item's left edge; if it lies left of the scroll offset, the strip
            // scrolls to put that edge at the viewport's left, e.g. index 2 at 148 px with scrollX
            // 400 scrolls to 296.
            int targetRight = selectedIndex * itemWidth;
            
            if (targetRight < scrollX){
                titleScroll.smoothScrollTo(targetRight, 0);
            }
        }
        
        /**
         * 滚动至当前选项的右边界
         */
        private void scrollRightToSelected(){
            int scrollX = titleScroll.getScrollX();
            // Right edge of the selected item; if it passes the viewport's right side the strip
            // scrolls to align them: index 5 ends at 888, so a 600 px viewport at scrollX 0
            // scrolls to 288.
            int targetRight = selectedIndex * itemWidth + itemWidth;
            
            
            int scrollRight = titleScroll.getMeasuredWidth();
            
            if (targetRight > scrollX + titleScroll.getMeasuredWidth()){
                titleScroll.smoothScrollTo(targetRight - scrollRight, 0);
            }
        }
        
        @Override
        public boolean KeyLeft() {
            if (titleViews != null) {
                int prevPos = selectedIndex;
                
                selectedIndex -= 1;
                // Stepping left from the first item wraps to the last, which sits at the far
                // right, so the right-edge scroll is used there; any other step left uses the
                // left-edge scroll.
                if (selectedIndex < 0) {
                    selectedIndex = titles.length - 1;
                    
                    scrollRightToSelected();
                } else {
                    scrollLeftToSelected();
                }
                animateMoveTo(prevPos);
            }
            // The key is reported handled even when no titles are set.
            return true;
        }
        
        @Override
        public boolean KeyRight() {
            if (titleViews != null) {
                int prevPos = selectedIndex;
                
                selectedIndex += 1;
                // Stepping right past the last item wraps to the first, which needs the left-edge
                // scroll.
                if (selectedIndex > titles.length -1) {
                    selectedIndex = 0;
                    
                    scrollLeftToSelected();
                } else {
                    scrollRightToSelected();
                }
                animateMoveTo(prevPos);
            }
            return true;
        }

        @Override
        public void calculateSizes() {

            // Sizes come from dp values, so they scale with screen density rather than screen
            // width; an item is 148 dp by 28 dp.
            itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 148,context.getResources().getDisplayMetrics());
            itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28,context.getResources().getDisplayMetrics());

            endTimeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 148,context.getResources().getDisplayMetrics());
            endTimeHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28,context.getResources().getDisplayMetrics());

            indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68,context.getResources().getDisplayMetrics());
            // The indicator covers exactly one column, so translating it by index * itemWidth
            // lines it up with that item.
            indicatorWidth = itemWidth;
        }
        
        public void selectItem(int pos) {
            // Moves the selection as a click would, but flags suppressCallback so the listener is
            // not told; choosing the current item does nothing and leaves the flag untouched.
            if (selectedIndex != pos) {
                suppressCallback = true;
                titleViews[pos].performClick();
            }
        }

        @Override
        public void createViews(Context context) {
            
            // Only the indicator is created for sure here; title views are inflated and stored by
            // setTitles.
            indicator = new ImageView(context);
            if (titles != null) {
                for (int i = 0, j = titles.length; i < j; i++) {
                    titleViews[i] = (TextView) LayoutInflater.from(context).inflate(R.layout.launcher_title_item, this, false);
                }
            }
        }
        
        public void setTitleClickListener2(TitleClickListener listener) {
            this.titleClickListener = listener;
        }

        @Override
        public void calculateLayout(boolean changed, int l, int t, int r, int b) {
            if (titles != null) {
                for (int i = 0, j = titles.length; i < j; i++) {
                    // Columns sit side by side at i * itemWidth, each end-time line directly under
                    // its title.
                    titleRects[i].left = i * itemWidth;
                    titleRects[i].top = 0;
                    titleRects[i].right = titleRects[i].left + itemWidth;
                    titleRects[i].bottom = titleRects[i].top + itemHeight;

                    endTimeRects[i].left = i * itemWidth;
                    endTimeRects[i].top = titleRects[i].bottom;
                    endTimeRects[i].right = endTimeRects[i].left + endTimeWidth;
                    endTimeRects[i].bottom = endTimeRects[i].top + endTimeHeight;

                }
                // The indicator rect stays on column 0 and spans the full row height; where it
                // shows comes from its translationX.
                indicatorRect.left = titleRects[0].left;
                indicatorRect.right = indicatorRect.left + itemWidth;
                indicatorRect.top = 0;
                indicatorRect.bottom = indicatorRect.top + totalHeight;
            }
        }

        public void setTitles(String[] titles, String[] subtitles){

            // Both arrays must be non-empty, and subtitles needs at least as many entries as
            // titles because each index reads both; otherwise nothing changes.
            if (titles != null && titles.length > 0 && subtitles != null && subtitles.length > 0) {
                // A running move is ended first so its end callback still indexes the old arrays
                // before they are replaced.
                if (runningAnimator != null){
                    runningAnimator.end();
                }
                this.titles = titles;
                this.subtitles = subtitles;
                int len = titles.length;
                // An index still inside the new list is kept; otherwise selection and indicator
                // return to the first item.
                if (selectedIndex >= len) {
                    selectedIndex = 0;
                    indicator.setTranslationX(0f);
                }
                titleViews = new TextView[len];
                endTimeViews = new TextView[len];
                titleRects = new Rect[len];
                endTimeRects = new Rect[len];
                // The indicator is re-added first so it draws beneath every title.
                removeAllViews();
                addView(indicator);
                
                for (int i = 0; i < len; ++i){
                    LayoutInflater inFlater = LayoutInflater.from(this.getContext());
                    // Inflating with attachToRoot returns this row itself, so findViewById finds
                    // the first service_name and service_end_time views not yet renamed; earlier
                    // ones were renamed by setId(i), so each pass picks up the views it just
                    // inflated.
                    View serviceView = inFlater.inflate(R.layout.vip_title_item,this, true);

                    //////////////////////////////////////////////////////////////////// 服务名称
                    this.titleRects[i] = new Rect();
                    this.titleViews[i] = (TextView)serviceView.findViewById(R.id.service_name);
                    // The index doubles as the view id, which itemClickListener reads back;
                    // end-time views get the same ids.
                    this.titleViews[i].setId(i);
                    String serviceTitle = this.titles[i];
                    this.titleViews[i].setText(serviceTitle);
                    this.titleViews[i].setTag(serviceTitle);
                    this.titleViews[i].setOnClickListener(itemClickListener);

                    //////////////////////////////////////////////////////////////////// 服务结束时间
                    String endTime = this.subtitles[i];
                    this.endTimeRects[i] = new Rect();
                    this.endTimeViews[i] = (TextView)serviceView.findViewById(R.id.service_end_time);
                    this.endTimeViews[i].setId(i);
                    this.endTimeViews[i].setText(endTime);
                    this.endTimeViews[i].setTag(endTime);

                }
                // Re-runs the indicator animation for the current selected state, which also
                // recolors the selected item when it ends.
                animateSelection(selected);
            }
        }

        @Override
        public void createRects() {
            indicatorRect = new Rect();
            
            if (titles != null) {
                final int len = titles.length;
                titleRects = new Rect[len];
                endTimeRects = new Rect[len];
                for (int i = 0; i < len; i++) {
                    titleRects[i] = new Rect();
                    endTimeRects[i] = new Rect();
                }
            }
        }

        @Override
        public void setupViews(Context context) {
            indicator.setBackgroundResource(R.drawable.vip_item_select);
        }
        
        @Override
        public void addChildViews() {
            // The indicator is added before the titles so it draws beneath them.
            addView(indicator);
            if (this.titles != null) {
                for (int i = 0, j = this.titles.length; i < j; i++) {
                    addView(titleViews[i]);
                }
            }
        }

        public String getCurrentTitle() {
            // Returns null when no titles are set or the index is out of range.
            if (titles != null && selectedIndex >= 0 && selectedIndex < titles.length) {
                return titles[selectedIndex];
            }
            return null;
        }
        
        @Override
        public View getCurrentView() {
            return super.getCurrentView();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            
            // The rects come from calculateLayout; with titles present each index needs a title
            // view, an end-time view and both rects.
            indicator.layout(indicatorRect.left, indicatorRect.top, indicatorRect.right, indicatorRect.bottom);
            if (titles != null) {
                for (int i = 0, j = titles.length; i < j; i++) {
                    titleViews[i].layout(titleRects[i].left, titleRects[i].top, titleRects[i].right, titleRects[i].bottom);
                    endTimeViews[i].layout(endTimeRects[i].left, endTimeRects[i].top, endTimeRects[i].right, endTimeRects[i].bottom);
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            
            indicator.measure(MeasureSpec.makeMeasureSpec(indicatorWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));

            //--------------------------------------- 开始服务标题 --------------------------------------------------//
            // 标题项的顶部补白
            int titleViewItemPaddingBottomFix = 0;
            // 结束日期项的底部补白
            int endTimeViewItemPaddingBottomFix = 0;
            
            if (this.titles != null) {
                int len = this.titles.length;

                for (int i = 0; i < len; ++i){
                    // Each title and end-time view is forced to the fixed dp cell size; the
                    // padding kept after the loop is the last item's, all items coming from one
                    // layout.
                    this.titleViews[i].measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
                    titleViewItemPaddingBottomFix = this.titleViews[i].getPaddingTop();
                    this.endTimeViews[i].measure(MeasureSpec.makeMeasureSpec(endTimeWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(endTimeHeight, MeasureSpec.EXACTLY));
                    endTimeViewItemPaddingBottomFix = this.endTimeViews[i].getPaddingBottom();
                }
                // The row is as wide as all its columns: three items at 148 px give 444.
                totalWidth = len * itemWidth;
            }
            // 将补白计入标题项和结束日期项的高度，得到总高度
            itemHeight += titleViewItemPaddingBottomFix;
            endTimeHeight += endTimeViewItemPaddingBottomFix;
            totalHeight = itemHeight + endTimeHeight;
            setMeasuredDimension(totalWidth, totalHeight);
        }

        @Override
        public void setSelected(boolean selected) {
            // Before titles exist there is nothing to highlight, and the stored flag is left
            // unchanged.
            if (titleViews == null) {
                return;
            }
            // The indicator animates only on a real change.
            if (this.selected != selected) {
                animateSelection(selected);
            }
            this.selected = selected;
        }
        
        /**
         * Applies the end state of animateSelection to the current item: white text with a glow
         * when highlighted, the normal service and end-time colors otherwise.
         */
        private class ColorAnimationListener implements Animator.AnimatorListener {
            
            private boolean selected = false;
            
            public void setHighlighted(boolean highlighted) {
                this.selected = highlighted;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                
            }

            @Override
            public void onAnimationEnd(Animator animation) {
               if (selected){
                   titleViews[selectedIndex].setShadowLayer(12.0f, 0.0f, 0.0f,
                            getResources().getColor(R.color.launcher_top_item_strokebg));
                   endTimeViews[selectedIndex].setShadowLayer(12.0f, 0.0f, 0.0f,
                           getResources().getColor(R.color.launcher_top_item_strokebg));

                   titleViews[selectedIndex].setTextColor(getResources().getColor(R.color.white));
                   endTimeViews[selectedIndex].setTextColor(getResources().getColor(R.color.white));

               } else {
                   titleViews[selectedIndex].setShadowLayer(0.0f, 0.0f, 0.0f,
                           getResources().getColor(R.color.white));
                   endTimeViews[selectedIndex].setShadowLayer(0.0f, 0.0f, 0.0f,
                           getResources().getColor(R.color.white));

                   titleViews[selectedIndex].setTextColor(getResources().getColor(R.color.service_name));
                   endTimeViews[selectedIndex].setTextColor(getResources().getColor(R.color.end_time));
               }
               if (selectedIndex ==0 && titleClickListener != null) {
                   boolean highlighted = this.selected;
               }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                
            }

            @Override
            public void onAnimationStart(Animator animation) {
                
            }
            
        }
        
        /**
         * End handler for animateMoveTo: restores the item left behind, highlights the new one if
         * the row is selected, then posts the new position.
         */
        private class MoveAnimationListener implements Animator.AnimatorListener {
            
            private int fromIndex;
            private int toIndex;
            
            public void setFromIndex(int index) {
                this.fromIndex = index;
            }

            public void setToIndex(int toIndex) {
                this.toIndex = toIndex;
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                
                TextView preTitle = titleViews[fromIndex];
                TextView preEndTimeTitle = endTimeViews[fromIndex];
                TextView latterTitle = titleViews[toIndex];
                TextView latterEndTimeTitle = endTimeViews[toIndex];
                // A move onto the same item, as a Left or Right press gives with a single title,
                // skips the color swap and the listener callback.
                if (fromIndex == toIndex) {
                    return;
                }
                preTitle.setShadowLayer(0.0f, 0.0f, 0.0f, getResources().getColor(R.color.white));
                preEndTimeTitle.setShadowLayer(0.0f, 0.0f, 0.0f, getResources().getColor(R.color.white));
                preTitle.setTextColor(getResources().getColor(R.color.service_name));
                preEndTimeTitle.setTextColor(getResources().getColor(R.color.end_time));

                // Undoes the 40% fade applied during the move over 150 ms, so unselected items end
                // at full opacity too.
                ObjectAnimator deselectAnim = ObjectAnimator.ofFloat(preTitle, "Alpha", 0.4f, 1.0f);
                deselectAnim.setDuration(150);
                deselectAnim.start();
                // The new item gets white text and a glow only while the whole row is selected;
                // otherwise it keeps its normal colors.
                if (selected) {
                    latterTitle.setShadowLayer(12.0f, 0.0f, 0.0f,
                            getResources().getColor(R.color.launcher_top_item_strokebg));
                    latterEndTimeTitle.setShadowLayer(12.0f, 0.0f, 0.0f,
                            getResources().getColor(R.color.launcher_top_item_strokebg));
                    latterTitle.setTextColor(getResources().getColor(R.color.white));
                    latterEndTimeTitle.setTextColor(getResources().getColor(R.color.white));
                }
                
                // Marks that no move is in flight any more.
                runningAnimator = null;
                callbackRunnable.setTitle((String)latterTitle.getTag());
                callbackRunnable.setPosition(toIndex);
                // Removing before posting collapses several quick moves into one callback with the
                // latest position, run later on the main thread.
                mainHandler.removeCallbacks(callbackRunnable);
                mainHandler.post(callbackRunnable);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                
            }

            @Override
            public void onAnimationStart(Animator animation) {
                
            }
            
        }
        
        /**
         * Delivers the position to the TitleClickListener, skipping it once after selectItem; the
         * flag is cleared on every run, whether or not a listener is set.
         */
        private class ClickCallbackRunnable implements Runnable {
            private String title;
            private int position;
            
            public void setPosition(int position) {
                this.position = position;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            @Override
            public void run() {
                if (titleClickListener != null && !suppressCallback) {
                    titleClickListener.onTitleClick(position);
                }
                
                suppressCallback = false;
            }
        }
        
    }
    public VipAccountTitleView(Context context) {
        super(context);
        this.context = context;
    }
    
    public VipAccountTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    
    /* 
     * ===========================================================================
     *                        界面流程步骤内容重写
     * ===========================================================================
     */
    @Override
    public void calculateSizes() {
        // 测量标题项，得到标题区域高度
        titleItems.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
        // TitleItemsView sets its own size whatever the spec, so this reads its
        // title-plus-end-time height.
        titleHeight = titleItems.getMeasuredHeight();

        // 102 px at the 1920 reference width, e.g. 68 on a 1280-wide screen.
        titleLeft = 102 * screenWidth / 1920;//左侧选项距离左边的宽度
    }
    
    @Override
    public void createViews(Context context) {
        // The row is built here and placed into the scroll view in setupViews.
        titleScroll = new TitleScrollView(context);
        titleItems = new TitleItemsView(context);
    }


    
    @Override
    public void calculateLayout(boolean changed, int l, int t, int r, int b) {
        titleRect.left = titleLeft;
        // The strip starts titleLeft from the left and is centered vertically, using titleWidth
        // from onMeasure and titleHeight from calculateSizes.
        titleRect.top = (viewHeight - titleHeight) / 2;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.bottom = titleRect.top + titleHeight;

    }
    
    @Override
    public void createRects() {
        titleRect = new Rect();
    }
    
    @Override
    public void setupViews(Context context) {
        // The row becomes the scroll view's only child, the one child a HorizontalScrollView
        // accepts.
        titleScroll.addView(titleItems);
    }
    
    @Override
    public void addChildViews() {
        addView(titleScroll);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        titleScroll.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
    }

    /**
     * 标题总宽度
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The upper bound is everything right of the left inset; AT_MOST lets the scroll view come
        // out narrower when the row is shorter, e.g. 444 of 1818 on a 1920 screen with three
        // items.
        titleWidth = screenWidth - titleLeft;//整个标题栏能拖动的总宽度
        titleScroll.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
        //拖动至最右侧向左移动时标题栏的展示的最大宽度
        titleWidth = titleScroll.getMeasuredWidth();
        // The view's own width equals the strip's width; the left inset is not added to it.
        viewWidth = titleWidth;
        setMeasuredDimension(viewWidth,viewHeight);
    }


    /**
     * Receives the item index after a move animation finishes, but not for moves made through
     * setTitlePosition.
     */
    public interface TitleClickListener {
        void onTitleClick(int pos);
    }

    @Override
    public void setSelected(boolean selected) {
        titleItems.setSelected(selected);
    }
    
    public String getCurPageTitle() {
        if (titleItems != null) {
            return titleItems.getCurrentTitle();
        }
        
        return null;
    }

    public void setTitlePosition(int pos) {
        if (titleItems != null) {
            // Selects without notifying the TitleClickListener, through selectItem's suppress
            // flag.
            titleItems.selectItem(pos);
        }
    }
    public void setTitleClickListener(TitleClickListener listener) {
        // The row calls this listener only from its posted callback after each move animation.
        titleItems.setTitleClickListener2(listener);
    }

    public void setTitles(String[] titles,String[] subtitles) {
        if (titleItems != null){
            // Ignored until createViews has built the row.
            titleItems.setTitles(titles,subtitles);
        }

    }


    @Override
    public View getCurrentView() {
        return titleItems.getCurrentView();
    }

    @Override
    public boolean KeyLeft() {
        // Key moves wrap around at both ends and always report the key as handled.
        return titleItems.KeyLeft();
    }
    
    @Override
    public boolean KeyRight() {
        return titleItems.KeyRight();
    }
}
