/*
 * Backs an AdapterView list of address search results, showing each Address's formatted address in
 * a row inflated from item_search_location. getView reuses recycled rows through a
 * SearchViewHolder stored as the view's tag, so the findViewById lookups run only when a row is
 * first inflated. A tap on a row goes to the OnWeatherLoadedListener through onDayClicked with the
 * row position and false. The listener can then fetch the chosen Address with getItem.
 */
package com.mivaro.weather.live.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.weather.listeners.OnWeatherLoadedListener;

import java.util.ArrayList;

public class AddressSearchAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Address> addresses;
    private OnWeatherLoadedListener itemClickListener;

    public AddressSearchAdapter(Context context, ArrayList<Address> addresses, OnWeatherLoadedListener itemClickListener) {
        this.context = context;
        // The list is held by reference, so later changes the caller makes to it show up in
        // getCount and getView.
        this.addresses = addresses;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        if(convertView == null) {
            holder = new SearchViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing null as the root means the row's root layout_ attributes are not resolved
            // against the list.
            convertView = inflater.inflate(R.layout.item_search_location, null);
            holder.addressText = (TextView)convertView.findViewById(R.id.tv_info_location_search);
            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(holder);
        }
        else {
            holder = (SearchViewHolder) convertView.getTag();
        }
        final Address address = addresses.get(position);
        holder.addressText.setText(address.getFormatted_address());
        // The click listener is set on every bind, not only on inflate, because a recycled row
        // must report its new position.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onDayClicked(view, position, false);
            }
        });
        return convertView;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable when the list changes.
        return position;
    }

    public class SearchViewHolder {
        TextView addressText;
        LinearLayout rowLayout;
    }
}
