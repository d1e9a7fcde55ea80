/*
 * Carries one resolve outcome, with segment urls, their durations in milliseconds and extra native
 * data, plus the handle and busy flag that release and segment fetches coordinate on.
 */
package com.bravovio.script;

public class ScriptResult {

    public String[] urls;
    public String[][] backupUrls;
    public int[] durations;
    public String suffix;
    public String[] headers;
    public int[] bytes;
    public int handle = 0;
    public boolean busy = false;

    public ScriptResult() {

    }

    public ScriptResult(int count) {
        if (count > 0) {
            urls = new String[count];
            durations = new int[count];
        }

        handle = 0;
        busy = false;
    }
}
