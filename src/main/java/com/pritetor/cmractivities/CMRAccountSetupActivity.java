/*
 * Add-account form that sends the entered barcode or username and password to the account manager
 * for validation while a progress dialog runs. Results come back through the validation listener
 * set in onCreate. Each callback cancels the progress dialog. Only a successful validation stores
 * the account, and the screen closes once its success dialog is dismissed.
 */
package com.pritetor.cmractivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.huntingca.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class CMRAccountSetupActivity extends CMRBaseActivity {

    EditText txtBarcode;
    EditText txtPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, as in the other screens, but no ViewStub
        // is inflated here.
        setContentView(R.layout.dialog_accountsetup);
        super.onCreate(savedInstanceState);

        txtBarcode = findViewById(R.id.txtBarcode);
        txtPassword = findViewById(R.id.txtPassword);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Account Setup");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Account Setup");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        // When "useUsername" is true in the library config, the same field collects a username.
        // Otherwise, including when the key is absent, it asks for a barcode.
        if (configLibraryInformation.optBoolean("useUsername", false)) {
            txtBarcode.setHint("Username");
        } else {
            txtBarcode.setHint(getString(R.string.barcode));
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        // Assigning this field replaces any listener set earlier on this manager, so results reach
        // this screen's callbacks. Every callback cancels pDialog, which onValidate creates, so
        // they depend on a validation having been started here.
        accountManager.validationListener = new CTAccountManager.CTAccountValidationListener() {

            // An invalidated account only dismisses the progress dialog; no message is shown and
            // nothing is stored.
            public void onAccountInvalidated(CTPatronAccount account) {

                pDialog.cancel();

            }

            public void onAccountValidated(CTPatronAccount account) {
                pDialog.cancel();

                // The account is stored before the dialog appears. Closing the dialog finishes
                // this activity, and the listing screen rebuilds its list when it resumes.
                accountManager.addAccount(account);

                AlertDialog.Builder builder = new AlertDialog.Builder(CMRAccountSetupActivity.this);
                builder.setTitle(getResources().getString(R.string.success)).setMessage(getResources().getString(R.string.success_authenticated)).setCancelable(true).setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        finish();
                    }
                });
                builder.create().show();
            }

            // Rejected credentials get the localized invalid-information dialog, and the screen
            // stays open for another try.
            public void validationFailed(String errorMsg) {
                pDialog.cancel();

                AlertDialog.Builder builder = new AlertDialog.Builder(CMRAccountSetupActivity.this);
                builder.setTitle(getResources().getString(R.string.invalid_information)).setMessage(getResources().getString(R.string.invalid_information_try_again)).setCancelable(true).setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }

            // Connection failures show a fixed English message, whatever the error text or status
            // code.
            public void didFailWithError(String errorMsg, int statusCode) {
                pDialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(CMRAccountSetupActivity.this);
                builder.setTitle("Error").setMessage("There was an error connecting to the system. Please try again later.").setCancelable(true).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        };

        // An exception from locking portrait orientation is printed and ignored, so setup
        // continues.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mFirebaseAnalytics.setCurrentScreen(this, "Add Account", "Add Account");
    }

    public void onValidate(View v) {

        Bundle bundle = new Bundle();
        bundle.putString("name", "Add Account");
        mFirebaseAnalytics.logEvent("manage_account", bundle);


        // An empty barcode or username field stops here with a dialog; the analytics event above
        // has already been logged by then.
        if (txtBarcode.getText().toString().length() == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(CMRAccountSetupActivity.this);
            builder.setTitle(getResources().getString(R.string.no_barcode_provided)).setMessage(getResources().getString(R.string.you_must_provide_a_barcode)).setCancelable(true).setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
            return;
        }

        if (txtPassword.getText().toString().length() == 0) {
            if (currentLibrary.requiresPassword)
                txtPassword.setText("");
        }

        // The password may be empty. The request starts before the progress dialog is created and
        // shown, and that dialog stays up until one of the listener callbacks cancels it.
        accountManager.validateCredentials(txtBarcode.getText().toString(), txtPassword.getText().toString());
        pDialog = new ProgressDialog(this);
        pDialog.setTitle(getResources().getString(R.string.loading));
        pDialog.show();
    }
}
