package com.mivaro.weather.live.widget_guide;

import android.os.Bundle;

import com.mivaro.weather.live.activities.BaseActivity;

/**
 * The widgets guide screen; the guide's last page closes it through onBackPressed.
 */
public class AppWidgetsGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on every create, so after a re-creation a new fragment replaces the restored
        // one. Replacing into android.R.id.content makes it fill the screen.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, AppWidgetsGuideFragment.newInstance())
                .commit();
    }
}
