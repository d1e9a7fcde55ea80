/*
 * Test screen for the download helper, with four buttons that add, start, stop and delete a
 * download task. The add button builds a task record with a new numeric id and the fixed download
 * URL, keeps it in currentDownloadInfo, and passes it to DownloadHelper. The start, stop and
 * delete buttons then act on that kept task, and start and stop do nothing until add has been
 * pressed.
 */
package com.sysato.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.sysato.db.ApkDb.ApkDownloadInfo;
import com.sysato.download.manager.DownloadHelper;
import com.sysato.tvbox.R;

import java.util.List;

public class DownloadTestActivity extends Activity {
    private Button addTaskButton = null;
    private Button startTaskButton = null;
    private Button stopTaskButton = null;
    private Button deleteTaskButton = null;

    /**
     * Every task added from this screen downloads this same URL; only the id and title differ.
     */
    private String downloadUrl = "http://www.muzhiwan.com/index.php?action=common&opt=downloadstat&vid=122936";
    /**
     * Last task created by the add button, null until then; the start, stop and delete listeners
     * all read it.
     */
    private ApkDownloadInfo currentDownloadInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, or they return null.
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

    /**
     * Builds the next task id from DownloadHelper's task list; each task id must parse as an int,
     * or Integer.parseInt throws NumberFormatException.
     */
    private OnClickListener addTaskListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            List<ApkDownloadInfo> list = DownloadHelper.getTaskList();
            // Base id used when the list is empty, so after the increment below the first task
            // gets 1000002.
            int id = 1000001;
            if (list.size() > 0) {
                // When tasks exist, the scan starts from the first task's id instead of the base
                // value.
                id = Integer.parseInt(list.get(0).id);
            }
            // Pick an id above every existing task id
            for (int i = 0; i < list.size(); i++) {
                for (int j = i; j < list.size() - i; j++) {
                    int newId = Integer.parseInt(list.get(j).id);
                    if (newId > id) {
                        id = newId;
                    }
                }
            }
            // Example: if the largest id the scan finds is 1000005, the new task becomes 1000006
            // with the title "title1000006".
            id++;
            ApkDownloadInfo download_info = new ApkDownloadInfo();
            download_info.id = String.valueOf(id);
            download_info.title = "title" + id;
            download_info.url = downloadUrl;
            currentDownloadInfo = download_info;
            DownloadHelper.addTask(DownloadTestActivity.this, download_info);
        }
    };
    private OnClickListener startTaskListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Start and stop pass only the kept task's id, and return early before the first add.
            if (currentDownloadInfo == null) return;
            DownloadHelper.startTask(DownloadTestActivity.this, currentDownloadInfo.id);
        }
    };

    private OnClickListener stopTaskListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (currentDownloadInfo == null) return;
            DownloadHelper.stopTask(DownloadTestActivity.this, currentDownloadInfo.id);
        }
    };
    private OnClickListener deleteTaskListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Unlike start and stop, delete passes the whole task record rather than its id.
            DownloadHelper.deleteTask(DownloadTestActivity.this, currentDownloadInfo);
        }
    };

}
