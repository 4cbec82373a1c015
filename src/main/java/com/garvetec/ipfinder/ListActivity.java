/*
 * Shows a list of discovered systems with no duplicates and lets the user pick one. onCreate
 * starts a MulticastListener with this activity as its handler. Each gotNewServerHello formats a
 * record and broadcasts it within the package, and the receiver passes it to addRecord, which
 * rebuilds the list adapter. A tap parses the IP and SNR back out of the record text and hands
 * them to MainActivity.
 */
package com.garvetec.ipfinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class ListActivity extends AppCompatActivity implements MulticastEventHandler {

    /**
     * Records in arrival order, null until the first one arrives. Tap positions index this array
     * directly, so its order must match the adapter's.
     */
    String []	aClRecord = null;
    MulticastListener	clMCast = null;

    /**
     * Receives the broadcasts sent by gotNewServerHello and ignores any intent without a data
     * string.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getStringExtra("data");
            if (s != null) {
                addRecord(s);
            }
        }
    };


    private AdapterView.OnItemClickListener deviceClickedHandler = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView parent, View v, int position, long id){

            System.out.println("calling ListActivity: " + ListActivity.this);
            ListActivity.this.clicked(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        getSupportActionBar().hide();

        ListView list = findViewById(R.id.devicelist);
        list.setOnItemClickListener(deviceClickedHandler);

        clMCast = new MulticastListener(this,this);
        clMCast.start();
        clMCast.scan();

        // The action matches the one gotNewServerHello broadcasts, and NOT_EXPORTED keeps
        // broadcasts from other apps out.
        ContextCompat.registerReceiver(this, mReceiver, new IntentFilter("com.garvetec.ipfilter.gothello"), ContextCompat.RECEIVER_NOT_EXPORTED);

        updateList();
    }

    /**
     * Builds the display record "<product> SNR <snr/100>.<snr%100, two digits> IP <ip>". For
     * example, SNR "1234" shows as "12.34" and "1205" as "12.05". An unparsable SNR becomes 0 and
     * shows "0.00". The record goes out as a broadcast limited to this package, and onReceive runs
     * on the main thread, where the list is updated.
     */
    public void gotNewServerHello(String sSNR,String sIP, String sVersion, String sProduct)
    {
        int snr = 0;

        try { snr = Integer.parseInt(sSNR); }
        catch(Throwable t) { }
        String s = sProduct + " SNR "+snr/100+"."+(snr%100 < 10 ? "0" : "")+snr%100 + " IP " +sIP;

        Intent intent = new Intent("com.garvetec.ipfilter.gothello");
        intent.setPackage(getPackageName());
        intent.putExtra("data",s);
        sendBroadcast(intent);
    }
    void addRecord(String s)
    {
        if (aClRecord == null) {
            aClRecord = new String[1];
            aClRecord[0] = s;
        } else {
            int n = aClRecord.length;

            // An exact duplicate returns before the list refreshes, so a system that announces
            // itself repeatedly appears only once.
            for (int i=0; i<n; i++)
                if (aClRecord[i].equals(s)) return;

            // The array grows by copying into one a slot longer, so each new record costs a full
            // copy.
            String []a = new String[n+1];

            for (int i=0; i<n; i++)
                a[i] = aClRecord[i];

            a[n] = s;
            aClRecord = a;

            System.out.println(n+" records");
        }
        updateList();
    }

    void updateList()
    {
        if (aClRecord == null) return;

        // A new adapter over the whole array replaces the old one on every call.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, aClRecord);

        ListView list = findViewById(R.id.devicelist);
        list.setAdapter(adapter);
    }

    // on click
    public void clicked(int iList)
    {

        System.out.println("clicked: "+iList);
        String sRecord = aClRecord[iList];

        // Splits the text gotNewServerHello built. For "<product> SNR 12.34 IP <ip>", the IP is
        // everything after " IP ", and the SNR is the text between " SNR " and " IP ", here
        // "12.34". MainActivity therefore gets the formatted value, not the raw number.
        int	iip = sRecord.indexOf(" IP ");
        String sIP = sRecord.substring(iip+4);
        System.out.println("ip: "+sIP);

        int	isnr = sRecord.indexOf(" SNR ");
        String sSNR = sRecord.substring(isnr+5, iip);
        System.out.println("snr: "+sSNR);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.garvetec.ipfinder.selected.ip",sIP);
        intent.putExtra("com.garvetec.ipfinder.selected.snr",sSNR);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ContextCompat.registerReceiver(this, mReceiver, new IntentFilter("com.garvetec.ipfilter.gothello"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // Stops broadcast delivery before the activity is destroyed.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    public void onBackButton(View v) {
        // Starts MainActivity without selection extras, so it only shows the stored selection.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
