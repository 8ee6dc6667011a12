package com.Evdalio.Fantaisie.Screen.Lock.Insurance.volley;

import android.app.Application;
import android.text.TextUtils;

import com.a.a.a.h;
import com.a.a.a.k;
import com.a.a.l;
import com.a.a.m;

/*
  Singleton class for adding all Volley request into a Queue
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private m mRequestQueue;
    private h mImageLoader;

    private static AppController mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this has run.
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public m getRequestQueue() {
        if (mRequestQueue == null) {
            // Built on first use from the application context, and every later call reuses the
            // same queue.
            mRequestQueue = k.a(getApplicationContext());
        }

        return mRequestQueue;
    }

    public h getImageLoader() {
        // Makes sure mRequestQueue is set before the loader is built on it.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new h(mRequestQueue, new LruBitmapCache());
        }
        return this.mImageLoader;
    }

    public <T> void addToRequestQueue(l<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().a(req);
    }

    public <T> void addToRequestQueue(l<T> req) {
        req.setTag(TAG);
        getRequestQueue().a(req);
    }

    public void cancelPendingRequests(Object tag) {
        // If no request was ever queued there is nothing to cancel, and this avoids creating the
        // queue just to cancel.
        if (mRequestQueue != null) {
            mRequestQueue.a(tag);
        }
    }
}
