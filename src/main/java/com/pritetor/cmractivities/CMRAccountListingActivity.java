/*
 * Lists every stored patron account, rebuilding the list from the account manager on create and
 * again on each resume, so accounts added in the setup screen appear on return. The add button
 * opens setup. A row's remove control deletes the account from storage and from the displayed
 * list.
 */
package com.pritetor.cmractivities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ListView;

import com.pritetor.cmradapters.CMRAccountListingAdapter;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.huntingca.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class CMRAccountListingActivity extends CMRBaseActivity {

    CMRAccountListingAdapter accountListingAdapter;
    ListView listView;
    Button btnAddAccount;
    List<CTPatronAccount> patronAccounts = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set and the stub is swapped for the listing layout before super.onCreate;
        // the search view is only touched after super.onCreate returns.
        setContentView(R.layout.activity_main);
        screenName = getResources().getString(R.string.screen_accounts);

        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_accountlisting);
        stub.inflate();
        super.onCreate(savedInstanceState);

        mSearchView.setVisibility(View.GONE);

        listView = findViewById(R.id.listView);
        btnAddAccount = findViewById(R.id.btnAddAccount);
        // This snapshot of stored accounts is the list removeAccount indexes into, so row
        // positions must line up with it.
        patronAccounts = accountManager.getAllStoredAccounts();
        Log.e("ACCOUNTS", patronAccounts.toString());

        accountListingAdapter = new CMRAccountListingAdapter(this, R.layout.cell_account, patronAccounts);
        accountListingAdapter.notifyDataSetChanged();
        listView.setAdapter(accountListingAdapter);
        accountListingAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so this replaces the adapter built there. On
        // later resumes it picks up accounts added or removed on other screens.
        patronAccounts = accountManager.getAllStoredAccounts();
        Log.e("ACCOUNTS", patronAccounts.toString());
        accountListingAdapter = new CMRAccountListingAdapter(this, R.layout.cell_account, patronAccounts);
        accountListingAdapter.notifyDataSetChanged();
        listView.setAdapter(accountListingAdapter);
        accountListingAdapter.notifyDataSetChanged();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Manage Accounts");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Manage Accounts");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);


    }

    public void onAddAccount(View v) {
        Intent intent = new Intent(this, CMRAccountSetupActivity.class);
        startActivity(intent);
    }

    public void removeAccount(View v) {
        // The clicked view's tag must hold the row's Integer position; the cast unboxes it and
        // throws on a null tag.
        int tag = (int) v.getTag();
        CTPatronAccount acc = patronAccounts.get(tag);

        accountManager.removeAccountWithBarcode(acc.barcode);
        // Because tag is a primitive int, this calls List.remove(int index) and removes by
        // position, not by object. Storage is updated by barcode first, then the displayed list by
        // index.
        patronAccounts.remove(tag);
        accountListingAdapter.notifyDataSetChanged();
    }
}
