/*
 * Drives the weather home screen from launch to exit. onCreate binds the views, registers the
 * receivers and requests the open-app ad, then starts a splash countdown; onSplashFinished either
 * shows that ad or goes straight into startLocationFlow, which checks network, permission and GPS
 * before handing work to LocationService or the IP lookup. Each address reload copies a stored
 * list into the shared addresses list, moves the ad placeholder to its end with ensureAdEntry, and
 * then builds a new pager adapter or notifies the current one. Banner and interstitial ads each
 * retry twice on fallback unit ids, and back presses walk from fragments to the drawer to the exit
 * prompt.
 */
package com.mivaro.weather.live;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.mivaro.weather.live.activities.BaseActivity;
import com.mivaro.weather.live.activities.MyLocationActivity;
import com.mivaro.weather.live.chart.AddressPagerAdapter;
import com.mivaro.weather.live.custom.CustomViewPager;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.database.Preference;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.fragments.NavigationDrawerFragment;
import com.mivaro.weather.live.fragments.HourlyFragment;
import com.mivaro.weather.live.fragments.DailyFragment;
import com.mivaro.weather.live.fragments.HourlyDetailFragment;
import com.mivaro.weather.live.helpers.AdHelper;
import com.mivaro.weather.live.helpers.FamousCityLoader;
import com.mivaro.weather.live.helpers.PermissionHelper;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.FamousCity;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.Location.Geometry;
import com.mivaro.weather.live.models.Location.Location;
import com.mivaro.weather.live.models.LocationNetwork;
import com.mivaro.weather.live.radar.RadarActivity;
import com.mivaro.weather.live.request.LocationFinder;
import com.mivaro.weather.live.request.RequestType;
import com.mivaro.weather.live.service.LocationService;
import com.mivaro.weather.live.service.NotificationService;
import com.mivaro.weather.live.service.ServiceLockScreen;
import com.mivaro.weather.live.weather.WeatherAdsHolder;
import com.mivaro.weather.live.weather.listener.SafeClickListener;
import com.mivaro.weather.live.weather.listeners.LockScreenCallback;
import com.mivaro.weather.live.weather.customview.WeatherPageListener;
import com.mivaro.weather.live.weather.indicator.CirclePageIndicator;
import com.tohsoft.lib.FeedbackMailer;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.UtilsLib;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Main activity: hosts the weather {@link AddressPagerAdapter}, handles the drawer,
 * location detection via {@link LocationService}, splash loading, receivers
 * for network / widget / locale / lock-screen, and back-navigation with
 * exit-rating.
 */
public class MainActivity extends BaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        LockScreenCallback {

    /**
     * Monitor held by both async tasks' main-thread callbacks while they create or notify the
     * pager adapter and move the pager.
     */
    private static String syncLock = "syncUpdateUI";
    /**
     * Minimum splash time in milliseconds: once this much of the countdown has passed, the splash
     * view is hidden even while the timer keeps waiting for the open-app ad. In debug mode it is
     * also the whole countdown.
     */
    private static int delayMs = 2000;

    /**
     * Assigned this activity in onCreate and returned by getInstance.
     */
    public static MainActivity instance;

    /**
     * Loading overlay shown for the whole splash and, when the open-app ad is shown, until that ad
     * closes; while it is visible handleBackPress ignores back presses.
     */
    @BindView(R.id.progress_loading)
    FrameLayout mProgressLoading;

    /**
     * Toolbar up navigation goes through the same back handling as the back key before the base
     * class handles it.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finishOnce();
        return super.onSupportNavigateUp();
    }

    /**
     * Held statically; assigned in initViews from the layout's drawer fragment and asked by
     * lockReceiver to refresh its lock toggle.
     */
    public static NavigationDrawerFragment drawerFragment;

    private CustomViewPager viewPager;
    private AddressPagerAdapter pagerAdapter;
    private LinearLayout locationLayout;
    private TextView titleText;
    private ImageView locationImage;
    private RelativeLayout optionLayout;
    private LinearLayout lockLayout;
    private LinearLayout titleLayout;
    private ImageView homeImage;
    private View splashView;
    private Toolbar toolbar;

    private WeatherPageListener pageChangeListener;
    private CirclePageIndicator pageIndicator;
    private ProgressDialog progressDialog;


    /**
     * Set when the user taps the location icon, so the next reload moves the pager to page 1;
     * cleared by the cancel buttons of the accuracy and network dialogs, by a refused permission,
     * and by LocationIpTask once it has moved the pager.
     */
    private boolean locationRequested;
    /**
     * Last title given to setTitleText; handleBackPress and navigateUp restore it when the pager
     * becomes visible again.
     */
    private String savedTitle;
    /**
     * Set by networkReceiver when connectivity changes while the app is in the background; the
     * next onResume then reloads the addresses.
     */
    boolean reloadOnResume = false;

    private boolean lockScreenEnabled;

    /**
     * Header image id stored by setHeaderImage; zero means none was set, and setHeaderBackground
     * then falls back to bg1.
     */
    private int headerImageRes;

    /**
     * Copy of the stored KEY_FIRT_SETTINGS flag. While it is true, a startup with GPS off shows
     * the GPS settings dialog once and stores false.
     */
    private boolean firstSettings;

    /**
     * The list handed to the pager adapter and the page listener. It is rebuilt in place with
     * clear and addAll and never reassigned, and ensureAdEntry keeps the ad placeholder as its
     * last element.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * IP-based locator. Its isLocating check keeps detectCurrentLocation from starting a second
     * lookup, and replies of type CURRENT_LOCATION_IP are handled in onSuccess and onFailure.
     */
    private LocationFinder locationIpRequester;
    private ConnectivityManager connectivityManager;
    /**
     * Formatted address from a widget launch. It is selected by name after pager rebuilds while
     * hasWidget is true.
     */
    private String widgetAddress;
    /**
     * True for a widget launch. A tap on the location icon clears it, so later reloads stop
     * jumping back to the widget's address.
     */
    private boolean hasWidget;

    private boolean currentLocationEnabled;
    private ImageView giftImage;
    private ImageView lockImage;
    private TextView lockText;
    /**
     * Counts returns from fragments to the pager; showInterstitialAd uses it to pick every third
     * return.
     */
    private int startCount = 0;
    private int resumeCount = 0;
    private int interstitialCounter = 0;
    /**
     * Exit confirmation dialog; its Yes button dismisses it through this field.
     */
    private AlertDialog exitDialog;
    public boolean openSettingsOnStart = false;
    /**
     * Receives lock state changes from the lock button, the turn-off dialog and the overlay
     * permission result. setLockListener must have been called before any of these run.
     */
    private LockScreenCallback lockListener;
    /**
     * Set in onStop; onSplashFinished does not show the open-app ad once it is true.
     */
    public volatile boolean stopped = false;
    private volatile boolean interstitialShown = false;
    /**
     * Set by localeReceiver; onRestoreInstanceState then relaunches the activity.
     */
    private volatile boolean restartRequested = false;
    /**
     * Cleared at the start of onDestroy; IP location replies that arrive after that are ignored.
     */
    private volatile boolean alive = true;
    /**
     * Marks that the splash ended by showing the open-app ad. The ad's close handler then hides
     * the loading overlay and starts the location flow.
     */
    private volatile boolean splashAdPending = false;
    /**
     * When true, the open-app ad's open handler shows the exit dialog.
     */
    private volatile boolean exitAdPending = false;

    /**
     * The most recent no-network dialog; it is dismissed when connectivity comes back or when a
     * settings screen returns online.
     */
    private AlertDialog networkDialog;
    /**
     * Open-app interstitial. It is null until a request is made and is set back to null after
     * three failed loads, which also ends the splash countdown's wait for it.
     */
    private InterstitialAd openAppAd;
    /**
     * Runs finishPoller. The poller sets this field to null once it finishes the activity, so
     * onDestroy checks it first.
     */
    private Handler handler = new Handler();

    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Splash countdown; onTick cancels it early once no open-app ad is left to wait for.
     */
    private CountDownTimer splashTimer;

    /**
     * Created on the first startTitleMarquee call and reused for every later marquee post.
     */
    Handler titleHandler;
    /**
     * Time of the first resume or of the last refresh triggered by onResume; zero until the first
     * resume.
     */
    private long lastResumeTime = 0L;
    /**
     * Returns the activity stored by onCreate, or a bare instance when none has been stored yet.
     */
    public static MainActivity getInstance() {

        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Reacts to connectivity changes. In the background it only sets reloadOnResume. Online in the
     * foreground it closes the network dialog, then either starts IP detection (tracking on and no
     * current address) or rebuilds the pager from the stored list. Offline it closes the progress
     * dialog and shows a toast.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the sticky broadcast delivered at registration, so only changes after
            // onCreate cause a reload.
            if (isInitialStickyBroadcast()) {
                return;
            }
            boolean online = false;
            // A connectivity check that throws counts as offline.
            try {
                online = WeatherFormatter.isNetworkConnected(MainActivity.this);
            } catch (Exception e) {}

            try {
                if (!BaseApplication.isForeground()) {
                    reloadOnResume = true;
                } else if (online) {
                    reloadOnResume = false;
                    if (networkDialog != null && networkDialog.isShowing())
                        networkDialog.dismiss();

                    boolean trackUserLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);

                    if (ApplicationModules.getCurrentAddress(getActivityContext()) == null &&
                            trackUserLocation) {
                        detectCurrentLocation(true);
                    } else {
                        // A copy is passed because updateAddressList appends the ad placeholder to
                        // the list it is given, and that leaves the list ApplicationModules
                        // returned unchanged.
                        ArrayList<Address> addrs = new ArrayList<>(ApplicationModules.getAddressList(getActivityContext()));
                        updateAddressList(addrs);
                    }
                } else {

                    dismissProgressDialog();
                    Toast.makeText(getActivityContext(), getActivityContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {}
        }
    };
    /**
     * Turns the title into an endlessly repeating marquee (a limit of -1). startTitleMarquee posts
     * it three seconds after each new title.
     */
    Runnable titleMarquee = new Runnable() {
        @Override public void run() {
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };
    /**
     * Polls every 100 ms after the exit rating is shown. When FeedbackMailer reports an exit is
     * pending, it clears that flag, stops rescheduling, drops the handler and finishes the
     * activity.
     */
    private Runnable finishPoller = new Runnable() {
        @Override
        public void run() {
            if (FeedbackMailer.isExitPending()) {
                FeedbackMailer.setExitPending(false);
                handler.removeCallbacks(finishPoller);
                finishPoller = null;
                handler = null;
                finish();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };
    /**
     * Without a DETECT_LOCATION extra, it cancels any running LoadAddressesTask and reloads the
     * stored addresses on a fresh one. With the extra, it starts IP detection and shows the
     * detecting dialog.
     */
    private BroadcastReceiver widgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getExtras() == null || !intent.getExtras().containsKey("DETECT_LOCATION")) {
                if (loadAddressTask != null) {
                    loadAddressTask.cancel(true);
                    loadAddressTask = null;
                }
                loadAddressTask = new LoadAddressesTask();
                loadAddressTask.execute("");
            } else {
                detectCurrentLocation(true);
            }
        }
    };
    private LoadAddressesTask loadAddressTask;
    /**
     * Only raises a flag; the relaunch happens in onRestoreInstanceState.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartRequested = true;
        }
    };

    /**
     * Brings the home lock icon, and the drawer's toggle when the drawer exists, in line with the
     * stored KEY_LOCK_SCREEN value.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }

            if (drawerFragment != null) {
                drawerFragment.updateLockToggle();
            }
        }
    };
    /**
     * Registered in onCreate for ACTION_TIME_TICK, which the system sends once a minute only to
     * receivers registered at run time.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each minute tick redraws the times shown on the open screens.
            WeatherAdsHolder.DateTime.minuteTick();
        }
    };
    /**
     * Detail screens. refreshPages asks them to show a freshly loaded banner, and handleBackPress
     * clears all three when it pops the back stack.
     */
    public DailyFragment dailyFragment;
    public HourlyDetailFragment hourlyDetailFragment;
    public HourlyFragment hourlyFragment;
    /**
     * Retry counters, one per ad slot. Each failed load increments its counter and retries with
     * the next fallback id, up to two retries. A success, or a failure after two retries, resets
     * it to 0.
     */
    private int mainAdRetries = 0, reloadBannerAdPageCount = 0;
    private int exitAdRetries = 0;
    private int unusedRetries = 0;
    private int openAppAdRetries = 0;

    /**
     * Order matters here: ButterKnife binds the loading overlay and initViews finds splashView
     * before startSplashTimer uses both. The open-app ad is requested before the timer starts, so
     * its ticks can wait on openAppAd.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null so no saved fragment state is restored.
        super.onCreate(null);
        setContentView(R.layout.activity_home);

        ButterKnife.bind(this);

        UtilsLib.preventCrashError(this);

        // Created before any receiver is registered, because those receivers may call
        // detectCurrentLocation, which uses it at once.
        locationIpRequester = new LocationFinder(this);

        // The widget extra is read again in initViews, together with the widget's address.
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        firstSettings = preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        // Connectivity, locale, widget, unlock and minute-tick receivers; onDestroy unregisters
        // each of them.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(widgetReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockReceiver, new IntentFilter("com.mivaro.weather.live.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        initViews();

        // The first attempt uses the retry-0 open-app id; failures move on to the retry-1 and
        // retry-2 ids.
        new Thread(() -> loadOpenAppInterstitial(getString(R.string.interstitial_open_app_retry_0))).run();

        startSplashTimer();
        loadFamousCities();


        // From here on getInstance returns this activity instead of creating one.
        instance = this;

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        WeatherFormatter.loadBackground(this, R.drawable.bg1, homeImage);

        // Old hourly rows are cleared on a posted main-thread task, and the ads are loaded on
        // another post, after onCreate returns.
        clearOldHourlyData();
        /*load ads*/
        new Handler().postDelayed(() -> loadAds(), 0);
    }

    /**
     * Runs when the splash ends. With network, it asks for location permission if it is missing,
     * shows the GPS dialog once on a first run with GPS off, or else requests a fix. With or
     * without network, it then starts or stops the lock service and handles the open-settings
     * extra.
     */
    private void startLocationFlow() {
        if (WeatherFormatter.isNetworkConnected(this)) {

            if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                // For example, on a first run with GPS off the stored flag goes from true to false
                // and the dialog appears; on a later run with GPS still off, requestLocation runs
                // instead.
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    showGpsSettingsDialog();
                } else {
                    requestLocation();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getActivityContext());
            }
        }

        updateLockScreenService();
        handleOpenSettingsExtra();
        onStartupDone();
    }

    /**
     * An OPEN_APP_SETTINGS extra sets openSettingsOnStart. 200 ms later, if the flag is set,
     * navigateUp pops a fragment or toggles the drawer.
     */
    public void handleOpenSettingsExtra() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openSettingsOnStart = true;
        }

        new Handler().postDelayed(() -> {
            if (openSettingsOnStart) {
                navigateUp();
            }
        }, 200);
    }

    //  Button turn On Location Accuracy to "High accuracy"
    public boolean requestLocation() {

        // The accuracy prompt appears only when GPS is on but the mode is not high accuracy.
        // LocationService work is still queued straight away, so a fix may arrive while the prompt
        // is open.
        if (!isLocationEnabled() && isGpsEnabled()) {
            showLocationAccuracyDialog();
        }

        LocationService.enqueueWork(this, new Intent(this, LocationService.class));
        return true;
    }

    /**
     * From KitKat on, this is true only in high-accuracy mode: battery saving, sensors only, off
     * or a missing setting all give false. Before KitKat, any allowed provider gives true.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getActivityContext().getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;

        } else {
            String locationProviders = Settings.Secure.getString(getActivityContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside. Cancel clears the pending request and the
     * progress dialog. Settings opens the location settings with request code 116, and
     * onActivityResult then either requests a fix or falls back to IP detection.
     */
    private void showLocationAccuracyDialog() {
        new MaterialDialog.Builder(getActivityContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode).cancelable(false)
                .negativeText(R.string.button_cancel).onNegative((dialog, which) -> {
            locationRequested = false;
            dismissProgressDialog();
        })
                .positiveText(R.string.settings).onPositive((dialog, which) -> startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                116))
                .build().show();
    }

    /**
     * Reads the stored address list on a background thread into loadedAddresses; onPostExecute
     * copies it into the shared list on the main thread and updates the pager.
     */
    private class LoadAddressesTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean r) {
            applyAddresses(r);
        }

        @Override
        protected void onPreExecute() {
            // Any detecting dialog is closed before the reload starts.
            dismissProgressDialog();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return loadAddresses(params);
        }

        protected void updateProgress(Void... values) {
        }

        private List<Address> loadedAddresses;

        /**
         * Ignores its parameters and always reports success; a failed read leaves loadedAddresses
         * null for applyAddresses.
         */
        protected Boolean loadAddresses(String... params) {
            loadedAddresses = ApplicationModules.getAddressList(getActivityContext());
            return true;
        }

        protected void applyAddresses(Boolean r) {
            // The list the pager adapter reads changes here, on the main thread.
            addresses.clear();
            // ensureAdEntry then moves the placeholder to the end, or adds one when the stored
            // list has none.
            addresses.addAll(loadedAddresses);
            ensureAdEntry(addresses);
            synchronized (syncLock) {
                if (pagerAdapter == null) {
                    // The first load creates the adapter; later loads only notify the existing
                    // adapter that the shared list changed.
                    setupViewPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }

                // With at least one real address plus the placeholder, a location request jumps to
                // page 1, as does a pager that held only the placeholder (its page 0 is now a wrap copy).
                if (viewPager != null && addresses.size() >= 2) {
                    // For example, one stored address gives [address, placeholder], size 2, so the
                    // pager moves to page 1 after a location request or from page 0.
                    if (locationRequested || viewPager.getCurrentItem() == 0) {
                        viewPager.setCurrentItem(1);
                    }
                }
                // Page 1 is refreshed whenever the pager ends up there, whether or not
                // setCurrentItem moved it.
                if (viewPager.getCurrentItem() == 1)
                    pagerAdapter.updatePage(1);
            }
        }
    }


    /**
     * isForeground is read before markForeground, so this branch runs only on a return from the
     * background that onPause recorded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The first resume only sets the time, so no refresh happens then.
        if (lastResumeTime == 0L) {
            lastResumeTime = System.currentTimeMillis();
        }
        if (!BaseApplication.isForeground()) {
            if (reloadOnResume) {
                reloadAddresses();
            }
            // Refresh the current page if it's been a while
            if ((System.currentTimeMillis() - lastResumeTime > 60000L) && pagerAdapter != null) {
                // For example, a resume 90000 ms after the stored time refreshes the current page
                // and resets the time; one after 30000 ms does neither.
                lastResumeTime = System.currentTimeMillis();
                pagerAdapter.refreshPage(viewPager.getCurrentItem());
            }
        }
        BaseApplication.markForeground();
    }
    /**
     * Same steps as the online branch of networkReceiver. reloadOnResume is cleared only when
     * online, so an offline resume keeps the reload pending for the next one.
     */
    private void reloadAddresses() {
        boolean network = false;
        try {
            network = WeatherFormatter.isNetworkConnected(this);
        } catch (Exception e) {

        }

        if (network) {
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }

            boolean locationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

            if (ApplicationModules.getCurrentAddress(getActivityContext()) == null &&
                    locationEnabled) {
                detectCurrentLocation(true);
            } else {
                ArrayList<Address> addrList = new ArrayList<>(ApplicationModules.getAddressList(getActivityContext()));

                updateAddressList(addrList);
            }

            reloadOnResume = false;
        } else {
            dismissProgressDialog();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with markForeground in onResume; networkReceiver and onResume read this state.
        BaseApplication.markBackground();
    }
    @Override
    protected void onStop() {
        stopped = true;
        // Ads are marked hidden whenever the screen stops.
        WeatherFormatter.setAdsVisible(this, false);
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        // Cleared first, so IP location replies that arrive during teardown are ignored.
        alive = false;
        unregisterReceiver(widgetReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(networkReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);
        // The exit poller reposts itself until the exit flag is set, so it is dropped here.
        if (handler != null) {
            handler.removeCallbacks(finishPoller);
        }
        super.onDestroy();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The notification alarm is rearmed on every start.
        scheduleNotification();
    }
    /**
     * With KEY_NOTIFICATION_ONGOING set, FLAG_CANCEL_CURRENT replaces any earlier pending intent.
     * The alarm starts NotificationService now and every half hour after, waking the device, and
     * the service is also started directly. With the key off, nothing is scheduled here.
     */
    public void scheduleNotification() {

        boolean notificationOngoing = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);

        if (notificationOngoing) {
            Intent i = new Intent(this, NotificationService.class);
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pi);

            startService(new Intent(this, NotificationService.class));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // After a locale change, a new instance is started on a cleared task and this one
        // finishes.
        if (restartRequested) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
            finish();
        }
    }

    /*load AD*/
    private void loadAds() {
        // Nothing loads while ads are disabled or there is no connection; the main banner, exit
        // banner, page banner and gift interstitial are then requested in that order.
        if (!FeatureFlags.adsEnabled || !UtilsLib.isNetworkConnect(getActivityContext())) return;
        new Thread(() -> {
            loadMainBannerAd(getString(R.string.banner_id_main));
            loadExitBannerAd(getString(R.string.banner_medium_ad_dialog_retry_0));
            loadPageBannerAd(getString(R.string.banner_medium_ad_page_retry_0));
            loadGiftInterstitial(getString(R.string.inter_gift_retry0));
        }).run();
    }
    // only load if Ads turn ON
    private void loadMainBannerAd(String idAds) {
        // For example, the first failure moves the counter from 0 to 1 and retries with the
        // retry_1 id, the second moves it to 2 with retry_2, and the third resets it to 0 and
        // stops, so there are three attempts in all.
        if (FeatureFlags.adsEnabled)
            WeatherAdsHolder.mainBannerAd = AdHelper.createBannerAd(getActivityContext(), idAds, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (WeatherAdsHolder.mainBannerAd != null) {
                        WeatherAdsHolder.mainBannerAd.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n" + "---" + "\n" + "adsId: " + idAds + "\n" + "tryToReloadBannerAds: " + mainAdRetries + "\n" + "---");
                    if (mainAdRetries < 2) {
                        // The failed view leaves its parent before the holder field is replaced
                        // with a new banner.
                        if (WeatherAdsHolder.mainBannerAd != null && WeatherAdsHolder.mainBannerAd.getParent() != null) {
                            ((ViewGroup) WeatherAdsHolder.mainBannerAd.getParent()).removeView(WeatherAdsHolder.mainBannerAd);
                        }
                        mainAdRetries++;
                        if (mainAdRetries == 1) {
                            loadMainBannerAd(getString(R.string.banner_id_main_retry_1));
                        } else if (mainAdRetries == 2) {
                            loadMainBannerAd(getString(R.string.banner_id_main_retry_2));
                        }
                    } else {
                        mainAdRetries = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mainAdRetries = 0;
                    if (WeatherAdsHolder.mainBannerAd != null) {
                        WeatherAdsHolder.mainBannerAd.setVisibility(View.VISIBLE);
                    }
                    // A loaded main banner re-selects the current page and asks any open detail
                    // fragment to show it.
                    refreshPages();
                }
            });
    }
    // only load if internet connection AND Ads turn ON
    private void loadExitBannerAd(String idAds) {
        // This banner goes into the exit dialog through attachAdView in showExitDialog; it retries
        // the same way as the main banner.
        if (!FeatureFlags.adsEnabled || !UtilsLib.isNetworkConnect(getActivityContext())) return;
        WeatherAdsHolder.exitBannerAd = AdHelper.createLargeBannerAd(getActivityContext(), idAds, new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (WeatherAdsHolder.exitBannerAd != null) {
                    WeatherAdsHolder.exitBannerAd.setVisibility(View.GONE);
                }

                DebugLog.loge("\n" + "---" + "\n" + "adsId: " + idAds + "\n" + "tryToReloadBannerDialogQuitApp: " + exitAdRetries + "\n" + "---");
                if (exitAdRetries < 2) {

                    if (WeatherAdsHolder.exitBannerAd != null && WeatherAdsHolder.exitBannerAd.getParent() != null) {
                        ((ViewGroup) WeatherAdsHolder.exitBannerAd.getParent()).removeView(WeatherAdsHolder.exitBannerAd);
                    }
                    exitAdRetries++;
                    if (exitAdRetries == 1) {
                        loadExitBannerAd(getString(R.string.banner_medium_ad_dialog_retry_1));
                    } else if (exitAdRetries == 2) {
                        loadExitBannerAd(getString(R.string.banner_medium_ad_dialog_retry_2));
                    }
                } else {
                    exitAdRetries = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                exitAdRetries = 0;
                if (WeatherAdsHolder.exitBannerAd != null) {
                    WeatherAdsHolder.exitBannerAd.setVisibility(View.VISIBLE);
                }

            }
        });
    }
    // only load if internet connection AND Ads turn ON
    private void loadPageBannerAd(String idAds) {
        // Large banner for the weather pages, with the same two-retry scheme as the main banner.
        if (!FeatureFlags.adsEnabled || !UtilsLib.isNetworkConnect(getActivityContext())) return;
        WeatherAdsHolder.pageBannerAd = AdHelper.createLargeBannerAd(getActivityContext(), idAds, new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (WeatherAdsHolder.pageBannerAd != null) {
                    WeatherAdsHolder.pageBannerAd.setVisibility(View.GONE);
                }

                DebugLog.loge("\n" + "---" + "\n" + "adsId: " + idAds + "\n" + "tryToReloadBannerAdsPage: " + reloadBannerAdPageCount + "\n" + "---");
                if (reloadBannerAdPageCount < 2) {

                    if (WeatherAdsHolder.pageBannerAd != null && WeatherAdsHolder.pageBannerAd.getParent() != null) {
                        ((ViewGroup) WeatherAdsHolder.pageBannerAd.getParent()).removeView(WeatherAdsHolder.pageBannerAd);
                    }
                    reloadBannerAdPageCount++;
                    if (reloadBannerAdPageCount == 1) {
                        loadPageBannerAd(getString(R.string.banner_medium_ad_page_retry_1));
                    } else if (reloadBannerAdPageCount == 2) {
                        loadPageBannerAd(getString(R.string.banner_medium_ad_page_retry_2));
                    }
                } else {
                    reloadBannerAdPageCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                reloadBannerAdPageCount = 0;
                if (WeatherAdsHolder.pageBannerAd != null) {
                    WeatherAdsHolder.pageBannerAd.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // only load if internet connection AND Ads turn ON
    private void loadGiftInterstitial(String idAds) {
        // The gift icon is hidden first and appears again only when a gift ad finishes loading.
        giftImage.setVisibility(View.GONE);
        if (!FeatureFlags.adsEnabled || !UtilsLib.isNetworkConnect(getActivityContext())) return;

        // PreferenceHelper decides from the time saved when the last gift ad opened.
        if (!PreferenceHelper.canShowAdsGift(getActivityContext())) {
            DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
            return;
        }

        WeatherAdsHolder.giftInterstitial = AdHelper.createInterstitialAd(getActivityContext(), idAds, new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                DebugLog.loge("\n" + "---" + "\n" + "adsId: " + idAds + "\n" + "tryToReloadInterstitialGift: " + giftRetryCount + "\n" + "---");

                // After three failed loads the ad is dropped, so showGiftInterstitial does nothing
                // until the next load.
                if (giftRetryCount < 2) {
                    giftRetryCount++;
                    if (giftRetryCount == 1) {
                        loadGiftInterstitial(getString(R.string.inter_gift_retry1));
                    } else if (giftRetryCount == 2) {
                        loadGiftInterstitial(getString(R.string.inter_gift_retry2));
                    }
                } else {
                    WeatherAdsHolder.giftInterstitial = null;
                    giftRetryCount = 0;
                    giftImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // when open
                PreferenceHelper.saveTimeShowAdsGift(getActivityContext(), System.currentTimeMillis());
            }

            @Override
            public void onAdLoaded() {
                // The icon becomes visible only once an ad is ready, so a tap always finds
                // something to show.
                giftImage.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // when close
            }
        });
    }

    int giftRetryCount;

    /**
     * Shows the gift ad only when it has finished loading, then hides the icon; an ad that is
     * still loading leaves the icon as it is.
     */
    public void showGiftInterstitial() {
        if (!FeatureFlags.adsEnabled || !UtilsLib.isNetworkConnect(getActivityContext())) return;
        if (WeatherAdsHolder.giftInterstitial != null) {
            if (WeatherAdsHolder.giftInterstitial.isLoaded()) {
                WeatherAdsHolder.giftInterstitial.show();
                giftImage.setVisibility(View.GONE);
            }
        }
    }


    // only load if internet connection AND Ads turn ON
    private void loadOpenAppInterstitial(String idAds) {
        if (!FeatureFlags.adsEnabled || !UtilsLib.isNetworkConnect(getActivityContext()))
            return;

        // check conditions before load Interstitial
        if (!PreferenceHelper.canShowAdsOPA(getActivityContext())) {
            DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
            return;
        }

        openAppAd = AdHelper.createInterstitialAd(getActivityContext(), idAds, new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                DebugLog.loge("\n" + "---" + "\n" + "adsId: " + idAds + "\n" + "tryToReloadInterstitialOPA: " + openAppAdRetries + "\n" + "---");
                if (openAppAdRetries < 2) {
                    openAppAdRetries++;
                    if (openAppAdRetries == 1) {
                        loadOpenAppInterstitial(getString(R.string.interstitial_open_app_retry_1));
                    } else if (openAppAdRetries == 2) {
                        loadOpenAppInterstitial(getString(R.string.interstitial_open_app_retry_2));
                    }
                } else {
                    // A null ad also ends the splash countdown's wait for it on the next tick.
                    openAppAd = null;
                    openAppAdRetries = 0;
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // when open
                PreferenceHelper.saveTimeShowAdsOPA(getActivityContext(), System.currentTimeMillis());
                if (exitAdPending) {
                    exitAdPending = false;
                    showExitDialog();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // when close
                if (splashAdPending) {
                    // Only the splash path sets this flag, so closing an ad shown on a back press
                    // does not restart the location flow.
                    splashAdPending = false;
                    mProgressLoading.setVisibility(View.GONE);
                    startLocationFlow();
                }
            }
        });
    }

    /*refresh when banner ad loads*/
    private void refreshPages() {
        // Re-selects the current page so it can place the new banner, then asks any open detail
        // fragment to show it.
        if (pagerAdapter != null && viewPager != null)
            pagerAdapter.onPageSelected(viewPager.getCurrentItem());
        if (dailyFragment != null)
            dailyFragment.showBanner();
        if (hourlyDetailFragment != null)
            hourlyDetailFragment.showBanner();
        if (hourlyFragment != null)
            hourlyFragment.updateBanner();
    }

    /**
     * Either shows the ready open-app ad and leaves the location flow to its close handler, or
     * starts the location flow and hides the overlay now. The splash view is hidden in both cases;
     * the loading overlay stays up behind the ad until it closes.
     */
    private void onSplashFinished() {
        if (!stopped && openAppAd != null && openAppAd.isLoaded()) {
            splashAdPending = true;
            openAppAd.show();
        } else {
            startLocationFlow();
            mProgressLoading.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.GONE);
    }

    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);
        // For example, outside debug mode the total is 2000 + 5000 = 7000 ms with 100 ms ticks; in
        // debug mode it is 2000 ms.
        long total = delayMs + (FeatureFlags.debugMode ? 0 : 5_000);
        final long delay = delayMs;
        splashTimer = new CountDownTimer(total, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Keep waiting while an open-app ad exists but is not ready to show yet
                if (openAppAd != null && (!openAppAd.isLoaded() || !BaseApplication.isForeground())) {
                    // Elapsed time is total minus time left; a tick 2100 ms in, with 4900 ms left,
                    // hides the splash view.
                    if ((total - millisUntilFinished) >= delay) {
                        splashView.setVisibility(View.GONE);
                    }
                    return;
                }

                // Cancelled before finishing, so onFinish does not call onSplashFinished a second
                // time.
                splashTimer.cancel();
                onSplashFinished();
            }

            @Override
            public void onFinish() {
                // The countdown ran out: the splash ends whether or not the ad ever loaded.
                onSplashFinished();
            }
        };
        splashTimer.start();
    }

    //   turn on gps
    public boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider; network-based location is not considered.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    /**
     * The dialog cannot be dismissed by tapping outside. Settings opens the location settings with
     * request code 116. Cancel falls back to IP detection when the user asked for a location, and
     * otherwise queues LocationService work anyway.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.title_gps_settings);
        b.setMessage(R.string.msg_gps_settings);
        b.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent callGPSSettingIntent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(callGPSSettingIntent, 116);
            }
        });

        b.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (locationRequested) {
                    detectCurrentLocation(true);
                } else
                    LocationService.enqueueWork(MainActivity.this, new Intent(MainActivity.this, LocationService.class));
                dialog.dismiss();
            }
        });
        b.setCancelable(false);
        b.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1004:
                // An empty grantResults array, as from an interrupted request, counts as denied.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        // Only the stored flag is cleared here; the firstSettings field keeps its
                        // value until the next launch.
                        preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    } else {
                        requestLocation();
                    }
                } else {
                    // With permission refused, the current location comes from the IP lookup
                    // instead.
                    locationRequested = false;
                    detectCurrentLocation(true);
                }
                break;
            case 1010:
                if (
                        !(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ) {
                    // The denial toast appears only while the system would still show a rationale
                    // for READ_PHONE_STATE.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                    }
                }
                break;
            default:
                break;
        }
    }
    public boolean openWifiSettingsIfOffline() {

        // Returns false without doing anything when a network is connected. Otherwise it opens the
        // Wi-Fi settings with request code 115 and returns true.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected())
            return false;

        Intent wifiSettingsIntent = new Intent(
                Settings.ACTION_WIFI_SETTINGS);

        startActivityForResult(wifiSettingsIntent, 115);
        return true;
    }

    /*update Lock Screen Service*/
    private void updateLockScreenService() {
        boolean lockScreenEnabled = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);

        if (lockScreenEnabled) {
            // Startup follows the stored preference, starting or stopping ServiceLockScreen.
            startLockScreen();
        } else {
            stopLockScreen();
        }
    }

    private void startLockScreen() {
        Intent intent = new Intent(this, ServiceLockScreen.class);
        startService(intent);
        // The phone-state permission request is posted, so it runs after the service start call
        // returns.
        new Handler().postDelayed(() -> {
            if (!PermissionHelper.getInstance().hasPhoneStatePermission(getActivityContext()))
                PermissionHelper.getInstance().requestPhoneStatePermission(getActivityContext());
        }, 0);
    }

    /**
     * Replaces any open progress dialog; the user can cancel it by back or by tapping outside.
     * Failures to show it are only logged.
     */
    private void showDetectingDialog(String message) {
        try {
            dismissProgressDialog();

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);

            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);

            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Fills the shared list but does not touch the pager; initViews calls setupViewPager right
     * after. Offline shows the network dialog. Online, with tracking on and no located current
     * address, it starts IP detection.
     */
    private void loadSavedAddresses() {
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(getActivityContext()));
        ensureAdEntry(addresses);

        currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        if (!WeatherFormatter.isNetworkConnected(this)) {
            showNetworkDialog();
        } else if (currentLocationEnabled) {
            Address currentAddress = ApplicationModules.getCurrentAddress(getActivityContext());
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                detectCurrentLocation(true);
            }
        }
    }
    private void detectCurrentLocation(boolean showDialog) {
        // No-op while a lookup is already running, when offline, or when current-location tracking
        // is off.
        if (locationIpRequester.isLocating()) return;
        if (!WeatherFormatter.isNetworkConnected(this)) {
            return;
        }

        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            DebugLog.loge("requestLocationIP");
            if (showDialog) {
                showDetectingDialog(getString(R.string.alert_detecting_data));
            }
            locationIpRequester.detectLocation(getActivityContext());
        }
    }
    private void showNetworkDialog() {
        // Builds a new dialog on every call; networkDialog keeps only the latest one, and only
        // that one is dismissed automatically.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.network_not_found);
        b.setMessage(R.string.msg_network_setttings);
        b.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                openWifiSettingsIfOffline();
                dialog.dismiss();
            }
        });

        b.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                locationRequested = false;
                dialog.dismiss();
            }
        });
        b.setCancelable(false);
        networkDialog = b.create();
        networkDialog.show();
    }

    private void setupViewPager() {
        try {
            // A new adapter is built on every call, always over the same shared list.
            pagerAdapter = new AddressPagerAdapter(getSupportFragmentManager(), addresses);
            viewPager.setAdapter(pagerAdapter);

            pageIndicator.setViewPager(viewPager);
            final float density = getResources().getDisplayMetrics().density;
            // The indicator radius is five density units; on a density-3 screen that is 15 px.
            pageIndicator.setRadius(5f * density);

            pageChangeListener = new WeatherPageListener(viewPager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeListener);

            // Two or more entries means at least one real address, which shows first on page 1.
            if (addresses.size() >= 2) {
                viewPager.setCurrentItem(1);
            }

            // get(0) relies on ensureAdEntry having left at least the placeholder; any exception
            // in this method is swallowed.
            setTitleText(addresses.get(0).getFormatted_address());

            // With only the placeholder, the pager stays on page 0, which is refreshed directly.
            if (addresses.size() == 1) {
                pagerAdapter.updatePage(0);
            }
        } catch (Exception e) {

        }
    }
    /**
     * Matches the first address whose name equals the given one, ignoring case; index i is pager
     * item i + 1. For example, "oslo" in [Paris, Oslo, placeholder] is index 1, so item 2. A null
     * name matches nothing.
     */
    private void selectAddressByName(String name) {
        try {
            if (viewPager == null) return;
            for (int i = 0; i < addresses.size(); ++i) {
                if (addresses.get(i).getFormatted_address().equalsIgnoreCase(name)) {
                    viewPager.setCurrentItem(i + 1);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void updateAddressList(ArrayList<Address> newAddresses) {
        // A null argument gives ensureAdEntry a local list only, and the null check below then
        // leaves the pager as it is.
        ensureAdEntry(newAddresses);
        if (newAddresses != null) {
            addresses.clear();
            addresses.addAll(newAddresses);

            setupViewPager();

            if (hasWidget) {
                selectAddressByName(widgetAddress);
            }
        }
    }

    private void initViews() {
        boolean currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        widgetAddress = getIntent().getStringExtra("KEY_LOCATION_WIDGET");

        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        viewPager = (CustomViewPager) findViewById(R.id.pager);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);

        // Posted, so the first address load and pager setup run after onCreate has finished
        // registering receivers and starting the splash timer.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadSavedAddresses();

                setupViewPager();

                if (hasWidget) {
                    selectAddressByName(widgetAddress);
                }
            }
        }, 0);

        splashView = findViewById(R.id.rl_splash);

        locationLayout = (LinearLayout) findViewById(R.id.llLocation);

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View drawer = findViewById(R.id.navigation_drawer);
        optionLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        titleLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);

        homeImage = (ImageView) findViewById(R.id.ivHome);
        locationImage = (ImageView) findViewById(R.id.ivLocation);
        giftImage = (ImageView) findViewById(R.id.iv_gift_home);
        lockImage = (ImageView) findViewById(R.id.iv_lock_home);

        lockLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockText = (TextView) findViewById(R.id.tv_lock_home);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;

        toolbar.setNavigationIcon(R.drawable.ic_menu);

        titleText = (TextView) toolbar.findViewById(R.id.tvTitle);

        // Placeholder title until setupViewPager sets the first address's name.
        titleText.setText(getString(R.string.txt_advertisement));

        titleText.setSelected(true);

        giftImage.setVisibility(View.GONE);

        drawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Lock toggles in the drawer call back into setLockState here.
        drawerFragment.setLockScreenCallback(this);

        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int width = dm.widthPixels;
        assert drawer != null;
        // The drawer takes 8/10 of the screen width; the multiplication comes first, so 1080 px
        // gives 864 px.
        drawer.getLayoutParams().width = width * 8 / 10;

        if (currentLocationEnabled) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.VISIBLE);

        // Set up the drawer.
        drawerFragment.setUp(
                R.id.navigation_drawer,
                drawerLayout,
                toolbar);

        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        // The toolbar shows a custom title view, so the built-in title and up arrow are turned
        // off.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The pager stops taking clicks while the drawer is open and takes them again when
                // it closes.
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // The menu icon pops a fragment if one is open, or else toggles the drawer.
        toolbar.setNavigationOnClickListener(v -> navigateUp());

        titleLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Ignored while the drawer is open. Otherwise it opens the location list with
                // request code 110 and locks the drawer closed until a back step unlocks it.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) return;
                if (WeatherFormatter.isNetworkConnected(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }
            }
        });

        assert locationLayout != null;

        locationImage.setOnClickListener(v -> {
            // A manual request drops the widget target and makes the next reload jump to page 1.
            // It then checks network, permission and GPS in that order before showing the
            // detecting dialog and requesting a fix.
            hasWidget = false;
            locationRequested = true;

            if (WeatherFormatter.isNetworkConnected(this)) {
                if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                    if (isGpsEnabled()) {
                        showDetectingDialog(getString(R.string.alert_detecting_data));

                        requestLocation();
                    } else {
                        showGpsSettingsDialog();
                    }
                } else {
                    RuntimePermissions.requestLocationPermission(getActivityContext());
                }
            } else {
                showNetworkDialog();
            }
        });

        giftImage.setOnClickListener(v -> {
            if (WeatherFormatter.isNetworkConnected(getActivityContext())) {
                // With no connection, the Wi-Fi settings open instead of the ad.
                showGiftInterstitial();
            } else
                openWifiSettingsIfOffline();
        });

        lockLayout.setOnClickListener(v -> {
            // The stored value is read again on every tap. Turning on needs overlay permission;
            // without it, the permission is requested and the setting stays off. Turning off goes
            // through a confirmation dialog.
            lockScreenEnabled = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivityContext());
            WeatherAdsHolder.lockPending = false;
            if (!lockScreenEnabled) {
                if (WeatherFormatter.hasOverlayPermission(this)) {
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                    lockImage.setImageResource(R.drawable.ic_lock_home);
                    lockListener.setLockState(true, "LOCK_HOME");
                    Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                    startLockScreen();
                } else
                    WeatherFormatter.requestOverlayPermission(this);
            } else {
                showTurnOffLockDialog();
            }
        });

        updateLockIcon();
    }
    /**
     * Turn off stores false, updates the icon and the listener, and stops the lock service; Keep
     * changes nothing.
     */
    private void showTurnOffLockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), (dialog, which) -> {
            preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivityContext());
            lockImage.setImageResource(R.drawable.ic_unlock_home);
            lockListener.setLockState(false, "LOCK_HOME");
            stopLockScreen();
        });
        builder.setNegativeButton(getString(R.string.txt_keep), (dialog, which) -> {
        });
        builder.setCancelable(false);
        builder.show();
    }
    private void updateLockIcon() {
        lockScreenEnabled = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivityContext());

        if (lockScreenEnabled) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }
    public void setLocationClickable(boolean enable) {
        locationLayout.setClickable(enable);
        titleLayout.setClickable(enable);
    }
    public View getAddLocationView() {
        return locationLayout;
    }
    public void setRefreshState(boolean enable) {
        setLocationClickable(enable);
    }
    /**
     * Also remembered, so back navigation can restore it; each call restarts the marquee delay.
     */
    public void setTitleText(String title) {
        titleText.setText(title);
        startTitleMarquee();
        savedTitle = title;
    }
    /**
     * Shows the title end-ellipsized first; any marquee still pending is removed, so only the last
     * title's marquee starts three seconds later.
     */
    public void startTitleMarquee() {
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
        if (titleHandler == null)
            titleHandler = new Handler();
        titleHandler.removeCallbacks(titleMarquee);
        titleHandler.postDelayed(titleMarquee, 3000);
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showBackgroundImage(int resId) {
        // Hides the pager, the location icon and the options bar behind the given background.
        homeImage.setBackgroundResource(resId);
        locationImage.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        optionLayout.setVisibility(View.GONE);
    }
    public void setHeaderBackground(boolean noBackground) {
        // A noBackground of false restores the stored header image, or bg1 when none is stored.
        if (!noBackground) {
            if (headerImageRes != 0) {
                homeImage.setBackgroundResource(headerImageRes);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }
    public void setHeaderImage(int resId, boolean noBg) {
        // With noBg, nobg is stored as well as shown, so a later setHeaderBackground(false) uses
        // nobg too.
        if (noBg) {
            headerImageRes = R.drawable.nobg;
            homeImage.setImageResource(R.drawable.nobg);
        } else {
            headerImageRes = resId;
            homeImage.setImageResource(resId);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The 115 and 116 branches run whatever the result code is.
        boolean currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (requestCode == 115) {

            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherFormatter.isNetworkConnected(this)) {
                if (networkDialog != null && networkDialog.isShowing())
                    networkDialog.dismiss();
                // The GPS dialog appears again only during the first-settings run.
                if (RuntimePermissions.checkAccessLocationPermission(getActivityContext()) && currentLocationEnabled && !isGpsEnabled() && firstSettings) {
                    showGpsSettingsDialog();
                }
                // A located current address, or tracking turned off, needs only a page refresh.
                // Otherwise it requests a fix when location services and permission allow, and
                // falls back to IP detection if not.
                if ((currentAddress != null && currentAddress.getGeometry() != null)
                        || !currentLocationEnabled) {
                    if (pagerAdapter != null)
                        pagerAdapter.updatePage(viewPager.getCurrentItem());
                } else {
                    if (WeatherFormatter.isLocationServiceOn(getActivityContext()) && RuntimePermissions.checkAccessLocationPermission(getActivityContext()))
                        requestLocation();
                    else
                        detectCurrentLocation(true);
                }
            } else
                showNetworkDialog();
        }

        // An OK result from the location list needs a non-null data intent, because data is read
        // without a check.
        if (resultCode == RESULT_OK && requestCode == 110) {
            updateLocationButton();
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                // The list screen changed the stored addresses, so the pager is rebuilt from the
                // database.
                reloadAddressesFromDb();
                setupViewPager();
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddressByName(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }

        if (requestCode == 116/*gps*/) {
            // Back from location settings: GPS on requests a fix with the detecting dialog, and
            // GPS off falls back to IP detection.
            if (isGpsEnabled()) {
                showDetectingDialog(getString(R.string.alert_detecting_data));
                requestLocation();
            } else {
                detectCurrentLocation(true);
            }
        }

        if (requestCode == 1102) {
            // The permission is checked directly, so this branch works whatever the settings
            // screen returned.
            if (!WeatherFormatter.hasOverlayPermission(this)) {
                lockListener.setLockState(false, "LOCK_HOME");
            } else {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockListener.setLockState(true, "LOCK_HOME");
                Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreen();
            }
            updateLockIcon();
        }

        // Result from RadarActivity: it may report a changed address list, and the named address
        // is selected either way.
        if (resultCode == RESULT_OK && requestCode == 888 && data.getExtras() != null
                && data.getExtras().containsKey("ADDRESS_NAME")) {
            if (data.getExtras().containsKey("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddressesFromDb();
                setupViewPager();
            }

            selectAddressByName(data.getExtras().getString("ADDRESS_NAME"));
        }
    }
    /**
     * For example, if the first entry is the current-location address with no geometry yet, IP
     * detection starts after the reload.
     */
    private void reloadAddressesFromDb() {
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(getActivityContext()));
        ensureAdEntry(addresses);

        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress && addresses.get(0).getGeometry() == null) {
            detectCurrentLocation(true);
        }
    }
    /**
     * Safe to call with no dialog; the field is reset to null either way.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Falls back to the list cached in Preference; a null cache keeps the current entries.
     * ensureAdEntry and setupViewPager run in either case.
     */
    private void loadCachedAddresses() {
        try {
            dismissProgressDialog();

            ArrayList<Address> cached = Preference.getAddressList(this);

            if (cached != null) {
                addresses.clear();
                addresses.addAll(cached);
            }

            ensureAdEntry(addresses);

            setupViewPager();

        } catch (Exception ex) {

        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Any network error closes the detecting dialog.
        dismissProgressDialog();
    }
    @Override
    public void onFailure(RequestType requestType, int status, String message) {
        super.onFailure(requestType, status, message);
        // Only IP lookups are handled here. If no located address was saved under
        // KEY_OBJECT_ADDRESS, the cached list is shown together with the failure message.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (alive) {
                dismissProgressDialog();

                Type addressType = new TypeToken<Address>() {
                }.getType();

                Address address = preferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType, getActivityContext());

                if (address == null || address.getGeometry() == null) {
                    loadCachedAddresses();
                    UtilsLib.showToast(this, message);
                }
            }
        }
    }
    @Override
    public void onSuccess(RequestType requestType, String response, String extraInfo) {
        super.onSuccess(requestType, response, extraInfo);
        try {
            // A reply is used only if it contains "country_code"; a newer reply cancels any
            // LocationIpTask still running.
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && alive && response.contains("country_code")) {
                locationImage.setVisibility(View.VISIBLE);

                if (locationIpTask != null) {
                    locationIpTask.cancel(true);
                    locationIpTask = null;
                }

                locationIpTask = new LocationIpTask(response);
                locationIpTask.execute("");
            }

        } catch (Exception e) {

        }
    }
    private LocationIpTask locationIpTask;
    /**
     * Parses in two steps, first to a JsonElement and then to LocationNetwork; malformed JSON
     * gives null.
     */
    private LocationNetwork parseLocationJson(String response) {
        try {
            Gson g = new Gson();

            JsonElement el = g.fromJson(response, JsonElement.class);

            return g.fromJson(el, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    /**
     * Turns an IP lookup reply into the current address on a background thread; onPostExecute then
     * reloads the pager from the stored list.
     */
    private class LocationIpTask extends AsyncTask<String, Void, Boolean> {
        String json;
        LocationNetwork locationNetwork;
        List<Address> savedAddresses;

        LocationIpTask(String response) {
            json = response;
        }

        @Override
        protected void onPostExecute(Boolean r) {
            applyLocation(r);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return resolveLocation(params);
        }

        protected void updateProgress(Void... values) {

        }

        /**
         * Updates the stored current address, or a new one if none exists. For example, city Oslo
         * and country Norway become "Oslo,Norway" with no space. A null parse throws inside the
         * try, so only an empty name is replaced with the current-location label.
         */
        protected Boolean resolveLocation(String... params) {
            locationNetwork = parseLocationJson(json);

            Address address = ApplicationModules.getCurrentAddress(getActivityContext());

            if (address == null) {
                address = new Address();
            }
            try {
                address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());

                Geometry geometry = new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude()));

                address.setGeometry(geometry);

                // Saved under the same key that onFailure reads to decide whether a located
                // address already exists.
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getActivityContext());

            } catch (Exception e) {
                if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty())
                    address.setFormatted_address(getString(R.string.txt_current_location));
            }

            // Flags the current location's weather for an update.
            PreferenceHelper.saveKeyWeatherDataCurAllChange(getActivityContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);

            // Read after saving, so the list includes the updated current address.
            savedAddresses = ApplicationModules.getAddressList(getActivityContext());

            return true;
        }

        protected void applyLocation(Boolean r) {
            dismissProgressDialog();
            // The list the pager adapter reads changes here, on the main thread.
            addresses.clear();
            addresses.addAll(savedAddresses);
            ensureAdEntry(addresses);

            synchronized (syncLock) {
                if (pagerAdapter == null) {
                    setupViewPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }

                if (viewPager != null && addresses.size() >= 2) {
                    // A pager that held only the placeholder stays on page 0, which becomes a wrap
                    // copy once the located place joins: it moves to the place as well.
                    if (locationRequested || viewPager.getCurrentItem() == 0) {
                        locationRequested = false;
                        viewPager.setCurrentItem(1);
                    }
                }
                if (viewPager.getCurrentItem() == 1)
                    pagerAdapter.updatePage(1);

                // A widget launch keeps its address selected even after the located place is
                // added.
                if (hasWidget) {
                    selectAddressByName(widgetAddress);
                }
            }

            // A reply that could not be parsed leaves no country to save.
            if (locationNetwork != null) {
                FamousCityLoader.saveCountry(MainActivity.this, locationNetwork.getCountry());
            }
        }
    }
    /**
     * Replaces whatever is in the fragment container. Only requested transactions go on the back
     * stack, so only those can be popped by back. A failed commit is ignored.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);

            if (addToBackStack) {
                ft.addToBackStack(null);
            }

            ft.commit();
        } catch (Exception e) {

        }
    }
    private void showInterstitialAd() {
        if (!FeatureFlags.adsEnabled) return;
        // The ad shows on counts 0, 3, 6 and so on, and only when already loaded; for example, the
        // first, fourth and seventh returns.
        if ((startCount == 0 || (startCount % 3 == 0))
                && openAppAd != null && openAppAd.isLoaded()) {
            openAppAd.show();
            interstitialShown = true;
        }
        startCount++;
    }
    /**
     * Handles a back press.
     */
    @Override
    public synchronized void finishOnce() {
        handleBackPress();
    }

    /**
     * Back is ignored while the loading overlay shows. An open fragment is popped and the home
     * screen restored; otherwise an open drawer is closed. Only on the plain home screen does back
     * reach the exit prompt.
     */
    public void handleBackPress() {
        try {
            if ( this.mProgressLoading != null && this.mProgressLoading.getVisibility() == View.VISIBLE)
                return;
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();

                try {
                    dailyFragment = null;
                    hourlyDetailFragment = null;
                    hourlyFragment = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                showInterstitialAd();

                WeatherFormatter.setAdsVisible(this, false);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                setHeaderBackground(false);
                setTitleText(savedTitle);
                setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                updateLocationButton();
                optionLayout.setVisibility(View.VISIBLE);
                // Passing false makes the location and title areas clickable again.
                setLocationEnabled(false);

                if (pagerAdapter != null && viewPager != null)
                   pagerAdapter.onPageSelected(viewPager.getCurrentItem());

            } else {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    // If no exit rating is shown, the exit dialog appears. If one is shown,
                    // finishPoller finishes the activity once FeedbackMailer reports the user has
                    // left.
                    if (!FeedbackMailer.showExitRating(MainActivity.this, 1, WeatherAdsHolder.exitAdId, getString(R.string.app_name))) {
                        getSharedPreferences("com.mivaro.weather.live.EXIT_APP_PREF", 0);
                        confirmExit();
                    } else {
                        finishAfterRating();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void updateLocationButton() {
         // The title area is re-enabled, and the location icon is shown only while
         // current-location tracking is on.
         boolean currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        titleLayout.setEnabled(true);
        if (currentLocationEnabled) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }
    private void showExitDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.msg_exit_app);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);
        RelativeLayout layoutAds = (RelativeLayout) dialogView.findViewById(R.id.ll_ads_container_exit);
        // The exit banner loaded at startup is placed into the dialog; Yes finishes the activity
        // after 150 ms.
        AdHelper.attachAdView(layoutAds, WeatherAdsHolder.exitBannerAd);
        b.setView(dialogView);
        b.setPositiveButton(R.string.btn_yes, (dialog, which) -> {
            exitDialog.dismiss();
            finishDelayed();
        });

        b.setNegativeButton(R.string.btn_no, (dialog, which) -> dialog.cancel());
        exitDialog = b.create();
        exitDialog.show();
    }
    public void navigateUp() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                homeImage.setBackgroundResource(headerImageRes);
                WeatherFormatter.setAdsVisible(this, false);
                // popBackStack runs later, so the count still includes the popped entry. With 2
                // entries the back icon stays; with 1 the home screen is restored.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHeaderBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButton();
                    setTitleText(savedTitle);
                    setLocationEnabled(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    // With no fragment open, the menu icon opens or closes the drawer.
                    NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Item 0 opens the location list when online; item 1 jumps to page 1, the first real
        // address.
        switch (position) {
            case 0:

                if (WeatherFormatter.isNetworkConnected(this)) {
                    Intent intent = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }

                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }
    /**
     * Same as the drawer's first item, without the network check.
     */
    public void openMyLocation() {
        Intent intent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
    public void setLocationEnabled(boolean enabled) {
        // Inverted: false makes the location and title areas clickable, and true blocks them.
        if (!enabled) {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        } else {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        }
    }

    /**
     * Moves the ad placeholder to the end of the list, adding one if missing.
     */
    private void ensureAdEntry(ArrayList<Address> list) {
        // For example, [placeholder, Paris, Oslo] becomes [Paris, Oslo, placeholder], and [Paris]
        // gets a new placeholder at the end. Only the first placeholder found is moved. A null
        // argument changes nothing for the caller.
        try {
            if (list == null) {
                list = new ArrayList<>();
            }
            Address ad = null;
            for (int i = 0; i < list.size(); i++) {
                Address a = list.get(i);
                if (a.isAdView()) {
                    ad = a;
                    list.remove(i);
                    break;
                }
            }
            if (ad != null){
                list.add(ad);
            } else {
                list.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
    @Override
    public void setLockState(boolean enabled, String tag) {
        // Updates only the home icon; the stored preference is left as it is.
        if (enabled) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }
    public void loadFamousCities() {
        // Runs on an IO thread and fills the famous-city table from the Famous_Cities asset when
        // it is empty; errors are only logged.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            try {
                List<FamousCity> cities = ApplicationModules.getInstants().getFamousCities(this);

                if (cities == null || cities.isEmpty()) {
                    FamousCityLoader.saveFamousCities(this, WeatherFormatter.readAsset(this, "Famous_Cities"));
                }

                emitter.onNext(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                emitter.onError(ex);
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(o -> {
        }, throwable -> DebugLog.loge(throwable.getMessage()));
    }

    public void openRadar() {
        if (!UtilsLib.isNetworkConnect(getActivityContext())) {
            UtilsLib.showToast(getActivityContext(), getActivityContext().getString(R.string.network_not_found));
            return;
        }
        // The adapter's real position maps pager items to list indexes. If that index is the last
        // one (the ad placeholder), the first address is used instead.
        Address currentAddress = addresses.get(pagerAdapter.getRealPosition(viewPager.getCurrentItem()));

        // The last page is the ad placeholder; fall back to the first address
        if (pagerAdapter.getRealPosition(viewPager.getCurrentItem()) == (addresses.size() - 1)) {
            currentAddress = addresses.get(0);
        }
        Intent intent = new Intent(this, RadarActivity.class);
        intent.putExtra("ADDRESS_NAME", currentAddress.getFormatted_address());
        // A current location not yet located has no geometry; the radar then opens at 0,0.
        if (currentAddress.getGeometry() != null) {
            intent.putExtra("ADDRESS_LAT", currentAddress.getGeometry().getLocation().getLat());
            intent.putExtra("ADDRESS_LNG", currentAddress.getGeometry().getLocation().getLng());
        }
        // Request code 888, handled in onActivityResult to reload and select an address.
        startActivityForResult(intent, 888);
    }

    private void clearOldHourlyData() {

        // Posted on the main thread, so the cleanup runs after onCreate returns.
        new Handler().postDelayed(() -> ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getActivityContext()), 0);
    }

    private void onStartupDone() {

    }

    private void stopLockScreen() {
        Intent intent = new Intent(this, ServiceLockScreen.class);
        stopService(intent);
    }

    private void finishAfterRating() {
        // Starts polling 100 ms after the rating prompt appears.
        handler.postDelayed(finishPoller, 100);
    }

    private void finishDelayed() {
        // The 150 ms delay lets the exit dialog close before the activity finishes.
        new Handler().postDelayed(() -> finish(), 150);
    }

    public void setNavigationIcon(Drawable icon) {
        toolbar.setNavigationIcon(icon);
    }

    public void setLockListener(LockScreenCallback listener) {
        // Must be called before the lock button, the turn-off dialog or the overlay permission
        // result is used.
        this.lockListener = listener;
    }

    public void confirmExit() {
        showExitDialog();
    }

    public TextView getLockTextView() {
        return lockText;
    }
}
