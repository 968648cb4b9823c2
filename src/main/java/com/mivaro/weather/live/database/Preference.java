/*
 * Keeps the saved places as one Gson list in the default preferences; each change reads the whole
 * list, edits it and writes it back, so entries stay in insertion order.
 */
package com.mivaro.weather.live.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.mivaro.weather.live.models.Location.Address;

import java.util.ArrayList;

/**
 * The stored list of saved places.
 */
public class Preference {
    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> list = PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST, new TypeToken<ArrayList<Address>>() {
        }.getType(), context);
        // Never null, and a new list on each call, so callers may change it without touching
        // storage.
        return list == null ? new ArrayList<>() : list;
    }

    public static void addAddress(Context context, Address address) {
        ArrayList<Address> list = getAddressList(context);
        list.add(address);
        PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
    }

    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> list = getAddressList(context);
        // Walking backward lets remove(i) drop every match without skipping the next entry;
        // formattedAddress must not be null.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (formattedAddress.equals(list.get(i).getFormatted_address())) {
                list.remove(i);
            }
        }
        PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
    }

    public static void removeAddressAt(Context context, int position) {
        ArrayList<Address> list = getAddressList(context);
        // position counts in stored order; a position outside the list throws
        // IndexOutOfBoundsException.
        list.remove(position);
        PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
    }
}
