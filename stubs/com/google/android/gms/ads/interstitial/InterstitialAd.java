// Stand-in for Google Mobile Ads' interstitial ad: every load fails, since no ad is served.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        // Fails at once here; the real load reports back later.
        callback.onAdFailedToLoad(new LoadAdError("No ad to show: ads are not served here"));
    }

    public abstract void show(Activity activity);
}
