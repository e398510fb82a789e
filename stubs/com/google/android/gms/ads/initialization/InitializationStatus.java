// Stand-in for Google Mobile Ads (not served by any registry, see README): the state of the ad
// network adapters, of which the stand-in has none.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
