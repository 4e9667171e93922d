/*
 * Supplies the dashboard GridView with one centred text cell per string of the activity_000_titles
 * array, loaded once in the constructor. attach() puts the adapter on the grid, and clear() swaps
 * in an empty array so the grid shows nothing after the refresh.
 */
package com.talritor.com;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

/**
 * The dashboard's cells: one label per entry of activity_000_titles.
 */
class GridAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Not final because clear() replaces it; getCount, getItem and getView all read whichever
     * array is current.
     */
    private String[] titles;

    GridAdapter(Dashboard_000 activity) {
        inflater = LayoutInflater.from(activity);
        titles = activity.getResources().getStringArray(R.array.activity_000_titles);
    }

    /** Binds this adapter to the activity's grid. */
    void attach(Dashboard_000 activity) {
        GridView gridview = (GridView) activity.findViewById(R.id.gridview);
        gridview.setAdapter(this);
    }

    /** Drops the labels; the grid shows no cells afterwards. */
    void clear() {
        // An empty array rather than null, so getCount returns 0 and getView is never asked for a
        // cell.
        titles = new String[0];
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is; only a freshly inflated cell gets centred, so the
        // gravity is set once per view.
        TextView label = (TextView) convertView;
        if (label == null) {
            label = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            label.setGravity(Gravity.CENTER);
        }
        label.setText(titles[position]);
        return label;
    }
}
