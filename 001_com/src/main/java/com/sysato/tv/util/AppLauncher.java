/*
 * Starts apps from an intent URI or a package name, checks whether a package is installed, and
 * fetches APK files for installation. downloadApk adds the URL to the shared downloadingUrls set
 * under its lock before queuing a DownloadTask, and the task's onFinished or onCancelled removes
 * it, so a URL already in the set is refused. The task reuses a matching file or downloads into a
 * _tmp file with resume and hand-followed redirects, then checks the hash, renames the file,
 * starts the package installer and reports through DownloadCallback.
 */
package com.sysato.tv.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.sysato.db.RecentUseAppDb.RecentAppDao;
import com.sysato.db.RecentUseAppDb.RecentUseAppInfo;
import com.sysato.tvbox.R;
import com.bravovio.ClientInfo;
import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;
import com.bravovio.util.HashUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;

public class AppLauncher {
    /**
     * Read and written only inside synchronized blocks on this set, by downloadApk and by the
     * task's end hooks.
     */
    private static final HashSet<String> downloadingUrls = new HashSet<>();

    /**
     * runTask calls onFailure without onStart when the download directory cannot be created;
     * otherwise onStart comes first and is followed by onSuccess or onFailure.
     */
    public interface DownloadCallback {
        public void onStart();

        public void onSuccess();

        public void onFailure();
    }

    /**
     * Launch the app
     */
    public static void launchApp(Context context, String pkgName, String uri) {

        // A non-empty uri wins and pkgName is ignored: the string is parsed as an intent URI, and
        // if parsing or starting throws, it is retried as a plain VIEW intent; a missing handler
        // for that retry is ignored.
        if (!TextUtils.isEmpty(uri)) {
            try {
                Intent intent = Intent.parseUri(uri, 0);
                context.startActivity(intent);
            } catch (Exception e) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e2) {
                }
            }
            return;
        }

        try {
            PackageManager pkgMag = context.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(pkgName);
            List<ResolveInfo> list = pkgMag.queryIntentActivities(intent, 0);

            if (list != null && list.size() > 0) {
                ResolveInfo info = list.get(0);
                if (info != null) {
                    Intent startIntent = new Intent();
                    startIntent.setComponent(new ComponentName(pkgName, info.activityInfo.name));

                    context.startActivity(startIntent);

                    // Reached only when startActivity did not throw, so an app that fails to start
                    // gets no recent-use record.
                    RecentUseAppInfo appInfo = new RecentUseAppInfo();
                    appInfo.label = info.activityInfo.loadLabel(pkgMag).toString();
                    appInfo.packageName = pkgName;
                    appInfo.lastUseTime = System.currentTimeMillis();
                    RecentAppDao.insert(appInfo);
                }

            }
        } catch (ActivityNotFoundException e) {
        }

    }

    public static void downloadApk(Context context, String url, String md5, DownloadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // test if downloading
        synchronized (downloadingUrls) {
            // Test and add share one lock, so two callers with the same URL cannot both pass; the
            // later one only sees a toast.
            if (downloadingUrls.contains(url)) {
                Toast.makeText(context, R.string.downloading_app, Toast.LENGTH_SHORT).show();
                return;
            }

            downloadingUrls.add(url);
        }

        TaskExecutor.execute(new DownloadTask(context, url, md5, callback));
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
                isInstalled = pi != null;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return isInstalled;
    }

    private static boolean installApk(Context context, String apkFilePath) {
        if (TextUtils.isEmpty(apkFilePath)) {
            return false;
        }

        if (!apkFilePath.startsWith("file://")) {
            apkFilePath = "file://" + apkFilePath;
        }

        Uri apkUri = Uri.parse(apkFilePath);
        Intent intent = new Intent(Intent.ACTION_VIEW, apkUri);
        intent.setData(apkUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // NEW_TASK lets a non-activity context start the installer, which is named explicitly; if
        // that activity does not exist the method returns false.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.android.packageinstaller",
                "com.android.packageinstaller.PackageInstallerActivity");
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Holds the URL, the expected hash (empty means no check) and an optional callback; context
     * comes from BackgroundTask.
     */
    private static class DownloadTask extends BackgroundTask {
        private String url;
        private String md5;
        private DownloadCallback callback;

        public DownloadTask(Context context, String url, String md5, DownloadCallback callback) {
            super(context);
            this.url = url;
            this.md5 = md5;
            this.callback = callback;
        }

        @Override
        public void runTask() {
            String dirPath;
            // The SD card directory when mounted, else the app's files directory with a trailing
            // slash, because the file name is appended to dirPath directly.
            if (ClientInfo.sdCardMounted) {
                dirPath = ClientInfo.externalDir;
            } else {
                dirPath = context.getFilesDir().getAbsolutePath() + "/";
            }
            File f = new File(dirPath);
            if (!f.exists()) {
                // mkdir creates one level only; if it fails the task ends with onFailure.
                if (!f.mkdir()) {
                    if (this.callback != null) {
                        this.callback.onFailure();
                    }
                    return;
                }
            }
            if (this.callback != null) {
                this.callback.onStart();
            }
            // The name is the last path segment before any query: for a URL ending in
            // /apps/tv.apk?v=2, qPos is the '?', the slash search starts just before it, and the
            // name is tv.apk. With no '?', or one at index 0, it runs to the end.
            int qPos = this.url.lastIndexOf("?");
            int eqPos = qPos <= 0 ? this.url.length() : qPos;
            int slPos = this.url.lastIndexOf('/', eqPos - 1);
            String fileName = dirPath + this.url.substring(slPos + 1, eqPos);
            File apkFile = new File(fileName);
            // A file left by an earlier run is installed again without downloading when no md5 was
            // given or its hash matches; otherwise it is deleted and fetched anew.
            if (apkFile.exists()) {
                // just open it
                if (TextUtils.isEmpty(md5) || md5.equalsIgnoreCase(HashUtil.getFileHash(apkFile))) {
                    installApk(context, fileName);
                    if (this.callback != null) {
                        this.callback.onSuccess();
                    }
                    return;
                } else {
                    apkFile.delete();
                }
            }

            // Bytes go to name_tmp so an unfinished download is never taken for a complete file by
            // the check above.
            apkFile = new File(fileName + "_tmp");
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            int responseCode = 0;
            try {
                URL u = new URL(this.url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestProperty("Connection", "keep-alive");
                conn.setRequestProperty("User-Agent", "stagefright/1.2 (Linux;Android 4.4.2)");
                // resume a partially downloaded file
                long bytesCompleted = apkFile.length();
                // Resumes from the temp file's length, e.g. 1048576 stored bytes send Range:
                // bytes=1048576-; a missing or empty file sends no Range.
                if (bytesCompleted > 0) {
                    conn.setRequestProperty("Range", "bytes=" + bytesCompleted + "-");
                }
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(20000);
                conn.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                // An IOException leaves responseCode at 0, which skips the redirect loop and fails
                // the status check.
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
            }
            // follow redirects by hand
            HashSet<String> visitedUrls = new HashSet<>();
            // Only 301 and 302 are followed; a repeated Location ends a cycle, and an IOException
            // ends the loop with the last status, which then fails the check below. Follow-up
            // requests send no Range header.
            while (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                try {
                    String newUrl = conn.getHeaderField("Location");
                    if (!visitedUrls.add(newUrl)) {
                        break;
                    }
                    conn.disconnect();
                    conn = (HttpURLConnection) new URL(newUrl).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(20000);
                    conn.addRequestProperty("Connection", "keep-alive");
                    conn.addRequestProperty("User-Agent", "stagefright/1.2 (Linux;Android 4.4.2)");
                    responseCode = conn.getResponseCode();
                } catch (IOException e) {
                    break;
                }
            }

            // Only 200 and 206 go on; any other status, including 0 from a failed connect,
            // disconnects and reports failure.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                if (conn != null) {
                    conn.disconnect();
                }
                if (this.callback != null) {
                    this.callback.onFailure();
                }
                return;
            }
            try {
                int contentLength = conn.getContentLength();
                is = conn.getInputStream();
                byte[] buffer = new byte[65536];
                int len;
                // Appends only on 206 Partial Content; a 200 reply carries the whole file, so the
                // temp file is written from the start.
                fos = new FileOutputStream(apkFile, responseCode == HttpURLConnection.HTTP_PARTIAL);
                int timer = (int) (System.currentTimeMillis() / 1000);
                do {
                    len = is.read(buffer);
                    if (len > 0) {
                        if (contentLength > 0) {
                            int newTimer = (int) (System.currentTimeMillis() / 1000);
                            if (newTimer > timer) {
                                timer = newTimer;
                            }
                        }
                        fos.write(buffer, 0, len);
                    }
                } while (len != -1);
                fos.close();
                is.close();
                // On a hash mismatch the temp file is deleted so the next try starts at byte 0; if
                // renameTo fails the temp file is kept and control falls through to onFailure.
                if (TextUtils.isEmpty(md5) || md5.equalsIgnoreCase(HashUtil.getFileHash(apkFile))) {
                    if (apkFile.renameTo(new File(fileName))) {
                        installApk(context, fileName);
                        if (this.callback != null) {
                            this.callback.onSuccess();
                        }
                        return;
                    }
                } else {
                    apkFile.delete();
                }
            } catch (IOException e) {
                // The temp file is kept here, so a later call resumes from its length.
                conn.disconnect();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
                conn.disconnect();
            }
            // Reached after a hash mismatch, a failed rename or an IO error; each success path has
            // already returned.
            if (this.callback != null) {
                this.callback.onFailure();
            }
        }

        @Override
        protected void onFinished() {
            synchronized (AppLauncher.downloadingUrls) {
                downloadingUrls.remove(this.url);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation frees the URL as onFinished does, so a cancelled task does not block
            // later downloads of it.
            synchronized (AppLauncher.downloadingUrls) {
                downloadingUrls.remove(this.url);
            }
        }
    }

}
