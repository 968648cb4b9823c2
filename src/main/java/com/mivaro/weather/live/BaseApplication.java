/*
 * Application subclass that records itself as a process-wide singleton, lazily builds one shared
 * Volley request queue, and on startup initializes and registers the news and widget managers.
 * onCreate stops before any of that setup when resources are unavailable, because the process is
 * then killed. A static foreground flag is set and cleared from outside through markForeground and
 * markBackground.
 */
package com.mivaro.weather.live;

import android.os.Process;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mivaro.weather.live.news.NewsManager;
import com.mivaro.weather.live.widgets.WidgetManager;
import com.utility.DebugLog;

public class BaseApplication extends MultiDexApplication {

    public static final String TAG = "BaseApplication";

    private RequestQueue requestQueue;
    private static BaseApplication instance;
    private static boolean foreground;

    /**
     * Returns the instance stored by onCreate; if called before that, it constructs one itself.
     */
    public static synchronized BaseApplication getInstance() {
        if (null == instance) {
            instance = new BaseApplication();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        // Built on first use with the application context, then reused by every later call.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (isAppReplacing()) {
            return;
        }
        try {
            NewsManager.initialize(this);
        } catch (Exception ex) {
            // initialization failure is not fatal
        }
        // Runs even when initialize above threw.
        NewsManager.register(this);
        WidgetManager.initialize(this);
        WidgetManager.register(this);

    }

    private boolean isAppReplacing() {
        if (getResources() == null) {
            DebugLog.loge("app is replacing...kill");
            Process.killProcess(Process.myPid());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    public static boolean isForeground() {
        return foreground;
    }

    public static void markForeground() {
        foreground = true;
    }

    public static void markBackground() {
        foreground = false;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


}
