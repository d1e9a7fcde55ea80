/*
 * Stand-in for the crash-reporting SDK's entry point (not served by any registry here).
 * It keeps the kits it is given and sends nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final List<Kit> kits = new ArrayList<Kit>();

    public static synchronized void with(Context context, Kit... newKits) {
        kits.addAll(Arrays.asList(newKits));
    }
}
