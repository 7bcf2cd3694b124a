// Stand-in for MPAndroidChart 2.1.x com.github.mikephil.charting.components.Legend (not available
// here). The stand-in LineChart draws it below the chart, one entry per data set.
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendPosition {
        BELOW_CHART_LEFT
    }

    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;

    public void setPosition(LegendPosition pos) {
        position = pos;
    }

    public LegendPosition getPosition() {
        return position;
    }
}
