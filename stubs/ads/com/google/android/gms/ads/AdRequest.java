// Stand-in for Google Mobile Ads (not served here): the members this app calls, and no ads.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
