/*
 * First-run settings screen. If a saved remember flag is set, it goes straight to MainActivity.
 * Otherwise it wires toggles that record temperature unit, time format, lock screen and
 * notification choices in an in-memory Settings object, saved only when Done is tapped. Done
 * writes them to preferences, schedules or cancels the daily alarms and ongoing notification,
 * refreshes the unit holders and finishes. Wind speed is written to preferences at once, by the
 * dialog and by the IP location callback. Each resume starts location detection, whose callback
 * preselects Fahrenheit and mph by country code.
 */
package com.mivaro.weather.live.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.mivaro.weather.live.MainActivity;
import com.mivaro.weather.live.R;
import com.mivaro.weather.live.helpers.AlarmScheduler;
import com.mivaro.weather.live.helpers.CountryCodes;
import com.mivaro.weather.live.helpers.DateFormatOptions;
import com.mivaro.weather.live.helpers.NotificationChecker;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.models.LocationNetwork;
import com.mivaro.weather.live.models.Precipitation;
import com.mivaro.weather.live.models.Settings;
import com.mivaro.weather.live.models.WindSpeed;
import com.mivaro.weather.live.news.WeatherNewsHelper;
import com.mivaro.weather.live.request.LocationFinder;
import com.mivaro.weather.live.request.RequestType;
import com.mivaro.weather.live.weather.WeatherAdsHolder;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.List;

public class SettingActivity extends BaseActivity {

    private ToggleButton temperatureToggle, timeFormatToggle, lockScreenToggle;
    /**
     * Holds the toggle choices until Done persists them. Leaving the screen any other way discards
     * them.
     */
    private Settings settings = new Settings();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private TextView windSpeedText;
    private View windSpeedLayout;
    private NotificationChecker notificationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        DebugLog.loge(UtilsLib.getInfoDevices(this));

        // Asks for location permission when it is missing. Any exception from the check or the
        // request is ignored.
        try {
            boolean permissionStatus = RuntimePermissions.checkAccessLocationPermission(getActivityContext());

            //check run time permission
            if (!permissionStatus) {
                RuntimePermissions.requestLocationPermission(getActivityContext());
            }

        } catch (Exception ex) {

        }

        // The key defaults to true, so this branch runs on the first launch only. The flag is then
        // set false.
        if (preferenceHelper.getBooleanSPR("KEY_FIRST_APP_INSTALLED", getActivityContext(), true)) {
            WeatherNewsHelper.markShownToday(getActivityContext());
            preferenceHelper.saveBooleanSPR("KEY_FIRST_APP_INSTALLED", false, getActivityContext());
        }
        // Runs before the redirect check, so it happens on every launch, including remembered
        // ones.
        startNewsIfNeeded();

        // A remembered user has already left for MainActivity, so no views are wired.
        if (redirectIfRemembered()) {
            return;
        }
        TextView tvDone = (TextView) findViewById(R.id.tvDone);
        notificationHelper = new NotificationChecker(getActivityContext());

        temperatureToggle = (ToggleButton) findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = (ToggleButton) findViewById(R.id.tg_format_time_setting);
        lockScreenToggle = (ToggleButton) findViewById(R.id.tgLock_settings);
        windSpeedText = (TextView) findViewById(R.id.tv_wind_speed_format);
        windSpeedLayout = findViewById(R.id.rl_wind_speed_format);
        final ToggleButton notifiToggle = (ToggleButton) findViewById(R.id.tgNotifi_settings);
        final ToggleButton notifiSecondToggle = (ToggleButton) findViewById(R.id.tg_notifi_second_settings);

        // Runs before the toggle listeners are attached, so setDefaultTimeFormat must set the
        // Settings field itself as well as checking the toggle.
        setDefaultTimeFormat();
        setDefaultDateFormat();
        // The saved unit name is turned back into the enum, falling back to Kmh when nothing is
        // saved. WindSpeed.valueOf throws if the stored string matches no constant.
        windSpeedText.setText(WeatherFormatter.getWindSpeedUnitName(getActivityContext(), WindSpeed.valueOf(SharedPreference.getString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()))));
        assert temperatureToggle != null;
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.isTemperatureF = isChecked;
            }
        });

        assert timeFormatToggle != null;
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.isTimeFormat12 = isChecked;
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only turning the toggle on asks for draw-over-apps permission. If it is still
                // not granted, onActivityResult later unchecks the toggle.
                if (isChecked) {
                    if (!WeatherFormatter.hasOverlayPermission(SettingActivity.this)) {
                        WeatherFormatter.requestOverlayPermission(SettingActivity.this);
                    }
                }
                settings.isLockScreen = isChecked;
            }
        });

        notifiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isDailyNotification = isChecked;
            }
        });
        notifiSecondToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isOngoingNotification = isChecked;
            }
        });
        // With system notifications off, both toggles stop responding to taps but keep their
        // current checked state.
        if (notificationHelper.areNotificationsEnabled()) {
            notifiToggle.setClickable(true);
            notifiSecondToggle.setClickable(true);
        } else {
            notifiToggle.setClickable(false);
            notifiSecondToggle.setClickable(false);
        }
        windSpeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindSpeedDialog();
            }
        });

        assert tvDone != null;
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent homeIntent = new Intent(getActivityContext(), MainActivity.class);
                startActivity(homeIntent);
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);

                // KEY_REMEMBER is stored as the string "true". redirectIfRemembered parses it on
                // the next launch to skip this screen.
                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getActivityContext());
                preferenceHelper.saveStringSPR("KEY_REMEMBER", "true", getCurrentInstance());
                preferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getActivityContext());

                // Some flags are stored as strings made from the boolean and others as real
                // booleans. Readers must use the matching getter for each key.
                preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", getCurrentInstance());
                preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", getCurrentInstance());
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getActivityContext());
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION", settings.isDailyNotification + "", getActivityContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getActivityContext());
                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());

                // Both the alarm and the ongoing notification change only when system
                // notifications are enabled. Otherwise each block shows the enable-notifications
                // toast instead.
                if (notificationHelper.areNotificationsEnabled()) {
                    if (settings.isDailyNotification) {
                        AlarmScheduler.scheduleDailyAlarms(getActivityContext());
                    } else {
                        AlarmScheduler.cancelDailyAlarms(getActivityContext());
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                if (notificationHelper.areNotificationsEnabled()) {
                    if (settings.isOngoingNotification) {
                        AlarmScheduler.startNotificationService(getActivityContext());
                    } else {
                        AlarmScheduler.cancelNotification(getActivityContext());
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                // Open screens redraw in the newly chosen units.
                WeatherAdsHolder.WindSpeedUnit.update();
                WeatherAdsHolder.TemperatureUnit.update();
                WeatherAdsHolder.DateTime.updateTimeFormat();
                // MainActivity was already started above, so finishing removes this screen from
                // the stack.
                finish();
            }
        });

    }

    /**
     * A failure while starting the news service is printed and swallowed, so it never stops the
     * settings screen from opening.
     */
    private void startNewsIfNeeded() {
        try {
            if (WeatherNewsHelper.isSupported(this)) {
                WeatherNewsHelper.startScreenService(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Guesses the device's hour style from today's formatted time. A result like "3:05 PM"
     * contains a space and sets 12-hour mode, while "15:05" leaves the default. It never sets the
     * flag back to false.
     */
    public void setDefaultTimeFormat() {
        try {
            java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getApplicationContext());
            String defaultTimeFormat = timeFormat.format(System.currentTimeMillis()).trim();

            if (defaultTimeFormat.contains(" ")) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + defaultTimeFormat);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Falls back to Kmh as onCreate does; the preselected row follows the saved value and stays 0
     * when nothing matches.
     */
    private void showWindSpeedDialog() {
        List<String> speeds = WindSpeed.getList(getActivityContext());
        String savedSpeed = SharedPreference.getString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        int index = 0;
        // Keeps the last enum position whose name equals the saved value. The callback below maps
        // rows by fixed positions Mph, Kmh, Ms, Knot, Fts, so the preselection is correct only if
        // WindSpeed and its list follow that same order.
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (savedSpeed.equals(WindSpeed.values()[i].toString())) {
                index = i;
            }
        }
        new MaterialDialog.Builder(getActivityContext())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(speeds)
                .itemsCallbackSingleChoice(index, (dialog, itemView, which, text) -> {
                    // The index parameter is always the index of the radio button.
                    if (which == 0) {
                        // Unlike the toggles, the choice is saved to preferences immediately,
                        // without waiting for Done.
                        SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                        windSpeedText.setText(WeatherFormatter.getWindSpeedUnitName(getActivityContext(), WindSpeed.Mph));
                    } else if (which == 1) {
                        SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
                        windSpeedText.setText(WeatherFormatter.getWindSpeedUnitName(getActivityContext(), WindSpeed.Kmh));
                    } else if (which == 2) {
                        SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
                        windSpeedText.setText(WeatherFormatter.getWindSpeedUnitName(getActivityContext(), WindSpeed.Ms));
                    } else if (which == 3) {
                        SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
                        windSpeedText.setText(WeatherFormatter.getWindSpeedUnitName(getActivityContext(), WindSpeed.Knot));
                    } else if (which == 4) {
                        SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
                        windSpeedText.setText(WeatherFormatter.getWindSpeedUnitName(getActivityContext(), WindSpeed.Fts));
                    }

                    // Returning true lets the picked radio row stay selected.
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    /**
     * Finds which entry of DateFormatOptions.PATTERNS formats today's date exactly as the system
     * format does. It uses the system DATE_FORMAT pattern, or the medium date format when that
     * setting is empty. The first match is saved as DATE_FORMAT. With no match, or on an
     * exception, the stored value is left unchanged.
     */
    public void setDefaultDateFormat() {
        try {
            String pattern = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.DATE_FORMAT);

            java.text.DateFormat dateFormat = TextUtils.isEmpty(pattern) ? DateFormat.getMediumDateFormat(getApplicationContext())
                    : new SimpleDateFormat(pattern);

            char[] chars = DateFormat.getDateFormatOrder(getApplicationContext());
            DebugLog.loge("chars:\n" + chars.toString());
            for (int j = 0; j < chars.length; j++) {
                DebugLog.loge("chars:\n" + chars[j]);
            }
            String currentTime = dateFormat.format(System.currentTimeMillis()).trim();
            DebugLog.loge("currentTime: " + currentTime);
            for (int i = 0; i < DateFormatOptions.PATTERNS.length; i++) {
                // Comparison uses only today's date, so patterns that happen to agree today both
                // match. On a day like the 5th of May, dd/MM and MM/dd both give 05/05, and the
                // one earlier in the array wins.
                if (UtilsLib.getDateTime(System.currentTimeMillis(), DateFormatOptions.PATTERNS[i]).trim().equals(currentTime)) {
                    SharedPreference.setString(this, "DATE_FORMAT", DateFormatOptions.PATTERNS[i]);
                    DebugLog.loge("Date pattern: " + DateFormatOptions.PATTERNS[i]);
                    return;
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Boolean.parseBoolean returns false for an absent or non-"true" value, so a new user falls to
     * the first-run preparation branch.
     */
    public boolean redirectIfRemembered() {
        boolean isRemember = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (isRemember) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A location name passed in by a widget launch is forwarded, with a flag telling
            // MainActivity it came from a widget.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // Zero animations plus the no-animation flag make the jump to MainActivity appear
            // instant.
            overridePendingTransition(0, 0);
            finish();
        } else {
            WeatherFormatter.prepareFirstRun(getActivityContext());
        }
        return isRemember;
    }

    @Override
    public void onSuccess(RequestType requestType, String data, String cacheKey) {
        super.onSuccess(requestType, data, cacheKey);
        // Only the IP location result is handled. The body is parsed only if it mentions
        // country_code.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (data.contains("country_code")) {
                try {
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    JsonObject jsonObject = gson.fromJson(data, JsonObject.class);
                    // The body is parsed into a JSON tree first, then mapped onto LocationNetwork
                    // through a TypeToken.
                    Type locationType = new com.google.gson.reflect.TypeToken<LocationNetwork>() {
                    }.getType();
                    LocationNetwork loc = gson.fromJson(jsonObject, locationType);
                    for (int i = 0; i < CountryCodes.FAHRENHEIT_COUNTRIES.length; i++) {
                        if (CountryCodes.FAHRENHEIT_COUNTRIES[i].equals(loc.country_code)) {
                            settings.isTemperatureF = true;
                            // Checking the toggle also fires its listener, which sets the same
                            // Settings flag.
                            temperatureToggle.setChecked(true);
                            break;
                        }
                    }
                    for (int i = 0; i < CountryCodes.MPH_COUNTRIES.length; i++) {
                        if (CountryCodes.MPH_COUNTRIES[i].equals(loc.country_code)) {
                            // An mph country also switches precipitation to inches. Both units are
                            // written at once, not on Done.
                            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                            SharedPreference.setString(getActivityContext(), "PRECIPITATION_UNIT", Precipitation.in.toString());
                            windSpeedText.setText(WeatherFormatter.getWindSpeedUnitName(getActivityContext(), WindSpeed.Mph));
                            break;
                        }
                    }

                } catch (Exception ex) {
                    // Malformed JSON or a missing view is logged, and the current choices are
                    // kept.
                    DebugLog.loge(ex);
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A new finder is created on every resume, so the country-based defaults can be applied
        // again after returning to this screen.
        LocationFinder locationFinder = new LocationFinder(this);
        locationFinder.detectLocation(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1102: returning from the draw-over-other-apps permission screen
        if (requestCode == 1102) {
            // Unchecking fires the toggle's listener, which resets isLockScreen to false.
            if (!WeatherFormatter.hasOverlayPermission(this))
                lockScreenToggle.setChecked(false);

        }
        // The base class then passes the result on to every fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected synchronized void finishOnce() {
        // The finish() call below runs even when the base class's guard has skipped its own
        // finish.
        super.finishOnce();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
