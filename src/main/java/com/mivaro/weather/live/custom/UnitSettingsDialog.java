/*
 * Shows a dialog fragment where the user picks the temperature scale, 12- or 24-hour time, the
 * date format, and the wind speed, pressure and precipitation units. loadPreferences reads stored
 * values into fields when the view is created and again on every resume. The toggles and picker
 * dialogs change only those fields and the row labels, and nothing is written until the done
 * button runs savePreferences. That method stores each field, tells WeatherFormatter and the
 * WeatherAdsHolder caches to refresh, and then closes the screen through the activity's back
 * handling.
 */
package com.mivaro.weather.live.custom;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mivaro.weather.live.FeatureFlags;
import com.mivaro.weather.live.R;
import com.mivaro.weather.live.helpers.AdHelper;
import com.mivaro.weather.live.helpers.AlarmScheduler;
import com.mivaro.weather.live.helpers.DateFormatOptions;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.weather.WeatherAdsHolder;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.models.Precipitation;
import com.mivaro.weather.live.models.Pressure;
import com.mivaro.weather.live.models.WindSpeed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UnitSettingsDialog extends android.support.v4.app.DialogFragment implements OnClickListener {
    /**
     * Working copies of the settings, filled from storage by loadPreferences and written back only
     * by savePreferences.
     */
    boolean fahrenheitEnabled = false;
    boolean use12HourFormat = false;
    /**
     * The picker sets this to SYSTEM_DATE_FORMAT or to one entry of DateFormatOptions.PATTERNS; an
     * empty value, the stored default, is also shown as the system format.
     */
    String dateFormat = "";
    /**
     * Unit fields hold enum constant names, so they can be turned back into constants with valueOf
     * and compared against toString.
     */
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";
    /**
     * Display names, built once on the first use of each picker and reused afterward.
     */
    private List<String> windSpeedUnitNames;
    private List<String> pressureUnitNames;
    private List<String> precipitationUnitNames;

    private Context context;
    private View rootView, dateFormatRow, precipitationRow, pressureRow, windSpeedRow, doneButton;
    private ToggleButton temperatureToggle, timeFormatToggle;
    private TextView dateFormatText, pressureText, precipitationText, windSpeedText, precipitationLabel;

    public static UnitSettingsDialog newInstance() {

        // The arguments bundle is empty; it only gives the fragment an arguments object.
        Bundle args = new Bundle();
        UnitSettingsDialog fragment = new UnitSettingsDialog();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Context comes from the host activity and is used by the view setup and preference reads
        // that follow.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);


        // initViews must run first, because loadPreferences writes into the toggles and text views
        // that initViews finds.
        initViews();
        loadPreferences();



        // Removes the dialog's title bar so that only the inflated layout shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    private void initViews() {

        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format);

        dateFormatText = (TextView) rootView.findViewById(R.id.tv_date_format);
        pressureText = (TextView) rootView.findViewById(R.id.tv_pressure_format);
        precipitationText = (TextView) rootView.findViewById(R.id.tv_precipitation_format);
        precipitationLabel = (TextView) rootView.findViewById(R.id.tv_precipitation);
        windSpeedText = (TextView) rootView.findViewById(R.id.tv_distance_format);


        windSpeedRow = rootView.findViewById(R.id.rl_distance_format);
        pressureRow = rootView.findViewById(R.id.rl_pressure_format);
        precipitationRow = rootView.findViewById(R.id.rl_precipitation_format);
        dateFormatRow = rootView.findViewById(R.id.rl_date_format);
        doneButton = rootView.findViewById(R.id.btn_done);

        dateFormatRow.setOnClickListener(this);
        windSpeedRow.setOnClickListener(this);
        pressureRow.setOnClickListener(this);
        precipitationRow.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // The toggles write straight into the working fields; because these listeners are attached
        // before loadPreferences calls setChecked, loading also passes the stored values through
        // them.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> fahrenheitEnabled = isChecked);

        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> use12HourFormat = isChecked);

        // Drops every colon from the shared precipitation string so it reads as a row label.
        precipitationLabel.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":",""));



        // The banner is attached only when ads are on and a main banner already exists in
        // WeatherAdsHolder.
        if(FeatureFlags.adsEnabled && WeatherAdsHolder.mainBannerAd!=null){

            LinearLayout adLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_dialog);

            AdHelper.attachAdView(adLayout, WeatherAdsHolder.mainBannerAd);
        }

    }

    private void loadPreferences() {


        // The temperature and time flags are stored as strings; parseBoolean turns anything but
        // "true" (ignoring case), including null, into false.
        use12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        fahrenheitEnabled = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        dateFormat = com.utility.SharedPreference.getString(context, "DATE_FORMAT", "");
        // Each unit falls back to a default when nothing is stored: Kmh, mbar and mm.
        windSpeedUnit = com.utility.SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = com.utility.SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = com.utility.SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());

        timeFormatToggle.setChecked(use12HourFormat);
        temperatureToggle.setChecked(fahrenheitEnabled);

        // Shows the system label for an empty or SYSTEM_DATE_FORMAT value; otherwise it previews
        // today's date rendered with the stored pattern.
        dateFormatText.setText((dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) ? context.getString(R.string.lbl_system) : com.utility.UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        // valueOf needs each stored string to be an exact enum constant name, which holds for
        // every value the pickers write.
        windSpeedText.setText(WeatherFormatter.getWindSpeedUnitName(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureText.setText(WeatherFormatter.getPressureUnitName(context, Pressure.valueOf(pressureUnit)));
        precipitationText.setText(WeatherFormatter.getPrecipitationUnitName(context, Precipitation.valueOf(precipitationUnit)));
    }

    @Override
    public void onResume() {
        super.onResume();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // copyFrom keeps the window's other attributes, so only size and gravity change: full
        // width, content height, centred.
        lp.copyFrom(getDialog().getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(lp);

        // Reloading on every resume resets the working fields and labels to the stored values, so
        // picks not yet saved with done are replaced.
        loadPreferences();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void savePreferences() {



        // The temperature and time flags go through PreferenceHelper as strings, while the date
        // and unit values go through SharedPreference; loadPreferences reads each one back from
        // the same store.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheitEnabled), getActivity());

        // WeatherFormatter is told of the change after each flag is written, and each
        // WeatherAdsHolder cache is updated right after the value it depends on is stored.
        WeatherFormatter.notifySettingsChanged(getContext());
        WeatherAdsHolder.TemperatureUnit.update();

        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(use12HourFormat), getActivity());

        WeatherFormatter.notifySettingsChanged(getContext());
        WeatherAdsHolder.DateTime.updateTimeFormat();


        // The ongoing notification is refreshed only when that setting is on, and only after the
        // temperature and time values above are stored.
        if(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING",getActivity())))
        AlarmScheduler.refreshNotification(getActivity());

        com.utility.SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);

        WeatherAdsHolder.DateTime.updateDateFormat();


        com.utility.SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);

        WeatherAdsHolder.WindSpeedUnit.update();


        com.utility.SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);

        WeatherAdsHolder.PressureUnit.update();


        com.utility.SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);

        WeatherAdsHolder.PrecipitationUnit.update();




        // Closes the dialog through the activity's back handling once every value has been stored.
        getActivity().onBackPressed();

    }

    /**
     * Builds the text for the system entry: it uses the device's date pattern setting when one is
     * set, and otherwise the locale's medium date format, applied to the current time.
     */
    private String getDatePreview() {
        String pattern = Settings.System.getString(getContext().getContentResolver(), Settings.System.DATE_FORMAT);
        java.text.DateFormat sdf;
        if (TextUtils.isEmpty(pattern)) {
            sdf = DateFormat.getMediumDateFormat(getContext().getApplicationContext());
        } else {
            sdf = new SimpleDateFormat(pattern);
        }
        return sdf.format(System.currentTimeMillis()).trim();
    }

    private void showDateFormatDialog() {

        List<String> list = new ArrayList<>();

        // Each later entry shows today's date in one pattern, followed by that pattern in
        // brackets.
        list.add(getDatePreview() + " (" + getContext().getString(R.string.lbl_system) + ")");

        for (int i = 0; i < DateFormatOptions.PATTERNS.length; i++) {
            list.add(com.utility.UtilsLib.getDateTime(System.currentTimeMillis(), DateFormatOptions.PATTERNS[i]) + " (" + DateFormatOptions.PATTERNS[i] + ")");
        }
        // Entry 0 is the system format, so the stored formats start at 1
        int idx = 0;
        // An empty, SYSTEM_DATE_FORMAT or unknown value matches nothing and leaves the system
        // entry selected; for example, a value equal to PATTERNS[2] selects entry 3.
        for (int i = 0; i < DateFormatOptions.PATTERNS.length; i++) {
            if (dateFormat.equals(DateFormatOptions.PATTERNS[i])) {
                idx = i + 1;
            }
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(list)
                .itemsCallbackSingleChoice(idx, (dialog, itemView, which, text) -> {

                    if (which == 0) {
                        // Stores the marker string rather than a pattern; loadPreferences and this
                        // picker both treat it as the system choice.
                        dateFormat = "SYSTEM_DATE_FORMAT";
                        dateFormatText.setText(getContext().getString(R.string.lbl_system));
                    } else {
                        // which is shifted by one because entry 0 is the system entry, for example
                        // which 2 is PATTERNS[1].
                        dateFormat = DateFormatOptions.PATTERNS[which - 1];
                        dateFormatText.setText(com.utility.UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
                    }
                    // Returning true lets the selection stand; only the working field and the
                    // label change until done is pressed.
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private void showWindSpeedDialog() {

        // The name list is built on first use and kept for later openings of this picker.
        if(windSpeedUnitNames==null) {
            windSpeedUnitNames = WindSpeed.getList(context);
        }

        int idx = 0;

        // The preselected row is the unit's position in WindSpeed.values(), while the callback
        // maps fixed rows 0 to 4 to Mph, Kmh, Ms, Knot and Fts; the two line up only when the enum
        // and getList use that order.
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString())) {
                idx = i;
            }
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedUnitNames)
                .itemsCallbackSingleChoice(idx, (dialog, itemView, which, text) -> {
                    // Each row stores the constant name and shows its display name; a row beyond 4
                    // changes nothing.
                    if (which == 0) {
                        windSpeedUnit = WindSpeed.Mph.toString();
                        windSpeedText.setText(WeatherFormatter.getWindSpeedUnitName(context, WindSpeed.Mph));

                    } else if (which == 1) {
                        windSpeedUnit = WindSpeed.Kmh.toString();
                        windSpeedText.setText(WeatherFormatter.getWindSpeedUnitName(context, WindSpeed.Kmh));

                    } else if (which == 2) {
                        windSpeedUnit = WindSpeed.Ms.toString();
                        windSpeedText.setText(WeatherFormatter.getWindSpeedUnitName(context, WindSpeed.Ms));

                    } else if (which == 3) {
                        windSpeedUnit = WindSpeed.Knot.toString();
                        windSpeedText.setText(WeatherFormatter.getWindSpeedUnitName(context, WindSpeed.Knot));
                    } else if (which == 4) {
                        windSpeedUnit = WindSpeed.Fts.toString();
                        windSpeedText.setText(WeatherFormatter.getWindSpeedUnitName(context, WindSpeed.Fts));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private void showPressureDialog() {

        if(pressureUnitNames==null){
            pressureUnitNames = Pressure.getList(context);
        }

        int idx = 0;

        // This uses the same matching as the wind picker: the preselected row comes from
        // Pressure.values(), and the callback takes rows 0 to 3 as mmHg, inHg, hPa and mbar.
        for (int i = 0; i < Pressure.values().length; i++) {
            if (pressureUnit.equals(Pressure.values()[i].toString())) {
                idx = i;
            }
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureUnitNames)
                .itemsCallbackSingleChoice(idx, (dialog, itemView, which, text) -> {
                    if (which == 0) {
                        pressureUnit = Pressure.mmHg.toString();
                        pressureText.setText(WeatherFormatter.getPressureUnitName(context, Pressure.mmHg));

                    } else if (which == 1) {
                        pressureUnit = Pressure.inHg.toString();
                        pressureText.setText(WeatherFormatter.getPressureUnitName(context, Pressure.inHg));

                    } else if (which == 2) {
                        pressureUnit = Pressure.hPa.toString();
                        pressureText.setText(WeatherFormatter.getPressureUnitName(context, Pressure.hPa));

                    } else if (which == 3) {
                        pressureUnit = Pressure.mbar.toString();
                        pressureText.setText(WeatherFormatter.getPressureUnitName(context, Pressure.mbar));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private void showPrecipitationDialog() {

        if(precipitationUnitNames==null){
            precipitationUnitNames = Precipitation.getList(context);
        }

        int idx = 0;

        // Preselects by position in Precipitation.values(); the callback takes row 0 as mm and row
        // 1 as in, and any other row changes nothing.
        for (int i = 0; i < Precipitation.values().length; i++) {
            if (precipitationUnit.equals(Precipitation.values()[i].toString())) {
                idx = i;
            }
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationUnitNames)
                .itemsCallbackSingleChoice(idx, (dialog, itemView, which, text) -> {
                    if (which == 0) {
                        precipitationUnit = Precipitation.mm.toString();
                        precipitationText.setText(WeatherFormatter.getPrecipitationUnitName(context, Precipitation.mm));

                    } else if (which == 1) {
                        precipitationUnit = Precipitation.in.toString();
                        precipitationText.setText(WeatherFormatter.getPrecipitationUnitName(context, Precipitation.in));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    @Override
    public void onClick(View v) {

        // The wind speed row uses the distance-format ids from the layout; only done writes to
        // storage, while the rows just open pickers.
        switch (v.getId()) {
            case R.id.btn_done:
                savePreferences();
                break;
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
            case R.id.rl_pressure_format:
                showPressureDialog();
                break;
        }
    }
}
