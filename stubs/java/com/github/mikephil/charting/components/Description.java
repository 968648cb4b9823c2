// Replacement for MPAndroidChart 3.0.x com.github.mikephil.charting.components.Description (a plain chart
// stand-in), written from the app's caller HomeFragment, which only switches it off.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
