// Stand-in for MPAndroidChart 2.1.x com.github.mikephil.charting.components.Legend (not available
// here). The stand-in LineChart always draws it below the chart, one entry per data set, which is
// the only position the app asks for.
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendPosition {
        BELOW_CHART_LEFT
    }

    public void setPosition(LegendPosition pos) {
    }
}
