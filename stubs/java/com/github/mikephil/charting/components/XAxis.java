// Stand-in for MPAndroidChart 2.1.x com.github.mikephil.charting.components.XAxis (not available
// here). The stand-in LineChart draws the x labels above the chart, the only position the app
// asks for.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP
    }

    private int labelsToSkip;

    public void setPosition(XAxisPosition pos) {
    }

    /** Labels left out between two drawn labels. */
    public void setLabelsToSkip(int count) {
        labelsToSkip = Math.max(0, count);
    }

    public int getLabelsToSkip() {
        return labelsToSkip;
    }
}
