package com.mivaro.weather.live.weather.listeners;

/**
 * Told when the lock screen setting is switched on or off, and from where.
 */
public interface LockScreenCallback {
    /**
     * enabled is the new state of the setting, and source names where the switch happened.
     */
    void setLockState(boolean enabled, String source);
}
