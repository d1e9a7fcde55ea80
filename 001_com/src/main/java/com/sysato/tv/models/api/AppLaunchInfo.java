/*
 * Plain holder for a launchable app: package, titles, icon, launch Intent, count, type, timestamp
 * and a selection flag that starts false.
 */
package com.sysato.tv.models.api;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class AppLaunchInfo {
    public String packageName;
    public String subtitle;
    public Drawable icon;
    public String title;
    public Intent intent;
    public int count;
    public int type;
    public long timestamp;
    public boolean selected = false;
}
