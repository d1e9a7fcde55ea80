/*
 * Test screen with four buttons that drive ApkDownloadManager. Add creates a download record with
 * the next numeric id and starts it, start resumes that record by id, stop cancels it by id, and
 * delete removes it. The taskInfo field carries the record from the last add to the other three
 * buttons, so start and stop do nothing until add has run in this activity instance.
 */
package com.sysato.tv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sysato.db.ApkDb.ApkDownloadInfo;
import com.sysato.download.task.ApkDownloadManager;
import com.sysato.tvbox.R;

import java.util.List;

public class DownloadTestActivity extends Activity {

    private Button addTaskButton;
    private Button startTaskButton;
    private Button stopTaskButton;
    private Button deleteTaskButton;

    /**
     * Set only by the add button, and read by start, stop and delete.
     */
    private ApkDownloadInfo taskInfo;
    private String downloadUrl = "http://www.muzhiwan.com/index.php?action=common&opt=downloadstat&vid=122936";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_test);

        addTaskButton = (Button) findViewById(R.id.add_task_btn);
        startTaskButton = (Button) findViewById(R.id.start_task_btn);
        stopTaskButton = (Button) findViewById(R.id.stop_task_btn);
        deleteTaskButton = (Button) findViewById(R.id.delete_task_btn);

        addTaskButton.setOnClickListener(addTaskListener);
        startTaskButton.setOnClickListener(startTaskListener);
        stopTaskButton.setOnClickListener(stopTaskListener);
        deleteTaskButton.setOnClickListener(deleteTaskListener);
    }

    private View.OnClickListener addTaskListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Base id used when the download list is empty, so the first new id is 1000002 after
            // the increment below.
            int maxTaskId = 1000001;
            List<ApkDownloadInfo> downloads = ApkDownloadManager.getDownloadList();
            if (downloads.size() > 0) {
                // Ids are stored as strings, and Integer.parseInt throws NumberFormatException if
                // any scanned id is not a decimal integer.
                maxTaskId = Integer.parseInt(downloads.get(0).id);
            }
            // Keeps the largest id seen. For example, with ids 1000005 and 1000003 (size 2),
            // element 0 seeds 1000005, i=0 scans j=0..1 and keeps 1000005, and i=1 scans nothing,
            // so the new id is 1000006.
            for (int i = 0; i < downloads.size(); i++) {
                for (int j = i; j < downloads.size() - i; j++) {
                    int currentId = Integer.parseInt(downloads.get(j).id);
                    if (currentId > maxTaskId) {
                        maxTaskId = currentId;
                    }
                }
            }
            maxTaskId += 1;
            ApkDownloadInfo taskInfo = new ApkDownloadInfo();
            taskInfo.id = String.valueOf(maxTaskId);
            taskInfo.name = "title" + maxTaskId;
            taskInfo.url = downloadUrl;
            // Stored in the field so start, stop and delete act on this newly added task.
            DownloadTestActivity.this.taskInfo = taskInfo;

            ApkDownloadManager.startDownload(DownloadTestActivity.this, taskInfo);
        }
    };

    private View.OnClickListener startTaskListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (taskInfo == null) {
                return;
            }
            ApkDownloadManager.resumeDownload(DownloadTestActivity.this, taskInfo.id);
        }
    };

    private View.OnClickListener stopTaskListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (taskInfo == null) {
                return;
            }
            ApkDownloadManager.cancelDownload(DownloadTestActivity.this, taskInfo.id);
        }
    };

    private View.OnClickListener deleteTaskListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ApkDownloadManager.deleteDownload(DownloadTestActivity.this, taskInfo);
        }
    };
}
