// Stand-in for the ads SDK's native ad options; the stand-in's ads have none.
package com.google.android.gms.ads.formats;

public class NativeAdOptions {

    private NativeAdOptions() {
    }

    public static class Builder {

        /**
         * Only build exists here; the SDK's Builder also sets image and video options.
         */
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
