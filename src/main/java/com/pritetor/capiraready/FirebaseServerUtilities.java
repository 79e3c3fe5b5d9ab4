/*
 * Registers the device with the library's web service by POSTing a form of token, device ID,
 * library code, OS version and model. sendRegistrationToServer starts a background task. The task
 * reads the stored token and device ID and hands the fields to post. post sends them and logs
 * failures rather than rethrowing them.
 */
package com.pritetor.capiraready;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.pritetor.ctutilities.CTConfigurationManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseServerUtilities {
    public static void sendRegistrationToServer(final Context context, final String code) {
        Log.d("Firebase", "Registration called for code:" + code);

        // An empty code sends nothing, and a null code throws here before any task starts.
        if (code.length() > 0) {
            new registerTask(context).execute(code);
        }
    }

    private static class registerTask extends AsyncTask<String, Void, Void> {
        private Context mContext = null;

        public registerTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                String code = params[0];
                Map<String, String> mapParams = new HashMap<>();

                // Falls back to "0" when no "Token" preference has been stored.
                String token = PreferenceManager.getDefaultSharedPreferences(mContext).getString("Token", "0");

                String deviceName = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

                mapParams.put("token", token);
                mapParams.put("name", deviceName);
                mapParams.put("code", code);
                // The same code is sent as both "code" and "homelibrary".
                mapParams.put("homelibrary", code);
                mapParams.put("version", Build.VERSION.RELEASE);
                // Only the model is URL-encoded here; post joins keys and values exactly as given.
                mapParams.put("os", URLEncoder.encode(Build.MODEL, "utf-8"));

                String serverUrl = CTConfigurationManager.webServicesUrl() + "/v1/register/";
                post(serverUrl, mapParams);
            } catch (Exception ex) {
                Log.e("Firebase", ex.toString());
            }

            return null;
        }

        protected void onPostExecute(){

        }
    }

    private static void post(String endpoint, Map<String, String> params)
            throws IOException {

        URL url;

        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        // HashMap iteration order is unspecified, so fields may come in any order, e.g.
        // token=0&code=abc or code=abc&token=0, with '&' only between pairs.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        Log.v("FirebaseServerUtilities", "Posting to " + url);
        // getBytes uses the platform default charset, and the fixed streaming length set below
        // must equal this byte count.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            Log.e("URL", "> " + url);

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // These settings must come before getOutputStream opens the connection.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            Log.d("Response from Server:", conn.getResponseMessage());
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Non-200 responses throw here only to be caught and logged below, so callers
                // never learn of HTTP failures.
                throw new IOException("Post failed with error code " + status);
            }
        } catch (Exception ex) {
            Log.d("Error", ex.toString());
        } finally {
            if (conn != null) {
                // The connection is released whether the post succeeded or failed.
                conn.disconnect();
            }
        }
    }
}
