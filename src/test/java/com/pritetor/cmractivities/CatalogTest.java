/*
 * Covers catalog search, item details, ISBN lookup by hand or by scanner, and placing requests.
 * search submits a query from any screen's search bar and builds the search screen it starts.
 * results waits until the list holds the expected number of items, and details goes on to open the
 * first result and wait for its HTML. Request tests combine stored accounts with the services'
 * hold data, which they read back directly.
 */
package com.pritetor.cmractivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import com.pritetor.capiraready.HomeActivity;
import com.pritetor.huntingca.R;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import webservices.LibraryWebServices;

public class CatalogTest extends AppTestBase {

    /**
     * Passing true submits the query, which fires the search view's submit handling and starts the
     * search screen that next then builds.
     */
    private static CMRSearchCatalogActivity search(Activity from, String query) throws Exception {
        ((SearchView) from.findViewById(R.id.mainSearchView)).setQuery(query, true);
        return next(from);
    }

    private static ListView results(CMRSearchCatalogActivity screen, int rows) throws Exception {
        ListView list = screen.findViewById(R.id.listView);
        // Both conditions are needed: the adapter count proves the answer arrived, and a laid-out
        // child proves getChildAt can be used.
        waitFor(() -> list.getAdapter().getCount() == rows && list.getChildCount() > 0);
        return list;
    }

    private static String title(ListView list, int row) {
        // Builds the row from the adapter, so the title can be read even when the row is not laid
        // out.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.lblTitle)).getText().toString();
    }

    /** Opens the details of the search's first result, once their HTML is in. */
    private static CMRItemDetailsActivity details(Activity from, String query) throws Exception {
        // Expects the query to match exactly one item, and opens that item.
        CMRSearchCatalogActivity screen = search(from, query);
        shadowOf(results(screen, 1)).performItemClick(0);
        CMRItemDetailsActivity details = next(screen);
        // The details page is filled through loadDataWithBaseURL, which the shadow records once
        // the HTML has been built.
        waitFor(() -> shadowOf((WebView) details.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        return details;
    }

    @Test
    public void searchBarListsMatchesWithCoversAndATapOpensTheDetails() throws Exception {
        CMRSearchCatalogActivity screen = search(startHome(), "rivers");
        ListView list = results(screen, 2);
        assertEquals("Rivers of the North", title(list, 0));
        assertEquals("Audiobook", ((TextView) list.getChildAt(1).findViewById(R.id.lblMaterial)).getText().toString());
        ImageView cover = list.getChildAt(0).findViewById(R.id.coverImage);
        // The cover arrives asynchronously. The wait ends when a downloaded bitmap 48 pixels wide
        // is showing, instead of a placeholder.
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 48);
        ImageView noCover = list.getChildAt(1).findViewById(R.id.coverImage);
        // The second result has no cover, so it keeps the default cover resource.
        assertEquals(R.drawable.defaultcover, shadowOf(noCover.getDrawable()).getCreatedFromResId());

        shadowOf(list).performItemClick(0);
        CMRItemDetailsActivity details = next(screen);
        WebView webView = details.findViewById(R.id.webView);
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<h2>Rivers of the North</h2>"));

        View content = details.findViewById(R.id.layoutCellContent);
        // One tap collapses the details: the content is hidden, the arrow points down, and the
        // request bar drops its ALIGN_PARENT_BOTTOM rule (0 means unset). A second tap restores
        // the content.
        details.findViewById(R.id.layoutDetails).performClick();
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(R.drawable.arrowdown, shadowOf(((ImageView) details.findViewById(R.id.imgArrow)).getDrawable()).getCreatedFromResId());
        assertEquals(0, ((RelativeLayout.LayoutParams) details.findViewById(R.id.layoutRequest).getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        details.findViewById(R.id.layoutDetails).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());

        // The search screen's own bar searches again in place.
        ((SearchView) screen.findViewById(R.id.mainSearchView)).setQuery("garden", true);
        // The same list and adapter are reused, now holding the one match for the new query.
        waitFor(() -> list.getAdapter().getCount() == 1 && title(list, 0).equals("Garden Birds"));
    }

    @Test
    public void searchCatalogListsTheCatalogAndMaterialButtonsNarrowIt() throws Exception {
        HomeActivity home = startHome();
        tap(home, "Search Catalog");
        // With no query, the search screen lists the whole catalog of 5 items.
        results(next(home), 5);

        // The search menu is built directly, and its Movies button narrows the list to one item.
        CMRSearchMenuActivity menu = Robolectric.buildActivity(CMRSearchMenuActivity.class).setup().get();
        tap(menu, "Movies");
        ListView list = results(next(menu), 1);
        assertEquals("Ocean Life", title(list, 0));
    }

    @Test
    public void manualIsbnEntryOpensTheItemOrShowsNoResults() throws Exception {
        HomeActivity home = startHome();
        // No camera feature is declared here, so Scan ISBN opens the manual entry dialog with its
        // EditText.
        tap(home, "Scan ISBN");
        ((EditText) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(0)).setText("9780000000028");
        // The negative button submits the entry, and a match starts the details screen with the
        // item passed in the "ITEM" extra.
        press(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("ITEM").contains("Garden Birds"));

        tap(home, "Scan ISBN");
        ((EditText) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(0)).setText("123");
        // An unmatched ISBN shows a "No Results" dialog that quotes the number entered.
        press(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> dialogTitle().equals("No Results"));
        assertEquals("No item in the catalog has the ISBN 123.", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void aCameraScanComesBackThroughOnActivityResultAndIsLookedUp() throws Exception {
        HomeActivity home = startHome();
        // Declaring a camera and registering an activity for the ZXing SCAN intent lets
        // IntentIntegrator find an installed scanner, so it starts the scan instead of offering to
        // install one.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

        tap(home, "Scan ISBN");
        assertEquals("Scan ISBN", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android", scan.getPackage());
        // The scan is started for a result with IntentIntegrator's request code; receiveResult
        // below hands back SCAN_RESULT through onActivityResult.
        assertEquals(IntentIntegrator.REQUEST_CODE, shadowOf(home).getNextStartedActivityForResult().requestCode);
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9780000000042"));
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("ITEM").contains("Ocean Life"));
    }

    @Test
    public void requestOpensDigitalLinksAndNeedsAnAccountForPhysicalItems() throws Exception {
        HomeActivity home = startHome();
        // "winter" matches a digital item, whose request button opens its content link instead of
        // placing a hold.
        CMRItemDetailsActivity digital = details(home, "winter");
        assertEquals("VIEW DIGITAL CONTENT", ((TextView) digital.findViewById(R.id.lblActionTitle)).getText().toString());
        tap(digital, "Request");
        assertEquals("https://ebooks.library.example/title/b1003", shadowOf(digital).getNextStartedActivity().getDataString());

        CMRItemDetailsActivity physical = details(home, "ocean");
        tap(physical, "Request");
        // A physical item needs a stored account, so without one the request stops at a dialog.
        assertEquals("No Accounts Configured", dialogTitle());
    }

    @Test
    public void requestPlacesTheHoldAtThePickupLocationOfTheChosenAccount() throws Exception {
        storeAccount("21000000001", "1234");
        storeAccount("21000000002", "5678");
        CMRItemDetailsActivity details = details(startHome(), "ocean");
        tap(details, "Request");
        CMRRequestItemActivity request = next(details);
        Spinner accounts = request.findViewById(R.id.accountSpinner);
        Spinner pickup = request.findViewById(R.id.pickupSpinner);
        Spinner volumes = request.findViewById(R.id.volumeSpinner);
        // Once the services answer, the pickup spinner is set for the selected account: position
        // 1, "Oak Branch", for the first account, and position 0 after the second is chosen.
        waitFor(() -> pickup.getSelectedItemPosition() == 1);
        assertEquals("Oak Branch", pickup.getSelectedItem());
        assertEquals(2, volumes.getCount());

        accounts.setSelection(1);
        volumes.setSelection(1);
        waitFor(() -> pickup.getSelectedItemPosition() == 0);
        tap(request, "Request");
        waitFor(() -> dialogTitle().equals("Success"));
        // The hold is read back from the services' data for the second patron. It holds the item's
        // record id, the pickup location's code and the chosen volume.
        Map<String, Object> hold = LibraryWebServices.maps(LibraryWebServices.list("patrons").get(1).get("holds")).get(0);
        assertEquals("b1004", hold.get("recordId"));
        assertEquals("ML", hold.get("pickup"));
        assertEquals("v2", hold.get("volume"));
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the success dialog closes the request screen.
        assertTrue(request.isFinishing());

        // A fresh request screen, left at its defaults, is refused. The refusal dialog leaves the
        // screen open.
        tap(details, "Request");
        request = next(details);
        tap(request, "Request");
        waitFor(() -> dialogTitle().equals("Unable to Request"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(request.isFinishing());
    }
}
