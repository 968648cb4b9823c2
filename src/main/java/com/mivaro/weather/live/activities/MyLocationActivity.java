/*
 * Edits the saved places and the current-location switch, and reports each change back through the
 * activity result. The saved list comes from Preference. Every add goes to storage first and then
 * to the in-memory list the LocationListAdapter shows, so both keep one order. A name search sends
 * a geocode request, and its reply fills the search list; tapping a result saves that place. Every
 * change and pick writes into the same result Intent, and a pick also finishes the screen.
 */
package com.mivaro.weather.live.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.mivaro.weather.live.R;
import com.mivaro.weather.live.chart.AddressSearchAdapter;
import com.mivaro.weather.live.chart.LocationListAdapter;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.database.Preference;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.models.CurrentLocation.AddressLocation;
import com.mivaro.weather.live.models.CurrentLocation.CurrentLocation;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.request.HttpRequester;
import com.mivaro.weather.live.request.UrlBuilder;
import com.utility.DebugLog;

import java.util.ArrayList;

/**
 * The saved places: pick one to show, delete one, find and add a place by name, and switch the
 * current location on or off. MainActivity reads the result (request code 110):
 * KEY_ADDRESS_LIST_BE_CHANGED when the places changed, KEY_FORMATTED_ADDRESS for the picked one.
 */
public class MyLocationActivity extends BaseActivity {

    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private ArrayList<Address> addresses = new ArrayList<>();
    private ArrayList<Address> searchResults = new ArrayList<>();
    private LocationListAdapter locationAdapter;
    private AddressSearchAdapter searchAdapter;
    private EditText searchText;
    private ListView searchList;
    /**
     * One Intent serves the whole screen, so a pick made after a change returns both extras.
     */
    private Intent result = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_my_location);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> finishOnce());

        // The list holds the saved places only, in their stored order, as the adapter deletes by
        // position.
        addresses.addAll(Preference.getAddressList(this));
        RecyclerView locationList = (RecyclerView) findViewById(R.id.rv_my_location);
        locationList.setLayoutManager(new LinearLayoutManager(this));
        // A row tap picks the place at that position. The adapter is also handed
        // onAddressListChanged, so changes it makes to the list mark the result too.
        locationAdapter = new LocationListAdapter(this, addresses, false,
                (v, position, selected) -> selectAddress(addresses.get(position).getFormatted_address()),
                this::onAddressListChanged);
        locationList.setAdapter(locationAdapter);

        searchList = (ListView) findViewById(R.id.lv_search_location);
        searchAdapter = new AddressSearchAdapter(this, searchResults,
                (v, position, selected) -> addAddress(searchResults.get(position)));
        searchList.setAdapter(searchAdapter);

        searchText = (EditText) findViewById(R.id.et_search_location);
        // Every editor action starts the search and is consumed, whatever its id.
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            searchAddress();
            return true;
        });
        findViewById(R.id.iv_search_location).setOnClickListener(v -> searchAddress());

        ToggleButton currentLocationToggle = (ToggleButton) findViewById(R.id.tg_current_location);
        currentLocationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this));
        currentLocationToggle.setOnCheckedChangeListener((button, checked) -> setCurrentLocation(checked));
    }

    private void searchAddress() {
        String name = searchText.getText().toString().trim();
        // Blank or spaces-only input sends no request.
        if (name.isEmpty()) return;
        // The success flag is ignored; showSearchResults tells a reply from an error by the
        // response's type.
        new HttpRequester().requestString(UrlBuilder.geocodeAddressUrl(name),
                HttpRequester.REQUEST_TAG_GET_ADDRESS_FROM_NETWORK, true, (success, response) -> showSearchResults(response));
    }

    /**
     * The response is the geocode JSON, or the Volley error when the request failed.
     */
    private void showSearchResults(Object response) {
        // A failed request leaves the previous results on screen and only shows a toast.
        if (!(response instanceof String)) {
            Toast.makeText(this, R.string.network_not_found, Toast.LENGTH_LONG).show();
            return;
        }
        searchResults.clear();
        // Only the formatted address and geometry of each geocode result are kept. If Gson cannot
        // read the reply, the error is logged and the list keeps only what was added before the
        // failure; an empty list counts as not found.
        try {
            CurrentLocation location = new Gson().fromJson((String) response, CurrentLocation.class);
            for (AddressLocation found : location.getResults()) {
                Address address = new Address();
                address.setFormatted_address(found.getFormatted_address());
                address.setGeometry(found.getGeometry());
                searchResults.add(address);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        if (searchResults.isEmpty()) {
            Toast.makeText(this, R.string.lbl_location_not_found, Toast.LENGTH_LONG).show();
        }
        // The search list is visible only while it has results.
        searchList.setVisibility(searchResults.isEmpty() ? View.GONE : View.VISIBLE);
        searchAdapter.notifyDataSetChanged();
    }

    private void addAddress(Address address) {
        // Storage is written before the in-memory list so the two keep the same order for deletes
        // by position. Nothing checks for duplicates, so a place added twice is stored twice.
        Preference.addAddress(this, address);
        addresses.add(address);
        locationAdapter.notifyDataSetChanged();
        // The search is reset so the result list and the field are empty after an add.
        searchResults.clear();
        searchAdapter.notifyDataSetChanged();
        searchList.setVisibility(View.GONE);
        searchText.setText("");
        onAddressListChanged();
    }

    private void setCurrentLocation(boolean enabled) {
        // Turning the switch off keeps the stored current address;
        // ApplicationModules.getAddressList leaves it out while the flag is false.
        preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", enabled, this);
        // A current address without coordinates makes MainActivity look the location up.
        if (enabled && ApplicationModules.getCurrentAddress(this) == null) {
            PreferenceHelper.saveObjectSPR(new Address(getString(R.string.txt_current_location), false),
                    "KEY_OBJECT_ADDRESS", this);
        }
        onAddressListChanged();
    }

    /**
     * The result is set at each change, since back finishes the screen without onBackPressed.
     */
    private void onAddressListChanged() {
        // Once set, this extra stays true for as long as the screen is open.
        result.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        setResult(RESULT_OK, result);
    }

    private void selectAddress(String formattedAddress) {
        // Because the same Intent is reused, a pick also returns any change flag already set.
        result.putExtra("KEY_FORMATTED_ADDRESS", formattedAddress);
        setResult(RESULT_OK, result);
        finishOnce();
    }
}
