/*
 * Turns a list of JamRoomWebObject into rows showing the room's name, distance in kilometres and
 * session price in rupees. Tapping a row starts JamRoomDetailsActivity with the room's code under
 * the "code" extra. Each getView call inflates a fresh listitem_nearby_jamroom row instead of
 * reusing convertView. A FragmentManager is kept alongside the context and the list.
 */
package com.dralara.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dralara.JamRoomDetailsActivity;
import com.dralara.R;
import com.dralara.webobjects.JamRoomWebObject;

import java.util.List;

public class NearbyJamRoomsArrayAdapter extends ArrayAdapter<JamRoomWebObject> {
    private Context context;
    /**
     * getView reads items from this list by position, so it must be the same list given to the
     * superclass.
     */
    private List<JamRoomWebObject> list;
    private FragmentManager fragmentManager;

    public NearbyJamRoomsArrayAdapter(Context context, int resource, List<JamRoomWebObject> objects, FragmentManager fragmentManager) {
        super(context, resource, objects);
        this.context = context;
        this.list = objects;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.listitem_nearby_jamroom, null);
        TextView jamroom_name = (TextView) view.findViewById(R.id.jamroom_name);
        TextView jamroomDistanceInKM = (TextView) view.findViewById(R.id.jamroomDistanceInKM);
        TextView jamroomPrice = (TextView) view.findViewById(R.id.jamroomPrice);
        JamRoomWebObject jamRoomWebObject = list.get(position);
        jamroom_name.setText(jamRoomWebObject.getName());
        // The distance is joined as text with a " KM" suffix. For example, a value of 2.5 is shown
        // as "2.5 KM".
        jamroomDistanceInKM.setText(jamRoomWebObject.getDistanceInKm() + " KM");
        jamroomPrice.setText("Session Cost: \u20b9 "+jamRoomWebObject.getPricing());
        // Copied into a final local so the click listener below can capture this row's code after
        // getView returns.
        final String code = jamRoomWebObject.getCode();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, JamRoomDetailsActivity.class);
                i.putExtra("code", code);
                // The stored context starts the details screen, so it must be able to launch
                // activities.
                context.startActivity(i);
            }
        });

        return view;
    }
}
