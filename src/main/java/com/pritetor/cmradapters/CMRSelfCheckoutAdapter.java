/*
 * Shows one row per checkout attempt from the self-checkout screen, reading the Bundle keys
 * success, title, dueDate and barcode that the screen stores for each result.
 */
package com.pritetor.cmradapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetor.huntingca.R;

import java.util.List;

public class CMRSelfCheckoutAdapter extends ArrayAdapter<Bundle> {
    Context context;
    int resource;
    String response;
    public CMRSelfCheckoutAdapter(Context context, int resource, List<Bundle> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Bundle checkoutResult = getItem(position);
        LinearLayout mainLayout;
        if (convertView == null) {
            mainLayout = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(resource, mainLayout, true);
        }
        else {
            mainLayout = (LinearLayout) convertView;
        }
        TextView title = mainLayout
                .findViewById(R.id.checkoutTitle);
        TextView status = mainLayout.findViewById(R.id.checkoutDueDate);
        // Successful rows show title and due date on white, and the white is set explicitly
        // because a recycled row may still carry the red of a failed one.
        if(checkoutResult.getBoolean("success")) {
            title.setText(checkoutResult.getString("title"));
            status.setText(checkoutResult.getString("dueDate"));
            mainLayout.setBackgroundColor(Color.WHITE);
        }
        else {
            // Failed rows turn red and show a fixed message plus the barcode that was tried.
            mainLayout.setBackgroundColor(Color.parseColor("#FFB2B2"));
            title.setText("Unable to Checkout");
            status.setText(checkoutResult.getString("barcode"));
        }
        return mainLayout;
    }
}
