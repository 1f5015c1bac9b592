// Stand-in for Google Mobile Ads, which no registry here serves: it initializes at once and serves no ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete(Object initializationStatus);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Passes null status; real SDK passes an InitializationStatus.
        listener.onInitializationComplete(null);
    }

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    }
}
