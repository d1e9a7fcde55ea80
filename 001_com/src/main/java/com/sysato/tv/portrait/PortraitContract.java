/*
 * Groups the interfaces of the portrait and rooms screen: View2 receives fetched pages and its
 * presenter, DataSource starts requests, and DataCallback returns their results. A null result
 * stands for a failed request.
 */
package com.sysato.tv.portrait;

import android.content.Context;

import com.sysato.tv.activity.base.Callback;
import com.sysato.tv.activity.base.ResultCallback;
import com.sysato.tv.models.api.ApiPortraitResult;
import com.sysato.tv.models.api.zhanqi.ApiLiveRoomsListResult;

public class PortraitContract {
	/**
	 * The activity side: the presenter arrives through the inherited result callback, then pages
	 * through the two show methods.
	 */
	interface View2 extends ResultCallback<Presenter> {
		void showPortraits(ApiPortraitResult result);

		void showRooms(ApiLiveRoomsListResult roomsResult);
	}

	interface Presenter extends Callback {
	}

	/**
	 * Page indexes start at 0 and pageSize is the number of items per page.
	 */
	interface DataSource {
		void fetchPortraits(String company, int pageIndex, int pageSize);

		void fetchRooms(int pageIndex, int pageSize, String tag);

		void checkAccess(boolean isLoggedIn, String company, Context context);
	}

	interface DataCallback {
		void onPortraitLoaded(ApiPortraitResult result);

		void onRoomsLoaded(ApiLiveRoomsListResult roomsResult);
	}
}
