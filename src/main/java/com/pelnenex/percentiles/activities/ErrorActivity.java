package com.pelnenex.percentiles.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelnenex.percentiles.R;

/**
 * Shown for the system alert UPDATE_ERROR: this version no longer works, and the only way on is
 * the store page of the new version.
 */
public class ErrorActivity extends Activity {

    /**
     * There is no way past this screen. The button only opens the store page with ACTION_VIEW, and
     * this activity stays open underneath.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        Button buttonErrorUpdate = (Button) findViewById(R.id.buttonErrorUpdate);
        buttonErrorUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelnenex.percentiles")));
            }
        });
    }
}
