/*
 * Shows the app's about text and, when a device is selected, a button to remove it. The caller
 * passes the selected IP as an intent extra, and an empty value hides the button. Both buttons
 * leave by starting MainActivity; the remove button also adds a "removecurrent" command extra for
 * MainActivity to act on.
 */
package com.garvetec.ipfinder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        TextView info1 = findViewById(R.id.setinfo1);
        TextView info2 = findViewById(R.id.setinfo2);
        TextView info3 = findViewById(R.id.setinfo3);
        TextView info4 = findViewById(R.id.setinfo4);

        info1.setText("garvetec IPFinder Version 0.5");
        info2.setText("");
        info3.setText("");
        info4.setText("");

        String selectedip = getIntent().getStringExtra("com.garvetec.ipfinder.selected.ip" );
        Button removeButton = findViewById(R.id.removecurrent);

        System.out.println("### selip in settings: " + selectedip);

        // Only the empty string hides the button; any other value, even whitespace, shows it.
        if (selectedip.equals("")) {
            // do not show removecurrent button, because nothing selected
            removeButton.setVisibility(View.GONE);

        } else {
            removeButton.setVisibility(View.VISIBLE);
        }
    }


    // interface to other activities
    public void onBackButton(View v)
    {
        // Goes back by starting a new MainActivity with no extras.
        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
        startActivity(intent);
    }

    public void removeCurrent(View v)
    {
        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
        intent.putExtra("com.garvetec.ipfinder.command", "removecurrent");
        startActivity(intent);
    }

    // get the selected ip
    private String getSelectedIP() {
        // Both getters read preferences private to this activity and return an empty string when
        // the key is missing.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        return prefs.getString("selected.ip", "");
    }

    private String getSelectedSNR() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        return prefs.getString("selected.snr", "");
    }

}
