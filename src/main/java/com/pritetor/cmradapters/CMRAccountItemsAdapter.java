/*
 * Renders one list row for a patron's holds, checkouts or bills, choosing the cell layout and the
 * fields from the runtime type of each item. Holds and checkouts show a title cut to 150
 * characters and a status, with background colours for ready, frozen and overdue items. Any other
 * item is treated as a CTBillItem and shows its description and amount.
 */
package com.pritetor.cmradapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTBillItem;
import com.pritetor.ctaccountsmanager.CTCheckoutItem;
import com.pritetor.ctaccountsmanager.CTHoldItem;
import com.pritetor.huntingca.R;

import java.util.List;

public class CMRAccountItemsAdapter extends ArrayAdapter<Object> {

    private Context context;
    private int resource;
    private String response;
    public CMRAccountItemsAdapter(Context context, int resource, List<Object> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        LinearLayout mainLayout;
        // Both branches build a fresh row and inflate the cell that matches this item's type, so a
        // recycled view of a different cell type is never reused for it.
        if (convertView == null) {
            mainLayout = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (item instanceof CTHoldItem){
                vi.inflate(R.layout.cell_hold, mainLayout, true);
            }
            else if (item instanceof CTCheckoutItem){
                vi.inflate(R.layout.cell_checkout, mainLayout, true);
            }
            else {
                vi.inflate(R.layout.cell_bills, mainLayout, true);
            }
        }
        else {
            mainLayout = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (item instanceof CTHoldItem){
                vi.inflate(R.layout.cell_hold, mainLayout, true);
            }
            else if (item instanceof CTCheckoutItem){
                vi.inflate(R.layout.cell_checkout, mainLayout, true);
            }
            else {
                vi.inflate(R.layout.cell_bills, mainLayout, true);
            }
        }
        TextView title = mainLayout
                .findViewById(R.id.lblTitle);
        TextView status = mainLayout.findViewById(R.id.lblStatus);
        LinearLayout cellLayout = mainLayout.findViewById(R.id.mainLayout);
        if (item instanceof CTHoldItem){
            CTHoldItem holdItem = (CTHoldItem)item;
            // Titles over 150 characters keep the first 150 plus an ellipsis, so a 200-character
            // title shows as 153 characters.
            title.setText(holdItem.title.length() > 150 ? holdItem.title.substring(0, 150) + "..." : holdItem.title);
            status.setText(holdItem.status);
            if (holdItem.isReady){
                cellLayout.setBackgroundColor(Color.parseColor("#c6ffa1"));
            }
            // Frozen is checked after ready, so a hold that is both gets the frozen colour.
            if (holdItem.isFrozen){
                cellLayout.setBackgroundColor(Color.parseColor("#cfdeff"));
            }
        }
        else if (item instanceof CTCheckoutItem){
            CTCheckoutItem checkoutItem = (CTCheckoutItem)item;
            title.setText(checkoutItem.title.length() > 150 ? checkoutItem.title.substring(0, 150) + "..." : checkoutItem.title);
            status.setText(checkoutItem.status);
            if (checkoutItem.isOverdue){
                cellLayout.setBackgroundColor(Color.parseColor("#FFB2B2"));
            }
            // A non-empty checkout date replaces the status text set just above.
            if (checkoutItem.checkoutDate.length() > 0){
                status.setText("Checked Out: " + checkoutItem.checkoutDate);
            }
        }
        else {
            // Any item that is neither a hold nor a checkout is cast to CTBillItem; any other type
            // would throw ClassCastException here.
            CTBillItem billItem = (CTBillItem)item;
            title.setText(billItem.description);
            status.setText(billItem.amount);
        }
        return mainLayout;
    }
}
