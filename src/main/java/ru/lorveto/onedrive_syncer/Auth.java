/*
 * Signs the user in with an OAuth authorization-code flow inside a WebView, then keeps only the
 * refresh token. onCreate loads the authorize page and watches each navigation; when the page is
 * sent to the redirect address, the code from its query is handed to the background task
 * get_token. That task trades the code for tokens over HTTP. On the main thread it stores
 * "refresh_token" in the private "sync_app" preferences and sets RESULT_OK with the extra "result"
 * = "auth". Every other outcome finishes with no result set.
 */
package ru.lorveto.onedrive_syncer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen. The WebView shows the sign-in page; once it is sent to REDIRECT_URI with a code,
 * the code is exchanged for tokens and the refresh token is stored under "refresh_token".
 */
public class Auth extends Activity {

    /**
     * Name of the shared preferences file; the tests open the same "sync_app" file to read and
     * seed state.
     */
    public static final String APP_PREFERENCES = "sync_app";
    /**
     * Matched as a prefix in shouldOverrideUrlLoading and sent as redirect_uri in both requests,
     * so both uses must stay identical.
     */
    String REDIRECT_URI = "https://login.live.com/oauth20_desktop.srf";
    String API_URL = System.getProperty("api_url", "https://api.onedrive.com/v1.0");
    /**
     * Read once when the activity object is created, so the "login_url" property must be set
     * before launch; Host.serve sets it to the local server's address.
     */
    String LOGIN_URL = System.getProperty("login_url", "https://login.live.com");
    String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    String CLIENT_ID = "YOUR_CLIENT_ID";
    SharedPreferences sPref;
    WebView wv;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Opened here so the task's onPostExecute can write the token later through the same
        // field.
        sPref = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        wv = new WebView(this);
        setContentView(wv);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every page of the sign-in itself; only the
                // redirect address is intercepted.
                if (!url.startsWith(REDIRECT_URI)) {
                    return false;
                }
                // No code means the sign-in was refused: finish with no result.
                String code = Uri.parse(url).getQueryParameter("code");
                if (code == null) {
                    finish();
                } else {
                    new get_token().execute(code);
                }
                // True keeps the WebView from loading the redirect page once the code has been
                // taken.
                return true;
            }
        });
        // response_type=code makes the redirect carry a one-time code in its query rather than
        // tokens.
        wv.loadUrl(LOGIN_URL + "/oauth20_authorize.srf?client_id=" + CLIENT_ID + "&scope=wl.signin%20wl.offline_access%20onedrive.readwrite&response_type=code&redirect_uri=" + REDIRECT_URI);
    }

    /**
     * Exchanges the code for tokens. A failed exchange finishes with no result.
     */
    private class get_token extends AsyncTask<String, Void, String> {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        /**
         * Starts empty, so any failure in doInBackground returns "", which makes new
         * JSONObject("") throw in onPostExecute and finish without a result.
         */
        String resultJson = "";

        @Override
        protected String doInBackground(String... params) {

            try {
                // The code from the redirect arrives as params[0]; the exchange is a GET with
                // every value in the query string.
                URL token = new URL(LOGIN_URL + "/oauth20_token.srf?client_id=" + CLIENT_ID + "&redirect_uri=" + REDIRECT_URI + "&client_secret=" + CLIENT_SECRET + "&grant_type=authorization_code&code=" + params[0]);
                urlConnection = (HttpURLConnection) token.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                // HttpURLConnection throws here on an error status, for example a code the server
                // never issued, which lands in the catch and leaves resultJson empty.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                // readLine drops line breaks, which changes nothing in parsing a JSON body.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                resultJson = buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return resultJson;
        }

        @Override
        protected void onPostExecute(String strJson) {
            super.onPostExecute(strJson);

            try {
                JSONObject dataJsonObj = new JSONObject(strJson);
                SharedPreferences.Editor ed = sPref.edit();
                // A response without "refresh_token" throws JSONException here, so nothing is
                // stored and setResult is skipped.
                ed.putString("refresh_token", dataJsonObj.getString("refresh_token"));
                // commit writes synchronously, so the token is saved before finish and before Home
                // reads the preferences on the result.
                ed.commit();
                Intent i = new Intent();
                i.putExtra("result", "auth");
                setResult(RESULT_OK, i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs on both paths, so the screen closes after every exchange; on failure the caller
            // receives no result intent.
            finish();
        }
    }
}
