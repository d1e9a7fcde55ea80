/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry): only the members the app
 * calls. No ad ever loads; every load reports its failure callback on the main thread.
 */
package com.google.ads.mediation.admob;

/** Names the AdMob network for AdRequest.Builder.addNetworkExtrasBundle. */
public final class AdMobAdapter {
}
