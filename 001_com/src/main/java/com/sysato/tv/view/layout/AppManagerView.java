/*
 * Runs an app manager screen built from a column of four text entries and one container holding
 * the chosen entry's fragment page. selectEntry highlights an entry and posts a fragment
 * transaction that shows its page, creating the page the first time. enterPage and leavePage hand
 * the key focus between column and page through onFocusChanged, tracked by inPage. The Key methods
 * and showMenu take the remote keys and return true when they handled one; inside the page they
 * delegate to the page's move methods.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tv.apps.BaseAppsFragment;
import com.sysato.tv.apps.DownloadListFragment;
import com.sysato.tv.apps.InstalledAppsFragment;
import com.sysato.tv.apps.NecessaryAppsFragment;
import com.sysato.tv.apps.RecentAppFragment;
import com.sysato.tvbox.R;

/**
 * The app manager: a column of four entries (recent, installed, recommended apps, downloads) on
 * the left, the page of the chosen entry on the right. Keys move in the column until Right enters
 * the page; Left at the page's first column returns to the column.
 */
public class AppManagerView extends LinearLayout {
    private static final int[] TITLES = {R.string.app_manager_recent, R.string.app_manager_installed,
            R.string.app_manager_recommended, R.string.app_manager_downloads};

    private final FragmentActivity activity;
    private final TextView[] entries = new TextView[TITLES.length];
    private final FrameLayout pageContainer;
    /** The pages added so far, by entry: each is created once and then shown or hidden, so a page still loading its list is never destroyed under its load. */
    private final BaseAppsFragment[] pages = new BaseAppsFragment[TITLES.length];
    private BaseAppsFragment page;
    /**
     * Starts at -1 so the constructor's first selectEntry call never returns early.
     */
    private int selectedEntry = -1;
    private boolean inPage;

    public AppManagerView(Context context, int defaultFocus) {
        super(context);
        activity = (FragmentActivity) context;
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.main_bg);
        int w = context.getResources().getDisplayMetrics().widthPixels;

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.setGravity(Gravity.CENTER_VERTICAL);
        // The column takes 360/1920 of the screen width; at 1280 px it is 240 px wide, with
        // entries 66 px high and 22 px text.
        addView(column, new LayoutParams(w * 360 / 1920, LayoutParams.MATCH_PARENT));
        for (int i = 0; i < TITLES.length; i++) {
            TextView entry = new TextView(context);
            entry.setText(TITLES[i]);
            entry.setTextColor(Color.WHITE);
            entry.setTextSize(TypedValue.COMPLEX_UNIT_PX, w * 34 / 1920);
            entry.setGravity(Gravity.CENTER);
            final int index = i;
            entry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving first tells the old page it lost focus before the new entry is
                    // selected; clicking the entry already open while inside its page changes
                    // nothing.
                    if (inPage && index != selectedEntry) leavePage();
                    selectEntry(index);
                    enterPage();
                }
            });
            column.addView(entry, new LayoutParams(LayoutParams.MATCH_PARENT, w * 100 / 1920));
            entries[i] = entry;
        }

        pageContainer = new FrameLayout(context);
        // The generated id is what the fragment transaction uses to find the container.
        pageContainer.setId(View.generateViewId());
        addView(pageContainer, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        // An out-of-range default such as -1 or 4 opens the first entry.
        selectEntry(defaultFocus >= 0 && defaultFocus < TITLES.length ? defaultFocus : 0);
    }

    /**
     * Index 0 and any index outside 1 to 3 give the recent-apps page.
     */
    private BaseAppsFragment createPage(int index) {
        switch (index) {
            case 1:
                return new InstalledAppsFragment();
            case 2:
                return new NecessaryAppsFragment();
            case 3:
                return new DownloadListFragment();
            default:
                return new RecentAppFragment();
        }
    }

    private void selectEntry(int index) {
        if (index == selectedEntry) return;
        selectedEntry = index;
        for (int i = 0; i < entries.length; i++) {
            entries[i].setBackgroundColor(i == index ? getResources().getColor(R.color.launcher_top_item_stroke_color)
                    : Color.TRANSPARENT);
        }
        // A page not yet stored is created here, but it only enters pages when the posted
        // transaction adds it.
        page = pages[index] != null ? pages[index] : createPage(index);
        final BaseAppsFragment shown = page;
        final int shownIndex = index;
        // The container must be in the window before the page goes in.
        post(new Runnable() {
            @Override
            public void run() {
                // If the entry changed again before this ran, page no longer equals shown and this
                // stale transaction is skipped; nothing is committed for a finishing activity.
                if (shown == page && !activity.isFinishing()) {
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    // All other pages are hidden, not removed, so each keeps its state and its
                    // running loads.
                    for (BaseAppsFragment other : pages) {
                        if (other != null && other != shown) transaction.hide(other);
                    }
                    if (pages[shownIndex] == null) {
                        pages[shownIndex] = shown;
                        transaction.add(pageContainer.getId(), shown);
                    } else {
                        transaction.show(shown);
                    }
                    // commitAllowingStateLoss lets the commit go through even after the activity
                    // has saved its state.
                    transaction.commitAllowingStateLoss();
                }
            }
        });
    }

    private void enterPage() {
        // The page can take focus only once its fragment view exists, so Right or a click right
        // after a switch, before the posted transaction has run, does nothing.
        if (inPage || page == null || page.getView() == null) return;
        inPage = true;
        // The entry drops its selected state while the page holds focus and gets it back in
        // leavePage.
        entries[selectedEntry].setSelected(false);
        page.onFocusChanged(true);
    }

    private void leavePage() {
        inPage = false;
        page.onFocusChanged(false);
        entries[selectedEntry].setSelected(true);
    }

    public View getCurrentView() {
        return inPage ? page.getFocusedView() : entries[selectedEntry];
    }

    public boolean KeyTop() {
        if (inPage) {
            // Tries the page's moveUp, then moveUpRow; false when both decline, leaving the key to
            // the caller.
            return page.moveUp() || page.moveUpRow();
        }
        // In the column, Up at the first entry is not consumed; otherwise the page of the entry
        // above is shown.
        if (selectedEntry <= 0) return false;
        selectEntry(selectedEntry - 1);
        return true;
    }

    public boolean KeyBottom() {
        if (inPage) {
            return page.moveDown() || page.moveDownRow();
        }
        if (selectedEntry >= entries.length - 1) return false;
        selectEntry(selectedEntry + 1);
        return true;
    }

    public boolean KeyLeft() {
        if (!inPage) return false;
        // A Left the page cannot use leaves the page, so Left is always consumed while inside it.
        if (!page.moveLeft()) leavePage();
        return true;
    }

    public boolean KeyRight() {
        if (inPage) return page.moveRight();
        enterPage();
        // Returns whether the page was entered, which is false while its view is not ready.
        return inPage;
    }

    public boolean showMenu() {
        // Only the page offers an item menu; in the column the key is never consumed.
        return inPage && page.showItemMenu();
    }
}
