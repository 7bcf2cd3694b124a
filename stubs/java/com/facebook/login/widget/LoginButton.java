// Stand-in for the Facebook SDK's com.facebook.login.widget.LoginButton (not available here): a
// plain Button. A click signs the stand-in Facebook user in without leaving the app: on the main
// thread it sets a current AccessToken and calls the registered callback's onSuccess.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in profile always includes what the app asks for, so permissions are not kept. */
    public void clearPermissions() {
    }

    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The manager is not used: a click calls this callback directly.
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(new AccessToken());
                if (callback != null) {
                    callback.onSuccess(new LoginResult());
                }
            }
        });
        return true;
    }
}
