package com.sysato.tv.helper;

import android.database.Cursor;

import com.sysato.db.MyAppDataProvider;

public class PackageInstalledChecker {
    /**
     * Returns true when at least one row matches the name. A null cursor counts as not installed,
     * and the cursor is closed before returning.
     */
    public static boolean isPackageInstalled(String packageName) {
        String[] cols = { "package_name" };
        // bound as an argument so quotes in the name cannot alter the query
        String selection = "package_name=?";
        boolean found = false;

        Cursor cursor = MyAppDataProvider.query(0, cols, selection, new String[]{ packageName }, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                found = true;
            }
            cursor.close();
        }

        return found;
    }

}
