/*
 * Draws a BMI percentile chart by overriding setData from PercentilesGraphActivity. It reads the
 * inherited jsonPercentilData object and turns the p3, p50, p85, p95 and p97 arrays into five
 * reference lines. It also adds the first user's measurements and alert points, and hands all
 * seven MPAndroidChart line data sets to the inherited percentileChart. Every value string goes
 * through changeMeasures and a comma-to-dot swap before being parsed as a float. X positions are
 * read from integer fields whose key names come from that user's date_by and date_by_real strings.
 */
package com.pelnenex.percentiles.activities;

import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.pelnenex.percentiles.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the data-loading step differs from the parent; the chart field, the layout field and
 * changeMeasures all come from PercentilesGraphActivity.
 */
public class PercentilesBMIGraphActivity extends PercentilesGraphActivity {

    /* Visual component */
    @Override
    protected void setData() {
        // One try block covers reading, parsing and plotting, so any missing key or unparsable
        // number abandons the whole chart. If that happens after the layout is made visible below,
        // the layout stays visible.
        try {
            // length() counts the keys of the JSON object. With no keys nothing is read, and this
            // method leaves the layout's visibility unchanged.
            if(jsonPercentilData.length() > 0) {
                // Show graphic
                layoutGraphPercentiles.setVisibility(View.VISIBLE);

                // The chart view is looked up again on every call and stored in the inherited
                // field before any configuration is applied to it.
                percentileChart = (LineChart) findViewById(R.id.percentileChart);
                percentileChart.setDragEnabled(true);
                percentileChart.setScaleEnabled(true);
                percentileChart.setPinchZoom(true);
                percentileChart.setNoDataTextDescription("");
                percentileChart.setDescription("");
                percentileChart.setGridBackgroundColor(getResources().getColor(R.color.google_bck_medium));

                Legend l = percentileChart.getLegend();
                // The legend lists the seven data sets in the order they are added to dataSets
                // further down.
                l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

                XAxis xAxis = percentileChart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.TOP);
                xAxis.setDrawAxisLine(true);
                xAxis.setDrawGridLines(true);
                // Five labels are skipped after each drawn one, so with month labels only every
                // sixth one shows (0, 6, 12, ...).
                xAxis.setLabelsToSkip(5);

                YAxis leftAxis = percentileChart.getAxisLeft();
                leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                leftAxis.setDrawLabels(true);
                YAxis rightAxis = percentileChart.getAxisRight();
                // The right axis keeps its line but hides its labels, so y values are read only
                // from the left axis.
                rightAxis.setDrawLabels(false);


                /* reading jsonPercentilData to plot the graph */
                JSONArray jsonP3Data = jsonPercentilData.getJSONArray("p3");
                // getJSONArray throws JSONException when a key is absent, which sends control to
                // the catch at the end.
                JSONArray jsonP50Data = jsonPercentilData.getJSONArray("p50");
                JSONArray jsonP85Data = jsonPercentilData.getJSONArray("p85");
                JSONArray jsonP95Data = jsonPercentilData.getJSONArray("p95");
                JSONArray jsonP97Data = jsonPercentilData.getJSONArray("p97");
                // Only element 0 of user_values is used below; an empty array throws here and no
                // chart is drawn.
                JSONArray users = jsonPercentilData.getJSONArray("user_values");
                String sName = users.getJSONObject(0).getString("name");
                // sDateBy and sDateByReal are not x values themselves; they are key names used to
                // look up each point's x index inside the p arrays and the user arrays.
                String sDateBy = users.getJSONObject(0).getString("date_by");
                String sDateByReal = users.getJSONObject(0).getString("date_by_real");
                JSONArray dUser = users.getJSONObject(0).getJSONArray("dUser");
                JSONArray dUserAlerts = users.getJSONObject(0).getJSONArray("dUserAlert");


                // iMaxMonth is overwritten on every p3 entry. It ends as the x index of the last
                // entry, which is the largest only if p3 is sorted by that index.
                Integer iMaxMonth = 0;
                String dataMonth;
                Float dDataPercentiles;
                ArrayList<String> xVals = new ArrayList<String>();
                // DATA P3
                ArrayList<Entry> yVals1 = new ArrayList<Entry>();
                for (int i = 0; i < jsonP3Data.length(); i++) {
                    JSONObject currentJSONObject = jsonP3Data.getJSONObject(i);

                    dataMonth = currentJSONObject.getString("p3");
                    // A value such as "15,3" becomes "15.3" and parses to 15.3f. Anything else
                    // Float.parseFloat cannot read throws NumberFormatException and aborts the
                    // chart.
                    dataMonth = changeMeasures(dataMonth);
                    dataMonth = dataMonth.replace(",",".");
                    dDataPercentiles = Float.parseFloat(dataMonth);
                    // In this chart library's Entry(value, xIndex) form, the percentile value is
                    // the y coordinate and the month integer is the index into xVals.
                    yVals1.add(new Entry(dDataPercentiles, currentJSONObject.getInt(sDateBy)));
                    iMaxMonth = currentJSONObject.getInt(sDateBy);
                }
                // Send value to the xVals, one label for each index up to and including iMaxMonth
                for (int j = 0; j <= iMaxMonth; j++){
                    xVals.add(Integer.toString(j));
                }
                // DATA P50
                ArrayList<Entry> yVals2 = new ArrayList<Entry>();
                // The p50, p85, p95 and p97 loops repeat the p3 parsing but do not touch
                // iMaxMonth, so only p3 sets the label range.
                for (int i = 0; i < jsonP50Data.length(); i++) {
                    JSONObject currentJSONObject = jsonP50Data.getJSONObject(i);
                    dataMonth = currentJSONObject.getString("p50");
                    dataMonth = changeMeasures(dataMonth);
                    dataMonth = dataMonth.replace(",",".");
                    dDataPercentiles = Float.parseFloat(dataMonth);
                    yVals2.add(new Entry(dDataPercentiles, currentJSONObject.getInt(sDateBy)));
                }
                // DATA P85
                ArrayList<Entry> yVals3 = new ArrayList<Entry>();
                for (int i = 0; i < jsonP85Data.length(); i++) {
                    JSONObject currentJSONObject = jsonP85Data.getJSONObject(i);
                    dataMonth = currentJSONObject.getString("p85");
                    dataMonth = changeMeasures(dataMonth);
                    dataMonth = dataMonth.replace(",",".");
                    dDataPercentiles = Float.parseFloat(dataMonth);
                    yVals3.add(new Entry(dDataPercentiles, currentJSONObject.getInt(sDateBy)));
                }
                // DATA P95
                ArrayList<Entry> yVals4 = new ArrayList<Entry>();
                for (int i = 0; i < jsonP95Data.length(); i++) {
                    JSONObject currentJSONObject = jsonP95Data.getJSONObject(i);
                    dataMonth = currentJSONObject.getString("p95");
                    dataMonth = changeMeasures(dataMonth);
                    dataMonth = dataMonth.replace(",",".");
                    dDataPercentiles = Float.parseFloat(dataMonth);
                    yVals4.add(new Entry(dDataPercentiles, currentJSONObject.getInt(sDateBy)));
                }
                // DATA P97
                ArrayList<Entry> yVals5 = new ArrayList<Entry>();
                for (int i = 0; i < jsonP97Data.length(); i++) {
                    JSONObject currentJSONObject = jsonP97Data.getJSONObject(i);
                    dataMonth = currentJSONObject.getString("p97");
                    dataMonth = changeMeasures(dataMonth);
                    dataMonth = dataMonth.replace(",",".");
                    dDataPercentiles = Float.parseFloat(dataMonth);
                    yVals5.add(new Entry(dDataPercentiles, currentJSONObject.getInt(sDateBy)));
                }

                // DATA from USER
                ArrayList<Entry> yVals6 = new ArrayList<Entry>();
                for (int i = 0; i < dUser.length(); i++) {
                    JSONObject currentJSONObject = dUser.getJSONObject(i);
                    dataMonth = currentJSONObject.getString("pValue");
                    dataMonth = changeMeasures(dataMonth);
                    dataMonth = dataMonth.replace(",",".");
                    dDataPercentiles = Float.parseFloat(dataMonth);
                    // User points take their x index from the date_by_real key rather than
                    // date_by, unlike the reference curves.
                    yVals6.add(new Entry(dDataPercentiles, currentJSONObject.getInt(sDateByReal)));
                }
                // DATA for ALERTS
                ArrayList<Entry> yVals7 = new ArrayList<Entry>();
                for (int i = 0; i < dUserAlerts.length(); i++) {
                    JSONObject currentJSONObject = dUserAlerts.getJSONObject(i);
                    dataMonth = currentJSONObject.getString("pValue");
                    dataMonth = changeMeasures(dataMonth);
                    dataMonth = dataMonth.replace(",",".");
                    dDataPercentiles = Float.parseFloat(dataMonth);
                    // Alert points are parsed exactly like user points and differ only in how the
                    // data set is styled below.
                    yVals7.add(new Entry(dDataPercentiles, currentJSONObject.getInt(sDateByReal)));
                }

                // The P03 and P97 sets share red colours, and P50 and P95 share orange, so the
                // outer bounds and the middle-to-upper curves form colour pairs.
                LineDataSet set1 = new LineDataSet(yVals1, "P03");
                set1.setColor(getResources().getColor(R.color.google_red_400));
                set1.setCircleColor(getResources().getColor(R.color.google_red_light));
                set1.setLineWidth(3f);
                set1.setCircleSize(4f);
                set1.setFillAlpha(65);
                set1.setFillColor(getResources().getColor(R.color.white));
                set1.setDrawCircleHole(true);
                // Every set uses the same highlight colour, rgb(244, 117, 117), for selected
                // points.
                set1.setHighLightColor(Color.rgb(244, 117, 117));

                LineDataSet set2 = new LineDataSet(yVals2, "P50");
                set2.setColor(getResources().getColor(R.color.google_orange_400));
                set2.setCircleColor(getResources().getColor(R.color.google_orange_800));
                set2.setLineWidth(3f);
                set2.setCircleSize(4f);
                set2.setFillAlpha(65);
                set2.setFillColor(getResources().getColor(R.color.white));
                set2.setDrawCircleHole(true);
                set2.setHighLightColor(Color.rgb(244, 117, 117));

                LineDataSet set3 = new LineDataSet(yVals3, "P85");
                set3.setColor(getResources().getColor(R.color.google_green_400));
                set3.setCircleColor(getResources().getColor(R.color.google_green));
                set3.setLineWidth(3f);
                set3.setCircleSize(4f);
                set3.setFillAlpha(65);
                set3.setFillColor(getResources().getColor(R.color.white));
                set3.setDrawCircleHole(true);
                set3.setHighLightColor(Color.rgb(244, 117, 117));

                LineDataSet set4 = new LineDataSet(yVals4, "P95");
                set4.setColor(getResources().getColor(R.color.google_orange_400));
                set4.setCircleColor(getResources().getColor(R.color.google_orange_800));
                set4.setLineWidth(3f);
                set4.setCircleSize(4f);
                set4.setFillAlpha(65);
                set4.setFillColor(getResources().getColor(R.color.white));
                set4.setDrawCircleHole(true);
                set4.setHighLightColor(Color.rgb(244, 117, 117));

                LineDataSet set5 = new LineDataSet(yVals5, "P97");
                set5.setColor(getResources().getColor(R.color.google_red_400));
                set5.setCircleColor(getResources().getColor(R.color.google_red_light));
                set5.setLineWidth(3f);
                set5.setCircleSize(4f);
                set5.setFillAlpha(65);
                set5.setFillColor(getResources().getColor(R.color.white));
                set5.setDrawCircleHole(true);
                set5.setHighLightColor(Color.rgb(244, 117, 117));

                // The user's curve is labelled with the name read from user_values. It is drawn
                // slightly thicker, with larger circles, than the reference lines.
                LineDataSet set6 = new LineDataSet(yVals6, sName);
                set6.setColor(getResources().getColor(R.color.google_black_gray));
                set6.setCircleColor(getResources().getColor(R.color.black));
                set6.setLineWidth(3.5f);
                set6.setCircleSize(5f);
                set6.setFillAlpha(65);
                set6.setFillColor(getResources().getColor(R.color.white));
                set6.setDrawCircleHole(true);
                set6.setHighLightColor(Color.rgb(244, 117, 117));

                // The alert set's label comes from the string resource alerts, and it is coloured
                // fully red.
                LineDataSet set7 = new LineDataSet(yVals7, getString(R.string.alerts));
                set7.setColor(getResources().getColor(R.color.red));
                set7.setCircleColor(getResources().getColor(R.color.red));
                set7.setLineWidth(0f);
                set7.setCircleSize(5f);
                set7.setFillAlpha(65);
                set7.setFillColor(getResources().getColor(R.color.white));
                set7.setDrawCircleHole(true);
                set7.setHighLightColor(Color.rgb(244, 117, 117));


                // The list order decides the order of legend entries and the drawing order, so the
                // user and alert sets added last are painted over the percentile lines.
                ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
                dataSets.add(set1); // add the datasets
                dataSets.add(set2);
                dataSets.add(set3);
                dataSets.add(set4);
                dataSets.add(set5);
                dataSets.add(set6);
                dataSets.add(set7);

                // create a data object with the datasets
                LineData data = new LineData(xVals, dataSets);
                // Value labels on points use black 9-pixel text for every data set.
                data.setValueTextColor(Color.BLACK);
                data.setValueTextSize(9f);

                // set data
                percentileChart.fitScreen();
                // Each axis animates over 2000 ms.
                percentileChart.animateXY(2000, 2000);
                // The new data replaces whatever the chart showed before, and invalidate requests
                // a redraw with it.
                percentileChart.setData(data);
                percentileChart.invalidate();

            }


        }catch (Exception exception) {
            // The exception is only logged under the tag "error scales" with its full stack trace.
            // It is not rethrown, and no message reaches the user.
            Log.e("error scales",Log.getStackTraceString(exception));
        }

    }
}
