/*
 * Shows a growth percentile chart for one child, plotting the P03, P50 and P97 reference curves,
 * the child's own measurements and alert points. onCreate reads the intent extras and stored
 * preferences, then reloadChart sends a background request; getDataAsyncTask.onPostExecute stores
 * the returned "data" object in jsonPercentilData and calls setData, which builds the chart from
 * it. Date-grouping menu items fetch again from the server, while unit menu items only re-run
 * setData on the stored data, converting each value through changeMeasures. The children submenu
 * changes sIdUser and reloads, and the last child shown is kept in the "last_child_chart"
 * preference.
 */
package com.pelnenex.percentiles.activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.library.CommonAds;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.HLSAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PercentilesGraphActivity extends ActionBarActivity implements
		OnChartValueSelectedListener {
	protected LineChart percentileChart;
	/**
	 * iHeightType indexes arrayHeight and iWeightType indexes arrayWeight; the menu handlers set
	 * height to 0 (cm), 1 (ft) or 2 (in) and weight to 0 (kg) or 1 (lb).
	 */
	Integer iHeightType = 0, iWeightType = 0;
	/**
	 * sMeasure selects the unit conversion and axis label ("height", "weight", otherwise BMI);
	 * sIdUser is the child id sent with each request and is empty when no child has been stored;
	 * sDateBy is "BY_MONTH" or "BY_WEEK".
	 */
	String sController, sAction, sMeasure, sIdUser = "", sDateBy = "BY_MONTH";
	LinearLayout layoutGraphPercentiles, layoutNoData;
	TextView textDateBy, textAxisY, textChartNoDataDesc;
	String[] arrayHeight, arrayWeight;
	Menu menuCharts;
	/**
	 * Holds the last successful server payload so that unit changes can redraw the chart without a
	 * new request; it stays null until the first load succeeds.
	 */
	JSONObject jsonPercentilData;
	Boolean isFirst = true;

	/**
	 * The order matters: sMeasure, sAction, the unit indexes and sIdUser must all be set before
	 * showHelpDialog and reloadChart run, because both read them.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_percentiles_graph);
		CommonHLS.setStatusBarColor(getWindow(),
				getResources().getColor(R.color.google_purple_bar_shadow));

		layoutGraphPercentiles = (LinearLayout) this
				.findViewById(R.id.layoutGraphPercentiles);
		layoutNoData = (LinearLayout) this.findViewById(R.id.layoutNoData);

		textChartNoDataDesc = (TextView) this
				.findViewById(R.id.textChartNoDataDesc);

		textDateBy = (TextView) this.findViewById(R.id.textDateBy);
		// The stored grouping wins over the field default, so a week view chosen earlier is
		// restored, and the x-axis caption is switched to match it.
		sDateBy = CommonHLS.getPreferenceByKey(this, "type_date_charts",
				"BY_MONTH");

		if (sDateBy.matches("BY_WEEK"))
			textDateBy.setText(getString(R.string.graph_axis_weeks));

		setTitle(getIntent().getStringExtra("title"));
		sController = getIntent().getStringExtra("controller");
		sAction = getIntent().getStringExtra("action");

		iHeightType = CommonHLS.getIntByKey(this, "height_type", 0);
		iWeightType = CommonHLS.getIntByKey(this, "weight_type", 0);

		sMeasure = getIntent().getStringExtra("measure");
		arrayHeight = getResources().getStringArray(R.array.height_measures);
		arrayWeight = getResources().getStringArray(R.array.weight_measures);

		textAxisY = (TextView) this.findViewById(R.id.textAxisY);
		// For height and weight the axis label is filled with the unit name at the stored index,
		// for example arrayHeight[1] when feet were chosen before; any other measure gets the BMI
		// label.
		if (sMeasure.matches("height"))
			textAxisY.setText(String.format(
					getString(R.string.graph_axis_height), arrayHeight[iHeightType]));
		else if (sMeasure.matches("weight"))
			textAxisY.setText(String.format(
					getString(R.string.graph_axis_weight), arrayWeight[iWeightType]));
		else
			textAxisY.setText(getString(R.string.graph_bmi));

		if (sAction.matches("chartHead"))
			textChartNoDataDesc
					.setText(getString(R.string.no_events_description_graphs_head));
		else if (sAction.matches("chartGrowthVelocity"))
			textChartNoDataDesc
					.setText(getString(R.string.no_events_description_graphs_growth));

		// Restores the child shown last time; onPostExecute rewrites this preference only after a
		// successful load.
		sIdUser = CommonHLS.getPreferenceByKey(this, "last_child_chart", "");

		showHelpDialog(true);

		reloadChart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Shows only the unit menu that fits the measure and sets its icon from the stored unit index;
	 * index 0 keeps the icon defined in the menu resource.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_percentiles_graph, menu);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		menuCharts = menu;

		if (sMeasure.matches("height")) {
			menu.findItem(R.id.action_measure_height).setVisible(true);
			menu.findItem(R.id.action_measure_weight).setVisible(false);
			if (iHeightType == 1)
				menuCharts.findItem(R.id.action_measure_height).setIcon(R.drawable.ruleft50);
			else if (iHeightType == 2)
				menuCharts.findItem(R.id.action_measure_height).setIcon(R.drawable.rulein50);
		} else if (sMeasure.matches("weight")) {
			menu.findItem(R.id.action_measure_height).setVisible(false);
			menu.findItem(R.id.action_measure_weight).setVisible(true);
			if (iWeightType == 1)
				menuCharts.findItem(R.id.action_measure_weight).setIcon(R.drawable.weightlb50);
		} else {
			menu.findItem(R.id.action_measure_height).setVisible(false);
			menu.findItem(R.id.action_measure_weight).setVisible(false);
		}

		// Must run after menuCharts is assigned, because setMenuChildren adds its items through
		// that field.
		setMenuChildren();
		return true;
	}

	/**
	 * Builds the child-picker submenu from the JSON list stored in the "json_children" preference;
	 * a missing or unparsable list leaves an empty array, so no submenu is shown.
	 */
	protected void setMenuChildren() {
		// Gets the actual JsonArray of Children associated with user
		JSONArray jsonChildren = new JSONArray();
		if (!CommonHLS.getPreferenceByKey(this, "json_children", "")
				.matches("")) {
			try {
				jsonChildren = new JSONArray(CommonHLS.getPreferenceByKey(this,
						"json_children", ""));
			} catch (Exception e1) {
				Log.e("jsonChildrenAssociated", Log.getStackTraceString(e1));
			}
		}

		// Runs the list of children if there are any
		if (jsonChildren.length() > 1) {
			// Runs only when there are at least two children, so with a single child the picker
			// stays hidden and no subtitle is set here.
			try {
				// The subtitle first defaults to the first child and is then replaced by the child
				// whose id equals sIdUser, if one is found in the loop.
				String sFirstFullName = jsonChildren.getJSONObject(0).getString(
						"full_name")
						+ " "
						+ jsonChildren.getJSONObject(0).getString("surname");

				getSupportActionBar().setSubtitle(sFirstFullName);
				menuCharts.findItem(R.id.action_children_charts)
						.setVisible(true);
				for (int i = 0; i < jsonChildren.length(); i++) {
					JSONObject currentJSONChild = jsonChildren.getJSONObject(i);

					// Gets the full name of children
					String sFullName = currentJSONChild.getString("full_name")
							+ " " + currentJSONChild.getString("surname");

					// Check if last user selected exists yet
					if (sIdUser.matches(currentJSONChild.getString("id"))) {
						getSupportActionBar().setSubtitle(sFullName);
					}

					// Each item id is the child id offset by R.id.action_1_child, so the id can be
					// recovered by subtraction; for child id 7 the item id is R.id.action_1_child
					// + 7.
					menuCharts
							.findItem(R.id.action_children_charts)
							.getSubMenu()
							.add(0,
									currentJSONChild.getInt("id")
											+ R.id.action_1_child, 0, sFullName);
					menuCharts.findItem(
							currentJSONChild.getInt("id")
									+ R.id.action_1_child)
							.setOnMenuItemClickListener(
									new MenuItem.OnMenuItemClickListener() {
										// Reverses the offset (item id minus R.id.action_1_child
										// gives 7 back), stores it as the string sent in the
										// id_user parameter and fetches that child's data.
										public boolean onMenuItemClick(MenuItem item) {
											// Reloads the chart for the selected child
											Integer idUser = item.getItemId()
													- R.id.action_1_child;

											sIdUser = idUser.toString();
											getSupportActionBar().setSubtitle(
													item.getTitle());

											reloadChart();

											return false;
										}
									});
					// The "icon" value is a drawable name that getStringIdentifier resolves to a
					// resource id.
					menuCharts.findItem(
							currentJSONChild.getInt("id")
									+ R.id.action_1_child)
							.setIcon(
									CommonHLS.getStringIdentifier(this,
											"drawable", currentJSONChild.getString("icon")));
				}
			} catch (JSONException e1) {
				Log.e("filter children", Log.getStackTraceString(e1));
			}
		}
	}

	/**
	 * Sends the platform parameters plus sex, id_user and date_by to sController; the result
	 * arrives in getDataAsyncTask.onPostExecute.
	 */
	protected void reloadChart() {
		List<NameValuePair> params = CommonHLS.getPlatformParamsNoUser(this,
				sAction);
		params.add(new BasicNameValuePair("sex", CommonHLS.getPreferenceByKey(
				this, "sex", "")));
		params.add(new BasicNameValuePair("id_user", sIdUser));
		params.add(new BasicNameValuePair("date_by", sDateBy));
		new getDataAsyncTask(this, sController, params).execute();
	}

	/**
	 * Grouping changes fetch again because the server returns the x indexes for the chosen
	 * grouping, while unit changes only call setData on the data already held.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.action_by_week) {
			// The week choice is saved so the next onCreate restores it; the month branch below
			// does the same.
			sDateBy = "BY_WEEK";
			textDateBy.setText(getString(R.string.graph_axis_weeks));
			CommonHLS.setPreferenceByKey(this, "type_date_charts",
					sDateBy);

			menuCharts.findItem(R.id.action_date_by).setIcon(R.drawable.weekwhite50);
			reloadChart();
		} else if (id == R.id.action_by_month) {
			sDateBy = "BY_MONTH";
			textDateBy.setText(getString(R.string.graph_axis_age));

			menuCharts.findItem(R.id.action_date_by).setIcon(R.drawable.monthwhite50);
			CommonHLS.setPreferenceByKey(this, "type_date_charts",
					sDateBy);
			reloadChart();
		} else if (id == R.id.action_measure_cm) {
			// Setting the index before setData matters because changeMeasures reads iHeightType
			// when converting each value.
			iHeightType = 0;
			textAxisY.setText(String.format(getString(R.string.graph_axis_height), arrayHeight[iHeightType]));
			menuCharts.findItem(R.id.action_measure_height).setIcon(R.drawable.rulecm50);
			setData();

		} else if (id == R.id.action_measure_ft) {
			iHeightType = 1;
			menuCharts.findItem(R.id.action_measure_height).setIcon(R.drawable.ruleft50);
			textAxisY.setText(String.format(getString(R.string.graph_axis_height), arrayHeight[iHeightType]));

			setData();
		} else if (id == R.id.action_measure_in) {
			iHeightType = 2;
			menuCharts.findItem(R.id.action_measure_height).setIcon(R.drawable.rulein50);
			textAxisY.setText(String.format(getString(R.string.graph_axis_height), arrayHeight[iHeightType]));

			setData();
		} else if (id == R.id.action_measure_kg) {
			iWeightType = 0;
			menuCharts.findItem(R.id.action_measure_weight).setIcon(R.drawable.weightkg50);
			textAxisY.setText(String.format(getString(R.string.graph_axis_weight), arrayWeight[iWeightType]));

			setData();
		} else if (id == R.id.action_measure_lb) {
			iWeightType = 1;
			menuCharts.findItem(R.id.action_measure_weight).setIcon(R.drawable.weightlb50);
			textAxisY.setText(String.format(getString(R.string.graph_axis_weight), arrayWeight[iWeightType]));

			setData();
		} else if (id == R.id.action_help) {
			showHelpDialog(false);
		}

		// Handled items also fall through to the superclass instead of returning true.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * With checkPreference true (from onCreate) the dialog appears only until it has been seen
	 * once per group, where height and weight share the "global" flag and BMI has its own; with
	 * false (the help menu) it always appears. Example: the first weight chart shows the dialog
	 * and sets info_percentiles_global, so a later height chart skips it and loads an interstitial
	 * ad instead.
	 */
	protected void showHelpDialog(Boolean checkPreference) {
		String sInfoPercentile = "";
		if (sMeasure.matches("height") || sMeasure.matches("weight")) {
			sInfoPercentile = "global";
		} else if (sMeasure.matches("bmi")) {
			sInfoPercentile = "bmi";
		}

		if (!CommonHLS.getBoolByKey(this, "info_percentiles_"
				+ sInfoPercentile, false) || !checkPreference) {
			final Dialog dialogPercentilesInfo = CommonHLS.commonDialog(this,
					R.layout.dialog_help_percentiles);

			TextView textDialogInfo = (TextView) dialogPercentilesInfo
					.findViewById(R.id.textDialogInfo);
			Button buttonInfoBack = (Button) dialogPercentilesInfo
					.findViewById(R.id.buttonInfoBack);
			if (sMeasure.matches("bmi"))
				textDialogInfo.setText(getString(R.string.percentile_bmi_description));

			buttonInfoBack.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dialogPercentilesInfo.dismiss();
				}
			});

			dialogPercentilesInfo.show();

			// The seen flag is set as soon as the dialog is shown, not when it is dismissed.
			CommonHLS.setPreferenceBoolByKey(this, "info_percentiles_"
					+ sInfoPercentile, true);
		} else {
			// Ads load only on the automatic path, never when help was opened from the menu.
			if (checkPreference)
				CommonAds.loadInterstitialByDay(getApplication());
		}
	}

	/**
	 * Async Task that runs into the background to get the percentile chart
	 * data
	 * 
	 */
	public class getDataAsyncTask extends HLSAsyncTask {
		/**
		 * Receives the server response through the superclass fields result and progressDialog,
		 * and decides from its first object which view to show.
		 */
		public getDataAsyncTask(Context c, String sController,
				List<NameValuePair> controllerParams) {
			super(c, sController, controllerParams);
		}

		protected void onPostExecute(Void v) {
			try {
				// The stored child is cleared first and written again only when error is 0, so a
				// failed load does not leave that child as the one restored on the next start.
				CommonHLS
						.setPreferenceByKey(PercentilesGraphActivity.this,
								"last_child_chart", "");
				// An empty response or any exception opens the not-working screen; both paths
				// dismiss progressDialog.
				if (result.length() > 0) {
					layoutNoData.setVisibility(View.GONE);
					JSONObject currentJsonObject = result.getJSONObject(0);

					// On success the "data" object is kept in jsonPercentilData for later unit
					// changes, and setData draws it.
					if (currentJsonObject.getInt("error") == 0) {
						layoutGraphPercentiles.setVisibility(View.VISIBLE);
						jsonPercentilData = currentJsonObject
								.getJSONObject("data");
						CommonHLS.setPreferenceByKey(
								PercentilesGraphActivity.this,
								"last_child_chart", sIdUser);
						setData();
					} else {
						String msg = currentJsonObject.getString("msg");
						// "ERROR_NO_TASKS" shows the no-data panel, "ERROR_NO_TUTOR" shows a
						// message and closes the activity, and any other message opens the
						// not-working screen.
						if (msg.matches("ERROR_NO_TASKS")) {
							layoutGraphPercentiles.setVisibility(View.GONE);
							layoutNoData.setVisibility(View.VISIBLE);
						} else if (msg.matches("ERROR_NO_TUTOR")) {
							Toast.makeText(
									PercentilesGraphActivity.this,
									getString(R.string.msg_error_no_tutor),
									Toast.LENGTH_LONG).show();
							finish();
						} else {
							CommonHLS.runNotWorkingActivity(PercentilesGraphActivity.this
									.getApplicationContext());
						}
					}
				} else {
					CommonHLS
							.runNotWorkingActivity(PercentilesGraphActivity.this
									.getApplicationContext());
				}
				progressDialog.dismiss();
			} catch (Exception e) {
				CommonHLS.runNotWorkingActivity(
						PercentilesGraphActivity.this.getApplicationContext(),
						e);
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Rebuilds the whole chart from jsonPercentilData, running every value through changeMeasures
	 * for the current unit; any exception, including JSON or number format errors, is logged and
	 * leaves the chart unchanged.
	 */
	protected void setData() {
		try {
			if (jsonPercentilData.length() > 0) {
				// Shows the layout and create initial conditions to chart
				layoutGraphPercentiles.setVisibility(View.VISIBLE);

				// Chart styling is set again on every call, which also happens after each unit
				// change.
				percentileChart = (LineChart) findViewById(R.id.percentileChart);
				percentileChart.setDragEnabled(true);
				percentileChart.setScaleEnabled(true);
				percentileChart.setPinchZoom(true);
				percentileChart.setNoDataTextDescription("");
				percentileChart.setDescription("");
				percentileChart.setGridBackgroundColor(getResources().getColor(
						R.color.google_bck_medium));

				Legend legend = percentileChart.getLegend();
				legend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

				XAxis xAxis = percentileChart.getXAxis();
				xAxis.setPosition(XAxis.XAxisPosition.TOP);
				xAxis.setDrawAxisLine(true);
				xAxis.setDrawGridLines(true);
				xAxis.setLabelsToSkip(5);

				YAxis leftAxis = percentileChart.getAxisLeft();
				leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
				leftAxis.setDrawLabels(true);

				YAxis rightAxis = percentileChart.getAxisRight();
				rightAxis.setDrawLabels(false);

				// Creates the user array of p03, p50 and p97
				JSONArray jsonP3Data = jsonPercentilData.getJSONArray("p3");
				JSONArray jsonP50Data = jsonPercentilData.getJSONArray("p50");
				JSONArray jsonP97Data = jsonPercentilData.getJSONArray("p97");

				// Only the first element of user_values is read; it gives the legend name, the key
				// names for the x index and the child's point arrays.
				JSONArray users = jsonPercentilData.getJSONArray("user_values");
				
				String sName = users.getJSONObject(0).getString("name");
				// This local value hides the sDateBy field: it is the JSON key name that holds the
				// x index in the percentile rows, while sDateByReal is the key used for the
				// child's and alert rows.
				String sDateBy = users.getJSONObject(0).getString("date_by");
				String sDateByReal = users.getJSONObject(0).getString("date_by_real");
				JSONArray dUser = users.getJSONObject(0).getJSONArray("dUser");
				JSONArray dUserAlerts = users.getJSONObject(0).getJSONArray("dUserAlert");

				int i;
				// Stores the P03 data and keeps the last month index to
				// generate the months
				Integer iMaxMonth = 0;
				Float dDataPercentil;
				ArrayList<String> xVals = new ArrayList<String>();
				ArrayList<Entry> yVals1 = new ArrayList<Entry>();

				String dataMonth;
				// The P03 series sets the x-axis length: iMaxMonth keeps the sDateBy index of its
				// last row, so the labels run 0..iMaxMonth and P50/P97 are assumed to share that
				// range. With rows ending at index 24, the labels are "0" through "24".
				for (i = 0; i < jsonP3Data.length(); i++) {
					JSONObject currentJSONObject = jsonP3Data.getJSONObject(i);
					dataMonth = changeMeasures(currentJSONObject
							.getString("p3"));
					dataMonth = dataMonth.replace(",", ".");

					// A value such as "3,5" becomes "3.5" and then 3.5f; the comma is replaced
					// again after conversion so the string can be parsed as a float.
					dDataPercentil = Float.parseFloat(dataMonth);
					yVals1.add(new Entry(dDataPercentil, currentJSONObject
							.getInt(sDateBy)));
					iMaxMonth = currentJSONObject.getInt(sDateBy);
				}

				// Add the months
				for (i = 0; i <= iMaxMonth; i++)
					xVals.add(Integer.toString(i));

				// Add the rest of percentil p50
				ArrayList<Entry> yVals2 = new ArrayList<Entry>();
				for (i = 0; i < jsonP50Data.length(); i++) {
					JSONObject currentJSONObject = jsonP50Data.getJSONObject(i);
					dataMonth = changeMeasures(currentJSONObject
							.getString("p50"));
					dataMonth = dataMonth.replace(",", ".");

					dDataPercentil = Float.parseFloat(dataMonth);
					yVals2.add(new Entry(dDataPercentil, currentJSONObject
							.getInt(sDateBy)));
				}

				// Add the rest of percentil p97
				ArrayList<Entry> yVals3 = new ArrayList<Entry>();
				for (i = 0; i < jsonP97Data.length(); i++) {
					JSONObject currentJSONObject = jsonP97Data.getJSONObject(i);
					dataMonth = changeMeasures(currentJSONObject
							.getString("p97"));
					dataMonth = dataMonth.replace(",", ".");

					dDataPercentil = Float.parseFloat(dataMonth);
					yVals3.add(new Entry(dDataPercentil, currentJSONObject
							.getInt(sDateBy)));
				}

				// Add the rest of dUser
				ArrayList<Entry> yVals4 = new ArrayList<Entry>();
				for (i = 0; i < dUser.length(); i++) {
					JSONObject currentJSONObject = dUser.getJSONObject(i);
					dataMonth = changeMeasures(currentJSONObject
							.getString("pValue"));
					dataMonth = dataMonth.replace(",", ".");

					dDataPercentil = Float.parseFloat(dataMonth);
					// Child measurements are placed by the sDateByReal key, so they can fall
					// between or past the reference rows; no x label is added for them.
					yVals4.add(new Entry(dDataPercentil, currentJSONObject
							.getInt(sDateByReal)));
				}

				// Add the user alerts
				ArrayList<Entry> yVals5 = new ArrayList<Entry>();
				for (i = 0; i < dUserAlerts.length(); i++) {
					JSONObject currentJSONObject = dUserAlerts.getJSONObject(i);
					dataMonth = changeMeasures(currentJSONObject
							.getString("pValue"));
					dataMonth = dataMonth.replace(",", ".");

					dDataPercentil = Float.parseFloat(dataMonth);
					yVals5.add(new Entry(dDataPercentil, currentJSONObject
							.getInt(sDateByReal)));
				}

				// P03 and P97 share the red colours as the outer bounds, P50 is green, and the
				// child's series is drawn wider and darker than the reference curves.
				LineDataSet set1 = new LineDataSet(yVals1, "P03");
				set1.setColor(getResources().getColor(R.color.google_red_400));
				set1.setCircleColor(getResources().getColor(R.color.google_red_light));
				set1.setLineWidth(3f);
				set1.setCircleSize(4f);
				set1.setFillAlpha(65);
				set1.setFillColor(getResources().getColor(R.color.white));
				set1.setDrawCircleHole(true);
				set1.setHighLightColor(Color.rgb(244, 117, 117));

				LineDataSet set2 = new LineDataSet(yVals2, "P50");
				set2.setColor(getResources().getColor(R.color.google_green_400));
				set2.setCircleColor(getResources().getColor(R.color.google_green));
				set2.setLineWidth(3f);
				set2.setCircleSize(4f);
				set2.setFillAlpha(65);
				set2.setFillColor(getResources().getColor(R.color.white));
				set2.setDrawCircleHole(true);
				set2.setHighLightColor(Color.rgb(244, 117, 117));

				LineDataSet set3 = new LineDataSet(yVals3, "P97");
				set3.setColor(getResources().getColor(R.color.google_red_400));
				set3.setCircleColor(getResources().getColor(R.color.google_red_light));
				set3.setLineWidth(3f);
				set3.setCircleSize(4f);
				set3.setFillAlpha(65);
				set3.setFillColor(getResources().getColor(R.color.white));
				set3.setDrawCircleHole(true);
				set3.setHighLightColor(Color.rgb(244, 117, 117));

				LineDataSet set4 = new LineDataSet(yVals4, sName);
				set4.setColor(getResources().getColor(R.color.google_black_gray));
				set4.setCircleColor(getResources().getColor(R.color.black));
				set4.setLineWidth(3.5f);
				set4.setCircleSize(5f);
				set4.setFillAlpha(65);
				set4.setFillColor(getResources().getColor(R.color.white));
				set4.setDrawCircleHole(true);
				set4.setHighLightColor(Color.rgb(244, 117, 117));

				LineDataSet set5 = new LineDataSet(yVals5, getString(R.string.alerts));
				set5.setColor(getResources().getColor(R.color.red));
				set5.setCircleColor(getResources().getColor(R.color.red));
				// Alert points are drawn with no line width, with the same circle size as the
				// child's series.
				set5.setLineWidth(0f);
				set5.setCircleSize(5f);
				set5.setFillAlpha(65);
				set5.setFillColor(getResources().getColor(R.color.white));
				set5.setDrawCircleHole(true);
				set5.setHighLightColor(Color.rgb(244, 117, 117));

				ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
				dataSets.add(set1); // add the datasets
				dataSets.add(set2); // add the datasets
				dataSets.add(set3); // add the datasets
				dataSets.add(set4); // add the datasets
				dataSets.add(set5); // add the datasets

				// create a data object with the datasets
				LineData data = new LineData(xVals, dataSets);
				data.setValueTextColor(Color.BLACK);
				data.setValueTextSize(9f);

				// Resets any zoom or drag from a previous render so that new data or units are not
				// shown at the old scale.
				percentileChart.fitScreen();

				// draw points over time
				percentileChart.animateXY(2000, 2000);
				// The animation is started before setData and invalidate, so the new data is drawn
				// with the 2000 ms animation on both axes.
				percentileChart.setData(data);
				percentileChart.invalidate();
			}
		} catch (Exception e) {
			Log.e("error scales", Log.getStackTraceString(e));
		}
	}

	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
	}

	public void onNothingSelected() {
	}

	/**
	 * Turns a comma decimal into a point, then converts to the selected height or weight unit; BMI
	 * values are only normalized, with no unit conversion.
	 */
	protected String changeMeasures(String sData) {
		String sConverted = sData.replace(",", ".");

		if (sMeasure.matches("height")) {
			sConverted = CommonHLS.changeHeightMeasure(sConverted, iHeightType);
		} else if (sMeasure.matches("weight")) {
			sConverted = CommonHLS.changeWeightMeasure(sConverted, iWeightType);
		}

		return sConverted;
	}
}
