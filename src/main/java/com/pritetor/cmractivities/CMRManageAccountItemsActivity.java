/*
 * Shows one patron's checkouts, holds, bills or reading history in a list and lets the user act on
 * the rows they select. onCreate reads the request type and the patron from the intent, binds an
 * adapter to the matching list, shows a progress dialog and asks the account manager for that data
 * with this activity as listener. The didReceive callbacks refill the bound list in place and set
 * the fines label and action button, while tapping rows toggles their positions in
 * selectedCheckouts. onManageSelectedItems turns those positions into record ids for the manager,
 * and itemActionSuccessful clears the selection and fetches the list again after a success.
 */
package com.pritetor.cmractivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pritetor.cmradapters.CMRAccountItemsAdapter;
import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTBillItem;
import com.pritetor.ctaccountsmanager.CTCheckoutItem;
import com.pritetor.ctaccountsmanager.CTHoldItem;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.huntingca.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/*
 * Viewcontroller for displaying Patron Checkouts, Bills or Holds.
 */
public class CMRManageAccountItemsActivity extends CMRBaseActivity implements CTAccountManager.CTAccountItemsListener {
    /**
     * Chosen by the caller through the "RequestType" intent extra; the if/else chains in onResume,
     * onCreate and itemActionSuccessful fall through to the holds case for any value not matched
     * earlier.
     */
    public enum ManageAccountType {
        CHECKOUTS,HOLDS,BILLS,READING_HISTORY
    }
    TextView lblFines;
    Button btnManage;
    ListView listView;
    CMRAccountItemsAdapter itemsAdapter;
    ManageAccountType requestType;
    /**
     * Adapter positions of the rows the user has highlighted, in tap order, used for holds as well
     * as checkouts; they index into the list the adapter is bound to, so they only mean something
     * while that list is unchanged.
     */
    ArrayList<Integer> selectedCheckouts = null;

    /**
     * These lists are handed to the adapter in onCreate and later refilled with clear and addAll
     * rather than replaced, so the adapter keeps seeing the current items; reading history shares
     * patronCheckouts.
     */
    List<Object> patronCheckouts;
    List<Object> patronHolds;
    List<Object> patronBills;
    /**
     * Parsed from the CHOSENACCOUNT JSON extra and passed to every account manager call here,
     * including the refetch after a successful action.
     */
    CTPatronAccount chosenPatron;



    /**
     * Logs a screen view each time the screen comes to the front, with a title picked from
     * requestType; HOLDS and any unmatched type get the holds string.
     */
    @Override protected void onResume() {
        super.onResume();
        String screenTitle = "";
        if (requestType == ManageAccountType.CHECKOUTS) {
            screenTitle = getResources().getString(R.string.my_checkouts);
        }
        else if (requestType == ManageAccountType.BILLS) {
            screenTitle = "My Fines & Fees";
        }
        else if (requestType == ManageAccountType.READING_HISTORY) {
            screenTitle = "My Reading History";
        }
        else {
            screenTitle = getResources().getString(R.string.my_holds);
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenTitle);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenTitle);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void didFailWithError(String message, int statusCode) {
        pDialog.cancel();
        AlertDialog.Builder alc = new AlertDialog.Builder(this);
        alc.setTitle("Error")
                .setMessage("There was an error retrieving account details. Please try again later.")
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
    public void didReceiveReadingHistory(List<CTCheckoutItem> rItems, CTPatronAccount patron) {
        pDialog.cancel();
        patronCheckouts.clear();
        patronCheckouts.addAll(rItems);
        itemsAdapter.notifyDataSetChanged();
        listView.setAdapter(itemsAdapter);
        itemsAdapter.notifyDataSetChanged();
        // Fines are formatted with two decimals, so a totalFines of 3.5 shows as $3.50.
        lblFines.setText(getResources().getString(R.string.fines) + ": $" + String.format("%.2f", patron.totalFines));
        lblFines.setVisibility(View.VISIBLE);
        // History rows have no action branch in onManageSelectedItems, so the button is made
        // invisible when rows are present.
        if (patronCheckouts.size() > 0) {
            btnManage.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void didReceiveCheckouts(List<CTCheckoutItem> cItems, CTPatronAccount patron) {
        pDialog.cancel();
        patronCheckouts.clear();
        patronCheckouts.addAll(cItems);
        itemsAdapter.notifyDataSetChanged();
        listView.setAdapter(itemsAdapter);
        itemsAdapter.notifyDataSetChanged();
        lblFines.setText(getResources().getString(R.string.fines) + ": $" + String.format("%.2f", patron.totalFines));
        lblFines.setVisibility(View.VISIBLE);
        // The button is relabelled and made visible only when at least one checkout came back.
        if (patronCheckouts.size() > 0) {
            btnManage.setText(getResources().getString(R.string.renew));
            btnManage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void didReceiveBills(List<CTBillItem> cItems, CTPatronAccount patron) {
        pDialog.cancel();
        patronBills.clear();
        patronBills.addAll(cItems);
        itemsAdapter.notifyDataSetChanged();
        listView.setAdapter(itemsAdapter);
        itemsAdapter.notifyDataSetChanged();
        lblFines.setText(getResources().getString(R.string.fines) + ": $" + String.format("%.2f", patron.totalFines));
        lblFines.setVisibility(View.VISIBLE);
        // The BILLS branch of onManageSelectedItems opens the payment page and needs no selection.
        btnManage.setText("PAY FINES");
        btnManage.setVisibility(View.VISIBLE);
    }


    @Override
    public void didReceiveHolds(List<CTHoldItem> cItems, CTPatronAccount patron) {
        pDialog.cancel();
        patronHolds.clear();
        patronHolds.addAll(cItems);
        itemsAdapter.notifyDataSetChanged();
        listView.setAdapter(itemsAdapter);
        itemsAdapter.notifyDataSetChanged();
        lblFines.setText(getResources().getString(R.string.fines) + ": $" + String.format("%.2f", patron.totalFines));
        lblFines.setVisibility(View.VISIBLE);
        if (patronHolds.size() > 0) {
            btnManage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void itemActionSuccessful(final boolean success,String message,CTAccountManager.AccountItemAction action) {
        pDialog.cancel();
        AlertDialog.Builder alc = new AlertDialog.Builder(this);
        String title = "Manage Account";
        // Only a successful checkout renewal gets its own title; hold actions and failures keep
        // the generic one.
        if (success && requestType == ManageAccountType.CHECKOUTS) {
            title = "Renewed";
        }
        alc.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.close),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        // After a success the list is reloaded, and the stored positions would
                        // then point into the new data, so the selection is cleared first; the
                        // refetch goes to the same list type and comes back through the matching
                        // didReceive method.
                        if (success) {
                            selectedCheckouts.clear();
                            pDialog = new ProgressDialog(CMRManageAccountItemsActivity.this);
                            pDialog.setMessage(getResources().getString(R.string.loading));
                            pDialog.show();
                            if (requestType == ManageAccountType.CHECKOUTS) {
                                accountManager.getCheckouts(chosenPatron);
                            }
                            else if (requestType == ManageAccountType.BILLS) {
                                accountManager.getBills(chosenPatron);
                            }
                            else if (requestType == ManageAccountType.READING_HISTORY) {
                                accountManager.getReadingHistory(chosenPatron);
                            }
                            else {
                                accountManager.getHolds(chosenPatron);
                            }
                        }
                    }
                });
        AlertDialog alertcomplete = alc.create();
        alertcomplete.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestType has to be set before the branches below; the cast expects the caller to have
        // put a ManageAccountType under "RequestType".
        requestType = (ManageAccountType) getIntent().getSerializableExtra("RequestType");
        chosenPatron = new Gson().fromJson(getIntent().getStringExtra("CHOSENACCOUNT") ,CTPatronAccount.class);
        patronCheckouts = new ArrayList<Object>();
        patronHolds = new ArrayList<Object>();
        patronBills = new ArrayList<Object>();
        selectedCheckouts = new ArrayList<>();
        // Picks the screen name, the cell layout and the backing list the adapter shows; the
        // adapter is built before any data arrives and fills in as the callbacks refill its list.
        if (requestType == ManageAccountType.CHECKOUTS) {
            screenName = getResources().getString(R.string.my_checkouts);
            itemsAdapter = new CMRAccountItemsAdapter(this, R.layout.cell_checkout, patronCheckouts);
        }
        else if (requestType == ManageAccountType.BILLS) {
            screenName = "Fines";
            itemsAdapter = new CMRAccountItemsAdapter(this, R.layout.cell_bills, patronBills);
        }
        else if (requestType == ManageAccountType.READING_HISTORY) {
            screenName = "Reading History";
            itemsAdapter = new CMRAccountItemsAdapter(this, R.layout.cell_checkout, patronCheckouts);
        }
        else {
            screenName = getResources().getString(R.string.my_holds);
            itemsAdapter = new CMRAccountItemsAdapter(this, R.layout.cell_hold, patronHolds);
        }
        // The screen's own layout is inflated into the shared activity_main stub before
        // super.onCreate, so the base setup already sees the full view tree and the views below
        // can be looked up.
        setContentView(R.layout.activity_main);
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_manageaccountitems);
        stub.inflate();
        super.onCreate(savedInstanceState);
        mSearchView.setVisibility(View.GONE); // Hide the search button on this view
        listView = findViewById(R.id.listView);
        btnManage = findViewById(R.id.btnManage);
        lblFines = findViewById(R.id.lblFines);
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.loading));
        pDialog.show();
        // The listener is registered before the fetch starts so the result comes back to this
        // instance.
        accountManager.accountItemsListener = this;
        if (requestType == ManageAccountType.CHECKOUTS) {
            accountManager.getCheckouts(chosenPatron);
        }
        else if (requestType == ManageAccountType.BILLS) {
            accountManager.getBills(chosenPatron);
        }
        else if (requestType == ManageAccountType.READING_HISTORY) {
            accountManager.getReadingHistory(chosenPatron);
        }
        else {
            accountManager.getHolds(chosenPatron);
        }

        // Toggles a row's position in selectedCheckouts and greys its background; remove gets an
        // Integer so it removes by value, e.g. tapping row 3 with [5, 3] selected leaves [5]
        // instead of removing index 3.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                LinearLayout layout = view.findViewById(R.id.mainLayout);
                if (selectedCheckouts.contains(i)) {
                    selectedCheckouts.remove(Integer.valueOf(i));
                    layout.setBackgroundColor(Color.WHITE);
                }
                else {
                    selectedCheckouts.add(i);
                    layout.setBackgroundColor(Color.LTGRAY);
                }
            }
        });
    }

    /**
     * Handler for the manage button. Bills skip selection entirely and open the payment page in a
     * custom tab, while the other types need at least one selected row.
     */
    public void onManageSelectedItems(View button) {
        if (requestType == ManageAccountType.BILLS) {
            customTabsIntent.launchUrl(this, Uri.parse("https://catalog.library.example/polaris/logon.aspx"));
            return;
        }
        if (selectedCheckouts.isEmpty()) {
            AlertDialog.Builder alc = new AlertDialog.Builder(this);
            alc.setMessage(getResources().getString(R.string.no_items_selected))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.close),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertcomplete = alc.create();
            alertcomplete.show();
            return;
        }
        // After confirmation, each selected position is mapped to that checkout's recordId in tap
        // order and all of them are renewed in one manager call.
        if (requestType == ManageAccountType.CHECKOUTS) {
            AlertDialog.Builder alc = new AlertDialog.Builder(this);
            alc.setTitle(getResources().getString(R.string.manage_selected))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.renew),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                            pDialog = new ProgressDialog(CMRManageAccountItemsActivity.this);
                            pDialog.setMessage(getResources().getString(R.string.loading));
                            pDialog.show();
                            ArrayList<String> itemIds = new ArrayList<>();
                            for (int itemNumber : selectedCheckouts) {
                                CTCheckoutItem item = (CTCheckoutItem) patronCheckouts.get(itemNumber);
                                itemIds.add(item.recordId);
                            }
                            // The listener is set again right before the call so the result is
                            // delivered to this activity.
                            accountManager.accountItemsListener = CMRManageAccountItemsActivity.this;
                            accountManager.manageItems(itemIds,chosenPatron,CTAccountManager.AccountItemAction.kAccountItemActionRenew);
                            Bundle bundle = new Bundle();
                            bundle.putString("name", "Renew Item(s)");
                            mFirebaseAnalytics.logEvent("manage_account", bundle);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertcomplete = alc.create();
            alertcomplete.show();
        }
        else if (requestType == ManageAccountType.HOLDS) {
            // Cancel is always option 0, and suspend and unsuspend are added only when the library
            // config does not set disableHoldSuspension, so which maps straight to an action; with
            // suspension disabled only index 0 can be picked.
            List<String> options = new ArrayList<>();
            boolean suspendHidden = configLibraryInformation.optBoolean("disableHoldSuspension",false);
            options.add(getResources().getString(R.string.cancel_items));
            if (suspendHidden == false) {
                options.add(getResources().getString(R.string.suspend_items));
                options.add(getResources().getString(R.string.unsuspend_items));
            }

            AlertDialog.Builder alc = new AlertDialog.Builder(this);
            alc.setTitle(getResources().getString(R.string.manage_selected))
                    .setCancelable(true)
                    .setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int which) {
                            dialog.cancel();
                            // Each branch shows a progress dialog, collects the recordIds of the
                            // selected holds and sends them with one action: 0 cancel, 1 freeze, 2
                            // unfreeze. Only cancel is logged to analytics.
                            ArrayList<String> itemIds = new ArrayList<>();
                            if (which == 0) {
                                Bundle bundle = new Bundle();
                                bundle.putString("name", "Cancel Hold(s)");
                                mFirebaseAnalytics.logEvent("manage_account", bundle);
                                pDialog = new ProgressDialog(CMRManageAccountItemsActivity.this);
                                pDialog.setMessage(getResources().getString(R.string.loading));
                                pDialog.show();
                                for (int itemNumber : selectedCheckouts) {
                                    CTHoldItem item = (CTHoldItem) patronHolds.get(itemNumber);
                                    itemIds.add(item.recordId);
                                }
                                accountManager.accountItemsListener = CMRManageAccountItemsActivity.this;
                                accountManager.manageItems(itemIds, chosenPatron, CTAccountManager.AccountItemAction.kAccountItemActionCancel);
                            } else if (which == 1) {
                                pDialog = new ProgressDialog(CMRManageAccountItemsActivity.this);
                                pDialog.setMessage(getResources().getString(R.string.loading));
                                pDialog.show();
                                for (int itemNumber : selectedCheckouts) {
                                    CTHoldItem item = (CTHoldItem) patronHolds.get(itemNumber);
                                    itemIds.add(item.recordId);
                                }
                                accountManager.accountItemsListener = CMRManageAccountItemsActivity.this;
                                accountManager.manageItems(itemIds, chosenPatron, CTAccountManager.AccountItemAction.kAccountItemActionFreeze);
                            } else if (which == 2) {
                                pDialog = new ProgressDialog(CMRManageAccountItemsActivity.this);
                                pDialog.setMessage(getResources().getString(R.string.loading));
                                pDialog.show();
                                for (int itemNumber : selectedCheckouts) {
                                    CTHoldItem item = (CTHoldItem) patronHolds.get(itemNumber);
                                    itemIds.add(item.recordId);
                                }
                                accountManager.accountItemsListener = CMRManageAccountItemsActivity.this;
                                accountManager.manageItems(itemIds, chosenPatron, CTAccountManager.AccountItemAction.kAccountItemActionUnfreeze);
                            }
                        }
                    });
            AlertDialog alertcomplete = alc.create();
            alertcomplete.show();
        }
    }


}
