/*
 * Shows the privacy policy in a WebView, picking the French or English URL from ProParameters by
 * the device locale, with JavaScript off and link navigation blocked.
 */
package com.miverel.esafemepro.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.models.ProParameters;

public class ConfidentialityActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confidentiality);

        setTitle(getResources().getString(R.string.confidentiality));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        WebView wb = findViewById(R.id.webView_confidentiality);

        wb.setVerticalScrollBarEnabled(true);
        wb.getSettings().setDefaultTextEncodingName("utf-8");
        wb.getSettings().setJavaScriptEnabled(false);
        wb.setClickable(false);
        wb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) { // Return true means that the host app should never load the given URL
                // Returning true for every URL blocks navigation from links inside the page; the
                // loadUrl call below does not pass through here, so the policy still loads.
                return true;
            }
        });

        // Only the language "fr" gets the French page; every other language gets the English one.
        if (getResources().getConfiguration().locale.getLanguage().toLowerCase().equals("fr")) { // French version
            wb.loadUrl(ProParameters.getInstance().getConfidentialityUrlFr());
        } else { // English version
            wb.loadUrl(ProParameters.getInstance().getConfidentialityUrlEn());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed, so it behaves the same as the system back key.
        onBackPressed();
        return true;
    }
}
