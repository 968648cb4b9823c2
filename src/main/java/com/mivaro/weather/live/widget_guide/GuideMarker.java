/*
 * Holds an id, an integer value and a label as public fields set by the constructor.
 */
package com.mivaro.weather.live.widget_guide;

public class GuideMarker {
    public int id;
    public int value;
    public String label;

    public GuideMarker(int id, String label, int value) {
        this.id = id;
        this.value = value;
        this.label = label;
    }
}
