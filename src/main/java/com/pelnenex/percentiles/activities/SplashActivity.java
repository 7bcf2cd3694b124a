/*
 * Routes the app at startup by what the default preferences hold about an account. onCreate checks
 * the stored "id". When online, it uses the stored platform_oauth value to choose an email and
 * password login, an id_oauth login, or no request at all. Offline it waits before moving on, and
 * with no stored id it calls saveAsGuest. Every request runs through taskAccess against the
 * "login" controller. Its onPostExecute writes the returned account fields back into the same
 * preferences, including the id and platform_oauth that onCreate reads on a later start, then
 * moves on or retries as a guest.
 */
package com.pelnenex.percentiles.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.HLSAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Startup router: sends a stored account to its matching login call, a device with no stored "id"
 * to guest registration, and always ends on KidsActivity.
 */
public class SplashActivity extends Activity {
    protected CallbackManager callbackManager;
    /**
     * Set from Settings.Secure.ANDROID_ID in onCreate and read by saveAsGuest as id_device, so
     * saveAsGuest only sends a real device id once onCreate has run.
     */
    String idAndroid = "";

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Read before any branch, because the guest path at the end of onCreate, and the guest
        // fallback in taskAccess, both send this value.
        idAndroid = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // String.matches needs the whole string to match the pattern, so matches("") is true only
        // for an empty stored id; any non-empty id counts as an existing account.
        if(!CommonHLS.getPreferenceByKey(this, "id", "").matches("")) {
            //get user by platform
            if(CommonHLS.isOnline(this)) {
                // Whole-string matching means "1" and "2" pass only as exact values ("12" matches
                // neither), so only those two go to the id_oauth login in the else branch.
                if( !CommonHLS.getPreferenceByKey(this, "platform_oauth", "").matches("1") &&
                    !CommonHLS.getPreferenceByKey(this, "platform_oauth", "").matches("2")) {

                    // With platform_oauth "3" the stored email and password are sent. Any other
                    // value, including an empty one, sends no request and opens KidsActivity
                    // directly.
                    if (CommonHLS.getPreferenceByKey(this, "platform_oauth", "").matches("3")) {
                        List<NameValuePair> params = new ArrayList<>();
                        params.add(new BasicNameValuePair("action", "login"));
                        params.add(new BasicNameValuePair("email", CommonHLS.getPreferenceByKey(this, "email", "")));
                        params.add(new BasicNameValuePair("password", CommonHLS.getPreferenceByKey(this, "password", "")));
                        // id_platform and version_code carry the same fixed values in every login
                        // built here and in saveAsGuest.
                        params.add(new BasicNameValuePair("id_platform", "6"));
                        params.add(new BasicNameValuePair("version_code", Integer.toString(13)));

                        // No navigation happens here; the next screen is chosen in
                        // taskAccess.onPostExecute once the reply arrives.
                        new taskAccess(this, "login", params).execute();
                    } else {
                        startActivity(new Intent(this, KidsActivity.class));
                        // finish() removes the splash from the back stack, so Back from
                        // KidsActivity does not return here.
                        finish();
                    }

                } else {
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("action", "login"));
                    params.add(new BasicNameValuePair("id_oauth", CommonHLS.getPreferenceByKey(this, "id_oauth", "")));
                    params.add(new BasicNameValuePair("id_platform", "6"));
                    params.add(new BasicNameValuePair("version_code", Integer.toString(13)));

                    new taskAccess(this, "login", params).execute();
                }
            } else {
                // The Handler is built on the main thread in onCreate, so the runnable runs there
                // after 2000 ms, when it reports the not-working state and leaves for
                // KidsActivity.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        CommonHLS.runNotWorkingActivity(SplashActivity.this);
                        startActivity(new Intent(SplashActivity.this, KidsActivity.class));
                        finish();
                    }
                }, 2000);
            }
        } else {
            saveAsGuest();
        }
    }

    /**
     * Registers the device as a guest. It is called from onCreate when no id is stored, and from
     * taskAccess when a login reply carries an error.
     */
    protected void saveAsGuest() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("action", "saveGuest"));
        params.add(new BasicNameValuePair("id_device", idAndroid));
        params.add(new BasicNameValuePair("id_category", "1"));
        params.add(new BasicNameValuePair("id_community", "3"));
        params.add(new BasicNameValuePair("id_group", "3"));
        params.add(new BasicNameValuePair("id_platform", "6"));
        params.add(new BasicNameValuePair("id_profile", "6"));
        // Locale.toString gives the language and country joined by an underscore, for example
        // "es_ES", or just the language when no country is set.
        params.add(new BasicNameValuePair("lang", Locale.getDefault().toString()));
        params.add(new BasicNameValuePair("country", CommonHLS.getCountry()));

        new taskAccess(this, "login", params).execute();
    }

    /**
     * Inner class, so its callbacks can start activities, show toasts and call saveAsGuest on the
     * enclosing SplashActivity.
     */
    class taskAccess extends HLSAsyncTask {

        public taskAccess(Context c, String sController, List<NameValuePair> controllerParams){
            super(c, sController, controllerParams);
        }

        /**
         * Empty overrides: nothing runs before the request or on progress updates for this
         * subclass.
         */
        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(String... progress) {}

        @Override
        protected void onPostExecute(Void v) {
            try {
                // An empty result array is a failed request: KidsActivity opens as in the catch.
                if(result.length() > 0) {
                    JSONObject currentJsonObject = result.getJSONObject(0);
                    // "error" is compared as a string, so only the exact text "0" counts as
                    // success; a missing "error" key throws and ends in the catch block.
                    if(currentJsonObject.getString("error").equals("0")) {
                        JSONObject currentJsonData = currentJsonObject.getJSONObject("data");

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
                        SharedPreferences.Editor editor = pref.edit();
                        // Every key is read with getString, which throws when a key is absent from
                        // "data", so a partial reply stores nothing and goes to the catch block.
                        editor.putString("id", currentJsonData.getString("id"));
                        editor.putString("id_temp", currentJsonData.getString("id_temp"));
                        editor.putString("id_oauth", currentJsonData.getString("id_oauth"));
                        editor.putString("full_name", currentJsonData.getString("full_name"));
                        editor.putString("email", currentJsonData.getString("email"));
                        editor.putString("url_avatar", currentJsonData.getString("url_avatar"));
                        editor.putString("platform_oauth", currentJsonData.getString("platform_oauth"));
                        // The returned "id" is written twice, under both "id" and "id_member".
                        editor.putString("id_member", currentJsonData.getString("id"));
                        editor.putString("token", currentJsonData.getString("token"));
                        // commit() writes synchronously, so the new account is stored before
                        // KidsActivity starts and reads it.
                        editor.commit();

                        // When there is no children value, json_children is overwritten with an
                        // empty string rather than left unchanged, so a list kept from an earlier
                        // account does not survive this login.
                        if(currentJsonData.has("children") && !currentJsonData.getString("children").matches("")) {
                            CommonHLS.setPreferenceByKey(SplashActivity.this, "json_children",
                                    currentJsonData.getString("children"));
                        } else {
                            CommonHLS.setPreferenceByKey(SplashActivity.this, "json_children", "");
                        }

                        Intent kidsIntent = new Intent(SplashActivity.this, KidsActivity.class);
                        // The system_alerts extra is attached only when the key is present and
                        // non-empty, so KidsActivity sees no extra at all otherwise.
                        if (currentJsonData.has("system_alerts") && !currentJsonData.getString("system_alerts").matches("")) {
                            kidsIntent.putExtra("system_alerts", currentJsonData.getString("system_alerts"));
                        }

                        startActivity(kidsIntent);
                        finish();
                    } else {
                        // A reply with an error but no "msg" key throws here and is handled by the
                        // catch block instead of the message branches.
                        String msg = currentJsonObject.getString("msg");

                        if (msg.equals("ERROR_ACCOUNT_FACEBOOK")){
                            Toast.makeText(SplashActivity.this, getString(R.string.account_error_facebook), Toast.LENGTH_SHORT).show();
                        } else if(msg.equals("ERROR_ACCOUNT_GPLUS")) {
                            Toast.makeText(SplashActivity.this, getString(R.string.account_error_gplus), Toast.LENGTH_SHORT).show();
                        } else if(msg.equals("ERROR_DB")) {
                            // A database error shows the not-working screen instead of a toast;
                            // the guest fallback below still runs after it.
                            CommonHLS.runNotWorkingActivity(SplashActivity.this);
                        } else if (msg.equals("ERROR_AUTH")) {
                            Toast.makeText(SplashActivity.this, getString(R.string.error_login), Toast.LENGTH_LONG).show();
                        } else if (msg.equals("ERROR_MAIL")) {
                            Toast.makeText(SplashActivity.this, getString(R.string.error_email), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(SplashActivity.this, getString(R.string.register_error), Toast.LENGTH_SHORT).show();
                        }

                        // An error reply to a login, after its message, falls back to guest
                        // registration. An error reply to saveGuest itself opens KidsActivity, as
                        // a failed request does, rather than registering again.
                        if (params.contains(new BasicNameValuePair("action", "saveGuest"))) {
                            startActivity(new Intent(SplashActivity.this, KidsActivity.class));
                            finish();
                        } else {
                            saveAsGuest();
                        }
                    }
                } else {
                    CommonHLS.runNotWorkingActivity(SplashActivity.this);
                    startActivity(new Intent(SplashActivity.this, KidsActivity.class));
                    finish();
                }
            } catch (Exception e) {
                // Reached on any exception, including a JSONException from a missing key, so even
                // a malformed reply still leaves the splash for KidsActivity.
                CommonHLS.runNotWorkingActivity(SplashActivity.this, e);
                startActivity(new Intent(SplashActivity.this, KidsActivity.class));
                finish();
            }
        }
    }
}
