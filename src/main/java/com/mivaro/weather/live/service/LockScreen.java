/*
 * Shows a full-screen weather overlay above the lock screen from a started service. onCreate
 * inflates the layout, and ensureOverlayPermission adds a zero-size blocker window and the overlay
 * window once drawing over other apps is allowed. Cached weather is then shown through a
 * WeatherPagerAdapter whose pages switch which edge of the SwipeLayout can be dragged. Swiping the
 * layout open or pressing one of the item buttons stops the service, and onDestroy removes both
 * windows and releases the adapter. Weather replies reaching onSuccess are cached per coordinate
 * and redrawn.
 */
package com.mivaro.weather.live.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.reflect.TypeToken;
import com.mivaro.weather.live.BaseApplication;
import com.mivaro.weather.live.MainActivity;
import com.mivaro.weather.live.R;
import com.mivaro.weather.live.chart.WeatherPagerAdapter;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.helpers.AppUtils;
import com.mivaro.weather.live.helpers.BackgroundResolver;
import com.mivaro.weather.live.helpers.NotificationChecker;
import com.mivaro.weather.live.helpers.StoreHelper;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.request.RequestType;
import com.mivaro.weather.live.request.WeatherCallback;
import com.mivaro.weather.live.weather.listeners.OnWeatherErrorListener;
import com.mivaro.weather.live.weather.indicator.CirclePageIndicatorLockScreen;
import com.mivaro.weather.live.weather.indicator.IndicatorListener;
import com.mivaro.weather.live.weather.kenburnsview.KenBurnsView;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;

import java.util.List;

public class LockScreen extends Service
	implements Response.ErrorListener,
	WeatherPagerAdapter.AdapterListener,
	WeatherCallback,
	OnWeatherErrorListener,
	IndicatorListener
{

	/**
	 * Preference key set to 1 after the user has been sent to the overlay settings screen once.
	 */
	private final String overlayPermissionFlag = "FLAG_GRANT_OVERLAY_PERMISSION";
	private Context context;
	private WindowManager windowManager;
	private View rootView, blockerView;
	private ViewPager viewPager;
	/**
	 * Starts as an empty Address; refreshWeather replaces it with the first saved address.
	 */
	private Address address = new Address();
	private WeatherPagerAdapter pagerAdapter;
	private KenBurnsView backgroundView;
	private SwipeRefreshLayout refreshLayout;
	private CirclePageIndicatorLockScreen pageIndicator;
	private NotificationChecker notificationChecker;
	private WeatherEntity weather;
	private PreferenceHelper preferences = new PreferenceHelper();
	private SwipeLayout swipeLayout;

	/**
	 * Two-step permission handling on M and later. The first time the permission is missing, the
	 * settings screen opens and the flag is recorded. Any later creation still without it turns
	 * off the lock screen preference, stops ServiceLockScreen if it is running, and broadcasts
	 * unlock. Both paths return false, and onCreate then stops the service.
	 */
	public boolean ensureOverlayPermission()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!RuntimePermissions.checkOverlayPermission(this))
			{
				if (wasSentToOverlaySettings())
				{
					preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
					if (WeatherFormatter.isServiceRunning(context, ServiceLockScreen.class))
					{
						Intent lockScreen = new Intent(context, ServiceLockScreen.class);
						context.stopService(lockScreen);
					}
					sendBroadcast(new Intent("com.mivaro.weather.live.unlock"));
					return false;
				}
				Intent overlaySetting = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
					Uri.parse("package:" + this.getPackageName()));
				overlaySetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(overlaySetting);
				SharedPreference.setInt(context, overlayPermissionFlag, 1);
				return false;
			}
			else
			{//permission has been granted, now initiate this service
				addOverlayViews();
				return true;
			}
		}
		else
		{//pre marshmallow device
			addOverlayViews();
			return true;
		}
	}

	public void addOverlayViews()
	{//will be called only when the permission has been granted or we are running on pre M device
		if (RuntimePermissions.checkOverlayPermission(this))
		{
			try
			{
				// The blocker is a 0x0, non-focusable system overlay added before the full-screen
				// window; onDestroy removes both in the same order. If either add throws, the
				// exception is printed and nothing more is added.
				WindowManager.LayoutParams blockerParams = new WindowManager.LayoutParams(
					0, 0,
					WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				wm.addView(blockerView, blockerParams);

				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT
				);
				windowManager.addView(rootView, params);
			}
			catch (Exception e)
			{
				ThrowableExtension.printStackTrace(e);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is refused, so the service runs only when started.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = this;
		notificationChecker = new NotificationChecker(context);
		blockerView = new View(this);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		rootView = ((LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_lock_screen, null);
		//need to check permission if the device is M or greater

		if (ensureOverlayPermission())
		{
			bindViews();

			// The cached weather may be null; showWeather then builds an adapter with no data.
			weather = PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER",
				new TypeToken<WeatherEntity>()
				{
				}.getType(), context);
			showWeather(weather);
			refreshWeather();

			final int HONEYCOMB = Build.VERSION_CODES.HONEYCOMB;
			final int ICE_CREAM_SANDWICH = Build.VERSION_CODES.ICE_CREAM_SANDWICH;

			int sdk = Build.VERSION.SDK_INT;
			// Honeycomb up to before Ice Cream Sandwich can only hide the status bar. Newer
			// versions hide navigation and use sticky immersive full-screen layout.
			if (sdk >= HONEYCOMB && sdk < ICE_CREAM_SANDWICH)
			{
				rootView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
			}
			else if (sdk >= ICE_CREAM_SANDWICH)
			{
				rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		}
		else
		{//user may have not given permission
			stopSelf();
		}
	}

	private void bindViews()
	{
		swipeLayout = (SwipeLayout) rootView.findViewById(R.id.view_main_lock_screen);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_lock_screen);
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_lock_screen);
		backgroundView = (KenBurnsView) rootView.findViewById(R.id.iv_bg_lock_screen);
		pageIndicator = (CirclePageIndicatorLockScreen) rootView.findViewById(R.id.indicator_lock);
		float density = getResources().getDisplayMetrics().density;
		// A 5 dp radius converted to pixels, for example 10 px at density 2.0.
		pageIndicator.setRadius(5 * density);
		refreshLayout.setEnabled(false);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refreshWeather();
			}
		});
		//disabling touch for page indicator
		pageIndicator.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Consuming every touch keeps the indicator dots from changing pages.
				return true;
			}
		});
		setLeftSwipeMode();
	}

	/**
	 * Page 0 allows only a left-edge pull; setRightSwipeMode is its mirror for page 1. Exactly one
	 * edge is enabled in each mode.
	 */
	private void setLeftSwipeMode()
	{
		swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
		swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));

		swipeLayout.setLeftSwipeEnabled(true);
		swipeLayout.setRightSwipeEnabled(false);
		swipeLayout.setBottomSwipeEnabled(false);
		swipeLayout.setTopSwipeEnabled(false);
	}

	private void setRightSwipeMode()
	{
		swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
		swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));

		swipeLayout.setLeftSwipeEnabled(false);
		swipeLayout.setRightSwipeEnabled(true);
		swipeLayout.setTopSwipeEnabled(false);
		swipeLayout.setBottomSwipeEnabled(false);
	}

	@Override
	public void disallowParentIntercept()
	{
		if (swipeLayout != null)
		{
			DebugLog.loge("");
			swipeLayout.requestDisallowInterceptTouchEvent(true);
		}
	}

	private void onPagerPageChanged()
	{
		// Pages other than 0 and 1 keep whichever swipe mode was set last.
		if (viewPager.getCurrentItem() == 0)
		{//left
			setLeftSwipeMode();
		}
		else if (viewPager.getCurrentItem() == 1)
		{//right
			setRightSwipeMode();
		}
	}

	private void refreshWeather()
	{
		// The spinner is cleared by onSuccess, onFailure or onErrorResponse.
		refreshLayout.setRefreshing(true);

		List<Address> addressList = ApplicationModules.getAddressList(context);
		if (addressList != null && !addressList.isEmpty())
		{
			// With no saved addresses, the previous address is kept.
			address = addressList.get(0);
		}
		if (address != null && address.getGeometry() != null
			&& address.getGeometry().getLocation() != null)
		{
			double lat, lon;
			lat = address.getGeometry().getLocation().getLat();
			lon = address.getGeometry().getLocation().getLng();
			if (!WeatherFormatter.isNetworkConnected(this))
			{
				// Being offline only shows a toast; the spinner stays on.
				Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onItemAction(View view, boolean selected)
	{
		switch (view.getId())
		{
			case R.id.iv_camera_lock:
			{
				// If the package check fails, the app is started through its launch intent.
				// Otherwise, when the app is not in the foreground, the existing MainActivity is
				// finished and a new task is started. Either way the overlay closes.
				if (!AppUtils.isPackageInstalled(context, "com.mivaro.weather.live"))
				{
					Intent launchIntent = getPackageManager()
						.getLaunchIntentForPackage("com.mivaro.weather.live");
					if (launchIntent != null)
					{
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(launchIntent);
					}
				}
				else if (!BaseApplication.isForeground())
				{
					MainActivity.getInstance().finish();
					Intent i = new Intent(this, MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
				}
				stopSelf();
				onDestroy();
				break;
			}
			case R.id.iv_rate_details_lock:
			{
				stopSelf();
				onDestroy();
				StoreHelper.openPlayStore(context);
				break;
			}
			case R.id.iv_share_details_lock:
			{
				stopSelf();
				onDestroy();
				StoreHelper.shareApp(context);
				break;
			}
			case R.id.tvDoneLock:
			{
				// Done closes the overlay and broadcasts unlock only when the lock screen
				// preference is off; otherwise the tap does nothing.
				boolean lock = preferences.getBooleanSPR("KEY_LOCK_SCREEN", context);
				if (!lock)
				{
					stopSelf();
					onDestroy();
					sendBroadcast(new Intent("com.mivaro.weather.live.unlock"));
				}
				break;
			}
			case R.id.iv_unlock:
			{
				stopSelf();
				onDestroy();
				break;
			}
			default:
		}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// If a view was never added, removeView throws; the exception is caught so the adapter
			// is still released.
			if (rootView != null && windowManager != null)
			{
				windowManager.removeView(blockerView);
				windowManager.removeView(rootView);
			}
		}
		catch (Exception exception)
		{
			ThrowableExtension.printStackTrace(exception);
		}
		if (pagerAdapter != null)
		{
			pagerAdapter.release();
		}
		super.onDestroy();
	}

	@Override
	public void onSuccess(RequestType type, String response, String key)
	{
		// Replies of other request types are ignored.
		if (type.equals(RequestType.LOCK_WEATHER))
		{
			refreshLayout.setRefreshing(false);
			weather = WeatherFormatter.parseWeatherEntity(response);
			if (weather != null)
			{
				// The reply is stamped with the time it arrived before it is cached.
				weather.setUpdatedTime(System.currentTimeMillis());
				if (address != null)
				{
					weather.setAddressFormatted(address.getFormatted_address());
					double lat, lon;
					lat = address.getGeometry().getLocation().getLat();
					lon = address.getGeometry().getLocation().getLng();
					// The cache key joins the coordinates with a comma, for example lat 43.65 and
					// lon -79.38 give "43.65,-79.38".
					String cacheKey = lat + "," + lon;
					ApplicationModules.getInstants().saveWeatherData(this, cacheKey, weather);
				}

				showWeather(weather);
			}
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * The adapter is created on the first call, with or without weather, and later calls reuse it
	 * and call refreshPages. Each call also attaches the page and swipe listeners.
	 */
	private void showWeather(WeatherEntity weather)
	{
		if (weather != null)
		{
			// The background image is picked from the current conditions icon.
			backgroundView.setImageResource(BackgroundResolver.resolveBackground(weather.getCurrently().getIcon()));
			String address = weather.getAddressFormatted();
			if (pagerAdapter == null)
			{
				pagerAdapter = new WeatherPagerAdapter(this, weather, address,
					this, this, this, notificationChecker, viewPager);
				viewPager.setAdapter(pagerAdapter);
				pageIndicator.setViewPager(viewPager);
			}
		}
		else
		{
			if (pagerAdapter == null)
			{
				pagerAdapter = new WeatherPagerAdapter(this, null, null,
					this, this, this, notificationChecker, viewPager);
				viewPager.setAdapter(pagerAdapter);
				pageIndicator.setViewPager(viewPager);
			}
		}
		pagerAdapter.refreshPages();
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int i)
			{
				onPagerPageChanged();
			}

			@Override
			public void onPageScrolled(int i, float v, int i2)
			{
			}

			@Override
			public void onPageScrollStateChanged(int i)
			{
			}
		});

		swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener()
		{
			@Override
			public void onStartOpen(SwipeLayout swipeLayout)
			{
			}

			@Override
			public void onHandRelease(SwipeLayout swipeLayout, float v, float v2)
			{
			}

			@Override
			public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset)
			{
				// Opacity falls linearly with drag distance over 300 px: offset 0 gives 1.0, 150
				// gives 0.5, and 300 gives 0.
				viewPager.setAlpha((300.0f - Math.abs(leftOffset)) / 300.0f);
			}

			@Override
			public void onOpen(SwipeLayout swipeLayout)
			{
				// A fully opened swipe closes the overlay.
				dismiss();
			}

			@Override
			public void onStartClose(SwipeLayout swipeLayout)
			{
			}

			@Override
			public void onClose(SwipeLayout swipeLayout)
			{
				viewPager.setAlpha(1.0f);
			}
		});
	}

	@Override
	public void dismiss()
	{
		// stopSelf ends the service, and the direct onDestroy call removes the windows at once.
		stopSelf();
		onDestroy();
	}

	private boolean wasSentToOverlaySettings()
	{
		// Any value of 1 or more counts as already sent to settings.
		return SharedPreference.getInt(context, overlayPermissionFlag, 0) >= 1;
	}

	@Override
	public void onErrorResponse(VolleyError error)
	{
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void onFailure(RequestType requestType, int responseCode, String key)
	{
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void disallowPagerIntercept()
	{
		// Asks the pager's ancestors not to intercept the current touch gesture.
		viewPager.requestDisallowInterceptTouchEvent(true);
	}
}
