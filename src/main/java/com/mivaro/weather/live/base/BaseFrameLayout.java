/*
 * Frame layout base that, when its context is a BaseActivity, keeps that activity and calls its
 * onLayoutAttached hook during construction. Any other context leaves getBaseActivity returning
 * null. Subclasses supply setupViews.
 */
package com.mivaro.weather.live.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseFrameLayout extends FrameLayout implements FrameView {
    private BaseActivity baseActivity;

    public BaseFrameLayout(Context context) {
        super(context);
        attachActivity(context);
    }

    private void attachActivity(Context context) {
        if(context instanceof BaseActivity){
            baseActivity = (BaseActivity) context;
            baseActivity.onLayoutAttached();
        }
    }

    protected abstract void setupViews();

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }
}
