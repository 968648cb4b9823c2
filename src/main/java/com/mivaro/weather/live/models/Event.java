/*
 * Enum values used as EventBus payloads; its single value signals that the weather news status
 * changed.
 */
package com.mivaro.weather.live.models;

/**
 * EventBus payloads.
 */
public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}
