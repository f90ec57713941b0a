// Stand-in for the Talbemex DMS SDK's payoff listener, which no registry serves: only what the app calls.
package com.talbemex.dmsclient;

import android.app.Activity;
import android.content.Context;

import com.talbemex.dms.resolver.ResolveResult;
import com.talbemex.dms.resolver.Resolver;

public abstract class DMSPayoffListener {

    private Resolver mResolver;

    public DMSPayoffListener(Context context) {
    }

    public abstract void onStandardPayoffResolved(ResolveResult result);

    /** The resolver server is not rebuilt, so the account name and key are not checked. */
    public void start(Activity activity, String name, String key) {
        mResolver = new Resolver(this);
    }

    public void stop(Activity activity) {
        if (mResolver != null) {
            mResolver.stop();
        }
    }

    public Resolver getResolver() {
        return mResolver;
    }
}
