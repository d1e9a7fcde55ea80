/*
 * Stand-in for the CIBN P2P SDK (cn.cibntv.truecolor), which no registry serves. There is no P2P
 * network here: a play request is accepted and never answered, so callers run their own retry and
 * error path. Only the members the app calls are present.
 */
package cn.cibntv.truecolor;

import android.content.Context;

public class CibnP2pManager {

    public static void init(Context context, boolean debug) {
    }

    public static void startP2pPlay(Context context, String videoId, String userId, String isTrySee,
                                    int trySeeMillis, int type, OnStartP2pPlayListener listener) {
        // No P2P network: the listener is never called.
    }

    public static void stopP2pPlay(Context context) {
    }

    public static void destroy() {
    }
}
