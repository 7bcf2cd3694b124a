/*
 * Binds child records to list rows that show the full name with surname, a link-status line and an
 * icon. Tapping a row passes that child's JSON data to the hosting KidsActivity's
 * showCreateChildren, so the context must be that activity.
 */
package com.pelnenex.percentiles.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.JSONDBModel;

import java.util.ArrayList;

public class ChildrenJSONAdapter extends ArrayAdapter<JSONDBModel> {
    Context mContext;
    ArrayList<JSONDBModel> jsonList;

    public ChildrenJSONAdapter(Context context, ArrayList<JSONDBModel> jsonList) {
        // Only the row layout goes to the superclass, so getCount and getView read jsonList, not
        // ArrayAdapter's own list.
        super(context, R.layout.list_row_childs);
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_childs, parent, false);
            holder = new ViewHolder();
            holder.textFullName = (TextView) convertView.findViewById(R.id.textFullName);
            holder.textLinks = (TextView) convertView.findViewById(R.id.textLinks);
            holder.layoutChild = (RelativeLayout) convertView.findViewById(R.id.layoutChild);
            holder.imageIconChild = (ImageView) convertView.findViewById(R.id.imageIconChild);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textFullName.setText(currentJson.getJsonElement("full_name") + " " + currentJson.getJsonElement("surname"));
        // The link line is hidden first. is_master equal to "0" shows linked by code. Otherwise a
        // links count above 0 picks the singular text for 1 or the plural for more, and formats
        // the count into it; 3 gives the users_linked text filled with "3".
        holder.textLinks.setVisibility(View.GONE);
        if (currentJson.getJsonElement("is_master").matches("0")) {
            holder.textLinks.setVisibility(View.VISIBLE);
            holder.textLinks.setText(mContext.getString(R.string.linked_by_code));
        } else if (currentJson.getJsonElementInt("links") > 0) {
            holder.textLinks.setVisibility(View.VISIBLE);
            String sTextLinked = mContext.getString(R.string.user_linked);
            if (currentJson.getJsonElementInt("links") > 1)
                sTextLinked = mContext.getString(R.string.users_linked);
            holder.textLinks.setText(String.format(sTextLinked, currentJson.getJsonElement("links")));
        }
        // "icon" is the name of a drawable resource, resolved at runtime. An empty name shows the
        // row's default icon, so a recycled row does not keep another child's.
        if (!currentJson.getJsonElement("icon").matches(""))
            holder.imageIconChild.setImageResource(CommonHLS.
                    getStringIdentifier(mContext, "drawable", currentJson.getJsonElement("icon")));
        else
            holder.imageIconChild.setImageResource(R.drawable.baby1100);

        // The context is cast to KidsActivity on every tap, so this adapter works only inside that
        // activity.
        holder.layoutChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((KidsActivity) mContext).showCreateChildren(currentJson.getJsonData());
            }
        });
        // The holder is stored on every bind, so the recycled branch above can read it back.
        convertView.setTag(holder);
        return convertView;
    }

    private class ViewHolder {
        TextView textFullName, textLinks;
        RelativeLayout layoutChild;
        ImageView imageIconChild;
    }
}
