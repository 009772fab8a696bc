// Stand-in for the Google Mobile Ads SDK (not served by any registry): real class and member
// names, no network work; only the members this app uses.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
