package com.garvetec.ipfinder;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the web page of the selected system, at the IP that MainActivity.showBrowser passes. */
public class BrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView web = new WebView(this);
        // keep the system's pages in this view instead of handing links to another browser
        web.setWebViewClient(new WebViewClient());
        setContentView(web);

        web.loadUrl("http://" + getIntent().getStringExtra("com.garvetec.ipfinder.selected.ip"));
    }
}
