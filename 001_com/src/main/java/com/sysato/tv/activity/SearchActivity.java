/*
 * Search screen driven by a TV remote. The user types a keyword, sees up to six suggestion
 * keywords in a drop-down list, and submits a search whose results fill a paged result panel; with
 * no starting keyword the panel first shows up to six recommended videos. Results are read from
 * SearchCache. When the panel calls onDone, a prefetch starts, and cacheReceiver fills the panel
 * from the cache once the matching broadcast arrives. mode records which content is shown, and
 * keyword holds the last submitted term so a repeat submission is dropped. handleKeyEvent maps
 * D-pad keys onto the suggestion list, the input and the layout's own focus movement, and the
 * keyboard is shown or hidden by Runnables posted to mainHandler.
 */
package com.sysato.tv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.service.types.SearchResult;
import com.sysato.tv.action.ActionParser;
import com.sysato.tv.action.BaseAction;
import com.sysato.tv.action.PlayAction;
import com.sysato.tv.activity.base.BaseVideoActivity;
import com.sysato.tv.cache.SearchCache;
import com.sysato.tv.helper.stats.report.TrackReporter;
import com.sysato.tv.models.api.ApiSearchRecommend;
import com.sysato.tv.models.api.SearchRecommendModel;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.util.CacheTasks;
import com.sysato.tv.view.SearchResultPanel;
import com.sysato.tv.view.item.SearchResultItem;
import com.sysato.tv.view.layout.SearchLayout;
import com.sysato.tvbox.R;
import com.bravovio.util.DeviceInfo;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchActivity extends BaseVideoActivity implements SearchResultPanel.PageListener {

    public static final String CLASS_NAME = SearchActivity.class.getCanonicalName();

    // 1001: showing recommendations, 1002: showing search results
    private int mode;
    /**
     * Last submitted search term. New input equal to it is not resubmitted, and cache broadcasts
     * for any other word are ignored.
     */
    private String keyword;
    private SearchLayout searchLayout;
    private SearchResultPanel resultView;
    /**
     * Guards onDone so only one prefetch runs at a time; cleared when a cache broadcast arrives or
     * a new keyword is submitted.
     */
    private boolean searchPending;
    /**
     * Format for the url of recommended items; %d takes the item id.
     */
    private final String detailUrlFormat = "truecolor-kankan://videos/%d";
    /**
     * Text last sent for suggestions or picked from a list. afterTextChanged skips the fetch when
     * the new text equals it, so filling the input from a picked keyword does not query again.
     */
    private String lastQuery;
    private AutoCompleteTextView searchInput;
    private RecyclerView historyList;
    private HistoryAdapter historyAdapter;
    private TextView searchButton;
    /**
     * Position of the clicked item within recommendItems, sent with the click report.
     */
    private int selectedIndex = 0;
    private SearchResult.SearchItem selectedItem;
    ArrayList<SearchResult.SearchItem> recommendItems;
    /**
     * Row of the suggestion list highlighted by D-pad navigation; clamped into range each time a
     * row is bound.
     */
    private int focusIndex = 0;

    /**
     * Main-looper handler used to post or delay the keyboard tasks and the click report.
     */
    private Handler mainHandler;

    public SearchActivity() {
        mode = 0;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only a broadcast for the current keyword updates the panel, with the cached results and
     * total on success or the error view otherwise. searchPending is cleared, and the keyboard is
     * hidden a second later, even when the word does not match, so a stale broadcast still lets
     * the next onDone start a prefetch.
     */
    private BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.sysato.tv.intent.action.get_search_cache".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                if(bundle != null) {
                    String word = bundle.getString("search_word");
                    if(word != null && word.equals(keyword)) {
                        boolean success = bundle.getBoolean("success", false);
                        if(success) {
                            resultView.setItems(SearchCache.getResults(getApplicationContext(), word),
                                    SearchCache.getTotalCount(word));
                        } else {
                            resultView.showError();
                        }
                    }
                }
                searchPending = false;
                mainHandler.postDelayed(hideKeyboardTask, 1000);
            }
        }
    };

    /**
     * Maps a recommendation to a result item whose url is built from its id; null in gives null
     * out.
     */
    private SearchResult.SearchItem toSearchItem(SearchRecommendModel.SearchRecommendItem item) {
        if(item == null) {
            return null;
        }
        SearchResult.SearchItem searchItem = new SearchResult.SearchItem();
        searchItem.id = item.id;
        searchItem.title = item.title;
        searchItem.imageUrl = item.image;
        searchItem.url = String.format(detailUrlFormat, item.id);
        return searchItem;
    }

    /**
     * Rejects any inserted text that contains one of the listed ASCII or full-width punctuation
     * marks, or that is exactly one space, by returning an empty replacement; returning null keeps
     * the input. E.g. typing "a!" inserts nothing, while "ab" passes. setFilters replaces any
     * filters the view already had.
     */
    public static void applyInputFilter(EditText editText) {
        InputFilter inputFilter = new InputFilter() {
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                Pattern pattern = Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
                Matcher matcher = pattern.matcher(src.toString());
                if(matcher.find()) return "";
                if(src.equals(" ")) return "";
                return null;
            }
        };
        editText.setFilters(new InputFilter[]{inputFilter});
    }

    /**
     * Reports only in recommendation mode. It walks recommendItems until an id matches and uploads
     * a search-click event with that position, e.g. clicking the third recommendation reports
     * index 2.
     */
    private void reportRecommendClick(SearchResult.SearchItem item) {
        if(mode == 1001) {
            int index = -1;
            for (SearchResult.SearchItem searchItem : recommendItems) {
                ++index;
                if (searchItem.id == item.id) break;
            }
            selectedIndex = index;
            TrackReporter.uploadSearchClick(TrackReporter.buildSearchEventJson(this,
                    "rec_search_video", item.id, selectedIndex)
                    .toJSONString());
        }
    }

    /**
     * Converts every received item into recommendItems but gives the panel at most the first six,
     * with a count matching what is shown: 9 items give subList(0, 6) and 6. An empty list shows
     * the empty state; a null list leaves the panel in the loading state set before the request.
     */
    private void showRecommendations(List<SearchRecommendModel.SearchRecommendItem> items) {
        if(items == null) return;
        int count = items.size();
        recommendItems = new ArrayList<SearchResult.SearchItem>(count);
        for(int i = 0; i < count; ++i) {
            SearchResult.SearchItem item = toSearchItem(items.get(i));
            recommendItems.add(item);
        }
        if (recommendItems.size() > 0) {
            if (recommendItems.size() <= 6) {
                resultView.setItems(recommendItems, recommendItems.size());
            }
            else {
                resultView.setItems(recommendItems.subList(0, 6), 6);
            }
        }
        else{
            resultView.showEmpty();
        }
    }

    /**
     * Suggestion keywords for the typed text. A missing or empty response is ignored; otherwise
     * the adapter keeps up to six, and the list is made visible only while keyboardShown is true.
     */
    private WebCallback recommendCallback = new WebCallback() {
        @Override
        public void onResponse(WebResponse response) {
            if(response == null || !(response.data instanceof ApiSearchRecommend)) return;
            ApiSearchRecommend searchRecommend = (ApiSearchRecommend) response.data;
            if(searchRecommend.recommends == null || searchRecommend.recommends.length <= 0) {
                return;
            }
            historyAdapter.setKeywords(searchRecommend.recommends);
            if(!historyList.isShown() && keyboardShown) {
                historyList.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Anything other than a SearchRecommendModel with status "success" ends in the error view.
     */
    private WebCallback recommendModelCallback = new WebCallback() {
        @Override
        public void onResponse(WebResponse response) {
            if (response != null && response.data instanceof SearchRecommendModel) {
                SearchRecommendModel searchRecommendModel = (SearchRecommendModel) response.data;
                if (searchRecommendModel.status.equals("success"))
                {
                    List<SearchRecommendModel.SearchRecommendItem> items = searchRecommendModel.data;
                    showRecommendations(items);
                    return;
                }
            }
            resultView.showError();
        }
    };

    /**
     * Records the text before requesting, so afterTextChanged does not repeat the same request.
     */
    private void fetchSuggestions(String keyword) {
        lastQuery = keyword;
        TvApi.loadSearchSuggestions(keyword, recommendCallback);
    }

    /**
     * Starts a cache prefetch for the current keyword; the outcome arrives later through
     * cacheReceiver.
     */
    private void checkLoginAndVip() {
        SearchCache.prefetch(getApplicationContext(), keyword);
    }

    /**
     * Shows the loading state and requests recommended videos; recommendModelCallback then fills
     * the panel or shows the error view.
     */
    private void showLoginDialog() {
        resultView.showLoading();
        TvApi.loadSearchRecommend(recommendModelCallback);
    }

    /**
     * Registers cacheReceiver for the search-cache broadcast action; releaseResources unregisters
     * it.
     */
    private void requestPay() {
        IntentFilter iFilter=new IntentFilter();
        iFilter.addAction("com.sysato.tv.intent.action.get_search_cache");
        this.registerReceiver(cacheReceiver,iFilter);
    }

    /**
     * Builds the search layout and keeps references to its input, suggestion list, button and
     * result panel. It must run before createContentView attaches any listener. bringToFront keeps
     * the suggestion list drawn above the results.
     */
    private void openVipService() {
        searchLayout = new SearchLayout(this);
        searchInput = searchLayout.inputView;
        historyList = searchLayout.suggestionList;
        historyList.bringToFront();
        searchButton = searchLayout.searchButton;
        resultView = searchLayout.resultPanel;

    }

    private Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchInput, 0);
            searchInput.requestFocus();
        }
    };

    /**
     * Set by toggleKeyboardTask. hideKeyboardTask acts only while it is true, and
     * recommendCallback shows the suggestion list only while it is true.
     */
    private boolean keyboardShown = false;
    private Runnable hideKeyboardTask = new Runnable() {
        @Override
        public void run() {
            if (keyboardShown) {
                keyboardShown = false;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        }
    };

    /**
     * Focuses the input and toggles the soft keyboard, marking it as shown.
     */
    private Runnable toggleKeyboardTask = new Runnable() {

        @Override
        public void run() {
            keyboardShown = true;
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            searchInput.requestFocus();
            imm.toggleSoftInput(0, 0);
        }
    };


    /**
     * Submits the input text as a search, returning at once if the text is empty or equals the
     * last submitted keyword. Otherwise it switches to result mode, adds the word to history and
     * shows cached results at once, or the loading state when there are none. It then hides the
     * suggestions and hides the keyboard a second later. Resetting lastQuery to "" lets the next
     * edit fetch suggestions again, even for the same text.
     */
    private void refreshUserProfile() {
        String word = searchInput.getEditableText().toString();
        if (TextUtils.isEmpty(word) || word.equals(keyword))
            return;
        // A new keyword makes any pending prefetch irrelevant, so the panel's next onDone may
        // start one for this word.
        searchPending = false;
        mode = 1002;
        keyword = word;

        CacheTasks.addSearchHistory(word);
        updateHistoryList();
        lastQuery = "";
        ArrayList<SearchResult.SearchItem> items = SearchCache.getResults(getApplicationContext(), word);
        searchLayout.showResultPanel();

        if (items == null || items.size() == 0) {
            resultView.showLoading();
        }
        else {
            resultView.setItems(SearchCache.getResults(getApplicationContext(), word),
                    SearchCache.getTotalCount(word));
        }

        mainHandler.postDelayed(hideKeyboardTask, 1000);
        historyList.setVisibility(View.GONE);
        historyList.clearFocus();
    }

    /**
     * Only the IME search action submits; returning false for other actions leaves them to default
     * handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId != EditorInfo.IME_ACTION_SEARCH)
                return false;

            refreshUserProfile();
            return true;
        }
    };

    private void updateHistoryList() {
        searchLayout.setHistory(CacheTasks.getSearchHistory());
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Empty text restores the plain background and fetches nothing. Non-empty text gets the
        // selected background and asks for suggestions unless it equals lastQuery.
        @Override
        public void afterTextChanged(Editable s) {
            if (s == null)
                return;
            String word = s.toString();
            if (TextUtils.isEmpty(word)) {
                searchInput.setBackgroundResource(R.drawable.search_edit_bg);
                return;
            }
            searchInput.setBackgroundResource(R.drawable.search_edit_bg_selected);
            if (word.equals(lastQuery))
                return;
            fetchSuggestions(word);
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refreshUserProfile();
        }
    };

    /**
     * Retry from the error view: with no keyword it requests recommendations again, otherwise it
     * reads the cache for the keyword.
     */
    private View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resultView.showLoading();
            if(TextUtils.isEmpty(keyword)) {
                TvApi.loadSearchRecommend(recommendModelCallback);
            } else {
                SearchCache.getResults(getApplicationContext(), keyword);
            }
        }
    };

    /**
     * Opens the item's url, then posts openTask, which reads selectedItem, so selectedItem must be
     * set before the post.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SearchResult.SearchItem item = (SearchResult.SearchItem) v.getTag();
            if(item == null) return;
            openUri(item.url);
            selectedItem = item;
            mainHandler.post(openTask);
        }
    };

    public Runnable openTask = new Runnable() {
        @Override
        public void run() {
            reportRecommendClick(selectedItem);
        }
    };

    @Override
    protected View createContentView(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String initWord = null;
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                initWord = bundle.getString("search_word");
            }
        }

        openVipService();
        requestPay();
        searchButton.setOnClickListener(searchClickListener);
        searchInput.addTextChangedListener(textWatcher);
        applyInputFilter(searchInput);
        searchInput.setOnEditorActionListener(editorActionListener);
        searchInput.setThreshold(1);

        historyAdapter = new HistoryAdapter(this);
        historyList.setLayoutManager(new LinearLayoutManager(this));
        historyList.setAdapter(historyAdapter);
        // Hidden until recommendCallback has keywords while keyboardShown is true.
        historyList.setVisibility(View.GONE);

        String site = DeviceInfo.getSiteName(getApplicationContext());
        if(TextUtils.isEmpty(initWord) && !site.equals("Copyright")) {
            mode = 1001;
            showLoginDialog();
        } else {
            mode = 1002;
            searchInput.setText(initWord);
            refreshUserProfile();
            // Runs on a later main-loop turn; hideKeyboardTask does nothing unless keyboardShown
            // is true.
            mainHandler.post(hideKeyboardTask);
        }

        resultView.setNotify(this);
        resultView.setItemClickListener(itemClickListener);
        resultView.setErrorClickListener(errorClickListener);

        // A history entry's tag holds its text. The text goes into the input with the cursor at
        // the end, lastQuery is set so the edit fetches no suggestions, the list focus resets, and
        // the text is submitted at once.
        searchLayout.setHistoryItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null) {
                    String text = (String) v.getTag();
                    searchInput.setSelected(true);
                    searchInput.setCursorVisible(true);
                    searchInput.setText(text);
                    searchInput.setSelection(text.length());
                    historyList.setVisibility(View.GONE);
                    historyList.clearFocus();
                    lastQuery = text;
                    v.setSelected(false);
                    searchLayout.historyFocusIndex = 0;
                    refreshUserProfile();
                }
            }
        });

        searchLayout.setHistory(CacheTasks.getSearchHistory());
        return searchLayout;
    }

    /**
     * Shows the suggestion keywords from recommendCallback, at most six, as plain text rows; while
     * the list has focus, the row at focusIndex is highlighted.
     */
    private class HistoryAdapter extends RecyclerView.Adapter {

        private Context context;
        private String[] keywords;

        public HistoryAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TextView textView = new TextView(context);
            return new HistoryViewHolder(textView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            TextView textView = ((HistoryViewHolder) holder).label;
            textView.setTextSize(15);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setPadding(20, 30, 0, 30);
            textView.setText(keywords[position]);

            // Clamps focusIndex into 0..count-1 so D-pad presses past either end stay on the first
            // or last row, e.g. with 4 rows, 5 becomes 3. With no rows it ends at 0.
            if (focusIndex >= getItemCount() - 1) {
                focusIndex = getItemCount() - 1;
            }
            if (focusIndex < 0) {
                focusIndex = 0;
            }

            textView.setTextColor(Color.WHITE);
            if (historyList.isFocused() && position == focusIndex) {
                textView.setBackgroundColor(getResources().getColor(R.color.launcher_top_item_stroke_color));
            } else {
                textView.setBackgroundColor(getResources().getColor(R.color.search_hint_text_bg));
            }

            // Same submit path as a history entry click, using the keyword at this row.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchInput.setSelected(true);
                    searchInput.setCursorVisible(true);
                    searchInput.setText(keywords[position]);
                    historyList.setVisibility(View.GONE);
                    historyList.clearFocus();
                    lastQuery = keywords[position];
                    refreshUserProfile();
                }
            });
        }

        @Override
        public int getItemCount() {
            return keywords == null ? 0 : keywords.length;
        }

        /**
         * The argument must not be null; recommendCallback drops null and empty arrays before
         * calling.
         */
        public void setKeywords(String[] keywords) {
            this.keywords = keywords;
            if(keywords.length > 6) {
                this.keywords = Arrays.copyOf(keywords, 6);
            }
            notifyDataSetChanged();
        }

        private class HistoryViewHolder extends RecyclerView.ViewHolder {
            public TextView label;

            public HistoryViewHolder(TextView textView) {
                super(textView);
                label = textView;
            }
        }
    }

    /**
     * Acts only on key-down and returns true for every key it handles; key-up and unlisted keys
     * return false. Every event restarts the idle timer.
     */
    @Override
    protected boolean handleKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        idleTimer.restart();

        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // When the suggestion list is visible, the first press focuses it at row 0 and
                // later presses move the highlight down, clamped when rows rebind. Otherwise focus
                // moves down in the layout.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (historyList.isShown()) {
                        if (historyList.isFocused()) {
                            focusIndex++;
                        } else {
                            historyList.requestFocus();
                            searchInput.setSelected(false);
                            searchInput.setCursorVisible(false);
                            focusIndex = 0;
                        }
                        historyAdapter.notifyDataSetChanged();
                    }
                    else{
                        searchLayout.KeyBottom();
                    }
                    return true;
                // Inside the list, Up moves the highlight up. Moving above row 0 returns focus to
                // the input, reopens the keyboard and places the cursor at the end. Outside the
                // list, focus moves up in the layout, and the keyboard is toggled if focus lands
                // on the input.
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (historyList.isShown() && historyList.isFocused()) {
                        focusIndex--;
                        if (focusIndex < 0) {
                            historyList.clearFocus();
                            searchInput.setSelected(true);
                            searchInput.requestFocus();
                            mainHandler.post(toggleKeyboardTask);
                            searchInput.setCursorVisible(true);
                            searchInput.setSelection(searchInput.getEditableText().length());
                            focusIndex = 0;
                        }
                        historyAdapter.notifyDataSetChanged();
                        return true;
                    }
                    else {
                        searchLayout.KeyTop();
                        if (searchLayout.getCurrentView() instanceof AutoCompleteTextView) {
                            mainHandler.post(toggleKeyboardTask);
                        }
                        return true;
                    }
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    searchLayout.KeyRight();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    searchLayout.KeyLeft();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // With the list visible, Enter clicks the highlighted row if the list is
                    // focused, and toggles the keyboard otherwise. Without the list, it toggles
                    // the keyboard on the input, clicks the panel's current item on the result
                    // panel, or clicks any other focused view and hides the keyboard.
                    if (historyList != null && historyList.isShown()) {
                        if (historyList.isFocused()) {
                            View view = historyList.getChildAt(focusIndex);
                            view.callOnClick();
                        } else {
                            mainHandler.post(toggleKeyboardTask);
                        }
                        return true;
                    }

                    View currentView=searchLayout.getCurrentView();
                    if (currentView instanceof AutoCompleteTextView) {
                        mainHandler.post(toggleKeyboardTask);
                        return true;
                    } else if (currentView instanceof SearchResultPanel) {
                        if(resultView.getCurrentView() != null)
                            resultView.getCurrentView().callOnClick();
                        return true;
                    }
                    if (currentView != null) {
                        currentView.performClick();
                        mainHandler.post(hideKeyboardTask);
                    }
                    return true;
                // Back steps out one level at a time: first it closes the suggestion list, then it
                // returns a paged result panel to its first page, and only then does it finish.
                case KeyEvent.KEYCODE_BACK:
                    if (historyList.isShown()) {
                        historyList.clearFocus();
                        focusIndex = 0;
                        historyList.setVisibility(View.GONE);
                        searchInput.setSelected(true);
                        searchInput.setCursorVisible(true);
                        return true;
                    }
                    if (resultView.hasPreviousPage()) {
                        resultView.resetToFirst();
                        return true;
                    }
                    finish();
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // play/pause on a result item starts playback directly
                    View v = searchLayout.getCurrentView();
                    // The item's playUrl must parse to a PlayAction; unlockType is cleared before
                    // loadVideo starts that video and episode.
                    if(v instanceof SearchResultItem) {
                        Object tag = v.getTag();
                        if(tag != null) {
                            SearchResult.SearchItem item = (SearchResult.SearchItem) tag;
                            BaseAction targetAction = ActionParser.parse(item.playUrl);
                            if (targetAction != null && targetAction instanceof PlayAction) {
                                PlayAction playAction = (PlayAction) targetAction;
                                unlockType = null;
                                loadVideo(v, playAction.videoId, playAction.episode);
                            }
                        }
                    }
                    return true;
            }
        }

        return false;

    }

    public void onNotifyEmpty() {

    }

    /**
     * Undoes the registration made in requestPay.
     */
    @Override
    protected void releaseResources() {
        unregisterSafely(cacheReceiver);
    }

    /**
     * Panel callback registered through setNotify. It starts a prefetch only when none is pending;
     * cacheReceiver later fills the panel and clears the flag.
     */
    @Override
    public void onDone() {
        if(!searchPending) {
            searchPending = true;
            resultView.showLoading();
            checkLoginAndVip();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        idleTimer.restart();
    }
}
