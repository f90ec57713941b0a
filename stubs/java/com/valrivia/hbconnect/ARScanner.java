// Stand-in for the AR scanner, a renderer that is not rebuilt: shows the campaign it was started with.
package com.valrivia.hbconnect;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ARScanner extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("AR campaign " + getIntent().getStringExtra("CAMPAIGN_URL")
                + ", starting swatch " + getIntent().getIntExtra("STARTING_SWATCH", 0));
        setContentView(text);
    }
}
