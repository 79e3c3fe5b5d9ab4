/*
 * Checks the account item screens (checkouts, holds, fines and reading history) and self checkout
 * by tapping through the UI against the stub services. Every screen is reached the same way: an
 * account is stored through the setup screen, the home screen opens, Account is tapped, and then
 * one menu button is tapped. manage performs the usual sequence of selecting rows, pressing the
 * screen's button, choosing in the dialog and dismissing the result dialog. Most checks poll with
 * waitFor, because lists and statuses change only once the services' answers reach the main
 * thread.
 */
package com.pritetor.cmractivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pritetor.capiraready.HomeActivity;
import com.pritetor.ctaccountsmanager.CTCheckoutItem;
import com.pritetor.huntingca.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;

public class AccountItemsTest extends AppTestBase {

    /**
     * The account has to be stored before the home screen opens. next then builds whichever
     * activity the tapped screen started last.
     */
    private CMRAccountMenuActivity openMenu() throws Exception {
        storeAccount("21000000001", "1234");
        HomeActivity home = startHome();
        tap(home, "Account");
        return next(home);
    }

    /**
     * rows counts the laid-out child views, not the adapter's items. The wait therefore ends only
     * after the service's answer has filled and laid out the list.
     */
    private CMRManageAccountItemsActivity open(String button, int rows) throws Exception {
        CMRAccountMenuActivity menu = openMenu();
        tap(menu, button);
        CMRManageAccountItemsActivity screen = next(menu);
        ListView list = screen.findViewById(R.id.listView);
        waitFor(() -> list.getChildCount() == rows);
        return screen;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns 0 while the adapter is still unset, so waitFor can poll before the first answer
     * arrives without a NullPointerException.
     */
    private static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /**
     * Builds a fresh row view from the adapter with no view to recycle. This works for positions
     * that the ListView has not laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The cast expects the row's mainLayout background to be a ColorDrawable.
     */
    private static int colour(View row) {
        return ((ColorDrawable) row.findViewById(R.id.mainLayout).getBackground()).getColor();
    }

    /** Selects the rows, presses the screen's button and the dialog's choice (-1: its positive button). */
    private static void manage(CMRManageAccountItemsActivity screen, int choice, String title, int... rows) throws Exception {
        ListView list = screen.findViewById(R.id.listView);
        for (int row : rows) {
            shadowOf(list).performItemClick(row);
        }
        screen.findViewById(R.id.btnManage).performClick();
        // A negative choice means the button opened a confirmation with a positive button;
        // otherwise it opened a list of actions and choice is the index of the one to click.
        if (choice < 0) {
            press(AlertDialog.BUTTON_POSITIVE);
        } else {
            shadowOf(dialog()).clickOnItem(choice);
        }
        // The result dialog arrives asynchronously, and its title names the outcome. The test
        // waits for that title, then dismisses the dialog with its positive button.
        waitFor(() -> dialogTitle().equals(title));
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void checkoutsRenewTheSelectedRowsAndShowRefusals() throws Exception {
        CMRManageAccountItemsActivity screen = open("Checkouts", 2);
        ListView list = screen.findViewById(R.id.listView);
        // The fines total is shown on the checkouts screen as well as on the fines screen.
        assertEquals("Fines: $3.50", ((TextView) screen.findViewById(R.id.lblFines)).getText().toString());
        assertEquals("Checked Out: 2025-12-20", text(list.getChildAt(0), R.id.lblStatus));
        assertEquals(Color.parseColor("#FFB2B2"), colour(list.getChildAt(0)));
        assertEquals("Renew", ((TextView) screen.findViewById(R.id.btnManage)).getText().toString());

        // Renewing row 0 succeeds with a "Renewed" result. The wait then reads the adapter's item,
        // so the new due date is checked even before the row view is redrawn.
        manage(screen, -1, "Renewed", 0);
        waitFor(() -> ((CTCheckoutItem) list.getItemAtPosition(0)).status.equals("Due 2026-01-24"));

        // Row 1 is refused; the refusal comes back under the title "Manage Account", and its
        // message names the renewal limit.
        manage(screen, -1, "Manage Account", 1);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("renewal limit"));

        // After the previous action, clicking row 1 again leaves no row selected, so the button
        // shows the "No items selected." message instead of a confirmation.
        shadowOf(list).performItemClick(1);
        screen.findViewById(R.id.btnManage).performClick();
        assertEquals("No items selected.", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void holdsAreSuspendedResumedAndCancelled() throws Exception {
        CMRManageAccountItemsActivity screen = open("Holds", 2);
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(Color.parseColor("#c6ffa1"), colour(list.getChildAt(0)));
        shadowOf(list).performItemClick(1);
        screen.findViewById(R.id.btnManage).performClick();
        // The indices used below follow this order: 0 cancels, 1 suspends and 2 unsuspends the
        // selected holds.
        assertArrayEquals(new CharSequence[]{"Cancel Item(s)", "Suspend Item(s)", "Unsuspend Item(s)"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(1);
        waitFor(() -> dialogTitle().equals("Manage Account"));
        press(AlertDialog.BUTTON_POSITIVE);
        // The status text and the row colour both change once the suspension's answer comes back.
        waitFor(() -> text(list.getChildAt(1), R.id.lblStatus).equals("Suspended"));
        assertEquals(Color.parseColor("#cfdeff"), colour(list.getChildAt(1)));

        manage(screen, 2, "Manage Account", 1);
        waitFor(() -> text(list.getChildAt(1), R.id.lblStatus).equals("Waiting"));
        // Cancelling row 0 removes it, leaving one row, which must be "Mountain Trails".
        manage(screen, 0, "Manage Account", 0);
        waitFor(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.lblTitle).equals("Mountain Trails"));

        // The change is made on the screen's own configuration map before the press. The dialog is
        // built when the button is pressed, so it then offers only cancellation.
        screen.configLibraryInformation.put("disableHoldSuspension", true);
        shadowOf(list).performItemClick(0);
        screen.findViewById(R.id.btnManage).performClick();
        assertArrayEquals(new CharSequence[]{"Cancel Item(s)"}, shadowOf(dialog()).getItems());
    }

    @Test
    public void finesListTheBillsAndPayFinesOpensThePaymentPage() throws Exception {
        CMRManageAccountItemsActivity screen = open("Fines", 2);
        ListView list = screen.findViewById(R.id.listView);
        // Fine rows prefix the item's title with the kind of fine, and the status field shows the
        // amount.
        assertEquals("Overdue: Rivers of the North", text(list.getChildAt(0), R.id.lblTitle));
        assertEquals("$1.00", text(list.getChildAt(1), R.id.lblStatus));
        assertEquals("Fines: $3.50", ((TextView) screen.findViewById(R.id.lblFines)).getText().toString());
        // Paying fines opens the library's payment page through an ACTION_VIEW intent; it does not
        // open a screen of the app.
        tap(screen, "PAY FINES");
        Intent payment = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payment.getAction());
        assertEquals("https://catalog.library.example/polaris/logon.aspx", payment.getDataString());
    }

    @Test
    public void readingHistoryListsThePastCheckouts() throws Exception {
        CMRManageAccountItemsActivity screen = open("Reading History", 1);
        ListView list = screen.findViewById(R.id.listView);
        assertEquals("Garden Birds", text(list.getChildAt(0), R.id.lblTitle));
        assertEquals("Checked Out: 2025-05-02", text(list.getChildAt(0), R.id.lblStatus));
        // Reading history offers no actions, so the manage button is hidden, while its space in
        // the layout is kept.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnManage).getVisibility());
    }

    @Test
    public void selfCheckoutChecksOutEachBarcodeOnceAndSendsAReceipt() throws Exception {
        CMRAccountMenuActivity menu = openMenu();
        // With self checkout disabled in the configuration, the tap does nothing, so no permission
        // is requested.
        menu.configLibraryInformation.put("selfcheckEnabled", false);
        tap(menu, "Self Checkout");
        assertNull(shadowOf(menu).getLastRequestedPermission());

        menu.configLibraryInformation.put("selfcheckEnabled", true);
        tap(menu, "Self Checkout");
        assertEquals(Manifest.permission.CAMERA, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        // The camera grant is handed back directly, with request code 100; the menu then starts
        // the self-checkout screen.
        menu.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        CMRSelfCheckoutActivity checkout = next(menu);
        ListView list = checkout.findViewById(R.id.listView);

        // handleResult stands in for a camera scan of a Code 128 barcode.
        checkout.handleResult(new Result("31000000002", null, null, BarcodeFormat.CODE_128));
        waitFor(() -> rows(list) == 1);
        assertEquals("Garden Birds", text(row(list, 0), R.id.checkoutTitle));
        // The repeated barcode adds no row, and the unknown "999" adds a failure row that shows
        // the scanned barcode in its due-date field. The wait for exactly two rows checks both.
        checkout.handleResult(new Result("31000000002", null, null, BarcodeFormat.CODE_128));
        checkout.handleResult(new Result("999", null, null, BarcodeFormat.CODE_128));
        waitFor(() -> rows(list) == 2);
        assertEquals("Unable to Checkout", text(row(list, 1), R.id.checkoutTitle));
        assertEquals("999", text(row(list, 1), R.id.checkoutDueDate));

        // The manual entry dialog holds its EditText as the layout's first child, and its negative
        // button submits the barcode.
        tap(checkout, "Manual Entry");
        ((EditText) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(0)).setText("31000000004");
        press(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> rows(list) == 3);
        assertEquals("Ocean Life", text(row(list, 2), R.id.checkoutTitle));

        tap(checkout, "Receipt");
        // The receipt is sent through a chooser, so the share intent is read from the chooser's
        // EXTRA_INTENT.
        Intent receipt = shadowOf(checkout).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = receipt.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text.contains("Garden Birds") && text.contains("Ocean Life"));
        // Only the two successful checkouts have a due date. For example, "A Due Date 1 B Due Date
        // 2" splits into 3 parts, giving 2. split drops trailing empty strings, so a text that
        // ended with "Due Date" would count one fewer.
        assertEquals(2, text.split("Due Date").length - 1);
    }
}
