/*
 * Fills an event row with the event's title, its date and time joined as "date at time", and its
 * library.
 */
package com.pritetor.cmradapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetor.cteventsmanager.CTEvent;
import com.pritetor.huntingca.R;

import java.util.List;

public class CMREventsAdapter extends ArrayAdapter<CTEvent> {
    Context context;
    int resource;
    String response;
    public CMREventsAdapter(Context context, int resource, List<CTEvent> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CTEvent event = getItem(position);
        LinearLayout mainLayout;   
        // New rows inflate the constructor's layout resource into a wrapper LinearLayout, and
        // recycled rows are cast back to that LinearLayout and refilled, so the resource must
        // contain the eventTitle, eventDateTime and eventLocationType views.
        if (convertView == null) {
            mainLayout = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(resource, mainLayout, true);
        }
else {
            mainLayout = (LinearLayout) convertView;
        }
        TextView title = mainLayout
                .findViewById(R.id.eventTitle);
        TextView eventDateTime = mainLayout.findViewById(R.id.eventDateTime);
        TextView eventLocationType = mainLayout.findViewById(R.id.eventLocationType);
        title.setText(event.title);
        eventDateTime.setText(event.date + " at " + event.time);
        eventLocationType.setText(event.library);
        return mainLayout;
    }
}
