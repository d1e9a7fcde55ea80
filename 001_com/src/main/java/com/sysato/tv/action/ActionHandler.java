/*
 * Handlers implement paired start and stop calls, each given a Context and Bundle.
 */
package com.sysato.tv.action;

import android.content.Context;
import android.os.Bundle;

public interface ActionHandler {

    void start(Context context, Bundle bundle);

    void stop(Context context, Bundle bundle);
}
