package app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import w0.n_2;
import w0.o_2;

import x0.k_2;

/**
 * Process-wide singleton. Only the first context ever passed in is kept, and its application
 * context builds the queue.
 */
public class RequestQueueHolder {
    private static RequestQueueHolder instance;
    private static Context appContext;
    private o_2 requestQueue;

    private RequestQueueHolder(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
        new k_2(requestQueue, new k_2.a_2() {
            private final LruCache<String, Bitmap>
                    cache = new LruCache<String, Bitmap>(20);
        });
    }

    o_2 getRequestQueue() {
        if (requestQueue == null) {
            // Created lazily from the application context, not the context itself.
            requestQueue = x0.o_2.a(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * synchronized, so concurrent first calls build only one holder. getRequestQueue itself is not
     * synchronized.
     */
    static synchronized RequestQueueHolder getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueHolder(context);
        }
        return instance;
    }

    <T> void add(n_2<T> req) {
        getRequestQueue().a(req);
    }
}
