/*
 * Draws one outlined circle per page and fills the circle of the current page, sizing itself from
 * the dot radius. setViewPager makes this view the pager's page listener and reads the starting
 * page. onPageSelected stores the new page, re-measures and redraws, and each of the three pager
 * callbacks is passed on to the optional listener. For an AddressPagerAdapter, getRealCount and
 * getRealPosition supply the dot count and the filled dot.
 */
package com.mivaro.weather.live.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.mivaro.weather.live.chart.AddressPagerAdapter;

/**
 * A row of dots under a ViewPager, the shown page's dot filled. The address pager's two wrap
 * copies count as the addresses they show. Page changes are passed on to the listener set here.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius in pixels; dot centres are spaced 3 * radius apart, a diameter plus a one-radius
     * gap.
     */
    private float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Pager index of the shown page, mapped to a dot index only when drawing.
     */
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Default radius is 3 dp and the outline is 1 dp wide; on a density-2 screen that gives a
        // radius of 6 px and a 2 px stroke.
        radius = 3 * density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(0xFFDDDDDD);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFFFFFFFF);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        // Detaching from the previous pager stops a second pager's page events from moving this
        // indicator.
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        viewPager = pager;
        // The pager must not be null here; a null argument throws NullPointerException.
        viewPager.addOnPageChangeListener(this);
        // Reading the current item lets the right dot show before any page change arrives.
        currentPage = pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getDotCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        // Without a pager or adapter there are zero dots. onDraw then returns early, and onMeasure
        // asks only for padding plus 2 px.
        if (adapter == null) return 0;
        if (adapter instanceof AddressPagerAdapter) return ((AddressPagerAdapter) adapter).getRealCount();
        return adapter.getCount();
    }

    private int getDotPosition() {
        PagerAdapter adapter = viewPager.getAdapter();
        // The pager index is mapped through getRealPosition only when the adapter has more than
        // one page; otherwise it is used as the dot index directly.
        if (adapter instanceof AddressPagerAdapter && adapter.getCount() > 1) {
            return ((AddressPagerAdapter) adapter).getRealPosition(currentPage);
        }
        return currentPage;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getDotCount();
        // Each dot is 2r wide, with a gap of r between neighbours and 2 px extra. For example, r =
        // 6 and 4 dots give 48 + 18 + 2 = 68 px plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(count - 1, 0) * radius + 2);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getDotCount();
        if (count == 0) return;
        float step = 3 * radius;
        // Centre of the first dot: the (count - 1) * step span of centres is centred in the
        // content width. Width 68 with no padding, r = 6 and 4 dots gives step 18, span 54, left =
        // 7, so dot edges run from 1 to 67.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count - 1) * step) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The stroke is drawn centred on the circle's path, so shrinking by half the stroke width
        // keeps the outline's outer edge at the full radius.
        float strokeRadius = radius - strokePaint.getStrokeWidth() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, strokeRadius, strokePaint);
        }
        // Drawn after the outlines at the full radius, so the fill covers the current page's
        // outline.
        canvas.drawCircle(left + getDotPosition() * step, cy, radius, fillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Stored before redrawing so onDraw's getDotPosition uses the new page.
        currentPage = position;
        // Re-runs onMeasure with the current dot count before the redraw.
        requestLayout();
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
