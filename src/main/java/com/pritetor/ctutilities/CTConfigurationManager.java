package com.pritetor.ctutilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the library's configuration files and talks to the library web services. A file
 * downloaded from the services replaces the copy bundled in the assets for every later read.
 */
public class CTConfigurationManager {
    private Context mContext;

    public CTConfigurationManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The library web services; the JVM system property webservices.url points them elsewhere.
     */
    public static String webServicesUrl() {
        return System.getProperty("webservices.url", "https://webservices.library-app.example");
    }

    /**
     * The address of one call of the library web services, e.g. {services}/v1/abc/events.
     */
    public static String servicesUrl(String version, String code, String call) {
        return webServicesUrl() + "/" + version + "/" + code + "/" + call;
    }

    /**
     * The downloaded copy of the named file when there is one, else the bundled asset. A file that
     * is missing or does not parse gives an empty object, never null.
     */
    public JSONObject JSONConfigurationFileAsObject(String name) {
        File downloaded = mContext.getFileStreamPath(name);
        try {
            if (downloaded.exists()) {
                return new JSONObject(read(new FileInputStream(downloaded)));
            }
        } catch (Exception ex) {
            Log.e("Configuration", "Downloaded " + name + ": " + ex);
        }
        try {
            return new JSONObject(read(mContext.getAssets().open(name)));
        } catch (Exception ex) {
            Log.e("Configuration", "Bundled " + name + ": " + ex);
        }
        return new JSONObject();
    }

    /**
     * Fetches url + name off the main thread and keeps it for later reads of that name. A failed
     * download keeps whatever copy was there.
     */
    public void downloadConfigurationFromUrl(final String name, String url) {
        request(url + name, null, new CTResponseListener() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                try {
                    OutputStream out = mContext.openFileOutput(name, Context.MODE_PRIVATE);
                    out.write(response.toString().getBytes("UTF-8"));
                    out.close();
                } catch (IOException ex) {
                    Log.e("Configuration", "Keeping " + name + ": " + ex);
                }
            }

            @Override
            public void didFailWithError(String errorMessage, int statusCode) {
                Log.e("Configuration", "Download of " + name + " failed: " + errorMessage);
            }
        });
    }

    /**
     * An answer of the library web services, given on the main thread.
     */
    public interface CTResponseListener {
        void onResponse(JSONObject response) throws JSONException;

        void didFailWithError(String errorMessage, int statusCode);
    }

    /**
     * Joins name/value pairs into a form body, each value URL-encoded.
     */
    public static String form(String... namesAndValues) {
        StringBuilder body = new StringBuilder();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                if (i > 0) {
                    body.append('&');
                }
                String value = namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1];
                body.append(namesAndValues[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return body.toString();
    }

    /**
     * Posts form to url (a GET when form is null) off the main thread. A JSON answer with status
     * 200 reaches onResponse; anything else reaches didFailWithError with the answer's "message"
     * and the status (0 when the services could not be reached).
     */
    public static void request(String url, String form, CTResponseListener listener) {
        new RequestTask(url, form, listener).execute();
    }

    private static class RequestTask extends AsyncTask<Void, Void, Void> {
        private final String url;
        private final String form;
        private final CTResponseListener listener;
        private JSONObject response;
        private String errorMessage;
        private int statusCode;

        RequestTask(String url, String form, CTResponseListener listener) {
            this.url = url;
            this.form = form;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                if (form != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                }
                statusCode = conn.getResponseCode();
                InputStream in = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
                JSONObject answer = new JSONObject(read(in));
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    response = answer;
                } else {
                    errorMessage = answer.optString("message", "Status " + statusCode);
                }
            } catch (Exception ex) {
                errorMessage = ex.toString();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (response != null) {
                try {
                    listener.onResponse(response);
                    return;
                } catch (JSONException ex) {
                    errorMessage = ex.toString();
                }
            }
            Log.e("Web Services", url + ": " + errorMessage);
            listener.didFailWithError(errorMessage, statusCode);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
