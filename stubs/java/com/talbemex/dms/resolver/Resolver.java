// Stand-in for the Talbemex resolver server, which is not rebuilt: payloads are looked up in the
// payoff table payoffs.json beside this class on the class path (stubs/resources).
package com.talbemex.dms.resolver;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talbemex.dmsclient.DMSPayoffListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class Resolver {

    private static final String TAG = "Resolver";
    private static JSONObject sPayoffTable;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private DMSPayoffListener mListener;

    public Resolver(DMSPayoffListener listener) {
        mListener = listener;
    }

    /** Delivers the payload's payoff to the listener on the main thread; an unknown payload gets none. */
    public void resolve(String payload) {
        JSONObject row = payoffTable().optJSONObject(payload);
        if (row == null) {
            Log.w(TAG, "No payoff for payload " + payload);
            return;
        }
        final ResolveResult result = new ResolveResult(new ResolveResult.StandardPayoff(
                row.optString("title"), row.optString("url"), row.optString("token")));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onStandardPayoffResolved(result);
                }
            }
        });
    }

    public void reportAction(String actionToken) {
        Log.i(TAG, "Action reported: " + actionToken);
    }

    public void stop() {
        mListener = null;
    }

    private static synchronized JSONObject payoffTable() {
        if (sPayoffTable == null) {
            InputStream in = Resolver.class.getResourceAsStream("payoffs.json");
            try (Scanner scanner = new Scanner(in, "UTF-8")) {
                sPayoffTable = new JSONObject(scanner.useDelimiter("\\A").next());
            } catch (JSONException e) {
                throw new IllegalStateException("Bad payoff table", e);
            }
        }
        return sPayoffTable;
    }
}
