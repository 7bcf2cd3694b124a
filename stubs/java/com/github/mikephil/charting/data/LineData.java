// Stand-in for MPAndroidChart 2.1.x com.github.mikephil.charting.data.LineData (not available
// here): the x labels and the data sets of a LineChart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<String> xVals;
    private final List<LineDataSet> dataSets;

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        this.xVals = xVals != null ? xVals : new ArrayList<String>();
        this.dataSets = dataSets != null ? dataSets : new ArrayList<LineDataSet>();
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /** The stand-in LineChart draws no values, so their text settings are not kept. */
    public void setValueTextColor(int color) {
    }

    public void setValueTextSize(float size) {
    }
}
