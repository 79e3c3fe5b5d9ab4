/*
 * Account hub screen that sends each menu action to a detail screen for one stored patron account.
 * Every account action counts the stored accounts. With none it shows a "no accounts" dialog, with
 * one it uses that account directly, and with several it shows a picker of account names and uses
 * the tapped index. The chosen account is serialized to JSON with Gson and sent as the
 * "CHOSENACCOUNT" extra. Checkouts, holds, bills and reading history all open the same item screen
 * and differ only in the "RequestType" extra, while self checkout is also gated by a config flag
 * and the camera permission.
 */
package com.pritetor.cmractivities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.huntingca.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.List;

public class CMRAccountMenuActivity extends CMRBaseActivity {

    /**
     * Request code that ties the camera permission request in onSelfCheckout to its result in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSION = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Same order as the listing screen: the layout is set and the stub inflated before
        // super.onCreate, and the search view is hidden afterwards.
        setContentView(R.layout.activity_main);
        screenName = getResources().getString(R.string.screen_account);

        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_account);
        stub.inflate();
        super.onCreate(savedInstanceState);

        mSearchView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Account Menu");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Account Menu");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        // optBoolean defaults to false, so a missing "selfcheckEnabled" key counts as disabled and
        // the button is whitened. onSelfCheckout applies the same test and ignores taps.
        if (!configLibraryInformation.optBoolean("selfcheckEnabled", false)) {
            // If the layout has no view with this id, findViewById returns null and the call below
            // throws. That exception is logged and swallowed, so the screen still finishes
            // resuming.
            try {
                LinearLayout btnSelfCheckout = findViewById(R.id.btnSelfCheckout);
                btnSelfCheckout.setBackgroundColor(Color.WHITE);
            } catch (Exception e) {
                Log.e("Self Check", e.toString());
            }
        }
    }

    public void onDigitalLibraryCard(View v) {
        // The three counts are separate ifs rather than an else chain, and numberOfAccounts is
        // queried again for each. With zero accounts the dialog is shown and the later checks pass
        // by without action.
        if (accountManager.numberOfAccounts() == 0) {
            //There are no accounts
            Log.e("viewrecord", "0 accounts");
            showAccountConfigurationMessage();
        }

        if (accountManager.numberOfAccounts() == 1) {
            Log.e("viewrecord", "More accounts");
            CTPatronAccount account = accountManager.getAllStoredAccounts().get(0);

            Intent intent = new Intent(this, CMRDigitalLibraryCardActivity.class);

            // The account travels as a JSON string; the receiving screen reads it from the
            // "CHOSENACCOUNT" extra.
            String jsonAcct = new Gson().toJson(account);
            intent.putExtra("CHOSENACCOUNT", jsonAcct);

            startActivity(intent);
        }

        if (accountManager.numberOfAccounts() > 1) {
            List<CTPatronAccount> accounts = accountManager.getAllStoredAccounts();
            // Picker labels are the account names in stored order; two accounts with the same name
            // show as identical rows.
            final CharSequence[] choiceList = new CharSequence[accounts.size()];
            for (int i = 0; i < accounts.size(); i++) {
                choiceList[i] = accounts.get(i).name;
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.pick_account));
            builder.setItems(choiceList, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.e("viewrecord", "More accounts");
                    // The index in which is looked up in a fresh call to getAllStoredAccounts. It
                    // only matches the tapped row if the stored order has not changed since the
                    // labels were built.
                    CTPatronAccount account = accountManager.getAllStoredAccounts().get(which);

                    // Inside the anonymous listener, this is the listener, so the application
                    // context builds the intent. The unqualified startActivity still resolves to
                    // this activity's method.
                    Intent intent = new Intent(getApplicationContext(), CMRDigitalLibraryCardActivity.class);

                    String jsonAcct = new Gson().toJson(account);
                    intent.putExtra("CHOSENACCOUNT", jsonAcct);

                    startActivity(intent);
                }
            });
            builder.show();
        }
    }

    public void onAccountListing(View v) {
        Intent intent = new Intent(this, CMRAccountListingActivity.class);
        startActivity(intent);
    }

    public void onAccountSetup(View v) {
        Intent intent = new Intent(this, CMRAccountSetupActivity.class);
        startActivity(intent);
    }

    /**
     * Shared "no accounts configured" dialog. Its single Close button cancels it, and because it
     * is cancelable, back also dismisses it.
     */
    protected void showAccountConfigurationMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.no_accounts_configured)).setMessage(getResources().getString(R.string.no_accounts_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    public void onCheckouts(View v) {
        // Zero accounts returns early here, and the one-account and many-account branches form an
        // else-if chain, unlike onDigitalLibraryCard.
        if (accountManager.numberOfAccounts() == 0) {
            //There are no accounts
            showAccountConfigurationMessage();
            return;
        }

        if (accountManager.numberOfAccounts() == 1) {
            Intent intent = new Intent(this, CMRManageAccountItemsActivity.class);
            CTPatronAccount mainAcct = accountManager.getAllStoredAccounts().get(0);
            Log.d("MainAccount", mainAcct.toString());

            String jsonAcct = new Gson().toJson(mainAcct);
            intent.putExtra("CHOSENACCOUNT", jsonAcct);
            // Enum constants are Serializable, so this uses the Serializable putExtra overload. It
            // is the only extra that differs between the checkouts, holds, bills and reading
            // history paths.
            intent.putExtra("RequestType", CMRManageAccountItemsActivity.ManageAccountType.CHECKOUTS);

            startActivity(intent);
        } else if (accountManager.numberOfAccounts() > 1) {
            List<CTPatronAccount> tmpAccounts = accountManager.getAllStoredAccounts();

            final CharSequence[] choiceList = new CharSequence[tmpAccounts.size()];
            for (int i = 0; i < tmpAccounts.size(); i++) {
                choiceList[i] = tmpAccounts.get(i).name;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.pick_account));
            builder.setItems(choiceList, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getApplicationContext(), CMRManageAccountItemsActivity.class);
                    // Same positional lookup as the digital card picker: which is the tapped row,
                    // resolved against a freshly fetched account list.
                    CTPatronAccount mainAcct = accountManager.getAllStoredAccounts().get(which);
                    Log.d("MainAccount", mainAcct.toString());

                    String jsonAcct = new Gson().toJson(mainAcct);
                    intent.putExtra("CHOSENACCOUNT", jsonAcct);
                    intent.putExtra("RequestType", CMRManageAccountItemsActivity.ManageAccountType.CHECKOUTS);

                    startActivity(intent);
                }
            });
            builder.show();
        }
    }


    public void onHolds(View v) {
        // The "user_interaction" event is logged before the account check, so it is recorded even
        // when no accounts exist and nothing opens.
        Bundle bundle = new Bundle();
        bundle.putString("name", "Holds");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);

        if (accountManager.numberOfAccounts() == 0) {
            //There are no accounts
            showAccountConfigurationMessage();
            return;
        }

        if (accountManager.numberOfAccounts() == 1) {
            Intent intent = new Intent(this, CMRManageAccountItemsActivity.class);
            CTPatronAccount mainAcct = accountManager.getAllStoredAccounts().get(0);
            Log.d("MainAccount", mainAcct.toString());

            String jsonAcct = new Gson().toJson(mainAcct);
            intent.putExtra("CHOSENACCOUNT", jsonAcct);
            // HOLDS is the only difference from the onCheckouts path.
            intent.putExtra("RequestType", CMRManageAccountItemsActivity.ManageAccountType.HOLDS);

            startActivity(intent);
        } else if (accountManager.numberOfAccounts() > 1) {
            List<CTPatronAccount> tmpAccounts = accountManager.getAllStoredAccounts();

            final CharSequence[] choiceList = new CharSequence[tmpAccounts.size()];
            for (int i = 0; i < tmpAccounts.size(); i++) {
                choiceList[i] = tmpAccounts.get(i).name;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.pick_account));
            builder.setItems(choiceList, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getApplicationContext(), CMRManageAccountItemsActivity.class);
                    CTPatronAccount mainAcct = accountManager.getAllStoredAccounts().get(which);
                    Log.d("MainAccount", mainAcct.toString());

                    String jsonAcct = new Gson().toJson(mainAcct);
                    intent.putExtra("CHOSENACCOUNT", jsonAcct);
                    intent.putExtra("RequestType", CMRManageAccountItemsActivity.ManageAccountType.HOLDS);

                    startActivity(intent);
                }
            });
            builder.show();
        }
    }

    public void onBills(View v) {
        // Same three-way branch as onCheckouts, sending BILLS as the request type.
        if (accountManager.numberOfAccounts() == 0) {
            //There are no accounts
            showAccountConfigurationMessage();
            return;
        }

        if (accountManager.numberOfAccounts() == 1) {
            Intent intent = new Intent(this, CMRManageAccountItemsActivity.class);
            CTPatronAccount mainAcct = accountManager.getAllStoredAccounts().get(0);
            Log.d("MainAccount", mainAcct.toString());

            String jsonAcct = new Gson().toJson(mainAcct);
            intent.putExtra("CHOSENACCOUNT", jsonAcct);
            intent.putExtra("RequestType", CMRManageAccountItemsActivity.ManageAccountType.BILLS);

            startActivity(intent);
        } else if (accountManager.numberOfAccounts() > 1) {
            List<CTPatronAccount> tmpAccounts = accountManager.getAllStoredAccounts();

            final CharSequence[] choiceList = new CharSequence[tmpAccounts.size()];
            for (int i = 0; i < tmpAccounts.size(); i++) {
                choiceList[i] = tmpAccounts.get(i).name;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.pick_account));
            builder.setItems(choiceList, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getApplicationContext(), CMRManageAccountItemsActivity.class);
                    CTPatronAccount mainAcct = accountManager.getAllStoredAccounts().get(which);
                    Log.d("MainAccount", mainAcct.toString());

                    String jsonAcct = new Gson().toJson(mainAcct);
                    intent.putExtra("CHOSENACCOUNT", jsonAcct);
                    intent.putExtra("RequestType", CMRManageAccountItemsActivity.ManageAccountType.BILLS);

                    startActivity(intent);
                }
            });
            builder.show();
        }
    }

    public void onReadingHistory(View v) {
        // Same three-way branch again, sending READING_HISTORY as the request type.
        if (accountManager.numberOfAccounts() == 0) {
            //There are no accounts
            showAccountConfigurationMessage();
            return;
        }

        if (accountManager.numberOfAccounts() == 1) {
            Intent intent = new Intent(this, CMRManageAccountItemsActivity.class);
            CTPatronAccount mainAcct = accountManager.getAllStoredAccounts().get(0);
            Log.d("MainAccount", mainAcct.toString());

            String jsonAcct = new Gson().toJson(mainAcct);
            intent.putExtra("CHOSENACCOUNT", jsonAcct);
            intent.putExtra("RequestType", CMRManageAccountItemsActivity.ManageAccountType.READING_HISTORY);

            startActivity(intent);
        } else if (accountManager.numberOfAccounts() > 1) {
            List<CTPatronAccount> tmpAccounts = accountManager.getAllStoredAccounts();

            final CharSequence[] choiceList = new CharSequence[tmpAccounts.size()];
            for (int i = 0; i < tmpAccounts.size(); i++) {
                choiceList[i] = tmpAccounts.get(i).name;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.pick_account));
            builder.setItems(choiceList, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getApplicationContext(), CMRManageAccountItemsActivity.class);
                    CTPatronAccount mainAcct = accountManager.getAllStoredAccounts().get(which);
                    Log.d("MainAccount", mainAcct.toString());

                    String jsonAcct = new Gson().toJson(mainAcct);
                    intent.putExtra("CHOSENACCOUNT", jsonAcct);
                    intent.putExtra("RequestType", CMRManageAccountItemsActivity.ManageAccountType.READING_HISTORY);

                    startActivity(intent);
                }
            });
            builder.show();
        }
    }

    public void onSelfCheckout(View v) {
        // Disabled self checkout returns without any dialog; the whitened button from onResume is
        // the only visible cue.
        if (!configLibraryInformation.optBoolean("selfcheckEnabled", false)) {
            return;
        }

        // Without camera permission, the system request dialog is shown and the flow resumes in
        // onRequestPermissionsResult. Otherwise the account choice starts at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        } else {
            onSelfCheck();
        }
    }

    /**
     * Checks neither the config flag nor the camera permission itself. In this class it is reached
     * only through onSelfCheckout or a granted permission result. Like onDigitalLibraryCard, its
     * count checks are separate ifs.
     */
    public void onSelfCheck() {
        if (accountManager.numberOfAccounts() == 0) {
            //There are no accounts
            Log.e("viewrecord", "0 accounts");
            showAccountConfigurationMessage();
        }

        if (accountManager.numberOfAccounts() == 1) {
            CTPatronAccount account = accountManager.getAllStoredAccounts().get(0);

            Intent intent = new Intent(this, CMRSelfCheckoutActivity.class);

            // No request type is added; the self checkout screen gets only the chosen account.
            String jsonAcct = new Gson().toJson(account);
            intent.putExtra("CHOSENACCOUNT", jsonAcct);

            startActivity(intent);
        }

        if (accountManager.numberOfAccounts() > 1) {
            List<CTPatronAccount> accounts = accountManager.getAllStoredAccounts();
            final CharSequence[] choiceList = new CharSequence[accounts.size()];
            for (int i = 0; i < accounts.size(); i++) {
                choiceList[i] = accounts.get(i).name;
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.pick_account));
            builder.setItems(choiceList, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.e("viewrecord", "More accounts");
                    CTPatronAccount account = accountManager.getAllStoredAccounts().get(which);

                    // As in the other pickers, the application context builds the intent and which
                    // indexes a fresh account list.
                    Intent intent = new Intent(getApplicationContext(), CMRSelfCheckoutActivity.class);

                    String jsonAcct = new Gson().toJson(account);
                    intent.putExtra("CHOSENACCOUNT", jsonAcct);

                    startActivity(intent);
                }
            });
            builder.show();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code passes through the switch untouched.
        switch (requestCode) {
            case CAMERA_PERMISSION:
                // The results array can be empty when the request is interrupted, hence the length
                // check. Only index 0 is read because exactly one permission was requested. A
                // denial does nothing and leaves the user on this menu.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onSelfCheck();
                }
                break;
        }
    }
}
