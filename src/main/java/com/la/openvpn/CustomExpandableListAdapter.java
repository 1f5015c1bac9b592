/*
 * Feeds an ExpandableListView with servers grouped by country. Each CountryWise entry becomes a
 * group row showing its long country name. Each ConfigModel in that entry's list becomes a child
 * row showing the server's IP and ping. Both kinds of row go through row(), which inflates a stock
 * one-line Android layout only when no recycled view is passed in, then sets its text1 field.
 */
package com.la.openvpn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.la.openvpn.model.ConfigModel;
import com.la.openvpn.model.CountryWise;

import java.util.ArrayList;

public class CustomExpandableListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    /**
     * Kept by reference, not copied, so counts and rows follow whatever the list holds each time
     * the view asks.
     */
    private final ArrayList<CountryWise> listOfCountry;

    public CustomExpandableListAdapter(Context context, ArrayList<CountryWise> listOfCountry) {
        this.context = context;
        this.listOfCountry = listOfCountry;
    }

    @Override
    public int getGroupCount() {
        return listOfCountry.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return listOfCountry.get(groupPosition).getListOfData().size();
    }

    @Override
    public CountryWise getGroup(int groupPosition) {
        return listOfCountry.get(groupPosition);
    }

    @Override
    public ConfigModel getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getListOfData().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Ids are plain positions, so they repeat across groups and shift when the list changes;
     * hasStableIds reports this.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_expandable_list_item_1, convertView, parent,
                getGroup(groupPosition).getCountryLong());
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ConfigModel cm = getChild(groupPosition, childPosition);
        return row(android.R.layout.simple_list_item_1, convertView, parent,
                String.format("%s  Ping %sms", cm.getIp(), cm.getPing()));
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View row(int layout, View convertView, ViewGroup parent, String text) {
        // A recycled view already holds the layout's text1 view, so only its text is replaced;
        // both stock layouts used here contain android.R.id.text1.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(text);
        return convertView;
    }
}
