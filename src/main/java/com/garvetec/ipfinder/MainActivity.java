/*
 * Home screen that keeps the chosen system's IP and SNR in this activity's private preferences and
 * displays them. Each start reads the intent extras. A removecurrent command clears the stored
 * pair, and a selected IP from ListActivity or onControlSystem is saved and opened in
 * BrowserActivity. The info texts and the control button then show whether an IP is stored, where
 * an empty string means none.
 */
package com.garvetec.ipfinder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().hide();

        Intent parm = getIntent();
        // The intent's text form is used only to detect a launcher start.
        String sintent = ""+parm;

        String	selip  = parm.getStringExtra("com.garvetec.ipfinder.selected.ip");
        String	selsnr = parm.getStringExtra("com.garvetec.ipfinder.selected.snr");
        String	cmd    = parm.getStringExtra("com.garvetec.ipfinder.command");

        System.out.println("parm.selip="+selip + " parm.cmd="+cmd);

        // This runs before the selip check, so an intent carrying both clears the old pair and
        // then saves the new one.
        if (cmd != null && cmd.equals("removecurrent")) {
            System.out.println("removing current selection");
            saveSelectedIP("","");
        }

        // The IP is stored before the browser opens, so returning here shows it as the current
        // system.
        if (selip != null)
        {
            System.out.println("main got ip: "+selip);
            saveSelectedIP(selip, selsnr);
            showBrowser(selip);
        }
        // startup
        else if (sintent.contains("android.intent.category.LAUNCHER" )){
            String s = getSelectedIP();
            System.out.println("### startup: have selected ip: '"+s+"'");
        }
        else {
            System.out.println("main intent is: "+parm);
        }

        // info texts
        TextView txt1 = findViewById(R.id.maininfo1);
        TextView txt2 = findViewById(R.id.maininfo2);
        TextView txt3 = findViewById(R.id.maininfo3);
        TextView txt4 = findViewById(R.id.maininfo4);

        Button btn1 = findViewById(R.id.controlsystem);

        // An empty stored IP counts as no selection and hides the control button. That is the
        // default value and also what removecurrent writes.
        if (getSelectedIP().equals("")) {

            btn1.setVisibility(View.GONE);
            txt1.setText("No Acme system is currently selected.");
            txt2.setText("Please touch 'select your Acme system' to continue.");
            txt3.setText("For more informations visit service.acme.example");
            txt4.setText("");
        }
        else {
            btn1.setVisibility(View.VISIBLE);
            txt1.setText("Informations about your Acme System:");
            txt2.setText("The serialnumber is " + getSelectedSNR());
            txt3.setText("The IP address is " + getSelectedIP());
            txt4.setText("For more information on Acme products please visit www.acme.example");
        }

    }

    /** Called when the user asks for the device list */
    public void showDeviceList(View view) {
        Intent intent = new Intent(this, ListActivity.class);
        startActivity(intent);
    }

    /** Called when the user clicks the Settings button */
    public void showSettings(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);

        // The stored IP is passed even when it is empty.
        intent.putExtra("com.garvetec.ipfinder.selected.ip",getSelectedIP());
        startActivity(intent);
    }

    /** Opens the browser for the given IP */
    public void showBrowser(String ip) {
        Intent intent = new Intent(this, BrowserActivity.class);

        intent.putExtra("com.garvetec.ipfinder.selected.ip",ip);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("main.resume");
    }

    /**
     * Both keys are written together, and passing empty strings clears the selection.
     */
    private void saveSelectedIP(String ip, String snr) {
        // getPreferences uses a file private to this activity, so other activities' own
        // getPreferences calls don't see these keys.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("selected.ip", ip);
        editor.putString("selected.snr",snr);
        // commit writes synchronously, so the getters used later in onCreate read the new values.
        editor.commit();
    }

    private String getSelectedIP() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        return settings.getString("selected.ip","");
    }

    private String getSelectedSNR() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        return settings.getString("selected.snr","");
    }

    public void onControlSystem(View v)
    {
        String ip = getSelectedIP();
        System.out.println("control selected ip: "+ip);

        // Restarting this activity with the IP and SNR extras takes the selip path, which saves the
        // selection again and opens the browser.
        if (ip.length() > 0) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("com.garvetec.ipfinder.selected.ip",ip);
            intent.putExtra("com.garvetec.ipfinder.selected.snr",getSelectedSNR());
            startActivity(intent);
        }
    }

}
