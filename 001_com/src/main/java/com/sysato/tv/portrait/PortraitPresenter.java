/*
 * Connects a View2 with a RemoteDataSource. The constructor registers itself with the view, then
 * builds the data source with itself as the result callback. Fetch and access calls go to the data
 * source unchanged, and each loaded result, null included, goes straight to showPortraits or
 * showRooms.
 */
package com.sysato.tv.portrait;

import android.content.Context;

import com.sysato.tv.models.api.ApiPortraitResult;
import com.sysato.tv.models.api.zhanqi.ApiLiveRoomsListResult;

public class PortraitPresenter implements PortraitContract.DataCallback, PortraitContract.Presenter {

    private PortraitContract.View2 view;
    private PortraitContract.DataSource dataSource;

    public PortraitPresenter(PortraitContract.View2 view) {
        // Runs before this.view is assigned, so the view holds its presenter before any request
        // can start.
        view.onResult(this);
        this.view = view;
        this.dataSource = new RemoteDataSource(this);
    }

    @Override
    public void onDone() {
    }

    public void fetchRooms(int page, int pageSize, String tag) {
        dataSource.fetchRooms(page, pageSize, tag);
    }

    @Override
    public void onPortraitLoaded(ApiPortraitResult result) {
        view.showPortraits(result);
    }

    @Override
    public void onRoomsLoaded(ApiLiveRoomsListResult roomsResult) {
        view.showRooms(roomsResult);
    }

    public void fetchPortraits(String company, int page, int pageSize) {
        dataSource.fetchPortraits(company, page, pageSize);
    }

    public void checkAccess(boolean isLoggedIn, String company, Context context) {
        dataSource.checkAccess(isLoggedIn, company, context);
    }
}
