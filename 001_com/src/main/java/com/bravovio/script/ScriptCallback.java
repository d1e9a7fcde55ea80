package com.bravovio.script;

import android.os.Bundle;

import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;

/**
 * Callback of a site script run: the resolved result of ScriptUtils.resolveAsync, and the url of a
 * pending segment fetched later through resolveUrl. Return true from either when it was handled.
 */
public abstract class ScriptCallback implements ResultCallback {

    public abstract boolean onScriptResult(ScriptResult result, Bundle args);

    public abstract boolean onUrlResolved(String url, Bundle args);

    @Override
    public boolean onResult(ScriptResult result, Bundle extras) {
        return onScriptResult(result, extras);
    }

    /**
     * Fetches the url of one segment of result on the script queue and hands it to onUrlResolved.
     */
    public void resolveUrl(final ScriptResult result, final int segment, final Bundle args) {
        TaskExecutor.executeOnQueue("script", new BackgroundTask() {
            @Override
            public void runTask() {
                onUrlResolved(ScriptUtils.getSegmentUrl(result, segment), args);
            }
        });
    }
}
