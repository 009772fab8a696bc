// Stand-in for the Google Mobile Ads SDK (not served by any registry): real class and member
// names, no network work; only the members this app uses.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

/** Only its class literal is used, as the key of network extras such as {"npa": "1"}. */
public final class AdMobAdapter implements MediationExtrasReceiver {
}
