/*
 * Lists growth-check episodes held as JSONDBModel rows. Each row's JSON fields become an age,
 * measurements, a BMI label, a velocity and an alert summary, and any measure with an alert flag
 * is tinted red. Native ad containers are built once per adapter and moved into the rows at
 * positions 0, 4 and 9; the second and third are created in notifyDataSetChanged once the list is
 * long enough. A tap opens PhysicalAreaTaskActivity read-only, and a long tap shows an options
 * dialog whose delete path sends an "events" request through saveAsyncModifications, which asks
 * the hosting KidsActivity to reload.
 */
package com.pelnenex.percentiles.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.PhysicalAreaTaskActivity;
import com.pelnenex.percentiles.library.CommonAds;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.HLSAsyncTask;
import com.pelnenex.percentiles.library.JSONDBModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EpisodesJSONAdapter extends ArrayAdapter<JSONDBModel> {
    // Declare Variables
    Context mContext;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show up in getCount
     * and getView after notifyDataSetChanged.
     */
    ArrayList<JSONDBModel> jsonList;
    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups; it is stored as
     * the row's tag at the end of getView and read back when convertView is reused.
     */
    private class ViewHolder {
        LinearLayout layoutFacebookAds;
        LinearLayout layoutEpisode;
        LinearLayout layoutGrowthVelocity;
        TextView textUserName;
        TextView textUserMonths;
        TextView textDateCreation;
        TextView textHeight;
        TextView textWeight;
        TextView textCircumference;
        TextView textBMI;
        TextView textVelocity;
        TextView textAlerts;
    }

    /**
     * One ad container per ad slot, kept for the adapter's lifetime so each ad is loaded only
     * once. A view can have only one parent, so getView detaches a container from any earlier row
     * before adding it.
     */
    LinearLayout mAdsLayoutFirst;
    LinearLayout mAdsLayoutSecond;
    LinearLayout mAdsLayoutThird;

    /**
     * The super constructor gets no items, so ArrayAdapter's own list stays empty; row count and
     * row data come only from jsonList through the overrides below.
     */
    public EpisodesJSONAdapter(Context context, ArrayList<JSONDBModel> jsonList) {
        super(context, R.layout.list_row_episodes);
        this.mContext = context;
        this.jsonList = jsonList;

        // The first ad is loaded up front because row 0 exists whenever the list is not empty. A
        // list that is long enough already gets its second and third ads from notifyDataSetChanged.
        mAdsLayoutFirst = CommonAds.getLayoutForAds(context);
        CommonAds.loadNativeFacebook(mContext, CommonAds.FACEBOOK_NATIVE_1, mAdsLayoutFirst);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return jsonList.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final JSONDBModel currentJson = jsonList.get(position);
        // A new row inflates the layout and finds each child once; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_episodes, parent, false);
            holder = new ViewHolder();
            holder.layoutEpisode = (LinearLayout) convertView.findViewById(R.id.layoutEpisode);
            holder.layoutGrowthVelocity = (LinearLayout) convertView.findViewById(R.id.layoutGrowthVelocity);
            holder.textUserName = (TextView) convertView.findViewById(R.id.textUserName);
            holder.textUserMonths = (TextView) convertView.findViewById(R.id.textUserMonths);
            holder.textDateCreation = (TextView) convertView.findViewById(R.id.textDateCreation);
            holder.textHeight = (TextView) convertView.findViewById(R.id.textHeight);
            holder.textWeight = (TextView) convertView.findViewById(R.id.textWeight);
            holder.textCircumference = (TextView) convertView.findViewById(R.id.textCircumference);
            holder.textBMI = (TextView) convertView.findViewById(R.id.textBMI);
            holder.textVelocity = (TextView) convertView.findViewById(R.id.textVelocity);
            holder.textAlerts = (TextView) convertView.findViewById(R.id.textAlerts);

            holder.layoutFacebookAds = (LinearLayout) convertView.findViewById(R.id.layoutFacebookAds);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Unit label tables indexed by the stored height_type, weight_type and
        // head_circumference_type integers; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        String [] arrayHeight = getContext().getResources().getStringArray(R.array.height_measures);
        String [] arrayWeight = getContext().getResources().getStringArray(R.array.weight_measures);

        String sAge;
        Integer sYear = 0;
        Integer sRestMonths = 0;
        // Age is shown in years and months when the episode was recorded by AGE, or by DATE from
        // 24 months on; date-based episodes under 24 months show weeks. For example, check_month
        // 30 gives sYear 2 and sRestMonths 6, so "2 years and 6 months"; check_month 24 gives "2
        // years" with no month part.
        if (currentJson.getJsonElement("date_by").matches("AGE") || (currentJson.getJsonElement("date_by").matches("DATE") && currentJson.getJsonElementInt("check_month") >= 24) ) {
            if (currentJson.getJsonElementInt("check_month") >= 12) {
                sYear = currentJson.getJsonElementInt("check_month") / 12;
                sRestMonths = currentJson.getJsonElementInt("check_month") % 12;
                // matches needs the whole string to equal "1", so only exactly 1 takes the
                // singular word; 11 or 21 stay plural.
                if (sYear.toString().matches("1"))
                    sAge = sYear.toString() + " " + mContext.getString(R.string.year);
                else
                    sAge = sYear.toString() + " " + mContext.getString(R.string.years);

                if (sRestMonths > 0) {
                    if (sRestMonths.toString().matches("1"))
                        sAge += " " + mContext.getString(R.string.and) + " " + sRestMonths.toString() + " " + mContext.getString(R.string.month);
                    else
                        sAge += " " + mContext.getString(R.string.and) + " " + sRestMonths.toString() + " " + mContext.getString(R.string.months);
                }
            } else {
                // Under 12 months the stored check_month string is printed as it is, with the
                // singular word only for "1".
                if (currentJson.getJsonElement("check_month").matches("1"))
                    sAge = currentJson.getJsonElement("check_month") + " " + mContext.getString(R.string.month);
                else
                    sAge = currentJson.getJsonElement("check_month") + " " + mContext.getString(R.string.months);
            }
        } else {
            // Weeks path, reached only by DATE episodes under 24 months or by a date_by value that
            // is neither AGE nor DATE.
            if (currentJson.getJsonElement("check_week").matches("1"))
                sAge = currentJson.getJsonElement("check_week") + " " + mContext.getString(R.string.week);
            else
                sAge = currentJson.getJsonElement("check_week") + " " + mContext.getString(R.string.weeks_m);
        }

        // Only a non-empty icon name is resolved by name to a drawable resource and set as the
        // left drawable of the user name.
        if (!currentJson.getJsonElement("icon").matches("")) {
            holder.textUserName.setCompoundDrawablesWithIntrinsicBounds(CommonHLS.getStringIdentifier(mContext, "drawable", currentJson.getJsonElement("icon")), 0, 0, 0);
        }

        String userName = currentJson.getJsonElement("name_patient");
        // Reformats the stored yyyy-MM-dd date into day, short month name and year.
        String dateEpisode = CommonHLS.getDateTransformUTC(currentJson.getJsonElement("date_init"), "yyyy-MM-dd", "dd MMM yyyy");
        // A dash is shown when the integer height or weight is zero or below; otherwise the stored
        // string is shown with the unit chosen by its type index.
        String heightEpisode = "-";
        if (currentJson.getJsonElementInt("height") > 0)
            heightEpisode = currentJson.getJsonElement("height") + " " + arrayHeight[currentJson.getJsonElementInt("height_type")];
        String weightEpisode = "-";
        if (currentJson.getJsonElementInt("weight") > 0)
            weightEpisode = currentJson.getJsonElement("weight") + " " + arrayWeight[currentJson.getJsonElementInt("weight_type")];
        String circumferenceEpisode = "-";
        // Head circumference takes its unit from the height table and is shown whenever the field
        // is non-empty, even when it holds zero.
        if (!currentJson.getJsonElement("head_circumference").matches(""))
            circumferenceEpisode = currentJson.getJsonElement("head_circumference") + " " + arrayHeight[currentJson.getJsonElementInt("head_circumference_type")];

        String sVelocity = "-";
        // Hidden first because a recycled row may still show the velocity block of an earlier
        // episode; it is shown again only when the velocity is neither "0" nor empty.
        holder.layoutGrowthVelocity.setVisibility(View.GONE);
        if (!currentJson.getJsonElement("growth_velocity").matches("0") && !currentJson.getJsonElement("growth_velocity").matches("")) {
            holder.layoutGrowthVelocity.setVisibility(View.VISIBLE);
            // The converted velocity is labelled with the height unit per year, such as a height
            // unit followed by "/" and the year word.
            sVelocity = CommonHLS.changeHeightMeasure(currentJson.getJsonElement("growth_velocity"), currentJson.getJsonElementInt("height_type"));
            sVelocity += " " + arrayHeight[currentJson.getJsonElementInt("height_type")] + "/" + mContext.getString(R.string.year);
        }

        // The default label is normal with the value in brackets; an alert_imc of 1, 2 or 3 below
        // replaces it with thinness, overweight or obesity.
        String sBMI = "-";
        if (!currentJson.getJsonElement("imc").matches(""))
            sBMI = mContext.getString(R.string.normal) + " (" + currentJson.getJsonElement("imc") + ")";

        // Every measure colour is reset to black before the alert checks; without this, a red tint
        // from a previously bound episode would stay on a recycled row.
        holder.textHeight.setTextColor(mContext.getResources().getColor(R.color.black));
        holder.textWeight.setTextColor(mContext.getResources().getColor(R.color.black));
        holder.textCircumference.setTextColor(mContext.getResources().getColor(R.color.black));
        holder.textBMI.setTextColor(mContext.getResources().getColor(R.color.black));
        holder.textVelocity.setTextColor(mContext.getResources().getColor(R.color.black));
        // Per-field alert flags are read only when count_alerts is positive, so a row with flags
        // set but a zero count shows all measures black and the all-correct message.
        if (currentJson.getJsonElementInt("count_alerts") > 0) {
            if (currentJson.getJsonElementInt("alert_height") > 0)
                holder.textHeight.setTextColor(mContext.getResources().getColor(R.color.google_red_400));
            if (currentJson.getJsonElementInt("alert_weight") > 0)
                holder.textWeight.setTextColor(mContext.getResources().getColor(R.color.google_red_400));
            if (currentJson.getJsonElementInt("alert_head_circumference") > 0)
                holder.textCircumference.setTextColor(mContext.getResources().getColor(R.color.google_red_400));

            if (currentJson.getJsonElementInt("alert_imc") == 1) {
                holder.textBMI.setTextColor(mContext.getResources().getColor(R.color.google_red_400));
                sBMI = mContext.getString(R.string.thinness) + " (" + currentJson.getJsonElement("imc") + ")";
            } else if (currentJson.getJsonElementInt("alert_imc") == 2) {
                holder.textBMI.setTextColor(mContext.getResources().getColor(R.color.google_red_400));
                sBMI = mContext.getString(R.string.overweight) + " (" + currentJson.getJsonElement("imc") + ")";
            } else if (currentJson.getJsonElementInt("alert_imc") == 3) {
                holder.textBMI.setTextColor(mContext.getResources().getColor(R.color.google_red_400));
                sBMI = mContext.getString(R.string.obesity) + " (" + currentJson.getJsonElement("imc") + ")";
            }

            if (currentJson.getJsonElementInt("alert_growth_velocity") > 0)
                holder.textVelocity.setTextColor(mContext.getResources().getColor(R.color.google_red_400));
            // For example, count_alerts 2 shows "2" followed by the possible-alerts text, in red
            // with the siren icon.
            holder.textAlerts.setText(currentJson.getJsonElement("count_alerts") + " " + mContext.getString(R.string.possible_alerts));
            holder.textAlerts.setTextColor(mContext.getResources().getColor(R.color.google_red_400));
            holder.textAlerts.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sirencolor50, 0, 0, 0);
        } else {
            holder.textAlerts.setText(mContext.getString(R.string.indicators_correct));
            holder.textAlerts.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkcolor50, 0, 0, 0);
            holder.textAlerts.setTextColor(mContext.getResources().getColor(R.color.black));
        }

        holder.textUserName.setText(userName);
        holder.textUserMonths.setText(sAge);
        holder.textDateCreation.setText(dateEpisode);
        holder.textHeight.setText(heightEpisode);
        holder.textWeight.setText(weightEpisode);
        holder.textCircumference.setText(circumferenceEpisode);
        holder.textVelocity.setText(sVelocity);
        holder.textBMI.setText(sBMI);

        // A tap opens the episode with details 1 and edit 0, passing the whole JSON row and the
        // user, event and task ids. The listener is replaced on each bind, so a recycled row
        // always opens its current episode.
        holder.layoutEpisode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent iPhysicalTask = new Intent(mContext, PhysicalAreaTaskActivity.class);
                iPhysicalTask.putExtra("json_task", currentJson.getJsonData().toString());
                iPhysicalTask.putExtra("details", 1);
                iPhysicalTask.putExtra("edit", 0);
                iPhysicalTask.putExtra("id_children", currentJson.getJsonElement("id_user"));
                iPhysicalTask.putExtra("id_event", currentJson.getJsonElementInt("id_event"));
                iPhysicalTask.putExtra("id_task", currentJson.getJsonElementInt("id_task"));
                mContext.startActivity(iPhysicalTask);
            }
        });

        // Returning true marks the long click as consumed, so the plain click listener does not
        // fire as well.
        holder.layoutEpisode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setDialogOptions(currentJson);
                return true;
            }
        });

        // Ads go only on rows 0, 4 and 9; other rows hide the container so a recycled ad row does
        // not show a stale empty slot.
        if (position == 0 || position == 4 || position == 9) {
            holder.layoutFacebookAds.setVisibility(View.VISIBLE);

            // Cleared first so a recycled row at an ad position never holds two ad containers.
            holder.layoutFacebookAds.removeAllViews();
            if (position == 0) {
                // If an earlier row still holds this container it is removed there first; adding a
                // view that already has a parent throws IllegalStateException.
                if (mAdsLayoutFirst.getParent() != null)
                    ((ViewGroup) mAdsLayoutFirst.getParent()).removeView(mAdsLayoutFirst);

                holder.layoutFacebookAds.addView(mAdsLayoutFirst);
            } else if (position == 4) {
                // Relies on notifyDataSetChanged having run while the list had more than 4 rows,
                // which is what creates mAdsLayoutSecond.
                if (mAdsLayoutSecond.getParent() != null)
                    ((ViewGroup) mAdsLayoutSecond.getParent()).removeView(mAdsLayoutSecond);

                holder.layoutFacebookAds.addView(mAdsLayoutSecond);
            } else if (position == 9) {
                if (mAdsLayoutThird.getParent() != null)
                    ((ViewGroup) mAdsLayoutThird.getParent()).removeView(mAdsLayoutThird);

                holder.layoutFacebookAds.addView(mAdsLayoutThird);
            }
        } else {
            holder.layoutFacebookAds.setVisibility(View.GONE);
        }

        // Set on every bind, for new and recycled rows alike, so the next reuse of this view finds
        // its holder.
        convertView.setTag(holder);
        return convertView;
    }

    // DIALOG WITH THE EPISODE OPTIONS (EDIT, DETAILS, DELETE)
    private void setDialogOptions(final JSONDBModel currentJson) {
        // CommonHLS.commonDialog builds the dialog from the given layout, and the three option
        // views are looked up inside it.
        final Dialog dialogOptions = CommonHLS.commonDialog(mContext, R.layout.dialog_episode_options);
        final TextView textOptionEdit = (TextView) dialogOptions.findViewById(R.id.textOptionEdit);
        TextView textOptionDetails = (TextView) dialogOptions.findViewById(R.id.textOptionDetails);
        TextView textOptionDelete = (TextView) dialogOptions.findViewById(R.id.textOptionDelete);

        textOptionEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The options dialog is closed before the activity starts so it does not remain
                // showing behind it.
                dialogOptions.dismiss();
                Intent iPhysicalTask = new Intent(mContext, PhysicalAreaTaskActivity.class);
                iPhysicalTask.putExtra("json_task", currentJson.getJsonData().toString());
                iPhysicalTask.putExtra("details", 1);
                // The only difference from the details option is that edit is 1.
                iPhysicalTask.putExtra("edit", 1);
                iPhysicalTask.putExtra("id_children", currentJson.getJsonElement("id_user"));
                iPhysicalTask.putExtra("id_event", currentJson.getJsonElementInt("id_event"));
                iPhysicalTask.putExtra("id_task", currentJson.getJsonElementInt("id_task"));
                mContext.startActivity(iPhysicalTask);
            }
        });
        textOptionDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogOptions.dismiss();
                Intent iPhysicalTask = new Intent(mContext, PhysicalAreaTaskActivity.class);
                iPhysicalTask.putExtra("json_task", currentJson.getJsonData().toString());
                iPhysicalTask.putExtra("details", 1);
                iPhysicalTask.putExtra("edit", 0);
                iPhysicalTask.putExtra("id_children", currentJson.getJsonElement("id_user"));
                iPhysicalTask.putExtra("id_event", currentJson.getJsonElementInt("id_event"));
                iPhysicalTask.putExtra("id_task", currentJson.getJsonElementInt("id_task"));
                mContext.startActivity(iPhysicalTask);
            }
        });
        textOptionDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(mContext.getResources().getString(R.string.delete_task))
                        .setTitle(mContext.getResources().getString(R.string.attention))
                        .setPositiveButton(mContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both the confirmation and the options dialog close before the
                                // request starts.
                                dialog.cancel();
                                dialogOptions.dismiss();

                                // The request carries the platform parameters for a delete action
                                // plus the event and task ids as strings; the reply is handled in
                                // saveAsyncModifications.onPostExecute.
                                List<NameValuePair> params = CommonHLS.getPlatformParams(mContext, "delete");
                                params.add(new BasicNameValuePair("id_event", currentJson.getJsonElement("id_event")));
                                params.add(new BasicNameValuePair("id_task", currentJson.getJsonElement("id_task")));
                                // BORREMOS LA TAREA
                                new saveAsyncModifications(mContext, "events", params).execute();
                            }
                        })
                        .setNegativeButton(mContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        dialogOptions.show();
    }

    // ASYNCTASK PARA GUARDAR LOS RESULTADOS
    public class saveAsyncModifications extends HLSAsyncTask {
        Integer position;
        public saveAsyncModifications(Context c, String sController, List<NameValuePair> controllerParams) {
            super(c, sController, controllerParams);
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // result is the JSON array filled by HLSAsyncTask, and only its first object is read.
            // An error of 0 with a positive data.id triggers a reload; a non-zero error, an empty
            // array or any exception opens the not-working screen. The progress dialog is
            // dismissed on every path.
            try {
                if (result.length() > 0) {
                    JSONObject currentJsonObject = result.getJSONObject(0);
                    if (currentJsonObject.getInt("error") == 0) {
                        // The reload casts mContext to KidsActivity, so a delete from an adapter
                        // built with any other context ends in the catch block below.
                        if (currentJsonObject.getJSONObject("data").getInt("id") > 0) {
                            ((KidsActivity) mContext).reloadEvents();
                        }
                    } else {
                        CommonHLS.runNotWorkingActivity(mContext);
                    }
                } else {
                    CommonHLS.runNotWorkingActivity(mContext);
                }
                progressDialog.dismiss();
            } catch(Exception e) {
                CommonHLS.runNotWorkingActivity(mContext, e);
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Creates the second and third ad containers the first time the list passes 4 or 9 rows.
        // The null checks keep each ad from loading twice, and a list that later shrinks keeps its
        // containers. For example, growing from 3 to 6 rows loads only the second ad, and a later
        // growth to 10 loads the third.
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
}
