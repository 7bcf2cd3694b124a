// Stand-in for the Facebook SDK's com.facebook.CallbackManager (not available here). The stand-in
// login never leaves the app, so no activity result is ever Facebook's: onActivityResult
// returns false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
