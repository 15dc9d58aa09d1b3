// Stand-in for Google Mobile Ads' InterstitialAd, which no registry here serves: the activity only
// declares a field of this type, so the class is empty.
package com.google.android.gms.ads;

/**
 * Empty, unlike the library class, which loads and shows ads.
 */
public class InterstitialAd {
}
