// Stand-in for the ad service's InterstitialAd: no ad service is had here.
// GroupChat only declares a field of this type.
package com.google.android.gms.ads;

public class InterstitialAd {
}
