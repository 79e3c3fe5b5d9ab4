/*
 * Runs a mobile checkout screen where a camera scan or a typed barcode submits an item checkout
 * for the patron account passed in as JSON. Each barcode goes to the account manager, which calls
 * back into circulationRequestSuccessful or didFailWithError because this activity registers
 * itself as the listener. Each result becomes a Bundle appended to patronCheckouts, and that list
 * backs both the on-screen list adapter and the emailed receipt. A progress dialog is shown before
 * every request and cancelled in either callback. Scanner settings survive recreation through the
 * saved-instance Bundle.
 */
package com.pritetor.cmractivities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritetor.cmradapters.CMRSelfCheckoutAdapter;
import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.huntingca.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class CMRSelfCheckoutActivity extends CMRBaseActivity implements ZXingScannerView.ResultHandler, CTAccountManager.CTItemCirculationListener {

    private ZXingScannerView mScannerView;
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String SELECTED_FORMATS = "SELECTED_FORMATS";
    private static final String CAMERA_ID = "CAMERA_ID";
    private boolean mFlash;
    private boolean mAutoFocus;
    /**
     * Indices into ZXingScannerView.ALL_FORMATS for the formats to decode; null or empty means all
     * of them, as setupFormats fills it in.
     */
    private ArrayList<Integer> mSelectedIndices;
    /**
     * Camera id handed to startCamera; it stays -1 unless restored state holds another value.
     */
    private int mCameraId = -1;
    /**
     * Text of every barcode submitted by camera scan in this activity, whether or not its checkout
     * succeeded, so the same code is not sent twice; manual entries are not added.
     */
    private ArrayList<String> scannedBarcodes;
    Button btnReceipt, btnManage;
    ListView listView;
    CMRSelfCheckoutAdapter checkoutsAdapter;
    /**
     * Checkout results in arrival order, each a Bundle with the keys success, barcode, title and
     * dueDate; shared by checkoutsAdapter and buildCheckoutReceipt.
     */
    List<Bundle> patronCheckouts;
    CTPatronAccount chosenPatron;
    @Override
    public void onCreate(Bundle state) {
        // Inflate the content view
        setContentView(R.layout.activity_main);
        screenName = getResources().getString(R.string.screen_mobile_checkout);
        // Inflate the content view
        ViewStub stub = findViewById(R.id.includeLayout);
        // The self-check layout is placed in the stub before super.onCreate, and mSearchView is
        // touched only after super.onCreate returns.
        stub.setLayoutResource(R.layout.layout_selfcheck);
        stub.inflate();
        super.onCreate(state);
        mSearchView.setVisibility(View.GONE);
        // Initialize scanned patron checkouts list
        patronCheckouts = new ArrayList<Bundle>();
        btnManage = findViewById(R.id.btnManage);
        btnReceipt = findViewById(R.id.btnReceipt);
        listView = findViewById(R.id.listView);
        // Restored state wins; otherwise flash is off, autofocus is on, all formats are used and
        // the camera id is -1.
        if(state != null) {
            mFlash = state.getBoolean(FLASH_STATE, false);
            mAutoFocus = state.getBoolean(AUTO_FOCUS_STATE, true);
            mSelectedIndices = state.getIntegerArrayList(SELECTED_FORMATS);
            mCameraId = state.getInt(CAMERA_ID, -1);
        } else {
            mFlash = false;
            mAutoFocus = true;
            mSelectedIndices = null;
            mCameraId = -1;
        }
        scannedBarcodes = new ArrayList<String>();
        ViewGroup contentFrame = findViewById(R.id.cameraPreview);
        // The scanner is created before setupFormats so the format list is applied to it, and only
        // then is it added to the preview frame.
        mScannerView = new ZXingScannerView(this);
        setupFormats();
        contentFrame.addView(mScannerView);
        // Routes checkout results from the shared account manager back to this activity.
        accountManager.itemCirculationListener = this;
        String chosenPatronJson = getIntent().getStringExtra("CHOSENACCOUNT");
        Gson accountGson=new Gson();
        // The patron chosen on the previous screen arrives as a JSON string extra and is rebuilt
        // with Gson; every checkout request below is made for this account.
        chosenPatron = accountGson.fromJson(chosenPatronJson, CTPatronAccount.class);
        // The adapter wraps patronCheckouts itself, so appending to that list and notifying is
        // enough to refresh the rows.
        checkoutsAdapter = new CMRSelfCheckoutAdapter(this, R.layout.cell_selfcheck, patronCheckouts);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera runs only between onResume and onPause, and the result handler is set again
        // each time it starts.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(mCameraId);
        // A failure to set the flash is printed and ignored, so the scanner still runs.
        try {
            mScannerView.setFlash(mFlash);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        mScannerView.setAutoFocus(mAutoFocus);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Mobile Checkout");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Mobile Checkout");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(FLASH_STATE, mFlash);
        state.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
        state.putIntegerArrayList(SELECTED_FORMATS, mSelectedIndices);
        state.putInt(CAMERA_ID, mCameraId);
    }

    @Override
    public void handleResult(Result rawResult) {
        // Already scanned barcodes just restart the scanner
        if(scannedBarcodes.contains(rawResult.getText())){
            Log.e("Exists", "This exists");
            mScannerView.setResultHandler(this);
            mScannerView.startCamera(mCameraId);
            mScannerView.setFlash(mFlash);
            mScannerView.setAutoFocus(mAutoFocus);
            setupFormats();
        }
        else {
            // The code is recorded before the request, so scanning it again while the request is
            // still pending is also ignored.
            scannedBarcodes.add(rawResult.getText());
            Log.e("RESULT", rawResult.getText());
            // A new progress dialog is made for each request, and whichever callback answers
            // cancels it.
            pDialog = new ProgressDialog(this);
            pDialog.setMessage(getResources().getString(R.string.loading));
            pDialog.show();
            accountManager.checkoutItem(rawResult.getText(), chosenPatron);
        }
    }

    public void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        // A null or empty selection expands to every index: with five entries in ALL_FORMATS the
        // list becomes 0 through 4, and onSaveInstanceState then stores that list.
        if(mSelectedIndices == null || mSelectedIndices.isEmpty()) {
            mSelectedIndices = new ArrayList<Integer>();
            for(int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
                mSelectedIndices.add(i);
            }
        }
        for(int index : mSelectedIndices) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));
        }
        // The formats are applied only once a scanner exists.
        if(mScannerView != null) {
            mScannerView.setFormats(formats);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void didFailWithError(String errorMessage, int statusCode) {
        // Closes the progress dialog of the pending request and shows a generic alert; no result
        // row is added and the scanner is not restarted here.
        pDialog.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error")
                .setMessage("There was an error retrieving account details. Please try again later.")
                .setCancelable(true)
                .setPositiveButton("Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void circulationRequestSuccessful(boolean checkedoutSuccessfully, String responseMsg,
                                             CTAccountManager.CirculationAction action, String barcode,
                                             String title, String date) {
        pDialog.cancel();
        if (checkedoutSuccessfully) {
            Bundle bundle = new Bundle();
            bundle.putString("name", "Checkout Success");
            bundle.putString("barcode", barcode);
            bundle.putString("title", title);
            mFirebaseAnalytics.logEvent("mobile_checkout", bundle);
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putString("name", "Checkout Failure");
            bundle.putString("barcode", barcode);
            mFirebaseAnalytics.logEvent("mobile_checkout", bundle);
        }
        // Every outcome, success or failure, becomes a row, and the keys set here are the ones
        // CMRSelfCheckoutAdapter and buildCheckoutReceipt read.
        Bundle checkoutBundle = new Bundle();
        checkoutBundle.putBoolean("success", checkedoutSuccessfully);
        checkoutBundle.putString("barcode", barcode);
        checkoutBundle.putString("title", title);
        checkoutBundle.putString("dueDate", date);
        patronCheckouts.add(checkoutBundle);
        checkoutsAdapter.notifyDataSetChanged();
        // The adapter is attached here on each result, because onCreate only creates it and never
        // sets it on the list.
        listView.setAdapter(checkoutsAdapter);
        checkoutsAdapter.notifyDataSetChanged();
        // Restarts scanning with the saved flash, focus and format settings after each answered
        // request.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(mCameraId);
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);
        setupFormats();
     }

    /**
     * Logs the action, then asks for a barcode in a dialog and submits it for the chosen patron
     * with its own progress dialog.
     */
    public void onManualEntry(View v){
        Bundle bundle = new Bundle();
        bundle.putString("name", "Manual Entry");
        mFirebaseAnalytics.logEvent("mobile_checkout", bundle);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout parentLayout = new LinearLayout(this);
        parentLayout.setGravity(Gravity.CENTER);
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        final EditText barcodeInput = new EditText(this);
        barcodeInput.setHint(getResources().getString(R.string.barcode_no_spaces));
        barcodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        parentLayout.addView(barcodeInput); // Notice this is an add method
        builder.setView(parentLayout); // Again this is a set method, not add
        // The positive button carries the cancel label and only dismisses; the negative button
        // carries the checkout label and submits the typed text unchanged, including an empty
        // string.
        builder.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.checkout), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                pDialog = new ProgressDialog(CMRSelfCheckoutActivity.this);
                pDialog.setMessage(getResources().getString(R.string.loading));
                pDialog.show();
                // Typed barcodes bypass scannedBarcodes, so the same code can be entered and
                // submitted again.
                accountManager.checkoutItem(barcodeInput.getText().toString(), chosenPatron);
            }
        });
        final Dialog loginDialog = builder.show();
        TextView messageText = loginDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER_HORIZONTAL);
        loginDialog.show();
    }

    /**
     * Sends the receipt as plain text through a chooser; a toast is shown when no app can take the
     * send intent.
     */
    public void onReceipt(View v){
        Bundle bundle = new Bundle();
        bundle.putString("name", "Receipt");
        mFirebaseAnalytics.logEvent("mobile_checkout", bundle);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Checkout Receipt");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, buildCheckoutReceipt());
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(CMRSelfCheckoutActivity.this,
                    "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds HTML with one paragraph per successful checkout and leaves failed rows out; with two
     * successes and one failure, the body holds two title and due-date paragraphs.
     */
    private Spanned buildCheckoutReceipt(){
        String html = "";
        html += "<h><b><u>LIBRARY CHECKOUT RECEIPT</u></b></h>";
        html += "<body>";
        for (Bundle checkoutBundle : patronCheckouts) {
            if (checkoutBundle.getBoolean("success")) {
                html += "<p><b>" + checkoutBundle.getString("title") + "</b><br><i>Due Date:" + checkoutBundle.getString("dueDate") + "</i></p>";
            }
        }
        html += "</body>";
        return Html.fromHtml(html);
    }
}
