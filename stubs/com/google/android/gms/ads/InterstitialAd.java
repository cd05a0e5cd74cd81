/*
 * Stand-in for the Google Mobile Ads InterstitialAd (see AdView): only a field's type here.
 */
package com.google.android.gms.ads;

public final class InterstitialAd {
}
