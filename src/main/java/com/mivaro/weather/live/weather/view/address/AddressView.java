package com.mivaro.weather.live.weather.view.address;

/**
 * A screen bound to a saved address.
 */
public interface AddressView {
    /**
     * Asks the screen to drop what it shows for its address.
     */
    void onClearData();
}
