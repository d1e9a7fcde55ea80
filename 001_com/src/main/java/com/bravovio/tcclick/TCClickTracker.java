/*
 * Stores analytics events in a local database and posts the accumulated activity and event rows as
 * one JSON payload, deleting the posted rows once the request succeeds. init must run before
 * recording, because getInstance throws until then. init triggers a forced upload after a short
 * wait; each later recorded event triggers an upload only when the last success is more than 100
 * minutes old or never happened.
 */
package com.bravovio.tcclick;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;
import com.bravovio.tcclick.db.TCClickDatabase;
import com.bravovio.tcclick.db.entity.ActivityRecord;
import com.bravovio.tcclick.db.entity.EventRecord;
import com.bravovio.util.JsonEncoder;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebRequests;

import java.util.List;

public class TCClickTracker {
    private final static String TAG = TCClickTracker.class.getCanonicalName();
    private Application application;
    /**
     * Set once by init and never cleared.
     */
    private static TCClickTracker instance;

    private TCClickTracker() {}

    public static TCClickTracker getInstance() {
        if (instance == null) {
            throw new RuntimeException("instance not inited by activity");
        }
        return instance;
    }

    /**
     * Only the first call stores the application and starts the forced upload; later calls ignore
     * their activity and return the same instance.
     */
    public static TCClickTracker init(Activity activity) {
        if (instance == null) {
            instance = new TCClickTracker();
            instance.application = activity.getApplication();
            instance.uploadEvents(true);
        }
        return instance;
    }

    public static void track(Context context, String event) {
        // Uses the event name as param and value alike.
        recordEvent(context, event, event, event);
    }

    /**
     * An empty param becomes the event name, while value is stored as given. The row is inserted
     * before getInstance runs, so it is kept even when init never ran and the call then throws.
     */
    public static void recordEvent(Context context, String event, String param, String value) {
        if (TextUtils.isEmpty(param)) {
            param = event;
        }
        EventRecord record = new EventRecord();
        record.name = event;
        record.param = param;
        record.value = value;
        // Seconds since the epoch, truncated to int.
        record.createdAt = (int)(System.currentTimeMillis() / 1000);
        TCClickDatabase.getInstance(context).eventDao().insert(record);
        getInstance().uploadEvents(false);
    }

    public static void setDeviceId(String deviceId) {
        DeviceInfo.setDeviceId(deviceId);
    }

    private void uploadEvents(boolean force) {
        BackgroundTask task;
        if (force) {
            task = new UploadTask(application, true);
        } else {
            // skip when the last upload is less than 100 minutes ago
            long lastUpload = TCClickPrefs.getLastUploadTime(application);
            // The -1 default for never uploaded fails lastUpload > 0, so that case uploads.
            if (lastUpload > 0 && System.currentTimeMillis() - lastUpload <= 6000000) {
                // Example: an upload 90 minutes ago gives 5,400,000 ms, which is within 6,000,000,
                // so nothing is queued.
                return;
            }
            task = new UploadTask(application, false);
        }
        TaskExecutor.execute(task);
    }

    /**
     * Builds and posts the payload from every stored row, then deletes the rows it sent only if
     * the post returns a non-null result.
     */
    private class UploadTask extends BackgroundTask {

        /**
         * Nothing here notifies lock, so a forced upload waits the full 3 seconds unless
         * interrupted.
         */
        private final Object lock = new Object();

        private boolean waitFirst;
        /**
         * These two ids record the last row written into the payload and are passed to deleteUpTo
         * after a successful post; they stay 0 when the tables are empty.
         */
        private int lastActivityId;
        private int lastEventId;

        UploadTask(Context context, boolean waitFirst) {
            super(context);
            this.waitFirst = waitFirst;
        }

        /**
         * Produces {"timestamp":seconds, "device":...,
         * "data":{"activities":[...],"exceptions":[],"events":[...]}}, reading activities before
         * events.
         */
        private void buildPayload(Context context, StringBuilder sb) {
            sb.append("{\"timestamp\":");
            sb.append(System.currentTimeMillis() / 1000);
            sb.append(", \"device\":");
            sb.append(DeviceInfo.toJson(context));
            sb.append(", \"data\":{");

            sb.append("\"activities\":");
            appendActivities(context, sb);
            sb.append(",");

            sb.append("\"exceptions\":");
            // Exceptions are always sent as an empty array.
            sb.append("[]");
            sb.append(",");

            sb.append("\"events\":");
            appendEvents(context, sb);
            sb.append("}");
            sb.append("}");
        }

        /**
         * Each record is followed by a comma and the last one is removed afterwards, so two
         * records give "[{...},{...}]" and an empty table gives "[]".
         */
        private void appendActivities(Context context, StringBuilder sb) {

            List<ActivityRecord> records = TCClickDatabase.getInstance(context).activityDao().getAll();
            sb.append("[");
            if (records != null && records.size() > 0) {
                for (ActivityRecord record : records) {
                    lastActivityId = record.id;

                    sb.append("{");
                    sb.append("\"activity\":\"");
                    sb.append(record.activity);
                    sb.append("\",");

                    sb.append("\"start_at\":");
                    sb.append(record.startAt );
                    sb.append(",");

                    sb.append("\"end_at\":");
                    sb.append(record.endAt);
                    sb.append("}");
                    sb.append(",");
                }

                // The last comma in the builder is the one appended after the final record.
                int idx = sb.lastIndexOf(",");
                sb.deleteCharAt(idx);
            }
            sb.append("]");
        }

        private void appendEvents(Context context, StringBuilder sb) {
            List<EventRecord> records = TCClickDatabase.getInstance(context).eventDao().getAll();
            sb.append("[");
            if (records != null && records.size() > 0) {
                for (EventRecord record : records) {
                    lastEventId = record.id;

                    // Each string field is escaped before it is wrapped in quotes.
                    String name = JsonEscaper.escape(record.name);
                    String param = JsonEscaper.escape(record.param);
                    String value = JsonEscaper.escape(record.value);
                    String version = JsonEscaper.escape(record.version);

                    sb.append("{");
                    sb.append("\"name\":\"");
                    sb.append(name);
                    sb.append("\",");

                    sb.append("\"param\":\"");
                    sb.append(param);
                    sb.append("\",");

                    sb.append("\"value\":\"");
                    sb.append(value);
                    sb.append("\",");

                    sb.append("\"version\":\"");
                    sb.append(version);
                    sb.append("\",");

                    sb.append("\"created_at\":");
                    sb.append(record.createdAt);
                    sb.append("}");
                    sb.append(",");
                }

                int idx = sb.lastIndexOf(",");
                sb.deleteCharAt(idx);
            }
            sb.append("]");
        }

        @Override
        protected void runTask() {
            if (waitFirst) {
                synchronized (lock) {
                    try {
                        lock.wait(3000);
                    } catch (InterruptedException e) {
                    }
                }
            }

            final StringBuilder sb = new StringBuilder();
            buildPayload(context, sb);

            // The payload string goes through JsonEncoder.encode before it becomes the request
            // body.
            HttpRequest req = new HttpRequest(JsonEscaper.getUploadUrl(context))
                    .setMethod("POST")
                    .setSerialProcess(true)
                    .setAutoSwitchLine(true)
                    .setBody(JsonEncoder.encode(sb.toString()));
            // A failed upload keeps the rows for the next one.
            if (WebRequests.fetchObject(req, null) == null) {
                return;
            }

            // drop everything that was part of this upload
            TCClickDatabase.getInstance(context).activityDao().deleteUpTo(lastActivityId);
            TCClickDatabase.getInstance(context).eventDao().deleteUpTo(lastEventId);
            // Only a successful upload stamps the time, so after a failure the next recorded event
            // tries again.
            TCClickPrefs.setLastUploadTime(context, System.currentTimeMillis());
        }
    }
}
