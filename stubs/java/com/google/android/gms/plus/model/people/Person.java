// Stand-in for Google Play services' com.google.android.gms.plus.model.people.Person (not available
// here): the signed-in user's profile as the stand-in Plus.PeopleApi returns it.
package com.google.android.gms.plus.model.people;

public interface Person {

    interface Image {
        String getUrl();
    }

    String getId();

    String getDisplayName();

    String getNickname();

    Image getImage();
}
