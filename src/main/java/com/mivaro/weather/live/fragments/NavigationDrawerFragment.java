/*
 * Builds the app's navigation drawer: its rows open screens, share, rate, feedback and store pages
 * through onClick, and its toggles save unit, time format, notification, lock-screen, daily news
 * and background settings through PreferenceHelper and start or stop the matching services. The
 * host activity must implement NavigationDrawerCallbacks (checked in onAttach) and must call
 * setUp, which fills the static drawerLayout, drawerView and drawerToggle that closeDrawer,
 * selectItem and onOptionsItemSelected use. onCreate registers an unlock broadcast receiver and an
 * EventBus subscriber, both released in onDestroy, and onCreateView wires the toggles and
 * registers this fragment as the host's lock listener. The shared ignoreToggleEvents flag lets
 * code change the lock-screen toggle without that toggle's listener acting on the change.
 */
package com.mivaro.weather.live.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.mivaro.weather.live.FeatureFlags;
import com.mivaro.weather.live.MainActivity;
import com.mivaro.weather.live.R;
import com.mivaro.weather.live.helpers.AlarmScheduler;
import com.mivaro.weather.live.helpers.NotificationChecker;
import com.mivaro.weather.live.helpers.PermissionHelper;
import com.mivaro.weather.live.helpers.StoreHelper;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.custom.UnitSettingsDialog;
import com.mivaro.weather.live.models.Event;
import com.mivaro.weather.live.models.Settings;
import com.mivaro.weather.live.news.WeatherNewsHelper;
import com.mivaro.weather.live.service.ServiceLockScreen;
import com.mivaro.weather.live.weather.WeatherAdsHolder;
import com.mivaro.weather.live.weather.listeners.LockScreenCallback;
import com.mivaro.weather.live.widget_guide.AppWidgetsGuideActivity;
import com.tohsoft.lib.FeedbackMailer;

import java.lang.reflect.Type;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment used for managing interactions for and presentation of the navigation drawer.
 */
public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener,LockScreenCallback {

    /**
     * Static and set only in setUp, so it is null until the host calls setUp; closeDrawer and
     * selectItem check it for null before use.
     */
    public static DrawerLayout drawerLayout;

    /**
     * Static and created in setUp; onOptionsItemSelected calls it directly, so setUp has to run
     * before any options item reaches this fragment.
     */
    private static android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    public static View drawerView;
    /**
     * Drawer index passed to callbacks: onClick sends 0 for the location row and 1 for the home
     * row. Starts at 1, is saved in onSaveInstanceState and is restored in onCreate.
     */
    private int selectedPosition = 1;

    private NavigationDrawerCallbacks callbacks;
    /**
     * Read from default shared preferences in onCreate and set to true, and saved, the first time
     * the drawer opens.
     */
    private boolean drawerLearned;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Supplied by setLockScreenCallback; the lock-screen listener and the stop dialog call it, so
     * it must be set before the user touches the lock-screen toggle.
     */
    private LockScreenCallback lockScreenCallback;
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton lockScreenToggle;
    private ToggleButton alarmToggle;
    private ToggleButton ongoingNotificationToggle;
    private ToggleButton dailyNewsToggle;
    private ToggleButton hideBgToggle;
    /**
     * Holds the calledFrom tag from the latest setLockState call.
     */
    private String lockSource;
    private View rootView, fullVersionView;
    /**
     * Only the lock-screen listener reads this flag. When it is true, that listener clears it and
     * ignores the change, so each arming skips exactly one change that actually fires the
     * listener.
     */
    private boolean ignoreToggleEvents = false;
    private NotificationChecker notificationChecker;

    /**
     * Cast once in onCreate; the receiver is registered and unregistered on this same reference,
     * so the pair stays matched even after getActivity() returns null.
     */
    private MainActivity hostActivity;
    @Override
    public void onResume() {
        super.onResume();
        ignoreToggleEvents = true;
        alarmToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN",getActivity()));
        dailyNewsToggle.setChecked(WeatherNewsHelper.isEnabled(getContext()));
        hideBgToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE",getActivity()));
        ignoreToggleEvents = false;
    }

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onCreateView so that initViews and the alarm and ongoing listeners can
        // ask whether notifications are enabled.
        notificationChecker = new NotificationChecker(getContext());

        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        hostActivity = (MainActivity) getActivity();
        // Registered against the host activity for the app's unlock action; onDestroy unregisters
        // the same receiver.
        hostActivity.registerReceiver(unlockReceiver,new IntentFilter("com.mivaro.weather.live.unlock"));

        setHasOptionsMenu(true);
        // Registration begins here, before the view exists, so an event can arrive while the
        // toggles are still null.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        hostActivity.unregisterReceiver(unlockReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * On the unlock broadcast, reloads the lock-screen and alarm toggles from preferences, with
     * the flag raised so the lock-screen listener does not show its dialog or start the service.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ignoreToggleEvents = true;
            lockScreenToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_LOCK_SCREEN", getActivity())));
            alarmToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
            // Cleared also when the toggle's state did not change and no event consumed the flag.
            ignoreToggleEvents = false;
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        // The null check covers events delivered between onCreate and onCreateView, when initViews
        // has not yet found the toggle.
        if(event == Event.WEATHER_NEWS_STATUS_CHANGED && dailyNewsToggle != null) {
            dailyNewsToggle.setChecked(WeatherNewsHelper.isEnabled(getContext()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        setHasOptionsMenu(true);
        initViews();
        // Lets the host call setLockState on this fragment, which moves the lock-screen toggle
        // without running its listener.
        hostActivity.setLockListener(this);
        return rootView;
    }

    /**
     * Finds the views, seeds every toggle and only then attaches the listeners. Because the
     * listeners come last, seeding them here does not save preferences or start services.
     */
    public void initViews() {

        TextView tv_version = (TextView) rootView.findViewById(R.id.tv_version);
        // If reading the package info fails, the exception is swallowed and the version text is
        // left as the layout set it.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = getResources().getString(R.string.app_version) + " " + pInfo.versionName;
            tv_version.setText(version);
        } catch (Exception ex) {
        }


        LinearLayout llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout ll_share = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout ll_rate = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout ll_feed_back = (LinearLayout) rootView.findViewById(R.id.llfeedback);
        LinearLayout ll_report_problem = (LinearLayout) rootView.findViewById(R.id.ll_report_problem);
        LinearLayout ll_mopre_app = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout ll_get_full_version = (LinearLayout) rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout ll_weather_widgets = (LinearLayout) rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout ll_unit_settings = (LinearLayout) rootView.findViewById(R.id.ll_unit_settings);

        fullVersionView = rootView.findViewById(R.id.rl_get_full_version);

        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        alarmToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);
        dailyNewsToggle = (ToggleButton) rootView.findViewById(R.id.tg_daily_weather_news);
        hideBgToggle = (ToggleButton) rootView.findViewById(R.id.tg_hide_bg);

        //Hide weather radar, if sdk lower than API 19
        if (Build.VERSION.SDK_INT < 19) {
            llWeatherRadar.setVisibility(View.GONE);
        }

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        ll_share.setOnClickListener(this);
        ll_feed_back.setOnClickListener(this);
        ll_report_problem.setOnClickListener(this);
        ll_rate.setOnClickListener(this);
        ll_mopre_app.setOnClickListener(this);
        ll_get_full_version.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        ll_weather_widgets.setOnClickListener(this);
        ll_unit_settings.setOnClickListener(this);

        Settings settings;
        Type type = new TypeToken<Settings>() {
        }.getType();
        // Reads the stored Settings object through a Gson TypeToken; when nothing is stored, a
        // default Settings is used so the else branch below never sees null.
        settings = (preferenceHelper).getObjectSPR("KEY_SETTINGS", type, getContext());
        if (settings == null) {
            settings = new Settings();
        }
        // Chooses where toggle state comes from. When true, the toggles read individual keys and
        // the temperature and time listeners save changes; when false, they are seeded from the
        // Settings object and those two listeners change nothing.
        final boolean rememberSettings = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // Makes the alarm toggle clickable only while notifications are enabled. The ongoing
        // toggle's state set here is overwritten by the branch that follows.
        if(notificationChecker.areNotificationsEnabled()) {
            alarmToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            alarmToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        if (rememberSettings) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            alarmToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION", getActivity()));
            ongoingNotificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            temperatureToggle.setChecked(settings.isTemperatureF);
            alarmToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        // With rememberSettings on, saves the unit as the string "true" or "false", which the
        // onTemperatureUnitChanged and onResume readers parse with Boolean.parseBoolean.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (rememberSettings) {
                if (isChecked) {
                    preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                } else {
                    preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                }
                // Restarts the ongoing notification so it shows the new unit; open screens redraw
                // their temperatures in it.
                if (ongoingNotificationToggle.isChecked()) {
                    AlarmScheduler.startNotificationService(getContext());
                }
                WeatherFormatter.notifySettingsChanged(getContext());
                WeatherAdsHolder.TemperatureUnit.update();
            }
        });
        // Same pattern as the temperature toggle, for the 12-hour time format, followed by a
        // refresh of the time text and of the ongoing notification.
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (rememberSettings) {
                if (isChecked) {
                    preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                } else {
                    preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                }
                WeatherFormatter.notifySettingsChanged(getContext());
                WeatherAdsHolder.DateTime.updateTimeFormat();
                if (ongoingNotificationToggle.isChecked()) {
                    AlarmScheduler.startNotificationService(getContext());
                }
            }
        });

        // Turning on needs overlay permission: with it, the setting is saved, the lock callback is
        // told and the service starts; without it, nothing is saved and the permission request
        // opens. Turning off only opens a confirmation dialog.
        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Skip one change that was made from code rather than by the user
            if (ignoreToggleEvents) {
                ignoreToggleEvents = false;
                return;
            }
            if (!isChecked) {
                showStopLockScreenDialog();
            } else {
                if(WeatherFormatter.hasOverlayPermission(getActivity())) {
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                    lockScreenCallback.setLockState(true, "LOCK_SETTINGS");

                    startLockScreen();
                } else {
                    // Arms the flag before leaving for the permission screen, so the next change
                    // made to this toggle, for example a resync from preferences on return, is
                    // skipped instead of being handled as a user choice.
                    ignoreToggleEvents = true;
                    WeatherFormatter.requestOverlayPermission(getActivity());
                }
            }
        });

        alarmToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // When notifications are disabled only a toast is shown, and no alarm is scheduled or
            // cancelled and no key is saved for that change.
            if(notificationChecker.areNotificationsEnabled()) {
                if (isChecked) {
                    AlarmScheduler.scheduleDailyAlarms(getContext());
                    preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", getActivity());

                } else {
                    AlarmScheduler.cancelDailyAlarms(getContext());
                    preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", getActivity());

                }
            } else  Toast.makeText(getActivity(),R.string.txt_enable_notification,Toast.LENGTH_LONG).show();

        });

        // Starts or cancels the ongoing notification and saves KEY_NOTIFICATION_ONGOING as a
        // boolean, under the same notifications-enabled check as the alarm toggle.
        ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(notificationChecker.areNotificationsEnabled()) {
                if (isChecked) {
                    AlarmScheduler.startNotificationService(getContext());
                    preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                } else {
                    AlarmScheduler.cancelNotification(getContext());
                    preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                }
            } else Toast.makeText(getActivity(),R.string.txt_enable_notification,Toast.LENGTH_LONG).show();
        });

        // Saves the choice and then asks the background image to refresh, so the change shows
        // without a restart.
        hideBgToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", true, getActivity());
            } else {
                preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", false, getActivity());
            }
            WeatherAdsHolder.BackgroundImage.refresh();
        });

        // The isEnabled checks stop a toggle change made from code, for example from
        // onMessageEvent or onResume, from setting the news state again. Turning off skips the
        // confirmation when the host's openSettingsOnStart flag is set and clears that flag.
        dailyNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!WeatherNewsHelper.isEnabled(getContext())) {
                    WeatherNewsHelper.setEnabled(getContext(), true);
                }
            } else {
                if (WeatherNewsHelper.isEnabled(getContext())) {
                    if (((MainActivity) getContext()).openSettingsOnStart) {
                        WeatherNewsHelper.setEnabled(getContext(), false);
                        dailyNewsToggle.setChecked(false);
                        ((MainActivity) getContext()).openSettingsOnStart = false;
                    } else showNewsTurnOffDialog();
                }
            }
        });

        updateFullVersionVisibility();
    }

    /**
     * Re-checks the toggle first so it stays on until the user confirms. That setChecked(true)
     * reaches the listener's checked branch, which sees news still enabled and does nothing. On
     * "turn off", news is disabled before the toggle is unchecked, so the listener's unchecked
     * branch finds it already disabled and shows no second dialog.
     */
    public void showNewsTurnOffDialog() {
        dailyNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext()).title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, which) -> {
                    WeatherNewsHelper.setEnabled(getContext(), false);
                    dailyNewsToggle.setChecked(false);
                }).positiveText(R.string.txt_keep).build().show();
    }

    /**
     * Only hides the full-version row; nothing in this class shows it again once hidden.
     */
    public void updateFullVersionVisibility() {
        if (FeatureFlags.isFullVersion) {
            fullVersionView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a toast, starts ServiceLockScreen, and asks for phone-state permission only when it is
     * not already granted.
     */
    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(intent);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext()))
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());

    }

    /**
     * The dialog cannot be dismissed, so the user must pick one of the two buttons and the toggle,
     * the saved key and the running service stay in step.
     */
    private void showStopLockScreenDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getContext().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops the service, saves false and tells the lock callback, in that order, with
                // the toggle already unchecked by the user.
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                lockScreenCallback.setLockState(false, "LOCK_SETTINGS");
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Arms the flag before re-checking, so the listener ignores this change and does
                // not ask for overlay permission or start the service a second time.
                ignoreToggleEvents = true;
                lockScreenToggle.setChecked(true);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Removes any fragment already tagged "dialog" and adds the transaction to the back stack, so
     * only one unit dialog exists and Back closes it.
     */
    private void showUnitSettingsDialog() {
        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        android.support.v4.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        // The dialog appears 500 ms later through a Handler on the main thread, after onClick has
        // already asked the drawer to close.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UnitSettingsDialog.newInstance().show(transaction, "dialog");
            }
        }, 500);
    }

    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    @Override
    public void onClick(View view) {
        // Every branch closes the drawer. The location row also locks the drawer closed and
        // selects index 0; the home row selects index 1.
        switch (view.getId()) {
            case R.id.llLocation:
                closeDrawer();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;

            case R.id.llShare:
                closeDrawer();
                StoreHelper.shareApp(getActivity());
                break;

            case R.id.ll_report_problem:
                closeDrawer();
                // The report and feedback rows both go through FeedbackMailer and differ only in
                // subject and hint strings.
                String subject = getString(R.string.report_incorrect_st) + " " + WeatherAdsHolder.appName + "59";
                String hintMsg = getString(R.string.report_hint_str);
                FeedbackMailer.sendFeedback(getContext(), WeatherAdsHolder.feedbackEmail, subject, hintMsg);
                break;
            case R.id.llfeedback:
                closeDrawer();
                // subject and hintMsg were declared in the report case; a switch shares one block,
                // so they are in scope here and are simply reassigned.
                subject = getString(R.string.feedback_mail_sub_str) + " " + WeatherAdsHolder.appName + "59";
                hintMsg = getString(R.string.feedback_hint_str);
                FeedbackMailer.sendFeedback(getContext(), WeatherAdsHolder.feedbackEmail, subject, hintMsg);
                break;

            case R.id.llRate:
                closeDrawer();
                StoreHelper.openPlayStore(getContext());
                break;

            case R.id.llMoreApp:
                closeDrawer();
                StoreHelper.openMoreApps(getContext());
                break;

            case R.id.ll_get_full_version:
                closeDrawer();
                StoreHelper.openFullVersion(getContext());
                break;

            case R.id.llWeatherRadar:
                closeDrawer();
                // The radar opens only when the fragment's context is the MainActivity.
                if (getContext() instanceof MainActivity)
                    ((MainActivity) getContext()).openRadar();
                break;
            case R.id.ll_weather_widgets:
                closeDrawer();
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;
            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettingsDialog();
                break;
        }
    }

    /**
     * Host setup: stores the drawer view and layout in static fields and builds the toggle that
     * tracks opening and closing. Until this runs, closeDrawer and selectItem skip the drawer and
     * onOptionsItemSelected cannot work.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, android.support.v7.widget.Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        NavigationDrawerFragment.drawerLayout = drawerLayout;
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
                getActivity(),
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Skips the menu refresh when the fragment is no longer attached, since
                // getActivity() would then have no activity to refresh.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                // Writes navigation_drawer_learned only on the first open; later opens find
                // drawerLearned already true and just refresh the menu.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity()).edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };
        // Posted to the drawer layout so the indicator is hidden and the state synced once the
        // layout has been laid out.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    /**
     * Fails fast when the activity does not implement NavigationDrawerCallbacks, rethrowing with a
     * message that names the interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a selectItem call after detach updates the position but notifies
        // nothing.
        callbacks = null;
    }

    /**
     * Records the index for onSaveInstanceState, closes the drawer only when animated and setUp
     * has run, then notifies the host if one is attached.
     */
    public void selectItem(int position, boolean animated) {
        selectedPosition = position;
        if (drawerLayout != null && animated) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void setLockState(boolean isLock, String calledFrom) {
        ignoreToggleEvents = true;
        lockScreenToggle.setChecked(isLock);
        ignoreToggleEvents = false;
        lockSource = calledFrom;
    }

    /**
     * Reloads the lock-screen toggle from the saved boolean without running its listener.
     */
    public void updateLockToggle() {
        ignoreToggleEvents = true;
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        ignoreToggleEvents = false;
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to handle the item; only items it does not
        // consume go to the superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
    }

    /**
     * Must be called before the lock-screen toggle or its stop dialog is used, since both call
     * this callback directly.
     */
    public void setLockScreenCallback(LockScreenCallback callback) {
        lockScreenCallback = callback;
    }

    /**
     * Implemented by the host activity; onClick passes 0 for the location row and 1 for the home
     * row.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
