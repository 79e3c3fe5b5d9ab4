/*
 * Shows one catalog item, passed as JSON in the "ITEM" extra, and lets the user request it or open
 * its digital content. onCreate hides the request bar when the configuration turns off holds and
 * asks CTCatalogServices for the item's details under a progress dialog. It opens with the details
 * panel expanded. The HTML arrives in didReceiveItemDetails and is loaded into the WebView, while
 * didFailWithError only closes the dialog. onTouchItemDetails toggles the panel and moves the
 * request bar, and onRequestItem either opens a digital link or hands the item to
 * CMRRequestItemActivity.
 */
package com.pritetor.cmractivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritetor.ctsearchmanager.CTCatalogServices;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.huntingca.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

public class CMRItemDetailsActivity extends CMRBaseActivity implements CTCatalogServices.CTCatalogServicesItemDetailsListener {

  WebView webView;
  CTCatalogServices catalogServices;
  CTSearchResult displayItem;
  TextView lblActionTitle;
  LinearLayout layoutRequest;
  Button btnRequest;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_main);
    screenName = getResources().getString(R.string.screen_item_details);

    ViewStub stub = findViewById(R.id.includeLayout);
    stub.setLayoutResource(R.layout.layout_itemdetails);
    stub.inflate();

    super.onCreate(savedInstanceState);

    mSearchView.setVisibility(View.GONE);

    webView = findViewById(R.id.webView);
    lblActionTitle = findViewById(R.id.lblActionTitle);
    layoutRequest = findViewById(R.id.layoutRequest);

    Bundle b = getIntent().getExtras();
    Gson gson = new Gson();
    displayItem = gson.fromJson(b.getString("ITEM"), CTSearchResult.class);
    // Digital items get a different action label; onRequestItem checks the same flag to choose
    // between opening the link and requesting the item.
    if (displayItem.isDigital) {
      lblActionTitle.setText(getResources().getString(R.string.view_digital_content_uppercase));
    }

    // With a default of true, holds stay on unless the configuration explicitly sets allowsHolds
    // to false.
    if (configLibraryInformation.optBoolean("allowsHolds", true) == false) {
      layoutRequest.setVisibility(View.GONE);
    }

    catalogServices = new CTCatalogServices(this);
    catalogServices.setAPIVersion("v1", configLibraryInformation.optString("code", ""));
    catalogServices.catalogServicesItemDetailsListener = this;

    pDialog = new ProgressDialog(this);
    pDialog.setMessage(getResources().getString(R.string.loading));
    pDialog.show();
    // The request is made with the item's recordId, and the reply comes back through one of the
    // two listener methods below.
    catalogServices.retrieveItemDetails(displayItem.recordId);

    // This sets up the same expanded state as the first branch of onTouchItemDetails, so the first
    // tap collapses the panel.
    RelativeLayout layout = findViewById(R.id.layoutCellContent);
    ImageView image = findViewById(R.id.imgArrow);
    image.setImageResource(R.drawable.arrowup);
    layout.setVisibility(View.VISIBLE);

    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutRequest.getLayoutParams();
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    // An anchor of 0 turns the BELOW rule off, so the bar is pinned only to the bottom of its
    // parent.
    params.addRule(RelativeLayout.BELOW, 0);
    // Setting the params again applies the changed rules and triggers a new layout pass.
    layoutRequest.setLayoutParams(params);

    ImageView imgScan = findViewById(R.id.imgScan);
    imgScan.setVisibility(View.VISIBLE);

  }

  public void onTouchItemDetails(View view) {
    RelativeLayout layout = findViewById(R.id.layoutCellContent);
    ImageView image = findViewById(R.id.imgArrow);

    // The panel's visibility is the only toggle state: GONE means collapsed, so this tap expands
    // it.
    if (layout.getVisibility() == View.GONE) {

      image.setImageResource(R.drawable.arrowup);
      layout.setVisibility(View.VISIBLE);

      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutRequest.getLayoutParams();
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      params.addRule(RelativeLayout.BELOW, 0);
      layoutRequest.setLayoutParams(params);

    } else {
      image.setImageResource(R.drawable.arrowdown);
      layout.setVisibility(View.GONE);

      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutRequest.getLayoutParams();
      // When collapsed, the request bar is placed below layoutDetails, no longer at the bottom.
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
      params.addRule(RelativeLayout.BELOW, R.id.layoutDetails);
      layoutRequest.setLayoutParams(params);

    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    final Bundle params = new Bundle();
    params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Item Details");
    params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Item Details");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);

  }

  public void onRequestItem(View view) {
    if (displayItem.isDigital) {
      customTabsIntent.launchUrl(this, Uri.parse(displayItem.link));
    } else {
      // A request needs a stored patron account; with none, the alert below explains this instead
      // of opening the request screen.
      if (accountManager.numberOfAccounts() > 0) {
        Intent myIntent = new Intent(this, CMRRequestItemActivity.class);
        Gson gson = new Gson();
        // The item goes to the request screen as JSON under the same "ITEM" key this screen reads.
        myIntent.putExtra("ITEM", gson.toJson(displayItem));
        startActivity(myIntent);
      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.no_accounts_configured));
        builder.setMessage(getResources().getString(R.string.no_accounts_msg))
          .setCancelable(true)
          .setPositiveButton(getResources().getString(R.string.close),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            }
          );
        AlertDialog alert = builder.create();
        alert.show();
      }
    }

  }

  @Override
  public void didFailWithError(String errorMsg, int statusCode) {
    // Only the dialog is closed, so on failure the WebView stays empty and no error is shown.
    pDialog.cancel();
  }

  @Override
  public void didReceiveItemDetails(String displayHTML) {
    pDialog.cancel();
    // The HTML is loaded with empty base and history URLs and read as UTF-8 text.
    webView.loadDataWithBaseURL("", displayHTML, "text/html", "UTF-8", "");
  }

}
