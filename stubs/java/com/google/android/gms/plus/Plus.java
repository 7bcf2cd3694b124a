// Stand-in for Google Play services' com.google.android.gms.plus.Plus (not available here).
// PeopleApi and AccountApi answer from one stand-in profile; a test replaces it with
// setStandInProfile(...).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope();

    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private static final String[] DEFAULT_PROFILE = {
            "100000000000000000001", "Stand-in Google User", "standin",
            "https://example.com/standin/google-photo.jpg?sz=50", "standin.google@example.com"};

    private static volatile String[] profile = DEFAULT_PROFILE.clone();

    private Plus() {
    }

    /**
     * Test control: the profile of the signed-in Google user. A null id means there is no current
     * person (getCurrentPerson returns null); a null email makes getAccountName return null.
     */
    public static void setStandInProfile(String id, String displayName, String nickname,
                                         String imageUrl, String email) {
        profile = new String[]{id, displayName, nickname, imageUrl, email};
    }

    /** Test control: back to the default profile. */
    public static void resetStandIn() {
        profile = DEFAULT_PROFILE.clone();
    }

    private static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("stand-in: Plus asked before the client connected");
        }
    }

    public static final class People {
        private People() {
        }

        public Person getCurrentPerson(GoogleApiClient client) {
            checkConnected(client);
            final String[] p = profile;
            if (p[0] == null) {
                return null;
            }
            return new Person() {
                @Override
                public String getId() {
                    return p[0];
                }

                @Override
                public String getDisplayName() {
                    return p[1];
                }

                @Override
                public String getNickname() {
                    return p[2];
                }

                @Override
                public Image getImage() {
                    return new Image() {
                        @Override
                        public String getUrl() {
                            return p[3];
                        }
                    };
                }
            };
        }
    }

    public static final class Account {
        private Account() {
        }

        /**
         * There is no permission check here, while Play services requires GET_ACCOUNTS for this
         * call.
         */
        public String getAccountName(GoogleApiClient client) {
            checkConnected(client);
            return profile[4];
        }
    }
}
