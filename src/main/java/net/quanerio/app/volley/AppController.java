/*
 * Keeps one Volley RequestQueue and one ImageLoader for the whole process, each built the first
 * time it is used. Both are reached through a static instance that is set when the application
 * starts. Every request passes through a URL rewriter that can send it to another server. The
 * loader keeps bitmaps in an in-memory LRU cache sized from the VM's heap limit.
 */
package net.quanerio.app.volley;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application: one Volley request queue and image loader for every screen and adapter.
 */
public class AppController extends Application {

    private static AppController mInstance;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before any activity is created, so getInstance returns this object anywhere
        // in the app after start.
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        // The queue is created on the first request or image load. The property is read only at
        // that point, so setting quanerio.server later has no effect on this queue.
        if (mRequestQueue == null) {
            // With the setting quanerio.server (say http://127.0.0.1:8080) every request, pictures
            // too, goes to that server with its path and query kept; unset, URLs go out as written.
            final String server = System.getProperty("quanerio.server");
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String url) {
                    return server == null ? url : server + url.replaceFirst("^[a-z]+://[^/]*", "");
                }
            }));
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // Pictures are kept in memory, up to an eighth of what the VM may use.
            final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    // sizeOf must use the same unit as the limit, which is why it returns the
                    // bitmap's byte count rather than 1 per entry.
                    return bitmap.getByteCount();
                }
            };
            // The loader shares the rewriting queue, so pictures follow quanerio.server too.
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return bitmaps.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    bitmaps.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    /**
     * The first call builds the queue. Listeners of the added request run later on the main
     * thread.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
