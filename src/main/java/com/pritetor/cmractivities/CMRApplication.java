/*
 * Sets up app-wide state when the process starts. It reads the stored "config.json", builds a
 * configurations URL from the web-services base and that file's "code", and asks the configuration
 * manager to download the configuration from it. It then registers a notification channel and
 * refreshes patron accounts through the shared account manager. updateAccounts replaces
 * configurationManager and configLibraryInformation, so once onCreate returns that field holds
 * "library.json" contents rather than "config.json". A channel error is logged and an
 * account-refresh error is dropped, so neither stops start-up. The BeaconManager is built on first
 * request and reused after that.
 */
package com.pritetor.cmractivities;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.ctobjects.CTLibrary;
import com.pritetor.ctutilities.CTConfigurationManager;
import com.estimote.sdk.BeaconManager;

import org.json.JSONObject;

public class CMRApplication extends Application {
    private BeaconManager beaconManager;
    protected JSONObject configLibraryInformation;
    private CTConfigurationManager configurationManager;
    protected String mApiVersion;
    protected CTLibrary currentLibrary;
    protected CTAccountManager accountManager;



    @Override
    public void onCreate() {
        super.onCreate();
       configurationManager = new CTConfigurationManager(this);

       configLibraryInformation = configurationManager.JSONConfigurationFileAsObject("config.json");

      // A missing "code" gives an empty segment, e.g. base + "/configurations/ready//".
      String configUrl = CTConfigurationManager.webServicesUrl() + "/configurations/ready/"+configLibraryInformation.optString("code", "")+"/";

        configurationManager.downloadConfigurationFromUrl("config.json",configUrl);




       try{
           registerChannel();
       }
       catch (Exception e){

           // Channel registration failure is logged only, so start-up continues into the account
           // refresh.
           Log.e("RegisterChannel",e.getLocalizedMessage());
       }

        try{
            updateAccounts();
        }
        catch (Exception ed){

        }

    }

    private void updateAccounts(){

        configurationManager = new CTConfigurationManager(this);
        // Overwrites the field set in onCreate, so the library code sent below comes from
        // "library.json", not "config.json".
        configLibraryInformation = configurationManager.JSONConfigurationFileAsObject("library.json");

        // Fixed here rather than read from configuration.
        mApiVersion = "v1";
        // Create the account manager and set the API version/library code.
        try{
            // Shared instance, so the listener set below replaces whatever listener any activity
            // registered, and CMRBaseActivity.onStop later sets it to null.
            accountManager = CTAccountManager.sharedInstance(this);
            accountManager.setAPIVersion(mApiVersion, configLibraryInformation.optString("code", ""));



            accountManager.validationListener = new CTAccountManager.CTAccountValidationListener() {
                @Override
                public void onAccountValidated(CTPatronAccount account) {

                }

                @Override
                public void onAccountInvalidated(CTPatronAccount account) {

                }

                @Override
                public void validationFailed(String failedAccountCardNumber) {

                }


                @Override
                public void didFailWithError(String errorMessage, int statusCode) {

                }
            };

               accountManager.updateAccounts(false);
        }
        catch (Exception e){

        }

    }


    private void registerChannel(){
        // Notification channels exist only from Android 8.0 (API 26); on older versions nothing is
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name, so notifications meant for this channel must be
            // built with getPackageName() as their channel id.
            NotificationChannel channel = new NotificationChannel(getPackageName(), "Standard",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // Re-creating an existing channel id on a later launch does not reset user-changed
            // settings such as importance.
            notificationManager.createNotificationChannel(channel);
            Log.e("CreateChannel", "createNotifChannel: created=" + getPackageName());

        }

    }
    /**
     * Built with the application context on first call and reused; if setBeaconManager stores
     * null, the next call builds a fresh one.
     */
    public BeaconManager getBeaconManager() {
        if (beaconManager == null)
            beaconManager = new BeaconManager(this);
        return beaconManager;
    }

    public void setBeaconManager(BeaconManager beaconManager) {
        this.beaconManager = beaconManager;
    }

}
