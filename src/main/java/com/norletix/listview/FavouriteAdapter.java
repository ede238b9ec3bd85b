/*
 * Binds each FavouriteListViewItem to a favourite_row view. It reuses the recycled row when the
 * list offers one and inflates a new row otherwise. The layout id passed to the constructor only
 * reaches the superclass, because getView always inflates favourite_row.
 */
package com.norletix.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norletix.app.R;

import java.util.List;

/**
 * Shows each favourite market in a favourite_row: its icon and its name.
 */
public class FavouriteAdapter extends ArrayAdapter<FavouriteListViewItem> {

    public FavouriteAdapter(Context context, int resource, List<FavouriteListViewItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.favourite_row, parent, false);
        }
        // Both child views are looked up again on every call, since no holder is kept on the row.
        FavouriteListViewItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.favourite_row_icon)).setImageResource(item.getIcon());
        ((TextView) row.findViewById(R.id.favourite_row_name)).setText(item.getName());
        return row;
    }
}
