/*
 * Connects a home view to a HomeTabsPresenter that loads the home menu: the constructor registers
 * the controller with the view, onDone hands it to the presenter as callback, and each presenter
 * callback becomes one view call. An error is shown instead whenever the network is down or a list
 * comes back null or empty.
 */
package com.sysato.tv.homepage;

import android.app.Activity;

import com.sysato.tv.util.NetworkUtils;

public class HomePageController implements HomeContract.PagesCallback, HomeContract.HomeNavPresenter {

    private static String TAG = HomePageController.class.getCanonicalName();
    HomeContract.HomeView view;
    HomeContract.HomePresenter presenter;

    public HomePageController(HomeContract.HomeView view) {
        view.onResult(this);
        this.view = view;
        presenter = new HomeTabsPresenter();
    }

    @Override
    public void onDone() {
        // The presenter gets its callback only here, so onDone must have run before attachNavView,
        // whose menu load reports back through this callback.
        presenter.setCallback(this);
    }

    @Override
    public void attachNavView(Activity activity) {
        // With no network the error view is shown and no menu request is started.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            view.showError();
            return;
        }
        presenter.attachView(activity);
    }

    @Override
    public void onTitlesLoaded(String[] titles, String[] images) {
        // The presenter sends null for both arrays when the reply is missing or has no entries, so
        // both cases end here.
        if (titles == null || titles.length == 0) {
            view.showError();
            return;
        }
        view.showTitles(titles, images);
    }

    @Override
    public void onShowPager() {
        view.showLoading();
    }

    @Override
    public void onPagersCreated(String[] pagerTitles, String[] subtitles) {
        if (pagerTitles == null || pagerTitles.length == 0) {
            view.showError();
            return;
        }
        view.createPagers(pagerTitles, subtitles);
    }

    @Override
    public void onPagersReady() {
        view.showPager();
    }

    /**
     * Starts no request: the presenter builds pager titles from the ids of the last successful
     * menu load and reports them through onPagersCreated.
     */
    @Override
    public void detachNavView(Activity activity) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            view.showError();
            return;
        }
        presenter.detachView(activity);
    }
}
