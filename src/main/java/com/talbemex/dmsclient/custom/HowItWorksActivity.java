/*
 * Shows the how_it_works layout as a screen of its own and does nothing beyond inflating it.
 */
package com.talbemex.dmsclient.custom;

import android.app.Activity;
import android.os.Bundle;

import com.valrivia.hbconnect.R;

/**
 * The help screen: how to scan.
 */
public class HowItWorksActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_it_works);
    }
}
