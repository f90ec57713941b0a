package com.talbemex.dmsclient.custom;

import android.content.Context;

import com.talbemex.dms.DMSMessage;
import com.talbemex.dms.resolver.ResolveResult;

/**
 * Turns what was read into the action code and URL that the scan screens open: the callback
 * receives String[]{action code, URL}.
 */
public class DMSResolver {

    public void resolveWatermark(Context context, ResolveResult result, ICallback callback) {
        ResolveResult.StandardPayoff payoff = result.getStandardPayoff();
        callback.call(new String[] { payoff.getActionToken(), payoff.getContent() });
    }

    /** A QR code holds its URL as text and has no action code. */
    public void resolveQRCode(Context context, DMSMessage message, ICallback callback) {
        callback.call(new String[] { null, message.getPayload().getPayloadForResolver() });
    }
}
