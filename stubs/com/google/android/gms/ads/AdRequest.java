// Stand-in for the ads SDK's ad request; this stand-in serves no ads, so a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        /**
         * Only build exists here; the SDK's Builder also sets keywords and other targeting.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
