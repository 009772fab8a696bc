// Stand-in for the Google Mobile Ads SDK (not served by any registry): real class and member
// names, no network work; only the members this app uses.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** The stand-in's ads need no set-up, so there is nothing to initialise. */
    public static void initialize(Context context) {
    }
}
