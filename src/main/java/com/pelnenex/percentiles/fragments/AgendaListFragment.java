/*
 * Shows agenda events in a swipe-to-refresh list, loaded from the server's "agenda" controller and
 * backed by a JSON cache kept in preferences. onCreateView reads the stored children list. With
 * none, it shows a blocking overlay; otherwise it renders the cached events and, when online,
 * starts a refresh. reloadList turns the search fields into request parameters and runs
 * loadListAgenda, whose onPostExecute passes the answer to setDataAgenda and stores the returned
 * children. setDataAgenda fills the adapter, and on unfiltered loads it also rewrites the cache,
 * the per-child map used by the children filter and the alarms table, while the search dialog and
 * its pick lists write the filter fields that the next reloadList reads.
 */
package com.pelnenex.percentiles.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.MedicalAppointmentScheduleActivity;
import com.pelnenex.percentiles.adapters.AgendaJSONAdapter;
import com.pelnenex.percentiles.db.AlarmsDbHandler;
import com.pelnenex.percentiles.library.AnalyticsLabs;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.HLSAsyncTask;
import com.pelnenex.percentiles.library.JSONDBModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AgendaListFragment extends Fragment {

    ImageButton addAgenda;
    RelativeLayout layoutMainAgenda;
    LinearLayout layoutNoAgenda;
    TextView textNoAgenda, textNoAgendaDesc, textNoChildrenAgenda;
    ImageView imageNoAgenda;
    ListView listAgenda;
    View V, layoutBlockAgenda;
    AgendaJSONAdapter agendaAdapter;
    AlarmsDbHandler dbHelper;
    SwipeRefreshLayout swipelistAgenda;
    LinearLayout layoutCreateChildren;
    Menu menu;
    Dialog dialogSearch, dialogSort;
    /**
     * hasAgendaEvents becomes true only after an unfiltered non-empty load and is never set back
     * to false in this class. isFiltered is true after Search is pressed with at least one search
     * field holding a value.
     */
    Boolean hasAgendaEvents = false, isFiltered = false;
    /**
     * Filter values as shown in the dialog. The two dates are in the "dd MMM yyyy" form, which
     * reloadList converts before sending; an empty date is left out of the request, while an empty
     * text is sent as empty.
     */
    String sSortBy="", sSearchDateInit="", sSearchDateFin="", sSearchByText="";
    /**
     * Positions picked in the type and children pick lists, counted from 0 in their array
     * resources. A children value of 0 keeps id_users_filter out of the request.
     */
    Integer idSearchEventType=0, idSearchEventChildren=0;
    /**
     * jsonFilterChildrenChecks maps each selected id_user to 1. jsonChildrenByAgenda maps id_user
     * to the last event seen for that child in the last unfiltered load, so it holds one entry per
     * child with events.
     */
    JSONObject jsonFilterChildrenChecks = new JSONObject(), jsonChildrenByAgenda = new JSONObject();
    JSONArray AgendaJSONArray, jsonChildrenAssociated;
    /**
     * Backing list shared with agendaAdapter. setDataAgenda only appends to it; loadListAgenda
     * clears it before each new answer.
     */
    ArrayList<JSONDBModel> agendaJsonList;
    /**
     * Cap on alarms written per unfiltered load; see the count check in setDataAgenda.
     */
    protected static final int MAX_NUM_ALARMS = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        // Kept so that setDataAgenda and the search dialog buttons can change item visibility and
        // icons after the menu is built.
        this.menu = menu;
        inflater.inflate(R.menu.menu_agenda, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // hasAgendaEvents is false until an unfiltered, non-empty load, so search stays hidden on an
        // empty agenda.
        if (!hasAgendaEvents)
            menu.findItem(R.id.action_search).setVisible(false);

        // Restores the filled filter icon when the menu is rebuilt while a filter is active.
        if (isFiltered)
            menu.findItem(R.id.action_search).setIcon(R.drawable.filterwhitefilled50);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {
            case R.id.action_search:
                showDialogSearch();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        V = inflater.inflate(R.layout.fragment_agenda_list, container, false);

        dbHelper = new AlarmsDbHandler(getActivity());

        layoutCreateChildren = (LinearLayout) V.findViewById(R.id.layoutCreateChildren);
        layoutBlockAgenda = V.findViewById(R.id.layoutBlockAgenda);
        swipelistAgenda = (SwipeRefreshLayout) V.findViewById(R.id.swipelistAgenda);
        swipelistAgenda.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        // A pull reruns reloadList with the current filter fields; the spinner is stopped in
        // setDataAgenda or in loadListAgenda's error paths.
        swipelistAgenda.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener () {
            public void onRefresh() {
                reloadList();
            }
        });

        layoutMainAgenda = (RelativeLayout) V.findViewById(R.id.layoutMainAgenda);
        layoutMainAgenda.requestFocus();
        addAgenda = (ImageButton) V.findViewById(R.id.addAgenda);
        addAgenda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MedicalAppointmentScheduleActivity.class));
            }
        });

        layoutNoAgenda = (LinearLayout) V.findViewById(R.id.layoutNoAgenda);
        imageNoAgenda = (ImageView) V.findViewById(R.id.imageNoAgenda);
        textNoAgenda = (TextView) V.findViewById(R.id.textNoAgenda);
        textNoAgendaDesc = (TextView) V.findViewById(R.id.textNoAgendaDesc);
        textNoChildrenAgenda = (TextView) V.findViewById(R.id.textNoChildrenAgenda);
        listAgenda = (ListView) V.findViewById(R.id.listAgenda);
        // The adapter holds this same list instance, so changes to agendaJsonList followed by
        // notifyDataSetChanged update the view.
        agendaJsonList = new ArrayList<JSONDBModel>();
        agendaAdapter = new AgendaJSONAdapter(getActivity(), agendaJsonList);
        listAgenda.setAdapter(agendaAdapter);

        // Must run before the check below, which reads jsonChildrenAssociated.
        setJSONArrayChildren();

        // Built once and reused by every showDialogSearch call, so field text stays between
        // openings.
        dialogSearch = CommonHLS.commonDialog(getActivity(), R.layout.dialog_agenda_search);

        // No stored children: the overlay blocks the agenda and nothing is loaded or read from
        // cache.
        if (jsonChildrenAssociated.length() == 0) {
            showBlockLayout(true);
        } else {

            //Inicializa cache
            if (!CommonHLS.getPreferenceByKey(getActivity(), "cacheListAgenda", "").matches("")) {
                try {
                    // Cached events from the last unfiltered load are shown at once. menu is still
                    // null here, and setDataAgenda catches that case.
                    AgendaJSONArray = new JSONArray(CommonHLS.getPreferenceByKey(getActivity(), "cacheListAgenda", ""));
                    setDataAgenda(AgendaJSONArray);
                } catch (Exception e) {
                    Log.e("error cache Agenda", Log.getStackTraceString(e));
                }
            }

            if (CommonHLS.isOnline(getActivity())) {
                //Inicia carga de lista
                swipelistAgenda.post(new Runnable() {
                    @Override
                    public void run() {
                        swipelistAgenda.setRefreshing(true);
                        reloadList();
                    }
                });
            }
        }

        return V;
    }

    /**
     * Reads the children saved under "json_children". An empty or unparsable value leaves an empty
     * array, so callers can test length() without a null check.
     */
    public void setJSONArrayChildren() {
        jsonChildrenAssociated = new JSONArray();
        if (!CommonHLS.getPreferenceByKey(getActivity(), "json_children", "").matches("")) {
            try {
                jsonChildrenAssociated = new JSONArray(CommonHLS.getPreferenceByKey(getActivity(), "json_children", ""));
            } catch (Exception e) {
                Log.e("jsonChildrenAssociated", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Overlays layoutBlockAgenda and its message over the list; bringToFront is applied to the
     * message after the overlay so that the text stays on top.
     */
    public void showBlockLayout(Boolean isBlocked) {

        if (isBlocked) {
            layoutBlockAgenda.setVisibility(View.VISIBLE);
            layoutBlockAgenda.bringToFront();
            layoutBlockAgenda.invalidate();
            textNoChildrenAgenda.setVisibility(View.VISIBLE);
            textNoChildrenAgenda.bringToFront();
            textNoChildrenAgenda.invalidate();
        } else {
            layoutBlockAgenda.setVisibility(View.GONE);
            textNoChildrenAgenda.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the request from the filter fields and starts loadListAgenda. It rereads the stored
     * children first and sends nothing when none are stored.
     */
    public void reloadList() {

        setJSONArrayChildren();

        if (jsonChildrenAssociated.length() > 0) {

            List<NameValuePair> params = CommonHLS.getPlatformParamsNoUser(getActivity(), "fetch");

            // The dialog's display form is converted to "yyyy-MM-dd" before sending.
            if (!sSearchDateInit.matches(""))
                params.add(new BasicNameValuePair("date_init_filter", CommonHLS.getDateTransform(sSearchDateInit, "dd MMM yyyy", "yyyy-MM-dd")));

            if (!sSearchDateFin.matches(""))
                params.add(new BasicNameValuePair("date_fin_filter", CommonHLS.getDateTransform(sSearchDateFin, "dd MMM yyyy", "yyyy-MM-dd")));

            // type_filter is always sent, as 0 when no type was picked or after Clean.
            params.add(new BasicNameValuePair("type_filter", idSearchEventType.toString()));

            params.add(new BasicNameValuePair("by_text", sSearchByText));

            // Both tests are needed: picking the first children option sets idSearchEventChildren
            // to 0 without clearing jsonFilterChildrenChecks, so the stored selection is ignored
            // then.
            if ((idSearchEventChildren > 0) && (jsonFilterChildrenChecks.length() > 0)) {
                //Filtros
                params.add(new BasicNameValuePair("id_users_filter", jsonFilterChildrenChecks.toString()));
            }

            // The controller name and these params go to HLSAsyncTask; the answer is handled in
            // onPostExecute.
            new loadListAgenda(getActivity(), "agenda", params).execute();
        }
    }

    /**
     * Wires the reused search dialog and shows it. Listeners are set again on every call,
     * replacing the ones set on the same views by the previous call.
     */
    protected void showDialogSearch() {

        final EditText editFilterDateInit = (EditText) dialogSearch.findViewById(R.id.editFilterDateInit);
        final EditText editFilterDateFin = (EditText) dialogSearch.findViewById(R.id.editFilterDateFin);
        final EditText editFilterType = (EditText) dialogSearch.findViewById(R.id.editFilterType);
        final LinearLayout layoutFilterByChildren = (LinearLayout) dialogSearch.findViewById(R.id.layoutFilterByChildren);
        final EditText editFilterChildren = (EditText) dialogSearch.findViewById(R.id.editFilterChildren);
        final EditText editFilterByText = (EditText) dialogSearch.findViewById(R.id.editFilterByText);
        ImageView imageCleanDateInit = (ImageView) dialogSearch.findViewById(R.id.imageCleanDateInit);
        ImageView imageCleanDateFin = (ImageView) dialogSearch.findViewById(R.id.imageCleanDateFin);
        Button buttonSearchEvents = (Button) dialogSearch.findViewById(R.id.buttonSearchEvents);
        Button buttonCleanEvents = (Button) dialogSearch.findViewById(R.id.buttonCleanEvents);

        // The children filter is offered only when the last unfiltered load had events for at
        // least two different children.
        if (jsonChildrenByAgenda.length() < 2)
            layoutFilterByChildren.setVisibility(View.GONE);
        else {
            layoutFilterByChildren.setVisibility(View.VISIBLE);
            editFilterChildren.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogSimpleChildren(editFilterChildren);
                }
            });
        }

        dialogSearch.show();

        // The cast requires the host activity to be KidsActivity; with any other host a tap throws
        // ClassCastException.
        editFilterDateInit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((KidsActivity)getActivity()).showDateAllPicker(editFilterDateInit);
            }
        });

        editFilterDateFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((KidsActivity)getActivity()).showDateAllPicker(editFilterDateFin);
            }
        });

        imageCleanDateInit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editFilterDateInit.setText("");
            }
        });

        imageCleanDateFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editFilterDateFin.setText("");
            }
        });

        editFilterType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSimpleType(editFilterType);
            }
        });

        // Search copies the text fields into the filter state; the type and children positions
        // were already stored by their pick dialogs.
        buttonSearchEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                menu.findItem(R.id.action_search).setIcon(R.drawable.filterwhitefilled50);
                dialogSearch.dismiss();
                isFiltered = true;
                sSearchDateInit = editFilterDateInit.getText().toString();
                sSearchDateFin = editFilterDateFin.getText().toString();
                sSearchByText = editFilterByText.getText().toString();

                // When every field is empty, the search counts as unfiltered, so setDataAgenda
                // again refreshes the cache, the child map and the alarms.
                if (editFilterDateInit.getText().toString().matches("") &&
                        editFilterByText.getText().toString().matches("") &&
                        editFilterDateFin.getText().toString().matches("") &&
                        editFilterType.getText().toString().matches("") &&
                        editFilterChildren.getText().toString().matches("")) {
                    menu.findItem(R.id.action_search).setIcon(R.drawable.filterwhite50);
                    isFiltered = false;
                }

                swipelistAgenda.post(new Runnable() {
                    @Override
                    public void run() {
                        swipelistAgenda.setRefreshing(true);
                        reloadList();
                    }
                });

                AnalyticsLabs.sendViewTracker(getActivity(), "Agenda", "Filter", "", "Agenda");
            }
        });

        // Clean resets the fields and the filter state but neither dismisses the dialog nor
        // reloads; the list changes only on the next Search or pull.
        buttonCleanEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                menu.findItem(R.id.action_search).setIcon(R.drawable.filterwhite50);
                isFiltered = false;
                editFilterDateInit.setText("");
                editFilterDateFin.setText("");
                editFilterType.setText("");
                editFilterChildren.setText("");
                editFilterByText.setText("");
                //id to request
                idSearchEventType = 0;
                idSearchEventChildren = 0;
                sSearchByText = "";
                sSearchDateInit = "";
                sSearchDateFin = "";
                jsonFilterChildrenChecks = new JSONObject();
            }
        });
    }

    /**
     * Appends the events to the adapter list or shows the empty state. Unfiltered results are the
     * full agenda, so only they update the cache, the per-child map and the alarms table; filtered
     * results only change what is shown.
     */
    protected void setDataAgenda(JSONArray AgendaJSONArray) throws Exception {

        if (AgendaJSONArray.length() > 0) {

            layoutMainAgenda.setBackgroundColor(getResources().getColor(R.color.google_bck));

            // hasAgendaEvents is set here so that a later onCreateOptionsMenu keeps the search item
            // visible.
            if (!isFiltered) {
                hasAgendaEvents = true;
                // menu is still null when this runs from onCreateView with cached data, before the
                // options menu exists. The NullPointerException is swallowed, and
                // onCreateOptionsMenu applies visibility from hasAgendaEvents instead.
                try {
                    menu.findItem(R.id.action_search).setVisible(true);
                    menu.findItem(R.id.action_sort).setVisible(true);
                } catch (NullPointerException npe) {
                }
                // Written only for unfiltered loads, so a restart never shows a filtered list as
                // the whole agenda.
                CommonHLS.setPreferenceByKey(getActivity(), "cacheListAgenda", AgendaJSONArray.toString());
                // Rebuilt from scratch, so children with no events in this load drop out of the
                // children filter.
                jsonChildrenByAgenda = new JSONObject();
            }

            int iNumAlarms = 0;
            for (int i = 0; i < AgendaJSONArray.length(); i++) {
                JSONObject jsonobject = AgendaJSONArray.getJSONObject(i);
                // Adds the display name that dialogCustomChildren reads; for example full_name
                // "ana" and surname "ruiz" give "ana ruiz".
                jsonobject.put("full_name_patient", jsonobject.getString("full_name") + " " + jsonobject.getString("surname"));
                agendaJsonList.add(new JSONDBModel(jsonobject));

                if (!isFiltered) {
                    // Keyed by id_user, so several events of one child leave one entry, the last
                    // one.
                    jsonChildrenByAgenda.put(jsonobject.getString("id_user"), jsonobject);
                    //Actualiza alarmas
                    if (i == 0)
                        dbHelper.deleteAll();

                    // An alarm is stored only for events with notification_minutes above 0, status
                    // 0, and passing compareDateHour against datetimeNow. The count is tested
                    // before it is incremented, so adds continue while 20 or fewer are stored.
                    if ((iNumAlarms <= MAX_NUM_ALARMS) && (jsonobject.getInt("notification_minutes") > 0) && (jsonobject.getInt("status") == 0) && (CommonHLS.compareDateHour(CommonHLS.datetimeNow(), jsonobject.getString("date_notification")))) {
                        dbHelper.add(jsonobject.getInt("id"),
                                jsonobject.getString("date_notification"),
                                jsonobject.getInt("id_tutor"),
                                jsonobject.getString("title")
                        );
                        iNumAlarms++;
                    }
                }
            }

            swipelistAgenda.setRefreshing(false);
            agendaAdapter.notifyDataSetChanged();

        } else {
            layoutMainAgenda.setBackgroundColor(getResources().getColor(R.color.google_purple_gray));
            // A filtered empty answer only shows the filter message and keeps the cache and
            // alarms, which describe the unfiltered agenda.
            if (isFiltered) {
                imageNoAgenda.setImageResource(R.drawable.filtercolor256);
                textNoAgenda.setText(getString(R.string.no_agenda_filter));
                textNoAgendaDesc.setText(getString(R.string.no_agenda_filter_desc));
            } else {
                // An empty unfiltered answer means the agenda is really empty, so the cache and the
                // stored alarms are cleared. Otherwise the next start would show stale events.
                CommonHLS.setPreferenceByKey(getActivity(), "cacheListAgenda", "");
                dbHelper.deleteAll();
                imageNoAgenda.setImageResource(R.drawable.calendar_large);
                textNoAgenda.setText(getString(R.string.no_agenda));
                textNoAgendaDesc.setText(getString(R.string.no_agenda_desc));
            }
            swipelistAgenda.setRefreshing(false);
            // layoutNoAgenda is hidden again at the start of every onPostExecute, so it shows only
            // while the latest answer is empty.
            layoutNoAgenda.setVisibility(View.VISIBLE);
            agendaAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Single-choice list for the children filter. The position is stored first; position 1 then
     * opens the multi-choice dialog, which sets the text, and any other position writes its own
     * label.
     */
    public void dialogSimpleChildren(final EditText inputTarget) {

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));

        final String[] stringArrayOptions = getResources().getStringArray(R.array.simple_children_filter);
        if (stringArrayOptions.length > 0){

            builderSingle.setItems(stringArrayOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        idSearchEventChildren = position;
                        if (position == 1) {
                            dialogCustomChildren(inputTarget);
                        } else {
                            inputTarget.setText(stringArrayOptions[position]);
                        }
                    }
            });
            builderSingle.create().show();
        }
    }

    /**
     * Multi-choice dialog over the children in jsonChildrenByAgenda, pre-checked from
     * jsonFilterChildrenChecks. Index i matches across aChildren, checkedItems and
     * aCurrentChildren, so a checked row maps back to its child record.
     */
    protected void dialogCustomChildren(final EditText inputTarget) {

        final ArrayList<Integer> selectedItems = new ArrayList();
        final boolean[] checkedItems = new boolean[jsonChildrenByAgenda.length()];
        final String[] aChildren = new String[jsonChildrenByAgenda.length()];
        final JSONArray aCurrentChildren = new JSONArray();

        JSONObject currentChildren;
        int i = 0;
        Iterator<?> keys = jsonChildrenByAgenda.keys();
        try {
            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (jsonChildrenByAgenda.get(key) instanceof JSONObject) {
                    currentChildren = jsonChildrenByAgenda.getJSONObject(key);
                    aChildren[i] = currentChildren.getString("full_name_patient");
                    // A child counts as selected only when its id_user is stored with the value 1.
                    if (jsonFilterChildrenChecks.has(currentChildren.getString("id_user")) && (jsonFilterChildrenChecks.getInt(currentChildren.getString("id_user")) == 1)) selectedItems.add(i);
                    checkedItems[i] = selectedItems.contains(i);
                    aCurrentChildren.put(i, currentChildren);
                }
                // i advances for every key, keeping the indexes in step with the array sizes.
                i++;
            }
        } catch (Exception e) {
            Log.e("jsonChildrenByAgenda", Log.getStackTraceString(e));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.children));

        builder.setMultiChoiceItems(aChildren, checkedItems,
            new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                    if (isChecked) {
                        selectedItems.add(indexSelected);
                    }
                    else if (selectedItems.contains(indexSelected)) {
                        // Integer.valueOf makes remove drop that value rather than the element at
                        // that position.
                        selectedItems.remove(Integer.valueOf(indexSelected));
                    }
                }
            }
        ).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                JSONObject currentCheckChildren;
                String sSelectedNames = "";
                try {
                    // The selection is rebuilt from the checked indexes, so unchecked children
                    // drop out.
                    jsonFilterChildrenChecks = new JSONObject();
                    for (int j = 0; j < aChildren.length; j++) {
                        if (selectedItems.contains(j)) {
                            currentCheckChildren = aCurrentChildren.getJSONObject(j);
                            jsonFilterChildrenChecks.put(currentCheckChildren.getString("id_user"), 1);
                            sSelectedNames += currentCheckChildren.getString("full_name_patient") + ", ";
                        }
                    }
                } catch (Exception e) {
                    Log.e("c", Log.getStackTraceString(e));
                }
                // Drops the trailing ", " and capitalises the first letter; for example "ana,
                // luis, " becomes "Ana, luis".
                if (sSelectedNames.length() > 0) {
                    sSelectedNames = sSelectedNames.substring(0, sSelectedNames.length() - 2);
                    sSelectedNames = sSelectedNames.substring(0, 1).toUpperCase() + sSelectedNames.substring(1);
                }
                // With nothing checked, the text and jsonFilterChildrenChecks are both empty, so
                // reloadList sends no id_users_filter.
                inputTarget.setText(sSelectedNames);
            }
        }
        ).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Single-choice list for the event type; the picked position is sent as type_filter on the
     * next reload.
     */
    public void dialogSimpleType(final EditText inputTarget) {

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));

        final String[] stringArrayOptions = getResources().getStringArray(R.array.type_agenda_filter);
        if (stringArrayOptions.length > 0){

            builderSingle.setItems(stringArrayOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    idSearchEventType = position;
                    inputTarget.setText(stringArrayOptions[position]);
                }
            });
            builderSingle.create().show();
        }
    }

    /**
     * Sends the "agenda" request through HLSAsyncTask and applies the answer. onPostExecute reads
     * the inherited result array, whose first object carries an "error" code, the "data" events
     * and the "children" list.
     */
    public class loadListAgenda extends HLSAsyncTask {

        public loadListAgenda(Context c, String sController, List<NameValuePair> controllerParams) {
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
                // Hidden first; setDataAgenda shows it again only for an empty answer.
                layoutNoAgenda.setVisibility(View.GONE);
                if (result.length() > 0) {
                    JSONObject currentJsonObject = result.getJSONObject(0);
                    // An error value other than "0", like an empty result, stops the spinner and
                    // opens the not-working screen.
                    if (currentJsonObject.getString("error").equals("0")) {

                        AgendaJSONArray = currentJsonObject.getJSONArray("data");
                        // Cleared here because setDataAgenda only appends.
                        agendaJsonList.clear();
                        setDataAgenda(AgendaJSONArray);

                        //Cache hijos
                        JSONArray childrenJsonData = currentJsonObject.getJSONArray("children");
                        // Children are stored after setDataAgenda has run; the host's profile list
                        // and jsonChildrenAssociated are then refreshed from them, and the host
                        // must be a KidsActivity for the cast.
                        CommonHLS.setPreferenceByKey(getActivity(), "json_children", childrenJsonData.toString());
                        ((KidsActivity) getContext()).reloadProfileChildrenList();
                        setJSONArrayChildren();

                    } else {
                        swipelistAgenda.setRefreshing(false);
                        CommonHLS.runNotWorkingActivity(getActivity());
                    }
                } else {
                    swipelistAgenda.setRefreshing(false);
                    CommonHLS.runNotWorkingActivity(getActivity());
                }
            } catch (Exception e) {
                // Any exception, including a missing key in the answer, ends here and is passed to
                // the not-working screen.
                swipelistAgenda.setRefreshing(false);
                CommonHLS.runNotWorkingActivity(getActivity(), e);
            }
        }
    }
}
