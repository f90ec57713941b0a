package com.valrivia.hbconnect;

import android.app.Activity;
import android.os.Bundle;

import com.valrivia.hbconnect.talbemex.TalbemexFragment;

/**
 * The start screen: shows the scan fragment. Back does nothing while a scan is being resolved.
 */
public class HomeViewPager extends Activity {

    public boolean mIgnoreBackPress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, TalbemexFragment.newInstance(1)).commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (!mIgnoreBackPress) {
            super.onBackPressed();
        }
    }
}
