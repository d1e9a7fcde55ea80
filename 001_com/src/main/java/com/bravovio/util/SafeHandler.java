/*
 * Wraps an android Handler so that the Handler.Callback is reached only through a WeakReference:
 * messages go to the callback while it is reachable and are dropped once it is collected. The
 * SafeHandler itself keeps a strong reference to the callback, so the callback stays alive at
 * least as long as this object. The public methods forward directly to the inner handler. A doubly
 * linked list of CallbackNode objects, starting at the head sentinel and guarded by one shared
 * lock, pairs each Runnable with a WeakRunnable that unlinks its node before running it.
 */
package com.bravovio.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * 安全的Handler(防止内存泄露)
 */
public class SafeHandler {
    /**
     * Holds its runnable strongly, while its wrapper holds both the runnable and this node only
     * weakly. The runnable therefore stays reachable only while something references the node.
     */
    static class CallbackNode {
        // CallbackNode前后结点
        CallbackNode prev;
        CallbackNode next;

        final Runnable runnable;
        final WeakRunnable wrapper;

        Lock lock;

        /**
         * Constructor.
         * @param lock 链表共用的锁
         * @param runnable 本结点包裹的runnable
         */
        public CallbackNode(Lock lock, Runnable runnable) {
            this.runnable = runnable;
            this.lock = lock;

            wrapper = new WeakRunnable(new WeakReference<>(runnable),
                    new WeakReference<>(this));
        }

        /**
         * Unlinks the current node.
         *
         * @return the WeakRunnable of the current node.
         */
        public WeakRunnable unlink() {
            // Pointers change under the lock shared by the whole list, so unlinking neighbouring
            // nodes concurrently cannot corrupt the links. A second unlink does nothing because
            // next and prev are already null.
            lock.lock();
            try {
                if (next != null) {
                    next.prev = prev;
                }
                if (prev != null) {
                    prev.next = next;
                }
                next = null;
                prev = null;
            } finally {
                lock.unlock();
            }
            // The wrapper is returned so the caller still has it after the node has left the list.
            return wrapper;
        }

    }

    static class WeakRunnable implements Runnable {
        private final WeakReference<Runnable> runnableRef;
        private final WeakReference<CallbackNode> nodeRef;

        WeakRunnable(WeakReference<Runnable> runnableRef,
                     WeakReference<CallbackNode> nodeRef) {
            this.runnableRef = runnableRef;
            this.nodeRef = nodeRef;
        }

        @Override
        public void run() {
            // Both references are read before anything runs, so a collected runnable is skipped
            // while its node is still unlinked.
            Runnable runnable = runnableRef.get();
            CallbackNode info = nodeRef.get();
            // 无论是否存活，都需要unlink
            if (info != null) {
                info.unlink();
            }
            if (runnable != null) {
                runnable.run();
            }
        }

    }

    private static class WeakCallbackHandler extends Handler {
        private final WeakReference<Callback> callbackRef;

        WeakCallbackHandler() {
            super();
            callbackRef = null;
        }

        WeakCallbackHandler(Looper looper, WeakReference<Callback> callbackRef) {
            super(looper);
            this.callbackRef = callbackRef;
        }

        WeakCallbackHandler(WeakReference<Callback> callbackRef) {
            super();
            this.callbackRef = callbackRef;
        }

        @Override
        public void handleMessage(Message msg) {
            // The no-argument constructor leaves callbackRef null, so every message is ignored.
            if(callbackRef == null) {
                return;
            }
            Callback callback = callbackRef.get();
            // Once the callback has been collected, messages are dropped silently.
            if (callback == null) {
                return;
            }
            callback.handleMessage(msg);
        }
    }

    private Lock lock = new ReentrantLock();
    /**
     * The sentinel has a null runnable and shares the same lock that every node in the list must
     * use.
     */
    final CallbackNode head = new CallbackNode(lock, null);
    /**
     * This strong reference keeps the callback reachable while this SafeHandler is, even though
     * the inner handler holds it only weakly.
     */
    private final Handler.Callback callback;
    private final WeakCallbackHandler handler;// the handler.

    public SafeHandler() {
        callback = null;
        // Handler() binds to the calling thread's Looper, so this constructor must run on a thread
        // that has one.
        handler = new WeakCallbackHandler();
    }

    public SafeHandler(Handler.Callback callback) {
        this.callback = callback;
        handler = new WeakCallbackHandler(new WeakReference<>(callback));
    }

    public SafeHandler(Looper looper, Handler.Callback callback) {
        this.callback = callback;
        // The explicit looper decides which thread handleMessage runs on.
        handler = new WeakCallbackHandler(looper, new WeakReference<>(callback));
    }

    public final Message obtainMessage(int what) {
        return handler.obtainMessage(what);
    }

    public final void removeCallbacksAndMessages(Object token) {
        handler.removeCallbacksAndMessages(token);
    }

    public final boolean sendMessage(Message msg) {
        return handler.sendMessage(msg);
    }

    public final boolean sendEmptyMessage(int what) {
        return handler.sendEmptyMessage(what);
    }

    public final void removeMessages(int what) {
        handler.removeMessages(what);
    }
}
