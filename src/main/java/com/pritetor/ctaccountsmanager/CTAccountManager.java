/*
 * Keeps the patron accounts on the device and sends the patron calls of the library web services.
 * The account list lives in memory and is written whole to SharedPreferences as Gson JSON after
 * each change. Every call posts a form that starts with the patron's barcode and password through
 * CTConfigurationManager.request. The answer goes to the one of four public listener fields that
 * belongs to that call, read when the answer arrives rather than when the call is made.
 * setAPIVersion sets the version and library code that every call address is built from.
 */
package com.pritetor.ctaccountsmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pritetor.ctutilities.CTConfigurationManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The patron accounts stored on the device and the patron calls of the library web services
 * ({services}/{version}/{code}/...). Requests run off the main thread; each answer reaches the
 * listener set at that time, on the main thread.
 */
public class CTAccountManager {

    public enum AccountItemAction {
        /**
         * command is the value sent as the "action" field of the manage call.
         */
        kAccountItemActionRenew("renew"),
        kAccountItemActionCancel("cancel"),
        kAccountItemActionFreeze("freeze"),
        kAccountItemActionUnfreeze("unfreeze");

        final String command;

        AccountItemAction(String command) {
            this.command = command;
        }
    }

    public enum CirculationAction {
        kCirculationActionCheckout
    }

    public interface CTAccountValidationListener {
        void onAccountValidated(CTPatronAccount account);

        void onAccountInvalidated(CTPatronAccount account);

        void validationFailed(String failedAccountCardNumber);

        void didFailWithError(String errorMessage, int statusCode);
    }

    public interface CTAccountItemsListener {
        void didReceiveCheckouts(List<CTCheckoutItem> items, CTPatronAccount patron);

        void didReceiveHolds(List<CTHoldItem> items, CTPatronAccount patron);

        void didReceiveBills(List<CTBillItem> items, CTPatronAccount patron);

        void didReceiveReadingHistory(List<CTCheckoutItem> items, CTPatronAccount patron);

        void itemActionSuccessful(boolean success, String message, AccountItemAction action);

        void didFailWithError(String errorMessage, int statusCode);
    }

    public interface CTAccountRequestListener {
        void itemRequestSuccessful(boolean success, String message, CTPatronAccount patron);

        void didFailWithError(String errorMessage, int statusCode);
    }

    public interface CTItemCirculationListener {
        void circulationRequestSuccessful(boolean success, String message, CirculationAction action,
                                          String barcode, String title, String dueDate);

        void didFailWithError(String errorMessage, int statusCode);
    }

    private static final String STORED_ACCOUNTS = "CTStoredAccounts";
    private static CTAccountManager sharedInstance;

    /**
     * Only validationListener is checked for null before use; the other three listeners are called
     * directly, so each must be set before its answer arrives.
     */
    public CTAccountValidationListener validationListener;
    public CTAccountItemsListener accountItemsListener;
    public CTAccountRequestListener itemRequestListener;
    public CTItemCirculationListener itemCirculationListener;

    private final Context mContext;
    private final List<CTPatronAccount> mAccounts;
    private String mApiVersion = "v1";
    private String mLibraryCode = "";

    /**
     * One manager for the running application; a new application (a restart) reads the stored
     * accounts again.
     */
    public static CTAccountManager sharedInstance(Context context) {
        // The context is compared by identity with the application context, so only a different
        // application object makes a new manager that reads the stored accounts again.
        if (sharedInstance == null || sharedInstance.mContext != context.getApplicationContext()) {
            sharedInstance = new CTAccountManager(context.getApplicationContext());
        }
        return sharedInstance;
    }

    private CTAccountManager(Context context) {
        mContext = context;
        // With nothing stored, the "[]" default gives an empty list.
        String stored = preferences().getString(STORED_ACCOUNTS, "[]");
        // Arrays.asList is fixed in size, so it is copied into an ArrayList; otherwise add and
        // remove would throw.
        mAccounts = new ArrayList<>(Arrays.asList(new Gson().fromJson(stored, CTPatronAccount[].class)));
    }

    public void setAPIVersion(String version, String code) {
        mApiVersion = version;
        mLibraryCode = code;
    }

    public int numberOfAccounts() {
        return mAccounts.size();
    }

    /**
     * A fresh copy of the stored accounts, in their stored order.
     */
    public List<CTPatronAccount> getAllStoredAccounts() {
        // Callers may change the returned list without touching the stored accounts.
        return new ArrayList<>(mAccounts);
    }

    /**
     * Stores the account, replacing a stored one with the same barcode.
     */
    public void addAccount(CTPatronAccount account) {
        // Replacing in place keeps the account's position in the stored order.
        int index = indexOfBarcode(account.barcode);
        if (index >= 0) {
            mAccounts.set(index, account);
        } else {
            mAccounts.add(account);
        }
        save();
    }

    public void removeAccountWithBarcode(String barcode) {
        int index = indexOfBarcode(barcode);
        // An unknown barcode changes nothing and writes nothing.
        if (index >= 0) {
            mAccounts.remove(index);
            save();
        }
    }

    /**
     * Asks the services whether the barcode (or username) and password belong to a patron.
     */
    public void validateCredentials(final String barcode, final String password) {
        CTConfigurationManager.request(url("patron"), CTConfigurationManager.form("barcode", barcode, "password", password),
                new ValidationResponse() {
                    @Override
                    public void onResponse(JSONObject response) throws JSONException {
                        // With no listener, the answer is dropped.
                        if (validationListener == null) {
                            return;
                        }
                        if (response.getBoolean("valid")) {
                            // patron() puts the password that was sent onto the answered account,
                            // so the account can be asked for again later.
                            validationListener.onAccountValidated(patron(response, password));
                        } else {
                            validationListener.validationFailed(barcode);
                        }
                    }
                });
    }

    /**
     * Asks the services again for each stored account and saves what they answer. An account they
     * no longer accept is reported through onAccountInvalidated; with notifyValidated, each
     * refreshed account is reported through onAccountValidated too.
     */
    public void updateAccounts(final boolean notifyValidated) {
        // One request goes out for each account, and the answers may come back in any order.
        for (final CTPatronAccount account : new ArrayList<>(mAccounts)) {
            CTConfigurationManager.request(url("patron"), patronForm(account), new ValidationResponse() {
                @Override
                public void onResponse(JSONObject response) throws JSONException {
                    // An account that is no longer accepted is only reported; it stays stored
                    // until it is removed.
                    if (!response.getBoolean("valid")) {
                        if (validationListener != null) {
                            validationListener.onAccountInvalidated(account);
                        }
                        return;
                    }
                    // The refreshed account keeps the stored password, because the answer's patron
                    // gets the old one put back.
                    CTPatronAccount refreshed = patron(response, account.password);
                    // The index is looked up again when the answer comes, since the list may have
                    // changed meanwhile; an account removed in between is not stored again, but it
                    // is still reported when notifyValidated is set.
                    int index = indexOfBarcode(account.barcode);
                    if (index >= 0) {
                        mAccounts.set(index, refreshed);
                        save();
                    }
                    if (notifyValidated && validationListener != null) {
                        validationListener.onAccountValidated(refreshed);
                    }
                }
            });
        }
    }

    public void getCheckouts(CTPatronAccount patron) {
        getItems("checkouts", patron);
    }

    public void getHolds(CTPatronAccount patron) {
        getItems("holds", patron);
    }

    public void getBills(CTPatronAccount patron) {
        getItems("bills", patron);
    }

    public void getReadingHistory(CTPatronAccount patron) {
        getItems("history", patron);
    }

    /**
     * Renews checkouts, or cancels, suspends (freeze) or resumes (unfreeze) holds, by their ids.
     */
    public void manageItems(List<String> itemIds, CTPatronAccount patron, final AccountItemAction action) {
        // For example, renewing ids ["12","34"] posts
        // barcode=…&password=…&action=renew&ids=12%2C34, because form() URL-encodes the comma.
        String form = patronForm(patron, "action", action.command, "ids", TextUtils.join(",", itemIds));
        CTConfigurationManager.request(url("manage"), form, new ItemsResponse() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                accountItemsListener.itemActionSuccessful(response.getBoolean("success"), response.getString("message"), action);
            }
        });
    }

    /**
     * Checks the item with this barcode out to the patron.
     */
    public void checkoutItem(final String barcode, CTPatronAccount patron) {
        CTConfigurationManager.request(url("checkout"), patronForm(patron, "item", barcode),
                new CTConfigurationManager.CTResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) throws JSONException {
                        itemCirculationListener.circulationRequestSuccessful(response.getBoolean("success"),
                                response.getString("message"), CirculationAction.kCirculationActionCheckout, barcode,
                                response.optString("title"), response.optString("dueDate"));
                    }

                    @Override
                    public void didFailWithError(String errorMessage, int statusCode) {
                        itemCirculationListener.didFailWithError(errorMessage, statusCode);
                    }
                });
    }

    /**
     * Places a hold on the record for the patron, to be picked up at pickupLocation.
     */
    public void requestItem(String recordId, final CTPatronAccount patron, String pickupLocation, String volume) {
        // A null volume is sent as an empty value, because form() turns null values into "".
        String form = patronForm(patron, "recordId", recordId, "pickup", pickupLocation, "volume", volume);
        CTConfigurationManager.request(url("request"), form, new CTConfigurationManager.CTResponseListener() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                // The patron passed back is the one given to this call, not the one in the answer.
                itemRequestListener.itemRequestSuccessful(response.getBoolean("success"), response.getString("message"), patron);
            }

            @Override
            public void didFailWithError(String errorMessage, int statusCode) {
                itemRequestListener.didFailWithError(errorMessage, statusCode);
            }
        });
    }

    private void getItems(final String call, final CTPatronAccount patron) {
        CTConfigurationManager.request(url(call), patronForm(patron), new ItemsResponse() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                // The patron in the answer is passed along with the caller's password put on it.
                CTPatronAccount answered = patron(response, patron.password);
                String items = response.getJSONArray("items").toString();
                Gson gson = new Gson();
                // The call name picks both the address and the item type; any name other than
                // holds, bills or history is read as checkouts.
                if (call.equals("holds")) {
                    accountItemsListener.didReceiveHolds(Arrays.asList(gson.fromJson(items, CTHoldItem[].class)), answered);
                } else if (call.equals("bills")) {
                    accountItemsListener.didReceiveBills(Arrays.asList(gson.fromJson(items, CTBillItem[].class)), answered);
                } else if (call.equals("history")) {
                    accountItemsListener.didReceiveReadingHistory(Arrays.asList(gson.fromJson(items, CTCheckoutItem[].class)), answered);
                } else {
                    accountItemsListener.didReceiveCheckouts(Arrays.asList(gson.fromJson(items, CTCheckoutItem[].class)), answered);
                }
            }
        });
    }

    /**
     * The shared failure path of both validation calls, with the same null check as their answers.
     */
    private abstract class ValidationResponse implements CTConfigurationManager.CTResponseListener {
        @Override
        public void didFailWithError(String errorMessage, int statusCode) {
            if (validationListener != null) {
                validationListener.didFailWithError(errorMessage, statusCode);
            }
        }
    }

    /**
     * The failure path of every items and manage call; it calls accountItemsListener without a
     * null check.
     */
    private abstract class ItemsResponse implements CTConfigurationManager.CTResponseListener {
        @Override
        public void didFailWithError(String errorMessage, int statusCode) {
            accountItemsListener.didFailWithError(errorMessage, statusCode);
        }
    }

    private String url(String call) {
        // For example, "holds" with version v1 and code abc gives {services}/v1/abc/holds.
        return CTConfigurationManager.servicesUrl(mApiVersion, mLibraryCode, call);
    }

    private static String patronForm(CTPatronAccount patron, String... more) {
        String form = CTConfigurationManager.form("barcode", patron.barcode, "password", patron.password);
        // For example, patronForm(p, "item", "3100") gives barcode=…&password=…&item=3100; with no
        // extra pairs the form ends after the password, with no trailing "&".
        return more.length == 0 ? form : form + "&" + CTConfigurationManager.form(more);
    }

    private static CTPatronAccount patron(JSONObject response, String password) throws JSONException {
        // The answer's "patron" object must be there, or getJSONObject throws and the request
        // reports a failure.
        CTPatronAccount patron = new Gson().fromJson(response.getJSONObject("patron").toString(), CTPatronAccount.class);
        patron.password = password;
        return patron;
    }

    private int indexOfBarcode(String barcode) {
        for (int i = 0; i < mAccounts.size(); i++) {
            // The first match wins; -1 means that no stored account has this barcode.
            if (mAccounts.get(i).barcode.equals(barcode)) {
                return i;
            }
        }
        return -1;
    }

    private void save() {
        // The whole list is written again each time; apply() writes it in the background.
        preferences().edit().putString(STORED_ACCOUNTS, new Gson().toJson(mAccounts)).apply();
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences("CTAccountManager", Context.MODE_PRIVATE);
    }
}
