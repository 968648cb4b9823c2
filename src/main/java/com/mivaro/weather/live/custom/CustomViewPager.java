/*
 * Wraps a ViewPager so that paging can be switched off, and so that failures in page changes and
 * touch handling are caught instead of thrown. setPagingEnabled sets one flag, and both touch
 * methods check it. When the flag is false, when there are no child views, or when the adapter
 * reports zero pages, touches are neither consumed nor intercepted.
 */
package com.mivaro.weather.live.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {
    /**
     * Starts true, so swiping works until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;



    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item) {
        // Any exception from the base class is logged and not rethrown, here and in the
        // two-argument overload.
        try {
            super.setCurrentItem(item);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try{
            super.setCurrentItem(item, smoothScroll);
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){

        if(pagingEnabled) {
            try{
                // With no children or an empty adapter, returning false passes the event on rather
                // than starting a drag; a null adapter alone does not stop the call.
                if (getChildCount() == 0 || getAdapter() != null && getAdapter().getCount() == 0)
                    return false;

                return super.onTouchEvent(event);
            }catch (Exception e){
                return false;
            }
        }

        return false;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if(pagingEnabled) {

            try {
                if (getChildCount() == 0 || getAdapter() != null && getAdapter().getCount() == 0)
                    return false;
                return super.onInterceptTouchEvent(event);
            }catch (Exception e){
                return false;
            }
        }

        return false;
    }


    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

}
