/*
 * Finishes an activity after resetting shared app state: the children lock is turned back on if it
 * was unlocked, two preference flags are set, and all downloads are paused through
 * DownloadManager.
 */
package com.sysato.tv.util;

import android.app.Activity;

import com.sysato.download.task.DownloadManager;
import com.sysato.tv.helper.ChildrenLock;
import com.bravovio.util.PrefsUtil;

public class ActivityFinisher {

    public static void finishActivity(Activity activity) {
        resetPreferences(activity);
        if (activity != null) {
            activity.finish();
        }
    }

    private static void resetPreferences(Activity activity) {
        disableLiveTip(activity);
        PrefsUtil.putBoolean(activity, "pre_live_try_see_flag", true);
        PrefsUtil.putBoolean(activity, "pre_home_tips_flag", false);
        DownloadManager.pauseAll(activity);
    }

    private static void disableLiveTip(Activity activity) {
        // Writes only when the lock is currently unlocked, so an already locked state is left as
        // it is.
        if (ChildrenLock.isUnlocked(activity.getApplicationContext())) {
            ChildrenLock.setChildrenLockUnlocked(activity, false);
        }
    }

}
