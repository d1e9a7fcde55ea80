/*
 * Runs a RecordingTask through TaskExecutor on named queues and checks the order of its hooks. A
 * task whose runTask throws gets onFailure, then onCancelled, then onFinished; a normal task gets
 * run and then finished. The latch counts down in onFinished, so the test waits on it rather than
 * on a thread.
 */
package com.bravovio.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysato.tv.ScreenTexts;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BackgroundTaskTest {

    private static class RecordingTask extends BackgroundTask {
        /**
         * Synchronized, because the hooks run on executor threads while the test reads the list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        final boolean fail;

        RecordingTask(boolean fail) {
            this.fail = fail;
        }

        @Override
        protected void runTask() {
            calls.add("run");
            if (fail) {
                throw new IllegalStateException();
            }
        }

        @Override
        protected void onFailure() {
            calls.add("failure");
        }

        @Override
        protected void onCancelled() {
            calls.add("cancelled");
        }

        @Override
        protected void onFinished() {
            calls.add("finished");
            done.countDown();
        }
    }

    @Test
    public void aThrowingTaskReportsFailureThenCancelThenFinish() throws Exception {
        RecordingTask task = new RecordingTask(true);
        TaskExecutor.execute("other", task);
        assertTrue(task.done.await(ScreenTexts.PATIENCE.getSeconds(), TimeUnit.SECONDS));
        assertEquals("[run, failure, cancelled, finished]", task.calls.toString());
    }

    @Test
    public void aQueuedTaskIsNotQueuedAgainByStart() throws Exception {
        RecordingTask task = new RecordingTask(false);
        // A queued task gets a positive id.
        int id = TaskExecutor.execute("kankan", task);
        assertTrue(id > 0);
        // start on a task that is already queued returns the same id instead of queuing it again.
        assertEquals(id, task.start());
        assertTrue(task.done.await(ScreenTexts.PATIENCE.getSeconds(), TimeUnit.SECONDS));
        // Leaves time for a second run, had one been queued, to add its calls before the check.
        Thread.sleep(100);
        assertEquals("[run, finished]", task.calls.toString());
    }
}
