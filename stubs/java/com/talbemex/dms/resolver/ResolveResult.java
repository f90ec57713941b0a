// Stand-in for the Talbemex DMS SDK's resolver, which no registry serves: only what the app calls.
package com.talbemex.dms.resolver;

/** What the resolver found for a payload. */
public class ResolveResult {

    private final StandardPayoff mStandardPayoff;

    ResolveResult(StandardPayoff standardPayoff) {
        mStandardPayoff = standardPayoff;
    }

    public StandardPayoff getStandardPayoff() {
        return mStandardPayoff;
    }

    public static class StandardPayoff {

        private final String mTitle;
        private final String mContent;
        private final String mActionToken;

        StandardPayoff(String title, String content, String actionToken) {
            mTitle = title;
            mContent = content;
            mActionToken = actionToken;
        }

        public String getTitle() {
            return mTitle;
        }

        /** The content URL. */
        public String getContent() {
            return mContent;
        }

        public String getActionToken() {
            return mActionToken;
        }
    }
}
