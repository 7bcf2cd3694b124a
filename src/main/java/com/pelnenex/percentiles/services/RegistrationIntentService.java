/*
 * Runs on the IntentService worker thread, so blocking calls are allowed. It gets the push token
 * for the configured sender id and posts it as "token_push" with action "saveTokenPush" to the
 * "login" controller.
 */
package com.pelnenex.percentiles.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.JSONParser;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Gets this device's push token and sends it to the server for the current tutor.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            List<NameValuePair> params = CommonHLS.getPlatformParamsNoUser(this, "saveTokenPush");
            params.add(new BasicNameValuePair("token_push", token));
            // The reply is not read. Any failure, here or while getting the token, is only logged,
            // and this service makes no second attempt.
            new JSONParser().getJSONFromUrl("login", params);
        } catch (Exception e) {
            Log.e("RegistrationIntent", Log.getStackTraceString(e));
        }
    }
}
