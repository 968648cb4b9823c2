// Replacement for MPAndroidChart 3.0.x com.github.mikephil.charting.data.LineData (a plain chart
// stand-in), written from the app's caller HomeFragment: the data sets a LineChart draws.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /** The chart reads the entries afresh on every draw, so there is nothing cached to recompute. */
    public void notifyDataChanged() {
    }

    /** This stand-in draws no highlights, so there is nothing to switch off. */
    public void setHighlightEnabled(boolean enabled) {
    }
}
