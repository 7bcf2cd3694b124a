// Stand-in for the Facebook SDK's com.facebook.AccessToken (not available here): the stand-in
// login sets one as the current token, and LoginManager.logOut() clears it.
package com.facebook;

public class AccessToken {

    private static volatile AccessToken currentAccessToken;

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Kept in memory only; the SDK also saves the token to storage.
        currentAccessToken = accessToken;
    }
}
