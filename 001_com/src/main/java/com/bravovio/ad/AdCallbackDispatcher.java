/*
 * Routes ad events, keyed by an integer request id, to the AdListener2 stored for that id in one
 * static SparseArray shared by the whole process. Each dispatch method looks up the listener for
 * the id and forwards exactly one event to it.
 */
package com.bravovio.ad;

import android.util.SparseArray;

class AdCallbackDispatcher {
    private static int nextRequestId = 0;
    /**
     * Maps each request id to its listener. Only removal takes the lock on this map; the dispatch
     * methods read it without locking.
     */
    private static final SparseArray<AdListener2> listeners = new SparseArray<>();

    static void removeListener(int requestId) {
        // Locking on the map itself makes removals from different threads take turns.
        synchronized (listeners) {
            listeners.delete(requestId);
        }
    }

    public static void dispatchStatus(int requestId, int statusCode) {
        // An id with no stored listener, including one already removed, makes this and every other
        // dispatch method do nothing.
        AdListener2 listener = listeners.get(requestId);
        if (listener != null) {
            // A status code is delivered as onAdShow, just as dispatchCode delivers onAdClicked
            // and dispatchExtra delivers onAdClosed.
            listener.onAdShow(statusCode);
        }
    }

    public static void dispatchAdFailed(int requestId, int reason, int detail) {
        AdListener2 listener = listeners.get(requestId);
        if (listener != null) {
            listener.onReceiveAdFailed(reason, detail);
        }
    }

    public static void dispatchMessage(int requestId, String message) {
        AdListener2 listener = listeners.get(requestId);
        if (listener != null) {
            listener.onAdMessage(message);
        }
    }

    public static void dispatchCode(int requestId, int code) {
        AdListener2 listener = listeners.get(requestId);
        if (listener != null) {
            listener.onAdClicked(code);
        }
    }

    public static void dispatchExtra(int requestId, int extra) {
        AdListener2 listener = listeners.get(requestId);
        if (listener != null) {
            listener.onAdClosed(extra);
        }
    }

    public static void dispatchAdReceived(int requestId, int vendorIndex) {
        AdListener2 listener = listeners.get(requestId);
        if (listener != null) {
            listener.onReceiveAd(vendorIndex);
        }
    }
}
