/*
 * Base screen for creating, viewing and editing one task or event. It exposes empty protected
 * hooks that run at set points: layout setup, filling details, leaving detail view, saving, and
 * after a date is picked. onCreate reads the intent extras and opens in detail mode when a details
 * flag and a json_task string are passed. There, the header button switches the screen into edit
 * mode and reveals a delete action. The listeners, the pickers and the three HLSAsyncTask
 * subclasses share isDetail, sDateIso and jsonTaskDetails. One task deletes and closes the screen,
 * one loads details into jsonTaskDetails, and one saves and closes on success.
 */
package com.pelnenex.percentiles.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.library.AnalyticsLabs;
import com.pelnenex.percentiles.library.CommonAds;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.HLSAsyncTask;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Nothing here assigns editEventDate, so a subclass's setTaskLayout has to do it before onCreate
 * writes today's date into it.
 */
public class TaskActivity extends ActionBarActivity {
    /**
     * Added as "id" to every saveAsyncTask request when greater than zero; it comes from the
     * id_task extra and defaults to 0.
     */
    Integer idTask = 0;
    /**
     * Sent as id_event by delete and detail requests. Zero also selects the "New Report" analytics
     * label after a save, any other value "Modify Report".
     */
    Integer idEvent = 0;
    Integer idEventType = 0;
    String sTitle = "";
    EditText editEventDate;
    LinearLayout layoutEventBar;
    TextView textTaskSave;
    /**
     * Selected date in yyyy-MM-dd form. Both date pickers read it to preset the dialog and
     * overwrite it when a date is chosen.
     */
    String sDateIso;
    String namePatient;
    /**
     * Kept as a string and parsed with Integer.parseInt when an alarm is set after a save, so it
     * must hold digits; it starts as "0".
     */
    String idPatient = "0";
    /**
     * True while the screen shows existing details read-only. The header button, back handling and
     * the save tap all branch on it.
     */
    Boolean isDetail = false;
    JSONObject jsonTaskDetails = new JSONObject();
    /**
     * Only the value "Episodes" makes a successful save also set an event alarm.
     */
    String sTypeTask = "Episodes";
    /**
     * Controller the delete request is sent to; getTask uses "tasks" instead.
     */
    String sController = "events";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Purple is the edit-mode colour; detail mode replaces it with red or green further down.
        CommonHLS.setStatusBarColor(getWindow(), getResources().getColor(R.color.google_purple_bar_shadow));

        idEvent = getIntent().getIntExtra("id_event", 0);
        idEventType = getIntent().getIntExtra("event_type", 0);
        idTask = getIntent().getIntExtra("id_task", 0);
        // getStringExtra returns null when no name_event extra was passed.
        sTitle = getIntent().getStringExtra("name_event");

        // Runs before the views below are looked up and before editEventDate is written, so the
        // layout hook must have set the content view and assigned editEventDate.
        setTaskLayout();

        getSupportActionBar().hide();
        layoutEventBar = (LinearLayout) findViewById(R.id.layoutEventBar);
        textTaskSave = (TextView) findViewById(R.id.textTaskSave);

        // sDateIso and the visible field start on the same day: ISO form for the pickers,
        // localized form for display.
        sDateIso = CommonHLS.dateNowISO() ;
        editEventDate.setText(CommonHLS.dateNowi18n());

        if(getIntent().getIntExtra("details", 0) > 0) {
            try {
                jsonTaskDetails = new JSONObject(getIntent().getStringExtra("json_task"));

                // A positive count_alerts colours the bar red; a missing key or a count of zero
                // gives green.
                if(jsonTaskDetails.has("count_alerts") && jsonTaskDetails.getInt("count_alerts") > 0 ) {
                    CommonHLS.setStatusBarColor(getWindow(), getResources().getColor(R.color.google_red));
                    layoutEventBar.setBackgroundResource(R.color.google_red_400);
                } else {
                    CommonHLS.setStatusBarColor(getWindow(), getResources().getColor(R.color.google_green));
                    layoutEventBar.setBackgroundResource(R.color.google_green_400);
                }

                // Detail mode is entered only after the JSON parsed, so a bad json_task never
                // leaves the screen in detail mode.
                isDetail = true;
                textTaskSave.setText(getString(R.string.edit_m));
                setTaskDetailsLayout();
            } catch (Exception e) {
                CommonHLS.runNotWorkingActivity(getApplicationContext(), e);
                finish();
            }
        }

        // Final local copy so the anonymous listeners and dialogs below can use the activity as
        // their context.
        final TaskActivity activity = this;
        textTaskSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In detail mode the first tap only switches to edit mode and shows the delete
                // button; once isDetail is false, the same button calls saveTask.
                if(isDetail) {
                    CommonHLS.setStatusBarColor(getWindow(), getResources().getColor(R.color.google_purple_bar_shadow));
                    isDetail = false;
                    layoutEventBar.setBackgroundResource(R.color.google_purple_bar);
                    textTaskSave.setText(getString(R.string.save_m));

                    restoreTaskDetailsLayout();

                    // The delete button becomes visible only on the detail-to-edit switch, so a
                    // screen opened without details never offers delete.
                    Button buttonDeleteTask = (Button) findViewById(R.id.buttonDeleteTask);
                    buttonDeleteTask.setVisibility(View.VISIBLE);
                    buttonDeleteTask.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getResources().getString(R.string.delete_task)).setTitle(activity.getResources().getString(R.string.attention))
                                    .setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                            // The delete request is the platform parameter list
                                            // from CommonHLS for "delete" plus id_event.
                                            // saveAsyncModifications closes the screen whatever
                                            // the reply.
                                            List<NameValuePair> params = CommonHLS.getPlatformParams(activity, "delete");

                                            params.add(new BasicNameValuePair("id_event", Integer.toString(idEvent)));
                                            new saveAsyncModifications(activity, sController, params).execute();
                                        }
                                    }).setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            builder.create().show();
                        }
                    });
                } else {
                    saveTask();
                }
            }
        });

        // performClick runs the listener above at once. In detail mode this opens straight into
        // edit mode; without detail mode it calls saveTask.
        if(getIntent().getIntExtra("edit", 0) > 0) {
            textTaskSave.performClick();
        }

        ImageView buttonTaskBack = (ImageView) findViewById(R.id.buttonTaskBack);
        TextView textTaskTitle = (TextView) findViewById(R.id.textTaskTitle);

        buttonTaskBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Outside detail mode, leaving asks through showAlertExit so unsaved input is not
               // dropped silently; in detail mode nothing can be lost, so the screen just closes.
               if(!isDetail) {
                   CommonHLS.showAlertExit(activity);
               } else {
                   finish();
               }
            }
        });

        textTaskTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isDetail) {
                    CommonHLS.showAlertExit(activity);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * The three hooks below are empty here and do nothing unless overridden.
     */
    protected void setTaskLayout() {}

    protected void setTaskDetailsLayout() {}

    protected void restoreTaskDetailsLayout() {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_general_task, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the screen and action_save runs the same saveTask as the save button. Only
        // other items go to the superclass; handled ones return true.
        if (id == android.R.id.home) {
            finish();
        } else if(id == R.id.action_save) {
            saveTask();
        } else{
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    protected void saveTask() {}

    /**
     * Asks the "tasks" controller for one event's details. getAsyncTask then replaces
     * jsonTaskDetails and calls setTaskDetailsLayout.
     */
    protected void getTask() {
        List<NameValuePair> params = CommonHLS.getPlatformParams(this, "detail");
        params.add(new BasicNameValuePair("id_event", idEvent.toString()));
        params.add(new BasicNameValuePair("id_event_type", idEventType.toString()));
        new getAsyncTask(this, "tasks", params).execute();
    }

    protected void showDatePicker(final EditText elementPicker) {
        Calendar mcurrentDate = Calendar.getInstance();

        int mYear = mcurrentDate.get(Calendar.YEAR);
        int mMonth = mcurrentDate.get(Calendar.MONTH);
        int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
        // With text in the field, the dialog is preset from sDateIso, not from the shown text.
        // Calendar months count from 0, so a stored month "03" becomes 2.
        if(!elementPicker.getText().toString().matches("")) {

            mYear = Integer.parseInt(CommonHLS.getDateTransform(sDateIso, "yyyy-MM-dd", "yyyy"));
            mMonth = Integer.parseInt(CommonHLS.getDateTransform(sDateIso, "yyyy-MM-dd", "MM")) - 1;
            mDay = Integer.parseInt(CommonHLS.getDateTransform(sDateIso, "yyyy-MM-dd", "dd"));
        }

        DatePickerDialog mDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                // The picker's zero-based month gets 1 added and both parts are padded: month
                // index 2 and day 5 give "-03-05".
                sDateIso = selectedyear + "-" + pad(selectedmonth + 1) + "-" + pad(selectedday);
                elementPicker.setText(CommonHLS.getDateTransform(sDateIso, "yyyy-MM-dd", "dd MMM yyyy"));

                // Hook for reacting to a new date; this picker calls it, showDateAllPicker does
                // not.
                callbackDataPicker();
            }
        }, mYear, mMonth, mDay);

        // Dates after the current moment cannot be chosen here, unlike in showDateAllPicker, which
        // sets no limit.
        mDatePicker.getDatePicker().setMaxDate(new Date().getTime());
        mDatePicker.setTitle(getString(R.string.select_date));
        mDatePicker.show();
    }

    protected void callbackDataPicker() {}

    /**
     * Same as showDatePicker, but with no upper date limit and no callbackDataPicker call.
     */
    protected void showDateAllPicker(final EditText elementPicker) {
        Calendar mcurrentDate = Calendar.getInstance();
        int mYear = mcurrentDate.get(Calendar.YEAR);
        int mMonth = mcurrentDate.get(Calendar.MONTH);
        int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

        if(!elementPicker.getText().toString().matches("")) {
            mYear = Integer.parseInt(CommonHLS.getDateTransform(sDateIso, "yyyy-MM-dd", "yyyy"));
            mMonth = Integer.parseInt(CommonHLS.getDateTransform(sDateIso, "yyyy-MM-dd", "MM")) - 1;
            mDay = Integer.parseInt(CommonHLS.getDateTransform(sDateIso, "yyyy-MM-dd", "dd"));
        }

        DatePickerDialog mDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                sDateIso = selectedyear + "-" + pad(selectedmonth + 1) + "-" + pad(selectedday);
                elementPicker.setText(CommonHLS.getDateTransform(sDateIso, "yyyy-MM-dd", "dd MMM yyyy"));;
            }
        }, mYear, mMonth, mDay);

        mDatePicker.setTitle(getString(R.string.select_date));
        mDatePicker.show();
    }

    protected void showTimePicker(final EditText elementPicker) {
        Calendar mcurrentTime = Calendar.getInstance();

        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);

        String currentHour = elementPicker.getText().toString();
        // Existing text must be "hour:minute" with numeric parts; "07:45" presets 7 and 45, while
        // text without a colon or with non-digits throws.
        if(!currentHour.matches("")) {
            String[] separatedHour = currentHour.split(":");
            hour = Integer.parseInt(separatedHour[0]);
            minute = Integer.parseInt(separatedHour[1]);
        }
        // The final true selects the 24-hour dialog, matching the padded HH:mm text written back.
        TimePickerDialog mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                elementPicker.setText(new StringBuilder().append(pad(selectedHour)).append(":").append(pad(selectedMinute)));
            }
        }, hour, minute, true);

        mTimePicker.setTitle(getString(R.string.select_time));
        mTimePicker.show();
    }

    /**
     * Pads to two digits: 5 gives "05", 12 stays "12".
     */
    protected static String pad(int c) {
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back outside detail mode returns whatever showAlertExit returns; in detail mode the
        // default back handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !isDetail) {
            return CommonHLS.showAlertExit(this);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Handles the delete reply. Success and failure both close the screen, and a nonzero error or
     * empty result also shows the not-working screen.
     */
    public class saveAsyncModifications extends HLSAsyncTask {
        Integer position;
        public saveAsyncModifications(Context c, String sController, List<NameValuePair> controllerParams){
            super(c, sController, controllerParams);
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                if(result.length() > 0) {
                    JSONObject currentJsonObject = result.getJSONObject(0);

                    if(currentJsonObject.getInt("error") != 0) {
                        CommonHLS.runNotWorkingActivity(getApplicationContext());
                    }
                } else {
                    CommonHLS.runNotWorkingActivity(getApplicationContext());
                }

                progressDialog.dismiss();
                finish();
            } catch (Exception e) {
                CommonHLS.runNotWorkingActivity(getApplicationContext(), e);
                progressDialog.dismiss();
                finish();
            }
        }
    }

    /**
     * Loads details into jsonTaskDetails. On an error reply the screen stays open with the
     * not-working notice; only an exception closes it.
     */
    public class getAsyncTask extends HLSAsyncTask {

        public getAsyncTask(Context c, String sController, List<NameValuePair> controllerParams){
            super(c, sController, controllerParams);
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                if(result.length() > 0) {
                    JSONObject currentJsonObject = result.getJSONObject(0);
                    if(currentJsonObject.getInt("error") == 0) {
                        jsonTaskDetails = currentJsonObject.getJSONObject("data");
                        setTaskDetailsLayout();
                    } else {
                        CommonHLS.runNotWorkingActivity(getApplicationContext());
                    }
                } else {
                    CommonHLS.runNotWorkingActivity(getApplicationContext());
                }

                progressDialog.dismiss();
            } catch (Exception e) {
                CommonHLS.runNotWorkingActivity(getApplicationContext(), e);
                progressDialog.dismiss();
                finish();
            }
        }
    }

    public class saveAsyncTask extends HLSAsyncTask {

        public saveAsyncTask(Context c, String sController, List<NameValuePair> controllerParams){
            super(c, sController, controllerParams);

            // A positive idTask adds an "id" pair to the request, so the request names an existing
            // task; with 0 no id is sent.
            if(idTask > 0) {
                addParams(new BasicNameValuePair("id", Integer.toString(idTask)));
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                if(result.length() > 0) {
                    JSONObject currentJsonObject = result.getJSONObject(0);

                    if(currentJsonObject.getInt("error") == 0) {
                        JSONObject currentJsonData = currentJsonObject.getJSONObject("data");
                        // The returned id must be positive. Otherwise nothing is shown, the screen
                        // stays open and only the progress dialog is dismissed.
                        if(currentJsonData.getInt("id") > 0) {

                            if(sTypeTask.matches("Episodes")) {
                                // Sets the alarm using idPatient parsed as an integer and
                                // namePatient, which stays null unless assigned elsewhere.
                                CommonHLS.setEventAlarm(TaskActivity.this, Integer.parseInt(idPatient), namePatient);
                                Toast.makeText(getApplicationContext(), getString(R.string.save_task_sucess), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.save_task_sucess), Toast.LENGTH_SHORT).show();
                            }

                            if(idEvent == 0) {
                                AnalyticsLabs.sendViewTracker(getApplication(), TaskActivity.this.getClass().getSimpleName(), "New Report","", "Report");
                            } else {
                                AnalyticsLabs.sendViewTracker(getApplication(), TaskActivity.this.getClass().getSimpleName(), "Modify Report","", "Report");
                            }

                            // finish() does not stop this method, so the dismiss below still runs
                            // after it.
                            CommonAds.loadInterstitialByDay(getApplication());
                            finish();
                        }
                    } else {
                        CommonHLS.runNotWorkingActivity(getApplicationContext());
                    }
                } else {
                    CommonHLS.runNotWorkingActivity(getApplicationContext());
                }

                progressDialog.dismiss();
            } catch (Exception e) {
                // Unlike getAsyncTask, an exception here leaves the screen open, so the entered
                // data stays on screen after the failure.
                CommonHLS.runNotWorkingActivity(getApplicationContext(), e);
                progressDialog.dismiss();
            }
        }
    }
}
