/*
 * Defines the contract between the home screen and its presenters. Presenters attach to and detach
 * from an Activity, and the view receives loading, title, pager-creation and error calls.
 * PagesCallback carries the same steps as events.
 */
package com.sysato.tv.homepage;

import android.app.Activity;

import com.sysato.tv.activity.base.Callback;
import com.sysato.tv.activity.base.ResultCallback;

public interface HomeContract {
    interface HomePresenter {
        void attachView(Activity activity);

        void setCallback(PagesCallback callback);

        void detachView(Activity activity);
    }

    interface HomeNavPresenter extends Callback {
        void attachNavView(Activity activity);

        void detachNavView(Activity activity);
    }

    interface HomeView extends ResultCallback<HomeNavPresenter> {
        void showLoading();

        /**
         * titleArray and pageIds are parallel arrays, and the launcher looks for the id
         * "recommend" in pageIds.
         */
        void showTitles(String[] titleArray, String[] pageIds);

        void showPager();

        void createPagers(String[] pagerClasses, String[] pagerKeys);

        void showError();
    }

    interface PagesCallback {
        void onTitlesLoaded(String[] titles, String[] pageIds);

        void onShowPager();

        void onPagersCreated(String[] pagerClasses, String[] pagerKeys);

        void onPagersReady();

    }
}
