// Stand-in for the Talbemex DMS SDK's camera view, which no registry serves: a plain SurfaceView.
package com.talbemex.dmsclient;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class DMSSurfaceView extends SurfaceView {

    public DMSSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in draws no detection overlay, so reading is its only state: nothing to reset. */
    public void setReadingState() {
    }
}
