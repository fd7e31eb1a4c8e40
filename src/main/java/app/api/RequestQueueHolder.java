/*
 * Lazily creates one holder per process and, through it, one Volley RequestQueue that every
 * ApiClient request shares. The queue is built from the application context of the first Context
 * passed in.
 */
package app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestQueueHolder {
    private static RequestQueueHolder instance;
    private static Context appContext;
    private RequestQueue requestQueue;

    private RequestQueueHolder(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
        new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap>
                    cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Uses the application context, not the passed Context itself, for the queue's
            // lifetime.
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance. Once it exists, the
     * context passed on later calls is ignored.
     */
    static synchronized RequestQueueHolder getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueHolder(context);
        }
        return instance;
    }

    <T> void add(Request<T> req) {
        getRequestQueue().add(req);
    }
}
