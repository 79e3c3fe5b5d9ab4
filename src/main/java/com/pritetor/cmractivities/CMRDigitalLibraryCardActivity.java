/*
 * Shows a patron's digital library card with a scannable barcode. onCreate inflates the card
 * layout into the shared main layout's stub and then runs the base onCreate. It takes the patron
 * account from a JSON intent extra, or the first stored account when that is absent or unreadable.
 * It then fills the name, barcode and expiry labels and draws the barcode as a CODE_128 bitmap
 * through createBarcodeBitmap. onResume logs a screen view to Firebase Analytics.
 */
package com.pritetor.cmractivities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.huntingca.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

public class CMRDigitalLibraryCardActivity extends CMRBaseActivity {

  TextView lblPatronBarcode;
  TextView lblPatronName;
  TextView lblPatronExpiration;
  ImageView imgLibraryCard;
  ImageView imgBarcode;

  CTPatronAccount currentPatronAccount;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_main);
    screenName = getResources().getString(R.string.screen_digital_card);

    // The stub is inflated before super.onCreate, so the card's views already exist when the base
    // class runs and when the lookups below run.
    ViewStub stub = findViewById(R.id.includeLayout);
    stub.setLayoutResource(R.layout.layout_digitalcard);
    stub.inflate();

    super.onCreate(savedInstanceState);

    mSearchView.setVisibility(View.GONE);

    lblPatronBarcode = findViewById(R.id.lblBarcode);
    lblPatronName = findViewById(R.id.lblName);
    lblPatronExpiration = findViewById(R.id.lblExpiration);
    imgLibraryCard = findViewById(R.id.imgLibraryCard);
    imgBarcode = findViewById(R.id.imgBarcode);

    try {
      Gson gson = new Gson();
      // Gson returns null for a null string, so a missing extra lands in the null check, while
      // malformed JSON throws and lands in the catch; both take the first stored account.
      currentPatronAccount = gson.fromJson(getIntent().getStringExtra("CHOSENACCOUNT"), CTPatronAccount.class);
      if (currentPatronAccount == null) {
        currentPatronAccount = accountManager.getAllStoredAccounts().get(0);
      }
    } catch (Exception e) {
      currentPatronAccount = accountManager.getAllStoredAccounts().get(0);
    }

    // Only WriterException from the barcode encoder is caught here; the three labels are set
    // first, so they stay filled even if encoding fails.
    try {

      lblPatronBarcode.setText(currentPatronAccount.barcode);
      lblPatronName.setText(currentPatronAccount.name);
      lblPatronExpiration.setText(getResources().getString(R.string.expires) + ": " + currentPatronAccount.expirationDate);
      // The target size is 260 by 60 density pixels, converted to device pixels before encoding.
      imgBarcode.setImageBitmap(createBarcodeBitmap(currentPatronAccount.barcode, densityPixelsToPixels(260), densityPixelsToPixels(60)));

    } catch (WriterException e) {
      e.printStackTrace();
    }

  }

  @Override
  protected void onResume() {
    super.onResume();

    final Bundle params = new Bundle();
    params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Digital Library Card");
    params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Digital Library Card");

    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
  }

  /**
   * The bars carry the value as it is, so a scan reads the patron's barcode.
   */
  private Bitmap createBarcodeBitmap(String barcodeValue, int barcodeWidth, int barcodeHeight) throws WriterException {
    MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
    // Encode a single row and stretch each column to the requested height
    BitMatrix bitMatrix = multiFormatWriter.encode(barcodeValue, BarcodeFormat.CODE_128, barcodeWidth, 1);
    // The bitmap takes the matrix's width, not barcodeWidth, because ZXing may return a wider
    // matrix when the code needs more modules than the requested width.
    int width = bitMatrix.getWidth();
    Bitmap bmp = Bitmap.createBitmap(width, barcodeHeight, Bitmap.Config.ARGB_8888);
    for (int x = 0; x < width; x++) {
      // Each column is one module value repeated barcodeHeight times, so with a height of 60
      // pixels every column is 60 identical pixels.
      int[] colors = new int[barcodeHeight];
      Arrays.fill(colors, bitMatrix.get(x, 0) ? Color.BLACK : Color.WHITE);
      // A stride of 1 and a width of 1 write the array as a single vertical column at x, from the
      // top row down.
      bmp.setPixels(colors, 0, 1, x, 0, 1, barcodeHeight);
    }
    return bmp;

  }
}
