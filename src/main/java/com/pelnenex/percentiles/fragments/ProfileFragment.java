/*
 * Shows the profile screen, which has two states chosen from the stored "email" preference: a
 * login panel when it is empty, or a user panel when it is set. The login panel sends credentials,
 * Facebook or Google+ identity, or a new-account form to the "login" controller through
 * asyncTaskSignUser. On success that task writes the account fields, email included, to the
 * default shared preferences and restarts the app through SplashActivity, so the next onCreateView
 * shows the user panel. The user panel lists children from the "json_children" preference and
 * opens dialogs for password change, recovery, join-by-code and notification settings. Each server
 * call is an HLSAsyncTask subclass whose onPostExecute reads the first JSON object of the
 * response: "error" equal to "0" means success, and otherwise "msg" holds an error code.
 */
package com.pelnenex.percentiles.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.SplashActivity;
import com.pelnenex.percentiles.activities.WelcomeActivity;
import com.pelnenex.percentiles.adapters.ChildrenJSONAdapter;
import com.pelnenex.percentiles.library.AnalyticsLabs;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.HLSAsyncTask;
import com.pelnenex.percentiles.library.JSONDBModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls getActivity() as KidsActivity in several places, so the host must be a KidsActivity or
 * those casts throw ClassCastException.
 */
public class ProfileFragment extends Fragment{

	/**
	 * Assigned in onCreateView but not read anywhere in this class.
	 */
	private SignInButton btnSignIn;
	/**
	 * Kept as a field so the image click listener and the callback registration can both reach the
	 * same LoginButton.
	 */
	LoginButton buttonLoginFacebook;

	/**
	 * Created anew on every onCreateView. The host must pass its activity results to this manager,
	 * through getCallbackManager, for the Facebook login callback to fire.
	 */
	protected CallbackManager callbackManager;

	/**
	 * Pixel size asked for in both avatar URLs: width and height in the Facebook picture URL, and
	 * the trailing size of the Google+ photo URL.
	 */
	private static final int PROFILE_PIC_SIZE = 200;

	TextView textEditNotifications, textUserName, textConnectedBy, textTutorial, textAddChildren, textEditPassword, textAddChildrenByCode;
	/**
	 * Holds the new password between sending the change request and reading its response, because
	 * taskChangePassword.onPostExecute stores it only after the server accepts it.
	 */
	String sChangePassword = "";

	LinearLayout layoutLogin, layoutLoginMail;
	ScrollView scrollUserPanel;

	/**
	 * Root of the inflated layout. setUserLayout and reloadChildrenList look up views through it,
	 * so it must be set by onCreateView first.
	 */
	View view, layoutBlockLogin;

	/**
	 * Kept as fields so the async tasks can dismiss the matching dialog once their response comes
	 * back.
	 */
	Dialog dialogLogin, dialogRecovery, dialogSignUp, dialogChangePassword, dialogAddCode;

	/**
	 * Backing list of the adapter. It is emptied and refilled in place, never replaced, so the
	 * adapter keeps pointing at the same list.
	 */
	ArrayList<JSONDBModel> childrenJsonList;
	JSONArray childrenJSONArray;

	ChildrenJSONAdapter childrenAdapter;

	ListView listManageChildren;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The profile screen adds no options menu items.
		setHasOptionsMenu(false);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// The SDK must be initialised before CallbackManager and LoginButton are used below.
		FacebookSdk.sdkInitialize(getActivity());
		callbackManager = CallbackManager.Factory.create();

		// Inflated without attaching, because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.fragment_profile, container, false);

		layoutBlockLogin = view.findViewById(R.id.layoutBlockLogin);
		layoutLogin = (LinearLayout) view.findViewById(R.id.layoutLogin);
		layoutLoginMail = (LinearLayout) view.findViewById(R.id.layoutLoginMail);
		scrollUserPanel = (ScrollView) view.findViewById(R.id.scrollUserPanel);

		TextView textEditCloseSession = (TextView) view.findViewById(R.id.textEditCloseSession);
		// Logout asks for confirmation first. Only the Yes button acts, and dismissing the dialog
		// leaves the session as it is.
		textEditCloseSession.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialogLogout = CommonHLS.simpleAlertDialog(
						getActivity(), getString(R.string.message_logout));
				alertDialogLogout.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// The episode cache and the user id are blanked before the whole
								// preference store is cleared. After this the empty "email" makes
								// onCreateView show the login panel again.
								CommonHLS.setPreferenceByKey(getActivity(), "cacheListEpisodes", "");
								CommonHLS.setPreferenceByKey(getActivity(), "id", "");
								CommonHLS.clearPreferences(getActivity());

								FacebookSdk.sdkInitialize(getActivity());

								// Ends the Facebook session too, so the next Facebook login asks
								// again instead of reusing the old token.
								LoginManager.getInstance().logOut();
								// Restarts through SplashActivity and finishes the current
								// activity, so Back cannot return to the logged-in screen.
								startActivity(new Intent(getActivity(),
										SplashActivity.class));
								getActivity().finish();
							}
						});
				alertDialogLogout.create().show();
			}
		});

		// Not logged in yet: show the login panel
		if (CommonHLS.getPreferenceByKey(getActivity(), "email", "").matches("")) {

			// The login block and its panels are raised over the user panel. The panels are laid
			// on top of each other, so bringToFront decides which one receives touches.
			layoutBlockLogin.setVisibility(View.VISIBLE);
			layoutBlockLogin.bringToFront();
			layoutBlockLogin.invalidate();
			layoutLogin.setVisibility(View.VISIBLE);
			layoutLogin.bringToFront();
			layoutLogin.invalidate();
			layoutLoginMail.bringToFront();
			layoutLoginMail.invalidate();
			scrollUserPanel.invalidate();

			buttonLoginFacebook = (LoginButton) view.findViewById(R.id.buttonLoginFacebook);

			// Clears any earlier permissions before asking only for "email", because getProfile
			// needs the email to create the account and rejects the login without it.
			buttonLoginFacebook.clearPermissions();
			buttonLoginFacebook.setReadPermissions("email");

			ImageView imageFacebookLogin = (ImageView) view.findViewById(R.id.imageFacebookLogin);
			// The visible image stands in for the Facebook button, and its click is forwarded so
			// the SDK login flow starts.
			imageFacebookLogin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonLoginFacebook.performClick();
				}
			});
			// Only a successful login goes on, to getProfile. A cancel or error is logged and the
			// login panel stays as it is.
			buttonLoginFacebook.registerCallback(callbackManager,
					new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {
							getProfile();
						}

						@Override
						public void onCancel() {
							Log.e("onCancel","onCancel");
						}

						@Override
						public void onError(FacebookException exception) {
							Log.e("onError", Log.getStackTraceString(exception));
						}
					});
			btnSignIn = (SignInButton) view.findViewById(R.id.buttonLogingPlus);

			// The Google+ image is handed to KidsActivity, which owns that sign-in flow. Its
			// result is expected to arrive in getProfilePlus.
			ImageView imageGPlusLogin = (ImageView)  view.findViewById(R.id.imageGPlusLogin);
			((KidsActivity) getActivity()).setGooglePlusButton(imageGPlusLogin);


			TextView textUserLogin = (TextView) view.findViewById(R.id.textUserLogin);
			textUserLogin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setDialogLogin();
				}
			});

			TextView textUserSignUp = (TextView) view.findViewById(R.id.textUserSignUp);
			textUserSignUp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setDialogSignUp();
				}
			});

		} else {
			// A stored email means a session exists, so the user panel is built directly and the
			// login listeners are never set up.
			setUserLayout();
		}

		return view;
	}


	/**
	 * Binds the logged-in panel: user name, sign-in method, children list, settings dialogs and
	 * the static info pages. It needs view from onCreateView and reads only preferences and raw
	 * resources, apart from the children refresh.
	 */
	protected void setUserLayout() {

		textUserName = (TextView) view.findViewById(R.id.textUserName);
		textConnectedBy = (TextView) view.findViewById(R.id.textConnectedBy);
		textAddChildren = (TextView) view.findViewById(R.id.textAddChildren);
		textAddChildrenByCode = (TextView) view.findViewById(R.id.textAddChildrenByCode);
		listManageChildren = (ListView) view.findViewById(R.id.listManageChildren);

		// The list sits inside a ScrollView. Asking the parent not to intercept lets the list
		// scroll by itself, and returning false keeps the list's own touch handling.
		listManageChildren.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		// A ListView inside a ScrollView would otherwise take only one row of height. The height
		// is set again after each reload in reloadChildrenList.
		CommonHLS.setListViewHeightBasedOnChildren(listManageChildren);

		textEditPassword = (TextView) view.findViewById(R.id.textEditPassword);
		textEditNotifications = (TextView) view.findViewById(R.id.textEditNotifications);
		textTutorial = (TextView) view.findViewById(R.id.textTutorial);

		textUserName.setText(CommonHLS.getPreferenceByKey(getActivity(), "full_name", ""));

		// The sign-in method is stored as "1", "2" or "3", the same codes the login requests send
		// as platform_oauth.
		textConnectedBy.setVisibility(View.VISIBLE);
		textEditPassword.setVisibility(View.GONE);
		if (CommonHLS.getPreferenceByKey(getActivity(), "platform_oauth", "").matches("1")) {
			textConnectedBy.setText(String.format(getString(R.string.connected_by), "Facebook"));
		} else if (CommonHLS.getPreferenceByKey(getActivity(), "platform_oauth", "")
				.matches("2")) {
			textConnectedBy.setText(String.format(getString(R.string.connected_by), "Google+"));
		} else if (CommonHLS.getPreferenceByKey(getActivity(), "platform_oauth", "")
				.matches("3")) {
			textConnectedBy.setText(String.format(getString(R.string.connected_by), "Email"));
			// Only email accounts have a password to change, so the password entry is shown only
			// for code "3" and stays hidden for the others.
			textEditPassword.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the line's space in the layout when the method is
			// unknown.
			textConnectedBy.setVisibility(View.INVISIBLE);
		}

		textAddChildren.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((KidsActivity) getActivity()).showCreateChildren(null);
			}
		});

		textAddChildrenByCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setDialogAddByCode();
			}
		});

		// A fresh list and adapter are made on each call, so the list shows nothing until
		// reloadChildrenList fills it.
		childrenJsonList = new ArrayList<>();
		childrenAdapter = new ChildrenJSONAdapter(getActivity(), childrenJsonList);
		listManageChildren.setAdapter(childrenAdapter);

		// Offline, the list stays empty, even though the stored children JSON could be read
		// without a network.
		if (CommonHLS.isOnline(getActivity())) {
			reloadChildrenList();
		}

		/* SETUP PASSWORD */
		textEditPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setDialogChangePassword();
			}
		});

		/* Notificación*/
		textEditNotifications.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setDialogNotifications();
			}
		});

		textTutorial.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), WelcomeActivity.class));
			}
		});

		TextView textOurApps = (TextView) view.findViewById(R.id.textOurApps);
		textOurApps.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLabs.sendViewTracker(getActivity(), "Profile",
						"More Apps", "", "More Apps");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://play.google.com/store/apps/developer?id=Sample+Apps+Studio")));
			}
		});

		TextView textLegalTerms = (TextView) view.findViewById(R.id.textLegalTerms);
		textLegalTerms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setDialogInfo(getString(R.string.settings_legal_terms),
						R.raw.legal_terms);
			}
		});

		TextView textAboutUs = (TextView) view.findViewById(R.id.textAboutUs);
		textAboutUs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setDialogInfo(getString(R.string.settings_about_us),
						R.raw.about_us);
			}
		});

		TextView textContact = (TextView) view.findViewById(R.id.textContact);
		textContact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setDialogInfo(getString(R.string.settings_contact),
						R.raw.contact);
			}
		});

		TextView textPrivacy = (TextView) view.findViewById(R.id.textPrivacy);
		textPrivacy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setDialogInfo(getString(R.string.privacy),
						R.raw.privacy);
			}
		});

		TextView textVersion = (TextView) view.findViewById(R.id.textVersion);
		String version = "1.3.3";
		// Shows the settings label followed by the hard-coded version string, not a value read
		// from the package.
		textVersion.setText(getString(R.string.settings_version) + " " + version);
	}

	/**
	 * Rebuilds the children list from the "json_children" preference, a JSON array of objects each
	 * wrapped in a JSONDBModel. It does nothing when no user is logged in or when nothing is
	 * stored.
	 */
	public void reloadChildrenList() {
		if (!CommonHLS.getPreferenceByKey(getActivity(), "email", "").matches("")) {
			JSONArray jsonChildren = new JSONArray();
			// An empty string is skipped before parsing, because new JSONArray("") would throw.
			if (!CommonHLS.getPreferenceByKey(getActivity(), "json_children", "").matches("")) {
				try {
					// Parsing happens before the clear, so malformed JSON leaves the current list
					// untouched. An element that is not an object throws inside the loop and
					// leaves the list only partly filled.
					jsonChildren = new JSONArray(
							CommonHLS.getPreferenceByKey(getActivity(), "json_children", ""));

					childrenJsonList.clear();
					for (int i = 0; i < jsonChildren.length(); i++) {
						JSONObject jsonobject = jsonChildren.getJSONObject(i);
						childrenJsonList.add(new JSONDBModel(jsonobject));
					}

					// The adapter sees the refilled list only after this notify, and the height is
					// set again afterwards so the ScrollView layout fits the new row count.
					childrenAdapter.notifyDataSetChanged();

					CommonHLS.setListViewHeightBasedOnChildren(listManageChildren);
				} catch (Exception e) {
					// Any parsing error is only logged. The screen shows whatever the list holds
					// at that point.
					Log.e("jsonChildrenAssociated", Log.getStackTraceString(e));
				}
			}
		}
	}

	/**
	 * Opens a dialog titled with title and filled with the whole text of the raw resource idRaw.
	 * It is used for legal terms, about us, contact and privacy, and from the sign-up dialog.
	 */
	protected void setDialogInfo(String title, int idRaw) {

		final Dialog dialogInfo = CommonHLS.commonDialog(getActivity(),
				R.layout.dialog_info);

		TextView textTitleInfo = (TextView) dialogInfo.findViewById(R.id.textTitleInfo);
		TextView textRawInfo = (TextView) dialogInfo.findViewById(R.id.textRawInfo);

		textTitleInfo.setText(title);

		textRawInfo.setText(CommonHLS.readTextFile(getResources().openRawResource(idRaw)));

		dialogInfo.show();
	}

	/**
	 * Builds the email login dialog. Each call makes a new dialog and stores it in dialogLogin,
	 * and the recovery link closes it before opening the recovery dialog.
	 */
	protected void setDialogLogin() {

		dialogLogin = CommonHLS.commonDialog(getActivity(),
				R.layout.dialog_login);

		Button buttonLogin = (Button) dialogLogin.findViewById(R.id.buttonLogin);
		final EditText editLoginPass = (EditText) dialogLogin
				.findViewById(R.id.editLoginPass);
		final EditText editLoginMail = (EditText) dialogLogin
				.findViewById(R.id.editLoginMail);
		TextView buttonRecoverPassword = (TextView) dialogLogin
				.findViewById(R.id.buttonRecoverPassword);

		// Focuses the mail field and forces the soft keyboard open so the user can type at once.
		editLoginMail.requestFocus();
		dialogLogin.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		buttonLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before checking input, so it is gone whether the request
				// is sent or a toast is shown.
				CommonHLS.hideKeyboardDialog(dialogLogin, getActivity());
				// matches("") is true only for an empty string. Whitespace counts as content, so "
				// " passes this check.
				if (!editLoginMail.getText().toString().matches("")
						&& !editLoginPass.getText().toString().matches("")) {

					List<NameValuePair> params = new ArrayList<>();
					params.add(new BasicNameValuePair("action", "login"));
					params.add(new BasicNameValuePair("email",
							editLoginMail.getText().toString()));
					params.add(new BasicNameValuePair("password",
							editLoginPass.getText().toString()));
					// id_platform is the same fixed "6" in every account request in this class.
					// The stored "id", possibly empty, is sent alongside the credentials.
					params.add(new BasicNameValuePair("id_platform",
							"6"));
					params.add(new BasicNameValuePair("id", CommonHLS.getPreferenceByKey(
							getActivity(), "id", "")));

					// The typed password is saved before the server replies, so it stays in
					// preferences even if the login fails.
					CommonHLS.setPreferenceByKey(getActivity(), "password",
							editLoginPass.getText().toString());

					// true shows a blocking progress dialog. A successful reply restarts the app
					// through SplashActivity.
					new asyncTaskSignUser(getActivity(), "login", params, true)
							.execute();
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.msg_fail_data_login),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		buttonRecoverPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonHLS.hideKeyboardDialog(dialogLogin, getActivity());
				dialogLogin.dismiss();
				setDialogRecover();
			}
		});
		dialogLogin.show();
	}

	/**
	 * Builds the password recovery dialog. An empty mail shows a toast; otherwise taskRecovery
	 * sends the recovery request.
	 */
	protected void setDialogRecover() {

		dialogRecovery = CommonHLS.commonDialog(getActivity(),
				R.layout.dialog_recover_pass);

										/* RECOVERY SETUP */
		final EditText editRecoverMail = (EditText) dialogRecovery
				.findViewById(R.id.editRecoverMail);
		TextView buttonRecover = (TextView) dialogRecovery.findViewById(R.id.buttonRecover);

		editRecoverMail.requestFocus();
		dialogRecovery.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		buttonRecover.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonHLS.hideKeyboardDialog(dialogRecovery, getActivity());
				if (editRecoverMail.getText().toString().matches("")) {
					Toast.makeText(getActivity(),
							getString(R.string.msg_fail_data_recover),
							Toast.LENGTH_LONG).show();
				} else {

					List<NameValuePair> params = new ArrayList<>();
					params.add(new BasicNameValuePair("action", "recovery"));
					params.add(new BasicNameValuePair("email",
							editRecoverMail.getText().toString()));
					// A six-character random string made on the device goes out as
					// recovery_password, together with the device locale as lang.
					params.add(new BasicNameValuePair("recovery_password", CommonHLS
							.randomString(6)));
					params.add(new BasicNameValuePair("lang", Locale.getDefault()
							.toString()));
					params.add(new BasicNameValuePair("id_platform",
							"6"));

					new taskRecovery(getActivity(), "login",
							params).execute();
				}
			}
		});
		dialogRecovery.show();
	}

	/**
	 * Builds the sign-up dialog for email accounts. Validated input goes to the same "login"
	 * controller as email login, with action "save".
	 */
	protected void setDialogSignUp() {

		dialogSignUp = CommonHLS.commonDialog(getActivity(),
				R.layout.dialog_signup);

		Button buttonSingup = (Button) dialogSignUp.findViewById(R.id.buttonSingup);
		final EditText editSignupFullName = (EditText) dialogSignUp.findViewById(R.id.editSignupFullName);
		final EditText editSignupPass = (EditText) dialogSignUp.findViewById(R.id.editSignupPass);
		final EditText editSignupRepeatPassword = (EditText) dialogSignUp.findViewById(R.id.editSignupRepeatPassword);
		final EditText editSignupMail = (EditText) dialogSignUp.findViewById(R.id.editSignupMail);
		TextView buttonLegalTerms = (TextView) dialogSignUp.findViewById(R.id.buttonLegalTerms);

		editSignupFullName.requestFocus();
		dialogSignUp.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		buttonLegalTerms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setDialogInfo(getString(R.string.settings_legal_terms),
						R.raw.legal_terms);
			}
		});

		buttonSingup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonHLS.hideKeyboardDialog(dialogSignUp, getActivity());
				if (!editSignupFullName.getText().toString().matches("") && !editSignupMail.getText().toString().matches("") && !editSignupPass.getText().toString().matches("")) {
					// Checks run in a fixed order and stop at the first failure: name, mail and
					// password present; password length within 6 to 30; repeat equal to password;
					// email format. For example, "abc" stops at the length check even if the
					// repeat differs. The repeat field is not in the presence check, but an empty
					// repeat fails the equality step.
					if (!CommonHLS.isMinMaxValid(editSignupPass.getText().toString(),6,30)) {
						Toast.makeText(getActivity(), getString(R.string.msg_fail_signup_pass),
								Toast.LENGTH_LONG).show();
					} else if (!editSignupPass.getText().toString().equals(editSignupRepeatPassword.getText().toString())) {
						Toast.makeText(getActivity(), getString(R.string.msg_fail_repeat_pass),
								Toast.LENGTH_LONG).show();
					} else if (!CommonHLS.isEmailValid(editSignupMail.getText().toString())) {
						Toast.makeText(getActivity(), getString(R.string.msg_fail_signup_email),
								Toast.LENGTH_LONG).show();
					} else {

						List<NameValuePair> params = new ArrayList<>();
						params.add(new BasicNameValuePair("action", "save"));
						params.add(new BasicNameValuePair("id", CommonHLS.getPreferenceByKey(getActivity(), "id", "")));
						params.add(new BasicNameValuePair("id_platform", "6"));
						params.add(new BasicNameValuePair("id_temp", CommonHLS.getPreferenceByKey(getActivity(), "id_temp", "")));
						params.add(new BasicNameValuePair("email", editSignupMail.getText().toString()));
						params.add(new BasicNameValuePair("password", editSignupPass.getText().toString()));
						params.add(new BasicNameValuePair("full_name", editSignupFullName.getText().toString()));
						// Code "3" marks an email account. setUserLayout later reads it to show
						// "Email" and the password entry. id_temp is sent from preferences as
						// well.
						params.add(new BasicNameValuePair("platform_oauth", "3"));
						params.add(new BasicNameValuePair("country", CommonHLS.getCountry()));
						params.add(new BasicNameValuePair("lang", Locale.getDefault().toString()));

						// As with login, the password is stored before the reply arrives.
						CommonHLS.setPreferenceByKey(getActivity(), "password", editSignupPass.getText().toString());
						new asyncTaskSignUser(getActivity(), "login", params, true).execute();
					}
				} else {
					Toast.makeText(getActivity(), getString(R.string.msg_fail_data_signup),
							Toast.LENGTH_LONG).show();
				}
			}
		});
		dialogSignUp.show();
	}

	/**
	 * Builds the change-password dialog. The new password must be 6 to 30 characters and match its
	 * repeat before taskChangePassword sends the current and new values with the stored id.
	 */
	protected void setDialogChangePassword() {
		dialogChangePassword = CommonHLS.commonDialog(getActivity(),
				R.layout.dialog_change_pass);

		final EditText editCurrentPassword = (EditText) dialogChangePassword.findViewById(R.id.editCurrentPassword);
		final EditText editChangePassword = (EditText) dialogChangePassword.findViewById(R.id.editChangePassword);
		final EditText editRepeatChangePassword = (EditText) dialogChangePassword.findViewById(R.id.editRepeatChangePassword);
		TextView buttonChange = (TextView) dialogChangePassword.findViewById(R.id.buttonChange);

		// Reset on every opening, so a value from an earlier attempt cannot be saved by a later
		// response.
		sChangePassword = "";

		editCurrentPassword.requestFocus();
		dialogChangePassword.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		buttonChange.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonHLS.hideKeyboardDialog(dialogChangePassword, getActivity());
				if (!editCurrentPassword.getText().toString().matches("") && !editChangePassword.getText().toString().matches("") && !editRepeatChangePassword.getText().toString().matches("")) {
					if (CommonHLS.isMinMaxValid(editChangePassword.getText().toString(), 6, 30)) {
						if (editChangePassword.getText().toString().equals(editRepeatChangePassword.getText().toString())) {

							// Set just before the request is sent; the task's onPostExecute reads
							// it only when the reply has error "0".
							sChangePassword = editChangePassword.getText().toString();

							List<NameValuePair> params = new ArrayList<>();
							params.add(new BasicNameValuePair("action", "changePassword"));
							params.add(new BasicNameValuePair("id", CommonHLS.getPreferenceByKey(getActivity(), "id", "")));
							params.add(new BasicNameValuePair("current_password", editCurrentPassword.getText().toString()));
							params.add(new BasicNameValuePair("new_password", editChangePassword.getText().toString()));
							params.add(new BasicNameValuePair("id_platform", "6"));

							new taskChangePassword(getActivity(), "login", params).execute();
						} else {
							Toast.makeText(getActivity(), getString(R.string.msg_fail_repeat_pass), Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getActivity(), getString(R.string.msg_fail_signup_pass), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(), getString(R.string.msg_fail_data_recover), Toast.LENGTH_LONG).show();
				}
			}
		});
		dialogChangePassword.show();
	}

	/**
	 * Builds the join-by-code dialog. A non-empty code is added to the platform parameters for
	 * action "joinByCode" and sent to the "patients" controller through addChildrenCodeTask.
	 */
	protected void setDialogAddByCode(){
		dialogAddCode = CommonHLS.commonDialog(getActivity(), R.layout.dialog_add_code);

		final EditText editChildrenCode=(EditText)dialogAddCode.findViewById(R.id.editChildrenCode);
		Button buttonAddByCode = (Button)dialogAddCode.findViewById(R.id.buttonAddByCode);

		buttonAddByCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(editChildrenCode.getText().toString().matches("")){
					Toast.makeText(getContext(),getContext().getString(R.string.error_no_code), Toast.LENGTH_LONG).show();
				}else{
					// getPlatformParams must return a list that accepts add, because the code
					// parameter is appended to it.
					List<NameValuePair> params = CommonHLS.getPlatformParams(getContext(), "joinByCode");
					params.add(new BasicNameValuePair("code",editChildrenCode.getText().toString()));
					new addChildrenCodeTask(getContext(),"patients",params).execute();
				}
			}
		});
		dialogAddCode.show();
	}

	/**
	 * Builds the notification settings dialog over five boolean preferences. The master switch
	 * enables or disables the four sub-options, and nothing is written until the save button is
	 * pressed.
	 */
	protected void setDialogNotifications() {

		final Dialog dialogNotifications = CommonHLS.commonDialog(getActivity(),
				R.layout.dialog_notifications);

										/* SETUP NOTIFICATIONS */
		final Switch checkNotification = (Switch) dialogNotifications.findViewById(R.id.checkNotification);
		final CheckBox checkNotificationReport = (CheckBox) dialogNotifications
				.findViewById(R.id.checkNotificationReport);
		final CheckBox checkNotificationNews = (CheckBox) dialogNotifications
				.findViewById(R.id.checkNotificationNews);
		final CheckBox checkSound = (CheckBox) dialogNotifications
				.findViewById(R.id.checkSound);
		final CheckBox checkVibration = (CheckBox) dialogNotifications
				.findViewById(R.id.checkVibration);
		TextView buttonNotifications = (TextView) dialogNotifications
				.findViewById(R.id.buttonNotifications);

		// Each setting reads as true when it has never been saved.
		checkNotification.setChecked(CommonHLS.getBoolByKey(getActivity(),"notifications", true));
		checkNotificationReport.setChecked(CommonHLS.getBoolByKey(getActivity(),"notification_report", true));
		checkNotificationNews.setChecked(CommonHLS.getBoolByKey(getActivity(),"notification_news", true));
		checkSound.setChecked(CommonHLS.getBoolByKey(getActivity(),"notification_sound", true));
		checkVibration.setChecked(CommonHLS.getBoolByKey(getActivity(),"notification_vibration", true));

		// Sets the enabled state from the loaded value first, because the change listener added
		// below fires only on later toggles.
		checkNotificationReport.setEnabled(checkNotification.isChecked());
		checkNotificationNews.setEnabled(checkNotification.isChecked());
		checkSound.setEnabled(checkNotification.isChecked());
		checkVibration.setEnabled(checkNotification.isChecked());

		// Turning the master switch off greys out the sub-options but keeps their checked state,
		// so that state is still saved and comes back when the switch is turned on.
		checkNotification.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				checkNotificationReport.setEnabled(isChecked);
				checkNotificationNews.setEnabled(isChecked);
				checkSound.setEnabled(isChecked);
				checkVibration.setEnabled(isChecked);
			}
		});

		// All five values are written only here. Closing the dialog any other way drops the
		// changes.
		buttonNotifications.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonHLS.setPreferenceBoolByKey(getActivity(),"notifications", checkNotification.isChecked());
				CommonHLS.setPreferenceBoolByKey(getActivity(),"notification_report", checkNotificationReport.isChecked());
				CommonHLS.setPreferenceBoolByKey(getActivity(),"notification_news", checkNotificationNews.isChecked());
				CommonHLS.setPreferenceBoolByKey(getActivity(),"notification_sound", checkSound.isChecked());
				CommonHLS.setPreferenceBoolByKey(getActivity(),"notification_vibration", checkVibration.isChecked());

				dialogNotifications.dismiss();
			}
		});
		dialogNotifications.show();

	}

	/**
	 * Lets the host forward activity results to the Facebook SDK. It returns null before
	 * onCreateView has run.
	 */
	public CallbackManager getCallbackManager() {
		return callbackManager;
	}

	/**
	 * Fetches the Facebook profile of the current token and, when an email is present, sends it to
	 * the server as an OAuth sign-in with code "1". It is called from the login callback
	 * registered in onCreateView.
	 */
	public void getProfile() {
		GraphRequest request = GraphRequest.newMeRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {

						// A null object, for example when the Graph request fails, is ignored with
						// no message and no logout.
						if (object != null) {
							try {
								// An account without email or with an empty email is refused. The
								// permissions are revoked and the user logged out so the next
								// attempt asks again.
								if (object.has("email") && !object.getString("email").matches("")) {

									List<NameValuePair> params = new ArrayList<>();
									params.add(new BasicNameValuePair("action", "saveOauth"));
									params.add(new BasicNameValuePair("id", CommonHLS.getPreferenceByKey(getActivity(), "id", "")));
									params.add(new BasicNameValuePair("id_temp", CommonHLS.getPreferenceByKey(getActivity(), "id_temp", "")));
									params.add(new BasicNameValuePair("id_oauth", object.getString("id")));
									params.add(new BasicNameValuePair("email", object.getString("email")));
									params.add(new BasicNameValuePair("platform_oauth", "1"));
									// Builds the avatar URL from the Facebook id; with
									// PROFILE_PIC_SIZE 200 the query reads
									// width=200&height=200&redirect=true.
									params.add(new BasicNameValuePair("url_avatar",
											"https://graph.facebook.com/" + object.getString("id") + "/picture?width=" + PROFILE_PIC_SIZE + "&height=" + PROFILE_PIC_SIZE + "&redirect=true"));
									params.add(new BasicNameValuePair("system", "android"));
									params.add(new BasicNameValuePair("full_name", object.getString("name")));
									params.add(new BasicNameValuePair("lang", Locale.getDefault().toString()));
									params.add(new BasicNameValuePair("country", CommonHLS.getCountry()));

									// false means no progress dialog for the OAuth path. The same
									// success handling then stores the account and restarts the
									// app.
									new asyncTaskSignUser(getActivity(), "login", params, false).execute();

								} else {
									CommonHLS.simpleAlertDialog(getActivity(),
											getString(R.string.attention),
											getString(R.string.account_error_facebook_mail),
											getString(R.string.accept),
											null);
									// The permission revoke runs before logOut, because logOut
									// clears the current access token the revoke request needs.
									removeFacebookPermissions();
									LoginManager.getInstance().logOut();
								}
							} catch (Exception e) {
								// A missing field such as "id" or "name" makes getString throw,
								// which lands here with the same revoke and logout and a generic
								// Facebook error.
								removeFacebookPermissions();
								LoginManager.getInstance().logOut();
								CommonHLS.simpleAlertDialog(getActivity(),
										getString(R.string.attention),
										getString(R.string.facebook_error),
										getString(R.string.accept),
										null);
							}
						}
					}
				});

		Bundle parameters = new Bundle();
		// The server request uses only id, name and email from this field list.
		parameters.putString("fields", "id,name,last_name,link,email,picture,age_range");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Builds an OAuth sign-in with code "2" from the connected Google client's current person and
	 * account name. Any failure, including a null person, shows the same Google+ error toast.
	 */
	public void getProfilePlus(GoogleApiClient mGoogleApiClient) {
		try {
			if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
				Person currentPerson = Plus.PeopleApi
						.getCurrentPerson(mGoogleApiClient);
				List<NameValuePair> params = new ArrayList<>();

				// Replace the two-digit size at the end of the photo URL with the wanted size
				String personPhotoUrl = currentPerson.getImage().getUrl();
				// Cuts the last two characters and appends 200. For a URL ending in "sz=50" the
				// result ends in "sz=200". A URL shorter than two characters throws, and the catch
				// shows the error toast.
				personPhotoUrl = personPhotoUrl.substring(0,
						personPhotoUrl.length() - 2)
						+ PROFILE_PIC_SIZE;

				params.add(new BasicNameValuePair("action", "saveOauth"));
				params.add(new BasicNameValuePair("id", CommonHLS.getPreferenceByKey(getActivity(), "id", "")));
				params.add(new BasicNameValuePair("id_temp", CommonHLS.getPreferenceByKey(getActivity(), "id_temp", "")));
				params.add(new BasicNameValuePair("id_oauth", currentPerson.getId()));
				// The email is the account name from the Google client, not a field of the Person.
				params.add(new BasicNameValuePair("email", Plus.AccountApi.getAccountName(mGoogleApiClient)));
				params.add(new BasicNameValuePair("platform_oauth", "2"));
				params.add(new BasicNameValuePair("username_oauth", currentPerson.getNickname()));
				params.add(new BasicNameValuePair("url_avatar", personPhotoUrl));
				params.add(new BasicNameValuePair("full_name", currentPerson.getDisplayName()));
				params.add(new BasicNameValuePair("lang", Locale.getDefault().toString()));
				params.add(new BasicNameValuePair("country", CommonHLS.getCountry()));

				params.add(new BasicNameValuePair("system", "android"));

				// Sent without a progress dialog, like the Facebook path.
				new asyncTaskSignUser(getActivity(), "login", params, false).execute();
			} else {
				Toast.makeText(getActivity(), getString(R.string.google_plus_error),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(getActivity(), getString(R.string.google_plus_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends DELETE /me/permissions/ with the current access token to revoke the app's Facebook
	 * grants. The reply is only logged, success or failure.
	 */
	protected void removeFacebookPermissions() {
		new GraphRequest(
				AccessToken.getCurrentAccessToken(),
				"/me/permissions/",
				null,
				HttpMethod.DELETE,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						Log.e("response decline",response.toString());
					}
				}
		).executeAsync();
	}


	/**
	 * Handles the join-by-code reply. On success it stores the returned children and asks
	 * KidsActivity to refresh its events, agenda and charts; known error codes show alerts.
	 */
	class addChildrenCodeTask extends HLSAsyncTask{

		public addChildrenCodeTask(Context c, String sController, List<NameValuePair> controllerParams) {
			super(c, sController, controllerParams);
		}

		@SuppressLint("ShowToast")
		@Override
		protected void onPostExecute(Void v) {
			try {
				// An empty result skips every branch, including the progress dialog dismissal.
				if (result.length() > 0) {

					JSONObject currentJsonObject = result.getJSONObject(0);
					// Only "0" is success. Any other value sends the reply's "msg" through the
					// error branches.
					if (currentJsonObject.getString("error").equals("0")) {
						dialogAddCode.dismiss();

						Toast.makeText(getContext(), getString(R.string.succes_code_accept), Toast.LENGTH_LONG).show();

						// Replaces the whole "json_children" preference with the server's array,
						// so the stored list matches the server after the join.
						JSONArray childrenJsonData = currentJsonObject.getJSONArray("children");
						CommonHLS.setPreferenceByKey(getContext(), "json_children", childrenJsonData.toString());
						((KidsActivity)getContext()).reloadEvents();
						((KidsActivity)getContext()).reloadAgenda();
						((KidsActivity)getContext()).cleanBlockCharts();

					} else {
						String msg = currentJsonObject.getString("msg");

						if (msg.matches("ERROR_NO_USER")) {

							CommonHLS.simpleAlertDialog(getContext(),
									getContext().getString(R.string.attention),
									getContext().getString(R.string.error_no_code),
									getContext().getString(R.string.accept),
									null);

						} else if (msg.matches("ERROR_ALREADY_ASSIGNED")) {
							CommonHLS.simpleAlertDialog(getContext(),
									getContext().getString(R.string.attention),
									getContext().getString(R.string.error_code_already_used),
									getContext().getString(R.string.accept),
									null);
						} else {
							CommonHLS.runNotWorkingActivity(getContext());
						}
					}
					// Dismissed after either branch. An exception goes to the catch, which also
					// dismisses it.
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				CommonHLS.runNotWorkingActivity(getContext(), e);
				progressDialog.dismiss();
			}
		}
	}


    /**
     * Handles the change-password reply. Only on success is the new password in sChangePassword
     * written to preferences and the dialog closed.
     */
    class taskChangePassword extends HLSAsyncTask{

        public taskChangePassword(Context c, String sController,
                List<NameValuePair> controllerParams) {
            super(c, sController, controllerParams);
        }

        protected void onPostExecute(Void v) {
            try {
                if (result.length() > 0) {

                    JSONObject currentJsonObject = result.getJSONObject(0);
                    if (currentJsonObject.getString("error").equals("0")) {

                        CommonHLS.setPreferenceByKey(getActivity(), "password", sChangePassword);
                        CommonHLS.simpleAlertDialog(getActivity(),
                                getString(R.string.attention),
                                getString(R.string.common_save),
                                getString(R.string.accept),
                                null);
                        dialogChangePassword.dismiss();
                    } else {
                        String msg = currentJsonObject.getString("msg");
                        // Both a wrong current password and a rejected new one show the same
                        // toast. Any other code opens the not-working screen.
                        if (msg.equals("ERROR_AUTH") || msg.equals("ERROR_PASSWORD")) {
                            Toast.makeText(getActivity(), getString(R.string.msg_fail_change_password),Toast.LENGTH_LONG).show();
                        } else {
                            CommonHLS.runNotWorkingActivity(getActivity());
                        }
                    }
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                CommonHLS.runNotWorkingActivity(getActivity(), e);
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Handles the recovery reply. On success an alert and the dialog dismissal follow; known codes
     * get toasts, and others open the not-working screen.
     */
    class taskRecovery extends HLSAsyncTask{

        public taskRecovery(Context c, String sController,
                List<NameValuePair> controllerParams) {
            super(c, sController, controllerParams);
        }

        protected void onPostExecute(Void v) {
            try {
                if (result.length() > 0) {

                    JSONObject currentJsonObject = result.getJSONObject(0);
                    if (currentJsonObject.getString("error").equals("0")) {

                        CommonHLS.simpleAlertDialog(getActivity(),
                                getString(R.string.attention),
                                getString(R.string.recovery_mail),
                                getString(R.string.accept),
                                null);
                        dialogRecovery.dismiss();
                    } else {

                        String msg = currentJsonObject.getString("msg");
                        // ERROR_OAUTH_RECOVERY has its own message, separate from ERROR_AUTH.
                        if (msg.equals("ERROR_AUTH")) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.error_recovery),Toast.LENGTH_LONG).show();
                        } else if (msg.equals("ERROR_OAUTH_RECOVERY")) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.error_oauth_recovery),Toast.LENGTH_LONG).show();
                        } else {
                            CommonHLS.runNotWorkingActivity(getActivity());
                        }
                    }
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                CommonHLS.runNotWorkingActivity(getActivity(), e);
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Shared by email login, sign-up, Facebook and Google+ sign-in. On success it stores the
     * account and restarts the app; otherwise it maps the reply's msg code to a message.
     */
    class asyncTaskSignUser extends HLSAsyncTask {

        /**
         * Chooses whether a blocking progress dialog is shown. The email paths pass true and the
         * OAuth paths pass false.
         */
        protected Boolean hasProgressDialog;

        public asyncTaskSignUser(Context c, String sController, List<NameValuePair> controllerParams, Boolean hasProgressDialog) {
            super(c, sController, controllerParams);
            this.hasProgressDialog = hasProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the base onPreExecute so the dialog appears only when asked for, and it can
            // be cancelled by the user.
            if (hasProgressDialog) {
                progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading));
                progressDialog.setCancelable(true);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Any progress update closes the dialog early, and onPostExecute dismisses it again.
            if (hasProgressDialog) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                // The dialog is dismissed before parsing, so it closes even when an exception is
                // thrown below.
                if (hasProgressDialog) {
                    progressDialog.dismiss();
                }
                if (result.length() > 0) {
                    JSONObject currentJsonObject = result.getJSONObject(0);
                    if (currentJsonObject.getString("error").equals("0")) {

                        JSONObject currentJsonData = currentJsonObject.getJSONObject("data");

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = pref.edit();
                        // Every key is read with getString, so a missing field in "data" throws
                        // before commit, and nothing is stored.
                        editor.putString("id",currentJsonData.getString("id"));
                        editor.putString("id_oauth",currentJsonData.getString("id_oauth"));
                        editor.putString("full_name",currentJsonData.getString("full_name"));
                        editor.putString("email",currentJsonData.getString("email"));
                        editor.putString("url_avatar",currentJsonData.getString("url_avatar"));
                        editor.putString("platform_oauth",currentJsonData.getString("platform_oauth"));
                        // id_member is written with the same value as id.
                        editor.putString("id_member",currentJsonData.getString("id"));
                        editor.putString("token",currentJsonData.getString("token"));
                        // commit writes synchronously, so the account values are on disk before
                        // SplashActivity starts.
                        editor.commit();

                        CommonHLS.hideKeyboard(getActivity());

                        // Restarting rebuilds the screens with the stored email, which makes
                        // onCreateView show the user panel.
                        startActivity(new Intent(getActivity(),
                                SplashActivity.class));
                        getActivity().finish();

                    } else {
                        String msg = currentJsonObject.getString("msg");

                        // The two account codes get their own messages; ERROR_DB opens the
                        // not-working screen; unknown codes get a generic registration error.
                        if (msg.equals("ERROR_ACCOUNT_FACEBOOK")) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.account_error_facebook), Toast.LENGTH_SHORT).show();
                        } else if (msg.equals("ERROR_ACCOUNT_GPLUS")) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.account_error_gplus), Toast.LENGTH_SHORT).show();
                        } else if (msg.equals("ERROR_DB")) {
                            // ERROR BASE DE DATOS
                            CommonHLS.runNotWorkingActivity(getActivity());
                        } else if (msg.equals("ERROR_AUTH")) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.error_login),Toast.LENGTH_LONG).show();
                        } else if (msg.equals("ERROR_MAIL")) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.error_email),Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(),
                                    getString(R.string.register_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a malformed reply, opens the not-working screen with the
                // exception.
                CommonHLS.runNotWorkingActivity(getActivity(), e);
            }
        }
    }
}
