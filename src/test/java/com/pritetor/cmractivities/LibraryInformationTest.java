/*
 * Checks that the library information and digital resources screens turn the configuration into
 * the right intents: web pages, map directions, dialling and email. Several tests rewrite the
 * screen's configLibraryInformation between taps, which shows the screen reads it afresh on each
 * tap, so one test covers both the picker path and the single-entry path. started pops
 * Robolectric's queue of started intents, so each call must match exactly one tap that started
 * something.
 */
package com.pritetor.cmractivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritetor.capiraready.FeaturedDatabasesActivity;
import com.pritetor.capiraready.HomeActivity;
import com.pritetor.capiraready.LibraryInformationActivity;
import com.pritetor.huntingca.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LibraryInformationTest extends AppTestBase {

    private LibraryInformationActivity openLibraryInformation() throws Exception {
        HomeActivity home = startHome();
        tap(home, "Library Information");
        return next(home);
    }

    /**
     * Returns null when nothing has been started since the last call, and the getDataString that
     * follows then throws a NullPointerException.
     */
    private Intent started(LibraryInformationActivity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void hoursWebsiteAndHomeOpenTheirPages() throws Exception {
        LibraryInformationActivity screen = openLibraryInformation();
        tap(screen, "Hours");
        assertEquals("https://www.library.example/hours", started(screen).getDataString());
        tap(screen, "Library Website");
        Intent website = started(screen);
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://www.library.example/", website.getDataString());

        tap(screen, "Home");
        Intent home = started(screen);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home must bring back the existing home screen with FLAG_ACTIVITY_CLEAR_TOP set; the bit
        // test passes whatever other flags are also set.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        assertEquals("https://catalog.library.example/", screen.getWebsiteByKey("catalog"));
        // The events key is expected to give the same address that the Library Website button
        // opens.
        assertEquals("https://www.library.example/", screen.getWebsiteByKey("events"));
    }

    @Test
    public void directionsOpenTheMapsForOneAddressOrThePickedOne() throws Exception {
        LibraryInformationActivity screen = openLibraryInformation();
        tap(screen, "Directions");
        // With two addresses the screen asks which one to use, listing the keys rather than the
        // street text.
        assertArrayEquals(new CharSequence[]{"main", "branch"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(1);
        // Picking item 1 sends the second address, with spaces as %20 and the comma as %2C, not
        // the plus signs that a form encoder would produce.
        assertEquals("http://maps.google.com/maps?daddr=25%20Oak%20Avenue%2C%20Springfield", started(screen).getDataString());

        // Leaving a single address makes the screen skip the picker and open the map at once.
        screen.configLibraryInformation.put("addresses", new JSONObject().put("main", "100 Main Street"));
        tap(screen, "Directions");
        Intent maps = started(screen);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?daddr=100%20Main%20Street", maps.getDataString());
    }

    @Test
    public void contactUsDialsWithoutDashesAndEmails() throws Exception {
        LibraryInformationActivity screen = openLibraryInformation();
        tap(screen, "Contact Us");
        assertArrayEquals(new CharSequence[]{"Call Us", "Email Us"}, shadowOf(dialog()).getItems());
        // The first pick chooses calling and a second list chooses the number. Item 1 of that list
        // is dialled with its dashes removed.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(1);
        Intent dial = started(screen);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel://5550103000", dial.getDataString());

        tap(screen, "Contact Us");
        shadowOf(dialog()).clickOnItem(1);
        // Email Us leads to its own list. The address goes out wrapped in a chooser and is read
        // back from the inner intent's data.
        shadowOf(dialog()).clickOnItem(0);
        Intent chooser = started(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@library.example", email.getData().getSchemeSpecificPart());

        // With no dialer installed, the dial intent cannot start, and the screen reports this with
        // a toast. Checking is then turned off so that later taps record their intents again.
        shadowOf(app()).checkActivities(true);
        tap(screen, "Contact Us");
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("You have no phone app installed or configured.", ShadowToast.getTextOfLatestToast());
        shadowOf(app()).checkActivities(false);

        // With no phones left, only Email Us is offered, and a single address needs no second
        // pick. Its dashes are kept, unlike a phone number's.
        screen.configLibraryInformation.put("phones", new JSONObject()).put("emails", new JSONObject().put("main", "a-b@my-library.example"));
        tap(screen, "Contact Us");
        assertArrayEquals(new CharSequence[]{"Email Us"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("a-b@my-library.example", ((Intent) started(screen).getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
    }

    @Test
    public void digitalResourcesListTheServicesWithFetchedIconsAndOpenTheTappedOne() throws Exception {
        HomeActivity home = startHome();
        tap(home, "Digital Resources");
        FeaturedDatabasesActivity screen = next(home);
        ListView list = screen.findViewById(R.id.listView);
        // Rows and icons arrive separately, so the wait ends only once the second row's icon has
        // been replaced by a fetched bitmap.
        waitFor(() -> list.getChildCount() == 2
                && ((ImageView) list.getChildAt(1).findViewById(R.id.imgService)).getDrawable() instanceof BitmapDrawable);
        assertEquals("eBooks", ((TextView) list.getChildAt(0).findViewById(R.id.lblName)).getText().toString());
        assertEquals("Newspapers and magazines", ((TextView) list.getChildAt(1).findViewById(R.id.lblDescription)).getText().toString());

        shadowOf(list).performItemClick(1);
        // Tapping a row opens that service's link.
        assertEquals("https://news.library.example/", shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
