/*
 * Application subclass that keeps a static reference to itself and creates one Volley request
 * queue on first use. Requests are tagged as they are queued, so a whole tag group can be
 * cancelled at once.
 */
package it.proxima.prowebmobile.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: it holds the one Volley queue that every Connection uses.
 */
public class ConnectionController extends Application {

    public static final String TAG = "GenericRequest";

    private static ConnectionController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set when the process starts; getInstance returns null if it is called before this runs.
        mInstance = this;
    }

    public static synchronized ConnectionController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        addToRequestQueue(req, TAG);
    }

    public void cancelPendingRequests(Object tag) {
        // With no queue created yet there is nothing to cancel, and the check avoids creating a
        // queue just to cancel on it.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
