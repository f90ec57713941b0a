/*
 * Opens a URL in a WebView on its own screen, with a close button whose image the caller picks.
 * startBrowser packs the URL, the close image and a history flag into the launching Intent, and
 * onCreate reads them back. When the flag is set, the WebViewClient adds the first page that
 * finishes loading to ScanHistoryStorage.
 */
package com.valrivia.hbconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.valrivia.hbconnect.data.ScanHistoryItem;
import com.valrivia.hbconnect.data.ScanHistoryStorage;

/**
 * The in-app browser. A page opened from a fresh scan is added to the scan history once loaded.
 */
public class BrowserActivity extends Activity {

    private static final String EXTRA_URL = "URL";
    private static final String EXTRA_CLOSE_DRAWABLE = "CLOSE_DRAWABLE";
    private static final String EXTRA_ADD_TO_HISTORY = "ADD_TO_HISTORY";

    /**
     * This starts as the Intent's flag and is cleared on the first finished page, so later
     * onPageFinished calls add nothing more.
     */
    private boolean mAddToHistory;

    public static void startBrowser(Context context, String url, int closeDrawable, boolean addToHistory) {
        Intent i = new Intent(context, BrowserActivity.class);
        // NEW_TASK allows the call from a Context that is not an activity, such as the
        // application.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(EXTRA_URL, url);
        i.putExtra(EXTRA_CLOSE_DRAWABLE, closeDrawable);
        i.putExtra(EXTRA_ADD_TO_HISTORY, addToHistory);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        Intent intent = getIntent();
        mAddToHistory = intent.getBooleanExtra(EXTRA_ADD_TO_HISTORY, false);

        ImageView closeBtn = findViewById(R.id.browser_close);
        // Falls back to R.drawable.close when the Intent carries no image.
        closeBtn.setImageResource(intent.getIntExtra(EXTRA_CLOSE_DRAWABLE, R.drawable.close));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (mAddToHistory) {
                    mAddToHistory = false;
                    String title = view.getTitle();
                    // A missing or empty page title is replaced by the URL, so the history row
                    // never shows a blank label.
                    ScanHistoryStorage.addScanHistoryItem(new ScanHistoryItem(
                            title == null || title.isEmpty() ? url : title, url), BrowserActivity.this);
                }
            }
        });
        webView.loadUrl(intent.getStringExtra(EXTRA_URL));
    }
}
