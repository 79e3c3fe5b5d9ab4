/*
 * Runs catalog searches and lists the results. onCreate makes this activity the search listener of
 * a CTCatalogServices client and runs the first search at once. onSearch shows a progress dialog
 * and sends the query. Each answer closes that dialog and then either refills the shared result
 * list or shows an error alert.
 */
package com.pritetor.cmractivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pritetor.cmradapters.CMRSearchResultsAdapter;
import com.pritetor.ctsearchmanager.CTCatalogServices;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.huntingca.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Catalog search. It searches for the "searchquery" extra, within the "MATERIAL" extra when one is
 * given, searches again from the screen's search bar, and a tapped result opens its details.
 */
public class CMRSearchCatalogActivity extends CMRBaseActivity implements CTCatalogServices.CTCatalogServicesSearchListener {

  CTCatalogServices catalogServices;
  CMRSearchResultsAdapter resultsAdapter;
  ListView listView;
  List<CTSearchResult> searchResults;
  String material;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The layout is set and the stub inflated before super.onCreate, and the list view is looked
    // up only after the stub has put it into the layout.
    setContentView(R.layout.activity_main);
    screenName = getResources().getString(R.string.screen_search_catalog);

    ViewStub stub = findViewById(R.id.includeLayout);
    stub.setLayoutResource(R.layout.layout_list);
    stub.inflate();

    super.onCreate(savedInstanceState);

    listView = findViewById(R.id.listView);
    // Read once, so every later search from the search bar keeps this same material; with no extra
    // it stays null.
    material = getIntent().getStringExtra("MATERIAL");

    catalogServices = new CTCatalogServices(this);
    // configLibraryInformation is read only after super.onCreate; a missing "code" gives an empty
    // library code in the service addresses.
    catalogServices.setAPIVersion("v1", configLibraryInformation.optString("code", ""));
    catalogServices.catalogServicesSearchListener = this;

    // The adapter holds searchResults, which each answer refills in place.
    searchResults = new ArrayList<CTSearchResult>();
    resultsAdapter = new CMRSearchResultsAdapter(this, R.layout.cell_searchresult, searchResults);
    listView.setAdapter(resultsAdapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getApplicationContext(), CMRItemDetailsActivity.class);
        // The tapped result goes to the details screen as Gson JSON under "ITEM"; position indexes
        // the same list the adapter draws, so the row and the result match.
        intent.putExtra("ITEM", new Gson().toJson(searchResults.get(position)));
        startActivity(intent);
      }
    });

    // The first search runs with the query the screen was started with.
    onSearch(getIntent().getStringExtra("searchquery"));
  }

  @Override
  public void onSearch(String query) {
    hideKeyboard(this);

    // A new dialog is made for each search, and the answer callbacks cancel whichever dialog
    // pDialog holds when they run.
    pDialog = new ProgressDialog(this);
    pDialog.setMessage(getResources().getString(R.string.loading));
    pDialog.show();
    catalogServices.searchCatalog(query, material);
  }

  @Override
  public void didReceiveSearchResults(List<CTSearchResult> results) {
    pDialog.cancel();
    searchResults.clear();
    searchResults.addAll(results);
    resultsAdapter.notifyDataSetChanged();
  }

  @Override
  public void didFailWithError(String errorMsg, int statusCode) {
    // The services' message and status are not shown: the user sees a fixed text, and the previous
    // results stay in the list.
    pDialog.cancel();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Error")
      .setMessage("There was an error searching the catalog. Please try again later.")
      .setCancelable(true)
      .setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });
    builder.create().show();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Logged on every resume, so coming back to this screen counts as another screen view.
    final Bundle params = new Bundle();
    params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Search Catalog");
    params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Search Catalog");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
  }
}
