/*
 * Binds agenda events, held as JSONDBModel records, to list rows. Each row shows the child's name,
 * the child's age on the event date, the event's date and time, its type, its title, and the
 * doctor and location when present. Tapping a row opens the schedule screen read-only, and a long
 * press opens a dialog to edit, view or delete the event. Deleting asks for confirmation, then
 * sends a delete request through saveAsyncModifications and, on success, asks the hosting
 * KidsActivity to reload the agenda. Three native ad layouts are created lazily as the list grows
 * and are moved into the rows at positions 0, 4 and 9.
 */
package com.pelnenex.percentiles.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.MedicalAppointmentScheduleActivity;
import com.pelnenex.percentiles.library.CommonAds;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.HLSAsyncTask;
import com.pelnenex.percentiles.library.JSONDBModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AgendaJSONAdapter extends ArrayAdapter<JSONDBModel> {
    Context mContext;
    /**
     * The adapter reads this list directly, because the superclass is given no items. Callers
     * change this list and then call notifyDataSetChanged.
     */
    ArrayList<JSONDBModel> jsonList;
    /**
     * Each ad layout is built and loaded at most once, then re-parented into whichever row view
     * currently shows its position.
     */
    LinearLayout mAdsLayoutFirst, mAdsLayoutSecond, mAdsLayoutThird;

    public AgendaJSONAdapter(Context context, ArrayList<JSONDBModel> jsonList) {
        // Only the row layout is passed to the superclass, so ArrayAdapter's own item list stays
        // empty and getCount is overridden.
        super(context, R.layout.list_row_agenda);
        mContext = context;
        this.jsonList = jsonList;
        // The first ad layout is built here. The second and third are created in
        // notifyDataSetChanged once the list is long enough, which it may already be.
        mAdsLayoutFirst = CommonAds.getLayoutForAds(context);
        CommonAds.loadNativeFacebook(mContext, CommonAds.FACEBOOK_NATIVE_1, mAdsLayoutFirst);
        // Creates the second and third ad layouts right away if the list already has more than 4
        // or more than 9 items.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return jsonList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONDBModel currentJson = jsonList.get(position);
        ViewHolder holder;
        // Fresh rows get a new holder, and recycled rows reuse the holder stored in their tag. The
        // tag is set again at the end of every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_agenda, parent, false);
            holder = new ViewHolder();
            holder.layoutAgendaItem = (LinearLayout) convertView.findViewById(R.id.layoutAgendaItem);
            holder.textUserName = (TextView) convertView.findViewById(R.id.textUserName);
            holder.textUserMonths = (TextView) convertView.findViewById(R.id.textUserMonths);
            holder.textEventDate = (TextView) convertView.findViewById(R.id.textEventDate);
            holder.textEventType = (TextView) convertView.findViewById(R.id.textEventType);
            holder.textEventTitle = (TextView) convertView.findViewById(R.id.textEventTitle);
            holder.textEventDoctorName = (TextView) convertView.findViewById(R.id.textEventDoctorName);
            holder.textEventLocation = (TextView) convertView.findViewById(R.id.textEventLocation);
            holder.layoutFacebookAds = (LinearLayout) convertView.findViewById(R.id.layoutFacebookAds);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Integer sYear, sRestMonths;
        // date_init is reduced to its yyyy-MM-dd date part before the month difference from
        // date_birth is taken, so the age is the child's age on the event day.
        Integer checkMonth = CommonHLS.getMonthDifference(currentJson.getJsonElement("date_birth"),
                CommonHLS.getDateTransform(currentJson.getJsonElement("date_init"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"));
        String sAge;
        // Under 24 months the age is shown in weeks. From 24 months on it is shown in years and
        // months: 30 months gives 2 years and 6 months, and 24 gives 2 years with no month part.
        if (checkMonth < 24) {
            Integer checkWeek = CommonHLS.getWeekDifference(currentJson.getJsonElement("date_birth"),
                    CommonHLS.getDateTransform(currentJson.getJsonElement("date_init"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"));
            // matches is a whole-string regex match, so only the exact text "1" picks the singular
            // word: 1 gives week, while 11 and 0 give weeks.
            if (checkWeek.toString().matches("1"))
                sAge = checkWeek.toString() + " " + mContext.getString(R.string.week);
            else
                sAge = checkWeek.toString() + " " + mContext.getString(R.string.weeks_m);
        } else {
            sYear = checkMonth / 12;
            sRestMonths = checkMonth % 12;
            if (sYear.toString().matches("1"))
                sAge = sYear.toString() + " " + mContext.getString(R.string.year);
            else
                sAge = sYear.toString() + " " + mContext.getString(R.string.years);
            // The months part is added only when nonzero, with singular or plural chosen by the
            // same exact "1" test.
            if (sRestMonths > 0) {
                if (sRestMonths.toString().matches("1"))
                    sAge += " " + mContext.getString(R.string.and) + " " + sRestMonths.toString() + " " + mContext.getString(R.string.month);
                else
                    sAge += " " + mContext.getString(R.string.and) + " " + sRestMonths.toString() + " " + mContext.getString(R.string.months);
            }
        }
        holder.textUserMonths.setText(sAge);
        holder.textUserName.setText(currentJson.getJsonElement("full_name"));
        holder.textEventDate.setText(CommonHLS.getDateTransform(currentJson.getJsonElement("date_init"), "yyyy-MM-dd HH:mm:ss", "EEEE dd MMM yyyy HH:mm:ss"));
        // The date's icon is cleared before the conditional set because row views are recycled;
        // the alarm icon appears only when notification_minutes is above 0.
        holder.textEventDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (currentJson.getJsonElementInt("notification_minutes") > 0)
            holder.textEventDate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarmclock32, 0, 0, 0);
        // Only is_vaccine equal to exactly "1" is treated as a vaccine. Any other value is shown
        // as a medical appointment with its own icon.
        if (currentJson.getJsonElement("is_vaccine").matches("1")) {
            holder.textEventType.setText(mContext.getString(R.string.vaccine));
            holder.textUserName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vaccine100, 0, 0, 0);
        } else {
            holder.textEventType.setText(mContext.getString(R.string.medical_appointment));
            holder.textUserName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.treatmentplan100, 0, 0, 0);
        }
        // Location and doctor are hidden first and shown only when their text is non-empty, so a
        // recycled row never keeps the previous event's values.
        holder.textEventLocation.setVisibility(View.GONE);
        holder.textEventTitle.setText(currentJson.getJsonElement("title"));
        if (!currentJson.getJsonElement("location").matches("")) {
            holder.textEventLocation.setVisibility(View.VISIBLE);
            holder.textEventLocation.setText(currentJson.getJsonElement("location"));
        }
        holder.textEventDoctorName.setVisibility(View.GONE);
        if (!currentJson.getJsonElement("doctor_name").matches("")) {
            holder.textEventDoctorName.setVisibility(View.VISIBLE);
            holder.textEventDoctorName.setText(currentJson.getJsonElement("doctor_name"));
        }

        // A plain tap opens the event as details with edit 0. The whole record goes as a JSON
        // string, and its id is sent as both id_event and id_task.
        holder.layoutAgendaItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iAppointmentTask = new Intent(mContext, MedicalAppointmentScheduleActivity.class);
                iAppointmentTask.putExtra("json_task", currentJson.getJsonData().toString());
                iAppointmentTask.putExtra("details", 1);
                iAppointmentTask.putExtra("edit", 0);
                iAppointmentTask.putExtra("id_event", currentJson.getJsonElementInt("id"));
                iAppointmentTask.putExtra("id_task", currentJson.getJsonElementInt("id"));
                mContext.startActivity(iAppointmentTask);
            }
        });

        // Returning true consumes the long press, so the tap listener does not also open the
        // details screen.
        holder.layoutAgendaItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setDialogOptions(currentJson);
                return true;
            }
        });

        //Load Facebook Ads
        if (position == 0 || position == 4 || position == 9) {
            Log.e("position", Integer.toString(position));
            holder.layoutFacebookAds.setVisibility(View.VISIBLE);
            holder.layoutFacebookAds.removeAllViews();
            if (position == 0) {
                if (mAdsLayoutFirst.getParent() != null)
                    ((ViewGroup) mAdsLayoutFirst.getParent()).removeView(mAdsLayoutFirst);
                holder.layoutFacebookAds.addView(mAdsLayoutFirst);
            } else if (position == 4) {
                if (mAdsLayoutSecond.getParent() != null)
                    ((ViewGroup) mAdsLayoutSecond.getParent()).removeView(mAdsLayoutSecond);
                holder.layoutFacebookAds.addView(mAdsLayoutSecond);
            } else if (position == 9) {
                if (mAdsLayoutThird.getParent() != null)
                    ((ViewGroup) mAdsLayoutThird.getParent()).removeView(mAdsLayoutThird);
                holder.layoutFacebookAds.addView(mAdsLayoutThird);
            }
        } else {
            // Every other row hides its ad container, which may still be visible from a recycled
            // ad row.
            holder.layoutFacebookAds.setVisibility(View.GONE);
        }

        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Dialog options User
     *
     * @param currentJson
     */
    private void setDialogOptions(final JSONDBModel currentJson) {
        // Builds the long-press options dialog. Edit and details differ only in the edit extra,
        // and delete asks for confirmation first.
        final Dialog dialogOptions = CommonHLS.commonDialog(mContext, R.layout.dialog_episode_options);
        TextView textOptionEdit = (TextView) dialogOptions.findViewById(R.id.textOptionEdit);
        TextView textOptionDetails = (TextView) dialogOptions.findViewById(R.id.textOptionDetails);
        TextView textOptionDelete = (TextView) dialogOptions.findViewById(R.id.textOptionDelete);

        textOptionEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogOptions.dismiss();
                Intent iAppointmentTask = new Intent(mContext, MedicalAppointmentScheduleActivity.class);
                iAppointmentTask.putExtra("json_task", currentJson.getJsonData().toString());
                iAppointmentTask.putExtra("details", 1);
                // edit 1 opens the same screen as details but in editable mode; the other extras
                // match the tap handler.
                iAppointmentTask.putExtra("edit", 1);
                iAppointmentTask.putExtra("id_event", currentJson.getJsonElementInt("id"));
                iAppointmentTask.putExtra("id_task", currentJson.getJsonElementInt("id"));
                mContext.startActivity(iAppointmentTask);
            }
        });

        textOptionDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogOptions.dismiss();
                Intent iAppointmentTask = new Intent(mContext, MedicalAppointmentScheduleActivity.class);
                iAppointmentTask.putExtra("json_task", currentJson.getJsonData().toString());
                iAppointmentTask.putExtra("details", 1);
                iAppointmentTask.putExtra("edit", 0);
                iAppointmentTask.putExtra("id_event", currentJson.getJsonElementInt("id"));
                iAppointmentTask.putExtra("id_task", currentJson.getJsonElementInt("id"));
                mContext.startActivity(iAppointmentTask);
            }
        });

        textOptionDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                // Only the Yes button sends the request; No just closes the confirmation and
                // leaves the options dialog open.
                builder.setMessage(mContext.getResources().getString(R.string.delete_event))
                        .setTitle(mContext.getResources().getString(R.string.attention))
                        .setPositiveButton(mContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                dialogOptions.dismiss();
                                // The base platform parameters for a delete action, plus this
                                // event's id, are sent to the agenda controller.
                                List<NameValuePair> params = CommonHLS.getPlatformParams(mContext, "delete");
                                params.add(new BasicNameValuePair("id", currentJson.getJsonElement("id")));
                                new saveAsyncModifications(mContext, "agenda", params).execute();
                            }
                        }).setNegativeButton(mContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        dialogOptions.show();
    }

    /**
     * Handles the server reply to an agenda change. result and progressDialog come from
     * HLSAsyncTask. An empty result or a nonzero error field in its first object opens the
     * not-working screen, and the progress dialog is dismissed on every path.
     */
    public class saveAsyncModifications extends HLSAsyncTask {

        public saveAsyncModifications(Context c, String sController,
                                      List<NameValuePair> controllerParams) {
            super(c, sController, controllerParams);
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                if (result.length() > 0) {
                    JSONObject currentJsonObject = result.getJSONObject(0);
                    // Error 0 triggers the agenda reload through a cast of the context to
                    // KidsActivity. Any other context throws, and the catch block routes that to
                    // the not-working screen.
                    if (currentJsonObject.getInt("error") == 0) {
                        ((KidsActivity) mContext).reloadAgenda();
                    } else {
                        CommonHLS.runNotWorkingActivity(mContext);
                    }
                } else
                    CommonHLS.runNotWorkingActivity(mContext);
                progressDialog.dismiss();
            } catch (Exception e) {
                CommonHLS.runNotWorkingActivity(mContext, e);
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Creates the ad layouts lazily as the list grows. The second is made once the list reaches 5
     * items, so position 4 exists, and the third at 10 items for position 9. The null checks keep
     * each layout from being built or loaded more than once.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (jsonList.size() > 4 && mAdsLayoutSecond == null) {
            mAdsLayoutSecond = CommonAds.getLayoutForAds(mContext);
            CommonAds.loadNativeFacebook(mContext, CommonAds.FACEBOOK_NATIVE_2, mAdsLayoutSecond);
        }
        if (jsonList.size() > 9 && mAdsLayoutThird == null) {
            mAdsLayoutThird = CommonAds.getLayoutForAds(mContext);
            CommonAds.loadNativeFacebook(mContext, CommonAds.FACEBOOK_NATIVE_3, mAdsLayoutThird);
        }
    }

    /**
     * Caches a row's child views so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        LinearLayout layoutAgendaItem;
        TextView textUserName, textUserMonths, textEventDate, textEventType, textEventTitle, textEventDoctorName, textEventLocation;
        LinearLayout layoutFacebookAds;
    }
}
