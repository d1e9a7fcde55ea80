/*
 * Loads the home menu through TvApi.loadMenu and keeps its entries as four parallel arrays,
 * reporting progress to the registered PagesCallback. The callback gets onShowPager before the
 * request, onPagersReady as soon as any response arrives, then onTitlesLoaded with names and
 * images or with nulls. A later detachView call maps the stored showType ids to pager titles
 * through LauncherPagerTitles. setCallback must come first, since the other methods call the
 * callback without a null check.
 */
package com.sysato.tv.homepage;

import android.app.Activity;

import com.sysato.tv.launcher.LauncherPagerTitles;
import com.sysato.tv.models.api.ViewPagerTitle;
import com.sysato.tv.network.TvApi;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class HomeTabsPresenter implements HomeContract.HomePresenter {

    private static String TAG = HomeTabsPresenter.class.getCanonicalName();
    /**
     * One index means the same menu entry in all four arrays; they are replaced together on each
     * response that carries data.
     */
    private String[] titles, subtitles, images;
    private Integer[] ids;
    private HomeContract.PagesCallback view;

    @Override
    public void attachView(Activity activity) {
        view.onShowPager();
        TvApi.loadMenu(new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                // Called before the response is checked, so the pager is shown even when the load
                // fails.
                view.onPagersReady();
                if (response != null && response.data != null) {
                    ViewPagerTitle.Data[] data = ((ViewPagerTitle) response.data).data;
                    int length = data.length;
                    titles = new String[length];
                    ids = new Integer[length];
                    subtitles = new String[length];
                    images = new String[length];
                    if (length > 0) {
                        // Example: with three entries, index 2 gets data[2].name as title,
                        // showType as id, id as subtitle and type as image.
                        for (int i = 0; i < length; i++) {
                            titles[i] = data[i].name;
                            ids[i] = data[i].showType;
                            subtitles[i] = data[i].id;
                            images[i] = data[i].type;
                        }
                        view.onTitlesLoaded(titles, images);
                        return;
                    }
                }
                // Reached on a null response, null data or an empty list; an empty list also
                // leaves ids empty, so a later detachView does nothing.
                view.onTitlesLoaded(null, null);
            }
        });
    }



    @Override
    public void setCallback(HomeContract.PagesCallback callback) {
        view = callback;
    }

    @Override
    public void detachView(Activity activity) {
        // Returns without calling back until a load with at least one entry has stored ids.
        if (ids == null || ids.length == 0) {
            return;
        }

        int length = ids.length;
        String[] pagerTitles = new String[length];
        for (int i = 0; i < length; i++) {
            pagerTitles[i] = LauncherPagerTitles.getPagerTitle(ids[i]);
        }
        view.onPagersCreated(pagerTitles, subtitles);
    }
}
