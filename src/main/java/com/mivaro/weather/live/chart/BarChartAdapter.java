/*
 * RecyclerView adapter drawing one daily bar per BarChartItem, each row showing min and max
 * temperature labels above an image whose height follows progress over progressMax.
 * onCreateViewHolder inflates item_chart_daily into a ChartViewHolder, and onBindViewHolder casts
 * it back and hands it to bindItem, which sets the labels and then calls setBarHeight. The list is
 * kept by reference, so the row count tracks its current size.
 */
package com.mivaro.weather.live.chart;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class BarChartAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<BarChartItem> items;

    public BarChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }


    /**
     * The leading space is trimmed away again; the degree mark is added only on API 21 and up, so
     * min 12 shows "12ᵒ" there and "12" below.
     */
    public void bindItem(ChartViewHolder holder, int pos) {

        StringBuilder tempMinBuilder = new StringBuilder();
        StringBuilder tempMaxBuilder = new StringBuilder();
        tempMinBuilder.append(" ").append(items.get(pos).min);
        tempMaxBuilder.append(" ").append(items.get(pos).max);
        if (Build.VERSION.SDK_INT >= 21) { //for lollipop and above
            tempMinBuilder.append("ᵒ");
            tempMaxBuilder.append("ᵒ");
        }
        holder.tempMinText.setText(tempMinBuilder.toString().trim());
        holder.tempMaxText.setText(tempMaxBuilder.toString().trim());
        setBarHeight(holder.chartImage, items.get(pos));
    }

    /**
     * The cast requires the image's parent to be a LinearLayout; any exception is caught and
     * logged, leaving the bar unchanged.
     */
    private void setBarHeight(View chartImage, BarChartItem barChartItem) {
        try {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) chartImage.getLayoutParams();
            // The full 165dp is scaled before the integer division; at 495px with progressMax 10,
            // progress 7 gives 346px. A progressMax of zero throws and the bar keeps its old
            // height.
            layoutParams.height = UtilsLib.convertDPtoPixel(context, 165) * barChartItem.progress / barChartItem.progressMax;
            chartImage.setLayoutParams(layoutParams);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        return inflateViewHolder(parent, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from inflateViewHolder.
        bindItem((ChartViewHolder) holder, position);
    }

    public ChartViewHolder inflateViewHolder(ViewGroup parent, int position) {
        // attachToRoot is false so the RecyclerView attaches the row itself.
        return new ChartViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false));
    }

    /**
     * Looks the three views up once per inflated row so binding avoids repeated findViewById
     * calls.
     */
    public class ChartViewHolder extends RecyclerView.ViewHolder {

        public TextView tempMinText;
        public TextView tempMaxText;
        public ImageView chartImage;

        public ChartViewHolder(View itemView) {
            super(itemView);
            tempMaxText = (TextView) itemView.findViewById(R.id.tv_temp_max);
            tempMinText = (TextView) itemView.findViewById(R.id.tv_temp_min);
            chartImage = (ImageView) itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }

}
