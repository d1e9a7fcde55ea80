package com.sysato.db.RecentUseAppDb;

/**
 * One recently launched app.
 */
public class RecentUseAppInfo {

    public String label;

    public String packageName;

    public long lastUseTime;
}
