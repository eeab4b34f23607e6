// Stand-in for the Google Mobile Ads SDK, written from this project's callers (TTPAdmobRequestHandler: the
// class literal only).
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public final class AdMobAdapter implements MediationExtrasReceiver {
}
