/*
 * Form screen for an agenda entry, either a medical appointment or a vaccine, for one of the
 * children stored in preferences. setTaskLayout builds the form, attaches picker dialogs and reads
 * the "json_children" preference into three parallel arrays that the child chooser indexes.
 * setTaskDetailsLayout locks every field and fills it from jsonTaskDetails, and
 * restoreTaskDetailsLayout unlocks them again. saveTask checks the title and sends the form as
 * name-value pairs through saveAsyncTask. idPatient and idEventNotification carry the chosen child
 * and reminder option between the dialogs, the detail loader and the save.
 */
package com.pelnenex.percentiles.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.library.CommonHLS;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Actividad pra agendar una cita médica o una vacuna.
 */
public class MedicalAppointmentScheduleActivity extends TaskActivity {
    /**
     * Form inputs; editEventDate is not declared here but is looked up together with these in
     * setTaskLayout.
     */
    EditText    editEventTitle,editEventLocation, editEventDescription,
                editEventHour, editEventNotification,
                editEventChildren, editEventDoctorName;

    /**
     * Only radioAppointment is read on save; radioVaccine is only checked when details are loaded.
     */
    RadioButton radioAppointment, radioVaccine;
    JSONArray jsonChildren;
    /**
     * The three arrays are parallel: index i in each describes entry i of jsonChildren. idPatient
     * starts empty, so until something sets it the pre-selection in setTaskLayout falls back to
     * the first child.
     */
    String idPatient = "",aChildren[],aDateBirth[],aChildrenIds[];
    LinearLayout layoutEventChildren;
    /**
     * Index into both the event_notification and event_notification_minutes arrays; it starts at
     * 1, so the second option is preselected.
     */
    Integer idEventNotification = 1;

    String title = "";

    /**
     * Sets the base class's task type and controller names before its own onCreate work continues.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sTypeTask = "Agenda";
        sController = "agenda";
    }

    /**
     * Inflates the form, attaches the date, hour, notification and child dialogs, and loads the
     * children list; any exception while reading that list is logged and closes the activity.
     */
    @Override
    protected void setTaskLayout(){
        setContentView(R.layout.activity_event_schedule_doctor);

        layoutEventChildren = (LinearLayout)findViewById(R.id.layoutEventChildren);
        editEventChildren = (EditText)findViewById(R.id.editEventChildren);
        editEventTitle = (EditText)findViewById(R.id.editEventTitle);
        editEventLocation = (EditText)findViewById(R.id.editEventLocation);
        editEventDoctorName = (EditText)findViewById(R.id.editEventDoctorName);
        editEventDescription = (EditText)findViewById(R.id.editEventDescription);
        editEventDate = (EditText)findViewById(R.id.editEventDate);
        editEventHour = (EditText)findViewById(R.id.editEventHour);
        editEventNotification = (EditText)findViewById(R.id.editEventNotification);
        radioAppointment = (RadioButton)findViewById(R.id.radioAppointment);
        radioVaccine = (RadioButton)findViewById(R.id.radioVaccine);
        editEventDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateAllPicker(editEventDate);
            }
        });

        // The hour starts at the current time from CommonHLS, while the date field is not
        // prefilled here.
        editEventHour.setText(CommonHLS.timeNow());
        editEventHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker(editEventHour);
            }
        });

        final String[] stringArrayOptions = getResources().getStringArray(R.array.event_notification);
        // With idEventNotification at 1, this shows element 1 of event_notification, so that array
        // needs at least two entries; this line sits outside the try block below.
        editEventNotification.setText(stringArrayOptions[idEventNotification]);
        editEventNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogNotificationType();
            }
        });

        try {
            // A missing preference falls back to "[]", which gives zero-length arrays.
            jsonChildren = new JSONArray(CommonHLS.getPreferenceByKey(this, "json_children", "[]"));

            aChildren = new String[jsonChildren.length()];
            aDateBirth = new String[jsonChildren.length()];
            aChildrenIds = new String[jsonChildren.length()];
            int iCurrentChildPosition = 0;
            JSONObject currentChildren;
            for (int i = 0; i < jsonChildren.length(); i++) {
                currentChildren = jsonChildren.getJSONObject(i);
                // Each child needs full_name, surname, date_birth_params and id; a missing key
                // makes getString throw a JSONException, which the catch below turns into closing
                // the activity.
                aChildren[i] = currentChildren.getString("full_name") + " " + currentChildren.getString("surname");
                aDateBirth[i] = currentChildren.getString("date_birth_params");
                aChildrenIds[i] = currentChildren.getString("id");
                // matches treats aChildrenIds[i] as a regular expression that must cover all of
                // idPatient, which is equality for plain text. The last match wins; if idPatient
                // is "0" or empty, the position stays 0.
                if(!idPatient.matches("0") && !idPatient.matches("") && idPatient.matches(aChildrenIds[i])){
                    iCurrentChildPosition = i;
                }
            }

            // The child is preset unless the intent carries a non-zero "details" and an "edit"
            // other than 1; the defaults make a bare intent take this branch. Example: details=1
            // with edit=0 skips it, and setTaskDetailsLayout fills the name instead. With an empty
            // list this branch reads aChildrenIds[0] and throws, so the catch closes the activity.
            if(
                    (getIntent().getIntExtra("details", 0) == 0) ||
                    (getIntent().getIntExtra("edit", 1) == 1)
            ) {
                idPatient = aChildrenIds[iCurrentChildPosition];
                editEventChildren.setText(aChildren[iCurrentChildPosition]);
            }

            // With zero or one child the chooser row is hidden, since any single child is already
            // set above.
            if(jsonChildren.length() < 2){
                layoutEventChildren.setVisibility(View.GONE);
            }else{
                layoutEventChildren.setVisibility(View.VISIBLE);
                editEventChildren.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogChildren();
                    }
                });
            }
        }catch (Exception e) {
            // Exception covers both JSON errors and the index error from an empty list.
            Log.e("json_children", Log.getStackTraceString(e));

            finish();
        }
    }

    /**
     * The tapped position indexes both aChildren and aChildrenIds, so those arrays must stay
     * aligned. No dialog appears when the list is empty.
     */
    public void dialogChildren() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));

        if (aChildren.length > 0) {
            builderSingle.setItems(aChildren, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    idPatient = aChildrenIds[position];
                    editEventChildren.setText(aChildren[position]);
                }
            });

            builderSingle.create().show();
        }
    }

    /**
     * Reverses setTaskDetailsLayout: it re-enables each field and shows again the three optional
     * fields that it may have hidden. The radios only get clickability back, because enabled state
     * was never changed for them.
     */
    @Override
    protected void restoreTaskDetailsLayout() {
        editEventDate.setEnabled(true);
        editEventDate.setClickable(true);
        editEventHour.setEnabled(true);
        editEventHour.setClickable(true);
        editEventTitle.setEnabled(true);
        editEventTitle.setClickable(true);
        editEventDoctorName.setEnabled(true);
        editEventDoctorName.setClickable(true);
        editEventLocation.setEnabled(true);
        editEventLocation.setClickable(true);
        editEventNotification.setClickable(true);
        editEventNotification.setEnabled(true);
        editEventChildren.setClickable(true);
        editEventChildren.setEnabled(true);
        editEventDescription.setEnabled(true);
        editEventDescription.setClickable(true);
        radioAppointment.setClickable(true);
        radioVaccine.setClickable(true);
        editEventDescription.setVisibility(View.VISIBLE);
        editEventDoctorName.setVisibility(View.VISIBLE);
        editEventLocation.setVisibility(View.VISIBLE);
    }

    /**
     * Locks the form, then fills it from jsonTaskDetails, which must hold id_user, full_name,
     * surname, title, is_vaccine, description, doctor_name, location, id_notification and
     * date_init in yyyy-MM-dd HH:mm:ss.
     */
    @Override
    protected void setTaskDetailsLayout() {
        editEventDate.setEnabled(false);
        editEventDate.setClickable(false);
        editEventHour.setEnabled(false);
        editEventHour.setClickable(false);
        editEventTitle.setEnabled(false);
        editEventTitle.setClickable(false);
        editEventDoctorName.setEnabled(false);
        editEventDoctorName.setClickable(false);
        editEventLocation.setEnabled(false);
        editEventLocation.setClickable(false);
        editEventNotification.setClickable(false);
        editEventNotification.setEnabled(false);
        editEventChildren.setClickable(false);
        editEventChildren.setEnabled(false);
        editEventDescription.setEnabled(false);
        editEventDescription.setClickable(false);
        radioAppointment.setClickable(false);
        radioVaccine.setClickable(false);

        try {
            // Replaces any child preselected in setTaskLayout with the entry's stored owner.
            idPatient = jsonTaskDetails.getString("id_user");
            editEventChildren.setText(jsonTaskDetails.getString("full_name") + " " + jsonTaskDetails.getString("surname"));

            // date_init is split three ways: sDateIso in yyyy-MM-dd, which saveTask sends, and the
            // dd MMM yyyy and HH:mm strings that are only displayed.
            sDateIso = CommonHLS.getDateTransform(jsonTaskDetails.getString("date_init"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
            String sDateInit = CommonHLS.getDateTransform(jsonTaskDetails.getString("date_init"), "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy");
            String sHourInit = CommonHLS.getDateTransform(jsonTaskDetails.getString("date_init"), "yyyy-MM-dd HH:mm:ss", "HH:mm");

            editEventDate.setText(sDateInit);
            editEventHour.setText(sHourInit);

            editEventTitle.setText(jsonTaskDetails.getString("title"));
            // Only "1" checks the vaccine radio; any other value leaves the radios as the layout
            // set them.
            if(jsonTaskDetails.getString("is_vaccine").matches("1")){
                radioVaccine.setChecked(true);
            }

            // Empty optional fields are hidden in this read-only view; restoreTaskDetailsLayout
            // shows them again.
            if(jsonTaskDetails.getString("description").matches("")){
                editEventDescription.setVisibility(View.GONE);
            }

            if(jsonTaskDetails.getString("doctor_name").matches("")){
                editEventDoctorName.setVisibility(View.GONE);
            }

            if(jsonTaskDetails.getString("location").matches("")){
                editEventLocation.setVisibility(View.GONE);
            }

            editEventDescription.setText(jsonTaskDetails.getString("description"));
            editEventDoctorName.setText(jsonTaskDetails.getString("doctor_name"));
            editEventLocation.setText(jsonTaskDetails.getString("location"));

            // Only a positive id replaces the default index 1, and it must be a valid index into
            // event_notification or the lookup throws.
            if(jsonTaskDetails.getInt("id_notification") > 0) {
                final String[] stringArrayNotification = getResources().getStringArray(R.array.event_notification);
                idEventNotification = jsonTaskDetails.getInt("id_notification");
                editEventNotification.setText(stringArrayNotification[idEventNotification]);
            }
        } catch (JSONException e) {
            // A missing key stops filling at that point, leaving the fields set so far and the
            // form still locked.
            Log.e("task details", Log.getStackTraceString(e));
        }
    }

    /**
     * The title is the only required field; if it is empty a toast is shown and nothing is sent.
     */
    @Override
    public void saveTask(){
        if(editEventTitle.getText().toString().matches("")){
            Toast.makeText(getApplicationContext(), getString(R.string.fill_all_agenda), Toast.LENGTH_LONG).show();
        }else{
            // namePatient is taken from the displayed child name, not looked up from idPatient.
            namePatient = editEventChildren.getText().toString();
            List<NameValuePair> params = CommonHLS.getPlatformParamsNoUser(this, "save");
            params.add(new BasicNameValuePair("id_user", idPatient));
            params.add(new BasicNameValuePair("title", editEventTitle.getText().toString()));
            params.add(new BasicNameValuePair("description", editEventDescription.getText().toString()));
            // Joins sDateIso with the hour text, so an hour of "17:30" gives "<yyyy-MM-dd> 17:30"
            // with no seconds. sDateIso must be set by now; the only assignment in this class is
            // in setTaskDetailsLayout.
            params.add(new BasicNameValuePair("date_init", sDateIso + " " + editEventHour.getText().toString()));
            // The minutes array is indexed with the same idEventNotification as the label array,
            // so both arrays must list the options in the same order.
            final String[] stringArrayNotificationMinutes = getResources().getStringArray(R.array.event_notification_minutes);
            params.add(new BasicNameValuePair("notification_minutes", stringArrayNotificationMinutes[idEventNotification]));
            params.add(new BasicNameValuePair("id_notification", idEventNotification.toString()));
            params.add(new BasicNameValuePair("doctor_name", editEventDoctorName.getText().toString()));
            params.add(new BasicNameValuePair("location", editEventLocation.getText().toString()));
            // is_vaccine is "1" whenever the appointment radio is unchecked, including when
            // neither radio is checked.
            params.add(new BasicNameValuePair("is_vaccine", radioAppointment.isChecked() ? "0" : "1"));

            // The "agenda" controller name here matches the sController value set in onCreate.
            new saveAsyncTask(this, "agenda", params).execute();
        }
    }

    /**
     * Stores the tapped position as idEventNotification, so saveTask later sends the matching
     * entry of event_notification_minutes.
     */
    public void dialogNotificationType() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));

        final String[] stringArray = getResources().getStringArray(R.array.event_notification);

        if (stringArray.length > 0) {
            builderSingle.setItems(stringArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    idEventNotification = position;
                    editEventNotification.setText(stringArray[position]);
                }
            });

            builderSingle.create().show();
        }
    }
}
