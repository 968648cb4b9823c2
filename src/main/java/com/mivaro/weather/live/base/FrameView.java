/*
 * Memberless marker interface extending BaseView, implemented by BaseFrameLayout.
 */
package com.mivaro.weather.live.base;

public interface FrameView extends BaseView{
}
