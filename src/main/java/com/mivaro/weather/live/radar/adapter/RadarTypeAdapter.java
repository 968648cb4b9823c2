/*
 * Shows radar types as tiles and reports taps to a DropMenuListener. Each tile is drawn in an
 * active or normal style, depending on whether its type matches selectedType. setSelectedType
 * redraws every tile when that value changes. The list is held as given, so the caller's later
 * edits show up on the next bind.
 */
package com.mivaro.weather.live.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.models.radar.RadarType;
import com.mivaro.weather.live.radar.view.DropMenuListener;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter {
  private DropMenuListener listener;
  private Context context;
  private List<RadarType> radarTypes;
  /**
   * Compared without case against each RadarType.type, and null matches nothing, so no tile is
   * highlighted.
   */
  private String selectedType;

  public RadarTypeAdapter(Context context, List<RadarType> radarTypes, DropMenuListener listener, String selectedType) {
    this.context = context;
    this.radarTypes = radarTypes;
    this.listener = listener;
    this.selectedType = selectedType;
  }

  public void setSelectedType(String selectedType) {
    this.selectedType = selectedType;
    // Rebinds all rows, since both the old and the new selected tile must change style.
    notifyDataSetChanged();
  }

  public RadarTypeViewHolder createHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
    return new RadarTypeViewHolder(view);
  }

  public void bindHolder(final RadarTypeViewHolder holder, int position) {
    final RadarType radarType = radarTypes.get(position);
    holder.titleView.setText(radarType.title);
    // Both branches set the icon, background and text color, so a recycled holder never keeps the
    // previous item's style.
    if (radarType.type.equalsIgnoreCase(selectedType)) {
      holder.iconView.setImageResource(radarType.iconActive);
      holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
      holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
    } else {
      holder.iconView.setImageResource(radarType.icon);
      holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
      holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
    }

    // Set on every bind so that a recycled holder reports the item it now shows, not the one it
    // first held.
    holder.container.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onRadarTypeSelected(radarType);
      }
    });
  }

  @Override
  public int getItemCount() {
    return radarTypes.size();
  }

  @Override
  public int getItemViewType(int position) {
    // There is a single row layout, so every position uses one view type.
    return 0;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindHolder((RadarTypeViewHolder) holder, position);
  }

  public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
    TextView titleView;
    ImageView iconView;
    ViewGroup container;


    public RadarTypeViewHolder(View view) {
      super(view);
      titleView = (TextView) view.findViewById(R.id.tv_type_map_radar);
      iconView = (ImageView) view.findViewById(R.id.iv_type_map_radar);
      container = (ViewGroup) view.findViewById(R.id.view_type_radar_item);
    }
  }
}
