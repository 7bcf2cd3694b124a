// Stand-in for the Facebook SDK's com.facebook.login.widget.LoginButton (not available here): a
// plain Button. A click signs the stand-in Facebook user in without leaving the app: on the main
// thread it sets the current AccessToken (user id = the stand-in profile's "id") and calls the
// registered callback's onSuccess.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginButton extends Button {

    private final Set<String> readPermissions = new LinkedHashSet<>();
    private FacebookCallback<LoginResult> callback;
    private int loginCount;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
    }

    public void clearPermissions() {
        readPermissions.clear();
    }

    public void setReadPermissions(String... permissions) {
        readPermissions.addAll(Arrays.asList(permissions));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        logIn();
        return true;
    }

    private void logIn() {
        loginCount++;
        JSONObject profile = GraphRequest.getStandInProfile();
        String userId = profile != null ? profile.optString("id", "") : "";
        final Set<String> granted = new LinkedHashSet<>(readPermissions);
        granted.add("public_profile");
        final AccessToken token = new AccessToken("standin-facebook-token-" + loginCount, userId, granted);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token, granted));
                }
            }
        });
    }
}
