/*
 * Fetches announcements by id from the server and either opens the first one in
 * AnnouncementActivity or stores the new ones in the local announcement table; it also reads
 * stored announcements back for an EventBus. Network results arrive in a WebCallback and are used
 * only when the result is non-null and successful. Database work runs in BackgroundTask subclasses
 * handed to TaskExecutor, which post or broadcast their results when done.
 */
package com.sysato.tv.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sysato.db.announcement.AnnouncementDao;
import com.sysato.tv.activity.AnnouncementActivity;
import com.sysato.tv.models.api.ApiPageAnnouncementResult;
import com.sysato.tv.network.TvApi;
import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class AnnouncementHelper {

    /**
     * Passed as the tag to TaskExecutor.executeWithTag, so every local load is submitted under
     * this class name.
     */
    private static String TAG = AnnouncementHelper.class.getCanonicalName();

    /**
     * Nothing happens on a null, unsuccessful or empty response. Only the first announcement of
     * the result is shown; the rest are ignored.
     */
    public static void showAnnouncement(final Activity activity, int id) {
        TvApi.loadAnnouncement(id, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                if (response != null && response.data != null) {
                    ApiPageAnnouncementResult result = (ApiPageAnnouncementResult)response.data;
                    if (result.isSuccess()) {
                        if (result.announcements != null && result.announcements.length > 0) {
                            ApiPageAnnouncementResult.Announcement announcement = result.announcements[0];
                            // jump to announcement
                            openAnnouncementPage(activity, announcement);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads every stored announcement off the calling thread and posts the resulting ArrayList on
     * the given EventBus, so subscribers must accept an ArrayList of Announcement.
     */
    public static void loadLocalAnnouncements(Context context, EventBus listener) {
        AnnouncementLoadTask task = new AnnouncementLoadTask(context, listener);
        TaskExecutor.executeWithTag(TAG, task);
    }

    public static void saveAnnouncements(final Activity activity, int id) {
        TvApi.loadAnnouncement(id, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                if (response != null && response.data != null) {
                    ApiPageAnnouncementResult result = (ApiPageAnnouncementResult)response.data;
                    if (result.isSuccess()) {
                        // Saving is handed to a background task so the database writes do not run
                        // inside the web callback.
                        TaskExecutor.execute(new AnnouncementSaveTask(activity, result));
                    }
                }
            }
        });
    }

    private static void openAnnouncementPage(Activity activity, ApiPageAnnouncementResult.Announcement announcement) {
        Intent intent = new Intent(activity, AnnouncementActivity.class);
        Bundle bundle = new Bundle();
        // The announcement travels as a Serializable extra under this key, and the receiving
        // activity must read the same key.
        bundle.putSerializable("com.sysato.tv.announcement", announcement);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    private static class AnnouncementLoadTask extends BackgroundTask {

        private Context context;
        private EventBus listener;

        private AnnouncementLoadTask(Context context, EventBus listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected void runTask() {
            ArrayList<ApiPageAnnouncementResult.Announcement> list = AnnouncementDao.getAnnouncements();
            listener.post(list);
        }
    }

    private static class AnnouncementSaveTask extends BackgroundTask {

        private Context context;
        private ApiPageAnnouncementResult result;

        private AnnouncementSaveTask(Context context, ApiPageAnnouncementResult result) {
            this.context = context;
            this.result = result;
        }

        @Override
        protected void runTask() {
            // exits is overwritten on each pass, so after the loop it holds the answer for the
            // last announcement only. new_news_id holds the id of the last one saved, or -1 if
            // none was saved.
            boolean exits = true;
            int new_news_id = -1;
            ApiPageAnnouncementResult.Announcement[] announcements = result.announcements;
            if (announcements != null && announcements.length > 0) {
                for (ApiPageAnnouncementResult.Announcement announcement : result.announcements) {
                    exits = AnnouncementDao.exists(announcement.id);
                    if (!exits) {
                        AnnouncementDao.save(announcement);
                        new_news_id = announcement.id;
                    }
                }
                // most_new_msg_id is written only when the final announcement in the array was
                // new. Example: for ids [5, 7] where 5 is new and 7 is already stored, 5 is saved
                // but the preference is left unchanged.
                if (!exits) {
                    PrefsUtil.putInt("most_new_msg_id", new_news_id);
                }
                // The update broadcast goes out whenever the array is non-empty, even if nothing
                // new was saved.
                Intent intent = new Intent();
                intent.setAction("com.sysato.tv.intent.action.update_system_notice");
                context.sendBroadcast(intent);
            }
        }
    }
}
