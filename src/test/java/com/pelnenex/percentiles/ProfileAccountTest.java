/*
 * Drives the Profile tab of KidsActivity under Robolectric against a locally started
 * BackendServer, and checks what each account action leaves in stored preferences, toasts, dialogs
 * and started activities. Two states are built by helpers: a guest from
 * AppTestSupport.startAsGuest, or a device whose stored email credentials SplashActivity logs in
 * with. Dialog helpers click a profile view, take the newest dialog, fill its EditTexts and wait
 * for the toast count to rise. Each sign-in path ends in followSignIn, which follows
 * SplashActivity and then KidsActivity and re-reads `profile`, so that field always points at the
 * newest KidsActivity's tab.
 */
package com.pelnenex.percentiles;

import static com.pelnenex.percentiles.AppTestSupport.pref;
import static com.pelnenex.percentiles.AppTestSupport.follow;
import static com.pelnenex.percentiles.AppTestSupport.waitFor;
import static com.pelnenex.percentiles.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.android.gms.plus.Plus;
import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.SplashActivity;
import com.pelnenex.percentiles.activities.WelcomeActivity;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.JSONParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * The Profile tab: the guest's login panel, sign-up, log-in, recovery, change of password, log-out,
 * notification settings, info dialogs, and Facebook / Google+ sign-in through the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAccountTest {

    Application app;
    /**
     * Reassigned by withProfile after every sign-in; views read before a restart belong to the
     * finished activity.
     */
    View profile;
    /**
     * System.nanoTime makes the address new for each test instance, so emailAccount creates a
     * fresh backend account; a reused address would take the duplicate-email path that
     * signUpChecksItsFields expects.
     */
    String email = "ana" + System.nanoTime() + "@example.com";

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BackendServer.start();
        // Clearing both profiles and recorded requests keeps one test's Facebook or Google+ data,
        // and the request list checked in facebookProfileWithoutEmailIsRefused, from leaking into
        // the next.
        GraphRequest.resetStandIn();
        Plus.resetStandIn();
    }

    /** An account made with the app's own login request. */
    private JSONObject account(String... pairs) throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
        // pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2)
            params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        // The reply is read as an array whose first element holds a "data" object; a reply without
        // either throws JSONException and fails the calling test.
        return new JSONParser().getJSONFromUrl("login", params).getJSONObject(0).getJSONObject("data");
    }

    private JSONObject emailAccount() throws Exception {
        // platform_oauth "3" matches what signedIn stores, while the Facebook and Google+ tests
        // expect "1" and "2".
        return account("action", "save", "email", email, "password", "secret1", "full_name", "Ana Test", "platform_oauth", "3");
    }

    private KidsActivity withProfile(KidsActivity kids) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so ":3" is
        // the fourth page; a page whose fragment was not yet created gives a NullPointerException
        // here.
        profile = kids.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView();
        return kids;
    }

    private KidsActivity guest() {
        return withProfile(AppTestSupport.startAsGuest());
    }

    /** A device whose stored email account SplashActivity logs in. */
    private KidsActivity signedIn() throws Exception {
        AppTestSupport.newDevice();
        // The id comes from a freshly created backend account, so SplashActivity can log in with
        // matching id, email and password.
        String[] stored = {"id", emailAccount().getString("id"), "email", email, "password", "secret1",
                "platform_oauth", "3", "tutorial", "1", "version_10", "1"};
        for (int i = 0; i < stored.length; i += 2)
            CommonHLS.setPreferenceByKey(app, stored[i], stored[i + 1]);
        // Preferences are written before the activity is built because its setup reads them.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return followKids();
    }

    /** After a sign-in the app restarts SplashActivity, which logs in and opens KidsActivity. */
    private KidsActivity followSignIn() {
        // Order matters: SplashActivity is followed first, and KidsActivity is the activity it
        // starts.
        follow(SplashActivity.class);
        return followKids();
    }

    private KidsActivity followKids() {
        KidsActivity kids = follow(KidsActivity.class);
        // Queued work runs before the profile view is looked up.
        settle();
        return withProfile(kids);
    }

    private Dialog open(int id) {
        profile.findViewById(id).performClick();
        // getLatestDialog returns the most recently shown dialog, so if the click shows nothing an
        // older dialog comes back.
        return ShadowDialog.getLatestDialog();
    }

    /** Fills the dialog's fields (id, text pairs) and clicks the button. */
    private void submit(Dialog dialog, int button, Object... fields) {
        for (int i = 0; i < fields.length; i += 2)
            ((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        dialog.findViewById(button).performClick();
    }

    /** Submits and waits for the toast the check or the reply shows. */
    private void expectToast(int text, Dialog dialog, int button, Object... fields) {
        // The count is taken before submitting so a toast from an earlier step cannot satisfy the
        // wait.
        final int before = ShadowToast.shownToastCount();
        submit(dialog, button, fields);
        waitFor(() -> ShadowToast.shownToastCount() > before);
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void guestSignsUpByEmail() throws Exception {
        KidsActivity kids = guest();
        // Kept to show that sign-up upgrades the guest's id instead of issuing a new one.
        String guestId = pref("id");
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutLogin).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutBlockLogin).getVisibility());

        Dialog signUp = open(R.id.textUserSignUp);
        expectToast(R.string.msg_fail_repeat_pass, signUp, R.id.buttonSingup, R.id.editSignupFullName, "Ana Test", R.id.editSignupMail, email,
                R.id.editSignupPass, "secret1", R.id.editSignupRepeatPassword, "secret2");
        // No started activity shows the mismatch was refused before any sign-in.
        assertNull(shadowOf(app).getNextStartedActivity());

        submit(signUp, R.id.buttonSingup, R.id.editSignupRepeatPassword, "secret1");
        followSignIn();
        // The guest's KidsActivity is finished because sign-in restarts SplashActivity.
        assertTrue(kids.isFinishing());
        assertEquals(guestId, pref("id"));
        assertEquals(email, pref("email"));
        assertEquals("Ana Test", text(R.id.textUserName));
        assertEquals(app.getString(R.string.connected_by, "Email"), text(R.id.textConnectedBy));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.textEditPassword).getVisibility());
    }

    @Test
    public void signUpChecksItsFields() throws Exception {
        emailAccount();
        guest();
        Dialog signUp = open(R.id.textUserSignUp);
        expectToast(R.string.msg_fail_data_signup, signUp, R.id.buttonSingup);
        // With both a three-character password and an address lacking "@", the password toast
        // appears, so the password is checked before the email.
        expectToast(R.string.msg_fail_signup_pass, signUp, R.id.buttonSingup, R.id.editSignupFullName, "Ana Test", R.id.editSignupMail, "ana.example.com",
                R.id.editSignupPass, "s3", R.id.editSignupRepeatPassword, "s3");
        expectToast(R.string.msg_fail_signup_email, signUp, R.id.buttonSingup, R.id.editSignupPass, "secret1", R.id.editSignupRepeatPassword, "secret1");
        // The address is valid but was registered by emailAccount above, so the refusal comes from
        // the backend.
        expectToast(R.string.error_email, signUp, R.id.buttonSingup, R.id.editSignupMail, email);
        // Nothing was stored by any of the four refusals.
        assertEquals("", pref("email"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void guestLogsInByEmail() throws Exception {
        JSONObject acc = emailAccount();
        guest();
        Dialog login = open(R.id.textUserLogin);
        expectToast(R.string.msg_fail_data_login, login, R.id.buttonLogin);
        // Wrong password reaches the backend and comes back as error_login.
        expectToast(R.string.error_login, login, R.id.buttonLogin, R.id.editLoginMail, email, R.id.editLoginPass, "secret9");
        assertNull(shadowOf(app).getNextStartedActivity());

        submit(login, R.id.buttonLogin, R.id.editLoginPass, "secret1");
        followSignIn();
        assertEquals(acc.getString("id"), pref("id"));
        assertEquals(email, pref("email"));
        assertEquals("Ana Test", text(R.id.textUserName));
    }

    @Test
    public void passwordRecovery() throws Exception {
        emailAccount();
        guest();
        Dialog login = open(R.id.textUserLogin);
        login.findViewById(R.id.buttonRecoverPassword).performClick();
        // The recover button closes the login dialog, and the dialog shown next is the recovery
        // one.
        assertFalse(login.isShowing());
        Dialog recover = ShadowDialog.getLatestDialog();

        expectToast(R.string.msg_fail_data_recover, recover, R.id.buttonRecover);
        // Prefixing "nobody" gives an address the backend does not know.
        expectToast(R.string.error_recovery, recover, R.id.buttonRecover, R.id.editRecoverMail, "nobody" + email);
        submit(recover, R.id.buttonRecover, R.id.editRecoverMail, email);
        // A successful request closes the dialog, then an alert reports the mail.
        waitFor(() -> !recover.isShowing());
        assertEquals(app.getString(R.string.recovery_mail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void changePassword() throws Exception {
        signedIn();
        Dialog change = open(R.id.textEditPassword);
        // A wrong current password is refused even though both new fields agree.
        expectToast(R.string.msg_fail_change_password, change, R.id.buttonChange, R.id.editCurrentPassword, "secret9",
                R.id.editChangePassword, "secret2", R.id.editRepeatChangePassword, "secret2");
        // Current password is now right, but the repeat no longer matches "secret2" kept in the
        // new-password field.
        expectToast(R.string.msg_fail_repeat_pass, change, R.id.buttonChange, R.id.editCurrentPassword, "secret1", R.id.editRepeatChangePassword, "secret3");
        submit(change, R.id.buttonChange, R.id.editRepeatChangePassword, "secret2");
        waitFor(() -> !change.isShowing());
        // The stored password follows the change, so the next SplashActivity login uses it.
        assertEquals("secret2", pref("password"));
        assertEquals(app.getString(R.string.common_save),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void logOutClearsPreferencesAndStartsAgainAsGuest() throws Exception {
        KidsActivity kids = signedIn();
        String accountId = pref("id");
        profile.findViewById(R.id.textEditCloseSession).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.message_logout), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the confirm button posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(kids.isFinishing());
        assertEquals("", pref("id"));
        assertEquals("", pref("password"));
        // Following SplashActivity then KidsActivity shows the app starts over as a guest.
        follow(SplashActivity.class);
        follow(KidsActivity.class);
        // The new guest gets an id different from the account's.
        assertNotEquals(accountId, pref("id"));
        assertEquals("", pref("email"));
    }

    @Test
    public void notificationSettingsAreStoredForTheReceivers() throws Exception {
        signedIn();
        Dialog settings = open(R.id.textEditNotifications);
        CompoundButton all = (CompoundButton) settings.findViewById(R.id.checkNotification);
        View sound = settings.findViewById(R.id.checkSound);
        // Notifications start enabled; turning them off disables the sound option and turning them
        // back on re-enables it.
        assertTrue(all.isChecked());
        all.performClick();
        assertFalse(sound.isEnabled());
        all.performClick();
        assertTrue(sound.isEnabled());
        // Report and sound are each clicked once from their checked state, so both end unchecked.
        settings.findViewById(R.id.checkNotificationReport).performClick();
        sound.performClick();
        settings.findViewById(R.id.buttonNotifications).performClick();

        assertFalse(settings.isShowing());
        // Each default is the opposite of the expected value, so a missing key fails the
        // assertion; vibration and news stay on without being clicked.
        assertTrue(CommonHLS.getBoolByKey(app, "notifications", false));
        assertFalse(CommonHLS.getBoolByKey(app, "notification_report", true));
        assertFalse(CommonHLS.getBoolByKey(app, "notification_sound", true));
        assertTrue(CommonHLS.getBoolByKey(app, "notification_vibration", false));
        assertTrue(CommonHLS.getBoolByKey(app, "notification_news", false));
    }

    @Test
    public void infoDialogsVersionLineAndTutorial() throws Exception {
        signedIn();
        // Each row pairs a clickable view with the title its dialog must show, in the same order
        // as raws.
        int[][] entries = {{R.id.textLegalTerms, R.string.settings_legal_terms}, {R.id.textAboutUs, R.string.settings_about_us},
                {R.id.textContact, R.string.settings_contact}, {R.id.textPrivacy, R.string.privacy}};
        String[] raws = {"legal_terms", "about_us", "contact", "privacy"};
        for (int i = 0; i < raws.length; i++) {
            Dialog info = open(entries[i][0]);
            assertEquals(app.getString(entries[i][1]), ((TextView) info.findViewById(R.id.textTitleInfo)).getText().toString());
            // The path is relative to the test working directory, and the text must match the raw
            // file exactly.
            assertEquals(Files.readString(Path.of("src/main/res/raw/" + raws[i] + ".txt")),
                    ((TextView) info.findViewById(R.id.textRawInfo)).getText().toString());
        }
        assertEquals(app.getString(R.string.settings_version) + " 1.3.3", text(R.id.textVersion));

        profile.findViewById(R.id.textTutorial).performClick();
        // The tutorial entry opens WelcomeActivity.
        follow(WelcomeActivity.class);
    }

    @Test
    public void facebookSignIn() throws Exception {
        String id = "fb" + System.nanoTime();
        // The profile set here carries an email, which the refusal test below omits.
        GraphRequest.setStandInProfile(new JSONObject().put("id", id).put("name", "Bea Facebook").put("email", id + "@example.com"));
        guest();
        profile.findViewById(R.id.imageFacebookLogin).performClick();
        followSignIn();

        assertEquals("1", pref("platform_oauth"));
        assertEquals(id, pref("id_oauth"));
        assertEquals(id + "@example.com", pref("email"));
        // The avatar URL is built from the Facebook id with width and height 200.
        assertEquals("https://graph.facebook.com/" + id + "/picture?width=200&height=200&redirect=true", pref("url_avatar"));
        assertEquals(app.getString(R.string.connected_by, "Facebook"), text(R.id.textConnectedBy));
    }

    @Test
    public void facebookProfileWithoutEmailIsRefused() throws Exception {
        GraphRequest.setStandInProfile(new JSONObject().put("id", "fb" + System.nanoTime()).put("name", "No Mail"));
        guest();
        profile.findViewById(R.id.imageFacebookLogin).performClick();
        // Without an email the login ends in an alert instead of a restart.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(app.getString(R.string.account_error_facebook_mail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The permissions DELETE and the cleared access token show the refused Facebook login is
        // revoked.
        assertTrue(GraphRequest.getStandInRequests().contains("DELETE /me/permissions/"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", pref("email"));
    }

    @Test
    public void googlePlusSignIn() throws Exception {
        String id = "g" + System.nanoTime();
        // The photo URL carries sz=50, which the stored avatar replaces with sz=200.
        Plus.setStandInProfile(id, "Carla Google", "carla", "https://example.com/p.jpg?sz=50", id + "@example.com");
        KidsActivity kids = guest();
        View button = profile.findViewById(R.id.imageGPlusLogin);
        button.performClick();
        // Without GET_ACCOUNTS the first click only requests that permission and stores nothing.
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(kids).getLastRequestedPermission().requestedPermissions[0]);
        settle();
        assertEquals("", pref("email"));

        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Once the permission is granted, a second click runs the sign-in.
        button.performClick();
        followSignIn();
        assertEquals("2", pref("platform_oauth"));
        assertEquals(id, pref("id_oauth"));
        assertEquals(id + "@example.com", pref("email"));
        assertEquals("https://example.com/p.jpg?sz=200", pref("url_avatar"));
        assertEquals(app.getString(R.string.connected_by, "Google+"), text(R.id.textConnectedBy));
    }
}
