// Replacement for MPAndroidChart 3.0.x com.github.mikephil.charting.components.YAxis (a plain chart
// stand-in), written from the app's caller HomeFragment.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
