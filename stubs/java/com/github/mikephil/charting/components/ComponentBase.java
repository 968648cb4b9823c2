// Replacement for MPAndroidChart 3.0.x com.github.mikephil.charting.components.ComponentBase (a
// plain chart stand-in), written from the app's caller HomeFragment. The stand-in LineChart draws
// no axes, legend or description, so switching them off changes nothing in the drawing.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean enabled = true;
    protected int textColor;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
