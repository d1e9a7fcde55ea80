/*
 * Downloads one video record: fetches the site data, picks a source, resolves its script into
 * urls, then fetches each url in turn, handing playlists to HlsDownloader and other files to
 * VideoDownloader. A stop flag shared with the downloader lets cancel and pause from other threads
 * halt a copy midway, while the cancelled field stops the url loop. Failures are kept as errorCode
 * values 1 to 5, which become status 3 and a toast posted on the main thread. Status goes from 5
 * at construction to 1 in onPreExecute, then to 0, 2 or 3 at the end, each change saved through
 * VideoDao.
 */
package com.sysato.download.services.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.download.error.DownloadIoException;
import com.sysato.download.error.InvalidUrlException;
import com.sysato.download.error.NoMemoryException;
import com.sysato.download.error.DownloadStateException;
import com.sysato.download.services.Switchable;
import com.sysato.download.services.ThreadTask;
import com.sysato.download.task.DownloadManager;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tv.util.PlayReporter;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tv.util.VideoSiteCache;
import com.sysato.tvbox.R;
import com.bravovio.ClientInfo;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;

import java.io.IOException;

public class DownloadTask extends ThreadTask {
    /**
     * Created lazily on the main looper and shared by all tasks, so the error toast is shown from
     * that thread.
     */
    private static Handler mainHandler;
    /**
     * 0 means no error; 1 means no site or source, 2 a script or url failure, 3 no space, 4 a
     * network failure, and 5 retries used up.
     */
    private int errorCode;
    private DownloadInfo info;
    private boolean cancelled;
    private boolean isM3u8 = false;

    /**
     * Passed to each downloader, which checks isPaused while copying; pause and cancel both act
     * through it.
     */
    private Switchable stopFlag = new Switchable() {
        private boolean paused = false;
        private boolean cancelled = false;

        @Override
        public void setPaused(boolean val) {
            paused = val;
        }

        @Override
        public boolean isPaused() {
            return paused;
        }

        @Override
        public void setCancelled(boolean val) {
            // Every call also sets paused, so the downloaders stop copying whether or not the
            // cancel is forced.
            paused = true;
            cancelled = val;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    };

    private Runnable errorToast = new Runnable() {
        @Override
        public void run() {
            String msg;
            // errorCode is read when the posted runnable runs, not when it is posted; 0 and
            // unlisted codes show nothing.
            switch (errorCode) {
                case 1:
                case 2: {
                    msg = context.getString(R.string.source_not_support);
                    break;
                }
                case 3: {
                    msg = context.getString(R.string.no_space_error);
                    break;
                }
                case 4:
                case 5: {
                    msg = context.getString(R.string.net_error);
                    break;
                }
                default:
                    return;
            }
            ToastUtil.create().makeTextWithDuration(context, msg, Toast.LENGTH_SHORT).show();
        }
    };

    DownloadTask(Context context, DownloadInfo info) {
        super(context);

        this.info = info;
        // Status 5 is saved at creation; onPreExecute later writes 1.
        info.status = 5;
        VideoDao.updateDownload(info);
    }

    /**
     * Find the index of a source.
     *
     * @param site      The site data.
     * @param csource   The expect source name or null.
     * @param validOnly Whether only valid sources count when no name is given.
     * @return The index of the matching source, 0 if the named source is not found, or -1 if there is none.
     */
    private static int findSiteIndex(final VideoSite site, final String csource, final boolean validOnly) {
        if (site == null || site.sites == null || site.sites.length <= 0) {
            return -1;
        }

        final int length = site.sites.length;
        // Without a name, the first entry is taken, skipping non-downloadable ones when validOnly
        // is set; -1 if every entry is skipped.
        if (csource == null) {
            for (int i = 0; i < length; i++) {
                if (validOnly && !site.sites[i].isDownloadable()) {
                    continue;
                }

                return i;
            }
            return -1;
        }

        // Matches by type: with types {"a","b"}, "b" gives 1 and "c" falls back to 0 below.
        for (int i = 0; i < length; i++) {
            if (site.sites[i] != null && csource.equals(site.sites[i].type)) {
                return i;
            }
        }

        /* fall back to the first source. */
        return 0;
    }

    private void notifyUpdate() {
        // The row is saved before the broadcast so receivers that read the database see the chosen
        // source.
        VideoDao.updateDownload(info);

        final Intent intent = new Intent("com.sysato.tv.intent.action.download_update");
        intent.putExtra("video_id", info.videoId);
        intent.putExtra("episode_id", info.episode);
        intent.putExtra("site_type", info.siteType);
        context.sendBroadcast(intent);
    }

    @Override
    public Object doInBackground(Context context) {
        return download(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (info != null) {
            info.status = 1;
            VideoDao.updateDownload(info);
        }
    }

    protected void updateStatus(DownloadInfo fetchTask) {
        if (errorCode == 0) {
            // Because cancel always sets paused, a cancelled run with no error ends as status 0;
            // status 2 needs the flag neither paused nor cancelled.
            if (stopFlag.isPaused()) {
                fetchTask.status = 0;
            } else if (!stopFlag.isCancelled()) {
                fetchTask.status = 2;
            }
        } else {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }

            mainHandler.post(errorToast);
            fetchTask.status = 3;
        }

        VideoDao.updateDownload(fetchTask);
    }

    @Override
    protected void onError(Exception error) {

        if (info != null) {

            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }

            // Any exception reaching this hook is shown and recorded as a network error, code 4.
            errorCode = 4;
            mainHandler.post(errorToast);
            info.status = 3;

            VideoDao.updateDownload(info);
        }
    }

    @Override
    protected void onSuccess(Object result) {
        updateStatus((DownloadInfo) result);
    }

    public synchronized void cancel(boolean mayCancel) {
        stopFlag.setCancelled(mayCancel);
        // This field ends the url loop in download after the current url, separately from the stop
        // flag.
        this.cancelled = true;
        interrupt();
    }

    public DownloadInfo download(Context ctx) {
        if (info == null) {
            return null;
        }

        // A null site gives code 1 and a play report; the record is still returned, so onSuccess
        // records the failure.
        VideoSite site = VideoSiteCache.fetchSite(
            info.videoType, info.videoId, info.episode, null, true);
        if (site == null) {
            errorCode = 1;
            PlayReporter.sendPlayReport(
                ctx,
                info.videoType,
                info.videoId,
                info.episode,
                1);
        } else {
            // validOnly is false, so a named source that is missing falls back to index 0 even if
            // that source is not downloadable.
            int siteIndex = findSiteIndex(site, info.siteType, false);
            if (siteIndex < 0) {
                errorCode = 1;
            } else {
                // The chosen source is written back, so a later run asks for the same one.
                info.siteType = site.sites[siteIndex].type;
                info.siteName = site.sites[siteIndex].name;
                notifyUpdate();

                ScriptResult result =
                    ScriptUtils.resolve(site.sites[siteIndex].script, info.definition);
                if (result != null && result.urls != null) {
                    String[] urls = result.urls;
                    String[] headers = result.headers;
                    int[] bytes = result.bytes;

                    // Resumes after the last finished url: finishedIndex 2 starts at url 3, and -1
                    // starts at 0.
                    int oldFileNum = info.finishedIndex + 1;
                    String ext = DownloadManager.getFileExtension(info);
                    // With no known extension, the script's suffix is used and the url count
                    // becomes the segment count.
                    if (TextUtils.isEmpty(ext)) {
                        ext = (result.suffix == null) ? "" : result.suffix;

                        info.segmentCount = urls.length;
                    } else if (ext.equalsIgnoreCase("m3u8")) {
                        // A playlist always starts from its first url, since HlsDownloader tracks
                        // segment progress and segmentCount itself.
                        oldFileNum = 0;
                        isM3u8 = true;
                    } else {
                        info.segmentCount = urls.length;
                    }

                    int tries = 0;
                    // Losing Wi-Fi ends the loop; an unfinished run is then recorded with code 4.
                    while (oldFileNum < urls.length
                        && !cancelled
                        && ClientInfo.wifiConnected) {
                        // tries is reset after each finished url and by DownloadStateException; once
                        // it reaches 3 the run ends with code 5.
                        if (tries < 3) {
                            String path = urls[oldFileNum];
                            int length = bytes == null ? -1 : bytes[oldFileNum];

                            // Urls the script left unresolved, either null or the pending marker,
                            // are resolved through getSegmentUrl and stored back in the array for
                            // later attempts.
                            if (path == null
                                || "{{PENDING}}".equals(path)) {
                                path = ScriptUtils.getSegmentUrl(result, oldFileNum);
                                urls[oldFileNum] = path;
                            }

                            if (path == null) {
                                ScriptUtils.release(result);
                                errorCode = 2;
                                break;
                            }

                            // Cleared before each attempt, so an IOException leaves code 0 and
                            // only raises the retry count.
                            errorCode = 0;
                            tries++;

                            try {
                                if (isM3u8) {
                                    HlsDownloader m3 = new HlsDownloader(
                                        this.context, this.stopFlag);
                                    m3.start(info, path, headers);
                                } else {
                                    VideoDownloader vd = new VideoDownloader(
                                        this.context, this.stopFlag);
                                    vd.download(info,
                                        oldFileNum,
                                        path,
                                        length,
                                        headers,
                                        ext);
                                }
                                oldFileNum++;
                                tries = 0;
                            } catch (DownloadStateException dse) {
                                // The same url is retried through HlsDownloader with a fresh retry
                                // count, and isM3u8 stays set for all later urls.
                                isM3u8 = true;
                                tries = 0;
                            } catch (IOException ioe) {
                                // do nothing here.
                            } catch (NoMemoryException nme) {
                                errorCode = 3;
                                break;
                            } catch (DownloadIoException die) {
                                errorCode = 4;
                                break;
                            } catch (InvalidUrlException iue) {
                                errorCode = 2;
                                break;
                            }


                        } else {
                            ScriptUtils.release(result);
                            errorCode = 5;
                            break;
                        }
                    }

                    // Losing Wi-Fi leaves code 0, so it is set here; a cancelled or completed run
                    // keeps code 0.
                    if (errorCode == 0 && oldFileNum < urls.length
                        && !cancelled && !ClientInfo.wifiConnected) {
                        errorCode = 4;
                    }

                    ScriptUtils.release(result);
                } else {
                    // When the script gives no urls, the failure is reported with the source type,
                    // its address and the script's error message, then recorded as code 2.
                    PlayReporter.sendPlayReport(
                        ctx,
                        info.videoType,
                        info.videoId,
                        info.episode,
                        1,
                        site.sites[siteIndex].type,
                        site.sites[siteIndex].webAddress,
                        ScriptUtils.getErrorMessage());
                    ScriptUtils.release(result);
                    errorCode = 2;
                }
            }
        }

        // The same record object is returned, so onSuccess updates it in place.
        return info;
    }

    public synchronized void resumeDownload() {
        // Clears both the stop flag's cancelled state and its pause flag.
        stopFlag.setCancelled(false);
        // setCancelled(false) sets paused, so the pause flag must be cleared after that call, not
        // before.
        stopFlag.setPaused(false);
        cancelled = false;
    }
}
