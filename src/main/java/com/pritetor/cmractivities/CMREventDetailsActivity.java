/*
 * Shows one library event, passed as JSON in the "CHOSENEVENT" extra, and lets the user open its
 * link or add it to the device calendar. onCreate inflates the event layout, fills the title,
 * summary, date and time, and relabels the register button when the event does not allow signup.
 * registerOnline logs the tap and opens the event's link in a custom tab. onAddToCalendar builds
 * an ACTION_EDIT calendar intent from the event's iCal start and end strings. Both actions read
 * chosenEvent, so they depend on onCreate having parsed it first.
 */
package com.pritetor.cmractivities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.pritetor.cteventsmanager.CTEvent;
import com.pritetor.huntingca.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CMREventDetailsActivity extends CMRBaseActivity {

  CTEvent chosenEvent;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_main);
    screenName = getResources().getString(R.string.screen_event_details);
    ViewStub stub = findViewById(R.id.includeLayout);
    stub.setLayoutResource(R.layout.layout_eventdetails);
    stub.inflate();

    super.onCreate(savedInstanceState);

    mSearchView.setVisibility(View.GONE);

    Bundle b = getIntent().getExtras();
    Gson gson = new Gson();
    // The event is parsed once here and kept in the field for registerOnline and onAddToCalendar.
    chosenEvent = gson.fromJson(b.getString("CHOSENEVENT"), CTEvent.class);

    TextView eventTitle = findViewById(R.id.eventTitle);
    TextView summary = findViewById(R.id.eventDetails);

    TextView eventDate = findViewById(R.id.eventDate);
    TextView eventTime = findViewById(R.id.eventTime);

    eventTitle.setText(chosenEvent.title);
    summary.setText(chosenEvent.summary);
    eventDate.setText(chosenEvent.date);
    eventTime.setText(chosenEvent.time);

    // Only the button's label changes here; its click handling is left as it is.
    if (!chosenEvent.allowsSignup) {
      Button btnRegister = findViewById(R.id.btnRegister);
      btnRegister.setText(getResources().getString(R.string.view_online));
    }

  }

  @Override
  protected void onResume() {
    super.onResume();

    final Bundle params = new Bundle();
    params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Event Details");
    params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Event Details");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);

  }

  public void registerOnline(View view) {

    final Bundle params = new Bundle();
    params.putString("name", "View/Register");
    params.putString("title", chosenEvent.title);
    // Logged under the same "event_calendar" event name that the events list uses, told apart by
    // the "name" value.
    mFirebaseAnalytics.logEvent("event_calendar", params);

    // customTabsIntent comes from the base activity and opens the event link in a custom tab.
    customTabsIntent.launchUrl(this, Uri.parse(chosenEvent.link));

  }

  public void onAddToCalendar(View view) {
    Calendar cal = Calendar.getInstance();
    Intent intent = new Intent(Intent.ACTION_EDIT);
    intent.setType("vnd.android.cursor.item/event");

    // The pattern reads compact iCal date-times, a date, a literal T, then hours, minutes and
    // seconds, in the device's default time zone.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    // Starting from the current time means a start string that fails to parse gives the event a
    // begin time of now.
    Date date = new Date();
    try {
      date = sdf.parse(chosenEvent.iCalStart);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTime());

    // Events are always added as timed events, never as all-day ones.
    intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);

    // A ParseException of the end is handled first, with a default end time. Any failure to start
    // the edit intent, in either case, such as no app handling it, shows the dialog below.
    try {
      try {
        date = sdf.parse(chosenEvent.iCalEnd);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, date.getTime());

        intent.putExtra(CalendarContract.Events.TITLE, chosenEvent.title);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, chosenEvent.summary);

        // Location and library are joined with " - " into the single location field.
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, chosenEvent.location + " - " + chosenEvent.library);

        startActivity(intent);

      } catch (ParseException e) {
        // date still holds the start, because the failed parse never assigned it.
        e.printStackTrace();

        // No usable end time: default to 45 minutes after the start
        date = new Date(date.getTime() + 45 * DateUtils.MINUTE_IN_MILLIS);

        // The end is the start plus 45 minutes: a start of 14:00 gives an end of 14:45, that is
        // 2,700,000 milliseconds later.
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, date.getTime());

        intent.putExtra(CalendarContract.Events.TITLE, chosenEvent.title);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, chosenEvent.summary);

        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, chosenEvent.location + " - " + chosenEvent.library);

        startActivity(intent);
      }
    } catch (Exception e) {
      // Choosing the single "Close" item dismisses the list dialog, and its empty handler adds
      // nothing more.
      final CharSequence[] items = {"Close"};
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Unable to Store Event. Do you have a calendar installed?");
      builder.setItems(items, new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int item) {

        }
      });
      builder.show();
    }

  }
}
