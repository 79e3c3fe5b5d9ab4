/*
 * Shows the library information screen inside the shared activity frame with the search view
 * hidden. It logs a screen view on each resume and opens the configured hours page in a custom tab
 * when the user asks for it.
 */
package com.pritetor.capiraready;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import com.pritetor.cmractivities.CMRBaseActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public class LibraryInformationActivity extends CMRBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        stub = findViewById(R.id.includeLayout);

        stub.setLayoutResource(R.layout.layout_libraryinformation);

        stub.inflate();

        screenName = getResources().getString(R.string.screen_library_information);

        super.onCreate(savedInstanceState);

        mSearchView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Library Information");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Library Information");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void onHours(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("name", "Hours");

        mFirebaseAnalytics.logEvent("user_interaction", bundle);

        // This needs a "websites" object in the configuration: optJSONObject returns null when it
        // is absent, and calling optString on null throws. A missing "hours" key gives an empty
        // URI.
        customTabsIntent.launchUrl(LibraryInformationActivity.this, Uri.parse(configLibraryInformation.optJSONObject("websites").optString("hours")));
    }
}
