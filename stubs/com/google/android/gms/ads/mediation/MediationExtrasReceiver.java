// Stand-in for the Google Mobile Ads SDK, written from this project's callers (TTPAdmobRequestHandler,
// through AdMobAdapter).
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
