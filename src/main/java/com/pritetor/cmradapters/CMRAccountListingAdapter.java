/*
 * Renders one row per saved patron account with name, expiry, barcode and home library, and tags
 * the row's remove button with its position. The home library code is turned into a display name
 * by searching the pickupLocations object in config.json, which is read again for every row drawn.
 */
package com.pritetor.cmradapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.ctutilities.CTConfigurationManager;
import com.pritetor.huntingca.R;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CMRAccountListingAdapter extends ArrayAdapter<CTPatronAccount> {

    int resource;
    String response;
    Context mContext;
    public CMRAccountListingAdapter(Context context, int resource, List<CTPatronAccount> items) {
        super(context, resource, items);
        this.resource = resource;
        this.mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CTPatronAccount accountInfo = getItem(position);
        LinearLayout mainLayout;
        if (convertView == null) {
            mainLayout = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(resource, mainLayout, true);
        }
        else {
            // Recycled rows are reused as they are, and every field below is rewritten.
            mainLayout = (LinearLayout) convertView;
        }
        TextView patronName = mainLayout.findViewById(R.id.patronName);
        TextView patronExpiration = mainLayout.findViewById(R.id.patronExpiration);
        TextView patronBarcode = mainLayout.findViewById(R.id.patronBarcode);
        TextView patronHomeLibrary = mainLayout.findViewById(R.id.patronHomeLibrary);
        LinearLayout deleteButton = mainLayout.findViewById(R.id.btnRemove);
        patronName.setText(accountInfo.name);
        patronExpiration.setText(mContext.getResources().getString(R.string.expires) + ": " + accountInfo.expirationDate);
        patronBarcode.setText(mContext.getResources().getString(R.string.barcode) + ": " + accountInfo.barcode);
        CTConfigurationManager configMgr = new CTConfigurationManager(mContext);
        String libName = "";
        try {
            JSONObject configObject = configMgr.JSONConfigurationFileAsObject("config.json");
            JSONObject libraries = configObject.getJSONObject("pickupLocations");
            // Looks for the key whose value equals the account's home library code, ignoring case:
            // for pickupLocations {"Main": "mb"} and the code "MB" the label is Main. With several
            // matches the last one found wins, and with none the label stays empty.
            Iterator<String> keys = libraries.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                if (libraries.getString(key).equalsIgnoreCase(accountInfo.homeLibrary)){
                    libName = key;
                }
                System.out.println( "Key: " + key);
            }
        } catch (JSONException e) {
            // Missing or malformed configuration falls back to showing the raw code.
            libName = accountInfo.homeLibrary;
        }
        patronHomeLibrary.setText(mContext.getResources().getString(R.string.home_library) + ": " + libName);
        // The position tag lets a click handler that reads the tag tell which account's row the
        // button belongs to.
        deleteButton.setTag(position);
        return mainLayout;
    }
}
