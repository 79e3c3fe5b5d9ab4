/*
 * Covers adding accounts through the setup screen, listing and removing them, the digital library
 * card, and refreshing stored accounts when the app starts again. The tests read and change the
 * stub services' data and request log directly, because those classes are shared with the running
 * app. Each test reaches its screens by tapping as a patron would, and waits on dialog titles or
 * list sizes for asynchronous answers.
 */
package com.pritetor.cmractivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritetor.capiraready.HomeActivity;
import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.huntingca.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import webservices.LibraryWebServices;

public class AccountsTest extends AppTestBase {

    /**
     * After the static instance is cleared, as in
     * aRestartRefreshesTheStoredAccountsFromTheServices, this returns a newly created manager.
     */
    private static CTAccountManager accounts() {
        return CTAccountManager.sharedInstance(app());
    }

    /**
     * Returns right after the tap, without waiting for the answer, so each caller waits for the
     * outcome it expects.
     */
    private CMRAccountSetupActivity openSetup(String barcode, String password) throws Exception {
        HomeActivity home = startHome();
        tap(home, "Account");
        CMRAccountMenuActivity menu = next(home);
        tap(menu, "Add Account");
        CMRAccountSetupActivity setup = next(menu);
        ((TextView) setup.findViewById(R.id.txtBarcode)).setText(barcode);
        ((TextView) setup.findViewById(R.id.txtPassword)).setText(password);
        tap(setup, "Validate");
        return setup;
    }

    /**
     * The match is a substring one, so "patron" also matches any longer call path that begins with
     * it.
     */
    private static boolean asked(String call) {
        return String.join("\n", LibraryWebServices.log).contains("/v1/demo/" + call);
    }

    @Test
    public void setupStoresAValidAccountAndClosesOnSuccess() throws Exception {
        // The login typed here differs from the barcode checked below, so the account is stored
        // with the barcode the service returns, not the text entered.
        CMRAccountSetupActivity setup = openSetup("jsmith", "1234");
        waitFor(() -> dialogTitle().equals("Success"));
        assertEquals("Jane Smith", accounts().getAllStoredAccounts().get(0).name);
        assertEquals("21000000001", accounts().getAllStoredAccounts().get(0).barcode);
        press(AlertDialog.BUTTON_POSITIVE);
        // Dismissing the success dialog closes the setup screen.
        assertTrue(setup.isFinishing());
    }

    @Test
    public void setupShowsRefusalsAndStoresNothing() throws Exception {
        CMRAccountSetupActivity setup = openSetup("21000000001", "wrong");
        waitFor(() -> dialogTitle().equals("Invalid Information"));

        // The library requires a password, yet an empty one is still sent.
        ((TextView) setup.findViewById(R.id.txtPassword)).setText("");
        // The log is cleared so that asked sees only this attempt.
        LibraryWebServices.log.clear();
        tap(setup, "Validate");
        // An empty password still produces a patron request, and the refusal comes back from the
        // service.
        waitFor(() -> asked("patron") && dialogTitle().equals("Invalid Information"));

        ((TextView) setup.findViewById(R.id.txtBarcode)).setText("");
        LibraryWebServices.log.clear();
        tap(setup, "Validate");
        // An empty barcode is refused at once: there is no wait and no request.
        assertEquals("No Barcode Provided", dialogTitle());
        assertFalse(asked("patron"));

        // With the services stopped, the request fails. The barcode is filled in again first so
        // that the request is actually sent and ends in the "Error" dialog.
        LibraryWebServices.stop();
        ((TextView) setup.findViewById(R.id.txtBarcode)).setText("21000000001");
        tap(setup, "Validate");
        waitFor(() -> dialogTitle().equals("Error"));
        assertEquals(0, accounts().numberOfAccounts());
        // After the failure nothing is stored, and the setup screen stays open.
        assertFalse(setup.isFinishing());
    }

    @Test
    public void listingShowsHomeLibrariesAndRemoveTakesTheRowAway() throws Exception {
        storeAccount("21000000001", "1234");
        storeAccount("21000000002", "5678");
        HomeActivity home = startHome();
        tap(home, "Account");
        CMRAccountMenuActivity menu = next(home);
        tap(menu, "Accounts");
        CMRAccountListingActivity listing = next(menu);
        ListView list = listing.findViewById(R.id.listView);
        // The rows appear only after the listing's answers arrive, one for each stored account in
        // storage order.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Home Library: Main Library", ((TextView) list.getChildAt(0).findViewById(R.id.patronHomeLibrary)).getText().toString());
        assertEquals("Home Library: Oak Branch", ((TextView) list.getChildAt(1).findViewById(R.id.patronHomeLibrary)).getText().toString());
        assertEquals("Barcode: 21000000002", ((TextView) list.getChildAt(1).findViewById(R.id.patronBarcode)).getText().toString());

        // Removing the first row deletes that account from the manager as well, leaving only the
        // second.
        list.getChildAt(0).findViewById(R.id.btnRemove).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Bob Jones", ((TextView) list.getChildAt(0).findViewById(R.id.patronName)).getText().toString());
        assertEquals(1, accounts().numberOfAccounts());

        tap(listing, "Add Account");
        // The listing starts the setup screen itself; the test checks the started intent instead
        // of building the activity.
        assertEquals(CMRAccountSetupActivity.class.getName(), shadowOf(listing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void digitalCardOpensStraightForOneAccountAndThroughThePickerForTwo() throws Exception {
        // With exactly one stored account, the card opens without a picker.
        storeAccount("21000000001", "1234");
        HomeActivity home = startHome();
        tap(home, "Digital Library Card");
        CMRDigitalLibraryCardActivity card = next(home);
        assertEquals("Jane Smith", ((TextView) card.findViewById(R.id.lblName)).getText().toString());
        assertEquals("21000000001", ((TextView) card.findViewById(R.id.lblBarcode)).getText().toString());
        assertEquals("Expires: 2028-06-30", ((TextView) card.findViewById(R.id.lblExpiration)).getText().toString());
        ImageView barcode = card.findViewById(R.id.imgBarcode);
        // The barcode image is 60 density-independent pixels tall, converted with the same helper
        // that the card uses.
        assertEquals(CMRBaseActivity.densityPixelsToPixels(60), ((BitmapDrawable) barcode.getDrawable()).getBitmap().getHeight());

        // A second account makes the card ask for an account. The picker lists accounts in storage
        // order, so item 1 is the second one stored.
        storeAccount("21000000002", "5678");
        tap(home, "Account");
        CMRAccountMenuActivity menu = next(home);
        tap(menu, "Digital Library Card");
        assertEquals("Pick an Account", dialogTitle());
        shadowOf(dialog()).clickOnItem(1);
        card = next(menu);
        assertEquals("Bob Jones", ((TextView) card.findViewById(R.id.lblName)).getText().toString());
    }

    @Test
    public void aRestartRefreshesTheStoredAccountsFromTheServices() throws Exception {
        storeAccount("21000000001", "1234");
        storeAccount("21000000002", "5678");
        // These maps are the services' live data, so the changes show in their next answers: Jane
        // is renamed and Bob's password no longer matches the stored one.
        Map<String, Object> jane = LibraryWebServices.list("patrons").get(0);
        jane.put("name", "Jane Q. Smith");
        LibraryWebServices.list("patrons").get(1).put("password", "changed");

        // A restart: a new manager reads the stored accounts, and the app's start refreshes them.
        ReflectionHelpers.setStaticField(CTAccountManager.class, "sharedInstance", null);
        // Running onCreate again repeats the app's start-up refresh, which picks up the new name.
        app().onCreate();
        waitFor(() -> accounts().getAllStoredAccounts().get(0).name.equals("Jane Q. Smith"));
        // The refresh at start keeps both accounts, even though Bob's password has changed.
        assertEquals(2, accounts().numberOfAccounts());

        final List<String> invalidated = new ArrayList<>();
        accounts().validationListener = new CTAccountManager.CTAccountValidationListener() {
            public void onAccountValidated(CTPatronAccount account) {
            }

            public void onAccountInvalidated(CTPatronAccount account) {
                invalidated.add(account.name);
            }

            public void validationFailed(String failedAccountCardNumber) {
            }

            public void didFailWithError(String errorMessage, int statusCode) {
            }
        };
        // An explicit update reports Bob's account as invalidated, since its stored password no
        // longer matches the service's.
        accounts().updateAccounts(false);
        waitFor(() -> invalidated.contains("Bob Jones"));
    }
}
