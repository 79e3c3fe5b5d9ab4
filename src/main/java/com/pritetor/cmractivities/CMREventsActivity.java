/*
 * Lists library events and lets the user search them and open one. onCreate sets up a
 * CTEventManager with this activity as its listener and an adapter over the manager's cached
 * events, then runs a first search. onSearch shows a progress dialog and asks the manager for
 * events. The manager answers through didReceiveEvents or didFailWithError, and each of them
 * closes that dialog. Tapping a row looks the event up by position in the cached list and passes
 * it as JSON to CMREventDetailsActivity.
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
import android.widget.SearchView;

import com.pritetor.cmradapters.CMREventsAdapter;
import com.pritetor.cteventsmanager.CTEvent;
import com.pritetor.cteventsmanager.CTEventManager;
import com.pritetor.huntingca.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.List;

public class CMREventsActivity extends CMRBaseActivity implements CTEventManager.CTEventsListener {

  CTEventManager eventManager;
  CMREventsAdapter eventsAdapter;
  ListView listView;
  SearchView searchView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_main);
    screenName = getResources().getString(R.string.screen_events);

    ViewStub stub = findViewById(R.id.includeLayout);
    stub.setLayoutResource(R.layout.layout_events);
    stub.inflate();

    super.onCreate(savedInstanceState);

    mSearchView.setVisibility(View.GONE);

    listView = findViewById(R.id.listView);
    searchView = findViewById(R.id.searchView);

    eventManager = new CTEventManager(this);
    // The library code comes from the configuration, or an empty string when the config has none.
    eventManager.setAPIVersion("v1", configLibraryInformation.optString("code", ""));
    // The listener must be set before the first onSearch, since the manager reports its results
    // through it.
    eventManager.eventsListener = this;

    // The adapter is given the manager's cached list here; didReceiveEvents never hands eventList
    // to it and only notifies it, so the rows come from this list.
    eventsAdapter = new CMREventsAdapter(this, R.layout.cell_event, eventManager.getCachedEvents());

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        onSearch(query);
        // Returning false lets the SearchView also carry out its default submit handling after the
        // search starts.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String s) {
        // Typing alone starts no search; only a submitted query reaches onSearch.
        return false;
      }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes the cached list directly, so it must keep the same order as the
        // adapter's rows.
        CTEvent chosenEvent = eventManager.getCachedEvents().get(position);

        final Bundle params = new Bundle();
        params.putString("name", "Select Event");
        params.putString("title", chosenEvent.title);
        mFirebaseAnalytics.logEvent("event_calendar", params);

        Intent intent = new Intent(getApplicationContext(), CMREventDetailsActivity.class);
        Gson gson = new Gson();
        intent.putExtra("CHOSENEVENT", gson.toJson(chosenEvent));
        startActivity(intent);

      }

    });

    // The first load passes null, which is logged as is and then sent to the manager as an empty
    // query.
    onSearch(null);
  }

  @Override
  public void onSearch(String query) {

    final Bundle params = new Bundle();
    params.putString("name", "Search Events");
    params.putString("query", query);
    mFirebaseAnalytics.logEvent("event_calendar", params);

    hideKeyboard(this);

    String searchQuery = "";
    if (query != null)
      searchQuery = query;

    // Each search makes a new dialog in the shared pDialog field, and the callbacks cancel
    // whichever dialog that field holds at that moment.
    pDialog = new ProgressDialog(this);
    pDialog.setMessage(getResources().getString(R.string.loading));
    pDialog.show();
    eventManager.executeWithQuery(searchQuery);
  }

  @Override
  public void didFailWithError(String errorMsg, int statusCode) {
    pDialog.cancel();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Error")
      .setMessage("There was an error retrieving events. Please try again later.")
      .setCancelable(true)
      .setPositiveButton("Close",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        }
      );
    AlertDialog alert = builder.create();
    alert.show();
  }

  @Override
  public void didReceiveEvents(List<CTEvent> eventList) {
    pDialog.cancel();
    eventsAdapter.notifyDataSetChanged();
    // The adapter is attached only once results arrive, so the list stays empty until the first
    // reply.
    listView.setAdapter(eventsAdapter);
    eventsAdapter.notifyDataSetChanged();
  }

  @Override
  protected void onResume() {
    super.onResume();

    final Bundle params = new Bundle();
    params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Events");
    params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Events");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
  }

}
