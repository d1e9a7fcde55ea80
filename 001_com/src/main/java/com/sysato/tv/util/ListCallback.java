/*
 * Callback that receives a loaded list of AppLaunchInfo entries.
 */
package com.sysato.tv.util;

import com.sysato.tv.models.api.AppLaunchInfo;

import java.util.ArrayList;

public interface ListCallback {
    void onListLoaded(ArrayList<AppLaunchInfo> lists);
}
