/*
 * Shows one row per linked tutor with its full name and a remove icon. Tapping the icon opens a
 * yes/no dialog, and yes passes the row's "id_patient" and "id" to KidsActivity.deleteUserLink.
 * The adapter reads rows only from the jsonList it was given, so the caller keeps that list, and
 * changes to it show once the list redraws.
 */
package com.pelnenex.percentiles.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.library.JSONDBModel;

import java.util.ArrayList;

/**
 * List adapter for the tutors linked to a child (its "users_linked"). The remove control unlinks
 * the tutor after a confirmation, which requires the context to be a KidsActivity.
 */
public class TutorsJSONAdapter extends ArrayAdapter<JSONDBModel> {
    Context mContext;
    ArrayList<JSONDBModel> jsonList;

    public TutorsJSONAdapter(Context context, ArrayList<JSONDBModel> jsonList) {
        // The parent gets no backing items, so getCount and getView below read jsonList directly
        // instead of the ArrayAdapter's own storage.
        super(context, R.layout.list_row_tutors);
        mContext = context;
        this.jsonList = jsonList;
    }

    @Override
    public int getCount() {
        return jsonList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONDBModel currentJson = jsonList.get(position);
        // A recycled row is reused when the list offers one. Its click listener is replaced below
        // on every bind, so an old row never acts on the tutor it showed before.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_tutors, parent, false);
        ((TextView) convertView.findViewById(R.id.textTutorName)).setText(currentJson.getJsonElement("full_name"));
        ImageView imageDeleteTutor = (ImageView) convertView.findViewById(R.id.imageDeleteTutor);
        // currentJson is final and captured here, so the dialog always acts on the tutor bound to
        // this row at the time it was drawn.
        imageDeleteTutor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(mContext.getString(R.string.delete_tutor))
                        .setTitle(mContext.getString(R.string.attention))
                        .setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog is closed before the unlink call, so it is gone
                                // whatever deleteUserLink does next.
                                dialog.cancel();
                                ((KidsActivity) mContext).deleteUserLink(currentJson.getJsonElement("id_patient"), currentJson.getJsonElement("id"));
                            }
                        }).setNegativeButton(mContext.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });
        return convertView;
    }
}
