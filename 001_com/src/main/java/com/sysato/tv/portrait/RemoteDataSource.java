/*
 * Fetches rooms through LiveApi and portraits through TvApi, then reports each response to the
 * DataCallback given at construction. A null response, or one without data, is reported as a null
 * result, which the activity shows as an error before any page has loaded. Data of the expected
 * type is cast and passed on; for data of any other type, no callback is made.
 */
package com.sysato.tv.portrait;

import android.content.Context;

import com.sysato.tv.models.api.ApiPortraitResult;
import com.sysato.tv.models.api.zhanqi.ApiLiveRoomsListResult;
import com.sysato.tv.network.LiveApi;
import com.sysato.tv.network.TvApi;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

class RemoteDataSource implements PortraitContract.DataSource {

    private PortraitContract.DataCallback callback;

    @Override
    public void checkAccess(boolean isLoggedIn, String company, Context context) {

    }

    /**
     * The callback is the presenter, which forwards every result to the view on the response
     * callback's thread.
     */
    RemoteDataSource(PortraitContract.DataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void fetchRooms(int pageIndex, int pageSize, String tag) {
        // Arguments pass through unchanged: pageIndex starts at 0 and tag is the special id of the
        // rooms list.
        LiveApi.loadRooms(pageIndex, pageSize, tag, new WebCallback() {

            @Override
            public void onResponse(WebResponse response) {
                if (response == null || response.data == null) {
                    callback.onRoomsLoaded((ApiLiveRoomsListResult) null);
                } else if (response.data instanceof ApiLiveRoomsListResult) {
                    ApiLiveRoomsListResult roomsResult = (ApiLiveRoomsListResult) response.data;
                    callback.onRoomsLoaded(roomsResult);
                }
            }
        });
    }

    @Override
    public void fetchPortraits(String company, int pageIndex, int pageSize) {
        // TvApi takes the callback first, then the company, page index and page size.
        TvApi.loadPortraitList(new WebCallback() {

            @Override
            public void onResponse(WebResponse webResponse) {
                if (webResponse == null || webResponse.data == null) {
                    callback.onPortraitLoaded((ApiPortraitResult) null);
                } else if (webResponse.data instanceof ApiPortraitResult) {
                    ApiPortraitResult portraitResult = (ApiPortraitResult) webResponse.data;
                    callback.onPortraitLoaded(portraitResult);
                }
            }
        }, company, pageIndex, pageSize);
    }
}
