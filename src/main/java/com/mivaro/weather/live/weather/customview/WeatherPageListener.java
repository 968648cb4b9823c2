package com.mivaro.weather.live.weather.customview;

import android.support.v4.view.ViewPager;

import com.mivaro.weather.live.MainActivity;
import com.mivaro.weather.live.chart.AddressPagerAdapter;
import com.mivaro.weather.live.custom.CustomViewPager;
import com.mivaro.weather.live.models.Location.Address;

import java.util.ArrayList;

/**
 * Page listener of the address pager: shows the page's address as the title, has the adapter load
 * and show the selected page, and once a swipe settles on a wrap copy jumps to the real page it copies.
 */
public class WeatherPageListener implements ViewPager.OnPageChangeListener {
    private final CustomViewPager viewPager;
    private final AddressPagerAdapter adapter;
    private final ArrayList<Address> addresses;
    private int currentPage;

    public WeatherPageListener(CustomViewPager viewPager, AddressPagerAdapter adapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        // Wrap pages map to real addresses, so page 0 shows the last address as the title.
        MainActivity.getInstance().setTitleText(addresses.get(adapter.getRealPosition(position)).getFormatted_address());
        adapter.updatePage(position);
        adapter.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int size = addresses.size();
        // Acts only after the swipe settles, and with fewer than two addresses no jump is made.
        // For example, with 3 addresses the pages are 0 to 4: settling on 0 jumps to 3, and
        // settling on 4 jumps to 1.
        if (state != ViewPager.SCROLL_STATE_IDLE || size < 2) return;
        // Page 0 copies the last address and page size+1 the first.
        if (currentPage == 0) {
            // Not animated, so the jump between two pages with the same content is not seen. The
            // resulting onPageSelected updates currentPage.
            viewPager.setCurrentItem(size, false);
        } else if (currentPage == size + 1) {
            viewPager.setCurrentItem(1, false);
        }
    }
}
