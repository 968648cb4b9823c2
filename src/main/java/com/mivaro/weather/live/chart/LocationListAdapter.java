/*
 * Shows saved addresses in a RecyclerView from item_location, in one of two modes switched by
 * setSelecting. In normal mode, each row shows a delete button that asks for confirmation and
 * removes that one address, and a tap on the row goes to the OnWeatherLoadedListener with its
 * position. In selecting mode, the delete button is hidden and a tap toggles the row's formatted
 * address in selectedAddresses, which highlights it; a confirmed delete then removes every
 * selected address from storage. After a delete the DataChangeListener is told. For selection
 * deletes it is the only signal, because the in-memory list is left unchanged.
 */
package com.mivaro.weather.live.chart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.database.Preference;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.weather.listeners.OnWeatherLoadedListener;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends RecyclerView.Adapter {
    private Context context;
    private OnWeatherLoadedListener itemClickListener;
    private boolean selecting = false;
    private DataChangeListener dataChangeListener;
    private ArrayList<Address> addresses = new ArrayList<Address>();
    /**
     * Selection is kept as formatted address strings, not positions, so two addresses with the
     * same text are selected and highlighted together.
     */
    private List<String> selectedAddresses = new ArrayList<>();

    public LocationListAdapter(Context context, ArrayList<Address> addresses, boolean selecting, OnWeatherLoadedListener itemClickListener, DataChangeListener dataChangeListener) {
        this.context = context;
        this.addresses = addresses;
        this.selecting = selecting;
        this.itemClickListener = itemClickListener;
        this.dataChangeListener = dataChangeListener;
    }

    /**
     * Switching mode in either direction drops the current selection and rebinds every row to show
     * or hide its delete button.
     */
    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public LocationViewHolder createLocationViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        LocationViewHolder locationViewHolder = new LocationViewHolder(itemView);
        return locationViewHolder;
    }

    public void bindLocationViewHolder(final LocationViewHolder holder, final int position) {
        // Rows are recycled, so the background is reset to fully transparent first; otherwise a
        // row could keep an earlier highlight.
        holder.rowLayout.setBackgroundColor(Color.parseColor("#00000000"));
        if(selecting) {
            holder.deleteButton.setVisibility(View.GONE);
            // Light-blue highlight for a selected row, matched by its formatted address text.
            if(selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.rowLayout.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else holder.deleteButton.setVisibility(View.VISIBLE);
        holder.addressText.setText(addresses.get(position).getFormatted_address());
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured here is the one at bind time. deleteAt relies on
                // notifyItemRangeChanged to rebind the later rows with their new positions.
                confirmDelete(position);
            }
        });
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selecting) {
                    // In selecting mode a tap only toggles the selection and never reaches
                    // itemClickListener.
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    itemClickListener.onDayClicked(v, position, false);
                }
            }
        });

    }

    /**
     * Adds the address if absent and removes it if present, then rebinds all rows so the highlight
     * follows.
     */
    private void toggleSelection(String address) {
        if(selectedAddresses.contains(address)) selectedAddresses.remove(address);
        else selectedAddresses.add(address);
        notifyDataSetChanged();
    }

    public void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The mode at the moment of confirming decides the action: delete all selected
                // addresses, or just the tapped row.
                if(selecting) deleteSelected();
                else deleteAt(position);
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Just close the dialog box
            }
        });
        builder.show();
    }

    /**
     * Removes each selected address from storage by its text. The adapter's own list and rows are
     * not touched, so only onDataChanged lets the owner reload them.
     */
    private void deleteSelected() {
        for(int i = 0; i< selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        // Cleared after deleting so a later delete does not repeat these removals.
        selectedAddresses.clear();
        dataChangeListener.onDataChanged();
    }

    /**
     * Removes the item from the in-memory list and from storage by the same index, so the two must
     * hold addresses in the same order.
     */
    private void deleteAt(final int position) {
        try {
            addresses.remove(position);
            Preference.removeAddressAt(context, position);
            // notifyItemRemoved animates the gap, then notifyItemRangeChanged rebinds the rows
            // that moved up so their click listeners capture new positions. For example, deleting
            // row 1 of 4 leaves 3 rows, and rows 1 onward are rebound.
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, addresses.size());
            dataChangeListener.onDataChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLocationViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLocationViewHolder((LocationViewHolder) holder, position);
    }


    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteButton;
        private LinearLayout rowLayout;


        public LocationViewHolder(View itemView) {
            super(itemView);
            addressText = (TextView) itemView.findViewById(R.id.tvInfoLocation);
            deleteButton = (ImageView) itemView.findViewById(R.id.ivDelete);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.ll_my_location);
        }
    }

    /**
     * Replaces the list reference without rebinding any rows; the caller's list is used directly,
     * so later changes to it change the selection.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    /**
     * Returns the live list, not a copy, so changing it alters the selection without rebinding
     * rows.
     */
    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    /**
     * Implemented by the owner to hear that addresses were deleted.
     */
    public interface DataChangeListener {
        void onDataChanged();
    }

}
