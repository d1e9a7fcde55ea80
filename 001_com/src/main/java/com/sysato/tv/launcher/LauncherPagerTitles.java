/*
 * Looks up launcher page titles from a string array that is loaded once from the application
 * context when the class initializes.
 */
package com.sysato.tv.launcher;

import android.content.Context;

import com.sysato.tv.OsApplication;
import com.sysato.tvbox.R;

public class LauncherPagerTitles {
    private static final Context appContext = OsApplication.appContext;
    private static String[] pagerTitles = appContext.getResources().getStringArray(R.array.launcher_pager);
    /**
     * Positions are 1-based: with three titles, position 3 gives the third title and position 4
     * falls back to the first.
     */
    public static String getPagerTitle(int position){
        if(position>pagerTitles.length){
            return pagerTitles[0];
        }
        return pagerTitles[position-1];
    }
}
