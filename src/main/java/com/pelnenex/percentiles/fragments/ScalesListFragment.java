/*
 * Shows the menu of percentile charts and opens the matching chart screen when a row is tapped.
 * onCreateView reads the "json_children" preference as a JSON array. If that array ends up empty,
 * showBlockLayout(true) raises a blocking layer with a no-children message over the menu. Each of
 * the five rows sends an analytics event through AnalyticsLabs.sendViewTracker and then starts a
 * chart activity. That is PercentilesGraphActivity, or PercentilesBMIGraphActivity for BMI, with
 * "controller", "action", "measure" and "title" extras. showBlockLayout uses views found in
 * onCreateView, so it only works after the view exists.
 */
package com.pelnenex.percentiles.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.activities.PercentilesBMIGraphActivity;
import com.pelnenex.percentiles.activities.PercentilesGraphActivity;
import com.pelnenex.percentiles.library.AnalyticsLabs;
import com.pelnenex.percentiles.library.CommonHLS;

import org.json.JSONArray;

public class ScalesListFragment extends Fragment {

    View rootView;
    View layoutBlockCharts;
    TextView textNoChildrenCharts;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public ScalesListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The fragment adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    /**
     * isBlocked is a boxed Boolean, so passing null throws when it is unboxed. When true, both
     * views are made visible, raised above their siblings and redrawn. When false, both become
     * GONE and take no layout space.
     */
    public void showBlockLayout(Boolean isBlocked){
        if(isBlocked){
            layoutBlockCharts.setVisibility(View.VISIBLE); layoutBlockCharts.bringToFront(); layoutBlockCharts.invalidate();
            textNoChildrenCharts.setVisibility(View.VISIBLE); textNoChildrenCharts.bringToFront(); textNoChildrenCharts.invalidate();
        } else {
            layoutBlockCharts.setVisibility(View.GONE);
            textNoChildrenCharts.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_scales_list, container, false);

        layoutBlockCharts = rootView.findViewById(R.id.layoutBlockCharts);
        textNoChildrenCharts = (TextView) rootView.findViewById(R.id.textNoChildrenCharts);
        // Starting from an empty array means a missing preference and a parse failure give the
        // same result: length 0, and the menu is blocked.
        JSONArray jsonChildrenAssociated = new JSONArray();
        // The preference defaults to "" when absent, and matches("") is true only for the empty
        // string, so parsing is skipped in that case.
        if (!CommonHLS.getPreferenceByKey(getActivity(), "json_children", "").matches("")) {
            try {
                jsonChildrenAssociated = new JSONArray(CommonHLS.getPreferenceByKey(getActivity(), "json_children", ""));
            } catch (Exception e) {
                Log.e("jsonChildrenAssociated", Log.getStackTraceString(e));
            }
        }

        // The block is only ever switched on here. When children exist, the layers keep whatever
        // visibility the layout gives them.
        if(jsonChildrenAssociated.length()==0) showBlockLayout(true);

        LinearLayout layoutPercentileHeight = (LinearLayout) rootView.findViewById(R.id.layoutPercentilHeight);
        LinearLayout layoutPercentileWeight = (LinearLayout) rootView.findViewById(R.id.layoutPercentilWeight);
        LinearLayout layoutPercentileHeadCircumference = (LinearLayout) rootView.findViewById(R.id.layoutPercentilHeadCircumference);
        LinearLayout layoutPercentileGrowthVelocity = (LinearLayout) rootView.findViewById(R.id.layoutPercentilGrowthVelocity);
        LinearLayout layoutPercentileBMI = (LinearLayout) rootView.findViewById(R.id.layoutPercentileBMI);

        layoutPercentileHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the five-argument overload "Charts" becomes the screen name, "Percentile
                // Height" the event action, "" the label and the last "Charts" the category.
                AnalyticsLabs.sendViewTracker(getActivity(), "Charts", "Percentile Height", "", "Charts");

                // Every row puts the same four extras on its intent: a fixed "charts" controller,
                // a row-specific action and measure, and a localized title.
                Intent nIntent = new Intent(getActivity(), PercentilesGraphActivity.class);
                nIntent.putExtra("controller", "charts");
                nIntent.putExtra("action", "chartHeight");
                nIntent.putExtra("measure", "height");
                nIntent.putExtra("title", getString(R.string.percentile_height));

                startActivity(nIntent);
            }
        });

        layoutPercentileWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLabs.sendViewTracker(getActivity(), "Charts", "Percentile Weight", "", "Charts");

                Intent nIntent = new Intent(getActivity(), PercentilesGraphActivity.class);
                nIntent.putExtra("controller", "charts");
                nIntent.putExtra("action", "chartWeight");
                nIntent.putExtra("measure", "weight");
                nIntent.putExtra("title", getString(R.string.percentile_weight));

                startActivity(nIntent);
            }
        });

        layoutPercentileHeadCircumference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLabs.sendViewTracker(getActivity(), "Charts", "Percentile Head Circumference", "", "Charts");

                Intent nIntent = new Intent(getActivity(), PercentilesGraphActivity.class);
                nIntent.putExtra("controller", "charts");
                nIntent.putExtra("action", "chartHead");
                nIntent.putExtra("measure", "height");
                nIntent.putExtra("title", getString(R.string.head_circumference));

                startActivity(nIntent);
            }
        });

        layoutPercentileGrowthVelocity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLabs.sendViewTracker(getActivity(), "Charts", "Percentile Growth", "", "Charts");

                Intent nIntent = new Intent(getActivity(), PercentilesGraphActivity.class);
                nIntent.putExtra("controller", "charts");
                nIntent.putExtra("action", "chartGrowthVelocity");
                nIntent.putExtra("measure", "height");
                nIntent.putExtra("title", getString(R.string.percentile_growth));

                startActivity(nIntent);
            }
        });

        layoutPercentileBMI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLabs.sendViewTracker(getActivity(), "Charts", "Percentile BMI", "", "Graphs");

                // BMI goes to its own activity, with action "chartIMC" and measure "bmi".
                Intent nIntent = new Intent(getActivity(), PercentilesBMIGraphActivity.class);
                nIntent.putExtra("controller", "charts");
                nIntent.putExtra("action", "chartIMC");
                nIntent.putExtra("measure", "bmi");
                nIntent.putExtra("title", getString(R.string.body_max_index));

                startActivity(nIntent);
            }
        });

        return rootView;
    }
}
