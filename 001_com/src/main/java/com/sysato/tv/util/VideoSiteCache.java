/*
 * Keeps resolved VideoSite results in memory, keyed by video id and source index, and treats
 * entries older than ten minutes as misses. Every read and write synchronizes on the siteCache
 * list. getSite and getSiteAsync return a cached site at once, or return null and start a
 * background task on the "kankan" queue that reports through a SiteCallback or an EventBus.
 * fetchSite instead requests on the calling thread. A load whose sites array has at least one
 * entry is written back through cacheSite.
 */
package com.sysato.tv.util;

import com.sysato.service.VideoApi;
import com.sysato.service.error.ServiceException;
import com.sysato.tv.helper.video.LiveVideoSiteLoader;
import com.sysato.tv.helper.video.VideoSiteByTypeLoader;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoSite;
import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ListIterator;

public class VideoSiteCache
{
    private static final String TAG = "com.sysato.tv.util.ae";
    private static final ArrayList<CacheEntry> siteCache = new ArrayList<CacheEntry>();

    /**
     * Scans linearly and stops at the first entry matching both ids. A stale match is removed and
     * reported as a miss, while stale entries for other keys stay until they are looked up.
     * Example: an entry cached at time t and read at t plus 600001 ms falls before the cutoff and
     * is removed.
     */
    public static VideoSite getCachedSite(int videoId, int sourceId)
    {
        synchronized (siteCache)
        {
            // Entries older than ten minutes are dropped.
            long time = System.currentTimeMillis() - 600000L;
            ListIterator<CacheEntry> iterator = siteCache.listIterator();
            while (iterator.hasNext())
            {
                CacheEntry cacheEntry = iterator.next();
                if ((cacheEntry.typeId == videoId) && (cacheEntry.index == sourceId))
                {
                    if (cacheEntry.time < time)
                    {
                        // Removing through the list rather than the iterator is followed at once
                        // by a return, so the iteration never continues after the change.
                        siteCache.remove(cacheEntry);
                        return null;
                    }
                    else
                    {
                        return cacheEntry.site;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the cached site, or null after starting a VideoSiteTask that later passes the result
     * to callback; video must be non-null.
     */
    public static VideoSite getSite(VideoInfo video, int index, boolean hd, SiteCallback callback)
    {
        VideoSite site = getCachedSite(video.id, index);
        if (site != null)
        {
            return site;
        }
        else
        {
            VideoSiteTask task = new VideoSiteTask(video, index, hd, callback);
            TaskExecutor.execute("kankan", task);
            return null;
        }
    }

    /**
     * Blocks the calling thread on a miss. A response with an empty sites array is neither cached
     * nor returned, though requestSite alone would pass it through.
     */
    public static VideoSite fetchSite(String source, int tid, int index, String sign, boolean hd)
    {
        VideoSite site = getCachedSite(tid, index);
        if (site != null) {
          return site;
        }

        site =  requestSite(source, tid, index, sign, hd);
        if(site!=null&&site.sites!=null&&site.sites.length>0){
        	cacheSite(site, tid, index);
        	return site;
        }
        else{
        	return null;
        }
      }

    /**
     * Refreshes a matching entry in place and resets its timestamp, so writes through here keep at
     * most one entry per key.
     */
    public static void cacheSite(VideoSite site, int videoId, int sourceId)
    {
        synchronized (siteCache)
        {
            ListIterator<CacheEntry> iterator = siteCache.listIterator();
            while (iterator.hasNext())
            {
                CacheEntry cacheEntry = iterator.next();
                if ((cacheEntry.typeId == videoId) && (cacheEntry.index == sourceId))
                {
                    cacheEntry.site = site;
                    cacheEntry.time = System.currentTimeMillis();
                    return;
                }
            }

            CacheEntry entry = new CacheEntry();
            entry.typeId = videoId;
            entry.index = sourceId;
            entry.site = site;
            entry.time = System.currentTimeMillis();
            siteCache.add(entry);
        }
    }

    /**
     * Same flow as getSite, but the loaded site or a RequestError is posted to listener.
     */
    public static VideoSite getSiteAsync(EventBus listener, VideoInfo video, int index, boolean hd)
    {
        VideoSite site = getCachedSite(video.id, index);
        if (site != null)
        {
            return site;
        }
        else
        {
            VideoSiteEventTask task = new VideoSiteEventTask(listener, video, index, hd);
            TaskExecutor.execute("kankan", task);
            return null;
        }
    }

    /**
     * A ServiceException and a response with null sites both give null.
     */
    private static VideoSite requestSite(String source, int tid, int index, String sign, boolean hd)
    {
        VideoSite site = null;
        try
        {
            site = VideoApi.getInstance().getMp4ScriptById(source, tid, index, sign, hd);
        }
        catch (ServiceException exception)
        {
        }

        return (site != null && site.sites != null) ? site : null;
    }

    /**
     * Loads a site for a live video and caches it under the video's id, not its live id, so a
     * later getCachedSite(video.id) finds it.
     */
    public static class VideoSiteTask extends BackgroundTask {

        private VideoInfo info;
        private int sourceId;
        private boolean vip;
        private SiteCallback callback;
        private EventBus listener;
        private VideoSite site;

        public VideoSiteTask(VideoInfo info, int sourceId, boolean vip, SiteCallback callback)
        {
            this.info = info;
            this.sourceId = sourceId;
            this.vip = vip;
            this.callback = callback;
        }

        @Override
        public void runTask()
        {
            site = LiveVideoSiteLoader.loadLiveSite(this.info.videoLiveId, this.sourceId, this.info.videoLiveCategory, this.vip);
            boolean success = (site != null && site.sites != null && site.sites.length > 0);
            if (success)
            {
                VideoSiteCache.cacheSite(this.site, this.info.id, this.sourceId);
                // The VideoInfo is cached alongside the site on success.
                VideoInfoCache.putVideo(this.info);
                if (this.listener != null)
                    this.listener.post(this.site);
                else
                    this.callback.onSiteLoaded(this.site);
              }
            else{
            	// On failure the callback receives null, so implementations must handle a null
            	// site.
            	RequestError error = new RequestError(1012, null);
                if (this.listener != null)
                    this.listener.post(error);
                else
                	this.callback.onSiteLoaded(null);
            }

        }
    }

    /**
     * Invoked from the task's runTask with the loaded site, or with null when loading failed.
     */
    public interface SiteCallback
    {
        public void onSiteLoaded(VideoSite site);
    }

    /**
     * typeId holds the video id and index the source index; time is the last write in
     * milliseconds.
     */
    private static class CacheEntry implements Serializable
    {
        private long time;
        private int typeId;
        private int index;
        private VideoSite site;
    }


    /**
     * Loads a site by the video's category and reports only through the EventBus, which must be
     * non-null since it is used without a check.
     */
    public static class VideoSiteEventTask extends BackgroundTask
    {
        private EventBus listener;
        private VideoInfo info;
        private int index;
        private boolean vip;
        private VideoSite site;

        public VideoSiteEventTask(EventBus listener, VideoInfo info, int index, boolean vip)
        {
            this.listener = listener;
            this.info = info;
            this.index = index;
            this.vip = vip;
        }
        @Override
        public void runTask()
        {
            this.site = VideoSiteByTypeLoader.loadSiteByType(this.info.category, this.info.id, this.index, null, this.vip);
            boolean success = (this.site != null && this.site.sites != null && this.site.sites.length > 0);
            LogUtil.logMessage("video_site", "work: success=" + success);
            if (success)
            {
                VideoSiteCache.cacheSite(this.site, this.info.id, this.index);
                VideoInfoCache.putVideo(this.info);
                this.listener.post(this.site);
                LogUtil.logMessage("video_site", "work: mVideoSite=" + this.site);
            }
            else
            {
                RequestError error = new RequestError(1012, null);
                this.listener.post(error);
                LogUtil.logMessage("video_site", "work: error=" +error);
            }
        }
    }
}
