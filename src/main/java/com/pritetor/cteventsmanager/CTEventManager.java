package com.pritetor.cteventsmanager;

import android.content.Context;

import com.pritetor.ctutilities.CTConfigurationManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's events from the web services. Each answer refills the one cached list in place,
 * so an adapter holding that list shows the latest events.
 */
public class CTEventManager {

    public interface CTEventsListener {
        void didReceiveEvents(List<CTEvent> events);

        void didFailWithError(String errorMessage, int statusCode);
    }

    public CTEventsListener eventsListener;

    private final List<CTEvent> mCachedEvents = new ArrayList<>();
    private String mApiVersion = "v1";
    private String mLibraryCode = "";

    public CTEventManager(Context context) {
    }

    public void setAPIVersion(String version, String code) {
        mApiVersion = version;
        mLibraryCode = code;
    }

    public List<CTEvent> getCachedEvents() {
        return mCachedEvents;
    }

    /**
     * Events whose title or summary hold every word of query; an empty query gives them all.
     */
    public void executeWithQuery(String query) {
        CTConfigurationManager.request(CTConfigurationManager.servicesUrl(mApiVersion, mLibraryCode, "events"),
                CTConfigurationManager.form("query", query), new CTConfigurationManager.CTResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) throws JSONException {
                        CTEvent[] events = new Gson().fromJson(response.getJSONArray("events").toString(), CTEvent[].class);
                        mCachedEvents.clear();
                        mCachedEvents.addAll(Arrays.asList(events));
                        eventsListener.didReceiveEvents(mCachedEvents);
                    }

                    @Override
                    public void didFailWithError(String errorMessage, int statusCode) {
                        eventsListener.didFailWithError(errorMessage, statusCode);
                    }
                });
    }
}
