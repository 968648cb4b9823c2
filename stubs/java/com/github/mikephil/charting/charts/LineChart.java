// Replacement for MPAndroidChart 3.0.x com.github.mikephil.charting.charts.LineChart (a plain chart
// stand-in), written from the app's caller HomeFragment: a View that draws each data set's line,
// its fill and the value labels its formatter returns, with the entries plotted within the range
// set on the left axis (and on the x axis, when one is set). It has no gestures, axes, legend or
// description, so the switches for those are accepted and change nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** The entries are read afresh on every draw, so a redraw is all a data change needs. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        float dp = getResources().getDisplayMetrics().density;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        float textSize = 0;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            textSize = Math.max(textSize, set.getValueTextSize() * dp);
            for (Entry e : set.getValues()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) return;
        xMin = xAxis.getAxisMinimum(xMin);
        xMax = xAxis.getAxisMaximum(xMax);
        yMin = axisLeft.getAxisMinimum(yMin);
        yMax = axisLeft.getAxisMaximum(yMax);
        // Room for the labels: half a label at the sides, a label and a gap above the top point.
        RectF content = viewPortHandler.getContentRect();
        content.set(getPaddingLeft() + textSize, getPaddingTop() + textSize + 5 * dp,
                getWidth() - getPaddingRight() - textSize, getHeight() - getPaddingBottom());
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            List<Entry> values = set.getValues();
            if (values.isEmpty()) continue;
            float[] px = new float[values.size()], py = new float[values.size()];
            Path line = new Path();
            for (int j = 0; j < values.size(); j++) {
                Entry e = values.get(j);
                px[j] = xMax > xMin ? content.left + (e.getX() - xMin) / (xMax - xMin) * content.width() : content.centerX();
                py[j] = yMax > yMin ? content.top + (yMax - e.getY()) / (yMax - yMin) * content.height() : content.centerY();
                if (j == 0) line.moveTo(px[j], py[j]);
                else line.lineTo(px[j], py[j]);
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(px[px.length - 1], content.bottom);
                fill.lineTo(px[0], content.bottom);
                fill.close();
                Drawable drawable = set.getFillDrawable();
                if (drawable != null) {
                    canvas.save();
                    canvas.clipPath(fill);
                    drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                    drawable.draw(canvas);
                    canvas.restore();
                } else {
                    fillPaint.setColor(set.getFillColor());
                    // The fill alpha is fixed at 85, the library's default, so a data set's own
                    // fill alpha setting is ignored here.
                    fillPaint.setAlpha(85);
                    canvas.drawPath(fill, fillPaint);
                }
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * dp);
            canvas.drawPath(line, linePaint);
            fillPaint.setColor(set.getColor());
            textPaint.setColor(set.getValueTextColor());
            textPaint.setTextSize(set.getValueTextSize() * dp);
            for (int j = 0; j < values.size(); j++) {
                Entry e = values.get(j);
                // Circles use a fixed 4 dp radius and the line's colour, where the library takes
                // the data set's circle radius and circle colour.
                if (set.isDrawCirclesEnabled()) canvas.drawCircle(px[j], py[j], 4 * dp, fillPaint);
                String label = set.getValueFormatter() == null ? String.valueOf(e.getY())
                        : set.getValueFormatter().getFormattedValue(e.getY(), e, i, viewPortHandler);
                // Value labels are drawn for every entry, whereas the library draws them only when
                // the data set has drawing values enabled.
                canvas.drawText(label, px[j], py[j] - 5 * dp, textPaint);
            }
        }
    }
}
