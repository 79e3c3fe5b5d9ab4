/*
 * Sends the catalog calls of the library web services and hands each answer to that call's own
 * listener field. Each public call builds a URL-encoded form, and request() posts it to
 * {services}/{version}/{code}/{call}. The answer is parsed with Gson and passed on on the main
 * thread. The listeners are read when the answer arrives and are called without a null check, so
 * the one for a call must be set before its answer comes.
 */
package com.pritetor.ctsearchmanager;

import android.content.Context;

import com.pritetor.ctutilities.CTConfigurationManager;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The catalog calls of the library web services: search, ISBN lookup and a record's details.
 * Requests run off the main thread; answers reach the listeners on the main thread.
 */
public class CTCatalogServices {

    public interface CTCatalogServicesISBNLookupListener {
        void didReceiveISBNResult(CTSearchResult result);

        void lookupError(String errorMessage);

        void didFailWithError(String errorMessage, int statusCode);
    }

    public interface CTCatalogServicesItemDetailsListener {
        void didReceiveItemDetails(String displayHTML);

        void didFailWithError(String errorMessage, int statusCode);
    }

    public interface CTCatalogServicesSearchListener {
        void didReceiveSearchResults(List<CTSearchResult> results);

        void didFailWithError(String errorMessage, int statusCode);
    }

    public CTCatalogServicesISBNLookupListener catalogServicesISBNLookupListener;
    public CTCatalogServicesItemDetailsListener catalogServicesItemDetailsListener;
    public CTCatalogServicesSearchListener catalogServicesSearchListener;

    private String mApiVersion = "v1";
    private String mLibraryCode = "";

    /**
     * The context is not kept.
     */
    public CTCatalogServices(Context context) {
    }

    /**
     * Until this is called, addresses use v1 and an empty library code.
     */
    public void setAPIVersion(String version, String code) {
        mApiVersion = version;
        mLibraryCode = code;
    }

    /**
     * Records whose words hold every word of query, of the material when one is given.
     */
    public void searchCatalog(String query, String material) {
        // A null material, such as a search screen started without one, is sent as an empty value,
        // because form() turns null into "".
        request("search", CTConfigurationManager.form("query", query, "material", material), new CTConfigurationManager.CTResponseListener() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                // The list from Arrays.asList is fixed in size; the search screen copies it into
                // its own list rather than changing it.
                catalogServicesSearchListener.didReceiveSearchResults(Arrays.asList(
                        new Gson().fromJson(response.getJSONArray("results").toString(), CTSearchResult[].class)));
            }

            @Override
            public void didFailWithError(String errorMessage, int statusCode) {
                catalogServicesSearchListener.didFailWithError(errorMessage, statusCode);
            }
        });
    }

    /**
     * The record with this ISBN; a miss reaches lookupError with the services' message.
     */
    public void lookupISBN(String isbn) {
        request("isbn", CTConfigurationManager.form("isbn", isbn), new CTConfigurationManager.CTResponseListener() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                // A missing "found" key throws JSONException, which the request turns into
                // didFailWithError rather than lookupError.
                if (response.getBoolean("found")) {
                    catalogServicesISBNLookupListener.didReceiveISBNResult(
                            new Gson().fromJson(response.getJSONObject("result").toString(), CTSearchResult.class));
                } else {
                    // lookupError is given the services' own message text for the miss.
                    catalogServicesISBNLookupListener.lookupError(response.getString("message"));
                }
            }

            @Override
            public void didFailWithError(String errorMessage, int statusCode) {
                catalogServicesISBNLookupListener.didFailWithError(errorMessage, statusCode);
            }
        });
    }

    /**
     * The record's details as HTML.
     */
    public void retrieveItemDetails(String recordId) {
        request("details", CTConfigurationManager.form("recordId", recordId), new CTConfigurationManager.CTResponseListener() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                // The HTML is passed on as the services send it; an answer without "html" ends in
                // didFailWithError.
                catalogServicesItemDetailsListener.didReceiveItemDetails(response.getString("html"));
            }

            @Override
            public void didFailWithError(String errorMessage, int statusCode) {
                catalogServicesItemDetailsListener.didFailWithError(errorMessage, statusCode);
            }
        });
    }

    private void request(String call, String form, CTConfigurationManager.CTResponseListener listener) {
        // For example, "details" with v1 and code abc is posted to {services}/v1/abc/details.
        CTConfigurationManager.request(CTConfigurationManager.servicesUrl(mApiVersion, mLibraryCode, call), form, listener);
    }
}
