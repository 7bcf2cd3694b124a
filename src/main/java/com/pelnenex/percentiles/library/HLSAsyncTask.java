/*
 * Sends a parameter list to a URL through JSONParser on a background thread while a cancelable
 * loading dialog is shown. The parsed array is left in the result field, which stays null when the
 * device is offline or the request throws IOException. Either failure publishes "Error", which
 * dismisses the dialog early. The constructor keeps the caller's list itself, and addParams adds
 * to it, so parameters must be added before execute.
 */
package com.pelnenex.percentiles.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelnenex.percentiles.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class HLSAsyncTask extends AsyncTask<String, String, Void> {

    protected ProgressDialog progressDialog;
    protected InputStream is = null;
    /**
     * Holds the server response once doInBackground succeeds; it is null otherwise.
     */
    protected JSONArray result;
    protected String executeMsg;
    protected Context context;
    /**
     * Set to true only when a request is attempted; otherwise it stays null.
     */
    protected Boolean conectServer;
    protected String controller;
    protected List<NameValuePair> params;

    public HLSAsyncTask(Context c, String sController, List<NameValuePair> controllerParams) {

        context = c;
        controller = sController;
        params = controllerParams;

    }

    public void addParams(BasicNameValuePair param) {
        params.add(param);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, "",
                context.getString(R.string.loading));
        progressDialog.setCancelable(true);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Any progress update closes the dialog; only the failure paths publish one.
        progressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(Void v) {
        progressDialog.dismiss();
    }

    @Override
    protected Void doInBackground(String... arg0) {

        try {

            // Offline devices skip the request entirely and leave result null.
            if (!CommonHLS.isOnline(context)) {
                publishProgress("Error");
            } else {
                //send params to server web
                conectServer = true;
                JSONParser jsonParser = new JSONParser();
                result = jsonParser.getJSONFromUrl(controller, params);
            }
        } catch (IOException e) {
            Log.e("URL Exception", e.toString());
            publishProgress("Error");
        }

        return null;
    }


}
