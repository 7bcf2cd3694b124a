/*
 * Runs the main screen: a four-page swipe pager tied to icon tabs in the action bar, the dialog
 * used to create, edit, share, delete or unlink a child record, and a Google+ sign-in flow.
 * SectionsPagerAdapter builds the pages, and later code reaches them through the pager's fragment
 * tags, so reloadEvents, reloadAgenda, reloadProfileChildrenList and cleanBlockCharts act only on
 * pages that already exist. Child changes go through three HLSAsyncTask subclasses. Each one's
 * onPostExecute stores the returned children array in the "json_children" preference and then
 * refreshes the pages. The create dialog shares its state with its helpers through fields
 * (sDateChildIso, sIconChild, idFatherHeight, idMotherHeight and the dialog fields), so
 * showCreateChildren must run before the date, icon or height pickers or a task read them.
 */
package com.pelnenex.percentiles.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.adapters.TutorsJSONAdapter;
import com.pelnenex.percentiles.fragments.AgendaListFragment;
import com.pelnenex.percentiles.fragments.EpisodesListFragment;
import com.pelnenex.percentiles.fragments.ProfileFragment;
import com.pelnenex.percentiles.fragments.ScalesListFragment;
import com.pelnenex.percentiles.library.AnalyticsLabs;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.CustomViewPager;
import com.pelnenex.percentiles.library.HLSAsyncTask;
import com.pelnenex.percentiles.library.JSONDBModel;
import com.pelnenex.percentiles.services.RegistrationIntentService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Main activity with children list and carousel tabs.
@SuppressWarnings("deprecation")
@SuppressLint({ "ValidFragment" })
public class KidsActivity extends ActionBarActivity implements ActionBar.TabListener, View.OnClickListener,
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	// Drawable resource name used as the icon until the user picks another; it is sent to the
	// server as "icon" and turned back into a resource with CommonHLS.getStringIdentifier.
	private static final String DEFAULT_ICON_BOY = "baby1100";
	private static final String DEFAULT_ICON_GIRL = "babygirl1100";
	
    //Sections
	SectionsPagerAdapter mSectionsPagerAdapter;
	// Pager showing the four pages; its paging switch lives in CustomViewPager and is turned on in
	// onCreate.
	CustomViewPager mViewPager;
	// Index of the selected tab, written by onTabSelected and read by onKeyDown; the starting 1 is
	// replaced once the first tab is added and selected.
	Integer tabPosition = 1;
	// Stays false while onCreate adds the tabs, so onTabSelected skips the icon swap until every
	// tab exists.
	Boolean isLoaded = false;
	// Title string per tab, indexed by tab position, so its order and length must match
	// SectionsPagerAdapter.getCount and getItem.
	int[] titles = new int[] {R.string.agenda, R.string.schedule, R.string.charts, R.string.profile};
	ActionBar actionBar;
	
	//Popup form create children
	Dialog dialogCreateChildren;
	// Birth date of the child in the dialog as "yyyy-MM-dd"; set from "date_birth_params" when
	// editing or by a date picker, read when saving and to preset the pickers.
	String sDateChildIso;
	EditText editFatherHeightType;
	EditText editMotherHeightType;
	// Index into the height_measures array for the father's measure, sent as "f_height_type" and
	// used by createPatientTask to format the target height.
	Integer idFatherHeight = 0;
	Integer idMotherHeight = 0;
	ImageView imageIconChild;
	// Drawable name of the chosen icon, taken from the tag of the tapped ImageView in
	// setImageChild.
	String sIconChild = "";
	Dialog dialogChildIcon;
	Dialog dialogTutors;
	JSONArray pending;
	JSONArray jsonTutors;
	// Adapter for the linked-users list, rebuilt each time that list is opened.
	TutorsJSONAdapter tutorsAdapter;
	
	//Google plus login
    private static final int RC_SIGN_IN = 100;  // Request code to use when launching the resolution activity
    private GoogleApiClient mGoogleApiClient;   //Bridge connector to Google Plus api
    private boolean mIntentInProgress;          //Keep track of the user clicking the sign-in button while a connection is active
    private SignInButton btnSignIn;             //Keep track of the login button to disable it while the activity is resolving an error.
    private boolean mSignInClicked;             //Variable to track if the user has clicked with the intent to sign in
    private ConnectionResult mConnectionResult; //Keep track of the Google API client connection result to resolve connection errors.
    
    // Last position passed to SectionsPagerAdapter.getItem.
    int fragPosition;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient);
        CommonHLS.setStatusBarColor(getWindow(), getResources().getColor(R.color.google_purple_bar_shadow));
        //Get alert info if exist.
        final Bundle tabsBundle = getIntent().getExtras();
        // The "system_alerts" extra carries JSON text; an empty string is skipped because
        // matches("") is true only for an empty value.
        if (tabsBundle != null && tabsBundle.containsKey("system_alerts")){
        	if (!tabsBundle.getString("system_alerts").matches("")){
        		showUserAlerts(tabsBundle.getString("system_alerts"));
        	}
        }
        // The toolbar title starts empty and is then set per tab by onTabSelected.
        setTitle(R.string.empty);
        pending = new JSONArray();
        //Setup action bar carousel tabs
        actionBar = getSupportActionBar();
        // Tab navigation mode makes the action bar show the tabs added below.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Create the adapter that will return a fragment for each of the primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
       //Set up the ViewPager with the sections adapter.
        mViewPager = (CustomViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With four pages, a limit of four keeps every page fragment alive once it is created,
        // which lets the tag lookups in the reload methods and the Google+ callbacks find them.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setPagingEnabled(true);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Keeps the tab bar in step with swipes; the other direction is onTabSelected,
                    // which moves the pager to the tab.
                    actionBar.setSelectedNavigationItem(position);
                }
            });

        //For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // Tabs carry only an icon and use this activity as listener; adding the first tab
            // selects it, which calls onTabSelected while isLoaded is still false.
            actionBar.addTab(actionBar.newTab().setText("").setIcon(mSectionsPagerAdapter.getPageIcon(i))
                    .setTabListener(this));	
        }
        // From here on onTabSelected also recolours the tab icons.
        isLoaded = true;
        
        // Check for new intent
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("position")) {
        	// The "position" extra opens a given page at launch; for example, 1 opens the second
        	// tab.
        	mViewPager.setCurrentItem(getIntent().getExtras().getInt("position"));
        }
        
        //Google plus build singleton object
        mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
        .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();
        
        // These preferences hold "0" or "1". On first run the welcome screen is shown and both
        // flags are set, so the new-version screen does not appear on top of it. Later runs show
        // NewVersionActivity once, while "version_10" is still "0".
        String isTutorial = CommonHLS.getPreferenceByKey(this, "tutorial", "0");
        if (isTutorial.matches("0")) {
            startActivity(new Intent(this, WelcomeActivity.class));
            CommonHLS.setPreferenceByKey(this, "tutorial", "1");
            CommonHLS.setPreferenceByKey(this, "version_10", "1");
        } else {
        	String isNewVersion = CommonHLS.getPreferenceByKey(this, "version_10", "0");
        	if (isNewVersion.matches("0")) {
        		startActivity(new Intent(this, NewVersionActivity.class));
        		CommonHLS.setPreferenceByKey(this, "version_10", "1");
        	}
        }
        
        //Start the registration service when Play services are available.
        if (CommonHLS.checkPlayServices(this)) {
    	    Intent intent = new Intent(this, RegistrationIntentService.class);
    	    startService(intent);
    	}
	}

	
	//No options menu is inflated.
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
	    return true;  
	}
	
	@Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent so later getIntent calls see these extras rather
        // than the launch ones.
        setIntent(intent);
        final Bundle infoBundle = intent.getExtras();
        if (infoBundle != null) {
        	if (infoBundle.containsKey("position")) {
        		mViewPager.setCurrentItem(infoBundle.getInt("position"));
        	}
        	// "reloadAll" only needs to be present; its value is not read.
        	if (infoBundle.containsKey("reloadAll")){
        		reloadEvents();
    			reloadAgenda();
            }
        }
    }
	
	//Reload main data screens
	@Override
	protected void onResume() {
		super.onResume();
        // The "isMainActivity" preference is true between onResume and onStop, giving a stored
        // flag for whether this screen is in front.
        CommonHLS.setPreferenceBoolByKey(getApplicationContext(), "isMainActivity", true);
        // Reloads are skipped while offline; the pages keep what they last loaded.
        if (CommonHLS.isOnline(this)){
			reloadEvents();
			reloadAgenda();
        }
	}
	
	@Override
	protected void onStart() { 
		super.onStart();  
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The sign-in connection holds this activity through its callbacks, so it ends here.
		mGoogleApiClient.disconnect();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        CommonHLS.setPreferenceBoolByKey(getApplicationContext(), "isMainActivity", false);
	}

	//Session management for connection to Google+ and Facebook applications
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		//Handle the sign-in errors with using sign-in intents in Android
		super.onActivityResult(requestCode, resultCode, data);
		
        // Result of the Google sign-in resolution screen launched by resolveSignInError.
        if (requestCode == RC_SIGN_IN) {
            if (resultCode != RESULT_OK) {
                // A cancelled resolution clears mSignInClicked, so onConnectionFailed stores the
                // next failure without launching the resolution screen again.
                mSignInClicked = false;
            }
            // Clearing the flag lets onConnectionFailed store new results again.
            mIntentInProgress = false;
            // connect is skipped while a connection attempt is already running.
            if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        } else {
        	//Forward other results to the Facebook callback manager of the profile fragment.
            final Fragment page = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 3);
            // The tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<position>"
            // naming, so position 3 is the ProfileFragment; the lookup is null until that page has
            // been created.
            if (page != null) {
            	final CallbackManager callbackManager = ((ProfileFragment)page).getCallbackManager();
            	callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
	}
	
	@Override
	public void onConnectionSuspended(final int cause) {
		//Keep trying to reconnect to Google Play services if the connection is interrupted
		mGoogleApiClient.connect();
	}

	//Google plus function section
	//Google stateful callback methods
	@Override
	public void onClick(final View v) {
		// On Android 6 and later, a missing GET_ACCOUNTS permission only triggers the request, so
		// the user has to tap again after granting it.
		if (isPermissionGranted(android.Manifest.permission.GET_ACCOUNTS)) {
			signInWithGplus();
		}
	}

	//Sign in google plus with sign in button.
	private void signInWithGplus() {
        // Taps during a running connection attempt are ignored.
        if (!mGoogleApiClient.isConnecting()) {
			mSignInClicked = true;
			resolveSignInError();
        }
	}

	@Override
	public void onConnected(final Bundle connectionHint) {
        // Once signed in, a later failure no longer starts a resolution by itself.
        mSignInClicked = false;
        //stateful callbacks because the code is inside the fragment.
        final Fragment page = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 3);
    	// The profile page reads the account through the connected client.
    	if (page != null) {
    		((ProfileFragment)page).getProfilePlus(mGoogleApiClient);
    	}
	}

	/**
	 * A helper method to resolve the current ConnectionResult error.
	 */
	private void resolveSignInError() {
	    // mConnectionResult is the last failure stored by onConnectionFailed. While it is null, as
	    // before any failure, this only connects and waits for onConnected or onConnectionFailed.
	    if (mConnectionResult != null && mConnectionResult.hasResolution()) {
	        try {
	            // Set before launching so onConnectionFailed leaves mConnectionResult alone while
	            // the resolution screen is open; onActivityResult clears it again.
	            mIntentInProgress = true;
	            mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
	        } catch (final Exception e) {
	            // The intent was canceled before it was sent, try the connection again.
	            mIntentInProgress = false;
	            mGoogleApiClient.connect();
	        }
	    } else {
            // No resolution available, try the connection again.
            mIntentInProgress = false;
            mGoogleApiClient.connect();
	    }
	}

	@Override
	public void onConnectionFailed(final ConnectionResult result) {
		// A failure without a resolution ends with a toast and leaves the stored sign-in state
		// unchanged.
		if (!result.hasResolution()) {
		    // Show the error message.
		    final String sInfo = getString(R.string.google_plus_error);
		    Toast.makeText(getApplicationContext(), sInfo, Toast.LENGTH_SHORT).show();
		    return;
		} else {
		    // While a resolution screen is open, new failures are ignored; otherwise the result is
		    // kept so that a tap, now or later, can resolve it.
		    if (!mIntentInProgress) {
		        mConnectionResult = result;
		        if (mSignInClicked) {
		            // The user has already clicked 'sign-in' so we attempt to
		            // resolve all errors until the user is signed in/ or they cancel.
		            resolveSignInError();
		        }
		    }
		}
	}
	
	//Use a custom image as the Google plus login button
	public void setGooglePlusButton(final ImageView imageGPlusLogin){
		// Clicks go to this activity's onClick, which runs the permission check and then the
		// sign-in.
		imageGPlusLogin.setOnClickListener(this);
		imageGPlusLogin.setOnHoverListener(new View.OnHoverListener() {
			@Override
			public boolean onHover(final View v, final MotionEvent event) {
				// The listener only sets the hover image; returning true marks the event as
				// handled.
				imageGPlusLogin.setImageResource(R.drawable.googleplushovericon128);
				return true;
			} 
		});
	}

	//Stateful methods
    //Reload service list
    public void reloadEvents(){
		// Position 0 is EpisodesListFragment in SectionsPagerAdapter.getItem; if that page has not
		// been created yet, the reload is skipped.
		final Fragment page = getSupportFragmentManager().findFragmentByTag("android:switcher:"+ R.id.pager +":" + 0);
		if (page != null) {
			((EpisodesListFragment)page).reloadList();
		}
    }
    
    //Reload agenda events
    public void reloadAgenda(){
		// Position 1 is AgendaListFragment.
		final Fragment page = getSupportFragmentManager().findFragmentByTag("android:switcher:"+ R.id.pager +":" + 1);
		if (page != null) {
			((AgendaListFragment)page).reloadList();
		}
    }
    
	//Refresh profile activity list after perform changes (Create, update, delete)
    public void reloadProfileChildrenList(){
		// Position 3 is ProfileFragment.
		final Fragment page = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 3);
		if (page != null) {
			((ProfileFragment)page).reloadChildrenList();
		}
    }
    
    //Clean charst block  if not exist children
    public void cleanBlockCharts(){
    	// An empty array stands for no children, and it is what a missing preference or an
    	// unparsable value leave in place.
    	JSONArray jsonChildrenAssociated = new JSONArray();
		String sChildrenJsonData = CommonHLS.getPreferenceByKey(this, "json_children", "");
		// With no stored value the parse is skipped, and the pages below get true.
		if (!sChildrenJsonData.matches("")){
			try {
				jsonChildrenAssociated = new JSONArray(CommonHLS.getPreferenceByKey(this, "json_children", ""));
			} catch (Exception e) {
				Log.e("jsonChildrenAssociated", Log.getStackTraceString(e)); //TAG for Exception_error_log.
			}
		}
        // Example: a stored "[]" gives length 0, so pages 0, 1 and 2 each get
        // showBlockLayout(true); a stored array of two children gives false.
        final Fragment page = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 0);
        if (page != null) {
            ((EpisodesListFragment)page).showBlockLayout((jsonChildrenAssociated.length() == 0));
        }
        final Fragment page1 = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 1);
        if (page1 != null) {
            ((AgendaListFragment)page1).showBlockLayout((jsonChildrenAssociated.length() == 0));
        }
        final Fragment page2 = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 2);
        if (page2 != null) {
            ((ScalesListFragment)page2).showBlockLayout((jsonChildrenAssociated.length() == 0));
        }

        // The profile list is rebuilt too, so it matches the same stored children.
        final Fragment page3 = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 3);
    	if (page3 != null) {
    		((ProfileFragment)page3).reloadChildrenList();
    	}
    }

    //Show user alerts, new app version or server down
    public void showUserAlerts(String sAlerts){
    	// Any JSON error, including a missing "type", is logged and no alert is shown.
    	try {
    		JSONObject jsonAlerts = new JSONObject(sAlerts);
			// "UPDATE_ERROR" replaces this screen with ErrorActivity, and "UPDATE_INFO" shows a
			// dialog with an update button; any other type does nothing.
			if (jsonAlerts.getString("type").matches("UPDATE_ERROR")){
				startActivity(new Intent(this, ErrorActivity.class));
				finish();
			} else if (jsonAlerts.getString("type").matches("UPDATE_INFO")){
				AlertDialog.Builder builderAlerts = new AlertDialog.Builder(this);
		        //Set the message show for the Alert time 
				builderAlerts.setMessage(getString(R.string.msg_info_update_version)).setTitle(getString(R.string.new_version_available));
				//Set the positive button that opens the store page
				builderAlerts.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
					//Dialog yes action
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// Opens the app's store listing in whatever handles ACTION_VIEW.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelnenex.percentiles"));
						startActivity(browserIntent);
					}
				});
				//Send Alert message
				builderAlerts.create().show();
		    }
    	}catch( Exception e){
    		Log.e("showUserAlerts", Log.getStackTraceString(e)); //TAG for Exception_error_log.
    	}
    }
	
	//---------------------------------------
	//FUNCTION FOR NAVIGATION TABS AND ICONS.
    //---------------------------------------
	@Override
	public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction) {
		// Moves the pager when a tab is tapped; when the pager itself caused the selection, this
		// index is already the current one.
		mViewPager.setCurrentItem(tab.getPosition());
        //Insert title on the toolbar.
		tabPosition = tab.getPosition();
        // titles is indexed by tab position, so only positions 0 to 3 are valid here.
        setTitle(titles[tabPosition]);
        // Skipped while onCreate is still adding tabs, since getTabAt would then ask for tabs that
        // do not exist yet.
        if (isLoaded) {
        	// Exactly one tab shows its colour icon and the others show grey variants; case 0 must
        	// name the same drawables as getPageIcon.
        	switch (tabPosition) {
			case 0:
				//Change icons when tab is pressed
				getSupportActionBar().getTabAt(0).setIcon(R.drawable.bookcolor64);
				getSupportActionBar().getTabAt(1).setIcon(R.drawable.calendarbn64);
				getSupportActionBar().getTabAt(2).setIcon(R.drawable.combochartbn64);
				getSupportActionBar().getTabAt(3).setIcon(R.drawable.familybn64);
				break;
			case 1:
				getSupportActionBar().getTabAt(0).setIcon(R.drawable.bookcolorbn);
				getSupportActionBar().getTabAt(1).setIcon(R.drawable.calendarcolor64);
				getSupportActionBar().getTabAt(2).setIcon(R.drawable.combochartbn64);
				getSupportActionBar().getTabAt(3).setIcon(R.drawable.familybn64);
				break;
			case 2:
				getSupportActionBar().getTabAt(0).setIcon(R.drawable.bookcolorbn);
				getSupportActionBar().getTabAt(1).setIcon(R.drawable.calendarbn64);
				getSupportActionBar().getTabAt(2).setIcon(R.drawable.combochartcolor64);
				getSupportActionBar().getTabAt(3).setIcon(R.drawable.familybn64);
				break;
			case 3:
				getSupportActionBar().getTabAt(0).setIcon(R.drawable.bookcolorbn);
				getSupportActionBar().getTabAt(1).setIcon(R.drawable.calendarbn64);
				getSupportActionBar().getTabAt(2).setIcon(R.drawable.combochartbn64);
				getSupportActionBar().getTabAt(3).setIcon(R.drawable.familycolor64);
				break;
			default:
				break;
			}
        }
    	// The last selected tab is saved as "viewPosition" in the preferences.
    	CommonHLS.setPreferenceIntByKey(getApplicationContext(), "viewPosition", tab.getPosition());
	}

	@Override
	public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction) {
		// Closes the soft keyboard so input from the page being left does not stay over the next
		// one.
		CommonHLS.hideKeyboard(KidsActivity.this);
	}

	@Override
	public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction) {
	}
    
   //********************************************************************************
    //Save new users in the app and assign one more session to the current user. 	*
    //********************************************************************************
    @SuppressWarnings("unused")
	public void showCreateChildren(final JSONObject jsonChildren){
    	// A new dialog is built on every call and stored in dialogCreateChildren, which the three
    	// tasks below dismiss or update.
    	dialogCreateChildren = CommonHLS.commonDialog(this, R.layout.dialog_create_user);
    	Boolean isUpdate = false;
		imageIconChild = (ImageView)dialogCreateChildren.findViewById(R.id.imageIconChild);
		// Every call resets the chosen icon to the boy default.
		sIconChild = DEFAULT_ICON_BOY;
    	final TextView textChildrenId = (TextView)dialogCreateChildren.findViewById(R.id.textChildrenId);
    	final EditText editTextPatientName = (EditText)dialogCreateChildren.findViewById(R.id.editTextPatientName);
    	final EditText editTextPatientSurname = (EditText)dialogCreateChildren.findViewById(R.id.editTextPatientSurname);
    	final EditText editDateBirth = (EditText)dialogCreateChildren.findViewById(R.id.editDateBirth);
    	final RadioButton editSexMan = (RadioButton)dialogCreateChildren.findViewById(R.id.editSexMan);
    	final RadioButton editSexWoman = (RadioButton)dialogCreateChildren.findViewById(R.id.editSexWoman);
    	final Button buttonSavePatient = (Button)dialogCreateChildren.findViewById(R.id.buttonSavePatient);
    	final Button buttonDeleteChild = (Button)dialogCreateChildren.findViewById(R.id.buttonDeleteChild);
    	final LinearLayout buttonLinked = (LinearLayout)dialogCreateChildren.findViewById(R.id.buttonLinked);
    	final LinearLayout buttonSharePatient = (LinearLayout)dialogCreateChildren.findViewById(R.id.buttonSharePatient);
    	final TextView textUsersLinked = (TextView)dialogCreateChildren.findViewById(R.id.textUsersLinked);
    	final EditText editFatherHeight = (EditText)dialogCreateChildren.findViewById(R.id.editFatherHeight);
    	editFatherHeightType = (EditText)dialogCreateChildren.findViewById(R.id.editFatherHeightType);
    	final EditText editMotherHeight = (EditText)dialogCreateChildren.findViewById(R.id.editMotherHeight);
    	editMotherHeightType = (EditText)dialogCreateChildren.findViewById(R.id.editMotherHeightType);
    	final TextView textTargetHeightCalculate = (TextView)dialogCreateChildren.findViewById(R.id.textTargetHeightCalculate);
		final String[] stringArrayHeight = getResources().getStringArray(R.array.height_measures);
		// The saved "height_type" preference picks the starting measure for both parents, as an
		// index into height_measures.
		editFatherHeightType.setText(stringArrayHeight[CommonHLS.getIntByKey(this, "height_type", 0)]);
		editMotherHeightType.setText(stringArrayHeight[CommonHLS.getIntByKey(this, "height_type", 0)]);
		//Keep the selected measure ids in line with the shown measures
		idFatherHeight = CommonHLS.getIntByKey(this, "height_type", 0);
		idMotherHeight = CommonHLS.getIntByKey(this, "height_type", 0);
		// dialogHeightType(0) edits the father's measure and dialogHeightType(1) the mother's.
		editFatherHeightType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialogHeightType(0);
			}
		});
		editMotherHeightType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialogHeightType(1);
			}
		});
    	editDateBirth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showDatePicker(editDateBirth);
			}
		});
    	// The picker layout follows the sex radio at tap time: the boy layout when editSexMan is
    	// checked and the girl layout otherwise, so switching sex changes which icons are offered.
    	imageIconChild.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(editSexMan.isChecked()) {
					dialogChildIcon = CommonHLS.commonDialog(KidsActivity.this, R.layout.dialog_boy_icon);
					// Each icon view gets the same listener, which reads the drawable name from
					// the view's tag.
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageBaby1));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageBaby2));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageBaby3));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageBaby4));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageAdult1));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageAdult2));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageAdult3));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageAdult4));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageAdult5));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageAdult6));
				} else {
					dialogChildIcon = CommonHLS.commonDialog(KidsActivity.this, R.layout.dialog_girl_icon);
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageBabyGirl1));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageBabyGirl2));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageBabyGirl3));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageBabyGirl4));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageWoman1));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageWoman2));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageWoman3));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageWoman4));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageWoman5));
					setImageChild((ImageView)dialogChildIcon.findViewById(R.id.imageWoman6));
				}
                dialogChildIcon.show();
			}
		});
    	// A null record opens the empty create form; a record fills the form for editing and turns
    	// on the delete, share and linked-users controls.
    	if (jsonChildren != null) {
    		try {
    			isUpdate = true;
				// Kept as "yyyy-MM-dd" for saving, while the field shows it as "dd MMM yyyy".
				sDateChildIso = jsonChildren.getString("date_birth_params");
	    		textChildrenId.setText(jsonChildren.getString("id"));
	            // Kept final for the delete listener, which sends it as the request id.
	            final String idPatient = jsonChildren.getString("id");
	            //Set patient name and surname
	    		editTextPatientName.setText(jsonChildren.getString("full_name"));
	    		editTextPatientSurname.setText(jsonChildren.getString("surname"));
	    		//Set birth date.
	    		editDateBirth.setText(CommonHLS.getDateTransform(
	    				jsonChildren.getString("date_birth_params"), "yyyy-MM-dd", "dd MMM yyyy"));
	    		//Set sex and icon marks
	    		if (!jsonChildren.getString("icon").matches("")){
	    			// Only a non-empty icon name replaces the image from the layout.
	    			imageIconChild.setImageResource(CommonHLS.getStringIdentifier(this, "drawable", jsonChildren.getString("icon")));
	    		}
	    		// "0" checks the male button and "1" the female one; any other value leaves both
	    		// unchecked.
	    		editSexMan.setChecked(jsonChildren.getString("sex").matches("0"));
	    		editSexWoman.setChecked(jsonChildren.getString("sex").matches("1"));
	    		//Set parents height
	    		editFatherHeight.setText(jsonChildren.getString("f_height"));
	    		editMotherHeight.setText(jsonChildren.getString("m_height"));
	    		// The stored measure indices replace the preference defaults; for example,
	    		// "f_height_type" 1 shows the second entry of height_measures.
	    		editFatherHeightType.setText(stringArrayHeight[jsonChildren.getInt("f_height_type")]);
	    		editMotherHeightType.setText(stringArrayHeight[jsonChildren.getInt("m_height_type")]);
	    		idFatherHeight = jsonChildren.getInt("f_height_type");
	    		idMotherHeight = jsonChildren.getInt("m_height_type");
	    		//Set target height
	    		textTargetHeightCalculate.setVisibility(View.VISIBLE);
	    		// A positive target height is converted with the father's measure and followed by
	    		// that measure's label; 0 or less shows the unknown text.
	    		if (jsonChildren.getInt("target_height") > 0){
			        final String sTargetHeight = CommonHLS.changeHeightMeasure(jsonChildren.getString("target_height"),
			        		jsonChildren.getInt("f_height_type")) +
			        		" " + stringArrayHeight[jsonChildren.getInt("f_height_type")];
	            	textTargetHeightCalculate.setText(Html.fromHtml(String.format(getString(R.string.target_height), sTargetHeight)));
	            } else {
	            	textTargetHeightCalculate.setText(Html.fromHtml(String.format(getString(R.string.target_height), 
	            			getString(R.string.unknown))));
	            }
	    		
	    		//Set buttons data
	    		Boolean isMaster = jsonChildren.getString("is_master").matches("1");
		    	// The save button becomes an update button, and createPatientTask gets isUpdate
		    	// true.
		    	buttonSavePatient.setText(getString(R.string.update));
		    	String sInfoDelete = getString(R.string.delete_children);
		    	buttonDeleteChild.setVisibility(View.VISIBLE);
		    	// is_master "1" marks the current user as owner: editing stays enabled and the
		    	// share button appears. For anyone else every field is locked, save is hidden and
		    	// the delete button becomes an unlink button with its own confirmation text.
		    	if (isMaster){//Onwer children
		    		buttonSharePatient.setVisibility(View.VISIBLE);
		    	} else {
		    		buttonDeleteChild.setText(getString(R.string.unlink));
		    		sInfoDelete = getString(R.string.unlink_children);
		    		buttonSavePatient.setVisibility(View.GONE);
		        	editDateBirth.setEnabled(false);
		        	editTextPatientName.setEnabled(false);
		        	editTextPatientSurname.setEnabled(false);
		        	editFatherHeight.setEnabled(false);
		        	editMotherHeight.setEnabled(false);
		    		editFatherHeightType.setEnabled(false);
		        	editMotherHeightType.setEnabled(false);
            		editSexMan.setClickable(false);
            		editSexWoman.setClickable(false);
            		imageIconChild.setEnabled(false);
            		imageIconChild.setClickable(false);
		    	}
		    	
		    	// Copied into a final local so the anonymous listener below can read it.
		    	final String finalSInfoDelete = sInfoDelete;
		    	buttonDeleteChild.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(KidsActivity.this);
				        // Set the message show for the Alert time.
				        builder.setMessage(finalSInfoDelete).setTitle(getString(R.string.attention));
				        // Set the Action for the button.
				        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				            // Delete event
				        	@Override
							public void onClick(final DialogInterface dialog, final int id) {
				                dialog.cancel();
				                //Call to delete children or unlink task.
				                final List<NameValuePair> params = CommonHLS.getPlatformParams(KidsActivity.this, "delete");
				                // The request uses the "delete" action from getPlatformParams plus
				                // the child id; owners and linked users send the same request, and
				                // only the confirmation text differs.
				                params.add(new BasicNameValuePair("id", idPatient));
		    	               	new deletePatientTask(KidsActivity.this, "patients", params).execute();
				            }
				        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				            // Cancel button to cancel delte action
				        	@Override
							public void onClick(final DialogInterface dialog, final int id) {
				                dialog.cancel();
				            }
				        });
				        builder.create().show();
					}
				});
		    	
		    	//Share information section
		    	final String childCode = jsonChildren.getString("code");
		    	final String fullName = jsonChildren.getString("full_name");
		    	buttonSharePatient.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The share text is built from share_message with the child's full name
						// and code, then sent as plain text through the system chooser.
						String finalMessage = String.format(getString(R.string.share_message), fullName, childCode);

						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, finalMessage);
						sendIntent.setType("text/plain");
						startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_with)));
					}
				});

		    	//LINKED USERS INTERFACE BUTTON
	    		if (jsonChildren.getString("is_master").matches("1") && jsonChildren.getInt("links") > 0){
	    			buttonLinked.setVisibility(View.VISIBLE);
	    			String sTextLinked = getString(R.string.user_linked);
	    			if (jsonChildren.getInt("links") > 1){
	    				sTextLinked = getString(R.string.users_linked);
	    			}
					textUsersLinked.setText(String.format(sTextLinked, jsonChildren.getString("links")));
	    			//Show the list of users linked to the child
		    		buttonLinked.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
			    			try {
								// Built on each tap from the "users_linked" array, with one
								// JSONDBModel per entry; dialogTutors is kept so deleteTutorTask
								// can close it.
								dialogTutors = CommonHLS.commonDialog(KidsActivity.this, R.layout.dialog_users_linked);
								final ListView listTutors = (ListView)dialogTutors.findViewById(R.id.listTutors);
								jsonTutors = jsonChildren.getJSONArray("users_linked");
								final ArrayList<JSONDBModel> tutorsJSONList = new ArrayList<JSONDBModel>();
								for (int i = 0; i < jsonTutors.length(); i++) {
				        			final JSONObject jsonobject = jsonTutors.getJSONObject(i);
		        	       			tutorsJSONList.add(new JSONDBModel(jsonobject));
		        	    		}
		    	        		tutorsAdapter = new TutorsJSONAdapter(KidsActivity.this, tutorsJSONList);
		    	        		listTutors.setAdapter(tutorsAdapter);
								dialogTutors.show();
							} catch (JSONException e) {
								Log.e("update children", Log.getStackTraceString(e)); //TAG for Exception_error_log.
							}
						}
					});
	    		}
	    	} catch( JSONException e){
	    		Log.e("update children", Log.getStackTraceString(e)); //TAG for Exception_error_log.
	    	}
    	}
    	
    	// Final copy of isUpdate, because the save listener's closure can read only final locals.
    	final Boolean finalIsUpdate = isUpdate;
    	//Save new children event button
        buttonSavePatient.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(final View view) {
        		// Name and surname are trimmed, so input made only of spaces counts as empty.
        		final String fullName = editTextPatientName.getText().toString().trim();
        		final String surName = editTextPatientSurname.getText().toString().trim();
        		// Male maps to "0" and anything else to "1", the same codes read back from "sex"
        		// in edit mode.
        		String sex;
        		if (editSexMan.isChecked()){
        			sex = "0";
        		} else {
        			sex = "1";
        		}
        		
        		// An empty required field stops the save with a toast, before the date check runs.
        		if (fullName.matches("") || surName.matches("") || editDateBirth.getText().toString().matches("")){
        			final String errorString = getString(R.string.msg_fail_data_save);
        			Toast.makeText(KidsActivity.this, errorString, Toast.LENGTH_LONG).show();
        		} else if (CommonHLS.compareDate(CommonHLS.dateNow(), editDateBirth.getText().toString()) ||
        				sDateChildIso.matches(CommonHLS.dateNowISO())) {
        			//Sign up date must be less than birth
        			Toast.makeText(KidsActivity.this, getString(R.string.msg_fail_signup_now), Toast.LENGTH_LONG).show();
        		} else {
        			//Save information children action
        			final List<NameValuePair> params = CommonHLS.getPlatformParams(KidsActivity.this, "createPatient");
        			// The id is whatever textChildrenId holds; in edit mode that is the record id
        			// set above.
        			params.add(new BasicNameValuePair("id", textChildrenId.getText().toString()));
        			params.add(new BasicNameValuePair("full_name", fullName));
        			params.add(new BasicNameValuePair("surname", surName));
	            	// The ISO date is sent, not the displayed text.
	            	params.add(new BasicNameValuePair("date_birth", sDateChildIso));
	            	params.add(new BasicNameValuePair("sex", sex));
		            params.add(new BasicNameValuePair("f_height", editFatherHeight.getText().toString()));
		            // Measures are sent as indices; for example, "0" is the first entry of
		            // height_measures.
		            params.add(new BasicNameValuePair("f_height_type", idFatherHeight.toString()));
		            params.add(new BasicNameValuePair("m_height", editMotherHeight.getText().toString()));
		            params.add(new BasicNameValuePair("m_height_type", idMotherHeight.toString()));
		            params.add(new BasicNameValuePair("icon", sIconChild));
	            	params.add(new BasicNameValuePair("id_profile", "5"));
	            	// finalIsUpdate tells the task whether to show the update or the create
	            	// success view.
	            	new createPatientTask(KidsActivity.this, "patients", params, finalIsUpdate).execute();
        		}
			}
		});
        dialogCreateChildren.show();
    }
    
    //Delete user link with children.
    public void deleteUserLink(final String idChild, final String idTutor) {
		// Removes one tutor's link to a child through the "deleteLink" action. deleteTutorTask
		// then closes both the child dialog and the linked-users dialog, so both are expected to
		// have been shown.
		final List<NameValuePair> params = CommonHLS.getPlatformParams(this, "deleteLink");
		params.add(new BasicNameValuePair("id", idChild));
		params.add(new BasicNameValuePair("id_tutor_linked", idTutor));
    	new deleteTutorTask(this, "patients", params).execute();
    }
    
    //Select image event click.
    protected void setImageChild(final ImageView iconChild) {
    	iconChild.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The tag must hold a drawable name, because it is resolved with
				// getStringIdentifier and sent to the server as "icon".
				sIconChild = (String)v.getTag();
				imageIconChild.setImageResource(CommonHLS.getStringIdentifier(KidsActivity.this, "drawable", sIconChild));
				// dialogChildIcon is the picker most recently opened by the child image's click
				// listener.
				dialogChildIcon.dismiss();
			}
    	});
	}

	//Dialog with types of height
    public void dialogHeightType(final Integer iSex){
    	// The list uses the AlertDialogCustom theme.
    	final AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(this, 
    			R.style.AlertDialogCustom));
    	final String[] stringArrayOptions = getResources().getStringArray(R.array.height_measures);

    	// With an empty height_measures array, no dialog is shown.
    	if (stringArrayOptions.length >0) {
    		builderSingle.setItems(stringArrayOptions, new DialogInterface.OnClickListener() {
                @Override
				public void onClick(final DialogInterface dialog, final int position) {
                	// The tapped index goes into the field that the save request sends, and its
                	// label is shown in the matching text field.
                	if (iSex == 0){
                		idFatherHeight = position;
                		editFatherHeightType.setText(stringArrayOptions[position]);
                	} else {
                		idMotherHeight = position;
                		editMotherHeightType.setText(stringArrayOptions[position]);
                	}
                }
    		});
    		builderSingle.create().show();
    	}
    }
    
	//Open DatePicker Dialog Control
    public void showDatePicker(final EditText elementPicker){
    	// The picker starts on today unless the field already shows a date.
    	final Calendar mcurrentDate = Calendar.getInstance();
    	int mYear = mcurrentDate.get(Calendar.YEAR);
    	int mMonth = mcurrentDate.get(Calendar.MONTH);
    	int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
    	//Set current period in control
    	if (!elementPicker.getText().toString().matches("")) {
	    	// The preset comes from sDateChildIso, not from the shown text, so both must refer to
	    	// the same date; Calendar months start at 0, hence the minus one.
	    	mYear = Integer.parseInt(CommonHLS.getDateTransform(sDateChildIso,"yyyy-MM-dd", "yyyy"));
	        mMonth = Integer.parseInt(CommonHLS.getDateTransform(sDateChildIso,"yyyy-MM-dd", "MM")) - 1;
	        mDay = Integer.parseInt(CommonHLS.getDateTransform(sDateChildIso,"yyyy-MM-dd", "dd"));
    	}
       	final DatePickerDialog mDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
       		@Override
			public void onDateSet(final DatePicker datepicker, final int selectedyear, final int selectedmonth, final int selectedday) {
       			// The month arrives 0-based: index 2 gives pad(3) = "03", and day 7 gives "07", so
       			// the stored value keeps the "yyyy-MM-dd" form.
       			sDateChildIso = selectedyear + "-" + pad(selectedmonth + 1) + "-" + pad(selectedday);
       			elementPicker.setText(CommonHLS.getDateTransform(sDateChildIso, "yyyy-MM-dd", "dd MMM yyyy")); 
		    }
       	}, mYear, mMonth, mDay);
       	//Disabled future days
        mDatePicker.getDatePicker().setMaxDate(new Date().getTime());
       	mDatePicker.setTitle(getString(R.string.select_date));
       	mDatePicker.show();
    }
    
	//Open DatePicker Dialog Control with all date option.
    public void showDateAllPicker(final EditText elementPicker){
    	// Same as showDatePicker but without the max date, so future days can be picked; it also
    	// writes sDateChildIso.
    	final Calendar mcurrentDate = Calendar.getInstance();
    	int mYear = mcurrentDate.get(Calendar.YEAR);
    	int mMonth = mcurrentDate.get(Calendar.MONTH);
    	int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
    	//Set current period in control
    	if (!elementPicker.getText().toString().matches("")) {
	    	mYear = Integer.parseInt(CommonHLS.getDateTransform(sDateChildIso,"yyyy-MM-dd", "yyyy"));
	        mMonth = Integer.parseInt(CommonHLS.getDateTransform(sDateChildIso,"yyyy-MM-dd", "MM")) - 1;
	        mDay = Integer.parseInt(CommonHLS.getDateTransform(sDateChildIso,"yyyy-MM-dd", "dd"));
    	}
       	final DatePickerDialog mDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
       		@Override
			public void onDateSet(final DatePicker datepicker, final int selectedyear, final int selectedmonth, final int selectedday) {
       			sDateChildIso = selectedyear + "-" + pad(selectedmonth + 1) + "-" + pad(selectedday);
       			elementPicker.setText(CommonHLS.getDateTransform(sDateChildIso, "yyyy-MM-dd", "dd MMM yyyy")); 
		    }
       	}, mYear, mMonth, mDay);
       	mDatePicker.setTitle(getString(R.string.select_date));
       	mDatePicker.show();
    }
    
	//*******************************************
	//  Utility funtion return number with '0'	*
	//*******************************************
    protected static String pad(final int c) {
        // Examples: 7 gives "07" and 10 gives "10".
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }
    
	//Select tab programmatically
    public void setTabPosition(final int position){
    	// Does nothing if called before onCreate has set up the pager.
    	if (mViewPager != null){
    		mViewPager.setCurrentItem(position);
    	}
    }
    
	//Chage current tab 	
    @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = false;
        // Back on any tab except the first returns to tab 0 and consumes the key; on tab 0 the
        // default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && tabPosition != 0) {
            mViewPager.setCurrentItem(0);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    //Returns true if the app was granted the requested permission, otherwise requests it
    public boolean isPermissionGranted(final String permission) {
        // Before Android 6 the permission is granted at install, so true is returned at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // The request is asynchronous and uses request code 1; this call still returns
                // false.
                ActivityCompat.requestPermissions(this, new String[] { permission }, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The result is not acted on; the caller's action runs only on a later call that finds the
        // permission granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	//***********************************************************
	//Respond for delete tutor link                            *
	//***********************************************************
    class deleteTutorTask extends HLSAsyncTask {
		/**
		 * Sends the request to the "patients" controller through HLSAsyncTask; result and
		 * progressDialog come from that base class.
		 */
		public deleteTutorTask(Context c, String sController, List<NameValuePair> controllerParams) {
			super(c, sController, controllerParams);
		}
		
		@Override
		@SuppressLint("ShowToast")
		protected void onPostExecute(Void v) {
			// Any exception, including a missing "error" or "children" key, opens the not-working
			// screen and closes the progress dialog.
			try {
				// Only the first object of the returned array is read; an "error" value of "0"
				// means success.
				if(result.length()>0) {
		        	JSONObject currentJsonObject = result.getJSONObject(0);
		        	if (currentJsonObject.getString("error").equals("0")){
		        		//Show notification and close all dialog box.
				        Toast.makeText(KidsActivity.this, getString(R.string.delete_tutor_info), Toast.LENGTH_LONG).show();
				        dialogCreateChildren.dismiss();
				        dialogTutors.dismiss();
	        			// The server returns the updated children list, stored as "json_children"
	        			// so the page reloads and cleanBlockCharts read the new list.
	        			JSONArray childrenJsonData = currentJsonObject.getJSONArray("children");
	        			CommonHLS.setPreferenceByKey(KidsActivity.this, "json_children", childrenJsonData.toString());
	    				reloadEvents();
	    				reloadAgenda();
	    				cleanBlockCharts();
		        	} else {
				    	//TODO: improve error handler	
		        		CommonHLS.runNotWorkingActivity(KidsActivity.this);
		        	}
		        	progressDialog.dismiss();
		        }
			} catch (Exception e) {
				CommonHLS.runNotWorkingActivity(KidsActivity.this, e);
				progressDialog.dismiss();
			}
		}
    }
    
	//***********************************************************
	//  Parser for delete JSON and respond delete children interface   *
	//***********************************************************
    class deletePatientTask extends HLSAsyncTask {
		public deletePatientTask(Context c, String sController, List<NameValuePair> controllerParams) {
			super(c, sController, controllerParams);
		}
		
		@Override
		@SuppressLint("ShowToast")
		protected void onPostExecute(Void v) {
			try {
				// Same response shape as deleteTutorTask, but a failure shows the server's "msg"
				// as a toast instead of the not-working screen.
				if(result.length()>0) {
		        	JSONObject currentJsonObject = result.getJSONObject(0);
		        	if (currentJsonObject.getString("error").equals("0")){
		        		//Show notification and close all dialog box.
		        		dialogCreateChildren.dismiss();
				        Toast.makeText(KidsActivity.this, getString(R.string.delete_children_info), Toast.LENGTH_LONG).show();
	        			JSONArray childrenJsonData = currentJsonObject.getJSONArray("children");
	        			CommonHLS.setPreferenceByKey(KidsActivity.this, "json_children", childrenJsonData.toString());
	    				reloadEvents();
	    				reloadAgenda();
	    				cleanBlockCharts();
		        	} else {
						String msg = currentJsonObject.getString("msg");
		        		Toast.makeText(KidsActivity.this, msg, Toast.LENGTH_LONG).show();
		        	}
		        	progressDialog.dismiss();
		        }
			} catch (Exception e) {
				CommonHLS.runNotWorkingActivity(KidsActivity.this, e);
				progressDialog.dismiss();
			}
		}
    }

	//***********************************************************
	//  Parser for children JSON and respond create children.   *
	//***********************************************************
    class createPatientTask extends HLSAsyncTask {
    	/**
    	 * True when the dialog was opened for an existing record; it selects the success text and
    	 * buttons.
    	 */
    	Boolean isUpdate;
		public createPatientTask(Context c, String sController, List<NameValuePair> controllerParams, Boolean isUpdate) {
			super(c, sController, controllerParams);
			this.isUpdate = isUpdate;
		}
		
		@Override
		@SuppressLint("ShowToast")
		protected void onPostExecute(Void v) {
			try {
				if(result.length()>0) {
		        	JSONObject currentJsonObject = result.getJSONObject(0);
		        	if (currentJsonObject.getString("error").equals("0")){
		        		//Success create children, prepare interface for sucess caption.
		        		final JSONObject currentJsonData = currentJsonObject.getJSONObject("data");
		        		// The new or updated record comes back under "data"; its id and name feed
		        		// the first-task button.
		        		final Integer idUser = currentJsonData.getInt("id");
    					final String sFullName = currentJsonData.getString("full_name") + " " + 
    							currentJsonData.getString("surname");
			        	final LinearLayout layoutSuccessCreate = 
		        			(LinearLayout)dialogCreateChildren.findViewById(R.id.layoutSuccessCreate);
		        		final LinearLayout layoutFormCreateUser = 
		        			(LinearLayout)dialogCreateChildren.findViewById(R.id.layoutFormCreateUser);
		        		final TextView textSuccessChildren = 
		        			(TextView)dialogCreateChildren.findViewById(R.id.textSuccessChildren);
		        		final TextView textTargetHeight = 
		        			(TextView)dialogCreateChildren.findViewById(R.id.textTargetHeight);
			            final TextView textEventDetailTitle = (TextView)dialogCreateChildren.findViewById(R.id.textEventDetailTitle);
	                    final TextView textFirstTask = (TextView)dialogCreateChildren.findViewById(R.id.textFirstTask);
			            final Button buttonCreateFirstEvent = (Button)dialogCreateChildren.findViewById(R.id.buttonCreateFirstEvent);
			            final Button buttonUpdateReturn = (Button)dialogCreateChildren.findViewById(R.id.buttonUpdateReturn);

		        		final String[] stringArrayHeight = getResources().getStringArray(R.array.height_measures);
				        // The target height here uses idFatherHeight, the father measure currently
				        // chosen in the form, both for the conversion and for the label.
				        if (currentJsonData.getInt("target_height") > 0){
				        	final String sTargetHeight = CommonHLS.changeHeightMeasure(currentJsonData.getString("target_height"),
				        			idFatherHeight) + " " + stringArrayHeight[idFatherHeight];
				        	textTargetHeight.setText(Html.fromHtml(String.format(getString(R.string.target_height), sTargetHeight)));
				        } else {
				        	textTargetHeight.setText(Html.fromHtml(String.format(getString(R.string.target_height), 
				        			getString(R.string.unknown))));
				        }
			        	// The same dialog switches from the form to the success view instead of
			        	// closing.
			        	layoutFormCreateUser.setVisibility(View.GONE);
			        	layoutSuccessCreate.setVisibility(View.VISIBLE);
	                    textEventDetailTitle.setText(getString(R.string.congratulations));

			        	// An update shows a return button that closes the dialog; a create shows a
			        	// button that goes to tab 0 and opens PhysicalAreaTaskActivity for the new
			        	// child.
			        	if (isUpdate){
				        	textSuccessChildren.setText(Html.fromHtml(String.format(getString(R.string.update_user_success),
				        			currentJsonData.getString("full_name"))));
				            buttonCreateFirstEvent.setVisibility(View.GONE);
				        	textFirstTask.setVisibility(View.GONE);
				        	buttonUpdateReturn.setVisibility(View.VISIBLE);
				        	buttonUpdateReturn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(final View v) {
									//Close popup window.
									dialogCreateChildren.dismiss();
								}
							});
			        	} else {
				            textSuccessChildren.setText(Html.fromHtml(String.format(getString(R.string.create_user_success),
				            		currentJsonData.getString("full_name"))));
				            buttonCreateFirstEvent.setVisibility(View.VISIBLE);
				        	textFirstTask.setVisibility(View.VISIBLE);
				        	buttonUpdateReturn.setVisibility(View.GONE);
				            buttonCreateFirstEvent.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(final View v) {
									//Open the first task and close popup window.
									mViewPager.setCurrentItem(0);
					                final Intent nIntent = new Intent(KidsActivity.this, PhysicalAreaTaskActivity.class);
					                // The id is passed as a string.
					                nIntent.putExtra("id_children", idUser.toString());
					                nIntent.putExtra("full_name_children", sFullName);
				                    startActivity(nIntent);
					                dialogCreateChildren.dismiss();
								}
							});
			        	}
		        		// Stores the returned children list, then cleanBlockCharts updates the
		        		// block layouts and rebuilds the profile list from it.
		        		JSONArray childrenJsonData = currentJsonObject.getJSONArray("children");
	        			CommonHLS.setPreferenceByKey(KidsActivity.this, "json_children", childrenJsonData.toString());
	    				cleanBlockCharts();
	    				// Records the create or update in analytics.
	    				AnalyticsLabs.sendViewTracker(KidsActivity.this, "Kids", "Create/Update", "", "Kids");
		        	} else {
						String msg = currentJsonObject.getString("msg");
		        		Toast.makeText(KidsActivity.this, msg, Toast.LENGTH_LONG).show();
		        	}
		        	progressDialog.dismiss();
		        }
			} catch (Exception e) {
				CommonHLS.runNotWorkingActivity(KidsActivity.this, e);
				progressDialog.dismiss();
			}
		}
    }
    
    //Tab navigation menu
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * FragmentPagerAdapter keeps the fragments it creates in the FragmentManager under
         * "android:switcher" tags, which the lookup methods above rely on.
         */
        public SectionsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }
   
        @Override
		public Fragment getItem(final int position) {
        	// Positions outside 0 to 3 return null.
        	Fragment myFragment = null;
        	// This records the last position the adapter built, which is not necessarily the
        	// visible page.
        	fragPosition = position;
            switch (position) {
            case 0:
            	myFragment = new EpisodesListFragment();
                break;
            case 1:
            	myFragment = new AgendaListFragment();
                break;
            case 2:
            	myFragment = new ScalesListFragment();
                break;
            case 3:
            	myFragment = new ProfileFragment();
                break;
            default:
               break;
            }
            return myFragment;
        }
        
        @Override
		public int getCount() {
            // Fixed page count; titles, getPageIcon, getItem and the onTabSelected switch all
            // cover positions 0 to 3.
            return 4;
        }
   
        @Override
		public CharSequence getPageTitle(final int position) {
            // Titles are upper-cased in the device locale; the tabs built in onCreate use icons
            // with empty text instead.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.agenda).toUpperCase(l);
                case 1:
                    return getString(R.string.schedule).toUpperCase(l);
                case 2:
                	return getString(R.string.charts).toUpperCase(l);
                case 3:
                    return getString(R.string.profile).toUpperCase(l);
            }
            return null;
        }
        
        /**
         * Returns 0 for any position outside 0 to 3.
         */
        public int getPageIcon(final int position) {
            // Icons start with only the first tab in colour, which matches tab 0, the one addTab
            // selects first.
            int resId = 0;
            switch(position) {
            case 0:
            	resId = R.drawable.bookcolor64;
                break;
            case 1:
            	resId = R.drawable.calendarbn64;
                break;
            case 2:
            	resId = R.drawable.combochartbn64;
                break;
            case 3:
            	resId = R.drawable.familybn64;
                break;
            default:
            	break;
            }
            return resId;
        }
    }
}
