/*
 * Shows a weather radar map for one location inside a WebView, with a drop menu for choosing which
 * radar layer is drawn. onCreate reads the saved radar type and the location from the launching
 * intent. It hands them to a RadarPresenter that reports back through the RadarView methods,
 * requests a banner ad and loads the radar page. Once the page is up, changing layer or location
 * does not reload it; JavaScript calls are run in the page through loadUrl instead. The fields
 * latitude, longitude and radarType are shared state, read by the page URL, the reload button and
 * every layer change.
 */
package com.mivaro.weather.live.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mivaro.weather.live.FeatureFlags;
import com.mivaro.weather.live.R;
import com.mivaro.weather.live.activities.BaseActivity;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.helpers.AdHelper;
import com.mivaro.weather.live.helpers.radar.RadarLayerUtils;
import com.mivaro.weather.live.models.AppSettings;
import com.mivaro.weather.live.models.radar.RadarType;
import com.mivaro.weather.live.radar.view.DropMenuView;
import com.mivaro.weather.live.weather.WeatherAdsHolder;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {
    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;
    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;
    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    private Context context;
    private RadarPresenter presenter;
    private String addressName;
    /**
     * True while the drop menu is shown; toggleMenu and onRadarTypeSelected keep it in step with
     * the menu's visibility.
     */
    private boolean menuOpen = false;
    private DropMenuView menuView;
    /**
     * Becomes true on the first finished page load and is never reset, so only that load reveals
     * the map.
     */
    private boolean pageLoaded = false;
    private Handler handler;
    /**
     * Stays 0 when the intent carries no ADDRESS_NAME extra.
     */
    private double latitude = 0;
    private double longitude = 0;
    private String radarType = RadarLayerUtils.DEFAULT_RADAR_TYPE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        context = this;
        // Read before loadRadarPage so the first page URL already uses the saved layer.
        radarType = PreferenceHelper.getRadarType(context);
        // Must run before the presenter is built and the page is loaded, since both read
        // addressName, latitude and longitude.
        readIntentExtras();
        presenter = new RadarPresenter(context, addressName, latitude, longitude);
        presenter.attachView(RadarActivity.this);
        presenter.refresh();
        loadAds();
        loadRadarPage();
        tvTypeRadar.setText(RadarLayerUtils.getTitle(context, radarType));
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // All three values are read only when ADDRESS_NAME is present; a present name with no
        // coordinates gives 0 for each.
        if (extras != null && extras.containsKey("ADDRESS_NAME")) {
            addressName = getIntent().getStringExtra("ADDRESS_NAME");
            latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
            longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
        }
    }

    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        // Re-centres the already loaded page on the stored coordinates and reapplies the layer
        // instead of reloading the page.
        updateLocation(latitude, longitude);
    }

    @OnClick(R.id.btn_radar_gift)
    void onShowGift() {
    }

    @OnClick({R.id.btn_drop_menu_radar, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleMenu();
    }

    private void toggleMenu() {
        // Only opening needs a network; closing always works. Example: menu closed and offline
        // gives a toast, and menuOpen stays false.
        if (!menuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        menuOpen = !menuOpen;
        if (menuOpen) {
            showMenu();
        } else {
            hideMenu();
        }
    }

    private void showMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            // Each opening builds a fresh DropMenuView with this activity as its listener;
            // hideMenu removes it again with removeAllViews.
            menuView = new DropMenuView(getActivityContext(), RadarActivity.this);
            frDropMenuRadar.addView(menuView);
        }
    }

    private void hideMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRadarTypeSelected(RadarType type) {
        // Selection closes the menu without going through toggleMenu, so the flag is cleared here
        // directly.
        menuOpen = false;
        tvTypeRadar.setText(type.title);
        hideMenu();
        // Stored so later calls to updateLocation reapply the chosen layer.
        radarType = type.type;
        changeLayer(type.type);
    }

    void changeLayer(String type) {
        // Builds a script such as W.store.set('overlay', 'rain') when getOverlay returns rain; the
        // javascript: prefix makes loadUrl run it in the current page.
        StringBuilder js = new StringBuilder();
        js.append("W.store.set('overlay', '");
        js.append(RadarLayerUtils.getOverlay(type));
        js.append("')");
        webViewRadar.loadUrl("javascript:" + js.toString());
        DebugLog.loge("changeLayer\n" + js.toString());
        // The layer is switched before its metric, because changeMetric addresses the overlay by
        // the same name.
        changeMetric(type);
    }

    void changeMetric(String type) {
        String metric = RadarLayerUtils.getMetric(getActivityContext(), type);
        // An empty metric sends no script, so the page keeps whatever metric it had.
        if (metric.isEmpty()) {
            return;
        }
        StringBuilder js = new StringBuilder();
        // With overlay rain and metric mm this yields W.overlays.rain.setMetric('mm').
        js.append("W.overlays." + RadarLayerUtils.getOverlay(type) + ".setMetric('");
        js.append(metric);
        js.append("')");
        webViewRadar.loadUrl("javascript:" + js.toString());
        DebugLog.loge("changeMetric:\n" + js.toString());
    }

    @Override
    public void showSettings(AppSettings settings) {
    }

    @Override
    public void showRadar(String address) {
        tvAddressRadar.setText(address);
        // The title comes from the saved preference, not from the radarType field.
        tvTypeRadar.setText(RadarLayerUtils.getTitle(context, PreferenceHelper.getRadarType(context)));
    }

    /**
     * update new location to webview
     *
     * @param lat latitude
     * @param lng longitude
     */
    public void updateLocation(double lat, double lng) {
        try {
            // Coordinates are stored first so the reload button later uses them.
            this.latitude = lat;
            this.longitude = lng;
            String js = "W.maps.setView([" + lat + "," + lng + "])";
            webViewRadar.loadUrl("javascript:" + js);
            // The layer is reapplied after the map view moves.
            changeLayer(radarType);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadRadarPage() {
        // The query carries the coordinates, the overlay for radarType and a type-specific suffix.
        String url = "http://radar.weatherradar.example/en/radar-mobile?lat=" + latitude +
                "&lng=" + longitude + "&overlay=" + RadarLayerUtils.getOverlay(radarType) + RadarLayerUtils.getUrlSuffix(getActivityContext(), radarType);
        // JavaScript must be on for the page, and for the later javascript: calls from
        // changeLayer, changeMetric and updateLocation.
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(url);

        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // The progress value 42 is shown as 42%, since %% prints a literal percent
                    // sign.
                    tvProgress.setText(String.format("%d%%", progress));
                } catch (Exception ignored) {
                }

            }
        });


        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every load hides the map behind the progress overlay and restarts the timeout.
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                startTimeout();
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    if (handler == null)
                        handler = new Handler();
                    // A finished load cancels the pending timeout.
                    handler.removeCallbacks(timeoutRunnable);
                } catch (Exception ignored) {
                }
                if (!pageLoaded) {
                    pageLoaded = true;
                    // A zero delay runs the reveal on a later pass of the handler's looper, after
                    // this callback returns.
                    handler.postDelayed(() -> {
                        if (rlProgress != null) {
                            rlProgress.setVisibility(View.GONE);
                            webViewRadar.setVisibility(View.VISIBLE);
                        }

                    }, 0);

                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
                // the default implementation cancels the request
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }
        });

    }

    private void startTimeout() {
        // The handler is created on first use and shared with onPageFinished, which removes the
        // same runnable.
        if (handler == null)
            handler = new Handler();
        // Removing before posting keeps at most one timeout pending; 90 * 1000 is 90000 ms.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 90 * 1000);
    }

    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // On expiry the load is stopped and the overlay hidden, so a stalled page does not
            // leave the spinner up.
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };


    public void loadAds() {
        // The gift button is hidden whether or not an ad is requested.
        btnRadarGift.setVisibility(View.GONE);
        // A banner is requested only when ads are enabled and a network is present; otherwise
        // llAdsRadar stays empty.
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(context)) {
            WeatherAdsHolder.mainBannerAd = AdHelper.createDefaultBannerAd(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);//Code to be executed when an ad request fails.
                    // The listeners read the shared static field when called, not a captured
                    // reference, so they act on whatever ad it then holds.
                    if (WeatherAdsHolder.mainBannerAd != null)
                        WeatherAdsHolder.mainBannerAd.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (WeatherAdsHolder.mainBannerAd != null)
                        WeatherAdsHolder.mainBannerAd.setVisibility(View.VISIBLE);
                }

            });
            AdHelper.attachAdView(llAdsRadar, WeatherAdsHolder.mainBannerAd);
        }
    }


    @Override
    protected void onDestroy() {
        try {
            // All teardown steps share one try, so an exception skips the remaining steps but
            // super.onDestroy still runs.
            webViewRadar.stopLoading();
            // Detached so the presenter no longer calls back into this activity.
            presenter.detachView();
            // The pending 90 second timeout and the page go with the screen.
            if (handler != null)
                handler.removeCallbacks(timeoutRunnable);
            webViewRadar.destroy();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
