/*
 * Shows the rows cached under "cacheListEpisodes" at once and, when online, starts a spinner
 * refresh that posts "fetch" to the "events" controller. A successful reply overwrites both the
 * cache and the rows through setDataEpisodes. A failed reply stops the spinner and opens the
 * not-working screen. hasChildren, read from the "json_children" preference, gates the first load
 * and every refresh.
 */
package com.pelnenex.percentiles.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.activities.PhysicalAreaTaskActivity;
import com.pelnenex.percentiles.adapters.EpisodesJSONAdapter;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.HLSAsyncTask;
import com.pelnenex.percentiles.library.JSONDBModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page 0 of KidsActivity: the growth measurements of every child, newest first. Works like
 * AgendaListFragment: cached list first, then the server list, blocked while there is no child.
 */
public class EpisodesListFragment extends Fragment {

    ImageButton addEpisode;
    LinearLayout layoutNoEpisodes;
    TextView textNoChildrenEpisodes;
    ListView listEpisodes;
    View V, layoutBlockEpisodes;
    EpisodesJSONAdapter episodesAdapter;
    SwipeRefreshLayout swipelistEpisodes;
    /**
     * This list is shared with episodesAdapter and refilled in place, never replaced, so the
     * adapter always sees the current rows.
     */
    ArrayList<JSONDBModel> episodesJsonList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        V = inflater.inflate(R.layout.fragment_episodes_list, container, false);

        layoutBlockEpisodes = V.findViewById(R.id.layoutBlockEpisodes);
        textNoChildrenEpisodes = (TextView) V.findViewById(R.id.textNoChildrenEpisodes);
        layoutNoEpisodes = (LinearLayout) V.findViewById(R.id.layoutNoEpisodes);
        swipelistEpisodes = (SwipeRefreshLayout) V.findViewById(R.id.swipelistEpisodes);
        swipelistEpisodes.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        swipelistEpisodes.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                reloadList();
            }
        });

        addEpisode = (ImageButton) V.findViewById(R.id.addEpisode);
        addEpisode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PhysicalAreaTaskActivity.class));
            }
        });

        listEpisodes = (ListView) V.findViewById(R.id.listEpisodes);
        episodesJsonList = new ArrayList<JSONDBModel>();
        episodesAdapter = new EpisodesJSONAdapter(getActivity(), episodesJsonList);
        listEpisodes.setAdapter(episodesAdapter);

        if (!hasChildren()) {
            showBlockLayout(true);
        } else {
            // matches("") is true only for an empty string, so any stored cache, even an invalid
            // one, is tried. A parse failure is only logged, and the list stays empty until the
            // server replies.
            if (!CommonHLS.getPreferenceByKey(getActivity(), "cacheListEpisodes", "").matches("")) {
                try {
                    setDataEpisodes(new JSONArray(CommonHLS.getPreferenceByKey(getActivity(), "cacheListEpisodes", "")));
                } catch (Exception e) {
                    Log.e("error cache Episodes", Log.getStackTraceString(e));
                }
            }
            if (CommonHLS.isOnline(getActivity())) {
                // Posted to the view's queue, so the spinner is set once the view is attached;
                // reloadList then starts the request.
                swipelistEpisodes.post(new Runnable() {
                    @Override
                    public void run() {
                        swipelistEpisodes.setRefreshing(true);
                        reloadList();
                    }
                });
            }
        }

        return V;
    }

    protected boolean hasChildren() {
        try {
            // A missing preference gives "", which JSONArray rejects. So no stored children, an
            // unparsable value and an empty array all count as none.
            return new JSONArray(CommonHLS.getPreferenceByKey(getActivity(), "json_children", "")).length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public void showBlockLayout(Boolean isBlocked) {

        if (isBlocked) {
            layoutBlockEpisodes.setVisibility(View.VISIBLE);
            // bringToFront draws the overlay and its message above their sibling views, the list
            // among them.
            layoutBlockEpisodes.bringToFront();
            textNoChildrenEpisodes.setVisibility(View.VISIBLE);
            textNoChildrenEpisodes.bringToFront();
        } else {
            layoutBlockEpisodes.setVisibility(View.GONE);
            textNoChildrenEpisodes.setVisibility(View.GONE);
        }
    }

    public void reloadList() {

        // Checked on every refresh, not only at creation. Without children no request is made, and
        // the spinner is stopped here because nothing else would stop it.
        if (hasChildren()) {
            List<NameValuePair> params = CommonHLS.getPlatformParamsNoUser(getActivity(), "fetch");
            new loadListEpisodes(getActivity(), "events", params).execute();
        } else {
            swipelistEpisodes.setRefreshing(false);
        }
    }

    /**
     * Replaces the rows with the given array; an empty array shows the empty state.
     */
    protected void setDataEpisodes(JSONArray episodesJSONArray) throws Exception {

        // Clearing first makes this a full replace, so cached rows shown earlier are not doubled
        // when the server list arrives.
        episodesJsonList.clear();
        for (int i = 0; i < episodesJSONArray.length(); i++) {
            episodesJsonList.add(new JSONDBModel(episodesJSONArray.getJSONObject(i)));
        }
        layoutNoEpisodes.setVisibility(episodesJSONArray.length() > 0 ? View.GONE : View.VISIBLE);
        swipelistEpisodes.setRefreshing(false);
        episodesAdapter.notifyDataSetChanged();
    }

    /**
     * Request task for the list. The reply is read from result, an array whose first object holds
     * "error" and, on success, "data".
     */
    public class loadListEpisodes extends HLSAsyncTask {

        public loadListEpisodes(Context c, String sController, List<NameValuePair> controllerParams) {
            super(c, sController, controllerParams);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Void v) {

            try {
                JSONObject currentJsonObject = result.getJSONObject(0);
                // Only the string "0" counts as success; any other code stops the spinner and
                // opens the not-working screen.
                if (currentJsonObject.getString("error").equals("0")) {
                    JSONArray episodesJSONArray = currentJsonObject.getJSONArray("data");
                    // The reply is cached before it is shown, so the next creation of the screen
                    // starts from this list even when offline.
                    CommonHLS.setPreferenceByKey(getActivity(), "cacheListEpisodes", episodesJSONArray.toString());
                    setDataEpisodes(episodesJSONArray);
                } else {
                    swipelistEpisodes.setRefreshing(false);
                    CommonHLS.runNotWorkingActivity(getActivity());
                }
            } catch (Exception e) {
                // Also reached on a missing "error" or "data" key or a failure inside
                // setDataEpisodes; the spinner is stopped first and the exception is handed to the
                // screen.
                swipelistEpisodes.setRefreshing(false);
                CommonHLS.runNotWorkingActivity(getActivity(), e);
            }
        }
    }
}
