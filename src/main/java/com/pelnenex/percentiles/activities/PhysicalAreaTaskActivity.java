/*
 * Records a child's physical measurements (height, weight and head circumference, with a BMI
 * derived from the first two) together with the child's age, and hands them to saveAsyncTask as
 * name/value pairs. setTaskLayout binds the views and loads the children from the "json_children"
 * preference into three parallel arrays indexed by iCurrentChildPosition. It also restores the
 * unit and date-mode choices saved by the last saveTask. The radio group drives setOptionsByDate,
 * which with setMonthChildren, setWeekChildren and the number dialogs keeps iMonths and iWeeks in
 * step with the chosen child's birth date and sDateIso. setTaskDetailsLayout fills the same form
 * read-only from jsonTaskDetails, including alert texts, and restoreTaskDetailsLayout makes it
 * editable again.
 */
package com.pelnenex.percentiles.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.library.CommonHLS;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on TaskActivity, which supplies editEventDate, idPatient, sDateIso, jsonTaskDetails,
 * idEvent, namePatient, showDatePicker and saveAsyncTask; those members are not declared here.
 */
public class PhysicalAreaTaskActivity extends TaskActivity {
    /**
     * Form inputs; the *Type fields show a unit name and open a picker when clicked instead of
     * taking typed text.
     */
    EditText editEventYear, editEventMonth, editEventWeeks, editEventHeight, editEventHeightType,editEventWeight,
            editEventWeightType,
            editEventBMI, editEventChildren, editEventCircumference, editEventCircumferenceType, editComments,
            editGrowthVelocity;
    /**
     * Parallel arrays with one slot per entry of the children JSON: display name, birth date as
     * stored in "date_birth_params", and id, all read at the same index.
     */
    String[] aChildren, aDateBirth, aChildrenIds;

    RadioButton editRadioAge, editRadioDate, editRadioWeeks;
    RadioGroup radioGroupDate;
    LinearLayout layoutEventChildren, layoutByAge, layoutByDate, layoutByWeeks, layoutGrowthVelocity;
    TextView textAlertHeight, textAlertWeight, textAlertBMI, textAlertHeadC, textAlertGV;
    // JSON
    JSONArray jsonChildren;

    /**
     * Age in whole months, sent as "check_month"; a negative value marks a date before birth and
     * blocks saving.
     */
    Integer iMonths;
    /**
     * Age in weeks, sent as "check_week"; set to 0 when the age mode is chosen.
     */
    Integer iWeeks;
    /**
     * Unit indices into the height_measures and weight_measures string arrays; head circumference
     * also indexes height_measures.
     */
    Integer idHeight = 0, idCircumference = 0, idWeight = 0;

    // Para identificar al infante
    int iCurrentChildPosition = 0;
    /**
     * Current date mode, "AGE", "WEEK" or "DATE", set by setOptionsByDate and stored under
     * "by_date_task" on save.
     */
    String sDateType = "AGE";

    /**
     * Only delegates to the superclass; all view setup happens in setTaskLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Inflates the form and wires every listener. It then loads the children list and picks the
     * current child from the "id_children" extra, otherwise the first child. Any exception in the
     * children block, including malformed JSON, logs and finishes the activity.
     */
    @Override
    protected void setTaskLayout() {
        setContentView(R.layout.activity_physical_area_task);

        editEventYear = (EditText) findViewById(R.id.editEventYear);
        editEventMonth = (EditText) findViewById(R.id.editEventMonth);
        editEventWeeks = (EditText) findViewById(R.id.editEventWeeks);

        editEventHeight = (EditText) findViewById(R.id.editEventHeight);
        editEventHeightType = (EditText) findViewById(R.id.editEventHeightType);
        editEventWeight = (EditText) findViewById(R.id.editEventWeight);
        editEventWeightType = (EditText) findViewById(R.id.editEventWeightType);
        editEventCircumference = (EditText) findViewById(R.id.editEventCircumference);
        editEventCircumferenceType = (EditText) findViewById(R.id.editEventCircumferenceType);

        editEventBMI = (EditText) findViewById(R.id.editEventBMI);
        editComments = (EditText) findViewById(R.id.editComments);
        layoutGrowthVelocity = (LinearLayout) findViewById(R.id.layoutGrowthVelocity);
        editGrowthVelocity = (EditText) findViewById(R.id.editGrowthVelocity);

        // Select children list
        layoutEventChildren = (LinearLayout) findViewById(R.id.layoutEventChildren);
        editEventChildren = (EditText) findViewById(R.id.editEventChildren);
        layoutByAge = (LinearLayout) findViewById(R.id.layoutByAge);
        layoutByWeeks = (LinearLayout) findViewById(R.id.layoutByWeeks);
        layoutByDate = (LinearLayout) findViewById(R.id.layoutByDate);

        radioGroupDate = (RadioGroup) findViewById(R.id.radioGroupDate);
        editRadioAge = (RadioButton) findViewById(R.id.editRadioAge);
        editRadioDate = (RadioButton) findViewById(R.id.editRadioDate);
        editRadioWeeks = (RadioButton) findViewById(R.id.editRadioWeeks);

        textAlertHeight = (TextView) findViewById(R.id.textAlertHeight);
        textAlertWeight = (TextView) findViewById(R.id.textAlertWeight);
        textAlertHeadC = (TextView) findViewById(R.id.textAlertHeadC);
        textAlertBMI = (TextView) findViewById(R.id.textAlertBMI);
        textAlertGV = (TextView) findViewById(R.id.textAlertGV);

        // Listeners
        editEventYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Year picker offers 0 to 18, because dialogSelectNumber lists 0 up to maxNumber
                // minus one.
                dialogSelectNumber(editEventYear, 19, "AGE");
            }
        });

        editEventMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Month picker offers 0 to 11, so year and month together never exceed 18 years 11
                // months.
                dialogSelectNumber(editEventMonth, 12, "AGE");
            }
        });

        editEventWeeks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Week picker offers 0 to 103, two years of weeks, matching the 24-month limit in
                // setWeekChildren.
                dialogSelectNumber(editEventWeeks, (2 * 52), "WEEK");
            }
        });

        editEventHeightType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHeightType();
            }
        });

        editEventCircumferenceType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCircumferenceType();
            }
        });

        editEventWeightType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogWeightType();
            }
        });

        // Datepicker
        editEventDate = (EditText) findViewById(R.id.editEventDate);
        editEventDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(editEventDate);
            }
        });

        // Only the later call to setOnCheckedChangeListener on this group stays in effect, because
        // each call replaces the previous listener.
        radioGroupDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            }
        });

        /// Setear options
        radioGroupDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button to a mode; any id other than age or weeks counts as
                // "DATE".
                if (checkedId == editRadioAge.getId()) {
                    setOptionsByDate("AGE");
                } else if (checkedId == editRadioWeeks.getId()) {
                    setOptionsByDate("WEEK");
                } else {
                    setOptionsByDate("DATE");
                }
            }
        });
        // String
        final String[] stringArrayHeight = getResources().getStringArray(R.array.height_measures);
        final String[] stringArrayWeight = getResources().getStringArray(R.array.weight_measures);

        // Units default to index 0 when no preference exists; saveTask writes these same keys
        // back, so the last used units return on the next visit.
        idHeight = CommonHLS.getIntByKey(this, "height_type", 0);
        idWeight = CommonHLS.getIntByKey(this, "weight_type", 0);
        idCircumference = CommonHLS.getIntByKey(this, "head_circumference_type", 0);
        editEventHeightType.setText(stringArrayHeight[idHeight]);
        editEventWeightType.setText(stringArrayWeight[idWeight]);
        // Head circumference units come from the height list, so its index must stay valid for
        // height_measures.
        editEventCircumferenceType.setText(stringArrayHeight[idCircumference]);


        // Eventos de caja de texto para calcular el IMC
        editEventHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes BMI on every edit; calculeBMI blanks the BMI field whenever either
                // value is missing or not positive.
                calculeBMI();
            }
        });

        editEventWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                calculeBMI();
            }
        });

        // True when no extras are passed, because "details" then defaults to 0. It is false only
        // for a details view whose "edit" extra is present and not 1.
        if (getIntent().getIntExtra("details", 0) == 0 || getIntent().getIntExtra("edit", 1) == 1) {
            editEventHeight.requestFocus();
        }

        // En caso de venir del botón de pendiente
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("id_children")) {
            // A caller can preselect a child by id; otherwise idPatient keeps its inherited value.
            idPatient = getIntent().getExtras().getString("id_children");
        }


        // JSON CHILDREN
        try {
            // The stored list defaults to "[]". With no children, reading
            // aChildrenIds[iCurrentChildPosition] below throws, and the catch finishes the
            // activity.
            jsonChildren = new JSONArray(CommonHLS.getPreferenceByKey(PhysicalAreaTaskActivity.this, "json_children",
                    "[]"));
            JSONObject currentChildren;

            aChildren = new String[jsonChildren.length()];
            aDateBirth = new String[jsonChildren.length()];
            aChildrenIds = new String[jsonChildren.length()];

            // Builds the three arrays. It also remembers the index whose id equals idPatient,
            // using String.matches, which must match the whole id. When nothing matches, position
            // 0 is kept.
            for (int i = 0; i < jsonChildren.length(); i++) {
                currentChildren = jsonChildren.getJSONObject(i);
                aChildren[i] = currentChildren.getString("full_name") + " " + currentChildren.getString("surname");
                aDateBirth[i] = currentChildren.getString("date_birth_params");
                aChildrenIds[i] = currentChildren.getString("id");

                // Posición del paciente actual en el array
                if (!idPatient.matches("0") && !idPatient.matches("") && idPatient.matches(aChildrenIds[i]))
                    iCurrentChildPosition = i;
            }

            // El default es el primer hijo, el que se pone a mostrar por default
            if (getIntent().getIntExtra("details", 0) == 0 || getIntent().getIntExtra("edit", 1) == 1) {
                // Fixes idPatient to the chosen child and computes that child's current age in
                // months and weeks from today's ISO date.
                idPatient = aChildrenIds[iCurrentChildPosition];
                editEventChildren.setText(aChildren[iCurrentChildPosition]);

                setMonthChildren(CommonHLS.dateNowISO());
                setWeekChildren(CommonHLS.dateNowISO());
            }

            // With fewer than two children the selector row is hidden and no click listener is
            // attached, so the child cannot be changed.
            if (jsonChildren.length() < 2) {
                layoutEventChildren.setVisibility(View.GONE);
            } else {
                layoutEventChildren.setVisibility(View.VISIBLE);

                editEventChildren.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogChildren();
                    }
                });

            }

            // Seleccionar el tipo de opción por fecha guardado
            if (CommonHLS.getPreferenceByKey(this, "by_date_task", "").matches("AGE")) {
                // Checking a button fires the group listener, so the saved mode runs
                // setOptionsByDate. With no saved mode nothing is checked, and sDateType stays
                // "AGE" with the layout's initial visibility.
                editRadioAge.setChecked(true);
            }

            if (CommonHLS.getPreferenceByKey(this, "by_date_task", "").matches("WEEK")) {
                editRadioWeeks.setChecked(true);
            }

            if (CommonHLS.getPreferenceByKey(this, "by_date_task", "").matches("DATE")) {
                editRadioDate.setChecked(true);
            }
        } catch (Exception e) {
            Log.e("json_children", Log.getStackTraceString(e));
            finish();
        }

    }

    // Restaurar el formulario
    @Override
    protected void restoreTaskDetailsLayout() {
        // Undoes setTaskDetailsLayout so a stored task can be edited. Text colours are reset
        // because the alert path may have painted them. The growth-velocity row and the height,
        // weight, BMI and head alerts are hidden again.
        editEventDate.setEnabled(true);
        editEventDate.setClickable(true);
        editEventHeight.setEnabled(true);
        editEventHeight.setTextColor(getResources().getColor(R.color.black));
        editEventHeight.setClickable(true);
        editEventHeightType.setEnabled(true);
        editEventHeightType.setClickable(true);
        editEventWeight.setEnabled(true);
        editEventWeight.setClickable(true);
        editEventWeight.setTextColor(getResources().getColor(R.color.black));
        editEventWeightType.setEnabled(true);
        editEventWeightType.setClickable(true);
        editEventCircumference.setClickable(true);
        editEventCircumference.setTextColor(getResources().getColor(R.color.black));
        editEventCircumference.setEnabled(true);
        editEventCircumferenceType.setClickable(true);
        editEventCircumferenceType.setEnabled(true);
        editEventBMI.setEnabled(true);
        editEventBMI.setTextColor(getResources().getColor(R.color.hls_blue_strong_shadow));
        editComments.setEnabled(true);
        editComments.setClickable(true);
        editComments.setVisibility(View.VISIBLE);

        layoutGrowthVelocity.setVisibility(View.GONE);

        editEventChildren.setClickable(true);
        editEventChildren.setEnabled(true);
        editEventYear.setClickable(true);
        editEventYear.setEnabled(true);
        editEventMonth.setClickable(true);
        editEventMonth.setEnabled(true);

        editRadioAge.setClickable(true);
        editRadioDate.setClickable(true);

        radioGroupDate.setVisibility(View.VISIBLE);

        // Hide all alerts
        textAlertHeight.setVisibility(View.GONE);
        textAlertWeight.setVisibility(View.GONE);
        textAlertBMI.setVisibility(View.GONE);
        textAlertHeadC.setVisibility(View.GONE);


    }

    // HACER los elementos de solo lectura
    @Override
    protected void setTaskDetailsLayout() {
        // Shows a stored task read-only. Every value comes from jsonTaskDetails; a missing key
        // throws JSONException, which is only logged, so the fields set before it keep their new
        // values.
        editEventDate.setEnabled(false);
        editEventDate.setClickable(false);
        editEventHeight.setEnabled(false);
        editEventHeight.setClickable(false);
        editEventHeightType.setEnabled(false);
        editEventHeightType.setClickable(false);
        editEventWeight.setEnabled(false);
        editEventWeight.setClickable(false);
        editEventWeightType.setEnabled(false);
        editEventWeightType.setClickable(false);
        editEventCircumference.setClickable(false);
        editEventCircumference.setEnabled(false);
        editEventCircumferenceType.setClickable(false);
        editEventCircumferenceType.setEnabled(false);
        editEventChildren.setClickable(false);
        editEventChildren.setEnabled(false);
        editEventYear.setClickable(false);
        editEventYear.setEnabled(false);
        editEventMonth.setClickable(false);
        editEventMonth.setEnabled(false);
        editEventBMI.setEnabled(false);
        editComments.setEnabled(false);
        editComments.setClickable(false);

        radioGroupDate.setVisibility(View.GONE);
        editRadioAge.setClickable(false);
        editRadioDate.setClickable(false);

        layoutGrowthVelocity.setVisibility(View.VISIBLE);

        try {
            String[] stringArrayHeight = getResources().getStringArray(R.array.height_measures);
            String[] stringArrayWeight = getResources().getStringArray(R.array.weight_measures);


            // From here idPatient is the stored task's "id_user", not a child picked from the
            // list.
            idPatient = jsonTaskDetails.getString("id_user");

            editEventChildren.setText(jsonTaskDetails.getString("full_name_patient"));

            // Exactly one mode button ends checked for the values "AGE", "WEEK" and "DATE";
            // checking them also runs setOptionsByDate through the group listener.
            editRadioAge.setChecked(jsonTaskDetails.getString("date_by").matches("AGE"));
            editRadioWeeks.setChecked(jsonTaskDetails.getString("date_by").matches("WEEK"));
            editRadioDate.setChecked(jsonTaskDetails.getString("date_by").matches("DATE"));

            // These overwrite whatever setOptionsByDate computed from today's date, so the stored
            // age wins.
            iMonths = jsonTaskDetails.getInt("check_month");
            iWeeks = jsonTaskDetails.getInt("check_week");

            // Splits stored months for display, for example 27 becomes year "2" and month "3".
            editEventYear.setText(Integer.toString(iMonths / 12));
            editEventMonth.setText(Integer.toString(iMonths % 12));
            editEventWeeks.setText(iWeeks.toString());

            // The stored unit indices replace the preference-based ones; BMI is recalculated by
            // the text watchers when height and weight are set below.
            idHeight = jsonTaskDetails.getInt("height_type");
            editEventHeightType.setText(stringArrayHeight[idHeight]);

            idWeight = jsonTaskDetails.getInt("weight_type");
            editEventWeightType.setText(stringArrayWeight[idWeight]);

            idCircumference = jsonTaskDetails.getInt("head_circumference_type");
            editEventCircumferenceType.setText(stringArrayHeight[idCircumference]);

            editEventHeight.setText(jsonTaskDetails.getString("height"));
            editEventWeight.setText(jsonTaskDetails.getString("weight"));
            editEventCircumference.setText(jsonTaskDetails.getString("head_circumference"));

            // Pisar la velocidad de crecimiento
            String sVelocity = "-";

            // Missing or exactly "0" shows "-". Otherwise the value is converted to the stored
            // height unit and suffixed with that unit and the year label, giving "<value>
            // <unit>/<year>".
            if (jsonTaskDetails.has("growth_velocity") && !jsonTaskDetails.getString("growth_velocity").matches("0")) {
                sVelocity = CommonHLS.changeHeightMeasure(jsonTaskDetails.getString("growth_velocity"), jsonTaskDetails.getInt
                        ("height_type"));
                sVelocity = sVelocity + " " + stringArrayHeight[jsonTaskDetails.getInt("height_type")] + "/" + getString(R.string.year);
            }

            // An empty comment hides the comments box rather than showing a blank field.
            editGrowthVelocity.setText(sVelocity);
            // Pisar los comentarios
            if (!jsonTaskDetails.getString("comments").matches(""))
                editComments.setText(jsonTaskDetails.getString("comments"));
            else
                editComments.setVisibility(View.GONE);

            // Displays the stored "yyyy-MM-dd" date as "dd MMM yyyy", while sDateIso keeps the raw
            // stored string.
            editEventDate.setText(CommonHLS.getDateTransformUTC(jsonTaskDetails.getString("date_init"), "yyyy-MM-dd",
                    "dd MMM yyyy"));

            sDateIso = jsonTaskDetails.getString("date_init");

            // Alert codes are read only when "count_alerts" is positive. Code 1 shows the low
            // message and code 2 the high message, each filled with the matching average. The
            // value field is recoloured, and any other code leaves that alert hidden.
            if (jsonTaskDetails.getInt("count_alerts") > 0) {

                if (jsonTaskDetails.getInt("alert_height") == 1) {
                    textAlertHeight.setText(String.format(getString(R.string.height_low),
                            jsonTaskDetails.getString("average_height")));
                    textAlertHeight.setVisibility(View.VISIBLE);

                    editEventHeight.setTextColor(getResources().getColor(R.color.edittext_disabled_alert));
                } else if (jsonTaskDetails.getInt("alert_height") == 2) {
                    textAlertHeight.setText(String.format(getString(R.string.height_high),
                            jsonTaskDetails.getString("average_height")));
                    textAlertHeight.setVisibility(View.VISIBLE);

                    editEventHeight.setTextColor(getResources().getColor(R.color.edittext_disabled_alert));
                }

                // Weight
                if (jsonTaskDetails.getInt("alert_weight") == 1) {
                    textAlertWeight.setText(String.format(getString(R.string.weight_low),
                            jsonTaskDetails.getString("average_weight")));
                    textAlertWeight.setVisibility(View.VISIBLE);

                    editEventWeight.setTextColor(getResources().getColor(R.color.edittext_disabled_alert));
                } else if (jsonTaskDetails.getInt("alert_weight") == 2) {
                    textAlertWeight.setText(String.format(getString(R.string.weight_high),
                            jsonTaskDetails.getString("average_weight")));
                    textAlertWeight.setVisibility(View.VISIBLE);
                    editEventWeight.setTextColor(getResources().getColor(R.color.edittext_disabled_alert));
                }

                // Head Circumference
                if (jsonTaskDetails.getInt("alert_head_circumference") == 1) {
                    textAlertHeadC.setText(String.format(getString(R.string.head_circumference_low),
                            jsonTaskDetails.getString("average_head_circumference")));
                    textAlertHeadC.setVisibility(View.VISIBLE);

                    editEventCircumference.setTextColor(getResources().getColor(R.color.edittext_disabled_alert));
                } else if (jsonTaskDetails.getInt("alert_head_circumference") == 2) {
                    textAlertHeadC.setText(String.format(getString(R.string.head_circumference_high),
                            jsonTaskDetails.getString("average_head_circumference")));
                    textAlertHeadC.setVisibility(View.VISIBLE);

                    editEventCircumference.setTextColor(getResources().getColor(R.color.edittext_disabled_alert));
                }

                // IMC
                if (jsonTaskDetails.getInt("alert_imc") == 1) {
                    // BMI has three codes: 1 thinness, 2 overweight, 3 obesity; each is followed
                    // by the rough-average text with "average_imc".
                    textAlertBMI.setText(getString(R.string.thinness) + ". " + String.format(getString(R.string
                            .rough_average), jsonTaskDetails.getString("average_imc")));
                    textAlertBMI.setVisibility(View.VISIBLE);
                    editEventBMI.setTextColor(getResources().getColor(R.color.edittext_disabled_alert));
                } else if (jsonTaskDetails.getInt("alert_imc") == 2) {
                    textAlertBMI.setText(getString(R.string.overweight) + ". " + String.format(getString(R.string
                            .rough_average), jsonTaskDetails.getString("average_imc")));
                    textAlertBMI.setVisibility(View.VISIBLE);
                    editEventBMI.setTextColor(getResources().getColor(R.color.edittext_disabled_alert));
                } else if (jsonTaskDetails.getInt("alert_imc") == 3) {
                    textAlertBMI.setText(getString(R.string.obesity) + ". " + String.format(getString(R.string
                            .rough_average), jsonTaskDetails.getString("average_imc")));
                    textAlertBMI.setVisibility(View.VISIBLE);
                    editEventBMI.setTextColor(getResources().getColor(R.color.edittext_disabled_alert));
                }


                // Velocidad de crecimiento
                if (jsonTaskDetails.getInt("alert_growth_velocity") == 1) {
                    // Growth velocity uses the same 1 low / 2 high scheme as height, weight and
                    // head circumference.
                    textAlertGV.setText(String.format(getString(R.string.growth_velocity_low),
                            jsonTaskDetails.getString("average_growth_velocity")));
                    textAlertGV.setVisibility(View.VISIBLE);
                    editGrowthVelocity.setTextColor(getResources().getColor(R.color.edittext_disabled_alert));
                } else if (jsonTaskDetails.getInt("alert_growth_velocity") == 2) {
                    textAlertGV.setText(String.format(getString(R.string.growth_velocity_high),
                            jsonTaskDetails.getString("average_growth_velocity")));
                    textAlertGV.setVisibility(View.VISIBLE);
                    editGrowthVelocity.setTextColor(getResources().getColor(R.color.edittext_disabled_alert));
                }


            }

            // Hide keyboard
            CommonHLS.hideKeyboard(this);
        } catch (JSONException e) {
            Log.e("task details", Log.getStackTraceString(e));
        }
    }

    // Seteo de los opciones por fecha
    protected void setOptionsByDate(String sDateTypeOptions) {
        // Shows the input block for the mode. "AGE" and "WEEK" reset the event date to today and
        // recompute from it, while "DATE" keeps the current date. Only the matching inputs stay
        // enabled.
        sDateType = sDateTypeOptions;
        if (sDateType.matches("AGE")) {
            layoutByAge.setVisibility(View.VISIBLE);
            layoutByDate.setVisibility(View.GONE);
            layoutByWeeks.setVisibility(View.GONE);

            editEventDate.setText(CommonHLS.dateNowi18n());
            sDateIso = CommonHLS.dateNowISO();

            // In age mode iWeeks is zeroed after the month calculation, so "check_week" is sent as
            // 0 unless the weeks picker or a week-based recalculation sets it later.
            setMonthChildren(CommonHLS.dateNowISO());
            iWeeks = 0;
        } else if (sDateType.matches("WEEK")) {
            layoutByAge.setVisibility(View.GONE);
            layoutByDate.setVisibility(View.GONE);
            layoutByWeeks.setVisibility(View.VISIBLE);
            editEventDate.setText(CommonHLS.dateNowi18n());
            sDateIso = CommonHLS.dateNowISO();
            setWeekChildren(CommonHLS.dateNowISO());
        } else {
            layoutByAge.setVisibility(View.GONE);
            layoutByDate.setVisibility(View.VISIBLE);
            layoutByWeeks.setVisibility(View.GONE);

        }

        // Year and month are usable only in "AGE" mode, and weeks only in "WEEK" mode.
        editEventYear.setClickable(sDateType.matches("AGE"));
        editEventYear.setEnabled(sDateType.matches("AGE"));
        editEventMonth.setClickable(sDateType.matches("AGE"));
        editEventMonth.setEnabled(sDateType.matches("AGE"));
        editEventWeeks.setEnabled(sDateType.matches("WEEK"));

    }

    /**
     * Computes the age of the current child at currentDate from that child's birth date. A
     * negative month count, meaning a date before birth, shows an error and displays 0/0 but
     * leaves iMonths negative, so saveTask refuses to save.
     */
    protected void setMonthChildren(String currentDate) {
        String dateBirth = aDateBirth[iCurrentChildPosition];

        iMonths = CommonHLS.getMonthDifference(dateBirth, currentDate);
        iWeeks = CommonHLS.getWeekDifference(dateBirth, currentDate);

        if (iMonths >= 0) {
            editEventYear.setText(Integer.toString(iMonths / 12));
            editEventMonth.setText(Integer.toString(iMonths % 12));
        } else {
            Toast.makeText(this, getString(R.string.msg_error_date_month), Toast.LENGTH_SHORT).show();
            editEventYear.setText("0");
            editEventMonth.setText("0");
        }

    }

    /**
     * Recomputes weeks and months for currentDate. Above 24 months the weeks option is hidden, and
     * if it was selected the age option is checked instead, which switches the mode through the
     * group listener. Between 0 and 24 months the weeks field is filled, and a negative age zeroes
     * the age fields.
     */
    protected void setWeekChildren(String currentDate) {
        String dateBirth = aDateBirth[iCurrentChildPosition];

        iWeeks = CommonHLS.getWeekDifference(dateBirth, currentDate);
        iMonths = CommonHLS.getMonthDifference(dateBirth, currentDate);

        editRadioWeeks.setVisibility(View.VISIBLE);
        if (iMonths > 24) {
            editRadioWeeks.setVisibility(View.GONE);
            if (editRadioWeeks.isChecked()) {
                editRadioAge.setChecked(true);
                Toast.makeText(this, getString(R.string.msg_error_date_week), Toast.LENGTH_LONG).show();
            }
        } else if (iMonths >= 0) {
            editEventWeeks.setText(Integer.toString(iWeeks));
        } else {
            editEventYear.setText("0");
            editEventMonth.setText("0");
            editEventWeeks.setText("0");
        }

    }

    /**
     * Converts the picked years and months into total months, for example 1 year and 5 months
     * gives 17. It then derives weeks from the current child's birth date and that month count.
     */
    protected void calculateMonthsByForm(Integer year, Integer months) {

        // Calcular en meses los valores ingresados desde el formulario
        iMonths = year * 12 + months;
        // Calcular las semanas
        iWeeks = CommonHLS.getWeekByMonth(aDateBirth[iCurrentChildPosition], iMonths);

    }


    // Guardar o editar la tarea
    @Override
    public void saveTask() {
        // Validar los datos de peso y talla

        try {
            // Passes when at least one of height or weight is a positive number. For example,
            // height "80" with weight empty is accepted, while "0.0" fails the numeric test. A
            // non-numeric entry throws NumberFormatException, which shows the same message.
            if ((!editEventHeight.getText().toString().matches("") && !editEventHeight.getText().toString()
                    .matches("0") && !(Double.parseDouble(editEventHeight.getText().toString()) <= 0))
                    || (!editEventWeight.getText().toString().matches("0") && !editEventWeight.getText().toString()
                    .matches("") && !(Double.parseDouble(editEventWeight.getText().toString()) <= 0))) {


                // Validar edad en meses
                if (iMonths < 0) {
                    // iMonths below zero comes from a date before the birth date, as set by
                    // setMonthChildren.
                    Toast.makeText(this, getString(R.string.msg_error_date_month), Toast.LENGTH_LONG).show();
                } else {
                    // Stores the chosen units and date mode so setTaskLayout starts from them next
                    // time.
                    CommonHLS.setPreferenceIntByKey(this, "height_type", idHeight);
                    CommonHLS.setPreferenceIntByKey(this, "weight_type", idWeight);
                    CommonHLS.setPreferenceIntByKey(this, "head_circumference_type", idCircumference);

                    // Guardar la opción por tipo de fecha
                    CommonHLS.setPreferenceByKey(this, "by_date_task", sDateType);

                    namePatient = editEventChildren.getText().toString();

                    // Envio de datos
                    List<NameValuePair> params = CommonHLS.getPlatformParamsNoUser(this, "save");


                    // Parametros en especial
                    params.add(new BasicNameValuePair("id_user", idPatient));

                    // Sends the raw field texts. BMI is whatever calculeBMI last wrote, possibly
                    // an empty string, and the event date is sDateIso.
                    params.add(new BasicNameValuePair("height", editEventHeight.getText().toString()));
                    params.add(new BasicNameValuePair("height_type", idHeight.toString()));

                    params.add(new BasicNameValuePair("weight", editEventWeight.getText().toString()));
                    params.add(new BasicNameValuePair("weight_type", idWeight.toString()));

                    params.add(new BasicNameValuePair("head_circumference", editEventCircumference.getText().toString()));
                    params.add(new BasicNameValuePair("head_circumference_type", idCircumference.toString()));
                    params.add(new BasicNameValuePair("imc", editEventBMI.getText().toString()));
                    params.add(new BasicNameValuePair("comments", editComments.getText().toString()));

                    // Fecha del evento
                    params.add(new BasicNameValuePair("date_init", sDateIso));

                    // Id del evento
                    params.add(new BasicNameValuePair("id_event", Integer.toString(idEvent)));

                    // The mode sent is read from the radio buttons, not from sDateType, and
                    // defaults to "AGE" when neither weeks nor date is checked.
                    String sDateBy = "AGE";
                    if (editRadioWeeks.isChecked()) {
                        sDateBy = "WEEK";
                    } else if (editRadioDate.isChecked()) {
                        sDateBy = "DATE";
                    }

                    params.add(new BasicNameValuePair("check_week", iWeeks.toString()));
                    params.add(new BasicNameValuePair("date_by", sDateBy));
                    params.add(new BasicNameValuePair("check_month", iMonths.toString()));


                    // Posts the collected pairs under "tasks"; the result is handled by
                    // saveAsyncTask.
                    new saveAsyncTask(this, "tasks", params).execute();

                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.fill_all_physical_values), Toast
                        .LENGTH_LONG).show();
            }
        } catch (NumberFormatException ne) {
            // Número inválido
            Toast.makeText(getApplicationContext(), getString(R.string.fill_all_physical_values), Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * Clears BMI first, so any invalid input leaves it blank. Both values must be non-empty, not
     * "0" and parse to positive numbers. Only then is CommonHLS.getBMI called with the texts and
     * the current unit indices.
     */
    protected void calculeBMI() {
        editEventBMI.setText("");
        try {
            if (!editEventHeight.getText().toString().matches("") && !editEventWeight.getText().toString().matches("") && !editEventHeight.getText().toString().matches("0") && !editEventWeight.getText().toString().matches("0") && Double.parseDouble(editEventHeight.getText().toString()) > 0 && Double.parseDouble(editEventWeight.getText()
                    .toString()) > 0) {

                editEventBMI.setText(CommonHLS.getBMI(editEventHeight.getText().toString(), idHeight, editEventWeight
                        .getText().toString(), idWeight));
            }
        } catch (NumberFormatException ne) {
            editEventBMI.setText("");
        }
    }


    // Selección de unidad de talla
    public void dialogHeightType() {
        // Build alert
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style
                .AlertDialogCustom));

        final String[] stringArray = getResources().getStringArray(R.array.height_measures);

        // An empty resource array means no dialog is shown and the unit stays unchanged.
        if (stringArray.length > 0) {
            builderSingle.setItems(stringArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list position is the unit index. BMI is recalculated because the same
                    // numbers now mean different units.
                    idHeight = which;
                    editEventHeightType.setText(stringArray[which]);
                    calculeBMI();
                }
            });

            builderSingle.create().show();
        }
    }

    // Selección de unidad de perímetro cefálico
    public void dialogCircumferenceType() {
        // Build alert
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style
                .AlertDialogCustom));

        final String[] stringArray = getResources().getStringArray(R.array.height_measures);

        if (stringArray.length > 0) {
            builderSingle.setItems(stringArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Changing the circumference unit affects no derived value, so no
                    // recalculation follows.
                    idCircumference = which;
                    editEventCircumferenceType.setText(stringArray[which]);
                }
            });

            builderSingle.create().show();
        }
    }

    // Selección de unidad de peso
    public void dialogWeightType() {
        // Build alert
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style
                .AlertDialogCustom));
        final String[] stringArray = getResources().getStringArray(R.array.weight_measures);

        if (stringArray.length > 0) {
            builderSingle.setItems(stringArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // As with height, a new weight unit changes the BMI computed from unchanged
                    // numbers.
                    idWeight = which;
                    editEventWeightType.setText(stringArray[which]);
                    calculeBMI();
                }
            });

            builderSingle.create().show();
        }
    }

    // Selección del infante
    public void dialogChildren() {
        // Build alert
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style
                .AlertDialogCustom));

        if (aChildren.length > 0) {
            builderSingle.setItems(aChildren, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only picking a different child resets the event date to today and recomputes
                    // age from that child's birth date. Picking the same child just rewrites the
                    // name.
                    if (!aChildrenIds[which].equals(idPatient)) {
                        iCurrentChildPosition = which;
                        setMonthChildren(CommonHLS.dateNowISO());
                        setWeekChildren(CommonHLS.dateNowISO());
                        editEventDate.setText(CommonHLS.dateNowi18n());
                        sDateIso = CommonHLS.dateNowISO();
                    }
                    idPatient = aChildrenIds[which];
                    editEventChildren.setText(aChildren[which]);

                }
            });

            builderSingle.create().show();
        }
    }

    public void dialogSelectNumber(final EditText inputTarget, Integer maxNumber, final String sType) {
        // Offers the strings "0" through maxNumber minus one; the picked index equals the picked
        // number.
        final String[] stringArrayOptions = new String[maxNumber];

        for (int j = 0; j < maxNumber; j++) {
            stringArrayOptions[j] = Integer.toString(j);
        }
        // Build alert
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style
                .AlertDialogCustom));

        if (stringArrayOptions.length > 0) {
            builderSingle.setItems(stringArrayOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    inputTarget.setText(stringArrayOptions[which]);

                    // For age, both fields are re-read, so picking a month reuses the year already
                    // shown. A non-numeric field here would throw, because no parse error is
                    // caught. For weeks, the picked number is used directly and months are derived
                    // from the birth date.
                    if (sType == "AGE") {
                        Integer iYear = Integer.parseInt(editEventYear.getText().toString());
                        Integer iMonth = Integer.parseInt(editEventMonth.getText().toString());

                        calculateMonthsByForm(iYear, iMonth);
                    } else if (sType == "WEEK") {
                        iWeeks = which;
                        iMonths = CommonHLS.getMonthByWeek(aDateBirth[iCurrentChildPosition], iWeeks);
                    }
                }
            });
            builderSingle.create().show();
        }
    }

    /*
     * Called by TaskActivity.showDatePicker once a date is picked
     */
    @Override
    protected void callbackDataPicker() {
        // Recomputes months and weeks for the date now held in sDateIso. The week step can switch
        // the mode back to age when the child is older than 24 months at that date.
        setMonthChildren(sDateIso);
        setWeekChildren(sDateIso);
    }
}
