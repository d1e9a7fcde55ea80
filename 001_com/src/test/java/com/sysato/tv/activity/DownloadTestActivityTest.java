/*
 * Drives the download test screen's buttons against one task and checks what each click sends. The
 * add button must put a task at the head of ApkDownloadManager's list, and every click must start
 * a service whose intent carries a command, read here as one two-digit code. The manager is reset
 * and then reloaded from the app before the screen is built.
 */
package com.sysato.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.bravovio.SdkApplication;
import com.sysato.db.ApkDb.ApkDownloadDao;
import com.sysato.download.task.ApkDownloadManager;
import com.sysato.tvbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkApplication.class)
public class DownloadTestActivityTest {

    /**
     * Folds the two int extras into one number, type*10 + download_type: type 7 with download_type
     * 2 gives 72. A missing extra counts as -1, so an intent with neither extra gives -11.
     * download_type must stay within 0..9 for the code to be unambiguous.
     */
    private static int commandType(Intent intent) {
        return intent.getIntExtra("type", -1) * 10 + intent.getIntExtra("download_type", -1);
    }

    @Test
    public void theButtonsSendAddResumeCancelAndDeleteForOneTask() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A static field can outlive one test's application, so dbHelper is cleared by reflection
        // before load runs against this test's one.
        Field helper = ApkDownloadDao.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        ApkDownloadManager.load(app);
        DownloadTestActivity activity = Robolectric.buildActivity(DownloadTestActivity.class).setup().get();

        activity.findViewById(R.id.add_task_btn).performClick();
        assertEquals("1000002", ApkDownloadManager.getDownloadList().get(0).id);
        assertEquals(72, commandType(shadowOf(app).getNextStartedService()));

        activity.findViewById(R.id.stop_task_btn).performClick();
        assertEquals(32, commandType(shadowOf(app).getNextStartedService()));
        activity.findViewById(R.id.start_task_btn).performClick();
        assertEquals(62, commandType(shadowOf(app).getNextStartedService()));
        activity.findViewById(R.id.delete_task_btn).performClick();
        assertEquals(42, commandType(shadowOf(app).getNextStartedService()));
    }
}
