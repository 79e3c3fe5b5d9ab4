/*
 * Lets the user place a request for one search result, choosing which stored account, pickup
 * location and volume to use. onCreate parses the item from the ITEM extra and fills three
 * spinners: volumes from the item, accounts from the account manager, and pickup locations from
 * the library config, with a parallel list of location codes. Choosing an account preselects that
 * account's pickup library. onRequestItem sends the chosen values to the account manager, which
 * answers through didFailWithError or itemRequestSuccessful.
 */
package com.pritetor.cmractivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.huntingca.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * Viewcontroller for requesting items.
 */
public class CMRRequestItemActivity extends CMRBaseActivity implements CTAccountManager.CTAccountRequestListener {
    WebView webView;
    Spinner spnrAccounts,spnrLocation,spnrVolumes;
    Button btnRequest;
    TextView txtTitle;
    JSONArray jsonItems = null;
    /**
     * Location codes in the same order as the names in the location spinner, so a spinner position
     * picks the code at the same index.
     */
    ArrayList<String> pickupLocationCodes = new ArrayList<>();
    SharedPreferences preferences;

    CTSearchResult displayItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        screenName = getResources().getString(R.string.screen_request_item);
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.dialog_requestitem);
        stub.inflate();
        super.onCreate(savedInstanceState);
        mSearchView.setVisibility(View.GONE);
        spnrAccounts = findViewById(R.id.accountSpinner);
        spnrLocation = findViewById(R.id.pickupSpinner);
        spnrVolumes = findViewById(R.id.volumeSpinner);
        Bundle bundle = getIntent().getExtras();

        displayItem = new Gson().fromJson(bundle.getString("ITEM") ,CTSearchResult.class);
        ArrayAdapter<String> volumesAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,displayItem.getVolumeLabels());
        volumesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnrVolumes.setAdapter(volumesAdapter);
        ArrayList<String> pickupLocations = new ArrayList<>();
        ArrayList<String> accountList = new ArrayList<>();
        // Account names follow the order getAllStoredAccounts returns; spinner positions are later
        // used as indexes into a fresh call of it, so both rely on that order staying the same.
        for (CTPatronAccount account : accountManager.getAllStoredAccounts()) {
            accountList.add(account.name);
        }
        try {
            // Each key of the pickupLocations object becomes a display name and its value the
            // code, e.g. a key "Main" with value "M1" adds "Main" and "M1" at the same index. A
            // JSON error stops the loop and is only printed, keeping whatever pairs were added so
            // far.
            for (int i = 0; i < configLibraryInformation.getJSONObject("pickupLocations").names().length(); i++) {
                pickupLocations.add(configLibraryInformation.getJSONObject("pickupLocations").names().getString(i));
                pickupLocationCodes.add(configLibraryInformation.getJSONObject("pickupLocations").getString(pickupLocations.get(i)));
            }
        } catch (JSONException e) { e.printStackTrace(); }

        ArrayAdapter<String> accountsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accountList);
        accountsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnrAccounts.setAdapter(accountsAdapter);

        ArrayAdapter<String> locationsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pickupLocations);
        // Specify layout to be used when list of choices appears
        locationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnrLocation.setAdapter(locationsAdapter);
        spnrAccounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View element, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                System.out.println(item.toString());
                try {
                    // Looks up the account by spinner position and finds its pickupLibrary among
                    // the codes; indexOf gives -1 when it is absent, which falls back to the first
                    // location, as do index 0 itself and any exception.
                    CTPatronAccount account = accountManager.getAllStoredAccounts().get(spnrAccounts.getSelectedItemPosition());
                    String pickupOrg = account.pickupLibrary;
                    int chosenLocation = pickupLocationCodes.indexOf(pickupOrg);
                    Log.e("Pickup code", pickupOrg +String.valueOf(chosenLocation));
                    if (chosenLocation > 0) {
                        spnrLocation.setSelection(chosenLocation);
                    }
                    else {
                        spnrLocation.setSelection(0);
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                    spnrLocation.setSelection(0);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        try {
            // Locks the screen to portrait; a failure is printed and ignored.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Request Item");
        analyticsBundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Request Item");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, analyticsBundle);
    }
    public void onRequestItem(View view) {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.loading));
        pDialog.show();
        // An empty volume id is sent when getVolumeId throws for the selected position.
        String volumeNr = "";
        try {
            volumeNr = displayItem.getVolumeId(spnrVolumes.getSelectedItemPosition());
        }
        catch(Exception e) {

        }
        // Code and account are taken by matching spinner positions against pickupLocationCodes and
        // the stored accounts list.
        String chosenPickupLocation = pickupLocationCodes.get(spnrLocation.getSelectedItemPosition());
        CTPatronAccount chosenAccount = accountManager.getAllStoredAccounts().get(spnrAccounts.getSelectedItemPosition());
        // Registers this activity before the request so the result reaches didFailWithError or
        // itemRequestSuccessful.
        accountManager.itemRequestListener = this;
        accountManager.requestItem(displayItem.recordId,chosenAccount,chosenPickupLocation,volumeNr);
        Bundle bundle = new Bundle();
        bundle.putString("name","Request Item");
        bundle.putString("item_id",displayItem.recordId);
        bundle.putString("item_title",displayItem.title);
        mFirebaseAnalytics.logEvent("request_item", bundle);
    }

    @Override
    public void didFailWithError(String message, int statusCode) {
        pDialog.cancel();
        AlertDialog.Builder alc = new AlertDialog.Builder(this);
        alc.setTitle("Error Requesting Item")
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Close",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertcomplete = alc.create();
        alertcomplete.show();
    }

    @Override
    public void itemRequestSuccessful(boolean success, String message,CTPatronAccount userAccount) {
        pDialog.cancel();
        String title = success ? getResources().getString(R.string.success):getResources().getString(R.string.unable_to_request);
        AlertDialog.Builder alc = new AlertDialog.Builder(this);
        alc.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.close),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        if (success) {
                            finish();
                        }
                    }
                });
        AlertDialog alertcomplete = alc.create();
        alertcomplete.show();
    }
}
