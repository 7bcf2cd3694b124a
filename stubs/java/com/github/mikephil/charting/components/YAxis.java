// Stand-in for MPAndroidChart 2.1.x com.github.mikephil.charting.components.YAxis (not available
// here). The stand-in LineChart draws the y labels outside the chart, the only position the app
// asks for.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    public void setPosition(YAxisLabelPosition pos) {
    }
}
