/*
 * A sliding option panel for a TV player, drawn over the bottom part of its parent, with columns
 * for episode, source, definition and an optional decoding column. setData fills the shared index
 * fields and builds one adapter per column, and attachTo adds the panel to a parent and arms the
 * entrance slide. onMeasure then sizes the columns, starts the slide, and caches the sizes that
 * onLayout and onDraw read. Taps on rows and D-pad keys move focus between columns through
 * focusedColumn and report choices to a PlayerOptionListener. dismiss slides the panel out,
 * removes it from its parent and then calls onPanelClosed.
 */
package com.sysato.tv;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

public class PlayerOptionPanel extends ViewGroup implements
        KeyEvent.Callback, OptionListView.OptionListener
{
    // sizes
    private static int itemWidth = 0;
    private static int itemHeight;
    private static int itemPadding;
    private static int iconSize;
    private static int iconMarginLeft;
    private static int titleMarginLeft;
    private static int titleHeight;
    private static int gap;

    /**
     * Sizes cached by onMeasure and read by onLayout and onDraw; all start at zero until the first
     * measure pass.
     */
    private int width;
    private int height;
    private int episodeColumnWidth;
    private int columnWidth;
    private int slideOffset;
    private int listHeight;
    /**
     * Set by attachTo and cleared by startEnterAnimation, so each attach plays the entrance slide
     * at most once.
     */
    private boolean pendingEntrance;

    // definition list
    private static final int[] DEFINITION_LABELS = {
            R.string.definition_first,
            R.string.fluent_first,
    };

    // value reported for each definition label
    private static final int[] DEFINITION_VALUES = {
            1,
            0,
    };

    /**
     * Each row position in the decoding column is reported as its index into this array, not as a
     * mapped value as definitions are.
     */
    private static final int[] DECODING_LABELS = {
            R.string.hard_decoding,
            R.string.soft_decoding,
            R.string.auto_decoding,
    };

    // resources
    private Paint shadePaint;
    private Paint dividerPaint;
    private int dividerWidth;

    // views
    protected OptionListView episodeList;
    protected EpisodeAdapter episodeAdapter;
    private TextView episodeTitle;

    protected OptionListView sourceList;
    protected SourceAdapter sourceAdapter;
    private TextView sourceTitle;

    protected OptionListView definitionList;
    protected DefinitionAdapter definitionAdapter;
    private TextView definitionTitle;

    protected OptionListView decodingList;
    protected DecodingAdapter decodingAdapter;
    private TextView decodingTitle;

    /**
     * An empty clickable view that covers the shaded area behind the columns, so taps that hit no
     * list row land here instead of on the panel.
     */
    private View touchBlocker;

    // status
    protected int focusedColumn;

    // data
    protected PlayerOptionListener listener;
    protected VideoInfo videoInfo;
    protected DownloadInfo downloadInfo;
    protected VideoSite videoSite;
    protected int episodeIndex;
    protected int sourceIndex;
    protected int definitionIndex;
    protected int decodingIndex;
    // whether the decoding column is shown
    private boolean decodingEnabled = true;

    /**
     * Non-null only between attachTo and the end of the exit animation; both key handlers treat
     * null as "not showing" and return false.
     */
    protected ViewGroup parentView;

    public PlayerOptionPanel(Context context) 
    {
    	// Builds a panel that includes the decoding column.
    	this (context, true);
    }
    
    public PlayerOptionPanel(Context context, boolean decodingEnabled)
    {
        super(context);
        this.decodingEnabled = decodingEnabled;

        // get sizes and colors
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // The item sizes are static and shared by all panels, so they are converted from dp only
        // once; itemWidth staying at zero marks that this has not happened yet.
        if (itemWidth == 0) {
            itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 212, metrics);
            itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, metrics);
            itemPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
            iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, metrics);
            iconMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
            titleMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, metrics);
            titleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, metrics);
            gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
        }

        dividerPaint = new Paint();
        dividerPaint.setColor(0x4DFFFFFF);
        dividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        dividerPaint.setStrokeWidth(dividerWidth);
        shadePaint = new Paint();
        shadePaint.setColor(0xCC000000);

        // touch blocker
        touchBlocker = new View(context);
        // The listener does nothing, but it makes the view clickable so it consumes the tap rather
        // than letting it reach the panel's own dismissing click listener.
        touchBlocker.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {}
        });
        // Added first, so the titles and lists added after it sit on top of it and get touches
        // before it does.
        addView(touchBlocker);

        // create title for each column
        LayoutInflater inflater = LayoutInflater.from(context);
        episodeTitle = (TextView) inflater.inflate(R.layout.option_title, null);
        episodeTitle.setText(R.string.player_episode);
        addView(episodeTitle);

        episodeList = new OptionListView(context);
        episodeList.setOptionListener(this);
        addView(episodeList);

        sourceTitle = (TextView) inflater.inflate(R.layout.option_title, null);
        sourceTitle.setText(R.string.player_source);
        addView(sourceTitle);

        sourceList = new OptionListView(context);
        sourceList.setOptionListener(this);
        addView(sourceList);

        definitionTitle = (TextView) inflater.inflate(R.layout.option_title, null);
        definitionTitle.setText(R.string.player_definition);
        addView(definitionTitle);

        definitionList = new OptionListView(context);
        definitionList.setOptionListener(this);
        addView(definitionList);

        decodingTitle = (TextView) inflater.inflate(R.layout.option_title, null);
        decodingTitle.setText(R.string.decoding);
        addView(decodingTitle);

        decodingList = new OptionListView(context);
        decodingList.setOptionListener(this);
        addView(decodingList);

        // Taps that miss every child, such as those above the shaded area where the video shows,
        // close the panel.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        // A ViewGroup skips onDraw by default; without this the shade and the divider lines would
        // not be drawn.
        setWillNotDraw(false);
    }

    private void startEnterAnimation()
    {
        // onMeasure calls this on every size change, so the guard keeps later resizes from
        // replaying the slide.
        if (!pendingEntrance)
            return;

        pendingEntrance = false;
        // Moves from slideOffset pixels below its place up to rest, so it starts fully below the
        // bottom edge, since the visible panel area is exactly slideOffset tall.
        TranslateAnimation translateAnim = new TranslateAnimation(0, 0, slideOffset, 0);
        translateAnim.setDuration(500);
        translateAnim.setInterpolator(new DecelerateInterpolator(2));
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation)
            {}

            @Override
            public void onAnimationRepeat(Animation animation)
            {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Runs once the panel has settled in place.
                onEntered();
            }
        });
        startAnimation(translateAnim);
    }

    /**
     * Hook for subclasses, called when the entrance slide ends; the base version does nothing.
     */
    @SuppressWarnings("unused")
    protected void onEntered()
    {}

    /**
     * Stores the play state and rebuilds every column adapter; the index fields must be set before
     * each adapter is built, because the adapter constructors read them and clamp them into range.
     */
    public void setData(Context context, VideoInfo video, int curEpisode,
            VideoSite videoSite, int curSource, int definition, DownloadInfo downloadInfo,
            int decoding)
    {
        this.downloadInfo = downloadInfo;
        this.videoInfo = video;
        this.episodeIndex = curEpisode;
        // The episode column exists only for a video with at least one episode; a null
        // episodeAdapter then removes that column from measure, layout, drawing and key
        // navigation.
        if (video != null && video.episodesCount >= 1) {
            episodeAdapter = new EpisodeAdapter(context);
            episodeList.setOptionAdapter(episodeAdapter);
        } else {
            episodeAdapter = null;
        }

        this.videoSite = videoSite;
        this.sourceIndex = curSource;
        // The source column is always present; mode 4 makes its rows show source names and logos
        // rather than a loading, empty or error line.
        sourceAdapter = new SourceAdapter(context);
        sourceAdapter.setMode(4);
        sourceList.setOptionAdapter(sourceAdapter);

        definitionAdapter = new DefinitionAdapter(context);
        // An unknown definition value maps to index 0. This overwrites whatever the
        // DefinitionAdapter constructor set, and the highlight and selection follow it.
        definitionIndex = definitionAdapter.indexOfValue(definition);
        definitionAdapter.setHighlightIndex(definitionIndex);
        definitionAdapter.setSelectedIndex(definitionIndex);
        definitionList.setOptionAdapter(definitionAdapter);

        // With decoding turned off there is no decoding adapter, so onMeasure splits the width
        // into two columns instead of three and right-key navigation stops at the definition
        // column.
        if (decodingEnabled) {
	        this.decodingIndex = decoding;
	        decodingAdapter = new DecodingAdapter(context);
	        decodingList.setOptionAdapter(decodingAdapter);
        } else {
        	decodingAdapter = null;
        }

        // Initial focus goes to the leftmost column shown: episodes when present, otherwise
        // sources.
        if (episodeAdapter != null) {
            focusedColumn = 0;
            episodeAdapter.setFocused(true);
        } else {
            focusedColumn = 1;
            sourceAdapter.setFocused(true);
        }

        // The column count may have changed, so a new measure pass is needed to recompute the
        // column widths.
        requestLayout();
    }

    /**
     * Adds the panel to the given parent and remembers it for removal in dismiss; with a null
     * parent the panel is not added, and parentView stays null, so it ignores keys.
     */
    public void attachTo(ViewGroup parent)
    {
        this.parentView = parent;
        if (parent != null)
            parent.addView(this);
        // The slide itself starts from the next onMeasure, once the panel's height and slideOffset
        // are known.
        this.pendingEntrance = true;
    }

    @Override
    public void onItemSelected(OptionListView view, int position) 
    {
        // Called as a list's selection moves; it reports the adapter's selectedIndex rather than
        // the position argument, and for definitions the mapped value from DEFINITION_VALUES.
        if (listener == null)
            return;

        if (view == episodeList)
            listener.onEpisodeFocused(episodeAdapter.selectedIndex);
        else if (view == sourceList)
            listener.onSourceFocused(sourceAdapter.selectedIndex);
        else if (view == definitionList)
            listener.onDefinitionFocused(definitionAdapter.getSelectedValue());
        else if (view == decodingList)
            listener.onDecodingFocused(decodingAdapter.selectedIndex);

    }

    @Override
    public void onItemClick(OptionListView view, int position)
    {
        // The listener is told first, then the focus flags move to the list that was tapped.
        if (listener != null) {
            if (view == episodeList)
                listener.onEpisodeClicked(episodeAdapter.selectedIndex);
            else if (view == sourceList)
                listener.onSourceClicked(sourceAdapter.selectedIndex);
            else if (view == definitionList)
                listener.onDefinitionClicked(definitionAdapter.getSelectedValue());
            else if (view == decodingList)
            	listener.onDecodingClicked(decodingAdapter.selectedIndex);
        }
        // Exactly one adapter ends up focused; the episode adapter is touched only when that
        // column exists.
        if (view == episodeList) {
        	if (episodeAdapter != null) {
        		episodeAdapter.setFocused(true);
        	}
            sourceAdapter.setFocused(false);
            definitionAdapter.setFocused(false);
        } else if (view == sourceList) {
        	if (episodeAdapter != null) {
        		episodeAdapter.setFocused(false);
        	}
            sourceAdapter.setFocused(true);
            definitionAdapter.setFocused(false);
        } else if (view == definitionList) {
        	if (episodeAdapter != null) {
        		episodeAdapter.setFocused(false);
        	}
            sourceAdapter.setFocused(false);
            definitionAdapter.setFocused(true);
        } else if (view == decodingList) {
        	if (episodeAdapter != null) {
        		episodeAdapter.setFocused(false);
        	}
            sourceAdapter.setFocused(false);
            definitionAdapter.setFocused(false);
        }
        // Decoding is handled apart from the branches above because its adapter is null when
        // decoding is disabled.
        if (decodingAdapter != null)
            decodingAdapter.setFocused(view == decodingList);
        // focusedColumn uses a fixed numbering, 0 episodes, 1 sources, 2 definition and 3
        // decoding, even when the episode column is hidden; the key handlers rely on this
        // numbering.
        if (view == episodeList)
            focusedColumn = 0;
        else if (view == sourceList)
            focusedColumn = 1;
        else if (view == definitionList)
            focusedColumn = 2;
        else if (view == decodingList)
            focusedColumn = 3;
    }

    /**
     * True only when setData built an episode column, that is, for a video with at least one
     * episode.
     */
    public boolean hasEpisodes()
    {
        return episodeAdapter != null;
    }

    /**
     * Slides the panel down by slideOffset, accelerating, then removes it from its parent; the
     * listener hears onPanelClosed only after the removal.
     */
    public void dismiss()
    {
        TranslateAnimation translateAnim = new TranslateAnimation(0, 0, 0, slideOffset);
        translateAnim.setDuration(500);
        translateAnim.setInterpolator(new AccelerateInterpolator(2));
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation)
            {}

            @Override
            public void onAnimationRepeat(Animation animation)
            {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Clearing parentView here makes both key handlers return false from now on.
                if (parentView != null) 
                {
                    parentView.removeView(PlayerOptionPanel.this);
                    parentView = null;
                }

                if (listener != null)
                    listener.onPanelClosed();
            }
        });
        startAnimation(translateAnim);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The shaded area starts slideOffset above the bottom; for a 1080-pixel-high panel that is
        // 648 pixels high, starting at y = 432.
        int top = height - slideOffset;
        canvas.drawRect(0, top, width, height, shadePaint);
        // A horizontal divider runs under the title row; the vertical dividers start just below
        // it.
        top += titleHeight;
        canvas.drawLine(0, top, width, top, dividerPaint);

        top += dividerWidth;
        int x;
        // One vertical line follows each column except the last; with episodes and decoding, and a
        // width of 1920, they fall at x = 640, 1066 and 1492.
        if (episodeAdapter != null) {
            x = episodeColumnWidth;
            canvas.drawLine(x, top, x, height, dividerPaint);
        } else {
        	x = 0;
        }
        x += columnWidth;

        canvas.drawLine(x, top, x, height, dividerPaint);
        // With decoding hidden, the definition column is last, so no line is drawn after it.
        if (decodingAdapter != null) {
            x += columnWidth;
            canvas.drawLine(x, top, x, height, dividerPaint);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // When the panel is not attached, the key is left for other handlers.
        if (parentView == null)
            return false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            dismiss();
            return true;
        // Moves focus one column left; from sources it moves only if the episode column exists,
        // and from episodes nothing changes, but the key is still consumed.
        case KeyEvent.KEYCODE_DPAD_LEFT: {
            if (focusedColumn == 1) {
                if (episodeAdapter != null) {
                    --focusedColumn;
                    sourceAdapter.setFocused(false);
                    episodeAdapter.setFocused(true);
                }
            } else if (focusedColumn == 2) {
                --focusedColumn;
                definitionAdapter.setFocused(false);
                sourceAdapter.setFocused(true);
            } else if (focusedColumn == 3) {
                --focusedColumn;
                definitionAdapter.setFocused(true);
                decodingAdapter.setFocused(false);
            }
            return true;
        }

        // Moves focus one column right, into decoding only when that column exists; column 0 can
        // be focused only when episodeAdapter is non-null, so that branch always has an adapter.
        case KeyEvent.KEYCODE_DPAD_RIGHT: {
            if (focusedColumn == 0) {
                ++focusedColumn;
                episodeAdapter.setFocused(false);
                sourceAdapter.setFocused(true);
            } else if (focusedColumn == 1) {
                ++focusedColumn;
                sourceAdapter.setFocused(false);
                definitionAdapter.setFocused(true);
            } else if (focusedColumn == 2 && decodingAdapter != null) {
				++focusedColumn;
				definitionAdapter.setFocused(false);
				decodingAdapter.setFocused(true);
            }
            return true;
        }

        case KeyEvent.KEYCODE_BACK:
            dismiss();
            return true;

        case KeyEvent.KEYCODE_DPAD_CENTER:
        // dismiss only starts the exit animation, so the listener gets the focused column's
        // current choice at once while the panel slides away.
        case KeyEvent.KEYCODE_ENTER: {
            dismiss();
            if (listener != null) {
                if (focusedColumn == 0)
                    listener.onEpisodeClicked(episodeAdapter.selectedIndex);
                else if (focusedColumn == 1)
                    listener.onSourceClicked(sourceAdapter.selectedIndex);
                else if (focusedColumn == 2)
                    listener.onDefinitionClicked(definitionAdapter.getSelectedValue());
                else if (focusedColumn == 3)
                    listener.onDecodingClicked(decodingAdapter.selectedIndex);
            }
            return true;
        }

        default: {
            // Any other key, such as up and down, goes to the list of the focused column, which
            // moves its own selection.
            OptionListView focusedList = null;

            if (focusedColumn == 0)
                focusedList = episodeList;
            else if (focusedColumn == 1)
                focusedList = sourceList;
            else if (focusedColumn == 2)
                focusedList = definitionList;
            else if (focusedColumn == 3)
                focusedList = decodingList;
            else 
            	return true;

            return focusedList.onKeyDown(keyCode, event);
        }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (parentView == null)
            return false;

        // Key-up events go to the same focused list as key-down, so each list sees matched key
        // pairs.
        OptionListView focusedList = null;
        switch (focusedColumn) {
        case 0:
            focusedList = episodeList;
            break;
        case 1:
            focusedList = sourceList;
            break;
        case 2:
            focusedList = definitionList;
            break;
        case 3:
            focusedList = decodingList; 
            break;
        default:
        	return true;
        }
        return focusedList.onKeyUp(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Columns are placed left to right from x = 0 inside the bottom slideOffset strip; each
        // list starts a gap below its title and stretches to the bottom edge.
        int top = height - slideOffset;

        touchBlocker.layout(0, top, width, height);

        int left = 0;
        int right;

        // Without episodes, the source column starts at x = 0.
        if (episodeAdapter != null) {
            right = left + episodeColumnWidth;
            episodeTitle.layout(left, top, right, top + titleHeight);
            episodeList.layout(left, top + titleHeight + gap, right, height);
            left = right;
        }
        right = left + columnWidth;
        sourceTitle.layout(left, top, right, top + titleHeight);
        sourceList.layout(left, top + titleHeight + gap, right, height);

        left = right;
        right = left + columnWidth;
        definitionTitle.layout(left, top, right, top + titleHeight);
        definitionList.layout(left, top + titleHeight + gap, right, height);

        left = right;
        right = left + columnWidth;
        // When decoding is hidden, left and right still advance, but nothing is placed in that
        // slot.
        if (decodingAdapter != null) {
	        decodingTitle.layout(left, top, right, top + titleHeight);
	        decodingList.layout(left, top + titleHeight + gap, right, height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Splits the width into columns and derives the panel geometry; for w = 1920 with episodes
        // and decoding, epW = 640 and colW = 1280 / 3 = 426, and without decoding colW = 640.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int epW = (episodeAdapter == null) ? 0 : w / 3;
        int colW = (w - epW) / (decodingAdapter == null ? 2 : 3);

        // Geometry is recomputed only when the size or the presence of the episode column changes;
        // a change that affects only the decoding column leaves columnWidth as it was.
        if (h != height || w != width || epW != episodeColumnWidth) {
            height = h;
            width = w;

            episodeColumnWidth = epW;
            columnWidth = colW;

            // The panel covers the bottom 648/1080 of the height, that is 60%; for h = 720 this
            // gives 432, and listHeight is then 432 minus the title height and the gap.
            slideOffset = h * 648 / 1080;
            listHeight = slideOffset - titleHeight - gap;

            // The first measure after attachTo always differs from the zeroed cache, so this is
            // where the entrance slide begins.
            startEnterAnimation();
        }

        // measure children
        int epWSpec = MeasureSpec.makeMeasureSpec(episodeColumnWidth, MeasureSpec.AT_MOST);
        // Titles get exactly titleHeight, while lists may be at most their column width and
        // listHeight.
        int colWSpec = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.AT_MOST);
        int titleSpec = MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY);
        int listSpec = MeasureSpec.makeMeasureSpec(listHeight, MeasureSpec.AT_MOST);

        if (episodeAdapter != null) {
            episodeTitle.measure(epWSpec, titleSpec);
            episodeList.measure(epWSpec, listSpec);
        }

        sourceTitle.measure(colWSpec, titleSpec);
        sourceList.measure(colWSpec, listSpec);

        definitionTitle.measure(colWSpec, titleSpec);
        definitionList.measure(colWSpec, listSpec);

        if (decodingAdapter != null) {
	        decodingTitle.measure(colWSpec, titleSpec);
	        decodingList.measure(colWSpec, listSpec);
        }

        // The panel always takes the full size it is offered.
        setMeasuredDimension(w, h);
    }

    /**
     * Replaces any previous listener; null silences every callback, including onPanelClosed.
     */
    public void setOptionListener(PlayerOptionListener listener) 
    {
        this.listener = listener;
    }

    // adapters
    public class EpisodeAdapter extends OptionListView.OptionAdapter 
    {
        protected Context context;

        /**
         * Clamps episodeIndex into range before using it for both highlight and selection; for
         * example -3 becomes 0, and 12 with ten episodes becomes 9, using the episode array length
         * when present, otherwise episodesCount.
         */
        public EpisodeAdapter(Context context) 
        {
            this.context = context;

            if (episodeIndex < 0)
                episodeIndex = 0;
            if (videoInfo != null) {
                if (videoInfo.episodes != null) {
                    if (episodeIndex >= videoInfo.episodes.length)
                        episodeIndex = videoInfo.episodes.length - 1;
                } else {
                    if (episodeIndex >= videoInfo.episodesCount)
                        episodeIndex = videoInfo.episodesCount - 1;
                }
            }

            setHighlightIndex(episodeIndex);
            setSelectedIndex(episodeIndex);
        }

        @Override
        public View getView(int i, View recycle, ViewGroup parent) 
        {
            return createItemView(i, recycle, parent);
        }

        @Override
        public OptionListView.OptionItemView createView(int i, View recycle, ViewGroup parent) 
        {
            return createItemView(i, recycle, parent);
        }

        /**
         * Reuses the recycled row when given one, which assumes it came from this adapter, then
         * sets its highlight and focus state before the title.
         */
        public TextOptionItem createItemView(int i, View recycle, ViewGroup parent) 
        {
            TextOptionItem item;
            if (recycle != null) {
                item = (TextOptionItem) recycle;
            } else {
                item = new TextOptionItem(context);
            }

            // The highlight marks the current episode and only shows when the adapter is
            // selectable, while the focus marker follows the selection only when this column is
            // focused.
            item.setItemSelect((selectable && i == highlightIndex));
            item.setItemFocus((focused && i == selectedIndex));

            String title;
            // Row titles come from the episode's own title, else a numbered label counted from 1,
            // so row 0 shows episode 1; rows with no episode object that are in the lost list get
            // the lost label instead.
            if (videoInfo != null) {
                VideoInfo.Episode episode = (VideoInfo.Episode) getItem(i);
                if (episode != null) {
                    if (TextUtils.isEmpty(episode.title)) {
                        title = context.getString(R.string.play_episode, String.valueOf(i+1));
                    } else {
                        title = episode.title;
                    }
                } else if (!isEnabled(i)) {
                    title = context.getString(R.string.episode_lost);
                } else {
                    title = context.getString(R.string.play_episode, String.valueOf(i+1));
                }
            } else if (downloadInfo != null) {
                title = downloadInfo.title;
            } else {
                title = "";
            }

            item.titleView.setText(title);
            return item;
        }

        @Override
        public Object getItem(int position) 
        {
            if (videoInfo != null && videoInfo.episodes != null && position >= 0 && position < videoInfo.episodes.length)
                return videoInfo.episodes[position];
            return null;
        }

        @Override
        public long getItemId(int position) 
        {
            return position;
        }

        /**
         * The count comes from episodesCount, not the array length, so rows past the end of the
         * episodes array get no object from getItem and fall back to numbered or lost labels.
         */
        @Override
        public int getCount() 
        {
            if (videoInfo == null)
                return (downloadInfo != null) ? 1 : 0;
            return videoInfo.episodesCount;
        }

        /**
         * A row is disabled only if its position appears in lostEpisodes; the list is scanned
         * linearly on each call.
         */
        @Override
        public boolean isEnabled(int position)
        {
            if (videoInfo == null || videoInfo.lostEpisodes == null)
                return true;

            for (int i: videoInfo.lostEpisodes)
                if (position == i)
                    return false;

            return true;
        }
    }
    
    /**
     * Shows the definition choices in DEFINITION_LABELS order, and reports values through
     * DEFINITION_VALUES rather than row positions.
     */
    public class DefinitionAdapter extends OptionListView.OptionAdapter 
    {
        private Context context;
        private boolean enabled;

        public DefinitionAdapter(Context context) 
        {
            this.context = context;
            this.enabled = true;
            // Without site data the index falls back to 0; setData then replaces the index anyway
            // with the result of indexOfValue.
            if (videoSite == null)
                definitionIndex = 0;

            setHighlightIndex(definitionIndex);
            setSelectedIndex(definitionIndex);
        }

        /**
         * Maps the selected row to its value, so row 0 reports 1 and row 1 reports 0.
         */
        public int getSelectedValue() 
        {
            return DEFINITION_VALUES[selectedIndex];
        }

        /**
         * Disabling empties the column, since getCount returns 0, and refreshes the attached list.
         */
        public void setItemsEnabled(boolean enabled) 
        {
            this.enabled = enabled;
            this.notifyDataSetChanged();
        }

        /**
         * Searches DEFINITION_VALUES from the front, so the first match wins.
         */
        public int indexOfValue(int value) 
        {
            for (int i=0; i<DEFINITION_VALUES.length; i++)
                if (value == DEFINITION_VALUES[i])
                    return i;
            return 0;
        }

        @Override
        public View getView(int i, View recycle, ViewGroup parent) 
        {
            return createItemView(i, recycle, parent);
        }

        @Override
        public OptionListView.OptionItemView createView(int i, View recycle, ViewGroup parent) 
        {
            return createItemView(i, recycle, parent);
        }

        public TextOptionItem createItemView(int i, View recycle, ViewGroup parent) 
        {
            TextOptionItem item;
            if (recycle != null) {
                item = (TextOptionItem) recycle;
            } else {
                item = new TextOptionItem(context);
            }

            item.setItemSelect(selectable && i == highlightIndex);
            item.setItemFocus(focused && i == selectedIndex);

            String title = context.getString(DEFINITION_LABELS[i]);

            // Marks the row that matches a local download: the download's site type must equal
            // that of the currently chosen source, and its definition flag, as 1 for true or 0 for
            // false, must equal the row's value; a download with the flag true therefore marks row
            // 0.
            if (downloadInfo != null && videoSite != null && videoSite.sites != null
                    && sourceIndex >= 0 && sourceIndex < videoSite.sites.length
                    && TextUtils.equals(downloadInfo.siteType, videoSite.sites[sourceIndex].type)
                    && (downloadInfo.definition ? 1 : 0) == DEFINITION_VALUES[i])
            {
                title += context.getString(R.string.download_local);
            }

            item.titleView.setText(title);
            return item;
        }

        @Override
        public Object getItem(int position) 
        {
            return null;
        }

        @Override
        public long getItemId(int position) 
        {
            return position;
        }

        @Override
        public int getCount() 
        {
            // Two rows when enabled, none after setItemsEnabled(false).
            return enabled ? DEFINITION_LABELS.length : 0;
        }

    }

    /**
     * Shows the three decoding choices in DECODING_LABELS order; the listener receives the row
     * index.
     */
    public class DecodingAdapter extends OptionListView.OptionAdapter
    {
        private Context context;
        private boolean enabled;

        /**
         * decodingIndex is used as given by setData for both highlight and selection, with no
         * range check here.
         */
        public DecodingAdapter(Context context) 
        {
            this.context = context;
            this.enabled = true;

            setHighlightIndex(decodingIndex);
            setSelectedIndex(decodingIndex);
        }

        @Override
        public View getView(int i, View recycle, ViewGroup parent) 
        {
            return createItemView(i, recycle, parent);
        }

        @Override
        public OptionListView.OptionItemView createView(int i, View recycle, ViewGroup parent) 
        {
            return createItemView(i, recycle, parent);
        }

        public TextOptionItem createItemView(int i, View recycle, ViewGroup parent) 
        {
            TextOptionItem item;
            if (recycle != null) {
                item = (TextOptionItem) recycle;
            } else {
                item = new TextOptionItem(context);
            }

            item.setItemSelect(selectable && i == highlightIndex);
            item.setItemFocus(focused && i == selectedIndex);

            // The row index is also the index into DECODING_LABELS, which has three entries, the
            // same number getCount reports.
            String title = context.getString(DECODING_LABELS[i]);

            item.titleView.setText(title);
            return item;
        }

        @Override
        public Object getItem(int position) 
        {
            return null;
        }

        @Override
        public long getItemId(int position) 
        {
            return position;
        }

        @Override
        public int getCount() 
        {
            return enabled ? DECODING_LABELS.length : 0;
        }
    }

    /**
     * Lists the video's sources with name and logo, or one status row when there are no sources.
     */
    public class SourceAdapter extends OptionListView.OptionAdapter 
    {
        private Context context;

        public SourceAdapter(Context context) 
        {
            this.context = context;

            // Clamps sourceIndex into range; for example 5 with three sites becomes 2, and with no
            // site list only negative values are corrected, to 0.
            if (sourceIndex < 0)
                sourceIndex = 0;
            if (videoSite != null && videoSite.sites != null && sourceIndex >= videoSite.sites.length)
                sourceIndex = videoSite.sites.length - 1;

            setHighlightIndex(sourceIndex);
            setSelectedIndex(sourceIndex);
        }

        @Override
        public View getView(int i, View recycle, ViewGroup parent) 
        {
            return createItemView(i, recycle, parent);
        }

        @Override
        public OptionListView.OptionItemView createView(int i, View recycle, ViewGroup parent) 
        {
            return createItemView(i, recycle, parent);
        }

        public IconOptionItem createItemView(int i, View recycle, ViewGroup parent) 
        {
            IconOptionItem item;
            if (recycle != null) {
                item = (IconOptionItem) recycle;
            } else {
                item = new IconOptionItem(context);
            }

            // mode 4: sources loaded, 0: loading, 2: empty, other: error
            switch (mode) {
            // Only this mode shows the icon and the highlight and focus state; the status modes
            // below hide the icon and show one fixed line.
            case 4: 
            {
                item.iconView.setVisibility(View.VISIBLE);
                item.setItemSelect(selectable && i == highlightIndex);
                item.setItemFocus(focused && i == selectedIndex);

                VideoSite.Site source = (VideoSite.Site) getItem(i);

                if (source != null) 
                {
                    String label = source.name;
                    String sourceKey = source.type;
                    // Sources whose type matches the downloaded site type get the local-download
                    // suffix.
                    if (downloadInfo != null && TextUtils.equals(sourceKey, downloadInfo.siteType))
                        label += context.getString(R.string.download_local);

                    item.titleView.setText(label);
                    // The logo is loaded into the icon view, with the default source drawable
                    // passed along as the fallback image.
                    ImageLoader.loadImage(source.logo, item.iconView,
                                  R.drawable.video_sources_default);
                } 
                else 
                {
                    // Reached when no Site exists for this row, as with the single status row
                    // given when there is no site list.
                    item.iconView.setVisibility(View.GONE);
                    item.titleView.setText(getResources().getString(R.string.has_not_loading));
                }

                break;
            }

            case 0:
                item.iconView.setVisibility(View.GONE);
                item.titleView.setText(getResources().getString(R.string.loading));
                break;

            case 2:
                item.iconView.setVisibility(View.GONE);
                item.titleView.setText(getResources().getString(R.string.loading_empty));
                break;
            
            default:
                item.iconView.setVisibility(View.GONE);
                item.titleView.setText(getResources().getString(R.string.loading_error));
                break;
            }

            return item;
        }

        @Override
        public Object getItem(int position) 
        {
            if (videoSite != null && videoSite.sites != null && position >= 0 && position < videoSite.sites.length)
                return videoSite.sites[position];
            return null;
        }

        @Override
        public long getItemId(int position) 
        {
            return position;
        }

        @Override
        public int getCount() 
        {
            // Without a site list the column still has one row, so a status line such as loading
            // or empty can be shown.
            return (videoSite == null || videoSite.sites == null) ? 1 : videoSite.sites.length;
        }
    }

    /**
     * A fixed-size text row of itemWidth by itemHeight that ignores the size its list offers.
     */
    protected static class TextOptionItem extends OptionListView.OptionItemView 
    {
        public TextView titleView;

        public TextOptionItem(Context context) 
        {
            super(context, R.layout.option_text_item);

            titleView = (TextView) findViewById(R.id.item_text);
        }

        @Override
        public void setItemSelect(boolean selected) 
        {
            super.setItemSelect(selected);
            titleView.setSelected(selected);
            // setScaleX and setScaleY exist only from API level 11, so older systems show
            // selection without the 10% enlargement.
            if (Build.VERSION.SDK_INT >= 11) {
                titleView.setScaleX(selected ? 1.1f : 1.0f);
                titleView.setScaleY(selected ? 1.1f : 1.0f);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) 
        {
            // The title fills the row width, inset by itemPadding at top and bottom: 6 dp into a
            // 56 dp row, leaving 44 dp.
            titleView.layout(0, itemPadding, itemWidth, itemHeight - itemPadding);
            super.onLayout(changed, l, t, r, b);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
        {
            // Both specs are EXACTLY, so the incoming measure specs are discarded.
            int w = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
            int h = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
            titleView.measure(w, MeasureSpec.makeMeasureSpec(
                    itemHeight - itemPadding * 2, MeasureSpec.EXACTLY));
            super.onMeasure(w, h);
        }
    }

    /**
     * A fixed-size row with an icon at the left and the title to its right, used by the source
     * column.
     */
    protected static class IconOptionItem extends OptionListView.OptionItemView 
    {
        public ImageView iconView;
        public TextView titleView;

        public IconOptionItem(Context context) 
        {
            super(context, R.layout.option_icon_item);

            iconView = (ImageView) findViewById(R.id.item_icon);
            titleView = (TextView) findViewById(R.id.item_text);
        }

        @Override
        public void setItemSelect(boolean selected) 
        {
            super.setItemSelect(selected);
            titleView.setSelected(selected);
            if (Build.VERSION.SDK_INT >= 11) {
                titleView.setScaleX(selected ? 1.1f : 1.0f);
                titleView.setScaleY(selected ? 1.1f : 1.0f);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) 
        {
            // Centres the 32 dp icon in the 56 dp row, so it spans 12 dp to 44 dp vertically and
            // starts 12 dp from the left.
            iconView.layout(iconMarginLeft, (itemHeight - iconSize) / 2, iconMarginLeft + iconSize, (itemHeight + iconSize) / 2);
            titleView.layout(titleMarginLeft, itemPadding, itemWidth, itemHeight - itemPadding);
            super.onLayout(changed, l, t, r, b);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
        {
            int w = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
            int h = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
            // The title is narrower by titleMarginLeft, 54 dp, which clears the icon's right edge
            // at 44 dp by 10 dp.
            titleView.measure(MeasureSpec.makeMeasureSpec(itemWidth - titleMarginLeft, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight - itemPadding * 2, MeasureSpec.EXACTLY));
            super.onMeasure(w, h);
        }
    }

    /**
     * Receives the panel's events; the definition callbacks get a value from DEFINITION_VALUES,
     * the others get row indices, and onPanelClosed comes after the panel has been removed from
     * its parent.
     */
    public interface PlayerOptionListener 
    {
        public void onPanelClosed();
        public void onEpisodeClicked(int index);
        public void onEpisodeFocused(int index);
        public void onSourceClicked(int index);
        public void onSourceFocused(int index);
        public void onDefinitionClicked(int definition);
        public void onDefinitionFocused(int definition);
        public void onDecodingClicked(int defaultDecoding);
        public void onDecodingFocused(int defaultDecoding);
    }
}
