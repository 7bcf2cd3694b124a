/*
 * Robolectric tests with native graphics and a fixed screen size open each percentile chart from
 * the KidsActivity Charts tab and check the LineChart's data sets, axis texts, help dialogs and
 * menu actions. childWithMeasurements() creates a guest with the boy Leo and two measurements.
 * openChart() selects tab 2, clicks a row of that page's fragment, follows the started chart
 * activity and waits until no ProgressDialog is showing. Request counting relies on each chart
 * load showing a ProgressDialog, and menu actions go through the Toolbar found in the window's
 * view tree.
 */
package com.pelnenex.percentiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.PercentilesBMIGraphActivity;
import com.pelnenex.percentiles.activities.PercentilesGraphActivity;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Percentile charts as a user opens them: Charts tab, a ScalesListFragment row, the chart screen
 * and its menu, against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ChartsTest {

    @Test
    public void everyRowOpensItsChartWithPercentilesChildLineAndAlerts() throws Exception {
        // Each test begins with a new device, so the back end holds only this guest's children.
        KidsActivity kids = childWithMeasurements();
        // The arrays are parallel: entry i of each belongs to the row rows[i].
        int[] rows = {R.id.layoutPercentilHeight, R.id.layoutPercentilWeight, R.id.layoutPercentilHeadCircumference,
                R.id.layoutPercentilGrowthVelocity, R.id.layoutPercentileBMI};
        String[] titles = {"Height for age", "Weight for age", "Head circumference", "Growth velocity", "Body mass index"};
        String[] axes = {"Height (cm)", "Weight (kg)", "Height (cm)", "Height (cm)", "BMI (kg/m2)"};
        // A null entry means that chart opens with no help dialog.
        String[] helps = {"The lines show the percentiles", null, null, null, "The lines show the body mass index"};
        // BMI is weight over height squared: 4.5 / 0.54² = 15.43 and 9.5 / 0.60² = 26.39.
        String[] child = {"[1=54.0, 6=60.0]", "[1=4.5, 6=9.5]", "[1=37.0, 6=43.0]", "[6=17.39]", "[1=15.43, 6=26.39]"};
        String[] alerts = {"[6=60.0]", "[]", "[]", "[6=17.39]", "[6=26.39]"};
        for (int i = 0; i < rows.length; i++) {
            // Row 4 opens the BMI screen, a subclass of the percentile screen.
            boolean bmi = i == 4;
            Activity a = openChart(kids, rows[i], bmi ? PercentilesBMIGraphActivity.class : PercentilesGraphActivity.class);
            assertEquals(titles[i], a.getTitle().toString());
            assertEquals(axes[i], text(a, R.id.textAxisY));
            assertEquals("Age (months)", text(a, R.id.textDateBy));
            Dialog help = helpDialog();
            // The title is the failure message; a help dialog must show exactly when helps[i] is
            // set.
            assertEquals(titles[i], helps[i] != null, help != null);
            if (help != null) {
                assertTrue(((TextView) help.findViewById(R.id.textDialogInfo)).getText().toString().startsWith(helps[i]));
                help.findViewById(R.id.buttonInfoBack).performClick();
                assertFalse(help.isShowing());
            }
            List<LineDataSet> sets = chart(a).getData().getDataSets();
            // The BMI chart adds P85 and P95; in each chart the child's first name labels its line
            // and "Alerts" comes last.
            assertEquals(bmi ? "[P03, P50, P85, P95, P97, Leo, Alerts]" : "[P03, P50, P97, Leo, Alerts]", labels(sets));
            // The first percentile set has one point per month from 0 to 60.
            assertEquals(61, sets.get(0).getYVals().size());
            // One x label for each month 0..60, so the last percentile point lies on the axis.
            assertEquals(61, chart(a).getData().getXVals().size());
            // The second-to-last set is the child's line and the last set holds the alert points.
            assertEquals(titles[i], child[i], points(sets.get(sets.size() - 2)));
            assertEquals(titles[i], alerts[i], points(sets.get(sets.size() - 1)));
            // The weight chart does not open help by itself, yet its help menu shows the same text
            // as the height chart's help.
            if (i == 1) {
                menu(a).performIdentifierAction(R.id.action_help, 0);
                assertTrue(((TextView) helpDialog().findViewById(R.id.textDialogInfo)).getText().toString().startsWith(helps[0]));
                helpDialog().findViewById(R.id.buttonInfoBack).performClick();
            }
        }
    }

    @Test
    public void menuSwitchesWeeksAndMonthsAndConvertsUnitsWithoutRequest() throws Exception {
        KidsActivity kids = childWithMeasurements();
        Activity height = openChart(kids, R.id.layoutPercentilHeight, PercentilesGraphActivity.class);
        // The count of loading dialogs so far, used to show that a menu action made exactly one
        // request.
        int requests = requests();
        menu(height).performIdentifierAction(R.id.action_by_week, 0);
        loaded();
        assertEquals(requests + 1, requests());
        assertEquals("Age (weeks)", text(height, R.id.textDateBy));
        assertEquals("BY_WEEK", AppTestSupport.pref("type_date_charts"));
        // Weeks 0 to 13 give 14 labels, so the 26-week measurement is off the axis and only the
        // 8-week one appears.
        assertEquals(14, chart(height).getData().getXVals().size());
        // Set 3 is the child's line in a chart without BMI: P03, P50, P97, then the child.
        assertEquals("[8=54.0]", points(chart(height).getData().getDataSets().get(3)));

        Activity weight = openChart(kids, R.id.layoutPercentilWeight, PercentilesGraphActivity.class);
        // The week setting saved as "type_date_charts" also applies to a newly opened chart.
        assertEquals("Age (weeks)", text(weight, R.id.textDateBy));
        assertEquals(14, chart(weight).getData().getXVals().size());
        menu(weight).performIdentifierAction(R.id.action_by_month, 0);
        loaded();
        assertEquals("Age (months)", text(weight, R.id.textDateBy));
        assertEquals("BY_MONTH", AppTestSupport.pref("type_date_charts"));
        assertEquals(61, chart(weight).getData().getXVals().size());
        // Back in months, both measurements appear again, at months 1 and 6.
        assertEquals("[1=4.5, 6=9.5]", points(chart(weight).getData().getDataSets().get(3)));

        requests = requests();
        // Sets from before the unit change; each conversion, the return to kg included, is
        // compared with these.
        List<LineDataSet> kg = chart(weight).getData().getDataSets();
        menu(weight).performIdentifierAction(R.id.action_measure_lb, 0);
        assertEquals("Weight (lb)", text(weight, R.id.textAxisY));
        // 4.5 kg × 2.20462 is 9.92 lb.
        assertConverted(kg, chart(weight).getData().getDataSets(), 2.20462);
        menu(weight).performIdentifierAction(R.id.action_measure_kg, 0);
        assertEquals("Weight (kg)", text(weight, R.id.textAxisY));
        assertConverted(kg, chart(weight).getData().getDataSets(), 1);

        List<LineDataSet> cm = chart(height).getData().getDataSets();
        menu(height).performIdentifierAction(R.id.action_measure_ft, 0);
        assertEquals("Height (ft)", text(height, R.id.textAxisY));
        // 54 cm × 0.032808 is 1.77 ft.
        assertConverted(cm, chart(height).getData().getDataSets(), 0.032808);
        menu(height).performIdentifierAction(R.id.action_measure_in, 0);
        assertEquals("Height (in)", text(height, R.id.textAxisY));
        assertConverted(cm, chart(height).getData().getDataSets(), 0.3937);
        menu(height).performIdentifierAction(R.id.action_measure_cm, 0);
        assertEquals("Height (cm)", text(height, R.id.textAxisY));
        assertConverted(cm, chart(height).getData().getDataSets(), 1);
        // The settle gives any request a chance to appear, so an unchanged count shows the unit
        // changes needed no request.
        AppTestSupport.settle();
        assertEquals(requests, requests());
    }

    @Test
    public void childSubmenuSwitchesChildIsRememberedAndAHiddenChildClosesTheChart() throws Exception {
        KidsActivity kids = childWithMeasurements();
        JSONObject mia = AppTestSupport.addChild("Mia", "1", "2023-06-01");
        // As in load() of the agenda tests, called after a child was added without the activity's
        // knowledge.
        kids.cleanBlockCharts();
        // Mia, born 2023-06-01, is measured at 12 months, or 52 weeks.
        saveMeasure(mia, "2024-06-01", "80", "10", "46", 12, 52);
        PercentilesGraphActivity a = openChart(kids, R.id.layoutPercentilHeight, PercentilesGraphActivity.class);
        // The first chart opens on Leo, the first child.
        assertEquals("Leo Test", a.getSupportActionBar().getSubtitle().toString());
        // Index 3 of the labels is the child's line.
        assertEquals("Leo", labels(chart(a).getData().getDataSets()).split(", ")[3]);
        Menu children = menu(a).findItem(R.id.action_children_charts).getSubMenu();
        assertTrue(menu(a).findItem(R.id.action_children_charts).isVisible());
        assertEquals(2, children.size());
        assertEquals("Mia Test", children.getItem(1).getTitle().toString());

        // A child picked from the submenu loads new data, hence the wait for the loading dialog to
        // close.
        menu(a).performIdentifierAction(children.getItem(1).getItemId(), 0);
        loaded();
        assertEquals("Mia Test", a.getSupportActionBar().getSubtitle().toString());
        assertEquals("Mia", labels(chart(a).getData().getDataSets()).split(", ")[3]);
        assertEquals("[12=80.0]", points(chart(a).getData().getDataSets().get(3)));
        // The picked child's id is stored as "last_child_chart".
        assertEquals(mia.getString("id"), AppTestSupport.pref("last_child_chart"));

        PercentilesGraphActivity again = openChart(kids, R.id.layoutPercentilWeight, PercentilesGraphActivity.class);
        // A chart opened later starts on the stored child, not on the first one.
        assertEquals("Mia Test", again.getSupportActionBar().getSubtitle().toString());
        assertEquals("Mia", labels(chart(again).getData().getDataSets()).split(", ")[3]);

        // Mia is deleted elsewhere: the remembered child is no longer the tutor's.
        List<NameValuePair> p = CommonHLS.getPlatformParams(RuntimeEnvironment.getApplication(), "delete");
        p.add(new BasicNameValuePair("id", mia.getString("id")));
        assertEquals(0, new JSONParser().getJSONFromUrl("patients", p).getJSONObject(0).getInt("error"));
        Activity gone = openChart(kids, R.id.layoutPercentilHeight, PercentilesGraphActivity.class);
        // A stored child who is no longer the tutor's closes the chart with a toast and clears the
        // stored id.
        assertEquals("Add a child to see the charts.", ShadowToast.getTextOfLatestToast());
        assertTrue(gone.isFinishing());
        assertEquals("", AppTestSupport.pref("last_child_chart"));
        Activity back = openChart(kids, R.id.layoutPercentilHeight, PercentilesGraphActivity.class);
        // With the stored id cleared, the next chart falls back to Leo.
        assertEquals("Leo", labels(chart(back).getData().getDataSets()).split(", ")[3]);
    }

    @Test
    public void noMeasurementShowsNoDataLayoutWithItsDescription() throws Exception {
        KidsActivity kids = AppTestSupport.startAsGuest();
        JSONObject leo = AppTestSupport.addChild("Leo", "0", "2024-01-01");
        kids.cleanBlockCharts();
        assertNoData(openChart(kids, R.id.layoutPercentilHeight, PercentilesGraphActivity.class),
                "Add a measurement to see this chart.");
        // The empty head circumference leaves the head chart without data, and a single
        // measurement is not enough for growth velocity.
        saveMeasure(leo, "2024-02-26", "54", "4.5", "", 1, 8);
        assertNoData(openChart(kids, R.id.layoutPercentilHeadCircumference, PercentilesGraphActivity.class),
                "Add a head circumference measurement to see this chart.");
        assertNoData(openChart(kids, R.id.layoutPercentilGrowthVelocity, PercentilesGraphActivity.class),
                "Growth velocity needs two measurements a few months apart.");
    }

    private static void assertNoData(Activity a, String description) {
        // The no-data screen replaces the graph, and the activity stays open, unlike the case of a
        // removed child.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNoData).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layoutGraphPercentiles).getVisibility());
        assertEquals(description, text(a, R.id.textChartNoDataDesc));
        assertFalse(a.isFinishing());
    }

    /** Every value of every set is the first chart's value times the factor, to the 2 decimals shown. */
    private static void assertConverted(List<LineDataSet> before, List<LineDataSet> after, double factor) {
        assertEquals(labels(before), labels(after));
        for (int s = 0; s < before.size(); s++)
            for (int i = 0; i < before.get(s).getYVals().size(); i++) {
                Entry b = before.get(s).getYVals().get(i), e = after.get(s).getYVals().get(i);
                // A conversion only scales values; x positions stay the same.
                assertEquals(b.getXIndex(), e.getXIndex());
                // The 0.006 tolerance is just over half of the 0.01 display step: 4.5 × 2.20462 =
                // 9.92079, shown as 9.92.
                assertEquals(b.getVal() * factor, e.getVal(), 0.006);
            }
    }

    /** A guest with the boy Leo, measured at 1 month (8 weeks) and at 6 months with a short height. */
    private static KidsActivity childWithMeasurements() throws Exception {
        KidsActivity kids = AppTestSupport.startAsGuest();
        JSONObject leo = AppTestSupport.addChild("Leo", "0", "2024-01-01");
        kids.cleanBlockCharts();
        // 2024-01-01 to 2024-02-26 is 56 days, so 1 month and 8 weeks.
        saveMeasure(leo, "2024-02-26", "54", "4.5", "37", 1, 8);
        // Up to 2024-07-01 is 182 days in the leap year, so 6 months and 26 weeks.
        saveMeasure(leo, "2024-07-01", "60", "9.5", "43", 6, 26);
        return kids;
    }

    private static LineChart chart(Activity a) {
        return (LineChart) a.findViewById(R.id.percentileChart);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String labels(List<LineDataSet> sets) {
        List<String> l = new ArrayList<>();
        for (LineDataSet s : sets) l.add(s.getLabel());
        // List.toString gives the "[a, b]" form the tests compare against.
        return l.toString();
    }

    /** The set's points as "x=value". */
    private static String points(LineDataSet set) {
        List<String> l = new ArrayList<>();
        // The x index is the age position on the axis, in months or weeks depending on the
        // setting.
        for (Entry e : set.getYVals()) l.add(e.getXIndex() + "=" + e.getVal());
        return l.toString();
    }

    /** The help dialog on screen, or null. */
    private static Dialog helpDialog() {
        // The first dialog still showing that has the info text view; dialogs already closed are
        // skipped.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.textDialogInfo) != null) return d;
        return null;
    }

    /** Chart requests made so far: each shows the app's loading dialog. */
    private static int requests() {
        int n = 0;
        // Dismissed dialogs stay in the shown list, so this count never drops.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) n++;
        return n;
    }

    private static void loaded() {
        AppTestSupport.waitFor(() -> {
            // Done once no ProgressDialog is still showing.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof ProgressDialog && d.isShowing()) return false;
            return true;
        });
    }

    private static PercentilesGraphActivity openChart(KidsActivity kids, int row, Class<? extends PercentilesGraphActivity> screen) {
        // Tab 2 is the Charts page, whose fragment carries the pager tag for position 2.
        kids.getSupportActionBar().getTabAt(2).select();
        Fragment charts = kids.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 2);
        charts.getView().findViewById(row).performClick();
        // follow() returns the exact screen class, which is PercentilesGraphActivity or its BMI
        // subclass.
        PercentilesGraphActivity chart = AppTestSupport.follow(screen);
        loaded();
        return chart;
    }

    /** The options menu the app built in the screen's action bar. */
    private static Menu menu(Activity a) {
        return findToolbar(a.getWindow().getDecorView()).getMenu();
    }

    private static Toolbar findToolbar(View v) {
        // A depth-first search that returns the first Toolbar found.
        if (v instanceof Toolbar) return (Toolbar) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Toolbar t = findToolbar(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }

    /** Saves a measurement for the child with the app's own request (tasks/save). */
    private static void saveMeasure(JSONObject child, String date, String height, String weight, String head,
                                    int months, int weeks) throws Exception {
        List<NameValuePair> p = CommonHLS.getPlatformParamsNoUser(RuntimeEnvironment.getApplication(), "save");
        p.add(new BasicNameValuePair("id_user", child.getString("id")));
        p.add(new BasicNameValuePair("height", height));
        p.add(new BasicNameValuePair("weight", weight));
        p.add(new BasicNameValuePair("head_circumference", head));
        // Unit type "0" for each measure, the metric units the charts show by default.
        p.add(new BasicNameValuePair("height_type", "0"));
        p.add(new BasicNameValuePair("weight_type", "0"));
        p.add(new BasicNameValuePair("head_circumference_type", "0"));
        p.add(new BasicNameValuePair("date_init", date));
        // The caller passes the age in months and weeks; it is not derived from the date here.
        p.add(new BasicNameValuePair("check_month", String.valueOf(months)));
        p.add(new BasicNameValuePair("check_week", String.valueOf(weeks)));
        p.add(new BasicNameValuePair("date_by", "DATE"));
        p.add(new BasicNameValuePair("id_event", "0"));
        // The BMI is computed by the app's own helper from the height and weight, with unit type 0
        // for both.
        p.add(new BasicNameValuePair("imc", CommonHLS.getBMI(height, 0, weight, 0)));
        p.add(new BasicNameValuePair("comments", ""));
        // An error value of 0 in the reply means the measurement was stored.
        assertEquals(0, new JSONParser().getJSONFromUrl("tasks", p).getJSONObject(0).getInt("error"));
    }
}
