/*
 * Marker interface with no members that extends MvpView for the base views.
 */
package com.mivaro.weather.live.base;

public interface BaseView extends MvpView {
}
