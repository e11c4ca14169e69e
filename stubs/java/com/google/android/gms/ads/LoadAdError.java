// Stand-in for Google Mobile Ads' LoadAdError: what a failed load hands its callback (the app reads
// nothing of it).
package com.google.android.gms.ads;

public class LoadAdError {
}
