/*
 * Supplies one HomeFragment per saved address to a ViewPager. When there are two or more
 * addresses, it adds a copy of the last address before the first and a copy of the first after the
 * last, so the pager can wrap. Pager positions map to list indices through getRealPosition: page 0
 * shows the last address, page size+1 shows the first, and page p shows the address at p-1.
 * Fragments are created lazily in getItem and cached by pager position in pageFragments.
 * onPageSelected, refreshPage and updatePage push fresh data into those cached fragments, and each
 * does nothing for a page whose fragment has not been created yet.
 */
package com.mivaro.weather.live.chart;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.mivaro.weather.live.fragments.HomeFragment;
import com.mivaro.weather.live.models.Location.Address;

import java.util.ArrayList;

public class AddressPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Address> addresses = new ArrayList<Address>();
    /**
     * Cached fragments are keyed by pager position, not by address index. A slot holds null until
     * getItem fills it, and every stored entry is later cast to HomeFragment.
     */
    SparseArray<Fragment> pageFragments = new SparseArray<Fragment>();
    private boolean looping = true;

    public AddressPagerAdapter(FragmentManager fragmentManager, ArrayList<Address> addresses) {
        super(fragmentManager);
        this.addresses = addresses;
        // A null list is replaced by an empty one so the size() calls in the other methods work;
        // with no addresses getCount returns 0.
        if(this.addresses==null) this.addresses = new ArrayList<Address>();
        resetFragments();
    }

    /**
     * Puts one null slot per pager page into pageFragments, so any cached fragment is dropped and
     * getItem builds it again. For example, 3 addresses give slots 0 to 4.
     */
    private void resetFragments() {
        pageFragments.clear();
        int count = addresses.size();
        // With more than one address, an extra page is added at each end so the pager can wrap around
        int size = count>1 ? count + 2 : count;
        for(int i=0; i<size; i++) {
            pageFragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        int realPosition = getRealPosition(position);
        // The fragment is built once per pager position and reused afterwards. The boolean passed
        // to newInstance is false only for page 1, which is the first address when wrap copies
        // exist.
        if(pageFragments.get(position)==null) {
            pageFragments.put(position, HomeFragment.newInstance(addresses.get(realPosition), position!=1));
        }
        return pageFragments.get(position);
    }

    /**
     * Takes a pager position, not an address index. With 3 addresses, position 4 is the wrap copy
     * of the first address, so it is skipped.
     */
    public void onPageSelected(int position){
        int size = addresses.size();
        // True for every page except the two wrap copies; only real pages update ad visibility. A
        // single address has no wrap copies, so its page 0 is real.
        boolean isRealPage = size < 2 || (position!=0 && position!=size+1);
        if(pageFragments.get(position)!=null && isRealPage) {
            ((HomeFragment) pageFragments.get(position)).updateAdVisibility();
        }
    }

    /**
     * Repeats the mapping of getRealPosition. Then, only for a real page whose fragment exists, it
     * reloads the address and ad visibility. For example, with 3 addresses, position 2 gets
     * addresses.get(1) with isMyLocation false.
     */
    public void refreshPage(int position) {
        int size = addresses.size();
        int realPosition = 0;
        boolean isRealPage = true;
        if(position==0) {
            realPosition = size-1;
            // Page 0 is a wrap copy unless a single address has no wrap copies.
            isRealPage = size < 2;
        }
        else if(position==size+1) {
            realPosition = 0;
            isRealPage = false;
        }
        else realPosition = position-1;
        if(pageFragments.get(position)!=null && isRealPage) {
            HomeFragment fragment = (HomeFragment) pageFragments.get(position);
            // The address at index 0 is the one flagged as my location.
            boolean isMyLocation = realPosition == 0;
            fragment.updateAddress(addresses.get(realPosition), isMyLocation);
            fragment.updateAdVisibility();
        }
    }

    /**
     * Number of addresses without the wrap copies; getCount adds 2 to this once there are at least
     * two.
     */
    public int getRealCount() {
        if(addresses==null) return 0;
        return addresses.size();
    }

    @Override
    public int getCount() {
        int count = addresses.size();
        return count>1 ? count + 2 : count;
    }

    /**
     * Worked example with 3 addresses: 0 -> 2, 1 -> 0, 3 -> 2, 4 -> 0. With one address getCount
     * is 1, and position 0 maps to size-1 = 0.
     */
    public int getRealPosition(int position) {
        int size = addresses.size();
        int realPosition = 0;
        if(position==0) realPosition = size-1;
        else if(position==size+1) realPosition = 0;
        else realPosition = position-1;
        return realPosition;
    }

    /**
     * Unlike refreshPage, this also updates a wrap copy's fragment and leaves ad visibility alone,
     * so it can be called for both pages that show the same address.
     */
    public void updatePage(int position) {
        int size = addresses.size();
        int realPosition = 0;
        if(position==0) {
            realPosition = size-1;
        }
        else if(position==size+1) {
            realPosition = 0;
        }
        else realPosition = position-1;
        if(pageFragments.get(position)!=null) {
            ((HomeFragment) pageFragments.get(position)).updateAddress(addresses.get(realPosition), realPosition==0);
        }
    }
}
