// Stand-in for MPAndroidChart 2.1.x com.github.mikephil.charting.highlight.Highlight (not
// available here): the app only names the type in OnChartValueSelectedListener.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
