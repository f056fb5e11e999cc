// Stand-in for the Volley fork (not served): the base of the two requests the app makes. A request
// sends itself; cancel() stops its answer from being delivered.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

public abstract class Request<T> {

    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private volatile boolean canceled;

    public void cancel() {
        canceled = true;
    }

    /** Runs the answer on the main thread unless the request has been cancelled by then. */
    protected void deliver(final Runnable answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!canceled) {
                    answer.run();
                }
            }
        });
    }
}
