// Replacement for MPAndroidChart 3.0.x com.github.mikephil.charting.components.XAxis (a plain chart
// stand-in), written from the app's caller HomeFragment.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
