/*
 * Runs network and database loads off the caller's thread and reports their results. Each factory
 * method builds a BackgroundTask, submits it to the "kankan" queue set up in the static block, and
 * returns it. API tasks hand a result to ContentCache, FilterCache, SearchCache or VideoCache, or
 * clear the pending entry when the request fails, passing the task's taskId in both cases. They
 * then send a broadcast with a success flag and the request keys. Tasks built with an EventBus
 * post the loaded object, or a RequestError, to it instead of broadcasting, and search keywords
 * are kept in preferences as one joined string.
 */
package com.sysato.tv.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.service.VideoApi;
import com.sysato.service.error.ServiceException;
import com.sysato.service.types.AllType;
import com.sysato.service.types.ApiItemsResult;
import com.sysato.service.types.ApiVideoResult;
import com.sysato.service.types.FilterList;
import com.sysato.service.types.HomeRecommend;
import com.sysato.service.types.SearchResult;
import com.sysato.tv.cache.FilterCache;
import com.sysato.tv.cache.SearchCache;
import com.sysato.tv.cache.VideoCache;
import com.sysato.tv.helper.video.VideoInfoLoader;
import com.sysato.tv.models.api.video.VideoInfo;
import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class CacheTasks {

	// Log tag; also separates the keywords stored in the search history.
	private static final String TAG = "com.sysato.tv.util.ad";
    /**
     * Empty list used as the year filter for the "variety" type, so that type makes no years
     * request.
     */
    private static final FilterList varietyFilter;
    static {
      // Creates the queue every factory here submits to; the static block runs before any method
      // of the class is used, so the queue exists before the first execute.
      TaskExecutor.initQueue("kankan", -1);
      varietyFilter = new FilterList();
    }


    /**
     * Loads on the calling thread, unlike the task factories; ids of zero or below return null
     * without a lookup.
     */
    public static VideoInfo getVideoInfo(int videoId)
    {
        if (videoId > 0)
        {
            return VideoInfoLoader.loadVideoInfo(videoId);
        }
        else
        {
            return null;
        }
    }
    /**
     * The returned task is already submitted; the outcome arrives through the get_home_suggest
     * broadcast, not through the return value.
     */
    public static BackgroundTask homeSuggestTask(Context context)
    {
      HomeSuggestTask task = new HomeSuggestTask(context);
      TaskExecutor.execute("kankan", task);
      return task;
    }

    public static BackgroundTask filterTask(Context context, String type)
    {
        FilterTask task = new FilterTask(context, type);
        TaskExecutor.execute("kankan", task);
        return task;
    }

    /**
     * type is the search keyword and imsi the page number passed to SearchTask.
     */
    public static BackgroundTask searchTask(Context context, String type, int imsi)
    {
        SearchTask task = new SearchTask(context, type, imsi);
        TaskExecutor.execute("kankan", task);
        return task;
    }

    /**
     * Arguments are passed by position: subType fills ItemsTask's sort and page fills its subType.
     */
    public static BackgroundTask itemsTask(Context context, String type, String category, int subType, int page)
    {
        ItemsTask task = new ItemsTask(context, type, category, subType, page);
        TaskExecutor.execute("kankan", task);
        return task;
    }

    public static BackgroundTask videoTask(Context context, String type, String category, int sort, int subType, String area, String year, int page)
    {
        VideoTask task = new VideoTask(context, type, category, sort, subType, area, year, page);
        TaskExecutor.execute("kankan", task);
        return task;
    }

    /**
     * Ids of zero or below start nothing and return null; otherwise the VideoInfo or a
     * RequestError is later posted to eventBus.
     */
    public static BackgroundTask videoInfoTask(EventBus eventBus, int videoId)
    {
        if (videoId > 0)
        {
            VideoInfoTask task = new VideoInfoTask(eventBus, videoId);
            TaskExecutor.execute("kankan", task);
            return task;
        }
        else
        {
            return null;
        }
    }
    /**
     * Prepends the keyword and lets saveSearchHistory drop later duplicates, so a repeated keyword
     * moves to the front. Example: saved history b, a plus keyword a gives the list a, b, a, which
     * is stored as a then b.
     */
    public static void addSearchHistory(String keyword)
    {
        String[] keywords = getSearchHistory();
        ArrayList<String> list = new ArrayList<String>();
        int i;
        if (keywords != null)
        {
            for (i = 0; i < keywords.length; i++)
                list.add(keywords[i]);
        }
        list.add(0, keyword);
        saveSearchHistory(list);
    }

    /**
     * Returns null, never an empty array, when nothing is saved; otherwise the stored string split
     * at the separator, newest keyword first.
     */
    public static String[] getSearchHistory()
    {
        String saved = PrefsUtil.getString("search_history", "");
        return (saved.equals("")) ? null : saved.split(TAG);
    }

    public static BackgroundTask allTypeTask(Context context)
    {
      AllTypeTask task = new AllTypeTask(context);
      TaskExecutor.execute("kankan", task);
      return task;
    }

    /**
     * A null or empty list stores an empty string, which clears the history. Otherwise keywords
     * are joined in list order, each kept only at its first position.
     */
    public static void saveSearchHistory(ArrayList<String> list)
    {
      String keyword = "";
      if ((list != null) && (list.size() != 0)) {
        int count = 0;
        ArrayList<String> unique = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
          // contains compares with equals, so only exact matches, case included, count as
          // duplicates.
          if (!unique.contains(list.get(i))) {
            unique.add(list.get(i));
            // The separator goes before every keyword but the first, so the stored string neither
            // starts nor ends with it.
            keyword += (count > 0 ? TAG : "") + list.get(i);
            count++;
          }
        }
      }
      PrefsUtil.putString("search_history", keyword);
    }

    /**
     * User ids of zero or below start no task and return null.
     */
    public static BackgroundTask dbVideoListTask(EventBus eventBus, int userId)
    {
        if (userId > 0)
        {
            DbVideoListTask task = new DbVideoListTask(eventBus, userId);
            TaskExecutor.execute("kankan", task);
            return task;
        }
        else
        {
            return null;
        }
    }

    /**
     * Loads the menu of all types into ContentCache and broadcasts get_all_type with the outcome.
     */
    private static class AllTypeTask extends BackgroundTask {
      public AllTypeTask(Context context) {
        super(context);
      }

      @Override
      public void runTask() {
        AllType allType = null;
        // A ServiceException is dropped here; allType stays null and the clear branch below runs.
        try {
          allType=VideoApi.getInstance().getMenu();
        } catch (ServiceException e) {
        	
        }
        // Either branch settles this task's pending entry in ContentCache before the broadcast, so
        // a receiver seeing success true finds the cache already updated.
        if (allType != null)
          ContentCache.setAllType(this.taskId, allType);
        else {
          ContentCache.clearAllTypePending(this.taskId);
        }
        Intent intent = new Intent("com.sysato.tv.intent.action.get_all_type");
        intent.putExtra("success", allType != null);
        this.context.sendBroadcast(intent);
      }

      /**
       * BackgroundTask's failure hook: clears the pending entry and broadcasts success false, as
       * runTask does when the request fails.
       */
      @Override
      protected void onFailure() {
        ContentCache.clearAllTypePending(this.taskId);
        Intent intent = new Intent("com.sysato.tv.intent.action.get_all_type");
        intent.putExtra("success", false);
        this.context.sendBroadcast(intent);
      }
    }

    /**
     * Reads the user's watch history from the database and posts the list to the EventBus.
     */
    private static class DbVideoListTask extends BackgroundTask {
      private EventBus listener;
      private int mUserId;

      /**
       * Takes no Context and reports through the EventBus instead of a broadcast.
       */
      public DbVideoListTask(EventBus listener, int userId) {
        this.listener = listener;
        this.mUserId = userId;
      }

      @Override
      protected void runTask() {
        // Without a listener the result could not be delivered, so the database is not read.
        if (this.listener == null) {
          return;
        }
        ArrayList<WatchHistory> list = VideoDao.getHistoryList(this.mUserId);
        // A null list posts nothing, so subscribers receive no event for that case.
        if (list != null)
          this.listener.post(list);
      }
    }

    /**
     * Loads the year, area and tag lists for one type and hands all three to FilterCache together.
     */
    private static class FilterTask extends BackgroundTask {
      private String type;

      public FilterTask(Context context, String type) {
        super(context);
        this.type = type;
      }

      @Override
      public void runTask() {
        FilterList areaList;
        FilterList tagList;
        FilterList dateList;
        boolean loaded;
        // All three requests share one try, so an exception in any of them discards lists already
        // fetched and sets loaded to false.
        try {
          VideoApi api = VideoApi.getInstance();
          // For "variety" the shared empty varietyFilter is used as the year list and no years
          // request is made.
          dateList = "variety".equals(this.type) ? varietyFilter : api.getAllYears(this.type);
          areaList = api.getAllAreas(this.type);
          tagList = api.getAllTags(this.type);
          loaded = true;
        } catch (ServiceException e) {
          dateList = null;
          areaList = null;
          tagList = null;
          loaded = false;
        }
        if (loaded)
          FilterCache.onFiltersLoaded(this.type, this.taskId, dateList.items, areaList.items, tagList.items);
        else {
          FilterCache.cancelFilterLoad(this.type, this.taskId);
        }
        // The type extra lets receivers tell which type's filters were settled.
        Intent intent = new Intent("com.sysato.tv.intent.action.get_filter_cache");
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", loaded);
        bundle.putString("type", this.type);
        intent.putExtras(bundle);
        this.context.sendBroadcast(intent);
      }
    }

    /**
     * Loads the item list for a type, category and sort into ContentCache and broadcasts
     * get_item_cache.
     */
    public static class ItemsTask extends BackgroundTask
    {
        private String type;
        private String category;
        private int sort;
        private int subType;

        public ItemsTask(Context context, String type, String category, int sort, int subType)
        {
            super(context);
            this.type = type;
            this.category = category;
            this.sort = sort;
            // A subType of 0 is replaced with -1 before it reaches the API; other values pass
            // through unchanged.
            this.subType = (subType == 0 ? -1 : subType);
        }

        @Override
        public void runTask()
        {
            ApiItemsResult itemResult = null;

            try
            {
                itemResult = VideoApi.getInstance().fetchSubtypeVideos(this.type, this.category, this.sort, this.subType);
            }
            catch (ServiceException ignored)
            {

            }

            if (itemResult != null)
            {
                // The cache is keyed by type, category and sort; subType is not part of the key.
                ContentCache.setItemsResultByKey(this.type, this.category, this.sort, this.taskId, itemResult);
            }
            else
            {
                ContentCache.clearItemPendingByKey(this.type, this.category, this.sort, this.taskId);
            }

            Intent intent = new Intent("com.sysato.tv.intent.action.get_item_cache");
            intent.putExtra("success", itemResult != null);
            intent.putExtra("type", this.type);
            // The sub_type extra carries the sort field, not subType.
            intent.putExtra("sub_type", this.sort);
            this.context.sendBroadcast(intent);
        }

        /**
         * The failure broadcast carries only success false, without the type and sub_type extras.
         */
        @Override
        protected void onFailure()
        {
            ContentCache.clearItemPendingByKey(this.type, this.category, this.sort, this.taskId);
            Intent intent = new Intent("com.sysato.tv.intent.action.get_item_cache");
            intent.putExtra("success", false);
            this.context.sendBroadcast(intent);
        }
    }

    /**
     * Fetches the home recommendations into ContentCache and broadcasts get_home_suggest with the
     * outcome.
     */
    private static class HomeSuggestTask extends BackgroundTask {
      public HomeSuggestTask(Context context) {
        super(context);
      }

      @Override
      public void runTask() {
        HomeRecommend recommend = null;
        // A ServiceException leaves recommend null and routes to the clear branch.
        try {
          recommend = VideoApi.getInstance().getRecommendVideos();
        } catch (ServiceException e) {
        }
        if (recommend != null)
          ContentCache.setHomeRecommend(this.taskId, recommend);
        else {
          ContentCache.clearHomeRecommendPending(this.taskId);
        }
        Intent intent = new Intent("com.sysato.tv.intent.action.get_home_suggest");
        intent.putExtra("success", recommend != null);
        this.context.sendBroadcast(intent);
      }

      @Override
      protected void onFailure() {
        ContentCache.clearHomeRecommendPending(this.taskId);
        Intent intent = new Intent("com.sysato.tv.intent.action.get_home_suggest");
        intent.putExtra("success", false);
        this.context.sendBroadcast(intent);
      }
    }

    /**
     * Runs one page of a keyword search and files the result in SearchCache under the keyword.
     */
    private static class SearchTask extends BackgroundTask
    {
        private String keyword;
        private int page;

        public SearchTask(Context context, String keyword, int page)
        {
            super(context);
            this.keyword = keyword;
            this.page = page;
        }

        @Override
        public void runTask()
        {
            SearchResult result = null;
            try {
				result = VideoApi.getInstance().searchVideos(this.keyword, this.page);
			} catch (ServiceException e) {
				// The exception is logged and result stays null, which the check below treats as
				// failure.
				LogUtil.logError(CacheTasks.TAG, "SearchVideoTask: Exception doing search video.", e);
			}

            Intent intent;
            boolean success;

            // A returned result still counts as failed unless isSuccess reports true; in that case
            // the pending search is cancelled just as if the request had thrown.
            if ((result != null) && (result.isSuccess()))
            {
                SearchCache.onSearchResult(this.keyword, this.taskId, result);
                intent = new Intent("com.sysato.tv.intent.action.get_search_cache");
                success = true;
            }
            else
            {
                SearchCache.cancelSearchLoad(this.keyword, this.taskId);
                intent = new Intent("com.sysato.tv.intent.action.get_search_cache");
                success = false;
            }

            intent.putExtra("success", success);
            // All searches share one action, so search_word lets receivers match the broadcast to
            // the keyword they asked for.
            intent.putExtra("search_word", this.keyword);
            this.context.sendBroadcast(intent);
        }

        @Override
        protected void onFailure()
        {
            SearchCache.cancelSearchLoad(this.keyword, this.taskId);
            Intent intent = new Intent("com.sysato.tv.intent.action.get_search_cache");
            intent.putExtra("success", false);
            intent.putExtra("search_word", this.keyword);
            this.context.sendBroadcast(intent);
        }
    }

    /**
     * Fetches a filtered video list, files it in VideoCache under its filter keys and broadcasts
     * get_video_cache.
     */
    public static class VideoTask extends BackgroundTask
    {
        private String type;
        private String category;
        private int sort;
        private int subType;
        private String year;
        private String area;
        private int page;

        public VideoTask(Context context, String type, String category, int sort, int subType, String area, String year, int page)
        {
            super(context);
            this.type = type;
            this.category = category;
            this.sort = sort;
            this.subType = subType;
            this.area = area;
            this.year = year;
            // A page of 0 is sent as -1; other pages pass through unchanged.
            this.page = (page == 0 ? -1 : page);
        }

        @Override
        public void runTask()
        {
            ApiVideoResult result = null;
            try
            {
                // The API takes area before year, while the VideoCache calls below take year
                // before area.
                result = VideoApi.getInstance().fetchVideos(this.type, this.category, this.sort, this.subType, -1, this.area, this.year, this.page);
            }
            catch (ServiceException ex)
            {
                LogUtil.logError(CacheTasks.TAG, "GetVideoTask: Exception doing search video.", ex);
            }

            if (result != null)
            {
                // page is not passed to VideoCache, so the cache sees the same keys for every page
                // of one filter.
                VideoCache.onVideosLoaded(this.type, this.category, this.sort, this.subType, this.year, this.area, this.taskId, result);
            }
            else
            {
                VideoCache.cancelVideoLoad(this.type, this.category, this.sort, this.subType, this.year, this.area, this.taskId);
            }
            Intent intent = new Intent("com.sysato.tv.intent.action.get_video_cache");
            intent.putExtra("success", result != null);
            intent.putExtra("type", this.type);
            // The extras rename fields: order carries sort and tag carries subType.
            intent.putExtra("order", this.sort);
            intent.putExtra("tag", this.subType);
            intent.putExtra("year", this.year);
            intent.putExtra("area", this.area);
            this.context.sendBroadcast(intent);
        }
    }

    /**
     * Loads one video's details and posts either the VideoInfo or a RequestError to the EventBus.
     */
    private static class VideoInfoTask extends BackgroundTask
    {
        private EventBus listener;
        private VideoInfo videoInfo;
        private int videoId;

        public VideoInfoTask(EventBus listener, int videoId)
        {
            this.listener = listener;
            this.videoId = videoId;
        }

        @Override
        public void runTask()
        {
            // With no listener nothing could receive the result, so the load is skipped.
            if (this.listener == null)
            {
                return;
            }

            this.videoInfo = VideoInfoLoader.loadVideoInfo(this.videoId);
            if (this.videoInfo != null)
            {
                this.listener.post(this.videoInfo);
            }
            else
            {
                // Subscribers tell failure from success by the type of the posted object; 1011 is
                // the code this task attaches when no VideoInfo was loaded.
                RequestError error = new RequestError(1011, null);
                this.listener.post(error);
            }
        }
    }
}
