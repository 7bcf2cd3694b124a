/*
 * Static helpers used across the app for request parameters, default SharedPreferences access,
 * date and time strings, unit conversion and BMI, dialogs, alarms, notifications, and device and
 * network checks. Methods keep no state of their own apart from the constants below. The shared
 * state is the default SharedPreferences, which getPlatformParams, the review and share prompts
 * and cancelAllNotificationsByPrefrence read through getPreferenceByKey and its typed siblings.
 * Timestamps move between methods as strings in fixed patterns, chiefly "yyyy-MM-dd HH:mm:ss",
 * "yyyy-MM-dd" and "dd/MM/yyyy", and most SimpleDateFormat converters return an empty string when
 * parsing fails. The review and share prompts pair getDatAddNow with compareDateHour to reschedule
 * themselves a fixed number of days ahead.
 */
package com.pelnenex.percentiles.library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.receivers.AlarmReceiver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Months;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressLint("SimpleDateFormat")
public class CommonHLS {
	
    /**
     * Gates log(): messages are written only while this holds 1.
     */
    private static Integer APPDEBUG = 1;

    /**
     * Name returned by getIdPreferences; the preference helpers in this class do not use it and
     * all go through getDefaultSharedPreferences instead.
     */
    static String ID_PREFEFRENCES = "tdah_kids_preferences";
    /**
     * Threshold for getIsAdult, compared with a strict greater-than, so a person counts as adult
     * only from ten whole years of age.
     */
    static Integer AGE_ADULT = 9;
    
    /**
     * Fixed identifiers appended to every request parameter list built by both getPlatformParams
     * variants.
     */
    static String ID_PLATFORM = "6";
    static String ID_CATEGORY= "1";
    static String ID_COMMUNITY = "3";
    static String ID_GROUP = "3";
    
    public static String getIdPreferences(){
        return ID_PREFEFRENCES;
    }
    
    /**
     * Builds the parameter list for a server action from the stored session: id_member and
     * id_tutor both come from the "id" preference, id_user from "id_current_patient", with "-1"
     * for missing ids and an empty token when none is stored.
     */
    public static List<NameValuePair> getPlatformParams(Context ctx, String actionTask){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("action", actionTask));
        params.add(new BasicNameValuePair("id_member", getPreferenceByKey(ctx,"id", "-1")));
        params.add(new BasicNameValuePair("id_tutor", getPreferenceByKey(ctx,"id", "-1")));
        params.add(new BasicNameValuePair("token", getPreferenceByKey(ctx,"token", "")));
        params.add(new BasicNameValuePair("id_user", getPreferenceByKey(ctx,"id_current_patient", "-1")));
        
        params.add(new BasicNameValuePair("id_category", ID_CATEGORY));
        params.add(new BasicNameValuePair("id_community", ID_COMMUNITY));
        params.add(new BasicNameValuePair("id_group", ID_GROUP));
        params.add(new BasicNameValuePair("id_platform", ID_PLATFORM));
        
        return params;
    }
    
    
    /**
     * Same list as getPlatformParams without the id_user entry, for actions that are not tied to a
     * current patient.
     */
    public static List<NameValuePair> getPlatformParamsNoUser(Context ctx, String actionTask){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("action", actionTask));
        params.add(new BasicNameValuePair("id_member", getPreferenceByKey(ctx,"id", "-1")));
        params.add(new BasicNameValuePair("id_tutor", getPreferenceByKey(ctx,"id", "-1")));
        params.add(new BasicNameValuePair("token", getPreferenceByKey(ctx,"token", "")));
        
        params.add(new BasicNameValuePair("id_category", ID_CATEGORY));
        params.add(new BasicNameValuePair("id_community", ID_COMMUNITY));
        params.add(new BasicNameValuePair("id_group", ID_GROUP));
        params.add(new BasicNameValuePair("id_platform", ID_PLATFORM));
        
        return params;
    }
    
    
    /**
     * Reads "config.properties" relative to the process working directory on every call; returns
     * null when the file cannot be read and, through Properties.getProperty, when the key is
     * absent.
     */
    public static String getPropertiesValue(String name){
        
        Properties prop = new Properties();
    	String res;
    	// try-with-resources closes the stream whether loading succeeds or throws.
    	try (FileInputStream in = new FileInputStream("config.properties")) {
    		
    		prop.load(in);
               res = prop.getProperty(name);
               
    	} catch (IOException e) {
               Log.e("getPropertiesValue", Log.getStackTraceString(e));
               res = null;
    	}
    	return res;
    	
    }
    
    /**
     * Logs each bundle entry as key, value and runtime class at error level; a null bundle is
     * ignored.
     */
    public static void printBundle(Bundle extras){
        if (extras != null) {
            // Any exception, such as the NullPointerException from a null value's toString, is
            // swallowed and ends the loop, so later keys are not logged.
            try{
            Set<String> keys = extras.keySet();
            for (String key : keys) {
               Object value = extras.get(key); // Iterate and Log all given values on Logcat
               Log.e("Bundle",String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
            }
            }catch(Exception e){}
       }
    }
    
    /**
     * Logs each map entry with the key used as the log tag; a null map raises a
     * NullPointerException that is caught and logged.
     */
    public static void printMap(Map<String, String> params){
        
        try{
            
            for(Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                Log.e(key, value);
            }
        }catch(Exception e){
            Log.e("exception", Log.getStackTraceString(e));
        }
        
    }

    /**
     * The default locale's full string is passed as the language, but getDisplayCountry depends
     * only on the country part, so the result is the default country's name in the default locale,
     * or an empty string when the locale has no country.
     */
    public static String getCountry(){
        Locale loc = new Locale(Locale.getDefault().toString(), Locale.getDefault().getCountry());
        String countryName = loc.getDisplayCountry();
        return countryName;
    }

    /**
     * Reads the stream in 1024-byte chunks until read returns -1, closes both streams and decodes
     * the bytes with the platform default charset.
     */
    public static String readTextFile(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try {
                while ((len = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                }
                outputStream.close();
                inputStream.close();
        } catch (IOException e) {

        }
        return outputStream.toString();
    }

    /**
     * Linear scan of installed applications that stops at the first exact package-name match;
     * false when none matches.
     */
    public static boolean isPackageExisted(Context ctx, String targetPackage){
        boolean res = false;

        PackageManager pm = ctx.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage)) {
                res = true;
                break;
            }
        }

        return res;
    }

    /**
     * Resolves a resource id from its type (such as "string" or "drawable") and name in the app's
     * own package; getIdentifier yields 0 when nothing matches, and any exception is also mapped
     * to 0.
     */
    public static int getStringIdentifier(Context context, String resource, String name) {
        int stringIdentifier;
        try{
            stringIdentifier=context.getResources().getIdentifier(name, resource, context.getPackageName());
        }catch(Exception e){
            stringIdentifier = 0;
        }
        return stringIdentifier;
    }

  /**
   * Writes at error level, and only while APPDEBUG is 1.
   */
  public static void log(String title,String msg){

    if(APPDEBUG==1){
      Log.e(title, msg);
    }

  }
  
  /**
   * Reports whether the Wi-Fi network specifically is connected, unlike isOnline, which accepts
   * any active network.
   */
  public static Boolean checkWifiConnection(Context ctx) {
    ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    return mWifi.isConnected();
  }

  /**
   * Hashes the string's bytes in the platform default charset and returns lowercase hex, or an
   * empty string if the MD5 algorithm is unavailable.
   */
  public static String md5(String s) {
    String res;
    try {  

        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(s.getBytes());  
         byte messageDigest[] = digest.digest();  
          StringBuffer hexString = new StringBuffer();
          for (int i=0; i<messageDigest.length; i++) {  
            // Two hex digits a byte, zero-padded, so the result is always 32 characters.
            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
          }  
          res = hexString.toString();
        } catch (NoSuchAlgorithmException e) {  
        res = "";
        e.printStackTrace();  
    }
    return res;
   }
  
  /**
   * The whole input must match Android's EMAIL_ADDRESS pattern; partial matches are rejected.
   */
  public static boolean isEmailValid(CharSequence email) {
    return Patterns.EMAIL_ADDRESS.matcher(email).matches();
  }

  /**
   * The lookaheads require at least one digit, one lowercase letter, one uppercase letter and one
   * of @#$%^&+=, and no whitespace anywhere, within minChar to maxChar characters inclusive; with
   * bounds 8 and 16, "Abcdef1@" passes while "abcdef1@" fails for lack of an uppercase letter.
   */
  public static boolean isPasswordValid(CharSequence inputStr, int minChar, int maxChar) {
    boolean res = false;
    String pattern = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=])(?=\\S+$).{" + Integer.toString(minChar) + "," + Integer.toString(maxChar) + "}$";
    Pattern patternRex = Pattern.compile(pattern);
    Matcher matcher = patternRex.matcher(inputStr);

    if(matcher.matches()){
      res=true;
    }

    return res;
  }
  
  /**
   * Accepts only letters, digits, underscore and hyphen, with the length inside the inclusive
   * bounds; with bounds 3 and 5, "ab_1" passes, while "ab 1" (space) and "abcdef" (six characters)
   * fail.
   */
  public static boolean isMinMaxValid(CharSequence inputStr, int minChar, int maxChar) {
    boolean res = false;
    String pattern = "^[a-zA-Z0-9_-]{" + Integer.toString(minChar) + "," + Integer.toString(maxChar) + "}$";
    Pattern patternRex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    Matcher matcher = patternRex.matcher(inputStr);

    if(matcher.matches()){
      res=true;
    }

    return res;
  }

  /**
   * Returns defaultVar when the key is absent; a key stored with a non-string type makes getString
   * throw ClassCastException.
   */
  public static String getPreferenceByKey(Context ctx, String key, String defaultVar){
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
    return pref.getString(key, defaultVar);
  }
  
  /**
   * The typed getters unbox defaultVar, so a null default throws NullPointerException.
   */
  public static Long getLongByKey(Context ctx, String key, Long defaultVar){
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
    return pref.getLong(key, defaultVar);
  }
  
  public static Integer getIntByKey(Context ctx, String key, Integer defaultVar){
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
    return pref.getInt(key, defaultVar);
  }
  
  public static Boolean getBoolByKey(Context ctx, String key, Boolean defaultVar){
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
    return pref.getBoolean(key, defaultVar);
  }
  
  /**
   * Removes every key, including the "id" and "token" values that getPlatformParams reads, and
   * commit writes synchronously.
   */
  public static void clearPreferences(Context ctx){
    
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
    SharedPreferences.Editor editor = pref.edit();
        editor.clear().commit();
        
        
  }
  
  /**
   * commit writes to disk synchronously and blocks the calling thread until done.
   */
  public static void setPreferenceByKey(Context ctx, String key, String value){
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
    SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
  }

  /**
   * Unboxes value, so a null Integer throws NullPointerException before anything is stored.
   */
  public static void setPreferenceIntByKey(Context ctx, String key, Integer value){
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
    SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
  }

  /**
   * Unboxes value like the int setter, and commits synchronously.
   */
  public static void setPreferenceBoolByKey(Context ctx, String key, Boolean value){
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
    SharedPreferences.Editor editor = pref.edit();
    editor.putBoolean(key, value);
    editor.commit();
  }

  /**
   * Cancels the notification posted with this id and no tag.
   */
  public static void cancelNotification(Context ctx, int notifyId) {
    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
    nMgr.cancel(notifyId);
  }
  
  /**
   * Sizes a ListView to show every row without scrolling: each row is measured with the list's
   * current width and unspecified height, the heights are summed and one divider is added between
   * each pair of rows; a list without an adapter is left unchanged.
   */
  @SuppressWarnings("deprecation")
  public static void setListViewHeightBasedOnChildren(ListView listView) {
      ListAdapter listAdapter = listView.getAdapter(); 
      if (listAdapter == null) {
          return;
      }

      int totalHeight = 0;
      int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
      
      View view = null;
      for (int i = 0; i < listAdapter.getCount(); i++) {
          
		// The previous row view is passed back as the convert view, so an adapter that recycles
		// can reuse one view for every measurement.
		view = listAdapter.getView(i, view, listView);
          if (i == 0){
              	view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
          }
          
          view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
          totalHeight += view.getMeasuredHeight();
      }

      ViewGroup.LayoutParams params = listView.getLayoutParams();
      // Dividers number one fewer than rows: three rows of 100 px with 2 px dividers give 300 + 2
      // × 2 = 304 px.
      params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
      listView.setLayoutParams(params);
 }
  
  /**
   * Muestra mensaje cuando el servicio no se encuentra
   * @param c
   */
  public static void runNotWorkingActivity(Context c){
    // A null context shows nothing.
    if(c != null){
      Toast.makeText(c,c.getString(R.string.error_network),Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Also logs the exception's stack trace, but only when a context is given.
   */
  public static void runNotWorkingActivity(Context c, Exception e){
    if(c != null){
      Toast.makeText(c,c.getString(R.string.error_network),Toast.LENGTH_LONG).show();
      Log.e("Error Request", Log.getStackTraceString(e));
    }
  }


  /**
   * The Yes button casts c to Activity and calls onBackPressed, so c must be an Activity; the
   * method returns true as soon as the dialog is shown, without waiting for the choice.
   */
  public static Boolean showAlertExit(final Context c){

    AlertDialog.Builder builder = new AlertDialog.Builder(c);
    builder.setMessage(c.getResources().getString(R.string.exit_create)).setTitle(c.getResources().getString(R.string.attention));
    builder.setPositiveButton(c.getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
    {
            public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            ((Activity)c).onBackPressed();
          }
    });
    builder.setNegativeButton(c.getResources().getString(R.string.no), new DialogInterface.OnClickListener()
    {
            public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
    });

    AlertDialog dialog = builder.create();
    dialog.show();

    return true;
  }

  /**
   * Returns an unshown builder with the message, the attention title and a "no" button that only
   * cancels; the caller adds further buttons and creates and shows it.
   */
  public static AlertDialog.Builder simpleAlertDialog(final Context c,String message){

    AlertDialog.Builder builder = new AlertDialog.Builder(c);
    builder.setMessage(message).setTitle(c.getResources().getString(R.string.attention));
    builder.setNegativeButton(c.getResources().getString(R.string.no), new DialogInterface.OnClickListener()
    {
            public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    });

    return builder;

  }
  
    /**
     * The message is parsed as HTML, each button is added only when its label is non-null, both
     * buttons just cancel, and the dialog is shown at once.
     */
    public static void simpleAlertDialog(final Context c, String headTitle, String message, String yesButton, String noButton){

    AlertDialog.Builder builder = new AlertDialog.Builder(c);
    builder.setMessage(Html.fromHtml(message)).setTitle(headTitle);
    if(yesButton!=null){
        builder.setPositiveButton(yesButton, new DialogInterface.OnClickListener()
        {
                public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
        });
    }
    
    if(noButton!=null){
        builder.setNegativeButton(noButton, new DialogInterface.OnClickListener()
        {
                public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
        });
    }

    AlertDialog dialog = builder.create();
    dialog.show();
    
  }
    
    /**
     * Prompts for a store review at most once per seven-day window until the "avoid_get_revision"
     * flag is set: the first call only stores now plus seven days, and later calls show the dialog
     * only once that stored time has passed, then push it another seven days ahead. Starting on
     * day 0 the next date is day 7, a call on day 5 does nothing, and a call on day 8 shows the
     * dialog and stores day 15.
     */
    public static void alertGetReview(final Context c){
      
        if(getIntByKey(c,"avoid_get_revision",0)==0){
            
            final Dialog dGetReview = commonDialog(c, R.layout.dialog_get_review);
            final CheckBox checkGetReview = (CheckBox) dGetReview.findViewById(R.id.checkGetReview);
            final TextView textGetLater = (TextView) dGetReview.findViewById(R.id.textGetLater);
            final TextView textGoReview = (TextView) dGetReview.findViewById(R.id.textGoReview);
            
            String dateLastDialog = getPreferenceByKey(c,"date_get_revision","");
            
            // An empty stored date means the prompt has never been scheduled; an unparseable one
            // makes compareDateHour return false, so the dialog is not shown.
            if(dateLastDialog.matches("")){
                  setPreferenceByKey(c,"date_get_revision",getDatAddNow(7));
            }else if (compareDateHour(dateLastDialog, datetimeNow())){
                    
                  textGetLater.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // "Later" stores 1 only when the checkbox is ticked, so an unticked
                        // dismissal keeps the prompt scheduled.
                        setPreferenceIntByKey(c,"avoid_get_revision",(checkGetReview.isChecked()) ? 1 : 0);
                        dGetReview.dismiss();
                    }
                  });  

                  textGoReview.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelnenex.percentiles"));
                        c.startActivity(browserIntent);

                        // Going to the store page sets the flag unconditionally, so the prompt
                        // never returns after that.
                        setPreferenceIntByKey(c,"avoid_get_revision",1);
                        dGetReview.dismiss();
                        
                    }
                  });
                  
                  // The next date is stored before the dialog is shown, so it moves forward
                  // whichever button is pressed, or none.
                  setPreferenceByKey(c,"date_get_revision",getDatAddNow(7));
                  dGetReview.show();
                  
             }  
            
        }
        
    }
    
    /**
     * Same scheduling as alertGetReview with a fifteen-day interval and the "avoid_get_share" and
     * "date_get_share" keys.
     */
    public static void alertShowShare(final Context c){
        if(getIntByKey(c,"avoid_get_share",0)==0){
            
            final Dialog dGetShare = commonDialog(c, R.layout.dialog_share_users);
            final CheckBox checkGetShare = (CheckBox) dGetShare.findViewById(R.id.checkGetShare);
            final TextView textGetLater = (TextView) dGetShare.findViewById(R.id.textGetLater);
            final TextView textGoShare = (TextView) dGetShare.findViewById(R.id.textGoShare);
            
            String dateLastDialog = getPreferenceByKey(c,"date_get_share","");
            
            if(dateLastDialog.matches("")){
                  setPreferenceByKey(c,"date_get_share",getDatAddNow(15));
            }else if (compareDateHour(dateLastDialog, datetimeNow())){
                    
                  textGetLater.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        setPreferenceIntByKey(c,"avoid_get_share",(checkGetShare.isChecked()) ? 1 : 0);
                        dGetShare.dismiss();
                    }
                  });  

                  textGoShare.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((KidsActivity) c).setTabPosition(3);
                        dGetShare.dismiss();
                    }
                  });
                  
                  setPreferenceByKey(c,"date_get_share",getDatAddNow(15));
                  dGetShare.show();
                  
             }  
            
        }
    }
    
    /**
     * Builds, without showing it, a title-less dialog from the layout, as wide as the display and
     * as tall as its content, with a transparent window background so that only the layout's own
     * drawing is visible.
     */
    public static Dialog commonDialog(Context c, int layoutResID){
    
        Dialog simpleDialog = new Dialog(c);
        // The window feature must be requested before setContentView, or Android rejects the
        // request.
        simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialog.setContentView(layoutResID);

        DisplayMetrics metrics = c.getResources().getDisplayMetrics();

        simpleDialog.getWindow().setLayout(metrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        simpleDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return simpleDialog;
        
    }
  
  /**
   * Genera ventana modal con mensaje que puede cerrarse al toque
   * @param String title
   * @return Dialog
   */
  public static Dialog createDialogSimple(Context mContext ,String title){
      
      // Builds an unshown dialog_simple dialog with the given title whose return button only
      // dismisses it; the dialog variable is final so that the click listener can capture it.
      final Dialog dialogSimple = new Dialog(mContext);
	   dialogSimple.requestWindowFeature(Window.FEATURE_NO_TITLE);
	   dialogSimple.setContentView(R.layout.dialog_simple);
	   dialogSimple.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	   Button buttonReturn = (Button) dialogSimple.findViewById(R.id.buttonReturn);
      TextView textDialogTitle = (TextView) dialogSimple.findViewById(R.id.textDialogTitle);
      
      textDialogTitle.setText(title);
      
      buttonReturn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              dialogSimple.dismiss();
          }
      });
      
      return dialogSimple;
      
  }
  
  /**
   * Same dialog as the two-argument version, with the layout's delete-events radio group left
   * visible or removed from layout by showRadioGroup.
   */
  public static Dialog createDialogSimple(Context mContext ,String title,Boolean showRadioGroup){
      
      final Dialog dialogSimple = new Dialog(mContext);
	  dialogSimple.requestWindowFeature(Window.FEATURE_NO_TITLE);
	  dialogSimple.setContentView(R.layout.dialog_simple);
	  dialogSimple.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	  Button buttonReturn = (Button) dialogSimple.findViewById(R.id.buttonReturn);
      TextView textDialogTitle = (TextView) dialogSimple.findViewById(R.id.textDialogTitle);
      
      textDialogTitle.setText(title);
      
      // Unboxes showRadioGroup, so null throws NullPointerException. The radio group is hidden when
      // false.
      if(!showRadioGroup){
          RadioGroup radioGroupDelEvent = (RadioGroup)dialogSimple.findViewById(R.id.radiogroupDeleteEvents);
          radioGroupDelEvent.setVisibility(View.GONE);
      }
      
      buttonReturn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              dialogSimple.dismiss();
          }
      });
      
      return dialogSimple;
      
  }

  /**
   * Genera cadena string aleatoria
   * @param  int len
   * @return String
   */
  public static String randomString(int len){

      // Each character is drawn uniformly from these 62 letters and digits with a new
      // java.util.Random; a len of zero or less yields an empty string.
      char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
      StringBuilder sb = new StringBuilder();
      Random random = new Random();
      for (int i = 0; i < len; i++)
      {
          char c = chars[random.nextInt(chars.length)];
          sb.append(c);
      }
      String output = sb.toString();

      return output;

      }

  /**
   * Pone la primera letra en mayusculas
   * @param  String text
   * @return String
   */
  public static String toCapitalize(String text){

      // Only the first character changes and the rest stays as given; an empty string makes
      // substring throw StringIndexOutOfBoundsException.
      text = text.substring(0, 1).toUpperCase() + text.substring(1);
      return text;
  }

    /**
     * Retorna la fecha de hoy en formato dd/MM/yyyy
     * @return String
     */
    public static String dateNow(){
	    // Formatted in the device's default time zone, as are all the "now" helpers below except
	    // datetimeNowUTC.
	    DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
	    Calendar calobj = Calendar.getInstance();
	    Date today = calobj.getTime();
		return df.format(today);
	}

    /**
     * Retorna la fecha de hoy en formato dd MMM yyyy
     * @return String
     */
    public static String dateNowi18n(){
        // MMM gives the month's short name in the default locale, so the text changes with the
        // device language.
        DateFormat df = new SimpleDateFormat("dd MMM yyyy");
        Calendar calobj = Calendar.getInstance();
        Date today = calobj.getTime();
        return df.format(today);
    }


    /**
     * Retorna la fecha de hoy en formato ISO:(yyyy-MM-dd)
     * @return String
     */
    public static String dateNowISO(){

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calobj = Calendar.getInstance();
        Date today = calobj.getTime();
        return df.format(today);

    }
  
    /**
     * Retorna la hora actual
     * @return String
     */
    public static String hourNow(){
      
    // Same output pattern as timeNow.
    DateFormat df = new SimpleDateFormat("HH:mm");
    Calendar calobj = Calendar.getInstance();
    Date today = calobj.getTime();
      
    return df.format(today);
    
	}

    /**
     * Retorna la fecha con formato
     * @return String
     */
    public static String dateFormated(Date d){

        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        return df.format(d);

    }
  
	/**
     * Retorna la fecha y hora actual
     * @return String
     */
    public static String datetimeNow(){
  	
    // Matches the pattern that getDatAddNow writes and compareDateHour reads, so strings from this
    // method can be compared there directly.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Calendar calobj = Calendar.getInstance();
    Date today = calobj.getTime();
		return df.format(today);
    
	}
  
    /**
     * Retorna la fecha y hora actual mas los dias dados
     * @return String
     */
    public static String getDatAddNow(Integer days){
  	
        // Calendar.add on DATE rolls over month and year ends, and a negative count moves
        // backward; a null count throws NullPointerException on unboxing.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        Date dt = new Date();
        c.setTime(dt);
        c.add(Calendar.DATE, days);
        
	    return df.format(c.getTime());

	}

    /**
     * Retorna la fecha y hora actual en UTC
     * @return String
     */
    public static String datetimeNowUTC(){
        
	    // Renders the same instant as datetimeNow, but with the clock shown in UTC rather than
	    // local time.
	    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

	    Calendar calobj = Calendar.getInstance();
	    Date today = calobj.getTime();
	    return df.format(today);
	    
	}

    /**
     * Transforma una fecha usando los formatos dados
     * @param  String oldDateString
     * @param  String pattenInit
     * @param  String patternFin
     * @return String
     */
    public static String getDateTransform(String oldDateString,String pattenInit,String patternFin){

        // One formatter parses with the input pattern and is then switched to the output pattern,
        // so both sides use the default time zone and no hour shift occurs; a parse failure is
        // logged and yields an empty string.
        SimpleDateFormat sdf = new SimpleDateFormat(pattenInit);
        Date d;
        try {
            // SimpleDateFormat is lenient by default and parse reads from the start without
            // requiring all the text, so out-of-range fields roll over and trailing text is
            // ignored.
            d = sdf.parse(oldDateString);
        } catch (ParseException e) {
            Log.e("ParseException", Log.getStackTraceString(e));
            return "";
        }
        sdf.applyPattern(patternFin);
        return sdf.format(d);

    }

    /**
     * Transforma una fecha UTC a la zona horaria local usando los formatos dados
     * @param  String oldDateString
     * @param  String pattenInit
     * @param  String patternFin
     * @return String
     */
    public static String getDateTransformUTC(String oldDateString,String pattenInit,String patternFin){
        // Parses the input as UTC and formats it in the device's zone, so the clock shifts by the
        // local offset: 10:00 in UTC becomes 12:00 on a device at UTC+2. A parse failure returns
        // an empty string without logging.
        String s = "";
        SimpleDateFormat sdf = new SimpleDateFormat(pattenInit);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date d;
        try {
            d = sdf.parse(oldDateString);
        } catch (ParseException e) {
            return s;
        }
        SimpleDateFormat sdfFin = new SimpleDateFormat(patternFin);
        sdfFin.setTimeZone(TimeZone.getDefault());
        return sdfFin.format(d);

    }

    /**
     * Formatea fecha de dd/MM/yyyy a yyyy-MM-dd
     * @param String oldDateString
     */
    public static String formatDateMySQL(String oldDateString){
  	
        // Returns an empty string, without logging, when the input does not parse as dd/MM/yyyy.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String s = "";
        Date d;
        try {
            d = sdf.parse(oldDateString);
        } catch (ParseException e) {
            return s;
        }
        sdf.applyPattern("yyyy-MM-dd");
        s = sdf.format(d);

        return s;
	  	
	}

    /**
     * Formatea fecha de yyyy-MM-dd a dd/MM/yyyy
     * @param String oldDateString
     */

    public static String formatDateToIso(String oldDateString){

        // Goes by the patterns below, from yyyy-MM-dd to dd/MM/yyyy; returns an empty string on
        // parse failure.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String s = "";
        Date d;
        try {
            d = sdf.parse(oldDateString);
        } catch (ParseException e) {
            return s;
        }
        sdf.applyPattern("dd/MM/yyyy");
        s = sdf.format(d);
       
        return s;

    }


    /**
     * Formatea fecha de yyyy-MM-dd HH:mm:ss a dd/MM/yyyy HH:mm
     * @param String oldDateString
     */
    public static String convertDateToISO(String oldDateString){
  	
        // The seconds are dropped from the output; an unparseable input gives an empty string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    String s = "";
        Date d;
        try {
            d = sdf.parse(oldDateString);
        } catch (ParseException e) {
            return s;
        }
        sdf.applyPattern("dd/MM/yyyy HH:mm");
        s = sdf.format(d);

        return s;
	  	
	}

    /**
     * Compara dos fechas dadas
     * @param String initDateString,
     * @param String endDateString
     * @return Boolean
     */
    public static Boolean compareDate(String initDateString,String endDateString){

        // True only when the first date is strictly earlier; equal dates give false, and so does a
        // parse failure on either side, so false alone cannot tell "not earlier" from "invalid".
        SimpleDateFormat newSdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat initSdf = new SimpleDateFormat("dd/MM/yyyy");
        Boolean b;
        try {

            Date initDate = initSdf.parse(initDateString);
            Date endDate = newSdf.parse(endDateString);

            b = initDate.compareTo(endDate) < 0;

        } catch (ParseException e) {
            b = false;
        }

        return b;

    }

    /**
     * Compara dos fechas dadas
     * @param String initDateString,
     * @param String endDateString
     * @return Boolean
     */
    public static Boolean compareDateHour(String initDateString,String endDateString){

        // Same strict comparison at second precision; called with datetimeNow as the second
        // argument, it turns true once the stored time has passed.
        SimpleDateFormat newSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat initSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Boolean b;
        try {

            Date initDate = initSdf.parse(initDateString);
            Date endDate = newSdf.parse(endDateString);

            b = initDate.compareTo(endDate) < 0;

        } catch (ParseException e) {
            b = false;
        }

        return b;

    }

    /**
     * Verifica si la primera fecha es mayor, menor o igual a la segunda
     * @param String initDateString,
     * @param String endDateString
     * @return int
     */
    public static int compareExactDateHour(String initDateString,String endDateString){

        // Both strings are read as dd/MM/yyyy, and parse ignores any text after the date, so times
        // do not affect the result.
        SimpleDateFormat newSdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat initSdf = new SimpleDateFormat("dd/MM/yyyy");
        int i;
        try {

            Date initDate = initSdf.parse(initDateString);
            Date endDate = newSdf.parse(endDateString);

            // Date.compareTo gives -1, 0 or 1; a parse failure also yields -1, which is
            // indistinguishable from "earlier".
            i = initDate.compareTo(endDate);

        } catch (ParseException e) {
            Log.e("ParseException", Log.getStackTraceString(e));
            i = -1;
        }
        return i;

    }

    /**
     * Verifica si usario es adulto o menor de edad
     * @param String dateBirth,
     * @return Boolean
     */
    public static Boolean getIsAdult(String dateBirth){
        
        // Expects yyyy-MM-dd and counts whole years up to today; someone 9 years and 11 months old
        // counts as 9 and is not adult. A malformed string throws NumberFormatException or
        // ArrayIndexOutOfBoundsException, which this method does not catch.
        String[] aBirth = dateBirth.split("-");
        
        int year = Integer.parseInt(aBirth[0]);
        int monthOfYear = Integer.parseInt(aBirth[1]);
        int dayOfMonth = Integer.parseInt(aBirth[2]);
        
        LocalDate birthdate = new LocalDate(year, monthOfYear, dayOfMonth);
        LocalDate now = new LocalDate();
        Years age = Years.yearsBetween(birthdate, now);
        
        return age.getYears() > AGE_ADULT;
        
    }
    
    /**
     * Obtiene el numero de meses entre dos fechas dadas
     * @param String start date
     * @param String end date
     * @return Integer
     */
    public static Integer getMonthDifference(String startDate, String endDate){
        
        // Returns the count of whole months, truncated; -1 marks any exception, so a genuine
        // difference of minus one month looks the same as a failure.
        Integer iMonths=-1;
        
        try {
            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");
            Months months = Months.monthsBetween(dtf.parseDateTime(startDate), dtf.parseDateTime(endDate));

            iMonths = months.getMonths();
            
        }catch (Exception e){
            Log.e("getMonthDifference", Log.getStackTraceString(e));
        }
        
        return iMonths;
    }

    /**
     * Obtiene el numero de semanas entre dos fechas dadas
     * @param String start date
     * @param String end date
     * @return Integer
     */
    public static Integer getWeekDifference(String startDate, String endDate){

        // Counts whole days and divides by seven with integer division, truncating toward zero: 13
        // days give 1 and -13 give -1; a parse failure throws from parseDateTime, uncaught.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");
        Days days = Days.daysBetween(dtf.parseDateTime(startDate), dtf.parseDateTime(endDate));
        Integer totalDays = days.getDays();
        return totalDays/7;


    }

    /**
     * Obtiene el numero de meses completos que abarcan las semanas dadas desde una fecha
     * @param String start date
     * @param Integer weeks
     * @return Integer
     */
    public static Integer getMonthByWeek(String startDate, Integer weeks){

        // Adds the weeks, then counts whole calendar months between the two points: 4 weeks from
        // the 1st of a 31-day month is 28 days and gives 0, while 5 weeks is 35 days and gives 1.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");
        DateTime dTime = dtf.parseDateTime(startDate);


        DateTime endDate = dTime.plusWeeks(weeks);
        Months months = Months.monthsBetween(dTime, endDate);
        return months.getMonths();

    }

    /**
     * Obtiene el numero de semanas completas que abarcan los meses dados desde una fecha
     * @param String start date
     * @param Integer months
     * @return Integer
     */
    public static Integer getWeekByMonth(String startDate, Integer months){

        // Months are added by calendar, so the day count depends on month lengths: one month from
        // the 1st of a 31-day month is 31 days, or 4 weeks, while a 31-day and a 30-day month give
        // 61 days, or 8 weeks.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");
        DateTime dTime = dtf.parseDateTime(startDate);


        DateTime endDate = dTime.plusMonths(months);
        Days days = Days.daysBetween(dTime, endDate);
        Integer totalDays = days.getDays();
        return totalDays/7;

    }

    /**
     * Convierte una fecha Date en Calendar
     * @param Date sDate
     */
    public static Calendar dateToCalendar(Date sDate){
        // A null date makes setTime throw, and the exception is caught, so callers get null.
        Calendar cal;
        try {
            cal = Calendar.getInstance();
            cal.setTime(sDate);
        } catch (Exception e) {
            Log.e("ParseException", Log.getStackTraceString(e));
            return null;
        }

        return cal;

    }

    /**
     * Incrementa tiempo a una fecha
     * @param String initDateString
     * @param Integer value
     * @param Integer timeOption
     * @return String
     */
    public static String addTimeToDate(String initDateString, Integer value, Integer timeOption){
       
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        DateTime dt = formatter.parseDateTime(initDateString);

        // Starts as the current time, so a timeOption outside 0 to 4 returns now, formatted, not
        // the input.
        DateTime newDt = new DateTime();
        
        // 0 adds minutes, 1 hours, 2 days, 3 weeks and 4 months; a null timeOption throws on
        // unboxing, and an unparseable input throws from parseDateTime, uncaught.
        switch(timeOption){
                       
            case 0:
                newDt = dt.plusMinutes(value);
            break;
            case 1:
                newDt = dt.plusHours(value);
            break;
            case 2:
                newDt = dt.plusDays(value);
            break;
            case 3:
                newDt = dt.plusWeeks(value);
            break;
            case 4:
               newDt = dt.plusMonths(value);
            break;
            
        }
        
        return (formatter.print(newDt));
        
    }


    
    /**
     * Retorna la hora actual en formato HH:mm
     * @return String
     */
    public static String timeNow(){
	    // Formats the current local time, the same output as hourNow.
	    DateFormat df = new SimpleDateFormat("HH:mm");
	    Calendar calobj = Calendar.getInstance();
	    Date today = calobj.getTime();
		return df.format(today);
	}


    /**
     * Verifica si existe conexion a internet
     * @return boolean
     */
    public static boolean isOnline(Context context) {
        // getActiveNetworkInfo returns null when no network is active, which yields false here.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        return ni != null && ni.isConnected();

    }

    /**
     * Keeps only the date part of a yyyy-MM-dd HH:mm:ss string; an unparseable input gives an
     * empty string.
     */
    public static String getDateFromStarttime(String oldDateString){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String s = "";
        Date d;
        try {
            d = sdf.parse(oldDateString);
        } catch (ParseException e) {
            return s;
        }
        sdf.applyPattern("dd/MM/yyyy");
        s = sdf.format(d);
        return s;
    }

    /**
     * Keeps only hours and minutes of a yyyy-MM-dd HH:mm:ss string; an unparseable input gives an
     * empty string.
     */
    public static String getHourFromStarttime(String oldDateString){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String s = "";
        Date d;
        try {
            d = sdf.parse(oldDateString);
        } catch (ParseException e) {
            return s;
        }
        sdf.applyPattern("HH:mm");
        s = sdf.format(d);
        return s;
    }


    /**
     * The window token comes from the focused view, so nothing happens when no view has focus;
     * HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED in place.
     */
    public static void hideKeyboard(Activity mContext){
        try{
            if(mContext.getCurrentFocus()!=null) {
                InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mContext.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }catch(Exception e){
            Log.e("exception hideKeyboard", Log.getStackTraceString(e));
        }
    }
    
    /**
     * Uses the dialog's decor view token rather than a focused view, so it works even when nothing
     * in the dialog holds focus; any exception, such as from a dialog without a window, is logged.
     */
    public static void hideKeyboardDialog(Dialog dialog, Activity mContext){
        try{
            dialog.getCurrentFocus();
            InputMethodManager inputMethodManager=(InputMethodManager)mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Hides the keyboard from the dialog's window; an already hidden keyboard stays hidden.
            inputMethodManager.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), 0);
        }catch(Exception e){
            Log.e("exception hideKeyboard", Log.getStackTraceString(e));
        }
    }

    /**
     * Same read loop as readTextFile on a raw resource; an unknown id throws NotFoundException
     * from openRawResource, which is outside the try.
     */
    public static String rawToString(Activity activity, int idRaw){
    
        final InputStream inputStream = activity.getResources().openRawResource(idRaw);
        
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try {
                while ((len = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                }
                outputStream.close();
                inputStream.close();
        } catch (IOException e) {

        }
        return outputStream.toString();
    }
    
   /**
    * Schedules a one-shot wake-up broadcast to EpisodesReceiver 30 days from now, carrying the
    * patient id and name.
    */
   public static void setEventAlarm(Context ctx, Integer idPatient, String patientName){
        
    Intent intent = new Intent(ctx, EpisodesReceiver.class);
    AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    
    intent.putExtra("idPatient", idPatient);
    intent.putExtra("patientName", patientName);
    
    // Request code 0 and FLAG_UPDATE_CURRENT mean every call reuses one PendingIntent with new
    // extras, and AlarmManager.set replaces the alarm tied to it, so only the latest patient's
    // alarm remains.
    PendingIntent pendingNewIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  
    Calendar c = Calendar.getInstance();
    Date dt = new Date();
    c.setTime(dt);
    c.add(Calendar.DATE, 30);
    
    alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingNewIntent);

  }

  /**
   * The flag is required for setStatusBarColor to take effect; on versions before Lollipop the
   * method does nothing.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void setStatusBarColor(Window w, Integer iColor) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(iColor);
    }
  }
  
  /**
   * Same MD5 hex digest as md5, built by padding Integer.toHexString output instead of using
   * String.format.
   */
  public final static String md5DeviceId(final String s) {
    String res;
    try {  

        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(s.getBytes());
         byte messageDigest[] = digest.digest();  
          StringBuffer hexString = new StringBuffer();
          for (int i = 0; i < messageDigest.length; i++) {
          // Masking keeps the byte unsigned, so -1 becomes 255 and "ff"; a byte of 10 gives "a",
          // which the loop pads to "0a".
          String h = Integer.toHexString(0xFF & messageDigest[i]);
          while (h.length() < 2)
          h = "0" + h;
          hexString.append(h);
          }
          res = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            res = "";
            Log.e("md5 error", Log.getStackTraceString(e));
    }
    
    return res;
        
  }

  /**
   * Hashes the device's ANDROID_ID, logs the lowercase digest at verbose level and returns it in
   * upper case.
   */
  public static String getDeviceId(Context ctx){
    String idAndroid = CommonHLS.md5DeviceId(Settings.Secure.getString(ctx.getContentResolver(),
    Settings.Secure.ANDROID_ID));
    Log.v("getDeviceId",idAndroid);

    return idAndroid.toUpperCase();

  }  
  
  /**
   * Parses both values and returns an empty string for non-positive or unparseable input, or for a
   * null type code (unboxing throws and is caught). Height type 1 is divided by 0.032808, type 2
   * by 0.3937 and any other type is taken as is; weight type 1 is divided by 2.20462. 170 and 65
   * with other types give 65 / 1.7² ≈ 22.49, printed "22.49".
   */
  public static String getBMI(String sHeight, Integer iTypeHeight, String sWeight,Integer iTypeWeight){
    
      Double dHeight;
      Double dWeight;
      String s="";
      Double dBMI;
      
      try{
            dHeight = Double.parseDouble(sHeight);
            dWeight = Double.parseDouble(sWeight);
            
            
            if(dHeight<=0 || dWeight<=0){
                s = "";
            }else{
                // Convierte la altura a centimetros y el peso a kilogramos
                if(iTypeHeight==1){
                    dHeight = dHeight/0.032808;
                }else if(iTypeHeight==2){
                    dHeight = dHeight/0.3937;
                }
                
                if(iTypeWeight==1){
                    dWeight = dWeight/2.20462;
                }
                
                // Height is scaled by 0.01 before squaring, turning the centimetre value into
                // metres for the BMI formula.
                dBMI = dWeight/Math.pow((dHeight*0.01),2);
                // "##.00" keeps two decimals with the default locale's separator and no leading
                // zero below one, so 0.5 prints ".50".
                DecimalFormat f = new DecimalFormat("##.00");
                s = f.format(dBMI);
            }
      }catch(Exception e){}
      
      return s;
  }

    /**
     * Applies the opposite factors to getBMI: type 1 multiplies by 0.032808, type 2 by 0.3937, and
     * other types only reformat; 170 with type 2 gives 66.929, printed "66.93". An unparseable
     * value gives an empty string.
     */
    public static String changeHeightMeasure(String sHeight, Integer iTypeHeight){

        Double dHeight;
        String s="";
        try{
            dHeight = Double.parseDouble(sHeight);
            if(iTypeHeight==1){
                dHeight = dHeight*0.032808;
            }else if(iTypeHeight==2){
                dHeight = dHeight*0.3937;
            }

            DecimalFormat f = new DecimalFormat("##.00");
            s = f.format(dHeight);

        }catch(Exception e){

        }
        return s;

    }

    /**
     * Other types keep the value as is and only reformat it to two decimals; 65 with type 1 gives
     * 143.3003, printed "143.30", and an unparseable value gives an empty string.
     */
    public static String changeWeightMeasure(String sWeight, Integer iTypeWeight){

        Double dWeight;
        String s="";
        try{
            dWeight = Double.parseDouble(sWeight);
            // Converts kilograms to pounds when the type is 1.
            if(iTypeWeight==1){
                dWeight = dWeight*2.20462;
            }

            DecimalFormat f = new DecimalFormat("##.00");
            s = f.format(dWeight);

        }catch(Exception e){

        }
        return s;

    }
   
   /**
    * Schedules a one-shot wake-up broadcast to AlarmReceiver at the event's local date and time,
    * with the event's id, user, title and date as extras.
    */
   public static void setEventAlarm(Context ctx, Integer idEvent,String dateEvent, Integer idUser, String title){
        
    Intent intent = new Intent(ctx, AlarmReceiver.class);
    AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    
    intent.putExtra("idEvent", idEvent);
    intent.putExtra("idUser", idUser);
    intent.putExtra("title", title);
    intent.putExtra("dateEvent", dateEvent);
    
    // idEvent as request code gives each event its own PendingIntent, which cancelEventAlarm can
    // rebuild, because intent matching ignores extras.
    PendingIntent pendingNewIntent = PendingIntent.getBroadcast(ctx, idEvent, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    
    Calendar startTime = Calendar.getInstance();
    startTime.setTimeInMillis(System.currentTimeMillis());
    // Each field is pulled out through getDateTransform; an unparseable dateEvent yields an empty
    // string there, and parseInt then throws NumberFormatException.
    startTime.set(Calendar.MINUTE, Integer.parseInt(getDateTransform(dateEvent,"yyyy-MM-dd HH:mm:ss","mm")));
    startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(getDateTransform(dateEvent,"yyyy-MM-dd HH:mm:ss","HH")));

    // Seconds are zeroed, but milliseconds keep the value from the current time.
    startTime.set(Calendar.SECOND, 0);
    startTime.set(Calendar.DATE,  Integer.parseInt(getDateTransform(dateEvent,"yyyy-MM-dd HH:mm:ss","dd")));
    // "M" yields the month from 1 to 12, while Calendar months run from 0, hence the minus one.
    startTime.set(Calendar.MONTH, Integer.parseInt(getDateTransform(dateEvent,"yyyy-MM-dd HH:mm:ss","M"))-1);
    startTime.set(Calendar.YEAR, Integer.parseInt(getDateTransform(dateEvent,"yyyy-MM-dd HH:mm:ss","yyyy")));
    
    alarmManager.set(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pendingNewIntent);

  }
   
   /**
    * Rebuilds the same receiver intent and request code as setEventAlarm, which is enough for
    * AlarmManager to match and remove that event's alarm.
    */
   public static void cancelEventAlarm(Context ctx, Integer idEvent){

    Intent intent = new Intent(ctx, AlarmReceiver.class);
    AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

    PendingIntent pendingNewIntent = PendingIntent.getBroadcast(ctx, idEvent, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    alarmManager.cancel(pendingNewIntent);

  } 
   
   /**
    * Cancels the alarm, if any, whose PendingIntent matches a getService intent for AlarmReceiver
    * with request code 0.
    */
   public static void cancelAllAlarms(Context ctx){

    Intent intent = new Intent(ctx, AlarmReceiver.class);
    AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

    PendingIntent pendingNewIntent = PendingIntent.getService(ctx, 0, intent, 0);
    alarmManager.cancel(pendingNewIntent);

  }
   
    /**
     * Removes every notification this app has posted.
     */
    public static void cancelAllNotifications(Context ctx){

        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();

    }
    
    /**
     * The stored value, read as an empty string when missing, must fully match value as a regular
     * expression, so metacharacters in value change the test; with value "1", only a stored "1"
     * cancels.
     */
    public static void cancelAllNotificationsByPrefrence(Context ctx, String preference, String value){

        String pref = getPreferenceByKey(ctx,preference, "");
        
        if(pref.matches(value)){
            cancelAllNotifications(ctx);
        }
        
    }

    /**
     * Returns true only on SUCCESS. A user-resolvable error shows Google Play services' own
     * dialog, which needs ctx to be an Activity because of the cast, with request code 9000 for
     * the result; other errors are only logged.
     */
    public static Boolean checkPlayServices(Context ctx) {
        Boolean bRes = false;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(ctx);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog((Activity) ctx, resultCode, 9000).show();
            } else {
                Log.i("checkPlayServices", "This device is not supported.");
            }
        }else{
            bRes = true;
        }
        return bRes;
    }

    /**
     * Reads the default display's size in pixels and returns the width for parameter 0 and the
     * height for any other value.
     */
    public static int getScreenResolution(Context context, int parameter) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        int res = (parameter != 0) ? height : width;

        return res;
    }


    public static int pxToDp(Context ctx, int px){
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        // Scales by the display's physical horizontal dpi relative to the 160 baseline and rounds
        // to the nearest integer: at an xdpi of 320, 100 px gives 50.
        int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }
    
    
}
