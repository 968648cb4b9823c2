package com.mivaro.weather.live;

import android.os.Process;
import android.support.e.b_2;
import android.text.TextUtils;

import com.a.a.a.m;
import com.a.a.n;
import com.a.a.o;
import com.mivaro.weather.live.news.NewsManager;
import com.mivaro.weather.live.widgets.WidgetManager;
import com.utility.DebugLog;

public class BaseApplication extends b_2 {

    public static final String TAG = "BaseApplication";

    private o requestQueue;
    private static BaseApplication instance;
    private static boolean foreground;

    /**
     * Returns the instance stored by onCreate; the fallback construction yields an object the
     * framework never attached, so it has no context.
     */
    public static synchronized BaseApplication getInstance() {
        if (null == instance) {
            instance = new BaseApplication();
        }
        return instance;
    }

    public o getRequestQueue() {
        // Built lazily on first use and then reused, so every request shares one queue.
        if (requestQueue == null) {
            requestQueue = m.a(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(n<T> req, String tag) {
        // set the default tag if tag is empty
        req.a(TextUtils.isEmpty(tag) ? TAG : tag);

        getRequestQueue().a(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Getting here with no resources means the process is being torn down; it is killed and
        // setup is skipped.
        if (isAppReplacing()) {
            return;
        }
        // News setup may throw; registration below still runs either way.
        try {
            NewsManager.initialize(this);
        } catch (Exception ex) {
            // initialization failure is not fatal
        }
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

    /**
     * Process-wide flag written only by markForeground and markBackground; it starts false.
     */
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
