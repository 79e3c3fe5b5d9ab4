/*
 * Shows the library's digital resources as a list built from the "digitalServices" array of the
 * configuration JSON, and opens a resource's URL in a custom tab when its row is tapped. onCreate
 * parses each entry into a CMRDigitalService kept in mServices. The same list backs
 * FeaturedDatabasesAdapter, so a tapped position indexes straight into it. Each tap and each
 * resume logs an analytics event.
 */
package com.pritetor.capiraready;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pritetor.cmractivities.CMRBaseActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedDatabasesActivity extends CMRBaseActivity {
    ListView mServicesListView;
    ArrayList<CMRDigitalService> mServices = null;
    FeaturedDatabasesAdapter mArrayAdapter;
    JSONArray mServicesArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view and the inflated list layout are in place before super.onCreate is
        // called, and mSearchView is touched only after it returns.
        setContentView(R.layout.activity_main);
        screenName = getResources().getString(R.string.screen_digital_resources);

        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_list);
        stub.inflate();


        super.onCreate(savedInstanceState);

        mSearchView.setVisibility(View.GONE);

        mServicesListView = findViewById(R.id.listView);
        mServices = new ArrayList<CMRDigitalService>();

        mServicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    // Any failure here, such as an unparsable URL, is printed and the tap is
                    // ignored.
                    CMRDigitalService service = mServices.get(position);
                    Bundle analyticsBundle = new Bundle();
                    analyticsBundle.putString("name", service.serviceName);

                    mFirebaseAnalytics.logEvent("digital_resources", analyticsBundle);

                    customTabsIntent.launchUrl(FeaturedDatabasesActivity.this, Uri.parse(service.serviceURL));
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        mServicesListView.requestFocus();

        try {
            // A missing or non-array "digitalServices" value yields null, which leaves the list
            // empty.
            mServicesArray = configLibraryInformation.optJSONArray("digitalServices");

            if (mServicesArray != null) {
                for (int i=0; i < mServicesArray.length(); i++) {
                    // getJSONObject throws if an element is not an object; the catch below then
                    // ends parsing and keeps the services added so far.
                    JSONObject jsonObject = mServicesArray.getJSONObject(i);

                    CMRDigitalService service = new CMRDigitalService();

                    // optString gives an empty string for absent keys, so every field set here is
                    // non-null.
                    service.serviceName = jsonObject.optString("name");
                    service.serviceImage = jsonObject.optString("image");
                    service.serviceDescription = jsonObject.optString("description");

                    service.serviceURL = jsonObject.optString("url");

                    mServices.add(service);
                }
            }
        }catch(JSONException ex) {
            Log.e("Featured Databases", ex.toString());
        }

        // The library "code" is passed on so that the adapter can build each icon's URL.
        mArrayAdapter = new FeaturedDatabasesAdapter(FeaturedDatabasesActivity.this, R.layout.cell_digitalservice, mServices, configLibraryInformation.optString("code"));

        mServicesListView.setAdapter(mArrayAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Digital Resources");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Digital Resources");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }
}
