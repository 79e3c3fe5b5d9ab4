/*
 * Base activity that screens extend for shared setup and shared button handlers. onCreate reads
 * "config.json" and "library.json", points the shared account manager at the API version and
 * library code, finds the common bar views, wires the search box, binds the Chrome custom-tabs
 * service and then calls layoutUI to colour the bars. findViewById runs inside this onCreate, so
 * the views are found only if a layout holding those ids is already set. Otherwise the fields stay
 * null and the try blocks here absorb the failures. The handlers build dialogs and intents from
 * the config objects "addresses", "phones", "emails" and "websites". An ISBN from the camera
 * scanner or manual entry goes to CTCatalogServices, with pDialog shown until one of the three
 * listener callbacks closes it.
 */
package com.pritetor.cmractivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;

import com.pritetor.capiraready.HomeActivity;
import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctobjects.CTLibrary;
import com.pritetor.ctsearchmanager.CTCatalogServices;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.ctutilities.CTConfigurationManager;
import com.pritetor.huntingca.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CMRBaseActivity extends Activity implements CTCatalogServices.CTCatalogServicesISBNLookupListener{

    protected SearchView mSearchView;
    private static final int CAMERA_PERMISSION = 100;
    protected String screenName;
    protected JSONObject configLibraryInformation;
    protected JSONObject configInterface;
    protected String mApiVersion;
    protected CTLibrary currentLibrary;
    protected CTAccountManager accountManager;
    protected ImageView imgBanner;
    protected LinearLayout topNavBar;
    protected LinearLayout bottomToolbar;
    protected CTConfigurationManager configurationManager;
    protected TextView lblTopTitle;

    protected ProgressDialog pDialog;
    protected FirebaseAnalytics mFirebaseAnalytics;
    protected CustomTabsSession mCustomTabsSession;
    protected CustomTabsClient mClient;
    protected CustomTabsServiceConnection mCustomTabsServiceConnection;
    protected CustomTabsIntent customTabsIntent;
    /**
     * Custom tabs bind only to this browser package; other browsers are not tried.
     */
    protected static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";
    protected ViewStub stub;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);


        configurationManager = new CTConfigurationManager(this);
        configLibraryInformation = configurationManager.JSONConfigurationFileAsObject("config.json");
        // getWebsiteByKey reads this object's website and customWebsites.
        currentLibrary = new CTLibrary(configurationManager.JSONConfigurationFileAsObject("library.json"));

        // Reads the key "v1" with fallback "v1", so the version is "v1" unless the config has a
        // "v1" entry holding something else.
        mApiVersion = configLibraryInformation.optString("v1", "v1");

        // Create the account manager and set the API version/library code.
        accountManager = CTAccountManager.sharedInstance(this);
        // An absent "code" sends an empty library code.
        accountManager.setAPIVersion(mApiVersion, configLibraryInformation.optString("code", ""));
        imgBanner = findViewById(R.id.imgBanner);
        topNavBar = findViewById(R.id.topNavBar);
        bottomToolbar = findViewById(R.id.bottomToolbar);
        lblTopTitle = findViewById(R.id.lblTopTitle);

        // The callback stores the client, warms it up and opens a session; on disconnect only
        // mClient is cleared and the old session stays in its field.
        mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                //Pre-warming
                mClient = client;
                mClient.warmup(0L);
                mCustomTabsSession = mClient.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mClient = null;
            }
        };


        mSearchView = findViewById(R.id.mainSearchView);

        // Catches the exception thrown when the layout has no mainSearchView and the view is null,
        // so screens without a search box still start.
        try{
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String search) {

                    onSearch(search);
                    // Returning false leaves the SearchView's own submit handling in place after
                    // onSearch runs.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
        catch(Exception e){


        }





        // Binding completes later through the connection callback; onDestroy unbinds the same
        // connection.
        CustomTabsClient.bindCustomTabsService(this, CUSTOM_TAB_PACKAGE_NAME, mCustomTabsServiceConnection);
        // The connection callback has not run yet during onCreate, so mCustomTabsSession is
        // normally still null here; the builder accepts a null session.
        customTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
                .setToolbarColor(ContextCompat.getColor(this,R.color.colorPrimary))
                .setShowTitle(true)
                .build();

        // Runs last so overrides see configuration, views and any screenName a subclass set
        // beforehand.
        layoutUI();
    }

    protected void onDestroy(){
        super.onDestroy();
        unbindService(mCustomTabsServiceConnection);
    }

    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Detaches this screen from the shared account manager so validation callbacks stop
        // reaching it once it is no longer visible.
        accountManager.validationListener = null;
        super.onStop();
    }


    protected void onSearch(String searchString){

        // Hides the keyboard before the empty check, so it closes even when nothing is searched.
        CMRBaseActivity.hideKeyboard(this);
        if (searchString.length() == 0)
        {
            return;
        }

        Intent i = new Intent(this, CMRSearchCatalogActivity.class);
        // The search screen receives the query under the "searchquery" extra.
        i.putExtra("searchquery", searchString);
        startActivity(i);
    }

    protected void layoutUI(){



JSONObject colorObject ;
           try{

               // Expects integer channels 0–255, e.g. {"red":0,"green":122,"blue":255}; Color.rgb
               // packs them as an opaque colour. A missing key throws and leaves both bars at
               // their layout colours.
               colorObject = configLibraryInformation.getJSONObject("barTintColor");
               topNavBar.setBackgroundColor(Color.rgb(colorObject.getInt("red"),colorObject.getInt("green"),colorObject.getInt("blue")));
               bottomToolbar.setBackgroundColor(Color.rgb(colorObject.getInt("red"),colorObject.getInt("green"),colorObject.getInt("blue")));

           } catch (Exception e) {
               e.printStackTrace();
           }
       try{
           // setText sits in the same try after this lookup, so a missing "barFontColor" also
           // leaves the title unset.
           colorObject = configLibraryInformation.getJSONObject("barFontColor");
           lblTopTitle.setText(screenName);
           lblTopTitle.setTextColor(Color.rgb(colorObject.getInt("red"),colorObject.getInt("green"),colorObject.getInt("blue")));
      }
      catch(Exception e){
           e.printStackTrace();
       }



    }


    protected String getWebsiteByKey(String key){

        // The main website is the fallback; a matching customWebsites entry replaces it, and a
        // missing key is only logged.
        String website = currentLibrary.website;

        try{
            website = currentLibrary.customWebsites.getString(key);
        }
        catch(JSONException ex){
            Log.e("getWebsiteByKey","Website Not Found: "+key);

        }
        return website;

    }



    /**
     * Keys come back in the JSONObject's iteration order; the pickers map a tapped row index back
     * to a key through this list.
     */
    public ArrayList<String> returnStringKeys(JSONObject jObj)
    {
        ArrayList<String> keys;
        String key;
        keys = new ArrayList<String>();

        for(Iterator<String> iter = jObj.keys(); iter.hasNext(); )
        {
            key = iter.next();
            Log.e("key",key);
            keys.add(key);
        }
        return keys;
    }


    public void displayDirections(View v) throws JSONException {

        Bundle bundle = new Bundle();
        bundle.putString("name","Directions");

        // Every handler logs a "user_interaction" event whose "name" identifies the button.
        mFirebaseAnalytics.logEvent( "user_interaction", bundle);


        // "addresses" must exist, or this throws to the caller. Several entries show a picker
        // labelled by key, a single entry is used whatever its key, and zero entries do nothing.
        JSONObject obj = configLibraryInformation.getJSONObject("addresses");

        if (obj.length() > 1) {
            final ArrayList<String> addressKeys = returnStringKeys(obj);
            // Dialog rows show the keys, not the addresses.
            CharSequence[] addressKeyName = addressKeys.toArray(new CharSequence[addressKeys.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.select_address));

            builder.setItems(addressKeyName, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    Intent mapsIntent = null;
                    try {
                        // The tapped row index picks the key; the address text is URL-encoded into
                        // the maps "daddr" destination parameter.
                        String addressKey = addressKeys.get(which);
                        mapsIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(obj.getString(addressKey))));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Attempt to start an activity that can handle the Intent
                    startActivity(mapsIntent);
                }

            });


            builder.show();

        }
            else if(obj.length() == 1){
                Intent mapsIntent = null;
                try {

                        mapsIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(obj.getString(obj.keys().next()))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Attempt to start an activity that can handle the Intent
                startActivity(mapsIntent);
        }

    }

    public void showContactOptions(View v){

        Bundle bundle = new Bundle();
        bundle.putString("name","Contact Us");

        mFirebaseAnalytics.logEvent( "user_interaction", bundle);


        final ArrayList<String> contactOptions = new ArrayList<String>();



// An option is offered only when its config object has entries; if both are empty the dialog opens
// with no rows.
if(configLibraryInformation.optJSONObject("phones").length() > 0){
    contactOptions.add(getResources().getString(R.string.call_us));
}
        if(configLibraryInformation.optJSONObject("emails").length() > 0){
            contactOptions.add(getResources().getString(R.string.email_us));
        }

        CharSequence[] optionsName = contactOptions.toArray(new CharSequence[contactOptions.size()]);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.contact_us));

        builder.setItems(optionsName, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                String selectedOption = contactOptions.get(item);

                // Dispatch compares row text against the same resource strings used to build the
                // list, so the two labels must differ.
                if (selectedOption.equalsIgnoreCase(getResources().getString(R.string.call_us))) {
                    // onDial and onEmail do not read their View argument, so null is passed.
                    onDial(null);
                }
                if (selectedOption.equalsIgnoreCase(getResources().getString(R.string.email_us))) {
                    onEmail(null);
                }



                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();


    }



    public void onHomeWebsite(View v){

        Bundle bundle = new Bundle();
        bundle.putString("name","Library Website");

        mFirebaseAnalytics.logEvent( "user_interaction", bundle);

        // optString gives "" when "homepage" is absent, which is then passed to the custom tab as
        // the URL.
        customTabsIntent.launchUrl(CMRBaseActivity.this, Uri.parse(configLibraryInformation.optJSONObject("websites").optString("homepage")));
    }
    // Phone
    public void onDial(View view) {

        String uri = "";

        JSONObject obj = configLibraryInformation.optJSONObject("phones");

// Several numbers show a picker, a single number is used whatever its key, and zero entries do
// nothing.
if(obj.length() > 1) {

    final ArrayList<String> phoneKeys = returnStringKeys(obj);
    CharSequence[] phoneKeyName = phoneKeys.toArray(new CharSequence[phoneKeys.size()]);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.call_us));

    builder.setItems(phoneKeyName, new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {

            String phoneURI = "";
            String phoneKey = phoneKeys.get(which);
            try {
                phoneURI = "tel://" + obj.getString(phoneKey).replace("-","");
                Log.e("Phone #",phoneURI);

                // Attempt to start an activity that can handle the dial
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneURI));
                startActivity(dialIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            catch (ActivityNotFoundException ex) {
                // Reached when no app handles ACTION_DIAL.
                Toast.makeText(CMRBaseActivity.this, "You have no phone app installed or configured.", Toast.LENGTH_LONG).show();
            }
        }

    });


    builder.show();


}
else if(obj.length() == 1){

    try {
        // Same conversion as the picker branch, applied to the only entry.
        uri = "tel://"+ obj.getString(obj.keys().next()).replace("-","");
        Log.e("Phone #",uri);

        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));

    } catch (JSONException e) {
        e.printStackTrace();
    }
    catch (ActivityNotFoundException ex) {
        Toast.makeText(CMRBaseActivity.this, "You have no phone app installed or configured.", Toast.LENGTH_LONG).show();
    }
}

    }

    // Email
    public void onEmail(View view) {




        JSONObject obj = configLibraryInformation.optJSONObject("emails");
// Exactly one entry, whatever its key, opens the email chooser directly. Any other count, including
// zero, goes to the picker.
if(obj.length() == 1) {
    try {
        String emailString = obj.getString(obj.keys().next());


        // Uri.fromParts builds a mailto: URI with the address encoded; EXTRA_EMAIL repeats it for
        // clients that read the recipient from extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", emailString, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailString});


        // The chooser lets the user pick an email app.
        startActivity(Intent.createChooser(intent, "Send email"));
    } catch (JSONException e) {
        e.printStackTrace();
    }
}
else{
    // Stuff to display for user
    final ArrayList<String> emailKeys = returnStringKeys(obj);
    CharSequence[] emailKeyName = emailKeys.toArray(new CharSequence[emailKeys.size()]);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.email_us));
    builder.setItems(emailKeyName, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            String key = emailKeys.get(which);
            try {
            // Re-reads the same "emails" object as obj, by the key of the tapped row.
            String emailString = configLibraryInformation.optJSONObject("emails").getString(key);


                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", emailString, null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailString});


                startActivity(Intent.createChooser(intent, "Send email"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            catch (ActivityNotFoundException ex) {
                Toast.makeText(CMRBaseActivity.this, "You have no email clients installed or configured.", Toast.LENGTH_LONG).show();
            }


        }
    });
    builder.show();
}
    }



    /**
     * Truncates toward zero, e.g. density 2.0 turns 24 dp into 48 px and density 1.5 turns 7 dp
     * into 10 px; uses the system display metrics, not this activity's.
     */
    public static int densityPixelsToPixels(int densityPixels)
    {
        //Get the screen's density scale
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        //Convert the dps to pixels, based on density scale
        return (int) (densityPixels * scale);
    }

    public void onHome(View v) {

        Intent intent = new Intent(this, HomeActivity.class);
        // If HomeActivity is already in the task, the screens above it are finished and it is
        // brought forward instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }
    public void skipFirstSetup(){

        // commit() writes synchronously; didSkipFirstSetup reads the same "Skipped First Setup"
        // key.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("Skipped First Setup", true)
                .commit();
    }


    public boolean didSkipFirstSetup(){
        // Reads false until skipFirstSetup has run.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("Skipped First Setup", false);

    }



    
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }





    /**
     * Shown by subclasses when an account feature is used with no accounts set up; the Close
     * button only cancels.
     */
    protected void showAccountConfigurationMessage(){
        AlertDialog.Builder accountsNotConfiguredDialogBuilder = new AlertDialog.Builder(this);
        accountsNotConfiguredDialogBuilder.setTitle(this.getResources().getString(R.string.no_accounts_configured));
        accountsNotConfiguredDialogBuilder.setMessage(this.getResources().getString(R.string.no_accounts_msg))
                .setCancelable(true).setPositiveButton(this.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = accountsNotConfiguredDialogBuilder.create();
        alert.show();

    }



    public void onScanISBN(View v){



        // FEATURE_CAMERA reports a back-facing camera; devices without one go straight to manual
        // entry.
        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {

            // Camera is available
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.scan_isbn));
            builder.setMessage(getResources().getString(R.string.scan_isbn_message));


            builder.setPositiveButton(getResources().getString(R.string.use_camera), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialogInterface, int i) {

                    // Launches the scanner; its result returns through onActivityResult.
                    new IntentIntegrator(CMRBaseActivity.this).initiateScan();


                }
            });

            // Manual entry is on the negative button.
            builder.setNegativeButton(getResources().getString(R.string.manual_entry), new DialogInterface.OnClickListener() {

                @Override public void onClick(DialogInterface dialogInterface, int i) {
                    enterManualISBN();
                }
            });


            builder.show();

        } else {

            enterManualISBN();
        }
    }


    public void enterManualISBN(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.enter_isbn));

        LinearLayout layout = new LinearLayout(CMRBaseActivity.this);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText isbnInput = new EditText(CMRBaseActivity.this);
        isbnInput.setHint(getResources().getString(R.string.enter_isbn));
        isbnInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(isbnInput);

        builder.setView(layout);



        // "Cancel" button action - simply remove the popup
        builder.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // Search is placed on the negative button while Cancel is on the positive one.
        builder.setNegativeButton(getResources().getString(R.string.search), new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.dismiss();

                // A new service object is made for each lookup, with a fixed "v1" version and the
                // config library code.
                CTCatalogServices catalogServices = new CTCatalogServices(CMRBaseActivity.this);

                catalogServices.setAPIVersion("v1", configLibraryInformation.optString("code", ""));

                catalogServices.catalogServicesISBNLookupListener = CMRBaseActivity.this;

                // pDialog is assigned before the lookup starts, because each of the three listener
                // callbacks dismisses it.
                pDialog = new ProgressDialog(CMRBaseActivity.this);
                pDialog.setMessage(getResources().getString(R.string.loading));
                pDialog.show();

                // The input type allows digits only; empty text is sent as "".
                catalogServices.lookupISBN(isbnInput.getText().toString());



            }
        });

        Dialog dialog = builder.show();

        TextView messageView = dialog.findViewById(android.R.id.message);
        // A dialog without a message may have removed its message view.
        if (messageView != null) {
            messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        dialog.show();



    }

    @Override
    public void didFailWithError(String errorMessage, int statusCode) {
        // A failed request only closes the progress dialog, with no message to the user.
        pDialog.dismiss();
    }

    // Shows the ISBN lookup result in the item details screen.
    @Override
    public void didReceiveISBNResult(CTSearchResult result) {
        pDialog.dismiss();

        Intent i = new Intent(getApplicationContext(), CMRItemDetailsActivity.class);
        // The result travels as Gson JSON under "ITEM", so the details screen must parse it back
        // into the same type.
        i.putExtra("ITEM", new Gson().toJson(result));

        startActivity(i);

    }

    // ISBN Lookup failed
    @Override
    public void lookupError(String errorMessage) {
        // Unlike didFailWithError, a lookup error also shows the service's message in a dialog.
        pDialog.dismiss();
        AlertDialog.Builder isbnError = new AlertDialog.Builder(this);
        isbnError.setTitle(getResources().getString(R.string.no_results));
        isbnError.setMessage(errorMessage);
        isbnError.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

            }
        });
        isbnError.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // parseActivityResult returns null for request codes not started by the scanner; those go
        // to the superclass below.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);


        if (scanResult != null) {

            String scanContent = scanResult.getContents();

            // Contents are null when the scan is cancelled, so nothing is looked up and no
            // progress dialog appears.
            if(scanContent != null) {
                CTCatalogServices catalogServices = new CTCatalogServices(CMRBaseActivity.this);

                catalogServices.setAPIVersion("v1", configLibraryInformation.optString("code", ""));

                catalogServices.catalogServicesISBNLookupListener = CMRBaseActivity.this;

                pDialog = new ProgressDialog(CMRBaseActivity.this);
                pDialog.setMessage(getResources().getString(R.string.loading));
                pDialog.show();

                catalogServices.lookupISBN(scanContent);
            }
        }
        else {
            super.onActivityResult(requestCode,resultCode,intent);

        }



    }



}
