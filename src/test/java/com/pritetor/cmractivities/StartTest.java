/*
 * Checks what the app does as it starts and how the home screen routes each button. startHome
 * waits for the downloaded configuration, so the asserted colours come from that file and not the
 * bundled one. The stub services record the device registration that the app sends. The last test
 * needs no screen and checks only the application's cached beacon manager.
 */
package com.pritetor.cmractivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.pritetor.capiraready.FeaturedDatabasesActivity;
import com.pritetor.capiraready.HomeActivity;
import com.pritetor.capiraready.LibraryInformationActivity;
import com.pritetor.huntingca.R;

import org.junit.Test;

import java.util.Map;

import webservices.LibraryWebServices;

public class StartTest extends AppTestBase {

    @Test
    public void startRegistersTheChannelAndDeviceAndHomeReadsTheRemoteConfig() throws Exception {
        // The channel exists before any activity is built, so the application sets it up when it
        // is created.
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("com.pritetor.huntingca"));

        HomeActivity home = startHome();
        // The bar colour of the downloaded config (the bundled one is 30, 78, 140).
        assertEquals(Color.rgb(0, 105, 92), ((ColorDrawable) home.findViewById(R.id.topNavBar).getBackground()).getColor());
        assertEquals(Color.rgb(0, 105, 92), ((ColorDrawable) home.findViewById(R.id.bottomToolbar).getBackground()).getColor());
        TextView title = home.findViewById(R.id.lblTopTitle);
        assertEquals("Welcome", title.getText().toString());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        // The home screen asks for the camera permission as it opens.
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        // Registration is sent in the background, so the test waits until the stub has recorded
        // one. The test can read the stub's list because the runner leaves those classes outside
        // the sandbox.
        waitFor(() -> !LibraryWebServices.registrations.isEmpty());
        Map<String, String> registration = LibraryWebServices.registrations.get(0);
        assertEquals("demo", registration.get("code"));
        assertEquals("0", registration.get("token"));
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        HomeActivity home = startHome();
        String[][] buttons = {
                {"Account", CMRAccountMenuActivity.class.getName()},
                {"Search Catalog", CMRSearchCatalogActivity.class.getName()},
                {"Event Calendar", CMREventsActivity.class.getName()},
                {"Library Information", LibraryInformationActivity.class.getName()},
                {"Digital Resources", FeaturedDatabasesActivity.class.getName()}};
        // Each tap queues one intent and getNextStartedActivity takes it off, so every button is
        // checked against its own intent.
        for (String[] button : buttons) {
            tap(home, button[0]);
            assertEquals(button[1], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // A calendar website in the configuration sends Event Calendar to that page instead of the
        // events screen. Removing the whole websites object brings back the in-app screen.
        home.configLibraryInformation.getJSONObject("websites").put("calendar", "https://events.library.example/");
        tap(home, "Event Calendar");
        Intent calendar = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, calendar.getAction());
        assertEquals("https://events.library.example/", calendar.getDataString());
        home.configLibraryInformation.remove("websites");
        tap(home, "Event Calendar");
        assertEquals(CMREventsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // No account has been stored in this test, so the card button can only report that none is
        // configured.
        tap(home, "Digital Library Card");
        assertEquals("No Accounts Configured", dialogTitle());
    }

    @Test
    public void beaconManagerIsMadeOnceUntilCleared() {
        CMRApplication app = app();
        // Repeated calls return the cached object; clearing it with null makes the next call build
        // a new one.
        assertSame(app.getBeaconManager(), app.getBeaconManager());
        Object first = app.getBeaconManager();
        app.setBeaconManager(null);
        assertNotSame(first, app.getBeaconManager());
    }
}
