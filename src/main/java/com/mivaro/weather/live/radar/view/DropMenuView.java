/*
 * Builds the radar type menu: it loads the types and the stored choice, shows them in a two-column
 * grid and handles taps. A tap while offline only shows a toast. Otherwise the choice is saved,
 * the grid is redrawn and the outer RadarTypeListener is told.
 */
package com.mivaro.weather.live.radar.view;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.base.BaseFrameLayout;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.helpers.radar.RadarTypeRepository;
import com.mivaro.weather.live.models.radar.RadarType;
import com.mivaro.weather.live.radar.RadarTypeListener;
import com.mivaro.weather.live.radar.adapter.RadarTypeAdapter;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class DropMenuView extends BaseFrameLayout implements DropMenuListener {
  private RadarTypeListener listener;

  private RecyclerView typeRecycler;
  private List<RadarType> radarTypes = new ArrayList<>();
  private Context context;
  private String selectedType = "";
  private RadarTypeAdapter adapter;
  private View contentView;

  /**
   * listener is set before initView because the view is built and wired during construction.
   */
  public DropMenuView(Context context, RadarTypeListener listener) {
    super(context);
    this.listener = listener;
    this.context = context;
    initView();
  }

  public void initView() {
    contentView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
    addView(contentView);
    // Types and the selection must load before setupViews, which hands both to the adapter.
    loadRadarTypes();
    setupViews();
  }

  private void loadRadarTypes() {
    radarTypes.clear();
    radarTypes.addAll(RadarTypeRepository.getRadarTypes(context));
    selectedType = PreferenceHelper.getRadarType(context);
    // Default to the first type when nothing has been stored yet
    if (selectedType.isEmpty()) {
      // Needs the repository to return at least one type, since an empty list throws here.
      selectedType = radarTypes.get(0).type;
      PreferenceHelper.setRadarType(context, selectedType);
    }
  }

  @Override
  protected void setupViews() {
    adapter = new RadarTypeAdapter(context, radarTypes, this, selectedType);
    typeRecycler = (RecyclerView) contentView.findViewById(R.id.rv_drop_menu);
    GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
    typeRecycler.setLayoutManager(gridLayoutManager);
    typeRecycler.setItemAnimator(new DefaultItemAnimator());
    typeRecycler.setAdapter(adapter);
  }

  @Override
  public void onRadarTypeSelected(RadarType radarType) {
    // When offline, the selection, the stored value and the listener all stay unchanged.
    if (!UtilsLib.isNetworkConnect(context)) {
      UtilsLib.showToast(context, context.getString(R.string.network_not_found));
      return;
    }
    selectedType = radarType.type;
    // Persisted so that loadRadarTypes picks it up the next time the menu is built.
    PreferenceHelper.setRadarType(context, selectedType);
    adapter.setSelectedType(selectedType);
    listener.onRadarTypeSelected(radarType);
  }
}
