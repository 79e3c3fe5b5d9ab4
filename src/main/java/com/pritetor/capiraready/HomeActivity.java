/*
 * Runs the home screen: it inflates the home layout into the shared activity frame, asks for
 * camera permission when it is missing, and routes its buttons to the account, catalog search,
 * events, digital library card, library information and digital resources screens. Each resume
 * logs a screen view. Each resume also sends the device registration again with the configured
 * library code.
 */
package com.pritetor.capiraready;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;

import androidx.core.app.ActivityCompat;

import com.pritetor.cmractivities.CMRAccountMenuActivity;
import com.pritetor.cmractivities.CMRBaseActivity;
import com.pritetor.cmractivities.CMRDigitalLibraryCardActivity;
import com.pritetor.cmractivities.CMREventsActivity;
import com.pritetor.cmractivities.CMRSearchCatalogActivity;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.List;

public class HomeActivity extends CMRBaseActivity {
    /**
     * These are the permissions checked and requested at startup; only camera is listed.
     */
    String[] PERMISSIONS = {Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view and the home layout are in place before super.onCreate is called.
        setContentView(R.layout.activity_main);
        stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_home);
        stub.inflate();

        screenName = getResources().getString(R.string.screen_welcome);

        super.onCreate(savedInstanceState);

        // Request code 1 identifies this camera request; when every permission is already granted,
        // nothing is asked.
        if(!hasPermissions(this, PERMISSIONS)){
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Welcome");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Welcome");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        // This runs on every resume, and an empty or missing library code makes the registration a
        // no-op.
        FirebaseServerUtilities.sendRegistrationToServer(this, configLibraryInformation.optString("code", ""));
    }

    public void onAccount(View v) {
        Intent accountIntent = new Intent(HomeActivity.this, CMRAccountMenuActivity.class);
        startActivity(accountIntent);
    }

    public void onSearchCatalog(View v) {
        Intent searchIntent = new Intent(this, CMRSearchCatalogActivity.class);
        startActivity(searchIntent);
    }

    public void onEventCalendar(View v) {
        JSONObject websites = configLibraryInformation.optJSONObject("websites");
        String calendarURL = websites == null ? "" : websites.optString("calendar");

        // No "websites" or an empty "calendar" website falls back to the in-app events screen.
        if (calendarURL.length() > 0) {
            Bundle bundle = new Bundle();
            bundle.putString("name", "Event Calendar (Webpage)");

            // Only the web calendar path logs an interaction event; the in-app screen does not.
            mFirebaseAnalytics.logEvent("user_interaction", bundle);

            customTabsIntent.launchUrl(HomeActivity.this, Uri.parse(calendarURL));
        } else {
            Intent calendarIntent = new Intent(HomeActivity.this, CMREventsActivity.class);
            startActivity(calendarIntent);
        }
    }

    public void onDigitalLibraryCard(View v) {
        // The three checks are separate ifs, and each one asks for the account count again rather
        // than branching on a single value.
        if (accountManager.numberOfAccounts() == 0) {
            Log.e("viewrecord", "0 accounts");
            // The user is only shown a message; no card screen opens when there are zero accounts.
            showAccountConfigurationMessage();
        }

        if (accountManager.numberOfAccounts() == 1) {
            Log.e("viewrecord", "More accounts");
            // The account is serialized to JSON with Gson and passed under "CHOSENACCOUNT" for the
            // card screen to read.
            CTPatronAccount chosenAccount = accountManager.getAllStoredAccounts().get(0);
            Intent digitalLibraryCardIntent = new Intent(HomeActivity.this, CMRDigitalLibraryCardActivity.class);
            digitalLibraryCardIntent.putExtra("CHOSENACCOUNT", new Gson().toJson(chosenAccount));
            startActivity(digitalLibraryCardIntent);
        }

        if (accountManager.numberOfAccounts() > 1) {
            List<CTPatronAccount> accounts = accountManager.getAllStoredAccounts();

            // Names are copied in list order, so a dialog position matches the account at that
            // index.
            CharSequence[] accountNames = new CharSequence[accounts.size()];
            for (int i=0; i < accounts.size(); i++) {
                accountNames[i] = accounts.get(i).name;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setTitle(getResources().getString(R.string.pick_account));

            builder.setItems(accountNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.e("viewrecord", "More accounts");
                    // The list is fetched again at click time and indexed by the tapped position,
                    // e.g. tapping the second name picks get(1).
                    CTPatronAccount chosenAccount = accountManager.getAllStoredAccounts().get(which);
                    Intent digitalLibraryCardIntent = new Intent(getApplicationContext(), CMRDigitalLibraryCardActivity.class);
                    digitalLibraryCardIntent.putExtra("CHOSENACCOUNT", new Gson().toJson(chosenAccount));
                    startActivity(digitalLibraryCardIntent);
                }
            });
            // Choosing an account opens its card; dismissing the dialog opens nothing.
            builder.show();
        }
    }

    public void onLibraryInformation(View v) {
        Intent libraryInformationIntent = new Intent(HomeActivity.this, LibraryInformationActivity.class);
        startActivity(libraryInformationIntent);
    }


    public void onDigitalResources(View v) {
        Intent featuredDatabases = new Intent(HomeActivity.this, FeaturedDatabasesActivity.class);
        startActivity(featuredDatabases);
    }
    /**
     * Returns false at the first permission that is not granted. A null context, a null array or
     * an empty array all count as granted.
     */
    public static boolean hasPermissions(Context context, String... permissions){
        if (context != null && permissions != null){
            for (String permission : permissions){
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
                    return false;
                }
            }
        }
        return true;
    }

}
