/*
 * Receives an asynchronous resolve outcome; returning false lets the caller release it.
 */
package com.bravovio.script;

import android.os.Bundle;

public interface ResultCallback {

    boolean onResult(ScriptResult result, Bundle extras);

}
