/*
 * Drives the event screens as a user would, against stub services that the runner seeds afresh for
 * each test, so every test starts from the same three events. openEvents and openDetails tap
 * through from the home screen to give each test its starting screen. The tests then check the
 * list, the search, the details and the intents that the details screen starts, including what
 * happens when the services stop or no calendar app exists.
 */
package com.pritetor.cmractivities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pritetor.capiraready.HomeActivity;
import com.pritetor.huntingca.R;

import org.junit.Test;

import java.text.SimpleDateFormat;

import webservices.LibraryWebServices;

public class EventsTest extends AppTestBase {

    /**
     * A view id that is missing from the row gives a NullPointerException here rather than a
     * failed assertion.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private CMREventsActivity openEvents() throws Exception {
        HomeActivity home = startHome();
        tap(home, "Event Calendar");
        CMREventsActivity events = next(home);
        ListView list = events.findViewById(R.id.listView);
        // Waits until the adapter holds all three seeded events and the list has laid out at least
        // one row, because the tests read the row views and not the adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3 && list.getChildCount() > 0);
        return events;
    }

    private CMREventDetailsActivity openDetails(String query) throws Exception {
        CMREventsActivity events = openEvents();
        ListView list = events.findViewById(R.id.listView);
        ((SearchView) events.findViewById(R.id.searchView)).setQuery(query, true);
        // setQuery with submit true sends the query to the services. The wait needs both a single
        // match in the adapter and a single row on screen before the tap on position 0.
        waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        shadowOf(list).performItemClick(0);
        // The row tap starts the details screen, and next builds that screen from the started
        // intent.
        return next(events);
    }

    @Test
    public void eventsAreListedAndSearched() throws Exception {
        CMREventsActivity events = openEvents();
        ListView list = events.findViewById(R.id.listView);
        View first = list.getChildAt(0);
        assertEquals("Story Time", text(first, R.id.eventTitle));
        assertEquals("Tuesday, January 5 at 10:30 AM", text(first, R.id.eventDateTime));
        assertEquals("Main Library", text(first, R.id.eventLocationType));

        ((SearchView) events.findViewById(R.id.searchView)).setQuery("rivers", true);
        // The shown title lacks the word "rivers", so the match comes from somewhere else in the
        // event, as the services decide.
        waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        assertEquals("Author Talk: Ana Lopez", text(list.getChildAt(0), R.id.eventTitle));

        // With the services stopped, the next request cannot connect and fails with status 0, so
        // the screen answers with a dialog titled Error.
        LibraryWebServices.stop();
        ((SearchView) events.findViewById(R.id.searchView)).setQuery("chess", true);
        waitFor(() -> dialogTitle().equals("Error"));
    }

    @Test
    public void detailsRegisterOnlineAndAddToTheCalendar() throws Exception {
        CMREventDetailsActivity details = openDetails("story");
        assertEquals("Story Time", text(details.getWindow().getDecorView(), R.id.eventTitle));
        assertEquals("Stories and songs for young children.", text(details.getWindow().getDecorView(), R.id.eventDetails));
        assertEquals("Tuesday, January 5", text(details.getWindow().getDecorView(), R.id.eventDate));
        assertEquals("10:30 AM", text(details.getWindow().getDecorView(), R.id.eventTime));
        tap(details, "Register");
        // getNextStartedActivity also takes the intent off the queue, so the later call sees only
        // the calendar intent.
        assertEquals("https://events.library.example/story-time", shadowOf(details).getNextStartedActivity().getDataString());

        tap(details, "Add to Calendar");
        Intent calendar = shadowOf(details).getNextStartedActivity();
        // No time zone is set, so the stamps are read in the default zone; the assertions hold
        // only if the screen reads the event's stamps in that same zone.
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals(stamp.parse("20270105T103000").getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(stamp.parse("20270105T111500").getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Story Time", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Stories and songs for young children.", calendar.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Children's Room - Main Library", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void anEventWithoutSignupIsViewedOnlineAndLastsFortyFiveMinutes() throws Exception {
        CMREventDetailsActivity details = openDetails("chess");
        // An event without signup offers View Online in place of Register, and it still opens the
        // event's link.
        tap(details, "View Online");
        assertEquals("https://events.library.example/chess-club", shadowOf(details).getNextStartedActivity().getDataString());

        tap(details, "Add to Calendar");
        Intent calendar = shadowOf(details).getNextStartedActivity();
        long begin = new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse("20270107T180000").getTime();
        assertEquals(begin, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The end is asserted as the start plus 45 * 60000 = 2,700,000 ms rather than parsed from
        // a stamp.
        assertEquals(begin + 45 * 60000, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // Once Robolectric checks activities, starting an intent that no installed activity
        // handles throws ActivityNotFoundException. Add to Calendar then has nowhere to go, and
        // the screen shows this dialog instead of crashing.
        shadowOf(app()).checkActivities(true);
        tap(details, "Add to Calendar");
        assertEquals("Unable to Store Event. Do you have a calendar installed?", dialogTitle());
    }
}
