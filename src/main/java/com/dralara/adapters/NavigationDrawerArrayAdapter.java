/*
 * Shows each string of the given array as one navigation drawer row, using the
 * listitem_navigation_drawer layout.
 */
package com.dralara.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dralara.R;

public class NavigationDrawerArrayAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * getView reads the row text from this array by position.
     */
    private String[] navigationDrawerItemArray;

    public NavigationDrawerArrayAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        this.context = context;
        this.navigationDrawerItemArray = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with no parent and attachToRoot false. A new view is built on every call, and
        // convertView is not reused.
        View view = layoutInflater.inflate(R.layout.listitem_navigation_drawer, null, false);
        TextView tvNavigationDrawerItem = (TextView) view.findViewById(R.id.tvNavigationDrawerItem);
        tvNavigationDrawerItem.setText(navigationDrawerItemArray[position]);

        return view;
    }
}
